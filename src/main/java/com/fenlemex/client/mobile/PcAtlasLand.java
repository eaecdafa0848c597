/*
 * Holds one land rectangle of the atlas, parsed from a seven-field tab-separated line, with centre
 * helpers for placement.
 */
package com.fenlemex.client.mobile;

final class PcAtlasLand {
    int id, x, y, width, height, guild;
    String name;

    /**
     * For x 10 and width 5 the centre is 12.5.
     */
    float centerX() { return x + width / 2f; }
    float centerY() { return y + height / 2f; }

    static PcAtlasLand parse(String line) {
        try {
            // A limit of 7 keeps tabs inside the name field.
            String[] parts = line.split("\t", 7);
            if (parts.length != 7) return null;
            PcAtlasLand land = new PcAtlasLand();
            // Parsing as long and then casting accepts values up to 4294967295, which becomes -1.
            land.id = (int) Long.parseLong(parts[0]);
            land.x = Integer.parseInt(parts[1]);
            land.y = Integer.parseInt(parts[2]);
            land.width = Integer.parseInt(parts[3]);
            land.height = Integer.parseInt(parts[4]);
            land.guild = (int) Long.parseLong(parts[5]);
            land.name = parts[6];
            // Lines with zero or negative size, and malformed numbers, yield null instead of an
            // exception.
            return land.width > 0 && land.height > 0 ? land : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}

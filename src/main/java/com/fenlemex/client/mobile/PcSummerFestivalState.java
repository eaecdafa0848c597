/*
 * Parses a status string made of four space-separated fields into an immutable count and two
 * flags, and returns null for anything that does not match exactly.
 */
package com.fenlemex.client.mobile;

/** Closed parser for the summer-festival bridge; unknown tags fail closed. */
final class PcSummerFestivalState {
    final int count;
    final boolean enabled;
    final boolean collecting;

    private PcSummerFestivalState(int count, boolean enabled, boolean collecting) {
        this.count = count;
        this.enabled = enabled;
        this.collecting = collecting;
    }

    static PcSummerFestivalState parse(String tags) {
        if (tags == null || tags.length() > 64) return null;
        String[] part = tags.split(" ", -1);
        // Splitting with -1 keeps empty fields, so a doubled or trailing space makes the part
        // count wrong and the string is rejected. The count must be plain decimal without leading
        // zeros.
        if (part.length != 4 || !part[0].equals("summer") || !part[1].matches("0|[1-9][0-9]{0,9}")
                || !part[2].matches("[01]") || !part[3].matches("[01]")) return null;
        try {
            int count = Integer.parseInt(part[1]);
            boolean open = part[2].equals("1");
            boolean collecting = part[3].equals("1");
            // A count of up to ten digits can still overflow int, which ends in the catch.
            // Collecting requires the enabled flag: "summer 12 1 1" parses, while "summer 12 0 1"
            // returns null.
            return count <= 2_000_000_000 && (open || !collecting)
                    ? new PcSummerFestivalState(count, open, collecting) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

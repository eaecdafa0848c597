/*
 * Parses a text line "easter <20 comma-separated counts> <total> <status>" into an object with the
 * counts, their checked total and a status from 0 to 7. Any malformed field, any count or total
 * out of range, or a total that differs from the sum makes parse() return null and never throw.
 */
package com.fenlemex.client.mobile;

final class PcEasterCollectorState {
    final int[] eggs;
    final long total;
    final int status;

    private PcEasterCollectorState(int[] eggs, long total, int status) {
        this.eggs = eggs;
        this.total = total;
        this.status = status;
    }

    /**
     * Accepts 0 or up to 11 digits without a leading zero; values above the int range make
     * Integer.parseInt throw, which parse() turns into null.
     */
    private static boolean number(String text) {
        return text.matches("0|[1-9][0-9]{0,10}");
    }

    static PcEasterCollectorState parse(String text) {
        if (text == null || text.length() > 256) return null;
        String[] parts = text.split(" ", -1);
        if (parts.length != 4 || !parts[0].equals("easter") || !number(parts[2])
                || !parts[3].matches("[0-7]")) return null;
        String[] values = parts[1].split(",", -1);
        if (values.length != 20) return null;
        try {
            long total = Long.parseLong(parts[2]);
            int[] eggs = new int[20];
            long sum = 0L;
            for (int i = 0; i < 20; i++) {
                if (!number(values[i])) return null;
                eggs[i] = Integer.parseInt(values[i]);
                if (eggs[i] > 2_000_000_000) return null;
                sum += eggs[i];
            }
            // The total must match the sum exactly; the cap of 40 billion equals 20 counts at the
            // per-count limit of 2 billion, e.g. "easter 5,0,…,0 5 3" passes.
            if (sum != total || total > 40_000_000_000L) return null;
            return new PcEasterCollectorState(eggs, total, Integer.parseInt(parts[3]));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}

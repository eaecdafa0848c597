/*
 * Loads tab-separated bonus rows of label, tip, point index and percent index, then formats each
 * row's value from arrays supplied by update. load rejects any row without exactly four fields,
 * non-integer indexes, and an empty file. value either adds a percent bonus to a base point or,
 * for point indexes −101 to −103, renders one of three totals as a percentage.
 */
package com.fenlemex.client.mobile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class PcBonusModel {
    static final class Row {
        /**
         * point and percent are indexes into the points array, not values.
         */
        final String label, tip; final int point, percent;
        Row(String label, String tip, int point, int percent) {
            this.label = label; this.tip = tip; this.point = point; this.percent = percent;
        }
    }
    final List<Row> rows = new ArrayList<>();
    private int[] points = new int[0], totals = new int[0];

    static PcBonusModel load(InputStream input) throws IOException {
        PcBonusModel model = new PcBonusModel();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null;) {
                // The -1 limit keeps trailing empty fields, so an empty tip still yields four
                // cells.
                String[] cells = line.split("\t", -1);
                if (cells.length != 4) throw new IOException("Invalid PC bonus row");
                try { model.rows.add(new Row(cells[0], cells[1], Integer.parseInt(cells[2]),
                        Integer.parseInt(cells[3]))); }
                catch (NumberFormatException error) { throw new IOException("Invalid bonus point", error); }
            }
        }
        if (model.rows.isEmpty()) throw new IOException("PC bonus rows missing");
        return model;
    }

    void update(int[] point, int[] values) {
        points = point == null ? new int[0] : point;
        // Totals are kept only for six values with values[2] nonzero; otherwise those rows show
        // "--".
        totals = values == null || values.length != 6 || values[2] == 0
                ? new int[0] : Arrays.copyOfRange(values, 3, 6);
    }

    private long point(int index) {
        // Any out-of-range index, including a negative one, reads as 0.
        return index >= 0 && index < points.length ? points[index] : 0L;
    }

    /** Rows -101 to -103 show a total as a percentage; others add their percent bonus to the base point. */
    String value(Row row) {
        if (row.point <= -101 && row.point >= -103) {
            // −101 maps to index 0 and −103 to index 2.
            int index = -101 - row.point;
            return totals.length == 3 ? percent(totals[index]) : "--";
        }
        long base = point(row.point), percent = point(row.percent);
        // The bonus is floor(percent × base / 100), but at least 1: base 250 with 10 gives 275,
        // and base 5 with 10 gives 6.
        return Long.toString(base == 0 || percent == 0
                ? base : base + Math.max(Math.floorDiv(percent * base, 100L), 1L));
    }

    /**
     * Basis points to text with trailing zeros trimmed: 1250 gives "12.5%", 305 gives "3.05%",
     * −200 gives "-2%".
     */
    static String percent(int basisPoints) {
        long value = Math.abs((long) basisPoints);
        String text = Long.toString(value / 100L);
        long decimal = value % 100L;
        if (decimal != 0) text += "." + (decimal < 10 ? "0" : "") + decimal;
        if (decimal != 0 && text.endsWith("0")) text = text.substring(0, text.length() - 1);
        return (basisPoints < 0 ? "-" : "") + text + "%";
    }

    /**
     * Largest scroll offset when six rows are visible; 0 when all rows fit.
     */
    int maxOffset() { return Math.max(0, rows.size() - 6); }
}

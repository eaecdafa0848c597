/*
 * Builds the EXP tooltip text from the HUD's current and needed experience words, which hold
 * unsigned 32-bit values. Both numbers are grouped like money amounts, and the share follows in
 * parentheses with two decimals, cut rather than rounded so it never reads 100.00% early: current
 * 1234567 of 5000000 gives "1.234.567 / 5.000.000 (24.69%)". A max of 0 shows 0.00%.
 */
package com.fenlemex.client.mobile;

final class PcExperienceText {
    private PcExperienceText() {}
    static String format(int current, int max) {
        long have = Integer.toUnsignedLong(current);
        long need = Integer.toUnsignedLong(max);
        // Hundredths of a percent: at most 4294967295 * 10000, well within a long.
        long hundredths = need == 0 ? 0 : have * 10_000L / need;
        long fraction = hundredths % 100;
        return PcMoneyFormat.format(have) + " / " + PcMoneyFormat.format(need) + " ("
                + hundredths / 100 + (fraction < 10 ? ".0" : ".") + fraction + "%)";
    }
}

/*
 * Formats a long with a dot every three digits counted from the right and keeps a leading minus:
 * 1234567 gives 1.234.567, and -1234 gives -1.234.
 */
package com.fenlemex.client.mobile;

final class PcMoneyFormat {
    static String format(long amount) {
        String digits = Long.toString(amount);
        int start = amount < 0 ? 1 : 0;
        StringBuilder result = new StringBuilder(digits.length() + 6);
        if (start == 1) result.append('-');
        for (int index = start; index < digits.length(); index++) {
            if (index > start && (digits.length() - index) % 3 == 0) result.append('.');
            result.append(digits.charAt(index));
        }
        return result.toString();
    }
}

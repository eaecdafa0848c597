/*
 * Normalizes typed coupon codes into "K2-" followed by dash-separated groups of four from a
 * restricted alphabet. It also keeps a text field consistent while editing: fits gates input
 * length, deletion turns a backspace over a dash into deleting a character, and caret maps the
 * cursor into the reformatted text.
 */
package com.fenlemex.client.mobile;

import java.util.Locale;

final class PcCouponCode {
	private PcCouponCode() {
	}

	static String format(String input) {
		String normalized = input.toUpperCase(Locale.ROOT);
		String payload = normalized.replaceAll("[-\\s]", "");
		// The prefix is stripped when typed as "K2-", or when 34 compact characters start with
		// "K2" (32 payload plus prefix).
		if (normalized.startsWith("K2-") || payload.length() == 34 && payload.startsWith("K2"))
			payload = payload.substring(2);
		// If the payload is too long or uses a letter outside the alphabet, the uppercased input
		// is returned as-is. The alphabet omits I, O, 0 and 1.
		if (payload.length() > 32 || !payload.matches("[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]*"))
			return normalized;
		if (payload.isEmpty())
			return "";
		// For example, "abcd 2345" becomes "K2-ABCD-2345".
		StringBuilder value = new StringBuilder("K2-");
		for (int index = 0; index < payload.length(); index++) {
			if (index > 0 && index % 4 == 0)
				value.append('-');
			value.append(payload.charAt(index));
		}
		return value.toString();
	}

	static boolean fits(String input) {
		String normalized = input.toUpperCase(Locale.ROOT);
		String compact = normalized.replaceAll("[-\\s]", "");
		boolean prefixed = normalized.startsWith("K2-") || compact.length() == 34 && compact.startsWith("K2");
		String payload = prefixed ? compact.substring(2) : compact;
		// A full 32-character payload formats to "K2-" plus 32 characters plus 7 dashes, which is
		// exactly 42.
		return payload.length() <= 32 && format(input).length() <= 42;
	}

	/**
	 * When one character was removed and it was a dash past the "K2-" prefix, the character before
	 * the dash is removed instead. For example, "K2-ABCD-EFGH" to "K2-ABCDEFGH" gives
	 * "K2-ABCEFGH".
	 */
	static String deletion(String previous, String current) {
		if (previous.length() != current.length() + 1)
			return current;
		int index = 0;
		while (index < current.length() && previous.charAt(index) == current.charAt(index))
			index++;
		return index > 3 && previous.charAt(index) == '-' && previous.substring(index + 1).equals(current.substring(index))
			? current.substring(0, index - 1) + current.substring(index)
			: current;
	}

	static int caret(String before, int beforePosition, String after) {
		if (before.toUpperCase(Locale.ROOT).equals(after))
			return beforePosition;
		String compact = before.toUpperCase(Locale.ROOT).replaceAll("[-\\s]", "");
		boolean prefixed = before.toUpperCase(Locale.ROOT).startsWith("K2-") || compact.length() == 34 && compact.startsWith("K2");
		// Count code characters before the caret, excluding the "K2" prefix.
		int position = Math.max(0, before.substring(0, Math.max(0, Math.min(beforePosition, before.length())))
			.replaceAll("[-\\s]", "").length() - (prefixed ? 2 : 0));
		// Adds 3 for "K2-" and one per completed group before the caret. For example, 5 code
		// characters gives 3 + 5 + 1 = 9, just after "K2-ABCD-E".
		return Math.min(after.length(), position + 3 + Math.max(0, position - 1) / 4);
	}
}

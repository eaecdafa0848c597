/*
 * Converts game-style control codes into a spannable with the codes removed. "||" becomes '|'.
 * "|c" plus eight hex digits switches colour, and "|r" returns to the default. "|H…|h" and "|E…|e"
 * are dropped with their contents, and a stray "|h" is skipped. Each run drawn in a non-default
 * colour gets one span when the colour changes and at the end. For example, "a|cffff0000b|rc"
 * gives "abc" with only "b" spanned as 0xffff0000.
 */
package com.fenlemex.client.mobile;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/** Parses |c, |r, |H and |E text controls into colored text without the raw control codes. */
final class PcUiColorText {
	static CharSequence parse(String text, int default_color) {
		SpannableStringBuilder result = new SpannableStringBuilder();
		int color = default_color;
		int span_start = 0;
		int index = 0;
		while (index < text.length()) {
			if (text.startsWith("||", index)) {
				result.append('|');
				index += 2;
				continue;
			}
			int sequence_length = 0;
			int next_color = color;
			// Parsed as a long, so values of 0x80000000 and above do not overflow; the cast keeps
			// the ARGB bits. Invalid hex leaves sequence_length at 0, and the text is then copied
			// literally.
			if (text.startsWith("|c", index)
					&& index + 10 <= text.length()) {
				try {
					next_color = (int) Long.parseLong(
						text.substring(index + 2, index + 10), 16);
					sequence_length = 10;
				} catch (NumberFormatException ignored) {}
			}
			if (text.startsWith("|r", index)) {
				next_color = default_color;
				sequence_length = 2;
			}
			if (sequence_length > 0) {
				if (result.length() > span_start && color != default_color) {
					result.setSpan(new ForegroundColorSpan(color), span_start,
						result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				span_start = result.length();
				color = next_color;
				index += sequence_length;
				continue;
			}
			// When there is no closing marker, the characters fall through and are copied as plain
			// text.
			if (text.startsWith("|H", index)) {
				int end = text.indexOf("|h", index + 2);
				if (end >= 0) {
					index = end + 2;
					continue;
				}
			}
			if (text.startsWith("|h", index)) {
				index += 2;
				continue;
			}
			if (text.startsWith("|E", index)) {
				int end = text.indexOf("|e", index + 2);
				if (end >= 0) {
					index = end + 2;
					continue;
				}
			}
			result.append(text.charAt(index++));
		}
		if (result.length() > span_start && color != default_color) {
			result.setSpan(new ForegroundColorSpan(color), span_start,
				result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return result;
	}
}

/*
 * Provides the client-side rules for character creation: name encoding and length limits,
 * result-code to locale-key mapping, and a byte-level insult scan. An instance tracks one pending
 * request. begin arms it, observe watches revision changes for the server result, and motionReady
 * plus mayReturn hold the screen at least two seconds after a successful result before leaving.
 */
package com.fenlemex.client.mobile;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

final class PcCreateCharacter {
	static final int[][] RACES = {{0, 4}, {5, 1}, {2, 6}, {7, 3}, {8, 8}};
	static final int[][] STATS = {{4, 3, 6, 3}, {3, 3, 4, 6}, {3, 5, 5, 3}, {4, 6, 3, 3}, {6, 2, 2, 6}};
	private static final Charset CODEPAGE = Charset.forName("windows-1254");
	private boolean pending;
	private int revision;
	private boolean success;
	private long motionAt = -1;

	/**
	 * Returns null for null, empty or NUL-containing names, for unmappable characters, and for
	 * more than 24 encoded bytes.
	 */
	static byte[] encodeName(String name) {
		if (name == null || name.isEmpty() || name.indexOf('\0') >= 0) return null;
		try {
			ByteBuffer value = CODEPAGE.newEncoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).encode(CharBuffer.wrap(name));
			if (value.remaining() > 24) return null;
			byte[] bytes = new byte[value.remaining()];
			value.get(bytes);
			return bytes;
		} catch (CharacterCodingException ignored) {
			return null;
		}
	}

	static String failureKey(int result) {
		return switch (result) {
			case 1 -> "CREATE_EXIST_SAME_NAME";
			case 2 -> "CREATE_ERROR_LIMIT_LEVEL";
			case 3 -> "CREATE_ERROR_TIME_LIMIT";
			case 4 -> "CREATE_ERROR_WRONG_STRING";
			case 5 -> "CREATE_WOLFMAN_DISABLED";
			default -> "CREATE_FAILURE";
		};
	}

	/**
	 * Tries every non-empty word at each start offset, ignoring ASCII case. A byte with its high
	 * bit set is stepped over together with the byte after it, so no match starts on that
	 * following byte.
	 */
	static boolean containsInsult(byte[] name, byte[][] insults) {
		for (int offset = 0; offset < name.length;) {
			for (byte[] word : insults) {
				if (word.length == 0 || word.length > name.length - offset) continue;
				int index = 0;
				while (index < word.length && asciiLower(name[offset + index]) == asciiLower(word[index])) index++;
				if (index == word.length) return true;
			}
			offset += (name[offset] & 0x80) == 0 ? 1 : 2;
		}
		return false;
	}

	private static int asciiLower(byte value) {
		int code = value & 0xff;
		// Only A to Z are folded; bytes above 127 compare unchanged.
		return code < 'A' || code > 'Z' ? code : code + 32;
	}

	void begin(int start) {
		pending = true;
		success = false;
		revision = start;
		motionAt = -1;
	}

	boolean pending() {
		return pending;
	}

	void invalidateMotion() {
		motionAt = -1;
	}

	void motionReady(long now) {
		// Only the first ready moment counts, until begin or invalidateMotion clears it.
		if (pending && motionAt < 0) motionAt = now;
	}

	/**
	 * Results are only looked at when pending and the revision has changed, so a repeated snapshot
	 * is counted once. Result 1 records success. Result 2 ends the request and returns true. Any
	 * other value keeps it pending.
	 */
	boolean observe(int next, int result) {
		if (!pending || revision == next) return false;
		revision = next;
		if (result == 1) success = true;
		if (result == 2) {
			reset();
			return true;
		}
		return false;
	}

	boolean mayReturn(long now) {
		// For example, motionAt 10000 and now 12000 gives true, while now 11999 gives false.
		return pending && success && motionAt >= 0 && now - motionAt >= 2_000;
	}

	void reset() {
		pending = false;
		success = false;
		motionAt = -1;
	}
}

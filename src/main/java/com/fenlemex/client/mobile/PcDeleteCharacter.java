/*
 * Maps delete-character result codes to locale keys and encodes the entered deletion code into
 * code-page bytes. The code must be 1 to 7 chars with no NUL, and the encoded result may be at
 * most 7 bytes.
 */
package com.fenlemex.client.mobile;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;

final class PcDeleteCharacter {
	static String failureKey(int result) {
		return switch (result) {
			case 1 -> "SELECT_CAN_NOT_DELETE_HAVE_SEALED_ITEM";
			case 2 -> "SELECT_CAN_NOT_DELETE_PRIVATE_CODE_ERROR";
			// Results 3 and 4 share one message.
			case 3, 4 -> "SELECT_CAN_NOT_DELETE_LIMITE_LEVEL";
			case 5 -> "SELECT_CAN_NOT_DELETE_REMAIN_TIME";
			case 6 -> "SELECT_CAN_NOT_DELETE_GUILD_MEMBER";
			case 7 -> "SELECT_CAN_NOT_DELETE_MARRIAGE";
			case 8 -> "SELECT_CAN_NOT_DELETE_LAST_CHAR_SAFEBOX";
			case 9 -> "SELECT_CAN_NOT_DELETE_ATTR67";
			case 10 -> "SELECT_CAN_NOT_DELETE_PREMIUM_PRIVATE_SHOP";
			default -> "SELECT_CAN_NOT_DELETE";
		};
	}

	static byte[] encodeCode(char[] snapshot) {
		ByteBuffer encoded = ByteBuffer.allocate(8);
		try {
			if (snapshot.length == 0 || snapshot.length > 7) return null;
			for (char value : snapshot) if (value == 0) return null;
			CharsetEncoder encoder = Charset.forName("windows-1254").newEncoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT);
			if (encoder.encode(CharBuffer.wrap(snapshot), encoded, true).isError() || encoded.position() > 7) return null;
			byte[] value = new byte[encoded.position()];
			((Buffer) encoded).flip();
			encoded.get(value);
			return value;
		} finally {
			// Zeroes the scratch buffer on every path, including early returns; the snapshot and
			// the returned copy are not cleared here.
			Arrays.fill(encoded.array(), (byte) 0);
		}
	}
}

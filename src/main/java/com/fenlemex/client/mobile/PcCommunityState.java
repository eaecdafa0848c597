/*
 * Parses a little-endian binary snapshot of community state and exposes its member and message
 * lists. The snapshot holds a fixed header of ints, three length-prefixed strings, then member
 * rows and message rows. Two optional trailing sections follow: countries, then per-message
 * formatted flags. Message text is decoded only after those flags are known. group and find query
 * the parsed members, and encode turns outgoing text into bytes in the same code page used for all
 * strings read here.
 */
package com.fenlemex.client.mobile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class PcCommunityState {
	static final Charset WIRE = Charset.forName("windows-1254");

	/**
	 * A message's text starts as a plain decode of wire and is replaced at the end of parse.
	 * country stays empty and formatted stays false when the optional sections are absent.
	 */
	static final class Message {
		int revision;
		int type;
		String peer;
		byte[] wire;
		String text;
		String country = "";
		boolean formatted;
		}

	int epoch;
	int revision;
	boolean game;
	int connection;
	int config;
	int blockMode;
	int features;
	String self;
	String guild;
	String status;
	String selfCountry = "";
	final List<Message> messages = new ArrayList<>();

	static final class Member {
		int group;
		int pid;
		boolean online;
		int connection;
		int level;
		boolean conqueror;
		int channel;
		int map;
		boolean favorite;
		int lastPlay;
		String name;
		String country;
		String status;
		}

	final List<Member> members = new ArrayList<>();

	/**
	 * Reads a little-endian int length followed by that many bytes. Negative lengths, lengths over
	 * 4096 and lengths past the remaining bytes throw IllegalArgumentException before anything is
	 * allocated. A buffer too short for the length int itself throws BufferUnderflowException from
	 * getInt instead.
	 */
	private static String string(ByteBuffer buffer) {
		int length = buffer.getInt();
		if (length < 0 || length > 4_096 || length > buffer.remaining())
			throw new IllegalArgumentException("community string bounds");
		byte[] value = new byte[length];
		buffer.get(value);
		return new String(value, WIRE);
	}

	/**
	 * Applies the same bounds as string but keeps the raw bytes, so systemMessage can decode them
	 * a second way later.
	 */
	private static byte[] bytes(ByteBuffer buffer) {
		int length = buffer.getInt();
		if (length < 0 || length > 4_096 || length > buffer.remaining())
			throw new IllegalArgumentException("community string bounds");
		byte[] value = new byte[length];
		buffer.get(value);
		return value;
	}

	static String systemMessage(byte[] wire, int type, boolean formatted) {
		String fallback = new String(wire, WIRE);
		if (type != 5 || !formatted || wire.length < 5 || wire[0] != '@' || wire[1] != '9' || wire[2] != '9' || wire[3] != '9' || wire[4] != '9')
			return fallback;
		CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
			.onMalformedInput(CodingErrorAction.REPORT)
			.onUnmappableCharacter(CodingErrorAction.REPORT);
		try {
			return decoder.decode(ByteBuffer.wrap(wire, 5, wire.length - 5)).toString();
		} catch (CharacterCodingException ignored) {
			return fallback;
		}
	}

	/**
	 * Fields must arrive in exactly this order. Any short read throws BufferUnderflowException,
	 * and every declared count and length is bounded, so a hostile size cannot force a large
	 * allocation beyond the 1 MiB input cap.
	 */
	static PcCommunityState parse(byte[] bytes) {
		if (bytes == null || bytes.length > 1_048_576)
			throw new IllegalArgumentException("community bounds");
		ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		PcCommunityState state = new PcCommunityState();
		state.epoch = buffer.getInt();
		state.revision = buffer.getInt();
		state.game = buffer.getInt() != 0;
		state.connection = buffer.getInt();
		state.config = buffer.getInt();
		state.blockMode = buffer.getInt();
		state.features = buffer.getInt();
		state.self = string(buffer);
		state.guild = string(buffer);
		state.status = string(buffer);
		int count = buffer.getInt();
		if (count < 0 || count > 1_024)
			throw new IllegalArgumentException("community members");
		for (int i = 0; i < count; i++) {
			Member member = new Member();
			member.group = buffer.getInt();
			member.pid = buffer.getInt();
			member.online = buffer.getInt() != 0;
			member.connection = buffer.getInt();
			member.level = buffer.getInt();
			member.conqueror = buffer.getInt() != 0;
			member.channel = buffer.getInt();
			member.map = buffer.getInt();
			member.favorite = buffer.getInt() != 0;
			member.lastPlay = buffer.getInt();
			member.name = string(buffer);
			member.country = string(buffer);
			member.status = string(buffer);
			state.members.add(member);
		}
		int messages = buffer.getInt();
		if (messages < 0 || messages > 32)
			throw new IllegalArgumentException("community messages");
		for (int i = 0; i < messages; i++) {
			Message message = new Message();
			message.revision = buffer.getInt();
			message.type = buffer.getInt();
			message.peer = string(buffer);
			message.wire = bytes(buffer);
			message.text = new String(message.wire, WIRE);
			state.messages.add(message);
		}
		// Country section: the caller's own country first, then one string per message in list
		// order.
		if (buffer.hasRemaining()) {
			state.selfCountry = string(buffer);
			for (Message message : state.messages)
				message.country = string(buffer);
		}
		// Flag ints are only read if bytes remain after the country section, so flags can never
		// appear without countries.
		if (buffer.hasRemaining()) {
			for (Message message : state.messages)
				message.formatted = buffer.getInt() != 0;
		}
		// Anything left over means the layout did not match, and the whole snapshot is rejected.
		if (buffer.hasRemaining())
			throw new IllegalArgumentException("community trailing bytes");
		for (Message message : state.messages)
			message.text = systemMessage(message.wire, message.type, message.formatted);
		return state;
	}

	/**
	 * Returns a new list of the members in one group, leaving members unchanged. Sort keys are
	 * favorite online 0, favorite offline 1, other online 2, other offline 3, then name
	 * case-insensitively. For example, an offline favorite sorts above an online non-favorite.
	 */
	List<Member> group(int value) {
		List<Member> rows = new ArrayList<>();
		for (Member member : members)
			if (member.group == value)
				rows.add(member);
		rows.sort(Comparator.comparingInt((Member member) -> member.favorite
				? (member.online ? 0 : 1)
				: (member.online ? 2 : 3))
			.thenComparing(member -> member.name.toLowerCase(Locale.ROOT)));
		return rows;
	}

	/**
	 * Uses an exact, case-sensitive name match within the given group and returns the first hit,
	 * or null when nothing matches.
	 */
	Member find(String name, int currentGroup) {
		for (Member member : members)
			if (member.group == currentGroup && member.name.equals(name))
				return member;
		return null;
	}

	/**
	 * Returns null for null text, text containing NUL, characters the code page cannot map, or a
	 * result longer than limit bytes; limit counts encoded bytes, not chars.
	 */
	static byte[] encode(String text, int limit) {
		if (text == null || text.indexOf('\0') >= 0)
			return null;
		try {
			java.nio.ByteBuffer encoded = WIRE.newEncoder()
				.onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
				.onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPORT)
				.encode(java.nio.CharBuffer.wrap(text));
			if (encoded.remaining() > limit)
				return null;
			byte[] value = new byte[encoded.remaining()];
			encoded.get(value);
			return value;
		} catch (java.nio.charset.CharacterCodingException ignored) {
			return null;
		}
	}
}

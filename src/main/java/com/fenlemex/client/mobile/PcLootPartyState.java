/*
 * Decodes a little-endian binary snapshot into header fields, party members and ground items, and
 * offers small lookups and colour choices over the decoded data. parse() reads every field in a
 * fixed order and rejects oversized counts, oversized strings and leftover bytes. A payload that
 * ends too early fails with ByteBuffer's BufferUnderflowException rather than
 * IllegalArgumentException.
 */
package com.fenlemex.client.mobile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/** Bounded little-endian snapshot of visible party and world-loot state. */
final class PcLootPartyState {
	static final class Member {
		int pid;
		int vid;
		String name;
		int role;
		int hp;
		boolean linked;
		int map;
		int channel;
		int x;
		int y;
		/**
		 * Every member carries exactly 7 ints here, read in order by parse().
		 */
		final int[] affects = new int[7];

		/**
		 * A member counts as online when linked, or when its channel is positive.
		 */
		boolean online() { return linked || channel > 0; }
	}

	static final class Item {
		int vid;
		int vnum;
		int set;
		int socket;
		String owner;
		boolean enchanted;
	}

	int revision;
	int epoch;
	boolean game;
	int selfVid;
	String self;
	int inviteRevision;
	int inviter;
	String inviterName;
	boolean inviteRequest;
	int distribution;
	int leadership;
	boolean healReady;
	final List<Member> members = new ArrayList<>();
	final List<Item> items = new ArrayList<>();

	private static String text(ByteBuffer input) {
		// Strings are an int byte length followed by the bytes, decoded with
		// PcCommunityState.WIRE. Lengths below 0, above 4096 or beyond the remaining data are
		// rejected before anything is allocated.
		int length = input.getInt();
		if (length < 0 || length > 4096 || length > input.remaining())
			throw new IllegalArgumentException("loot/party string");
		byte[] bytes = new byte[length];
		input.get(bytes);
		return new String(bytes, PcCommunityState.WIRE);
	}

	static PcLootPartyState parse(byte[] payload) {
		// Caps the payload at 1 MiB before wrapping it.
		if (payload == null || payload.length > 1048576)
			throw new IllegalArgumentException("loot/party bounds");
		ByteBuffer input = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
		PcLootPartyState state = new PcLootPartyState();
		state.revision = input.getInt();
		state.epoch = input.getInt();
		state.game = input.getInt() != 0;
		state.selfVid = input.getInt();
		state.self = text(input);
		state.inviteRevision = input.getInt();
		state.inviter = input.getInt();
		state.inviterName = text(input);
		state.inviteRequest = input.getInt() != 0;
		state.distribution = input.getInt();
		state.leadership = input.getInt();
		state.healReady = input.getInt() != 0;

		int members = input.getInt();
		// Members are capped at 64 and ground items at 4096, bounding the work done for a
		// malformed count.
		if (members < 0 || members > 64) throw new IllegalArgumentException("party count");
		for (int index = 0; index < members; index++) {
			Member member = new Member();
			member.pid = input.getInt();
			member.vid = input.getInt();
			member.name = text(input);
			member.role = input.getInt();
			member.hp = input.getInt();
			member.linked = input.getInt() != 0;
			member.map = input.getInt();
			member.channel = input.getInt();
			member.x = input.getInt();
			member.y = input.getInt();
			for (int affect = 0; affect < member.affects.length; affect++)
				member.affects[affect] = input.getInt();
			state.members.add(member);
		}

		int items = input.getInt();
		if (items < 0 || items > 4096) throw new IllegalArgumentException("ground count");
		for (int index = 0; index < items; index++) {
			Item item = new Item();
			item.vid = input.getInt();
			item.vnum = input.getInt();
			item.set = input.getInt();
			item.socket = input.getInt();
			item.owner = text(input);
			item.enchanted = input.getInt() != 0;
			state.items.add(item);
		}
		// Leftover bytes mean the layout did not match, so the whole snapshot is rejected.
		if (input.hasRemaining()) throw new IllegalArgumentException("loot/party trailing data");
		return state;
	}

	Member selfMember() {
		for (Member member : members) {
			// Returns the first member in list order whose vid equals a non-zero selfVid or whose
			// name equals a non-empty self, and null when none matches.
			if ((selfVid != 0 && member.vid == selfVid)
					|| (!self.isEmpty() && member.name.equals(self))) return member;
		}
		return null;
	}

	/** Enchanted items are orange, all others white. */
	static int itemColor(Item item) {
		if (item.enchanted) return 0xffffab00;
		return 0xffffffff;
	}

	int ownerColor(Item item) {
		// Yellow when the owner string equals self exactly, red for every other owner, including
		// an empty one.
		return item.owner.equals(self) ? 0xffffff00 : 0xffff0000;
	}

	static int roleLevel(int role) {
		switch (role) {
			case 2: return 10;
			case 3: case 6: return 20;
			case 4: return 25;
			case 5: return 35;
			case 7: return 40;
			// Role codes 2 to 7 map to fixed values, and any other code, including 0, 1 and
			// negatives, gets 255.
			default: return 255;
		}
	}
}

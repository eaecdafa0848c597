/*
 * Computes pixel sizes and the bordered background pixels for the loot HUD's party list and ground
 * item labels, clamping or rejecting sizes outside fixed limits.
 */
package com.fenlemex.client.mobile;

import java.util.Arrays;

/** Bounded pure render geometry for the loot HUD views. */
final class PcLootHudLayout {
	static final int TEXT_PADDING = 2;
	static final int PARTY_WIDTH = 106;
	static final int PARTY_ROW_HEIGHT = 38;
	static final int PARTY_VISIBLE_MEMBERS = 3;
	static final int OWNER_OFFSET = 15;

	static int partyHeight(int members) {
		// Clamps the member count to 0..3 rows; for example, 5 members give 3 × 38 = 114.
		return Math.min(PARTY_VISIBLE_MEMBERS, Math.max(0, members)) * PARTY_ROW_HEIGHT;
	}

	static int groundWidth(int itemLineWidth, int ownerLineWidth) {
		// Uses the wider line plus 2 pixels of padding on each side, capped at 2048 so the result
		// stays within groundFrame's width limit.
		return Math.min(2048, Math.max(itemLineWidth, ownerLineWidth) + TEXT_PADDING * 2);
	}

	/** One-pixel opaque black border around a translucent black fill. */
	static int[] groundFrame(int width, int height) {
		if (width < 2 || height < 2 || width > 2048 || height > 128)
			throw new IllegalArgumentException("Ground label dimensions");
		// Returns ARGB values in row-major order; the whole fill is first set translucent, then
		// the top row, bottom row and side columns are set opaque.
		int[] pixels = new int[width * height];
		Arrays.fill(pixels, 0x4d000000);
		Arrays.fill(pixels, 0, width, 0xff000000);
		Arrays.fill(pixels, pixels.length - width, pixels.length, 0xff000000);
		for (int y = 1; y < height - 1; y++) {
			pixels[y * width] = 0xff000000;
			pixels[y * width + width - 1] = 0xff000000;
		}
		return pixels;
	}

	static int groundHeight(int itemLineHeight, int ownerLineHeight) {
		// For example, line heights 12 and 10 give 12 + 2 + 10 + 4 = 28, and without an owner line
		// the height is 14.
		return itemLineHeight + TEXT_PADDING
				+ (ownerLineHeight > 0 ? ownerLineHeight + 4 : 0);
	}
}

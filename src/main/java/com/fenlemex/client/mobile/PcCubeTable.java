/*
 * Loads a whitespace-separated text table of recipes and keeps a CRC32 of the raw bytes. Each
 * recipe is a "section" ... "end" block of keyword lines. Only blocks that pass valid are kept,
 * numbered from 1 in file order, and any unparsable number makes the whole load fail with
 * IOException.
 */
package com.fenlemex.client.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

final class PcCubeTable {
	static final class Recipe {
		int index;
		int npc;
		int gold;
		int reward;
		int count;
		String category = "ETC";
		int sub;
		int set;
		int percent;
		int gem;
		int notRemove;
		final List<int[]> materials = new ArrayList<>();

		/**
		 * A recipe needs an NPC, a reward with a positive count, and every material with a
		 * non-zero id and a positive amount. A recipe with no materials passes this check.
		 */
		boolean valid() {
			return npc != 0 && reward != 0 && count > 0 && materials.stream().allMatch(material -> material[0] != 0 && material[1] > 0);
		}
	}

	final List<Recipe> recipes = new ArrayList<>();
	final int crc;

	PcCubeTable(InputStream input) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int read; (read = input.read(buffer)) != -1; ) bytes.write(buffer, 0, read);
		byte[] data = bytes.toByteArray();
		CRC32 checksum = new CRC32();
		checksum.update(data);
		// Keeps the low 32 bits of the checksum as a signed int.
		crc = (int) checksum.getValue();
		Recipe current = null;
		// ISO-8859-1 maps every byte to one char, so decoding cannot fail on any input.
		for (String line : new String(data, StandardCharsets.ISO_8859_1).split("\\r?\\n")) {
			String[] fields = line.trim().split("\\s+");
			// A blank line splits to a single empty field; it is then skipped by the null-section
			// or short-line checks.
			if (fields.length == 0 || fields[0].startsWith("#")) continue;
			String key = fields[0].toLowerCase(Locale.ROOT);
			if (key.equals("section")) {
				current = new Recipe();
				continue;
			}
			if (current == null) continue;
			if (key.equals("end")) {
				// Invalid blocks are dropped silently, so index counts only the kept recipes.
				if (current.valid()) {
					current.index = recipes.size() + 1;
					recipes.add(current);
				}
				current = null;
				continue;
			}
			if (fields.length < 2) continue;
			try {
				switch (key) {
					case "category" -> current.category = fields[1];
					case "subcategory" -> current.sub = Integer.parseInt(fields[1]);
					case "npc" -> current.npc = Integer.parseInt(fields[1]);
					case "gold" -> current.gold = Integer.parseInt(fields[1]);
					// An item or reward line missing its second number throws
					// ArrayIndexOutOfBoundsException, which becomes the IOException below. Unknown
					// keys are ignored.
					case "item" -> current.materials.add(new int[]{Integer.parseInt(fields[1]), Integer.parseInt(fields[2])});
					case "reward" -> {
						current.reward = Integer.parseInt(fields[1]);
						current.count = Integer.parseInt(fields[2]);
					}
					case "percent" -> current.percent = Integer.parseInt(fields[1]);
					case "set_value" -> current.set = Integer.parseInt(fields[1]);
					case "gem" -> current.gem = Integer.parseInt(fields[1]);
					case "not_remove" -> current.notRemove = Integer.parseInt(fields[1]);
				}
			} catch (RuntimeException error) {
				throw new IOException("Invalid PC cube table", error);
			}
		}
	}
}

/*
 * Loads a tab-separated table of item numbers, each tagged S or T, into two sets. Any bad row
 * clears both sets and leaves the policy not ready, so canDetach always returns false.
 * isDetachScroll still accepts its two fixed numbers.
 */
package com.fenlemex.client.mobile;

import android.content.res.AssetManager;
import android.util.SparseBooleanArray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

final class PcDetachPolicy {
	private final SparseBooleanArray sources = new SparseBooleanArray();
	private final SparseBooleanArray targets = new SparseBooleanArray();
	private boolean ready;

	PcDetachPolicy(AssetManager assets) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
			PcAssets.open(assets, "pc/locale/common/item_detach.tsv"), StandardCharsets.US_ASCII))) {
			for (String line; (line = reader.readLine()) != null;) {
				// The -1 limit keeps empty trailing fields, so "123\t" splits to two fields and
				// then fails on the empty role.
				String[] fields = line.split("\t", -1);
				if (fields.length != 2) throw new IOException("Invalid detach policy row");
				int vnum = Integer.parseInt(fields[0]);
				// Each number may appear only once across both roles.
				if (vnum <= 0 || sources.indexOfKey(vnum) >= 0 || targets.indexOfKey(vnum) >= 0)
					throw new IOException("Duplicate detach VNUM");
				if ("S".equals(fields[1])) sources.put(vnum, true);
				else if ("T".equals(fields[1])) targets.put(vnum, true);
				else throw new IOException("Invalid detach role");
			}
			// The policy is ready only when the file has at least one S row and at least one T
			// row.
			ready = sources.size() > 0 && targets.size() > 0;
		} catch (IOException | NumberFormatException exception) {
			sources.clear();
			targets.clear();
		}
	}

	boolean isDetachScroll(int vnum) {
		// The two fixed numbers count even when the table failed to load.
		return sources.get(vnum) || vnum == 25100 || vnum == 71109;
	}

	boolean canDetach(int[] items, int scrollCell, int scrollVnum, int targetWindow, int targetCell, int targetVnum) {
		return ready && PcDetachEligibility.canDetach(sources.get(scrollVnum), targets.get(targetVnum), targetWindow, items, scrollCell, scrollVnum, targetCell, targetVnum);
	}
}

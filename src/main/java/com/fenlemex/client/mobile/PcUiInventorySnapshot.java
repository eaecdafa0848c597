/*
 * Caches the last valid inventory array. The source receives the current revision and epoch, and
 * an invalid or null reply keeps the old state. A valid reply holds epoch, revision, an unused
 * slot and count (0–4096) plus ten ints per entry.
 */
package com.fenlemex.client.mobile;

import java.util.Arrays;

/** Owns a decoded inventory snapshot and its revision. */
final class PcUiInventorySnapshot {
	interface Source { int[] read(int revision, int epoch); }

	private int revision = -1;
	private int epoch = -1;
	private int[] state;

	synchronized int[] read(Source source) {
		int[] values = source.read(revision, epoch);
		if (values != null && values.length >= 4
				&& values[3] >= 0 && values[3] <= 4096
				&& values.length == values[3] * PcInventoryState.ITEM_WORDS + 4) {
			// The copy starts at index 1, so the stored array begins with the revision.
			state = Arrays.copyOfRange(values, 1, values.length);
			revision = values[1];
			epoch = values[0];
		}
		return state;
	}
}

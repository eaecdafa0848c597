/*
 * Keeps the last valid highlight array. A reply is accepted only if it has epoch, revision, an
 * unused slot and count (0–4096) followed by exactly count pairs; otherwise the previous state, or
 * null, is returned.
 */
package com.fenlemex.client.mobile;

import java.util.Arrays;

/** Owns a decoded item-highlight snapshot and its revision. */
final class PcUiHighlightSnapshot {
	private int revision = -1;
	private int epoch = -1;
	private int[] state;

	synchronized int[] read(PcUiInventorySnapshot.Source source) {
		int[] values = source.read(revision, epoch);
		if (values != null && values.length >= 4
				&& values[3] >= 0 && values[3] <= 4096
				&& values.length == values[3] * 2 + 4) {
			// The copy starts at the unused slot, so the count sits at index 1 of the stored
			// array.
			state = Arrays.copyOfRange(values, 2, values.length);
			revision = values[1];
			epoch = values[0];
		}
		return state;
	}
}

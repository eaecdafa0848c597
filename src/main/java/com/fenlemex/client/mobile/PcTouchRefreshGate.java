/*
 * Defers redraws while a touch is active: request returns false and marks pending; after end,
 * ready reports it until request or reset clears it.
 */
package com.fenlemex.client.mobile;

/** Defers redraws caused by non-touch changes until the current touch ends. */
final class PcTouchRefreshGate {
	private boolean touching;
	private boolean pending;

	void begin() { touching = true; }

	void end() { touching = false; }

	boolean request() {
		if (touching) {
			pending = true;
			return false;
		}
		pending = false;
		return true;
	}

	boolean ready() { return pending && !touching; }

	void reset() {
		touching = false;
		pending = false;
	}
}

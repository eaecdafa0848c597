/*
 * Posts at most one invalidation per animation frame while the view is shown and focused; run
 * clears pending, so callers must request again for each frame.
 */
package com.fenlemex.client.mobile;

import android.view.View;

/** Drives a View invalidation at the display cadence while it is visible. */
final class PcUiAnimationTicker implements Runnable {
	private final View view;
	private boolean pending;

	PcUiAnimationTicker(View view) { this.view = view; }

	void cancel() {
		view.removeCallbacks(this);
		pending = false;
	}

	void request() {
		if (!pending && view.isShown() && view.hasWindowFocus()) {
			pending = true;
			view.postOnAnimation(this);
		}
	}

	@Override public void run() {
		pending = false;
		if (view.isShown() && view.hasWindowFocus())
			view.invalidate();
	}
}

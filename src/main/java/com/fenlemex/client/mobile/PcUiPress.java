/*
 * Tracks one pointer per press. move cancels when the pointer differs, a coordinate is not finite,
 * or the distance from the down point exceeds slop.
 */
package com.fenlemex.client.mobile;

/** Arms a semantic action on press and activates only by same-target release. */
final class PcUiPress {
	private final float slop;
	private int pointer = -1;
	private int target = -1;
	private float x;
	private float y;

	PcUiPress(float touch_slop) { slop = touch_slop; }

	void begin(int pointer_id, int semantic_target, float c_x, float c_y) {
		pointer = pointer_id;
		target = semantic_target;
		x = c_x;
		y = c_y;
	}

	int target() { return pointer < 0 ? -1 : target; }

	/**
	 * The distance is measured from the down point, not the last move. With slop 8, a press at
	 * (100,100) survives at (105,104), about 6.4 away, and is cancelled at (110,100), 10 away.
	 */
	boolean move(int pointer_id, float c_x, float c_y) {
		if (pointer < 0 || pointer_id != pointer
				|| !Float.isFinite(c_x) || !Float.isFinite(c_y)
				|| Math.hypot(c_x - x, c_y - y) > slop)
			cancel();
		return pointer >= 0;
	}

	boolean release(int pointer_id, int semantic_target,
			float c_x, float c_y) {
		// The press is cleared even when it activates, so one press can never fire twice.
		final boolean activate = move(pointer_id, c_x, c_y)
			&& target != -1 && target == semantic_target;
		cancel();
		return activate;
	}

	void cancel() {
		pointer = -1;
		target = -1;
	}
}

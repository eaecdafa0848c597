/*
 * Shows a localized caption above a view on touch or hover, using a single overlay view found by
 * tag in the root FrameLayout. The overlay is created on first use and reused afterwards. bind
 * wires the listeners, show positions the caption in screen coordinates, and hide finds the same
 * tagged view.
 */
package com.fenlemex.client.mobile;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

final class PcCurrencyHint {
	private static final String TAG = "pc-currency-caption";

	static void hide(View source) {
		View view = source.getRootView().findViewWithTag(TAG);
		if (view instanceof PcHudCaptionView) ((PcHudCaptionView) view).hide();
	}
	static void show(View source, String key, float localX, float top) {
		// Nothing is shown when the root is not a FrameLayout, since the overlay is added there.
		if (!(source.getRootView() instanceof FrameLayout)) return;
		FrameLayout root = (FrameLayout) source.getRootView();
		PcHudCaptionView view = (PcHudCaptionView) root.findViewWithTag(TAG);
		if (view == null) {
			view = new PcHudCaptionView(source.getContext(), null);
			view.setTag(TAG);
			root.addView(view, new FrameLayout.LayoutParams(-1, -1));
		}
		// Multiplies the scales of the source and each ancestor below root, so offsets in the
		// source's own units become screen pixels. For example, 0.5 inside a parent at 2 gives 1.
		float scaleX = 1, scaleY = 1;
		for (View current = source; current != root; current = (View) current.getParent()) {
			scaleX *= current.getScaleX();
			scaleY *= current.getScaleY();
			if (!(current.getParent() instanceof View)) break;
		}
		int[] location = new int[2];
		source.getLocationOnScreen(location);
		view.show(location[0] + localX * scaleX, location[1] + top * scaleY, PcGameLocale.current().text(key), MobileHudLayout.scale(root.getWidth(), root.getHeight()));
		view.watchSource(source);
	}
	static void bind(View source, String key) {
		source.setFocusable(false);
		source.setContentDescription(PcGameLocale.current().text(key));
		// Touch events are always consumed. Down shows the caption, cancel hides it, and up
		// performs the click without hiding.
		source.setOnTouchListener((view, event) -> {
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) show(view, key, view.getWidth() / 2f, 0);
			if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) hide(view);
			if (event.getActionMasked() == MotionEvent.ACTION_UP) view.performClick();
			return true;
		});
		// Every hover event except exit shows the caption again at the same spot.
		source.setOnHoverListener((view, event) -> {
			if (event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) hide(view);
			else show(view, key, view.getWidth() / 2f, 0);
			return true;
		});
	}
}

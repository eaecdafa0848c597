/*
 * Draws the radio panel in fixed 225×243 coordinates: a strip of seven icon buttons at the bottom
 * and, when opened, a station list above it with two region tabs and a scrollbar. Touch input uses
 * the same coordinates, and a button acts on release only if the finger is still on it and no drag
 * happened. layoutList runs before every draw and touch so that row height, visible rows and list
 * width follow the current text size and the selected region. Playback and station changes go
 * through the shared audio object, and changed runs whenever the panel shows or hides.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class PcRadioView extends View {
	static final int WIDTH = 225, HEIGHT = 243;
	private final PcGameAudio audio;
	private final PcThinBoard thin;
	private final Drawable controls;
	private Drawable list;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Map<String, Bitmap[]> icons = new HashMap<>();
	private final PcButtonSkin regions;
	private final PcListScrollArt scroll;
	/**
	 * These starting values are replaced by layoutList. base is the list index shown in the first
	 * row, pressed is the button under the finger (−1 for none), and downRow is the list row
	 * touched at press.
	 */
	private int rowStep = 17, visibleRows = 10, listLeft = 18, listRight = 206, base, pressed = -1, downRow = -1;
	private boolean listOpen, listGlobal, dragged;
	/**
	 * Together with listGlobal, this lets layoutList skip work while the text size revision and
	 * the region are unchanged.
	 */
	private int fontRevision = -1;
	private final Paint.FontMetrics metrics = new Paint.FontMetrics();
	private final Runnable changed;
	private PopupWindow notice;
	private float downY;
	PcRadioView(Context context, Typeface face, PcThinBoard thin, PcGameAudio audio, Runnable changed) {
		super(context); this.audio = audio; this.changed = changed;
		this.thin = thin; paint.setTypeface(face); PcTextSizes.paint(paint, 12, 0); PcTextSizes.trackDrawing(this);
		controls = thin.create(getResources(), WIDTH, 38); controls.setBounds(0, 205, WIDTH, HEIGHT);
		list = thin.create(getResources(), 188, 205); list.setBounds(18, 0, 206, 205);
		regions = PcButtonSkin.load(context.getAssets(), "pc/ui/system/", "large_button_01.sub", "large_button_02.sub", "large_button_03.sub");
		scroll = new PcListScrollArt(context.getAssets());
		for (String name : new String[] { "info", "prev", "play", "stop", "next", "volume_down", "volume_up", "list_up" }) {
			Bitmap[] states = new Bitmap[3];
			for (int i = 0; i < 3; i++) states[i] = PcUiTextures.load(context.getAssets(), "pc/ui/radio/" + name + String.format(Locale.ROOT, "_%02d.tga", i + 1));
			icons.put(name, states);
		}
		setVisibility(GONE); setContentDescription(audio.catalog.text("RADIO_TOOLTIP_RADIO", "Radio")); setFocusable(true); setSoundEffectsEnabled(false);
	}
	boolean isOpen() { return getVisibility() == VISIBLE; }
	/**
	 * Bringing the parent to the front draws the panel over its sibling views.
	 */
	void toggle() { if (isOpen()) close(); else { setVisibility(VISIBLE); ((View)getParent()).bringToFront(); changed.run(); } }
	void close() { listOpen = false; if (notice != null) notice.dismiss(); setVisibility(GONE); changed.run(); }
	boolean back() { if (!isOpen()) return false; if (listOpen) { listOpen = false; invalidate(); } else close(); return true; }
	/**
	 * Turns screen coordinates into panel coordinates by subtracting the view's screen position
	 * and dividing by the parent's scale. For example, with scale 2 and the view at screen x 100,
	 * a touch at 300 maps to local x 100.
	 */
	boolean hitScreen(float x, float y) {
		if (!isOpen()) return false;
		int[] p = new int[2]; getLocationOnScreen(p); float s = ((View)getParent()).getScaleX();
		return hit((x - p[0]) / s, (y - p[1]) / s);
	}
	/**
	 * Largest usable first row. With 25 stations and 10 visible rows it is 15, and it is 0 when
	 * every station fits.
	 */
	private int maxBase() { return Math.max(0, audio.catalog.list(audio.radio.global).size() - visibleRows); }
	private void layoutList() {
		if (fontRevision == PcTextSizePolicy.revision() && listGlobal == audio.radio.global) return;
		fontRevision = PcTextSizePolicy.revision(); listGlobal = audio.radio.global;
		PcTextSizes.paint(paint, 12, 0); paint.getFontMetrics(metrics);
		// Row height is the font height plus 4 px, but never less than 17.
		rowStep = Math.max(17, (int)Math.ceil(metrics.descent - metrics.ascent) + 4);
		// Shows as many rows as fit in 170 px, between 1 and 10, and never more than the list
		// holds. A row height of 20 gives 8 rows.
		visibleRows = Math.min(audio.catalog.list(listGlobal).size(), Math.max(1, Math.min(10, 170 / rowStep)));
		float longest = 154;
		for (PcRadioCatalog.Station s : audio.catalog.list(listGlobal)) longest = Math.max(longest, paint.measureText(s.name));
		// The width is the longest name plus 34 px for the inset and scrollbar, kept between 188
		// (hence the 154 start) and WIDTH, and centred horizontally.
		int width = Math.min(WIDTH, Math.max(188, (int) Math.ceil(longest) + 34));
		listLeft = (WIDTH - width) / 2; listRight = listLeft + width;
		list = thin.create(getResources(), width, 205); list.setBounds(listLeft, 0, listRight, 205);
		// Re-clamps the scroll position because visibleRows or the list size may have changed.
		base = Math.max(0, Math.min(maxBase(), base));
	}
	private boolean hit(float x, float y) {
		// The button strip always counts as a hit, but the list area counts only while the list is
		// open.
		return x >= 0 && x < WIDTH && ((y >= 205 && y < HEIGHT) || (listOpen && x >= listLeft && x < listRight && y >= 0 && y < 205));
	}
	void refresh() { setContentDescription(audio.catalog.station(audio.radio.stationId()).name + " - " + status()); invalidate(); }
	private String status() {
		switch (audio.radio.state) {
		case PcRadioLogic.CONNECTING: return audio.catalog.text("RADIO_CONNECTING", "Bağlanıyor...");
		case PcRadioLogic.PLAYING: return audio.catalog.text("RADIO_ON_AIR", "Yayında");
		case PcRadioLogic.PAUSED: return audio.catalog.text("RADIO_PAUSED", "Duraklatıldı");
		case PcRadioLogic.ERROR: return audio.catalog.text("RADIO_STREAM_ERROR", "Yayın hatası");
		default: return audio.catalog.text("RADIO_OFF", "Kapalı");
		}
	}
	private void centered(Canvas canvas, String text, float cx, float y) { paint.setColor(0xFFDDDDDD); canvas.drawText(text, cx - paint.measureText(text) / 2, y, paint); }
	@Override protected void onDraw(Canvas canvas) {
		layoutList(); controls.draw(canvas);
		String[] ids = { "info", "prev", audio.radio.wanted ? "stop" : "play", "next", "volume_down", "volume_up", "list_up" };
		for (int i = 0; i < 7; i++) {
			// Uses the third bitmap, the pressed look, for the button being touched and for the
			// list button while the list is open.
			Bitmap icon = icons.get(ids[i])[pressed == i || (i == 6 && listOpen) ? 2 : 0];
			// Buttons are placed 31 px apart starting at x 4, the same grid buttonAt decodes.
			if (icon != null) canvas.drawBitmap(icon, 4 + i * 31, 210, paint);
		}
		if (!listOpen) return;
		list.draw(canvas);
		if (regions != null) { regions.draw(canvas, 23, 5, !audio.radio.global); regions.draw(canvas, 113, 5, audio.radio.global); }
		centered(canvas, "Türkiye", 65, 20);
		centered(canvas, audio.catalog.text("RADIO_REGION_GLOBAL", "Global"), 155, 20);
		// The clip keeps long names from spilling into the scrollbar column and below the last
		// row.
		canvas.save(); canvas.clipRect(listLeft + 8, 30, listRight - 32, 30 + visibleRows * rowStep);
		for (int r = 0; r < visibleRows; r++) {
			int index = base + r;
			// Highlights the row of the currently selected station.
			if (index == audio.radio.index()) { paint.setColor(0x7F777777); canvas.drawRect(listLeft + 8, 30 + r * rowStep, listRight - 32, 29 + (r + 1) * rowStep, paint); }
			// The baseline sits 2 px below the row top plus the font ascent, which is negative, so
			// the text starts inside its row.
			paint.setColor(0xFFDDDDDD); canvas.drawText(audio.catalog.list(audio.radio.global).get(index).name, listLeft + 13, 32 + r * rowStep - metrics.ascent, paint);
		}
		canvas.restore();
		scroll.draw(canvas, listRight - 18, 30, visibleRows * rowStep, base, maxBase());
	}
	private void showNotice() {
		TextView view = new TextView(getContext()); view.setTypeface(paint.getTypeface()); view.setTextColor(0xFFDDDDDD); PcTextSizes.set(view, 0, 12 * MobileHudLayout.scale(getRootView().getWidth(), getRootView().getHeight()), 7, MobileHudLayout.scale(getRootView().getWidth(), getRootView().getHeight())); view.setPadding(15, 15, 15, 15);
		view.setText(audio.catalog.text("RADIO_COPYRIGHT_TITLE", "") + "\n\n" + audio.catalog.text("RADIO_COPYRIGHT_BODY", "") + "\n\n" + (audio.copyrightEmail().isEmpty() ? audio.catalog.text("RADIO_CONTACT_PENDING", "") : audio.catalog.text("RADIO_CONTACT_FORMAT", "%s").replace("%s", audio.copyrightEmail())));
		int width = Math.min(getRootView().getWidth() - 24, Math.round(340 * MobileHudLayout.scale(getRootView().getWidth(), getRootView().getHeight())));
		view.setBackground(thin.create(getResources(), width, 200));
		if (notice != null) notice.dismiss();
		notice = new PopupWindow(view, width, ViewGroup.LayoutParams.WRAP_CONTENT, false); notice.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); notice.setOutsideTouchable(true);
		// A negative offset of the view's height places the popup at the panel's top edge instead
		// of below it.
		notice.showAsDropDown(this, 0, -getHeight());
	}
	@Override public boolean onTouchEvent(MotionEvent event) {
		layoutList(); int action = event.getActionMasked(); float x = event.getX(), y = event.getY();
		if (action == MotionEvent.ACTION_DOWN) {
			if (!hit(x, y)) return false; downY = y; dragged = false; pressed = buttonAt(x, y);
			// A list row is recorded only when the press lands inside the row area, left of the
			// scrollbar.
			downRow = listOpen && y >= 30 && y < 30 + visibleRows * rowStep && x >= listLeft + 8 && x < listRight - 32 ? (int) ((y - 30) / rowStep) : -1;
			// A press in the scrollbar column goes to the scroll art and cancels any row
			// selection.
			if (listOpen && x >= listRight - 18 && y >= 30) { base = scroll.touch(action, y - 30, visibleRows * rowStep, maxBase(), base, 1); downRow = -1; }
			invalidate(); return true;
		}
		// Scrolling only happens when the press did not start on a button.
		if (action == MotionEvent.ACTION_MOVE && listOpen && pressed < 0) {
			if (x >= listRight - 18) { base = scroll.touch(action, y - 30, visibleRows * rowStep, maxBase(), base, 1); dragged = true; }
			else if (Math.abs(y - downY) >= rowStep) { base = Math.max(0, Math.min(maxBase(), base + Math.round((downY - y) / rowStep))); downY = y; dragged = true; }
			invalidate(); return true;
		}
		if (action == MotionEvent.ACTION_UP) {
			// A drag suppresses every action on release, so scrolling never selects a row.
			if (hit(x, y) && !dragged) {
				if (pressed >= 0 && pressed == buttonAt(x, y)) {
					switch (pressed) {
					case 0: showNotice(); break;
					case 1: audio.next(-1); break;
					case 2: audio.toggle(); break;
					case 3: audio.next(1); break;
					case 4: audio.changeRadioVolume(-.1f); break;
					case 5: audio.changeRadioVolume(.1f); break;
					// Opening the list scrolls so the current station sits about fifth from the
					// top; index 12 gives base 8, clamped to the valid range.
					case 6: listOpen = !listOpen; base = Math.max(0, Math.min(maxBase(), audio.radio.index() - 4)); break;
					}
				} else if (listOpen && y >= 5 && y < 28 && x >= 23 && x < 200) {
					// The tab strip is split at x 113: the left half picks the non-global list and
					// the right half the global one. Switching lists resets the scroll to the top.
					boolean global = x >= 113; if (audio.radio.global != global) { audio.region(global); base = 0; }
				} else if (downRow >= 0 && downRow == (int) ((y - 30) / rowStep) && x >= listLeft + 8 && x < listRight - 32 && y >= 30 && y < 30 + visibleRows * rowStep) { audio.station(base + downRow); listOpen = false; }
				// Any release inside the panel without a drag reports a click and plays the click
				// sound, even if it triggered nothing.
				performClick();
			}
			pressed = -1; invalidate(); return true;
		}
		if (action == MotionEvent.ACTION_CANCEL) { pressed = -1; invalidate(); }
		return true;
	}
	@Override public boolean performClick() { super.performClick(); audio.click(); return true; }
	void release() {
		// Recycles every icon bitmap, so the view must not be drawn after this.
		if (notice != null) notice.dismiss(); scroll.release();
		if (regions != null) regions.release();
		for (Bitmap[] group : icons.values()) for (Bitmap icon : group) if (icon != null) icon.recycle();
	}
	private static int buttonAt(float x, float y) {
		if (y < 210 || y >= 238 || x < 4 || x >= 218) return -1;
		// Buttons are 28 px wide with 3 px gaps. x 70 gives index 2 at offset 4, so button 2; x 64
		// gives index 1 at offset 29, which is a gap, so −1.
		int index = (int) ((x - 4) / 31); return x - 4 - index * 31 < 28 ? index : -1;
	}
}

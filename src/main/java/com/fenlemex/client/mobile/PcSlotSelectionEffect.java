/*
 * Animates a 13-frame selection highlight taken from two texture atlases, in three heights for
 * slots 1 to 3. The constructor loads every frame's sub-image description and sets up one shared
 * paint with SCREEN blending, which all drawing uses. The frame to show comes from the time
 * elapsed since restart(), so calling restart() sets the loop's starting point. The tint methods
 * only replace that paint's colour filter, so a chosen tint, the alpha and the blend mode all stay
 * in force for later draws. drawRound reshapes the first-slot frames into discs and caches them
 * until release() recycles every bitmap.
 */
package com.fenlemex.client.mobile;

import android.graphics.Bitmap;

final class PcSlotSelectionEffect {
	/**
	 * With 13 frames of 67 ms each, one loop of the animation lasts 871 ms.
	 */
	private static final int FRAMES = 13; private static final int FRAME_MILLIS = 67;
	/**
	 * Indexed as [slot - 1][frame], and a frame whose sub-image fails to load stays null so that
	 * draw skips it.
	 */
	private final PcUiSubImage[][] frames = new PcUiSubImage[3][FRAMES];
	private final Bitmap[] atlases = new Bitmap[2];
	private final android.graphics.Paint paint = new android.graphics.Paint(
		android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.FILTER_BITMAP_FLAG);
	private final android.graphics.RectF destination = new android.graphics.RectF();
	private final Bitmap[] roundFrames = new Bitmap[FRAMES];
	private long started;

	PcSlotSelectionEffect(android.content.res.AssetManager assets) { this(assets, true); }

	PcSlotSelectionEffect(android.content.res.AssetManager assets, boolean tinted) {
		atlases[0] = PcUiTextures.load(assets, "pc/ui/selection/public.dds");
		atlases[1] = PcUiTextures.load(assets, "pc/ui/selection/public_effect.dds");
		// Slot index 0 reads from the base folder and the others read from "slotN/". For example,
		// slot index 1 and frame 5 give "pc/ui/selection/slot2/05.sub".
		for (int slot = 0; slot < 3; ++slot) for (int frame = 0; frame < FRAMES; ++frame)
			frames[slot][frame] = PcUiSubImage.load(assets, "pc/ui/selection/" + (slot == 0 ? ""
				: "slot" + (slot + 1) + "/") + String.format(java.util.Locale.ROOT, "%02d.sub", frame));
		// When tinted is false no colour filter is set here, so frames are drawn untinted until a
		// tint method is called.
		if (tinted)
			paint.setColorFilter(new android.graphics.ColorMatrixColorFilter(new android.graphics.ColorMatrix(new float[]{
				.200f, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, .250f, 0, 0, 0, 0, 0, .900f, 0})));
		paint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SCREEN));
	}
	void restart() { started = android.os.SystemClock.uptimeMillis(); }
	/**
	 * Only the alpha changes, so the tint and the SCREEN blend set in the constructor still apply.
	 */
	void pcActiveAlpha() { paint.setAlpha(128); }

	void darkBlue() { paint.setColorFilter(new android.graphics.ColorMatrixColorFilter(
		new android.graphics.ColorMatrix(new float[]{.04f,0,0,0,0, 0,.22f,0,0,0, 0,0,.78f,0,0, 0,0,0,.85f,0}))); }
	void sky() { paint.setColorFilter(new android.graphics.ColorMatrixColorFilter(
		new android.graphics.ColorMatrix(new float[]{0,0,0,0,0,0,1,0,0,0,0,0,1,0,0,0,0,0,.5f,0}))); }
	void orange() { paint.setColorFilter(new android.graphics.ColorMatrixColorFilter(
		new android.graphics.ColorMatrix(new float[]{1,0,0,0,0,0,.34509805f,0,0,0,0,0,.03529412f,0,0,0,0,0,.5f,0}))); }
	void red() { paint.setColorFilter(new android.graphics.ColorMatrixColorFilter(new android.graphics.ColorMatrix(
		new float[]{0,0,1,0,0, 0,.12f,0,0,0, 0,0,.12f,0,0, 0,0,0,1,0}))); }

	void draw(android.graphics.Canvas canvas, float left, float top, int height) {
		// height is clamped to 1..3, so 0 or a negative value draws slot 1 and any value above 3
		// draws slot 3.
		int slot = Math.max(1, Math.min(3, height));
		// Example: 1000 ms after restart, 1000 / 67 = 14 and 14 % 13 = 1, so frame 1 is shown.
		int frame = (int)(((android.os.SystemClock.uptimeMillis() - started) / FRAME_MILLIS) % FRAMES);
		PcUiSubImage image = frames[slot - 1][frame]; if (image == null) return;
		// The atlas is matched case-insensitively on the sub-image's atlas name, and any name
		// other than "Public.dds" uses the second atlas.
		Bitmap atlas = atlases["Public.dds".equalsIgnoreCase(image.atlasName) ? 0 : 1]; if (atlas == null) return;
		// The width is always 32, while the height grows with the slot: 32, 64 or 96.
		destination.set(left, top, left + 32f, top + 32f * slot);
		canvas.drawBitmap(atlas, image.source, destination, paint);
	}

	/** Maps the square first-slot frame onto a disc and caches one 64x64 bitmap per frame. */
	void drawRound(android.graphics.Canvas canvas, android.graphics.RectF destination) {
		int frameIndex = (int)(((android.os.SystemClock.uptimeMillis() - started) / FRAME_MILLIS) % FRAMES);
		// Each disc is built the first time its frame index comes up and is reused after that. A
		// null frame or atlas leaves the slot empty, so the next draw tries again.
		if (roundFrames[frameIndex] == null) {
			PcUiSubImage image = frames[0][frameIndex];
			if (image == null) return;
			Bitmap atlas = atlases["Public.dds".equalsIgnoreCase(image.atlasName) ? 0 : 1];
			if (atlas == null) return;
			Bitmap round = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
			int[] pixels = new int[64 * 64];
			for (int py = 0; py < 64; ++py) for (int px = 0; px < 64; ++px) {
				// Pixel centres are mapped to -1..1. For example, px 0 gives -0.984 and px 63
				// gives 0.984.
				float nx = (px + .5f) / 32f - 1f, ny = (py + .5f) / 32f - 1f;
				// Pixels outside the unit disc keep the array's zero value, which makes them
				// transparent.
				float radius = (float)Math.hypot(nx, ny); if (radius > 1f) continue;
				float square = Math.max(Math.abs(nx), Math.abs(ny));
				// Scaling by radius / square pushes the disc's edge out to the square's edge. At
				// (0.707, 0.707) the radius is 1 and the square is 0.707, which maps the point to
				// the corner (1, 1). The centre has square 0 and so uses 1.
				float mapped = square > 0f ? radius / square : 1f;
				// The samples are nearest-neighbour and clamped so they stay inside the frame's
				// source rectangle.
				int u = Math.max(0, Math.min(image.source.width() - 1, (int)((nx * mapped + 1f) * .5f * image.source.width())));
				int v = Math.max(0, Math.min(image.source.height() - 1, (int)((ny * mapped + 1f) * .5f * image.source.height())));
				pixels[py * 64 + px] = atlas.getPixel(image.source.left + u, image.source.top + v);
			}
			round.setPixels(pixels, 0, 64, 0, 0, 64, 64);
			roundFrames[frameIndex] = round;
		}
		// The cached disc is stretched over the whole destination and drawn with the same tinted
		// SCREEN paint.
		canvas.drawBitmap(roundFrames[frameIndex], null, destination, paint);
	}

	void release() { for (Bitmap atlas : atlases) if (atlas != null) atlas.recycle();
		for (Bitmap frame : roundFrames) if (frame != null) frame.recycle(); }
}

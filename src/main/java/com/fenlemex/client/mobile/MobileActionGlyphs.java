/*
 * Draws one of three stroked icons into a square area of a Canvas, each icon laid out on a fixed
 * 100 by 100 grid. draw moves the origin to the square's top-left corner and scales by size/100,
 * so the icon routines can use grid coordinates as they are. draw also sets up the shared Paint,
 * picks the routine and restores the canvas afterwards. The Paint, Path and RectF are fields
 * reused by every call, so each routine resets the path before it builds a new shape.
 */
package com.fenlemex.client.mobile;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

final class MobileActionGlyphs {
	/**
	 * Action codes for draw; any value other than PICKUP or RIDE falls through to the talk icon.
	 */
	static final int PICKUP = 0;
	static final int RIDE = 1;
	static final int TALK = 2;

	/**
	 * Style and stroke width change partway through some icons; draw sets them again at the start
	 * of each call.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	private final RectF oval = new RectF();

	/**
	 * cx and cy give the icon's centre in canvas pixels and size its edge length. For example,
	 * size 48 at (100,100) translates to (76,76) and scales by 0.48, so grid point (50,50) lands
	 * on the centre. riding only affects the RIDE icon.
	 */
	void draw(Canvas canvas, int action, float cx, float cy, float size, int color, boolean riding) {
		canvas.save();
		canvas.translate(cx - (size / 2f), cy - (size / 2f));
		float scale = size / 100f;
		canvas.scale(scale, scale);
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		// The width is in grid units, so it scales with size: at size 48, 1.3 becomes about 0.62
		// pixels.
		paint.setStrokeWidth(1.3f);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		if (action == PICKUP) drawPickup(canvas);
		else if (action == RIDE) drawRide(canvas, riding);
		else drawTalk(canvas);
		// Pairs with save so the translate and scale do not leak into the caller's later drawing.
		canvas.restore();
	}

	/**
	 * Takes flat x,y pairs and strokes an open polyline through them. Ending on the first point,
	 * as several calls do, closes the outline visually without Path.close.
	 */
	private void line(Canvas canvas, float... values) {
		path.reset();
		path.moveTo(values[0], values[1]);
		for (int i = 2; i < values.length; i += 2) path.lineTo(values[i], values[i + 1]);
		canvas.drawPath(path, paint);
	}

	/**
	 * Reuses the single RectF field instead of allocating one per ellipse.
	 */
	private void oval(Canvas canvas, float left, float top, float right, float bottom) {
		oval.set(left, top, right, bottom);
		canvas.drawOval(oval, paint);
	}

	/**
	 * Builds one open curve out of alternating cubic and straight segments, then adds short
	 * dashes, three filled dots and two closed polylines below it.
	 */
	private void drawPickup(Canvas canvas) {
		path.reset();
		path.moveTo(67, 20);
		path.cubicTo(63, 24, 61, 24, 58, 24);
		path.lineTo(47, 24);
		path.cubicTo(43, 24, 41, 26, 38, 28);
		path.lineTo(29, 35);
		path.cubicTo(25, 39, 29, 41, 32, 39);
		path.lineTo(41, 33);
		path.cubicTo(45, 31, 49, 32, 53, 33);
		path.lineTo(46, 37);
		path.cubicTo(41, 39, 41, 43, 46, 42);
		path.lineTo(60, 41);
		path.cubicTo(65, 40, 69, 35, 74, 31);
		canvas.drawPath(path, paint);
		line(canvas, 42, 48, 39, 53);
		line(canvas, 38, 56, 37, 58);
		line(canvas, 50, 47, 50, 61);
		line(canvas, 58, 48, 61, 53);
		line(canvas, 63, 56, 64, 58);

		// The dots need FILL, and the style goes back to STROKE at once because the polylines that
		// follow must stay outlines.
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(36, 66, 2.1f, paint);
		canvas.drawCircle(43, 69, 1.9f, paint);
		canvas.drawCircle(38, 74, 1.6f, paint);
		paint.setStyle(Paint.Style.STROKE);

		line(canvas, 50, 76, 64, 66, 65, 69, 54, 81, 50, 76);
		line(canvas, 47, 76, 56, 84, 58, 82, 49, 74, 47, 76);
		line(canvas, 49, 80, 44, 86, 46, 88, 51, 82);
		line(canvas, 54, 77, 61, 70);
	}

	/**
	 * Draws a closed outline with tick marks, four ovals and a closed blob, then two chevrons at x
	 * 78 to 85: one pointing up (y 44 to 48) and one pointing down (y 57 to 61).
	 */
	private void drawRide(Canvas canvas, boolean riding) {
		path.reset();
		path.moveTo(31, 70); path.lineTo(26, 73); path.lineTo(22, 68);
		path.cubicTo(13, 54, 16, 33, 28, 25); path.cubicTo(40, 16, 57, 18, 65, 29);
		path.cubicTo(72, 38, 74, 50, 69, 60); path.lineTo(63, 57); path.cubicTo(67, 47, 65, 36, 57, 31);
		path.cubicTo(48, 25, 38, 26, 31, 32); path.cubicTo(22, 40, 23, 54, 29, 62); path.lineTo(34, 67); path.close();
		canvas.drawPath(path, paint);
		line(canvas, 23, 60, 25, 63); line(canvas, 21, 49, 21, 52); line(canvas, 22, 38, 23, 35); line(canvas, 28, 29, 30, 27); line(canvas, 60, 28, 62, 31); line(canvas, 66, 37, 67, 40); line(canvas, 68, 48, 68, 51);
		oval(canvas, 37, 56, 43, 65); oval(canvas, 44, 49, 51, 60); oval(canvas, 53, 51, 60, 62); oval(canvas, 62, 58, 68, 68);
		path.reset(); path.moveTo(42, 72); path.cubicTo(45, 69, 46, 64, 50, 64); path.cubicTo(54, 63, 57, 68, 60, 71); path.cubicTo(67, 78, 61, 82, 55, 80); path.cubicTo(51, 78, 49, 79, 46, 80); path.cubicTo(39, 83, 36, 78, 42, 72); path.close(); canvas.drawPath(path, paint);
		// The flag decides which of the two chevrons is drawn heavier.
		paint.setStrokeWidth(riding ? 1.1f : 1.8f);
		// The upper chevron is 1.1 wide when riding is true and 1.8 when it is false; the
		// lower one gets the other width.
		line(canvas, 78, 48, 81, 44, 85, 48);
		paint.setStrokeWidth(riding ? 1.8f : 1.1f);
		line(canvas, 78, 57, 81, 61, 85, 57);
	}

	private void drawTalk(Canvas canvas) {
		// Microphone with a dotted grille, stand and sound waves on both sides.
		path.reset(); path.moveTo(39, 45); path.lineTo(39, 32); path.cubicTo(39, 18, 61, 18, 61, 32); path.lineTo(61, 45); canvas.drawPath(path, paint);
		// Reuses the oval RectF only as the bounds of a rectangle.
		oval.set(37, 45, 63, 48); canvas.drawRect(oval, paint);
		path.reset(); path.moveTo(39, 49); path.lineTo(39, 58); path.cubicTo(39, 72, 61, 72, 61, 58); path.lineTo(61, 49); canvas.drawPath(path, paint);
		path.reset(); path.moveTo(35, 49); path.lineTo(35, 58); path.cubicTo(35, 77, 65, 77, 65, 58); path.lineTo(65, 49); canvas.drawPath(path, paint);
		line(canvas, 48, 73, 48, 82); line(canvas, 52, 73, 52, 82);
		path.reset(); path.moveTo(38, 87); path.cubicTo(39, 80, 61, 80, 62, 87); path.close(); canvas.drawPath(path, paint);
		line(canvas, 42, 24, 42, 27); line(canvas, 47, 22, 47, 25); line(canvas, 52, 22, 52, 25); line(canvas, 57, 24, 57, 27);
		// Five rows of four dots, 4.4 apart across and 3.2 down, with odd rows shifted 1.5 right;
		// for example, row 1, column 0 lands at (44.5, 32.2). FILL is set inside the loop, so
		// STROKE has to be restored on the next line before the ticks.
		for (int r = 0; r < 5; r++) for (int c = 0; c < 4; c++) { paint.setStyle(Paint.Style.FILL); canvas.drawCircle(43f + c * 4.4f + (r % 2) * 1.5f, 29f + r * 3.2f, .55f, paint); }
		paint.setStyle(Paint.Style.STROKE); for (int i=0;i<4;i++) { float y=31f+i*3.5f; line(canvas, 39, y, 41, y);line(canvas, 59, y, 61, y); }
		// The right zigzag is the left one moved 53 units to the right.
		line(canvas, 15,48, 18,48, 20,44, 22,53, 25,40, 28,55, 30,45, 32,48); line(canvas, 68,48, 71,48, 73,44, 75,53, 78,40, 81,55, 83,45, 85,48);
	}
}

/*
 * Draws a round potion button and a round emoticon button at an anchor point, plus a drawer of 24
 * emoticon icons in a 6 by 4 grid that fades and slides open beside them. Touches are turned into
 * target codes by hit(), which onTouchEvent and onDraw share through the pressed code in down.
 * Tapping an icon sends its wire value through Host, and dragging an icon passes screen positions
 * to DragHost and drops it as an overhead value. anchor() or a size change must run geometry()
 * first, because drawing and hit-testing read the rects it fills.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

final class PcEmoticonView extends View {
    /**
     * Callbacks for dragging an icon: begin() runs on every icon press and its context string is
     * kept, current() must confirm that context on each move and on release, move() only fires
     * once the drag threshold is passed, and end() runs from every cancelDrag, even when no drag
     * began.
     */
    interface DragHost {
        String begin();

        boolean current(String context);

        void move(Bitmap icon, float x, float y);

        void drop(int hotbarSlot, float x, float y, String context);

        void end();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Index is the emoticon slot 0-23, the same index hit() returns and wire() converts.
     */
    private final Bitmap[] icons = new Bitmap[24];
    private final RectF button = new RectF();
    private final RectF potion = new RectF();
    private final RectF drawer = new RectF();
    private final RectF cell = new RectF();
    private final Host host;
    private DragHost dragHost;
    /**
     * Button size factor from anchor(); drawerScale is derived from it in geometry() and is
     * further limited by the view size.
     */
    private float scale = 1f;
    private float drawerScale = 1f;
    private float anchorX, anchorY;
    /**
     * Target code from hit() for the current press, or -1 when idle; onDraw uses it to highlight
     * the pressed control.
     */
    private int down = -1;
    private String dragContext;
    private float downX, downY;
    /**
     * Set by a cancel or a second finger and kept until the next ACTION_DOWN, so the remaining
     * moves and release of that gesture are ignored.
     */
    private boolean dragging, cancelled;
    /**
     * Uptime of the last accepted send; 0 means nothing has been sent yet.
     */
    private long sentAt;
    private long openedAt;
    private boolean open;
    private Runnable potionAction;

    /**
     * send() returns whether the wire value was accepted; only true starts the 150 ms throttle and
     * closes the drawer.
     */
    interface Host { boolean send(int wire); }

    PcEmoticonView(Context context, Typeface typeface, Host host) {
        super(context);
        this.host = host;
        paint.setTypeface(typeface);
        setVisibility(GONE);
        // Falls back to a fixed English label when no locale is current.
        setContentDescription(PcGameLocale.current() == null
                ? "Emoticons" : PcGameLocale.current().text("CHARACTER_EMOTICON"));
        for (int i = 0; i < icons.length; i++) {
            // Asset ids skip 22, so slots 22 and 23 load 23.png and 24.png.
            int id = i < 22 ? i : (i + 1);
            icons[i] = PcUiTextures.load(context.getAssets(), "pc/ui/emoticons/" + id + ".png");
        }
    }

    static int wire(int slot) { return PcEmotionShortcut.wire(slot); }

    void setPotionAction(Runnable action) {
        potionAction = action;
    }

    void setDragHost(DragHost host) {
        dragHost = host;
    }

    /**
     * Takes an overhead value: 1106 gives wire 106, slot 12 and icons[12]; any value that maps to
     * no slot returns null.
     */
    Bitmap shortcutIcon(int wire) {
        int slot = PcEmotionShortcut.index(PcEmotionShortcut.overheadWire(wire));
        return slot >= 0 ? icons[slot] : null;
    }

    void anchor(float x, float y, float s) {
        anchorX = x;
        anchorY = y;
        // The floor of .25 keeps the buttons and drawer from collapsing to nothing.
        scale = Math.max(.25f, s);
        geometry();
        invalidate();
    }

    /**
     * Potion button at the anchor and emoticon button 42 units to its right, both 34 units square;
     * the drawer is 224 by 157 units and is placed 7 units right of the emoticon button, pushed
     * back inside the view.
     */
    private void geometry() {
        float s = scale;
        potion.set(anchorX, anchorY, anchorX + 34f * s, anchorY + 34f * s);
        button.set(anchorX + 42f * s, anchorY, anchorX + 76f * s, anchorY + 34f * s);
        float maxW = (getWidth() - 8f) / 224f;
        float maxH = (getHeight() - 8f) / 157f;
        // Drawer scale is 1.3 times the button scale, capped so the drawer fits with a 4 px
        // margin; at scale 1 in a 1000 by 600 view the caps are 4.43 and 3.77, so vs is 1.3 and
        // the drawer is 291.2 by 204.1 px.
        float vs = Math.max(.25f, Math.min(1.3f * s, Math.min(maxW, maxH)));
        drawerScale = vs;
        float w = 224f * vs, h = 157f * vs;
        // Clamping with min then max keeps the drawer on screen, and pins it at 0 when it is wider
        // than the view.
        float left = Math.max(0f, Math.min(getWidth() - w, button.right + 7f * s));
        float top = Math.max(0f, Math.min(getHeight() - h, button.top));
        drawer.set(left, top, left + w, top + h);
    }

    // Returns an icon slot (0-23), 25 for the drawer button, 26 for empty drawer area,
    // 27 for the potion button, or -1 when nothing is hit.
    private int hit(float x, float y) {
        if (potion.contains(x, y)) return 27;
        if (button.contains(x, y)) return 25;
        if (!open || !drawer.contains(x, y)) return -1;
        // Grid pitch is 35 units after a 7-unit left and 10-unit top inset; at drawerScale 1 a
        // point 80 px right and 50 px down gives col 2, row 1, slot 8.
        int col = (int) ((x - drawer.left - 7f * drawerScale) / (35f * drawerScale));
        int row = (int) ((y - drawer.top - 10f * drawerScale) / (35f * drawerScale));
        int slot = row * 6 + col;
        // Points in the drawer but outside the 6 by 4 grid return 26, so a press there is still
        // consumed and not passed to the views below.
        return col < 0 || col >= 6 || row < 0 || row >= 4 || slot >= icons.length ? 26 : slot;
    }

    boolean hitScreen(float x, float y) {
        // Counts empty drawer area as a hit, so callers treat it as covered by this view.
        return getVisibility() == VISIBLE && hit(x, y) >= 0;
    }

    /**
     * Closes an open drawer and returns true, so a back press is used up only when there was
     * something to close.
     */
    boolean back() {
        if (!open) return false;
        open = false;
        invalidate();
        return true;
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) { geometry(); }
    @Override protected void onVisibilityChanged(View changed, int visibility) {
        super.onVisibilityChanged(changed, visibility);
        // Hiding the view closes the drawer and ends any drag, so DragHost is never left holding a
        // drag from a view that can no longer get the release.
        if (changed == this && visibility != VISIBLE) {
            open = false;
            cancelDrag();
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        // Skips drawing until geometry() has filled the rects.
        if (button.isEmpty()) return;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(down == 27 ? 0xc0524930 : 0xa01d241d);
        canvas.drawCircle(potion.centerX(), potion.centerY(), scale * 17f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(scale * 1.3f);
        paint.setColor(0xffdcc48c);
        canvas.drawCircle(potion.centerX(), potion.centerY(), scale * 16f, paint);
        float px = potion.centerX(), py = potion.centerY(), ps = scale;
        Path flask = new Path();
        flask.moveTo(px - ps * 4f, py - ps * 10f);
        flask.lineTo(px + ps * 4f, py - ps * 10f);
        flask.lineTo(px + ps * 4f, py - ps * 4f);
        flask.lineTo(px + ps * 10f, py + ps * 7f);
        flask.quadTo(px + ps * 11f, py + ps * 10f, px + ps * 7f, py + ps * 10f);
        flask.lineTo(px - ps * 7f, py + ps * 10f);
        flask.quadTo(px - ps * 11f, py + ps * 10f, px - ps * 10f, py + ps * 7f);
        flask.lineTo(px - ps * 4f, py - ps * 4f);
        flask.close();
        canvas.save();
        // The flask outline is used as a clip, so the two fills below, split at the center line,
        // take its shape.
        canvas.clipPath(flask);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffaa393f);
        canvas.drawRect(px - ps * 10f, py, px, py + ps * 10f, paint);
        paint.setColor(0xff3b80c1);
        canvas.drawRect(px, py, px + ps * 10f, py + ps * 10f, paint);
        canvas.restore();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xffdcc48c);
        canvas.drawPath(flask, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(open ? 0xb54e4936 : 0xa01d241d);
        canvas.drawCircle(button.centerX(), button.centerY(), scale * 17f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(scale * 1.3f);
        paint.setColor(0xffc9bd91);
        canvas.drawCircle(button.centerX(), button.centerY(), scale * 16f, paint);
        float cx = button.centerX(), y = button.centerY();
        canvas.drawCircle(cx, y, scale * 10f, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx - scale * 3.5f, y - scale * 3f, scale, paint);
        canvas.drawCircle(cx + scale * 3.5f, y - scale * 3f, scale, paint);
        paint.setStyle(Paint.Style.STROKE);
        cell.set(cx - scale * 5f, y - scale * 4f, cx + scale * 5f, y + scale * 6f);
        // The arc from 10 to 170 degrees spans the lower half of the rect, forming the mouth under
        // the two dots.
        canvas.drawArc(cell, 10f, 160f, false, paint);
        paint.setStyle(Paint.Style.FILL);
        if (open) {
            // Open progress over 140 ms: 70 ms after opening, p is 0.5, so the layer is drawn at
            // alpha 127 and shifted 4 times scale px to the left.
            float p = Math.min(1f, (SystemClock.uptimeMillis() - openedAt) / 140f);
            canvas.saveLayerAlpha(drawer, (int) (255f * p));
            canvas.translate(-8f * scale * (1f - p), 0f);
            paint.setColor(0xd01c2928);
            canvas.drawRoundRect(drawer, 8f * scale, 8f * scale, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xff8a9c92);
            canvas.drawRoundRect(drawer, 8f * scale, 8f * scale, paint);
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < icons.length; i++) {
                float x = drawer.left + (8 + (i % 6) * 35) * drawerScale;
                float y2 = drawer.top + (10 + (i / 6) * 35) * drawerScale;
                cell.set(x, y2, x + 31f * drawerScale, y2 + 31f * drawerScale);
                paint.setColor(i == down ? 0xa09b9562 : 0x503b5146);
                canvas.drawRoundRect(cell, 5f * scale, 5f * scale, paint);
                paint.setColor(0xffffffff);
                if (icons[i] != null) canvas.drawBitmap(icons[i], null, cell, paint);
            }
            canvas.restore();
            // Keeps redrawing each frame until the open animation reaches full progress.
            if (p < 1f) postInvalidateOnAnimation();
        }
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Ends any drag left from a previous gesture before a new one starts.
            cancelDrag();
            cancelled = false;
            down = hit(e.getX(), e.getY());
            // Returning false on a miss lets the gesture reach the views below.
            if (down < 0) return false;
            downX = e.getX(); downY = e.getY();
            if (down < 24 && dragHost != null) dragContext = dragHost.begin();
            invalidate();
            return true;
        }
        // A second finger aborts the gesture just as a system cancel does.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) {
            cancelled = true;
            cancelDrag();
            invalidate();
            return true;
        }
        if (cancelled) return true;
        if (action == MotionEvent.ACTION_MOVE && down >= 0 && down < 24 && dragHost != null) {
            // A context that is no longer current aborts the drag, so nothing stale is moved or
            // dropped.
            if (!dragHost.current(dragContext)) {
                cancelled = true;
                cancelDrag();
                invalidate();
                return true;
            }
            // Movement must pass 8 times scale px (8 px at scale 1) before a press becomes a drag;
            // once set, dragging stays set until cancelDrag.
            if (Math.hypot(e.getX() - downX, e.getY() - downY) > 8f * scale) dragging = true;
            if (dragging) dragHost.move(icons[down], e.getRawX(), e.getRawY());
            invalidate();
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            // A context that went stale during the press ends it with no drop and no tap.
            if (down >= 0 && down < 24 && dragContext != null && dragHost != null
                    && !dragHost.current(dragContext)) {
                cancelDrag();
                invalidate();
                return true;
            }
            // The drop carries the overhead value, for example slot 3 gives wire 3 and overhead
            // 1003.
            if (dragging && dragHost != null && dragHost.current(dragContext)) dragHost.drop(PcEmotionShortcut.overhead(down), e.getRawX(), e.getRawY(), dragContext);
            if (dragging) { cancelDrag(); invalidate(); return true; }
            int up = hit(e.getX(), e.getY());
            // Release must land on the same target as the press for a tap to count.
            if (up == down) {
                if (up == 27) {
                    open = false;
                    if (potionAction != null) potionAction.run();
                } else if (up == 25) {
                    open = !open;
                    openedAt = SystemClock.uptimeMillis();
                    // Raises the view so the open drawer draws above its siblings.
                    if (open) bringToFront();
                } else if (up >= 0 && up < 24) {
                    long now = SystemClock.uptimeMillis();
                    // Taps on icons less than 150 ms after an accepted send are ignored.
                    if (sentAt == 0 || now - sentAt >= 150) {
                        if (host.send(wire(up))) { sentAt = now; open = false; }
                    }
                }
                // Reports the tap for accessibility.
                performClick();
            }
            cancelDrag();
            invalidate();
            return true;
        }
        // Other actions, such as moves when no DragHost is set, are consumed only while a target
        // is pressed.
        return down >= 0;
    }

    /**
     * Resets the press state and always notifies DragHost, which is what ends its drag on every
     * path.
     */
    private void cancelDrag() {
        down = -1;
        dragging = false;
        dragContext = null;
        if (dragHost != null) dragHost.end();
    }

    @Override public boolean performClick() {
        super.performClick();
        return true;
    }

    void release() {
        // The bitmaps cannot be drawn after recycling, so call this only when the view will not
        // draw again.
        for (Bitmap bitmap : icons) if (bitmap != null) bitmap.recycle();
    }
}

/*
 * Draws a rail of two square 36-unit buttons and runs the equipment or extra callback when a tap
 * starts and ends on the same button. Each button face is a bitmap built once from PcItemIcons,
 * which is released right after; missing icons are left out, and hasShortcutArt reports whether
 * all five were found. onDraw paints a layered bevel under each face and, while pressed, shifts
 * the face down 1 pixel and adds a tint. The view starts GONE, so the caller must make it visible.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

/** Two-button rail that opens the equipment and extra inventory windows. */
final class PcInventorySidebar extends View {
    static final int WIDTH = 36;
    static final int BUTTON_HEIGHT = 36;
    static final int HEIGHT = BUTTON_HEIGHT * 2;
    /** Offset of the rail below the inventory's top edge. */
    static final int TOP = 33;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Bitmap[] icons = new Bitmap[2];
    private final Runnable equipment;
    private final Runnable extra;
    private final boolean artReady;
    private final RectF frame = new RectF();
    /**
     * metal runs top to bottom over one button; face runs diagonally across it.
     */
    private final LinearGradient metal = new LinearGradient(0, 0, 0, WIDTH,
            new int[] {0xffa2957b,0xff51483b,0xff28231e,0xff776a54}, null, Shader.TileMode.CLAMP);
    private final LinearGradient face = new LinearGradient(0, 0, WIDTH, WIDTH,
            new int[] {0xff30291f,0xff151411,0xff252016}, null, Shader.TileMode.CLAMP);
    /**
     * Index of the button under an unbroken press, or -1.
     */
    private int pressed = -1;
    /**
     * Down position used for the 8-unit slop test during moves.
     */
    private float downX, downY;

    PcInventorySidebar(Context context, Runnable equipment, Runnable extra) {
        super(context);
        this.equipment = equipment;
        this.extra = extra;
        PcItemIcons itemIcons = new PcItemIcons(context.getAssets());
        Bitmap rawEquipment = itemIcons.find(19), rawExtra = itemIcons.find(11299);
        Bitmap rawWebshopTitle = itemIcons.find(50300), rawWebshopHeart = itemIcons.find(28030),
                rawWebshopCard = itemIcons.find(50721);
        artReady = rawEquipment != null && rawExtra != null && rawWebshopTitle != null
                && rawWebshopHeart != null && rawWebshopCard != null;
        icons[0] = Bitmap.createBitmap(WIDTH, BUTTON_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas firstCanvas = new Canvas(icons[0]);
        item(firstCanvas, rawEquipment, 1, 3, 18, 30);
        item(firstCanvas, rawExtra, 12, 5, 23, 28);
        icons[1] = Bitmap.createBitmap(WIDTH, BUTTON_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas secondCanvas = new Canvas(icons[1]);
        item(secondCanvas, rawWebshopTitle, 2, 3, 22, 25);
        item(secondCanvas, rawWebshopHeart, 18, 2, 17, 17);
        item(secondCanvas, rawWebshopCard, 16, 16, 19, 18);
        itemIcons.release();
        setVisibility(View.GONE);
        setContentDescription(PcGameLocale.current().text("EQUIPMENT_TITLE") + ", "
                + PcGameLocale.current().text("EXTRA_INVENTORY_TITLE"));
    }

    private void item(Canvas canvas, Bitmap source, int x, int y, int width, int height) {
        if (source == null) return;
        // Fits the source into the box at its aspect ratio and centers it. Example: a 32×32 icon
        // in 18×30 gets scale 0.5625, becomes 18×18 and is drawn 6 units lower than the box top.
        float scale = Math.min(width / (float)source.getWidth(), height / (float)source.getHeight());
        float scaledWidth = source.getWidth() * scale, scaledHeight = source.getHeight() * scale;
        canvas.drawBitmap(source, null, new RectF(x + (width - scaledWidth) / 2,
                y + (height - scaledHeight) / 2, x + (width + scaledWidth) / 2,
                y + (height + scaledHeight) / 2), paint);
    }

    boolean hasShortcutArt() { return artReady; }

    @Override protected void onDraw(Canvas canvas) {
        for (int i = 0; i < 2; i++) {
            canvas.save();
            canvas.translate(0, i * BUTTON_HEIGHT);
            // WIDTH is also used as the height because each button is square; translate moves the
            // same frame down for the second button.
            paint.setColor(0xff090908); frame.set(0, 0, WIDTH, WIDTH);
            canvas.drawRoundRect(frame, 4, 4, paint);
            paint.setShader(metal); frame.set(1, 1, WIDTH, WIDTH -1);
            canvas.drawRoundRect(frame, 3, 3, paint);
            paint.setShader(face); frame.set(3, 3, WIDTH, WIDTH - 3);
            canvas.drawRoundRect(frame, 2, 2, paint); paint.setShader(null);
            paint.setColor(0xffb19a6c); paint.setAlpha(115);
            canvas.drawLine(5, 3, WIDTH, 3, paint); canvas.drawLine(3, 5, 3, WIDTH - 5, paint);
            paint.setAlpha(255);
            if (icons[i] != null) canvas.drawBitmap(icons[i], 0, pressed == i ? 1 : 0, paint);
            if (pressed == i) {
                paint.setColor(0x44d5b976); frame.set(3, 3, WIDTH, WIDTH - 3);
                canvas.drawRoundRect(frame, 2, 2, paint);
            }
            canvas.restore();
        }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // y below 36 gives button 0, y from 36 to 71 gives button 1, and touches outside the rail
        // give -1.
        int index = event.getX() >= 0 && event.getX() < WIDTH &&
                event.getY() >= 0 && event.getY() < HEIGHT
                ? (int)event.getY() / BUTTON_HEIGHT : -1;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            pressed = index; downX = event.getX(); downY = event.getY();
            // Returning false for a down outside both buttons leaves the gesture to other views.
            invalidate(); return index >= 0;
        }
        // Sliding onto the other button or more than 8 units from the down point cancels the
        // press, and moving back does not restore it.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                && (index != pressed || Math.hypot(event.getX() - downX, event.getY() - downY) > 8)) {
            pressed = -1; invalidate();
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int wasPressed = pressed; pressed = -1; invalidate();
            // The callback runs only when the up lands on the same button that is still pressed.
            if (index == wasPressed && index >= 0) {
                performClick(); (index == 0 ? equipment : extra).run();
            }
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL
                || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            pressed = -1; invalidate();
        }
        return true;
    }

    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Hiding the rail clears any press so it does not reappear highlighted.
        if (visibility != View.VISIBLE) { pressed = -1; invalidate(); }
    }

    @Override public boolean performClick() { super.performClick(); return true; }
}

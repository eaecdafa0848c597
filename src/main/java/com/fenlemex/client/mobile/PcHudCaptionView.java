/*
 * Draws a single caption line or wrapped block, centred above a point given in screen coordinates,
 * as a non-interactive overlay. show() stores the point, text and scale, and onDraw converts the
 * point into this view's coordinates. onDraw rebuilds the cached StaticLayout only when its inputs
 * change, then draws a translucent box and shadowed yellow text clamped inside the view.
 * watchSource() polls a source view every 100 ms and hides the caption once that view is no longer
 * shown.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

/**
 * Compact caption label drawn above a screen point.
 */
final class PcHudCaptionView extends View {
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Cache key for layout. The -1 starting values force a build on the first draw.
     */
    private StaticLayout layout; private int layoutWidth, layoutRevision = -1;
    private float layoutScale = -1f; private String layoutText = "";
    private String text = ""; private float screenX, screenY, scale = 1f; private Runnable sourceWatch;

    PcHudCaptionView(Context context, Typeface bodyFace) {
        super(context); paint.setTypeface(bodyFace);
        PcTextSizes.trackDrawing(this);
        // Not clickable or focusable, so the caption does not take touches or focus from the views
        // beneath it.
        setClickable(false); setFocusable(false); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // A high translation Z keeps it drawn above sibling views.
        setTranslationZ(1000f); setVisibility(GONE);
    }

    void show(float x, float y, String value, float uiScale) {
        screenX = x; screenY = y; text = value; scale = uiScale; setVisibility(VISIBLE); invalidate();
    }

    void hide() { if (sourceWatch != null) { removeCallbacks(sourceWatch); sourceWatch = null; } text = ""; setVisibility(GONE); }

    /**
     * Only one watcher runs at a time. The runnable reposts itself while the source is shown and
     * calls hide() otherwise, which also clears sourceWatch.
     */
    void watchSource(View source) {
        if (sourceWatch != null) removeCallbacks(sourceWatch);
        sourceWatch = new Runnable() { public void run() {
            if (source.isShown()) postDelayed(this, 100); else hide();
        } };
        postDelayed(sourceWatch, 100);
    }

    /**
     * Hiding on detach stops the polling runnable from outliving the window.
     */
    @Override protected void onDetachedFromWindow() { hide(); super.onDetachedFromWindow(); }

    @Override protected void onDraw(Canvas canvas) {
        if (text.isEmpty()) return;
        int[] ownerLocation = new int[2]; getLocationOnScreen(ownerLocation);
        // Leaves 16 × scale of horizontal margin, and never less than 1 pixel.
        int usableWidth = Math.max(1, getWidth() - Math.round(16 * scale));
        if (layout == null || layoutWidth != usableWidth || layoutScale != scale
                || layoutRevision != PcTextSizePolicy.revision() || !layoutText.equals(text)) {
            PcTextSizes.paint(paint, 14f, 7, scale);
            // The line width is the text's natural one-line width capped at the usable width.
            // Short captions get a tight box, and longer ones wrap.
            paint.setTextAlign(Paint.Align.LEFT); int lineWidth = Math.min(usableWidth,
                    Math.max(1, (int) Math.ceil(Layout.getDesiredWidth(text, paint))));
            layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, lineWidth).setAlignment(Layout.Alignment.ALIGN_CENTER)
                    .setIncludePad(false).build(); layoutWidth = usableWidth; layoutScale = scale;
            layoutRevision = PcTextSizePolicy.revision(); layoutText = text;
        }

        // This is a half-width: with a layout width of 100 and scale 2, it is 50 + 10 = 60.
        float boxWidth = layout.getWidth() / 2f + 5f * scale;
        // With a view width of 1000, a half-width of 60, scale 2 and a local x of 20, the centre
        // is clamped to 64.
        float centerX = PcHudGeometry.captionCenter(screenX - ownerLocation[0], boxWidth, getWidth(), 2f * scale);
        // Places the text 6 × scale above the point. It is clamped so the top is at least 5 ×
        // scale and at least 8 × scale of space stays below it.
        float top = Math.max(5f * scale, Math.min(getHeight() - layout.getHeight() - 8f * scale,
                screenY - ownerLocation[1] - layout.getHeight() - 6f * scale));
        paint.setColor(0xd0000000); canvas.drawRect(centerX - boxWidth, top - 3f * scale,
                centerX + boxWidth, top + layout.getHeight() + 3f * scale, paint);
        // The shadow is set only for the text and cleared afterwards, so the next frame's box
        // draws without one.
        paint.setColor(0xffffdf38); paint.setShadowLayer(scale, scale, scale, 0xff000000);
        canvas.save(); canvas.translate(centerX - layout.getWidth() / 2f, top); layout.draw(canvas);
        canvas.restore(); paint.clearShadowLayer();
    }
}

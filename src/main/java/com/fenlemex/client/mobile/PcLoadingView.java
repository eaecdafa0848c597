/*
 * Full-screen loading screen: open picks a scene background and a tip for the map and shows the
 * view, update feeds progress, error state and a presentation generation, and onDraw paints the
 * background and a corner logo in pixels, then the gauge, tip board and text in logical units
 * scaled by uiScale. onSizeChanged and setTouchUiScale both go through resize, which recomputes
 * the logical size, swaps the logo bitmap and rebuilds the tip board and text layout. After each
 * draw, firstFrame is asked whether the current generation counts as shown, and hasDrawnFrame
 * reports its answer.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;
import java.util.function.IntPredicate;

import org.json.JSONArray;
import org.json.JSONObject;

final class PcLoadingView extends View {
    private final Bitmap empty;
    private final Bitmap full;
    private final PcThinBoard middle;
    private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final PcIntroAssets assets;
    private final JSONObject config;
    private final JSONObject localizedTips;
    private final Random random = new Random();
    private final Rect screen = new Rect();
    private Bitmap logo;
    private int logoSize = 288;
    private final PcLoadingArtwork artwork = new PcLoadingArtwork();
    private Bitmap background;
    private Drawable tipBoard;
    private String tip = "";
    private final TextPaint tipPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private StaticLayout tipLayout;
    /**
     * 0 to 3; selects the background file and, through PcLoadingArtwork.right, the side the logo
     * sits on.
     */
    private int scene;
    /**
     * -1 means no value yet: the gauge shows its 2% minimum and no percentage is printed.
     */
    private int progress = -1;
    /**
     * Stays -1 until update supplies a generation; while negative, firstFrame is never called.
     */
    private int presentationGeneration = -1;
    private boolean failed;
    private final String errorMessage;
    private boolean frameDrawn;
    /**
     * Called from onDraw with the current generation; returning false keeps requesting frames
     * until it returns true.
     */
    IntPredicate firstFrame;
    private float uiScale = 1f;
    /**
     * Pixel size divided by uiScale; all gauge and tip positions are in these units.
     */
    private int logicalWidth;
    private int logicalHeight;

    /**
     * Loads every fixed asset up front, so a missing file or bad JSON fails construction rather
     * than the first draw. Tips come from the file for PcGameLocale.language(), while the
     * map-to-tip lists come from the shared loading.json. The view stays GONE until open.
     */
    PcLoadingView(Context context, Typeface typeface, PcIntroLocale locale) throws Exception {
        super(context);
        assets = new PcIntroAssets(context.getAssets());
        config = assets.json("loading.json");
        String language = PcGameLocale.language();
        localizedTips = assets.json("loading-" + language + ".json").getJSONObject("tips");
        empty = assets.image("locale/common/ui/loading/gauge_empty.dds");
        full = assets.image("locale/common/ui/loading/gauge_full.dds");
        logo = assets.image("locale/common/ui/loading/logo/logo_288.png");
        middle = PcThinBoard.loadMiddle(assets);
        errorMessage = locale.text("LOAD_ERROR", "LOAD_ERROR");
        text.setTypeface(typeface);
        text.setColor(0xffdddddd);
        text.setShadowLayer(1f, 0f, 1f, 0xff000000);
        // Copies the typeface, color and shadow set just above before the tip size is applied.
        tipPaint.set(text);
        PcTextSizes.paint(tipPaint, 12f, Typeface.NORMAL);
        setClickable(true);
        setVisibility(GONE);
    }

    void open() {
        // Unless loading.json lists map 0, the tip is drawn from the whole localized set.
        open(artwork.next(random.nextInt(Integer.MAX_VALUE)), 0);
    }

    boolean hasDrawnFrame() { return frameDrawn && isShown(); }

    void open(int seed, int mapId) {
        try {
            // floorMod keeps the scene in 0..3 even for a negative seed: -1 gives 3.
            scene = Math.floorMod(seed, 4);
            background = assets.image("locale/common/ui/loading/loading" + scene + ".sub");
            // Ids above 10000 are reduced by integer division, e.g. 410001 becomes 41, before the
            // map's tip list is looked up.
            if (mapId > 10000) mapId /= 10000;
            JSONObject tips = localizedTips;
            JSONArray mapTips = config.getJSONObject("maps").optJSONArray(Integer.toString(mapId));
            // Keeps only the map's tip indices that exist in the localized file; if none survive,
            // any localized tip is picked.
            ArrayList<String> allowed = new ArrayList<>();
            if (mapTips != null) {
                for (int i = 0; i < mapTips.length(); ++i) {
                    String index = Integer.toString(mapTips.getInt(i));
                    if (tips.has(index)) allowed.add(index);
                }
            }
            String key = allowed.isEmpty()
                    ? tips.names().getString(random.nextInt(tips.length()))
                    : allowed.get(random.nextInt(allowed.size()));
            tip = tips.getString(key);
            // State from an earlier showing is cleared so the gauge restarts at its minimum and
            // the first-frame check runs again for the next generation.
            progress = -1;
            failed = false;
            frameDrawn = false;
            presentationGeneration = -1;
            layoutTip();
        } catch (Exception e) {
            throw new IllegalStateException("PC loading assets unavailable", e);
        }
        setVisibility(VISIBLE);
        refreshDescription();
        invalidate();
    }

    void update(int value, boolean error, int generation) {
        // Repeated identical updates return early and cause no redraw.
        if (progress == value && failed == error && presentationGeneration == generation) return;
        // A new generation resets frameDrawn, so firstFrame is consulted again for it even if an
        // earlier generation was already accepted.
        if (presentationGeneration != generation) {
            presentationGeneration = generation;
            frameDrawn = false;
        }
        progress = value;
        failed = error;
        refreshDescription();
        invalidate();
    }

    private void refreshDescription() {
        // Exposes the state as text, e.g. "PC loading progress=42 error=false".
        setContentDescription("PC loading progress=" + progress + " error=" + failed);
    }

    void setTouchUiScale(float scale) {
        // The floor keeps resize from dividing by zero or producing huge logical sizes. A later
        // onSizeChanged replaces this value with the responsive layout's scale.
        uiScale = Math.max(0.01f, scale);
        resize(getWidth(), getHeight());
        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        uiScale = new PcResponsiveLayout.Intro(Math.max(1, width), Math.max(1, height)).scale;
        resize(width, height);
    }

    private void resize(int width, int height) {
        screen.set(0, 0, width, height);
        // The logo bitmap is reloaded only when the size chosen for the new width differs from the
        // loaded one.
        int nextLogo = PcLoadingArtwork.logoSize(PcLoadingArtwork.width(width, height));
        if (logoSize != nextLogo) {
            logo = assets.image("locale/common/ui/loading/logo/logo_" + nextLogo + ".png");
            logoSize = nextLogo;
        }
        // E.g. 1080 by 2400 pixels at scale 1.5 gives a logical 720 by 1600.
        logicalWidth = Math.round(width / uiScale);
        logicalHeight = Math.round(height / uiScale);
        // Rebuilt at the logical width and a fixed height of 100, matching the bounds set in
        // onDraw.
        if (logicalWidth > 0) tipBoard = middle.create(getResources(), logicalWidth, 100);
        layoutTip();
    }

    private void layoutTip() {
        // Widths of 32 or less leave no room after the 16-unit margins on both sides; this also
        // skips layout before the first size is known, keeping the previous layout.
        if (logicalWidth <= 32) return;
        tipLayout = StaticLayout.Builder.obtain(
                        tip, 0, tip.length(), tipPaint, logicalWidth - 32)
                .setAlignment(Layout.Alignment.ALIGN_CENTER).setIncludePad(false).build();
    }

    private void line(Canvas canvas, String value, float x, float top, int size, Paint.Align align) {
        PcTextSizes.paint(text, size, Typeface.NORMAL);
        text.setTextAlign(align);
        // ascent is negative, so subtracting it puts the baseline below top and top becomes the
        // top of the text. The shared paint keeps this size and alignment for later calls.
        canvas.drawText(value, x, top - text.ascent(), text);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (background != null) {
            // One factor scales both axes and the image is centered, so any overflow is split
            // evenly between opposite edges.
            float fillScale = PcLoadingArtwork.backgroundScale(getWidth(), getHeight(),
                    background.getWidth(), background.getHeight());
            float scaledWidth = background.getWidth() * fillScale;
            float scaledHeight = background.getHeight() * fillScale;
            float left = (getWidth() - scaledWidth) / 2F;
            float top = (getHeight() - scaledHeight) / 2F;
            canvas.drawBitmap(background, null, new RectF(
                    left, top, left + scaledWidth, top + scaledHeight), imagePaint);
        }
        float logoWidth = PcLoadingArtwork.width(getWidth(), getHeight());
        float gutter = PcLoadingArtwork.padding(getWidth(), getHeight());
        // The logo sits in a top corner inset by the gutter, on the side chosen for the scene; its
        // height follows the bitmap's aspect ratio.
        float logoLeft = PcLoadingArtwork.right(scene) ?
                getWidth() - gutter - logoWidth : gutter;
        canvas.drawBitmap(logo, null, new RectF(logoLeft, gutter, logoLeft + logoWidth,
                gutter + logoWidth * logo.getHeight() / logo.getWidth()), imagePaint);
        int saved = canvas.save();
        // From here until restoreToCount, coordinates are logical units.
        canvas.scale(uiScale, uiScale);
        int x = PcLoadingProgress.gaugeX(logicalWidth);
        int y = PcLoadingProgress.gaugeY(logicalHeight);
        canvas.drawBitmap(empty, x, y, imagePaint);
        canvas.save();
        boolean extendedGauge = config.optBoolean("extendedGauge");
        // The full gauge shows only through a clip covering the filled fraction of its width, e.g.
        // 0.51 of the bitmap for progress 50.
        canvas.clipRect(x, y, x + full.getWidth() * PcLoadingProgress.fraction(
                progress, extendedGauge), y + full.getHeight());
        canvas.drawBitmap(full, x, y, imagePaint);
        canvas.restore();
        int boardY = PcLoadingProgress.tipY(logicalHeight);
        if (tipBoard != null) {
            tipBoard.setBounds(0, boardY, logicalWidth, boardY + 100);
            tipBoard.draw(canvas);
        }
        if (tipLayout != null) {
            canvas.save();
            // Text is centered in the upper 65 units of the board but starts at least 6 below its
            // top: a 40-unit layout starts 12.5 down.
            canvas.translate(16, boardY + Math.max(6f, (65 - tipLayout.getHeight()) / 2f));
            tipLayout.draw(canvas);
            canvas.restore();
        }
        if (config.optBoolean("showProgress")
                && progress >= 0) {
            // The percentage starts at the horizontal center, left aligned, just below that
            // 65-unit band, and is capped at 100.
            line(canvas, Math.min(100, progress) + "%", logicalWidth / 2f,
                    boardY + 65, 10, Paint.Align.LEFT);
        }
        if (failed) line(canvas, errorMessage, 10, 10, 10, Paint.Align.LEFT);
        canvas.restoreToCount(saved);
        // The assignment inside the condition stores the callback's answer; a false answer posts
        // another frame, so the check repeats every frame until accepted.
        if (!frameDrawn && presentationGeneration >= 0 && firstFrame != null
                && !(frameDrawn = firstFrame.test(presentationGeneration))) postInvalidateOnAnimation();
    }
}

/*
 * Draws a game-style bottom taskbar, 47 px tall, from a JSON layout and texture atlases, and turns
 * touches on it into callbacks. Layout nodes are given in a full-screen coordinate space. localY
 * moves them into the view, and right-side buttons are shifted by the width difference. The owner
 * pushes HUD, inventory, recovery and energy arrays through the setters, which store copies, mark
 * the cached status picture dirty and invalidate. onDraw then either paints the full bar or, after
 * setMobileStatusOnly, only the gauge board, the coin animation and the cached HP/SP/ST/EXP
 * gauges. release recycles the bitmaps, after which hasPcAssets is false and drawing and touch
 * handling stop.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;
import java.util.Locale;

final class PcTaskbarView extends View {
    static final int HEIGHT_PX = 47;
    private static final int TASKBAR_Y = 10;

    /**
     * Source rectangles inside the TaskBar atlas, except SLOT_BASE, which is read from the Public
     * atlas. Each is copied at its own size by drawAtlas.
     */
    private static final Rect GAUGE = new Rect(0, 0, 158, 47);
    private static final Rect EXP_GAUGE = new Rect(158, 0, 263, 37);
    private static final Rect CHARACTER = new Rect(263, 0, 295, 32);
    private static final Rect INVENTORY = new Rect(455, 0, 487, 32);
    private static final Rect COMMUNITY = new Rect(359, 0, 391, 32);
    private static final Rect SYSTEM = new Rect(320, 127, 352, 159);
    private static final Rect SLOT_BASE = new Rect(0, 348, 32, 380);
    private static final Rect EXPAND = new Rect(0, 159, 14, 194);
    private static final Rect QUICK_PAGE_BOARD = new Rect(487, 19, 496, 27);
    private static final Rect QUICK_PAGE_UP = new Rect(272, 32, 281, 37);
    private static final Rect QUICK_PAGE_DOWN = new Rect(487, 27, 496, 32);
    // One EXP point segment; four are drawn side by side, 25 px apart.
    private static final Rect EXP_POINT = new Rect(487, 0, 506, 19);
    /**
     * Label regions in the atlas, indexed by quick slot 0..7. drawQuickSlots also indexes them by
     * quickPage (0..3) for the page indicator.
     */
    private static final Rect[] SLOT_LABELS = {
            new Rect(506, 7, 511, 14),
            new Rect(174, 37, 179, 44),
            new Rect(179, 37, 184, 44),
            new Rect(184, 37, 189, 44),
            new Rect(496, 19, 504, 26),
            new Rect(504, 19, 512, 26),
            new Rect(158, 37, 166, 44),
            new Rect(166, 37, 174, 44),
    };
    private static final int QUICK_SLOTS_PER_PAGE = 8;
    private static final int QUICK_PAGE_COUNT = 4;
    /**
     * setHudState rejects any array whose length is not exactly this. The fixed length keeps the
     * hudState reads further down, up to index 76 for the last quick slot, inside the array.
     */
    private static final int HUD_WORDS = 85;
    /**
     * 96 frames of 25 ms each make the coin loop last 2.4 s.
     */
    private static final int COIN_FRAME_COUNT = 96;
    private static final long COIN_FRAME_MS = 25L;

    private final Paint paint;
    private final PcUiAnimationTicker uiAnimation = new PcUiAnimationTicker(this);
    private final Rect tileSource = new Rect();
    private final Rect tileDestination = new Rect();
    private final Rect atlasDestination = new Rect();
    private final Rect coinSource = new Rect();
    private Bitmap atlas;
    private Bitmap repeatingBase;
    private Bitmap publicAtlas;
    private final PcItemIcons itemIcons;
    private PcButtonSkin expandSkin;
    private Bitmap voiceIcon;
    private Bitmap expandMoneyIcon;
    /**
     * Three rows (hp, sp, st) of seven animation frames, chosen by (uptime / 100) % 7.
     */
    private final Bitmap[][] gaugeFrames = new Bitmap[3][7];
    private final PcUiLayout layout;
    private final PcUiLayout.Node baseNode;
    private final PcUiLayout.Node gaugeNode;
    private final PcUiLayout.Node expNode;
    private final PcUiLayout.Node expPointNode;
    private final PcUiLayout.Node hpNode;
    private final PcUiLayout.Node spNode;
    private final PcUiLayout.Node stNode;
    private final PcUiLayout.Node characterNode;
    private final PcUiLayout.Node inventoryNode;
    private final PcUiLayout.Node communityNode;
    private final PcUiLayout.Node systemNode;
    private final PcUiLayout.Node quickBoardNode;
    private final PcUiLayout.Node voiceNode;
    private final PcUiLayout.Node expandMoneyNode;
    /**
     * 0 means nothing pressed. Otherwise it holds the code from hitTarget: 1 inventory, 2 page up,
     * 3 page down, 4 money, 5 expand.
     */
    private int pressedTarget;
    private Runnable inventoryClick;
    private Runnable moneyClick;
    private Runnable expandClick;
    private boolean mobileStatusOnly;
    private boolean expPressed;
    private boolean itemShopPressed;
    private Runnable itemShopClick;
    private PcItemShopArt itemShopArt;
    private Bitmap coinAtlas;
    private ExpTouchListener expTouchListener;
    private boolean expandHovered;
    /**
     * The current quick-slot page, kept in 0..QUICK_PAGE_COUNT-1 by the wrap in onTouchEvent.
     */
    private int quickPage;

    private int[] hudState;
    private int[] inventoryState;
    private int hpRecovery;
    private int spRecovery;
    private boolean energyEnabled;
    private int energyValue;
    private int energyEnd;

    /**
     * Recorded copy of the status gauges. drawStatusGauges replays it and records it again only
     * when statusDirty, the animation frame or the width changes.
     */
    private final Picture statusPicture = new Picture();
    private boolean statusDirty = true;
    /**
     * -1 never matches a real frame (0..6), so the first draw always records.
     */
    private int statusFrame = -1;
    private int statusWidth = -1;
    /**
     * Bit mask read from preferences: bit 1 shows the HP numbers and bit 2 shows the SP numbers.
     * The default 3 shows both.
     */
    private int numericGauge = 3;
    private static final Typeface GAUGE_TYPEFACE = Typeface.create("sans-serif", Typeface.BOLD);
    private final Paint gaugeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    interface ExpTouchListener {
        void show(float screenX, float screenY, String expText);
        void hide();
    }

    PcTaskbarView(Context context) {
        super(context);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        setClickable(true);
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        layout = PcUiLayout.load(context.getAssets(), "pc/ui/taskbar/taskbar.layout.json");
        baseNode = node("Base_Board_01");
        gaugeNode = node("Gauge_Board");
        expNode = node("EXP_Gauge_Board");
        expPointNode = node("EXPGauge_01");
        hpNode = node("HPGauge_Board");
        spNode = node("SPGauge_Board");
        stNode = node("STGauge_Board");
        characterNode = node("CharacterButton");
        inventoryNode = node("InventoryButton");
        communityNode = node("MessengerButton");
        systemNode = node("SystemButton");
        quickBoardNode = node("quickslot_board");
        voiceNode = node("VoiceChatButton");
        expandMoneyNode = node("ExpandMoneyButton");
        atlas = PcUiTextures.load(context.getAssets(), "pc/ui/taskbar/TaskBar.tga");
        expandSkin = PcButtonSkin.load(context.getAssets(), "pc/ui/taskbar/",
                "Chat_Button_01.sub", "Chat_Button_02.sub", "Chat_Button_03.sub");
        repeatingBase = PcUiTextures.load(context.getAssets(), "pc/ui/taskbar/TaskBar_Base.tga");
        publicAtlas = PcUiTextures.load(context.getAssets(), "pc/ui/taskbar/Public.dds");
        itemIcons = new PcItemIcons(context.getAssets());
        voiceIcon = PcUiTextures.load(context.getAssets(), "pc/ui/taskbar/volume_01.tga");
        expandMoneyIcon = PcUiTextures.load(context.getAssets(), "pc/ui/taskbar/ex_gemshop_button_01.tga");
        for (int row = 0; row < gaugeFrames.length; row++) {
            String prefix = row == 0 ? "hp" : row == 1 ? "sp" : "st";
            for (int frame = 0; frame < gaugeFrames[row].length; frame++) {
                gaugeFrames[row][frame] = PcUiTextures.load(context.getAssets(),
                        String.format(Locale.ROOT, "pc/ui/taskbar/%sgauge-%02d.tga", prefix, frame + 1));
            }
        }
        // Even with every asset loaded the view starts INVISIBLE, so it keeps its layout space but
        // is not shown. Missing assets make it GONE, so it takes no space.
        setVisibility(hasPcAssets() ? INVISIBLE : GONE);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the animation ticker so it no longer schedules redraws for a detached view.
        uiAnimation.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            invalidate();
        } else {
            // On focus loss the coin animation stops requesting frames. The invalidate on regain
            // restarts it, because onDraw requests the next frame.
            uiAnimation.cancel();
        }
    }

    /**
     * The coin atlas is decoded on the first call only and kept for later calls. Calling with a
     * null listener hides the shop hit area, because hitItemShop and the touch code test
     * itemShopClick.
     */
    void setOnItemShopClick(Runnable listener, PcItemShopArt art) {
        itemShopClick = listener;
        itemShopArt = art;
        if (coinAtlas == null) {
            coinAtlas = BitmapFactory.decodeResource(getResources(), R.drawable.korhan_coin_smooth);
        }
        invalidate();
    }

    void setRecoveryPoints(int[] values) {
        // Needs at least 37 words, because indices 35 and 36 are read. A null or short array
        // counts as zero recovery, and negative values clamp to 0.
        int hp = values != null && values.length > 36 ? Math.max(0, values[35]) : 0;
        int sp = values != null && values.length > 36 ? Math.max(0, values[36]) : 0;
        // Unchanged values skip re-recording the status picture.
        if (hp == hpRecovery && sp == spRecovery) return;
        hpRecovery = hp;
        spRecovery = sp;
        statusDirty = true;
        invalidate();
    }

    void setMobileStatusOnly() {
        mobileStatusOnly = true;
        setClickable(true);
        invalidate();
    }

    void setEnergy(boolean enabled, int[] clockState) {
        // Reads words 128 and 129 only when the array has more than 129 entries, otherwise both
        // are 0.
        int value = clockState != null && clockState.length > 129 ? clockState[128] : 0;
        int end = clockState != null && clockState.length > 129 ? clockState[129] : 0;
        if (energyEnabled == enabled && energyValue == value && energyEnd == end) return;
        energyEnabled = enabled;
        energyValue = value;
        energyEnd = end;
        statusDirty = true;
        invalidate();
    }

    void setHudState(int[] values) {
        if (values == null || values.length != HUD_WORDS) return;
        // Only element 0 is compared. A new array with the same first element is dropped even if
        // other words differ, so the owner must change that word to force a redraw.
        if (hudState != null && hudState[0] == values[0]) return;
        // The copy keeps later changes to the caller's array from reaching the drawing code.
        hudState = Arrays.copyOf(values, values.length);
        statusDirty = true;
        invalidate();
    }

    void setInventoryState(int[] values) {
        if (!PcInventoryState.valid(values)) return;
        // Same first-element change test as setHudState, applied after PcInventoryState.valid
        // accepts the array.
        if (inventoryState != null && inventoryState[0] == values[0]) return;
        inventoryState = Arrays.copyOf(values, values.length);
        invalidate();
    }

    void setOnInventoryClick(Runnable r) {
        inventoryClick = r;
    }

    void setOnMoneyClick(Runnable r) {
        moneyClick = r;
    }

    void setOnExpandClick(Runnable r) {
        expandClick = r;
    }

    void setExpTouchListener(ExpTouchListener l) {
        expTouchListener = l;
    }

    /**
     * The same 40 x 40 square where drawCoinFrame paints the coin, offset (8, 4) from the gauge
     * board.
     */
    boolean hitItemShop(float x, float y) {
        return itemShopClick != null
                && x >= gaugeNode.x + 8 && x < gaugeNode.x + 48
                && y >= localY(gaugeNode) + 4 && y < localY(gaugeNode) + 44;
    }

    /**
     * Hit box is the EXP gauge board's atlas size (105 x 37) at its layout position.
     */
    boolean hitExperience(float x, float y) {
        if (!hasPcAssets()) return false;
        int left = expNode.x;
        int top = localY(expNode);
        return x >= left && x < left + EXP_GAUGE.width()
                && y >= top && y < top + EXP_GAUGE.height();
    }

    /**
     * Every draw and touch path checks this first, so any missing node or bitmap, including after
     * release, turns the view inert.
     */
    boolean hasPcAssets() {
        return atlas != null && repeatingBase != null && publicAtlas != null
                && baseNode != null && gaugeNode != null && expNode != null
                && expPointNode != null && hpNode != null && spNode != null
                && stNode != null && characterNode != null
                && inventoryNode != null && communityNode != null && systemNode != null
                && quickBoardNode != null && voiceNode != null
                && expandMoneyNode != null && voiceIcon != null && expandMoneyIcon != null;
    }

    private PcUiLayout.Node node(String id) {
        return layout == null ? null : layout.find(id);
    }

    /**
     * Converts a layout y into view space by taking away the top of the bottom 47-pixel band. For
     * example, with screenHeight 768 a node at y 731 draws at 731 - 721 = 10.
     */
    private int localY(PcUiLayout.Node node) {
        return node.y - (layout.screenHeight - HEIGHT_PX);
    }

    /**
     * Recycles the bitmaps and sets the fields to null, so hasPcAssets turns false and later draws
     * return early. The final gauge frames are never tested by hasPcAssets, so drawGauge checks
     * each one for null itself.
     */
    void release() {
        if (expandSkin != null) {
            expandSkin.release();
            expandSkin = null;
        }
        if (atlas != null) {
            atlas.recycle();
            atlas = null;
        }
        if (repeatingBase != null) {
            repeatingBase.recycle();
            repeatingBase = null;
        }
        if (publicAtlas != null) {
            publicAtlas.recycle();
            publicAtlas = null;
        }
        if (voiceIcon != null) {
            voiceIcon.recycle();
            voiceIcon = null;
        }
        if (expandMoneyIcon != null) {
            expandMoneyIcon.recycle();
            expandMoneyIcon = null;
        }
        itemIcons.release();
        for (Bitmap[] row : gaugeFrames) {
            for (int i = 0; i < row.length; i++) {
                if (row[i] != null) {
                    row[i].recycle();
                    row[i] = null;
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Status-only mode draws the gauge board, an optional coin and the cached gauges, then
        // returns before the taskbar chrome.
        if (!hasPcAssets()) return;
        if (mobileStatusOnly) {
            drawAtlas(canvas, GAUGE, gaugeNode.x, localY(gaugeNode));
            if (itemShopArt != null) {
                long now = SystemClock.uptimeMillis();
                // Cross-fades two coin frames. For example, at uptime 1012 ms the frame is 1012/25
                // = 40, and frame 41 is drawn over it with alpha 12 * 255 / 25 = 122.
                int frame = (int) ((now / COIN_FRAME_MS) % COIN_FRAME_COUNT);
                drawCoinFrame(canvas, frame);
                paint.setAlpha((int) (now % COIN_FRAME_MS * 255L / (float) COIN_FRAME_MS));
                drawCoinFrame(canvas, (frame + 1) % COIN_FRAME_COUNT);
                paint.setAlpha(255);
                // Requests another frame so the coin keeps moving while art is set.
                uiAnimation.request();
            }
            drawStatusGauges(canvas, SystemClock.uptimeMillis());
            return;
        }
        // The repeating base stops 256 px short of the right edge, but never left of its own
        // start.
        final int baseRight = Math.max(baseNode.x, getWidth() - 256);
        // Tiles are laid left to right and the last one is cropped. For example, width 1000 with a
        // 128-wide tile gives baseRight 744, and the tile at 640 is cut to a source width of 104.
        for (int x = baseNode.x; x < baseRight; x += repeatingBase.getWidth()) {
            int right = Math.min(baseRight, x + repeatingBase.getWidth());
            tileSource.set(0, 0, right - x, repeatingBase.getHeight());
            tileDestination.set(x, localY(baseNode), right, localY(baseNode) + repeatingBase.getHeight());
            canvas.drawBitmap(repeatingBase, tileSource, tileDestination, paint);
        }
        drawAtlas(canvas, GAUGE, gaugeNode.x, localY(gaugeNode));
        drawAtlas(canvas, EXP_GAUGE, expNode.x, localY(expNode));
        // This overload also schedules a 100 ms redraw every time the full bar is drawn.
        drawPlayerGauges(canvas);
        drawIcon(canvas, voiceIcon, voiceNode.x, localY(voiceNode));
        // Right-anchored elements keep their distance from the right edge by adding the difference
        // between the view width and the layout screen width.
        drawIcon(canvas, expandMoneyIcon, expandMoneyNode.x + getWidth() - layout.screenWidth,
                localY(expandMoneyNode));
        int shift = getWidth() - layout.screenWidth;
        drawAtlas(canvas, CHARACTER, characterNode.x + shift, localY(characterNode));
        drawAtlas(canvas, INVENTORY, inventoryNode.x + shift, localY(inventoryNode));
        drawAtlas(canvas, COMMUNITY, communityNode.x + shift, localY(communityNode));
        drawAtlas(canvas, SYSTEM, systemNode.x + shift, localY(systemNode));
        drawQuickSlots(canvas);
    }

    private void drawStatusGauges(Canvas canvas, long now) {
        // The preference is read on every draw, so a settings change shows up on the next frame
        // and forces a new recording.
        int setting = getContext().getSharedPreferences("world_graphics", Context.MODE_PRIVATE)
                .getInt("numeric_gauge", 3);
        if (setting != numericGauge) {
            numericGauge = setting;
            statusDirty = true;
        }
        int frame = (int) ((now / 100L) % 7L);
        // The recording is at least 263 px wide, which spans the gauge board and the EXP board
        // (0..263 in the atlas).
        int width = Math.max(263, getWidth());
        if (statusDirty || statusFrame != frame || statusWidth != width) {
            Canvas cache = statusPicture.beginRecording(width, HEIGHT_PX);
            drawStatusGaugesDirect(cache, frame);
            statusPicture.endRecording();
            statusDirty = false;
            statusFrame = frame;
            statusWidth = width;
        }
        canvas.drawPicture(statusPicture);

        // Redraw at the next 100 ms frame boundary while the gauges are shown.
        if (hudState != null && hudState[1] != 0) {
            // The delay lines the next redraw up with the next gauge frame change. For example, at
            // uptime 1234 the redraw is posted 66 ms later.
            postInvalidateDelayed(100L - (now % 100L));
        }
    }

    private void drawStatusGaugesDirect(Canvas canvas, int frame) {
        drawAtlas(canvas, EXP_GAUGE, expNode.x, localY(expNode));
        drawPlayerGauges(canvas, frame);
    }

    private void drawPlayerGauges(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        int frame = (int) ((now / 100L) % 7L);
        drawPlayerGauges(canvas, frame);
        postInvalidateDelayed(100L);
    }

    private void drawPlayerGauges(Canvas canvas, int frame) {
        // Nothing is drawn until a HUD array has arrived and word 1 is nonzero.
        if (hudState == null || hudState[1] == 0) return;
        if (energyEnabled) {
            float left = hpNode.x;
            float top = localY(hpNode) - 10;
            // Remaining seconds, taken from wall-clock seconds against energyEnd and floored at 0.
            long remaining = Math.max(0L, energyEnd - System.currentTimeMillis() / 1000L);
            paint.setColor(0xffb8a46c);
            canvas.drawRoundRect(left, top + 2f, left + 62f, top + 9f, 3f, 3f, paint);
            paint.setColor(0xff101c22);
            canvas.drawRoundRect(left + 1f, top + 3f, left + 61f, top + 8f, 2f, 2f, paint);
            // The gradient switches to the second color pair when fewer than 1080 seconds remain.
            paint.setShader(new LinearGradient(left, top + 3f, left, top + 8f,
                    remaining < 1080L ? 0xffffee8c : 0xffb4fbff,
                    remaining < 1080L ? 0xffb68a24 : 0xff1784ae,
                    Shader.TileMode.CLAMP));
            // The bar is full or empty, not proportional: it fills all 60 px while any time
            // remains.
            canvas.drawRoundRect(left + 1f, top + 3f,
                    left + 1f + 60f * (remaining > 0 ? 1f : 0f), top + 8f, 2f, 2f, paint);
            paint.setShader(null);
            // A small six-point polygon drawn at the left end of the energy bar.
            Path star = new Path();
            star.moveTo(left + 8f, top);
            star.lineTo(left + 3f, top + 6f);
            star.lineTo(left + 7f, top + 6f);
            star.lineTo(left + 5f, top + 11f);
            star.lineTo(left + 12f, top + 4f);
            star.lineTo(left + 8f, top + 4f);
            star.close();
            paint.setColor(0xffffe49b);
            canvas.drawPath(star, paint);
            paint.setTextAlign(Paint.Align.CENTER);
            PcTextSizes.paint(paint, 7f, Typeface.NORMAL);
            paint.setColor(0xfff3fbff);
            // Once time runs out the value reads 0, whatever energyValue holds.
            canvas.drawText(Integer.toString(remaining > 0 ? energyValue : 0),
                    left + 35f, top + 8f, paint);
            // Resets alignment so later text drawn with the shared paint is not centered.
            paint.setTextAlign(Paint.Align.LEFT);
        }
        // Recovery overlays are drawn before the gauges so the gauge bitmaps cover them. The HUD
        // word order is current then max for HP (5, 6), SP (7, 8) and ST (9, 10).
        drawRecovery(canvas, hpNode, hudState[5], hpRecovery, hudState[6], 0x55ff0000);
        drawRecovery(canvas, spNode, hudState[7], spRecovery, hudState[8], 0x550000ff);
        drawGauge(canvas, gaugeFrames[0][frame], hpNode.x, localY(hpNode),
                hudState[5], hudState[6]);
        drawGauge(canvas, gaugeFrames[1][frame], spNode.x, localY(spNode),
                hudState[7], hudState[8]);
        drawGauge(canvas, gaugeFrames[2][frame], stNode.x, localY(stNode),
                hudState[9], hudState[10]);
        if ((numericGauge & 1) != 0) {
            drawGaugeValue(canvas, hpNode, hudState[5], hudState[6], 0xffffeed2);
        }
        if ((numericGauge & 2) != 0) {
            drawGaugeValue(canvas, spNode, hudState[7], hudState[8], 0xffd6f6ff);
        }

        // EXP is shown as four cumulative point segments.
        long current = Integer.toUnsignedLong(hudState[3]);
        long maxExp = Integer.toUnsignedLong(hudState[4]);
        if (maxExp > 0) {
            // For example, current 300 of 800 gives 1.5 points, so segment 0 is full, segment 1
            // shows round(19 * 0.5) = 10 px, and segments 2 and 3 are skipped.
            float points = Math.min(4f, current * 4f / maxExp);
            for (int point = 0; point < 4; point++) {
                float fill = Math.max(0f, Math.min(1f, points - point));
                // Each segment is revealed from the bottom up.
                int visibleHeight = Math.round(EXP_POINT.height() * fill);
                if (visibleHeight == 0) continue;
                tileSource.set(EXP_POINT.left, EXP_POINT.bottom - visibleHeight,
                        EXP_POINT.right, EXP_POINT.bottom);
                int left = expPointNode.x + point * 25;
                int top = localY(expPointNode);
                tileDestination.set(left, top + EXP_POINT.height() - visibleHeight,
                        left + EXP_POINT.width(), top + EXP_POINT.height());
                canvas.drawBitmap(atlas, tileSource, tileDestination, paint);
            }
        }
    }

    private void drawGaugeValue(Canvas canvas, PcUiLayout.Node node,
                                int current, int max, int color) {
        // Current is clamped into 0..max and negative max shows as 0, so 120 of 100 reads
        // "100/100".
        String text = Math.max(0, Math.min(current, Math.max(0, max)))
                + "/" + Math.max(0, max);
        Paint textPaint = gaugeTextPaint;
        textPaint.setTypeface(GAUGE_TYPEFACE);
        PcTextSizes.paint(textPaint, 9f, Typeface.NORMAL);
        textPaint.setTextScaleX(1f);
        // Text wider than 90 px is squeezed horizontally about its center and never stretched. For
        // example, 120 px of text gets a scale of 0.75.
        float allowedWidth = 90f;
        float measuredWidth = Math.max(1f, textPaint.measureText(text));
        float scale = Math.min(1f, allowedWidth / measuredWidth);
        textPaint.setTextAlign(Paint.Align.CENTER);
        float center = node.x + 47.5f;
        // Puts the vertical middle of the glyphs 6.5 px below the node top. (ascent + descent) / 2
        // is the offset of the glyph middle from the baseline.
        float baseline = localY(node) + 6.5f
                - (textPaint.ascent() + textPaint.descent()) * 0.5f;
        canvas.save();
        canvas.scale(scale, 1f, center, baseline);
        // A dark 1.5 px stroke is drawn first and the colored fill over it, which outlines the
        // digits.
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeWidth(1.5f);
        textPaint.setColor(0xff101018);
        canvas.drawText(text, center, baseline, textPaint);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(color);
        canvas.drawText(text, center, baseline, textPaint);
        canvas.restore();
    }

    private void drawRecovery(Canvas canvas, PcUiLayout.Node node,
                              int current, int recovery, int max, int color) {
        // The width comes from PcRecoveryGauge within a 95 px span. The rectangle is 13 px tall
        // and the shared paint's color is restored afterward.
        int width = PcRecoveryGauge.width(current, recovery, max, 95);
        if (width == 0) return;
        int previous = paint.getColor();
        paint.setColor(color);
        canvas.drawRect(node.x, localY(node), node.x + width, localY(node) + 13, paint);
        paint.setColor(previous);
    }

    private void drawGauge(Canvas canvas, Bitmap frame, int x, int y,
                           int current, int max) {
        // Empty, missing or invalid gauges draw nothing.
        if (frame == null || max <= 0 || current <= 0) return;
        // The frame is cropped from the left in proportion to current / max, capped at full. For
        // example, 30 of 100 on a 95 px frame gives round(28.5) = 29 px.
        int width = Math.round(frame.getWidth() * Math.min(1f, current / (float) max));
        if (width <= 0) return;
        tileSource.set(0, 0, width, frame.getHeight());
        tileDestination.set(x, y, x + width, y + frame.getHeight());
        canvas.drawBitmap(frame, tileSource, tileDestination, paint);
    }

    private void drawQuickSlots(Canvas canvas) {
        // The quick-slot board stays centered by moving half of the extra width.
        int left = quickBoardNode.x + (getWidth() - layout.screenWidth) / 2;
        int top = localY(quickBoardNode);
        for (int slot = 0; slot < QUICK_SLOTS_PER_PAGE; slot++) {
            int column = slot % 4;
            // Slots 0..3 sit side by side, and slots 4..7 repeat the same four columns 142 px
            // further right.
            int slotLeft = left + column * 32 + (slot < 4 ? 0 : 142);
            atlasDestination.set(slotLeft, top + 3,
                    slotLeft + 32, top + 35);
            canvas.drawBitmap(publicAtlas, SLOT_BASE, atlasDestination, paint);
            drawQuickSlotItem(canvas, slot, slotLeft, top + 3);
            drawAtlas(canvas, SLOT_LABELS[slot], slotLeft + 3, top + 6);
        }
        // The expand button is drawn pressed while target 5 is held and highlighted while hovered.
        // The atlas region is drawn instead when there is no skin.
        if (expandSkin != null) expandSkin.draw(canvas, left + 128, 11,
                pressedTarget == 5, expandHovered);
        else drawAtlas(canvas, EXPAND, left + 128, 11);
        drawAtlas(canvas, QUICK_PAGE_BOARD, left + 273, 25);
        drawAtlas(canvas, QUICK_PAGE_UP, left + 273, 19);
        // The page indicator reuses the slot label for the page index.
        drawAtlas(canvas, SLOT_LABELS[quickPage], left + 275, 25);
        drawAtlas(canvas, QUICK_PAGE_DOWN, left + 273, 34);
    }

    private void drawQuickSlotItem(Canvas canvas, int slot, int left, int top) {
        // Needs HUD word 12 set and an inventory array. Each of the 32 page slots takes two HUD
        // words from index 13: type, then id.
        if (hudState == null || hudState[12] == 0 || inventoryState == null) return;
        // For example, page 1, slot 2 gives state slot 10, read from words 33 and 34.
        int stateSlot = quickPage * QUICK_SLOTS_PER_PAGE + slot;
        int type = hudState[13 + stateSlot * 2];
        int id = hudState[14 + stateSlot * 2];
        // Only types 1 and 17 map to inventory categories (1 and 6). Any other type shows an empty
        // slot.
        int category = type == 1 ? 1 : type == 17 ? 6 : 0;
        if (category == 0) return;
        // Inventory records are 10 words each, starting at index 3, and word 2 gives their count.
        // The first record matching both category and id wins.
        for (int i = 0; i < inventoryState[2]; i++) {
            int offset = i * PcInventoryState.ITEM_WORDS;
            if (inventoryState[offset + 3] != category || inventoryState[offset + 4] != id) continue;
            Bitmap icon = itemIcons.find(inventoryState[offset + 5]);
            if (icon == null) return;
            // Icons are scaled down to fit 32 x 32 with their aspect kept, never scaled up, and
            // centered in the slot.
            float scale = Math.min(1f, Math.min(32f / icon.getWidth(), 32f / icon.getHeight()));
            int width = Math.max(1, Math.round(icon.getWidth() * scale));
            int height = Math.max(1, Math.round(icon.getHeight() * scale));
            atlasDestination.set(left + (32 - width) / 2, top + (32 - height) / 2,
                    left + (32 + width) / 2, top + (32 + height) / 2);
            canvas.drawBitmap(icon, null, atlasDestination, paint);
            // The stack count is drawn in the bottom-right corner only for counts above 1.
            if (inventoryState[offset + 6] > 1) {
                paint.setColor(0xffffffff);
                PcTextSizes.paint(paint, 10f, Typeface.NORMAL);
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(Integer.toString(inventoryState[offset + 6]),
                        left + 31f, top + 31f, paint);
            }
            return;
        }
    }

    private void drawAtlas(Canvas canvas, Rect source, int left, int top) {
        atlasDestination.set(left, top, left + source.width(), top + source.height());
        canvas.drawBitmap(atlas, source, atlasDestination, paint);
    }

    private void drawCoinFrame(Canvas canvas, int frame) {
        if (coinAtlas == null) return;
        // The coin sheet is 12 columns of 40 x 40 cells. Frame 40, for example, is column 4, row
        // 3, source (160, 120)-(200, 160).
        int column = frame % 12;
        int row = frame / 12;
        int left = column * 40;
        int top = row * 40;
        coinSource.set(left, top, left + 40, top + 40);
        int x = gaugeNode.x;
        int y = localY(gaugeNode);
        atlasDestination.set(x + 8, y + 4, x + 48, y + 44);
        canvas.drawBitmap(coinAtlas, coinSource, atlasDestination, paint);
    }

    private void drawIcon(Canvas canvas, Bitmap icon, int left, int top) {
        // Icons are drawn at their own bitmap size, unscaled.
        atlasDestination.set(left, top, left + icon.getWidth(), top + icon.getHeight());
        canvas.drawBitmap(icon, null, atlasDestination, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!hasPcAssets()) return false;
        int action = event.getActionMasked();
        if (mobileStatusOnly) {
            if (action == MotionEvent.ACTION_DOWN) {
                // A press on the coin square claims the gesture ahead of the EXP gauge.
                itemShopPressed = itemShopClick != null
                        && event.getX() >= gaugeNode.x + 8 && event.getX() < gaugeNode.x + 48
                        && event.getY() >= localY(gaugeNode) + 4 && event.getY() < localY(gaugeNode) + 44;
                if (itemShopPressed) return true;
                expPressed = hitExperience(event.getX(), event.getY());
                if (expPressed) showExperience(event);
                return expPressed;
            }
            // While the shop press is held every event is consumed. The callback runs only if the
            // finger lifts inside the same square.
            if (itemShopPressed) {
                if (action == MotionEvent.ACTION_UP) {
                    itemShopPressed = false;
                    // super.performClick skips this class's override, so the inventory callback
                    // does not run on a shop tap.
                    super.performClick();
                    if (event.getX() >= gaugeNode.x + 8 && event.getX() < gaugeNode.x + 48
                            && event.getY() >= localY(gaugeNode) + 4 && event.getY() < localY(gaugeNode) + 44) {
                        itemShopClick.run();
                    }
                } else if (action == MotionEvent.ACTION_CANCEL) {
                    itemShopPressed = false;
                }
                return true;
            }
            // Returning false for a gesture that did not start on the EXP gauge lets it pass to
            // views underneath.
            if (!expPressed) return false;
            if (action == MotionEvent.ACTION_MOVE) {
                showExperience(event);
                return true;
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                expPressed = false;
                // The tooltip follows the finger during MOVE and is hidden on UP or CANCEL.
                if (expTouchListener != null) expTouchListener.hide();
                super.performClick();
            }
            return true;
        }
        // In the full bar every gesture is consumed. The target is remembered on DOWN and shown as
        // pressed.
        if (action == MotionEvent.ACTION_DOWN) {
            pressedTarget = hitTarget(event.getX(), event.getY());
            invalidate();
            return true;
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            pressedTarget = 0;
            invalidate();
            return true;
        }
        if (action != MotionEvent.ACTION_UP) return true;
        final int touchedTarget = pressedTarget;
        pressedTarget = 0;
        invalidate();
        // A click fires only when the finger lifts on the same target it went down on. Sliding off
        // cancels it.
        if (touchedTarget != 0 && touchedTarget == hitTarget(event.getX(), event.getY())) {
            if (touchedTarget == 1) {
                // Target 1 goes through the overridden performClick, which runs the inventory
                // callback.
                performClick();
            } else if (touchedTarget == 4) {
                super.performClick();
                if (moneyClick != null) moneyClick.run();
            } else if (touchedTarget == 5) {
                super.performClick();
                if (expandClick != null) expandClick.run();
            } else {
                super.performClick();
                // Pages wrap in both directions. For example, page 0 minus 1 gives (0 - 1 + 4) % 4
                // = 3, and the added count keeps the value non-negative.
                quickPage = (quickPage + (touchedTarget == 2 ? -1 : 1) + QUICK_PAGE_COUNT)
                        % QUICK_PAGE_COUNT;
                invalidate();
            }
        }
        return true;
    }

    private void showExperience(MotionEvent event) {
        if (expTouchListener == null) return;
        int current = hudState != null ? hudState[3] : 0;
        int max = hudState != null ? hudState[4] : 0;
        // Raw screen coordinates are passed so the listener can place the tooltip outside this
        // view.
        expTouchListener.show(event.getRawX(), event.getRawY(),
                PcExperienceText.format(current, max));
    }

    private int hitTarget(float x, float y) {
        int quickLeft = quickBoardNode.x + (getWidth() - layout.screenWidth) / 2;
        // Order matters where boxes overlap: expand is tested first, then money, inventory and the
        // page arrows. Expand covers y 11 to 46 of the view.
        if (x >= quickLeft + 128 && x < quickLeft + 128 + EXPAND.width()
                && y >= 11f && y < 11 + EXPAND.height()) return 5;
        int moneyLeft = expandMoneyNode.x + getWidth() - layout.screenWidth;
        int moneyTop = localY(expandMoneyNode);
        if (x >= moneyLeft && x < moneyLeft + expandMoneyIcon.getWidth()
                && y >= moneyTop && y < moneyTop + expandMoneyIcon.getHeight()) return 4;
        int inventoryLeft = inventoryNode.x + getWidth() - layout.screenWidth;
        int top = localY(inventoryNode);
        if (x >= inventoryLeft && x < inventoryLeft + 32 && y >= top && y < top + 32) return 1;
        quickLeft = quickBoardNode.x + (getWidth() - layout.screenWidth) / 2;
        // The page arrows share one 15 px column. y 17..27 is page up and y 32..44 is page down,
        // with a dead band between them.
        if (x >= quickLeft + 270 && x < quickLeft + 285 && y >= 17f && y < 27f) return 2;
        if (x >= quickLeft + 270 && x < quickLeft + 285 && y >= 32f && y < 44f) return 3;
        return 0;
    }

    /**
     * Any accessibility or programmatic click counts as an inventory click. Other targets call
     * super.performClick directly to avoid this override.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        if (inventoryClick != null) inventoryClick.run();
        return true;
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        // Only hovering the expand target sets the highlight. Hover exit or assets going missing
        // clears it.
        expandHovered = hasPcAssets() && event.getActionMasked() != MotionEvent.ACTION_HOVER_EXIT
                && hitTarget(event.getX(), event.getY()) == 5;
        invalidate();
        // Hover events over the expand button are consumed, and all others fall through to the
        // default handling.
        return expandHovered || super.onHoverEvent(event);
    }
}

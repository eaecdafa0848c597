/*
 * Draws a currency bar over a board background. The closed layout shows a won slot and a yang
 * slot, and when gayaEnabled is set a gem slot comes first. setMoneyState reads the amounts from
 * the inventory and gaya arrays and redraws only when something changed. onDraw lays everything
 * out in a fixed design width and stretches it horizontally to the view width. Touch-down and
 * hover map the pointer back to design coordinates to show a hint for the won or yang icon. After
 * release, hasPcAssets is false and nothing is drawn.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws the money bar: won and yang, plus gems when Gaya is enabled.
 */
final class PcMoneyBarView extends View {
    /**
     * Design widths for the layout: 176 px of content plus a 7-px margin on each side (190) when
     * closed, and 260 with the gem slot.
     */
    static final int CLOSED_WIDTH_PX = 176 + 2 * 7;
    static final int GAYA_WIDTH_PX = 260;
    static final int HEIGHT_PX = 40;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect destination = new Rect();
    private final PcThinBoard board;
    private final PcUiSubImage moneyIcon;
    private final PcUiSubImage moneySlot;
    private final PcUiSubImage chequeIcon;
    private final PcUiSubImage chequeSlot;
    private final PcUiSubImage gemIcon;
    private final PcUiSubImage gemSlot;
    /**
     * These are not final because release clears them.
     */
    private Bitmap windows;
    private Bitmap publicAtlas;
    private Bitmap gemAtlas;
    private boolean gayaEnabled;
    private int yang;
    private int won;
    private int gem;

    PcMoneyBarView(Context context, PcThinBoard board, Typeface typeface) {
        super(context);
        this.board = board;
        windows = PcUiTextures.load(context.getAssets(), "pc/ui/inventory/windows.dds");
        publicAtlas = PcUiTextures.load(context.getAssets(), "pc/ui/taskbar/Public.dds");
        gemAtlas = PcUiTextures.load(context.getAssets(), "pc/ui/moneybar/gemshop_001.dds");
        moneyIcon = PcUiSubImage.load(context.getAssets(), "pc/ui/inventory/money_icon.sub");
        moneySlot = PcUiSubImage.load(context.getAssets(), "pc/ui/inventory/gold_slot.sub");
        chequeIcon = PcUiSubImage.load(context.getAssets(), "pc/ui/inventory/cheque_icon.sub");
        chequeSlot = PcUiSubImage.load(context.getAssets(), "pc/ui/inventory/cheque_slot.sub");
        gemIcon = PcUiSubImage.load(context.getAssets(), "pc/ui/moneybar/gemshop_gemicon.sub");
        gemSlot = PcUiSubImage.load(context.getAssets(), "pc/ui/moneybar/parameter_slot_01.sub");
        paint.setTypeface(typeface);
        PcTextSizes.paint(paint, 10f, Typeface.NORMAL);
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setColor(Color.WHITE);
        // The board background is set only when every asset loaded; otherwise the view stays
        // blank.
        if (hasPcAssets()) setBackground(board.create(getResources(), 176, HEIGHT_PX));
        setClickable(true);
        setVisibility(GONE);
    }

    boolean hasPcAssets() {
        return board != null && windows != null && publicAtlas != null && gemAtlas != null
                && moneyIcon != null && moneySlot != null && chequeIcon != null
                && chequeSlot != null && gemIcon != null && gemSlot != null;
    }

    /**
     * Ignores the update when inventory fails PcInventoryState.valid or gaya has fewer than 5
     * entries. The gem layout needs gaya[0] and gaya[1] both equal to 1. Won comes from gaya[4]
     * and gem from gaya[3] only when gaya[2] is 1; otherwise both are 0.
     */
    void setMoneyState(int[] inventory, int[] gaya) {
        if (!PcInventoryState.valid(inventory) || gaya == null || gaya.length < 5) return;
        boolean nextGaya = gaya[0] == 1 && gaya[1] == 1;
        int nextYang = inventory[1];
        int nextWon = gaya[2] == 1 ? gaya[4] : 0;
        int nextGem = gaya[2] == 1 ? gaya[3] : 0;
        // Skips invalidate when no value changed.
        if (gayaEnabled == nextGaya && yang == nextYang && won == nextWon && gem == nextGem) return;
        gayaEnabled = nextGaya;
        yang = nextYang;
        won = nextWon;
        gem = nextGem;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasPcAssets()) return;
        // Stretch horizontally from the design width to the view width.
        canvas.save();
        // For example, a 380-px-wide closed bar gets a scale of 380 / 190 = 2, while the vertical
        // size is left unscaled.
        canvas.scale(getWidth() / (float) (gayaEnabled ? GAYA_WIDTH_PX : CLOSED_WIDTH_PX), 1f);
        if (gayaEnabled) {
            // Each x is the 7-px margin plus the element's offset, and each value is drawn inside
            // the slot placed just before it.
            drawPart(canvas, gemIcon, 7 + 5, 10 + 3);
            drawPart(canvas, gemSlot, 7 + 21, 10);
            drawValue(canvas, grouped(gem), 7 + 21, gemSlot);
            drawPart(canvas, chequeIcon, 7 + 76, 10);
            drawPart(canvas, chequeSlot, 7 + 95, 10);
            drawValue(canvas, grouped(won), 7 + 95, chequeSlot);
            drawPart(canvas, moneyIcon, 7 + 133, 10);
            drawPart(canvas, moneySlot, 7 + 152, 10);
            drawValue(canvas, grouped(yang), 7 + 152, moneySlot);
        } else {
            drawPart(canvas, chequeIcon, 7 + 6, 10);
            drawPart(canvas, chequeSlot, 7 + 25, 10);
            drawValue(canvas, grouped(won), 7 + 25, chequeSlot);
            drawPart(canvas, moneyIcon, 7 + 63, 10);
            drawPart(canvas, moneySlot, 7 + 82, 10);
            drawValue(canvas, grouped(yang), 7 + 82, moneySlot);
        }
        canvas.restore();
    }

    private void drawPart(Canvas canvas, PcUiSubImage part, int left, int top) {
        // Picks the atlas by the sub-image's atlas name, ignoring case; any name other than the
        // two checked falls back to the public taskbar atlas.
        Bitmap atlas = "gemshop_001.dds".equalsIgnoreCase(part.atlasName) ? gemAtlas
                : "Windows.dds".equalsIgnoreCase(part.atlasName) ? windows : publicAtlas;
        destination.set(left, top, left + part.source.width(), top + part.source.height());
        canvas.drawBitmap(atlas, part.source, destination, paint);
    }

    private void drawValue(Canvas canvas, String value, int slotLeft, PcUiSubImage slot) {
        // Placed 3 px inside the slot's right edge because the paint is right-aligned; 24 is the
        // text baseline in design coordinates.
        canvas.drawText(value, slotLeft + slot.source.width() - 3, 24f, paint);
    }

    private static String grouped(int value) {
        return PcMoneyFormat.format(Integer.toUnsignedLong(value));
    }

    /**
     * Divides X by the horizontal scale to get design coordinates; Y needs no conversion. The two
     * hot zones are the won icon (x 83, or 13 when closed) and the yang icon (x 140, or 70 when
     * closed). Each zone runs from 4 px before the icon to 20 px after it, with y from 5 to 32.
     * The hint is anchored 8 px into the icon, scaled back to view pixels. Any other point, the
     * gem icon included, hides the hint.
     */
    private void currencyHint(float rawX, float y) {
        float scale = getWidth() / (float) (gayaEnabled ? GAYA_WIDTH_PX : CLOSED_WIDTH_PX);
        float x = rawX / scale;
        int first = gayaEnabled ? 83 : 13;
        int second = gayaEnabled ? 140 : 70;
        if (y >= 5f && y <= 32f && x >= first - 4 && x <= first + 20) {
            PcCurrencyHint.show(this, "CHEQUE_SYSTEM_UNIT_WON", (first + 8) * scale, 8f);
        } else if (y >= 5f && y <= 32f && x >= second - 4 && x <= second + 20) {
            PcCurrencyHint.show(this, "CHEQUE_SYSTEM_UNIT_YANG", (second + 8) * scale, 8f);
        } else {
            PcCurrencyHint.hide(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            currencyHint(event.getX(), event.getY());
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) performClick();
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) PcCurrencyHint.hide(this);
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) {
            PcCurrencyHint.hide(this);
            return true;
        }
        currencyHint(event.getX(), event.getY());
        return true;
    }

    /**
     * Nulling the bitmaps makes hasPcAssets false, so later onDraw calls return early.
     */
    void release() {
        if (windows != null) { windows.recycle(); windows = null; }
        if (publicAtlas != null) { publicAtlas.recycle(); publicAtlas = null; }
        if (gemAtlas != null) { gemAtlas.recycle(); gemAtlas = null; }
    }
}

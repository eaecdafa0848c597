/*
 * Shows a modal question board, centered in a full-size overlay, with two text lines and two
 * buttons. Every open variant first calls open(), which closes any prior question and resets
 * sizes, positions and labels to defaults; the variant then moves views and sets
 * boardWidth/boardHeight. fitItemShop then scales the board to fit the overlay. The accept,
 * decline and dismiss callbacks are shared state: close() clears them, so accept() and reject()
 * read them before closing. Timed questions count down on the second line through a runnable that
 * re-posts itself.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

final class PcQuestionDialog2 extends FrameLayout {
    /**
     * Default unscaled board width in pixels; the board's own scale is applied on top of this.
     */
    private static final int WIDTH = 280;
    private final FrameLayout board;
    private final TextView line1;
    private final TextView line2;
    private final Button yes;
    private final Button no;
    private final PcThinBoard boardSkin;
    private Runnable accept;
    private Runnable decline;
    /**
     * Set only by openCraftDecision; it tells accept() to drop the dismiss hook so that hook does
     * not run when a craft is confirmed.
     */
    private boolean craftDecision;
    /**
     * Set by open(), so every variant is scaled by fitItemShop; close() leaves it as it is.
     */
    private boolean itemShopMode;
    private float itemShopScale = 1;
    /**
     * Current unscaled board size, read by hitScreen and fitItemShop; every variant that replaces
     * the board's LayoutParams must update these to match.
     */
    private int boardWidth = WIDTH;
    private int boardHeight = 105;
    private Runnable dismissed;
    private boolean refineMode;
    /**
     * Countdown end on the uptime clock; 0 means no countdown, and close() resets it.
     */
    private long deadlineMillis;
    // Shows the remaining seconds on the second line and closes the dialog shortly before the deadline.
    private final Runnable timerTick = new Runnable() {
        @Override public void run() {
            if (getVisibility() != VISIBLE || deadlineMillis == 0) return;
            long remaining = deadlineMillis - SystemClock.uptimeMillis();
            // Closing at 500 ms or less keeps the shown value from reaching 0.
            if (remaining <= 500) { close(); return; }
            // Rounds up to whole seconds: 2400 ms left gives (2400+999)/1000 = 3.
            line2.setText(PcGameLocale.current().text("LEFT_TIME") + ": " + ((remaining + 999) / 1000));
            postDelayed(this, 100);
        }
    };
    void onDismiss(Runnable dismissed) { this.dismissed = dismissed; }
    boolean isRefineMode() { return refineMode && getVisibility() == VISIBLE; }
    /**
     * Outside refine mode the whole overlay counts as a hit, so the dialog stays modal. In refine
     * mode only the board's on-screen rectangle counts, using its scaled width and height.
     */
    boolean hitScreen(float x, float y) {
        if (getVisibility() != VISIBLE) return false;
        if (!refineMode) return true;
        int[] at = new int[2];
        board.getLocationOnScreen(at);
        return x >= at[0] && y >= at[1]
                && x < at[0] + boardWidth * board.getScaleX()
                && y < at[1] + boardHeight * board.getScaleY();
    }
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        // Returning false for touches outside the board lets them reach the views underneath while
        // a refine question is shown.
        if (refineMode && !hitScreen(event.getRawX(), event.getRawY())) return false;
        return super.dispatchTouchEvent(event);
    }
    /**
     * Reuses open() and shows refinedTrait as the second line. The flags and labels are set
     * afterwards because open() calls close(), which clears refineMode.
     */
    void openRefine(String text, String refinedTrait, Runnable decision) {
        open(text, refinedTrait, decision);
        refineMode = true;
        // Non-clickable overlay, so it does not swallow taps that pass the board test.
        setClickable(false);
        PcLocaleCatalog c = PcGameLocale.current();
        if (c != null) { yes.setText(c.text("YES")); no.setText(c.text("NO")); }
    }
    PcQuestionDialog2(Context context, Typeface font, PcThinBoard boardSkin, PcButtonSkin buttonSkin) {
        // Starts hidden. The overlay is clickable so that, outside refine mode, it absorbs taps
        // behind the board.
        super(context); this.boardSkin = boardSkin; setClickable(true); setVisibility(GONE);
        board = new FrameLayout(context); board.setClickable(true);
        if (boardSkin != null) board.setBackground(boardSkin.create(getResources(), WIDTH, 105));
        addView(board, new LayoutParams(WIDTH, 105, Gravity.CENTER));
        line1 = line(context, font); line2 = line(context, font);
        board.addView(line1, at(280, 16, 0, 25)); board.addView(line2, at(280, 16, 0, 50));
        yes = button(context, font, buttonSkin, R.string.inventory_use_action);
        no = button(context, font, buttonSkin, R.string.inventory_use_cancel);
        board.addView(yes, at(61, 21, 100, 68)); board.addView(no, at(61, 21, 180, 68));
        yes.setOnClickListener(v -> accept()); no.setOnClickListener(v -> reject());
    }
    /**
     * Returns without showing anything if either string is null. Otherwise close() first runs the
     * previous question's dismiss hook and clears its callbacks, and the board's scale, size, text
     * sizes and positions go back to defaults because other variants change them.
     */
    void open(String text, String detail, Runnable accepted) {
        if (text == null || detail == null) return;
        close(); itemShopMode = true;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        itemShopScale = MobileHudLayout.scale(metrics.widthPixels, metrics.heightPixels); boardWidth = WIDTH; boardHeight = 105;
        board.setScaleX(1); board.setScaleY(1);
        board.setLayoutParams(new LayoutParams(WIDTH, 105, Gravity.CENTER));
        if (boardSkin != null) board.setBackground(boardSkin.create(getResources(), WIDTH, 105));
        line1.setMaxLines(1); line2.setMaxLines(1);
        PcTextSizes.set(line1, 0, 10, 0); PcTextSizes.set(line2, 0, 10, 0);
        line1.setLayoutParams(at(280, 16, 0, 25)); line2.setLayoutParams(at(280, 16, 0, 50));
        PcTextSizes.set(yes, 0, 10, 0); PcTextSizes.set(no, 0, 10, 0);
        yes.setLayoutParams(at(61, 21, 100, 68)); no.setLayoutParams(at(61, 21, 180, 68));
        accept = accepted; no.setVisibility(VISIBLE); yes.setText(R.string.inventory_use_action); no.setText(R.string.inventory_use_cancel);
        // Color-tagged strings are parsed with grey as the default color. The plain copies are
        // only used for height measurement.
        CharSequence first = PcUiColorText.parse(text, 0xffc8c8c8), second = PcUiColorText.parse(detail, 0xffc8c8c8);
        String firstPlain = first.toString(), secondPlain = second.toString();
        line1.setText(first); line2.setVisibility(VISIBLE); line2.setText(second);
        // Heights are measured at width 256, the 280 board minus 12 on each side, plus 4. For
        // example, one short line at 12 px gives 16, topY 17, bottomY max(42, 39) = 42, buttonY
        // max(68, 68) = 68 and boardHeight 105, so the default size is kept.
        int topHeight = Math.max(16, StaticLayout.Builder.obtain(firstPlain, 0, firstPlain.length(), line1.getPaint(), 256)
                .setAlignment(Layout.Alignment.ALIGN_CENTER).setIncludePad(false).build().getHeight() + 4);
        int bottomHeight = Math.max(16, StaticLayout.Builder.obtain(secondPlain, 0, secondPlain.length(), line2.getPaint(), 256)
                .setAlignment(Layout.Alignment.ALIGN_CENTER).setIncludePad(false).build().getHeight() + 4);
        int topY = 25 - topHeight / 2;
        // Keeps at least 6 px between the lines when the first one wraps. A 32 px first line gives
        // topY 9, bottomY 47, buttonY 73 and boardHeight 110.
        int bottomY = Math.max(50 - bottomHeight / 2, topY + topHeight + 6);
        int buttonY = Math.max(68, bottomY + bottomHeight + 10);
        boardHeight = Math.max(105, buttonY + 37);
        board.setLayoutParams(new LayoutParams(WIDTH, boardHeight, Gravity.CENTER));
        if (boardSkin != null) board.setBackground(boardSkin.create(getResources(), WIDTH, boardHeight));
        line1.setLayoutParams(at(256, topHeight, 12, topY));
        line2.setLayoutParams(at(256, bottomHeight, 12, bottomY));
        yes.setLayoutParams(at(61, 21, 70, buttonY));
        no.setLayoutParams(at(61, 21, 150, buttonY));
        PcLocaleCatalog shopCatalog = PcGameLocale.current();
        // Replaces the resource labels set above with localized OK and Cancel whenever a locale
        // catalog is present.
        if (shopCatalog != null) { yes.setText(shopCatalog.text("UI_OK")); no.setText(shopCatalog.text("UI_CANCEL")); }
        setVisibility(VISIBLE); bringToFront(); fitItemShop();
    }
    /**
     * Like open(), but a localized label is applied only when it is non-empty, so an empty entry
     * keeps the current label.
     */
    void openMarket(String first, String second, Runnable accepted) {
        open(first, second, accepted);
        PcLocaleCatalog catalog = PcGameLocale.current();
        if (catalog != null) {
            String ok = catalog.text("UI_OK"); String cancel = catalog.text("UI_CANCEL");
            if (!ok.isEmpty()) yes.setText(ok); if (!cancel.isEmpty()) no.setText(cancel);
        }
    }

    void openDecision(String first, String second, Runnable accepted, Runnable rejected) {
        // decline is assigned after the open call because its internal close() clears decline.
        openMarket(first, second, accepted); decline = rejected;
    }
    void openCraftDecision(String first, String second, Runnable accepted, Runnable rejected) {
        openDecision(first, second, accepted, rejected); craftDecision = true;
        // The 1.4 factor multiplies the HUD scale that open() just set. The line limits are raised
        // after the heights were measured, so the heights are not recalculated.
        itemShopScale *= 1.4F; fitItemShop(); line1.setMaxLines(3); line2.setMaxLines(2);
        PcLocaleCatalog catalog = PcGameLocale.current();
        if (catalog != null) { yes.setText(catalog.text("YES")); no.setText(catalog.text("NO")); }
    }
    void openItemAction(String separateItem, String message, Runnable accepted, Runnable rejected) {
        openDecision(message, "", accepted, rejected);
        // Widens the board to 340 px and removes line limits, ellipsizing and hyphenation so the
        // whole message wraps inside 308 px.
        boardWidth = 340; PcTextSizes.set(line1, 0, 11, 0); line1.setMaxLines(Integer.MAX_VALUE);
        line1.setEllipsize(null); line1.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE); line1.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
        int textWidth = boardWidth - 32;
        int height = Math.max(16, StaticLayout.Builder.obtain(line1.getText(), 0, line1.getText().length(), line1.getPaint(), textWidth)
                .setAlignment(Layout.Alignment.ALIGN_CENTER).setIncludePad(false).setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE)
                .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE).build().getHeight() + 4);
        // Buttons sit 14 px below the text, starting no higher than 63 px. A 20 px text gives y =
        // 63 and boardHeight 102.
        int y = Math.max(63, 34 + height); boardHeight = y + 39;
        line2.setVisibility(GONE); board.setLayoutParams(new LayoutParams(boardWidth, boardHeight, Gravity.CENTER));
        if (boardSkin != null) board.setBackground(boardSkin.create(getResources(), boardWidth, boardHeight));
        line1.setLayoutParams(at(textWidth, height, 16, 20));
        yes.setText(PcGameLocale.current().text("YES")); no.setText(PcGameLocale.current().text("NO"));
        // Buttons are centered around the middle with a 19 px gap: at width 340 they sit at 100
        // and 180.
        yes.setLayoutParams(at(61, 21, boardWidth / 2 - 70, y));
        no.setLayoutParams(at(61, 21, boardWidth / 2 + 10, y)); fitItemShop();
    }
    /**
     * A single-button notice; its accept callback does nothing and only closes the dialog.
     */
    void openNotice(String text) {
        openMarket(text, "", () -> {});
        no.setVisibility(GONE); line2.setVisibility(GONE);
        // The width grows with the measured text plus 60 px, never below 280. A 300 px text gives
        // 360, and the button goes to (360-61)/2 = 149.
        boardWidth = Math.max(WIDTH, (int) Math.ceil(line1.getPaint().measureText(text)) + 60); boardHeight = 105;
        board.setLayoutParams(new LayoutParams(boardWidth, boardHeight, Gravity.CENTER));
        if (boardSkin != null) board.setBackground(boardSkin.create(getResources(), boardWidth, boardHeight));
        line1.setLayoutParams(at(boardWidth - 32, 20, 16, 28));
        yes.setLayoutParams(at(61, 21, (boardWidth - 61) / 2, 63));
        fitItemShop();
    }
    void openRefineResult(String text) {
        openNotice(text);
        // Measures each "\n" line separately; limit -1 keeps trailing empty lines in the split.
        float textWidth = 0; for (String item : text.split("\n", -1))
            textWidth = Math.max(textWidth, line1.getPaint().measureText(item));
        boardWidth = Math.max(WIDTH, (int) Math.ceil(textWidth) + 60);
        line1.setMaxLines(Integer.MAX_VALUE);
        int textHeight = Math.max(20, StaticLayout.Builder.obtain(line1.getText(), 0, line1.getText().length(), line1.getPaint(), boardWidth - 32)
                .setAlignment(Layout.Alignment.ALIGN_CENTER).setIncludePad(false).build().getHeight());
        // The text is centered around y 38. For example, a 40 px height gives textTop 18,
        // buttonTop max(63, 68) = 68 and boardHeight 110.
        int textTop = 38 - textHeight / 2, buttonTop = Math.max(63, textHeight / 2 + 48);
        boardHeight = Math.max(105, buttonTop + 42);
        board.setLayoutParams(new LayoutParams(boardWidth, boardHeight, Gravity.CENTER));
        if (boardSkin != null) board.setBackground(boardSkin.create(getResources(), boardWidth, boardHeight));
        line1.setLayoutParams(at(boardWidth - 32, textHeight, 16, textTop));
        yes.setLayoutParams(at(61, 21, (boardWidth - 61) / 2, buttonTop));
        PcLocaleCatalog catalog = PcGameLocale.current(); if (catalog != null) yes.setText(catalog.text("UI_OK"));
        fitItemShop();
    }
    void openNpcShop(String message, float shopScale, Runnable accepted, Runnable rejected) {
        // The plain text is parsed up front and measured after the 10 px text size is set.
        String plain = PcUiColorText.parse(message, 0xffc8c8c8).toString();
        openDecision(message, "", accepted, rejected);
        // The caller's scale is floored at 0.5. The wrapping width 316 is the 340 board minus 12
        // px on each side.
        itemShopMode = true; itemShopScale = Math.max(.5F, shopScale); boardWidth = 340;
        PcTextSizes.set(line1, 0, 10, 0);
        int height = Math.max(16, StaticLayout.Builder.obtain(plain, 0, plain.length(), line1.getPaint(), 316)
                .setAlignment(Layout.Alignment.ALIGN_CENTER).setIncludePad(false).build().getHeight() + 4);
        int y = Math.max(63, 42 + height); boardHeight = Math.max(105, y + 42);
        board.setLayoutParams(new LayoutParams(boardWidth, boardHeight, Gravity.CENTER));
        if (boardSkin != null) board.setBackground(boardSkin.create(getResources(), boardWidth, boardHeight));
        // The unused second line is shrunk to 1x1 at the origin instead of being hidden.
        line1.setLayoutParams(at(316, height, 12, 30)); line2.setLayoutParams(at(1, 1, 0, 0));
        yes.setText(PcGameLocale.current().text("YES")); no.setText(PcGameLocale.current().text("NO"));
        yes.setLayoutParams(at(61, 21, 99, y)); no.setLayoutParams(at(61, 21, 179, y));
        fitItemShop();
    }
    void openItemShop(String name, String price, float shopScale, Runnable accepted, Runnable rejected) {
        openDecision(name, price, accepted, rejected);
        itemShopMode = true;
        itemShopScale = Math.max(.5F, shopScale);
        PcTextSizes.set(line1, 0, 14, 0);
        PcTextSizes.set(line2, 0, 14, 0);
        line1.setMaxLines(Integer.MAX_VALUE);
        int measured = (int) Math.ceil(line1.getPaint().measureText(line1.getText().toString()));
        // The width follows the name's single-line width plus 40, clamped to 280..620. Longer
        // names wrap inside width minus 32.
        boardWidth = Math.max(WIDTH, Math.min(620, measured + 40));
        int textWidth = boardWidth - 32;
        int textHeight = Math.max(20, StaticLayout.Builder.obtain(line1.getText(), 0, line1.getText().length(), line1.getPaint(), textWidth)
                .setAlignment(Layout.Alignment.ALIGN_CENTER).setIncludePad(false).build().getHeight() + 4);
        // The price line is placed 8 px under the name and the buttons 28 px under the price. A 24
        // px name gives price 52, buttons 80 and board 116.
        int priceTop = 28 + textHeight, buttonTop = 56 + textHeight;
        boardHeight = textHeight + 92; board.setLayoutParams(new LayoutParams(boardWidth, boardHeight, Gravity.CENTER));
        if (boardSkin != null) board.setBackground(boardSkin.create(getResources(), boardWidth, boardHeight));
        line1.setLayoutParams(at(textWidth, textHeight, 16, 20));
        line2.setLayoutParams(at(textWidth, 22, 16, priceTop));
        PcTextSizes.set(yes, 0, 13, 0);
        PcTextSizes.set(no, 0, 13, 0);
        // The 72 px buttons are centered with a 20 px gap.
        yes.setLayoutParams(at(72, 25, boardWidth / 2 - 82, buttonTop));
        no.setLayoutParams(at(72, 25, boardWidth / 2 + 10, buttonTop));
        fitItemShop();
    }
    /**
     * Uses itemShopScale, capped so the scaled board keeps 12 px of margin on every side. Before
     * layout the overlay size is 0 and only the requested scale applies; onSizeChanged runs this
     * again later. For example, a 400x300 overlay with a 280x105 board and scale 1.5 gives
     * min(1.5, 1.34, 2.63) = 1.34.
     */
    private void fitItemShop() {
        if (!itemShopMode) return;
        float scale = itemShopScale;
        if (getWidth() > 0 && getHeight() > 0) {
            scale = Math.min(scale, Math.min((getWidth() - 24F) / boardWidth,
                    (getHeight() - 24F) / boardHeight));
        }
        board.setScaleX(scale);
        board.setScaleY(scale);
    }
    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        fitItemShop();
    }
    /**
     * Takes decline before close() clears it, and runs it after the dialog is hidden so the
     * callback can open a new question.
     */
    void reject() { Runnable rejected = decline; close(); if (rejected != null) rejected.run(); }
    void openTimed(String text, int seconds, Runnable accepted) {
        // Ignored when seconds is not positive or accepted is null. Multiplying by 1000L keeps
        // large values from overflowing int.
        if (seconds <= 0 || accepted == null) return;
        open(text, "", accepted); deadlineMillis = SystemClock.uptimeMillis() + seconds * 1000L;
        // Runs the first tick right away, so the countdown replaces the empty second line at once.
        timerTick.run();
    }

    /**
     * Takes the callback before close() clears it and runs it once the dialog is gone.
     */
    void accept() {
        Runnable run = accept;
        if (craftDecision) dismissed = null;
        close();
        if (run != null) run.run();
    }

    void close() {
        craftDecision = false;
        // dismissed is read and cleared before the dialog is hidden and the hook runs. A hook that
        // reopens the dialog therefore reaches this close() again with the hook already gone, so
        // it does not run twice. Because open() calls close(), an unfinished question's hook also
        // runs when a new one replaces it.
        refineMode = false; setClickable(true); Runnable close = dismissed; dismissed = null; removeCallbacks(timerTick); deadlineMillis = 0; accept = null; decline = null; setVisibility(GONE); if (close != null) close.run();
    }

    private static TextView line(Context context, Typeface font) {
        TextView view = new TextView(context); view.setTextColor(0xffc8c8c8);
        PcTextSizes.set(view, 0, 10, 0);
        // Centered text without font padding, so the measured StaticLayout heights match what is
        // drawn.
        view.setTypeface(font); view.setGravity(Gravity.CENTER); view.setIncludeFontPadding(false); return view;
    }

    private static Button button(Context context, Typeface font, PcButtonSkin skin, int label) {
        Button button = new Button(context); button.setText(label); button.setContentDescription(context.getString(label)); button.setTypeface(font);
        PcTextSizes.set(button, 0, 10, 0); button.setTextColor(0xffc8c8c8);
        // Clears the platform minimums and padding so the button fits its small fixed 61x21 or
        // 72x25 box.
        button.setAllCaps(false); button.setPadding(0, 0, 0, 0); button.setMinWidth(0); button.setMinHeight(0); button.setMinimumWidth(0); button.setMinimumHeight(0);
        button.setStateListAnimator(null);
        if (skin != null) skin.apply(context.getResources(), button); else button.setBackgroundColor(Color.DKGRAY); return button;
    }

    /**
     * Margins act as absolute x/y offsets inside the board, which places children at its top-left
     * by default.
     */
    private static LayoutParams at(int width, int height, int x, int y) {
        LayoutParams params = new LayoutParams(width, height); params.leftMargin = x; params.topMargin = y; return params;
    }
}

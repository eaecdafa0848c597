/*
 * Shows a modal confirmation overlay for an item: the item's icon, count and name, plus drop,
 * sell, destroy and cancel buttons drawn from a texture atlas. The constructor loads the atlas,
 * the item icons and three button sub-images, then builds the board and its children at fixed
 * pixel positions. openActions() fills in the text, lays out the buttons, enables them from a bit
 * mask and shows the overlay; fit() then scales the board to the screen. Every button path ends in
 * close(), which clears the stored callbacks. Drop, sell and destroy run their callback only after
 * the overlay is hidden, and cancel runs only when the dialog is dismissed without choosing one of
 * them.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

final class PcDropDialog extends FrameLayout {
    private static final String ROOT = "pc/ui/dropdialog/";
    private final PcItemIcons icons;
    private final Bitmap atlas;
    /**
     * Sub-image rectangles into the atlas, loaded from the numbered files 1 to 3; image() crops
     * with them, so hasPcAssets() must pass before any crop is made.
     */
    private final PcUiSubImage[] buttons = new PcUiSubImage[3];
    private final PcThinBoard boardSkin;
    private final PcThinBoard innerSkin;
    private final FrameLayout board;
    private final View inner;
    private final TextView message;
    private final ImageView item;
    private final TextView countLabel;
    private final Button acceptButton;
    private final Button destroyButton;
    private final Button sellButton;
    private final Button cancelButton;
    /**
     * Callbacks are held only while the dialog is open: openActions() sets them and close() nulls
     * them, so a second tap after closing has nothing to run.
     */
    private Runnable accept;
    private Runnable destroyAction;
    private Runnable sellAction;
    private Runnable cancelAction;
    /**
     * Starts at the unpacked height so fit() has a value if a size change arrives before the first
     * openActions().
     */
    private int boardHeight = 154;

    PcDropDialog(Context context, Typeface font, PcThinBoard boardSkin, PcThinBoard innerSkin) {
        super(context);
        this.boardSkin = boardSkin;
        this.innerSkin = innerSkin;
        // Keeps touches that land inside the overlay from reaching views below; dispatchTouchEvent
        // lets touches outside the board pass through.
        setClickable(true);
        setVisibility(GONE);
        icons = new PcItemIcons(context.getAssets());
        atlas = PcUiTextures.load(context.getAssets(), ROOT + "public_store_001.dds");
        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = PcUiSubImage.load(context.getAssets(),
                    ROOT + String.format(Locale.ROOT, "select_btn_0%d.sub", i + 1));
        }
        this.board = new FrameLayout(context);
        this.board.setClickable(true);
        if (boardSkin != null) this.board.setBackground(boardSkin.create(getResources(), 250, 160));
        addView(this.board, new LayoutParams(250, 160, Gravity.CENTER));
        inner = new View(context);
        if (innerSkin != null) inner.setBackground(innerSkin.create(getResources(), 242, 152));
        this.board.addView(inner, at(242, 152, 4, 4));
        message = new TextView(context);
        message.setTypeface(font);
        message.setTextColor(0xFFC8C8C8);
        PcTextSizes.set(message, 0, 10, 0);
        message.setGravity(Gravity.CENTER);
        message.setMaxLines(2);
        this.board.addView(message, at(240, 20, 5, 23));
        item = new ImageView(context);
        this.board.addView(item, at(32, 32, 36, 54));
        countLabel = new TextView(context);
        countLabel.setTypeface(font);
        countLabel.setTextColor(0xFFFFFFFF);
        PcTextSizes.set(countLabel, 0, 10, 0);
        countLabel.setGravity(Gravity.BOTTOM | Gravity.END);
        this.board.addView(countLabel, at(32, 32, 36, 54));
        // These labels are only placeholders; openActions() replaces all four texts with
        // PcItemActionLocale strings each time it opens.
        acceptButton = button(context, font, "Evet");
        destroyButton = button(context, font, "Sil");
        sellButton = button(context, font, "Sat");
        this.board.addView(sellButton, at(148, 23, 155, 83));
        sellButton.setVisibility(GONE);
        // Follows the same order as accept(): capture the action, clear cancelAction so close()
        // does not also fire cancel, hide the dialog, then run the action.
        sellButton.setOnClickListener(v -> {
            if (sellButton.isEnabled()) {
                Runnable run = sellAction;
                cancelAction = null;
                close();
                if (run != null) run.run();
            }
        });
        cancelButton = button(context, font, "Hayır");
        this.board.addView(acceptButton, at(148, 23, 89, 53));
        this.board.addView(cancelButton, at(148, 23, 89, 83));
        this.board.addView(destroyButton, at(148, 23, 89, 113));
        acceptButton.setOnClickListener(v -> accept());
        destroyButton.setOnClickListener(v -> destroy());
        cancelButton.setOnClickListener(v -> close());
    }

    /**
     * True only when the atlas, every button sub-image and the icon set all loaded; without them
     * openActions() refuses to open and button() keeps the platform background.
     */
    boolean hasPcAssets() {
        if (atlas == null || !icons.ready()) return false;
        for (PcUiSubImage button : buttons) if (button == null) return false;
        return true;
    }

    /**
     * Maps the two flags onto action bits 1 and 2 and passes no sell callback, so bit 8 is never
     * set and the sell row stays hidden.
     */
    void open(String name, int icon, int count, int limit, boolean canAccept,
              boolean canDestroy, Runnable accept, Runnable destroy) {
        openActions(name, icon, count, limit, (canAccept ? 1 : 0) | (canDestroy ? 2 : 0), accept, destroy, null);
    }

    void setCancelAction(Runnable listener) { cancelAction = listener; }

    // actions bits: 1 enables drop, 2 enables destroy, 4 enables sell, 8 shows the sell row
    void openActions(String name, int icon, int count, int limit, int actions,
                     Runnable accept, Runnable destroy, Runnable sell) {
        // Opens silently only for a valid request; a null name, a count of zero or less, or a
        // count above limit leaves the dialog closed and the old callbacks in place.
        if (!hasPcAssets() || name == null || count <= 0 || limit < count) return;
        this.accept = accept;
        destroyAction = destroy;
        sellAction = sell;
        // Clears any cancel listener left from an earlier opening; callers must call
        // setCancelAction() after opening.
        cancelAction = null;
        boolean pack = (actions & 8) != 0;
        // Bit 8 adds a fourth row of 30 px, so the board is 184 px tall instead of 154, and the
        // inner panel keeps a 4 px border on each side.
        boardHeight = pack ? 184 : 154;
        board.setLayoutParams(new LayoutParams(400, boardHeight, Gravity.CENTER));
        if (boardSkin != null) board.setBackground(boardSkin.create(getResources(), 400, boardHeight));
        inner.setLayoutParams(at(392, boardHeight - 8, 4, 4));
        if (innerSkin != null) inner.setBackground(innerSkin.create(getResources(), 392, boardHeight - 8));
        message.setLayoutParams(at(390, 36, 5, 10));
        PcTextSizes.set(message, 0, 11, 0);
        // Replaces the {name} placeholder, adding the count only when there is more than one:
        // "Sword" with count 3 becomes "Sword (x3)", and with count 1 it stays "Sword".
        message.setText(PcItemActionLocale.text("ask").replace("{name}", name + (count > 1
                ? " (x" + count + ")" : "")));
        acceptButton.setText(PcItemActionLocale.text("drop"));
        sellButton.setText(PcItemActionLocale.text("sell"));
        destroyButton.setText(PcItemActionLocale.text("destroy"));
        cancelButton.setText(PcItemActionLocale.text("cancel"));
        // The rows step down by 30 px from y=54. With the sell row the order is drop, sell,
        // destroy, cancel at 54, 84, 114, 144. Without it, destroy moves up to 84 and cancel to
        // 114, taking the place of the hidden sell button.
        acceptButton.setLayoutParams(at(148, 23, 155, 54));
        sellButton.setLayoutParams(at(148, 23, 155, 84));
        destroyButton.setLayoutParams(at(148, 23, 155, pack ? 114 : 84));
        cancelButton.setLayoutParams(at(148, 23, 155, pack ? 144 : 114));
        sellButton.setVisibility(pack ? VISIBLE : GONE);
        // Bit 4 only enables the sell button and bit 8 only shows it, so a shown but disabled sell
        // button uses the pressed/disabled image.
        sellButton.setEnabled((actions & 4) != 0);
        acceptButton.setEnabled((actions & 1) != 0);
        destroyButton.setEnabled((actions & 2) != 0);
        item.setLayoutParams(at(32, 32, 20, 54));
        countLabel.setLayoutParams(at(32, 32, 20, 54));
        item.setImageBitmap(icons.find(icon));
        countLabel.setText(count > 1 ? Integer.toString(count) : "");
        setVisibility(VISIBLE);
        bringToFront();
        // Scales right away with the current size or the display size, because onSizeChanged will
        // not fire if the overlay is already laid out.
        fit();
    }

    /**
     * Uses the smaller of the HUD scale and the largest scale that leaves 12 px on each side. On a
     * 1080x720 view with a 154 px board: (1080-24)/400 = 2.64 and (720-24)/154 ≈ 4.52, so fit is
     * 2.64 and s = min(auto, 2.64).
     */
    private void fit() {
        float w = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        float h = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
        float auto = MobileHudLayout.scale((int) w, (int) h);
        float fit = Math.min((w - 24f) / 400f, (h - 24f) / boardHeight);
        float s = Math.min(auto, fit);
        board.setScaleX(s);
        board.setScaleY(s);
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        fit();
    }

    /**
     * Tests a raw screen point against the board's on-screen origin, extended by its width and
     * height times the current scale; a hidden dialog never matches.
     */
    boolean hitScreen(float rawX, float rawY) {
        if (getVisibility() != VISIBLE) return false;
        int[] loc = new int[2];
        board.getLocationOnScreen(loc);
        return rawX >= loc[0] && rawY >= loc[1]
                && rawX < loc[0] + board.getWidth() * board.getScaleX()
                && rawY < loc[1] + board.getHeight() * board.getScaleY();
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is tested: a press outside the board returns false so the touch stream
        // goes to views below, and later events of a stream that started inside are delivered
        // normally.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !hitScreen(event.getRawX(), event.getRawY()))
            return false;
        return super.dispatchTouchEvent(event);
    }

    /**
     * Takes the cancel callback before clearing all state and hiding, so the callback runs once,
     * after the dialog is hidden, and can safely reopen it.
     */
    void close() {
        Runnable cancel = cancelAction;
        cancelAction = null;
        accept = null;
        destroyAction = null;
        setVisibility(GONE);
        sellAction = null;
        if (cancel != null) cancel.run();
    }

    /**
     * A disabled button does nothing. The action is captured before close() nulls it, and
     * cancelAction is cleared first so cancel is not reported too.
     */
    void accept() {
        if (acceptButton.isEnabled()) {
            Runnable run = accept;
            cancelAction = null;
            close();
            if (run != null) run.run();
        }
    }

    private void destroy() {
        if (destroyButton.isEnabled()) {
            Runnable run = destroyAction;
            cancelAction = null;
            close();
            if (run != null) run.run();
        }
    }

    void release() { icons.release(); }

    /**
     * Minimum sizes and padding are zeroed so the 148x23 layout size is not enlarged by the
     * default button minimums, and the state animator is removed so pressed buttons do not change
     * elevation.
     */
    private Button button(Context context, Typeface font, String label) {
        Button button = new Button(context);
        button.setText(label);
        button.setContentDescription(label);
        button.setTypeface(font);
        PcTextSizes.set(button, 0, 10, 0);
        button.setTextColor(0xFFC8C8C8);
        button.setAllCaps(false);
        button.setPadding(0, 0, 0, 0);
        button.setMinWidth(0);
        button.setMinHeight(0);
        button.setMinimumWidth(0);
        button.setMinimumHeight(0);
        button.setStateListAnimator(null);
        // StateListDrawable picks the first matching entry, so pressed and disabled both show
        // sub-image 2 and the empty state set at the end is the fallback with sub-image 0.
        if (hasPcAssets()) {
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[]{android.R.attr.state_pressed}, image(2));
            states.addState(new int[]{-android.R.attr.state_enabled}, image(2));
            states.addState(new int[0], image(0));
            button.setBackground(states);
        }
        return button;
    }

    /**
     * Crops a new bitmap from the atlas on each call, so every button state holds its own copy of
     * the pixels.
     */
    private BitmapDrawable image(int index) {
        Rect rect = buttons[index].source;
        Bitmap sprite = Bitmap.createBitmap(atlas, rect.left, rect.top, rect.width(), rect.height());
        return new BitmapDrawable(getResources(), sprite);
    }

    /**
     * Places a child by absolute left/top margins inside a FrameLayout, using the top-left
     * position that FrameLayout gives when no gravity is set.
     */
    private static LayoutParams at(int width, int height, int leftMargin, int topMargin) {
        LayoutParams params = new LayoutParams(width, height);
        params.leftMargin = leftMargin;
        params.topMargin = topMargin;
        return params;
    }
}

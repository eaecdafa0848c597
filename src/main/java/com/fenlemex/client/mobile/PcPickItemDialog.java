/*
 * Builds a hidden full-size overlay holding a fixed 170 by 90 board, on which every child is
 * placed by pixel margins through at(). open() must run before accept() can report anything: it
 * stores the maximum and callback, resets the field to 1, shows and scales the overlay and asks
 * for the soft keyboard. accept() parses and clamps the typed count, closes, then reports it.
 * close() forgets the callback and hides the keyboard. The clickable outer layer consumes touches
 * outside the board while it is visible.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;

/** Bordered pick-item window: a quantity field with a max label and OK/Cancel
 * buttons. It clamps an accepted quantity to the maximum before notifying the
 * caller. */
final class PcPickItemDialog extends FrameLayout {
    interface OnPick { void picked(int count); }

    private final FrameLayout board;
    private final EditText quantity;
    private final TextView title;
    private final TextView maximum;
    private final Button acceptButton;
    private final Button cancelButton;
    /**
     * Upper bound for accept(), set by each open(); always at least 1 after an open.
     */
    private int maxCount;
    /**
     * Non-null only between open() and the next close().
     */
    private OnPick onPick;

    PcPickItemDialog(final Context context, final Typeface font,
                     final PcThinBoard border, final PcButtonSkin buttonSkin) {
        super(context);
        setClickable(true);
        setVisibility(GONE);

        board = new FrameLayout(context);
        if (border != null) board.setBackground(border.create(getResources(), 170, 90));
        board.setClickable(true);
        addView(board, new LayoutParams(170, 90, Gravity.CENTER));

        // open() overwrites this title and both button texts with catalog strings each time it
        // runs.
        title = label(context, font, "Adet seç");
        board.addView(title, at(170, 17, 0, 10));

        final Bitmap skin = PcUiTextures.load(context.getAssets(), "pc/ui/taskbar/Public.dds");
        final PcUiSubImage slot = PcUiSubImage.load(context.getAssets(),
                "pc/ui/pickitem/parameter_slot_02.sub");
        final View slotView = new View(context);
        // The slot background is cut out of the shared texture by the sub-image's source
        // rectangle; if either asset fails to load, the slot stays blank.
        if (skin != null && slot != null) {
            final Bitmap cut = Bitmap.createBitmap(skin, slot.source.left, slot.source.top,
                    slot.source.width(), slot.source.height());
            slotView.setBackground(new BitmapDrawable(getResources(), cut));
        }
        if (skin != null) skin.recycle();
        board.addView(slotView, at(61, 18, 20, 34));

        quantity = new PcIntroEditText(context);
        quantity.setSingleLine(true);
        quantity.setInputType(InputType.TYPE_CLASS_NUMBER);
        quantity.setTypeface(font);
        quantity.setTextColor(Color.WHITE);
        PcTextSizes.set(quantity, 0, 10f, 0);
        quantity.setPadding(2, 0, 0, 0);
        quantity.setBackgroundColor(Color.TRANSPARENT);
        // The field sits 3 px inside the 61 px slot drawn behind it.
        board.addView(quantity, at(58, 18, 23, 34));

        maximum = label(context, font, "");
        maximum.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        board.addView(maximum, at(64, 18, 83, 34));

        final Button accept = button(context, font, buttonSkin, "Tamam");
        final Button cancel = button(context, font, buttonSkin, "İptal");
        acceptButton = accept;
        cancelButton = cancel;
        board.addView(acceptButton, at(61, 21, 19, 58));
        board.addView(cancelButton, at(61, 21, 90, 58));
        acceptButton.setOnClickListener(view -> accept());
        cancelButton.setOnClickListener(view -> close());
        // Any editor action, such as the keyboard's done key, accepts; returning true consumes it.
        quantity.setOnEditorActionListener((view, actionId, event) -> {
            accept();
            return true;
        });
    }

    void open(final int limit, final OnPick pick) {
        // A count below 1 or a missing callback leaves the dialog as it was.
        if (limit < 1 || pick == null) return;
        final PcLocaleCatalog locale = PcGameLocale.current();
        title.setText(locale.text("PICK_MONEY_TITLE"));
        acceptButton.setText(locale.text("UI_OK"));
        cancelButton.setText(locale.text("UI_CANCEL"));
        maxCount = limit;
        onPick = pick;
        maximum.setText(String.format(Locale.getDefault(), " / %d", limit));
        quantity.setText("1");
        // Places the cursor after the preset 1.
        quantity.setSelection(1);
        setVisibility(VISIBLE);
        // Raises the overlay above its siblings so it covers them.
        bringToFront();
        PcDialogScale.fit(this, board);
        quantity.requestFocus();
        final InputMethodManager input = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (input != null) input.showSoftInput(quantity, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Opens the picker and scales the board by the given zoom, capped so it
     * still fits the screen. */
    void openMobile(final int limit, final float zoom, final OnPick pick) {
        open(limit, pick);
        // The board is 170 by 90, so the 190 and 150 divisors leave a margin. With zoom 3 on a 540
        // by 1200 screen, the limits are 2.84 and 8, giving a scale of about 2.84. It is set after
        // open() returns, so it is the last scale applied to the board.
        final float scale = Math.min(zoom, Math.min(
                getResources().getDisplayMetrics().widthPixels / 190f,
                getResources().getDisplayMetrics().heightPixels / 150f));
        board.setScaleX(scale);
        board.setScaleY(scale);
    }

    void accept() {
        final int count;
        try {
            // Empty, non-numeric or out-of-int text throws and leaves the dialog open. Larger
            // values are cut to the maximum: 500 typed with a maximum of 200 gives 200.
            count = Math.min(Integer.parseInt(quantity.getText().toString()), maxCount);
        } catch (final NumberFormatException ignored) {
            return;
        }
        // A count of 0 also leaves the dialog open.
        if (count <= 0) return;
        // Read before close(), which clears onPick. Calling back only after closing lets the
        // callback open the dialog again.
        final OnPick pick = onPick;
        close();
        if (pick != null) pick.picked(count);
    }

    void close() {
        // Clearing the callback means a later accept() without a new open() only closes.
        onPick = null;
        setVisibility(GONE);
        final InputMethodManager input = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (input != null) input.hideSoftInputFromWindow(quantity.getWindowToken(), 0);
    }

    private static TextView label(final Context context, final Typeface font, final String text) {
        final TextView view = new TextView(context);
        view.setText(text);
        view.setTypeface(font);
        PcTextSizes.set(view, 0, 10f, 0);
        view.setTextColor(0xffc8c8c8);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    private static Button button(final Context context, final Typeface font,
                                 final PcButtonSkin skin, final String text) {
        final Button button = new Button(context);
        button.setText(text);
        button.setTypeface(font);
        PcTextSizes.set(button, 0, 10f, 0);
        button.setTextColor(0xffc8c8c8);
        button.setAllCaps(false);
        button.setPadding(0, 0, 0, 0);
        // Zero padding and minimum sizes let the button shrink to its fixed 61 by 21 slot.
        // Removing the state list animator drops the press elevation change.
        button.setMinWidth(0);
        button.setMinHeight(0);
        button.setMinimumWidth(0);
        button.setMinimumHeight(0);
        button.setStateListAnimator(null);
        if (skin != null) skin.apply(context.getResources(), button);
        return button;
    }

    private static FrameLayout.LayoutParams at(final int width, final int height,
                                               final int x, final int y) {
        // Left and top margins give absolute placement, because FrameLayout children without
        // gravity sit at the top-left.
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = x;
        params.topMargin = y;
        return params;
    }
}

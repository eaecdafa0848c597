/*
 * Modal confirmation board, fixed at 340 by 105 units, holding a message and accept and cancel
 * buttons; it serves item-use prompts, acknowledgements, plain messages and wait texts. Every open
 * variant first makes both buttons visible, and the openAcknowledge, openMessage and openWait
 * wrappers then hide one of them. The dialog keeps only the current accept Runnable, which close
 * clears. A generation counter changes on each open and close.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

/** Confirmation dialog shown before using certain inventory items, also reused for server messages. */
final class PcItemUseDialog extends FrameLayout {
    private final TextView message;
    private final Button yesButton;
    private final Button noButton;
    private final FrameLayout board;
    /**
     * Action for the accept button; it is null in message and wait modes, so accepting there only
     * closes the dialog.
     */
    private Runnable accept;
    // Changes on every open and close so callers can tell whether the dialog was reused.
    private int generation;

    PcItemUseDialog(Context context, Typeface font, PcThinBoard backgrounds, PcButtonSkin buttons) {
        super(context);
        // The clickable root consumes touches outside the board so views behind the dialog receive
        // none; it has no listener, so such taps do not close the dialog.
        setClickable(true);
        setVisibility(GONE);
        board = new FrameLayout(context);
        board.setClickable(true);
        if (backgrounds != null) board.setBackground(backgrounds.create(getResources(), 340, 105));
        addView(board, new LayoutParams(340, 105, Gravity.CENTER));

        message = new TextView(context);
        message.setText(R.string.inventory_use_message);
        message.setTextColor(0xffc8c8c8);
        PcTextSizes.set(message, 0, 10f, 0);
        message.setTypeface(font);
        message.setGravity(Gravity.CENTER);
        message.setIncludeFontPadding(false);
        board.addView(message, at(340, 16, 0, 31));

        yesButton = button(context, font, buttons, R.string.inventory_use_action);
        noButton = button(context, font, buttons, R.string.inventory_use_cancel);
        board.addView(yesButton, at(61, 21, 130, 63));
        board.addView(noButton, at(61, 21, 210, 63));

        // Cancel only closes the dialog and never runs the stored action.
        yesButton.setOnClickListener(view -> accept());
        noButton.setOnClickListener(view -> close());
    }

    void open(Runnable onAccept) {
        open(R.string.inventory_use_message, onAccept);
    }

    int generation() {
        return generation;
    }

    /** Shows the text with only the accept button. */
    void openAcknowledge(String text, Runnable onAccept) {
        open(text, onAccept);
        // Hidden after open, because open has just made both buttons visible.
        noButton.setVisibility(GONE);
    }

    /** Shows the text with only the accept button and no action. */
    void openMessage(String text) {
        open(text, null);
        noButton.setVisibility(GONE);
    }

    /** Shows a waiting text with only the cancel button. */
    void openWait(String text) {
        open(text, null);
        yesButton.setVisibility(GONE);
    }

    /** Replaces the text while keeping the current button layout. */
    void updateMessage(String text) {
        // Leaves visibility, the buttons and the stored action untouched.
        message.setText(text);
    }

    void open(int messageResource, Runnable onAccept) {
        // A caller can keep generation() before waiting and skip its update if the value has moved
        // on by then.
        generation++;
        yesButton.setVisibility(VISIBLE);
        noButton.setVisibility(VISIBLE);
        accept = onAccept;
        message.setText(messageResource);
        setVisibility(VISIBLE);
        bringToFront();
        localize();
    }

    /** Opens with the given text; a null text only resets the buttons. */
    void open(String text, Runnable onAccept) {
        generation++;
        yesButton.setVisibility(VISIBLE);
        noButton.setVisibility(VISIBLE);
        if (text == null) return;
        accept = onAccept;
        message.setText(text);
        setVisibility(VISIBLE);
        bringToFront();
        localize();
    }

    void accept() {
        // Copied first because close clears the field; the action runs after the dialog is hidden,
        // so it may reopen the dialog.
        Runnable action = accept;
        close();
        if (action != null) action.run();
    }

    private void localize() {
        PcLocaleCatalog locale = PcGameLocale.current();
        if (locale != null) {
            // Locale labels replace the resource labels on every open; with no locale the labels
            // set in the constructor remain.
            yesButton.setText(locale.text("UI_OK"));
            noButton.setText(locale.text("UI_CANCEL"));
        }
        PcDialogScale.fit(this, board);
    }

    void close() {
        generation++;
        accept = null;
        setVisibility(GONE);
    }

    private static Button button(Context context, Typeface font, PcButtonSkin buttons, int textResource) {
        Button button = new Button(context);
        button.setText(textResource);
        button.setContentDescription(context.getString(textResource));
        button.setTypeface(font);
        PcTextSizes.set(button, 0, 10f, 0);
        button.setTextColor(0xffc8c8c8);
        button.setAllCaps(false);
        button.setPadding(0, 0, 0, 0);
        // All minimums are cleared so the default button minimums do not enlarge the 61 by 21
        // layout size.
        button.setMinWidth(0);
        button.setMinHeight(0);
        button.setMinimumWidth(0);
        button.setMinimumHeight(0);
        button.setStateListAnimator(null);
        if (buttons != null) buttons.apply(context.getResources(), button);
        else button.setBackgroundColor(0xff444444);
        return button;
    }

    private static FrameLayout.LayoutParams at(int width, int height, int left, int top) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        // Margins place the child at absolute board coordinates.
        params.leftMargin = left;
        params.topMargin = top;
        return params;
    }
}

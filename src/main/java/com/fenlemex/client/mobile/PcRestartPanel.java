/*
 * Builds a vertical panel with two stacked buttons that share one skin and call back through the
 * given Runnables. Building only creates the views. configure must run once the host size is
 * known: it sets padding, background, font size and button sizes from a single compact scale. It
 * then clamps the panel's frame position so the panel stays inside the host.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/** Restart panel with a board background and two command buttons. */
final class PcRestartPanel extends LinearLayout {
    final Button here;
    final Button town;
    private final PcThinBoard board;

    PcRestartPanel(Context context, Typeface font, PcThinBoard board, Runnable onHere,
                   Runnable onTown) {
        super(context);
        this.board = board;
        setOrientation(VERTICAL);
        setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // load can give null; button() then skips the skin and the button keeps its default look.
        PcButtonSkin primary = PcButtonSkin.load(context.getAssets(), "pc/ui/system/",
                "xlarge_button_01.sub", "xlarge_button_02.sub",
                "xlarge_button_03.sub", "pc/ui/taskbar/");
        here = button(font, primary, onHere);
        town = button(font, primary, onTown);
    }

    private Button button(Typeface font, PcButtonSkin primary, Runnable action) {
        Button button = new Button(getContext());
        if (primary != null) primary.apply(getResources(), button);
        button.setAllCaps(false);
        button.setTypeface(font);
        button.setTextColor(0xffdddddd);
        button.setIncludeFontPadding(false);
        button.setStateListAnimator(null);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        // The Runnable is captured once, so onHere and onTown cannot be swapped later.
        button.setOnClickListener(view -> action.run());
        addView(button);
        return button;
    }

    void configure(int hostWidth, int proportionalHeight, int left, int top) {
        float compact = PcHudGeometry.restartScale(hostWidth, proportionalHeight,
                getResources().getDisplayMetrics().density);
        setPadding(Math.round(10 * compact), Math.round(17 * compact),
                Math.round(10 * compact), Math.round(16 * compact));
        // The board is rebuilt at 200×88 on each call, the same logical size as the frame set
        // below.
        if (board != null) setBackground(board.create(getResources(), 200, 88));
        for (Button button : new Button[] {here, town}) {
            PcTextSizes.set(button, 0, 13f * compact, 0);
            // Auto-size may shrink text from 13 to 11 scaled pixels in 1-pixel steps to keep the
            // single line inside the 180×25 button.
            button.setAutoSizeTextTypeUniformWithConfiguration(
                    Math.round(11 * compact), Math.round(13 * compact), 1,
                    TypedValue.COMPLEX_UNIT_PX);
            LayoutParams command = new LayoutParams(Math.round(180 * compact),
                    Math.round(25 * compact));
            if (button == town) command.topMargin = Math.round(5 * compact);
            button.setLayoutParams(command);
        }

        // Board sits 58 units right of the left inset and is kept inside the host.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                Math.round(200 * compact), Math.round(88 * compact), Gravity.LEFT | Gravity.TOP);
        int x = left + Math.round(58 * compact);
        // With compact 1, left 20 and a host 300 wide, x is 78 and the limit is 120, so 78 is
        // kept; with a host 220 wide the limit of 40 wins.
        params.leftMargin = Math.max(left, Math.min(x, left + hostWidth - params.width));
        // The panel is pulled up so its 88-unit height fits within proportionalHeight, but never
        // above 0.
        params.topMargin = Math.max(0, Math.min(top, proportionalHeight - params.height));
        setLayoutParams(params);
    }
}

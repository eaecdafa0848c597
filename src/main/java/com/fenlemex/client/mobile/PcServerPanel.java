/*
 * A dialog whose content is a fixed-size board laid out in board pixels, centered and scaled
 * inside a full-window root. The board has an optional textured, draggable title bar and a close
 * button. Children are placed with put through label and button at absolute margins. A layout
 * listener rescales the board whenever the window size changes. When showBeside is used, that
 * listener puts this panel and the other one side by side at the other's scale, and dismiss
 * restores the other panel's position. question opens a child panel of the same kind that this
 * panel tracks and closes with itself.
 */
package com.fenlemex.client.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Dialog shell with a draggable title bar and an optional close button over a
 * board background.  Title bar tiles are titlebar_left/center/right.tga.
 */
final class PcServerPanel extends Dialog {
    final Activity activity;
    private final int width;
    private final int height;
    final Typeface font;
    final PcThinBoard skin;
    final PcButtonSkin buttons;
    final PcButtonSkin close;
    final FrameLayout board;
    private final FrameLayout root;
    /**
     * Left, center and right title tiles; loaded only when the title text is not empty.
     */
    private final Bitmap[] title = new Bitmap[3];
    /**
     * The currently open question panel, if any; dismissed together with this panel.
     */
    private PcServerPanel questionPanel;
    /**
     * Panel this one is shown beside. adjacentX and adjacentY hold that panel's translation from
     * before, restored on dismiss.
     */
    private PcServerPanel adjacent;
    private float adjacentX;
    private float adjacentY;
    /**
     * Offset between the finger and the board translation at touch-down, so dragging does not make
     * the board jump.
     */
    private float dragX;
    private float dragY;

    PcServerPanel(Activity activity, int width, int height, String titleText, Runnable onClose) {
        super(activity);
        this.activity = activity;
        this.width = width;
        this.height = height;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Typeface face;
        // Any failure loading the font falls back to the system sans-serif face.
        try { face = PcAssets.font(activity.getAssets(), "pc/ui/intro-controls/tahoma.ttf"); }
        catch (Exception e) { face = Typeface.SANS_SERIF; }
        font = face;
        skin = PcThinBoard.load(activity.getAssets(), "pc/ui/inventory/", "board");
        buttons = PcButtonSkin.load(activity.getAssets(), "pc/ui/intro-controls/",
                "middle_button_01.sub", "middle_button_02.sub", "middle_button_03.sub");
        close = PcButtonSkin.load(activity.getAssets(), "pc/ui/taskbar/",
                "close_button_01.sub", "close_button_02.sub", "close_button_03.sub");
        board = new FrameLayout(activity);
        // Without a board skin the board has no background but keeps its size.
        if (skin != null) board.setBackground(skin.create(activity.getResources(), width, height));
        root = new FrameLayout(activity);
        root.addView(board, new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
        setContentView(root);
        // An empty title means no textures and no label, but the bar strip is still added and
        // still drags the panel.
        boolean titled = !titleText.isEmpty();
        boolean arabic = "ae".equals(PcGameLocale.language());
        if (titled) {
            for (int i = 0; i < title.length; i++) title[i] = PcUiTextures.load(activity.getAssets(),
                    "pc/ui/inventory/titlebar_" + new String[] {"left", "center", "right"}[i] + ".tga");
        }
        View barSurface = new View(activity) {
            private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            @Override protected void onDraw(Canvas canvas) {
                if (!titled) return;
                int save = canvas.save();
                // Mirrors the tiles horizontally for the "ae" language by flipping around the
                // bar's width.
                if (arabic) { canvas.translate(getWidth(), 0); canvas.scale(-1, 1); }
                PcTitleBar.draw(canvas, paint, title[0], title[1], title[2], 0, 0, getWidth());
                canvas.restoreToCount(save);
            }
        };
        // The bar strip sits 8 px in and 7 px down, 23 px high, spanning the board width minus 15.
        put(barSurface, width - 15, 23, 8, 7);
        if (titled) {
            TextView label = label(titleText, width - 59, 17, 30, 9);
            label.setGravity(Gravity.CENTER);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
        }
        barSurface.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                dragX = event.getRawX() - board.getTranslationX();
                dragY = event.getRawY() - board.getTranslationY();
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // Allowed travel is half the spare room on each side. For example, a 1000-wide
                // root with a 400-wide board at scale 1.5 has 200 px to spare each way, so
                // translation is held within ±200. A board larger than the root cannot move.
                float overflowX = Math.max(0, (root.getWidth() - width * board.getScaleX()) / 2f);
                float overflowY = Math.max(0, (root.getHeight() - height * board.getScaleY()) / 2f);
                board.setTranslationX(Math.max(-overflowX, Math.min(overflowX, event.getRawX() - dragX)));
                board.setTranslationY(Math.max(-overflowY, Math.min(overflowY, event.getRawY() - dragY)));
            }
            // Consumes every event so the bar keeps receiving the move events of the gesture.
            return true;
        });
        if (onClose != null) {
            // Without a close skin, a 15×15 "×" text button is used. It sits 10 px from the top
            // and 10 px from the right edge, or at x = 11 on the left when mirrored.
            Button button = button(close == null ? "×" : "",
                    close == null ? 15 : close.width(), close == null ? 15 : close.height(),
                    arabic ? 11 : width - 10 - (close == null ? 15 : close.width()), 10, close, onClose);
            button.setContentDescription(t("UI_CLOSE"));
            // Back and other cancels also run onClose; a panel without onClose cannot be
            // cancelled.
            setOnCancelListener(dialog -> onClose.run());
        } else setCancelable(false);
        setCanceledOnTouchOutside(false);
        root.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            int availableWidth = right - left;
            int availableHeight = bottom - top;
            float scale = PcResponsiveLayout.comfortable(availableWidth, availableHeight,
                    width, height, MobileHudLayout.scale(availableWidth, availableHeight), 12f);
            // Side-by-side placement is used only when both panels' roots currently have the same
            // size, i.e. the other panel has been laid out at this window size.
            if (adjacent != null
                    && adjacent.root.getWidth() == availableWidth
                    && adjacent.root.getHeight() == availableHeight) {
                float adjacentScale = adjacent.board.getScaleX();
                float adjacentWidth = adjacent.width * adjacentScale;
                float ownWidth = width * adjacentScale;
                float total = adjacentWidth + ownWidth;
                float usable = availableWidth - 24;
                // Example: an 1200×800 window with a 400-wide adjacent board, this board 300 wide
                // and scale 1.2 gives widths 480 and 360 and a total of 840, which fits in 1176.
                // leftEdge is min(348, 360 + adjacentX), clamped to at least 12. With adjacentX 0,
                // the adjacent board moves to -12 and this board to +408.
                if (total <= usable && height * adjacentScale <= availableHeight - 24) {
                    float leftEdge = Math.max(12, Math.min(
                            availableWidth - 12 - total,
                            (availableWidth - adjacentWidth) / 2 + adjacentX));
                    // The adjacent board's top edge; the next steps align this board's top with
                    // it.
                    float adjacentTop = (availableHeight - adjacent.height * adjacentScale) / 2
                            + adjacentY;
                    adjacent.board.setTranslationX(leftEdge + adjacentWidth / 2
                            - availableWidth / 2f);
                    board.setTranslationX(leftEdge + adjacentWidth + ownWidth / 2
                            - availableWidth / 2f);
                    board.setTranslationY(adjacentTop + height * adjacentScale / 2
                            - availableHeight / 2f);
                    // Both boards share the adjacent scale; when the pair does not fit, this board
                    // keeps its own scale and the adjacent board stays where it is.
                    scale = adjacentScale;
                }
            }
            // Scaling uses the view's default center pivot, so translations above are measured
            // from the centered position.
            board.setScaleX(scale);
            board.setScaleY(scale);
        });
    }

    @Override public void dismiss() {
        if (questionPanel != null) { questionPanel.dismiss(); questionPanel = null; }
        if (adjacent != null) {
            // Puts the other panel back where it was when showBeside was called, undoing the
            // side-by-side move.
            adjacent.board.setTranslationX(adjacentX);
            adjacent.board.setTranslationY(adjacentY);
            adjacent = null;
        }
        super.dismiss();
    }

    /** Shows this panel beside the given one; its position is restored on dismiss. */
    void showBeside(PcServerPanel panel) {
        adjacent = panel;
        // Captured before show, because the layout listener reads these values as the other
        // panel's original position.
        adjacentX = panel.board.getTranslationX();
        adjacentY = panel.board.getTranslationY();
        show();
    }

    @Override public void show() {
        super.show();
        // Window changes are made after super.show; the window becomes transparent, undimmed and
        // full size so the root spans it and the board floats centered.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
    }

    /**
     * Size and position are in unscaled board pixels; the board's scale and translation apply to
     * all children.
     */
    void put(View view, int w, int h, int x, int y) {
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(w, h);
        p.leftMargin = x;
        p.topMargin = y;
        board.addView(view, p);
    }

    TextView label(String text, int w, int h, int x, int y) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(0xffddddcc);
        view.setTypeface(font);
        PcTextSizes.set(view, 0, 12f, Typeface.NORMAL);
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER_VERTICAL);
        put(view, w, h, x, y);
        return view;
    }

    /**
     * Standard 21 px high button using the middle-button skin.
     */
    Button button(String text, int w, int x, int y, Runnable click) {
        return button(text, w, 21, x, y, buttons, click);
    }

    Button button(String text, int w, int h, int x, int y, PcButtonSkin style, Runnable click) {
        Button button = new Button(activity);
        button.setText(text);
        button.setAllCaps(false);
        button.setTypeface(font);
        PcTextSizes.set(button, 0, 11f, Typeface.NORMAL);
        button.setTextColor(0xffddddcc);
        button.setIncludeFontPadding(false);
        button.setStateListAnimator(null);
        button.setGravity(Gravity.CENTER);
        button.setPadding(0, 0, 0, 0);
        button.setSingleLine(true);
        // A null style leaves the platform's default button look.
        if (style != null) style.apply(activity.getResources(), button);
        put(button, w, h, x, y);
        button.setOnClickListener(view -> click.run());
        return button;
    }

    static String t(String key) { return PcGameLocale.current().text(key); }

    /** Opens an accept/cancel question panel; accept dismisses it and runs the action. */
    void question(String message, Runnable accept) {
        // Only one question is open at a time; a new one closes the previous one.
        if (questionPanel != null) questionPanel.dismiss();
        // Untitled, with no onClose, so its constructor makes it non-cancelable and adds no close
        // button; cancelling is re-enabled just below.
        PcServerPanel panel = new PcServerPanel(activity, 340, 105, "", null);
        questionPanel = panel;
        // Clears the field only if it still points to this panel, so an older panel's dismissal
        // does not forget a newer one.
        panel.setOnDismissListener(dialog -> { if (questionPanel == panel) questionPanel = null; });
        panel.setCancelable(true);
        TextView text = panel.label(message, 310, 44, 15, 17);
        text.setGravity(Gravity.CENTER);
        // The question panel is dismissed before the action runs, so the action may open another
        // question.
        panel.button(t("UI_ACCEPT"), 85, 72, 70, () -> { panel.dismiss(); accept.run(); });
        panel.button(t("UI_CANCEL"), 85, 180, 70, panel::dismiss);
        panel.show();
    }
}

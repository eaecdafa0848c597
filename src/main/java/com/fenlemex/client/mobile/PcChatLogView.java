/*
 * Shows a dimmed full-screen overlay holding a bordered panel with a title bar, a row of type
 * filter buttons and a scrolling list of chat lines. open() copies the caller's lines into a
 * private history and redraws it, and append() adds lines as they arrive; both show only lines
 * whose type bit is set in enabledTypes. Filter taps change that mask, redraw, and report the new
 * mask through the Listener, while setEnabledTypes() applies a mask without reporting it. The
 * panel's size is recalculated from the overlay's size in onSizeChanged.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Scrollable PC chat history with type filters. */
final class PcChatLogView extends FrameLayout {
    /**
     * The owner's callbacks: filterChanged gets the mask after each filter tap, closed fires on
     * every close(), and compose fires after the Send button has closed the log.
     */
    interface Listener {
        void filterChanged(int mask);

        void closed();

        void compose();

        /**
         * Receives names from links built by PcChatDecoration in each row; ignoring them is the
         * default.
         */
        default void whisper(String name) {
        }
    }

    private final LinearLayout rows;
    private final ScrollView scroll;
    private final LinearLayout panel;
    /**
     * Slot 0 is the "All" button, and slot i + 1 belongs to PcChatTypes.FILTERS[i] and to mask bit
     * 1 << i.
     */
    private final Button[] filters = new Button[PcChatTypes.FILTERS.length + 1];
    /**
     * Holds at most 300 lines, oldest first; open() replaces it and append() drops the oldest line
     * once the cap is passed.
     */
    private final List<PcChatFeed.Line> history = new ArrayList<>();
    private final Typeface font;
    private final PcButtonSkin filterSkin;
    private final PcChatDecoration decoration;
    private final Listener listener;
    private final PcChatLocale locale;
    /**
     * Bitmask of shown filters; equal to PcChatTypes.ALL when every type is shown.
     */
    private int enabledTypes = PcChatTypes.ALL;

    PcChatLogView(Context context, Typeface font, PcChatLocale locale, Listener listener) {
        super(context);
        this.font = font;
        this.locale = locale;
        this.listener = listener;
        decoration = new PcChatDecoration(context);
        filterSkin = PcButtonSkin.load(context.getAssets(), "pc/ui/taskbar/",
                "xsmall_button_01.sub", "xsmall_button_02.sub", "xsmall_button_03.sub");
        // The overlay starts hidden, and because it is clickable, touches on the dimmed area are
        // consumed instead of reaching the views behind it.
        setVisibility(GONE);
        setClickable(true);
        setBackgroundColor(0x66000000);

        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable panelBackground = new GradientDrawable();
        panelBackground.setColor(0xE6080808);
        panelBackground.setStroke(dp(1), 0xFF85817A);
        panel.setBackground(panelBackground);
        panel.setPadding(dp(12), dp(8), dp(12), dp(10));
        // This fixed size is only the first layout; onSizeChanged replaces it once the overlay is
        // measured.
        addView(panel, new LayoutParams(dp(600), dp(340), Gravity.CENTER));

        LinearLayout title = new LinearLayout(context);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setBackground(new PcChatTitle(context));
        TextView heading = label(locale.text("CHAT_LOG_TITLE"), 18, 0xFFEEE5CF);
        title.addView(heading, new LinearLayout.LayoutParams(0, dp(48), 1));
        TextView send = button(locale.text("CHAT_SEND_CHAT"));
        // close() runs first, so listener.closed() always fires before listener.compose().
        send.setOnClickListener(v -> {
            close();
            listener.compose();
        });
        title.addView(send, new LinearLayout.LayoutParams(dp(88), dp(44)));
        Button closeWindow = new Button(context);
        PcButtonSkin closeSkin = PcButtonSkin.load(context.getAssets(), "pc/ui/taskbar/",
                "close_button_01.sub", "close_button_02.sub", "close_button_03.sub");
        // A plain multiplication sign stands in for the close icon when its skin cannot be loaded.
        closeWindow.setText(closeSkin == null ? "\u00d7" : "");
        if (closeSkin != null) {
            closeSkin.apply(getResources(), closeWindow);
        }
        closeWindow.setContentDescription(locale.text("UI_CLOSE"));
        closeWindow.setOnClickListener(v -> close());
        title.addView(closeWindow, new LinearLayout.LayoutParams(dp(48), dp(44)));
        panel.addView(title, new LinearLayout.LayoutParams(-1, dp(48)));

        HorizontalScrollView filterScroll = new HorizontalScrollView(context);
        filterScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout filtersView = new LinearLayout(context);
        filtersView.setGravity(Gravity.CENTER_VERTICAL);
        filters[0] = filterButton(locale.text("CHAT_ALL"), 0);
        filtersView.addView(filters[0]);
        for (int i = 0; i < PcChatTypes.FILTERS.length; i++) {
            filters[i + 1] = filterButton(locale.text(PcChatTypes.LABELS[i]), i + 1);
            filtersView.addView(filters[i + 1]);
        }
        filterScroll.addView(filtersView);
        panel.addView(filterScroll, new LinearLayout.LayoutParams(-1, dp(54)));

        scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(true);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setPadding(dp(8), dp(8), dp(8), dp(8));
        scroll.addView(rows);
        GradientDrawable rowsBackground = new GradientDrawable();
        rowsBackground.setColor(0xBB000000);
        rowsBackground.setStroke(dp(1), 0xFF5B5044);
        scroll.setBackground(rowsBackground);
        // Zero height with weight 1 lets the rows take whatever height the title and filter bar
        // leave.
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // Paints the initial selected state; every slot in filters is filled by this point, which
        // refreshFilters needs.
        refreshFilters();
    }

    /**
     * The caller's list is copied, so later changes to that list do not show until the next open()
     * or append().
     */
    void open(List<PcChatFeed.Line> current) {
        history.clear();
        history.addAll(current);
        renderHistory();
        setVisibility(VISIBLE);
        bringToFront();
    }

    void close() {
        setVisibility(GONE);
        listener.closed();
    }

    boolean isOpen() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Bits outside PcChatTypes.ALL are dropped, and no filterChanged callback fires here, unlike a
     * tap on a filter button.
     */
    void setEnabledTypes(int mask) {
        enabledTypes = mask & PcChatTypes.ALL;
        refreshFilters();
        renderHistory();
    }

    int enabledTypes() {
        return enabledTypes;
    }

    /**
     * While the log is closed the line is only stored; when open and matching, it is added as one
     * row instead of rebuilding the whole list.
     */
    void append(PcChatFeed.Line line) {
        history.add(line);
        if (history.size() > 300) {
            PcChatFeed.Line dropped = history.remove(0);
            if (isOpen() && (enabledTypes & PcChatTypes.filterBit(dropped.type)) != 0) {
                rows.removeViewAt(0);
            }
        }
        if (isOpen() && (enabledTypes & PcChatTypes.filterBit(line.type)) != 0) {
            addLine(line);
            // Posting delays the scroll until the new row has been laid out, so the view reaches
            // the real bottom.
            scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
        }
    }

    private Button filterButton(String text, int index) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setTypeface(font);
        PcTextSizes.set(button, TypedValue.COMPLEX_UNIT_SP, 13, 0);
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        button.setStateListAnimator(null);
        button.setPadding(0, 0, 0, 0);
        if (filterSkin != null) {
            filterSkin.apply(getResources(), button);
        }
        button.setMinWidth(dp(68));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(44));
        params.rightMargin = dp(4);
        button.setLayoutParams(params);
        // "All" resets the mask. Tapping any other filter while everything is shown narrows to
        // that one type; otherwise it toggles that bit. Example: from ALL, tapping index 2 gives
        // mask 2, and tapping it again gives 0, which shows no lines.
        button.setOnClickListener(v -> {
            if (index == 0) {
                enabledTypes = PcChatTypes.ALL;
            } else {
                int bit = 1 << (index - 1);
                enabledTypes = enabledTypes == PcChatTypes.ALL ? bit : enabledTypes ^ bit;
            }
            refreshFilters();
            renderHistory();
            listener.filterChanged(enabledTypes);
        });
        return button;
    }

    private void refreshFilters() {
        for (int i = 0; i < filters.length; i++) {
            // "All" counts as selected only when the mask equals ALL exactly, so when everything
            // is shown, every button appears selected.
            boolean selected = i == 0
                    ? enabledTypes == PcChatTypes.ALL
                    : (enabledTypes & (1 << (i - 1))) != 0;
            filters[i].setTextColor(selected ? 0xFFFFDC90 : 0xFFB8B1A7);
            filters[i].setSelected(selected);
            // Flat colours stand in for the skin only when the button textures failed to load.
            if (filterSkin == null) {
                filters[i].setBackgroundColor(selected ? 0xFF483D2D : 0xFF201E1B);
            }
        }
    }

    /**
     * Rebuilds every row from history under the current mask, then scrolls to the newest line once
     * layout is done.
     */
    private void renderHistory() {
        rows.removeAllViews();
        for (PcChatFeed.Line line : history) {
            if ((enabledTypes & PcChatTypes.filterBit(line.type)) != 0) {
                addLine(line);
            }
        }
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }

    private void addLine(PcChatFeed.Line line) {
        TextView text = label(PcChatTypes.displayText(line.type, line.text), 15,
                PcChatTypes.color(line.type, line.text));
        // The per-type size policy is applied before decorate() is called, because decoration is
        // sized from text.getTextSize().
        PcTextSizes.set(text, TypedValue.COMPLEX_UNIT_SP, 15,
                PcTextSizePolicy.chat(line.type));
        text.setText(decoration.decorate(PcChatTypes.displayText(line.type, line.text),
                line.country, text.getTextSize(), line.type, listener::whisper));
        // Needed for clickable spans, such as the whisper links, to react to taps.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        text.setPadding(dp(2), dp(3), dp(2), dp(3));
        rows.addView(text, new LinearLayout.LayoutParams(-1, -2));
    }

    private TextView button(String text) {
        TextView view = label(text, 14, 0xFFEEEEEE);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(8), 0, dp(8), 0);
        view.setClickable(true);
        return view;
    }

    /** Title bar drawn from left, tiled middle and right textures. */
    private static final class PcChatTitle extends Drawable {
        private final Bitmap[] parts = new Bitmap[3];
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        PcChatTitle(Context context) {
            parts[0] = PcUiTextures.load(context.getAssets(),
                    "pc/ui/chat/chatlogwindow_titlebar_left.tga");
            parts[1] = PcUiTextures.load(context.getAssets(),
                    "pc/ui/chat/chatlogwindow_titlebar_middle.tga");
            parts[2] = PcUiTextures.load(context.getAssets(),
                    "pc/ui/chat/chatlogwindow_titlebar_right.tga");
        }

        @Override
        public void draw(Canvas canvas) {
            // The bar stays blank unless all three textures loaded, since every part is sized from
            // the left cap.
            if (parts[0] == null || parts[1] == null || parts[2] == null) {
                return;
            }
            Rect bounds = getBounds();
            // Scale the parts to the bar height and tile the middle between the end caps.
            float scale = bounds.height() / (float) parts[0].getHeight();
            int leftWidth = Math.round(parts[0].getWidth() * scale);
            int rightWidth = Math.round(parts[2].getWidth() * scale);
            // One scale factor from the left cap's height is applied to all three parts. Example:
            // bar 48 px, left cap 24 px high, so scale is 2, and a 10 px middle tile becomes a 20
            // px tile. If 7 px remain, the source width is round(10 * 7 / 20) = 4 px.
            int tileWidth = Math.max(1, Math.round(parts[1].getWidth() * scale));
            canvas.drawBitmap(parts[0], null, new Rect(bounds.left, bounds.top,
                    bounds.left + leftWidth, bounds.bottom), paint);
            int rightLeft = bounds.right - rightWidth;
            int x = bounds.left + leftWidth;
            while (x < rightLeft) {
                int width = Math.min(tileWidth, rightLeft - x);
                // The last segment takes only the matching part of the source texture.
                int sourceWidth = Math.max(1,
                        Math.round((float) (parts[1].getWidth() * width) / tileWidth));
                canvas.drawBitmap(parts[1], new Rect(0, 0, sourceWidth, parts[1].getHeight()),
                        new Rect(x, bounds.top, x + width, bounds.bottom), paint);
                x += width;
            }
            // The right cap fills from the tiles' end to the right edge, so any rounding in the
            // tile loop never leaves a gap.
            canvas.drawBitmap(parts[2], null, new Rect(rightLeft, bounds.top,
                    bounds.right, bounds.bottom), paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because the textures and the alpha set through setAlpha may
            // be partly transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }

    private TextView label(String text, int sp, int color) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTypeface(font);
        PcTextSizes.set(view, TypedValue.COMPLEX_UNIT_SP, sp, 0);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    /**
     * Converts density-independent pixels to whole screen pixels, rounding to the nearest pixel.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        LayoutParams params = (LayoutParams) panel.getLayoutParams();
        // The panel aims for 76% of the width, at least 450 dp, but always leaves a 10 dp margin
        // on each side. Example at density 1: width 1000 gives max(450, 760) = 760, which fits
        // under 980; width 400 gives max(450, 304) = 450, capped to 380.
        params.width = Math.min(width - dp(20), Math.max(dp(450), Math.round(width * 0.76f)));
        // Same rule for height: 70% of it, at least 240 dp, capped to the height minus 20 dp.
        params.height = Math.min(height - dp(20), Math.max(dp(240), Math.round(height * 0.70f)));
        panel.setLayoutParams(params);
    }
}

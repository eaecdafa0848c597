/*
 * Shows a floating item card next to a touch point: a header with icon, name and count, a
 * scrolling tooltip body and a column of action buttons. Each open variant fills the views, binds
 * the actions and marks the layout dirty. onMeasure then calls layoutCard, which sizes and places
 * every child from the screen size, the tooltip document and the scale. Button taps close the card
 * before running their action, and close runs the stored close callback once. A touch that starts
 * outside the panel is declined, so it reaches the views beneath.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

final class MobileItemCard extends FrameLayout {
    private final PcThinBoard skin;
    private final PcItemIcons icons;
    private final FrameLayout panel;
    private final ScrollView scroll;
    private final ImageView icon;
    private final TextView name;
    private final TextView count;
    private final View divider;
    private final PcItemTooltipView tooltip;
    private final Button primary;
    private final Button move;
    private final Button split;
    private final Button cancel;
    private final Button more;
    /**
     * Tooltip on show; it is null while closed, which also stops onMeasure from laying out.
     */
    private PcAttachTooltipDocument document;
    private Runnable onClose;
    /**
     * Raw screen coordinates of the opening touch; layoutCard turns them into coordinates local to
     * this view.
     */
    private float anchorX;
    private float anchorY;
    /**
     * Upper bound for the layout density; open never sets it below 1.
     */
    private float scale = 1f;
    /**
     * When true, the header views stay hidden and the tooltip uses the document's full height
     * instead of its embedded height.
     */
    private boolean headerHidden;
    private boolean layoutDirty = true;
    private int layoutWidth;
    private int layoutHeight;
    /**
     * Compared with PcTextSizePolicy.revision() so that a text size change forces a fresh layout
     * at the same size.
     */
    private int fontRevision = -1;

    /**
     * Builds every child once, and later opens only rebind text, actions and visibility. The root
     * is transparent and not clickable, while the panel is clickable, so taps inside the panel
     * stop there.
     */
    MobileItemCard(Context context, Typeface face, PcThinBoard skin,
                   PcThinBoard tooltipSkin, PcButtonSkin buttonSkin) {
        super(context);
        this.skin = skin;
        setBackgroundColor(Color.TRANSPARENT);
        setClickable(false);
        panel = new FrameLayout(context);
        panel.setClickable(true);
        // Zero size until layoutCard gives the panel real size and margins.
        addView(panel, new LayoutParams(0, 0));
        icons = new PcItemIcons(context.getAssets());
        icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        GradientDrawable iconFill = new GradientDrawable();
        iconFill.setColor(0xAA080B0C);
        iconFill.setStroke(1, 0xFF746347);
        icon.setBackground(iconFill);
        panel.addView(icon);
        name = new TextView(context);
        name.setTypeface(face);
        name.setTextColor(0xFFF2E7C1);
        name.setGravity(Gravity.CENTER_VERTICAL);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        panel.addView(name);
        count = new TextView(context);
        count.setTypeface(face);
        count.setTextColor(0xFFA79C87);
        count.setGravity(Gravity.CENTER_VERTICAL);
        panel.addView(count);
        divider = new View(context);
        divider.setBackgroundColor(0xFF63543C);
        panel.addView(divider);
        scroll = new ScrollView(context);
        scroll.setFillViewport(false);
        tooltip = new PcItemTooltipView(context, tooltipSkin, face);
        scroll.addView(tooltip);
        panel.addView(scroll);
        primary = button(face, buttonSkin);
        move = button(face, buttonSkin);
        split = button(face, buttonSkin);
        cancel = button(face, buttonSkin);
        more = button(face, buttonSkin);
        more.setVisibility(GONE);
        setVisibility(GONE);
    }

    boolean hitScreen(float x, float y) {
        if (getVisibility() != VISIBLE) return false;
        int[] screen = new int[2];
        panel.getLocationOnScreen(screen);
        // Left and top edges are inclusive, right and bottom exclusive.
        return x >= screen[0] && x < screen[0] + panel.getWidth()
                && y >= screen[1] && y < screen[1] + panel.getHeight();
    }

    /**
     * Returning false on an ACTION_DOWN outside the panel declines the whole gesture, so the
     * parent can hand it to other views. Gestures that begin inside the panel go through normally.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                && !hitScreen(event.getRawX(), event.getRawY())) {
            return false;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Padding, minimum sizes and the state animator are cleared so the exact params from
     * layoutCard decide the button size. Each button is added to the panel here.
     */
    private Button button(Typeface face, PcButtonSkin buttonSkin) {
        Button result = new Button(getContext());
        result.setFocusable(false);
        result.setTypeface(face);
        result.setTextColor(0xFFECE1C5);
        result.setAllCaps(false);
        result.setPadding(0, 0, 0, 0);
        result.setMinWidth(0);
        result.setMinimumWidth(0);
        result.setMinHeight(0);
        result.setMinimumHeight(0);
        result.setStateListAnimator(null);
        if (buttonSkin != null) buttonSkin.apply(getResources(), result);
        panel.addView(result);
        return result;
    }

    void open(PcAttachTooltipDocument source, int itemId, int itemCount,
              String primaryText, Runnable primaryAction,
              Runnable moveAction, Runnable splitAction, Runnable close,
              float x, float y, float sourceScale) {
        // Closing first makes a previous card's close callback fire before the new one is stored.
        close();
        headerHidden = false;
        document = source;
        anchorX = x;
        anchorY = y;
        scale = Math.max(1f, sourceScale);
        onClose = close;
        PcLocaleCatalog catalog = PcGameLocale.current();
        // The first document line supplies both the title text and its colour, with a localized
        // fallback when the document has no lines.
        name.setText(source.lines.isEmpty()
                ? catalog.text("MOBILE_ITEM") : source.lines.get(0).text);
        name.setTextColor(source.lines.isEmpty()
                ? 0xFFF2E7C1 : source.lines.get(0).color);
        Bitmap bitmap = icons.find(itemId);
        icon.setImageBitmap(bitmap);
        // A count of 1 or less shows an info label instead of "×n".
        count.setText(itemCount > 1
                ? "×" + itemCount : catalog.text("MOBILE_ITEM_INFO"));
        bind(primary, primaryText, primaryAction);
        bind(move, catalog.text("MOBILE_MOVE"), moveAction);
        bind(split, catalog.text("MOBILE_SPLIT"), splitAction);
        // The no-op action keeps Close visible, and its click only closes the card.
        bind(cancel, catalog.text("UI_CLOSE"), () -> {});
        more.setVisibility(GONE);
        setVisibility(VISIBLE);
        bringToFront();
        layoutDirty = true;
        requestLayout();
    }

    /**
     * Calls open with null actions, which hides primary, move and split, then binds up to four
     * labels and actions to primary, move, split and more in that order. A slot past the end of
     * either list gets an empty label and a null action, so it stays hidden. For example, two
     * labels and two actions show only primary and move.
     */
    void openMarket(PcAttachTooltipDocument source, int itemId, int itemCount,
                    List<String> actionLabels, List<Runnable> actions,
                    Runnable close, float x, float y, float sourceScale) {
        open(source, itemId, itemCount, "", null, null, null, close, x, y, sourceScale);
        Button[] targets = {primary, move, split, more};
        for (int index = 0; index < targets.length; index++) {
            bind(targets[index],
                    index < actionLabels.size() ? actionLabels.get(index) : "",
                    index < actions.size() ? actions.get(index) : null);
        }
        bind(cancel, PcGameLocale.current().text("UI_CLOSE"), () -> {});
        // Plain number without the "×", and empty for a single item.
        count.setText(itemCount > 1 ? String.valueOf(itemCount) : "");
        layoutDirty = true;
        requestLayout();
    }

    /**
     * A null action hides the button. A click is ignored while the card is hidden; otherwise the
     * card closes, which runs onClose, before the action runs.
     */
    private void bind(Button target, String label, Runnable action) {
        target.setText(label);
        target.setContentDescription(label);
        target.setVisibility(action != null ? VISIBLE : GONE);
        target.setOnClickListener(view -> {
            if (getVisibility() != VISIBLE) return;
            close();
            if (action != null) action.run();
        });
    }

    /**
     * Call after an open variant, because open hides the extra button again.
     */
    void extra(String label, Runnable action) {
        bind(more, label, action);
        layoutDirty = true;
        requestLayout();
    }

    void openStorage(PcAttachTooltipDocument source, int itemId, int itemCount,
                     Runnable takeAction, Runnable close, float x, float y,
                     float sourceScale) {
        open(source, itemId, itemCount,
                PcGameLocale.current().text("STORAGE_TAKE_ITEM"),
                takeAction, null, null, close, x, y, sourceScale);
        // Uses the compact layout with no header row.
        headerHidden = true;
        layoutDirty = true;
        requestLayout();
    }

    void openAlchemy(PcAttachTooltipDocument source, int itemId, int itemCount,
                     String actionLabel, Runnable action, Runnable close,
                     float x, float y, float sourceScale) {
        open(source, itemId, itemCount, actionLabel, action, null, null,
                close, x, y, sourceScale);
        headerHidden = true;
        layoutDirty = true;
        requestLayout();
    }

    void openNpcShop(PcAttachTooltipDocument source, int itemId, int itemCount,
                     Runnable buyAction, Runnable close, float x, float y,
                     float sourceScale) {
        open(source, itemId, itemCount,
                PcGameLocale.current().text("SHOP_BUY"), buyAction,
                null, null, close, x, y, sourceScale);
        // The header views are hidden here and again by layoutCard, which reads headerHidden.
        headerHidden = true;
        icon.setVisibility(GONE);
        name.setVisibility(GONE);
        count.setVisibility(GONE);
        divider.setVisibility(GONE);
        // Replaces the listener set by bind: buying runs the action without closing, so the card
        // stays open for repeated purchases.
        primary.setOnClickListener(view -> {
            if (getVisibility() == VISIBLE) buyAction.run();
        });
        cancel.setText(PcGameLocale.current().text("UI_CLOSE"));
        layoutDirty = true;
        requestLayout();
    }

    /**
     * Lays out the children inside measurement, before FrameLayout measures them, so the new
     * params apply in the same pass. Nothing happens while closed or when a size spec is zero.
     */
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        if (document != null && width > 0 && height > 0
                && (layoutDirty || layoutWidth != width
                || layoutHeight != height
                || fontRevision != PcTextSizePolicy.revision())) {
            layoutCard(width, height);
            layoutWidth = width;
            layoutHeight = height;
            layoutDirty = false;
            fontRevision = PcTextSizePolicy.revision();
        }
        super.onMeasure(widthSpec, heightSpec);
    }

    private void layoutCard(int screenWidth, int screenHeight) {
        // Caps scale so a 280 by 260 unit card fits the screen. For example, 1080 by 1920 with
        // scale 3 gives min(3, 3.86, 7.38) = 3.
        float density = Math.min(scale,
                Math.min(screenWidth / 280f, screenHeight / 260f));
        int gap = Math.round(9f * density);
        int smallGap = Math.round(5f * density);
        // The width is at least 214 units, or the scaled document width plus a gap on each side,
        // then capped at the screen width minus two gaps. At density 3, gap is 27 and the minimum
        // is 642.
        int cardWidth = Math.max(Math.round(214f * density),
                (int) Math.ceil(document.width * density) + gap * 2);
        cardWidth = Math.min(screenWidth - gap * 2, cardWidth);
        int header = headerHidden ? 0 : Math.round(54f * density);
        int buttonHeight = Math.round(29f * density);
        icon.setVisibility(headerHidden ? GONE : VISIBLE);
        name.setVisibility(headerHidden ? GONE : VISIBLE);
        count.setVisibility(headerHidden ? GONE : VISIBLE);
        divider.setVisibility(headerHidden ? GONE : VISIBLE);
        boolean showPrimary = primary.getVisibility() == VISIBLE;
        boolean showMove = move.getVisibility() == VISIBLE;
        boolean showSplit = split.getVisibility() == VISIBLE;
        boolean showMore = more.getVisibility() == VISIBLE;
        // Move and split share one row, and the trailing 1 is the Close row, which is always
        // present.
        int moveRows = showMove || showSplit ? 1 : 0;
        int actionRows = (showPrimary ? 1 : 0) + moveRows
                + (showMore ? 1 : 0) + 1;
        // Shrinks the tooltip below density when the width cap leaves less room than
        // document.width at density.
        float textScale = Math.min(density,
                (cardWidth - gap * 2f) / document.width);
        int tooltipHeight = Math.max(1, (int) Math.ceil(
                (headerHidden
                        ? document.height
                        : PcItemTooltipView.embeddedHeight(document)) * textScale));
        // The scroll viewport is no taller than the tooltip. It is also limited to 78% of the
        // screen minus the header, action rows and three gaps, but never below 50 units, so long
        // tooltips scroll instead of pushing the buttons off screen.
        int visibleScroll = Math.min(tooltipHeight,
                Math.max(Math.round(50f * density),
                        (int) (screenHeight * 0.78f) - header
                                - actionRows * (buttonHeight + smallGap)
                                - gap * 3));
        // The three gaps are above the content, between the scroll and the buttons, and below. The
        // last row's trailing smallGap is dropped.
        int contentHeight = header + visibleScroll
                + actionRows * (buttonHeight + smallGap) - smallGap + gap * 3;
        int[] screen = new int[2];
        getLocationOnScreen(screen);
        float localX = anchorX - screen[0];
        float localY = anchorY - screen[1];
        // Prefers the left of the anchor and flips to its right when that would start inside the
        // left gap, then clamps to the screen. For example, localX 100, width 642 and gap 27 give
        // -569, so left becomes 127.
        int left = (int) (localX - cardWidth - gap);
        if (left < gap) left = (int) (localX + gap);
        left = Math.max(gap, Math.min(
                screenWidth - cardWidth - gap, left));
        // Top starts at the anchor and is clamped so the bottom stays one gap above the screen
        // edge.
        int top = Math.max(gap, Math.min(
                screenHeight - contentHeight - gap, (int) localY));
        panel.setLayoutParams(at(cardWidth, contentHeight, left, top));
        if (skin != null) {
            // The skin is built in unscaled units, so sizes are divided back by density.
            panel.setBackground(skin.create(getResources(),
                    (int) Math.ceil(cardWidth / density),
                    (int) Math.ceil(contentHeight / density)));
        }
        int iconWidth = Math.round(36f * density);
        int iconHeight = Math.round(44f * density);
        icon.setLayoutParams(at(iconWidth, iconHeight, gap, gap));
        icon.setPadding(Math.round(3f * density), Math.round(3f * density),
                Math.round(3f * density), Math.round(3f * density));
        int textLeft = gap + iconWidth + Math.round(8f * density);
        PcTextSizes.set(name, 0, 12f * density, 6, density);
        name.setLayoutParams(at(cardWidth - textLeft - gap,
                Math.round(30f * density), textLeft, gap));
        PcTextSizes.set(count, 0, 10f * density, 6, density);
        count.setLayoutParams(at(cardWidth - textLeft - gap,
                Math.round((14 + Math.max(0, PcTextSizePolicy.step(6))) * density),
                textLeft, gap + Math.round(30f * density)));
        // The divider sits at y = header and is at least one pixel tall.
        divider.setLayoutParams(at(cardWidth - gap * 2,
                Math.max(1, Math.round(density / 2)), gap, header));
        scroll.setLayoutParams(at(cardWidth - gap * 2, visibleScroll,
                gap, gap + header));
        tooltip.setLayoutParams(new LayoutParams(
                cardWidth - gap * 2, tooltipHeight));
        tooltip.showEmbedded(document, textScale, headerHidden);
        // Starts new content at the top.
        scroll.scrollTo(0, 0);
        int actionTop = gap * 2 + header + visibleScroll;
        Button[] buttons = {primary, move, split, more, cancel};
        for (Button button : buttons) {
            PcTextSizes.set(button, 0, 11f * density, 0, density);
        }
        // Primary gets its own text colour after the shared text sizing.
        primary.setTextColor(0xFFFFE1A0);
        if (showPrimary) {
            primary.setLayoutParams(at(cardWidth - gap * 2,
                    buttonHeight, gap, actionTop));
            actionTop += buttonHeight + smallGap;
        }
        // Move and split split one row with smallGap between them; either one alone takes the full
        // width.
        int twoWide = (cardWidth - gap * 2 - smallGap) / 2;
        if (showMove) {
            move.setLayoutParams(at(showSplit ? twoWide : cardWidth - gap * 2,
                    buttonHeight, gap, actionTop));
        }
        if (showSplit) {
            split.setLayoutParams(at(showMove ? twoWide : cardWidth - gap * 2,
                    buttonHeight, gap + (showMove ? twoWide + smallGap : 0), actionTop));
        }
        if (showMove || showSplit) actionTop += buttonHeight + smallGap;
        if (showMore) {
            more.setLayoutParams(at(cardWidth - gap * 2,
                    buttonHeight, gap, actionTop));
            actionTop += buttonHeight + smallGap;
        }
        // Close always takes the last row.
        cancel.setLayoutParams(at(cardWidth - gap * 2,
                buttonHeight, gap, actionTop));
    }

    /**
     * The callback is read and cleared before it runs, so a nested close or reopen cannot run it
     * twice. Clearing document stops later layout passes.
     */
    void close() {
        Runnable callback = onClose;
        onClose = null;
        document = null;
        tooltip.hide();
        setVisibility(GONE);
        if (callback != null) callback.run();
    }

    /**
     * Children are placed absolutely through top-left margins inside a FrameLayout.
     */
    private static LayoutParams at(
            int width, int height, int left, int top) {
        LayoutParams result = new LayoutParams(width, height);
        result.leftMargin = left;
        result.topMargin = top;
        return result;
    }

    /**
     * Callback shape for reporting a picked item's cell and vnum with the touch position.
     */
    interface Selection {
        void selected(int cell, int vnum, float x, float y);
    }
}

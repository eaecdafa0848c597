/*
 * Keeps a capped history of chat lines and shows the newest ones that pass the type filter,
 * stacked upward from the bottom of the chat frame inside a gradient panel. Each line keeps its
 * own TextView, which is reused. Every state change (new line, filter, bounds, game visibility,
 * editing, clear) goes through refresh, which rebuilds the panel from scratch and then starts the
 * fade loop. The fade loop reschedules itself with postDelayed, sets each shown line's alpha and
 * the panel background, and calls refresh again once a line has faded out. While editing, lines
 * never fade and more rows fit.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.function.Consumer;

/** Fading chat feed drawn inside the chat frame bounds. */
final class PcChatInfoView extends FrameLayout
{
    /**
     * Extra pixels, before scaling, added to the largest text step to get the height of one row in
     * refresh.
     */
    private static final int LINE_STEP = 18;
    private static final int HISTORY_LINES = 300;
    private static final int VIEW_LINES = 5;
    private static final int EDIT_LINES = 12;

    /**
     * One stored chat line: its raw text, type and country for rebuilding decorations, plus the
     * TextView that refresh re-parents into the panel.
     */
    private static final class Entry
    {
        final TextView view;
        final int type;
        final String text;
        String country = "";
        /**
         * Uses uptime rather than wall-clock time, so fade ages do not jump when the device clock
         * is changed.
         */
        final long appendedAt = SystemClock.uptimeMillis();

        Entry(TextView view, int type, String text)
        {
            this.view = view;
            this.type = type;
            this.text = text;
        }
    }

    private final Typeface font;
    private final PcChatDecoration decoration;
    private final FrameLayout panel;
    /**
     * Oldest first; showChat appends at the end and trims from the front.
     */
    private final ArrayDeque<Entry> history = new ArrayDeque<>();
    /**
     * Bit mask tested against PcChatTypes.filterBit per entry in refresh.
     */
    private int enabledTypes = PcChatTypes.ALL;
    private Consumer<String> whisper;
    private int chatLeftPx;
    private int chatTopPx;
    /**
     * Default frame size, used by panelParams until setChatBounds supplies real bounds.
     */
    private int chatWidth = 600;
    private int chatHeight = 100;
    private float chatScale = 1.0f;
    /**
     * Starts at -1 so the first setChatBounds call re-sizes entries even when the bounds match the
     * defaults, unless revision() itself returns -1.
     */
    private int fontRevision = -1;
    private boolean gameVisible;
    private boolean editing;
    /**
     * Entries currently attached to the panel, newest first, since refresh walks the visible list
     * backwards. hitScreen and updateFade read only these.
     */
    private final ArrayList<Entry> displayed = new ArrayList<>();
    private final Runnable fadeTick = this::updateFade;

    /**
     * Neither this view nor the panel is clickable, so touches pass through to what lies below.
     * Link taps are detected separately by hitScreen. The panel stays GONE until refresh finds
     * something to show.
     */
    PcChatInfoView(Context context, Typeface font)
    {
        super(context);
        this.font = font;
        decoration = new PcChatDecoration(context);
        setClickable(false); setFocusable(false);
        panel = new FrameLayout(context);
        panel.setClickable(false);
        panel.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0, 0xCC000000}));
        panel.setVisibility(GONE);
        addView(panel, panelParams());
    }

    /**
     * Full opacity for the first 5 s, then 0.9 raised to the number of 60 Hz ticks past that. At
     * 6000 ms it is 0.9^60 ≈ 0.0018. It reaches the 0.1 cut-off used elsewhere about 0.9^21.85,
     * roughly 364 ms after the 5 s mark.
     */
    private static float readAlpha(long age)
    {
        if (age < 5000) return 1.0f;
        return (float) Math.pow(0.9, (age - 5000) * 60.0 / 1000.0);
    }

    void setWhisperListener(Consumer<String> whisper) { this.whisper = whisper; }
    /**
     * Rebuilds every entry's spanned text, for example after the whisper listener or country data
     * changes, then relays out.
     */
    void refreshDecorations()
    {
        for (Entry entry : history)
            entry.view.setText(decoration.decorate(PcChatTypes.displayText(entry.type, entry.text),
                    entry.country, PcTextSizePolicy.size(PcTextSizePolicy.chat(entry.type), 13) * chatScale,
                    entry.type, whisper));
        refresh();
    }
    /**
     * Reports whether a screen point lies on a ClickableSpan of a currently shown line. The
     * getLineLeft/getLineRight test rejects points in blank space beside a short line, which
     * getOffsetForHorizontal would otherwise snap to the nearest character.
     */
    boolean hitScreen(float x, float y)
    {
        if (!isShown()) return false;
        for (Entry entry : displayed)
        {
            TextView view = entry.view; Layout layout = view.getLayout();
            if (layout == null || !(view.getText() instanceof Spanned)) continue;
            int[] origin = new int[2]; view.getLocationOnScreen(origin);
            float localX = x - origin[0] - view.getTotalPaddingLeft();
            float localY = y - origin[1] - view.getTotalPaddingTop();
            if (localX < 0 || localY < 0 || localY >= layout.getHeight()) continue;
            int line = layout.getLineForVertical((int) localY);
            if (localX < layout.getLineLeft(line) || localX > layout.getLineRight(line)) continue;
            int offset = layout.getOffsetForHorizontal(line, localX);
            if (((Spanned)view.getText()).getSpans(offset, offset, ClickableSpan.class).length > 0) return true;
        }
        return false;
    }

    void showInfo(String text) { showChat(1, text); }

    void showChat(int type, String text) { showChat(type, text, ""); }

    void showChat(int type, String text, String country)
    {
        // Null or empty text is dropped without creating an entry.
        if (text == null || text.isEmpty()) return;
        TextView view = new TextView(getContext());
        view.setText(decoration.decorate(PcChatTypes.displayText(type, text), country,
                PcTextSizePolicy.size(PcTextSizePolicy.chat(type), 13) * chatScale, type, whisper));
        // LinkMovementMethod makes the decorated spans respond to taps on the TextView itself.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setTextColor(PcChatTypes.color(type, text));
        PcTextSizes.set(view, 0, 13 * chatScale, PcTextSizePolicy.chat(type), chatScale);
        view.setTypeface(font); view.setGravity(Gravity.CENTER_VERTICAL);
        view.setSingleLine(false); view.setLineSpacing(0, 1.12f);
        view.setIncludeFontPadding(false); view.setClickable(false);
        Entry entry = new Entry(view, type, text);
        entry.country = country;
        history.addLast(entry);
        while (history.size() > HISTORY_LINES) history.removeFirst();
        refresh();
    }

    /**
     * Returns a snapshot of the whole history, oldest first, including lines that are filtered out
     * or faded.
     */
    ArrayList<PcChatFeed.Line> history()
    {
        ArrayList<PcChatFeed.Line> lines = new ArrayList<>(history.size());
        for (Entry entry : history) lines.add(new PcChatFeed.Line(entry.type, entry.text, entry.country));
        return lines;
    }

    void setEnabledTypes(int mask)
    {
        // Masking with ALL discards bits that do not belong to any known type.
        enabledTypes = mask & PcChatTypes.ALL;
        refresh();
    }

    void setChatBounds(int leftPx, int topPx, int widthPx, int heightPx, float logicalScale)
    {
        // Returns early when nothing changed, including the text-size policy revision, to avoid
        // re-measuring up to 300 TextViews.
        if (chatLeftPx == leftPx && chatTopPx == topPx && chatWidth == widthPx
                && chatHeight == heightPx && chatScale == logicalScale
                && fontRevision == PcTextSizePolicy.revision()) return;
        fontRevision = PcTextSizePolicy.revision();
        chatLeftPx = leftPx; chatTopPx = topPx;
        chatWidth = widthPx; chatHeight = heightPx; chatScale = logicalScale;
        for (Entry entry : history)
        {
            PcTextSizes.set(entry.view, 0, 13 * chatScale,
                    PcTextSizePolicy.chat(entry.type), chatScale);
            entry.view.setText(decoration.decorate(PcChatTypes.displayText(entry.type, entry.text),
                    entry.country, PcTextSizePolicy.size(PcTextSizePolicy.chat(entry.type), 13) * chatScale,
                    entry.type, whisper));
        }
        refresh();
    }

    void setGameVisible(boolean visible)
    {
        if (gameVisible == visible) return;
        gameVisible = visible;
        setVisibility(visible ? VISIBLE : GONE);
        refresh();
    }

    void clear()
    {
        // A no-op only when there is nothing to remove and editing is already off. Otherwise it
        // also leaves editing mode.
        if (history.isEmpty() && !editing) return;
        history.clear(); editing = false; refresh();
    }

    void setEditing(boolean editing)
    {
        if (this.editing == editing) return;
        this.editing = editing;
        refresh();
    }

    private FrameLayout.LayoutParams panelParams()
    {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                chatWidth, chatHeight, Gravity.TOP | Gravity.START);
        params.leftMargin = chatLeftPx; params.topMargin = chatTopPx;
        return params;
    }

    private void refresh()
    {
        // Cancels any pending fade tick, because the fade loop is restarted at the end when
        // needed.
        removeCallbacks(fadeTick);
        // Every TextView is detached first because a view can have only one parent and is re-added
        // below.
        panel.removeAllViews(); displayed.clear();
        ArrayList<Entry> visible = new ArrayList<>();
        long now = SystemClock.uptimeMillis();
        for (Entry entry : history)
            if ((enabledTypes & PcChatTypes.filterBit(entry.type)) != 0
                    && (editing || readAlpha(now - entry.appendedAt) > 0.1f))
                visible.add(entry);
        // The row height comes from the largest of the text steps 2, 3 and 9, so mixed sizes share
        // one grid.
        int textLimit = Math.max(PcTextSizePolicy.step(2), PcTextSizePolicy.step(3));
        textLimit = Math.max(textLimit, PcTextSizePolicy.step(9));
        int lineStep = Math.max(1, Math.round((Math.max(0, textLimit) + LINE_STEP) * chatScale));
        int padding = Math.round(5 * chatScale);
        int viewLines = editing ? EDIT_LINES : VIEW_LINES;
        // Example: textLimit 13 at scale 1 gives lineStep (13+18)=31 and padding 5. A 100 px frame
        // then holds (100-10)/31 = 2 rows, and min(5, 2) = 2 outside editing.
        int capacity = Math.min(viewLines, Math.max(0, chatHeight - padding * 2) / lineStep);
        // Keeps only the newest capacity entries.
        if (visible.size() > capacity) visible.subList(0, visible.size() - capacity).clear();
        // The trimming above still runs when the game is hidden, but nothing is attached and the
        // panel stays GONE.
        if (!gameVisible || visible.isEmpty()) { panel.setVisibility(GONE); return; }
        // Editing uses a flat dim background over the whole frame, while reading uses a gradient
        // that darkens toward the bottom.
        panel.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                editing ? new int[]{0x80000000, 0x80000000} : new int[]{0, 0xCC000000}));
        // Lay out the newest entries upward from the bottom of the frame.
        int bottom = chatHeight - padding;
        int width = Math.max(1, chatWidth - padding * 2);
        for (int i = visible.size() - 1; i >= 0; --i)
        {
            // The space left above the current bottom edge, minus top padding. The loop stops once
            // less than one row remains.
            int available = bottom - padding;
            if (available < lineStep) break;
            Entry entry = visible.get(i);
            TextView view = entry.view;
            view.setAlpha(editing ? 1.0f : readAlpha(now - entry.appendedAt));
            // Caps wrapped lines so one long message cannot overflow the remaining height.
            view.setMaxLines(Math.max(1, available / lineStep));
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST));
            // Each entry takes at least one row, even if it measures shorter.
            int fragmentHeight = Math.max(lineStep, view.getMeasuredHeight());
            bottom -= fragmentHeight;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, fragmentHeight);
            params.leftMargin = padding; params.topMargin = bottom;
            panel.addView(view, params); displayed.add(entry);
        }
        // When reading, the empty space above the topmost line is cut off. The panel is shifted
        // down and shortened by that amount, and each child's margin is moved up by the same
        // amount, so the lines keep their screen positions while the gradient covers only the used
        // rows.
        int translation = editing ? 0 : Math.max(0, bottom - padding);
        FrameLayout.LayoutParams panelLayout = panelParams();
        panelLayout.topMargin += translation; panelLayout.height -= translation;
        panel.setLayoutParams(panelLayout);
        for (Entry entry : displayed)
        {
            FrameLayout.LayoutParams childLayout = (FrameLayout.LayoutParams) entry.view.getLayoutParams();
            childLayout.topMargin -= translation;
            entry.view.setLayoutParams(childLayout);
        }
        panel.setVisibility(displayed.isEmpty() ? GONE : VISIBLE);
        // Starts the fade loop; in editing mode lines stay opaque and no tick is scheduled.
        if (!editing) updateFade();
    }

    /**
     * One fade tick: sets each displayed line's alpha and matches the panel background alpha to
     * the most opaque line.
     */
    private void updateFade()
    {
        removeCallbacks(fadeTick);
        if (editing || !gameVisible || displayed.isEmpty()) return;
        long now = SystemClock.uptimeMillis();
        float strongest = 0f; long nextDelay = Long.MAX_VALUE;
        for (Entry entry : displayed)
        {
            long age = now - entry.appendedAt;
            float alpha = readAlpha(age);
            // Once any shown line drops to 0.1 a full refresh rebuilds the panel. That refresh
            // filters the line out, so calling back into updateFade does not repeat for it.
            if (alpha <= 0.1f) { refresh(); return; }
            entry.view.setAlpha(alpha); strongest = Math.max(strongest, alpha);
            // A line younger than 5 s needs no update until its fade starts. A fading line is
            // refreshed every 16 ms, about one 60 Hz frame.
            nextDelay = Math.min(nextDelay, age < 5000 ? 5000 - age : 16);
        }
        if (panel.getBackground() != null) panel.getBackground().setAlpha(Math.round(strongest * 255));
        postDelayed(fadeTick, Math.max(16, nextDelay));
    }

    /**
     * Drops a pending fade tick so no callback runs while the view is detached.
     */
    @Override protected void onDetachedFromWindow() { removeCallbacks(fadeTick); super.onDetachedFromWindow(); }
}

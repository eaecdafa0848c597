/*
 * Shows a details panel for one target, built from a 44-element array returned by nativeDetails,
 * beside a draggable drop panel that lays the target's possible drops out on paged 5 by 8 grids.
 * toggle opens the window for a vid once the array matches it and, when the drop feature is on, a
 * drop request succeeds. update then re-reads the details and rebuilds the view tree when the
 * array or the locale revision changes. It also accepts a new drop list revision into DropView,
 * repositions both panels and rotates the spirit stone cell. rebuild recreates every child of
 * details from data and the flags zeros, colors and attributePage, and records detailHeight, which
 * position uses to scale and place both panels. Tooltips are shown and dismissed through the Host
 * callbacks.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Hedef bilgi penceresi: özellik listesi ile taşınabilir, ayrı bir eşya
 * düşürme paneli gösterir.
 */
final class PcTargetInfoView extends FrameLayout {
    /**
     * Asset folder for every image loaded through image(); DropView loads its inventory and
     * taskbar art by full paths instead.
     */
    private static final String ROOT = "pc/ui/target-info/";
    /**
     * Indexed by bit position in the race mask stat(3): bit 0 is ANIMAL, bit 3 HUMAN. The two
     * empty entries at bits 9 and 10 are skipped by rebuild, so those bits never produce a label.
     */
    private static final String[] RACES = {
            "ANIMAL", "UNDEAD", "DEVIL", "HUMAN", "ORC", "MILGYO", "INSECT",
            "DESERT", "TREE", "", "", "ATT_CZ", "AWEAKEN", "SUNGMAHEE", "OUTPOST"};
    /**
     * Percentage applied to the reward values in rebuild, indexed by data[2] + 15 - data[4]
     * clamped to 0..30; index 15 gives 100, so equal data[2] and data[4] show the raw stat.
     */
    private static final int[] EXP = {
            1, 5, 10, 20, 30, 50, 70, 80, 85, 90, 92, 94, 96, 98, 100, 100,
            105, 110, 115, 120, 125, 130, 135, 140, 145, 150, 155, 160, 165,
            170, 180};
    /**
     * Key suffixes for the four attribute pages, parallel element by element to OFFSETS:
     * ATTR[g][i] labels the stat at OFFSETS[g][i].
     */
    private static final String[][] ATTR = {
            {"FIST", "SWORD", "TWOHAND", "DAGGER", "BOW", "BELL", "FAN", "CLAW"},
            {"FIRE", "EARTH", "WIND", "ICE", "ELECT", "MAGIC", "DARK"},
            {"POISON", "BLEEDING"},
            {"SLOW", "STUN", "POISON", "CRITICAL", "PENETRATE"}};
    /**
     * stat offsets, not raw data indices, for each ATTR entry; a group is offered as a page only
     * when at least one of its offsets holds a nonzero value.
     */
    private static final int[][] OFFSETS = {
            {9, 10, 11, 12, 15, 13, 14, 16}, {17, 37, 20, 36, 18, 19, 35},
            {21, 22}, {24, 26, 25, 27, 28}};
    /**
     * Heading key suffixes per attribute group, prefixed with TARGET_INFO_ in rebuild.
     */
    private static final String[] TITLES = {
            "RESIST_WEAPON_TITLE", "RESIST_ELEMENT_TITLE", "RESIST_TITLE",
            "ENCHANT_TITLE"};
    /**
     * Frame builder for the drop panel background, sized 200 by 355 in DropView.
     */
    private final PcThinBoard board;
    /**
     * Frame builder for the details background, recreated on each rebuild at 280 by the built
     * height.
     */
    private final PcThinBoard thin;
    private final Typeface font;
    /**
     * Image cache keyed by asset name; failed loads are stored as null, so they are not retried.
     */
    private final Map<String, Bitmap> art = new HashMap<>();
    /**
     * Container for all detail rows; rebuild clears and refills it, and position scales it from
     * its top-left corner.
     */
    private final FrameLayout details;
    private final DropView drop;
    private final Host host;
    /**
     * Target currently shown; compared against data[0] and drops[0] to reject arrays that belong
     * to another target.
     */
    private int vid;
    /**
     * PcGameLocale revision the current rows were built with; -1 until the first rebuild.
     */
    private int locale = -1;
    /**
     * Last accepted 44-element details array; null while the window is closed.
     */
    private long[] data;
    /**
     * Flags toggled by the two checkboxes: colors tints nonzero attribute values, zeros also lists
     * attributes whose value is 0.
     */
    private boolean colors = true;
    private boolean zeros;
    /**
     * Index into the list of nonempty attribute groups; the arrow buttons can push it negative or
     * past the end, and floorMod wraps it on the next rebuild.
     */
    private int attributePage;
    private float scale = 1;
    /**
     * Drop panel position in this view's coordinates, set by dragging its title bar; -1 means use
     * the default spot below the details.
     */
    private float dropX = -1;
    private float dropY = -1;
    /**
     * Reward button from the latest rebuild; refreshReward restyles it when drop data arrives.
     */
    private Button reward;

    PcTargetInfoView(Context context, Typeface font, PcThinBoard thin,
                     PcThinBoard board, Host host) {
        // Both panels start hidden; details is made clickable so touches on its empty areas are
        // consumed by it rather than reaching the views behind.
        super(context);
        this.font = font;
        this.thin = thin;
        this.board = board;
        this.host = host;
        details = new FrameLayout(context);
        details.setClickable(true);
        addView(details);
        drop = new DropView(context);
        addView(drop);
        setVisibility(GONE);
        drop.setVisibility(GONE);
    }

    /** Aynı hedef için tekrar çağrılırsa pencereyi kapatır; aksi halde yeni hedefi açar. */
    void toggle(int vid) {
        // A second toggle on the target already on screen acts as a close.
        if (isShown() && this.vid == vid) {
            close();
            return;
        }
        long[] fresh = nativeDetails();
        // The array must be exactly 44 long and start with this vid, read as unsigned so negative
        // int ids still match; otherwise the call does nothing and an open window stays as it was.
        if (fresh == null || fresh.length != 44 ||
                fresh[0] != Integer.toUnsignedLong(vid)) {
            return;
        }
        // With the drop feature on, a failed drop request aborts opening; with it off, no request
        // is sent.
        if (showDrops() && !nativeRequest(vid)) {
            return;
        }
        this.vid = vid;
        data = fresh;
        // Reset so the first drop list for the new target is accepted whatever its revision
        // number.
        lastDropRevision = -1;
        attributePage = 0;
        // Drop contents, drag position and attribute page belong to the previous target and are
        // cleared before the rebuild.
        drop.clear();
        drop.setVisibility(GONE);
        dropY = -1;
        dropX = -1;
        setVisibility(VISIBLE);
        details.setVisibility(VISIBLE);
        rebuild();
        bringToFront();
    }

    /**
     * Dismisses any Host tooltip first, then hides both panels and forgets the target, so update
     * returns early until the next toggle.
     */
    void close() {
        host.dismiss();
        setVisibility(GONE);
        drop.setVisibility(GONE);
        vid = 0;
        data = null;
        drop.clear();
    }

    /**
     * Handles a back press in two steps: an open drop panel is hidden first, and a second press
     * closes the window. Returns false only when nothing is shown, leaving the press to the
     * caller.
     */
    boolean back() {
        if (!isShown()) return false;
        if (drop.isShown()) {
            drop.setVisibility(GONE);
            host.dismiss();
        } else {
            close();
        }
        return true;
    }

    /**
     * Refreshes an open window. When pollDrops is false, fresh stays null and the call closes the
     * window; details that no longer match vid close it too.
     */
    void update(boolean pollDrops) {
        if (getVisibility() != VISIBLE) return;
        long[] fresh = pollDrops ? nativeDetails() : null;
        if (fresh == null || fresh.length != 44 ||
                fresh[0] != Integer.toUnsignedLong(vid)) {
            close();
            return;
        }
        // Rebuilding recreates all child views, so it runs only when the array changed or the game
        // locale revision moved.
        if (!Arrays.equals(fresh, data) || locale != PcGameLocale.revision()) {
            data = fresh;
            rebuild();
        }
        int[] drops = nativeDrops();
        // A drop list is taken only if it names this vid and the id in data[1] and carries a
        // revision not yet seen; revision 7 arriving twice populates once.
        if (drops != null && drops.length >= 5 && drops[0] == vid &&
            drops[1] == (int) data[1] && drops[2] != lastDropRevision) {
            lastDropRevision = drops[2];
            drop.populate(drops);
            refreshReward();
        }
        // position runs on every update because detailHeight or the drop panel's visibility may
        // have changed.
        position();
        drop.animateStone();
    }

    /**
     * True when a screen point lands on the visible details or drop panel.
     */
    boolean hitScreen(float x, float y) {
        return isShown() && (inside(details, x, y) || inside(drop, x, y));
    }

    /**
     * Tests against the on-screen rectangle scaled by the view's scale; because both panels pivot
     * at 0,0, the top-left from getLocationOnScreen stays the anchor. A hidden view never counts.
     */
    private boolean inside(View view, float x, float y) {
        if (!view.isShown()) return false;
        int[] o = new int[2];
        view.getLocationOnScreen(o);
        return x >= o[0] && y >= o[1] && x < o[0] + view.getWidth() * view
                .getScaleX() && y < o[1] + view.getHeight() * view.getScaleY();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        position();
    }

    private void position() {
        // Returns before layout, since zero sizes would give a zero or negative scale.
        if (getWidth() == 0 || getHeight() == 0) return;
        // Scale is the smallest of the HUD scale, the width fit of the 280-wide panel with 8 px
        // margins, and the height fit of detailHeight + 48 into height - 60; width 1080, height
        // 720 and detailHeight 300 give min(hud, 3.80, 1.90).
        scale = Math.min(MobileHudLayout.scale(getWidth(), getHeight()),
                Math.min((getWidth() - 16f) / 280f,
                        (getHeight() - 60f) / (detailHeight + 48)));
        // Pivot 0,0 makes setX and setY address the scaled panel's top-left corner, which the
        // centering below relies on.
        details.setPivotX(0);
        details.setPivotY(0);
        details.setScaleX(scale);
        details.setScaleY(scale);
        details.setX((getWidth() - 280f * scale) / 2);
        details.setY(42f * scale);

        drop.setPivotX(0);
        drop.setPivotY(0);
        drop.setScaleX(scale);
        drop.setScaleY(scale);
        // By default the drop panel is centered just below the scaled details, but raised if that
        // would push the 355-high panel past the bottom.
        float x = dropX < 0 ? (getWidth() - 200f * scale) / 2 : dropX;
        float y = dropY < 0 ? Math.min((detailHeight + 44) * scale, getHeight()
                - 355f * scale) : dropY;
        // Clamped so a dragged or default panel stays inside this view; a panel wider or taller
        // than the view is pinned to 0.
        drop.setX(Math.max(0, Math.min(x, getWidth() - 200f * scale)));
        drop.setY(Math.max(0, Math.min(y, getHeight() - 355f * scale)));
    }

    /**
     * Stats start at data[5], so stat(0) is data[5] and the highest offset used, 37, is data[42].
     */
    private long stat(int offset) { return data[offset + 5]; }

    private String translate(String key) {
        return PcGameLocale.current().text(key);
    }

    /**
     * The translated text is a format pattern; if it does not fit the arguments, the unformatted
     * text is shown instead of failing.
     */
    private String format(String key, Object... args) {
        String text = translate(key);
        try { return String.format(Locale.ROOT, text, args); }
        catch (IllegalFormatException ignored) { return text; }
    }

    /**
     * Groups thousands with dots: 1234567 becomes 1.234.567.
     */
    private String number(long value) {
        return String.format(Locale.US, "%,d", value).replace(',', '.');
    }

    /**
     * Loads a UI image once per name; names ending in .sub are cut out of their atlas, others load
     * directly from ROOT.
     */
    private Bitmap image(String name) {
        if (art.containsKey(name)) return art.get(name);
        Bitmap bitmap = null;
        if (name.endsWith(".sub")) {
            PcUiSubImage sub = PcUiSubImage.load(getContext().getAssets(),
                    ROOT + name);
            Bitmap atlas = sub == null ? null : PcUiTextures.loadAtlas(
                    getContext().getAssets(), ROOT, sub.atlasName);
            if (atlas != null) bitmap = Bitmap.createBitmap(atlas, sub.source.left,
                    sub.source.top, sub.source.width(), sub.source.height());
            // createBitmap may return the atlas itself when the region covers all of it, so the
            // atlas is recycled only when a separate copy was made.
            if (atlas != null && bitmap != atlas) atlas.recycle();
        } else {
            bitmap = PcUiTextures.load(getContext().getAssets(), ROOT + name);
        }
        art.put(name, bitmap);
        return bitmap;
    }

    /**
     * Adds a child at a fixed position in unscaled panel units; the parent's scale turns them into
     * pixels.
     */
    private void place(FrameLayout parent, View view, int width, int height,
                       int x, int y) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,
                height);
        params.leftMargin = x;
        params.topMargin = y;
        parent.addView(view, params);
    }

    private int line(String text, int y) { return line(text, y, 0xffffffff); }

    /**
     * Adds a centered 260-wide text row at y and returns the y for the next row. Height grows by
     * 14 per started 250 px of measured text, at least 17: text 300 px wide takes two steps and
     * gets 28.
     */
    private int line(String text, int y, int color) {
        TextView view = new TextView(getContext());
        view.setTypeface(font);
        PcTextSizes.set(view, 0, 10f, 0);
        view.setTextColor(color);
        view.setShadowLayer(1, 1, 1, 0xff000000);
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false);
        view.setText(text);
        float width = view.getPaint().measureText(text);
        int height = Math.max(17, 14 * (int) Math.ceil(width / 250f));
        place(details, view, 260, height, 10, y);
        return y + height;
    }

    /**
     * Builds a borderless image button inside details; padding, minimum sizes, elevation and the
     * press animation are cleared so it keeps exactly the given size. Without a skin it stays a
     * plain Button.
     */
    private Button artButton(String normal, String pressed, String selected,
                             int width, int height, int x, int y,
                             Runnable action) {
        Button button = new Button(getContext());
        button.setPadding(0, 0, 0, 0);
        button.setMinimumWidth(0);
        button.setMinimumHeight(0);
        button.setMinWidth(0);
        button.setMinHeight(0);
        button.setStateListAnimator(null);
        button.setElevation(0);
        PcButtonSkin skin = PcButtonSkin.load(getContext().getAssets(), ROOT,
                normal, pressed, selected);
        if (skin != null) skin.apply(getResources(), button);
        button.setOnClickListener(v -> action.run());
        place(details, button, width, height, x, y);
        return button;
    }

    /**
     * Draws a faint 1 px rule 2 below y and returns y + 8 for the next row.
     */
    private int separator(int y) {
        View line = new View(getContext());
        line.setBackgroundColor(0x66C7C7C7);
        place(details, line, 230, 1, 25, y + 2);
        return y + 8;
    }

    /**
     * Places a 14 by 14 help mark at the left of the row at y without advancing y; tapping it
     * shows title and text as a notice. The ? text stays only when the mark image fails to load.
     */
    private void help(String title, String text, int y) {
        TextView symbol = new TextView(getContext());
        symbol.setText("?");
        PcTextSizes.set(symbol, 0, 11f, 0);
        symbol.setTextColor(0xffffffff);
        symbol.setGravity(Gravity.CENTER);
        Bitmap icon = image("q_mark_01.tga");
        if (icon != null) {
            symbol.setText("");
            symbol.setBackground(new BitmapDrawable(getResources(), icon));
        }
        symbol.setContentDescription(title + ": " + text);
        symbol.setOnClickListener(v -> PcGameNotice.show(getContext(),
                title + "\n" + text));
        place(details, symbol, 14, 14, 25, y);
    }

    /**
     * Recreates every child of details from data, so it is safe to call after any flag change; y
     * runs down from 10, and its final value becomes detailHeight.
     */
    private void rebuild() {
        if (data == null) return;
        locale = PcGameLocale.revision();
        details.removeAllViews();
        List<String> races = new ArrayList<>();
        // Each set bit of stat(3) adds its race label; mask 9 (bits 0 and 3) gives ANIMAL then
        // HUMAN, joined with commas.
        for (int bit = 0; bit < RACES.length; bit++) {
            if (!RACES[bit].isEmpty() && ((1L << bit) & stat(3)) != 0) {
                races.add(translate("TARGET_INFO_RACE_" + RACES[bit]));
            }
        }
        // With no known bit set, data[3] equal to 2 picks the METIN label and any other value
        // UNKNOWN.
        String race = races.isEmpty()
                ? translate(data[3] == 2 ? "TARGET_INFO_RACE_METIN"
                : "TARGET_INFO_RACE_UNKNOWN")
                : String.join(", ", races);
        int y = line(format("TARGET_INFO_RACE", race), 10);
        y = line(format("TARGET_INFO_MAX_HP", number(stat(0))), y);
        // Regen amount is stat(2) percent of max HP, at least 1: 5000 HP at 3 gives 150, and 50 HP
        // at 1 gives 1.
        long regen = Math.max(1L, stat(0) * stat(2) / 100L);
        y = line(format("TARGET_INFO_HP_REGEN", stat(1), stat(2),
                number(regen)), y);
        // Shown only when the last array element is nonzero; this label is not translated.
        if (data[43] != 0) y = line("Hit Range: " + stat(8), y + 5);

        // The element and attribute sections are skipped entirely when data[3] is 2.
        if (data[3] != 2) {
            String[] elements = {"ELECT", "FIRE", "ICE", "WIND", "EARTH",
                    "DARK"};
            int count = 0;
            // Element values live at stat(29) to stat(34), in the order of elements.
            for (int i = 0; i < 6; i++) if (stat(29 + i) != 0) count++;
            if (count > 0) {
                y = separator(y);
                help(translate("TARGET_INFO_ELEMENT_TOOLTIP_TITLE"),
                        translate("TARGET_INFO_ELEMENT_TOOLTIP_LIST1") + " " +
                                translate("TARGET_INFO_ELEMENT_TOOLTIP_LIST2"),
                        y);
                y = line(translate("TARGET_INFO_ELEMENT_TITLE"), y,
                        0xfffff2cc);
                // Icons are 22 wide on a 25 step, centered in 280: three icons start at x 102.
                int x = (280 - count * 25) / 2;
                for (int i = 0; i < elements.length; i++) {
                    if (stat(29 + i) == 0) continue;
                    ImageView icon = new ImageView(getContext());
                    icon.setImageBitmap(image(elements[i].toLowerCase(
                            Locale.ROOT) + ".sub"));
                    String text = format("TARGET_INFO_ELEMENT_" + elements[i],
                            stat(29 + i));
                    icon.setContentDescription(text);
                    icon.setOnClickListener(v -> PcGameNotice.show(getContext(), text));
                    place(details, icon, 22, 22, x, y);
                    x += 25;
                }
                y += 28;
            }

            // Only groups with a nonzero entry are collected, so the arrows never page onto an
            // empty group.
            List<Integer> groups = new ArrayList<>();
            for (int group = 0; group < OFFSETS.length; group++) {
                for (int offset : OFFSETS[group]) {
                    if (stat(offset) != 0) {
                        groups.add(group);
                        break;
                    }
                }
            }
            if (!groups.isEmpty()) {
                // floorMod wraps both ways: with three groups, page -1 becomes 2 and page 3
                // becomes 0.
                attributePage = Math.floorMod(attributePage, groups.size());
                int group = groups.get(attributePage);
                y = separator(y);
                // The arrows only change attributePage and rebuild; they sit on the heading row
                // without advancing y.
                artButton("prev_btn_01.sub", "prev_btn_02.sub",
                        "prev_btn_01.sub", 20, 18, 25, y,
                        () -> {
                            attributePage--;
                            rebuild();
                        });
                artButton("next_btn_01.sub", "next_btn_02.sub",
                        "next_btn_01.sub", 20, 18, 235, y,
                        () -> {
                            attributePage++;
                            rebuild();
                        });
                y = line(translate("TARGET_INFO_" + TITLES[group]), y,
                        0xfffff2cc);
                for (int i = 0; i < OFFSETS[group].length; i++) {
                    long value = stat(OFFSETS[group][i]);
                    // Zero values are listed only when the zeros box is ticked.
                    if (value != 0 || zeros) {
                        String key = "TARGET_INFO_"
                                + (group == 3 ? "ENCHANT_" : "RESIST_")
                                + ATTR[group][i];
                        // With colors on, positive values are red and negative ones green; zeros,
                        // and everything when colors is off, are white.
                        y = line(format(key, value), y, !colors || value == 0
                                ? 0xffffffff : value > 0 ? 0xffff6f61
                                : 0xff98fb98);
                    }
                }
                // The two checkboxes appear only below an attribute group.
                y = check("TARGET_INFO_CHECKBOX_SHOW_ATTR_NULL_VALUE", zeros,
                        y, checked -> {
                            zeros = checked;
                            rebuild();
                        });
                y = check("TARGET_INFO_CHECKBOX_SHOW_ATTR_COLOR", colors, y,
                        checked -> {
                            colors = checked;
                            rebuild();
                        });
            }
        }

        // The reward section is always built, including when data[3] is 2.
        y = separator(y);
        help(translate("TARGET_INFO_REWARD_TOOLTIP_TITLE"),
                translate("TARGET_INFO_REWARD_TOOLTIP_LIST1") + " " +
                        translate("TARGET_INFO_REWARD_TOOLTIP_LIST2") + " " +
                        translate("TARGET_INFO_REWARD_TOOLTIP_LIST3"), y);
        // Equal data[2] and data[4] give EXP[15] = 100, a difference of +10 gives EXP[25] = 150,
        // and -15 or lower gives EXP[0] = 1.
        int exp = EXP[(int) Math.max(0, Math.min(EXP.length - 1,
                data[2] + 15 - data[4]))];
        // Shown experience is stat(4) scaled by that percent: 2000 at 150 gives 3000. The second
        // line appears only when stat(5) is positive.
        y = line(format("TARGET_INFO_EXP", number(stat(4) * exp / 100L)), y);
        if (stat(5) > 0) {
            y = line(format("TARGET_INFO_SUNGMA_EXP",
                    number(stat(5) * exp / 100L)), y);
        }
        y = line(format("TARGET_INFO_GOLD_MIN_MAX", number(stat(6)),
                number(stat(7))), y);

        // Starts with the off skin; refreshReward at the end of rebuild swaps in the right one.
        reward = artButton("reward_off_btn_default.sub",
                "reward_off_btn_default.sub", "reward_off_btn_default.sub", 90,
                22, 95, y + 2,
                () -> {
                    // Nothing opens while no item or stone is known; otherwise the tap flips the
                    // drop panel, closes any tooltip and raises the panel above details.
                    if (!drop.hasItems()) return;
                    drop.setVisibility(drop.isShown() ? GONE : VISIBLE);
                    host.dismiss();
                    drop.bringToFront();
                    position();
                });
        y += 36;
        // Stored for position, which scales and places both panels from it; the background is
        // redrawn at the new height.
        detailHeight = y;
        details.setLayoutParams(new FrameLayout.LayoutParams(280, y));
        details.setBackground(thin.create(getResources(), 280, y));
        refreshReward();
        position();
        drop.invalidate();
    }

    /**
     * Adds a 250 by 24 custom-drawn checkbox row and returns y + 24; box, tick and label are
     * painted in onDraw with the same font as the text rows.
     */
    private int check(String key, boolean checked, int y,
                      Consumer<Boolean> change) {
        View view = new View(getContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG |
                        Paint.ANTI_ALIAS_FLAG);
                paint.setTypeface(font);
                PcTextSizes.paint(paint, 10f, 0);
                paint.setColor(0xfffffff1);
                Bitmap box = image("quest_checkbox.tga");
                Bitmap tick = image("quest_checked.tga");
                if (box != null) canvas.drawBitmap(box, 0, 6, paint);
                if (checked && tick != null) canvas.drawBitmap(tick, 0, 2,
                        paint);
                canvas.drawText(translate(key), 17, 15, paint);
            }
        };
        view.setContentDescription(translate(key));
        view.setSelected(checked);
        // Passes the inverse of the state this row was built with; this works because every change
        // rebuilds the row with the new state.
        view.setOnClickListener(v -> change.accept(!checked));
        place(details, view, 250, 24, 15, y);
        return y + 24;
    }

    /**
     * Revision of the last accepted drop list; -1 means none for the current target, which keeps
     * the reward button off.
     */
    private int lastDropRevision = -1;
    /**
     * Height of the built details in panel units; position uses the initial 160 only before the
     * first rebuild.
     */
    private int detailHeight = 160;

    /**
     * Drops are shown when bit 1 << 17 of the first server feature word is set, or when no feature
     * array is available.
     */
    private boolean showDrops() {
        int[] features = MainActivity.nativeGetServerFeatureState();
        return features == null || features.length == 0 ||
                PcServerFeatures.enabled(features[0], 1 << 17);
    }

    /**
     * Restyles the reward button; with the feature off, both the button and the drop panel are
     * hidden. The button counts as available only once a drop list was accepted and it holds an
     * item or stone, and then it gets the on skins with over and down states.
     */
    private void refreshReward() {
        if (reward == null) return;
        boolean enabled = showDrops();
        reward.setVisibility(enabled ? VISIBLE : GONE);
        if (!enabled) {
            drop.setVisibility(GONE);
            return;
        }
        boolean available = lastDropRevision >= 0 && drop.hasItems();
        String prefix = available ? "reward_on_btn_" : "reward_off_btn_";
        PcButtonSkin skin = PcButtonSkin.load(getContext().getAssets(), ROOT,
                prefix + "default.sub",
                prefix + (available ? "over" : "default") + ".sub",
                prefix + (available ? "down" : "default") + ".sub");
        if (skin != null) skin.apply(getResources(), reward);
        reward.setEnabled(available);
        reward.setContentDescription(translate(available
                ? "TARGET_INFO_ITEM_DROP" : "TARGET_INFO_NO_ITEM_DROP"));
    }

    /**
     * Details array read by toggle and update; only 44-element arrays whose data[0] equals the vid
     * are used.
     */
    private static native long[] nativeDetails();

    /**
     * Drop list read by update: vid, the id compared with data[1], revision, stone flag, one value
     * not read here, then item and count pairs.
     */
    private static native int[] nativeDrops();

    /**
     * Asks for the drop list of vid; false aborts toggle.
     */
    private static native boolean nativeRequest(int vid);

    /**
     * Owner callbacks: dismiss hides any item tooltip, height gives an item's height in cells
     * (only 1 to 3 are placed), inspect shows an item at a screen point.
     */
    interface Host { void dismiss(); int height(int id);
        void inspect(int id, float x, float y); }

    /**
     * Draggable 200 by 355 drop panel drawn entirely in onDraw. Items are packed into pages of 5
     * columns by 8 rows of 32 px cells starting at (20, 42), and spirit stones share one cell that
     * cycles through them.
     */
    private final class DropView extends View {
        final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG |
                Paint.ANTI_ALIAS_FLAG);
        final Bitmap slot;
        final Bitmap close;
        final Bitmap titleLeft;
        final Bitmap titleMiddle;
        final Bitmap titleRight;
        final Drawable background;
        final PcItemIcons icons;
        /**
         * Each entry is {page, top cell, item id, count, height in cells}; a tall item covers its
         * top cell and the cells 5 and 10 below it.
         */
        final List<int[]> items = new ArrayList<>();
        /**
         * Per-page cell usage filled by free; its size is also the page limit for the next arrow.
         */
        final List<boolean[]> occupied = new ArrayList<>();
        /**
         * Distinct spirit stone ids shown in rotation in stoneCell of stonePage; stonePage -1
         * means there is no stone cell.
         */
        final List<Integer> stones = new ArrayList<>();
        int stonePage = -1;
        int stoneCell = -1;
        int stoneIndex;
        /**
         * uptimeMillis time of the next stone switch.
         */
        long nextStone;
        int page;
        /**
         * First page free searches, so later items never go back onto earlier pages.
         */
        int packingPage;
        /**
         * True while the open tooltip belongs to the rotating stone, so a rotation can dismiss it.
         */
        boolean stoneInspected;
        /**
         * Touch target from hit at ACTION_DOWN; -1 when none.
         */
        int touch = -1;
        float downX;
        float downY;
        float startX;
        float startY;
        boolean moving;

        DropView(Context context) {
            super(context);
            setLayoutParams(new FrameLayout.LayoutParams(200, 355));
            paint.setTypeface(font);
            icons = new PcItemIcons(context.getAssets());
            slot = subImage("pc/ui/inventory/slot_base.sub",
                    "pc/ui/taskbar/");
            close = subImage("pc/ui/inventory/close_button_01.sub",
                    "pc/ui/taskbar/");
            titleLeft = PcUiTextures.load(context.getAssets(),
                    "pc/ui/inventory/titlebar_left.tga");
            titleMiddle = PcUiTextures.load(context.getAssets(),
                    "pc/ui/inventory/titlebar_center.tga");
            titleRight = PcUiTextures.load(context.getAssets(),
                    "pc/ui/inventory/titlebar_right.tga");
            background = board.create(getResources(), 200, 355);
            background.setBounds(0, 0, 200, 355);
            setContentDescription(translate("TARGET_INFO_ITEM_DROP"));
        }

        /**
         * Cuts a sub image out of its atlas, looking for the atlas next to the .sub file first and
         * then in fallbackRoot; returns null if either file is missing.
         */
        Bitmap subImage(String name, String fallbackRoot) {
            PcUiSubImage sub = PcUiSubImage.load(getContext().getAssets(),
                    name);
            if (sub == null) return null;
            Bitmap atlas = PcUiTextures.loadAtlas(getContext().getAssets(),
                    name.substring(0, name.lastIndexOf('/') + 1),
                    sub.atlasName);
            if (atlas == null) atlas = PcUiTextures.loadAtlas(
                    getContext().getAssets(), fallbackRoot, sub.atlasName);
            return atlas == null ? null : Bitmap.createBitmap(atlas,
                    sub.source.left, sub.source.top, sub.source.width(),
                    sub.source.height());
        }

        /**
         * Resets items, stones, pages and packing; stonePage -1 together with no items makes
         * hasItems false.
         */
        void clear() {
            stoneInspected = false;
            items.clear();
            occupied.clear();
            stones.clear();
            packingPage = 0;
            page = 0;
            stoneCell = -1;
            stonePage = -1;
            invalidate();
        }
        boolean hasItems() { return !items.isEmpty() || stonePage >= 0; }

        /**
         * Reserves height cells stacked vertically and returns {page, cell}. Cells are scanned in
         * index order, skipping starts that would run below row 8: height 3 can start at cell 2
         * (cells 2, 7, 12) but not at cell 30. When no page from packingPage on has room, an empty
         * page is appended, so heights 1 to 3 always find a place.
         */
        int[] free(int height) {
            for (int index = packingPage; index <= occupied.size(); index++) {
                if (index == occupied.size()) occupied.add(new boolean[40]);
                boolean[] page = occupied.get(index);
                for (int cell = 0; cell < 40; cell++) {
                    if (cell / 5 + height > 8) continue;
                    boolean fits = true;
                    for (int row = 0; row < height; row++) {
                        fits &= !page[row * 5 + cell];
                    }
                    if (!fits) continue;
                    for (int row = 0; row < height; row++) {
                        page[row * 5 + cell] = true;
                    }
                    return new int[]{index, cell};
                }
            }
            throw new IllegalStateException("grid");
        }

        /**
         * Rebuilds the panel from a drop list and closes any tooltip, since the cells change.
         * Pairs start at index 5; a nonpositive id or count is ignored, and a trailing unpaired
         * value is dropped.
         */
        void populate(int[] drops) {
            clear();
            host.dismiss();
            for (int index = 5; index + 1 < drops.length; index += 2) {
                int item = drops[index];
                int count = drops[index + 1];
                if (item <= 0 || count <= 0) continue;
                // Spirit stones are not placed per entry but collected once each for the shared
                // stone cell.
                if (icons.isSpiritStone(item)) {
                    if (!stones.contains(item)) stones.add(item);
                    continue;
                }
                int size = host.height(item);
                // Items whose height from Host is not 1 to 3 are left out.
                if (size <= 0 || size > 3) continue;
                int[] place = free(size);
                // Keeping packingPage at the page just used makes the next item start searching
                // there.
                packingPage = place[0];
                items.add(new int[]{place[0], place[1], item, count, size});
            }
            // Bayrak açıksa bilinen tüm ruh taşları da havuza eklenir.
            if (drops[3] != 0) {
                // Candidates are type * 100 + rank for type 0 to 4 and rank 28012 or 28030 to
                // 28045, so type 2 with rank 28031 gives 28231; only ids the icon set marks as
                // spirit stones are added.
                for (int type = 0; type <= 4; type++) {
                    for (int rank = 28012; rank <= 28045; rank++) {
                        if (rank != 28012 && rank < 28030) continue;
                        int stone = type * 100 + rank;
                        if (icons.isSpiritStone(stone) && !stones.contains(stone)) {
                            stones.add(stone);
                        }
                    }
                }
            }
            // Taşlar eşyalardan sonra ilk boş hücreye tek bir yuva olarak
            // yerleşir ve karıştırılmış sırayla gösterilir.
            if (!stones.isEmpty()) {
                // The stone cell takes the first free cell from page 0 on, which may be a gap left
                // before later items.
                packingPage = 0;
                int[] place = free(1);
                stonePage = place[0];
                stoneCell = place[1];
                // Shuffled so the rotation starts at a random stone; the first switch comes 2000
                // ms later.
                Collections.shuffle(stones);
                stoneIndex = 0;
                nextStone = SystemClock.uptimeMillis() + 2000;
            }
            invalidate();
        }

        /**
         * Called from update: moves to the next stone every 2000 ms while the panel is visible and
         * holds at least two stones. A tooltip for the old stone is dismissed so it never names a
         * stone no longer drawn.
         */
        void animateStone() {
            if (!isShown() || stones.size() <= 1 ||
                    SystemClock.uptimeMillis() < nextStone) return;
            nextStone = SystemClock.uptimeMillis() + 2000;
            stoneIndex = (stoneIndex + 1) % stones.size();
            if (stoneInspected) {
                host.dismiss();
                stoneInspected = false;
            }
            invalidate();
        }

        void bitmap(Canvas canvas, Bitmap image, float x, float y) {
            if (image == null) return;
            canvas.drawBitmap(image, x, y, paint);
        }
        /**
         * Draws centered text with a 1 px black shadow; the shadow is cleared afterwards because
         * paint is shared with the bitmap draws.
         */
        void text(Canvas canvas, String value, float x, float y, int color,
                  int sp) {
            PcTextSizes.paint(paint, sp, 0);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(color);
            paint.setShadowLayer(1, 1, 1, 0xff000000);
            canvas.drawText(value, x, y, paint);
            paint.clearShadowLayer();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            background.draw(canvas);
            PcTitleBar.draw(canvas, paint, titleLeft, titleMiddle, titleRight,
                    8, 7, 184);
            // The title is the name for data[1], trimmed one character at a time until it fits 148
            // px (200 minus 52).
            String name = data == null ? "" : PcGameLocale.current().mobName(
                    (int) data[1], "");
            PcTextSizes.paint(paint, 10f, 0);
            while (paint.measureText(name) > 200 - 52 && name.length() > 1) {
                name = name.substring(0, name.length() - 1);
            }
            text(canvas, name, 94, 21, 0xfff0dfc0, 10);
            if (close != null) canvas.drawBitmap(close, null, new RectF(
                    PcTitleBar.closeX(200), 10,
                    PcTitleBar.closeX(200) + 15, 25), paint);

            // All 40 slot frames are drawn on every page, then only the items of the current page.
            for (int index = 0; index < 40; index++) {
                bitmap(canvas, slot, 20 + index % 5 * 32, 42 +
                        index / 5 * 32);
            }
            for (int[] item : items) {
                if (item[0] == page) drawItem(canvas, item[1], item[2],
                        item[3]);
            }
            // Taş hücresi havuzdaki taşları sırayla gösterir.
            if (page == stonePage && !stones.isEmpty()) {
                // The stone is drawn with count 1, so it gets no count label.
                drawItem(canvas, stoneCell, stones.get(stoneIndex), 1);
            }
            // Page arrows and the page number box are painted here; their touch areas come from
            // hit.
            bitmap(canvas, image("prev_btn_01.sub"), 50, 315);
            bitmap(canvas, image("next_btn_01.sub"), 130, 315);
            paint.setColor(0xff000000);
            canvas.drawRect(86, 313, 114, 333, paint);
            text(canvas, Integer.toString(page + 1), 100, 327, 0xffffffff, 10);
        }

        /**
         * Count labels appear only for counts above 1.
         */
        void drawItem(Canvas canvas, int cell, int id, int count) {
            float x = 20 + cell % 5 * 32;
            float y = 42 + cell / 5 * 32;
            bitmap(canvas, icons.find(id), x, y);
            if (count > 1) text(canvas, Integer.toString(count), x + 23, y + 30,
                    0xffffffff, 9);
        }

        int hit(float x, float y) {
            // -2 kapat, -3 başlık (sürükleme), -4/-5 sayfa, -1 boş alan;
            // diğer değerler hücre numarasıdır.
            if (x >= 170 && y < 32) return -2;
            if (y < 32) return -3;
            // The arrows answer over the whole left and right parts of the 305 to 345 band, wider
            // than their images; the middle falls through to -1.
            if (y >= 305 && y < 345) {
                if (x < 85) return -4;
                if (x > 115) return -5;
            }
            if (x < 20 || x >= 180 || y < 42 || y >= 298) return -1;
            // Cell index from 32 px steps: x 90 and y 120 give row 2, column 2, cell 12. The
            // bounds check above keeps it in 0..39.
            return (int) (y - 42) / 32 * 5 + (int) (x - 20) / 32;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            // A cell reacts on press; controls wait for a release on the same target.
            if (action == MotionEvent.ACTION_DOWN) {
                touch = hit(event.getX(), event.getY());
                downX = event.getRawX();
                downY = event.getRawY();
                startX = getX();
                startY = getY();
                moving = false;
                // Raising the panel keeps it above details while it is dragged.
                bringToFront();
                // Hücreye dokunulduğu anda eşya incelenir.
                if (touch >= 0) inspectCell(touch, event.getRawX(),
                        event.getRawY());
                return true;
            }
            if (action == MotionEvent.ACTION_MOVE) {
                // A move of more than 8 raw px counts as a drag and cancels the release action.
                if (Math.hypot(event.getRawX() - downX, event.getRawY() -
                        downY) > 8) moving = true;
                if (touch == -3 && moving) {
                    // Raw deltas are added to the start position, and position then clamps the
                    // panel into view.
                    dropX = startX + event.getRawX() - downX;
                    dropY = startY + event.getRawY() - downY;
                    position();
                }
                return true;
            }
            if (action == MotionEvent.ACTION_UP) {
                // Acts only on a control released without dragging on the same target it was
                // pressed on: close hides only this panel, and the arrows stay between page 0 and
                // the last occupied page.
                if (!moving && touch < 0 &&
                        touch == hit(event.getX(), event.getY())) {
                    performClick();
                    host.dismiss();
                    stoneInspected = false;
                    if (touch == -2) setVisibility(GONE);
                    else if (touch == -4) {
                        page = Math.max(0, page - 1);
                        invalidate();
                    } else if (touch == -5) {
                        page = Math.min(Math.max(0, occupied.size() - 1),
                                page + 1);
                        invalidate();
                    } else if (touch >= 0) {
                        if (page == stonePage && touch == stoneCell &&
                                !stones.isEmpty()) {
                            stoneInspected = true;
                            host.inspect(stones.get(stoneIndex),
                                    event.getRawX(), event.getRawY());
                        } else for (int[] item : items) {
                            if (item[0] != page) continue;
                            for (int y = 0; y < item[4]; y++) {
                                if (touch == item[1] + y * 5) host.inspect(
                                        item[2], event.getRawX(),
                                        event.getRawY());
                            }
                        }
                    }
                }
                touch = -1;
                return true;
            }
            // Every event is consumed, so touches never pass through the panel.
            if (action == MotionEvent.ACTION_CANCEL) touch = -1;
            return true;
        }

        /**
         * Shows the tooltip for the stone or item at cell on the current page; a tall item answers
         * for any cell it covers, so top cell 3 with height 2 also answers for cell 8. An empty
         * cell only dismisses.
         */
        private void inspectCell(int cell, float x, float y) {
            host.dismiss();
            stoneInspected = false;
            if (page == stonePage && cell == stoneCell && !stones.isEmpty()) {
                stoneInspected = true;
                host.inspect(stones.get(stoneIndex), x, y);
                return;
            }
            for (int[] item : items) {
                if (item[0] != page) continue;
                for (int row = 0; row < item[4]; row++) {
                    if (cell == item[1] + row * 5) {
                        host.inspect(item[2], x, y);
                        return;
                    }
                }
            }
        }

        /**
         * Returns true so accessibility clicks count as handled.
         */
        @Override
        public boolean performClick() {
            super.performClick();
            return true;
        }
    }
}

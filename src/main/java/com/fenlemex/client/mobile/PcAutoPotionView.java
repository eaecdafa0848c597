/*
 * Builds and runs the auto-potion overlay: a draggable, scaled 420 by 454 panel with an HP and an
 * SP section, each with potion tiles, a selection summary that opens an inventory picker, and a
 * threshold slider, plus a master on/off button. Every edit writes into a settings object whose
 * arrays the view shares. Each commit goes through changedSettings, which saves the encoded
 * settings in shared preferences under the current profile and sends the native words for the
 * current owner. update() polls native state to track the owner, reloading and resubmitting when
 * it changes. toggle() and close() show and hide the panel, and close() commits first.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Starts hidden. The host must keep calling update(true), because toggle() only opens the panel
 * once a nonzero owner has been seen.
 */
final class PcAutoPotionView extends FrameLayout {
    /**
     * Callbacks into the surrounding screen: changed() fires after the panel shows or hides,
     * itemName supplies every label, and inventory supplies the record array that choose() scans.
     */
    interface Host {
        void changed();
        String itemName(int id);
        int[] inventory();
    }

    static String title() { return PcGameplayText.get(15); }
    private final PcAutoPotionSelection.Settings settings =
            new PcAutoPotionSelection.Settings();
    /**
     * These hold references to the arrays inside settings, not copies, so assigning items[i] or
     * threshold[i] here changes settings' own arrays.
     */
    private final int[] items = settings.items;
    private final int[] threshold = settings.threshold;
    private final Typeface font;
    private final PcThinBoard skin;
    private final Host host;
    private final PcItemIcons icons;
    private final PcButtonSkin buttons;
    private final FrameLayout panel;
    private final FrameLayout picker;
    private TextView masterButton;
    private final TextView[] limits = new TextView[2];
    private final TextView[] names = new TextView[2];
    private final ImageView[] pictures = new ImageView[2];
    /**
     * Locale revision the current views were built for. update() rebuilds a shown panel when this
     * no longer matches.
     */
    private int locale = -1;
    private String profile = "";
    /**
     * The first word of the last valid native state, 0 when there is none. loadedOwner is the
     * owner whose stored settings were last submitted successfully.
     */
    private int owner;
    private int loadedOwner;
    /**
     * Set by position(). Drag clamping and hitScreen multiply the unscaled 420 by 454 panel size
     * by it.
     */
    private float scale = 1f;
    private boolean rebuilding;

    /**
     * Only panel is attached here. picker is created once and added to panel on demand by help()
     * or choose().
     */
    PcAutoPotionView(Context context, Typeface font, PcThinBoard skin, Host host) {
        super(context); this.font = font; this.skin = skin; this.host = host;
        icons = new PcItemIcons(context.getAssets());
        buttons = PcButtonSkin.load(context.getAssets(), "pc/ui/system/",
                "large_button_01.sub", "large_button_02.sub", "large_button_03.sub");
        panel = new FrameLayout(context); panel.setClickable(true);
        addView(panel, new LayoutParams(420, 454));
        picker = new FrameLayout(context); picker.setClickable(true); setVisibility(GONE);
    }
    private String t(String key) { return PcGameLocale.current().text(key); }
    private void place(FrameLayout parent, View view, int width, int height, int x, int y) {
        LayoutParams params = new LayoutParams(width, height); params.leftMargin = x; params.topMargin = y;
        parent.addView(view, params);
    }
    private TextView label(FrameLayout parent, String text, int width, int height, int x, int y) {
        TextView result = new TextView(getContext()); result.setTypeface(font); result.setText(text);
        PcTextSizes.set(result, 0, 12f, 0); result.setTextColor(0xffeee6d5);
        result.setGravity(Gravity.CENTER); result.setIncludeFontPadding(false); place(parent, result, width, height, x, y);
        return result;
    }
    private TextView button(FrameLayout parent, String text, int width, int x, int y, Runnable action) {
        TextView result = label(parent, text, width, 25, x, y);
        // Without a button skin the label gets no background but still receives the click action.
        if (buttons != null) result.setBackground(buttonsDrawable(width));
        result.setOnClickListener(view -> action.run()); return result;
    }
    /**
     * Stretches the skin from its own width and height to the drawable's bounds by scaling the
     * canvas. save/restore stop that scale from reaching later drawing.
     */
    private Drawable buttonsDrawable(int width) {
        return new Drawable() {
            final Paint p = new Paint();
            @Override public void draw(Canvas c) {
                c.save(); c.scale(getBounds().width() / (float) buttons.width(),
                        getBounds().height() / (float) buttons.height());
                buttons.draw(c, 0, 0, false, false); c.restore();
            }
            @Override public void setAlpha(int a) {}
            @Override public void setColorFilter(ColorFilter f) {}
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    /**
     * Closing first commits open edits under the old profile. Resetting both owners makes the next
     * update() load and submit for the new profile. A null profile is stored as empty, which turns
     * off persist and submit.
     */
    void setProfile(String next) {
        if (Objects.equals(profile, next)) return;
        close(); profile = next != null ? next : ""; owner = loadedOwner = 0; load();
    }
    /**
     * With no profile, settings.load gets an empty string instead of reading preferences.
     */
    private void load() {
        settings.load(!profile.isEmpty() ? getContext().getSharedPreferences(
                "mobile_auto_potions", Context.MODE_PRIVATE).getString(profile, "") : "");
    }
    /**
     * apply() writes in the background, and nothing is stored while the profile is empty.
     */
    private void persist() {
        if (!profile.isEmpty()) getContext().getSharedPreferences(
                "mobile_auto_potions", Context.MODE_PRIVATE).edit()
                .putString(profile, settings.encode()).apply();
    }
    private static native int[] nativeState();
    private static native boolean nativeConfigure(int[] words);
    /**
     * Returns false without calling native code when there is no owner or no profile. Otherwise it
     * returns whatever nativeConfigure reports.
     */
    private boolean submit() { return owner != 0 && !profile.isEmpty()
            && nativeConfigure(settings.words(owner)); }
    /**
     * Order matters: settings refresh their selection state before being encoded for storage and
     * converted to native words.
     */
    private void changedSettings() { settings.selectionChanged(); persist(); if (!submit()) loadedOwner = 0; }

    /**
     * Only a 7-word state with a nonzero first word counts. A missing state, a bad state or poll
     * false closes the panel and forgets the owner.
     */
    void update(boolean poll) {
        int[] state = poll ? nativeState() : null;
        if (state == null || state.length != 7 || state[0] == 0) { close();
            owner = loadedOwner = 0; return; }
        // close() runs before owner is replaced, so open edits are committed to the previous
        // owner.
        if (owner != state[0]) close(); owner = state[0];
        // A failed submit leaves loadedOwner unchanged, so the next update loads and submits
        // again.
        if (loadedOwner != owner && !profile.isEmpty()) { load();
            if (submit()) loadedOwner = owner; }
        if (isShown() && locale != PcGameLocale.revision()) rebuild();
    }
    /**
     * Reloads from preferences before building, so the panel shows stored settings, and centres
     * it.
     */
    void toggle() {
        if (isShown()) close();
        else if (owner != 0) { load(); rebuild(); setVisibility(VISIBLE); bringToFront();
            position(true); host.changed(); }
    }
    /**
     * Does nothing when the panel is already hidden. Otherwise it commits, detaches any open
     * picker and notifies the host.
     */
    void close() { if (getVisibility() != VISIBLE) return; changedSettings();
        if (picker.getParent() != null) panel.removeView(picker); setVisibility(GONE);
        host.changed(); }
    private Drawable surface(int fill, int line, int radius) {
        GradientDrawable d = new GradientDrawable(); d.setColor(fill);
        d.setStroke(1, line); d.setCornerRadius(radius); return d;
    }
    private TextView goldButton(String text, int width, int x, int y, Runnable action) {
        TextView result = label(panel, text, width, 30, x, y);
        result.setBackground(surface(0xff342c1c, 0xffb99346, 4));
        result.setTextColor(0xffffd774); result.setOnClickListener(view -> action.run()); return result;
    }

    private void rebuild() {
        // Discards every panel child, an open picker included, and rebuilds from settings. Callers
        // rely on this after every change to refresh tile highlights, captions and the master
        // button.
        rebuilding = true; locale = PcGameLocale.revision(); panel.removeAllViews(); panel.setBackground(surface(0xfa11141b, 0xffad945d, 4));
        TextView headerTitle = label(panel, title(), 344, 34, 16, 7);
        headerTitle.setTextColor(0xffffd267); PcTextSizes.set(headerTitle, 0, 17f, 0);
        headerTitle.setGravity(Gravity.CENTER_VERTICAL);
        label(panel, "×", 32, 34, 377, 7).setOnClickListener(view -> close());
        View headerRule = new View(getContext()); headerRule.setBackgroundColor(0xff54482d); place(panel, headerRule, 384, 1, 18, 46);
        // Dragging the title moves the panel, kept inside the view bounds.
        headerTitle.setOnTouchListener(new OnTouchListener() { float dx, dy, x, y;
            // ACTION_DOWN records the raw pointer and the panel origin. Each move offsets from
            // that start rather than from the last event, so rounding does not build up.
            @Override public boolean onTouch(View v, MotionEvent e) {
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    dx = e.getRawX(); dy = e.getRawY(); x = panel.getX(); y = panel.getY(); return true; }
                if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    panel.setX(Math.max(0, Math.min(getWidth() - 420 * scale, x + e.getRawX() - dx)));
                    panel.setY(Math.max(0, Math.min(getHeight() - 454 * scale, y + e.getRawY() - dy))); }
                return true; }});
        // Sections start at y 62 and 228, each 154 tall, ending at 382 above the buttons at 407. i
        // 0 is HP with red accents and i 1 is SP with blue.
        for (int i = 0; i < 2; i++) { int y = 62 + i * 166; int color = i == 0 ? 0xffeb4d4b : 0xff528fff;
            FrameLayout section = new FrameLayout(getContext());
            section.setBackground(surface(0xff090c12, i == 0 ? 0xff552327 : 0xff243552, 8));
            place(panel, section, 384, 154, 18, y);
            label(section, i == 0 ? "HP" : "SP", 40, 24, 12, 7).setTextColor(color);
            label(section, t(settings.enabled(i) ? "AUTO_ON" : "AUTO_OFF"), 88, 24, 52, 7)
                    .setTextColor(settings.enabled(i) ? 0xff50e6bb : 0xff929ba8);
            // Fixed tile ids per gauge. Whether a tile is highlighted is decided by
            // PcAutoPotionSelection from the cluster's bitfield in items[i].
            int[] ids = i == 0 ? new int[] { 27001, 27002, 27003, 27007 } : new int[] { 27004, 27005, 27006, 27008 };
            for (int j = 0; j < 4; j++) { int item = ids[j];
                FrameLayout slot = new FrameLayout(getContext()); boolean active = PcAutoPotionSelection.selected(items[i], i, item);
                slot.setBackground(surface(active ? (i == 0 ? 0xff442025 : 0xff1e304f) : 0xff151820, active ? color : 0xff30343e, 4));
                // Tiles sit at x 12, 104, 196 and 288. The last one ends at 373, inside the
                // 384-wide section.
                place(section, slot, 85, 65, 12 + j * 92, 37); ImageView picture = new ImageView(getContext());
                picture.setImageBitmap(icons.find(item)); picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
                place(slot, picture, 29, 29, 28, 5); TextView text = label(slot, host.itemName(item), 81, 25, 2, 37);
                PcTextSizes.set(text, 0, 10f, 0); text.setMaxLines(2); text.setEllipsize(TextUtils.TruncateAt.END);
                slot.setContentDescription(host.itemName(item)); slot.setTag(item); int captured = i;
                // Toggling commits and rebuilds the whole panel, which replaces the tapped tile.
                slot.setOnClickListener(view -> { items[captured] = PcAutoPotionSelection.toggle(items[captured], captured, item); changedSettings(); rebuild(); }); }
            TextView choose = label(section, selectionNames(i), 235, 20, 12, 106); choose.setGravity(Gravity.CENTER_VERTICAL);
            PcTextSizes.set(choose, 0, 10f, 0); choose.setSingleLine(); choose.setEllipsize(TextUtils.TruncateAt.END);
            int captured = i; choose.setOnClickListener(view -> choose(captured)); names[i] = choose;
            limits[i] = label(section, "≤ " + threshold[i] + "%", 95, 20, 274, 106); limits[i].setTextColor(color);
            SeekBar bar = new SeekBar(getContext()) { final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                // For example, with a 360-wide bar and padding 14, left is 14 and right is 346. A
                // threshold of 50 gives progress 40, so the knob is drawn at 14 + 332 × 40 / 85 ≈
                // 170.
                @Override protected void onDraw(Canvas canvas) { float left = getPaddingLeft(), right = getWidth() - getPaddingRight(), center = getHeight() / 2f;
                    float thumb = left + (right - left) * getProgress() / 85f; p.setStyle(Paint.Style.FILL); p.setColor(0xff393122);
                    canvas.drawRoundRect(left, center - 3, right, center + 3, 3, 3, p); p.setColor(0xffa78942);
                    canvas.drawRoundRect(left, center - 2, thumb, center + 2, 2, 2, p);
                    p.setShader(new LinearGradient(thumb - 6, center - 6, thumb + 6, center + 6, 0xffffe18b, 0xff8c6223, Shader.TileMode.CLAMP));
                    canvas.drawCircle(thumb, center, 7, p); p.setShader(null); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1); p.setColor(0xffffe9aa);
                    // The built-in thumb is dropped for the circle drawn above. Padding 14 keeps
                    // the radius-7 knob inside the bar at both ends.
                    canvas.drawCircle(thumb, center, 7, p); p.setStyle(Paint.Style.FILL); }}; bar.setThumb(null); bar.setPadding(14, 0, 14, 0);
            // Progress 0..85 maps to a threshold of 10..95 percent.
            bar.setMax(85); bar.setProgress(threshold[i] - 10); place(section, bar, 360, 26, 12, 125);
            bar.setContentDescription((i == 0 ? "HP" : "SP") + " %"); final int gauge = i;
            // The listener is attached after setProgress, so building the bar does not fire it.
            // Dragging updates threshold and the label live, and only releasing the bar commits.
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar s, int p, boolean u) { threshold[gauge] = p + 10; limits[gauge].setText("≤ " + threshold[gauge] + "%"); }
                @Override public void onStartTrackingTouch(SeekBar s) {}
                @Override public void onStopTrackingTouch(SeekBar s) { changedSettings(); }});
        }
        goldButton("?", 30, 20, 407, this::help);
        masterButton = goldButton(t(settings.running ? "AUTO_ON" : "AUTO_OFF"), 120, 276, 407, () -> {
            // Turning on with nothing selected in either cluster opens the HP picker instead of
            // switching on.
            if (!settings.running && (items[0] | items[1]) == 0) { choose(0); return; }
            settings.running = !settings.running; changedSettings(); rebuild(); });
        // The selected and pressed states share the bright border. setSelected(running) keeps that
        // border shown while running.
        StateListDrawable master = new StateListDrawable();
        master.addState(new int[] { android.R.attr.state_selected }, surface(0xff1c2119, 0xffffd774, 4));
        master.addState(new int[] { android.R.attr.state_pressed }, surface(0xff1c2119, 0xffffd774, 4));
        master.addState(new int[] {}, surface(0xff342c1c, 0xffb99346, 4));
        masterButton.setBackground(master);
        masterButton.setSelected(settings.running); masterButton.setActivated(settings.running);
        // While running, the 2 px top padding and zero elevation make the button look pressed in.
        masterButton.setPadding(0, settings.running ? 2 : 0, 0, 0); masterButton.setElevation(settings.running ? 0f : 2f);
        masterButton.setContentDescription(title() + ": " + masterButton.getText()); rebuilding = false; }

    /**
     * Reuses the single picker frame as an overlay inside panel. It is cleared and detached before
     * being placed again, so repeated calls never add it twice.
     */
    private void help() { picker.removeAllViews(); if (picker.getParent() != null) panel.removeView(picker);
        picker.setBackground(surface(0xff10131b, 0xffb99346, 5));
        place(panel, picker, 380, 300, 20, 65); label(picker, title(), 310, 28, 10, 8);
        button(picker, "×", 30, 340, 8, () -> panel.removeView(picker)); ScrollView scroller = new ScrollView(getContext());
        TextView body = new TextView(getContext()); body.setTypeface(font); body.setTextColor(0xffeee6d5);
        PcTextSizes.set(body, 0, 14f, 0); body.setLineSpacing(5, 1f); body.setText(PcGameplayText.get(16));
        scroller.addView(body); place(picker, scroller, 350, 236, 15, 48); }

    /**
     * Lists each distinct inventory item whose potion class equals cluster + 1, so 1 for HP and 2
     * for SP, as a checkable row.
     */
    private void choose(int cluster) { picker.removeAllViews(); if (picker.getParent() != null) panel.removeView(picker);
        picker.setBackground(skin.create(getResources(), 326, 210));
        place(panel, picker, 326, 210, 17, 31); label(picker, t("AUTO_POTION_SETTING"), 240, 23, 10, 6);
        button(picker, "×", 25, 286, 6, () -> panel.removeView(picker)); ScrollView scroller = new ScrollView(getContext());
        LinearLayout list = new LinearLayout(getContext()); list.setOrientation(LinearLayout.VERTICAL);
        scroller.addView(list); place(picker, scroller, 298, 134, 14, 34);
        Set<Integer> seen = new HashSet<>(); int[] inventory = host.inventory();
        // Inventory records are 10 ints each, starting at index 3.
        if (PcInventoryState.valid(inventory)) for (int i = 3; i < inventory.length; i += PcInventoryState.ITEM_WORDS) {
            // Records are skipped unless their first word is 1 and their second is below 180.
            // seen.add also drops repeated ids, so each item gets one row.
            int item = inventory[i + 2]; if (inventory[i] != 1 || inventory[i + 1] >= 180
                    || PcAutoHuntSettings.potion(item) != cluster + 1 || !seen.add(item)) continue;
            LinearLayout row = new LinearLayout(getContext()); row.setGravity(Gravity.CENTER_VERTICAL);
            ImageView picture = new ImageView(getContext()); picture.setImageBitmap(icons.find(item)); row.addView(picture, new LinearLayout.LayoutParams(32, 32));
            TextView text = new TextView(getContext()); text.setTypeface(font); text.setText(host.itemName(item)); text.setTextColor(0xffeee6d5);
            PcTextSizes.set(text, 0, 12f, 0); row.addView(text, new LinearLayout.LayoutParams(-1, 36));
            // Replaces the plain name set above with a ☑ or ☐ prefix showing the current
            // selection.
            text.setText((PcAutoPotionSelection.selected(items[cluster], cluster, item) ? "☑ " : "☐ ")
                    + host.itemName(item)); row.setOnClickListener(view -> {
                // Toggling commits and calls rebuild(), which removes picker along with the rest
                // of the panel, so each pick closes the list.
                items[cluster] = PcAutoPotionSelection.toggle(items[cluster], cluster, item); changedSettings(); rebuild(); }); list.addView(row); }
        // When no row qualified, the setting caption is shown so the list is not blank.
        if (seen.isEmpty()) { TextView empty = new TextView(getContext()); empty.setText(t("AUTO_POTION_SETTING"));
            empty.setTextColor(0xffddd5c5); PcTextSizes.set(empty, 0, 12f, 0); list.addView(empty); }
        // Clears every selection in this cluster at once, then commits and rebuilds, which also
        // closes the picker.
        button(picker, t("AUTO_CLEAR"), 100, 112, 176, () -> { items[cluster] = 0; changedSettings(); rebuild(); }); }
    /**
     * Walks the group's five slot ids, not only the four tiles, and joins the selected names with
     * " + ", such as "A + B". An empty selection falls back to the setting caption.
     */
    private String selectionNames(int group) { StringBuilder result = new StringBuilder();
        for (int slot = 0; slot < 5; slot++) { int item = PcAutoPotionSelection.id(group, slot);
            if (PcAutoPotionSelection.selected(items[group], group, item)) {
                if (result.length() > 0) result.append(" + "); result.append(host.itemName(item)); } }
        return result.length() == 0 ? t("AUTO_POTION_SETTING") : result.toString(); }
    /**
     * Fits the panel with 8 px margins on each side, capped by the HUD scale. On an 800 by 480
     * view the fit is min(1.87, 1.02) = 1.02, so when centring, x = (800 − 429) / 2 ≈ 185. The
     * pivot at 0,0 makes setX and setY the scaled top-left corner.
     */
    private void position(boolean center) { scale = Math.min(MobileHudLayout.scale(getWidth(), getHeight()),
            Math.min((getWidth() - 16) / 420f, (getHeight() - 16) / 454f)); panel.setPivotX(0f); panel.setPivotY(0f);
        panel.setScaleX(scale); panel.setScaleY(scale); if (center) { panel.setX((getWidth() - 420f * scale) / 2f);
            panel.setY((getHeight() - 454f * scale) / 2f); }
        else { panel.setX(Math.max(0, Math.min(getWidth() - 420f * scale, panel.getX())));
                panel.setY(Math.max(0, Math.min(getHeight() - 454f * scale, panel.getY()))); } }
    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // The first real size, when the old size was zero, centres the panel. Later resizes only
        // clamp it back inside the view.
        position(oldWidth == 0 || oldHeight == 0); }
    /**
     * Tests screen coordinates against the panel's scaled on-screen rectangle. It is always false
     * while the view is not shown.
     */
    boolean hitScreen(float x, float y) { if (!isShown()) return false; int[] location = new int[2];
        panel.getLocationOnScreen(location); return x >= location[0] && y >= location[1]
                && x < location[0] + 420f * scale && y < location[1] + 454f * scale; }
    /**
     * Commits any open edits through close() before freeing the icon and button skin resources.
     */
    void release() { close(); icons.release(); if (buttons != null) buttons.release(); }
}

/*
 * Builds the auto-hunt settings window as an overlay: a draggable, scaled board with 24 slots
 * (0–11 skills, 12–23 items), each with a delay field, plus six on/off toggles and a floating
 * options panel for three of them. Every edit writes into one PcAutoHuntSettings instance, and
 * submit and syncOptions send its words through nativeConfigure. update is polled each tick: it
 * reads nativeState for owner, running, premium and flags, and feeds PcAutoHuntControl, which
 * confirms start and stop requests. Settings are stored per profile in the "pc_auto_hunt"
 * preferences. Child views are rebuilt from config whenever the window opens, the locale changes,
 * or the profile changes while shown.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Root overlay that fills its parent. The fixed 490x354 board and the options panel are siblings
 * here, so the panel can sit outside the board's bounds while both share the same scale.
 */
final class PcAutoHuntView extends FrameLayout {
    private static final int WIDTH = 490, HEIGHT = 354;
    /**
     * Callbacks into the surrounding HUD. inventory supplies the payload used by the item picker
     * and the stack counts; drag and endDrag show the image that follows a dragged slot; changed
     * reports visibility or running changes; message posts chat text; proto and itemName resolve
     * item data.
     */
    interface Host { int[] inventory(); void drag(Bitmap image, float x, float y); void endDrag(); void changed(); void message(String message); PcItemProto.Entry proto(int identity); String itemName(int identity); }
    /**
     * Single source of truth for the window: per-slot identity, position and interval arrays
     * indexed 0–23, a flags word with one bit per toggle row, and the option fields edited by the
     * panels.
     */
    private final PcAutoHuntSettings config = new PcAutoHuntSettings();
    private final Host host; private final Typeface font; private final PcThinBoard skin; private final PcPlayerSkills skills; private final PcItemIcons icons;
    private final PcButtonSkin bottomSkin, smallSkin, arrowSkin, helpSkin, clearSkin, closeSkin;
    private final Bitmap titleLeft, titleMiddle, titleRight, slotArt, editArt, normalBar, premiumBar;
    private final FrameLayout board, picker; private FrameLayout optionsBoard;
    /**
     * delays[i] edits the interval of slots[i]. toggles[i] shows flag bit 1 << i.
     */
    private final Slot[] slots = new Slot[24]; private final EditText[] delays = new EditText[24]; private final Button[] toggles = new Button[6];
    /**
     * rebuilding suppresses delay commits while rebuild tears views down. owner 0 means no
     * character, and most actions then do nothing. scale is the board's current scale, used by
     * every screen-space hit test.
     */
    private Button start, end, helpButton; private boolean rebuilding, running, premium; private int owner; private float scale = 1f;
    /**
     * bitmaps records every bitmap loaded by bitmap and sub so release can recycle them.
     * optionKind is empty when no panel is open. applyOption copies the open panel's inputs into
     * config and is null otherwise.
     */
    private final ArrayList<Bitmap> bitmaps = new ArrayList<>(); private String optionKind = ""; private Runnable applyOption; private Bitmap checkBack, checkMark, sliderBack, sliderCursor;
    private final Map<String, Bitmap> patterns = new HashMap<>(); private android.widget.PopupWindow help;
    /**
     * hovered is -1 when no slot is highlighted. localeRevision starts at -1, so the first revision
     * comparison always differs. An empty profile means settings cannot be saved.
     */
    private int hovered = -1, localeRevision = -1; private boolean hoverAllowed; private String profile = "";
    private final PcAutoHuntControl control = new PcAutoHuntControl();
    /**
     * Refreshed by update only while shown; Slot.onDraw reads item stack counts from it.
     */
    private int[] inventorySnapshot;

    /**
     * Loads all art once. The board's children are created later by rebuild, the picker is only
     * attached when picker places it, and the whole view starts hidden.
     */
    PcAutoHuntView(Context context, Typeface font, PcThinBoard skin, PcPlayerSkills skills, Host host) {
        super(context); this.host = host; this.font = font; this.skin = skin; this.skills = skills;
        icons = new PcItemIcons(context.getAssets());
        bottomSkin = PcButtonSkin.load(context.getAssets(), "pc/ui/auto-hunt/", "auto_system_bottom_button_01.sub", "auto_system_bottom_button_02.sub", "auto_system_bottom_button_03.sub");
        smallSkin = PcButtonSkin.load(context.getAssets(), "pc/ui/auto-hunt/", "small_button_01.sub", "small_button_02.sub", "small_button_03.sub");
        arrowSkin = PcButtonSkin.load(context.getAssets(), "pc/ui/auto-hunt/", "option_window_open_button_01.sub", "option_window_open_button_02.sub", "option_window_open_button_03.sub");
        helpSkin = PcButtonSkin.loadImages(context.getAssets(), "pc/ui/auto-hunt/", "q_mark_01.tga", "q_mark_02.tga", "q_mark_01.tga");
        clearSkin = PcButtonSkin.load(context.getAssets(), "pc/ui/auto-hunt/", "auto_system_clear_button_01.sub", "auto_system_clear_button_02.sub", "auto_system_clear_button_03.sub");
        closeSkin = PcButtonSkin.load(context.getAssets(), "pc/ui/inventory/", "close_button_01.sub", "close_button_02.sub", "close_button_03.sub", "pc/ui/taskbar/");
        titleLeft = bitmap("pc/ui/inventory/titlebar_left.tga"); titleMiddle = bitmap("pc/ui/inventory/titlebar_center.tga"); titleRight = bitmap("pc/ui/inventory/titlebar_right.tga");
        slotArt = sub("pc/ui/auto-hunt/slot_base.sub"); editArt = sub("pc/ui/auto-hunt/auto_system_edit_line.sub");
        normalBar = sub("pc/ui/auto-hunt/auto_system_text_bar_01.sub"); premiumBar = sub("pc/ui/auto-hunt/auto_system_text_bar_02.sub");
        board = new FrameLayout(context); board.setClickable(true); addView(board, new FrameLayout.LayoutParams(WIDTH, HEIGHT));
        picker = new FrameLayout(context); picker.setClickable(true);
        optionsBoard = new FrameLayout(context); optionsBoard.setClickable(true); optionsBoard.setVisibility(GONE); addView(optionsBoard);
        for (String name : new String[]{"left_top","right_top","left_bottom","right_bottom","top","bottom","left","right","center"}) patterns.put(name, bitmap("pc/ui/auto-hunt/border_a_" + name + ".tga"));
        checkBack = sub("pc/ui/auto-hunt/auto_attack_check_back_img.sub"); checkMark = sub("pc/ui/auto-hunt/auto_attack_check_box.sub");
        sliderBack = sub("pc/ui/auto-hunt/sliderbar.sub"); sliderCursor = sub("pc/ui/auto-hunt/sliderbar_cursor.sub"); setVisibility(GONE);
    }

    /**
     * A failed load returns null and is not recorded for release.
     */
    private Bitmap bitmap(String path) { Bitmap value = PcUiTextures.load(getContext().getAssets(), path); if (value != null) bitmaps.add(value); return value; }
    /**
     * Reads the sub-image metadata, loads its atlas from the auto-hunt folder, and copies out the
     * source rectangle. The atlas is recycled in finally, so only the crop is kept and tracked;
     * a crop covering the whole atlas is the atlas itself and is not recycled. Any missing piece
     * yields null.
     */
    private Bitmap sub(String path) {
        PcUiSubImage meta = PcUiSubImage.load(getContext().getAssets(), path); if (meta == null) return null;
        Bitmap atlas = PcUiTextures.loadAtlas(getContext().getAssets(), "pc/ui/auto-hunt/", meta.atlasName); if (atlas == null) return null;
        Bitmap value = null; try { value = Bitmap.createBitmap(atlas, meta.source.left, meta.source.top, meta.source.width(), meta.source.height()); bitmaps.add(value); return value; }
        finally { if (value != atlas) atlas.recycle(); }
    }
    private String text(String key) { return PcGameLocale.current().text(key); }
    /**
     * Adds a child at an absolute position in unscaled board units, using the layout margins.
     */
    private void place(FrameLayout layout, View child, int width, int height, int x, int y) { FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height); params.leftMargin = x; params.topMargin = y; layout.addView(child, params); }
    private TextView label(FrameLayout layout, String value, int width, int height, int x, int y) { TextView view = new TextView(getContext()); view.setTypeface(font); view.setText(value); PcTextSizes.set(view, 0, 10, 0); view.setTextColor(0xffeee6d5); view.setGravity(Gravity.CENTER); view.setIncludeFontPadding(false); place(layout, view, width, height, x, y); return view; }
    /**
     * Text buttons are 21 high, while the close, clear, arrow and help skins use their own image
     * height. Clicks run the given action.
     */
    private Button button(FrameLayout layout, String value, int width, int x, int y, PcButtonSkin skin, Runnable action) {
        Button result = new Button(getContext()); result.setText(value); result.setTypeface(font); PcTextSizes.set(result, 0, 10, 0); result.setTextColor(0xffeee6d5); result.setAllCaps(false); result.setPadding(0,0,0,0); result.setMinWidth(0); result.setMinimumWidth(0); result.setMinHeight(0); result.setMinimumHeight(0); result.setStateListAnimator(null); if (skin != null) skin.apply(getResources(), result); result.setOnClickListener(view -> action.run()); place(layout, result, width, skin == closeSkin || skin == clearSkin || skin == arrowSkin || skin == helpSkin ? skin.height() : 21, x, y); return result;
    }
    /**
     * Section heading strip, 223 wide, with the text left-aligned by a 7 px inset.
     */
    private void header(String key, int x, int y) { TextView value = label(board, text(key), 223, 19, x, y); value.setGravity(Gravity.CENTER_VERTICAL); value.setPadding(7,0,0,0); value.setBackgroundColor(0x994d351e); }

    /**
     * Discards and recreates every board child from config. rebuilding is set first so that delay
     * fields losing focus during removeAllViews do not commit their text. The method ends by
     * refreshing slots and buttons and calling layoutBoard(false), which keeps a board the user
     * has already moved in place.
     */
    private void rebuild() {
        rebuilding = true; board.removeAllViews(); board.setBackground(skin.create(getResources(), WIDTH, HEIGHT));
        // Draws the three-part title bar across the board width minus 8 px margins on each side.
        View title = new View(getContext()) { @Override protected void onDraw(Canvas canvas) { PcTitleBar.draw(canvas, new Paint(Paint.FILTER_BITMAP_FLAG), titleLeft, titleMiddle, titleRight, 0, 0, WIDTH - 16); } };
        place(board, title, WIDTH - 16, 23, 8, 7); label(board, text("AUTO_TITLE"), WIDTH - 60, 20, 20, 8);
        button(board, "", closeSkin == null ? 16 : closeSkin.width(), PcTitleBar.closeX(WIDTH), 10, closeSkin, this::close);
        helpButton = button(board, "", helpSkin == null ? 16 : helpSkin.width(), 432, 10, helpSkin, this::showHelp);
        helpButton.setContentDescription(text("AUTO_TOOLTIP_TITLE"));
        // Returns false so hover events still reach the button; entering the button toggles the
        // help popup open, and leaving it dismisses the popup.
        helpButton.setOnHoverListener((view, event) -> { if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER) showHelp(); else if (event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT && help != null) help.dismiss(); return false; });
        // Dragging the title bar moves the board, kept inside this view.
        title.setOnTouchListener(new OnTouchListener() { float x, y, boardX, boardY; @Override public boolean onTouch(View view, MotionEvent event) {
            // Records the raw pointer and board position on down. Each move then offsets from
            // these, clamped so the scaled board stays inside this view. For example, with a width
            // of 1000 and a scale of 1.5, X is clamped to 0..265 (1000 − 735). positionOptions
            // keeps the panel beside the board.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { x = event.getRawX(); y = event.getRawY(); boardX = board.getX(); boardY = board.getY(); }
            else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) { board.setX(Math.max(0, Math.min(getWidth() - WIDTH * scale, boardX + event.getRawX() - x))); board.setY(Math.max(0, Math.min(getHeight() - HEIGHT * scale, boardY + event.getRawY() - y))); positionOptions(); }
            return true;
        }});
        header("AUTO_SKILL_SETTING", 14, 34); header("AUTO_POTION_SETTING", 14, 171); header("AUTO_SETTING", 253, 34);
        // One clear button per group: row 0 empties slots 0–11 and row 1 empties slots 12–23. The
        // button is ignored while hunting. row is copied so the lambda captures a fixed value.
        for (int group = 0; group < 2; group++) { int row = group; button(board, "", 16, 218, 35 + group * 137, clearSkin, () -> { if (running) return; for (int slot = row * 12; slot < row * 12 + 12; slot++) config.remove(slot); refreshSlots(); }); }
        for (int i = 0; i < 24; i++) {
            // Grid of 6 columns 38 apart and two rows 54 apart per group, with items starting at y
            // 194. For slot 20: column 20 % 6 = 2 gives x 91, and row 20 % 12 / 6 = 1 gives y 248.
            // dropSlot repeats this formula, so both must change together.
            int x = 15 + (i % 6) * 38, y = (i < 12 ? 57 : 194) + (i % 12 / 6) * 54;
            slots[i] = new Slot(getContext(), i); place(board, slots[i], 32, 32, x, y);
            // The edit-line art and the delay field share the 32x18 strip directly below each
            // slot.
            if (editArt != null) { ImageView line = new ImageView(getContext()); line.setImageBitmap(editArt); line.setScaleType(ImageView.ScaleType.FIT_XY); place(board, line, 32, 18, x, y + 32); }
            // Numeric only and at most four characters, which matches the 9999 ceiling applied by
            // commitDelay.
            EditText delay = new PcIntroEditText(getContext()); delays[i] = delay; delay.setSingleLine(true); delay.setTypeface(font); PcTextSizes.set(delay, 0, 10, 0); delay.setTextColor(Color.WHITE); delay.setGravity(Gravity.CENTER); delay.setPadding(0,0,0,0); delay.setBackgroundColor(Color.TRANSPARENT); delay.setInputType(InputType.TYPE_CLASS_NUMBER); delay.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)}); delay.setSelectAllOnFocus(true); place(board, delay, 32, 18, x, y + 32); final int index = i;
            // Commits on focus loss, except during a rebuild or while focus is being handed to the
            // keyboard window.
            delay.setOnFocusChangeListener((view, focused) -> { if (!focused && !rebuilding && !PcKeyboardWindows.transferring(delay)) commitDelay(index); });
            // Edits finished in the floating editor commit the same way.
            if (delay instanceof PcIntroEditText editor) editor.onFloatingEditFinished(() -> commitDelay(index));
            // The IME action commits, then hides the keyboard and drops focus. Any further commit
            // reparses the value just written back.
            delay.setOnEditorActionListener((view, actionId, event) -> { commitDelay(index); hideKeyboard(); delay.clearFocus(); return true; });
        }
        // The label order matches the flag bits: entry i describes bit 1 << i.
        String[] labels = {"AUTO_AUTO_ATTACK", "AUTO_AUTO_RANGE", "AUTO_AUTO_POTION", "AUTO_AUTO_SKILL", "AUTO_AUTO_RESTART", "AUTO_HUNTING_EXTRA"};
        for (int i = 0; i < 6; i++) {
            // Rows 0 and 1 use the normal bar art; rows 2–5 are premium rows and use the premium
            // bar.
            final int bit = 1 << i; Bitmap bar = i < 2 ? normalBar : premiumBar;
            if (bar != null) { ImageView image = new ImageView(getContext()); image.setImageBitmap(bar); image.setScaleType(ImageView.ScaleType.FIT_XY); place(board, image, 223, 24, 253, 57 + i * 27); }
            label(board, text(labels[i]), 132, 24, 260, 57 + i * 27).setGravity(Gravity.CENTER_VERTICAL);
            // bit >= 4 means rows 2–5, which need premium and otherwise only post a message. A
            // toggle flips its bit, pushes the settings to native at once through syncOptions, and
            // redraws.
            toggles[i] = button(board, "", 43, 429, 58 + i * 27, smallSkin, () -> { if (bit >= 4 && !premium) { host.message(text("AUTO_TOOLTIP_LINE5")); return; } config.flags ^= bit; syncOptions(); refreshButtons(); });
            // Only attack (row 0), range (row 1) and extras (row 5) have option panels.
            if (i == 0 || i == 1 || i == 5) {
                int row = i, x = 253; String kind = i == 0 ? "attack" : i == 1 ? "range" : "extras";
                button(board, "", arrowSkin == null ? 16 : arrowSkin.width(), 401, 59 + row * 27, arrowSkin, () -> openOptions(kind)).setContentDescription(text(labels[row]));
                // Invisible tap area over the label, 174 wide, so it ends at x 427, just before
                // the toggle at 429.
                View area = new View(getContext()); area.setContentDescription(text(labels[row])); area.setOnClickListener(view -> openOptions(kind)); place(board, area, 223 - 49, 27, x, 56 + row * 27);
            }
        }
        button(board, text("AUTO_SAVE"), 70, 253, 243, bottomSkin, this::save);
        start = button(board, text("AUTO_START"), 70, 330, 243, bottomSkin, () -> submit(true));
        end = button(board, text("AUTO_END"), 70, 407, 243, bottomSkin, () -> submit(false));
        rebuilding = false; refreshSlots(); refreshButtons(); layoutBoard(false);
    }

    /**
     * A repeated value is ignored, so unsaved edits survive. A new profile clears config and then
     * loads that profile's saved string, posting a message only when load succeeds. When hidden,
     * the rebuild is left to toggle.
     */
    void setProfile(String value) {
        if (Objects.equals(profile, value)) return; profile = value; config.clear();
        if (!profile.isEmpty()) {
            android.content.SharedPreferences preferences = getContext().getSharedPreferences("pc_auto_hunt", android.content.Context.MODE_PRIVATE);
            String saved = preferences.getString(profile, ""); if (!saved.isEmpty() && config.load(saved)) host.message(text("AUTO_HUNT_CHAT_SETTINGS_LOADED"));
        }
        if (isShown()) rebuild();
    }

    /**
     * Called every tick. ready false, a missing or malformed state, or owner 0 resets control and
     * closes the window.
     */
    void update(boolean ready) {
        // Native state: owner, running, premium, flags.
        int[] state = nativeState();
        if (!ready || state == null || state.length != 4 || state[0] == 0) { owner = 0; running = false; control.reset(); close(); return; }
        // On a new owner, the native flags replace config.flags and any pending request in control
        // is dropped.
        if (owner != state[0]) { owner = state[0]; control.reset(); running = false; config.flags = state[3]; }
        boolean previous = running, previousPremium = premium, active = state[1] != 0; premium = state[2] != 0;
        // Without premium, only bits 0 and 1 (attack and range) are kept, and an open options
        // panel is closed because its settings need premium.
        if (!premium) { config.flags &= 3; if (optionsBoard.isShown()) closeOptions(); }
        // running follows control's confirmed state rather than the raw native flag, so a start
        // just requested is not undone by one stale poll.
        boolean confirmed = control.update(active, SystemClock.uptimeMillis()); running = control.running;
        if (isShown()) inventorySnapshot = host.inventory();
        if (isShown()) {
            // A locale revision change rebuilds all texts. Otherwise a controller confirmation or
            // a premium change only refreshes enablement and slots.
            if (localeRevision != PcGameLocale.revision()) { localeRevision = PcGameLocale.revision(); rebuild(); }
            else if (confirmed || premium != previousPremium) { refreshButtons(); refreshSlots(); }
            // Redrawn every tick so skill cooldown arcs animate.
            for (Slot slot : slots) if (slot != null) slot.invalidate();
        }
        // The host hears only about actual running transitions.
        if (previous != running) host.changed();
    }

    boolean active() { return running; }
    /**
     * Opening requires an owner. localeRevision is synced before rebuild so the next update does not
     * rebuild a second time.
     */
    void toggle() { if (isShown()) { close(); return; } if (owner != 0) { localeRevision = PcGameLocale.revision(); rebuild(); setVisibility(VISIBLE); bringToFront(); host.changed(); } }
    /**
     * The order matters: closeOptions also clears the native range preview, and endDrag removes
     * any drag image left over from a slot drag.
     */
    void close() { if (getVisibility() != VISIBLE) return; hideKeyboard(); closeOptions(); clearHover(); host.endDrag(); if (help != null) help.dismiss(); setVisibility(GONE); host.changed(); }
    /**
     * Peels the innermost layer first: help, then options, then picker, then the window. It
     * returns false only when the window is already hidden.
     */
    boolean back() { if (!isShown()) return false; if (help != null && help.isShowing()) { help.dismiss(); return true; } if (optionsBoard.isShown()) { closeOptions(); return true; } if (picker.getParent() != null) board.removeView(picker); else close(); return true; }
    private void hideKeyboard() { View focused = findFocus(); if (focused != null) { ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focused.getWindowToken(), 0); focused.clearFocus(); } }

    /**
     * Clamps the typed delay into [minimum, ceiling] and writes the result back. Unparsable or
     * empty text falls back to the minimum. The ceiling is 100 for potions and 9999 otherwise, and
     * potions have a minimum of 50, so typing 250 stores 100 and typing 20 stores 50. Empty slots
     * and running hunts are left untouched.
     */
    private void commitDelay(int index) {
        if (running || config.identity[index] == 0) return;
        int minimum = index < 12 ? skillDelay(config.position[index]) : itemDelay(config.identity[index]), value = minimum;
        try { value = Integer.parseInt(delays[index].getText().toString()); } catch (NumberFormatException ignored) { }
        config.interval[index] = Math.max(minimum, Math.min(index < 12 || PcAutoHuntSettings.potion(config.identity[index]) == 0 ? 9999 : 100, value));
        delays[index].setText(Integer.toString(config.interval[index]));
    }

    /**
     * Empty slots show no text. Every delay field is disabled while hunting.
     */
    private void refreshSlots() {
        for (int i = 0; i < slots.length; i++) if (slots[i] != null) { slots[i].invalidate(); delays[i].setText(config.identity[i] == 0 ? "" : Integer.toString(config.interval[i])); delays[i].setEnabled(!running && config.identity[i] != 0); }
    }

    private void refreshButtons() {
        // Rows 2–5 are disabled and half transparent without premium. Start and end enablement
        // comes from control, which tracks requests that are still pending.
        for (int i = 0; i < 6; i++) if (toggles[i] != null) { boolean enabled = (config.flags & (1 << i)) != 0; toggles[i].setText(text(enabled ? "AUTO_ON" : "AUTO_OFF")); toggles[i].setSelected(enabled); toggles[i].setEnabled(i < 2 || premium); toggles[i].setAlpha(i < 2 || premium ? 1f : .5f); }
        if (start != null) { start.setSelected(running); end.setSelected(!running); start.setEnabled(control.canStart()); end.setEnabled(control.canStop()); }
    }

    private void submit(boolean hunting) {
        // All delays are committed before anything else. Starting with no toggle set then stops
        // after that commit, without sending.
        if (owner == 0 || (hunting && !control.canStart())) return; hideKeyboard(); for (int i = 0; i < 24; i++) commitDelay(i); if (hunting && config.flags == 0) return;
        if (picker.getParent() != null) board.removeView(picker); closeOptions(); clearHover(); host.endDrag();
        // State changes only when native accepts the words. The request time lets control match
        // the later nativeState report.
        if (nativeConfigure(config.words(owner, hunting))) { control.requested(hunting, SystemClock.uptimeMillis()); running = hunting; refreshButtons(); refreshSlots(); host.changed(); }
    }

    private void save() {
        hideKeyboard();
        // The open panel's inputs are applied and pushed to native before saving, so the stored
        // text includes them.
        if (applyOption != null) { applyOption.run(); syncOptions(); }
        for (int i = 0; i < 24; i++) commitDelay(i);
        // Fails when no profile is set or when the synchronous commit reports an error.
        boolean stored = !profile.isEmpty() && getContext().getSharedPreferences("pc_auto_hunt", android.content.Context.MODE_PRIVATE).edit().putString(profile, config.save()).commit();
        host.message(text(stored ? "AUTO_HUNT_CHAT_SETTINGS_SAVED" : "AUTO_HUNT_CHAT_SETTINGS_SAVE_FAILED"));
    }

    /**
     * Uses the second cost entry at the skill's current level, rounded up and capped at 9999 (2.3
     * becomes 3). A missing cost gives 0, which makes the skill unassignable.
     */
    private int skillDelay(int position) { float[] cost = skills.cost(position, skills.level(position)); return cost == null ? 0 : Math.min(9999, (int) Math.ceil(cost[1])); }
    /**
     * 0 means the item cannot be assigned. Potions get 50, blends 600, and use items take a proto
     * value chosen by subtype. A value outside 1..9998 also yields 0.
     */
    private int itemDelay(int identity) {
        PcItemProto.Entry proto = host.proto(identity); if (proto == null) return 0; if (PcAutoHuntSettings.potion(identity) != 0) return 50;
        if (proto.type.equals("ITEM_BLEND")) return 600; if (!proto.type.equals("ITEM_USE")) return 0;
        int value = proto.subType.equals("USE_ABILITY_UP") ? proto.values[1] : proto.subType.equals("USE_AFFECT") ? proto.values[3] : 0;
        return value > 0 && value < 9999 ? value : 0;
    }

    /**
     * Accepts only skill slots 0–11, usable skills and a positive delay, which becomes the initial
     * interval. Nothing changes while hunting.
     */
    void assignSkill(int slot, int position) { if (!running && slot >= 0 && slot < 12 && skills.usable(position) && skillDelay(position) > 0) { config.assign(slot, position, skills.id(position), skillDelay(position)); refreshSlots(); } }
    /**
     * Accepts only item slots 12–23, so dropSlot's -1 is rejected here.
     */
    private void assignItem(int slot, int position, int identity) { if (!running && slot >= 12 && slot < 24 && itemDelay(identity) > 0) { config.assign(slot, position, identity, itemDelay(identity)); refreshSlots(); } }
    /**
     * Rebuilds the chooser as a 230x269 panel over the right half of the board, closing the
     * keyboard and options first. Only one picker exists, so it is detached before being placed
     * again.
     */
    private void picker(int slot) {
        if (running) return; hideKeyboard(); closeOptions(); picker.removeAllViews(); if (picker.getParent() != null) board.removeView(picker); picker.setBackground(skin.create(getResources(), 230, 269)); place(board, picker, 230, 269, 250, 34); label(picker, text(slot < 12 ? "AUTO_SKILL_SETTING" : "AUTO_POTION_SETTING"), 175, 20, 8, 8);
        button(picker, "", 16, 205, 8, closeSkin, () -> board.removeView(picker)); ScrollView scroll = new ScrollView(getContext()); LinearLayout list = new LinearLayout(getContext()); list.setOrientation(LinearLayout.VERTICAL); scroll.addView(list); place(picker, scroll, 210, 200, 10, 32);
        // Skill state holds records of 5 words from index 9; inventory holds records of 10 words from index 3.
        if (slot < 12) for (int position = 9; position + 4 < skills.state.length; position += 5) { int skill = skills.state[position]; if (skills.usable(skill) && skillDelay(skill) > 0) choice(list, skills.icon(skill), skills.gradedName(skill), () -> { assignSkill(slot, skill); board.removeView(picker); }); }
        else { int[] payload = host.inventory(); if (PcInventoryState.valid(payload)) for (int i = 3; i < payload.length; i += PcInventoryState.ITEM_WORDS) { int position = payload[i + 1], identity = payload[i + 2]; if (payload[i] == 1 && position < 180 && itemDelay(identity) > 0) choice(list, icons.find(identity), host.itemName(identity), () -> { assignItem(slot, position, identity); board.removeView(picker); }); } }
        // Clearing empties this slot and closes the picker.
        button(picker, text("AUTO_CLEAR"), 90, 70, 240, bottomSkin, () -> { config.remove(slot); refreshSlots(); board.removeView(picker); });
    }
    /**
     * One 38-high list row with a 32x32 icon and a name; tapping it runs the assign action.
     */
    private void choice(LinearLayout list, Bitmap icon, String title, Runnable action) { LinearLayout row = new LinearLayout(getContext()); row.setGravity(Gravity.CENTER_VERTICAL); ImageView image = new ImageView(getContext()); image.setImageBitmap(icon); image.setScaleType(ImageView.ScaleType.FIT_CENTER); row.addView(image, new LinearLayout.LayoutParams(32, 32)); TextView name = new TextView(getContext()); name.setTypeface(font); PcTextSizes.set(name, 0, 10, 0); name.setTextColor(Color.WHITE); name.setText(title); row.addView(name, new LinearLayout.LayoutParams(170, 36)); row.setOnClickListener(view -> action.run()); list.addView(row, new LinearLayout.LayoutParams(-1, 38)); }
    /**
     * The scale is the smaller of the HUD scale and the scale that fits the board with 10 px
     * margins. For an 800x400 view the fit is min(780/490, 380/354) ≈ 1.07. The board is recentred
     * when asked, or when it still sits at the origin and so has never been placed.
     */
    private void layoutBoard(boolean center) { if (getWidth() == 0) return; scale = Math.min(MobileHudLayout.scale(getWidth(), getHeight()), Math.min((getWidth() - 20f) / WIDTH, (getHeight() - 20f) / HEIGHT)); board.setPivotX(0); board.setPivotY(0); board.setScaleX(scale); board.setScaleY(scale); if (center || (board.getX() == 0 && board.getY() == 0)) { board.setX(Math.max(0, (getWidth() - WIDTH * scale) / 2)); board.setY(Math.max(0, (getHeight() - HEIGHT * scale) / 2)); } }
    /**
     * A size change always recentres the board and re-attaches the panel.
     */
    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) { layoutBoard(true); positionOptions(); }
    /**
     * Screen-space test against the board's scaled box and, when shown, the options panel's box.
     * Both sizes are multiplied by scale because the views are scaled about their top-left corner.
     */
    boolean hitScreen(float x, float y) { if (!isShown()) return false; int[] position = new int[2]; board.getLocationOnScreen(position); if (x >= position[0] && y >= position[1] && x < position[0] + WIDTH * scale && y < position[1] + HEIGHT * scale) return true; if (!optionsBoard.isShown()) return false; optionsBoard.getLocationOnScreen(position); return x >= position[0] && y >= position[1] && x < position[0] + optionsBoard.getWidth() * scale && y < position[1] + optionsBoard.getHeight() * scale; }
    /**
     * Returns -1 outside the window, while hunting, with the picker open, or over the options
     * panel, which overlaps the board. Otherwise the point is converted into board units by
     * dividing by scale and tested against the same grid rectangles as rebuild.
     */
    int dropSlot(float x, float y) {
        if (!hitScreen(x, y) || running || picker.getParent() != null) return -1;
        int[] position = new int[2]; if (optionsBoard.isShown()) { optionsBoard.getLocationOnScreen(position); if (x >= position[0] && y >= position[1] && x < position[0] + optionsBoard.getWidth() * scale && y < position[1] + optionsBoard.getHeight() * scale) return -1; }
        board.getLocationOnScreen(position); float localX = (x - position[0]) / scale, localY = (y - position[1]) / scale;
        for (int slot = 0; slot < 24; slot++) { int slotX = 15 + (slot % 6) * 38, slotY = (slot < 12 ? 57 : 194) + (slot % 12 / 6) * 54; if (localX >= slotX && localX < slotX + 32 && localY >= slotY && localY < slotY + 32) return slot; }
        return -1;
    }
    /**
     * Returns true for any point on the window, even when the slot rejects the item, so the caller
     * treats the drop as consumed.
     */
    boolean dropInventory(int position, int identity, float x, float y) {
        if (!hitScreen(x, y)) return false;
        assignItem(dropSlot(x, y), position, identity);
        clearHover(); return true;
    }
    /**
     * A negative position maps to group -1, which matches no slot, so the hover is shown as
     * rejected.
     */
    void hoverSkill(int position, float x, float y) { hover(position < 0 ? -1 : 0, position >= 0 && skills.usable(position) && skillDelay(position) > 0, x, y); }
    void hoverItem(int identity, float x, float y) { hover(1, itemDelay(identity) > 0, x, y); }
    /**
     * A slot is accepted only if it lies in the dragged group and the item is allowed. An
     * unchanged slot and verdict return early to avoid redrawing all 24 slots.
     */
    private void hover(int group, boolean allowed, float x, float y) { int slot = dropSlot(x, y); boolean accepted = slot >= 0 && slot / 12 == group && allowed; if (slot == hovered && accepted == hoverAllowed) return; hovered = slot; hoverAllowed = accepted; for (Slot view : slots) if (view != null) view.invalidate(); }
    void clearHover() { hovered = -1; for (Slot view : slots) if (view != null) view.invalidate(); }

    private final class Slot extends View {
        final int index; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); float x, y; boolean dragged;
        /**
         * Labelled with its section name and a 1-based number within the group, for example "… 3"
         * for slots 2 and 14.
         */
        Slot(Context context, int index) { super(context); this.index = index; setContentDescription(text(index < 12 ? "AUTO_SKILL_SETTING" : "AUTO_POTION_SETTING") + " " + (index % 12 + 1)); }
        @Override protected void onDraw(Canvas canvas) {
            // Draws the base art, then the icon (skills at their grade, items by identity). For
            // skills it adds a dark pie from 12 o'clock covering the cooldown fraction, for
            // example a quarter circle at 0.25.
            paint.setColor(Color.WHITE); if (slotArt != null) canvas.drawBitmap(slotArt, null, new Rect(0, 0, 32, 32), paint); int identity=config.identity[index]; if(identity!=0){Bitmap icon=index<12?skills.icon(identity,skills.grade(config.position[index])):icons.find(identity); if(icon!=null)canvas.drawBitmap(icon,null,new Rect(0,0,32,32),paint); if(index<12){float d=skills.cooldownFraction(config.position[index]); if(d>0){paint.setColor(0x99000000); canvas.drawArc(new RectF(0,0,32,32),-90,d*360,true,paint);}}}
            // The hover tint is green when the drop is accepted and red otherwise. For item slots,
            // the stack count is read at offset 3 of the matching inventory record and drawn only
            // above 1; a missing record counts as 0.
            if(hovered==index){paint.setColor(hoverAllowed?0x6633ff55:0x66ff3030); canvas.drawRect(0,0,32,32,paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2); paint.setColor(hoverAllowed?0xff33ff55:0xffff3030); canvas.drawRect(1,1,31,31,paint); paint.setStyle(Paint.Style.FILL);} if(index<12||identity==0)return; int stack=PcInventoryState.itemOffset(inventorySnapshot,1,config.position[index],identity); stack=stack<0?0:inventorySnapshot[stack+3]; if(stack>1){paint.setTypeface(font); PcTextSizes.paint(paint,10,0);paint.setTextAlign(Paint.Align.RIGHT); paint.setColor(Color.WHITE); paint.setShadowLayer(1,1,1,0xff000000);canvas.drawText(Integer.toString(stack),31,31,paint);paint.clearShadowLayer(); paint.setTextAlign(Paint.Align.LEFT);}
        }
        @Override public boolean performClick(){super.performClick();return true;}
        /**
         * While hunting, touches are consumed and ignored, so slots cannot be edited.
         */
        @Override public boolean onTouchEvent(MotionEvent event){ if(running)return true; int action=event.getActionMasked(); if(action==MotionEvent.ACTION_DOWN){x=event.getRawX();y=event.getRawY();dragged=false;return true;}
            // A drag starts only from a filled slot after moving more than 12 raw pixels. It
            // previews the drop in the slot's own group and shows the slot's icon under the
            // finger.
            if(action==MotionEvent.ACTION_MOVE){dragged|=config.identity[index]!=0&&Math.hypot(x-event.getRawX(),y-event.getRawY())>12; if(dragged){hover(index/12,true,event.getRawX(),event.getRawY()); host.drag(index<12?skills.icon(config.identity[index],skills.grade(config.position[index])):icons.find(config.identity[index]),event.getRawX(),event.getRawY());} return true;}
            // Releasing a drag swaps with the slot under the finger, which may be -1. A plain tap
            // opens the picker. Both paths clear the hover and the drag image.
            if(action==MotionEvent.ACTION_UP){if(dragged){int target=dropSlot(event.getRawX(),event.getRawY());config.swap(index,target);refreshSlots();}else{performClick();picker(index);}clearHover();host.endDrag();dragged=false;return true;}
            // A cancel drops the drag without changing any slot.
            if(action==MotionEvent.ACTION_CANCEL){clearHover();host.endDrag();dragged=false;}return true; }
    }
    /**
     * Numeric field on the options panel, limited to max characters.
     */
    private EditText optionNumber(int value,int x,int y,int width,int max){EditText input=new PcIntroEditText(getContext());input.setText(Integer.toString(value));input.setTypeface(font);input.setInputType(InputType.TYPE_CLASS_NUMBER);input.setSingleLine(true);input.setTextColor(Color.WHITE);PcTextSizes.set(input,0,10,0);input.setPadding(3,0,3,0);input.setBackgroundColor(0xff000000);input.setSelectAllOnFocus(true);input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});place(optionsBoard,input,width,18,x,y);return input;}
    /**
     * Clamps parsed text into the range, but empty or unparsable text gives the fallback
     * unclamped. For example, 150 in 1..120 becomes 120, and "" with fallback 15 gives 15.
     */
    private int bounded(EditText input,int minimum,int maximum,int fallback){try{return Math.max(minimum,Math.min(maximum,Integer.parseInt(input.getText().toString())));}catch(NumberFormatException ignored){return fallback;}}
    /**
     * save runs applyOption before closeOptions clears it, so the order must stay.
     */
    private void acceptOptions(){save();closeOptions();}
    private void attackOptions(){
        // Seven checks map to bits 0–6 of config.ranks.
        String[] keys={"PAWN","S_PAWN","KNIGHT","S_KNIGHT","BOSS","KING","STONE"}; PcCheck[] checks=new PcCheck[7]; for(int i=0;i<7;i++)checks[i]=new PcCheck(text("AUTO_HUNTING_OPTION_"+keys[i]),(config.ranks&(1<<i))!=0,157,17,16+i*16);
        // The level button keeps its own selected state until the panel is accepted; the two
        // fields take up to 3 digits.
        Button level=button(optionsBoard,text("STAT_TOOLTIP_LEVEL"),65,16,130,smallSkin,()->{});level.setSelected(config.levelLimit);level.setOnClickListener(view->level.setSelected(!level.isSelected()));label(optionsBoard,"\u2212",12,18,85,132);EditText minimum=optionNumber(config.levelMin,97,132,28,3);label(optionsBoard,"+",12,18,133,132);EditText maximum=optionNumber(config.levelMax,145,132,28,3);
        // Rebuilds ranks from scratch, clamps both levels to 1..120, and swaps them when they are
        // reversed, so 50 and 20 are stored as 20..50.
        applyOption=()->{config.ranks=0;for(int i=0;i<7;i++)if(checks[i].checked)config.ranks|=1<<i;config.levelLimit=level.isSelected();config.levelMin=bounded(minimum,1,120,15);config.levelMax=bounded(maximum,1,120,15);if(config.levelMin>config.levelMax){int swap=config.levelMin;config.levelMin=config.levelMax;config.levelMax=swap;}};
        // Clear resets only the controls; config changes on accept.
        button(optionsBoard,text("AUTO_OPTION_CLEAR"),74,19,159,bottomSkin,()->{for(PcCheck check:checks)check.value(true);level.setSelected(false);minimum.setText("15");maximum.setText("15");});button(optionsBoard,text("AUTO_OPTION_ACCEPT"),74,97,159,bottomSkin,this::acceptOptions);
    }
    /**
     * Bit 5 of config.extras belongs to this panel. The native range preview starts at the stored
     * range. pending is shared by the slider, its label and applyOption, and the label shows the
     * range divided by 100 with an "M".
     */
    private void rangeOptions(){PcCheck returnToCenter=new PcCheck(text("AUTO_HUNTING_RETURN_TO_CENTER"),(config.extras&(1<<5))!=0,200,18,24);nativePreviewRange(owner,config.range);label(optionsBoard,text("AUTO_AUTO_RANGE")+":",190,18,18,41);TextView value=label(optionsBoard,config.range/100+"M",60,18,85,77);final int[]pending={config.range};Bitmap back=sliderBack,cursor=sliderCursor;int trackWidth=back==null?190:back.getWidth();View slider=new View(getContext()){final Paint paint=new Paint(Paint.FILTER_BITMAP_FLAG);
        // The slider covers ranges from 1000 to 5000.
        @Override protected void onDraw(Canvas canvas){if(back!=null)canvas.drawBitmap(back,0,4,paint);if(cursor!=null)canvas.drawBitmap(cursor,(getWidth()-cursor.getWidth())*(pending[0]-1000)/4000f,4,paint);}
        // Maps the touch to 0..1 across the track minus the cursor width, then to 1000..5000. For
        // a 190-wide track with a 10-wide cursor, a touch at x 100 gives 95/180 ≈ 0.528, which
        // becomes 3111 and is shown as "31M". Each move updates the native preview.
        @Override public boolean onTouchEvent(MotionEvent event){if(event.getActionMasked()==MotionEvent.ACTION_DOWN||event.getActionMasked()==MotionEvent.ACTION_MOVE){float width=cursor==null?10:cursor.getWidth();float progress=Math.max(0,Math.min(1,(event.getX()-width/2)/(getWidth()-width)));pending[0]=1000+Math.round(progress*4000);value.setText(pending[0]/100+"M");nativePreviewRange(owner,pending[0]);invalidate();}else if(event.getActionMasked()==MotionEvent.ACTION_UP)performClick();return true;}
            // The slider is as wide as its track art, or 190 without it, and is centred in the
            // 230-wide panel.
            @Override public boolean performClick(){super.performClick();return true;}};place(optionsBoard,slider,trackWidth,22,(230-trackWidth)/2,55);
        // Accepting stores the slider value and sets or clears only bit 5.
        applyOption=()->{config.range=pending[0];config.extras=returnToCenter.checked?config.extras|(1<<5):config.extras&~(1<<5);};button(optionsBoard,text("AUTO_RANGE_ACCEPT"),74,78,111,bottomSkin,this::acceptOptions);}
    /**
     * Five checks map to extras bits 0–4. The cape field holds 2 digits and the relogin field 3.
     */
    private void extraOptions(){PcCheck[] checks=new PcCheck[5];for(int i=0;i<5;i++)checks[i]=new PcCheck(PcGameplayText.get(i),(config.extras&(1<<i))!=0,212,18,14+i*22);EditText cloak=optionNumber(config.capeSeconds,235,34,38,2);EditText delay=optionNumber(config.reloginSeconds,235,78,38,3);label(optionsBoard,PcGameplayText.get(5),18,18,276,36);label(optionsBoard,PcGameplayText.get(5),18,18,276,80);
        // extras is masked to bit 5 first, so the range panel's setting survives. The cape seconds
        // are kept in 10..60 (30 if unreadable) and the relogin seconds in 10..600 (10 if
        // unreadable).
        applyOption=()->{config.extras&=1<<5;for(int i=0;i<5;i++)if(checks[i].checked)config.extras|=1<<i;config.capeSeconds=bounded(cloak,10,60,30);config.reloginSeconds=bounded(delay,10,600,10);};button(optionsBoard,text("AUTO_TOOLTIP_CLEAR"),74,55,137,bottomSkin,()->{for(PcCheck check:checks)check.value(false);cloak.setText("30");delay.setText("10");});button(optionsBoard,text("AUTO_OPTION_ACCEPT"),74,167,137,bottomSkin,this::acceptOptions);}
    /**
     * Rectangles with no area are skipped, so very small panels just omit those pieces.
     */
    private void drawPattern(Canvas canvas,Paint paint,String key,int left,int top,int right,int bottom){Bitmap value=patterns.get(key);if(value==null||right<=left||bottom<=top)return;canvas.drawBitmap(value,null,new Rect(left,top,right,bottom),paint);}
    /**
     * Premium only. Opening the panel that is already shown closes it. Each kind has a fixed size,
     * and attack and range get a nine-part border: 16 px pieces inset 10 px, with the bottom band
     * ending 39 px above the edge to leave room for the buttons. The panel is built, shown and
     * then positioned, because positionOptions skips hidden panels.
     */
    private void openOptions(String kind){if(!premium){host.message(text("AUTO_TOOLTIP_LINE5"));return;}if(optionKind.equals(kind)&&optionsBoard.isShown()){closeOptions();return;}hideKeyboard();closeOptions();if(picker.getParent()!=null)board.removeView(picker);clearHover();optionsBoard.removeAllViews();optionKind=kind;int w=kind.equals("attack")?192:kind.equals("range")?230:300,h=kind.equals("attack")?190:kind.equals("range")?142:168;optionsBoard.setLayoutParams(new FrameLayout.LayoutParams(w,h));optionsBoard.setBackground(skin.create(getResources(),w,h));if(!kind.equals("extras"))place(optionsBoard,new View(getContext()){@Override protected void onDraw(Canvas canvas){Paint paint=new Paint(Paint.FILTER_BITMAP_FLAG);drawPattern(canvas,paint,"center",26,26,w-26,h-55);drawPattern(canvas,paint,"top",26,10,w-26,26);drawPattern(canvas,paint,"bottom",26,h-55,w-26,h-39);drawPattern(canvas,paint,"left",10,26,26,h-55);drawPattern(canvas,paint,"right",w-26,26,w-10,h-55);drawPattern(canvas,paint,"left_top",10,10,26,26);drawPattern(canvas,paint,"right_top",w-26,10,w-10,26);drawPattern(canvas,paint,"left_bottom",10,h-55,26,h-39);drawPattern(canvas,paint,"right_bottom",w-26,h-55,w-10,h-39);}},w,h,0,0);if(kind.equals("attack"))attackOptions();else if(kind.equals("range"))rangeOptions();else extraOptions();optionsBoard.setVisibility(VISIBLE);optionsBoard.bringToFront();positionOptions();}
    /**
     * Range 0 is sent when the panel closes. applyOption is nulled so a later save does not apply
     * a panel that is gone.
     */
    private void closeOptions(){nativePreviewRange(owner,0);hideOptionKeyboard();optionsBoard.setVisibility(GONE);optionKind="";applyOption=null;}
    private void hideOptionKeyboard(){View focused=optionsBoard.findFocus();if(focused!=null){((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focused.getWindowToken(),0);focused.clearFocus();}}
    // Options sit to the right of the board, or to the left when they would leave the screen.
    private void positionOptions(){if(optionsBoard.getVisibility()!=VISIBLE)return;int width=optionsBoard.getLayoutParams().width,height=optionsBoard.getLayoutParams().height;optionsBoard.setPivotX(0);optionsBoard.setPivotY(0);optionsBoard.setScaleX(scale);optionsBoard.setScaleY(scale);float right=board.getX()+WIDTH*scale-5*scale,left=board.getX()-width*scale+5*scale;if(right+width*scale>getWidth()-8)right=left>=8?left:Math.max(8,getWidth()-width*scale-8);optionsBoard.setX(right);optionsBoard.setY(Math.max(8,Math.min(getHeight()-height*scale-8,board.getY()+35*scale)));}
    /**
     * Tapping or hovering again closes the popup. Text size and padding follow scale. The popup is
     * centred below the help button and clamped to stay 8 px inside the view. It is not focusable
     * and is dismissed by touches outside it.
     */
    private void showHelp(){if(help!=null&&help.isShowing()){help.dismiss();return;}TextView text=new TextView(getContext());text.setTypeface(font);text.setTextColor(0xffeee6d5);PcTextSizes.set(text,0,11*scale,0);text.setPadding((int)(12*scale),(int)(10*scale),(int)(12*scale),(int)(10*scale));StringBuilder body=new StringBuilder(text("AUTO_TOOLTIP_TITLE")).append("\n\n");for(int i=1;i<=5;i++)body.append(text("AUTO_TOOLTIP_LINE"+i)).append("\n\n");text.setText(body.toString().trim());int helpWidth=Math.min(getWidth()-24,Math.round(340*scale));text.setBackground(skin.create(getResources(),helpWidth,200));ScrollView scroll=new ScrollView(getContext());scroll.addView(text);help=new PopupWindow(scroll,helpWidth,Math.min(Math.round(230*scale),getHeight()-24),false);help.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));help.setOutsideTouchable(true);int[]location=new int[2];helpButton.getLocationOnScreen(location);help.showAtLocation(this,Gravity.TOP|Gravity.LEFT,Math.max(8,Math.min(getWidth()-helpWidth-8,location[0]-helpWidth/2)),Math.max(8,Math.min(getHeight()-help.getHeight()-8,location[1]+Math.round(22*scale))));}
    /**
     * Sends the current running state with the words, so changes during a hunt take effect without
     * restarting it.
     */
    private void syncOptions(){if(owner!=0)nativeConfigure(config.words(owner,running));}
    /**
     * Dismisses help, releases the button skins, and recycles every tracked bitmap that is not
     * already recycled.
     */
    void release(){if(help!=null)help.dismiss();for(PcButtonSkin item:new PcButtonSkin[]{bottomSkin,smallSkin,closeSkin,clearSkin,arrowSkin,helpSkin})if(item!=null)item.release();for(Bitmap item:bitmaps)if(!item.isRecycled())item.recycle();}
    /**
     * Adds itself to the options panel on construction; each tap flips checked and redraws.
     */
    private final class PcCheck extends View{final String caption;final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);boolean checked;PcCheck(String value,boolean active,int width,int x,int y){super(PcAutoHuntView.this.getContext());caption=value;checked=active;paint.setTypeface(font);PcTextSizes.paint(paint,10,0);setContentDescription(value);setOnClickListener(view->{checked=!checked;invalidate();});place(optionsBoard,this,width,18,x,y);}void value(boolean active){checked=active;invalidate();}
        /**
         * A caption wider than the space right of the box (width − 22) is shrunk in proportion.
         * For example, width 157 and measured 180 give a size of 135 × 10 / 180 = 7.5.
         */
        @Override protected void onDraw(Canvas canvas){if(checkBack!=null)canvas.drawBitmap(checkBack,0,1,paint);if(checked&&checkMark!=null)canvas.drawBitmap(checkMark,2,2,paint);paint.setColor(0xffeee6d5);PcTextSizes.paint(paint,10,0);float measured=paint.measureText(caption);if(measured>getWidth()-22)PcTextSizes.paint(paint,(getWidth()-22)*10/measured,0);canvas.drawText(caption,20,12,paint);}}
    /**
     * Returns whether native accepted the settings words; submit changes state only on true.
     */
    private static native boolean nativeConfigure(int[] words);
    /**
     * Expected to return four words: owner, running, premium and flags.
     */
    private static native int[] nativeState();
    /**
     * closeOptions passes 0 when the options panel closes.
     */
    private static native void nativePreviewRange(int owner,int range);
}

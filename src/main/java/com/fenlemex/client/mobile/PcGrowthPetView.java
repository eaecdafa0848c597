/*
 * Shows a growth-pet interface as floating windows over the game view, redrawn from a string
 * snapshot pulled from native code, with player actions sent back as slash commands. update()
 * stores the snapshot in state and reacts only to counters that changed (epoch, incubator,
 * revision, evolution) by opening or closing windows; applyVisibility() and refresh() then redraw
 * from state. The main, mini and hatch windows are built once and kept. The auxiliary (feed or
 * evolution) and choiceWindow slots each hold one window that is replaced on every open. Player
 * choices are kept as inventory slot numbers until a command is sent, and every command carries
 * the current epoch.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.json.JSONObject;

/**
 * The container is GONE unless at least one child window is shown, so it lays out and draws
 * nothing while idle.
 */
final class PcGrowthPetView extends FrameLayout {
    /**
     * Callbacks into the surrounding screen: messages, inventory redraws, vnum-to-name lookup, and
     * the rule for which vnums a feed type accepts.
     */
    interface Host { void notice(String text); void refreshInventory(); void inventory(); String name(int vnum); boolean feedType(int type, int vnum); }

    private final PcItemIcons icons;
    private final Typeface font;
    private final PcThinBoard skin;
    private final Host host;
    /**
     * Window definitions keyed by kind (main, mini, hatch, choice, feedN, evoN) plus a skills
     * image map; create() retries the load if the constructor got null.
     */
    private JSONObject layout;
    private PcGrowthPetWindow main, mini, hatchWindow, auxiliary, choiceWindow;
    /**
     * Snapshot fields as read here: 0 epoch, 1 enabled flag, 2 and 3 and 28 change counters, 7
     * summoned seal vnum, 8 its slot, 12 expiry in epoch seconds, 13 to 16 the two exp pairs. Rows
     * from 29 on are tab-separated inventory, B and E lines.
     */
    private String[] state;
    /**
     * The counters mirror snapshot values so update() acts only on change. The seal and item
     * fields hold inventory slot numbers, with -1 meaning nothing chosen.
     */
    private int epoch, revision, incubator, evolution, reviveSeal = -1, attrSeal = -1, attrItem = -1,
            feedType = -1, feedSeal = -1;
    /**
     * feedCells is a 4x5 grid in rows of 5. Each cell holds a slot, -1 for empty, or -slot - 2
     * under a tall icon. The -slot - 2 form keeps slot 0 apart from empty: slot 0 gives -2.
     */
    private final int[] feedCells = new int[20], reviveCells = new int[10];
    private boolean enabled, mainOpen, hatchOpen;
    /**
     * Uptime in ms before which another hatch submit is ignored.
     */
    private long hatchRetryAt;

    PcGrowthPetView(Context context, Typeface font, PcThinBoard skin, Host host) {
        super(context);
        this.font = font; this.skin = skin; this.host = host; icons = new PcItemIcons(context.getAssets());
        layout = PcGrowthPetWindow.load(context.getAssets());
        setVisibility(GONE);
    }

    /**
     * Any failure, whether null state, an index past the end or non-numeric text, yields 0 instead
     * of throwing.
     */
    private int value(int index) { try { return Integer.parseInt(state[index]); } catch (RuntimeException ignored) { return 0; } }
    private long amount(int index) { try { return Long.parseLong(state[index]); } catch (RuntimeException ignored) { return 0; } }
    /**
     * Falls back when there is no locale, or the lookup is missing, empty, or just echoes the key.
     */
    private String text(String key, String fallback) { var lang = PcGameLocale.current(); String text = lang == null ? null : lang.text(key); return text == null || text.isEmpty() || text.equals(key) ? fallback : text; }

    /**
     * Meant to be called repeatedly; each call pulls a fresh snapshot and applies only the
     * differences.
     */
    void update() {
        String[] next = nativeSnapshot();
        // Snapshots shorter than 29 fields are dropped whole, so the fixed indices 0 to 28 always
        // exist once state is set.
        if (next == null || next.length < 29) return;
        state = next;
        // A new epoch tears down every window and zeroes the counters, so the checks below fire
        // again against the new data.
        if (epoch != value(0)) { close(); epoch = value(0); evolution = revision = incubator = 0; }
        // An open feed window closes if the pet was unsummoned or its seal moved to another slot
        // since feed() recorded feedSeal.
        if (feedType >= 0 && (value(7) == 0 || value(8) != feedSeal)) closeAuxiliary();
        enabled = value(1) != 0;
        if (!enabled) {
            if (getVisibility() == VISIBLE || choiceWindow != null) close();
            return;
        }
        // The incubator counter changing toggles the hatch window: a non-zero vnum at index 4
        // opens it, zero closes it.
        if (value(3) != incubator) {
            incubator = value(3);
            if (value(4) != 0) showHatch();
            else finishHatch();
        }
        if (value(2) != revision) {
            revision = value(2);
            // The mini window is created once, at the first revision change that sees a summoned
            // pet; it is later hidden, not removed.
            if (value(7) != 0 && mini == null) {
                mini = create("mini");
                if (mini != null) mini.action("pet_icon_slot:0", this::toggle);
            }
        }
        // Any change of the evolution counter opens the evolution requirements window.
        if (value(28) != evolution) { evolution = value(28); evolve(); }
        applyVisibility();
        refresh();
    }

    /**
     * Builds main on first open; closing main also closes any feed or evolution window.
     */
    void toggle() {
        if (!enabled) return;
        if (mainOpen) { mainOpen = false; closeAuxiliary(); }
        else { if (main == null) build(); mainOpen = main != null; }
        applyVisibility(); refresh();
    }

    /**
     * Adds a new child window of the given kind, sizes and places it, and makes it draggable;
     * returns null after a notice if the definition is missing.
     */
    private PcGrowthPetWindow create(String kind) {
        if (layout == null) layout = PcGrowthPetWindow.load(getContext().getAssets());
        if (layout == null || layout.optJSONObject(kind) == null) { host.notice(text("GROWTH_PET_REQUEST_FAILED", "Pet arayüzü yüklenemedi.")); return null; }
        PcGrowthPetWindow result = new PcGrowthPetWindow(getContext(), font, skin, layout.optJSONObject(kind), key -> text(key, key));
        // Only the dialog kinds load title art; main and mini do not.
        if (!"main".equals(kind) && !"mini".equals(kind)) result.loadTitleArt();
        addView(result, new LayoutParams(result.width, result.height));
        // If the container has no size yet, position() returns early and onSizeChanged places the
        // window later.
        position(result, "mini".equals(kind));
        // Dragging uses the TitleName widget when one exists, otherwise the window itself.
        View handle = result.widget("TitleName"); if (handle == null) handle = result; PcWindowDragGesture drag = new PcWindowDragGesture();
        handle.setOnTouchListener((v, event) -> {
            // When the whole window is the handle, only a band 30 units tall at its top starts a
            // drag; lower touches are not consumed here.
            if (v == result && event.getY() > 30) return false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN -> { result.bringToFront(); drag.begin(event.getRawX(), event.getRawY(), result.getX(), result.getY()); }
                // The bounds are the container size minus the scaled window size, so a drag keeps
                // the window fully inside the container.
                case MotionEvent.ACTION_MOVE -> { if (drag.move(event.getRawX(), event.getRawY(), getWidth()-result.width*result.getScaleX(), getHeight()-result.height*result.getScaleY())) { result.setX(drag.x); result.setY(drag.y); } }
                default -> drag.end();
            }
            return true;
        });
        return result;
    }

    /**
     * The auxiliary and choice windows count just by existing, because they are removed from the
     * view when closed.
     */
    private void applyVisibility() {
        boolean showMini = mini != null && enabled && value(7) != 0;
        if (mini != null) mini.setVisibility(showMini ? VISIBLE : GONE);
        if (main != null) main.setVisibility(mainOpen ? VISIBLE : GONE);
        if (hatchWindow != null) hatchWindow.setVisibility(hatchOpen ? VISIBLE : GONE);
        setVisibility(showMini || mainOpen || hatchOpen || auxiliary != null || choiceWindow != null ? VISIBLE : GONE);
    }

    /**
     * Closes everything and forgets all attribute and revive selections; the built main, mini and
     * hatch windows stay for reuse.
     */
    void close() { mainOpen = false; closeAuxiliary(); finishHatch(); dismissChoice(); setVisibility(GONE); resetSelections(); }
    /**
     * Drops the kept windows as well; close() has already removed the auxiliary and choice
     * windows.
     */
    void release() { close(); removeAllViews(); main = mini = hatchWindow = null; icons.release(); }
    /**
     * Closes one layer per press in the order hatch, choice, auxiliary, main. Returns false when
     * nothing was open, so the caller can handle back itself.
     */
    boolean back() {
        if (hatchOpen) finishHatch(); else if (choiceWindow != null) dismissChoice();
        else if (auxiliary != null) closeAuxiliary(); else if (mainOpen) mainOpen = false; else return false;
        applyVisibility(); return true;
    }

    /**
     * x and y are screen coordinates. Each visible window's scaled bounds are shifted by the
     * container's on-screen offset before the test.
     */
    boolean hitScreen(float x, float y) {
        if (getVisibility() != VISIBLE) return false; int[] offset = new int[2]; getLocationOnScreen(offset);
        for (PcGrowthPetWindow window : new PcGrowthPetWindow[]{main, mini, hatchWindow, auxiliary, choiceWindow})
            if (window != null && window.getVisibility() == VISIBLE && x >= offset[0]+window.getX() && x < offset[0]+window.getX()+window.width*window.getScaleX() && y >= offset[1]+window.getY() && y < offset[1]+window.getY()+window.height*window.getScaleY()) return true;
        return false;
    }
    /**
     * Commands carry the epoch they were issued under; nothing is sent while disabled, and a
     * refused send shows a notice.
     */
    private boolean send(String command) { if (!enabled) return false; boolean ok = nativeCommand(epoch, command); if (!ok) host.notice(text("GROWTH_PET_REQUEST_FAILED", "İşlem gönderilemedi.")); return ok; }

    private void build() {
        if ((main = create("main")) == null) return;
        main.action("CloseButton", this::toggle);
        // selected copies the loop variable so each tab lambda captures its own page number.
        for (int page = 1; page <= 3; page++) { int selected = page; main.action("Tab_Button_0"+page, () -> selectPage(selected)); }
        main.action("DetermineButton", () -> send("/petgettype"));
        main.action("FeedTimeButton", () -> feed(0)); main.action("FeedEvolButton", () -> send("/petevolutionopen")); main.action("FeedExpButton", () -> feed(2));
        main.action("PetSealIconSlot:0", this::sealActions); for (int i = 0; i < 3; i++) main.action("PetSkillSlot:"+i, this::skillActions);
        main.action("Change_Pet_Slot:0", () -> pickSeal(id -> { attrSeal = id; refresh(); }));
        main.action("Change_Pet_Slot:1", () -> findItem(55033, id -> { attrItem = id; refresh(); }));
        // Both an attribute seal and the vnum 55033 item must be chosen before the confirm dialog
        // appears.
        main.action("Pet_Change_Button", () -> { if (attrSeal < 0 || attrItem < 0) host.notice(text("GROWTH_PET_NO_MATERIAL", "Uygun eşya yok.")); else confirm(text("PET_ATTR_CONFIRMATION", "Değiştir"), () -> send("/petchangeattr " + attrSeal + " " + attrItem)); });
        main.action("Attr_Clear_Button", () -> { attrItem = attrSeal = -1; refresh(); });
        // Choosing a new revive seal clears every material cell chosen for the old one.
        main.action("Revive_Pet_Slots:0", () -> pickSeal(id -> { reviveSeal = id; Arrays.fill(reviveCells, -1); refresh(); }));
        // Widgets 10 to 19 map to reviveCells 0 to 9. Tapping a filled cell empties it; tapping an
        // empty one picks a vnum 55100 item, and a slot already used in another cell is silently
        // ignored.
        for (int i = 10; i < 20; i++) { int cell = i - 10; main.action("Revive_Pet_Slots:"+i, () -> { if (reviveCells[cell] >= 0) { reviveCells[cell] = -1; refresh(); } else findItem(55100, id -> { for (int used : reviveCells) if (used == id) return; reviveCells[cell] = id; refresh(); }); }); }
        main.action("Revive_Accept_Button", this::reviveSelected);
        main.action("Revive_Clear_Button", () -> { reviveSeal = -1; Arrays.fill(reviveCells, -1); refresh(); });
        selectPage(1);
    }
    /**
     * Page 1 shows the main layout, page 2 attr and any other page revive; an open feed or
     * evolution window is closed first.
     */
    private void selectPage(int page) { closeAuxiliary(); main.page(page == 1 ? "main" : page == 2 ? "attr" : "revive", page); refresh(); }
    private void resetSelections() { reviveSeal = attrItem = attrSeal = -1; Arrays.fill(reviveCells, -1); }
    /**
     * Looks up the slot among the inventory rows; -1 or a slot not in the snapshot gives vnum 0.
     */
    private int vnumAt(int slot) { if (slot >= 0) for (int[] item : items(0, 0)) if (item[0] == slot) return item[1]; return 0; }

    private void refresh() {
        int seal = value(7);
        // The mini window is updated whenever a pet is summoned, even when main is closed.
        if (mini != null && seal != 0) { mini.icon("pet_icon_slot:0", icons.find(seal)); updateGauges(mini, "pet_mini_EXPGauge_"); updateSkills(mini, "mini_skill_slot0:", true); }
        if (main == null || !mainOpen) return;
        boolean active = seal != 0;
        main.icon("PetSealIconSlot:0", active ? icons.find(seal) : null);
        // A skill id below 0 marks an empty slot, so two learned skills shows the name followed by
        // "(2)".
        int skills = 0; for (int i = 0; i < 3; i++) if (value(22+i*2) >= 0) skills++;
        main.setText("PetName", active ? state[6]+" ("+skills+")" : "");
        main.setText("EvolName", active ? text("PET_INFORMATION_STAGE"+(value(10)+1), "") : "");
        main.setText("LevelValue", active ? Integer.toString(value(9)) : "");
        // Index 11 divided by 1440, truncated: 4320 shows 3 followed by the DAY text.
        main.setText("AgeValue", active ? Long.toString(amount(11)/1440)+text("DAY", "d") : "");
        // Seconds left until the expiry at index 12, as whole hours: 7300 s shows 2h; a past
        // expiry shows 0.
        long remaining = Math.max(0, amount(12)-System.currentTimeMillis()/1000); main.setText("LifeTextValue", active ? Long.toString(remaining/3600)+text("HOUR", "h") : "");
        String[] stats = {"HpValue", "AttValue", "DefValue"};
        // Stats are stored in tenths: 125 becomes "12.5%". Locale.ROOT keeps the decimal point
        // regardless of device language.
        for (int i = 0; i < stats.length; i++) main.setText(stats[i], active ? String.format(Locale.ROOT, "%.1f%%", value(19+i)/10.0) : "");
        updateGauges(main, "UpBringing_Pet_EXPGauge_"); updateSkills(main, "PetSkillSlot:", false);
        main.setText("PetDetermineInfoText", value(18) == 0 ? "" : text("PET_ATTR_DETERMINE_TYPE"+value(18), ""));
        main.icon("Change_Pet_Slot:0", icons.find(vnumAt(attrSeal))); main.icon("Change_Pet_Slot:1", icons.find(vnumAt(attrItem)));
        main.icon("Revive_Pet_Slots:0", icons.find(vnumAt(reviveSeal))); main.icon("Revive_Pet_Slots:1", icons.find(vnumAt(reviveSeal)));
        for (int i = 0; i < reviveCells.length; i++) main.icon("Revive_Pet_Slots:"+(i+10), icons.find(vnumAt(reviveCells[i])));
    }
    /**
     * Draws the exp gauges, the fifth item-exp gauge with its blink, and the life gauge, and
     * enables the exp feed button only when it can be used.
     */
    private void updateGauges(PcGrowthPetWindow window, String prefix) {
        // Each ratio is 0 when its denominator is 0 or less, which avoids dividing by zero.
        double exp = amount(14) > 0 ? amount(13)/(double) amount(14) : 0, item = amount(16) > 0 ? amount(15)/(double) amount(16) : 0;
        // The exp ratio is spread over four gauges: ratio 0.6 passes 2.4, 1.4, 0.4 and -0.6 to
        // gauges 01 to 04.
        for (int i = 0; i < 4; i++) window.progress(prefix+"0"+(i+1), exp*4-i);
        // Ready means exp is full and item exp is not; then the fifth gauge shows full instead of
        // its own ratio.
        boolean ready = amount(14) > 0 && amount(13) >= amount(14) && amount(15) < amount(16); window.progress(prefix+"05", ready ? 1 : item);
        // While ready, the fifth gauge dims to 0.25 in the second half of every uptime second, but
        // only as often as this method runs.
        View view = window.widget(prefix+"05"); if (view != null) view.setAlpha(!ready || SystemClock.uptimeMillis()%1000 < 500 ? 1 : 0.25f);
        View feed = window.widget("FeedExpButton"); if (feed != null) feed.setEnabled(ready);
        // The first row starting with "B" and a tab supplies the total life span used to scale the
        // life gauge.
        long total = 0; for (int i = 29; i < state.length; i++) if (state[i].startsWith("B\t")) { total = Long.parseLong(state[i].substring(2)); break; }
        window.progress("LifeGauge", total > 0 ? Math.max(0, amount(12)-System.currentTimeMillis()/1000)/(double) total : 0);
    }
    /**
     * Skill images come from the layout's skills map keyed by skill id. Without a pet, or for an
     * empty slot, the "empty" image is used; an unknown id falls back to "empty" only when active
     * is false.
     */
    private void updateSkills(PcGrowthPetWindow window, String prefix, boolean active) {
        JSONObject skills = layout.optJSONObject("skills"); if (skills != null) for (int i = 0; i < 3; i++) { int skill = value(22+i*2); String image = value(7) != 0 && skill >= 0 ? skills.optString(Integer.toString(skill)) : skills.optString("empty"); window.skill(prefix+i, image.isEmpty() && !active ? skills.optString("empty") : image); }
    }

    /**
     * Built once on first use, with a close button drawn from the taskbar skin, or a plain × when
     * that skin fails to load.
     */
    private void showHatch() {
        if (hatchWindow == null) {
            hatchWindow = create("hatch"); if (hatchWindow == null) return;
            hatchWindow.action("HatchingButton", this::submitHatch);
            PcButtonSkin closeSkin = PcButtonSkin.load(getContext().getAssets(), "pc/ui/taskbar/", "close_button_01.sub", "close_button_02.sub", "close_button_03.sub");
            Button close = new Button(getContext()); if (closeSkin != null) closeSkin.apply(getResources(), close); else close.setText("×"); close.setContentDescription(text("UI_CLOSE", "Kapat"));
            hatchWindow.put("CloseButton", close, 151, 8, 16, 16, "");
            hatchWindow.action("CloseButton", this::finishHatch);
        }
        // Each reopen clears the typed name and any retry wait.
        hatchOpen = true; hatchRetryAt = 0; ((EditText) hatchWindow.widget("pet_name")).setText("");
        hatchWindow.setText("TitleName", text("PET_HATCHING_WINDOW_TITLE", "Kuluçka Makinesi"));
        // The price gets dot thousand separators: 1500000 becomes "1.500.000 Yang".
        hatchWindow.setText("HatchingMoney", text("GUILD_BUILDING_PRICE", "Ücret")+" "+String.format(Locale.ROOT, "%,d", amount(5)).replace(',', '.')+" Yang");
        hatchWindow.icon("HatchingItemSlot:0", icons.find(value(4))); applyVisibility(); hatchWindow.bringToFront();
    }
    /**
     * After a successful send, further taps are ignored for 700 ms.
     */
    private void submitHatch() {
        if (!hatchOpen || SystemClock.uptimeMillis() < hatchRetryAt) return;
        EditText edit = (EditText) hatchWindow.widget("pet_name"); String name = edit.getText().toString().trim();
        if (!validName(name)) { edit.setError(text("GROWTH_PET_CHAT_NAME_IS_FALSE", "4 ila 12 karakterli bir ad gir.")); return; }
        hideKeyboard(edit); if (send("/pet_hatch "+name)) hatchRetryAt = SystemClock.uptimeMillis()+700;
    }
    /**
     * Needs at least 4 characters, at most 12 UTF-8 bytes and no whitespace: "Kedi" passes, while
     * seven two-byte letters (14 bytes) fail.
     */
    private static boolean validName(String value) { int bytes = value.getBytes(StandardCharsets.UTF_8).length; return value.length() >= 4 && bytes <= 12 && value.codePoints().noneMatch(Character::isWhitespace); }
    private void hideKeyboard(View focus) { InputMethodManager input = getContext().getSystemService(InputMethodManager.class); if (input != null) input.hideSoftInputFromWindow(focus.getWindowToken(), 0); focus.clearFocus(); }
    private void finishHatch() { if (hatchWindow != null && hatchOpen) hideKeyboard(hatchWindow.widget("pet_name")); hatchOpen = false; applyVisibility(); }

    /**
     * The seal slot is captured when the menu opens. Rename needs a vnum 55008 item and then a
     * name; the box option needs a vnum 55002 item and a confirmation.
     */
    private void sealActions() { if (value(7) == 0) return; int id = value(8); String[] options = {text("PET_UNSUMMON", "Geri çağır"), text("PET_NAME_CHANGE", "İsim değiştir"), text("PET_TRANSPORT_BOX", "Taşıma kutusu")}; choose(text("PET_INFORMATION_TITLE", "Pet"), options, index -> { if (index == 0) send("/pet_use "+id); else if (index == 1) findItem(55008, item -> askName(name -> send("/pet_name "+id+" "+item+" "+name))); else findItem(55002, item -> confirm(options[2], () -> send("/pet_box "+id+" "+item))); }); }
    /**
     * The skill book list is the 55010 to 55038 range as filtered in items().
     */
    private void skillActions() { String[] options = {text("PET_SKILL_BOOK", "Beceri kitabı"), text("PET_SKILL_DELETE", "Beceri sil")}; choose(text("PET_INFORMATION_SKILL", "Beceri"), options, index -> { if (index == 0) pick("PET_SKILL_BOOK", item -> send("/pet_use "+item), 55010, 55038); else removeSkill(); }); }
    /**
     * Emits one add-item line per filled cell, with widget index cell+10, and then the revive
     * line. Cells 0 and 2 holding slots 40 and 41 give "/petfeedadditem 3 10 40", "/petfeedadditem
     * 3 12 41", then "/pet_revive_special" and the seal slot.
     */
    private void reviveSelected() { StringBuilder commands = new StringBuilder(); for (int i = 0; i < reviveCells.length; i++) if (reviveCells[i] >= 0) commands.append("/petfeedadditem 3 ").append(i+10).append(' ').append(reviveCells[i]).append('\n'); if (reviveSeal < 0 || commands.length() == 0) { host.notice(text("GROWTH_PET_NO_MATERIAL", "Uygun eşya yok.")); return; } String command = commands.append("/pet_revive_special ").append(reviveSeal).toString(); confirm(text("PET_REVIVE_TITLE", "Dirilt"), () -> send(command)); }
    /**
     * Clearing feedType first makes feedEligible return null. The inventory is refreshed even when
     * no window was open.
     */
    private void closeAuxiliary() { feedType = -1; host.refreshInventory(); if (auxiliary != null) { removeView(auxiliary); auxiliary = null; applyVisibility(); } }
    /**
     * Opening a new auxiliary window always closes the previous one, so at most one exists. Its
     * close button sits 25 units in from the right edge.
     */
    private PcGrowthPetWindow auxiliary(String kind, String title) { closeAuxiliary(); PcGrowthPetWindow window = create(kind); if (window == null) return null; auxiliary = window; window.setTitle(title); Button close = new Button(getContext()); PcButtonSkin closeSkin = PcButtonSkin.load(getContext().getAssets(), "pc/ui/taskbar/", "close_button_01.sub", "close_button_02.sub", "close_button_03.sub"); if (closeSkin != null) closeSkin.apply(getResources(), close); else close.setText("×"); close.setContentDescription(text("UI_CLOSE", "Kapat")); window.put("Close", close, window.width-25, 9, 16, 16, ""); window.action("Close", this::closeAuxiliary); applyVisibility(); window.bringToFront(); return window; }

    /**
     * Reads "E" rows (vnum, count) into requirements and opens layout evo0 to evo7 by their count;
     * more than 7 opens nothing. Each material shows how many of that vnum the inventory holds
     * against the need, and Apply is enabled only when every need is met.
     */
    private void evolve() { ArrayList<int[]> requirements = new ArrayList<>(); for (int i = 29; i < state.length; i++) { String[] part = state[i].split("\t"); if (part.length == 3 && "E".equals(part[0])) try { requirements.add(new int[]{Integer.parseInt(part[1]), Integer.parseInt(part[2])}); } catch (NumberFormatException ignored) { } } if (requirements.size() > 7) return; PcGrowthPetWindow window = auxiliary("evo"+requirements.size(), text("PET_EVOLUTION", "Evrim")); if (window == null) return; boolean enough = true; for (int i = 0; i < requirements.size(); i++) { int[] needed = requirements.get(i); int count=0; for (int[] item : items(needed[0], needed[0])) count += item[2]; window.icon("Material"+i+":0", icons.find(needed[0])); window.setText("Count"+i, count+" / "+needed[1]); enough &= count >= needed[1]; } window.widget("Apply").setEnabled(enough); window.action("Apply", () -> { if (send("/petevolutionupgrade")) closeAuxiliary(); }); }

    /**
     * Needs a summoned pet. Records feedType and the seal slot so update() closes the window if
     * the pet changes. The window's right edge is placed at the container's centre, clamped at 0.
     * Tapping a cell clears that slot and any cells its tall icon covers. Apply sends one add-item
     * line per cell holding a slot, skipping covered cells, then "/petfeedeat" with the type.
     */
    private void feed(int type) { if (value(7) == 0) { host.notice(text("GROWTH_PET_CHAT_SUMMON_FIRST", "Önce bir pet çağır.")); return; } PcGrowthPetWindow window = auxiliary("feed"+type, type == 0 ? text("GROWTH_PET_TITLE_FEED_LIFE", "Besle") : text("GROWTH_PET_TITLE_FEED_ITEMEXP", "Nesne EXP")); if (window == null) return; feedType = type; feedSeal = value(8); host.inventory(); window.setX(Math.max(0, getWidth()/2f-window.width*window.getScaleX())); Arrays.fill(feedCells, -1); long remaining = Math.max(0, amount(12)-System.currentTimeMillis()/1000); window.setText("FeedInfo", type == 0 ? remaining/3600+text("HOUR", "h") : Long.toString(Math.max(0, amount(16)-amount(15)))+" EXP"); for (int i = 0; i < feedCells.length; i++) { int cell = i; window.action("FeedSlots:"+i, () -> { int slot = feedCells[cell]; if (slot < 0) return; for (int j = 0; j < feedCells.length; j++) if (feedCells[j] == slot || feedCells[j] == -slot - 2) feedCells[j] = -1; window.icon("FeedSlots:"+cell, null); window.widget("FeedSlots:"+cell).getLayoutParams().height=32; window.widget("FeedSlots:"+cell).requestLayout(); host.refreshInventory(); }); } window.action("Apply", () -> { StringBuilder command=new StringBuilder(); for (int i = 0; i < feedCells.length; i++) if (feedCells[i] >= 0) command.append("/petfeedadditem ").append(type).append(' ').append(i).append(' ').append(feedCells[i]).append('\n'); if (command.length() != 0) { String payload = command.append("/petfeedeat ").append(type).toString(); confirm(text("PET_FEED_TITLE", "Besle"), () -> { if (send(payload)) closeAuxiliary(); }); } }); }
    /**
     * Returns null when no feed window is open, so the caller does not handle the tap. Returns
     * false for the summoned pet's own slot, a vnum the host rejects, exp feeding while not ready,
     * or a slot already placed.
     */
    Boolean feedEligible(int slot, int vnum) { if (feedType < 0 || auxiliary == null) return null; if (slot == value(8) || !host.feedType(feedType, vnum)) return false; if (feedType == 2 && (amount(13) < amount(14) || amount(15) >= amount(16))) return false; for (int used : feedCells) if (used == slot) return false; return true; }
    /**
     * Returns true whenever a feed window consumed the tap, including when it was refused or the
     * grid is full.
     */
    boolean selectFeedItem(int slot, int vnum) {
        Boolean allowed = feedEligible(slot, vnum); if (allowed == null) return false; if (!allowed) { host.notice(text("GROWTH_PET_CHAT_CANNOT_USE_THIS_ITEM", "Bu eşya seçilemiyor.")); return true; }
        // The icon's height in 32-pixel rows sets how many cells it covers, clamped to 1 to 3: a
        // 96 px bitmap covers 3, and a missing one covers 1.
        Bitmap sprite = icons.find(vnum); int height = sprite == null ? 1 : Math.max(1, Math.min(3, sprite.getHeight() / 32));
        // Tall icons span cells one row (5 cells) apart; the cells below the first hold -slot - 2.
        for (int x = 0; x < feedCells.length; x++) { boolean fits = x + (height - 1) * 5 < feedCells.length; for (int y = 0; fits && y < height; y++) fits = feedCells[x+y*5] == -1; if (!fits) continue; feedCells[x] = slot; for (int y = 1; y < height; y++) feedCells[x+y*5] = -slot - 2; auxiliary.icon("FeedSlots:"+x, sprite); View view = auxiliary.widget("FeedSlots:"+x); view.getLayoutParams().height = height * 32; view.requestLayout(); host.refreshInventory(); return true; }
        // Reached only when no column position has enough empty cells stacked below it.
        host.notice(text("GROWTH_PET_CHAT_FEED_WINDOW_IS_FULL", "Besleme penceresi dolu.")); return true;
    }

    /**
     * Hides the keyboard before removal because a rename dialog may hold focus.
     */
    private void dismissChoice() { if (choiceWindow == null) return; hideKeyboard(choiceWindow); removeView(choiceWindow); choiceWindow = null; applyVisibility(); }
    private Button choiceButton(String label, Runnable action) { Button button=new Button(getContext()); button.setText(label); button.setTypeface(font); PcTextSizes.set(button, 0, 12, 0); button.setTextColor(0xffeee6d5); button.setAllCaps(false); button.setPadding(3,0,3,0); PcButtonSkin buttonSkin=PcButtonSkin.load(getContext().getAssets(), "pc/ui/intro-controls/", "middle_button_01.sub", "middle_button_02.sub", "middle_button_03.sub"); if (buttonSkin != null) buttonSkin.apply(getResources(), button); button.setOnClickListener(v -> action.run()); return button; }
    /**
     * Each button ignores taps once the dialog has been replaced, the epoch has changed, or the
     * view is disabled. The dialog closes before the callback runs, so the callback can open
     * another dialog.
     */
    private void choose(String title, String[] options, IntConsumer result) { dismissChoice(); int generation=epoch; PcGrowthPetWindow window=create("choice"); if (window == null) return; choiceWindow=window; window.setTitle(title); ScrollView scroll=new ScrollView(getContext()); LinearLayout list=new LinearLayout(getContext()); list.setOrientation(LinearLayout.VERTICAL); scroll.addView(list); for (int i=0; i < options.length; i++) { int option=i; list.addView(choiceButton(options[i], () -> { if (choiceWindow != window || generation != epoch || !enabled) return; dismissChoice(); result.accept(option); }), new LinearLayout.LayoutParams(264, 32)); } window.put("Options", scroll, 18, 38, 264, 270, ""); window.put("Cancel", choiceButton(text("UI_CANCEL", "İptal"), this::dismissChoice), 90, 320, 120, 25, ""); applyVisibility(); window.bringToFront(); }
    /**
     * Reuses the hatch layout as a rename dialog in the choice slot, with price and title text
     * blanked; the name is checked by validName before the callback.
     */
    private void askName(Consumer<String> result) { dismissChoice(); int generation=epoch; PcGrowthPetWindow window=create("hatch"); if (window == null) return; choiceWindow=window; window.setTitle(text("PET_NAME_CHANGE", "İsim değiştir")); window.setText("HatchingMoney", ""); window.setText("TitleName", ""); EditText edit=(EditText) window.widget("pet_name"); window.action("HatchingButton", () -> { if (generation == epoch && choiceWindow == window && enabled) { String value=edit.getText().toString().trim(); if (!validName(value)) edit.setError(text("GROWTH_PET_CHAT_NAME_IS_FALSE", "4 ila 12 karakterli bir ad gir.")); else { dismissChoice(); result.accept(value); } } }); window.put("Cancel", choiceButton("×", this::dismissChoice), 151, 8, 16, 16, ""); applyVisibility(); window.bringToFront(); }
    /**
     * A single-option choice dialog with a warning text laid over it; the action runs only on OK.
     */
    private void confirm(String title, Runnable action) { choose(title, new String[]{text("UI_OK", "Tamam")}, index -> action.run()); if (choiceWindow != null) { TextView text=new TextView(getContext()); text.setText(text("GROWTH_PET_CONSUME_CONFIRM", "Seçilen malzeme tüketilecek.")); text.setTypeface(font); text.setTextColor(0xffeee6d5); PcTextSizes.set(text, 0, 12, 0); text.setGravity(Gravity.CENTER); choiceWindow.put("Message",text,18,105,264,100,""); } }

    /**
     * Rows from index 29 parse as slot, vnum, count; rows that fail to parse, such as B and E
     * lines, are skipped. min 0 matches every vnum. The 55010 to 55038 query leaves out 55028 to
     * 55033 and 55038.
     */
    private ArrayList<int[]> items(int min, int max) { ArrayList<int[]> result = new ArrayList<>(); if (state == null) return result; for (int i = 29; i < state.length; i++) { try { String[] part = state[i].split("\t"); int vnum = Integer.parseInt(part[1]); if ((min == 0 || vnum >= min && vnum <= max) && (min != 55010 || max != 55038 || vnum < 55028 || vnum > 55033 && vnum != 55038)) result.add(new int[]{Integer.parseInt(part[0]), vnum, Integer.parseInt(part[2])}); } catch (RuntimeException ignored) { } } return result; }
    /**
     * Labels read as name ×count. The callback receives the chosen item's inventory slot, not its
     * vnum.
     */
    private void pick(String title, IntConsumer result, int min, int max) { ArrayList<int[]> source=items(min,max); if (source.isEmpty()) { host.notice(text("GROWTH_PET_NO_MATERIAL", "Uygun eşya yok.")); return; } String[] labels=new String[source.size()]; for (int i=0; i < labels.length; i++) labels[i]=host.name(source.get(i)[1])+" ×"+source.get(i)[2]; choose(text(title, title), labels, index -> result.accept(source.get(index)[0])); }
    private void pickSeal(IntConsumer result) { pick("PET_INFORMATION_TITLE", result, 55701, 55713); }
    private void findItem(int vnum, IntConsumer result) { pick("PET_SELECT_ITEM", result, vnum, vnum); }
    /**
     * Levels come from the odd indices 23, 25, 27. The fourth option uses vnum 55029 with index 0;
     * the others use 55030 with their own index, for example "/petremoveskill 1 55030 17".
     */
    private void removeSkill() { if (value(7) == 0) return; String[] options=new String[4]; for (int i=0; i < 3; i++) options[i]=text("PET_SKILL", "Beceri")+" "+(i+1)+" Lv. "+value(23+i*2); options[3]=text("PET_ALL_SKILLS", "Tüm beceriler"); choose(text("PET_SKILL_DELETE", "Beceri sil"), options, index -> findItem(index == 3 ? 55029 : 55030, item -> confirm(text("PET_SKILL_DELETE", "Beceri sil"), () -> send(new StringBuilder("/petremoveskill ").append(index == 3 ? 0 : index).append(" ").append(index == 3 ? 55029 : 55030).append(" ").append(item).toString())))); }

    /**
     * The scale is the HUD scale, capped so the window still fits the container. Pivot 0 makes X
     * and Y the top-left corner. Mini goes 10 units from the left and 150 units above the bottom.
     */
    private void position(PcGrowthPetWindow window, boolean miniPosition) {
        if (window == null || getWidth() == 0 || getHeight() == 0) return;
        float scale = Math.min(MobileHudLayout.scale(getWidth(), getHeight()), Math.min((float) getWidth() / window.width, (float) getHeight() / window.height));
        window.setPivotX(0); window.setPivotY(0); window.setScaleX(scale); window.setScaleY(scale);
        window.setX(miniPosition ? 10 * scale : (getWidth() - window.width * scale) / 2);
        window.setY(miniPosition ? getHeight() - 150 * scale : (getHeight() - window.height * scale) / 2);
    }
    /**
     * Every resize places all windows again, which discards any dragged positions.
     */
    @Override protected void onSizeChanged(int w, int h, int oldW, int oldH) { super.onSizeChanged(w,h,oldW,oldH); position(main,false); position(mini,true); position(hatchWindow,false); position(auxiliary,false); position(choiceWindow,false); }

    /**
     * update() ignores a null result or one with fewer than 29 fields.
     */
    static native String[] nativeSnapshot();
    static native boolean nativeCommand(int generation, String command);
}

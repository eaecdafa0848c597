/*
 * Builds and runs a guild window with six pages (info, board, members, land, skills, grades),
 * along with a guild-war scoreboard HUD, a leader build badge and modal popups for text or amount
 * input and for declaring or answering wars. It polls a native snapshot string at most every 250
 * ms, parses it into a PcGuildState and compares its revision counters with the ones last rendered
 * to choose between no redraw, a board-only redraw or a full rebuild. Page layouts come from JSON
 * node trees that render() turns into positioned views, registering each by name in a map that the
 * page fillers then write values into. Every user action goes through sendFor(), which encodes
 * text and hands an action kind plus two integers to the Host. Epoch and guild id are captured
 * when a popup opens and checked again before sending, so an answer is dropped if the snapshot has
 * moved to another guild or session.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// PC guild UI.
final class PcGuildView extends FrameLayout {
    /**
     * Callbacks into the surrounding game UI that supply dialogs, skill data and land data. The
     * default methods let a host implement only the core prompts and still work, with action()
     * falling through to the native call.
     */
    interface Host {
        void invite(String text, Runnable yes, Runnable no);

        void notice(String text);

        void question(String text, String title, Runnable yes);

        void input(String title, String value, int max, Predicate<String> ok);

        void land();

        Bitmap skillIcon(int vnum);

        String skillName(int vnum);

        /**
         * Without an override, the description is just two strings, the skill name and its level
         * digits, which showSkill joins with a blank line.
         */
        default List<String> skillDescription(int vnum, int level) {
            return Arrays.asList(skillName(vnum), Integer.toString(level));
        }

        /**
         * Hosts with no separate build screen reuse land(), so the build badge always does
         * something.
         */
        default void build() {
            land();
        }

        /**
         * A null result makes apply() track the land revision as -1 and makes land() show every
         * field as not owned.
         */
        default int[] landState() {
            return null;
        }

        default void requestLand() {
        }

        default void popup(String text) {
            notice(text);
        }

        /**
         * A false return makes sendFor show the action-timer notice, so overrides must report
         * whether the action was accepted.
         */
        default boolean action(int epoch, int guild, int kind, int a, int b, byte[] text) {
            return nativeAction(epoch, guild, kind, a, b, text);
        }

        default void image(boolean symbol, int epoch, int slot) {
        }
    }
    /**
     * Prefix for the page layouts, the asset path map, the runtime locale table and every stem
     * that the path map resolves to.
     */
    private static final String ROOT = "pc/ui/guild/";
    /**
     * Prefix of lookup keys into the asset path map, not a path that is opened directly; bitmap()
     * and skin() lower-case the full key before looking it up.
     */
    private static final String PUBLIC = "d:/ykor work/ui/public/";
    /**
     * Index 0 is the window frame holding the tab button positions, and indexes 1 to 6 are the
     * pages for tabs 0 to 5, which rebuild reads as layouts[tab + 1].
     */
    private final PcUiLayout[] layouts = new PcUiLayout[7];
    /**
     * Cache keyed by the lower-cased asset key. Keys with no path-map entry, or whose sub-image or
     * atlas fails to load, return null without being stored, so they are looked up again on every
     * call.
     */
    private final Map<String, Bitmap> images = new HashMap<>();
    /**
     * Cache keyed by the three original-case names joined with '|'; a null skin is stored as well,
     * so a missing key is not looked up again.
     */
    private final Map<String, PcButtonSkin> skins = new HashMap<>();
    /**
     * Left, center and right title-bar pieces shared by the main panel and every popup header.
     */
    private final Bitmap[] titles = new Bitmap[3];
    /**
     * Name-to-view registry for the current page; value() writes through it, and rebuild clears it
     * so stale views are never updated.
     */
    private final Map<String, View> nodes = new HashMap<>();
    private final PcWindowDragGesture drag = new PcWindowDragGesture();
    /**
     * Views that the last board() call added to the page, kept so board() can run again without a
     * full rebuild.
     */
    private final List<View> boardRows = new ArrayList<>();
    /**
     * Maps an opponent slot to the answer-state value already answered, so the war invite is not
     * shown again until that state changes. It is cleared on a guild or epoch change and pruned
     * when the war leaves the list.
     */
    private final Map<Integer, Integer> warAnswered = new HashMap<>();
    private final Typeface font;
    private final PcThinBoard board;
    private final PcThinBoard thin;
    private final Host host;
    private final PcListScrollArt memberScrollArt;
    private final JSONObject paths;
    private final PcButtonSkin closeSkin;
    private final JSONObject runtimeLocales;
    private PcChatLocale serverLocale;
    private FrameLayout panel;
    private FrameLayout page;
    private FrameLayout inputPopup;
    private FrameLayout drop;
    private FrameLayout warHud;
    private EditText comment;
    /**
     * Latest parsed snapshot; it is null until the first successful apply and again after release.
     */
    private PcGuildState state;
    /**
     * Selected page, 0 to 5, which indexes both the tab names and layouts[tab + 1].
     */
    private int tab;
    /**
     * Guild id and epoch of the last applied snapshot; when either changes, apply resets the
     * per-guild state.
     */
    private int guildOwner = -1;
    /**
     * Snapshot, mark, locale and land revisions that the visible page was built from; -1 means
     * nothing has been rendered yet, so the first comparison always differs.
     */
    private int revision = -1;
    private int epoch = -1;
    private int markRevision = -1;
    private int locale = -1;
    private int inviteSeen = -1;
    private int landRevision = -1;
    /**
     * Member list scroll offset, kept here so a rebuild can restore it.
     */
    private int memberScrollY;
    /**
     * Current panel and popup scale, written by position() and used to bound drags in screen
     * pixels.
     */
    private float scale = 1f;
    /**
     * Dragged panel position in parent pixels; -1 means centered.
     */
    private float savedX = -1;
    private float savedY = -1;
    /**
     * Dragged popup position; each new popup resets it to -1 so it opens centered.
     */
    private float popupX = -1;
    private float popupY = -1;
    /**
     * Uptime before which update() skips polling.
     */
    private long pollAt;
    /**
     * Board comment text saved when the edit field is torn down, then restored into the next
     * editline that render() creates.
     */
    private String draft = "";
    /**
     * Fingerprint of the HUD content and parent geometry that the current warHud was built for;
     * empty when there is no HUD.
     */
    private String warHudText = "";
    /**
     * Language the building catalog was loaded for; rebuild reloads the catalog when PcGameLocale
     * reports another one.
     */
    private String catalogLanguage;
    private PcAuxiliaryCatalog buildingCatalog;
    /**
     * Decides when a refresh may run around touch gestures; dispatchTouchEvent opens and closes
     * it, and apply and rebuild ask it for permission.
     */
    private final PcTouchRefreshGate gate = new PcTouchRefreshGate();
    private FrameLayout buildBadge;

    /**
     * The runtime table for the current language wins whenever it has the key, even if its value
     * is empty; otherwise the shared game locale supplies the text.
     */
    private String translate(String key) {
        JSONObject table = runtimeLocales.optJSONObject(PcGameLocale.language());
        return table != null && table.has(key)
                ? table.optString(key)
                : PcGameLocale.current().text(key);
    }

    /**
     * Grade names beginning with "[LS;" are server locale tokens and go through PcChatLocale,
     * which is created on first need; all other names are shown as stored.
     */
    private String gradeName(int grade) {
        String value = state.grades[grade];
        if (!value.startsWith("[LS;")) return value;
        if (serverLocale == null) serverLocale = new PcChatLocale(getContext());
        return serverLocale.formatServer(value);
    }

    private String localized(String value) {
        return value.startsWith("@locale:") ? translate(value.substring(8)) : value;
    }

    /**
     * Loads every asset up front and throws IOException if any layout is missing or any JSON is
     * malformed, so a constructed view always has all layouts and both tables. It starts GONE and
     * non-clickable until open() or a popup shows it.
     */
    PcGuildView(Context context, Typeface typeface, PcThinBoard bigBoard,
                PcThinBoard smallBoard, Host host) throws IOException {
        super(context);
        font = typeface;
        board = bigBoard;
        thin = smallBoard;
        this.host = host;
        memberScrollArt = new PcListScrollArt(context.getAssets());
        String[] names = {
                "guildwindow",
                "guildwindow_guildinfopage_eu",
                "guildwindow_boardpage",
                "guildwindow_memberpage",
                "guildwindow_baseinfopage",
                "guildwindow_guildskillpage",
                "guildwindow_gradepage"
        };
        // Layout names are loaded in the same order as the layouts index convention: frame first,
        // then the six pages.
        for (int i = 0; i < names.length; i++) {
            layouts[i] = PcUiLayout.load(context.getAssets(),
                    ROOT + names[i] + ".json");
            if (layouts[i] == null) {
                throw new IOException("PC guild page missing: " + names[i]);
            }
        }
        // Reads assets.json fully through a 4 KB buffer before parsing, because JSONObject needs
        // the complete text; a JSON error is rethrown as IOException.
        try (InputStream stream = PcAssets.open(context.getAssets(),
                ROOT + "assets.json")) {
            ByteArrayOutputStream value = new ByteArrayOutputStream();
            byte[] piece = new byte[4096];
            for (int count = stream.read(piece); count != -1; count = stream.read(piece))
                value.write(piece, 0, count);
            paths = new JSONObject(new String(value.toByteArray(), StandardCharsets.UTF_8));
        } catch (JSONException exception) {
            throw new IOException(exception);
        }
        String[] parts = {"left", "center", "right"};
        for (int i = 0; i < parts.length; i++)
            titles[i] = PcUiTextures.load(context.getAssets(),
                    "pc/ui/inventory/titlebar_" + parts[i] + ".tga");
        closeSkin = PcButtonSkin.load(context.getAssets(),
                "pc/ui/taskbar/", "close_button_01.sub",
                "close_button_02.sub", "close_button_03.sub");
        // Same full read for the runtime translation table that translate() checks before the game
        // locale.
        try (InputStream stream = PcAssets.open(context.getAssets(), ROOT + "runtime-locales.json")) {
            ByteArrayOutputStream value = new ByteArrayOutputStream();
            byte[] piece = new byte[4096];
            for (int count = stream.read(piece); count != -1; count = stream.read(piece))
                value.write(piece, 0, count);
            runtimeLocales = new JSONObject(new String(value.toByteArray(), StandardCharsets.UTF_8));
        } catch (JSONException exception) {
            throw new IOException(exception);
        }
        // Recording the load language lets rebuild detect a later language switch and reload the
        // catalog.
        catalogLanguage = PcGameLocale.language();
        buildingCatalog = PcAuxiliaryCatalog.load(path -> PcAssets.open(context.getAssets(), path), catalogLanguage);
        // Non-clickable so the empty area does not swallow touches; dispatchTouchEvent also
        // refuses touches that start outside the panel, popup and badge.
        setClickable(false);
        setClipChildren(false);
        setVisibility(GONE);
    }

    /**
     * Throttles native polling to one snapshot per 250 ms: after a poll at 1000 ms, a call at 1100
     * returns at once and one at 1250 polls again. apply() ignores a null parse result.
     */
    void update() {
        long now = SystemClock.uptimeMillis();
        if (now < pollAt) return;
        pollAt = now + 250;
        apply(PcGuildState.parse(nativeSnapshot()));
    }

    /**
     * Handles a snapshot in a fixed order: reset on a guild change, then guild invite, then stale
     * war popup, then HUD, then close if not in game, and finally a possible redraw and the badge
     * sync.
     */
    void apply(PcGuildState value) {
        if (value == null) return;
        state = value;
        // A new epoch or guild id closes the window and forgets invite and war answers, so prompts
        // from the previous guild cannot be answered against the new one.
        if (epoch != value.epoch || guildOwner != value.id) {
            epoch = value.epoch;
            guildOwner = value.id;
            inviteSeen = -1;
            warAnswered.clear();
            close();
        }
        // Prompts once per invite revision. If the translated text has %s the inviter name goes
        // there, otherwise it is prepended; yes and no send kind 11 with the inviter id as both
        // guild and first argument and 1 or 0 as the second.
        if (value.invite != 0 && inviteSeen != value.inviteRevision) {
            inviteSeen = value.inviteRevision;
            int invitingGuild = value.invite;
            String prompt = translate("GUILD_DO_YOU_JOIN");
            host.invite(prompt.contains("%s") ? prompt.replace("%s", value.inviteName) : value.inviteName + prompt,
                    () -> sendFor(invitingGuild, 11, invitingGuild, 1, ""),
                    () -> sendFor(invitingGuild, 11, invitingGuild, 0, ""));
        }
        // Only war invite popups carry an int[] tag; such a popup closes once its war no longer
        // matches pendingWar, for example after the other side withdraws.
        if (inputPopup != null && inputPopup.getTag() instanceof int[]) {
            int[] war = (int[]) inputPopup.getTag();
            if (!pendingWar(war[0], war[1], war[2], war[3], war[4])) closeInput();
        }
        updateWarHud(value);
        // Leaving the game closes the window and skips the redraw logic; close() still syncs the
        // badge, which removes it because state.game is false.
        if (!value.game) { close(); return; }
        int marks = PcGuildMarks.INSTANCE.revision();
        int language = PcGameLocale.revision();
        int[] landState = host.landState();
        // Land revision comes from index 6 of the host land state, or -1 when the array is missing
        // or shorter than 7.
        int lands = landState == null || landState.length < 7
                ? -1 : landState[6];
        // A refresh needs the window open with no popup, then either the gate reporting ready or
        // any tracked revision differing (land only counts on tab 3), and finally gate.request()
        // granting it.
        if (isOpen() && inputPopup == null
                && (gate.ready()
                || revision != value.revision || markRevision != marks
                || locale != language || (tab == 3 && landRevision != lands))
                && gate.request()) {
            // While the board comment field is being edited and only snapshot or land data
            // changed, just the board rows are redrawn, so the edit field, its text and the
            // keyboard survive; locale or mark changes still rebuild.
            boolean boardEdit = tab == 1 && comment != null
                    && PcKeyboardWindows.isEditing(comment);
            if (boardEdit && locale == language && markRevision == marks) {
                revision = value.revision;
                markRevision = marks;
                locale = language;
                landRevision = lands;
                board();
            } else {
                revision = value.revision;
                markRevision = marks;
                locale = language;
                landRevision = lands;
                rebuild();
            }
        }
        // Runs on every applied snapshot so the badge follows leadership and build permission even
        // while the window is closed.
        syncBuildBadge();
    }

    /**
     * Picks at most one war to invite about and one to show on the HUD, then rebuilds the HUD only
     * when its fingerprint text changes.
     */
    private void updateWarHud(PcGuildState value) {
        // Drops answered entries whose opponent slot no longer appears in any war, so a later war
        // against the same guild prompts again.
        warAnswered.keySet().removeIf(key -> value.wars.stream()
                .noneMatch(war -> PcGuildState.toInt(war[2]) == key));
        String[] invite = null;
        String[] hudWar = null;
        for (String[] war : value.wars) {
            int slot = PcGuildState.toInt(war[2]);
            int kind = PcGuildState.toInt(war[4]);
            int answer = PcGuildState.toInt(war[5]);
            // Invite candidates are kind-3 wars with a non-empty enemy name, shown only to an
            // in-game leader whose recorded answer differs from the war's current answer state;
            // the first such war wins.
            if (invite == null && kind == 3 && !war[8].isEmpty() && value.game
                    && value.leader()
                    && !Objects.equals(warAnswered.get(slot), answer))
                invite = war;
            // Unlike the invite, the last kind-6 war in the list is the one shown.
            if (kind == 6) hudWar = war;
        }
        // A war invite never replaces an open popup; it is offered again on a later snapshot once
        // the popup closes.
        if (inputPopup == null && invite != null) showWarInvite(invite);
        if (value.game && hudWar != null) {
            // Returns without touching an existing HUD when there is no FrameLayout parent to
            // attach to.
            if (!(getParent() instanceof FrameLayout)) return;
            // Each row is a guild name, a bracketed value when the column read through
            // PcGuildState.i is not negative, and then a further column; enemy name, 7 and 10 form
            // the second row.
            String ourText = value.name
                    + (PcGuildState.toInt(hudWar[9]) >= 0
                    ? "(" + hudWar[9] + ")" : "")
                    + " " + hudWar[6];
            String enemyText = hudWar[8]
                    + (PcGuildState.toInt(hudWar[10]) >= 0
                    ? "(" + hudWar[10] + ")" : "")
                    + " " + hudWar[7];
            // The fingerprint adds parent identity and size, mark revision, map state and war[3],
            // so resizing, a new parent or new marks force a rebuild even when the score text is
            // the same.
            String text = ourText + "\n" + enemyText
                    + "|" + getParent().hashCode()
                    + "|" + ((View) getParent()).getWidth() + "x"
                    + ((View) getParent()).getHeight()
                    + "|" + PcGuildMarks.INSTANCE.revision()
                    + "|" + value.inWarMap + "|" + hudWar[3];
            // An unchanged fingerprint keeps the existing HUD and avoids recreating views on every
            // poll.
            if (warHud != null && text.equals(warHudText)) return;
            if (warHud != null)
                ((ViewGroup) warHud.getParent()).removeView(warHud);
            warHudText = text;
            warHud = new FrameLayout(getContext());
            // The join button appears only outside the war map when war[3] is non-zero; it takes
            // 26 px above the 230x50 scoreboard.
            boolean buttonWar = !value.inWarMap
                    && PcGuildState.toInt(hudWar[3]) != 0;
            int buttonHeight = buttonWar ? 26 : 0;
            FrameLayout scoreboard = new FrameLayout(getContext());
            if (thin != null) scoreboard.setBackground(thin.create(
                    getResources(), 230, 50));
            warHud.addView(scoreboard, at(230, 50, 0, buttonHeight));
            String[] rows = {ourText, enemyText};
            int[] ids = {value.id, PcGuildState.toInt(hudWar[2])};
            // Two rows 18 px apart, each with a 16x12 guild mark and a label to its right.
            for (int row = 0; row < 2; row++) {
                ImageView mark = new ImageView(getContext());
                mark.setImageBitmap(PcGuildMarks.INSTANCE.get(ids[row]));
                int y = row * 18;
                put(scoreboard, mark, 16, 12, 10, y + 10);
                TextView label = text(rows[row]);
                label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                put(scoreboard, label, 196, 18, 30, y + 7);
            }
            int slot = PcGuildState.toInt(hudWar[2]);
            if (buttonWar) {
                // Joining asks for confirmation first and only then sends kind 17 with the
                // opponent slot.
                Button enter = button(warHud,
                        translate("GUILD_BATTLE_ENTER_BUTTON_TOOLTIP"), 0, 0,
                        61, 21, null, () -> host.question(
                                translate("GAME_GUILDWAR_NOW_JOIN"), "",
                                () -> send(17, slot, 0, "")));
                // Failing to load the button art is only logged; the button stays usable with its
                // default background.
                try {
                    PcIntroAssets art = new PcIntroAssets(getContext().getAssets());
                    StateListDrawable skin = new StateListDrawable();
                    skin.addState(new int[]{android.R.attr.state_pressed},
                            new BitmapDrawable(getResources(),
                                    art.image("ykor work/ui/public/middle_button_03.sub")));
                    skin.addState(new int[0],
                            new BitmapDrawable(getResources(),
                                    art.image("ykor work/ui/public/middle_button_01.sub")));
                    enter.setBackground(skin);
                } catch (Exception failure) {
                    Log.w("Korhan2Guild", "War join button art", failure);
                }
            }
            // The HUD is scaled like the mobile HUD and anchored bottom-left, with the bottom
            // margin scaled too: at scale 1.5 it sits 195 px above the bottom.
            float hudScale = MobileHudLayout.scale(((View) getParent()).getWidth(),
                    ((View) getParent()).getHeight());
            FrameLayout.LayoutParams hudLayout = new FrameLayout.LayoutParams(
                    230, 50 + buttonHeight, Gravity.LEFT | Gravity.BOTTOM);
            hudLayout.leftMargin = 10;
            hudLayout.bottomMargin = java.lang.Math.round(130 * hudScale);
            ((FrameLayout) getParent()).addView(warHud, hudLayout);
            int height = 50 + buttonHeight;
            // A pivot at the bottom-left corner makes scaling grow the HUD up and to the right,
            // keeping it on its anchored corner.
            warHud.setPivotX(0);
            warHud.setPivotY(height);
            warHud.setScaleX(hudScale);
            warHud.setScaleY(hudScale);
            return;
        }
        // Reached when no kind-6 war exists or not in game; removes the HUD and clears the
        // fingerprint so the next one is built fresh.
        if (warHud != null && warHud.getParent() instanceof ViewGroup)
            ((ViewGroup) warHud.getParent()).removeView(warHud);
        warHud = null;
        warHudText = "";
    }

    /**
     * A built panel alone is not enough: close() hides the view, and the view can be visible for a
     * popup or badge without a panel.
     */
    boolean isOpen() {
        return panel != null && getVisibility() == VISIBLE;
    }

    /**
     * Tries a fresh poll first (still subject to the 250 ms throttle), then refuses with a notice
     * when there is no guild; otherwise it always opens on the info tab.
     */
    void open() {
        update();
        if (state == null || !state.game) {
            host.notice(translate("COMMUNITY_HAS_NO_GUILD"));
            return;
        }
        tab = 0;
        setVisibility(VISIBLE);
        rebuild();
        bringToFront();
    }

    /**
     * Saves the comment draft before removing views, because removing them would lose the typed
     * text.
     */
    void close() {
        gate.reset();
        closeInput();
        if (comment != null) draft = comment.getText().toString();
        removeAllViews();
        buildBadge = null;
        drop = null;
        page = null;
        panel = null;
        comment = null;
        setVisibility(GONE);
        // Syncing here can re-add the build badge and make the view visible again, since the badge
        // lives outside the panel.
        syncBuildBadge();
    }

    /**
     * Back handling unwinds one layer at a time: a war popup counts as a refusal, other popups
     * close, then an open dropdown, then the window. It returns false only when nothing was open.
     */
    boolean back() {
        if (inputPopup != null) {
            if (inputPopup.getTag() instanceof int[])
                answerWar((int[]) inputPopup.getTag(), true);
            else closeInput();
            return true;
        }
        if (!isOpen()) return false;
        if (drop != null) {
            panel.removeView(drop);
            drop = null;
        } else close();
        return true;
    }

    /**
     * Public entry for a text popup; the predicate gets the entered text and returns true to close
     * the popup.
     */
    void input(String title, String value, int max, Predicate<String> ok) {
        input(title, value, max, false, ok);
    }

    /**
     * Works only while the window is open and replaces any current popup; the 170x90 popup is
     * centered until dragged.
     */
    private void input(String title, String value, int max,
                       boolean integer, Predicate<String> ok) {
        if (!isOpen()) return;
        closeInput();
        popupX = popupY = -1;
        inputPopup = new FrameLayout(getContext());
        inputPopup.setClickable(true);
        inputPopup.setClipChildren(false);
        if (board != null) {
            inputPopup.setBackground(board.create(getResources(), 170, 90));
        }
        addView(inputPopup, at(170, 90, 0, 0));
        View header = new View(getContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                PcTitleBar.draw(canvas, new Paint(Paint.FILTER_BITMAP_FLAG),
                        titles[0], titles[1], titles[2], 0, 0, 154);
            }
        };
        put(inputPopup, header, 154, 23, 8, 7);
        TextView titleText = text(title);
        titleText.setGravity(Gravity.CENTER);
        fit(titleText, 124);
        put(inputPopup, titleText, 124, 23, 16, 7);
        // Dragging is limited to the title.
        PcWindowDragGesture popupDrag = new PcWindowDragGesture();
        titleText.setOnTouchListener((view, event) -> {
            if (inputPopup == null) return false;
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                popupDrag.begin(event.getRawX(), event.getRawY(),
                        inputPopup.getX(), inputPopup.getY());
                return true;
            }
            // Moves are limited to the view size minus the scaled popup size, which keeps the
            // whole popup on screen.
            if (action == MotionEvent.ACTION_MOVE
                    && popupDrag.move(event.getRawX(), event.getRawY(),
                    getWidth() - 170 * scale, getHeight() - 90 * scale)) {
                popupX = popupDrag.x;
                popupY = popupDrag.y;
                position();
            }
            if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL) {
                popupDrag.end();
            }
            return true;
        });
        button(inputPopup, "", 143, 10, closeSkin.width(),
                closeSkin.height(), closeSkin, this::closeInput);
        // Integer fields start further left, leaving room for the " / limit" label that amount()
        // adds at x 83.
        int fieldLeft = integer ? 20 : 53;
        Bitmap slot = bitmap(PUBLIC + "parameter_slot_02.sub");
        if (slot != null) {
            ImageView slotView = new ImageView(getContext());
            slotView.setImageBitmap(slot);
            put(inputPopup, slotView, slot.getWidth(), slot.getHeight(), fieldLeft, 34);
        }
        PcIntroEditText edit = new PcIntroEditText(getContext());
        edit.onKeyboardBack(this::hideKeyboard);
        edit.setTypeface(font);
        PcTextSizes.set(edit, TypedValue.COMPLEX_UNIT_PX, 10, Gravity.NO_GRAVITY);
        edit.setTextColor(0xffffffff);
        edit.setSingleLine(true);
        edit.setPadding(0, 0, 0, 0);
        edit.setBackgroundColor(Color.TRANSPARENT);
        edit.setInputType(integer ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
        // The length limit stops typing beyond max characters; amount() passes 10 for its integer
        // fields.
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        edit.setText(value);
        edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        put(inputPopup, edit, 60, 18, fieldLeft + 3, 36);
        // The predicate decides whether to close; returning false keeps the popup open with the
        // text so the user can correct it.
        Runnable submit = () -> {
            if (ok.test(edit.getText().toString())) closeInput();
        };
        button(inputPopup, translate("OK"), 19, 58, 61, 21,
                skin(PUBLIC + "middle_button_01.sub",
                        PUBLIC + "middle_button_02.sub",
                        PUBLIC + "middle_button_03.sub"), submit);
        button(inputPopup, translate("CANCEL"), 90, 58, 61, 21,
                skin(PUBLIC + "middle_button_01.sub",
                        PUBLIC + "middle_button_02.sub",
                        PUBLIC + "middle_button_03.sub"), this::closeInput);
        edit.setOnEditorActionListener((view, id, event) -> {
            if (id != EditorInfo.IME_ACTION_DONE) return false;
            submit.run();
            return true;
        });
        // Positioning before raising makes the popup appear at its centered, scaled place above
        // the panel.
        position();
        inputPopup.bringToFront();
        bringToFront();
        edit.requestFocus();
        edit.setSelection(edit.length());
        // The keyboard is requested after a post so the field is attached; if the popup closed in
        // the meantime nothing is shown.
        edit.post(() -> {
            if (edit.isAttachedToWindow() && inputPopup != null)
                ((InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE))
                        .showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    /**
     * Acts only when an EditText inside this view has focus; clearing focus afterwards stops the
     * field from asking for the keyboard again.
     */
    private void hideKeyboard() {
        View focus = findFocus();
        if (!(focus instanceof EditText)) return;
        ((InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                focus.getWindowToken(), 0);
        focus.clearFocus();
    }

    /**
     * Takes raw screen coordinates and hides the keyboard when the touch falls outside the focused
     * field's visible rectangle, or when no part of the field is visible.
     */
    void dismissKeyboardOutside(float x, float y) {
        View focus = findFocus();
        if (!(focus instanceof EditText)) return;
        Rect bounds = new Rect();
        if (!focus.getGlobalVisibleRect(bounds)
                || !bounds.contains((int) x, (int) y)) hideKeyboard();
    }

    /**
     * Hides the keyboard for the focused field before removing the popup, so the keyboard is not
     * left open for a detached field.
     */
    private void closeInput() {
        if (inputPopup == null) return;
        View focus = inputPopup.findFocus();
        if (focus != null) {
            ((InputMethodManager) getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                    focus.getWindowToken(), 0);
            focus.clearFocus();
        }
        removeView(inputPopup);
        inputPopup = null;
        // Closing a popup can hide the whole view when neither a panel nor a badge remains.
        syncVisibility();
    }
    /**
     * Visible only in game and only while at least one of panel, popup or badge exists.
     */
    private void syncVisibility() {
        setVisibility(state != null && state.game
                && (panel != null || inputPopup != null || buildBadge != null)
                ? VISIBLE : GONE);
    }
    /**
     * The badge exists only for an in-game leader whose guild can build; it is created once and
     * then just repositioned on later calls.
     */
    private void syncBuildBadge() {
        if (state == null || !state.game || !state.canBuild
                || !state.leader()) {
            if (buildBadge != null) removeView(buildBadge);
            buildBadge = null;
            syncVisibility();
            return;
        }
        if (buildBadge == null) {
            buildBadge = new FrameLayout(getContext());
            PcButtonSkin skin = skin(
                    "d:/ykor work/ui/game/windows/btn_bigplus_up.sub",
                    "d:/ykor work/ui/game/windows/btn_bigplus_over.sub",
                    "d:/ykor work/ui/game/windows/btn_bigplus_down.sub");
            // The click checks the conditions again, because the state may have changed since the
            // badge was built.
            button(buildBadge, "", 44, 0, 32, 32, skin, () -> {
                if (state != null && state.game && state.canBuild
                        && state.leader()) host.build();
            }).setContentDescription(translate("GUILD_BUILDING_TITLE"));
            TextView label = text(translate("GUILD_BUILDING_TITLE"));
            PcTextSizes.set(label, TypedValue.COMPLEX_UNIT_PX, 9,
                    Gravity.NO_GRAVITY);
            label.setGravity(Gravity.CENTER);
            put(buildBadge, label, 120, 16, 0, 34);
            addView(buildBadge, at(120, 50, 0, 0));
        }
        syncVisibility();
        positionBadge();
        // Keeps an open popup above the badge, which was added to this view after it.
        if (inputPopup != null) inputPopup.bringToFront();
    }
    /**
     * Scales the badge like the HUD and places it 134 scaled px from the right edge, vertically at
     * the lower of 220 scaled px and height minus 310 scaled px. For a 1000x600 view at scale 1
     * that gives x 866, y 220; nothing happens before layout.
     */
    private void positionBadge() {
        if (buildBadge == null || getWidth() == 0) return;
        float badgeScale = MobileHudLayout.scale(getWidth(), getHeight());
        buildBadge.setPivotX(0);
        buildBadge.setPivotY(0);
        buildBadge.setScaleX(badgeScale);
        buildBadge.setScaleY(badgeScale);
        buildBadge.setX(java.lang.Math.max(0,
                getWidth() - 134 * badgeScale));
        buildBadge.setY(java.lang.Math.max(0, java.lang.Math.min(220 * badgeScale,
                getHeight() - 310 * badgeScale)));
    }

    /**
     * The guild parameter is passed to the host as the guild argument, while state.epoch supplies
     * the session epoch. A null encode result, a missing state or a refused action shows the timer
     * notice and returns false, which keeps popups open.
     */
    private boolean sendFor(int guild, int kind, int a, int b, String text) {
        byte[] bytes = PcCommunityState.encode(text, 50);
        if (state != null && bytes != null
                && host.action(state.epoch, guild, kind, a, b, bytes)) return true;
        host.notice(translate("COMMUNITY_CANT_ACTION_TIMER"));
        return false;
    }

    /**
     * Most actions target the player's own guild id.
     */
    private boolean send(int kind, int a, int b, String text) {
        return state != null && sendFor(state.id, kind, a, b, text);
    }
    /**
     * Authority bit 0x1 permits invites.
     */
    boolean canInvite() {
        return state != null && state.game
                && (state.authority() & 0x0000_0001) != 0;
    }
    void invitePlayer(int vid) {
        if (canInvite()) send(0, vid, 0, "");
    }
    /**
     * Authority bit 0x2 permits removal; the first member with a matching name decides, and the
     * guild master can never be selected.
     */
    boolean canRemove(String name) {
        if (state == null || !state.game
                || (state.authority() & 0x0000_0002) == 0) return false;
        for (PcGuildState.Member candidate : state.members)
            if (candidate.name.equals(name))
                return candidate.pid != state.master;
        return false;
    }
    /**
     * The confirmation runs canRemove again because the member list or authority may change while
     * the question is shown.
     */
    void removeMember(String name) {
        if (!canRemove(name)) return;
        PcGuildState.Member selected = null;
        for (PcGuildState.Member candidate : state.members)
            if (candidate.name.equals(name)) {
                selected = candidate;
                break;
            }
        if (selected == null) return;
        int target = selected.pid;
        host.question(name, translate("COMMUNITY_DELETE"),
                () -> { if (canRemove(name)) send(1, target, 0, ""); });
    }

    /**
     * Kind 4 needs a limit above 100 or shows a short-experience popup instead; epoch and guild id
     * are captured so submitAmount can reject a stale answer. Kind 4 starts prefilled with "100".
     */
    private void amount(int kind, String title, long limit) {
        if (kind == 4 && limit <= 100) { host.popup(translate("GUILD_SHORT_EXP")); return; }
        int epoch = state.epoch;
        int owner = state.id;
        input(translate(title), kind == 4 ? "100" : "", 10, true,
                value -> submitAmount(epoch, owner, limit, kind, value));
        // The popup exists only if the window was open; the total label sits to the right of the
        // number field.
        if (inputPopup != null) {
            TextView total = text(" / " + limit);
            fit(total, 80);
            put(inputPopup, total, 80, 14, 83, 37);
        }
    }
    /**
     * Returns false, keeping the popup open, for unparsable text or a changed guild or session;
     * returns true and closes without sending when the clamped amount is zero or negative.
     */
    private boolean submitAmount(int epoch, int owner, long limit, int kind,
                                 String text) {
        try {
            long value = Long.parseLong(text);
            if (state == null || state.epoch != epoch || state.id != owner
                    || !state.game) return false;
            // Clamps to the input, the limit, and for kind 4 the player's own experience capped at
            // the int maximum, or otherwise the unsigned 32-bit maximum. Example: kind 12, limit
            // 30, input 50 gives 30.
            long amount = java.lang.Math.min(value, java.lang.Math.min(limit,
                    kind == 4 ? java.lang.Math.min(state.ownExp, 2_147_483_647L)
                            : 4_294_967_295L));
            if (amount <= 0) return true;
            // Kind 12 asks for confirmation: the first %d or %s in the prompt becomes amount times
            // 100 and the second the amount, so 30 shows 3000 and 30.
            if (kind == 12) {
                String prompt = translate("GUILD_DO_YOU_HEAL_GSP")
                        .replaceFirst("%[ds]", Long.toString(amount * 100))
                        .replaceFirst("%[ds]", Long.toString(amount));
                host.question(prompt, "",
                        () -> send(kind, (int) amount, 0, ""));
                return true;
            }
            return send(kind, (int) amount, 0, "");
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * Resolves a key through the asset path map. A stem ending in .sub is a rectangle inside an
     * atlas, so the rectangle is copied out; any other stem is loaded as a whole texture.
     */
    private Bitmap bitmap(String path) {
        String key = path.toLowerCase(Locale.ROOT);
        if (images.containsKey(key)) return images.get(key);
        String stem = paths.optString(key);
        if (stem.isEmpty()) return null;
        Bitmap image;
        if (stem.endsWith(".sub")) {
            PcUiSubImage sub = PcUiSubImage.load(getContext().getAssets(),
                    ROOT + stem);
            if (sub == null) return null;
            Bitmap atlas = PcUiTextures.loadAtlas(getContext().getAssets(),
                    ROOT, sub.atlasName);
            if (atlas == null) return null;
            image = Bitmap.createBitmap(atlas, sub.source.left, sub.source.top,
                    sub.source.width(), sub.source.height());
            // createBitmap can return the atlas itself when the rectangle covers all of it, so the
            // atlas is recycled only when a real copy was made.
            if (image != atlas) atlas.recycle();
        } else {
            image = PcUiTextures.load(getContext().getAssets(), ROOT + stem);
        }
        images.put(key, image);
        return image;
    }

    /**
     * Loads a three-state skin only when all three keys resolve; otherwise null is stored and
     * buttons fall back to no skin.
     */
    private PcButtonSkin skin(String one, String two, String three) {
        String key = one + "|" + two + "|" + three;
        if (skins.containsKey(key)) return skins.get(key);
        String a = paths.optString(one.toLowerCase(Locale.ROOT));
        String b = paths.optString(two.toLowerCase(Locale.ROOT));
        String c = paths.optString(three.toLowerCase(Locale.ROOT));
        PcButtonSkin skin = a.isEmpty() || b.isEmpty() || c.isEmpty()
                ? null : PcButtonSkin.load(getContext().getAssets(),
                ROOT, a, b, c);
        skins.put(key, skin);
        return skin;
    }

    /**
     * Absolute placement inside a FrameLayout through left and top margins.
     */
    private static FrameLayout.LayoutParams at(int width, int height,
                                               int x, int y) {
        FrameLayout.LayoutParams value = new FrameLayout.LayoutParams(width, height);
        value.leftMargin = x;
        value.topMargin = y;
        return value;
    }

    /**
     * Sizes are clamped to at least 1, so a zero or negative layout value never becomes a special
     * LayoutParams value such as MATCH_PARENT (-1) or WRAP_CONTENT (-2).
     */
    private void put(FrameLayout parent, View node, int width, int height,
                     int x, int y) {
        parent.addView(node, at(java.lang.Math.max(1, width),
                java.lang.Math.max(1, height), x, y));
    }
    /**
     * Shared label style: 10 px font, single line, no padding, so layout coordinates match the
     * drawn text.
     */
    private TextView text(String value) {
        TextView node = new TextView(getContext());
        node.setTypeface(font);
        PcTextSizes.set(node, TypedValue.COMPLEX_UNIT_PX, 10, Gravity.NO_GRAVITY);
        node.setTextColor(0xffdedbd0);
        node.setPadding(0, 0, 0, 0);
        node.setIncludeFontPadding(false);
        node.setGravity(Gravity.CENTER_VERTICAL);
        node.setMaxLines(1);
        node.setText(value);
        return node;
    }
    /**
     * Shrinks a label from the 10 px base so its text fits in wide minus 3 px, never below 6 px.
     * Example: text measuring 150 px in a 100 px slot gets 97 * 10 / 150, about 6.5 px. The
     * measurement assumes the paint is at 10 px, which value() resets before calling.
     */
    private void fit(TextView node, int wide) {
        float width = node.getPaint().measureText(node.getText().toString());
        int usable = wide - 3;
        if (width > usable)
            PcTextSizes.set(node, TypedValue.COMPLEX_UNIT_PX,
                    java.lang.Math.max(6f, usable * 10 / width), Gravity.NO_GRAVITY);
    }

    /**
     * Removes the platform button's minimum sizes, padding, elevation and default background, so
     * the skin bitmaps draw at exactly the layout size.
     */
    private Button button(FrameLayout parent, String value, int x, int y, int width,
                          int height, PcButtonSkin skin, Runnable action) {
        Button node = new Button(getContext());
        node.setText(value);
        node.setTypeface(font);
        PcTextSizes.set(node, TypedValue.COMPLEX_UNIT_PX, 10, Gravity.NO_GRAVITY);
        node.setTextColor(0xffeeeeee);
        node.setAllCaps(false);
        node.setPadding(0, 0, 0, 0);
        node.setMinWidth(0);
        node.setMinimumWidth(0);
        node.setMinHeight(0);
        node.setMinimumHeight(0);
        node.setStateListAnimator(null);
        node.setElevation(0);
        node.setTranslationZ(0);
        node.setBackgroundColor(0);
        if (skin != null) skin.apply(getResources(), node);
        node.setOnClickListener(target -> action.run());
        put(parent, node, width, height, x, y);
        return node;
    }
    /**
     * Small buttons are always 18 px tall and use the shared small-button skin.
     */
    private Button small(FrameLayout parent, String value, int x, int y, int wide,
                         Runnable action) {
        return button(parent, value, x, y, wide, 18, skin(PUBLIC +
                "small_button_01.sub", PUBLIC + "small_button_02.sub",
                PUBLIC + "small_button_03.sub"), action);
    }

    /**
     * Rebuilds the whole window from scratch; skipped while a popup is open or when the gate
     * refuses. It saves the draft, clears every page registry and reloads the building catalog
     * after a language change, keeping the old catalog if the reload fails.
     */
    private void rebuild() {
        if (state == null || inputPopup != null || !gate.request()) return;
        if (comment != null) draft = comment.getText().toString();
        removeAllViews();
        boardRows.clear();
        buildBadge = null;
        nodes.clear();
        drop = null;
        comment = null;
        if (!catalogLanguage.equals(PcGameLocale.language())) {
            try {
                buildingCatalog = PcAuxiliaryCatalog.load(
                        path -> PcAssets.open(getContext().getAssets(), path),
                        PcGameLocale.language());
                catalogLanguage = PcGameLocale.language();
            } catch (IOException failure) {
                Log.e("Korhan2Mobile", "Guild building locale", failure);
            }
        }
        panel = new FrameLayout(getContext());
        panel.setClipChildren(false);
        panel.setClickable(true);
        if (board != null) {
            View shell = new View(getContext());
            shell.setBackground(board.create(getResources(), 376, 356));
            put(panel, shell, 376, 356, 0, 0);
        }
        // The panel is 365 px tall while the shell is 356, because the tab strip image at y 328 is
        // 37 px tall and reaches 365.
        addView(panel, new LayoutParams(376, 365));
        View header = new View(getContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                PcTitleBar.draw(canvas, new Paint(Paint.FILTER_BITMAP_FLAG),
                        titles[0], titles[1], titles[2], 0, 0, 360);
            }
        };
        put(panel, header, 360, 23, 8, 7);
        String[] names = {
                "GUILD_TILE_INFO", "GUILD_TILE_BOARD", "GUILD_TILE_MEMBER",
                "GUILD_TILE_BASEINFO", "GUILD_TILE_SKILL", "GUILD_TILE_GRADE"
        };
        TextView title = text(translate(names[tab]));
        title.setGravity(Gravity.CENTER);
        put(panel, title, 325, 23, 20, 7);
        nodes.put("WindowTitle", title);
        // Dragging by the title moves the panel within the view, minus its scaled size, and
        // remembers where it was left across rebuilds.
        title.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                drag.begin(event.getRawX(), event.getRawY(),
                        panel.getX(), panel.getY());
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                if (drag.move(event.getRawX(), event.getRawY(),
                        getWidth() - 376 * scale, getHeight() - 356 * scale)) {
                    savedX = drag.x;
                    savedY = drag.y;
                    position();
                }
                return true;
            }
            // Any action other than down or move ends the drag.
            drag.end();
            return true;
        });
        button(panel, "", 349, 10, closeSkin.width(), closeSkin.height(),
                closeSkin, this::close)
                .setContentDescription(translate("UI_CLOSE"));
        // Tab strip art is numbered from 1, so tab 0 uses tab_1.
        Bitmap tabImage = bitmap("locale/common/ui/guild/tab_" + (tab + 1) + ".sub");
        if (tabImage != null) {
            ImageView value = new ImageView(getContext());
            value.setImageBitmap(tabImage);
            value.setScaleType(ImageView.ScaleType.MATRIX);
            put(panel, value, 376, 37, 0, 328);
        }
        // Tab hit areas take their position and size from the frame layout; a tab missing from the
        // layout simply gets no button.
        for (int i = 0; i < 6; i++) {
            PcUiLayout.Node tabNode = layouts[0].find(String.format(Locale.ROOT,
                    "Tab_Button_%02d", i + 1));
            if (tabNode == null) continue;
            int selected = i;
            Button value = button(panel, "", tabNode.x, tabNode.y,
                    tabNode.source.optInt("width"),
                    tabNode.source.optInt("height"), null, () -> {
                if (inputPopup != null) return;
                tab = selected;
                rebuild();
                // Opening the board also sends kind 7, and opening the land tab asks the host for
                // fresh land state; both run after the rebuild.
                if (tab == 1) send(7, 0, 0, "");
                if (tab == 3) host.requestLand();
            });
            value.setContentDescription(translate(names[i]));
            // "Tab_Button_0" plus 1 to 6 gives the same names as the %02d lookup above.
            nodes.put("Tab_Button_0" + (i + 1), value);
        }
        page = new FrameLayout(getContext());
        page.setClipChildren(false);
        put(panel, page, 360, 298, 8, 30);
        // The page layout root is drawn at the page origin; render() adds the named views, and the
        // switch below then writes live data into them.
        render(layouts[tab + 1].root(), 0, 0, 360, 298, true);
        switch (tab) {
            case 0: info(); break;
            case 1: board(); break;
            case 2: members(); break;
            case 3: land(); break;
            case 4: skills(); break;
            case 5: grades(); break;
        }
        position();
        syncBuildBadge();
    }

    /**
     * Walks one layout node and its children. Each child is positioned relative to its parent's
     * resolved origin, and a parent with zero width or height passes its own parent's size down.
     */
    private void render(JSONObject node, int parentX, int parentY,
                        int parentWidth, int parentHeight, boolean top) {
        String kind = node.optString("type");
        String name = node.optString("name");
        String text = localized(node.optString("text"));
        int x = top ? 0 : node.optInt("x");
        int y = top ? 0 : node.optInt("y");
        int width = node.optInt("width");
        int height = node.optInt("height");
        View view = null;
        // An image with a zero layout size takes the bitmap's size; a missing bitmap leaves no
        // view, but the children are still laid out.
        if (kind.equals("image") || kind.equals("expanded_image")) {
            Bitmap image = bitmap(node.optString("image"));
            if (image != null) {
                width = width == 0 ? image.getWidth() : width;
                height = height == 0 ? image.getHeight() : height;
                ImageView value = new ImageView(getContext());
                value.setImageBitmap(image);
                value.setScaleType(ImageView.ScaleType.FIT_XY);
                view = value;
            }
        } else if (kind.equals("text")) {
            TextView value = text(text);
            view = value;
            String allAlign = node.optString("all_align");
            // A centered text fills the whole parent and centers within it, so it skips the width
            // logic below.
            if (allAlign.equals("center")) {
                value.setGravity(Gravity.CENTER);
                width = parentWidth;
                height = parentHeight;
            } else {
                // Keep room for image or slot children placed to the right.
                if (width == 0) width = java.lang.Math.max(1, parentWidth - x);
                JSONArray nativeChildren = node.optJSONArray("children");
                if (nativeChildren != null) {
                    for (int i = 0; i < nativeChildren.length(); i++) {
                        JSONObject child = nativeChildren.optJSONObject(i);
                        if (child != null && (child.optString("type")
                                .equals("image") || child.optString("type")
                                .equals("slotbar")) && child.optInt("x") > 0)
                            width = java.lang.Math.min(width,
                                    java.lang.Math.max(1, child.optInt("x") - 3));
                    }
                }
                // Labels with no layout height get 14 px.
                height = height == 0 ? 14 : height;
            }
            fit(value, width);
        } else if (kind.equals("editline")) {
            EditText value = new PcIntroEditText(getContext());
            ((PcIntroEditText) value).onKeyboardBack(this::hideKeyboard);
            value.setTypeface(font);
            PcTextSizes.set(value, TypedValue.COMPLEX_UNIT_PX, 10, Gravity.NO_GRAVITY);
            value.setTextColor(0xffffffff);
            value.setSingleLine(true);
            value.setPadding(0, 0, 0, 0);
            value.setBackgroundColor(Color.TRANSPARENT);
            // The layout may set input_limit; otherwise 49 characters are allowed.
            value.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                    node.optInt("input_limit", 49))});
            value.setText(draft);
            comment = value;
            view = value;
        } else if (kind.equals("button") || kind.equals("radio_button")) {
            PcButtonSkin skin = skin(node.optString("default_image"),
                    node.optString("over_image"), node.optString("down_image"));
            if (skin != null) {
                width = width == 0 ? skin.width() : width;
                height = height == 0 ? skin.height() : height;
            }
            Button value = button(page, text, 0, 0, width, height, skin,
                    () -> activate(name));
            page.removeView(value);
            // The accessibility text is the tooltip, translated when it has the locale prefix, or
            // the node name when there is none.
            value.setContentDescription(localized(node.optString("tooltip_text", name)));
            view = value;
        } else if (kind.equals("horizontalbar")) {
            height = height == 0 ? 17 : height;
            int outerWidth = width;
            view = new View(getContext()) {
                @Override
                protected void onDraw(Canvas canvas) {
                    Bitmap left = bitmap("d:/ykor work/ui/pattern/horizontalbar_left.tga");
                    Bitmap middle = bitmap("d:/ykor work/ui/pattern/horizontalbar_center.tga");
                    Bitmap right = bitmap("d:/ykor work/ui/pattern/horizontalbar_right.tga");
                    Paint paint = new Paint();
                    if (left == null || middle == null || right == null) return;
                    canvas.drawBitmap(left, 0, 0, paint);
                    canvas.drawBitmap(middle, null,
                            new Rect(32, 0, outerWidth - 32, 17), paint);
                    canvas.drawBitmap(right, outerWidth - 32, 0, paint);
                }
            };
        } else if (kind.equals("ani_image")) {
            JSONArray images = node.optJSONArray("images");
            Bitmap firstImage = images == null || images.length() <= 0
                    ? null : bitmap(images.optString(0));
            if (firstImage != null) {
                width = name.equals("Dragon_God_Power_Gauge") ? 173 : firstImage.getWidth();
                height = firstImage.getHeight();
                view = new View(getContext()) {
                    @Override
                    protected void onDraw(Canvas canvas) {
                        int frame = (int) (SystemClock.uptimeMillis() / 100
                                % images.length());
                        Bitmap image = bitmap(images.optString(frame));
                        if (image == null) return;
                        canvas.save();
                        float fill = state.maxPower <= 0
                                ? 0 : java.lang.Math.max(0, java.lang.Math.min(1,
                                (float) state.power / state.maxPower));
                        canvas.clipRect(0, 0, getWidth() * fill, getHeight());
                        canvas.drawBitmap(image, null,
                                new Rect(0, 0, getWidth(), getHeight()),
                                new Paint());
                        canvas.restore();
                        if (isAttachedToWindow())
                            postInvalidateDelayed(100);
                    }
                };
            }
        } else if (kind.equals("slotbar")) {
            view = new View(getContext());
            GradientDrawable frame = new GradientDrawable();
            frame.setColor(Color.BLACK);
            frame.setStroke(1, 0xff77736c);
            view.setBackground(frame);
        } else if (kind.equals("mark")) {
            ImageView value = new ImageView(getContext());
            value.setImageBitmap(PcGuildMarks.INSTANCE.get(state.id));
            value.setScaleType(ImageView.ScaleType.FIT_XY);
            width = 48;
            height = 36;
            view = value;
        } else if (kind.equals("grid_table")) {
            Bitmap source = bitmap(node.optString("image"));
            int columns = node.optInt("x_count", 1);
            int rows = node.optInt("y_count", 1);
            int cell = node.optInt("x_step", 32);
            int cellHeight = node.optInt("y_step", 32);
            width = columns * cell;
            height = rows * cellHeight;
            FrameLayout value = new FrameLayout(getContext());
            if (source != null) for (int row = 0; row < rows; row++)
                for (int column = 0; column < columns; column++) {
                    ImageView piece = new ImageView(getContext());
                    piece.setImageBitmap(source);
                    put(value, piece, cell, cellHeight, column * cell, row * cellHeight);
                }
            view = value;
        }
        // Alignment shifts the node inside its parent: with parent width 360, width 100 and center
        // alignment, x 0 becomes 130. The text_*_align center flags then move the node left or up
        // by half its size unless all_align already centered it.
        if (!top) {
            String horizontal = node.optString("horizontal_align");
            String vertical = node.optString("vertical_align");
            String all = node.optString("all_align");
            if (horizontal.equals("center") || all.equals("center"))
                x += (parentWidth - width) / 2;
            else if (horizontal.equals("right")) x += parentWidth - width;
            if (vertical.equals("center") || all.equals("center"))
                y += (parentHeight - height) / 2;
            else if (vertical.equals("bottom")) y += parentHeight - height;
            if (node.optString("text_horizontal_align").equals("center")
                    && !all.equals("center")) x -= width / 2;
            if (node.optString("text_vertical_align").equals("center")
                    && !all.equals("center")) y -= height / 2;
        }
        // Every created view is tagged and registered by its node name; enemy-guild cancel buttons
        // start hidden.
        if (view != null) {
            put(page, view, width, height, parentX + x, parentY + y);
            view.setTag(name);
            nodes.put(name, view);
            if (name.startsWith("EnemyGuildCancel")) view.setVisibility(GONE);
        }
        JSONArray children = node.optJSONArray("children");
        if (children != null) for (int i = 0; i < children.length(); i++) {
            JSONObject child = children.optJSONObject(i);
            if (child != null) render(child, parentX + x, parentY + y,
                    width == 0 ? parentWidth : width,
                    height == 0 ? parentHeight : height, false);
        }
    }

    /**
     * Resets the size to the 10 px base before fitting, so a short value after a long one grows
     * back. Names that are missing or not text views are ignored, which lets pages skip absent
     * layout nodes.
     */
    private void value(String name, String value) {
        View view = nodes.get(name);
        if (!(view instanceof TextView)) return;
        ((TextView) view).setText(value);
        PcTextSizes.set((TextView) view, TypedValue.COMPLEX_UNIT_PX, 10, Gravity.NO_GRAVITY);
        fit((TextView) view, view.getLayoutParams().width);
    }

    /**
     * Dispatches layout button names; unknown names do nothing.
     */
    private void activate(String name) {
        switch (name) {
            // The heal limit is the missing power capped by gold divided by 100: with 5000 gold at
            // most 50 points can be requested.
            case "Heal_GSP_Button":
                amount(12, "GUILD_HEAL_GSP", java.lang.Math.min(state.maxPower - state.power,
                        state.ownGold / 100L));
                return;
            case "RefreshButton":
                send(7, 0, 0, "");
                return;
            case "DeclareWarButton":
                declareWar();
                return;
            case "UploadGuildMarkButton":
            // Only the mark needs guild level 3; both uploads need authority bit 0x4, and the host
            // receives the session epoch and guild id.
            case "UploadGuildSymbolButton": {
                boolean symbol = name.equals("UploadGuildSymbolButton");
                if (!symbol && state.level < 3) {
                    host.popup(translate("GUILD_MARK_NOT_ENOUGH_LEVEL"));
                    return;
                }
                if ((state.authority() & 0x0000_0004) == 0) {
                    host.notice(translate("GUILD_NO_NOTICE_PERMISSION"));
                    return;
                }
                host.image(symbol, state.epoch, state.id);
                return;
            }
            case "OfferButton":
                amount(4, "GUILD_OFFER_EXP", state.ownExp);
                return;
            // The field and the draft are cleared only when the send succeeds, so a refused post
            // keeps the text.
            case "PostCommentButton":
                if (comment != null && !comment.getText().toString().isEmpty()
                        && send(5, 0, 0, comment.getText().toString())) {
                    draft = "";
                    comment.setText("");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fills the info page from the snapshot; the displayed experience values are the stored
     * numbers times 100.
     */
    private void info() {
        value("GuildNameValue", state.name);
        value("GuildMasterNameValue", state.masterName());
        value("GuildMaster", translate("GUILD_INFO_MASTER"));
        value("GuildLevelValue", Integer.toString(state.level));
        // Thresholds indexed by level clamped to 0..20; the remaining value is the threshold minus
        // exp, never negative, times 100. Example: level 2 with exp 10000 shows (18000 - 10000) *
        // 100 = 800000; level 20 and above shows 0 for both fields.
        long[] totals = {0, 6_000, 18_000, 36_000, 64_000, 94_000, 130_000,
                172_000, 220_000, 274_000, 334_000, 400_000, 600_000,
                840_000, 1_120_000, 1_440_000, 1_800_000, 2_600_000,
                3_200_000, 4_000_000, 16_800_000};
        value("CurrentExperienceValue", state.level >= 20 ? "0"
                : Long.toString(state.exp * 100));
        value("LastExperienceValue", state.level < 20
                ? Long.toString(java.lang.Math.max(0,
                totals[java.lang.Math.max(0, java.lang.Math.min(20, state.level))]
                        - state.exp) * 100) : "0");
        // A maximum of 65535 is shown as the translated infinity text.
        value("GuildMemberCountValue", state.count + " / " + (state.maximum == 65535
                ? translate("GUILD_MEMBER_COUNT_INFINITY") : state.maximum));
        // Integer average of member levels; an empty list shows 0 instead of dividing by zero.
        int level = 0;
        for (PcGuildState.Member member : state.members) level += member.level;
        value("GuildMemberLevelAverageValue", Integer.toString(state.members.isEmpty()
                ? 0 : level / state.members.size()));
        value("GuildMoneyValue", Long.toString(state.gold));
        // Upload and declare buttons are shown only to the leader, and the symbol button also
        // needs state.land.
        for (String name : new String[]{"UploadGuildMarkButton", "UploadGuildSymbolButton",
                "DeclareWarButton"}) {
            View view = nodes.get(name);
            if (view != null) view.setVisibility(state.leader()
                    && (!name.equals("UploadGuildSymbolButton") || state.land)
                    ? VISIBLE : GONE);
        }
        // Always fills six enemy slots, using placeholder text for empty names.
        for (int i = 1; i <= 6; i++) {
            String enemyName = state.enemies[i - 1].isEmpty()
                    ? translate("GUILD_INFO_ENEMY_GUILD_EMPTY")
                    : state.enemies[i - 1];
            value("EnemyGuildName" + i, enemyName);
        }
    }

    /**
     * Places a ScrollView on the page and returns its inner content frame; the rows argument is
     * the content height in pixels, never less than the visible height.
     */
    private FrameLayout scroll(int x, int y, int width, int height, int rows) {
        ScrollView view = new ScrollView(getContext());
        view.setFillViewport(false);
        FrameLayout content = new FrameLayout(getContext());
        content.setClipChildren(false);
        view.addView(content, new FrameLayout.LayoutParams(width, java.lang.Math.max(height, rows)));
        put(page, view, width, height, x, y);
        return content;
    }

    /**
     * Can run again on an existing page: it removes its own previous rows, notes the child count,
     * adds 12 fresh rows and then records exactly the views it added.
     */
    private void board() {
        for (View row : boardRows) page.removeView(row);
        boardRows.clear();
        int childCount = page.getChildCount();
        List<PcGuildState.Comment> items = new ArrayList<>();
        // Empty comments are skipped and at most 12 are shown; shorter lists leave blank rows.
        for (PcGuildState.Comment value : state.comments)
            if (!value.text.isEmpty() && items.size() < 12) items.add(value);
        for (int i = 0; i < 12; i++) {
            PcGuildState.Comment value = i < items.size() ? items.get(i) : null;
            // Rows are 20 px apart starting at y 25; the notice marker and delete button sit 3 px
            // lower than the text row.
            int y = i * 20;
            int rowTop = y;
            y += 25;
            slot(page, value == null ? "" : value.name, 15, y, 88);
            // A leading '!' marks a notice: the character is stripped from the text and a marker
            // is drawn at the left.
            String notice = value != null && value.text.startsWith("!")
                    ? "!" : "";
            String body = value == null ? "" : notice.isEmpty()
                    ? value.text : value.text.substring(1);
            Bitmap commentSlot = bitmap(PUBLIC + "parameter_slot_06.sub");
            if (commentSlot != null) {
                ImageView slotView = new ImageView(getContext());
                slotView.setImageBitmap(commentSlot);
                put(page, slotView, commentSlot.getWidth(), commentSlot.getHeight(),
                        114, y);
            }
            TextView content = text(body);
            content.setEllipsize(TextUtils.TruncateAt.END);
            put(page, content, 216, 18, 116, y);
            nodes.put("CommentRow_" + i, content);
            if (!notice.isEmpty()) {
                Bitmap mark = bitmap("d:/ykor work/ui/game/guild/notice_mark.sub");
                if (mark != null) {
                    ImageView marker = new ImageView(getContext());
                    marker.setImageBitmap(mark);
                    put(page, marker, mark.getWidth(), mark.getHeight(),
                            5, rowTop + 28);
                }
            }
            Button delete = button(page, "", 340, rowTop + 28, closeSkin.width(),
                    closeSkin.height(), closeSkin, () -> {
                // Deleting asks for confirmation with the full text, then sends kind 6 with the
                // comment id.
                if (value != null) host.question(value.text,
                        translate("GUILD_BOARD_DELETE"),
                        () -> send(6, value.id, 0, ""));
            });
            // Delete is enabled for the author's own comments or with authority bit 0x4, and never
            // on blank rows.
            delete.setEnabled(value != null && (value.name.equals(state.self)
                    || (state.authority() & 0x0000_0004) != 0));
            delete.setContentDescription(translate("GUILD_DELETE"));
            nodes.put("CommentDelete_" + i, delete);
            if (value != null) content.setOnClickListener(target ->
                    host.notice(value.text));
        }
        // The editline, if the layout had one, posts on the keyboard's done action.
        if (comment != null) {
            comment.setOnEditorActionListener((view, id, event) -> {
                if (id != EditorInfo.IME_ACTION_DONE) return false;
                activate("PostCommentButton");
                return true;
            });
            comment.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
        for (int i = childCount; i < page.getChildCount(); i++)
            boardRows.add(page.getChildAt(i));
    }

    /**
     * Slots wider than 50 px use the wide slot art and narrower ones the small art; the text is
     * centered and shrunk to fit.
     */
    private void slot(FrameLayout parent, String value, int x, int y, int width) {
        Bitmap image = bitmap(PUBLIC + (width > 50
                ? "parameter_slot_03.sub" : "parameter_slot_00.sub"));
        if (image != null) {
            ImageView slotImage = new ImageView(getContext());
            slotImage.setImageBitmap(image);
            slotImage.setScaleType(ImageView.ScaleType.FIT_XY);
            put(parent, slotImage, width, 18, x, y);
        }
        TextView node = text(value);
        node.setGravity(Gravity.CENTER);
        fit(node, width);
        put(parent, node, width, 18, x, y);
    }

    /**
     * Falls back to 36x18 when the slot art is missing. The check mark is drawn only when checked,
     * and clicks run the action only when enabled.
     */
    private View checkbox(FrameLayout parent, int x, int y, boolean checked,
                          boolean enabled, Runnable action) {
        Bitmap slot = bitmap(PUBLIC + "parameter_slot_00.sub");
        Bitmap mark = bitmap(PUBLIC + "check_image.sub");
        int slotW = slot == null ? 36 : slot.getWidth();
        int slotH = slot == null ? 18 : slot.getHeight();
        FrameLayout value = new FrameLayout(getContext());
        value.setClickable(true);
        value.setEnabled(enabled);
        if (slot != null) {
            ImageView image = new ImageView(getContext());
            image.setImageBitmap(slot);
            value.addView(image, new FrameLayout.LayoutParams(slotW, slotH));
        }
        if (checked && mark != null) {
            ImageView image = new ImageView(getContext());
            image.setImageBitmap(mark);
            value.addView(image, new FrameLayout.LayoutParams(mark.getWidth(),
                    mark.getHeight(), Gravity.CENTER));
        }
        value.setOnClickListener(view -> {
            if (enabled) action.run();
        });
        put(parent, value, slotW, slotH, x, y);
        return value;
    }

    /**
     * Shows at least 13 rows of 20 px in a 260 px window; max is the largest scroll offset, so 20
     * members give 400 px of rows and max 140.
     */
    private void members() {
        ScrollView list;
        FrameLayout clip = scroll(0, 28, 337, 260, java.lang.Math.max(13, state.members.size()) * 20);
        list = (ScrollView) clip.getParent();
        // The drawn scroll art below replaces the system scrollbar.
        list.setVerticalScrollBarEnabled(false);
        list.setOverScrollMode(OVER_SCROLL_NEVER);
        int max = java.lang.Math.max(0, state.members.size() * 20 - 260);
        // The thumb scale is the visible share of rows: 13 of 20 members gives 0.65.
        memberScrollArt.pageScale(270, 13f / java.lang.Math.max(13, state.members.size()));
        View track = new View(getContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                memberScrollArt.draw(canvas, 0, 0, 270, list.getScrollY(), max);
            }
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Touches on the track are turned into a scroll offset by the scroll art and
                // applied straight to the list.
                list.scrollTo(0, memberScrollArt.touch(event.getActionMasked(),
                        event.getY(), 270, max, list.getScrollY(), 20));
                return true;
            }
        };
        // The track is hidden when everything fits.
        put(page, track, 17, 270, 341, 20);
        track.setVisibility(max > 0 ? VISIBLE : GONE);
        nodes.put("MemberScrollBar", track);
        // Records the offset so a rebuild can restore it, and redraws the track to follow the
        // scroll.
        list.setOnScrollChangeListener((view, scrollX, scrollY, oldX, oldY) -> {
            memberScrollY = scrollY;
            track.invalidate();
        });
        // The old offset is clamped to the new maximum and applied after a post, because the list
        // has no layout yet.
        int retainedY = java.lang.Math.min(max, memberScrollY);
        list.post(() -> list.scrollTo(0, retainedY));
        long totalOffer = 0;
        // Offer shares are whole percentages of the total, so offers of 30 and 70 show 30% and
        // 70%; a zero total shows 0%.
        for (PcGuildState.Member value : state.members)
            totalOffer += value.offer;
        for (int i = 0; i < java.lang.Math.max(13, state.members.size()); i++) {
            int y = i * 20;
            if (i >= state.members.size()) {
                // Filler rows keep the same six columns as member rows, without buttons.
                int[] cells = {10, 101, 170, 210, 250, 297};
                for (int cell = 0; cell < cells.length; cell++)
                    slot(clip, "", cells[cell], y,
                            cells[cell] == 10 ? 88 : cells[cell] == 101 ? 61 : 36);
                continue;
            }
            PcGuildState.Member value = state.members.get(i);
            slot(clip, value.name, 10, y, 88);
            // Only the leader can change a grade, and never the master's own grade.
            Button auth = small(clip, gradeName(value.grade), 101, y, 61, () ->
                    chooseGrades(value));
            auth.setEnabled(state.leader() && value.pid != state.master);
            String job;
            String[] names = {"JOB_WARRIOR", "JOB_ASSASSIN", "JOB_SURA",
                    "JOB_SHAMAN", "JOB_WOLFMAN"};
            // Job values 0 to 7 wrap modulo 4 onto the first four names, 8 maps to the fifth, and
            // anything else shows "?": job 5 uses index 1.
            if (value.job < 0 || value.job > 8) job = "?";
            else job = translate(names[value.job == 8 ? 4 : value.job % 4]);
            slot(clip, job, 170, y, 36);
            slot(clip, Integer.toString(value.level), 210, y, 36);
            slot(clip, totalOffer == 0 ? "0%" : value.offer * 100 / totalOffer + "%", 250, y, 36);
            // Toggles the member's general flag by sending the opposite of the current value with
            // kind 10.
            checkbox(clip, 297, y, value.general != 0,
                    state.leader() && value.pid != state.master, () ->
                    send(10, value.pid, value.general == 0 ? 1 : 0, ""));
        }
    }
    /**
     * Lists grades 2 to 15, 18 px apart; grade 1 is never offered. A choice sends kind 8 and
     * closes the dropdown.
     */
    private void chooseGrades(PcGuildState.Member member) {
        if (drop != null) panel.removeView(drop);
        drop = new FrameLayout(getContext());
        drop.setClickable(true);
        if (thin != null) drop.setBackground(thin.create(getResources(), 180, 270));
        put(panel, drop, 180, 270, 102, 55);
        for (int grade = 2; grade < 16; grade++) {
            int value = grade;
            small(drop, gradeName(grade), 5, (grade - 2) * 18 + 6, 170, () -> {
                send(8, member.pid, value, "");
                panel.removeView(drop);
                drop = null;
            });
        }
        drop.bringToFront();
    }

    /**
     * Land is owned only when the host array has at least 25 entries with index 1 and index 8 both
     * equal to 1; the map number at index 10 selects an empire key by ranges of 20.
     */
    private void land() {
        int[] snapshot = host.landState();
        boolean owned = snapshot != null && snapshot.length >= 25
                && snapshot[1] == 1 && snapshot[8] == 1;
        int land = owned ? snapshot[10] : 0;
        String empire = "-";
        if (land >= 1 && land <= 20)
            empire = translate("EMPIRE_A");
        else if (land >= 21 && land <= 40)
            empire = translate("EMPIRE_B");
        else if (land >= 41 && land <= 60)
            empire = translate("EMPIRE_C");
        value("LocationEmpireValue", empire);
        String location = owned ? translate(PcCommunityLocation.key(land))
                : "-";
        // When the location key has no translation, a text with the map number is shown instead.
        if (owned && location.isEmpty()) location = "Harita " + land;
        value("LocationMapValue", location);
        value("SmelterValue", "-");
        value("BlacksmithValue", "-");
        value("BalanceValue", String.format(java.util.Locale.US, "%,d",
                state.gold));
        value("LastWithdrawValue", !state.masterName().isEmpty()
                ? state.masterName() : "-");
        // This local page hides the field and is the scroll content for the building list at
        // 232,97.
        FrameLayout page = scroll(232, 97, 111, 68, 68);
        int buildingRows = 0;
        // Building entries start at index 26, six entries each, and the count is at index 18;
        // entry i is read only when index 30 + 6i exists, so entry 2 reads its number at index 38.
        if (owned) for (int i = 0; i < snapshot[18]; i++) {
            int slot = i * 6;
            if (slot + 30 >= snapshot.length) break;
            slot += 26;
            int vnum = snapshot[slot];
            String name = buildingCatalog.name("guild", vnum);
            // Numbers in the first range fill the blacksmith field and the two other ranges fill
            // the smelter field; if several match, the last one wins.
            if (vnum >= 14013 && vnum <= 14015) {
                value("BlacksmithValue", name);
            } else if ((vnum >= 14043 && vnum <= 14055)
                    || (vnum >= 14074 && vnum <= 14085)) {
                value("SmelterValue", name);
            } else {
                // All other buildings are listed as centered 17 px rows.
                TextView row = text(name);
                row.setGravity(Gravity.CENTER);
                put(page, row, 105, 17, 0, buildingRows * 17);
                buildingRows++;
            }
        }
        // The content grows with the rows and stays at least as tall as the visible area.
        page.getLayoutParams().height = Math.max(68, buildingRows * 17);
        nodes.put("LandBuildingRows", page);
    }

    /**
     * Draws six skills, numbers 152 to 157, at state.skills indexes 1 to 6, 32 px apart from x 36.
     */
    private void skills() {
        value("Skill_Plus_Value", Integer.toString(state.points));
        value("Dragon_God_Power_Value",
                state.power + " / " + state.maxPower);
        for (int n = 1; n < 7; n++) {
            int vnum = 151 + n;
            int x = 36 + (n - 1) * 32;
            Bitmap icon = host.skillIcon(vnum);
            if (icon != null) {
                ImageView image = new ImageView(getContext());
                image.setImageBitmap(icon);
                put(page, image, 32, 32, x, 103);
            }
            Button active = button(page, "", x, 103, 32, 32, null,
                    () -> showSkill(vnum));
            active.setContentDescription(host.skillName(vnum));
            nodes.put("SkillUse_" + vnum, active);
            // Hovering opens the same description as tapping, for pointer devices.
            active.setOnHoverListener((view, event) -> {
                if (event.getActionMasked()
                        == MotionEvent.ACTION_HOVER_ENTER) showSkill(vnum);
                return true;
            });
            TextView level = text(Integer.toString(state.skills[n]));
            level.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
            put(page, level, 30, 12, x, 123);
            nodes.put("SkillLevel_" + vnum, level);
            // The plus button needs the leader, unspent points and a level below 7; it sends kind
            // 15 with the skill number.
            if (state.leader() && state.points > 0 && state.skills[n] < 7) {
                Button plus = small(page, "+", x + 20, 94, 14,
                        () -> send(15, vnum, 0, ""));
                nodes.put("SkillPlus_" + vnum, plus);
            }
        }
    }

    /**
     * Ignores numbers outside 152 to 157 and unlearned skills, shows a notice when mounted or when
     * not in a war, and otherwise sends kind 9.
     */
    private void useSkill(int vnum) {
        if (state == null || vnum < 152 || vnum > 157
                || state.skills[vnum - 151] <= 0) return;
        if (state.mounted) host.notice(translate("CANNOT_SKILL_NOT_HORSE_SKILL"));
        else if (!state.war) host.notice(translate("SKILL_ONLY_FOR_GUILD_WAR"));
        else send(9, vnum, 0, "");
    }
    /**
     * Replaces any open dropdown with a shaded description overlay; the use button is enabled only
     * for learned skills.
     */
    private void showSkill(int vnum) {
        if (drop != null) panel.removeView(drop);
        drop = new FrameLayout(getContext());
        drop.setClickable(true);
        ColorDrawable shade = new ColorDrawable(0xee000000);
        drop.setBackground(thin == null ? shade : new LayerDrawable(
                new Drawable[]{shade,
                        thin.create(getResources(), 280, 250)}));
        put(panel, drop, 280, 250, 48, 52);
        nodes.put("SkillDescription", drop);
        List<String> details = host.skillDescription(vnum, state.skills[vnum - 151]);
        TextView value = text(String.join("\n\n", details));
        value.setMaxLines(Integer.MAX_VALUE);
        value.setGravity(Gravity.TOP);
        PcTextSizes.set(value, TypedValue.COMPLEX_UNIT_PX, 11, Gravity.NO_GRAVITY);
        ScrollView view = new ScrollView(getContext());
        view.addView(value, new FrameLayout.LayoutParams(-1, -2));
        put(drop, view, 252, 202, 14, 12);
        PcButtonSkin skin = skin(PUBLIC + "middle_button_01.sub",
                PUBLIC + "middle_button_02.sub", PUBLIC + "middle_button_03.sub");
        Button use = button(drop, translate("SKILL_USE"), 65, 221, 61, 21,
                skin, () -> useSkill(vnum));
        use.setEnabled(state.skills[vnum - 151] > 0);
        nodes.put("SkillConfirmUse", use);
        button(drop, translate("UI_CLOSE"), 154, 221, 61, 21, skin, () -> {
            if (drop != null) panel.removeView(drop);
            drop = null;
        });
        drop.bringToFront();
    }

    /**
     * Requires the same session, guild and leader, plus a kind-3 war whose opponent, mode and
     * answer state all still match the tagged values.
     */
    private boolean pendingWar(int epoch, int owner, int opponent, int mode, int answer) {
        if (state == null || state.epoch != epoch || state.id != owner
                || !state.game || !state.leader()) return false;
        for (String[] war : state.wars)
            if (PcGuildState.toInt(war[2]) == opponent
                    && PcGuildState.toInt(war[3]) == mode
                    && PcGuildState.toInt(war[4]) == 3
                    && PcGuildState.toInt(war[5]) == answer) return true;
        return false;
    }
    /**
     * The tag is compared by identity, so a callback from a replaced popup is ignored. A deny
     * sends kind 20 and an accept kind 19 with opponent and answer state; only a successful send
     * records the answer and closes the popup.
     */
    private void answerWar(int[] war, boolean deny) {
        if (inputPopup == null || inputPopup.getTag() != war) return;
        if (!pendingWar(war[0], war[1], war[2], war[3], war[4])) {
            closeInput();
            return;
        }
        if (send(deny ? 20 : 19, war[2], war[4], "")) {
            warAnswered.put(war[2], war[4]);
            closeInput();
        }
    }
    /**
     * The tag holds epoch, guild id, opponent slot, mode and answer state, in the order answerWar
     * and pendingWar expect.
     */
    private void showWarInvite(String[] war) {
        int[] values = {state.epoch, state.id,
                PcGuildState.toInt(war[2]), PcGuildState.toInt(war[3])};
        String enemy = war[8];
        closeInput();
        setVisibility(VISIBLE);
        popupX = popupY = -1;
        inputPopup = new FrameLayout(getContext());
        inputPopup.setClickable(true);
        // The tag identifies this popup's war so stale answers are ignored.
        values = new int[]{values[0], values[1], values[2], values[3],
                PcGuildState.toInt(war[5])};
        inputPopup.setTag(values);
        if (board != null) inputPopup.setBackground(board.create(getResources(), 230, 130));
        addView(inputPopup, at(230, 130, 0, 0));
        int[] popup = values;
        // The close button and cancel both count as a refusal.
        Runnable answer = () -> answerWar(popup, true);
        View header = new View(getContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                PcTitleBar.draw(canvas, new Paint(Paint.FILTER_BITMAP_FLAG),
                        titles[0], titles[1], titles[2], 0, 0, 214);
            }
        };
        put(inputPopup, header, 214, 23, 8, 7);
        TextView label = text(translate("GUILD_WAR_ACCEPT"));
        label.setGravity(Gravity.CENTER);
        fit(label, 180);
        put(inputPopup, label, 180, 23, 16, 7);
        button(inputPopup, "", 203, 10, 15, 15, closeSkin, answer);
        TextView enemyLabel = text(translate("GUILD_WAR_ENEMY"));
        fit(enemyLabel, 62);
        put(inputPopup, enemyLabel, 62, 18, 15, 37);
        TextView enemyName = text(enemy);
        enemyName.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        enemyName.setPadding(3, 0, 3, 0);
        GradientDrawable slot = new GradientDrawable();
        slot.setColor(Color.BLACK);
        slot.setStroke(1, 0xff77736c);
        enemyName.setBackground(slot);
        put(inputPopup, enemyName, 130, 18, 80, 37);
        TextView typeLabel = text(translate("GUILD_WAR_BATTLE_TYPE"));
        fit(typeLabel, 62);
        put(inputPopup, typeLabel, 62, 18, 15, 65);
        String[] names = {"GUILD_WAR_NORMAL", "GUILD_WAR_WARP", "GUILD_WAR_CTF"};
        PcButtonSkin choice = skin(PUBLIC + "small_button_01.sub",
                PUBLIC + "small_button_02.sub", PUBLIC + "small_button_03.sub");
        // Type buttons only show the mode the opponent chose; clicking them does nothing.
        for (int i = 0; i < 3; i++) {
            Button button = button(inputPopup, translate(names[i]), 80 + i * 45, 65, 43, 21,
                    choice, () -> {});
            button.setSelected(i == values[3]);
            button.setTextColor(i == values[3] ? 0xffffd77a : 0xffeeeeee);
        }
        PcButtonSkin action = skin(PUBLIC + "middle_button_01.sub",
                PUBLIC + "middle_button_02.sub", PUBLIC + "middle_button_03.sub");
        button(inputPopup, translate("OK"), 49, 95, 61, 21, action, () -> answerWar(popup, false));
        button(inputPopup, translate("CANCEL"), 120, 95, 61, 21, action, answer);
        position();
        inputPopup.bringToFront();
        bringToFront();
    }
    /**
     * Leader only. The enemy name is limited to 12 characters and the type defaults to the first
     * choice.
     */
    private void declareWar() {
        if (state == null || !state.leader()) return;
        int epoch = state.epoch;
        int owner = state.id;
        // A one-element array lets the button lambdas change the choice.
        int[] selected = {0};
        closeInput();
        popupX = popupY = -1;
        inputPopup = new FrameLayout(getContext());
        inputPopup.setClickable(true);
        if (board != null) inputPopup.setBackground(board.create(getResources(), 230, 130));
        addView(inputPopup, at(230, 130, 0, 0));
        View header = new View(getContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                PcTitleBar.draw(canvas, new Paint(Paint.FILTER_BITMAP_FLAG),
                        titles[0], titles[1], titles[2], 0, 0, 214);
            }
        };
        put(inputPopup, header, 214, 23, 8, 7);
        TextView label = text(translate("GUILD_WAR_DECLARE"));
        label.setGravity(Gravity.CENTER);
        fit(label, 180);
        put(inputPopup, label, 180, 23, 16, 7);
        button(inputPopup, "", 203, 10, 15, 15, closeSkin, this::closeInput);
        TextView enemy = text(translate("GUILD_WAR_ENEMY"));
        fit(enemy, 62);
        put(inputPopup, enemy, 62, 18, 15, 37);
        PcIntroEditText value = new PcIntroEditText(getContext());
        value.onKeyboardBack(this::hideKeyboard);
        value.setTypeface(font);
        value.setTextColor(0xffffffff);
        PcTextSizes.set(value, TypedValue.COMPLEX_UNIT_PX, 10, Gravity.NO_GRAVITY);
        value.setSingleLine(true);
        value.setPadding(3, 0, 3, 0);
        GradientDrawable slot = new GradientDrawable();
        slot.setColor(Color.BLACK);
        slot.setStroke(1, 0xff77736c);
        value.setBackground(slot);
        value.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
        put(inputPopup, value, 130, 18, 80, 37);
        nodes.put("WarEnemy", value);
        TextView type = text(translate("GUILD_WAR_BATTLE_TYPE"));
        fit(type, 62);
        put(inputPopup, type, 62, 18, 15, 65);
        Button[] choices = new Button[3];
        String[] names = {"GUILD_WAR_NORMAL", "GUILD_WAR_WARP", "GUILD_WAR_CTF"};
        PcButtonSkin choice = skin(PUBLIC + "small_button_01.sub",
                PUBLIC + "small_button_02.sub", PUBLIC + "small_button_03.sub");
        for (int i = 0; i < 3; i++) {
            int current = i;
            choices[i] = button(inputPopup, translate(names[i]), 80 + i * 45, 65, 43, 21,
                    choice, () -> {
                selected[0] = current;
                for (int other = 0; other < 3; other++) {
                    choices[other].setSelected(other == current);
                    choices[other].setTextColor(other == current ? 0xffffd77a : 0xffeeeeee);
                }
            });
            nodes.put("WarType_" + i, choices[i]);
        }
        choices[0].setSelected(true);
        choices[0].setTextColor(0xffffd77a);
        // Rechecks session, guild and leadership and requires a name; the popup closes only after
        // kind 16 is sent with the type index and the name.
        Runnable accept = () -> {
            String enemyName = value.getText().toString();
            if (state != null && state.epoch == epoch && state.id == owner
                    && state.leader() && !enemyName.isEmpty()
                    && send(16, selected[0], 0, enemyName)) closeInput();
        };
        PcButtonSkin action = skin(PUBLIC + "middle_button_01.sub",
                PUBLIC + "middle_button_02.sub", PUBLIC + "middle_button_03.sub");
        Button ok = button(inputPopup, translate("OK"), 49, 95, 61, 21, action, accept);
        nodes.put("WarAccept", ok);
        button(inputPopup, translate("CANCEL"), 120, 95, 61, 21, action, this::closeInput);
        value.setImeOptions(EditorInfo.IME_ACTION_DONE);
        value.setOnEditorActionListener((view, id, event) -> {
            if (id != EditorInfo.IME_ACTION_DONE) return false;
            accept.run();
            return true;
        });
        position();
        inputPopup.bringToFront();
        // The field takes focus but the keyboard is not forced open here, unlike in input().
        value.requestFocus();
    }

    // Grade rows: number, name and six authority flags.
    private void grades() {
        // Rows for grades 1 to 15, 18 px apart from y 22. Grade 1 is locked: it cannot be renamed
        // and always shows bit 0x20 as checked.
        for (int i = 1; i < 16; i++) {
            int y = 22 + (i - 1) * 18;
            slot(page, Integer.toString(i), 14, y, 36);
            slot(page, gradeName(i), 58, y, 62);
            // An invisible view over the name slot catches taps. When the edited name is
            // unchanged, the raw stored value is sent back, so a server locale token is not
            // replaced by its display text.
            View button = new View(getContext());
            button.setEnabled(state.leader() && i != 1);
            int grade = i;
            button.setOnClickListener(view -> {
                String old = state.grades[grade];
                String display = gradeName(grade);
                input(translate("GUILDWINDOW_GRADE_GRADENAME"), display, 8, false, value ->
                        send(2, grade, 0, value.equals(display) ? old : value));
            });
            put(page, button, 62, 18, 58, y);
            int[] xs = {124, 169, 214, 244, 284, 324};
            for (int authority = 0; authority < xs.length; authority++) {
                int bit = 1 << authority;
                boolean checked = ((state.auth[i] | (i == 1 ? 0x20 : 0)) & bit) != 0;
                boolean enabled = state.leader() && i != 1;
                // Sends the authority mask with one bit flipped, read at click time: auth 0b101
                // with bit 0x4 sends 0b001.
                checkbox(page, xs[authority], y, checked, enabled,
                        () -> send(3, grade, bit ^ state.auth[grade], ""));
            }
        }
    }

    /**
     * Works out the scale from the view size and the mobile HUD reference, then centers the panel
     * and popup unless dragged, clamping both inside the view; nothing happens before layout.
     */
    private void position() {
        positionBadge();
        if (getWidth() == 0) return;
        float reference = MobileHudLayout.scale(getWidth(), getHeight());
        scale = PcResponsiveLayout.comfortable(getWidth(), getHeight(), 396, 376,
                reference, 8);
        if (panel != null) {
            panel.setPivotX(0);
            panel.setPivotY(0);
            panel.setScaleX(scale);
            panel.setScaleY(scale);
            float width = 376 * scale;
            float height = 365 * scale;
            // Example: in a 1000 px wide view at scale 1.2 the panel is 451.2 px wide and centers
            // at x 274.4.
            panel.setX(java.lang.Math.max(0, java.lang.Math.min(
                    savedX < 0 ? (getWidth() - width) / 2 : savedX, getWidth() - width)));
            panel.setY(java.lang.Math.max(0, java.lang.Math.min(
                    savedY < 0 ? (getHeight() - height) / 2 : savedY, getHeight() - height)));
        }
        // Popups have different sizes, so the logical size comes from their layout params.
        if (inputPopup != null) {
            int logicalWidth = inputPopup.getLayoutParams().width;
            int logicalHeight = inputPopup.getLayoutParams().height;
            inputPopup.setPivotX(0);
            inputPopup.setPivotY(0);
            inputPopup.setScaleX(scale);
            inputPopup.setScaleY(scale);
            float width = logicalWidth * scale;
            float height = logicalHeight * scale;
            inputPopup.setX(java.lang.Math.max(0, java.lang.Math.min(
                            popupX < 0 ? (getWidth() - width) / 2 : popupX,
                            getWidth() - width)));
            inputPopup.setY(java.lang.Math.max(0, java.lang.Math.min(
                    popupY < 0 ? (getHeight() - height) / 2 : popupY,
                    getHeight() - height)));
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Re-centers and clamps after rotation or resize so the panel and popups stay on screen.
        position();
    }

    /**
     * Tests raw screen coordinates against a view's logical size times its scale, which is correct
     * because every scaled view pivots at its top-left corner.
     */
    private boolean inside(View value, float x, float y, int width, int height) {
        if (value == null || !value.isShown()) return false;
        int[] location = new int[2];
        value.getLocationOnScreen(location);
        return x >= location[0] && y >= location[1]
                && x < location[0] + width * value.getScaleX()
                && y < location[1] + height * value.getScaleY();
    }
    /**
     * A touch belongs to this view only over the popup, the panel or the badge.
     */
    boolean hitScreen(float x, float y) {
        return (inputPopup != null && inside(inputPopup, x, y,
                inputPopup.getLayoutParams().width, inputPopup.getLayoutParams().height))
                || inside(panel, x, y, 376, 365) || inside(buildBadge, x, y, 120, 50);
    }

    /**
     * A down outside every part returns false, so the game below receives the gesture. Inside, the
     * gate is held open during the gesture; after up or cancel a posted apply() runs any refresh
     * that was held back.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            if (!hitScreen(event.getRawX(), event.getRawY())) return false;
            gate.begin();
        }
        try {
            return super.dispatchTouchEvent(event);
        } finally {
            if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL) {
                gate.end();
                post(() -> { if (gate.ready() && state != null) apply(state); });
            }
        }
    }

    /**
     * Clears the state first so close() drops the badge and hides the view, then recycles every
     * cached bitmap and skin, including null-checked entries.
     */
    void release() {
        state = null;
        close();
        if (warHud != null && warHud.getParent() instanceof ViewGroup)
            ((ViewGroup) warHud.getParent()).removeView(warHud);
        warHud = null;
        warHudText = "";
        memberScrollArt.release();
        for (Bitmap bitmap : images.values()) if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        for (PcButtonSkin skin : skins.values()) if (skin != null) skin.release();
        for (Bitmap bitmap : titles) if (bitmap != null) bitmap.recycle();
        if (closeSkin != null) closeSkin.release();
    }

    /**
     * Returns the raw snapshot fields that PcGuildState.parse reads.
     */
    private static native String[] nativeSnapshot();
    static native boolean nativeCanUpload(int epoch, int vid, boolean ground);
    /**
     * Default target of Host.action, with the same argument order.
     */
    private static native boolean nativeAction(int epoch, int owner, int kind, int a, int b, byte[] text);
}

/*
 * Draws and drives a scalable panel with a character tab, two skill tabs, a quest tab and an
 * emotion tab, plus an optional bonus side panel and a floating tooltip. The constructor flattens
 * a JSON layout tree into Node records with absolute positions and caches every bitmap they use.
 * refresh() turns the state pushed in through setState, setExtendedPoints and setServerFeatures
 * into display strings, skill formula variables and skill Cells. onDraw paints everything in a
 * fixed 253x405 logical space, shifted by left and top and scaled by scale. onTouchEvent maps
 * touches into that same space and picks one owner per gesture at ACTION_DOWN, turning taps and
 * drags into Listener callbacks or slash commands.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Character, skill, quest and emotion window laid out from the bundled layout.json.
 */
final class PcPlayerWindow extends View {
    /**
     * Asset prefix for this window. Other code also rewrites it with replace("character", "bonus")
     * to reach the sibling bonus folder.
     */
    private static final String ROOT = "pc/ui/character/";
    /**
     * Callbacks into the host. Within this class, action kind 1 comes from the tooltip's left
     * button, kind 2 from dropping a dragged skill on the target that drop() returned, and kind 3
     * from an upgrade button. drop() returning a negative value means nothing was hit. dragSkill
     * has an empty default, so hosts may ignore drag previews.
     */
    interface Listener { void action(int kind, int slot, int target); void command(String text); void emotion(int emotion); void bindEmotion(int emotion, int slot); void changed(); void cancelDrag(); void hover(float x, float y); int drop(float x, float y); default void dragSkill(int slot, Bitmap icon, float x, float y) {} }
    /**
     * One Paint is shared by every draw helper. Helpers that change alpha, style or shadow put
     * them back afterwards, so later draws are not affected.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Bitmap cache keyed by asset path. Failed loads are stored as null, and image() checks
     * containsKey, so a missing asset is never retried.
     */
    private final Map<String, Bitmap> images = new HashMap<>();
    /**
     * Keyed by emotion identity: 1-18, 51-53 and 101-118 except 116, as filled in the constructor.
     */
    private final Map<Integer, Bitmap> emotionIcons = new HashMap<>();
    /**
     * nodes keeps layout document order, which is both the paint order and the hit-test order.
     * cells is rebuilt on every refresh().
     */
    private final ArrayList<Node> nodes = new ArrayList<>(); private final ArrayList<Cell> cells = new ArrayList<>();
    private final ArrayList<EmotionCell> emotionCells = new ArrayList<>();
    /**
     * board is a fixed 253x405 background. alignmentBoard is rebuilt lazily whenever the alignment
     * tooltip needs a different width.
     */
    private final Drawable board; private final PcThinBoard alignmentSkin; private Drawable alignmentBoard;
    /**
     * Anchor of the alignment tooltip, in logical coordinates. It is the point where the name slot
     * was tapped.
     */
    private int alignmentBoardWidth; private float alignmentAnchorX, alignmentAnchorY;
    private final PcBonusPanel bonus;
    private final PcPlayerSkills skills; private final PcItemProto proto; private final Listener listener;
    private final PcSkillSlotEffect skillEffect;
    /**
     * values maps a node name to the text drawn for it and overrides the layout's own text.
     * skillVars holds the formula variables passed to skills.effects.
     */
    private final HashMap<String, String> values = new HashMap<>(); private final HashMap<String, Double> skillVars = new HashMap<>();
    private final RectF tooltip = new RectF();
    /**
     * tab is 0 for character, 1 and 2 for the two skill views, 3 for quests and 4 for emotions.
     * selected is the skill slot shown in the tooltip, and 0 means none. hash is the last
     * fingerprint from refreshIfChanged.
     */
    private int tab, selected, selectedGrade, pressedSlot = -1, pressedGrade, pressedEmotion = -1, hash; private float scale = 1, left, top;
    /**
     * downX and downY are view pixels at ACTION_DOWN and are used for every slop test. Once
     * cancelledGesture is set, the rest of the gesture is ignored until the next ACTION_DOWN.
     */
    private float downX, downY, dragX, dragY; private boolean dragging, titleDrag, cancelledGesture;
    /**
     * Tooltip scroll values are in logical pixels. tooltipMaxScroll is recomputed on every tooltip
     * draw.
     */
    private float tooltipScroll, tooltipMaxScroll, scrollStart;
    private boolean tooltipTouch;
    private boolean questTouch;
    private float questScrollStart;
    /**
     * bonusTrack records whether the touch on the bonus panel began on its scrollbar, which picks
     * absolute or relative scrolling.
     */
    private boolean bonusButtonTouch, bonusTouch, bonusTrack, bonusOpen;
    private float bonusScrollStart;
    /**
     * elapsedRealtime timestamp before which setBonusState sends no new details request.
     */
    private long nextBonusRequest;
    /**
     * sungmaPage only matters while sungmaEnabled is set. It is reset to false whenever the
     * feature flag changes.
     */
    private boolean sungmaEnabled, sungmaPage;
    private PcQuestPanel quests;
    /**
     * Stat button being held. It is drawn with its down image until release or cancel.
     */
    private Node pressedStat;
    /**
     * Window position when a title-bar drag started. The move offsets are added to it.
     */
    private float originalLeft, originalTop;
    private String character = "", guild = "", statTip = "";
    /**
     * Read only through point() and extendedPointAt(), so an index outside the array yields 0.
     */
    private int[] points = new int[0], extendedPoints = new int[0];

    /**
     * Releases the slot effect's resources once the view leaves the window.
     */
    @Override protected void onDetachedFromWindow() { skillEffect.release(); super.onDetachedFromWindow(); }
    /**
     * Order matters here. prepareEmotionCells needs the nodes made by flatten. The later image()
     * calls fill the cache because title(), horizontalBar() and onDraw read those paths with
     * images.get, which never loads anything.
     */
    PcPlayerWindow(Context context, Typeface typeface, PcThinBoard board,
                   PcPlayerSkills skills, PcItemProto proto, Listener listener) {
        super(context); this.skills = skills; this.proto = proto; this.listener = listener;
        skillEffect = new PcSkillSlotEffect(context.getAssets());
        paint.setTypeface(typeface); setVisibility(GONE); setClickable(true);
        // With no skin, board stays null and onDraw skips the background.
        this.board = board == null ? null : board.create(getResources(), 253, 405);
        alignmentSkin = PcThinBoard.load(context.getAssets(), "pc/ui/intro-controls/");
        bonus = new PcBonusPanel(context, typeface, board);
        if (this.board != null) this.board.setBounds(0, 0, 253, 405);
        // If reading or parsing fails, nodes stays empty and only the panel extras are drawn.
        try (InputStream in = PcAssets.open(context.getAssets(), ROOT + "layout.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
            // The root node gets origin 0,0 and the full 253x405 parent box, which centered text
            // uses.
            flatten(new JSONObject(out.toString("UTF-8")).getJSONObject("window"), 0, 0, 253, 405, "");
        } catch (IOException | JSONException exception) { Log.e("PcPlayerWindow", "PC character layout missing", exception); }
        try (InputStream in = PcAssets.open(context.getAssets(), ROOT + "emotion_icons.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[2048]; int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
            JSONObject map = new JSONObject(out.toString("UTF-8"));
            // A missing key gives "", and image("") returns null, so that icon is simply not
            // drawn.
            for (int i = 1; i <= 18; i++) emotionIcons.put(i, image(map.optString(Integer.toString(i))));
            for (int i = 51; i <= 53; i++) emotionIcons.put(i, image(map.optString(Integer.toString(i))));
            for (int i = 101; i <= 118; i++) if (i != 116) emotionIcons.put(i, image(map.optString(Integer.toString(i))));
        } catch (IOException | JSONException exception) { Log.e("PcPlayerWindow", "PC emotion icons missing", exception); }
        // Must run after flatten, because it places cells relative to layout nodes.
        prepareEmotionCells();
        // Face images for every value race() can take, from 0 to 8, since onDraw looks up "face_"
        // + race().
        for (int i = 0; i < 9; i++) image(ROOT + "face_" + i + ".tga");
        for (String part : new String[]{ "left", "center", "right" })
            image("pc/ui/inventory/titlebar_" + part + ".tga");
        for (String part : new String[]{ "left", "center", "right" })
            image("pc/ui/character/pattern/horizontalbar_" + part + ".tga");
        // Close icon used by title(). It is cut from an atlas through the .sub path.
        image("pc/ui/taskbar/close_button_01.sub");
        for (String state : new String[]{ "minimize", "expand" })
            image("pc/ui/bonus/btn_" + state + "_normal.png");
    }
    /**
     * Returns null for an identity that has no icon.
     */
    Bitmap emotionIcon(int identity) { return emotionIcons.get(identity); }

    /**
     * Lays out emotion cells from three grid nodes. Each node gives a column count and a pitch of
     * step plus blank. Example: x_count 6, x_step 32, x_blank 4 gives a pitch of 36, so identity 8
     * (i = 7) lands at column 1, row 1: node.x + 36, node.y + stepY. A missing node skips its
     * group.
     */
    private void prepareEmotionCells() {
        emotionCells.clear();
        String[] names = { "SoloEmotionSlot", "DualEmotionSlot", "SpecialEmotionSlot" };
        int[] starts = { 1, 51, 101 }; int[] counts = { 18, 3, 5 };
        for (int part = 0; part < names.length; part++) {
            Node node = node(names[part]); if (node == null) continue;
            // Clamped to at least 1 so that i % columns never divides by zero.
            int columns = Math.max(1, node.data.optInt("x_count", 6));
            int stepX = node.data.optInt("x_step", 32) + node.data.optInt("x_blank");
            int stepY = node.data.optInt("y_step", 32) + node.data.optInt("y_blank");
            // Only 5 special cells are made (101-105), even though icons are loaded up to 118.
            for (int i = 0; i < counts[part]; i++)
                emotionCells.add(new EmotionCell(starts[part] + i, node.x + (i % columns) * stepX,
                        node.y + (i / columns) * stepY));
        }
    }

    void setQuestPanel(PcQuestPanel panel) { quests = panel; }

    /**
     * The tab strip calls this with -1. The quest panel decides what that index means.
     */
    void openQuest(int index) {
        if (quests == null) return;
        tab = 3; selected = 0; statTip = "";
        quests.open(index); refresh(); setVisibility(VISIBLE); bringToFront(); listener.changed();
    }
    /**
     * Only repaints; quest data needs no refresh().
     */
    void refreshQuest() { if (isOpen() && tab == 3) invalidate(); }

    /**
     * Memoized loader. Paths ending in .sub name a rectangle inside an atlas image. The atlas is
     * looked up first in the .sub file's folder, then under ROOT. Everything else is loaded
     * directly by PcUiTextures.
     */
    private Bitmap image(String path) {
        if (path.isEmpty()) return null; if (images.containsKey(path)) return images.get(path);
        Bitmap bitmap = null;
        if (path.endsWith(".sub")) {
            PcUiSubImage sub = PcUiSubImage.load(getContext().getAssets(), path);
            if (sub != null) {
                String directory = path.substring(0, path.lastIndexOf('/') + 1);
                // The recursive call also caches the atlas, so several sub-images share a single
                // load.
                Bitmap atlas = image(directory + sub.atlasName.toLowerCase(Locale.ROOT));
                if (atlas == null) atlas = image(ROOT + sub.atlasName.toLowerCase(Locale.ROOT));
                // The crop happens only when the source rectangle fits inside the atlas. Otherwise
                // null is cached.
                if (atlas != null && sub.source.right <= atlas.getWidth()
                        && sub.source.bottom <= atlas.getHeight())
                    bitmap = Bitmap.createBitmap(atlas, sub.source.left, sub.source.top,
                            sub.source.width(), sub.source.height());
            }
        } else bitmap = PcUiTextures.load(getContext().getAssets(), path);
        images.put(path, bitmap); return bitmap;
    }

    /**
     * Depth-first walk that turns the layout tree into a flat, absolutely positioned list. Parents
     * come before children, so parents paint underneath. Positions add up: a node at x 10 under a
     * parent at x 30 ends at 40. Only the four page names start a new page; any other node
     * inherits its parent's page.
     */
    private void flatten(JSONObject data, float parentX, float parentY, float parentW, float parentH,
                         String inheritedPage) {
        String name = data.optString("name"), type = data.optString("type");
        String page = data.optString("name");
        if (!page.equals("Character_Page") && !page.equals("Skill_Page")
                && !page.equals("Quest_Page") && !page.equals("Emoticon_Page")) {
            page = inheritedPage;
        }
        // These two nodes, and their subtrees by inheritance, form sub-pages that shown() switches
        // on sungmaPage.
        if (name.equals("base_info") || name.equals("sungma_info")) page = name;
        // Width and height start from the JSON but are replaced by the bitmap size when an image
        // is found.
        float x = parentX + data.optInt("x"), y = parentY + data.optInt("y"),
                w = data.optInt("width"), h = data.optInt("height");
        Bitmap bitmap = image(data.optString("image", data.optString("default_image")));
        if (bitmap != null) {
            w = bitmap.getWidth(); h = bitmap.getHeight();
            JSONArray row = data.optJSONArray("rect");
            // The rect entries 2 and 3 add to the size multiplier. A 16 px bitmap with rect[2] = 4
            // becomes 80 px wide, and onDraw then tiles it.
            if (type.equals("expanded_image") && row != null) {
                w *= 1 + (float) row.optDouble(2); h *= 1 + (float) row.optDouble(3);
            }
        }
        // Fixed heights matching the titlebar and horizontal-bar artwork drawn by title() and
        // horizontalBar().
        if (type.equals("titlebar")) h = 23;
        if (type.equals("horizontalbar")) h = 17;
        // Text positions are tops; onDraw adds 10 for the baseline. With all_align center inside a
        // parent at y 100 and height 20, y becomes 104 and the baseline 114, and x is the parent's
        // centre.
        if (type.equals("text")) {
            if (data.optString("all_align").equals("center")) {
                x = parentX + parentW / 2; y = parentY + parentH / 2 - 6;
            } else if (data.optString("vertical_align").equals("center")) {
                y = parentY + parentH / 2 - 6 + data.optInt("y");
            }
        }
        // Pre-caches the pressed image, because onDraw fetches it with images.get when a stat or
        // group button is active.
        image(data.optString("down_image"));
        nodes.add(new Node(data, page, x, y, w, h));
        // Children get this node's final box, size overrides included, as their parent box.
        JSONArray children = data.optJSONArray("children");
        if (children != null) for (int i = 0; i < children.length(); i++)
            flatten(children.optJSONObject(i), x, y, w, h, page);
    }

    /**
     * Nulls become empty values. The rebuild happens only when the window is open and the
     * fingerprint has changed.
     */
    void setState(int[] values, String name, String guildName) {
        points = values == null ? new int[0] : values;
        character = name == null ? "" : name;
        guild = guildName == null ? "" : guildName; refreshIfChanged();
    }
    boolean bonusIsOpen() { return isOpen() && bonusOpen; }
    /**
     * Flag bit 1024 controls the change_base/change_conqueror buttons. Any change resets to the
     * base page.
     */
    void setServerFeatures(int flags) {
        boolean enabled = PcServerFeatures.enabled(flags, 1024);
        if (enabled != sungmaEnabled) { sungmaEnabled = enabled; sungmaPage = false; refresh(); }
    }
    /**
     * Extended points only feed displayed values while the feature is on, so a rebuild is skipped
     * otherwise.
     */
    void setExtendedPoints(int[] values) {
        extendedPoints = values == null ? new int[0] : values;
        if (sungmaEnabled) refresh();
    }
    private int extendedPointAt(int index) {
        return index >= 0 && index < extendedPoints.length ? extendedPoints[index] : 0;
    }
    /**
     * The panel data is always updated. While the panel is open, a details command goes out at
     * most once every 2000 ms. Pushes at 0 ms and 1500 ms send one request; a push at 2000 ms
     * sends another.
     */
    void setBonusState(int[] ratios, int[] values) {
        bonus.update(ratios, values);
        if (!bonusIsOpen()) return;
        long now = SystemClock.elapsedRealtime();
        if (now >= nextBonusRequest) {
            nextBonusRequest = now + 2000L; listener.command("/bonus_details");
        }
        invalidate();
    }

    /**
     * Always opens on the character tab with the tooltip cleared.
     */
    void open() { tab = 0; selected = 0; statTip = ""; refresh(); setVisibility(VISIBLE); bringToFront(); listener.changed(); }
    /**
     * Drops every press and drag state and tells the host to cancel its drag preview.
     * cancelledGesture makes any remaining events of a touch in progress do nothing.
     */
    void close() {
        pressedEmotion = -1; pressedStat = null; dragging = titleDrag = tooltipTouch = false;
        pressedSlot = -1; bonusButtonTouch = bonusTouch = false; cancelledGesture = true;
        listener.cancelDrag(); setVisibility(GONE); listener.changed();
    }
    boolean isOpen() { return getVisibility() == VISIBLE; }
    /**
     * Cheap fingerprint of everything refresh() reads: points, the locale revision and the skill
     * state. It skips state index 8 and the last entry of each five-entry group after it (13, 18,
     * 23, …). Changes to those only repaint.
     */
    void refreshIfChanged() {
        if (!isOpen()) return;
        int next = Arrays.hashCode(points) * 31 + PcGameLocale.revision();
        for (int i = 0; i < skills.state.length; i++) {
            if (i == 8 || i >= 9 && (i - 9) % 5 == 4) continue;
            next = next * 31 + skills.state[i];
        }
        // When nothing counted has changed, it still invalidates, so cooldowns and effects keep
        // redrawing.
        if (hash != next) { hash = next; refresh(); } else invalidate();
    }

    /**
     * Out-of-range indexes read as 0, so short or empty point arrays are allowed.
     */
    private int point(int index) { return index >= 0 && index < points.length ? points[index] : 0; }
    /**
     * Falls back when there is no catalog or the key has no text.
     */
    private String text(String key, String fallback) {
        PcLocaleCatalog catalog = PcGameLocale.current();
        String value = catalog == null ? "" : catalog.text(key);
        return value.isEmpty() ? fallback : value;
    }
    /**
     * Example: (12, 12) gives "12", and (12, 18) gives "12-18".
     */
    private String range(int first, int second) { return first == second ? Integer.toString(first) : first + "-" + second; }
    /**
     * Reads state[1] and gives 0 when the state is too short.
     */
    private int race() { return skills.state.length > 1 ? skills.state[1] : 0; }
    /**
     * Row: race 8 maps to 4, anything else to race % 4, so race 5 uses row 1. Group 0 gives the
     * "none" text. Column is min(1, group - 1), so group 1 uses column 0 and group 2 or more uses
     * column 1. The locale key keeps the real group number, for example SKILL_GROUP_ASSASSIN_2.
     */
    private String groupName() {
        String[][] groups = { { "Bedensel", "Zihinsel" }, { "Yakın Dövüş", "Uzak Dövüş" },
                { "Büyülü Silah", "Kara Büyü" }, { "Ejderha Gücü", "İyileştirme" }, { "İçgüdü", "İçgüdü" } };
        String[] races = { "WARRIOR", "ASSASSIN", "SURA", "SHAMAN", "WOLFMAN" };
        // The same race-to-row mapping as refresh().
        int row = race() == 8 ? 4 : race() % 4;
        int selectedGroup = skills.state.length > 2 ? skills.state[2] : 0;
        if (selectedGroup == 0) return text("SKILL_GROUP_NONE", "Eğitim seçilmedi");
        // Capped at 1 so that groups above 2 still index the two-column table.
        int column = Math.min(1, selectedGroup - 1);
        return text("SKILL_GROUP_" + races[row] + "_" + selectedGroup, groups[row][column]);
    }

    /**
     * Rebuilds every derived value and the skill cells. Called whenever the tab, page, feature
     * flag or inputs change, so any state refresh() reads must be set before calling it.
     */
    void refresh() {
        skills.loadLocale(); values.clear();
        int level = point(1), strength = point(12), agility = point(14), intelligence = point(15);
        // The row matches groupName(): 8 maps to 4, others to race % 4.
        int row = race() == 8 ? 4 : race() % 4;
        // Attack base by row, using integer division by 3. Row 0 with strength 30 and agility 12
        // gives (120 + 24) / 3 = 48.
        int attack = (row == 1 ? strength + agility * 5 : row == 3 ? agility + intelligence * 5
                : row == 4 ? agility * 7 + point(13) * 2 : strength * 4 + agility * 2) / 3;
        // Example for the rate below: agility 12 and level 10 give (48 + 20) / 6 = 11, then (11 +
        // 210) * 100 / 300 = 73.
        int levelBonus = level * 2;
        // hit rate in percent, from 70 up to 100
        int rate = (Math.min(90, (agility * 4 + levelBonus) / 6) + 210) * 100 / 300;
        // Only an ITEM_WEAPON entry contributes values. Otherwise ten zeros stand in, so every
        // weapon term below adds nothing.
        PcItemProto.Entry weapon = proto == null ? null : proto.get(point(128));
        // Indexes 1 to 5 of the weapon values feed the attack and magic ranges.
        int[] numbers = weapon != null && weapon.type.equals("ITEM_WEAPON")
                ? weapon.values : new int[10];
        // Integer division happens before the flat bonuses are added. With weapon values 10 and 2,
        // attack 48 and rate 73: (24 + 48) * 73 / 100 = 52, plus levelBonus 20 and the two point
        // bonuses.
        int minimumAttack = ((numbers[3] + numbers[5]) * 2 + attack) * rate / 100
                + levelBonus + point(93) + point(91);
        // Same shape as the minimum, using weapon value 4 in place of value 3.
        int maximumAttack = levelBonus + (attack + (numbers[4] + numbers[5]) * 2) * rate / 100
                + point(93) + point(91);
        // Each value is stored under several alias names, so skill formulas written with any of
        // them resolve.
        skillVars.clear();
        variable(level, "lv", "level"); variable(strength, "str"); variable(agility, "dex");
        variable(intelligence, "int", "iq"); variable(point(13), "con");
        variable(minimumAttack, "minatk", "atkmin", "attackpower");
        variable(maximumAttack, "maxatk", "atkmax"); variable(rate, "hr");
        // "ar" is the rate as a fraction, for example 0.73 for a rate of 73.
        variable(rate / 100.0, "ar"); variable(point(6), "maxhp"); variable(point(8), "maxsp");
        variable(point(17), "atkspd"); variable(point(20), "def", "odef", "defencepower");
        variable(numbers[3] + numbers[5], "minwep", "minmtk");
        variable(numbers[4] + numbers[5], "maxwep", "maxmtk");
        variable(numbers[1] + numbers[5], "minmwep");
        variable(numbers[2] + numbers[5], "maxmwep");
        variable(point(22), "mwep", "magicattackpower"); variable(0, "chain");

        // An empty guild shows the localized fallback instead of a blank.
        values.put("Character_Name", character); values.put("Guild_Name", guild.isEmpty() ? text("GUILD_NONE", "-") : guild);
        values.put("Level_Value", Integer.toString(level));
        // Read as unsigned, so values above Integer.MAX_VALUE show as large positive numbers
        // rather than negative ones.
        values.put("Exp_Value", Long.toString(Integer.toUnsignedLong(point(3))));
        // Clamped at 0. point(4) = 1000 with point(3) = 1500 shows 0, not a negative number.
        values.put("RestExp_Value", Long.toString(Math.max(0, Integer.toUnsignedLong(point(4)) - Integer.toUnsignedLong(point(3)))));
        // Paired by position with statIndexes: HTH reads point(13), INT point(15), and so on.
        String[] statKeys = { "HTH", "INT", "STR", "DEX", "MSPD", "ASPD", "CSPD", "MDEF" };
        int[] statIndexes = { 13, 15, 12, 14, 19, 17, 21, 23 };
        for (int i = 0; i < statKeys.length; i++) {
            values.put(statKeys[i] + "_Value", Integer.toString(point(statIndexes[i])));
        }
        values.put("HP_Value", point(5) + "/" + point(6)); values.put("SP_Value", point(7) + "/" + point(8));
        values.put("ATT_Value", range(minimumAttack, maximumAttack));
        values.put("MATT_Value", range(point(22) + numbers[1] + numbers[5], point(22) + numbers[2] + numbers[5]));
        values.put("DEF_Value", Integer.toString(point(20) + point(94)));
        // Example: agility 12 gives (24 + 5) * 30 / 107 = 8.
        values.put("ER_Value", Integer.toString((agility * 2 + 5) * 30 / (agility + 95)));
        values.put("Status_Plus_Value", Integer.toString(point(26)));
        // Tab 2 reads a different point pool. canUpgrade uses the same choice, so the label and
        // the upgrade check agree.
        values.put("Active_Skill_Point_Value", Integer.toString(point(tab == 2 ? 113 : 28)));
        // Overwrites the value set just above. It must come after that line.
        if (sungmaPage) values.put("Status_Plus_Value", Integer.toString(extendedPointAt(299)));
        String[] sungmaKeys = { "str", "hp", "move", "immune" };
        // Filled on every refresh whatever the page, so the nodes have text whenever they are
        // shown.
        for (int i = 0; i < sungmaKeys.length; i++) {
            values.put("sungma_" + sungmaKeys[i] + "_value", Integer.toString(extendedPointAt(291 + i)));
        }
        // On this page, level and experience come from the extended points and replace the base
        // values written above.
        if (sungmaPage) {
            values.put("Level_Value", Integer.toString(extendedPointAt(295)));
            values.put("Exp_Value", Long.toString(Integer.toUnsignedLong(extendedPointAt(297))));
            values.put("RestExp_Value", Long.toString(Math.max(0,
                    Integer.toUnsignedLong(extendedPointAt(298)) - Integer.toUnsignedLong(extendedPointAt(297)))));
        }
        values.put("Support_Skill_Point_Value", Integer.toString(point(27)));
        values.put("Skill_Group_Button_1", groupName());
        values.put("Skill_Group_Button_2", text("SKILL_GROUP_HORSE", "Binicilik"));

        // Skill cells are rebuilt per tab. On tab 2 a slot entry's index + 10 is the slot, at
        // grade 0. Otherwise index % 20 is the slot and index / 20 the grade, so index 45 means
        // slot 5, grade 2.
        cells.clear();
        for (Node node : nodes) {
            // Cells are only made from these two named nodes. Positions are relative to the node.
            if (node.name.equals("Skill_Active_Slot")) {
                JSONArray slots = node.data.optJSONArray("slot");
                if (slots != null) for (int i = 0; i < slots.length(); i++) {
                    JSONObject slot = slots.optJSONObject(i);
                    int item = slot.optInt("index");
                    cells.add(new Cell(node.x + slot.optInt("x"), node.y + slot.optInt("y"),
                            tab == 2 ? item + 10 : item % 20, tab == 2 ? 0 : item / 20));
                }
            } else if (node.name.equals("Skill_ETC_Slot")) {
                // Always 18 cells for slots 101-118, in a 6-wide grid with a 37 by 36 pitch. Cell
                // 7 sits at node.x + 37, node.y + 36.
                for (int i = 0; i < 18; i++) cells.add(new Cell(node.x + i % 6 * 37, node.y + i / 6 * 36, 101 + i, 0));
            }
        }
        // The returned icon is discarded. The call only loads icons for non-empty slots before
        // drawing.
        for (Cell cell : cells) if (skills.id(cell.slot) > 0) skills.icon(skills.id(cell.slot), cell.grade);
        invalidate();
    }
    /**
     * Stores one value under every alias given.
     */
    private void variable(double value, String... names) { for (String n : names) skillVars.put(n, value); }

    /**
     * Visibility rules, checked in order. The first failing rule hides the node. Pages filter by
     * tab, and tabs 1 and 2 both show Skill_Page. Then come sub-page, feature and point-based
     * rules.
     */
    private boolean shown(Node node) {
        if (node.page.equals("Character_Page") && tab != 0) return false;
        if (node.page.equals("Skill_Page") && (tab == 0 || tab == 3 || tab == 4)) return false;
        if (node.page.equals("Quest_Page") && tab != 3) return false;
        if (node.page.equals("Emoticon_Page") && tab != 4) return false;
        String name = node.name;
        // base_info shows only on tab 0 without sungmaPage, and sungma_info only on tab 0 with it.
        if ((node.page.equals("base_info") && (tab != 0 || sungmaPage))
                || (node.page.equals("sungma_info") && (tab != 0 || !sungmaPage))) return false;
        if ((name.equals("change_base_button") || name.equals("change_conqueror_button")) && !sungmaEnabled) return false;
        // Minus buttons are always hidden on that page, whatever point(112) holds.
        if (name.endsWith("_Minus") && sungmaPage) return false;
        // Lower-case "_plus" buttons are gated by extended point 299. The "_Plus" rule below does
        // not match them, because endsWith is case-sensitive.
        if (name.startsWith("sungma_") && name.endsWith("_plus") && extendedPointAt(299) <= 0) return false;
        if ((name.equals("Quest_TitleBar") && tab != 3) || (name.equals("Emoticon_TitleBar") && tab != 4)) return false;
        if (name.equals("Skill_TitleBar") && (tab == 0 || tab == 3 || tab == 4)) return false;
        if (name.equals("Tab_01") && tab != 0) return false;
        if (name.equals("Tab_02") && (tab == 0 || tab == 3 || tab == 4)) return false;
        if (name.equals("Tab_03") && tab != 4) return false;
        if (name.equals("Tab_04") && tab != 3) return false;
        // These nodes are never shown.
        if (name.equals("Active_Skill_Group_Name") || name.startsWith("Support_Skill_Point")
                || name.equals("Support_Skill_Plus_Img")) return false;
        // "_Plus" buttons need point(26) > 0 and "_Minus" buttons need point(112) > 0. Every other
        // node that reaches here is shown.
        if (name.endsWith("_Plus") && point(26) <= 0) return false;
        return !name.endsWith("_Minus") || point(112) > 0;
    }

    /**
     * Skips null bitmaps. Alpha is reset to 255 afterwards because the paint is shared.
     */
    private void bitmap(Canvas canvas, Bitmap bitmap, float x, float y, float w, float h, int alpha) {
        if (bitmap == null) return; paint.setColor(Color.WHITE); paint.setAlpha(alpha);
        canvas.drawBitmap(bitmap, null, new RectF(x, y, x + w, y + h), paint); paint.setAlpha(255);
    }
    /**
     * Sets the size, colour and alignment for each call, since other helpers change them.
     */
    private void text(Canvas canvas, String value, float x, float baseline, float size, int color, boolean center) {
        PcTextSizes.paint(paint, size, Typeface.NORMAL); paint.setColor(color);
        paint.setTextAlign(center ? Paint.Align.CENTER : Paint.Align.LEFT);
        // The shadow is cleared right after drawing so bitmaps drawn later are not shadowed.
        paint.setShadowLayer(.6f, 0, .6f, 0xff000000); canvas.drawText(value, x, baseline, paint);
        paint.clearShadowLayer();
    }
    /**
     * The title text depends on the tab. The quest tab falls back to an empty label.
     */
    private void title(Canvas canvas, Node node) {
        Bitmap left = images.get("pc/ui/inventory/titlebar_left.tga"),
                center = images.get("pc/ui/inventory/titlebar_center.tga"),
                right = images.get("pc/ui/inventory/titlebar_right.tga");
        paint.setColor(Color.WHITE); paint.setAlpha(255);
        PcTitleBar.draw(canvas, paint, left, center, right, node.x, node.y, node.w);
        String key = tab == 0 ? "CHARACTER_MAIN" : tab == 3 ? "CHARACTER_QUEST"
                : tab == 4 ? "CHARACTER_EMOTICON" : "CHARACTER_SKILL";
        // Fallback labels used when the catalog has no text for the key.
        String defaultName = tab == 0 ? "Karakter" : tab == 3 ? "" : tab == 4 ? "Duygu" : "Beceri";
        text(canvas, text(key, defaultName), node.x + node.w / 2 - 6, node.y + 14, 10,
                0xfff0dfc0, true);
        // The close icon is drawn relative to the node, but the close tap region in onTouchEvent
        // is the fixed box x 225-253, y 0-30.
        bitmap(canvas, images.get("pc/ui/taskbar/close_button_01.sub"), node.x + node.w - 18,
                node.y + 3, 15, 15, 255);
    }
    /**
     * Repeats a bitmap across the given width. The clip cuts off the last tile: width 50 with a 16
     * px bitmap draws 4 tiles, the last showing only 2 px.
     */
    private void tile(Canvas canvas, Bitmap bitmap, float x, float y, float width) {
        if (bitmap == null || width <= 0) return;
        // A single save/restore pair keeps the clip local to this call.
        canvas.save(); canvas.clipRect(x, y, x + width, y + bitmap.getHeight());
        for (float offset = 0; offset < width; offset += bitmap.getWidth())
            bitmap(canvas, bitmap, x + offset, y, bitmap.getWidth(), bitmap.getHeight(), 255);
        canvas.restore();
    }
    /**
     * Left and right caps keep their natural width, and the centre is tiled between them. Any
     * missing piece skips the whole bar.
     */
    private void horizontalBar(Canvas canvas, Node node) {
        Bitmap left = images.get(ROOT + "pattern/horizontalbar_left.tga"),
                center = images.get(ROOT + "pattern/horizontalbar_center.tga"),
                right = images.get(ROOT + "pattern/horizontalbar_right.tga");
        if (left == null || center == null || right == null) return;
        // Minimum 96. A 60 px node with 8 px caps becomes 96 wide with an 80 px tiled centre.
        float width = Math.max(96, node.w);
        bitmap(canvas, left, node.x, node.y, left.getWidth(), left.getHeight(), 255);
        tile(canvas, center, node.x + left.getWidth(), node.y,
                width - left.getWidth() - right.getWidth());
        bitmap(canvas, right, node.x + width - right.getWidth(), node.y,
                right.getWidth(), right.getHeight(), 255);
    }

    /**
     * Paint order: background, layout nodes, emotion icons, quest list, skill cells, bonus panel,
     * bonus toggle, then the tooltip last so it covers everything. All of it is in logical units
     * under one translate and scale.
     */
    @Override protected void onDraw(Canvas canvas) {
        // From here on every coordinate is logical. Touch handling applies the inverse mapping.
        canvas.save(); canvas.translate(left, top); canvas.scale(scale, scale);
        if (board != null) board.draw(canvas);
        for (Node node : nodes) {
            if (!shown(node)) continue;
            // Titlebars are drawn by title(), which also draws the label and close icon.
            if (node.type.equals("titlebar")) { title(canvas, node); continue; }
            // TitleName is skipped because title() draws the label; board is skipped because the
            // background is already drawn.
            if (node.name.equals("TitleName") || node.name.equals("board")) continue;
            // There is no continue here, so horizontal bars also go through the generic image and
            // text steps below.
            if (node.type.equals("horizontalbar")) horizontalBar(canvas, node);
            boolean active = node.name.equals("Skill_Group_Button_1") && tab == 1
                    || node.name.equals("Skill_Group_Button_2") && tab == 2;
            // A held stat button and the active skill-group button use down_image. Both keys fall
            // back to default_image.
            Bitmap bitmap = images.get(node == pressedStat || active ? node.data.optString("down_image", node.data.optString("default_image")) : node.data.optString("image", node.data.optString("default_image")));
            // The face always comes from race(), overriding any layout image.
            if (node.name.equals("Face_Image")) bitmap = images.get(ROOT + "face_" + race() + ".tga");
            // Grid tables draw one 32x32 bitmap in every cell, using the same pitch formula as the
            // emotion cells.
            if (node.type.equals("grid_table")) {
                int columns = node.data.optInt("x_count", 6), rows = node.data.optInt("y_count", 3),
                        stepX = node.data.optInt("x_step", 32) + node.data.optInt("x_blank"),
                        stepY = node.data.optInt("y_step", 32) + node.data.optInt("y_blank");
                for (int i = 0; i < columns * rows; i++) bitmap(canvas, bitmap, node.x + i % columns * stepX, node.y + i / columns * stepY, 32, 32, 255);
            } else if (bitmap != null) {
                // Expanded images are tiled in both directions to fill the enlarged box set in
                // flatten, clipped to its edges.
                if (node.type.equals("expanded_image")) {
                    canvas.save(); canvas.clipRect(node.x, node.y, node.x + node.w, node.y + node.h);
                    for (float offsetY = 0; offsetY < node.h; offsetY += bitmap.getHeight())
                        for (float offsetX = 0; offsetX < node.w; offsetX += bitmap.getWidth())
                            bitmap(canvas, bitmap, node.x + offsetX, node.y + offsetY, bitmap.getWidth(), bitmap.getHeight(), 255);
                    canvas.restore();
                } else bitmap(canvas, bitmap, node.x, node.y, node.w, node.h, 255);
            }
            // Text from values wins over layout text. Layout text starting with "@locale:" is
            // resolved through the catalog, with an empty fallback.
            if (node.type.equals("text") || node.name.startsWith("Skill_Group_Button")) {
                String value = values.get(node.name); if (value == null) {
                    value = node.data.optString("text");
                    if (value.startsWith("@locale:")) value = text(value.substring(8), "");
                }
                // An empty result skips the label and also ends this node's drawing.
                if (value.isEmpty()) continue;
                boolean center = node.data.optString("all_align").equals("center") || node.data.optString("text_horizontal_align").equals("center");
                float x = node.x, y = node.y + 10;
                // Group buttons always centre their label across the node, with the baseline 12
                // below the top.
                if (node.name.startsWith("Skill_Group_Button")) { x += node.w / 2; center = true; y = node.y + 12; }
                text(canvas, value, x, y, 10, 0xffeee6d5, center);
            }
        }
        // Emotion icons are drawn at the cell positions from prepareEmotionCells.
        if (tab == 4) for (EmotionCell cell : emotionCells)
            bitmap(canvas, emotionIcons.get(cell.identity), cell.rect.left,
                    cell.rect.top, 32, 32, 255);
        // The quest list always occupies the logical box 13,34 by 222x330. onTouchEvent routes
        // touches in that same box to the quest panel.
        if (tab == 3 && quests != null) {
            quests.draw(canvas, 13, 34, 222, 330, scale,
                    getResources().getDisplayMetrics().density,
                    SystemClock.elapsedRealtime());
            // Redraws every 250 ms for as long as the quest tab stays visible.
            postInvalidateDelayed(250L);
        }
        // Skill cells are drawn only on the two skill tabs.
        if (tab == 1 || tab == 2) for (Cell cell : cells) drawCell(canvas, cell);
        if (bonusOpen) bonus.draw(canvas);
        // The toggle sits at logical 240,120. Its image depends on bonusOpen and is preloaded in
        // the constructor.
        Bitmap toggle = images.get(ROOT.replace("character", "bonus") + "btn_"
                + (bonusOpen ? "minimize" : "expand") + "_normal.png");
        if (toggle != null) bitmap(canvas, toggle, 240, 120, toggle.getWidth(),
                toggle.getHeight(), 255);
        // Shown whenever a skill is selected or a stat tip is set.
        if (selected != 0 || !statTip.isEmpty()) drawTooltip(canvas);
        canvas.restore();
    }
    /**
     * A cell counts as current when it shows the learned grade. ETC slots (above 100) and every
     * cell on tab 2 always count. Otherwise the learned grade is capped at 2, so a skill at grade
     * 3 matches its grade-2 cell.
     */
    private boolean current(Cell cell) {
        return cell.slot > 100 || tab == 2 || Math.min(2, skills.grade(cell.slot)) == cell.grade;
    }
    /**
     * The point pool depends on the slot and tab: slots above 100 use 27, tab 2 uses 113, and the
     * rest use 28. These match the labels built in refresh().
     */
    private boolean canUpgrade(int slot) {
        int level = point(1);
        int points = point(slot > 100 ? 27 : tab == 2 ? 113 : 28);
        return skills.canUpgrade(slot, level, points);
    }
    /**
     * A 13x13 square in the cell's bottom-left corner. It is both drawn and hit-tested.
     */
    private RectF upgradeRect(Cell cell) {
        return new RectF(cell.rect.left, cell.rect.bottom - 13f,
                cell.rect.left + 13f, cell.rect.bottom);
    }
    /**
     * Empty slots (id 0) are skipped. Cells that are not current are drawn faded at alpha 85, and
     * they get no effect, degree, upgrade button or cooldown.
     */
    private void drawCell(Canvas canvas, Cell cell) {
        int id = skills.id(cell.slot); if (id == 0) return;
        boolean usable = current(cell); RectF r = cell.rect;
        // Draws the icon for the cell's own grade, not the learned one.
        bitmap(canvas, skills.icon(id, cell.grade), r.left, r.top, 32, 32, usable ? 255 : 85);
        // While the effect reports it is still running, a redraw is scheduled about every 33 ms.
        if (usable && skillEffect.draw(canvas, skills, cell.slot, r, false)) postInvalidateDelayed(33L);
        // The degree text is drawn only once the skill has a level above 0.
        if (usable && skills.level(cell.slot) > 0) text(canvas, skills.degree(cell.slot), r.right - 4, r.bottom - 1, 9, 0xffffffff, true);
        // The outline needs both slot and grade to match, so only the selected grade row is
        // framed.
        if (cell.slot == selected && cell.grade == selectedGrade) {
            paint.setColor(0xffffce70); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1); canvas.drawRect(r, paint); paint.setStyle(Paint.Style.FILL);
        }
        // The plus button is shown only when an upgrade is possible right now.
        if (usable && canUpgrade(cell.slot)) {
            RectF button = upgradeRect(cell);
            bitmap(canvas, image(ROOT + "game/windows/btn_plus_up.sub"),
                    button.left, button.top, button.width(), button.height(), 255);
        }
        int cooldown = skills.remaining(cell.slot);
        // Milliseconds are rounded up to whole seconds: 1500 shows 2, 1000 shows 1.
        if (usable && cooldown > 0) text(canvas, Integer.toString((cooldown + 999) / 1000), r.centerX(), r.centerY() + 4, 11, 0xffffffff, true);
    }
    /**
     * Places the box to the right of the window at logical x 260 when the view has room. The width
     * is min(245, free logical width - 265). Example: view width 1000, left 12, scale 2 gives 494
     * - 265 = 229.
     */
    private void drawTooltip(Canvas canvas) {
        if (selected == 0 && statTip.equals("@alignment")) {
            drawAlignmentTooltip(canvas);
            return;
        }
        // The width is computed in logical units from the space left of the window's right edge.
        float width = Math.min(245, (getWidth() - left) / scale - 265), x = 260;
        float y = 45;
        // Below 165 logical pixels, the box moves inside the window at 9,90 with width 235.
        if (width < 165) { x = 9; y = 90; width = 235; }
        ArrayList<String> lines = new ArrayList<>();
        // Skill tooltip lines: name with degree, description entries 5 to 9, effect lines
        // evaluated with skillVars, cost, level limit, a not-learned note and a drag hint.
        if (selected != 0) {
            int id = skills.id(selected);
            String name = skills.gradedName(selected) + "  " + skills.degree(selected);
            wrap(lines, name, width - 18);
            String[] descriptions = skills.descriptions.get(id);
            if (descriptions != null) for (int i = 5; i < 10 && i < descriptions.length; i++)
                if (!descriptions[i].isEmpty()) wrap(lines, descriptions[i], width - 18);
            for (String effect : skills.effects(selected, skillVars))
                wrap(lines, effect, width - 18);
            float[] cost = skills.cost(selected, skills.level(selected));
            if (cost != null) {
                // Description entry 10 containing USE_HP switches the cost line from SP to HP.
                String formatKey = descriptions != null && descriptions.length > 10
                        && descriptions[10].contains("USE_HP") ? "TOOLTIP_NEED_HP" : "TOOLTIP_NEED_SP";
                String format = text(formatKey, formatKey.endsWith("HP")
                        ? "Gereken HP: %d" : "Gereken SP: %d");
                // A localized format that does not accept %d throws IllegalFormatException, and
                // the cost line is then left out.
                try { lines.add(String.format(Locale.ROOT, format, (int) cost[0])); }
                catch (IllegalFormatException ignored) {}
                // Cooldown scaling by point(21): below 100 the factor is (200 - p) / 100, so 80
                // gives 1.2. Above 100 it is (10000 / p) / 100 with integer division first, so 125
                // gives 0.8 and 130 gives 0.76. Exactly 100 gives 1.
                lines.add(text("TOOLTIP_SKILL_COOL_TIME", "Yükleme Süresi: ")
                        + String.format(Locale.ROOT, "%.1f s", cost[1] * (point(21) < 100
                        ? (200 - point(21)) / 100f : point(21) > 100 ? (10000 / point(21)) / 100f : 1)));
            }
            int levelLimit = skills.levelLimit(selected);
            if (levelLimit > 0) lines.add(text("STAT_TOOLTIP_LEVEL", "Seviye")
                    + ": " + levelLimit);
            if (!current(new Cell(0, 0, selected, selectedGrade)))
                wrap(lines, text("SKILL_NOT_YET_LEARN", "Bu beceri derecesi henüz öğrenilmedi."), width - 18);
            wrap(lines, text("SKILL_DESCRIPTION_DRAG",
                    "Hızlı yuvaya atamak için simgeyi sürükle."), width - 18);
        } else {
            wrap(lines, statTip, width - 18);
        }
        // Height is 20 of padding, 15 per line, and 31 for the button strip when a skill is shown,
        // capped by the space below. Example: 12 lines give 231. A cap of 200 leaves 149 for text,
        // so the maximum scroll is 180 - 149 = 31.
        float height = Math.min(20 + lines.size() * 15 + (selected != 0 ? 31 : 0),
                (getHeight() - top) / scale - y - 8);
        tooltip.set(x, y, x + width, y + height);
        // Holds the scroll range for the touch handler, which clamps its drag against it.
        tooltipMaxScroll = Math.max(0, lines.size() * 15 - (height - 20 - (selected != 0 ? 31 : 0)));
        // The stored scroll is clamped on every draw, since the content may shrink between frames.
        tooltipScroll = Math.max(0, Math.min(tooltipScroll, tooltipMaxScroll));
        paint.setColor(0xf0171717); canvas.drawRoundRect(tooltip, 4, 4, paint);
        paint.setColor(0xff8c7958); paint.setStyle(Paint.Style.STROKE); canvas.drawRoundRect(tooltip, 4, 4, paint); paint.setStyle(Paint.Style.FILL);
        // The clip leaves out the button strip, so scrolled lines never cover the buttons.
        canvas.save(); canvas.clipRect(x + 5, y + 5, x + width - 5,
                tooltip.bottom - (selected != 0 ? 31 : 0) - 5);
        // The first line, the name or the stat title, is drawn in gold.
        for (int i = 0; i < lines.size(); i++)
            text(canvas, lines.get(i), x + 9, y + 17 + i * 15 - tooltipScroll,
                    10, i == 0 ? 0xffffd77a : 0xffe7e2d4, false);
        canvas.restore();
        // The two halves match the hit test in onTouchEvent: left of centerX sends kind 1, right
        // sends kind 3. A grey label means that press will do nothing.
        if (selected != 0) {
            float buttonTop = tooltip.bottom - 29; paint.setColor(0xff39352e);
            canvas.drawRect(x + 5, buttonTop, x + width / 2 - 2, tooltip.bottom - 5, paint);
            canvas.drawRect(x + width / 2 + 2, buttonTop, x + width - 5, tooltip.bottom - 5, paint);
            text(canvas, text("SKILL_USE", "Kullan"), x + width / 4, buttonTop + 16, 10,
                    skills.usable(selected) ? 0xffeee2c4 : 0xff777777, true);
            text(canvas, text("SKILL_LEVEL_UP", "Geliştir +"), x + width * 3 / 4,
                    buttonTop + 16, 10, canUpgrade(selected)
                            ? 0xffeee2c4 : 0xff777777, true);
        }
    }

    /**
     * Alignment box. point(129) selects the grade text key, the detail text and the title colour.
     * PcAlignmentTooltip.Box works in view pixels from the anchor, and the result is stored back
     * in logical units in tooltip so hit tests stay in one space. Scrolling is disabled.
     */
    private void drawAlignmentTooltip(Canvas canvas) {
        int points = point(129);
        String title = text("PVP_LEVEL" + PcLocaleCatalog.alignmentGrade(points), "");
        String detail = PcAlignmentTooltip.points(text("ALIGNMENT_NAME", "Rank points:"), points);
        PcTextSizes.paint(paint, 10, Typeface.NORMAL);
        PcAlignmentTooltip.Box box = new PcAlignmentTooltip.Box(getWidth(), getHeight(),
                left + alignmentAnchorX * scale, top + alignmentAnchorY * scale,
                Math.max(paint.measureText(title), paint.measureText(detail)), scale);
        // Converts view pixels to logical units by removing the left/top offset and dividing by
        // scale.
        tooltip.set((box.x - left) / scale, (box.y - top) / scale,
                (box.x + box.width - left) / scale, (box.y + box.height - top) / scale);
        tooltipScroll = tooltipMaxScroll = 0;
        int logicalWidth = (int) box.logicalWidth;
        // The skin drawable is rebuilt only when the integer logical width changes. Its height is
        // fixed at 56.
        if (alignmentSkin != null && (alignmentBoard == null || alignmentBoardWidth != logicalWidth)) {
            alignmentBoard = alignmentSkin.create(getResources(), logicalWidth, 56);
            alignmentBoard.setBounds(0, 0, logicalWidth, 56);
            alignmentBoardWidth = logicalWidth;
        }
        canvas.save(); canvas.translate(tooltip.left, tooltip.top);
        // The canvas is already scaled by scale, so dividing leaves the box at its own box.scale.
        canvas.scale(box.scale / scale, box.scale / scale);
        if (alignmentBoard != null) alignmentBoard.draw(canvas);
        text(canvas, title, logicalWidth / 2f, 22, 10,
                PcLocaleCatalog.alignmentColor(points), true);
        text(canvas, detail, logicalWidth / 2f, 39, 10, 0xffc2c2c2, true);
        canvas.restore();
    }
    /**
     * Greedy word wrap on single spaces at text size 10, which also leaves that size set on the
     * shared paint. A word wider than the limit is not split and stays alone on its line.
     */
    private void wrap(List<String> lines, String value, float width) {
        PcTextSizes.paint(paint, 10, Typeface.NORMAL); String line = "";
        for (String word : value.split(" ")) {
            // A line is closed only when it already has content, so the first word always fits.
            if (!line.isEmpty() && paint.measureText(line + " " + word) > width) { lines.add(line); line = ""; }
            line += (line.isEmpty() ? "" : " ") + word;
        }
        if (!line.isEmpty()) lines.add(line);
    }

    /**
     * The logical width is 450 while the bonus panel is open and 253 otherwise. The resulting
     * position is then clamped against the view size using the scaled window size.
     */
    private void fitWindow() {
        scale = PcResponsiveLayout.comfortable(getWidth(), getHeight(), bonusOpen ? 450 : 253, 405,
                MobileHudLayout.scale(getWidth(), getHeight()), 12);
        left = PcWindowPlacement.clamp(left, getWidth(), (bonusOpen ? 450 : 253) * scale);
        top = PcWindowPlacement.clamp(top, getHeight(), 405 * scale);
    }

    /**
     * Each resize resets the position to 12,12 and refits. The window is then centred vertically:
     * h 1080 at scale 2 gives top = (1080 - 810) / 2 = 135.
     */
    @Override protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        left = top = 12; fitWindow(); top = (h - 405 * scale) / 2;
    }
    /**
     * Linear search that returns the first node with that name, or null.
     */
    private Node node(String name) { for (Node node : nodes) if (node.name.equals(name)) return node; return null; }
    /**
     * Returns the identity under the point, or -1 on other tabs or empty space.
     */
    private int emotionAt(float x, float y) {
        if (tab != 4) return -1;
        for (EmotionCell cell : emotionCells) if (cell.rect.contains(x, y)) return cell.identity;
        return -1;
    }
    /**
     * Only on the skill tabs, and only cells whose slot holds a skill.
     */
    private Cell cellAt(float x, float y) {
        if (tab == 0 || tab == 3 || tab == 4) return null;
        for (Cell cell : cells) if (cell.rect.contains(x, y) && skills.id(cell.slot) > 0) return cell; return null;
    }
    /**
     * Takes view coordinates. It is true over the window body, the open bonus panel, the toggle
     * button or a visible tooltip. A false result at ACTION_DOWN lets the touch pass to views
     * below.
     */
    private boolean hitLocal(float x, float y) {
        x = (x - left) / scale; y = (y - top) / scale;
        return x >= 0 && x < 253 && y >= 0 && y < 405
                || bonusOpen && bonus.hit(x, y)
                || bonusButtonAt(x, y)
                || (selected != 0 || !statTip.isEmpty()) && tooltip.contains(x, y);
    }

    /**
     * Logical coordinates. The button is only active when the bonus panel reports it is ready.
     */
    private boolean bonusButtonAt(float x, float y) {
        Bitmap bitmap = image(ROOT.replace("character", "bonus") + "btn_"
                + (bonusOpen ? "minimize" : "expand") + "_normal.png");
        // The region starts at 232,112 and grows with the bitmap. Without a bitmap it uses a width
        // of 17 and a height of 126.
        return bonus.ready() && x >= 232 && x < 248 + (bitmap == null ? 17
                : bitmap.getWidth()) && y >= 112 && y < 128
                + (bitmap == null ? 126 : bitmap.getHeight());
    }
    /**
     * Converts screen coordinates to view coordinates with the view's on-screen position. Always
     * false while the window is closed.
     */
    boolean hitScreen(float screenX, float screenY) {
        if (!isOpen()) return false;
        int[] position = new int[2]; getLocationOnScreen(position);
        return hitLocal(screenX - position[0], screenY - position[1]);
    }
    /**
     * Returns the first shown plus or minus stat button under the point, with 3 px of slack on
     * every side. Zero-sized nodes are skipped.
     */
    private Node statButtonAt(float x, float y) {
        for (Node node : nodes) {
            if (!shown(node) || (!node.name.endsWith("_Plus") && !node.name.endsWith("_Minus")
                    && !(node.name.startsWith("sungma_") && node.name.endsWith("_plus")))
                    || node.w <= 0 || node.h <= 0) continue;
            if (x >= node.x - 3 && x < node.x + node.w + 3
                    && y >= node.y - 3 && y < node.y + node.h + 3) return node;
        }
        return null;
    }

    /**
     * Coordinates are converted to logical space first. ACTION_DOWN picks one owner in priority
     * order: emotion, alignment box, bonus toggle, bonus panel, quest list, tooltip, stat button,
     * then skill cell and title bar. Later events follow the flags it set. Every tap test uses 8 *
     * scale of slop in view pixels.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        float x = (event.getX() - left) / scale, y = (event.getY() - top) / scale;
        int action = event.getActionMasked();
        // Declining the first event gives the rest of the gesture to whatever lies beneath.
        if (action == MotionEvent.ACTION_DOWN && !hitLocal(event.getX(), event.getY())) return false;
        // A second finger cancels the whole gesture and any drag preview. Nothing more happens
        // until the next ACTION_DOWN.
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            pressedStat = null; cancelledGesture = true;
            dragging = false; pressedSlot = -1; pressedEmotion = -1; titleDrag = false;
            tooltipTouch = false; questTouch = false; bonusButtonTouch = false;
            bonusTouch = false;
            listener.cancelDrag(); invalidate(); return true;
        }
        // Every flag is cleared first, so state from an earlier gesture cannot leak in.
        if (action == MotionEvent.ACTION_DOWN) {
            pressedStat = null; cancelledGesture = false; downX = event.getX(); downY = event.getY();
            pressedSlot = -1; pressedEmotion = -1; dragging = false; titleDrag = false;
            tooltipTouch = false; questTouch = false; bonusButtonTouch = false; bonusTouch = false;
            pressedEmotion = emotionAt(x, y);
            // Pressing an emotion hides any tooltip, since a drag or tap will follow.
            if (pressedEmotion > 0) { selected = 0; statTip = ""; tooltip.setEmpty(); return true; }
            // The alignment box is checked before the bonus areas, so it wins where they overlap.
            if (selected == 0 && statTip.equals("@alignment") && tooltip.contains(x, y)) {
                tooltipTouch = true; scrollStart = tooltipScroll; return true;
            }
            if (bonusButtonAt(x, y)) { bonusButtonTouch = true; return true; }
            if (bonusOpen && bonus.hit(x, y)) {
                bonusTouch = true; bonusTrack = bonus.scrollbar(x);
                bonusScrollStart = bonus.offset(); return true;
            }
            // The same box the quest list is drawn in.
            if (tab == 3 && quests != null && x >= 13 && x < 235 && y >= 34 && y < 364) {
                questTouch = true; questScrollStart = quests.offset(); return true;
            }
            if ((selected != 0 || !statTip.isEmpty()) && tooltip.contains(x, y)) {
                tooltipTouch = true; scrollStart = tooltipScroll; return true;
            }
            pressedStat = statButtonAt(x, y);
            if (pressedStat != null) { invalidate(); return true; }
            Cell cell = cellAt(x, y);
            if (cell != null) { pressedSlot = cell.slot; pressedGrade = cell.grade; }
            // The title band stops at x 220, so presses on the close area do not start a drag. A
            // cell press and a title drag can both be recorded.
            if (y < 29 && x < 220) { titleDrag = true; originalLeft = left; originalTop = top; }
            return true;
        }
        // Ignores everything after a cancel until the next ACTION_DOWN.
        if (cancelledGesture) return true;
        if (action == MotionEvent.ACTION_MOVE) {
            // Moving past the slop cancels a stat press, so releasing it sends no command.
            if (pressedStat != null) {
                if (Math.hypot(event.getX() - downX, event.getY() - downY) > 8 * scale)
                { pressedStat = null; cancelledGesture = true; }
                invalidate(); return true;
            }
            // The scrollbar follows the finger directly. Otherwise the panel scrolls one unit per
            // 48 logical pixels of drag.
            if (bonusTouch) {
                if (bonusTrack) bonus.scrollbarTo(y);
                else bonus.scroll(bonusScrollStart + (downY - event.getY()) / scale / 48);
                invalidate(); return true;
            }
            if (bonusButtonTouch) return true;
            // Scroll offset in logical pixels, relative to the offset at press time.
            if (questTouch) {
                quests.scroll(questScrollStart + (downY - event.getY()) / scale);
                invalidate(); return true;
            }
            if (tooltipTouch) {
                tooltipScroll = Math.max(0, Math.min(tooltipMaxScroll,
                        scrollStart + (downY - event.getY()) / scale));
                invalidate(); return true;
            }
            if (titleDrag) {
                // Keeps the window inside the view. The scaled width depends on whether the bonus
                // panel is open.
                left = Math.max(0, Math.min(getWidth() - (bonusOpen ? 450 : 253) * scale,
                        originalLeft + event.getX() - downX));
                top = Math.max(0, Math.min(getHeight() - 405 * scale,
                        originalTop + event.getY() - downY));
                invalidate(); return true;
            }
            // A drag starts only from an emotion, or from a usable skill cell showing its current
            // grade, once the finger passes the slop. Starting a drag clears the tooltip.
            if ((pressedEmotion > 0 || pressedSlot > 0 && skills.usable(pressedSlot)
                    && current(new Cell(0, 0, pressedSlot, pressedGrade)))
                    && Math.hypot(event.getX() - downX, event.getY() - downY) > 8 * scale) {
                dragging = true; selected = 0; statTip = "";
            }
            // The host gets raw screen coordinates for hover and preview. An emotion drag reports
            // slot -1 with its icon.
            if (dragging) {
                dragX = event.getX(); dragY = event.getY();
                listener.hover(event.getRawX(), event.getRawY());
                listener.dragSkill(pressedEmotion > 0 ? -1 : pressedSlot,
                        pressedEmotion > 0 ? emotionIcons.get(pressedEmotion)
                                : skills.icon(pressedSlot), event.getRawX(), event.getRawY());
                invalidate();
            }
            return true;
        }
        // System cancel: everything resets and the host drops its drag preview.
        if (action == MotionEvent.ACTION_CANCEL) {
            pressedStat = null; cancelledGesture = true;
            dragging = titleDrag = tooltipTouch = false; questTouch = false;
            bonusButtonTouch = false; bonusTouch = false;
            pressedSlot = -1; pressedEmotion = -1; listener.cancelDrag(); invalidate(); return true;
        }
        // Only ACTION_UP continues past this point.
        if (action != MotionEvent.ACTION_UP) return true;
        // The stat command itself is sent by the node loop below, if the release is still on the
        // button.
        if (pressedStat != null) { pressedStat = null; invalidate(); }
        // Toggling requires a release on the button with little movement. Refitting is needed
        // because the logical width switches between 253 and 450.
        if (bonusButtonTouch) {
            bonusButtonTouch = false;
            if (bonusButtonAt(x, y) && Math.hypot(event.getX() - downX, event.getY() - downY) <= 8 * scale) {
                bonusOpen = !bonusOpen; selected = 0; statTip = "";
                fitWindow();
                invalidate();
            }
            return true;
        }
        // A bonus panel tap counts only if the finger stayed within the slop.
        if (bonusTouch) {
            bonusTouch = false;
            if (Math.hypot(event.getX() - downX, event.getY() - downY) <= 8 * scale)
                bonus.tap(x, y);
            invalidate(); return true;
        }
        if (questTouch) {
            questTouch = false;
            // Tap coordinates are passed relative to the quest area's 13,34 origin.
            if (Math.hypot(event.getX() - downX, event.getY() - downY) <= 8 * scale)
                quests.tap(x - 13, y - 34);
            invalidate();
            return true;
        }
        // Any target of 0 or more completes the drop: an emotion is bound to it, or a skill is
        // sent as action kind 2.
        if (dragging) {
            int target = listener.drop(event.getRawX(), event.getRawY());
            if (target >= 0) {
                if (pressedEmotion > 0) listener.bindEmotion(pressedEmotion, target);
                else listener.action(2, pressedSlot, target);
            }
            dragging = false; listener.cancelDrag(); invalidate(); return true;
        }
        // Releasing a title drag does nothing further.
        if (titleDrag) return true;
        // Scrolling inside the tooltip is not treated as a tap.
        if (tooltipTouch && Math.hypot(event.getX() - downX, event.getY() - downY) > 8 * scale)
            return true;
        // Tooltip taps: the alignment box closes itself, a stat tip ignores taps, and a skill
        // tooltip reacts only in its bottom 31 px button strip.
        if (tooltipTouch && (selected != 0 || !statTip.isEmpty()) && tooltip.contains(x, y)) {
            if (selected == 0 && statTip.equals("@alignment")) {
                statTip = ""; tooltip.setEmpty(); tooltipTouch = false;
                invalidate(); performClick(); return true;
            }
            if (selected == 0) return true;
            // Left half uses the skill when usable, right half upgrades when possible, matching
            // the greyed labels.
            if (y > tooltip.bottom - 31) {
                if (x < tooltip.centerX()) {
                    if (skills.usable(selected)) listener.action(1, selected, 0);
                } else if (canUpgrade(selected)) listener.action(3, selected, 0);
            }
            return true;
        }
        // From here on only short taps count.
        if (Math.hypot(event.getX() - downX, event.getY() - downY) > 8 * scale) return true;
        // Logical position where the finger went down. Each target below requires both the press
        // and the release inside it.
        float downLocalX = (downX - left) / scale, downLocalY = (downY - top) / scale;
        Node nameSlot = node("Character_Name_Slot");
        // Tapping the name slot toggles the alignment box, anchored where it was tapped.
        if (tab == 0 && nameSlot != null && shown(nameSlot)) {
            RectF hit = new RectF(nameSlot.x - 3, nameSlot.y - 3,
                    nameSlot.x + nameSlot.w + 3, nameSlot.y + nameSlot.h + 3);
            if (hit.contains(x, y) && hit.contains(downLocalX, downLocalY)) {
                selected = 0; statTip = statTip.equals("@alignment") ? "" : "@alignment";
                alignmentAnchorX = x; alignmentAnchorY = y; tooltipScroll = 0;
                bringToFront(); invalidate(); performClick(); return true;
            }
        }
        // Fixed close region at the top-right, independent of the titlebar node's size.
        if (x >= 225 && x <= 253 && y >= 0 && y < 30 && downLocalX >= 225 && downLocalY >= 0 && downLocalY < 30) {
            close(); return true;
        }
        // Bottom tab strip: x below 61 is the character tab, below 130 skill tab 1, below 192
        // emotions. x = 100 selects tab 1.
        if (y >= 376 && x < 192) {
            tab = x < 61 ? 0 : x < 130 ? 1 : 4; selected = 0; statTip = ""; refresh(); return true;
        }
        // The right end of the strip opens quests with index -1.
        if (y >= 376 && x >= 192 && quests != null) { openQuest(-1); return true; }
        // Skill-group row: x below 64 picks tab 1 and anything else up to 115 picks tab 2. Each
        // switch rebuilds the cells.
        if ((tab == 1 || tab == 2) && y >= 32 && y < 54 && x >= 16 && x < 115) {
            tab = x < 64 ? 1 : 2; selected = 0; statTip = ""; refresh(); return true;
        }
        int emotion = emotionAt(x, y);
        // An emotion fires only if the same one was pressed at ACTION_DOWN.
        if (emotion > 0 && emotion == pressedEmotion) {
            listener.emotion(emotion); performClick(); return true;
        }
        Cell tapped = cellAt(x, y);
        // A tap on a skill cell either upgrades it or selects it for the tooltip, which also
        // resets the tooltip scroll.
        if (tapped != null) {
            // Upgrade needs the press and release both inside the plus corner of the same current
            // cell, and an upgrade must be possible. Any other tap selects.
            if (pressedSlot == tapped.slot && pressedGrade == tapped.grade && current(tapped)
                    && upgradeRect(tapped).contains(x, y)
                    && upgradeRect(tapped).contains(downLocalX, downLocalY)
                    && canUpgrade(tapped.slot)) {
                listener.action(3, tapped.slot, 0);
            } else { selected = tapped.slot; selectedGrade = tapped.grade; statTip = ""; tooltipScroll = 0; }
            invalidate(); return true;
        }
        // The first shown node containing both the press and the release, in layout order, handles
        // the tap. Example commands: STR_Minus sends "/stat- st" and HTH_Plus sends "/stat ht".
        for (Node node : nodes) {
            if (!shown(node) || node.w <= 0 || node.h <= 0) continue;
            if (x >= node.x - 3 && x < node.x + node.w + 3 && y >= node.y - 3 && y < node.y + node.h + 3 && downLocalX >= node.x - 3 && downLocalX < node.x + node.w + 3 && downLocalY >= node.y - 3 && downLocalY < node.y + node.h + 3) {
                // Switches sub-pages and rebuilds, so level and experience come from the right
                // source.
                if (node.name.equals("change_base_button")
                        || node.name.equals("change_conqueror_button")) {
                    sungmaPage = node.name.equals("change_conqueror_button"); refresh();
                    return true;
                }
                String[] sungmaKeys = { "str", "hp", "move", "immune" };
                String[] sungmaCommands = { "sstr", "shp", "smove", "simmune" };
                for (int i = 0; i < sungmaKeys.length; i++) {
                    if (node.name.equals("sungma_" + sungmaKeys[i] + "_plus")) {
                        listener.command("/conqueror_point " + sungmaCommands[i]);
                        return true;
                    }
                }
                // Paired by position: keys[i] nodes send commands[i].
                String[] keys = { "HTH", "INT", "STR", "DEX" };
                String[] commands = { "ht", "iq", "st", "dx" };
                for (int i = 0; i < keys.length; i++) {
                    if (node.name.equals(keys[i] + "_Plus")
                            || node.name.equals(keys[i] + "_Minus")) {
                        listener.command("/stat" + (node.name.endsWith("_Minus") ? "-" : "")
                                + " " + commands[i]); return true;
                    }
                }
                // Information nodes show a text tip. The tip is empty when statText knows no text
                // for that name.
                if (node.name.endsWith("_IMG") || node.name.endsWith("_ToolTip")
                        || node.name.equals("Face_Image")) {
                    selected = 0; statTip = statText(node.name); invalidate(); return true;
                }
            }
        }
        // A tap on nothing handled clears the tooltip.
        selected = 0; statTip = ""; invalidate();
        performClick();
        return true;
    }
    /**
     * Tooltip text for an information node. Stat images pair the arrays by position and append the
     * value refresh() stored in values, so refresh() must have run first. The face shows the
     * alignment title with point(129).
     */
    private String statText(String name) {
        for (String suffix : new String[]{ "STR", "HP", "MOVE", "IMMUNE" }) {
            if (name.equals("SUNGMA_" + suffix + "_IMG"))
                return text("STAT_TOOLTIP_SUNGMA_" + suffix, "");
        }
        // Without a catalog, only the raw number is shown after the spacing.
        if (name.equals("Face_Image")) {
            PcLocaleCatalog catalog = PcGameLocale.current();
            return (catalog == null ? "" : catalog.alignmentTitle(point(129)))
                    + "  " + point(129);
        }
        // Parallel arrays: names[i] takes its title from tooltipKeys[i] (fallback defaults[i]) and
        // its value from keys[i] + "_Value".
        String[] names = { "HTH_IMG", "INT_IMG", "STR_IMG", "DEX_IMG", "HEL_IMG",
                "SP_IMG", "ATT_IMG", "DEF_IMG", "MSPD_IMG", "ASPD_IMG", "CSPD_IMG",
                "MATT_IMG", "MDEF_IMG", "ER_IMG" };
        String[] keys = { "HTH", "INT", "STR", "DEX", "HP", "SP", "ATT", "DEF",
                "MSPD", "ASPD", "CSPD", "MATT", "MDEF", "ER" };
        String[] defaults = { "Canlılık", "Zeka", "Güç", "Çeviklik", "Can", "Mana",
                "Saldırı değeri", "Savunma", "Hareket hızı", "Saldırı hızı",
                "Büyü hızı", "Büyülü saldırı", "Büyü savunması", "Kaçınma" };
        String[] tooltipKeys = { "IMG_CON", "IMG_INT", "IMG_STR", "IMG_DEX", "HP", "SP",
                "ATT", "DEF", "MOVE_SPEED", "ATT_SPEED", "CAST_SPEED", "MAG_ATT",
                "MAG_DEF", "DODGE_PER" };
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name))
                return text("STAT_TOOLTIP_" + tooltipKeys[i], defaults[i])
                        + "  " + values.get(keys[i] + "_Value");
        }
        if (name.equals("Lv_ToolTip")) return text("STAT_TOOLTIP_LEVEL", "");
        if (name.equals("Exp_ToolTip")) return text("STAT_TOOLTIP_EXP", "");
        // Unknown names give "", which the caller shows as no tooltip.
        return name.equals("Support_Skill_ToolTip")
                ? text("STAT_TOOLTIP_SUPPORT_SKILL", "") : "";
    }
    /**
     * Reports the click as handled whatever super returns.
     */
    @Override public boolean performClick() { super.performClick(); return true; }

    /**
     * One flattened layout entry with an absolute logical box. The raw JSON is kept for draw-time
     * attributes such as images, alignment and grid settings.
     */
    private static final class Node {
        final JSONObject data; final String name, type, page; final float x, y, w, h;
        Node(JSONObject data, String page, float x, float y, float w, float h) {
            this.data = data; name = data.optString("name");
            type = data.optString("type"); this.page = page;
            this.x = x; this.y = y; this.w = w; this.h = h;
        }
    }
    /**
     * A 32x32 skill cell. slot indexes the skill state and grade selects which grade icon it
     * shows.
     */
    private static final class Cell {
        final RectF rect; final int slot, grade;
        Cell(float x, float y, int slot, int grade) {
            rect = new RectF(x, y, x + 32, y + 32);
            this.slot = slot; this.grade = grade;
        }
    }

    /**
     * A 32x32 emotion cell with the identity sent on tap or drag.
     */
    private static final class EmotionCell {
        final RectF rect;
        final int identity;

        EmotionCell(int identity, float x, float y) {
            this.identity = identity;
            rect = new RectF(x, y, x + 32, y + 32);
        }
    }
}

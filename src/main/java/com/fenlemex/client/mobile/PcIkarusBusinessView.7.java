/*
 * Builds the market-search screens inside one FrameLayout, `panel`: the glass search board with
 * its filter inputs, paged result grid and shop actions; the saved search history; the
 * notification list; and the shop skin picker. Each board method draws into `panel` at absolute
 * logical coordinates and reads its choices from fields that outlive a redraw (glassFilter,
 * glassPage, glassSelected, skinSelection). Selector and button callbacks change those fields and
 * call rebuild(), which draws the board again from the new values. Detail and help popups are
 * opened with popup() and closed with dismissPopup(). A history entry is replayed by decoding it
 * into `filters`, switching to mode 3 and sending it with send(9, ...).
 */
package com.fenlemex.client.mobile;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// This file is an excerpt of the class PcIkarusBusinessView. It holds the market search board,
// the search history and notification lists, the skin picker, and the popups they open.
// Members used here but declared elsewhere in the class:
//   int logicalWidth()
//   private String text(String s)
//   private String format(String s, Object... os)
//   void back()
//   private void show(int mode)
//   private boolean send(int i, byte[] bs, byte[] bs1, int i1)
//   private void rebuild()
//   private TextView label(FrameLayout layout, String s, int i, int i1, int i2, int i3, int i4)
//   private void button(FrameLayout layout, String s, int i, int i1, int i2, Runnable runnable)
//   private String money(long l)
//   private String date(long l)
//   private EditText field(String s, String s1, int i, int i1, int i2, int i3, boolean z, Edit callback)
//   private void virtualRows(FrameLayout layout, int i, int i1, RowDraw draw)
//   private FrameLayout scrollContent(int i, int i1, int i2, int i3, int i4)
//   private boolean feature(int i)
//   private LinkedHashMap<Integer, String> glassTypes()
//   private LinkedHashMap<Integer, String> glassSubtypes()
//   private void glassSelector(LinkedHashMap<Integer, String> map, int i, int i1, IntConsumer consumer)
//   private void glassHeading(String s, int i)
//   private void glassField(String s, String s1, int i, int i1, int i2, int i3, Edit edit)
//   private void glassSearch()
//   private List<PcIkarusBusinessState.Search> glassResults()
//   private void glassPage(int i)
//   private void glassAction(int i)
//   private void glassSelect(PcIkarusBusinessState.Search glassSelected)
//   private void decoration(int i, boolean z)
//   private FrameLayout popup(int i, int i1, String s)
//   private void confirm(String s, Runnable runnable)
//   private static FrameLayout.LayoutParams at(int i, int i1, int leftMargin, int topMargin)
//   private void dismissPopup()
//   interface Host
final class PcIkarusBusinessView extends FrameLayout {

    /**
     * Indexed by a decoded filter type minus one in historyInfo, so types 1 to 11 get a label and
     * 0 or anything larger gets none.
     */
    private static final String[] TYPE_KEYS = {
            "WEAPON", "ARMOR", "JEWEL", "COSTUME", "PET", "MOUNT", "ALCHEMY",
            "BOOK", "STONE", "MINERALS", "FISH"
    };

    /**
     * Source of item names, attribute names and whispers to sellers for the boards below.
     */
    private final Host host;

    /**
     * Draws images and buttons into a given layout at logical coordinates; most visuals here go
     * through it.
     */
    private final PcIkarusUi skin;

    /**
     * Applied to the details text that historyInfo builds by hand, since that text does not go
     * through label().
     */
    private final Typeface font;

    private final PcButtonSkin button;

    /**
     * Shared decoder for a replayed history entry; historyInfo uses its own instance so it never
     * disturbs this one.
     */
    private final PcIkarusSearchFilters filters = new PcIkarusSearchFilters();

    /**
     * Its glassMode decides which action buttons and which help text the glass board shows.
     */
    private PcIkarusBusinessState state;

    private FrameLayout panel;

    private FrameLayout popup;

    /**
     * Holds its own clone of the replayed entry, so what was sent stays separate from the bytes
     * kept in `history`.
     */
    private byte[] savedFilter;

    /**
     * Stays -1 until a history entry is replayed; it then holds that entry's index.
     */
    private int pendingHistory = -1;

    /**
     * Rows for the notification board; notifications() copies it before drawing.
     */
    private final List<PcIkarusBusinessState.Notification> notificationHistory = new ArrayList<>();

    private String filterName = "";

    /**
     * history, historyNames and historyTimes are parallel: one index is one saved search, and
     * historyBoard reads all three for every index below history.size(), so they must stay the
     * same length.
     */
    private final List<byte[]> history = new ArrayList<>();

    private final List<String> historyNames = new ArrayList<>();

    private final List<Long> historyTimes = new ArrayList<>();

    /**
     * 0 is the default skin and 1 to 7 the numbered ones; it picks both the preview image and the
     * highlighted row.
     */
    private int skinSelection;

    /**
     * Handed unchanged to decoration() when the skin choice is accepted.
     */
    private boolean skinUseItem;

    /**
     * Matched by item id and owner rather than by reference, so a freshly fetched result list
     * still highlights the same item.
     */
    private PcIkarusBusinessState.Search glassSelected;

    /**
     * Zero-based result page; glassBoard clamps it to the last page that exists before drawing.
     */
    private int glassPage;

    private PcMarketGlassFilter glassFilter = new PcMarketGlassFilter();

    /**
     * Draws the glass search board from glassFilter, glassPage and glassSelected; every selector
     * callback ends with rebuild(), which redraws from those fields.
     */
    private void glassBoard() {
        // Job 4 is the fifth job, which is only offered when feature 8192 is on; without it the
        // value is reset to 0 so the selector shows an entry that exists.
        if (!feature(8192)) {
            if (glassFilter.job == 4) {
                glassFilter.job = 0;
            }
        }
        LinkedHashMap<Integer, String> types = glassTypes();
        // A type missing from the current map falls back to 1.
        if (!types.containsKey(glassFilter.type)) {
            glassFilter.type = 1;
        }
        LinkedHashMap<Integer, String> subs = glassSubtypes();
        // The job and type callbacks set subtype to -2, so unless that key exists the next rebuild
        // lands here and takes the first subtype in insertion order; an empty subtype map would
        // make next() throw.
        if (!subs.containsKey(glassFilter.subtype)) {
            glassFilter.subtype = subs.keySet().iterator().next();
        }
        // Each heading sits 20 units above its inputs, e.g. the job heading at 35 above the job
        // selector at 55.
        glassHeading("PRIVATESHOPSEARCH_JOB", 35);
        glassHeading("PRIVATESHOPSEARCH_ITEMTYPE", 75);
        glassHeading("PRIVATESHOPSEARCH_LEVEL", 135);
        glassHeading("PRIVATESHOPSEARCH_REFINE", 175);
        glassHeading("PRIVATESHOPSEARCH_PRICE", 215);
        glassHeading("PRIVATESHOPSEARCH_ITEMNAME", 295);

        LinkedHashMap<Integer, String> jobs = new LinkedHashMap<>();
        String[] jobKeys = {"WARRIOR", "ASSASSIN", "SURA", "SHAMAN", "WOLFMAN"};
        // Feature 8192 decides whether four or five jobs are offered, matching the reset above.
        for (int j = 0; j < (feature(8192) ? 5 : 4); j++) {
            jobs.put(j, text("JOB_" + jobKeys[j]));
        }
        // Changing job or type invalidates the subtype, so both callbacks mark it -2 for the check
        // above.
        glassSelector(jobs, glassFilter.job, 55, value -> {
            glassFilter.job = value;
            glassFilter.subtype = -2;
            rebuild();
        });
        glassSelector(types, glassFilter.type, 95, value -> {
            glassFilter.type = value;
            glassFilter.subtype = -2;
            rebuild();
        });
        glassSelector(subs, glassFilter.subtype, 115, value -> {
            glassFilter.subtype = value;
            rebuild();
        });
        // Range rows: edit(12,155,36), dash(62,155,16), edit(90,155,36)
        glassField(text("PRIVATESHOPSEARCH_LEVEL"), glassFilter.minLevel, 12, 155, 36, 3, v -> glassFilter.minLevel = v);
        glassField(text("PRIVATESHOPSEARCH_LEVEL"), glassFilter.maxLevel, 90, 155, 36, 3, v -> glassFilter.maxLevel = v);
        // Refine uses the level layout 40 units lower: min at x 12, max at x 90, width 36.
        glassField(text("PRIVATESHOPSEARCH_REFINE"), glassFilter.minRefine, 12, 195, 36, 3, v -> glassFilter.minRefine = v);
        glassField(text("PRIVATESHOPSEARCH_REFINE"), glassFilter.maxRefine, 90, 195, 36, 3, v -> glassFilter.maxRefine = v);
        // The tildes fall in the gap between min and max fields; the price one sits at x 73
        // because the won min field starts at 33, not 12.
        label(panel, "~", 62, 155, 16, 18, Gravity.CENTER);
        label(panel, "~", 62, 195, 16, 18, Gravity.CENTER);
        label(panel, "~", 73, 235, 16, 18, Gravity.CENTER);
        // The cheque icon marks the won row at y 235; the money icon marks the yang rows below it.
        skin.subImage(panel, "pc/ui/inventory/", "cheque_icon.sub",
                "pc/ui/inventory/", 12, 238, 0);
        skin.subImage(panel, "pc/ui/inventory/", "money_icon.sub",
                "pc/ui/inventory/", 12, 267, 0);
        glassField(text("PRIVATESHOPSEARCH_PRICE"), glassFilter.minWon, 33, 235, 36, 4, v -> glassFilter.minWon = v);
        glassField(text("PRIVATESHOPSEARCH_PRICE"), glassFilter.maxWon, 90, 235, 36, 4, v -> glassFilter.maxWon = v);
        glassField(text("PRIVATESHOPSEARCH_PRICE"), glassFilter.minYang, 33, 255, 94, 10, v -> glassFilter.minYang = v);
        glassField(text("PRIVATESHOPSEARCH_PRICE"), glassFilter.maxYang, 33, 275, 94, 10, v -> glassFilter.maxYang = v);
        skin.glassImage(panel, "private_leftslotimg.sub", 12, 315, 0, 0);
        field(text("PRIVATESHOPSEARCH_ITEMNAME"), glassFilter.name, 14, 315, 112, 20, false, v -> glassFilter.name = v);
        skin.glassButton(panel, "private_findbuttonimg01.sub", "private_findbuttonimg02.sub",
                "private_findbuttonimg03.sub", text("PRIVATESHOPSEARCH_SEARCH"), 10, 338, 0, 0,
                this::glassSearch);
        // Framed result area: a 510 by 268 centre, 16-unit edges on each side, then the four
        // corner pieces.
        skin.glassImage(panel, "private_centerimg.tga", 149, 52, 510, 268);
        skin.glassImage(panel, "private_topcenterimg.tga", 149, 36, 510, 16);
        skin.glassImage(panel, "private_bottomcenterimg.tga", 149, 320, 510, 16);
        skin.glassImage(panel, "private_leftcenterimg.tga", 133, 52, 16, 268);
        skin.glassImage(panel, "private_rightcenterimg.tga", 658, 52, 16, 268);
        String[] corners = {"lefttop", "righttop", "leftbottom", "rightbottom"};
        for (int j = 0; j < 4; j++) {
            // Even indices are left corners (x 133), odd are right (x 659); indices 0 and 1 are
            // top (y 36), 2 and 3 bottom (y 320).
            skin.glassImage(panel, "private_mainbox" + corners[j] + ".sub", j % 2 == 0 ? 133 : 659,
                    j < 2 ? 36 : 320, 0, 0);
        }
        skin.glassImage(panel, "tab_menu_01.tga", 136, 39, 538, 23);

        String[] groupKeys = {"PRIVATESHOPSEARCH_ITEMNAME", "PRIVATESHOPSEARCH_SELLER",
                "PRIVATESHOPSEARCH_COUNT", "CHEQUE_SYSTEM_UNIT_WON", "CHEQUE_SYSTEM_UNIT_YANG"};
        // Header labels and row cells share these x and width arrays, so each column lines up with
        // its header.
        int[] groupX = {180, 321, 425, 490, 556};
        int[] groupW = {123, 105, 48, 56, 108};
        for (int i = 0; i < 5; i++) {
            label(panel, text(groupKeys[i]), groupX[i], 41, groupW[i], 20, Gravity.CENTER);
        }
        List<PcIkarusBusinessState.Search> list = glassResults();
        // Clamps to the last page: 23 results give (23 - 1) / 10 = 2, so a stale page 5 becomes 2;
        // an empty list gives 0.
        glassPage = Math.min(glassPage, Math.max(0, (list.size() - 1) / 10));
        // At most ten rows; on page 2 of 23 results only indices 20 to 22 are drawn.
        for (int i = 0; i < 10 && glassPage * 10 + i < list.size(); i++) {
            PcIkarusBusinessState.Search r = list.get(glassPage * 10 + i);
            // Rows are 25 units apart, starting at y 63 under the header tab.
            int y = i * 25;
            final PcIkarusBusinessState.Search selected = r;
            Button row = skin.glassButton(panel, "tab_01.tga", "tab_02.tga", "tab_02.tga",
                    "", 138, 63 + y, 536, 25, () -> glassSelect(selected));
            row.setSelected(glassSelected != null
                    && glassSelected.item.id == r.item.id
                    && glassSelected.item.owner == r.item.owner);
            String[] values = {host.itemName(r.item.vnum), r.seller,
                    Integer.toString(r.item.count), money(r.item.won), money(r.item.yang)};
            for (int j = 0; j < 5; j++) {
                TextView ci = label(panel, values[j], groupX[j], 65 + y, groupW[j], 21, Gravity.CENTER);
                ci.setSingleLine(true);
                ci.setEllipsize(TextUtils.TruncateAt.END);
                if (j >= 3) {
                    // Won and yang columns get their own colours
                    ci.setTextColor(j == 3 ? 0xFF00D8FF : 0xFFFFD84D);
                }
            }
            final PcIkarusBusinessState.Search owner = r;
            // A whisper button for the row's seller sits at x 305, inside the seller column.
            skin.button(panel, "ultimate/seller_message", "", 305, 68 + y,
                    () -> host.whisper(owner.seller));
        }
        // Ceiling division: 23 results give 3 pages; no results give 0, and then no navigation is
        // drawn.
        int pages = (list.size() + 9) / 10;
        // Page numbers come in blocks of five: on page 7, first is 1 and the buttons cover pages 5
        // to 9, labelled 6 to 10, stopping early at the last page.
        int first = glassPage / 5;
        if (pages > 0) {
            String[] base = {"first_prev", "prev", "next", "last_next"};
            int[] basex = {250, 280, 487, 517};
            // The page that first, previous, next and last each pass to glassPage(), worked out
            // from the current page.
            int[] target = {0, glassPage - 1, glassPage + 1, pages - 1};
            for (int j = 0; j < 4; j++) {
                int p = target[j];
                skin.glassButton(panel, "private_" + base[j] + "_btn_01.sub", "private_" + base[j]
                                + "_btn_02.sub", "private_" + base[j] + "_btn_01.sub", "", basex[j], 315, 0, 0,
                        () -> glassPage(p));
            }
            for (int j = 0; j < 5; j++) {
                int p = first * 5 + j;
                if (p >= pages) {
                    break;
                }
                Button number = skin.glassButton(panel, "private_pagenumber_00.sub", "private_pagenumber_01.sub",
                        "private_pagenumber_02.sub", Integer.toString(p + 1), 305 + j * 35, 313, 0, 0,
                        () -> glassPage(p));
                number.setSelected(p == glassPage);
                // The current page's button is drawn selected with darker text.
                if (p == glassPage) {
                    number.setTextColor(0xFF4E3D30);
                }
            }
        }

        String[] actionText = {"FIND_SHOP", "OFFER", "OPEN_SHOP", "BUY"};
        String[] actionSkin = {"find_shop", "offer", "open_shop", "buy"};
        for (int i = 0; i < actionText.length; i++) {
            // Only glassMode 2 offers all four actions, at x 402, 472, 542 and 612; any other mode
            // shows just FIND_SHOP, placed at 612.
            if (state.glassMode != 2 && i != 0) {
                continue;
            }
            // Button art is picked per language, so each locale needs its own image set under this
            // path.
            String path = "lite/search_shop/legacy_action_button/"
                    + PcGameLocale.language() + "/" + actionSkin[i];
            // The lambda needs a per-iteration copy, since i keeps changing.
            int ai = i;
            skin.button(panel, path, "",
                    state.glassMode == 2 ? 402 + i * 70 : 612,
                    338, 66, 18, () -> glassAction(ai))
                    .setContentDescription(text("IKASHOP_SEARCH_SHOP_" + actionText[i] + "_BUTTON_TEXT"));
        }
        // glassMode 1 selects the looking help texts; every other mode gets the trading ones.
        button(panel, "?", logicalWidth() - 57, 9, 20, () -> {
            String prefix = state.glassMode == 1
                    ? "PRIVATE_SHOP_SEARCH_LOOKING_HELP_"
                    : "PRIVATE_SHOP_SEARCH_TRADING_HELP_";
            FrameLayout p = popup(330, 150, text(prefix + "TITLE"));
            label(p, text(prefix + "1") + '\n' + text(prefix + "2") + '\n' + text(prefix + "3"),
                    12, 36, 306, 98, Gravity.CENTER);
        });
    }

    /**
     * Newest entries come first: i walks the lists backwards while row counts up, so the last
     * stored search is drawn at row 0; each row takes 28 units of scroll height.
     */
    private void historyBoard() {
        skin.image(panel, "lite/list_box.png", 11, 36, 456, 292);
        FrameLayout rows = scrollContent(20, 43, 440, 278, history.size() * 28);
        for (int i = history.size() - 1, row = 0; i >= 0; i--, row++) {
            final int entry = i;
            skin.image(rows, "lite/history_search/box.png", 0, row * 28, 440, 26);
            String name = historyNames.get(i);
            label(rows, name, 9, row * 28 + 4, 281, 18, Gravity.START);
            // A time of zero or less shows an empty date cell.
            label(rows, historyTimes.get(i) > 0 ? date(historyTimes.get(i)) : "", 351, row * 28 + 4,
                    86, 18, Gravity.CENTER);
            skin.button(rows, "lite/history_search/info_button", "", 294, row * 28 + 1,
                    () -> historyInfo(entry));
            // The entry is cloned, decoded so filterName and the shared filters match it,
            // remembered as pendingHistory, and then the board switches to mode 3 before the same
            // bytes are sent.
            skin.button(rows, "lite/search_shop/mini_search_button", "", 321, row * 28 + 1, () -> {
                savedFilter = history.get(entry).clone();
                filters.restore(savedFilter);
                filterName = filters.name;
                pendingHistory = entry;
                show(3);
                send(9, savedFilter, null, 0);
            });
        }
        // With no entries the scroll area stays empty and a centred notice is drawn instead.
        if (history.isEmpty()) {
            emptyList();
        }
    }

    /**
     * Decodes one entry into a fresh PcIkarusSearchFilters and lists its non-empty criteria in a
     * scrolling popup; name, price and level lines are always added.
     */
    private void historyInfo(int entry) {
        PcIkarusSearchFilters view = new PcIkarusSearchFilters();
        view.restore(history.get(entry));
        StringBuilder details = new StringBuilder(view.name);
        // Guards the TYPE_KEYS lookup so types 0 or above 11 add no line.
        if (view.type > 0 && view.type <= TYPE_KEYS.length) {
            details.append('\n').append(text("IKASHOP_SEARCH_SHOP_ITEM_TYPE_" + TYPE_KEYS[view.type - 1]));
        }
        details.append('\n').append(text("IKASHOP_SEARCH_SHOP_ITEM_PRICE_MIN_HEADER")).append(": ").append(view.minPrice);
        details.append('\n').append(text("IKASHOP_SEARCH_SHOP_ITEM_PRICE_MAX_HEADER")).append(": ").append(view.maxPrice);
        details.append('\n').append(text("IKASHOP_SEARCH_SHOP_ITEM_LEVEL_MIN_HEADER")).append(": ").append(view.minLevel);
        details.append('\n').append(text("IKASHOP_SEARCH_SHOP_ITEM_LEVEL_MAX_HEADER")).append(": ").append(view.maxLevel);
        Map<Integer, String> attributeNames = host.attributes();
        // Attributes are five id and value pairs in the first ten slots; an id of 0 is skipped,
        // and an id without a known name is printed as its number.
        for (int i = 0; i < 5; i++) {
            if (view.attributes[i * 2] != 0) {
                details.append('\n').append(attributeNames.getOrDefault(view.attributes[i * 2],
                        Integer.toString(view.attributes[i * 2])))
                        .append(": ").append(view.attributes[i * 2 + 1]);
            }
        }
        // Sash grades are one-based here: sash 1 reads GRADE_VALUE0.
        if (view.sash > 0) {
            details.append('\n').append(text("IKASHOP_SEARCH_SHOP_SASH_ABSORB_HEADER"))
                    .append(": ").append(text("IKASHOP_SEARCH_SHOP_SASH_GRADE_VALUE" + (view.sash - 1)));
        }
        // Alchemy 1 to 5 maps to NORMAL through LEGENDARY; other values add nothing.
        if (view.alchemy > 0 && view.alchemy <= 5) {
            String[] grades = {"NORMAL", "BRILLIANT", "RARE", "ANCIENT", "LEGENDARY"};
            details.append('\n').append(text("IKASHOP_SEARCH_SHOP_ALCHEMY_GRADE_HEADER"))
                    .append(": ").append(text("IKASHOP_SEARCH_SHOP_DRAGON_SOUL_GRADE_" + grades[view.alchemy - 1]));
        }
        FrameLayout dialog = popup(330, 300, text("DETAILS_TITLE"));
        ScrollView scroll = new ScrollView(getContext());
        TextView field = new TextView(getContext());
        field.setTypeface(font);
        PcTextSizes.set(field, 0, 11.0F, 0);
        field.setTextColor(Color.WHITE);
        field.setText(details);
        scroll.addView(field);
        // The 306 by 215 scroll area fits inside the 330 by 300 popup, above the close button at y
        // 263.
        dialog.addView(scroll, at(306, 215, 12, 36));
        button(dialog, text("UI_CLOSE"), 110, 263, 110, this::dismissPopup);
    }

    private void emptyList() {
        // Centred with a 15-unit margin on each side of the logical width.
        label(panel, text("IKASHOP_GENERIC_LIST_EMPTY_HEADER"), 15, 100, logicalWidth() - 30, 50, Gravity.CENTER);
    }

    /**
     * Notifications are drawn through virtualRows at 27 units per row, with an unseen mark on each
     * entry not yet seen.
     */
    private void notifications() {
        skin.image(panel, "lite/list_box.png", 11, 36, 456, 283);
        FrameLayout rows = scrollContent(20, 43, 440, 270, notificationHistory.size() * 27);
        // The row callback indexes this copy, not the live list, so changes to notificationHistory
        // cannot shift the indices it reads.
        List<PcIkarusBusinessState.Notification> shown = new ArrayList<>(notificationHistory);
        virtualRows(rows, 27, shown.size(), (content, index) -> {
            PcIkarusBusinessState.Notification n = shown.get(index);
            skin.image(content, "pro/notification/notification_box.png", 0, 0, 440, 25);
            TextView label = label(content, notificationText(n), 9, 3, 337, 20, Gravity.START | Gravity.CENTER_VERTICAL);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            // The label is cut to one line, so a click shows the full text in a confirm dialog
            // whose action does nothing.
            label.setOnClickListener(v -> confirm(notificationText(n), () -> {
            }));
            label(content, date(n.time), 351, 3, 86, 20, Gravity.CENTER);
            if (!n.seen) {
                skin.image(content, "lite/mark.png", 426, 1, 12, 12);
            }
        });
        if (shown.isEmpty()) {
            emptyList();
        }
    }

    private String notificationText(PcIkarusBusinessState.Notification n) {
        String[] keys = {"SELLER_SOLD_ITEM", "SELLER_NEW_OFFER_ON_ITEM", "SELLER_SHOP_EXPIRED",
                "SELLER_ITEM_EXPIRED", "SELLER_AUCTION_NEW_OFFER", "SELLER_AUCTION_EXPIRED",
                "SELLER_AUCTION_SOLD", "SELLER_OFFER_CANCELLED", "BUYER_OFFER_DENIED",
                "BUYER_OFFER_ACCEPTED", "BUYER_OFFER_EXPIRED", "BUYER_AUCTION_BUY",
                "BUYER_AUCTION_RAISE", "BUYER_AUCTION_LOST"};
        // Type 14 has its own key and is checked before the range test, because keys only covers
        // types 0 to 13.
        if (n.type == 14) {
            return text("IKASHOP_ULTIMATE_NOTIFICATION_SELLER_DECORATION_EXPIRED");
        }
        if (n.type < 0 || n.type >= keys.length) {
            return "";
        }
        int head = n.what;
        // The price text separates yang and won with '|': for instance "500|2" becomes "500 Yang /
        // 2 Won".
        String price = n.format.replace("|", " Yang / ") + " Won";
        String item = host.itemName(head);
        String key = "IKASHOP_PRO_NOTIFICATION_" + keys[n.type];
        // Each key expects its own argument order; types not listed take only the item name.
        switch (n.type) {
            case 0:
            case 11:
                return format(key, item, price);
            case 8:
            case 9:
            case 10:
                return format(key, price, item);
            case 13:
                return format(key, n.who, item, price);
            case 6:
                return format(key, item, n.who, price);
            case 12:
                return format(key, n.who, item);
            default:
                return format(key, item);
        }
    }

    /**
     * The preview shows default.png for skin 0 and the numbered image otherwise; eight rows 27
     * units apart give the 216-unit list height.
     */
    private void skins() {
        skin.image(panel, "lite/list_box.png", 11, 36, 462, 173);
        skin.image(panel, "ultimate/decoration/"
                + (skinSelection == 0 ? "default" : Integer.toString(skinSelection)) + ".png",
                10, 37, 178, 172);
        FrameLayout list = scrollContent(207, 43, 256, 162, 216);
        for (int i = 0; i < 8; i++) {
            int sk = i;
            Button choice = skin.button(list, "ultimate/skin_select_button",
                    i == 0 ? text("IKASHOP_ULTIMATE_SHOP_SKIN_DEFAULT_NAME")
                            : format("IKASHOP_ULTIMATE_SHOP_SKIN_NAME", i),
                    0, i * 27, 256, 25, () -> {
                skinSelection = sk;
                rebuild();
            });
            choice.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            choice.setPadding(20, 0, 0, 0);
            // The chosen skin's row is tinted yellow, the rest white.
            choice.setTextColor(i == skinSelection ? 0xFFFFFF99 : Color.WHITE);
        }
        // Accepting applies the chosen skin through decoration(); the cancel button only calls
        // back().
        skin.button(panel, "lite/search_shop/buy_button",
                text("IKASHOP_OFFER_LIST_ACCEPT_OFFER_BUTTON_TEXT"), 276, 225,
                () -> decoration(skinSelection, skinUseItem));
        skin.button(panel, "lite/search_shop/offer_button",
                text("IKASHOP_OFFER_LIST_CANCEL_OFFER_BUTTON_TEXT"), 356, 225, this::back);
    }

}

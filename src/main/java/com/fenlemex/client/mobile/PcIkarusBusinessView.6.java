/*
 * Builds the item search screen of a shop panel, drawing result slots, filter selectors and the
 * search, offer, open-shop and buy actions. The glass fields hold shared state: the filter that
 * encodes a request, the selected result, the current page of ten, a throttle timestamp and a
 * waiting flag. A search first needs a qualifying item in the inventory. Once its request is sent,
 * the state is reset and rebuild redraws the panel. Actions on a selected result check that it is
 * still present in the current results before sending anything.
 */
package com.fenlemex.client.mobile;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.IntConsumer;

final class PcIkarusBusinessView extends FrameLayout {
    /**
     * Callback that receives the new text each time a field is edited.
     */
    private interface Edit {
        void changed(String value);
    }

    /**
     * Every slot icon view that slotIcon creates is appended here.
     */
    private final List<View> selectionViews = new ArrayList<>();
    private final Host host;
    private final PcIkarusUi skin;
    private final PcItemIcons icons;
    private final PcSlotSelectionEffect selectionEffect;
    private final Typeface font;
    private PcIkarusBusinessState state;
    private FrameLayout panel;
    /**
     * Bitmask tested through feature(bit); it decides which optional categories and subtypes the
     * selectors offer.
     */
    private int features = 147460;
    private PcMarketGlassFilter glassFilter = new PcMarketGlassFilter();
    /**
     * Cleared whenever a search is sent, the page changes, or an action finds the entry no longer
     * listed.
     */
    private PcIkarusBusinessState.Search glassSelected;
    private int glassPage;
    /**
     * Uptime in milliseconds of the last sent search; setting it to zero lifts the throttle in
     * glassSearch.
     */
    private long lastGlassSearch;
    /**
     * Set once a search request is sent; while it is true, glassResults returns an empty list.
     */
    private boolean glassWaiting;

    /**
     * The view is 32 pixels wide and 32 pixels per height row, with one slot tile drawn for each
     * row; an item of height 3 gets a 32x96 view with tiles at y 0, 32 and 64.
     */
    private void slotIcon(FrameLayout root, PcIkarusBusinessState.Item item, int x, int y, Runnable click) {
        View view = new View(getContext()) {
            final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            @Override protected void onDraw(Canvas canvas) {
                Bitmap slot = image("lite/common/slot/default.png");
                if (slot != null) {
                    for (int row = 0 ; row < host.height(item.vnum) ; row++) canvas.drawBitmap(slot, 0, row * 32, p);
                }
                Bitmap bitmap = icons.find(item.vnum);
                if (bitmap != null) canvas.drawBitmap(bitmap, 0, 0, p);
                // A selected slot asks for a redraw on every animation frame so the selection
                // effect keeps moving.
                if (isSelected(item)) {
                    selectionEffect.draw(canvas, 0, 0, host.height(item.vnum));
                    postInvalidateOnAnimation();
                }
                // Stack counts are shown only for counts above one, right-aligned against x 31
                // just above the bottom edge.
                if (item.count > 1) {
                    p.setTypeface(font);
                    PcTextSizes.paint(p, 10.0F, 0);
                    p.setTextAlign(Paint.Align.RIGHT);
                    p.setColor(0xffffffff);
                    p.setShadowLayer(1, 1, 1, 0xff000000);
                    canvas.drawText(Integer.toString(item.count), 31, getHeight() - 2, p);
                    // The same paint is reused on every draw, so the shadow is removed before the
                    // next frame draws bitmaps with it.
                    p.clearShadowLayer();
                }
            }
        };
        selectionViews.add(view);
        root.addView(view, at(32, host.height(item.vnum) * 32, x, y));
        view.setOnClickListener(v -> click.run());
        // Returning true consumes the long press, so the plain click handler does not also run;
        // the on-screen position anchors the inspect popup.
        view.setOnLongClickListener(v -> {
            int[] at = new int[2];
            v.getLocationOnScreen(at);
            host.inspect(item.detail(state.revision), item.price(), at[0], at[1]);
            return true;
        });
    }

    private boolean feature(int bit) { return PcServerFeatures.enabled(features, bit); }

    /**
     * Insertion order is the display order, and feature-gated categories are appended after the
     * fixed ones.
     */
    private LinkedHashMap<Integer, String> glassTypes() {
        LinkedHashMap<Integer, String> values = new LinkedHashMap<>();
        int[] keys = {0, 1, 2, 28, 35, 17, 18, 3, 13, 12, 10, 27, 19, 5, 14};
        String[] names = {"CHAT_ALL", "CATEGORY_EQUIPMENT_WEAPON", "CATEGORY_EQUIPMENT_ARMOR", "CATEGORY_COSTUMES",
                "CATEGORY_MOUNT_PET_CHARGED_PET", "PRIVATESHOPSEARCH_SKILLBOOK", "PRIVATESHOPSEARCH_SKILLFORGET",
                "CATEGORY_ETC", "CATEGORY_FISHING_PICK_FISHING_POLE", "CATEGORY_FISHING_PICK_FOOD", "PRIVATESHOPSEARCH_METIN",
                "PRIVATESHOPSEARCH_BLEND", "CATEGORY_ETC_POLYMORPH", "PRIVATESHOPSEARCH_MATERIAL", "PRIVATESHOPSEARCH_RESOURCE"};
        for (int i = 0 ; i < keys.length ; i++) values.put(keys[i], text(names[i]));
        if (feature(256)) values.put(29, text("CATEGORY_DRAGON_STONE"));
        if (feature(4)) values.put(34, text("CATEGORY_JEWELRY_ITEM_BELT"));
        return values;
    }

    /**
     * Subtype choices depend on the current filter type; any type without its own list gets a
     * single entry under key -1.
     */
    private LinkedHashMap<Integer, String> glassSubtypes() {
        LinkedHashMap<Integer, String> values = new LinkedHashMap<>();
        if (glassFilter.type == 1) {
            // Weapon subtypes allowed for each job.
            int[][] allowed = {{0, 3}, {0, 1, 2, 6, 9}, {0}, {4, 5}, {8}};
            String[] names = {"SWORD", "DAGGER", "BOW", "TWO_HANDED", "BELL", "FAN", "ARROW", "", "CLAW", "QUIVER"};
            // The job is clamped to 0..4 before indexing; job 1 yields SWORD, DAGGER, BOW, ARROW
            // and QUIVER, and no list contains index 7.
            for (int sub : allowed[Math.max(0, Math.min(4, glassFilter.job))])
                values.put(sub, text("CATEGORY_WEAPON_WEAPON_" + names[sub]));
            return values;
        }
        if (glassFilter.type == 2) {
            String[] suffixes = {"CATEGORY_ARMOR_ARMOR_BODY", "CATEGORY_ARMOR_ARMOR_HEAD", "CATEGORY_ARMOR_ARMOR_SHIELD",
                    "CATEGORY_JEWELRY_ARMOR_WRIST", "CATEGORY_JEWELRY_ARMOR_FOOTS", "CATEGORY_JEWELRY_ARMOR_NECK",
                    "CATEGORY_JEWELRY_ARMOR_EAR"};
            for (int i = 0 ; i < suffixes.length ; i++) values.put(i, text(suffixes[i]));
            if (feature(1))
                values.put(7, text("CATEGORY_JEWELRY_ARMOR_PENDANT"));
            if (feature(2))
                values.put(8, text("CATEGORY_ARMOR_ARMOR_GLOVE"));
            return values;
        }
        if (glassFilter.type == 28) {
            values.put(0, text("CATEGORY_COSTUMES_COSTUME_BODY"));
            values.put(1, text("CATEGORY_COSTUMES_COSTUME_HAIR"));
            values.put(2, text("CATEGORY_MOUNT_PET_MOUNT"));
            if (feature(16))
                values.put(3, text("CATEGORY_COSTUMES_SASH"));
            values.put(4, text("CATEGORY_COSTUMES_COSTUME_WEAPON"));
            return values;
        }
        if (glassFilter.type == 35) {
            // Key 12 is inserted first so the charged pet option is listed at the top.
            values.put(12, text("CATEGORY_MOUNT_PET_CHARGED_PET"));
            values.put(0, text("CATEGORY_MOUNT_PET_EGG"));
            values.put(1, text("CATEGORY_MOUNT_PET_FREE_PET"));
            return values;
        }
        if (glassFilter.type == 3) {
            int[] keys = {0, 7, 10, 4, 17};
            String[] suffixes = {"PRIVATESHOPSEARCH_POTION", "CATEGORY_POTION_ABILITY",
                    "PRIVATESHOPSEARCH_USESPECIAL", "PRIVATESHOPSEARCH_TREASUREBOX", "PRIVATESHOPSEARCH_DETACHMENT"};
            for (int i = 0 ; i < keys.length ; i++) values.put(keys[i], text(suffixes[i]));
            return values;
        }
        if (glassFilter.type == 29) {
            String[] colors = {"WHITE", "RED", "GREEN", "BLUE", "YELLOW", "BLACK"};
            for (int i = 0 ; i < colors.length ; i++) values.put(i, text("PRIVATESHOPSEARCH_DS_" + colors[i]));
            if (feature(512)) values.put(6, text("CATEGORY_DRAGON_STONE_DEMON"));
            return values;
        }
        // If the type is absent from glassTypes, for instance because its feature bit is off, the
        // CHAT_ALL text is shown instead.
        values.put(-1, glassTypes().getOrDefault(glassFilter.type, text("CHAT_ALL")));
        return values;
    }

    private void glassSelector(LinkedHashMap<Integer, String> options, int current, int y, IntConsumer change) {
        List<Integer> keys = new ArrayList<>(options.keySet());
        List<String> values = new ArrayList<>(options.values());
        // An unknown current key gives indexOf -1, which is raised to 0, so the first option is
        // shown.
        int index = Math.max(0, keys.indexOf(current));
        Button button = skin.glassButton(panel, "private_leftslotimg.sub", "private_leftslotimg.sub",
                "private_leftslotimg.sub", values.get(index), 12, y, 116, 20, null);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        // choose reports a position in the list, which is mapped back to its option key before the
        // change callback runs.
        button.setOnClickListener(v -> choose(button, values, index, selected -> change.accept(keys.get(selected))));
    }

    private void glassHeading(String name, int y) {
        skin.glassImage(panel, "private_leftnameimg.sub", 10, y, 0, 0);
        label(panel, text(name), 12, y + 2, 116, 18, 17).setTextColor(0xfffee3ae);
    }

    private void glassField(String placeholder, String value, int x, int y, int width, int number, Edit change) {
        // Fields wider than 50 use the gold slot background, sized four pixels wider than the
        // field.
        skin.glassImage(panel, width > 50 ? "private_goldslot.sub" : "private_leftslothalfimg.sub", x, y, width + 4, 0);
        field(placeholder, value, x + 2, y, width, number, true, change);
    }

    private void glassSearch() {
        hideKeyboard();
        dismissCombo();
        // Searches are limited to one per 3000 ms; a click inside that window is ignored without a
        // notice.
        if (SystemClock.uptimeMillis() - lastGlassSearch < 3000) return;
        // A search needs a usable search item in the inventory.
        int[] inventory = host.inventory();
        boolean candidate = false;
        if (inventory != null && inventory.length >= 3) {
            // Index 2 holds the entry count, and each entry spans ten ints from offset 3. Entry 0
            // uses indices 3 to 12, so the loop stops once p + 12 falls outside the array.
            for (int i = 0 ; i < inventory[2] ; i++) {
                int p = i * 10;
                if (p + 12 >= inventory.length) break;
                if (inventory[p + 3] == 1 && inventory[p + 6] > 0
                        && PcMarketGlassFilter.glass(inventory[p + 5])) {
                    candidate = true;
                    break;
                }
            }
        }
        if (!candidate) {
            notice(text("PRIVATESHOPSEARCH_NEED_ITEM_FIND"));
            back();
            return;
        }
        byte[] payload = glassFilter.encode(PcGameLocale.language());
        // A null payload means the filter could not be encoded, and the price notice is shown
        // without sending anything.
        if (payload == null) {
            notice(text("IKASHOP_BUSINESS_INVALID_ITEM_PRICE"));
            return;
        }
        // State resets and the throttle timestamp change only when the send succeeds, so a failed
        // send can be retried at once.
        if (send(38, payload, null, 0)) {
            lastGlassSearch = SystemClock.uptimeMillis();
            glassSelected = null;
            glassPage = 0;
            clearSelection();
            glassWaiting = true;
            rebuild();
        }
    }

    private List<PcIkarusBusinessState.Search> glassResults() {
        List<PcIkarusBusinessState.Search> values = new ArrayList<>();
        if (!glassWaiting) values.addAll(state.search);
        // Sorted by total price, one won counting as 100000000 yang.
        if (state.glassMode == 2) values.sort(Comparator.comparingLong(
                entry -> entry.item.yang + (long)entry.item.won * 100000000L));
        return values;
    }

    private void glassPage(int page) {
        // Pages hold ten results: 25 results give a last page of 2, and an empty list gives
        // (−1)/10, which is 0 in integer division.
        int last = Math.max(0, (glassResults().size() - 1) / 10);
        glassPage = Math.max(0, Math.min(last, page));
        glassSelected = null;
        clearSelection();
        rebuild();
    }

    private void glassAction(int action) {
        PcIkarusBusinessState.Search entry = glassSelected;
        if (entry == null) {
            notice(text("PRIVATESHOPSEARCH_SELECTITEM"));
            return;
        }
        PcIkarusBusinessState.Item item = entry.item;
        // Items are matched by their raw bytes; if the selection has vanished from the current
        // results, it is dropped without sending.
        if (state.search.stream().noneMatch(other -> Arrays.equals(other.item.bytes, item.bytes))) {
            glassSelected = null;
            clearSelection();
            return;
        }
        // Finding the shop works in every mode, while offer, open-shop and buy are handled only in
        // mode 2.
        if (action == 0) {
            findShop(entry.entity, entry.map, entry.x, entry.y);
        } else if (state.glassMode == 2) {
            if (action == 1) {
                // The price dialog opens with the item's own price and average, and the offer is
                // sent with whatever values the user confirms.
                price(item.yang, item.won, true, item.average, (yang, won, nano) ->
                        send(11, PcIkarusCommands.offer(item, yang, won, nano), item.bytes, 0));
            } else if (action == 2) {
                send(3, PcIkarusCommands.ints(item.owner), null, 0);
            } else {
                confirm(format("IKASHOP_SHOP_GUEST_BUY_ITEM_QUESTION", host.itemName(item.vnum)
                        + (item.count > 1 ? " (" + item.count + ")" : ""), item.price()), () -> {
                    if (send(40, PcMarketGlassFilter.buy(item), item.bytes, 0)) {
                        glassSelected = null;
                        clearSelection();
                        // Zeroing the timestamp lets the following glassSearch pass the throttle
                        // and refresh the results straight after a purchase.
                        lastGlassSearch = 0;
                        glassSearch();
                    }
                });
            }
        }
    }

    /**
     * Labels and actions are built in parallel, so label i triggers action i. Mode 2 adds the
     * buttons for actions 1 to 3, each capturing its own copy of the action number.
     */
    private void glassSelect(PcIkarusBusinessState.Search entry) {
        glassSelected = entry;
        rebuild();
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        labels.add(text("IKASHOP_SEARCH_SHOP_FIND_SHOP_BUTTON_TEXT"));
        actions.add(() -> glassAction(0));
        if (state.glassMode == 2) {
            String[] keys = {"IKASHOP_SEARCH_SHOP_OFFER_BUTTON_TEXT", "IKASHOP_SEARCH_SHOP_OPEN_SHOP_BUTTON_TEXT",
                    "IKASHOP_SEARCH_SHOP_BUY_BUTTON_TEXT"};
            for (int i = 0 ; i < keys.length ; i++) {
                int action = i + 1;
                labels.add(text(keys[i]));
                actions.add(() -> glassAction(action));
            }
        }
        select(entry.item, labels, actions);
    }

}

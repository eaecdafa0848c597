/*
 * Builds and drives the business screen: the shop layout for the owner's shop (mode 0) or a guest
 * view (mode 6), item selection with per-item action menus, and an inventory picker for placing
 * items. Clicks go through confirm, price or input dialogs before send or enqueue issues numbered
 * commands with item or owner bytes. Selection state is shared between select, clearSelection and
 * the host's dismissal callback, and the views in selectionViews are invalidated whenever it
 * changes. Each action is bound to the state epoch at selection time, so a refreshed state makes
 * the older menu entries do nothing.
 */
package com.fenlemex.client.mobile;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// This section of the PcIkarusBusinessView class covers the shop layout,
// item selection and menus, and the inventory picker for the business screen.
// Members used here and declared elsewhere in the class:
//   private String text(String s)
//   private String format(String s, Object... os)
//   private void notice(String s)
//   private void show(int mode)
//   private boolean send(int i, byte[] bs, byte[] bs1, int i1)
//   private void enqueue(int i, byte[] bs, byte[] bs1)
//   private void img(FrameLayout layout, String s, int i, int i1)
//   private void imageButton(String s, int i, int i1, String s1, Runnable runnable)
//   private TextView label(FrameLayout layout, String s, int i, int i1, int i2, int i3, int i4)
//   private void button(FrameLayout layout, String s, int i, int i1, int i2, Runnable runnable)
//   private void unlockKeyPicker()
//   private void sellInventoryItem(int i, int i1, int i2, PcItemDetail detail, int i3)
//   private void claimMoney(boolean z)
//   private String date(long l)
//   private void menu(String s, List<String> list, List<Runnable> list1)
//   private void confirm(String s, Runnable runnable)
//   private void input(String s, String s1, int i, AcceptText text)
//   private void price(long l, int i, boolean z, long l1, PriceAccept accept)
//   private static FrameLayout.LayoutParams at(int i, int i1, int leftMargin, int topMargin)
//   interface Host
//   private final class Grid extends View
final class PcIkarusBusinessView extends FrameLayout {
    private FrameLayout panel;
    private int mode;
    private boolean deliveryOpen, offersOpen, premium, notificationOpen, skinUseItem;
    private Grid ownerGrid;
    private PcIkarusBusinessState state;
    private final Host host;
    private final PcButtonSkin button;
    private final PcIkarusUi skin;
    /**
     * -1 means nothing is selected; otherwise it holds the mode that was shown when the item was
     * selected, so the selection only highlights in that same list.
     */
    private int selectedMode = -1;
    private PcIkarusBusinessState.Item selectedItem;
    /**
     * Views that draw the selection highlight; every change of selectedItem or selectedMode
     * invalidates them so they redraw.
     */
    private final List<View> selectionViews = new ArrayList<>();
    private final PcSlotSelectionEffect selectionEffect;
    private final Map<Integer, TextView> currencyLabels = new HashMap<>();
    /**
     * Cell of the item waiting to be moved, set by the move action in saleMenu; -1 means no move
     * is pending and an empty-cell click opens the inventory picker instead.
     */
    private int moveFrom = -1;

    // Mode 0 is the owner's own shop, mode 6 a guest view of another shop.
    private void shop() {
        // The slot box and the grid below sit further left and higher in the guest view, because
        // the owner's left-hand button column is absent there.
        img(panel, "lite/business/slot_box.png", mode == 6 ? 5 : 55, mode == 6 ? 35 : 62);
        if (mode == 0) {
            img(panel, "lite/business/duration_box.png", 55, 35);
            label(panel, state.duration > 0 ? duration(state.duration)
                    : text("IKASHOP_BUSINESS_SHOP_EXPIRED_DURATION"), 82, 38, 105, 17, Gravity.START);
            imageButton("lite/business/buttons/duration_up", 195, 38,
                    text("IKASHOP_BUSINESS_DURATION_INCREASE_BUTTON_TEXT"), this::createShop);
            // The currency views are kept in currencyLabels under keys 8 and 0, so the labels can
            // be reached after the layout is built.
            currencyLabels.put(8, skin.currency(panel, true, state.won, 256, 38, 52));
            currencyLabels.put(0, skin.currency(panel, false, state.yang, 325, 38, 90));
            imageButton("lite/safebox/buttons/claim_money", 433, 35, text("IKASHOP_SAFEBOX_CLAIM_MONEY_BUTTON_TEXT"),
                    () -> claimMoney(false));
            imageButton("lite/business/buttons/move_shop", 469, 35, text("IKASHOP_PRO_BUSINESS_MOVE_SHOP_BUTTON_TEXT"),
                    () -> ownerQuestion(31, new byte[0],
                            format("IKASHOP_PRO_BUSINESS_MOVE_SHOP_QUESTION", money(100000L) + " Yang")));
            imageButton("lite/business/buttons/cancel_shop", 512, 35, text("IKASHOP_BUSINESS_CANCEL_SHOP_BUTTON_TEXT"),
                    () -> ownerQuestion(1, new byte[0], text("IKASHOP_BUSINESS_CANCEL_SHOP_QUESTION")));
            // Each side-panel button follows the same order: set its open flag, send the request
            // command with an empty payload, then switch the panel with show.
            imageButton("lite/business/buttons/safebox", 7, 37, text("IKASHOP_DELIVERY_BUTTON_TOOLTIP"), () -> {
                deliveryOpen = true;
                send(15, new byte[0], null, 0);
                show(1);
            });
            imageButton("lite/business/buttons/offer", 7, 70, text("IKASHOP_BUSINESS_PRIVATE_OFFER_OPEN_BUTTON_TEXT"),
                    () -> {
                        offersOpen = true;
                        send(14, new byte[0], null, 0);
                        show(2);
                    });
            imageButton("lite/business/buttons/decoration", 7, 103, text("IKASHOP_ULTIMATE_SHOP_SKIN_BOARD_TITLE"),
                    () -> {
                        skinUseItem = false;
                        show(5);
                    });
            imageButton("pro/business/buttons/notification", 7, 364,
                    text("IKASHOP_PRO_BUSINESS_NOTIFICATION_OPEN_BUTTON_TEXT"), () -> {
                        notificationOpen = true;
                        send(32, new byte[0], null, 0);
                        show(4);
                    });
            // The counter badges for indices 0, 1 and 3 sit just above the delivery, offer and
            // notification buttons; a zero count shows no badge.
            if (state.counters[0] > 0)
                label(panel, Integer.toString(state.counters[0]), 31, 33, 24, 18, Gravity.END);
            if (state.counters[1] > 0)
                label(panel, Integer.toString(state.counters[1]), 31, 66, 24, 18, Gravity.END);
            if (state.counters[3] > 0)
                label(panel, Integer.toString(state.counters[3]), 31, 360, 24, 18, Gravity.END);
            button(panel, "+", 7, 144, 43, () -> inventoryPicker(-1));
        }
        List<PcIkarusBusinessState.Item> items = mode == 6 ? state.guestItems : state.items;
        // Only the owner grid is kept in ownerGrid; a guest grid is built fresh on every layout
        // and is not referenced afterwards.
        Grid grid = new Grid(items, 15, 10, 0, mode == 0 ? state.unlocked : state.guestUnlocked, false);
        if (mode == 0)
            ownerGrid = grid;
        panel.addView(grid, at(480, 320, mode == 6 ? 11 : 61, mode == 6 ? 41 : 68));
    }

    /**
     * Splits a minute count into days, hours and minutes, e.g. 1500 gives 1500/1440 = 1 day,
     * (1500/60)%24 = 1 hour, 1500%60 = 0 minutes.
     */
    private String duration(int minutes) {
        return minutes / 1440 + text("DAY") + " " + (minutes / 60) % 24
                + text("HOUR") + " " + (minutes % 60) + text("MINUTE");
    }

    /**
     * Returns false when no state is loaded; otherwise asks PcShopPlacement whether an item of
     * this vnum's height fits at cell, treating the item with id ignore as absent so a moved item
     * does not block itself.
     */
    private boolean space(int vnum, int cell, int ignore) {
        return state != null && PcShopPlacement.available(cell, host.height(vnum),
                state.unlocked, state.items, ignore, host::height);
    }

    private void emptyCell(int cell) {
        // A cell whose unlock index is at or beyond the unlocked count is locked, so the key
        // picker opens instead of an item picker.
        if (PcIkarusBusinessState.unlockIndex(cell) >= state.unlocked) {
            inventoryPicker(-2);
            return;
        }
        // With a move pending, the item at moveFrom is sent to the clicked cell only if it fits;
        // moveFrom is cleared either way, so a failed move must be started again.
        if (moveFrom >= 0) {
            for (PcIkarusBusinessState.Item item : state.items)
                if (item.cell == moveFrom && space(item.vnum, cell, item.id)) {
                    send(36, PcIkarusCommands.ints(moveFrom, cell), item.bytes, 0);
                    break;
                }
            moveFrom = -1;
        } else inventoryPicker(cell);
    }

    // Combined scale of this view and all its parents, never below 0.1.
    private float screenScale(boolean horizontal) {
        // Example: a view scaled 0.5 inside a parent scaled 2 gives 1.0; the 0.1 floor keeps the
        // later multiplication from collapsing to zero.
        float scale = horizontal ? getScaleX() : getScaleY();
        for (ViewParent parent = getParent(); parent instanceof View; parent = ((View) parent).getParent()) {
            View view = (View) parent;
            scale *= horizontal ? view.getScaleX() : view.getScaleY();
        }
        return Math.max(0.1F, scale);
    }

    private boolean isSelected(PcIkarusBusinessState.Item item) {
        // Matching on mode as well as id and owner keeps an item from highlighting in a different
        // list that happens to hold the same id.
        return selectedItem != null && selectedMode == mode && selectedItem.id == item.id
                && selectedItem.owner == item.owner;
    }

    /**
     * A null selection counts as valid; otherwise the selected item must still exist in the list
     * of its mode with the same id, owner and identical bytes, and modes with no list here always
     * return false.
     */
    private boolean selectionStillValid() {
        if (selectedItem == null)
            return true;
        List<PcIkarusBusinessState.Item> items = selectedMode == 0 ? state.items : selectedMode == 6 ?
                state.guestItems : selectedMode == 1 ? state.delivery : new ArrayList<>();
        // Search and offer items are copied into a fresh list, so the state's own lists are not
        // modified.
        if (selectedMode == 3 || selectedMode == 8)
            for (PcIkarusBusinessState.Search search : state.search)
                items.add(search.item);
        if (selectedMode == 2)
            for (PcIkarusBusinessState.Offer offer : state.offers)
                items.add(offer.item);
        for (PcIkarusBusinessState.Item item : items)
            if (item.id == selectedItem.id && item.owner == selectedItem.owner
                    && Arrays.equals(item.bytes, selectedItem.bytes))
                return true;
        return false;
    }

    /**
     * Unlike the host's dismissal callback in select, this also tells the host to dismiss its own
     * selection display.
     */
    private void clearSelection() {
        host.dismissSelection();
        selectedItem = null;
        selectedMode = -1;
        for (View view : selectionViews)
            view.invalidate();
    }

    private void select(PcIkarusBusinessState.Item item, List<String> labels, List<Runnable> actions) {
        // The previous selection is cleared first so the host dismisses it before the new one is
        // shown.
        clearSelection();
        selectedItem = item;
        selectedMode = mode;
        selectionEffect.restart();
        for (View view : selectionViews)
            view.invalidate();
        // The epoch is captured now; a wrapped action runs only if the state is still in game and
        // has the same epoch when it is clicked.
        int epoch = state.epoch;
        // Actions only run while the same game state is still shown.
        List<Runnable> canonical = new ArrayList<>();
        for (Runnable action : actions)
            canonical.add(() -> {
                if (state != null && state.game && state.epoch == epoch)
                    action.run();
            });
        int[] point = new int[2];
        getLocationOnScreen(point);
        int length = item.bytes.length;
        // The sale line depends on the mode and the byte length: mode 2 shows none, 150-byte items
        // show the delivery expiry if set, mode 3 shows none, and everything else shows the
        // average price or a not-available text.
        String sale = mode == 2 ? "" : length == 150 ? (item.deliveryTime > 0 ? format("IKASHOP_DELIVERY_EXPIRE_TOOLTIP",
                date(item.deliveryTime)) : "") : mode != 3 ? (item.average > 0 ?
                format("IKASHOP_ULTIMATE_PRICE_AVERAGE_VALUE", money(item.average) + " Yang") :
                text("IKASHOP_ULTIMATE_PRICE_AVERAGE_NOT_AVAILABLE")) : "";
        // The price is passed as -1 for 150-byte items or in mode 2, and won is 0 in mode 2; the
        // popup is anchored at this view's screen position, moved down by 35 scaled pixels.
        host.select(item.detail(state.revision), length == 150 || mode == 2 ? -1 : item.yang,
                mode == 2 ? 0 : item.won, sale, labels, canonical, () -> {
                    selectedItem = null;
                    selectedMode = -1;
                    for (View view : selectionViews)
                        view.invalidate();
                }, point[0], point[1] + 35 * screenScale(false));
    }

    private void inspect(PcIkarusBusinessState.Item item) {
        select(item, Collections.emptyList(), Collections.emptyList());
    }

    private String money(long value) {
        return PcMoneyFormat.format(value);
    }

    /**
     * Guest menus offer buy, offer and buy-similar, plus open-shop for search results; owner menus
     * offer edit price, move, claim, remove-all-similar and edit-all-similar prices.
     */
    private void saleMenu(PcIkarusBusinessState.Item item, boolean guest, boolean search) {
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        if (guest) {
            labels.add(text("IKASHOP_SEARCH_SHOP_BUY_BUTTON_TEXT"));
            actions.add(() -> confirm(
                    format("IKASHOP_SHOP_GUEST_BUY_ITEM_QUESTION",
                            host.itemName(item.vnum) + (item.count > 1 ? " (" + item.count + ")" : ""), item.price()),
                    () -> send(5, PcIkarusCommands.buy(item, search), item.bytes, 0)));
            labels.add(text("IKASHOP_SEARCH_SHOP_OFFER_BUTTON_TEXT"));
            actions.add(() -> price(item.yang, item.won, true, item.average, (yang, won, confirmed) -> send(11,
                    PcIkarusCommands.offer(item, yang, won, confirmed), item.bytes, 0)));
            labels.add(text("IKASHOP_PRO_SHOP_GUEST_BUY_ALL_ITEMS_BUTTON_TEXT"));
            actions.add(() -> buySimilar(item, search));
            if (search) {
                labels.add(text("IKASHOP_SEARCH_SHOP_OPEN_SHOP_BUTTON_TEXT"));
                actions.add(() -> {
                    // Opening the shop from a search result is refused with a notice unless
                    // premium is set.
                    if (!premium) {
                        notice(text("IKASHOP_ULTIMATE_SORT_BY_PRICE_PREMIUM_FEATURE"));
                        return;
                    }
                    send(3, PcIkarusCommands.ints(item.owner), null, 0);
                });
            }
        } else {
            labels.add(text("IKASHOP_MONEY_INPUT_DIALOG_TITLE"));
            actions.add(() -> price(item.yang, item.won, false, item.average, (yang, won, confirmed) -> send(8,
                    PcIkarusCommands.edit(item.id, yang, won), item.bytes, 0)));
            labels.add(text("INVENTORY_MOVE_ITEM"));
            actions.add(() -> {
                moveFrom = item.cell;
                notice(text("INVENTORY_MOVE_ITEM"));
            });
            labels.add(text("IKASHOP_SAFEBOX_CLAIM_ITEMS_BUTTON_TEXT"));
            actions.add(() -> confirm(host.itemName(item.vnum),
                    () -> send(7, PcIkarusCommands.ints(item.id), item.bytes, 0)));
            String removeAll = format("IKASHOP_PRO_BUSINESS_REMOVE_ALL_SIMILAR_ITEMS_QUESTION",
                    host.itemName(item.vnum));
            labels.add(removeAll);
            // Removals are queued with enqueue, one per similar item, rather than sent at once.
            actions.add(() -> confirm(removeAll, () -> {
                for (PcIkarusBusinessState.Item candidate : state.items)
                    if (similar(item, candidate))
                        enqueue(7, PcIkarusCommands.ints(candidate.id), candidate.bytes);
            }));
            labels.add(text("IKASHOP_MONEY_INPUT_DIALOG_TITLE") + " ×");
            // Returning true here reports success for every similar item, whatever the queued
            // commands later do.
            actions.add(() -> price(item.yang, item.won, false, item.average, (yang, won, confirmed) -> {
                for (PcIkarusBusinessState.Item candidate : state.items)
                    if (similar(item, candidate))
                        enqueue(8, PcIkarusCommands.edit(candidate.id, yang, won), candidate.bytes);
                return true;
            }));
        }
        // More than four entries keep the first three and put the rest under a fourth UI_INFO
        // entry, e.g. the five owner entries become three plus a submenu of two; a guest search
        // menu has exactly four and is not split.
        if (labels.size() > 4) {
            List<String> hiddenLabels = new ArrayList<>(labels.subList(3, labels.size()));
            List<Runnable> hiddenActions = new ArrayList<>(actions.subList(3, actions.size()));
            labels = new ArrayList<>(labels.subList(0, 3));
            actions = new ArrayList<>(actions.subList(0, 3));
            labels.add(text("UI_INFO"));
            actions.add(() -> menu(host.itemName(item.vnum), hiddenLabels, hiddenActions));
        }
        select(item, labels, actions);
    }

    /**
     * Items count as similar when vnum and count match and bytes 19 to 137 are equal; copyOfRange
     * would throw if either array were shorter than 138 bytes.
     */
    private boolean similar(PcIkarusBusinessState.Item first, PcIkarusBusinessState.Item second) {
        return first.vnum == second.vnum && first.count == second.count && Arrays.equals(
                Arrays.copyOfRange(first.bytes, 19, 138), Arrays.copyOfRange(second.bytes, 19, 138));
    }

    /**
     * Search results must also be non-auction and from the same owner; in both cases yang and won
     * must match exactly. Example: three matches at 1000 Yang and 0 Won give "3000 Yang / 0 Won".
     */
    private void buySimilar(PcIkarusBusinessState.Item item, boolean search) {
        List<PcIkarusBusinessState.Item> items = new ArrayList<>();
        if (search)
            for (PcIkarusBusinessState.Search candidate : state.search) {
                if (!candidate.auction && candidate.item.owner == item.owner && similar(candidate.item, item)
                        && candidate.item.yang == item.yang && candidate.item.won == item.won)
                    items.add(candidate.item);
            }
        else
            for (PcIkarusBusinessState.Item candidate : state.guestItems)
                if (similar(candidate, item) && candidate.yang == item.yang && candidate.won == item.won)
                    items.add(candidate);
        confirm(format("IKASHOP_PRO_SHOP_GUEST_BUY_ALL_ITEMS_QUESTION", items.size(),
                item.yang * items.size() + " Yang / " + item.won * items.size() + " Won"), () -> {
            for (PcIkarusBusinessState.Item candidate : items)
                enqueue(5, PcIkarusCommands.buy(candidate, search), candidate.bytes);
        });
    }

    private void ownerQuestion(int command, byte[] bytes, String message) {
        // The owner bytes are copied when the question opens, so a later state refresh does not
        // change what the confirmed command sends.
        byte[] owner = state.ownerBytes.clone();
        confirm(message, () -> send(command, bytes, owner, 0));
    }

    private boolean canCreateShop() {
        if (host.gold() < 1_000_000L) {
            notice(text("IKASHOP_BUSINESS_INCREASE_DURATION_NO_MONEY"));
            return false;
        }
        return true;
    }

    private void createShop() {
        byte[] owner = state.ownerBytes.clone();
        // Whether this is an extension or a new shop is decided when the dialog opens: an
        // extension sends 40 zero bytes, a new shop first asks for a title.
        boolean update = state.duration > 0;
        confirm(format("IKASHOP_BUSINESS_INCREASE_DURATION_QUESTION",
                money(1_000_000L) + " Yang"), () -> {
            // Gold is checked again after confirmation, because it may have changed while the
            // dialog was open.
            if (!canCreateShop()) return;
            if (update) {
                send(0, new byte[40], owner, 0);
                return;
            }
            input(text("IKASHOP_SHOP_TITLE_DIALOG_TITLE"), "", 32, value -> {
                // A blank title falls back to the dialog's title text; titles are rejected when
                // packing into 40 bytes fails, when they are shorter than 3 or longer than 32
                // characters, or when they contain '|' or control characters.
                String title = value.trim();
                if (title.isEmpty()) title = text("IKASHOP_SHOP_TITLE_DIALOG_TITLE");
                byte[] packed = PcIkarusCommands.text(title, 40);
                if (packed == null || title.length() < 3 || title.length() > 32 || title.contains("|")
                        || title.chars().anyMatch(ch -> ch < 32)) {
                    notice(text("IKASHOP_SHOP_TITLE_INVALID"));
                    return false;
                }
                // The dialog's result is the send result, after one more gold check.
                return canCreateShop() && send(0, packed, owner, 0);
            });
        });
    }

    // A target cell of -2 means a locked cell was picked; -1 means no particular cell.
    private void inventoryPicker(int targetCell) {
        if (targetCell == -2) {
            unlockKeyPicker();
            return;
        }
        int[] inventory = host.inventory();
        // The inventory array holds a count at index 2 and ten ints per entry from index 3; entry
        // 2 starts at base 20 and reads indices 23 to 26.
        if (inventory == null || inventory.length < 3) return;
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        for (int index = 0; index < inventory[2]; ++index) {
            int base = index * 10;
            // The loop stops early if the array is shorter than the count claims.
            if (base + 12 >= inventory.length) break;
            int window = inventory[base + 3], position = inventory[base + 4], vnum = inventory[base + 5];
            // Only windows 1 and 5 with a nonzero vnum are listed.
            if ((window != 1 && window != 5) || vnum == 0) continue;
            PcItemDetail detail = host.inventoryItem(window, position, vnum);
            // Items without details, with a nonzero word 7, or with any bit of 0x12000 set in word
            // 6 are left out of the menu.
            if (detail == null || detail.words[7] != 0 || (detail.words[6] & 0x12000) != 0) continue;
            String name = host.itemName(vnum);
            labels.add(name + " × " + inventory[base + 6]);
            // The picked entry is sold into targetCell, which is -1 when opened from the plus
            // button.
            actions.add(() -> sellInventoryItem(window, position, vnum, detail, targetCell));
        }
        menu(text("IKASHOP_SELECT_INVENTORY_ITEM"), labels, actions);
    }
}

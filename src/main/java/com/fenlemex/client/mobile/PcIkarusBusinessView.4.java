/*
 * Builds the shop-management screens of the item shop: the unlock-key picker, selling from the
 * inventory, the delivery box, the offer list, and the search-filter widgets (combo lists and text
 * fields). Everything reads the current PcIkarusBusinessState snapshot in state and draws into
 * panel. Actions go to the host as numbered commands through send or enqueue. Callbacks that run
 * later compare epoch and unlocked with the values they captured, and re-read inventory items
 * before sending, so a popup left open over an older state does nothing. Paging goes through page
 * and rebuild, and only one combo list is open at a time.
 */
package com.fenlemex.client.mobile;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class PcIkarusBusinessView extends FrameLayout {
    /**
     * Search item types in filter order: filter type 1 maps to index 0, and filter type 0 means no
     * type, so subtypes reads TYPE_KEYS[type - 1].
     */
    private static final String[] TYPE_KEYS = {"WEAPON", "ARMOR", "JEWEL", "COSTUME", "PET", "MOUNT", "ALCHEMY", "BOOK", "STONE", "MINERALS", "FISH"};

    private final Host host;
    private final Typeface font;
    private final PcButtonSkin button;
    private final PcIkarusUi skin;
    private final PcItemIcons icons;
    private final PcIkarusSearchFilters filters = new PcIkarusSearchFilters();
    private final Map<Integer, TextView> currencyLabels = new HashMap<>();
    /**
     * Latest shop snapshot; every builder reads it, and deferred callbacks read it again instead
     * of trusting the values they captured.
     */
    private PcIkarusBusinessState state;
    private FrameLayout panel;
    private FrameLayout combo;
    private FrameLayout popup;
    /**
     * Zero-based page of the paged grid; pages clamps it to the last page before drawing.
     */
    private int page;
    private boolean averageRequested;

    private interface Pick {
        void select(int index);
    }

    private interface Edit {
        void changed(String text);
    }

    private void unlockKeyPicker() {
        PcIkarusBusinessState current = this.state;
        // Only builds the popup while a game-side state is present; otherwise nothing is shown.
        if (current != null && current.game) {
            int epoch = this.state.epoch;
            int unlocked = this.state.unlocked;
            List<PcItemDetail> keys = new ArrayList<>();
            int[] inventory = host.inventory();
            // Index 2 holds the entry count; each entry takes ten ints from offset 3: window, cell, vnum, count, ...
            if (inventory != null && inventory.length >= 3) {
                for (int index = 0; index < inventory[2]; index++) {
                    int base = index * 10;
                    // An entry needs ints base+3 through base+12, so a truncated array stops the
                    // scan instead of reading past its end.
                    if (base + 12 >= inventory.length) {
                        break;
                    }
                    int window = inventory[base + 3];
                    int cell = inventory[base + 4];
                    int vnum = inventory[base + 5];
                    if (window == 1 && (vnum == 51997 || vnum == 51998) && inventory[base + 6] > 0) {
                        PcItemDetail detail = host.inventoryItem(window, cell, vnum);
                        if (detail != null && detail.words[7] == 0) {
                            keys.add(detail);
                        }
                    }
                }
            }
            // Popup height is 200 with no keys; otherwise four rows at most, 44 each, plus 155 of
            // chrome. With three keys it is 3*44+155 = 287, capped at the view height minus 8.
            int height = Math.min(logicalHeight() - 8, keys.isEmpty() ? 200 : Math.min(keys.size(), 4) * 44 + 155);
            FrameLayout layout = popup(350, height, text("IKASHOP_SELECT_UNLOCK_KEY"));
            label(layout, text(keys.isEmpty() ? "IKASHOP_UNLOCK_KEY_EMPTY" : "IKASHOP_UNLOCK_KEY_HINT"), 18, 40, 314, 64, 17);
            if (!keys.isEmpty()) {
                ScrollView scroll = new ScrollView(getContext());
                LinearLayout list = new LinearLayout(getContext());
                list.setOrientation(LinearLayout.VERTICAL);
                scroll.addView(list);
                layout.addView(scroll, at(314, height - 146, 18, 108));
                for (PcItemDetail detail : keys) {
                    int cell = detail.words[2];
                    int vnum = detail.words[3];
                    FrameLayout row = new FrameLayout(getContext());
                    list.addView(row, new LinearLayout.LayoutParams(314, 44));
                    Button button = new Button(getContext());
                    button.setTypeface(font);
                    button.setAllCaps(false);
                    button.setTextColor(-1256559);
                    PcTextSizes.set(button, 0, 11.0F, 0);
                    button.setGravity(8388627);
                    button.setText(host.itemName(vnum) + " \u00d7 " + detail.words[4]);
                    this.button.apply(getResources(), button);
                    button.setStateListAnimator(null);
                    button.setElevation(0.0F);
                    button.setPadding(43, 0, 8, 0);
                    row.addView(button, at(314, 40, 0, 0));
                    ImageView icon = new ImageView(getContext());
                    icon.setImageBitmap(icons.find(vnum));
                    icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    row.addView(icon, at(32, 32, 6, 4));
                    // epoch and unlocked are captured when the list is built. A click after either
                    // has changed dismisses the popup instead of asking.
                    button.setOnClickListener(clicked -> {
                        PcIkarusBusinessState shown = this.state;
                        if (shown != null && shown.game && this.state.epoch == epoch && this.state.unlocked == unlocked) {
                            confirm(text("IKASHOP_UNLOCK_SHOP_CELL_QUESTION"), () -> {
                                // Re-reads the cell at confirm time, because the item may have
                                // moved or been used while the question was open.
                                PcItemDetail fresh = host.inventoryItem(1, cell, vnum);
                                PcIkarusBusinessState confirmed = this.state;
                                if (confirmed != null && confirmed.game && this.state.epoch == epoch && this.state.unlocked == unlocked
                                        && fresh != null && fresh.words[3] == vnum && fresh.words[4] > 0
                                        && fresh.words[7] == 0) {
                                    host.use(cell, vnum);
                                }
                            });
                            return;
                        }
                        dismissPopup();
                    });
                }
            }
            button(layout, text("UI_CANCEL"), 120, height - 32, 110, this::dismissPopup);
        }
    }

    private void sellInventoryItem(int window, int cell, int vnum, PcItemDetail detail, int targetCell) {
        // An expired or zero-duration shop refuses new items before any cell search.
        if (state.duration <= 0) {
            notice(text("IKASHOP_BUSINESS_CANNOT_SELL_ITEM_EXPIRED_SHOP"));
            return;
        }
        int shopCell = targetCell;
        if (targetCell < 0) {
            // Without a target cell, take the first unlocked cell that has room.
            for (int index = 0; index < state.unlocked; index++) {
                int candidate = PcIkarusBusinessState.unlockCell(index);
                if (space(vnum, candidate, 0)) {
                    shopCell = candidate;
                    break;
                }
            }
        }
        // Also checked for an explicit targetCell, and when the search found no room, so shopCell
        // stays -1 and the no-space notice is shown.
        if (shopCell >= 0 && space(vnum, shopCell, 0)) {
            // Cache key is words[3] plus words[9..57], so the same item with the same extra data
            // reuses the price remembered earlier.
            String key = detail.words[3] + ":" + Arrays.toString(Arrays.copyOfRange(detail.words, 9, 58));
            long[] cached = cachedPrice(key, vnum, detail.words[4]);
            long cachedYang = cached == null ? 0L : cached[0];
            int cachedWon = cached == null ? 0 : (int) cached[1];
            int chosenCell = shopCell;
            price(cachedYang, cachedWon, false, 0L, (yang, won, extra) -> {
                PcItemDetail fresh = host.inventoryItem(window, cell, vnum);
                // When the price is accepted, the item is re-read and must still be sellable,
                // still fit in the cell, and match words 1..57 of the original snapshot. Only then
                // is command 6 sent, and the price is cached only if the send succeeds. The return
                // value reports that outcome.
                if (fresh != null && sellable(fresh) && space(vnum, chosenCell, 0)
                        && Arrays.equals(Arrays.copyOfRange(detail.words, 1, 58),
                        Arrays.copyOfRange(fresh.words, 1, 58))
                        && send(6, PcIkarusCommands.add(window, cell, chosenCell, yang, won), null, fresh.words[0])) {
                    rememberPrice(key, vnum, detail.words[4], yang, won);
                    return true;
                }
                return false;
            });
            // Sends request 34 with the vnum and words[4] while the price dialog is open, and
            // records in averageRequested whether it went out.
            averageRequested = send(34, PcIkarusCommands.ints(vnum, detail.words[4]), null, 0);
            return;
        }
        notice(text("IKASHOP_BUSINESS_CANNOT_SELL_ITEM_NO_SPACE"));
    }

    private void delivery() {
        img(panel, "lite/safebox/slot_box.png", 11, 35);
        panel.addView(new Grid(state.delivery, 9, 11, page, 297, true), at(288, 352, 17, 41));
        // Each label is stored under its key, replacing any label kept under that key from an
        // earlier build.
        currencyLabels.put(20, skin.currency(panel, true, state.refundWon, 11, 405, 52));
        currencyLabels.put(12, skin.currency(panel, false, state.refundYang, 83, 405, 90));
        imageButton("lite/safebox/buttons/claim_money", 197, 405, text("IKASHOP_DELIVERY_CLAIM_MONEY_TOOLTIP"),
                () -> claimMoney(true));
        imageButton("lite/safebox/buttons/claim_items", 235, 405, text("IKASHOP_DELIVERY_CLAIM_ITEMS_TOOLTIP"),
                () -> claimAll(false));
        imageButton("lite/safebox/buttons/claim_all", 273, 405, text("IKASHOP_DELIVERY_CLAIM_ALL_TOOLTIP"),
                () -> claimAll(true));
    }

    private void deliveryMenu(PcIkarusBusinessState.Item item) {
        // A single-entry menu whose only action sends command 16 with this item's id and bytes.
        select(item, Collections.singletonList(text("IKASHOP_SAFEBOX_CLAIM_ITEMS_BUTTON_TEXT")),
                Collections.singletonList((Runnable) () -> send(16, PcIkarusCommands.ints(item.id), item.bytes, 0)));
    }

    private void claimMoney(boolean refund) {
        // refund picks the refund balances; otherwise the shop's own yang and won are claimed.
        long yang = refund ? state.refundYang : state.yang;
        int won = refund ? state.refundWon : state.won;
        if (yang == 0L && won == 0) {
            notice(text("IKASHOP_DELIVERY_NO_MONEY"));
            return;
        }
        // Command 17 carries the refund flag as a one-byte payload and the amount as its price
        // data.
        byte flag = (byte) (refund ? 1 : 0);
        send(17, new byte[]{flag}, PcIkarusCommands.price(yang, won), 0);
    }

    private void claimAll(boolean withMoney) {
        // Snapshot of the delivery list taken before confirming, so the items claimed are the ones
        // shown when the question opened.
        List<PcIkarusBusinessState.Item> items = new ArrayList<>(state.delivery);
        confirm(text(withMoney ? "IKASHOP_DELIVERY_CLAIM_ALL_QUESTION" : "IKASHOP_SAFEBOX_CLAIM_ALL_ITEMS_QUESTION"), () -> {
            if (withMoney) {
                claimMoney(true);
            }
            Iterator<PcIkarusBusinessState.Item> iterator = items.iterator();
            while (iterator.hasNext()) {
                PcIkarusBusinessState.Item item = iterator.next();
                // Claims are queued with enqueue, one command 16 per item, rather than sent
                // directly.
                enqueue(16, PcIkarusCommands.ints(item.id), item.bytes);
            }
        });
    }

    private void offers() {
        skin.image(panel, "lite/list_box.png", 11, 36, 357, 352);
        // Content height is rows times 113, for example 4 offers give 452, so the scroll range
        // matches what virtualRows lays out.
        FrameLayout layout = scrollContent(20, 43, 339, 339, state.offers.size() * 113);
        List<PcIkarusBusinessState.Offer> offers = state.offers;
        virtualRows(layout, 113, offers.size(), (row, index) -> {
            PcIkarusBusinessState.Offer offer = offers.get(index);
            skin.image(row, "lite/offer_list/" + (offer.incoming ? "incoming_offer" : "outcoming_offer") + ".png",
                    0, 0, 339, 111);
            slotIcon(row, offer.item, 9, 7, () -> inspect(offer.item));
            label(row, host.itemName(offer.item.vnum), 60, 7, 268, 18, 8388627);
            // Shows the other party: the buyer for incoming offers, the owner for outgoing ones.
            // The whisper button below uses the same choice.
            label(row, offer.incoming ? offer.buyer : offer.ownerName, 78, 31, 146, 18, 8388627);
            skin.button(row, "ultimate/seller_message", "", 205, 34,
                    () -> host.whisper(offer.incoming ? offer.buyer : offer.ownerName));
            label(row, date(offer.time), 226, 31, 105, 18, 8388627);
            label(row, money(offer.yang) + " Yang" + (offer.won > 0 ? " / " + money(offer.won) + " Won" : ""),
                    78, 55, 185, 18, 8388627);
            label(row, offer.item.average > 0L ? money(offer.item.average) : "-", 266, 55, 56, 18, 8388629)
                    .setTextColor(-4013374);
            if (offer.incoming) {
                skin.image(row, "lite/mark.png", 325, 1, 12, 12);
            }
            // Accepted offers show no action buttons.
            if (!offer.accepted) {
                if (offer.incoming) {
                    skin.button(row, "lite/search_shop/buy_button",
                            text("IKASHOP_OFFER_LIST_ACCEPT_OFFER_BUTTON_TEXT"), 261, 84,
                            () -> confirm(text("IKASHOP_OFFER_LIST_ACCEPT_OFFER_QUESTION"),
                            () -> send(12, PcIkarusCommands.ints(offer.id), offer.bytes, 0)));
                }
                // The deny or cancel button moves to x 189 for incoming offers so that it sits
                // left of the accept button at 261.
                skin.button(row, "lite/search_shop/offer_button",
                        text(offer.incoming ? "IKASHOP_OFFER_LIST_DENY_OFFER_BUTTON_TEXT"
                        : "IKASHOP_OFFER_LIST_CANCEL_OFFER_BUTTON_TEXT"), offer.incoming ? 189 : 261, 84,
                        () -> confirm(text("IKASHOP_OFFER_LIST_CANCEL_OFFER_QUESTION"),
                        () -> send(13, PcIkarusCommands.ints(offer.id, offer.owner), offer.bytes, 0)));
            }
        });
        if (offers.isEmpty()) {
            emptyList();
        }
    }

    private String date(long seconds) {
        try {
            ZonedDateTime time = Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault());
            // Difference in calendar days between today and the event date, both in the system
            // zone, so 23:59 yesterday still counts as -1.
            long days = ChronoUnit.DAYS.between(LocalDate.now(), time.toLocalDate());
            String relative;
            if (days == 0L) {
                relative = "TODAY";
            } else if (days == -1L) {
                relative = "YESTERDAY";
            } else if (days == 1L) {
                relative = "TOMORROW";
            } else {
                relative = null;
            }
            if (relative != null) {
                String result = text("IKASHOP_DATETIME_" + relative);
                int[] parts = {time.getHour(), time.getMinute()};
                // The translated text holds two "{:02d}" placeholders: hour, then minute.
                for (int index = 0; index < 2; index++) {
                    // Example: an event yesterday at 09:05 fills the translated YESTERDAY text
                    // with "09" and then "05".
                    result = result.replaceFirst("\\{:02d\\}", String.format(Locale.ROOT, "%02d", parts[index]));
                }
                return result;
            }
            // Any other day falls back to an absolute day/month/year format.
            return time.format(DateTimeFormatter.ofPattern("dd/MM/yy HH:mm"));
        } catch (DateTimeException e) {
            // Out-of-range seconds give an empty label rather than an exception.
            return "";
        }
    }

    private void itemIcon(PcIkarusBusinessState.Item item, int x, int y, Runnable action) {
        ImageView icon = new ImageView(getContext());
        icon.setImageBitmap(icons.find(item.vnum));
        // The icon is one cell wide and host.height(vnum) cells tall, 32 per cell.
        panel.addView(icon, at(32, host.height(item.vnum) * 32, x, y));
        icon.setOnClickListener(clicked -> action.run());
    }

    private void pages(int total, int perPage) {
        // Index of the last page. For 25 entries at 10 per page it is 2, shown as "3 / 3". With no
        // entries (-1)/perPage truncates to 0, so there is always one page.
        int last = Math.max(0, (total - 1) / perPage);
        // Clamps a page left too high after the list shrank.
        page = Math.min(page, last);
        int y = logicalHeight() - 30;
        button(panel, "<", logicalWidth() / 2 - 80, y, 45, () -> {
            page = Math.max(0, page - 1);
            rebuild();
        });
        label(panel, page + 1 + " / " + (last + 1), logicalWidth() / 2 - 30, y, 60, 24, 17);
        button(panel, ">", logicalWidth() / 2 + 35, y, 45, () -> {
            page = Math.min(last, page + 1);
            rebuild();
        });
    }

    private void dismissCombo() {
        FrameLayout combo = this.combo;
        if (combo != null) {
            removeView(combo);
            this.combo = null;
        }
    }

    private void choose(Button button, List<String> list, int selected, Pick pick) {
        // Closes any open list and the keyboard first, so only one overlay is active.
        dismissCombo();
        hideKeyboard();
        int[] origin = new int[2];
        int[] anchor = new int[2];
        getLocationOnScreen(origin);
        button.getLocationOnScreen(anchor);
        int maxX = logicalWidth() - 212;
        // Converts the button's on-screen offset to logical units, then clamps x between 8 and
        // width-212 so the 210-wide box stays inside the view.
        int x = Math.max(8, Math.min(maxX, Math.round((anchor[0] - origin[0]) / screenScale(true))));
        int below = Math.round((anchor[1] - origin[1]) / screenScale(false)) + button.getHeight();
        // Shows at most seven 23-high rows and scrolls the rest. The box is 2 taller to leave a
        // 1-unit border around the list.
        int listHeight = Math.min(7, list.size()) * 23;
        int boxHeight = listHeight + 2;
        // Open upwards when the list would run past the bottom edge.
        int y = below + boxHeight > logicalHeight() ? Math.max(32, below - boxHeight - button.getHeight()) : below;
        (combo = new FrameLayout(getContext())).setBackgroundColor(-8947849);
        combo.setClickable(true);
        ScrollView scroll = new ScrollView(getContext());
        scroll.setBackgroundColor(-16777216);
        LinearLayout rows = new LinearLayout(getContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(rows);
        combo.addView(scroll, at(208, listHeight, 1, 1));
        addView(combo, at(210, boxHeight, x, y));
        for (int index = 0; index < list.size(); index++) {
            FrameLayout row = new FrameLayout(getContext());
            rows.addView(row, new LinearLayout.LayoutParams(208, 23));
            int chosen = index;
            skin.button(row, "lite/search_shop/attribute_element", list.get(index), 0, 0, 208, 23, () -> {
                dismissCombo();
                pick.select(chosen);
            }).setTextColor(index == selected ? -103 : -1);
        }
        // Posted so the scroll runs after layout. It puts the selected row two rows below the top.
        scroll.post(() -> scroll.scrollTo(0, Math.max(0, selected - 2) * 23));
        combo.bringToFront();
    }

    private Button selector(String s, List<String> list, int selected, int x, int y, Pick pick) {
        // The button text shows the clamped selection, so an out-of-range index displays the
        // nearest entry.
        Button button = skin.button(panel, "lite/search_shop/" + s, list.get(Math.max(0, Math.min(list.size() - 1, selected))),
                x, y, null);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setPadding(4, 0, 13, 0);
        button.setOnClickListener(view -> choose(button, list, selected, pick));
        return button;
    }

    private List<String> options(String prefix, String[] keys) {
        List<String> list = new ArrayList<>();
        // The placeholder takes index 0, so option i+1 is keys[i] and index 0 means no selection.
        list.add(text("IKASHOP_SEARCH_SHOP_SELECT_AN_ELEMENT"));
        for (String key : keys) {
            list.add(text(prefix + key));
        }
        return list;
    }

    private List<String> subtypes() {
        String[][] keys = {new String[0], {"SWORD", "TWOHANDED", "BLADE", "DAGGER", "BOW", "BELL", "FAN", "CLAW"},
                {"WARRIOR", "SURA", "ASSASSIN", "SHAMAN", "WOLFMAN"},
                {"HELM", "SHIELD", "EAR", "NECK", "WRIST", "SHOES"}, {"BODY", "WEAPON", "HAIR", "SASH"},
                {"EGGS", "SEALS"}, new String[0], new String[0], new String[0], new String[0], new String[0],
                new String[0]};
        // Clamped to 0..11 so it always indexes the 12-entry keys table. For example type 2 uses
        // the ARMOR prefix and the five class keys.
        int type = Math.max(0, Math.min(11, filters.type));
        return options("IKASHOP_SEARCH_SHOP_ITEM_SUBTYPE_" + (type == 0 ? "" : TYPE_KEYS[type - 1]) + "_", keys[type]);
    }

    private EditText field(String title, String value, int x, int y, int width, int maxLength, boolean numeric, Edit callback) {
        EditText text = new PcIntroEditText(getContext());
        text.setTypeface(font);
        text.setSingleLine(true);
        text.setTextColor(-1);
        PcTextSizes.set(text, 0, 11.0F, 0);
        text.setPadding(0, 0, 0, 0);
        text.setBackgroundColor(0);
        text.setIncludeFontPadding(false);
        // 2 and 1 are the InputType number and text classes.
        text.setInputType(numeric ? 2 : 1);
        // Set before the watcher is attached, so the initial value never reaches the callback.
        text.setText(value);
        text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        // Tag built from the field's position, distinct for each field placed at its own
        // coordinates.
        text.setTag("search:" + x + ":" + y);
        panel.addView(text, at(width, 20, x, y));
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // Fires on every edit, passing the whole current text rather than the changed
                // range.
                callback.changed(sequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {}

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
        });
        useFieldEditor(text, title, maxLength, numeric);
        return text;
    }

    private void hideKeyboard() {
        // Closes the custom field editor as well as the system keyboard. Focus is cleared first so
        // no field keeps the input connection.
        dismissFieldEditor();
        View focused = findFocus();
        if (focused != null) {
            focused.clearFocus();
        }
        InputMethodManager inputMethods = (InputMethodManager) getContext().getSystemService("input_method");
        if (inputMethods != null) {
            inputMethods.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }
}

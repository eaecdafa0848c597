/*
 * Runs an in-game business window as an Android FrameLayout that is driven by byte-array snapshots
 * pulled from native code. update() is meant to be called over and over. It fetches a snapshot,
 * parses it into a PcIkarusBusinessState, and compares its revision counters with the seen* fields
 * to choose which board (mode) to show, which notices to post and whether to rebuild. rebuild()
 * throws away and recreates the whole panel for the current mode, keeping focus, caret and scroll
 * position. Outgoing actions go through send(), which applies shop value limits before
 * nativeAction; queued jobs are released from update() at most once every 200 ms.
 */
package com.fenlemex.client.mobile;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class PcIkarusBusinessView extends FrameLayout {
    /**
     * Deferred action tagged with the epoch it was queued in; update() drops it if the epoch has
     * changed or the window is hidden when its turn comes.
     */
    private static final class Job {
        final int epoch, kind;
        final byte[] body, expected;

        Job(int epoch, int kind, byte[] body, byte[] expected) {
            this.epoch = epoch;
            this.kind = kind;
            this.body = body;
            this.expected = expected;
        }
    }

    private final Host host;
    private final Typeface font;
    private final PcThinBoard board;
    private final PcButtonSkin button;
    private final PcButtonSkin closeButton;
    private final PcIkarusUi skin;
    private PcIkarusBusinessState state;
    private FrameLayout panel;
    private FrameLayout popup;
    private FrameLayout fieldEditor;
    /**
     * Board being shown, as dispatched by rebuild(): 0 and 6 shop, 1 delivery, 2 offers, 3 search,
     * 4 notifications, 7 history, 8 glass board; any other value falls through to skins().
     */
    private int mode;
    private long searchOpenedAt;
    private ScrollView resultScroll;
    private int resultScrollY;
    private final List<View> selectionViews = new ArrayList<>();
    private boolean ownerOpen, guestOpen, skinPending, premium, sortByPrice;
    /**
     * Last revision counters already acted on; each is compared with the matching state revision
     * so that every change is handled once.
     */
    private int seenOwner, seenGuest, seenSearch;
    private int seenGlass, glassPage;
    private boolean glassActive;
    private long lastGlassSearch;
    private PcIkarusBusinessState.Item selectedItem;
    private PcMarketGlassFilter glassFilter = new PcMarketGlassFilter();
    /**
     * Previous raw snapshot, kept only so changedForWindow can diff sections against it.
     */
    private byte[][] lastSnapshot;
    /**
     * Search results in stable display order; entries that vanish stay listed, and their searchKey
     * is recorded in unavailableSearch.
     */
    private final List<PcIkarusBusinessState.Search> searchDisplay = new ArrayList<>();
    private final Set<Long> unavailableSearch = new HashSet<>();
    private final PcTouchRefreshGate refreshGate = new PcTouchRefreshGate();
    private final Map<Integer, TextView> currencyLabels = new HashMap<>();
    /**
     * Starting at -1 means the first revision received, even 0, counts as new; pendingEpoch -1
     * means no shop opening is waiting.
     */
    private int pendingEpoch = -1, seenPopup = -1, seenCommand = -1;
    private int localeRevision;
    private PcIkarusBusinessState.Search glassSelected;
    /**
     * Index into historyNames whose label waits for the next search result count; -1 when none.
     */
    private int pendingHistory = -1;
    private boolean glassWaiting;
    private String notificationOwner = "";
    private int seenNotifications = -1;
    private final List<PcIkarusBusinessState.Notification> notificationHistory = new ArrayList<>();
    private boolean averageRequested;
    private String filterName = "";
    private final List<String> historyNames = new ArrayList<>();
    private TextView averageText;
    private final Map<String, long[]> priceCache = new HashMap<>();
    private final ArrayDeque<Job> jobs = new ArrayDeque<>();
    private long lastJob;

    /**
     * Pulls and applies one snapshot, then handles locale changes and at most one queued job; call
     * repeatedly.
     */
    void update() {
        // Passes -1 for epoch and revision before any state exists; a null snapshot skips all
        // snapshot handling, but locale and job steps still run.
        byte[][] snapshot =
                nativeSnapshot(state == null ? -1 : state.epoch, state == null ? -1 : state.revision);
        if (snapshot != null) {
            PcIkarusBusinessState latest = PcIkarusBusinessState.parse(snapshot);
            // An unparseable snapshot returns early, so the locale and job steps are skipped too.
            if (latest == null)
                return;
            // Must run before lastSnapshot and state are replaced, because it diffs the new
            // snapshot against both.
            boolean displayChanged = changedForWindow(snapshot);
            lastSnapshot = snapshot;
            // Leaving the game or switching epoch closes the window and resets per-session caches
            // and counters.
            if (!latest.game || (state != null && state.epoch != latest.epoch)) {
                close();
                searchOpenedAt = 0L;
                priceCache.clear();
                notificationOwner = "";
                notificationHistory.clear();
                seenNotifications = -1;
                seenOwner = seenGuest = 0;
                seenCommand = seenPopup = -1;
            }
            // Checked separately so the very first snapshot (state null) also resets the glass
            // counters.
            if (state == null || state.epoch != latest.epoch) {
                seenGlass = 0;
                glassWaiting = false;
            }
            if (state == null || state.searchRevision != latest.searchRevision)
                glassWaiting = false;
            // Runs before state is replaced, because observeSearch compares the old state with the
            // latest one.
            observeSearch(latest);
            state = latest;
            refreshCurrency();
            // A shop opening requested for this epoch waits until the state reports ready, then
            // shows once.
            if (state.game && pendingEpoch == state.epoch && state.ready && getVisibility() != VISIBLE)
                show(0);
            if (!state.game) {
                seenGlass = 0;
                glassActive = false;
                glassSelected = null;
            }
            // A new glass open revision starts the glass board from scratch: new filter, first
            // page, no selection.
            if (state.game && state.glassOpenRevision != seenGlass) {
                seenGlass = state.glassOpenRevision;
                glassActive = true;
                glassFilter = new PcMarketGlassFilter();
                glassPage = 0;
                glassSelected = null;
                lastGlassSearch = 0L;
                show(8);
            }
            // Drops the glass selection once no search result has the same item bytes.
            if (glassSelected != null && state.search.stream().noneMatch(item -> Arrays.equals(item.item.bytes, glassSelected.item.bytes)))
                glassSelected = null;
            if (selectedItem != null && !selectionStillValid())
                clearSelection();
            if (state.game)
                updateNotifications();
            // Bit 0x20 marks premium; sortByPrice is reset only when premium flips. For example,
            // false to true sets both true, and a later change to sortByPrice alone survives until
            // premium flips again.
            boolean nextPremium = (state.flags & 0x20) != 0;
            if (nextPremium != premium)
                sortByPrice = premium = nextPremium;
            if (state.game && state.ready
                    && (state.flags & 0x40) != 0) {
                seenOwner = state.ownerRevision;
                // Reopens the owner board when it is not open yet, or whenever flag bit 8 is set.
                if (!ownerOpen || (state.flags & (1 << 8)) != 0) {
                    ownerOpen = true;
                    show(0);
                }
            }
            // A pending skin board waits for a ready state; owner 0 sends the user back to the
            // shop board with an expired-shop notice.
            if (skinPending && state.ready) {
                skinPending = false;
                if (state.owner != 0)
                    show(5);
                else {
                    show(0);
                    notice(text("IKASHOP_BUSINESS_CANNOT_SELL_ITEM_EXPIRED_SHOP"));
                }
            }
            if (state.game && state.guestRevision != seenGuest) {
                seenGuest = state.guestRevision;
                // Both bits must be set: flags 0x81 or 0x1C1 qualify, 0x80 or 0x01 alone do not.
                // display avoids calling show(6) again while the guest board is already up.
                if ((state.flags & 0x81) == 0x81 && state.guestOwner != 0) {
                    boolean display = !guestOpen || mode != 6;
                    guestOpen = true;
                    if (display)
                        show(6);
                }
            }
            // Bit 1 cleared ends the guest view, which falls back to the owner board if one is
            // open and otherwise closes.
            if (guestOpen && (state.flags & 1) == 0) {
                guestOpen = false;
                if (mode == 6) {
                    if (ownerOpen)
                        show(0);
                    else
                        close();
                }
            }
            if (state.popupRevision != seenPopup) {
                seenPopup = state.popupRevision;
                if (!state.popup.isEmpty())
                    notice(text(state.popup));
            }
            if (state.commandRevision != seenCommand) {
                seenCommand = state.commandRevision;
                commandMessage();
            }
            // A history entry waiting for its count gets it from the new search, e.g. filter
            // "sword" with 12 results becomes "sword (12)".
            if (seenSearch != state.searchRevision) {
                seenSearch = state.searchRevision;
                if (pendingHistory >= 0 && pendingHistory < historyNames.size()) {
                    historyNames.set(pendingHistory, filterName + " (" + state.search.size() + ")");
                    saveHistory();
                    pendingHistory = -1;
                }
            }
            if (averageText != null && averageRequested)
                averageText.setText(state.average > 0L
                        ? format("IKASHOP_ULTIMATE_PRICE_AVERAGE_VALUE", money(state.average) + " Yang")
                        : text("IKASHOP_ULTIMATE_PRICE_AVERAGE_NOT_AVAILABLE"));
            // Rebuilds only when sections shown by the current board changed and the window is
            // visible.
            if (displayChanged && getVisibility() == VISIBLE)
                rebuild();
        }
        // A locale change rebuilds even without a new snapshot, so every text key is read again.
        if (localeRevision != PcGameLocale.revision()) {
            localeRevision = PcGameLocale.revision();
            dismissPopup();
            if (getVisibility() == VISIBLE)
                rebuild();
        }
        // Releases one job per 200 ms. lastJob is updated before the epoch and visibility check,
        // so a stale job that is dropped still uses up its slot.
        if (state != null && state.game && !jobs.isEmpty()
                && SystemClock.uptimeMillis() - lastJob >= 200L) {
            Job job = jobs.removeFirst();
            lastJob = SystemClock.uptimeMillis();
            if (job.epoch == state.epoch && getVisibility() == VISIBLE)
                send(job.kind, job.body, job.expected, 0);
        }
    }

    /**
     * Returns true when the current board must be rebuilt; any missing history or a different
     * section count forces true.
     */
    private boolean changedForWindow(byte[][] snapshot) {
        if (lastSnapshot == null || state == null || lastSnapshot.length != snapshot.length)
            return true;
        // Per-section comparison applies only to the 15-section layout.
        if (snapshot.length != 15)
            return true;
        // On the glass board, a search revision in section 13 (int at byte 4) that differs from
        // the held state forces a rebuild.
        if (mode == 8 && PcIkarusBusinessState.buffer(snapshot[13]).getInt(4) != state.searchRevision)
            return true;
        // Snapshot sections that the current board displays.
        int[] indexes = mode == 0 ? new int[]{1, 2, 11}
                : mode == 1 ? new int[]{4}
                : mode == 2 ? new int[]{9}
                : mode == 3 || mode == 8 ? new int[]{8}
                : mode == 4 ? new int[]{10}
                : mode == 5 ? new int[]{1}
                : mode == 6 ? new int[]{6, 7}
                : new int[0];
        // On the search board, bit 5 (0x20, the premium bit) of the int at byte 32 of section 13
        // is compared with the held flags, so a premium change rebuilds.
        if (mode == 3)
            if (((PcIkarusBusinessState.buffer(snapshot[13]).getInt(32) ^ state.flags)
                & (1 << 5)) != 0)
                return true;
        for (int index : indexes)
            if (!Arrays.equals(lastSnapshot[index], snapshot[index]))
                return true;
        return false;
    }

    /**
     * Turns a space-separated command into a chat notice; parts[1] selects the IKASHOP_CHAT_ text
     * key.
     */
    private void commandMessage() {
        String[] parts = state.command.split(" ");
        if (parts.length < 2)
            return;
        try {
            // BUY_SUCCESS needs at least seven parts: item id, count, yang, won and a final value;
            // a non-numeric item id throws and no notice is shown.
            if (parts[1].equals("BUY_SUCCESS") && parts.length >= 7)
                notice(format("IKASHOP_CHAT_BUY_SUCCESS",
                        host.itemName(Integer.parseInt(parts[2])) + " × " + parts[3],
                        parts[4] + " Yang / " + parts[5] + " Won", parts[6]));
            else
                notice(parts.length >= 4
                        ? format("IKASHOP_CHAT_" + parts[1], parts[2] + " Yang / " + parts[3] + " Won")
                        : text("IKASHOP_CHAT_" + parts[1]));
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Owner fills the high 32 bits and id the low 32; the mask stops a negative id from spilling,
     * so owner 1 with id -1 gives 0x1_FFFFFFFF.
     */
    private long searchKey(PcIkarusBusinessState.Item item) {
        return ((long) item.owner << 32) | (item.id & 0xFFFF_FFFFL);
    }

    /**
     * A new epoch or search revision replaces the list; otherwise entries are updated in place so
     * rows keep their positions.
     */
    private void observeSearch(PcIkarusBusinessState latest) {
        if (state == null || !latest.game || state.epoch != latest.epoch
                || state.searchRevision != latest.searchRevision) {
            searchDisplay.clear();
            searchDisplay.addAll(latest.search);
            unavailableSearch.clear();
            return;
        }
        // Removing each matched key leaves only entries that were not displayed before.
        Map<Long, PcIkarusBusinessState.Search> next = new HashMap<>();
        for (PcIkarusBusinessState.Search item : latest.search)
            next.put(searchKey(item.item), item);
        for (int i = 0; i < searchDisplay.size(); i++) {
            long key = searchKey(searchDisplay.get(i).item);
            PcIkarusBusinessState.Search item = next.remove(key);
            if (item == null)
                unavailableSearch.add(key);
            else {
                searchDisplay.set(i, item);
                unavailableSearch.remove(key);
            }
        }
        // Entries that were not displayed before are appended after the known ones.
        searchDisplay.addAll(next.values());
    }

    /**
     * Returns whether the action went out; a refused nativeAction posts a slow-down notice.
     */
    private boolean send(int kind, byte[] body, byte[] expected, int index) {
        if (state == null || !state.game || body == null)
            return false;
        // Kinds 6 and 8 add an item price to the shop. Kind 6 reads yang as a long at byte 3 and
        // won at byte 11; kind 8 reads the item id at byte 0, yang at 4 and won at 12.
        if (kind == 6 || kind == 8) {
            ByteBuffer chosen = PcIkarusBusinessState.buffer(body);
            int base = kind == 6 ? 3 : 4;
            // For kind 8, the item with that id is left out of the total so its old price is not
            // counted twice.
            int stayingItem = kind == 8 ? chosen.getInt(0) : 0;
            long yang = state.yang + chosen.getLong(base);
            long won = (long) state.won + chosen.getInt(base + 8);
            for (PcIkarusBusinessState.Item item : state.items)
                if (item.id != stayingItem) {
                    yang += item.yang;
                    won += item.won;
                }
            // The total includes the held yang and won. E.g. 1.5e9 held, 4e8 in items and 1e8 new
            // makes 2e9, which is rejected.
            if (yang >= 2000000000L || won > 3000L) {
                notice(text("IKASHOP_CHAT_SHOP_VALUE_LIMIT"));
                return false;
            }
        }
        boolean sent = nativeAction(state.epoch, kind, body, expected, index);
        if (!sent)
            notice(text("IKASHOP_SERVER_POPUP_MESSAGE_PLEASE_SLOW_DOWN"));
        return sent;
    }

    /**
     * Fills every registered currency label from state; key 0 is yang, 8 won, 12 refund yang, and
     * any other key refund won.
     */
    private void refreshCurrency() {
        if (state == null)
            return;
        for (Map.Entry<Integer, TextView> entry : currencyLabels.entrySet()) {
            int field = entry.getKey();
            TextView value = entry.getValue();
            long amount = field == 0 ? state.yang
                    : field == 8 ? state.won
                            : field == 12 ? state.refundYang : state.refundWon;
            value.setText(money(amount));
        }
    }

    /**
     * Stamps the job with the current epoch; state must not be null here.
     */
    private void enqueue(int kind, byte[] body, byte[] expected) {
        jobs.addLast(new Job(state.epoch, kind, body, expected));
    }

    /**
     * Recreates the panel for the current mode; if refreshGate refuses, nothing is changed.
     */
    private void rebuild() {
        if (!refreshGate.request())
            return;
        // Board builders register new currency labels, so the old, soon-detached ones are dropped
        // first.
        currencyLabels.clear();
        // Focus tag and caret are captured before the panel is removed so that the matching editor
        // can be refocused afterwards.
        View refocused = panel == null ? null : panel.findFocus();
        Object refocusedTag = refocused == null ? null : refocused.getTag();
        int caret = refocused instanceof EditText ? ((EditText) refocused).getSelectionStart() : -1;
        dismissCombo();
        FrameLayout old = popup;
        // Saves the scroll offset of the result list so the rebuilt list can restore it.
        if (resultScroll != null)
            resultScrollY = resultScroll.getScrollY();
        resultScroll = null;
        selectionViews.clear();
        if (panel != null)
            removeView(panel);
        panel = new FrameLayout(getContext());
        panel.setClickable(true);
        panel.setBackground(board.create(getResources(), logicalWidth(), logicalHeight()));
        addView(panel, 0, at(logicalWidth(), logicalHeight(), 0, 0));
        skin.title(panel, logicalWidth());
        // Resizes this view's own layout params to the logical size, so the host frame follows the
        // board.
        ViewGroup.LayoutParams parent = getLayoutParams();
        if (parent != null) {
            parent.width = logicalWidth();
            parent.height = logicalHeight();
            setLayoutParams(parent);
        }
        String titleKey = mode == 1 ? "IKASHOP_DELIVERY_BOARD_TITLE"
                : mode == 2 ? "IKASHOP_OFFER_LIST_BOARD_TITLE"
                : mode == 3 ? "IKASHOP_SEARCH_SHOP_BOARD_TITLE"
                        : mode == 4 ? "IKASHOP_PRO_NOTIFICATION_BOARD_TITLE"
                                : mode == 7 ? "IKASHOP_HISTORY_FILTER_LIST_BOARD_TITLE"
                                        : mode == 5 ? "IKASHOP_ULTIMATE_SHOP_SKIN_BOARD_TITLE"
                                                : "IKASHOP_BUSINESS_BOARD_TITLE";
        // The glass board ignores the table above and titles itself by glassMode, 1 being the
        // looking variant.
        if (mode == 8)
            titleKey = state.glassMode == 1 ? "PRIVATE_SHOP_SEARCH_LOOKING_TITLE"
                    : "PRIVATE_SHOP_SEARCH_TRADING_TITLE";
        TextView title = label(panel, mode == 6 && state != null ? state.guestName : text(titleKey), 6, 5,
                logicalWidth() - 38, 26, Gravity.CENTER);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setTextColor(0xFFECD391);
        // Dragging the title moves the whole window.
        title.setOnTouchListener(new OnTouchListener() {
            // Last raw touch position; each move passes only the delta since the previous event to
            // host.move.
            float x, y;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    x = event.getRawX();
                    y = event.getRawY();
                } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    host.move(event.getRawX() - x, event.getRawY() - y);
                    x = event.getRawX();
                    y = event.getRawY();
                }
                return true;
            }
        });
        Button close = new Button(getContext());
        closeButton.apply(getResources(), close);
        close.setPadding(0, 0, 0, 0);
        close.setContentDescription(text("UI_CLOSE"));
        panel.addView(close, at(closeButton.width(), closeButton.height(), PcTitleBar.closeX(logicalWidth()), 10));
        close.setOnClickListener(view -> back());
        if (mode == 0) {
            TextView help = label(panel, "?", 319, 8, 18, 18, Gravity.CENTER);
            help.setTextColor(0xFFE3D5AE);
            GradientDrawable helpBack = new GradientDrawable();
            helpBack.setShape(GradientDrawable.OVAL);
            helpBack.setColor(0xFF171B19);
            helpBack.setStroke(1, 0xFFA1977E);
            help.setBackground(helpBack);
            help.setContentDescription(text("IKASHOP_SHOP_HELP_TITLE"));
            help.setOnClickListener(view -> shopHelp());
        }
        // Without state only the frame, title and close button are built.
        if (state != null) {
            if (mode == 0 || mode == 6)
                shop();
            else if (mode == 1)
                delivery();
            else if (mode == 2)
                offers();
            else if (mode == 3)
                search();
            else if (mode == 8)
                glassBoard();
            else if (mode == 4)
                notifications();
            else if (mode == 7)
                historyBoard();
            else
                skins();
        }
        // The replacement editor is found by tag, and the caret is clamped to its new text length.
        if (refocusedTag != null) {
            View replacement = panel.findViewWithTag(refocusedTag);
            if (replacement instanceof EditText) {
                replacement.requestFocus();
                EditText editor = (EditText) replacement;
                editor.setSelection(Math.max(0, Math.min(caret, editor.length())));
            }
        }
        // The popup and field editor were added before the new panel and must stay above it.
        if (old != null)
            old.bringToFront();
        if (fieldEditor != null)
            fieldEditor.bringToFront();
        host.changed();
    }

    /**
     * Skips silently when the image is missing; the view takes the bitmap's own size.
     */
    private void img(FrameLayout parent, String name, int x, int y) {
        Bitmap bitmap = image(name);
        if (bitmap == null)
            return;
        ImageView view = new ImageView(getContext());
        view.setImageBitmap(bitmap);
        parent.addView(view, at(bitmap.getWidth(), bitmap.getHeight(), x, y));
    }

    /**
     * The label is used only as accessibility description and tooltip, as the skin button gets an
     * empty caption.
     */
    private void imageButton(String normal, int x, int y, String label, Runnable click) {
        Button view = skin.button(panel, normal, "", x, y, click);
        view.setContentDescription(label);
        view.setTooltipText(label);
    }

    /**
     * Parses colour markup in contents, with white as the default colour.
     */
    private TextView label(FrameLayout parent, String contents, int x, int y, int width, int height, int alignment) {
        TextView view = new TextView(getContext());
        view.setTypeface(font);
        view.setText(PcUiColorText.parse(contents, Color.WHITE));
        view.setTextColor(Color.WHITE);
        view.setIncludeFontPadding(false);
        PcTextSizes.set(view, 0, 11f, 0);
        view.setGravity(alignment);
        parent.addView(view, at(width, height, x, y));
        return view;
    }

    /**
     * Minimum sizes are zeroed so the given width and fixed height of 25 decide the size rather
     * than Button defaults.
     */
    private void button(FrameLayout parent, String text, int x, int y, int width, Runnable click) {
        Button view = new Button(getContext());
        view.setText(PcUiColorText.parse(text, 0xFFECD391));
        view.setTypeface(font);
        view.setAllCaps(false);
        view.setTextColor(0xFFECD391);
        PcTextSizes.set(view, 0, 11f, 0);
        view.setPadding(2, 0, 2, 0);
        view.setMinWidth(0);
        view.setMinimumWidth(0);
        view.setMinHeight(0);
        view.setMinimumHeight(0);
        button.apply(getResources(), view);
        parent.addView(view, at(width, 25, x, y));
        view.setOnClickListener(item -> click.run());
    }

}

/*
 * Hosts the Ikarus business window as a FrameLayout that switches among numbered modes, each with
 * its own logical size. toggle, openSearch and useInventoryItem open it, and back or close leave
 * it. Inventory drags go through hoverInventory, which marks a cell on the owner grid and checks
 * whether the item fits there. dropInventory then sells into that cell or shows a refusal notice.
 * Touch dispatch posts flushRefresh when a gesture ends, so rebuilds wait for the refresh gate.
 * show resets per-mode state before rebuilding, and close sends a close command for every open
 * sub-window before clearing all flags.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

// Business shop window: layout sizes, touch dispatch, inventory drop and use handling,
// and the text and format helpers.
final class PcIkarusBusinessView extends FrameLayout {

    /**
     * Queued request record holding an epoch, a numeric kind, a request body and an expected
     * payload; close discards every queued job.
     */
    private static final class Job {
        final int epoch;
        final int kind;
        final byte[] body;
        final byte[] expected;

        Job(int epoch, int kind, byte[] body, byte[] expected) {
            this.epoch = epoch;
            this.kind = kind;
            this.body = body;
            this.expected = expected;
        }
    }
    /**
     * Default logical height, used by logicalHeight for mode 0 and for any mode without its own
     * size.
     */
    static final int HEIGHT = 404;
    private static final String SEARCH = "lite/search_shop/";
    /**
     * Default logical width, used by logicalWidth for mode 0 and for any mode without its own
     * size.
     */
    static final int WIDTH = 558;
    private static final String[] TYPE_KEYS = {"WEAPON", "ARMOR", "JEWEL", "COSTUME", "PET", "MOUNT", "ALCHEMY", "BOOK",
            "STONE", "MINERALS", "FISH"};
    private final Host host;
    private final Typeface font;
    /**
     * Private preferences store, opened in the constructor before loadHistory is called.
     */
    private final SharedPreferences memories;
    private final PcThinBoard board;
    private final PcButtonSkin button;
    private final PcButtonSkin closeButton;
    private final PcItemIcons icons;
    private final PcIkarusUi skin;
    private final PcSlotSelectionEffect selectionEffect;
    private final PcListScrollArt scrollArt;
    private int selectedMode = -1;
    private final List<View> selectionViews = new ArrayList<>();
    private final PcIkarusSearchFilters filters = new PcIkarusSearchFilters();
    private final List<PcIkarusBusinessState.Search> searchDisplay = new ArrayList<>();
    private final Set<Long> unavailableSearch = new HashSet<>();
    private final Map<String, Bitmap> images = new HashMap<>();
    private boolean sortByPrice;
    private PcIkarusBusinessState state;
    /**
     * Current window mode: 0 is the owner's shop, 8 is the window that openSearch toggles, and 6
     * and 7 are sub-views that remember returnMode. Each value picks a size in logicalWidth and
     * logicalHeight.
     */
    private int mode;
    private int page;
    /**
     * Mode that was showing when show entered mode 6 or 7; back uses it to return to mode 8 or 3
     * instead of the owner view.
     */
    private int returnMode;
    private boolean deliveryOpen;
    private boolean notificationOpen;
    private boolean offersOpen;
    private boolean guestOpen;
    private long searchOpenedAt;
    private boolean suggestingName;
    private List<String> suggestionNames;
    private boolean ownerOpen;
    private boolean skinPending;
    private boolean skinUseItem;
    /**
     * Epoch of the state when the business was requested; -1 when nothing is pending, and close
     * resets it.
     */
    private int pendingEpoch = -1;
    private final PcTouchRefreshGate refreshGate = new PcTouchRefreshGate();
    /**
     * Deferred rebuild posted when a gesture ends. It checks the gate and visibility again when it
     * runs, because another touch or a close may have happened since it was posted.
     */
    private final Runnable flushRefresh = () -> {
        if (refreshGate.ready() && getVisibility() == VISIBLE) {
            rebuild();
        }
    };
    private int skinSelection;
    private PcIkarusBusinessState.Item selectedItem;
    private FrameLayout panel;
    private FrameLayout popup;
    private FrameLayout keyboardPanel;
    private FrameLayout fieldEditor;
    private EditText keyboardField;
    private FrameLayout combo;
    private final Map<Integer, TextView> currencyLabels =
            new HashMap<Integer, TextView>();
    private Grid ownerGrid;
    private int seenSearch;
    private int seenOwner;
    private int seenGlass;
    private int seenGuest;
    private int seenPopup = -1;
    private int seenCommand = -1;
    /**
     * -1 means no move is in progress; show and close both reset it.
     */
    private int moveFrom = -1;
    private int pendingHistory = -1;
    private String notificationOwner = "";
    private int seenNotifications = -1;
    private final List<PcIkarusBusinessState.Notification> notificationHistory =
            new ArrayList<PcIkarusBusinessState.Notification>();
    private String filterName = "";
    private final List<byte[]> history = new ArrayList<byte[]>();
    private final List<String> historyNames = new ArrayList<String>();
    private final List<Long> historyTimes = new ArrayList<Long>();
    private final Map<String, long[]> priceCache =
            new HashMap<String, long[]>();
    private final ArrayDeque<Job> jobs = new ArrayDeque<Job>();
    private int localeRevision;
    /**
     * Feature bits start at a fixed default; setFeatures replaces them and rebuilds only when mode
     * 8 is visible.
     */
    private int features = 147460;
    private PcMarketGlassFilter glassFilter = new PcMarketGlassFilter();
    private int suggestionLocale = -1;
    private boolean averageRequested;
    private TextView averageText;
    private boolean glassActive;
    private int glassPage;
    private PcIkarusBusinessState.Search glassSelected;
    private boolean glassWaiting;
    private long lastGlassSearch;
    private long lastJob;
    private byte[][] lastSnapshot;
    private boolean premium;
    private ScrollView resultScroll;
    private int resultScrollY;
    private byte[] savedFilter;

    /**
     * Loads every asset eagerly and throws IOException if the board, either button skin, the icon
     * registry or a required image is missing, so no partly built window is returned. The view
     * starts hidden and clickable.
     */
    PcIkarusBusinessView(Context context, Typeface font, Host host)
            throws IOException {
        super(context);
        setClipChildren(false);
        setClipToPadding(false);
        this.host = host;
        this.font = font;
        setClickable(true);
        setVisibility(GONE);
        memories = context.getSharedPreferences("pc_ikarus_memories", Context.MODE_PRIVATE);
        loadHistory();
        board = PcThinBoard.load(context.getAssets(), "pc/ui/inventory/",
                "board");
        button = PcButtonSkin.load(context.getAssets(), "pc/ui/shop/",
                "middle_button_01.sub", "middle_button_02.sub",
                "middle_button_03.sub", "pc/ui/taskbar/");
        closeButton = PcButtonSkin.load(context.getAssets(),
                "pc/ui/taskbar/", "close_button_01.sub",
                "close_button_02.sub", "close_button_03.sub");
        icons = new PcItemIcons(context.getAssets());
        skin = new PcIkarusUi(context, font);
        selectionEffect = new PcSlotSelectionEffect(context.getAssets());
        scrollArt = new PcListScrollArt(context.getAssets());
        if (board == null) {
            throw new IOException("PC Ikarus inventory board assets missing");
        }
        if (button == null) {
            throw new IOException(
                    "PC Ikarus shop button/shared taskbar Public.dds missing");
        }
        if (closeButton == null) {
            throw new IOException(
                    "PC Ikarus taskbar close button assets missing");
        }
        if (!icons.ready()) {
            throw new IOException("PC Ikarus item icon registry missing");
        }
        // Each probe goes through image(), so these bitmaps are also cached for later drawing.
        for (String path : new String[] {"lite/business/slot_box.png",
                "lite/common/slot/default.png",
                "ultimate/lock_slot.png", "lite/safebox/slot_box.png"}) {
            if (image(path) == null) {
                throw new IOException("PC Ikarus image missing: " + path);
            }
        }
    }

    /**
     * True only when the owner's shop is shown in mode 0 with the grid attached and no popup over
     * it; drag cues and drops are accepted only then.
     */
    private boolean ownerGridVisible() {
        return state != null && state.game && ownerOpen && mode == 0
                && getVisibility() == VISIBLE && ownerGrid != null
                && ownerGrid.getParent() != null && popup == null;
    }

    /**
     * Tests raw screen coordinates against the view's on-screen rectangle, with width and height
     * scaled by screenScale. For example, with origin x 100, width 558 and horizontal scale 2,
     * rawX is accepted from 100 up to but not including 1216.
     */
    private boolean screenHit(float rawX, float rawY) {
        int[] origin = new int[2];
        getLocationOnScreen(origin);
        return getVisibility() == VISIBLE && rawX >= origin[0]
                && rawY >= origin[1]
                && rawX < origin[0] + getWidth() * screenScale(true)
                && rawY < origin[1] + getHeight() * screenScale(false);
    }

    /**
     * Same as ownerGridVisible without the grid and popup checks, so it holds whenever the owner's
     * shop is visible in mode 0.
     */
    boolean marksUnsellable() {
        return state != null && state.game && ownerOpen && mode == 0
                && getVisibility() == VISIBLE;
    }

    /**
     * An item qualifies when words[1] is 1 or 5, words[7] is zero and words[6] has none of the
     * bits in 0x12000; a null detail never qualifies.
     */
    private boolean sellable(PcItemDetail detail) {
        return detail != null
                && (detail.words[1] == 1 || detail.words[1] == 5)
                && detail.words[7] == 0
                && (detail.words[6] & 0x12000) == 0;
    }

    /**
     * Computes the drop cue for a dragged item. It takes the hovered cell (-1 when the grid isn't
     * usable), the item height from host.height on words[3], and validity. Validity also needs a
     * positive shop duration, a sellable item and free space for that height at the cell. A null
     * detail still moves the cue, uses height 1 and is never valid.
     */
    void hoverInventory(PcItemDetail detail, float rawX, float rawY) {
        if (ownerGrid == null) {
            return;
        }
        ownerGrid.cueCell = ownerGridVisible()
                ? ownerGrid.cellAtScreen(rawX, rawY) : -1;
        ownerGrid.cueHeight = detail == null ? 1 : host.height(detail.words[3]);
        ownerGrid.cueValid = ownerGridVisible() && state.duration > 0
                && sellable(detail)
                && space(detail.words[3], ownerGrid.cueCell, 0);
        ownerGrid.invalidate();
    }

    void clearDragHover() {
        if (ownerGrid != null) {
            ownerGrid.cueCell = -1;
            ownerGrid.invalidate();
        }
    }

    /**
     * Returns true whenever the point lands on this view, even if nothing is sold, so the drop
     * counts as consumed; it returns false only for points outside.
     */
    boolean dropInventory(PcItemDetail detail, float rawX, float rawY) {
        if (!screenHit(rawX, rawY)) {
            return false;
        }
        // Recomputes the cue at the drop point itself, so the slot and its validity match where
        // the item was released.
        hoverInventory(detail, rawX, rawY);
        if (ownerGridVisible() && ownerGrid.cueCell >= 0 && ownerGrid.cueValid) {
            // The slot is copied first because clearDragHover resets cueCell to -1.
            int slot = ownerGrid.cueCell;
            clearDragHover();
            sellInventoryItem(detail.words[1], detail.words[2], detail.words[3], detail, slot);
        } else {
            clearDragHover();
            if (ownerGridVisible()) {
                notice(text("IKASHOP_BUSINESS_CANNOT_SELL_ITEM"));
            }
        }
        return true;
    }

    int logicalWidth() {
        return mode == 8 ? 690 : mode == 1 ? 324 : mode == 2 ? 395
                : mode == 4 || mode == 7 ? 494 : mode == 3 ? 604
                : mode == 5 ? 500 : mode == 6 ? 508 : WIDTH;
    }

    /**
     * Heights pair with logicalWidth: modes 4 and 7 share width 494 but differ in height (330 and
     * 339), and mode 3 gives 604 by 519.
     */
    int logicalHeight() {
        return mode == 8 ? 370 : mode == 1 ? 438 : mode == 2 ? 399
                : mode == 4 ? 330 : mode == 7 ? 339 : mode == 3 ? 519
                : mode == 5 ? 260 : mode == 6 ? 377 : HEIGHT;
    }

    /**
     * The combo rectangle is compared in view-local coordinates taken from its layout margins and
     * size.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            refreshGate.begin();
            host.raise();
            if (combo != null) {
                // A touch outside the open combo list closes it.
                LayoutParams layout = (LayoutParams) combo.getLayoutParams();
                if (event.getX() < layout.leftMargin
                        || event.getY() < layout.topMargin
                        || event.getX() >= layout.leftMargin + layout.width
                        || event.getY() >= layout.topMargin + layout.height) {
                    dismissCombo();
                }
            }
        }
        try {
            return super.dispatchTouchEvent(event);
        } finally {
            // Runs in finally, so the gate span ends on UP or CANCEL even if a child throws. Any
            // earlier flushRefresh is removed before posting, so at most one rebuild is queued.
            if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL) {
                refreshGate.end();
                if (refreshGate.ready()) {
                    removeCallbacks(flushRefresh);
                    post(flushRefresh);
                }
            }
        }
    }

    /**
     * Resets the gate because a gesture interrupted by detaching never reaches the UP or CANCEL
     * branch that would end it.
     */
    @Override
    protected void onDetachedFromWindow() {
        dismissFieldEditor();
        removeCallbacks(flushRefresh);
        refreshGate.reset();
        super.onDetachedFromWindow();
    }

    /**
     * Caches each asset by name, including a null result, so a missing file is looked up only
     * once; callers must handle null.
     */
    private Bitmap image(String name) {
        if (!images.containsKey(name)) {
            images.put(name, PcUiTextures.load(getContext().getAssets(), "pc/ikashop/" + name));
        }
        Bitmap value = images.get(name);
        return value;
    }

    /**
     * Trims the catalog text and returns an empty string when no locale catalog is loaded; for
     * example, UI_INFO and BONUS_BOARD_TITLE both read DETAILS_TITLE.
     */
    private String text(String key) {
        String resource;
        // Some keys are served by another entry of the locale catalog.
        switch (key) {
            case "ITEM_NAME":
                resource = "UI_ITEM";
                break;
            case "UI_REFRESH":
                resource = "GUILD_BOARD_REFRESH";
                break;
            case "UI_INFO":
            case "BONUS_BOARD_TITLE":
                resource = "DETAILS_TITLE";
                break;
            case "IKASHOP_PRO_SHOP_GUEST_BUY_ALL_ITEMS_BUTTON_TEXT":
                resource = "IKASHOP_PRO_SHOP_GUEST_BUY_ALL_ITEM_TOOLTIP";
                break;
            default:
                resource = key;
                break;
        }
        PcLocaleCatalog catalog = PcGameLocale.current();
        if (catalog == null) {
            return "";
        }
        return catalog.text(resource).trim();
    }

    /**
     * Fills one placeholder per value, left to right, preferring a {} marker and falling back to
     * the first %s or %d only when no {} remains. For example, "{} of %d" with 3 and 5 becomes "3
     * of %d", then "3 of 5". Values left over without a placeholder are ignored.
     */
    private String format(String key, Object... values) {
        String message = text(key);
        for (Object value : values) {
            int brace = message.indexOf("{}");
            if (brace >= 0) {
                message = message.substring(0, brace) + value
                        + message.substring(brace + 2);
            } else {
                // quoteReplacement keeps any $ or backslash in the value literal instead of
                // treating it as a group reference.
                message = message.replaceFirst("%[sd]",
                        Matcher.quoteReplacement(String.valueOf(value)));
            }
        }
        return message;
    }

    private void notice(String text) {
        PcGameNotice.show(getContext(), text);
    }

    /**
     * Closes the owner window if it is open. Otherwise it asks the native side to open the
     * business, records pendingEpoch and shows mode 0 at once only if the state is already ready.
     * Returns false without game state or when the native request fails.
     */
    boolean toggle() {
        update();
        if (ownerOpen) {
            close();
            return true;
        }
        if (state == null || !state.game
                || !nativeBusiness(state.epoch, true)) {
            return false;
        }
        ownerOpen = true;
        pendingEpoch = state.epoch;
        page = 0;
        mode = 0;
        if (state.ready) {
            show(0);
        }
        return true;
    }

    void setFeatures(int value) {
        if (features != value) {
            features = value;
            if (mode == 8 && getVisibility() == VISIBLE) {
                rebuild();
            }
        }
    }

    /**
     * Acts as a toggle for mode 8; otherwise it uses the first inventory entry that qualifies and
     * shows a notice when none does.
     */
    boolean openSearch() {
        update();
        if (state == null || !state.game) {
            return false;
        }
        if (mode == 8 && getVisibility() == VISIBLE) {
            back();
            return true;
        }
        int[] inventory = host.inventory();
        if (inventory != null && inventory.length >= 3) {
            int count = inventory[2];
            for (int slot = 0; slot < count; slot++) {
                // Inventory is a flat int array with the slot count at index 2 and ten ints per
                // slot from base slot*10, read at offsets 3 to 6; for example, slot 1 reads
                // indices 13 to 16.
                int base = slot * 10;
                // Requires index base+12 to exist, so a truncated array ends the scan instead of
                // throwing.
                if (base + 12 >= inventory.length) {
                    break;
                }
                // An entry qualifies when [base+3] is 1, [base+6] is positive and glass accepts
                // [base+5]; [base+4] and [base+5] go to host.use.
                if (inventory[base + 3] == 1 && inventory[base + 6] > 0
                        && PcMarketGlassFilter.glass(inventory[base + 5])) {
                    return host.use(inventory[base + 4], inventory[base + 5]);
                }
            }
        }
        notice(text("PRIVATESHOPSEARCH_NEED_ITEM_FIND"));
        return false;
    }

    /**
     * Returns true when the use is handled here and false to leave it to the caller. Two item
     * numbers open mode 5 at once if the shop is ready and owned; otherwise they request the
     * business and keep skinPending set.
     */
    boolean useInventoryItem(int slot, int item) {
        update();
        if (state == null || !state.game) {
            return false;
        }
        if (item == 52000 || item == 89021) {
            skinUseItem = true;
            skinPending = true;
            if (state.ready && state.owner != 0) {
                skinPending = false;
                show(5);
            } else if (nativeBusiness(state.epoch, true)) {
                ownerOpen = true;
                pendingEpoch = state.epoch;
            }
            return true;
        }
        if (PcMarketGlassFilter.glass(item)) {
            return false;
        }
        // With the owner's shop visible in mode 0, using an item sells it from window 1 with -1 in
        // place of a grid cell. Unlike sellable, words[1] is not checked here.
        if (ownerOpen && getVisibility() == VISIBLE && mode == 0) {
            PcItemDetail detail = host.inventoryItem(1, slot, item);
            if (detail == null) {
                // A missing detail still counts as handled, so the caller does not use the item.
                return true;
            }
            if (detail.words[7] != 0 || (detail.words[6] & 0x12000) != 0) {
                notice(text("IKASHOP_BUSINESS_CANNOT_SELL_ITEM"));
                return true;
            }
            sellInventoryItem(1, slot, item, detail, -1);
            return true;
        }
        // Two more item numbers open or return to the owner view and show the unlock question;
        // every other item returns false.
        if (item != 51997 && item != 51998) {
            return false;
        }
        if (!ownerOpen) {
            toggle();
        } else {
            show(0);
        }
        notice(text("IKASHOP_UNLOCK_SHOP_CELL_QUESTION"));
        return true;
    }

    void findShop(int vid, int x, int y, int owner) {
        if (state == null || !state.game) {
            return;
        }
        int result = nativeFindShop(state.epoch, vid, x, y, owner);
        // Result 2 shows the marked notice; any other result is reported as a different map.
        notice(text(result == 2 ? "IKASHOP_SEARCH_SHOP_FIND_SHOP_MARKED"
                : "IKASHOP_SEARCH_SHOP_FIND_SHOP_DIFFERENT_MAP"));
    }

    void whisper(String player) {
        if (state == null || !state.game || player.isEmpty()) {
            return;
        }
        final int epoch = state.epoch;
        // The callback checks the epoch captured here, so a message confirmed after the state
        // changed is refused.
        input(text("CHAT_WHISPER") + " / " + player, "", 254, value -> {
            byte[] name = PcIkarusCommands.text(player, 25);
            byte[] message = PcIkarusCommands.text(value, 255);
            if (name == null || message == null || value.isEmpty()
                    || state == null || state.epoch != epoch) {
                return false;
            }
            // Counts bytes up to the first zero, so the packet carries only the message text
            // before it.
            int length = 0;
            while (length < message.length && message[length] != 0) {
                length++;
            }
            // 25-byte name, then the message bytes and a trailing zero.
            byte[] packet = new byte[length + 26];
            // For example, a 5-byte message gives a 31-byte packet: name at 0 to 24, message at 25
            // to 29, zero at 30.
            System.arraycopy(name, 0, packet, 0, 25);
            System.arraycopy(message, 0, packet, 25, length);
            boolean sent = nativeWhisper(epoch, packet);
            if (sent) {
                host.sentWhisper(player, value);
            }
            return sent;
        });
    }

    void close() {
        PcIkarusBusinessState current = state;
        if (current != null) {
            nativeView(current.epoch, -1);
        }
        // Reads state again after nativeView, so the commands below use whatever state is current
        // after that call.
        current = state;
        if (current != null && current.game) {
            if (ownerOpen) {
                nativeBusiness(current.epoch, false);
            }
            if (guestOpen) {
                send(29, new byte[0], null, 0);
            }
            if (glassActive) {
                send(39, new byte[] {(byte) 0xdd}, null, 0);
            }
            if (offersOpen) {
                send(28, new byte[0], null, 0);
            }
            if (notificationOpen) {
                send(33, new byte[0], null, 0);
            }
            if (deliveryOpen && !ownerOpen) {
                send(18, new byte[0], null, 0);
            }
        }
        // Local flags and overlays are reset even when no state exists, so close also works before
        // any state has arrived.
        currencyLabels.clear();
        glassActive = false;
        glassSelected = null;
        skinPending = false;
        deliveryOpen = false;
        notificationOpen = false;
        offersOpen = false;
        guestOpen = false;
        ownerOpen = false;
        moveFrom = -1;
        pendingEpoch = -1;
        jobs.clear();
        dismissPopup();
        dismissCombo();
        clearSelection();
        setVisibility(GONE);
        removeCallbacks(flushRefresh);
        refreshGate.reset();
        host.dismissInspect();
        host.changed();
    }

    /**
     * Unwinds one layer per call: the combo list, then the field editor, then the popup, and only
     * then the mode itself.
     */
    void back() {
        if (combo != null) {
            dismissCombo();
            return;
        }
        if (fieldEditor != null) {
            dismissFieldEditor();
            return;
        }
        if (popup != null) {
            dismissPopup();
            return;
        }
        if (mode == 0) {
            close();
            return;
        }
        // Leaving mode 8 always sends the glass close command, then returns to the owner view if
        // it is open or closes the window.
        if (mode == 8) {
            send(39, new byte[] {(byte) 0xdd}, null, 0);
            glassActive = false;
            glassSelected = null;
            if (ownerOpen) {
                show(0);
            } else {
                close();
            }
            return;
        }
        // Modes 6, 2 and 4 each send their own close command before navigating.
        if (mode == 6) {
            send(29, new byte[0], null, 0);
            guestOpen = false;
        }
        if (mode == 2) {
            send(28, new byte[0], null, 0);
            offersOpen = false;
        }
        if (mode == 4) {
            send(33, new byte[0], null, 0);
            notificationOpen = false;
        }
        // Mode 6 returns to 8 only while glass is still active, and modes 6 and 7 return to 3 when
        // opened from there. Everything else goes to the owner view or closes.
        if (mode == 6 && returnMode == 8 && glassActive) {
            show(8);
            return;
        }
        if ((mode == 6 || mode == 7) && returnMode == 3) {
            show(3);
            return;
        }
        if (ownerOpen) {
            show(0);
        } else {
            close();
        }
    }

    /**
     * Every switch reports the new mode to the native side, drops overlays and the selection, and
     * resets page, scroll and move state, so no mode inherits the previous one's position.
     */
    private void show(int next) {
        if (state != null) {
            nativeView(state.epoch, next);
        }
        dismissCombo();
        dismissPopup();
        clearSelection();
        host.dismissInspect();
        // returnMode is recorded only when entering 6 or 7, so moving directly between them
        // records the one being left.
        if (next == 6 || next == 7) {
            returnMode = mode;
        }
        mode = next;
        page = 0;
        resultScrollY = 0;
        resultScroll = null;
        moveFrom = -1;
        if (next == 5 && state != null) {
            // The decoration index is clamped to 0 through 7; for example, 9 becomes 7 and -2
            // becomes 0.
            skinSelection = Math.max(0, Math.min(7, state.decoration));
        }
        setVisibility(VISIBLE);
        host.raise();
        rebuild();
    }
}

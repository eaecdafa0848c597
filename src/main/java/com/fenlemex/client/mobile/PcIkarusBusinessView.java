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
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.text.Collator;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Business shop window: layout sizes, touch dispatch, inventory drop and use handling,
// and the text and format helpers.
/**
 * All children are placed with at() in logical units, and raw touch deltas are converted back
 * through screenScale.
 */
final class PcIkarusBusinessView extends FrameLayout {

    /**
     * Deferred action tagged with the epoch it was queued in; update() drops it if the epoch has
     * changed or the window is hidden when its turn comes.
     */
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
    /**
     * Search item types in filter order: filter type 1 maps to index 0, and filter type 0 means no
     * type, so subtypes reads TYPE_KEYS[type - 1].
     */
    /**
     * Passed as suffixes to options with the item-type prefix; the position picked in that
     * selector is what gets stored in filters.type, so reordering changes the meaning of stored
     * values.
     */
    /**
     * Indexed by a decoded filter type minus one in historyInfo, so types 1 to 11 get a label and
     * 0 or anything larger gets none.
     */
    private static final String[] TYPE_KEYS = {"WEAPON", "ARMOR", "JEWEL", "COSTUME", "PET", "MOUNT", "ALCHEMY", "BOOK",
            "STONE", "MINERALS", "FISH"};
    /**
     * Source of item names, attribute names and whispers to sellers for the boards below.
     */
    private final Host host;
    /**
     * Applied to the details text that historyInfo builds by hand, since that text does not go
     * through label().
     */
    private final Typeface font;
    /**
     * Private preferences store, opened in the constructor before loadHistory is called.
     */
    private final SharedPreferences memories;
    private final PcThinBoard board;
    /**
     * The skin, effect, scroll art, icon and button objects are owned here and freed in release().
     */
    private final PcButtonSkin button;
    private final PcButtonSkin closeButton;
    private final PcItemIcons icons;
    /**
     * Draws images and buttons into a given layout at logical coordinates; most visuals here go
     * through it.
     */
    private final PcIkarusUi skin;
    private final PcSlotSelectionEffect selectionEffect;
    private final PcListScrollArt scrollArt;
    /**
     * -1 means nothing is selected; otherwise it holds the mode that was shown when the item was
     * selected, so the selection only highlights in that same list.
     */
    private int selectedMode = -1;
    /**
     * Views that draw the selection highlight; every change of selectedItem or selectedMode
     * invalidates them so they redraw.
     */
    /**
     * virtualRows drops entries whose parent is a row it detaches, so this list never keeps views
     * of rows scrolled away.
     */
    /**
     * Every slot icon view that slotIcon creates is appended here.
     */
    private final List<View> selectionViews = new ArrayList<>();
    /**
     * Shared decoder for a replayed history entry; historyInfo uses its own instance so it never
     * disturbs this one.
     */
    private final PcIkarusSearchFilters filters = new PcIkarusSearchFilters();
    /**
     * Search results in stable display order; entries that vanish stay listed, and their searchKey
     * is recorded in unavailableSearch.
     */
    private final List<PcIkarusBusinessState.Search> searchDisplay = new ArrayList<>();
    /**
     * Results whose searchKey is in this set are drawn dimmed, open inspect instead of the sale
     * menu, and get no offer or buy buttons.
     */
    private final Set<Long> unavailableSearch = new HashSet<>();
    private final Map<String, Bitmap> images = new HashMap<>();
    private boolean sortByPrice;
    /**
     * Latest shop snapshot; every builder reads it, and deferred callbacks read it again instead
     * of trusting the values they captured.
     */
    /**
     * Its glassMode decides which action buttons and which help text the glass board shows.
     */
    /**
     * Supplies epoch and game, which deferred actions check before running.
     */
    private PcIkarusBusinessState state;
    /**
     * Board being shown, as dispatched by rebuild(): 0 and 6 shop, 1 delivery, 2 offers, 3 search,
     * 4 notifications, 7 history, 8 glass board; any other value falls through to skins().
     */
    /**
     * In mode 0 grid items can be dragged and empty cells tapped, and mode 6 shows guest items;
     * page is the delivery page that a swipe moves between 0 and 2.
     */
    /**
     * Current window mode: 0 is the owner's shop, 8 is the window that openSearch toggles, and 6
     * and 7 are sub-views that remember returnMode. Each value picks a size in logicalWidth and
     * logicalHeight.
     */
    private int mode;
    /**
     * Zero-based page of the paged grid; pages clamps it to the last page before drawing.
     */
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
    /**
     * Set while a chosen suggestion is written into the name field, so the field's change callback
     * cannot reopen the list.
     */
    private boolean suggestingName;
    private List<String> suggestionNames;
    private boolean ownerOpen;
    private boolean skinPending;
    /**
     * Handed unchanged to decoration() when the skin choice is accepted.
     */
    private boolean skinUseItem;
    /**
     * Starting at -1 means the first revision received, even 0, counts as new; pendingEpoch -1
     * means no shop opening is waiting.
     */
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
    /**
     * 0 is the default skin and 1 to 7 the numbered ones; it picks both the preview image and the
     * highlighted row.
     */
    private int skinSelection;
    private PcIkarusBusinessState.Item selectedItem;
    /**
     * Searched by tag when a field editor commits, so text lands in the current field even if the
     * panel was rebuilt while editing.
     */
    private FrameLayout panel;
    private FrameLayout popup;
    /**
     * Popup whose field last gained focus; null means no keyboard is tracked.
     */
    private FrameLayout keyboardPanel;
    /**
     * Second-layer editor popup, separate from popup, so the popup under it stays open while a
     * field is edited.
     */
    private FrameLayout fieldEditor;
    /**
     * Field that gets its focus cleared when the tracked keyboard is closed.
     */
    private EditText keyboardField;
    private FrameLayout combo;
    private final Map<Integer, TextView> currencyLabels =
            new HashMap<Integer, TextView>();
    private Grid ownerGrid;
    /**
     * Last revision counters already acted on; each is compared with the matching state revision
     * so that every change is handled once.
     */
    private int seenSearch;
    private int seenOwner;
    private int seenGlass;
    private int seenGuest;
    private int seenPopup = -1;
    private int seenCommand = -1;
    /**
     * Cell of the item waiting to be moved, set by the move action in saleMenu; -1 means no move
     * is pending and an empty-cell click opens the inventory picker instead.
     */
    /**
     * -1 means no move is in progress; show and close both reset it.
     */
    private int moveFrom = -1;
    /**
     * Index into historyNames whose label waits for the next search result count; -1 when none.
     */
    /**
     * Set to the index of the newest history entry after a successful send; -1 until then.
     */
    /**
     * Stays -1 until a history entry is replayed; it then holds that entry's index.
     */
    private int pendingHistory = -1;
    /**
     * A seenNotifications value of -1 means no revision has been merged yet for notificationOwner,
     * so the next update always merges and saves.
     */
    private String notificationOwner = "";
    private int seenNotifications = -1;
    /**
     * Rows for the notification board; notifications() copies it before drawing.
     */
    private final List<PcIkarusBusinessState.Notification> notificationHistory =
            new ArrayList<PcIkarusBusinessState.Notification>();
    private String filterName = "";
    /**
     * history, historyNames and historyTimes are parallel: entry i of each describes the same
     * search, so they must always be added to and trimmed together.
     */
    /**
     * history, historyNames and historyTimes are parallel: one index is one saved search, and
     * historyBoard reads all three for every index below history.size(), so they must stay the
     * same length.
     */
    /**
     * These three lists run in parallel, so index i of each describes the same saved filter; keep
     * them the same length.
     */
    private final List<byte[]> history = new ArrayList<byte[]>();
    private final List<String> historyNames = new ArrayList<String>();
    private final List<Long> historyTimes = new ArrayList<Long>();
    private final Map<String, long[]> priceCache =
            new HashMap<String, long[]>();
    private final ArrayDeque<Job> jobs = new ArrayDeque<Job>();
    private int localeRevision;
    /**
     * Bitmask tested through feature(bit); it decides which optional categories and subtypes the
     * selectors offer.
     */
    /**
     * Feature bits start at a fixed default; setFeatures replaces them and rebuilds only when mode
     * 8 is visible.
     */
    private int features = PcServerFeatures.DEFAULTS;
    private PcMarketGlassFilter glassFilter = new PcMarketGlassFilter();
    /**
     * Revision the cached suggestion names were loaded for; a different PcGameLocale.revision
     * forces a reload.
     */
    private int suggestionLocale = -1;
    private boolean averageRequested;
    /**
     * Kept so the average price line can be updated after the dialog is built.
     */
    private TextView averageText;
    private boolean glassActive;
    /**
     * Zero-based result page; glassBoard clamps it to the last page that exists before drawing.
     */
    private int glassPage;
    /**
     * Cleared whenever a search is sent, the page changes, or an action finds the entry no longer
     * listed.
     */
    /**
     * Matched by item id and owner rather than by reference, so a freshly fetched result list
     * still highlights the same item.
     */
    private PcIkarusBusinessState.Search glassSelected;
    /**
     * Set once a search request is sent; while it is true, glassResults returns an empty list.
     */
    private boolean glassWaiting;
    /**
     * Uptime in milliseconds of the last sent search; setting it to zero lifts the throttle in
     * glassSearch.
     */
    private long lastGlassSearch;
    private long lastJob;
    /**
     * Previous raw snapshot, kept only so changedForWindow can diff sections against it.
     */
    private byte[][] lastSnapshot;
    private boolean premium;
    private ScrollView resultScroll;
    /**
     * Read by scrollContent to restore the result position when the list is built; zeroed by a new
     * search.
     */
    private int resultScrollY;
    /**
     * Holds its own clone of the replayed entry, so what was sent stays separate from the bytes
     * kept in `history`.
     */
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
        return images.get(name);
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

    void findShop(int entity, int map, int x, int y) {
        if (state == null || !state.game) {
            return;
        }
        int result = nativeFindShop(state.epoch, entity, map, x, y);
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

    /*
     * Runs an in-game business window as an Android FrameLayout that is driven by byte-array snapshots
     * pulled from native code. update() is meant to be called over and over. It fetches a snapshot,
     * parses it into a PcIkarusBusinessState, and compares its revision counters with the seen* fields
     * to choose which board (mode) to show, which notices to post and whether to rebuild. rebuild()
     * throws away and recreates the whole panel for the current mode, keeping focus, caret and scroll
     * position. Outgoing actions go through send(), which applies shop value limits before
     * nativeAction; queued jobs are released from update() at most once every 200 ms.
     */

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
                    && (state.flags & 0x40) != 0 && state.ownerRevision != seenOwner) {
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

    /*
     * Builds and drives the business screen: the shop layout for the owner's shop (mode 0) or a guest
     * view (mode 6), item selection with per-item action menus, and an inventory picker for placing
     * items. Clicks go through confirm, price or input dialogs before send or enqueue issues numbered
     * commands with item or owner bytes. Selection state is shared between select, clearSelection and
     * the host's dismissal callback, and the views in selectionViews are invalidated whenever it
     * changes. Each action is bound to the state epoch at selection time, so a refreshed state makes
     * the older menu entries do nothing.
     */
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
            actions.add(() -> price(item.yang, item.won, true, item.average, (yang, won, duration) -> send(11,
                    PcIkarusCommands.offer(item, yang, won, duration), item.bytes, 0)));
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
            actions.add(() -> price(item.yang, item.won, false, item.average, (yang, won, duration) -> send(8,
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
            actions.add(() -> price(item.yang, item.won, false, item.average, (yang, won, duration) -> {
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

    /*
     * Builds the shop-management screens of the item shop: the unlock-key picker, selling from the
     * inventory, the delivery box, the offer list, and the search-filter widgets (combo lists and text
     * fields). Everything reads the current PcIkarusBusinessState snapshot in state and draws into
     * panel. Actions go to the host as numbered commands through send or enqueue. Callbacks that run
     * later compare epoch and unlocked with the values they captured, and re-read inventory items
     * before sending, so a popup left open over an older state does nothing. Paging goes through page
     * and rebuild, and only one combo list is open at a time.
     */

    private interface Pick {
        void select(int index);
    }

    /**
     * Callback that receives the new text each time a field is edited.
     */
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
            label(layout, text(keys.isEmpty() ? "IKASHOP_UNLOCK_KEY_EMPTY" : "IKASHOP_UNLOCK_KEY_HINT"), 18, 40, 314, 64, Gravity.CENTER);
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
                    button.setTextColor(0xFFECD391);
                    PcTextSizes.set(button, 0, 11.0F, 0);
                    button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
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
            price(cachedYang, cachedWon, false, 0L, (yang, won, duration) -> {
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
            label(row, host.itemName(offer.item.vnum), 60, 7, 268, 18, Gravity.START | Gravity.CENTER_VERTICAL);
            // Shows the other party: the buyer for incoming offers, the owner for outgoing ones.
            // The whisper button below uses the same choice.
            label(row, offer.incoming ? offer.buyer : offer.ownerName, 78, 31, 146, 18, Gravity.START | Gravity.CENTER_VERTICAL);
            skin.button(row, "ultimate/seller_message", "", 205, 34,
                    () -> host.whisper(offer.incoming ? offer.buyer : offer.ownerName));
            label(row, date(offer.time), 226, 31, 105, 18, Gravity.START | Gravity.CENTER_VERTICAL);
            label(row, money(offer.yang) + " Yang" + (offer.won > 0 ? " / " + money(offer.won) + " Won" : ""),
                    78, 55, 185, 18, Gravity.START | Gravity.CENTER_VERTICAL);
            label(row, offer.item.average > 0L ? money(offer.item.average) : "-", 266, 55, 56, 18, Gravity.END | Gravity.CENTER_VERTICAL)
                    .setTextColor(0xFFC2C2C2);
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
        label(panel, page + 1 + " / " + (last + 1), logicalWidth() / 2 - 30, y, 60, 24, Gravity.CENTER);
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
        (combo = new FrameLayout(getContext())).setBackgroundColor(0xFF777777);
        combo.setClickable(true);
        ScrollView scroll = new ScrollView(getContext());
        scroll.setBackgroundColor(Color.BLACK);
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
            }).setTextColor(index == selected ? 0xFFFFFF99 : Color.WHITE);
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
        text.setTextColor(Color.WHITE);
        PcTextSizes.set(text, 0, 11.0F, 0);
        text.setPadding(0, 0, 0, 0);
        text.setBackgroundColor(0);
        text.setIncludeFontPadding(false);
        // 2 and 1 are the InputType number and text classes.
        text.setInputType(numeric ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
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
        InputMethodManager inputMethods = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethods != null) {
            inputMethods.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    /*
     * Builds the shop search screen: a filter form on the left and a lazily drawn result list on the
     * right, both placed by absolute coordinates on panel. Inputs write straight into the shared
     * filters object. runSearch encodes that object and sends it as command 9, and only a send that
     * returns true is recorded in the three parallel history lists, capped at 25. Each result row
     * turns its buttons into further send commands (3, 5, 11). Scroll state lives in resultScroll and
     * resultScrollY, so scrollContent can restore the position when the panel is built again.
     */

	/**
	 * Callback virtualRows uses to fill a freshly attached, empty row for one list index.
	 */
	private interface RowDraw {
		void draw(FrameLayout row, int index);
	}

	/**
	 * A null encode result is reported as an invalid price, an encoded filter with nothing set is
	 * refused, and history changes only when send returns true.
	 */
	private void runSearch() {
		hideKeyboard();
		dismissCombo();
		byte[] filter = filters.encode(host.searchWireName(filters.name));
		if (filter == null) {
			notice(text("IKASHOP_BUSINESS_INVALID_ITEM_PRICE"));
		} else if (!filters.used()) {
			notice(text("IKASHOP_SEARCH_SHOP_NO_FILTER_USED"));
		} else if (send(9, filter, null, 0)) {
			savedFilter = filter;
			filterName = filters.name;
			// Stores a copy so the history entry does not share its array with savedFilter.
			history.add(filter.clone());
			// An empty name is recorded under the item-type header text so the entry still has a
			// readable label.
			historyNames.add(filterName.isEmpty() ? text("IKASHOP_SEARCH_SHOP_ITEM_TYPE_HEADER") : filterName);
			// Stored in whole seconds since the epoch.
			historyTimes.add(System.currentTimeMillis() / 1000L);
			// On the 26th search the oldest entry is removed from all three lists at once, keeping
			// their indices aligned.
			if (history.size() > 25) {
				history.remove(0);
				historyNames.remove(0);
				historyTimes.remove(0);
			}
			pendingHistory = history.size() - 1;
			saveHistory();
			// New results start at the top; the stored value and the live scroll view are both
			// reset.
			resultScrollY = 0;
			if (resultScroll != null)
				resultScroll.scrollTo(0, 0);
		}
	}

	/**
	 * Every widget is built from the current values in filters. Typed text only updates filters,
	 * while selectors also call rebuild so the panel is drawn again with the new choice.
	 */
	private void search() {
		skin.image(panel, "lite/search_shop/input_name.png", 14, 40, 155, 26);
		EditText nameField = field(text("ITEM_NAME"), filters.name, 20, 43, 143, 29, false, value -> {
			filters.name = value;
			nameSuggestions(value);
		});
		nameField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// Only the keyboard's search action starts a search; returning false for other actions
		// leaves them to default handling.
		nameField.setOnEditorActionListener((view, action, event) -> {
			if (action != EditorInfo.IME_ACTION_SEARCH)
				return false;
			runSearch();
			return true;
		});
		skin.button(panel, "lite/search_shop/mini_search_button", "", 171, 42, this::runSearch).setContentDescription(text("IKASHOP_SEARCH_SHOP_SEARCH_BUTTON_TEXT"));
		skin.button(panel, "lite/search_shop/reset_filter_button", "", 197, 42, () -> {
			filters.reset();
			dismissCombo();
			hideKeyboard();
			rebuild();
		}).setContentDescription(text("IKASHOP_SEARCH_SHOP_RESET_FILTER_BUTTON_TEXT"));
		// Four single-height boxes frame the type, price, level and grade groups; the
		// double-height box at 276 holds the five attribute rows.
		for (int y : new int[] { 72, 140, 208, 407 })
			skin.image(panel, "lite/search_shop/filter_box.png", 14, y, 208, 63);
		skin.image(panel, "lite/search_shop/filter_box.png", 14, 276, 208, 126);

		label(panel, text("IKASHOP_SEARCH_SHOP_ITEM_TYPE_HEADER"), 20, 81, 78, 20, Gravity.START | Gravity.CENTER_VERTICAL);
		label(panel, text("IKASHOP_SEARCH_SHOP_ITEM_SUBTYPE_HEADER"), 20, 107, 78, 20, Gravity.START | Gravity.CENTER_VERTICAL);
		selector("combo_box_button", options("IKASHOP_SEARCH_SHOP_ITEM_TYPE_", TYPE_KEYS), filters.type, 99, 80, value -> {
			filters.type = value;
			// A subtype index chosen under the previous type is cleared when the type changes.
			filters.subtype = 0;
			rebuild();
		});
		selector("combo_box_button", subtypes(), filters.subtype, 99, 106, value -> {
			filters.subtype = value;
			rebuild();
		});

		String[] numericKeys = { "ITEM_PRICE_MIN_HEADER", "ITEM_PRICE_MAX_HEADER", "ITEM_LEVEL_MIN_HEADER", "ITEM_LEVEL_MAX_HEADER" };
		String[] numericValues = { filters.minPrice, filters.maxPrice, filters.minLevel, filters.maxLevel };
		for (int index = 0; index < 4; index++) {
			// Two rows per group, 26 apart: index 0 → 140, 1 → 166, 2 → 208, 3 → 234.
			int labelY = (index < 2 ? 140 : 208) + index % 2 * 26;
			label(panel, text("IKASHOP_SEARCH_SHOP_" + numericKeys[index]), 20, labelY + 9, 57, 20, Gravity.START | Gravity.CENTER_VERTICAL);
			skin.image(panel, "lite/search_shop/input_box.png", 78, labelY + 8, 139, 22);
			// Copied into a final local so each lambda knows which of the four filter fields it
			// writes.
			int numberIndex = index;
			field(text("IKASHOP_SEARCH_SHOP_" + numericKeys[index]), numericValues[index],
			 84, labelY + 9, 125, index < 2 ? 12 : 3, true, value -> {
				if (numberIndex == 0)
					filters.minPrice = value;
				else if (numberIndex == 1)
					filters.maxPrice = value;
				else if (numberIndex == 2)
					filters.minLevel = value;
				else
					filters.maxLevel = value;
			});
		}

		// Attributes are sorted by display name with the default-locale Collator. Id 0 is skipped
		// and replaced by a placeholder at position 0, so names and ids are parallel lists where
		// position 0 means no attribute.
		List<Map.Entry<Integer, String>> attributes = new ArrayList<>(host.attributes().entrySet());
		attributes.sort(Map.Entry.comparingByValue(Collator.getInstance()));
		List<String> names = new ArrayList<>();
		List<Integer> ids = new ArrayList<>();
		names.add(text("IKASHOP_SEARCH_SHOP_SELECT_AN_ELEMENT"));
		ids.add(0);
		for (Map.Entry<Integer, String> attribute : attributes)
			if (attribute.getKey() != 0) {
				ids.add(attribute.getKey());
				names.add(attribute.getValue());
			}
		// filters.attributes holds pairs: [2i] is the attribute id and [2i+1] its minimum value.
		// Rows sit 23 apart, from y 282 to 374.
		for (int index = 0; index < 5; index++) {
			int y = 282 + index * 23;
			int attributeIndex = index;
			// indexOf gives -1 for an id absent from the current list, and Math.max falls back to
			// the placeholder.
			selector("attribute_select_button", names, Math.max(0, ids.indexOf(filters.attributes[index * 2])), 20, y, value -> {
				filters.attributes[attributeIndex * 2] = ids.get(value);
				// Picking the placeholder also clears that slot's value.
				if (value == 0)
					filters.attributes[attributeIndex * 2 + 1] = 0;
				rebuild();
			});
			skin.image(panel, "lite/search_shop/attribute_value_box.png", 162, y, 55, 22);
			String selectedName = names.get(Math.max(0, ids.indexOf(filters.attributes[index * 2])));
			field(selectedName, filters.attributes[index * 2 + 1] == 0 ? "" :
			 Integer.toString(filters.attributes[index * 2 + 1]),
			 169, y + 1, 43, 4, true, value -> {
				// Input that fails to parse leaves the previous value in place.
				try {
					filters.attributes[attributeIndex * 2 + 1] = (int)
					 PcIkarusSearchFilters.number(value);
				} catch (NumberFormatException ignored) {
				}
			});
		}
		label(panel, text("IKASHOP_SEARCH_SHOP_ALCHEMY_GRADE_HEADER"), 20, 416, 77, 20, Gravity.START | Gravity.CENTER_VERTICAL);
		label(panel, text("IKASHOP_SEARCH_SHOP_SASH_ABSORB_HEADER"), 20, 442, 77, 20, Gravity.START | Gravity.CENTER_VERTICAL);
		selector("combo_box_button", options("IKASHOP_SEARCH_SHOP_DRAGON_SOUL_GRADE_",
		 new String[] { "NORMAL", "BRILLIANT", "RARE", "ANCIENT", "LEGENDARY" }),
		 filters.alchemy, 99, 415, value -> {
			filters.alchemy = value;
			rebuild();
		});
		selector("combo_box_button", options("IKASHOP_SEARCH_SHOP_SASH_GRADE_VALUE", new String[] { "0", "1", "2", "3" }),
		 filters.sash, 99, 441, value -> {
			filters.sash = value;
			rebuild();
		});
		skin.button(panel, "lite/search_shop/history_button", text("IKASHOP_SEARCH_SHOP_HISTORY_BUTTON_TEXT"), 122, 476, () -> show(7));
		// A plain Button serves as the checkbox; padding, minimum size, state animator and tint
		// are cleared so only the bitmap background shows at 16×16.
		Button sortCheckbox = new Button(getContext());
		sortCheckbox.setPadding(0, 0, 0, 0);
		sortCheckbox.setMinWidth(0);
		sortCheckbox.setMinHeight(0);
		sortCheckbox.setStateListAnimator(null);
		sortCheckbox.setBackgroundTintList(null);
		panel.addView(sortCheckbox, at(16, 16, 566, 10));
		sortCheckbox.setOnClickListener(view -> {
			// Without premium the click shows a notice and sortByPrice stays unchanged.
			if (!premium)
				notice(text("IKASHOP_ULTIMATE_SORT_BY_PRICE_PREMIUM_FEATURE"));
			else {
				sortByPrice = !sortByPrice;
				rebuild();
			}
		});
		// The checked image is used only when sorting is on and the user is premium; if the bitmap
		// is missing, the default background stays.
		Bitmap checkbox = image("ultimate/sort_checkbox/" + (sortByPrice && premium ? "checked" : "base") + ".png");
		if (checkbox != null)
			sortCheckbox.setBackground(skin.drawable(checkbox));
		label(panel, text("IKASHOP_ULTIMATE_SORT_BY_PRICE_CHECKBOX"), 386, 10, 175, 16, Gravity.CENTER_VERTICAL | Gravity.END).setOnClickListener(view -> sortCheckbox.performClick());
		skin.image(panel, "lite/search_shop/result_box.png", 227, 40, 368, 469);
		// Auction results are never listed here.
		List<PcIkarusBusinessState.Search> visibleResults = new ArrayList<>();
		for (PcIkarusBusinessState.Search result : searchDisplay)
			if (!result.auction)
				visibleResults.add(result);
		// Sort key is yang + won × 100000000, computed in long to avoid int overflow; e.g. won 2,
		// yang 500 → 200000500.
		if (premium && sortByPrice)
			visibleResults.sort(Comparator.comparingLong(result ->
			 result.item.yang + (long) result.item.won * 100000000L));
		// Each result row is 116 tall, so the content height is rows × 116.
		FrameLayout results = scrollContent(232, 44, 339, 461, visibleResults.size() * 116);
		virtualRows(results, 116, visibleResults.size(), (row, index) ->
		 renderSearchRow(row, visibleResults.get(index), 0));
		if (visibleResults.isEmpty())
			label(panel, text("IKASHOP_GENERIC_LIST_EMPTY_HEADER"), 237, 230, 330, 45, Gravity.CENTER);
	}

	/**
	 * top offsets every element vertically; the only caller shown passes 0.
	 */
	private void renderSearchRow(FrameLayout row, PcIkarusBusinessState.Search result, int top) {
		boolean outOfStock = unavailableSearch.contains(searchKey(result.item));
		skin.image(row, "lite/search_shop/result_item_box.png", 0, top, 339, 111);
		slotIcon(row, result.item, 9, top + 7, () -> {
			if (!outOfStock)
				saleMenu(result.item, true, true);
			else
				inspect(result.item);
		});
		// Dims the most recently added child, which relies on slotIcon having added its view last.
		if (outOfStock)
			row.getChildAt(row.getChildCount() - 1).setAlpha(.45f);
		label(row, host.itemName(result.item.vnum), 60, top + 7, 269, 18, Gravity.START | Gravity.CENTER_VERTICAL)
		 .setTextColor(outOfStock ? 0xFFFF8888 : Color.WHITE);
		label(row, result.seller, 100, top + 31, 224, 18, Gravity.START | Gravity.CENTER_VERTICAL);
		skin.button(row, "ultimate/seller_message", "", 78, top + 34, () -> host.whisper(result.seller));
		label(row, money(result.item.yang), 78, top + 55, 102, 18, Gravity.START | Gravity.CENTER_VERTICAL);
		// The won amount and its cheque icon appear only when it is positive.
		if (result.item.won > 0) {
			skin.subImage(row, "pc/ui/inventory/", "cheque_icon.sub", "pc/ui/inventory/", 180, top + 59, 0);
			label(row, money(result.item.won), 198, top + 55, 70, 18, Gravity.START | Gravity.CENTER_VERTICAL);
		}
		// An average of zero or less is shown as "-".
		label(row, result.item.average > 0L ? money(result.item.average) : "-", 270, top + 55,
		 52, 18, Gravity.END | Gravity.CENTER_VERTICAL).setTextColor(0xFFC2C2C2);
		skin.button(row, "lite/search_shop/offer_button", text("IKASHOP_SEARCH_SHOP_OPEN_SHOP_BUTTON_TEXT"), 50, top + 84,
		 () -> {
			// Opening the shop is premium-only and reuses the sort notice text; otherwise the
			// owner is sent as command 3.
			if (!premium)
				notice(text("IKASHOP_ULTIMATE_SORT_BY_PRICE_PREMIUM_FEATURE"));
			else
				send(3, PcIkarusCommands.ints(result.item.owner), null, 0);
		});
		skin.button(row, "lite/search_shop/offer_button", text("IKASHOP_SEARCH_SHOP_FIND_SHOP_BUTTON_TEXT"), 119, top + 84,
		 () -> host.find(result.entity, result.map, result.x, result.y));
		if (!outOfStock) {
			// Opens the price dialog preset with the listed price and average, then sends the
			// offer as command 11 with the item bytes.
			skin.button(row, "lite/search_shop/offer_button", text("IKASHOP_SEARCH_SHOP_OFFER_BUTTON_TEXT"), 189, top + 84,
			 () -> price(result.item.yang, result.item.won, true, result.item.average, (yang, won, duration) ->
			 send(11, PcIkarusCommands.offer(result.item, yang, won, duration), result.item.bytes, 0)));
			// Buying asks for confirmation with the name and price first, then sends command 5.
			skin.button(row, "lite/search_shop/buy_button", text("IKASHOP_SEARCH_SHOP_BUY_BUTTON_TEXT"), 261, top + 84,
			 () -> confirm(host.itemName(result.item.vnum) + "\n" + result.item.price(),
			 () -> send(5, PcIkarusCommands.buy(result.item, true), result.item.bytes, 0)));
		}
	}

	/**
	 * Any open list is always dismissed first; fewer than 3 characters shows nothing. Prefix
	 * matches come before substring matches, each sorted case-insensitively, so "swo" lists
	 * "Sword" before "Long Sword".
	 */
	private void nameSuggestions(String text) {
		if (suggestingName)
			return;
		dismissCombo();
		if (text.length() < 3)
			return;
		if (suggestionNames == null || suggestionLocale != PcGameLocale.revision()) {
			suggestionNames = host.itemNames();
			suggestionLocale = PcGameLocale.revision();
		}
		String lower = text.toLowerCase(Locale.ROOT);
		List<String> prefix = new ArrayList<>();
		List<String> contains = new ArrayList<>();
		for (String name : suggestionNames) {
			String value = name.toLowerCase(Locale.ROOT);
			if (value.startsWith(lower))
				prefix.add(name);
			else if (value.contains(lower))
				contains.add(name);
		}
		prefix.sort(String.CASE_INSENSITIVE_ORDER);
		contains.sort(String.CASE_INSENSITIVE_ORDER);
		prefix.addAll(contains);
		if (prefix.isEmpty())
			return;
		combo = new FrameLayout(getContext());
		combo.setBackgroundColor(0xFF777777);
		combo.setClickable(true);
		// At most 6 rows of 23 are visible (138 tall); longer lists scroll inside the ListView.
		int height = Math.min(6, prefix.size()) * 23;
		ListView suggestions = new ListView(getContext());
		suggestions.setDividerHeight(0);
		suggestions.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, prefix) {
			// Reuses a recycled TextView when given one and restyles it, so every row looks the
			// same whichever view it came from.
			public View getView(int position, View recycled, ViewGroup parent) {
				TextView item;
				if (recycled instanceof TextView)
					item = (TextView) recycled;
				else
					item = new TextView(getContext());
				item.setTypeface(font);
				item.setText(getItem(position));
				item.setTextColor(Color.WHITE);
				PcTextSizes.set(item, 0, 11.0F, Typeface.NORMAL);
				item.setGravity(Gravity.CENTER_VERTICAL);
				item.setPadding(5, 0, 5, 0);
				item.setSingleLine(true);
				item.setBackground(skin.states("lite/search_shop/attribute_element"));
				item.setLayoutParams(new AbsListView.LayoutParams(208, 23));
				return item;
			}
		});
		combo.addView(suggestions, at(208, height, 1, 1));
		// Placed just below the name field; the extra 2 leaves a 1-pixel border around the list,
		// which is offset by 1.
		addView(combo, at(210, height + 2, 14, 68));
		suggestions.setOnItemClickListener((parent, view, position, id) -> {
			String value = prefix.get(position);
			suggestingName = true;
			filters.name = value;
			// Finds the name field by the tag matching its position 20,43 so the chosen suggestion
			// appears in it.
			View field = panel.findViewWithTag("search:20:43");
			if (field instanceof EditText)
				((EditText) field).setText(value);
			suggestingName = false;
			dismissCombo();
			hideKeyboard();
		});
		combo.bringToFront();
	}

	// Keeps only the rows near the visible part of the result scroll attached.
	private void virtualRows(FrameLayout parent, int height, int rows, RowDraw draw) {
		// The scroll view is captured now, so later scrollContent calls replacing resultScroll do
		// not affect this list.
		ScrollView scroll = resultScroll;
		Map<Integer, FrameLayout> attached = new HashMap<>();
		Runnable update = () -> {
			// One row above and about three below the viewport are kept. E.g. scrollY 600, height
			// 116, viewport 461: first = 600/116 − 1 = 4, last = min(rows, 4 + 3 + 3) = 10.
			int first = Math.max(0, scroll.getScrollY() / height - 1);
			int last = Math.min(rows, first + Math.max(1, scroll.getHeight() / height) + 3);
			for (Iterator<Map.Entry<Integer, FrameLayout>> iterator = attached.entrySet().iterator(); iterator.hasNext(); ) {
				Map.Entry<Integer, FrameLayout> entry = iterator.next();
				if (entry.getKey() >= first && entry.getKey() < last)
					continue;
				FrameLayout row = entry.getValue();
				// Selection views in a detached row are dropped along with the row.
				selectionViews.removeIf(view -> view.getParent() == row);
				parent.removeView(row);
				iterator.remove();
			}
			for (int index = first; index < last; index++) {
				if (attached.containsKey(index))
					continue;
				FrameLayout row = new FrameLayout(getContext());
				// Rows are positioned absolutely at index × height, so only attached rows cost
				// views while the content keeps its full height.
				parent.addView(row, at(parent.getLayoutParams().width, height, 0, index * height));
				attached.put(index, row);
				draw.draw(row, index);
			}
		};
		ViewTreeObserver.OnScrollChangedListener listener = update::run;
		scroll.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View view) {
				view.getViewTreeObserver().addOnScrollChangedListener(listener);
			}

			@Override
			public void onViewDetachedFromWindow(View view) {
				view.getViewTreeObserver().removeOnScrollChangedListener(listener);
			}
		});
		if (scroll.isAttachedToWindow())
			scroll.getViewTreeObserver().addOnScrollChangedListener(listener);
		// Posting runs the first update after layout, when the scroll height is known.
		scroll.post(update);
	}

	/**
	 * Replaces resultScroll with a new view. The content is never shorter than the viewport, and a
	 * custom indicator both draws the scroll position and lets the user drag it.
	 */
	private FrameLayout scrollContent(int x, int y, int width, int height, int contentHeight) {
		resultScroll = new ScrollView(getContext());
		resultScroll.setVerticalScrollBarEnabled(false);
		resultScroll.setClipToPadding(true);
		resultScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
		FrameLayout content = new FrameLayout(getContext());
		resultScroll.addView(content, new FrameLayout.LayoutParams(width, Math.max(height, contentHeight)));
		panel.addView(resultScroll, at(width, height, x, y));
		ScrollView scroll = resultScroll;
		View indicator = new View(getContext()) {
			protected void onDraw(Canvas canvas) {
				scrollArt.draw(canvas, 0, 0, getHeight(), scroll.getScrollY(), Math.max(0, content.getHeight() - scroll.getHeight()));
			}

			public boolean onTouchEvent(MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_MOVE) {
					int scrollable = Math.max(0, content.getHeight() - scroll.getHeight());
					// The scroll art turns the touch position into a scroll offset within 0 to the
					// scrollable range.
					int position = scrollArt.touch(event.getActionMasked(), event.getY(), getHeight(), scrollable, scroll.getScrollY(), 28);
					scroll.scrollTo(0, position);
				}
				// Always consumes the event so the gesture keeps coming to the indicator during a
				// drag.
				return true;
			}
		};
		// Mode 3 uses fixed placement next to the search result box; other modes size the
		// indicator from the logical panel size, with mode 5 fixed at 173 tall.
		int indicatorY = mode == 3 ? 43 : 36;
		int indicatorHeight = mode == 3 ? 463 : mode == 5 ? 173 : logicalHeight() - 47;
		panel.addView(indicator, at(17, indicatorHeight, mode == 3 ? 576 : logicalWidth() - 24, indicatorY));
		// Hidden when all content fits in the viewport.
		indicator.setVisibility(contentHeight <= height ? View.GONE : View.VISIBLE);
		scroll.setOnScrollChangeListener((view, scrollX, scrollY, oldX, oldY) -> indicator.invalidate());
		// The saved offset is captured now and applied after layout, since scrolling before the
		// content is measured would be clamped.
		int restoredY = resultScrollY;
		scroll.post(() -> {
			scroll.scrollTo(0, restoredY);
			indicator.invalidate();
		});
		return content;
	}

    /*
     * Builds the item search screen of a shop panel, drawing result slots, filter selectors and the
     * search, offer, open-shop and buy actions. The glass fields hold shared state: the filter that
     * encodes a request, the selected result, the current page of ten, a throttle timestamp and a
     * waiting flag. A search first needs a qualifying item in the inventory. Once its request is sent,
     * the state is reset and rebuild redraws the panel. Actions on a selected result check that it is
     * still present in the current results before sending anything.
     */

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
                if (PcIkarusBusinessView.this.isSelected(item)) {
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
        if (feature(PcServerFeatures.DRAGON_SOUL)) values.put(29, text("CATEGORY_DRAGON_STONE"));
        if (feature(PcServerFeatures.BELT)) values.put(34, text("CATEGORY_JEWELRY_ITEM_BELT"));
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
            if (feature(PcServerFeatures.TALISMAN))
                values.put(7, text("CATEGORY_JEWELRY_ARMOR_PENDANT"));
            if (feature(PcServerFeatures.GLOVE))
                values.put(8, text("CATEGORY_ARMOR_ARMOR_GLOVE"));
            return values;
        }
        if (glassFilter.type == 28) {
            values.put(0, text("CATEGORY_COSTUMES_COSTUME_BODY"));
            values.put(1, text("CATEGORY_COSTUMES_COSTUME_HAIR"));
            values.put(2, text("CATEGORY_MOUNT_PET_MOUNT"));
            if (feature(PcServerFeatures.ACCE))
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
            if (feature(PcServerFeatures.AMETHYST)) values.put(6, text("CATEGORY_DRAGON_STONE_DEMON"));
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
        label(panel, text(name), 12, y + 2, 116, 18, Gravity.CENTER).setTextColor(0xfffee3ae);
    }

    private void glassField(String placeholder, String value, int x, int y, int width, int maxLength, Edit change) {
        // Fields wider than 50 use the gold slot background, sized four pixels wider than the
        // field.
        skin.glassImage(panel, width > 50 ? "private_goldslot.sub" : "private_leftslothalfimg.sub", x, y, width + 4, 0);
        field(placeholder, value, x + 2, y, width, maxLength, true, change);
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
                price(item.yang, item.won, true, item.average, (yang, won, duration) ->
                        send(11, PcIkarusCommands.offer(item, yang, won, duration), item.bytes, 0));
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

    /**
     * Draws the glass search board from glassFilter, glassPage and glassSelected; every selector
     * callback ends with rebuild(), which redraws from those fields.
     */
    private void glassBoard() {
        // Job 4 is the fifth job, which is only offered when feature 8192 is on; without it the
        // value is reset to 0 so the selector shows an entry that exists.
        if (!feature(PcServerFeatures.WOLFMAN)) {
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
        for (int j = 0; j < (feature(PcServerFeatures.WOLFMAN) ? 5 : 4); j++) {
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
            PcIkarusBusinessState.Search result = list.get(glassPage * 10 + i);
            // Rows are 25 units apart, starting at y 63 under the header tab.
            int y = i * 25;
            Button row = skin.glassButton(panel, "tab_01.tga", "tab_02.tga", "tab_02.tga",
                    "", 138, 63 + y, 536, 25, () -> glassSelect(result));
            row.setSelected(glassSelected != null
                    && glassSelected.item.id == result.item.id
                    && glassSelected.item.owner == result.item.owner);
            String[] values = {host.itemName(result.item.vnum), result.seller,
                    Integer.toString(result.item.count), money(result.item.won), money(result.item.yang)};
            for (int j = 0; j < 5; j++) {
                TextView cell = label(panel, values[j], groupX[j], 65 + y, groupW[j], 21, Gravity.CENTER);
                cell.setSingleLine(true);
                cell.setEllipsize(TextUtils.TruncateAt.END);
                if (j >= 3) {
                    // Won and yang columns get their own colours
                    cell.setTextColor(j == 3 ? 0xFF00D8FF : 0xFFFFD84D);
                }
            }
            // A whisper button for the row's seller sits at x 305, inside the seller column.
            skin.button(panel, "ultimate/seller_message", "", 305, 68 + y,
                    () -> host.whisper(result.seller));
        }
        // Ceiling division: 23 results give 3 pages; no results give 0, and then no navigation is
        // drawn.
        int pages = (list.size() + 9) / 10;
        // Page numbers come in blocks of five: on page 7, first is 1 and the buttons cover pages 5
        // to 9, labelled 6 to 10, stopping early at the last page.
        int first = glassPage / 5;
        if (pages > 0) {
            String[] base = {"first_prev", "prev", "next", "last_next"};
            int[] buttonX = {250, 280, 487, 517};
            // The page that first, previous, next and last each pass to glassPage(), worked out
            // from the current page.
            int[] target = {0, glassPage - 1, glassPage + 1, pages - 1};
            for (int j = 0; j < 4; j++) {
                int p = target[j];
                skin.glassButton(panel, "private_" + base[j] + "_btn_01.sub", "private_" + base[j]
                                + "_btn_02.sub", "private_" + base[j] + "_btn_01.sub", "", buttonX[j], 315, 0, 0,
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
            int action = i;
            skin.button(panel, path, "",
                    state.glassMode == 2 ? 402 + i * 70 : 612,
                    338, 66, 18, () -> glassAction(action))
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
        PcIkarusSearchFilters filter = new PcIkarusSearchFilters();
        filter.restore(history.get(entry));
        StringBuilder details = new StringBuilder(filter.name);
        // Guards the TYPE_KEYS lookup so types 0 or above 11 add no line.
        if (filter.type > 0 && filter.type <= TYPE_KEYS.length) {
            details.append('\n').append(text("IKASHOP_SEARCH_SHOP_ITEM_TYPE_" + TYPE_KEYS[filter.type - 1]));
        }
        details.append('\n').append(text("IKASHOP_SEARCH_SHOP_ITEM_PRICE_MIN_HEADER")).append(": ").append(filter.minPrice);
        details.append('\n').append(text("IKASHOP_SEARCH_SHOP_ITEM_PRICE_MAX_HEADER")).append(": ").append(filter.maxPrice);
        details.append('\n').append(text("IKASHOP_SEARCH_SHOP_ITEM_LEVEL_MIN_HEADER")).append(": ").append(filter.minLevel);
        details.append('\n').append(text("IKASHOP_SEARCH_SHOP_ITEM_LEVEL_MAX_HEADER")).append(": ").append(filter.maxLevel);
        Map<Integer, String> attributeNames = host.attributes();
        // Attributes are five id and value pairs in the first ten slots; an id of 0 is skipped,
        // and an id without a known name is printed as its number.
        for (int i = 0; i < 5; i++) {
            if (filter.attributes[i * 2] != 0) {
                details.append('\n').append(attributeNames.getOrDefault(filter.attributes[i * 2],
                        Integer.toString(filter.attributes[i * 2])))
                        .append(": ").append(filter.attributes[i * 2 + 1]);
            }
        }
        // Sash grades are one-based here: sash 1 reads GRADE_VALUE0.
        if (filter.sash > 0) {
            details.append('\n').append(text("IKASHOP_SEARCH_SHOP_SASH_ABSORB_HEADER"))
                    .append(": ").append(text("IKASHOP_SEARCH_SHOP_SASH_GRADE_VALUE" + (filter.sash - 1)));
        }
        // Alchemy 1 to 5 maps to NORMAL through LEGENDARY; other values add nothing.
        if (filter.alchemy > 0 && filter.alchemy <= 5) {
            String[] grades = {"NORMAL", "BRILLIANT", "RARE", "ANCIENT", "LEGENDARY"};
            details.append('\n').append(text("IKASHOP_SEARCH_SHOP_ALCHEMY_GRADE_HEADER"))
                    .append(": ").append(text("IKASHOP_SEARCH_SHOP_DRAGON_SOUL_GRADE_" + grades[filter.alchemy - 1]));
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
        int vnum = n.what;
        // The price text separates yang and won with '|': for instance "500|2" becomes "500 Yang /
        // 2 Won".
        String price = n.format.replace("|", " Yang / ") + " Won";
        String item = host.itemName(vnum);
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
            int skinIndex = i;
            Button choice = skin.button(list, "ultimate/skin_select_button",
                    i == 0 ? text("IKASHOP_ULTIMATE_SHOP_SKIN_DEFAULT_NAME")
                            : format("IKASHOP_ULTIMATE_SHOP_SKIN_NAME", i),
                    0, i * 27, 256, 25, () -> {
                skinSelection = skinIndex;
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

    /*
     * Builds the modal popups that sit over a shop screen: option menus, confirmation dialogs, text
     * input, Yang/Won price entry with an optional offer duration, and a scrolling help page. Every
     * main popup goes through popup(), which first closes any combo, popup, selection and inspect
     * view, so only one main popup exists at a time and the popup field points to it. Price and row
     * fields do not take focus themselves; tapping one opens a second-layer editor (fieldEditor) whose
     * OK writes the text back. keyboardPanel and keyboardField record which popup owns the soft
     * keyboard, so outside touches, window hiding or dismissal can close it. Callbacks compare
     * state.epoch captured at creation, so a confirm from stale state is dropped.
     */

    /**
     * Returning true closes the input popup; false keeps it open and puts focus and the keyboard
     * back on the field.
     */
    interface AcceptText {
        boolean accept(String text);
    }

    /**
     * won is passed as an int after range checking, and duration is in seconds; returning true
     * dismisses the price popup.
     */
    interface PriceAccept {
        boolean accept(long yang, int won, long duration);
    }

    /**
     * The payload is exactly five bytes, the skin index as an int followed by 1 when useItem is set
     * and 0 otherwise; the question without useItem shows a fee of 10,000,000 Yang.
     */
    private void decoration(int skinIndex, boolean useItem) {
        ownerQuestion(35, PcIkarusCommands.bytes(5).putInt(skinIndex).put((byte) (useItem ? 1 : 0)).array(),
                useItem
                        ? text("IKASHOP_ULTIMATE_SHOP_SKIN_ITEM_QUESTION")
                        : format("IKASHOP_ULTIMATE_SHOP_SKIN_PAID_QUESTION",
                        money(10000000L) + " Yang"));
    }

    /**
     * The order matters: everything that could overlap is torn down before the new popup is added
     * and stored, then host.changed() is called once the new state is in place.
     */
    private FrameLayout popup(int targetWidth, int targetHeight, String title) {
        dismissCombo();
        dismissPopup();
        clearSelection();
        host.dismissInspect();
        popup = addPopup(targetWidth, targetHeight, title, this::dismissPopup);
        host.changed();
        return popup;
    }

    /**
     * Horizontally centred; the top is clamped to zero so a popup taller than the screen starts at
     * the top. With an 800x480 logical screen a 330x125 popup lands at left 235, top 177.
     */
    private FrameLayout addPopup(int targetWidth, int targetHeight, String title, Runnable close) {
        FrameLayout target = new FrameLayout(getContext());
        target.setClickable(true);
        target.setBackground(board.create(getResources(), targetWidth, targetHeight));
        addView(target, at(targetWidth, targetHeight, (logicalWidth() - targetWidth) / 2,
                Math.max(0, (logicalHeight() - targetHeight) / 2)));
        // Without a title there is no title bar, drag handle or close button, so a titleless popup
        // like confirm's can only be left through its own buttons.
        if (!title.isEmpty()) {
            skin.title(target, targetWidth);
            final TextView text = label(target, title, 8, 5, targetWidth - 35, 26, Gravity.CENTER);
            text.setTextColor(0xffecd391);
            text.setSingleLine(true);
            text.setEllipsize(TextUtils.TruncateAt.END);
            // Dragging the title moves the popup, kept inside the logical screen.
            text.setOnTouchListener(new View.OnTouchListener() {
                private float startX;
                private float startY;
                private int left;
                private int top;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Raw pixel deltas are divided by screenScale to get logical units, and the
                    // margins are clamped so the popup stays fully on screen; for an 800-wide
                    // screen and a 330-wide popup, left stays within 0 to 470.
                    FrameLayout.LayoutParams params =
                            (FrameLayout.LayoutParams) target.getLayoutParams();
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            startX = event.getRawX();
                            startY = event.getRawY();
                            left = params.leftMargin;
                            top = params.topMargin;
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            params.leftMargin = Math.max(0, Math.min(logicalWidth() - targetWidth,
                                    left + Math.round((event.getRawX() - startX) / screenScale(true))));
                            params.topMargin = Math.max(0, Math.min(logicalHeight() - targetHeight,
                                    top + Math.round((event.getRawY() - startY) / screenScale(false))));
                            target.setLayoutParams(params);
                            return true;
                        default:
                            // Every other event is also consumed so touches on the title never
                            // reach views underneath.
                            return true;
                    }
                }
            });
            Button closeButtonView = new Button(getContext());
            closeButton.apply(getResources(), closeButtonView);
            closeButtonView.setPadding(0, 0, 0, 0);
            target.addView(closeButtonView,
                    at(16, 16, PcTitleBar.closeX(targetWidth), 10));
            closeButtonView.setOnClickListener(view -> close.run());
        }
        target.bringToFront();
        return target;
    }

    private void menu(String title, List<String> options, List<Runnable> actions) {
        // Height allows 30 per option plus 100 for title and cancel row, capped at the screen
        // height minus 8; three options give 190. actions is read by the same index as options, so
        // it must be at least as long.
        int height = Math.min(logicalHeight() - 8, 100 + options.size() * 30);
        FrameLayout target = popup(330, height, title);
        ScrollView scroll = new ScrollView(getContext());
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(content);
        // The scroll area is the popup height less 84, which leaves room for the title above and
        // the cancel button below.
        target.addView(scroll, at(306, height - 84, 12, 44));
        for (int i = 0; i < options.size(); i++) {
            Runnable action = actions.get(i);
            Button option = new Button(getContext());
            option.setTypeface(font);
            option.setText(options.get(i));
            option.setAllCaps(false);
            option.setTextColor(0xffecd391);
            PcTextSizes.set(option, 0, 11.0F, 0);
            button.apply(getResources(), option);
            content.addView(option, new LinearLayout.LayoutParams(306, 30));
            // The menu is removed before the action runs, so an action that opens its own popup is
            // not closed afterwards.
            option.setOnClickListener(view -> {
                dismissPopup();
                action.run();
            });
        }
        button(target, text("UI_CANCEL"), 110, height - 32, 110, this::dismissPopup);
    }

    private void confirm(String message, Runnable action) {
        // Captured now so that a confirm pressed after the state has moved on, or left the game,
        // does nothing.
        int epoch = state.epoch;
        FrameLayout target = popup(330, 125, "");
        label(target, message, 12, 12, 306, 67, Gravity.CENTER);
        button(target, text("IKASHOP_QUESTION_DIALOG_CONTINUE_TEXT"), 40, 92, 110, () -> {
            dismissPopup();
            if (state != null && state.game && state.epoch == epoch) action.run();
        });
        button(target, text("UI_CANCEL"), 180, 92, 110, this::dismissPopup);
    }

    private void input(String title, String initial, int limit, AcceptText callback) {
        FrameLayout target = popup(290, 92, title);
        EditText field = popupField(target, initial, limit, false);
        // The one runnable is shared by the field's standalone handler, the IME Done key and the
        // OK button, so all three accept the same way.
        Runnable accept = () -> {
            // Ignores late presses once this popup has been replaced or closed.
            if (popup != target) return;
            if (callback.accept(field.getText().toString())) {
                dismissPopup();
            } else {
                // Posted so the refocus happens after the current event finishes, and only if the
                // same popup is still showing.
                field.post(() -> {
                    if (popup == target) {
                        field.requestFocus();
                        ((InputMethodManager) getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE))
                                .showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        };
        ((PcIntroEditText) field).standalone(target, title, accept, this::dismissPopup);
        configurePopupInput(target, field, accept);
        button(target, text("UI_OK"), 72, 62, 61, accept);
        button(target, text("UI_CANCEL"), 157, 62, 61, this::dismissPopup);
    }

    /**
     * The length filter also applies to the initial text set just after it, so an initial value
     * longer than limit is shortened; the cursor is then placed at the end.
     */
    private EditText popupField(FrameLayout target, CharSequence value, int limit,
                                boolean numeric) {
        EditText field = new PcIntroEditText(getContext());
        field.setInputType(numeric
                ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
        field.setTypeface(font);
        field.setSingleLine(true);
        field.setTextColor(0xffffffff);
        PcTextSizes.set(field, 0, 13.0F, 0);
        field.setPadding(4, 0, 4, 0);
        field.setIncludeFontPadding(false);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
        field.setText(value);
        field.setSelection(field.length());
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xff000000);
        background.setStroke(1, 0xffb5ada0);
        field.setBackground(background);
        target.addView(field, at(252, 22, 19, 35));
        return field;
    }

    /**
     * Done accepts the text, and the extract and fullscreen flags keep the keyboard from covering
     * the popup with its own editing screen.
     */
    private void configurePopupInput(FrameLayout target, EditText field, Runnable accept) {
        field.setImeOptions(EditorInfo.IME_ACTION_DONE
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        field.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_DONE) return false;
            accept.run();
            return true;
        });
        field.setOnFocusChangeListener((view, focused) -> {
            if (focused) {
                keyboardPanel = target;
                keyboardField = field;
            }
        });
        // Focus is requested after layout; if the popup was replaced meanwhile, or focus could not
        // be taken, no keyboard is tracked or shown.
        field.post(() -> {
            if (target != popup && target != fieldEditor) return;
            field.requestFocus();
            if (!field.hasFocus()) return;
            keyboardPanel = target;
            keyboardField = field;
            InputMethodManager keyboard = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (keyboard != null) {
                keyboard.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /**
     * The field can never focus or raise the keyboard itself; a click opens an editor popup
     * instead, so only that editor's field ever edits text.
     */
    private void useFieldEditor(EditText field, String title, int limit, boolean numeric) {
        field.setShowSoftInputOnFocus(false);
        field.setFocusable(false);
        field.setCursorVisible(false);
        field.setOnClickListener(v -> openFieldEditor(field, title, limit, numeric));
    }

    /**
     * Returns early when nothing is tracked, so host.changed() is only called when a keyboard was
     * actually released; state is cleared before the keyboard is hidden.
     */
    private void closePopupKeyboard() {
        if (keyboardPanel == null) return;
        keyboardPanel = null;
        EditText field = keyboardField;
        keyboardField = null;
        InputMethodManager keyboard = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboard != null) keyboard.hideSoftInputFromWindow(getWindowToken(), 0);
        if (field != null) field.clearFocus();
        host.changed();
    }

    /**
     * Closes the keyboard only when it belongs to the editor, leaving one owned by the popup
     * underneath alone.
     */
    private void dismissFieldEditor() {
        if (fieldEditor == null) return;
        if (keyboardPanel == fieldEditor) closePopupKeyboard();
        removeView(fieldEditor);
        fieldEditor = null;
    }

    /**
     * Uses addPopup rather than popup(), so the main popup stays open under the editor; nothing
     * opens while this view is not visible.
     */
    private void openFieldEditor(EditText source, String title, int limit, boolean numeric) {
        dismissFieldEditor();
        dismissCombo();
        if (getVisibility() != VISIBLE) return;
        FrameLayout target = addPopup(290, 92, title, this::dismissFieldEditor);
        fieldEditor = target;
        EditText field = popupField(target, source.getText(), limit, numeric);
        // Checks that this editor is still current, reads the value, removes the editor, then
        // writes the value only into a field still attached to the window.
        Runnable accept = () -> {
            if (fieldEditor != target) return;
            EditText editable = source;
            // The panel may have been rebuilt; write into the current field with the same tag.
            if (editable.getTag() != null && panel != null) {
                View replacement = panel.findViewWithTag(editable.getTag());
                if (replacement instanceof EditText) editable = (EditText) replacement;
            }
            String value = field.getText().toString();
            dismissFieldEditor();
            if (editable.isAttachedToWindow()) editable.setText(value);
        };
        ((PcIntroEditText) field).standalone(target, title, accept, this::dismissFieldEditor);
        configurePopupInput(target, field, accept);
        button(target, text("UI_OK"), 72, 62, 61, accept);
        button(target, text("UI_CANCEL"), 157, 62, 61, this::dismissFieldEditor);
    }

    /**
     * The owner's width and height are logical and the screen is scaled, so both are multiplied by
     * screenScale before the touch is compared with the on-screen rectangle. A touch inside does
     * nothing; outside, an open editor is closed, otherwise the tracked keyboard.
     */
    void dismissKeyboardOutside(float rawX, float rawY) {
        FrameLayout owner = fieldEditor != null ? fieldEditor : keyboardPanel;
        if (owner == null) return;
        int[] location = new int[2];
        owner.getLocationOnScreen(location);
        if (rawX >= location[0] && rawX < location[0] + owner.getWidth() * screenScale(true)
                && rawY >= location[1]
                && rawY < location[1] + owner.getHeight() * screenScale(false)) return;
        if (fieldEditor != null) dismissFieldEditor();
        else closePopupKeyboard();
    }

    /**
     * When the window is hidden, the editor and the keyboard are both dropped so neither is left
     * over when it returns.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility != VISIBLE) {
            dismissFieldEditor();
            closePopupKeyboard();
        }
    }

    /**
     * Shows the seven lines whose keys end in 1 to 7, in order, in a scroll area under the title.
     */
    private void shopHelp() {
        FrameLayout target = popup(430, 300, text("IKASHOP_SHOP_HELP_TITLE"));
        ScrollView scroll = new ScrollView(getContext());
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        for (int i = 1; i <= 7; i++) {
            TextView line = new TextView(getContext());
            line.setTypeface(font);
            line.setTextColor(0xffe3dcc7);
            PcTextSizes.set(line, 0, 12.0F, 0);
            line.setPadding(4, 5, 4, 5);
            line.setText(text("IKASHOP_SHOP_HELP_LINE_" + i));
            content.addView(line, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        scroll.addView(content);
        target.addView(scroll, at(402, 219, 14, 38));
        button(target, text("UI_OK"), 180, 266, 70, this::dismissPopup);
    }

    /**
     * A listing starts from the given amounts; an offer starts both fields at zero and adds the
     * duration choice, which is why it is 55 taller. Won allows 4 digits and Yang 10.
     */
    private void price(long initialYang, int initialWon, boolean offer, long average,
                       PriceAccept callback) {
        averageRequested = false;
        int height = offer ? 205 : 150;
        FrameLayout target = popup(200, height,
                text("IKASHOP_MONEY_INPUT_DIALOG_TITLE"));
        skin.subImage(target, "pc/ui/inventory/", "cheque_icon.sub", "pc/ui/inventory/", 17, 36, 0);
        skin.subImage(target, "pc/ui/inventory/", "money_icon.sub", "pc/ui/inventory/", 72, 36, 0);
        EditText wonField = priceField(target, offer ? 0 : initialWon, 35, 34, 34, 4, 0xff00d8ff);
        EditText yangField = priceField(target, offer ? 0 : initialYang, 90, 34, 90, 10, 0xffffd84d);
        this.averageText = label(target, average > 0
                        ? format("IKASHOP_ULTIMATE_PRICE_AVERAGE_VALUE", money(average) + " Yang")
                        : text("IKASHOP_ULTIMATE_PRICE_AVERAGE_NOT_AVAILABLE"),
                8, height - 90, 184, 20, Gravity.CENTER);
        TextView wonText = label(target, "", 8, height - 71, 184, 20, Gravity.CENTER);
        wonText.setTextColor(0xff00d8ff);
        TextView yangText = label(target, "", 8, height - 53, 184, 20, Gravity.CENTER);
        yangText.setTextColor(0xffffd84d);
        // Both live summary lines are redrawn on any edit; input that does not parse leaves the
        // previous text in place.
        Runnable refresh = () -> {
            try {
                wonText.setText(format("CHEQUE_SYSTEM_WON",
                        money(PcIkarusSearchFilters.number(wonField.getText().toString()))));
                yangText.setText(format("CHEQUE_SYSTEM_YANG",
                        money(PcIkarusSearchFilters.number(yangField.getText().toString()))));
            } catch (NumberFormatException ignored) {
                // Unparsable input leaves the labels unchanged.
            }
        };
        TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start,
                                                    int count, int after) { }
            @Override public void onTextChanged(CharSequence value, int start,
                                                int before, int count) { refresh.run(); }
            @Override public void afterTextChanged(Editable value) { }
        };
        wonField.addTextChangedListener(watcher);
        yangField.addTextChangedListener(watcher);
        refresh.run();
        // Index into the duration table, defaulting to the first choice; a single-element array so
        // the click lambdas can change it.
        int[] duration = {0};
        if (offer) {
            label(target, text("IKASHOP_OFFER_DURATION_LABEL"), 8, 66, 184, 20, Gravity.CENTER);
            ImageView[] icons = new ImageView[3];
            TextView[] labels = new TextView[3];
            int[] lefts = {33, 85, 139};
            String[] keys = {"IKASHOP_OFFER_DURATION_12H", "IKASHOP_OFFER_DURATION_1D",
                    "IKASHOP_OFFER_DURATION_3D"};
            Runnable refreshSelection = () -> {
                for (int i = 0; i < 3; i++) {
                    icons[i].setImageBitmap(image("lite/common/radio_"
                            + (i == duration[0] ? "on" : "off") + ".png"));
                    labels[i].setTextColor(
                            i == duration[0] ? 0xfff0e6a8 : 0xffd7d0b6);
                }
            };
            for (int i = 0; i < 3; i++) {
                icons[i] = new ImageView(getContext());
                target.addView(icons[i], at(12, 12, lefts[i], 92));
                labels[i] = label(target, text(keys[i]), lefts[i] + 15, 87, 37, 20,
                        Gravity.START | Gravity.CENTER_VERTICAL);
                // An invisible 51x24 view over icon and label makes the whole row one tap target.
                View row = new View(getContext());
                target.addView(row, at(51, 24, lefts[i] - 4, 86));
                int selected = i;
                row.setOnClickListener(view -> {
                    duration[0] = selected;
                    refreshSelection.run();
                });
            }
            refreshSelection.run();
        }
        int epoch = state.epoch;
        // Won must be 0 to 3000 and the pair must pass goodPrice. For offers, both amounts are
        // converted to Yang at 100,000,000 per Won; the listing must be at least 10,000, and the
        // offer must be below it and at least 30% of it. Against a listing of 1,000,000, an offer
        // of 250,000 fails because 25,000,000 is less than 30,000,000.
        Runnable accept = () -> {
            try {
                long yang = PcIkarusSearchFilters.number(yangField.getText().toString());
                long won = PcIkarusSearchFilters.number(wonField.getText().toString());
                if (won < 0 || won > 3000 || !PcIkarusCommands.goodPrice(yang, (int) won)) {
                    notice(text("IKASHOP_BUSINESS_INVALID_ITEM_PRICE"));
                    return;
                }
                if (offer) {
                    long offerValue = yang + won * 100000000L;
                    long listingValue = initialYang + initialWon * 100000000L;
                    if (listingValue < 10000L) {
                        notice(text("IKASHOP_SHOP_GUEST_MAKE_OFFER_ITEM_PRICE_TOO_LOW"));
                        return;
                    }
                    if (offerValue >= listingValue) {
                        notice(text("IKASHOP_SHOP_GUEST_OFFER_MUST_BE_LOWER_THAN_PRICE"));
                        return;
                    }
                    if (offerValue * 100 < listingValue * 30L) {
                        notice(format("IKASHOP_SHOP_GUEST_OFFER_MUST_BE_HIGHER_THAN_PCT_OF_PRICE",
                                30));
                        return;
                    }
                }
                // Offer durations in seconds: 12 hours, 1 day, 3 days.
                long[] durations = {43200L, 86400L, 259200L};
                // The popup closes only if the state is the same game epoch and the callback
                // accepts the price.
                if (state != null && state.game && state.epoch == epoch
                        && callback.accept(yang, (int) won, durations[duration[0]])) {
                    dismissPopup();
                }
            } catch (NumberFormatException ignored) {
                notice(text("IKASHOP_BUSINESS_INVALID_ITEM_PRICE"));
            }
        };
        button(target, text("UI_OK"), 34, height - 32, 61, accept);
        button(target, text("UI_CANCEL"), 105, height - 32, 61, this::dismissPopup);
        yangField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        yangField.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_DONE) return false;
            accept.run();
            return true;
        });
    }

    /**
     * The initial amount is written with Locale.ROOT so its digits are plain ASCII and parse back
     * with the number parser; tapping the field opens a numeric editor with the same length limit.
     */
    private EditText priceField(FrameLayout target, long initialValue, int x,
                                int y, int width, int limit, int color) {
        EditText field = new PcIntroEditText(getContext());
        field.setTypeface(font);
        field.setTextColor(color);
        field.setSingleLine(true);
        PcTextSizes.set(field, 0, 11.0F, 0);
        field.setPadding(3, 0, 3, 0);
        field.setIncludeFontPadding(false);
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        field.setText(String.format(Locale.ROOT, "%d", initialValue));
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
        GradientDrawable fieldBackground = new GradientDrawable();
        fieldBackground.setColor(0xff000000);
        fieldBackground.setStroke(1, 0xff555555);
        field.setBackground(fieldBackground);
        target.addView(field, at(width, 18, x, y));
        useFieldEditor(field, text("IKASHOP_MONEY_INPUT_DIALOG_TITLE"), limit, true);
        return field;
    }

    /**
     * Trims and lowercases, then turns each k into three zeros, so "5k" is 5000 and "2kk" is
     * 2000000; any other text, or a result past the long range, throws NumberFormatException.
     */
    private long number(String text) { return Long.parseLong(text.trim().toLowerCase(Locale.ROOT)
            .replace("k", "000")); }

    /**
     * Adds a label and field side by side to parent and returns the field. A text row whose label
     * equals the localized item name gets completion from host.itemNames() after two typed
     * characters; the editor limit is fixed at 64, and the row field has no length filter of its
     * own.
     */
    private EditText inputRow(LinearLayout parent, String label, String initial, boolean numeric) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        TextView key = new TextView(getContext());
        key.setText(label);
        key.setTypeface(font);
        key.setTextColor(0xffecd391);
        PcTextSizes.set(key, 0, 11.0F, 0);
        row.addView(key, new LinearLayout.LayoutParams(150, 30));
        EditText field;
        if (label.equals(text("ITEM_NAME")) && !numeric) {
            AutoCompleteTextView completion = new AutoCompleteTextView(getContext());
            field = completion;
            completion.setThreshold(2);
            completion.setAdapter(new ArrayAdapter<>(getContext(),
                    android.R.layout.simple_dropdown_item_1line, host.itemNames()));
        } else {
            field = new PcIntroEditText(getContext());
        }
        field.setTypeface(font);
        field.setSingleLine(true);
        field.setTextColor(0xffffffff);
        PcTextSizes.set(field, 0, 13.0F, 0);
        field.setPadding(3, 0, 3, 0);
        field.setText(initial);
        field.setInputType(numeric
                ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
        row.addView(field, new LinearLayout.LayoutParams(140, 30));
        parent.addView(row);
        useFieldEditor(field, label, 64, numeric);
        return field;
    }

    /*
     * Builds an in-game trading panel as a FrameLayout over a PcIkarusBusinessState snapshot, drawing
     * item grids and turning taps, long presses and drags into host callbacks or sent actions. The
     * Host interface supplies character data, inventory, item metadata and popups, so the view holds
     * no game data of its own beyond the current state. SharedPreferences keeps three stores: cached
     * unit-and-total price estimates that expire after a week, up to 25 saved filter bodies, and a
     * merged notification log kept separately for each character name. Grids check the state epoch and
     * item bytes before acting, so a drag or tap on an item that changed in the meantime is dropped.
     */

	/**
	 * Callbacks into the surrounding client: identity, inventory, item lookups, drag feedback, the
	 * selection and inspect popups, and whisper and find requests.
	 */
	interface Host {
		String characterName();
		void raise(); boolean use(int cell, int vnum); void move(float dx, float dy);
		void changed();
		int[] inventory();
		List<String> itemNames(); String searchWireName(String name);
		Map<Integer,String> attributes();
		default void drag(Bitmap image,int count,float x,float y) { }
		default void endDrag() { }
		default void withdrawHover(int vnum,float x,float y) { }
		default boolean withdrawTarget(int vnum,float x,float y) { return false; }
		PcItemDetail inventoryItem(int window,int cell,int vnum); String itemName(int vnum); long gold();
		int height(int vnum);
		void select(PcItemDetail item,long yang,int won,String sale,List<String> labels,List<Runnable> actions,Runnable dismissed,float x,float y);
		void inspect(PcItemDetail item,String price,float x,float y); void dismissSelection(); void dismissInspect();
		void find(int entity,int map,int x,int y); void whisper(String name); void sentWhisper(String name,String text);
	}
	/**
	 * Tries the exact key first, then the "vnum:" fallback; each entry is
	 * "total,unit,amount,expiry". On an exact amount match the stored pair is returned, otherwise
	 * the combined value total+unit*100000000 is scaled by amount/seen. For example
	 * total=50000000, unit=1 and seen=10 with amount 5 gives 150000000*5/10=75000000, which splits
	 * to total 75000000 and unit 0. BigInteger stops overflow, the upper bound caps the estimate,
	 * and goodPrice must accept the split. Bad numbers skip to the next key, and null means
	 * nothing usable.
	 */
	private long[] cachedPrice(String wanted,int vnum,int amount) { for(String key:new String[]{wanted,"vnum:"+vnum}){String[] data=memories.getString("price:"+key,"").split(","); try{if(data.length==4){long total=Long.parseLong(data[0]),unit=Long.parseLong(data[1]),seen=Long.parseLong(data[2]); if(Long.parseLong(data[3])>=System.currentTimeMillis()/1000&&seen>0&&amount>0&&unit>=0&&unit<=3000){if(amount==seen&&PcIkarusCommands.goodPrice(total,(int)unit)) return new long[]{total,unit}; BigInteger estimate=BigInteger.valueOf(total+unit*100000000L).multiply(BigInteger.valueOf(amount)).divide(BigInteger.valueOf(seen)); if(estimate.signum()>0&&estimate.compareTo(BigInteger.valueOf(301999999999L))<=0){long value=estimate.longValue(); if(PcIkarusCommands.goodPrice(value%100000000,(int)(value/100000000))) return new long[]{value%100000000,value/100000000};}}}}catch(NumberFormatException ignored){} } return null; }
	/**
	 * The same text is stored under both keys so a later lookup by either the name or the vnum
	 * finds it, and it expires 604800 seconds (7 days) from now.
	 */
	private void rememberPrice(String key,int vnum,int count,long yang,int won) { String text=yang+","+won+","+count+","+(System.currentTimeMillis()/1000+604800); memories.edit().putString("price:"+key,text).putString("price:vnum:"+vnum,text).apply(); }
	/**
	 * Only the last 25 entries are read, and any body whose length is not 107 bytes is skipped.
	 * Malformed JSON or Base64 stops loading but keeps the entries already added.
	 */
	private void loadHistory() { try{JSONArray values=new JSONArray(memories.getString("filters","[]")); for(int i=Math.max(0,values.length()-25);i<values.length();i++){JSONObject value=values.getJSONObject(i); byte[] body=Base64.decode(value.getString("body"),Base64.NO_WRAP); if(body.length==107){history.add(body); historyNames.add(value.optString("name","")); historyTimes.add(value.optLong("time",0));}}}catch(JSONException|IllegalArgumentException ignored){} }
	/**
	 * The whole list is rewritten as one JSON array, with each body Base64-encoded without line
	 * wraps to match loadHistory.
	 */
	private void saveHistory() { JSONArray values=new JSONArray(); try{for(int i=0;i<history.size();i++){JSONObject value=new JSONObject(); value.put("body",Base64.encodeToString(history.get(i),Base64.NO_WRAP)); value.put("name",historyNames.get(i)); value.put("time",historyTimes.get(i)); values.put(value);} memories.edit().putString("filters",values.toString()).apply(); }catch(JSONException ignored){} }
	/**
	 * On a change of character it reloads that owner's saved log, keeping only 98-byte bodies and
	 * setting their last byte to 1. It then merges only when the state revision differs from the
	 * last one seen. Entries are keyed by notificationKey, and live state entries come second so
	 * they replace stored duplicates. The result is sorted newest first by time, trimmed to 4096
	 * and written back.
	 */
	private void updateNotifications() { String owner=host.characterName(); if(owner.isEmpty()) return; if(!owner.equals(notificationOwner)){notificationOwner=owner; seenNotifications=-1; notificationHistory.clear(); try{JSONArray values=new JSONArray(memories.getString("notifications:"+owner,"[]")); int limit=Math.min(4096,values.length()); for(int i=0;i<limit;i++){byte[] body=Base64.decode(values.getString(i),Base64.NO_WRAP); if(body.length==98){body[97]=1; notificationHistory.add(new PcIkarusBusinessState.Notification(body));}}}catch(JSONException|IllegalArgumentException ignored){}} if(seenNotifications==state.notificationsRevision) return; seenNotifications=state.notificationsRevision; LinkedHashMap<String,PcIkarusBusinessState.Notification> values=new LinkedHashMap<>(); for(PcIkarusBusinessState.Notification value:notificationHistory)values.put(notificationKey(value),value); for(PcIkarusBusinessState.Notification value:state.notifications)values.put(notificationKey(value),value); notificationHistory.clear(); notificationHistory.addAll(values.values()); notificationHistory.sort(Comparator.comparingLong((PcIkarusBusinessState.Notification value)->value.time).reversed()); if(notificationHistory.size()>4096)notificationHistory.subList(4096,notificationHistory.size()).clear(); JSONArray saved=new JSONArray(); for(PcIkarusBusinessState.Notification value:notificationHistory)saved.put(Base64.encodeToString(value.bytes,Base64.NO_WRAP)); memories.edit().putString("notifications:"+owner,saved.toString()).apply(); }
	/**
	 * Two notifications with the same time, type, what, who and format count as duplicates.
	 */
	private String notificationKey(PcIkarusBusinessState.Notification value) { return value.time+":"+value.type+":"+value.what+":"+value.who+":"+value.format; }
	private static FrameLayout.LayoutParams at(int width,int height,int left,int top) { FrameLayout.LayoutParams value=new FrameLayout.LayoutParams(width,height); value.leftMargin=left; value.topMargin=top; return value; }
	/**
	 * Closes the field editor first and the keyboard when it is this popup, then tells the host so
	 * it can redraw.
	 */
	private void dismissPopup() { dismissFieldEditor(); if(popup!=null){ if(keyboardPanel==popup)closePopupKeyboard(); removeView(popup); popup=null; averageText=null; host.changed(); } }
	/**
	 * This must be the last call on the view, since it recycles the cached bitmaps, and any later
	 * draw of a recycled bitmap fails.
	 */
	void release() { close(); for(Bitmap value:images.values())if(value!=null&&!value.isRecycled())value.recycle(); skin.release(); selectionEffect.release(); scrollArt.release(); button.release(); closeButton.release(); icons.release(); }
	private static native boolean nativeBusiness(int epoch,boolean open); private static native void nativeView(int epoch,int mode); private static native byte[][] nativeSnapshot(int epoch,int revision); private static native boolean nativeAction(int epoch,int kind,byte[] body,byte[] expected,int index); private static native int nativeFindShop(int epoch,int entity,int map,int x,int y); private static native boolean nativeWhisper(int epoch,byte[] packet);
	private final class Grid extends View {
		/**
		 * The cue fields (cueCell, cueHeight, cueValid) describe the drop highlight; dragEpoch is
		 * the state epoch captured at touch-down so stale gestures can be caught.
		 */
		final List<PcIkarusBusinessState.Item> items; final int cols,rows,page,unlocked; final boolean delivery; final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); PcIkarusBusinessState.Item downItem; float downX,downY,rawX,rawY; boolean dragging,cancelled,inspecting,cueValid; int dragEpoch,cueCell=-1,cueHeight=1;
		/**
		 * Registering in selectionViews lets clearSelection reach every grid.
		 */
		Grid(List<PcIkarusBusinessState.Item> values,int cols,int rows,int page,int unlocked,boolean delivery) { super(PcIkarusBusinessView.this.getContext()); items=values; this.cols=cols; this.rows=rows; this.page=page; this.unlocked=unlocked; this.delivery=delivery; paint.setTypeface(font); selectionViews.add(this); }
		/**
		 * Cells are 32 pixels square and numbered across all pages. With cols=5, rows=9 and page
		 * 1, the point (40,70) gives 1+2*5+45=56, and points outside the grid give -1. atCell
		 * matches tall items at every cell they cover, going down by cols per unit of height.
		 * current() is true only while the epoch is unchanged, the view is shown and the same id
		 * with the same bytes is still in the source list. hold opens the inspect popup after a
		 * long press.
		 */
		int cellAt(float x,float y) { if(x<0||y<0||x>=cols*32||y>=rows*32) return -1; return (int)x/32+(int)y/32*cols+page*cols*rows; } int cellAtScreen(float x,float y) { int[] origin=new int[2]; getLocationOnScreen(origin); return cellAt((x-origin[0])/screenScale(true),(y-origin[1])/screenScale(false)); } PcIkarusBusinessState.Item atCell(int cell) { if(cell<0)return null; for(PcIkarusBusinessState.Item value:items)for(int offset=0;offset<host.height(value.vnum);offset++)if(value.cell+cols*offset==cell)return value; return null; } boolean current(PcIkarusBusinessState.Item value) { if(state==null||state.epoch!=dragEpoch||!isShown())return false; for(PcIkarusBusinessState.Item source:delivery?state.delivery:(mode==6?state.guestItems:state.items)) if(source.id==value.id&&Arrays.equals(source.bytes,value.bytes)) return true; return false; } void cancelDrag() { if(inspecting)host.dismissInspect(); inspecting=false; removeCallbacks(hold); cancelled=true; dragging=false; downItem=null; cueCell=-1; host.endDrag(); invalidate(); } final Runnable hold=()->{ if(downItem==null)return; if(!current(downItem)){cancelDrag(); return;} inspecting=true; clearSelection(); host.inspect(downItem.detail(state.revision),downItem.price(),rawX,rawY); performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); }; @Override protected void onDetachedFromWindow() { cancelDrag(); super.onDetachedFromWindow(); }
		/**
		 * Slot backgrounds come first, then lock overlays (never on delivery grids), then items on
		 * this page only. The count sits at the bottom right of the item's full height.
		 */
		@Override protected void onDraw(Canvas canvas) { for(int cell=0;cell<cols*rows;cell++){int x=cell%cols*32,y=cell/cols*32; paint.setColor(Color.WHITE); canvas.drawBitmap(image("lite/common/slot/default.png"),x,y,paint); if(!delivery&&PcIkarusBusinessState.unlockIndex(cell)>=unlocked) canvas.drawBitmap(image("ultimate/lock_slot.png"),x,y,paint);} for(PcIkarusBusinessState.Item item:items) { if(item.cell/(cols*rows)!=page) continue; int visible=item.cell%(cols*rows); int x=visible%cols*32,y=visible/cols*32; Bitmap value=icons.find(item.vnum); if(value!=null){paint.setColor(Color.WHITE); canvas.drawBitmap(value,x,y,paint);} if(item.count>1){PcTextSizes.paint(paint,10,Typeface.NORMAL);paint.setTextAlign(Paint.Align.RIGHT);paint.setColor(Color.WHITE);
					// While an item is selected, its effect keeps requesting frames so it
					// animates. The cue rectangle is white when the drop fits and red when it does
					// not, clipped to the last row.
					paint.setShadowLayer(1,1,1,Color.BLACK); canvas.drawText(Integer.toUnsignedString(item.count),x+31,y+host.height(item.vnum)*32-2,paint);paint.clearShadowLayer();} if(PcIkarusBusinessView.this.isSelected(item)){ selectionEffect.draw(canvas,x,y,host.height(item.vnum)); postInvalidateOnAnimation(); } } if(cueCell>=page*cols*rows){int visible=cueCell%(cols*rows); paint.setColor(cueValid?0x80FFFFFF:0x80FF0000); canvas.drawRect(visible%cols*32,visible/cols*32,(visible%cols+1)*32,Math.min(rows,visible/cols+cueHeight)*32,paint);} }
		/**
		 * Touch-down records positions and the epoch and schedules the long press only when an
		 * item is under the finger.
		 */
		@Override public boolean onTouchEvent(android.view.MotionEvent event) { if(event.getActionMasked()==MotionEvent.ACTION_DOWN){downX=event.getX(); downY=event.getY();rawX=event.getRawX();rawY=event.getRawY(); dragEpoch=state.epoch; inspecting=false; cancelled=false; dragging=false; downItem=atCell(cellAt(downX,downY)); if(downItem!=null)postDelayed(hold,ViewConfiguration.getLongPressTimeout()); return true;}
			// A second pointer cancels the gesture. Dragging starts only in mode 0 on a
			// non-delivery grid after more than 12 pixels of movement, and it cancels any long
			// press or inspect that is running.
			if(event.getActionMasked()==MotionEvent.ACTION_CANCEL||event.getActionMasked()==MotionEvent.ACTION_POINTER_DOWN){cancelDrag(); return true;} if(event.getActionMasked()==MotionEvent.ACTION_MOVE&&downItem!=null){if(!current(downItem)){cancelDrag();return true;} if(mode==0&&!delivery&&(dragging||Math.hypot(event.getX()-downX,event.getY()-downY)>12)){removeCallbacks(hold); if(!dragging)clearSelection(); if(inspecting)host.dismissInspect(); inspecting=false; dragging=true; host.drag(icons.find(downItem.vnum),downItem.count,event.getRawX(),event.getRawY()); host.withdrawHover(downItem.vnum,event.getRawX(),event.getRawY()); cueCell=cellAt(event.getX(),event.getY()); cueHeight=host.height(downItem.vnum); cueValid=space(downItem.vnum,cueCell,downItem.id); invalidate();} return true;}
			// On a drop, liveness and the withdraw target are read before cancelDrag clears
			// downItem. Action 36 moves the item from its cell to the target cell, and action 7
			// sends its id when it is dropped outside the grid on a withdraw target.
			if(event.getActionMasked()==MotionEvent.ACTION_UP){removeCallbacks(hold); if(cancelled)return true; if(downItem!=null&&!current(downItem)){cancelDrag();return true;} if(dragging&&downItem!=null){PcIkarusBusinessState.Item dropped=downItem; int target=cellAt(event.getX(),event.getY()); boolean live=current(dropped); boolean withdraw=host.withdrawTarget(dropped.vnum,event.getRawX(),event.getRawY()); cancelDrag(); if(live&&target>=0&&target!=dropped.cell&&space(dropped.vnum,target,dropped.id))send(36,PcIkarusCommands.ints(dropped.cell,target),dropped.bytes,0); else if(live&&target<0&&withdraw)send(7,PcIkarusCommands.ints(dropped.id),dropped.bytes,0); return true;} if(inspecting){inspecting=false;downItem=null;return true;} downItem=null; performClick();
				// On delivery grids, a mostly horizontal swipe of more than 30 pixels turns the
				// page. Otherwise a tap must stay within 15 pixels (x plus y) and inside the grid.
				if(delivery&&Math.abs(downX-event.getX())>30&&Math.abs(downX-event.getX())>Math.abs(downY-event.getY())){PcIkarusBusinessView.this.page=Math.max(0,Math.min(2,page+(downX>event.getX()?1:-1))); clearSelection(); rebuild();return true;} if(Math.abs(downX-event.getX())+Math.abs(downY-event.getY())>15||event.getX()<0||event.getY()<0||event.getX()>=cols*32||event.getY()>=rows*32)return true; int cell=(int)event.getX()/32+((int)event.getY()/32)*cols+page*cols*rows; if(cell<page*cols*rows||cell>=(page+1)*cols*rows)return true;
				// A tap on any cell a tall item covers opens its menu, and a tap on an empty cell
				// in mode 0 calls emptyCell.
				for(PcIkarusBusinessState.Item item:items)for(int offset=0;offset<host.height(item.vnum);offset++)if(item.cell+cols*offset==cell){if(delivery)deliveryMenu(item); else saleMenu(item,mode==6,false); return true;} if(!delivery&&mode==0)emptyCell(cell);} return true; }
		/**
		 * The override calls super for accessibility and always reports the click as handled.
		 */
		@Override public boolean performClick() { super.performClick(); return true; }
	}
}

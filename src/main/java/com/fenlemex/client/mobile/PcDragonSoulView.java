/*
 * Runs the Dragon Soul window as two scaled child panels: a bag panel with one 32-cell page and
 * the equipment slots of the displayed deck, and a refine panel with material slots and mode
 * buttons. update() polls the host's 16-int state array and drives most state changes. It rebuilds
 * the cached item list when the inventory revision moves, opens or closes the refine panel when
 * the session flag changes, and reports refine results when the revision changes. Touch gestures,
 * external drops and market drags are checked locally with PcDragonSoulRules and then sent as int
 * arrays through Host.send. clear() increments actionEpoch, so confirmation callbacks and
 * long-press handlers created before a reset do nothing.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PcDragonSoulView extends FrameLayout {
    /**
     * Everything the view needs from outside: item prototypes and details, gold, drag ghosts,
     * notices, chat commands, confirmation and selection cards. send and state fall back to the
     * native bridge unless a host overrides them.
     */
    interface Host {
        PcItemProto.Entry proto(int vnum);

        int[] inventory();

        PcItemDetail item(int window, int cell, int vnum);

        long gold();

        void ghost(Bitmap icon, int quantity, float x, float y);

        void endDrag();

        void notice(String message);

        boolean command(String command);

        void question(String question, String answer, Runnable confirmed);

        void inspect(PcItemDetail item, float x, float y);

        void dismiss();

        void select(PcItemDetail item, String label, Runnable action, Runnable canceled, float x, float y);

        default boolean intercept(PcItemDetail item) {
            return false;
        }

        default boolean outside(PcItemDetail item, float x, float y) {
            return false;
        }

        default void dragOutside(PcItemDetail item, float x, float y) {}

        default boolean marketBlocked(int vnum) {
            return false;
        }

        void opened();

        /**
         * The boolean result matters: doRefine stores it as pending, so a host that reports
         * failure leaves the refine button usable.
         */
        default boolean send(int[] request) {
            return nativeAction(request);
        }

        /**
         * update() and shortcut() discard any array that is null or not exactly 16 ints long.
         */
        default int[] state() {
            return nativeState();
        }
    }

    /**
     * Resource paths from assets.json are resolved relative to this asset folder.
     */
    private static final String ROOT = "pc/ui/dragon-soul/";
    /**
     * image() prefixes every key without a slash with this string before looking it up, so the
     * keys in assets.json are full paths.
     */
    private static final String ORIGINAL = "d:/ykor work/ui/dragonsoul/";
    private final Host host;
    private final JSONObject mapping;
    private final JSONObject setBonuses;
    private final Typeface font;
    private final PcUiLayout bagLayout;
    private final PcUiLayout refineLayout;
    private final PcButtonSkin closeSkin;
    private final Panel bag;
    private final Panel refine;
    private final PcItemIcons icons;
    /**
     * Keyed by the resolved path, and null results are stored too, so a missing image is looked up
     * in the mapping only once.
     */
    private final HashMap<String, Bitmap> art = new HashMap<>();
    /**
     * Left, center and right pieces of the title bar, loaded in that order in the constructor.
     */
    private final Bitmap[] title = new Bitmap[3];
    private final ArrayList<PcItemDetail> inventory = new ArrayList<>();
    /**
     * Sized to match the 5 by 3 refine grid, but add() only ever fills indices 0 and 1, and cells
     * 2 and up are drawn as caps.
     */
    private final PcItemDetail[] materials = new PcItemDetail[15];
    /**
     * Maps a bag cell to the vnum that should pulse there; rebuilt on every update and pruned on
     * touch down.
     */
    private final HashMap<Integer, Integer> newItems = new HashMap<>();
    /**
     * The last accepted host state. update() reads it as owner, enabled, amethyst, qualified,
     * active deck, refine-open flag, session, revision, mode flag, result code, result window,
     * result cell, inventory revision, ack counter, index 14 and a set key used by bonuses().
     */
    private int[] state = new int[16];
    /**
     * session, revision and inventoryRevision start at -1 so the first valid state always counts
     * as a change.
     */
    private int session = -1;
    private int revision = -1;
    private int inventoryRevision = -1;
    private int owner;
    private int locale = -1;
    private boolean enabled;
    private boolean amethyst;
    private boolean qualified;
    /**
     * The deck whose set is active, or -1 for none; deck is the one currently shown, which can
     * differ.
     */
    private int active = -1;
    /**
     * The displayed deck, 0 or 1; it changes when the active deck changes to a new non-negative
     * value, or when a deck button is tapped.
     */
    private int deck;
    /**
     * The selected type tab, 0 to 5, or 0 to 6 when amethyst is on.
     */
    private int kind;
    /**
     * The selected page tab, 0 to 5, passed with kind to PcDragonSoulRules.bag to find the page's
     * first cell.
     */
    private int grade;
    /**
     * The refine mode, 0 to 3. The buttons set 0 to 2, and a session opened with a non-zero mode
     * flag uses 3, which also switches the title to the attribute-change text.
     */
    private int mode;
    private int selectedWindow = -1;
    private int selectedCell = -1;
    private boolean cardOpen;
    private float scale = 1f;
    /**
     * Set when doRefine's request is accepted by send. pendingAck keeps state[13] from that moment
     * so update() can see the counter move.
     */
    private boolean pending;
    private int pendingAck;
    /**
     * A resultWindow of 0 means there is no result item to draw or inspect.
     */
    private int resultWindow;
    private int resultCell;
    /**
     * startX and startY anchor the player position taken the first time it is reported while the
     * refine panel is open.
     */
    private boolean rangeReady;
    private int startX;
    private int startY;
    /**
     * Hover target: a bag or equipment cell through window and cell, or a refine slot through
     * hoverRefine. Each is -1 when unused.
     */
    private int hoverWindow = -1;
    private int hoverCell = -1;
    private int hoverRefine = -1;
    private boolean hoverValid;
    /**
     * Increased by clear(). Deferred callbacks capture it and return early if it has changed, so a
     * reset cancels any queued confirmation or long-press.
     */
    private int actionEpoch;

    /**
     * Throws IOException if either JSON file cannot be read or parsed, or if either layout is
     * missing. Every mapped image is decoded here, so drawing never loads assets. Panels are added
     * at their unscaled design sizes, and the whole view stays GONE until update() or toggle()
     * shows it.
     */
    PcDragonSoulView(Context context, Typeface font, PcThinBoard thin, Host host) throws IOException {
        super(context);
        this.host = host;
        this.font = font;
        icons = new PcItemIcons(context.getAssets());
        // The panels are moved and scaled with setX, setY and setScale instead of through layout
        // params, so their drawing can fall outside their nominal layout boxes.
        setClipChildren(false);
        try (InputStream input = PcAssets.open(context.getAssets(), ROOT + "assets.json")) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] bytes = new byte[4096];
            int read;
            while ((read = input.read(bytes)) != -1) buffer.write(bytes, 0, read);
            // The whole stream is buffered first because JSONObject needs the complete text; the
            // parse error is wrapped so callers deal with a single exception type.
            mapping = new JSONObject(buffer.toString("UTF-8"));
        } catch (JSONException error) {
            throw new IOException(error);
        }
        try (InputStream input = PcAssets.open(context.getAssets(), ROOT + "set-bonuses.json")) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] bytes = new byte[4096];
            int read;
            while ((read = input.read(bytes)) != -1) buffer.write(bytes, 0, read);
            setBonuses = new JSONObject(buffer.toString("UTF-8"));
        } catch (JSONException error) {
            throw new IOException(error);
        }
        bagLayout = PcUiLayout.load(context.getAssets(), ROOT + "inventory.json");
        refineLayout = PcUiLayout.load(context.getAssets(), ROOT + "refine.json");
        // The layouts are required; the close skin and title textures are only null-checked or
        // drawn conditionally later.
        if (bagLayout == null || refineLayout == null) throw new IOException("Alchemy layout missing");
        closeSkin = PcButtonSkin.load(context.getAssets(), "pc/ui/taskbar/", "close_button_01.sub", "close_button_02.sub", "close_button_03.sub");
        String[] edges = {"left", "center", "right"};
        for (int index = 0; index < 3; ++index)
            title[index] = PcUiTextures.load(context.getAssets(), "pc/ui/inventory/titlebar_" + edges[index] + ".tga");
        // Preload every mapped image.
        Iterator<String> keys = mapping.keys();
        while (keys.hasNext()) image(keys.next());
        // The flag chooses the refine layout and height; both panels share the same PcThinBoard
        // source for their frame.
        bag = new Panel(context, false, thin);
        refine = new Panel(context, true, thin);
        // 287x525 and 287x232 are the design sizes that hit(), onDraw and position() assume too.
        addView(bag, new FrameLayout.LayoutParams(287, 525));
        addView(refine, new FrameLayout.LayoutParams(287, 232));
        bag.setVisibility(GONE);
        refine.setVisibility(GONE);
        setVisibility(GONE);
    }

    private String localize(String key) {
        return PcGameLocale.current().text(key);
    }

    private void notice(String key) {
        host.notice(localize(key));
    }

    /**
     * Resolves a mapping key to a bitmap. A ".sub" resource describes a rectangle inside an atlas,
     * and that rectangle is cropped into a new bitmap. Any other resource is loaded directly. A
     * key with no mapping or a failed load yields null, and that null is cached as well.
     */
    private Bitmap image(String key) {
        String path = key.contains("/") ? key : ORIGINAL + key;
        if (art.containsKey(path)) return art.get(path);
        String resource = mapping.optString(path);
        Bitmap image = null;
        if (!resource.isEmpty()) {
            if (resource.endsWith(".sub")) {
                PcUiSubImage sub = PcUiSubImage.load(getContext().getAssets(), ROOT + resource);
                Bitmap atlas = sub == null ? null : PcUiTextures.loadAtlas(getContext().getAssets(), ROOT, sub.atlasName);
                if (atlas != null)
                    image = Bitmap.createBitmap(atlas, sub.source.left, sub.source.top,
                            sub.source.width(), sub.source.height());
            } else image = PcUiTextures.load(getContext().getAssets(), ROOT + resource);
        }
        // The resolved path is the cache key, so "x.tga" and the same key with ORIGINAL already
        // prefixed share one entry.
        art.put(path, image);
        return image;
    }

    /**
     * Linear scan of the cached list by window (words[1]) and cell (words[2]). Only windows 1, 2
     * and 5 are ever in the list, so other windows always return null.
     */
    private PcItemDetail find(int window, int cell) {
        for (PcItemDetail item : inventory)
            if (item.words[1] == window && item.words[2] == cell) return item;
        return null;
    }

    /**
     * A soul must both be a dragon soul by prototype and be valid under the current amethyst flag,
     * so turning amethyst off can make items in the list stop counting.
     */
    private boolean soul(PcItemDetail item) {
        return item != null && PcDragonSoulRules.isSoul(host.proto(item.words[3]))
                && PcDragonSoulRules.valid(item.words[3], amethyst);
    }

    /**
     * Compares by window and cell, not by object, so a fresh copy of an item already placed in a
     * material slot still counts as reserved.
     */
    private boolean reserved(PcItemDetail item) {
        if (item == null) return false;
        for (PcItemDetail material : materials)
            if (material != null && material.words[1] == item.words[1]
                    && material.words[2] == item.words[2])
                return true;
        return false;
    }

    /**
     * Returns the host's current item only if every word from index 1 on still matches the
     * snapshot. A changed quantity, seal or any other field returns null, so stale snapshots are
     * never acted on.
     */
    private PcItemDetail live(PcItemDetail item) {
        if (item == null) return null;
        PcItemDetail current = host.item(item.words[1], item.words[2], item.words[3]);
        if (current == null) return null;
        for (int index = 1; index < item.words.length; ++index)
            if (item.words[index] != current.words[index]) return null;
        return current;
    }

    /**
     * host.dismiss() is called only when this view opened the card, so cards opened by other code
     * stay up.
     */
    private void dismiss() {
        if (cardOpen) host.dismiss();
        cardOpen = false;
        selectedCell = -1;
        selectedWindow = -1;
    }

    /**
     * Resets the whole refine and selection state; the epoch increment voids any pending
     * confirmation callbacks that captured the old value.
     */
    private void clear() {
        Arrays.fill(materials, null);
        resultWindow = 0;
        resultCell = 0;
        pending = false;
        // Must come before any new callback is created for the reset state, since callbacks
        // compare against the value current when they were built.
        ++actionEpoch;
        dismiss();
        clearHover();
    }

    /**
     * Main polling step. It applies ownership changes, refreshes the item list, opens or closes
     * the refine session, turns result codes into notices, and reloads highlights. Steps run in
     * this order so each one sees the state set by the one before.
     */
    void update() {
        int[] next = host.state();
        if (next == null || next.length != 16) return;
        // Any change of owner, enabled or amethyst resets the materials and cancels gestures on
        // both panels, because cells and validity depend on all three.
        boolean ownerChanged = owner != next[0] || enabled != (next[1] != 0)
                || amethyst != (next[2] != 0);
        if (ownerChanged) {
            clear();
            bag.cancel();
            refine.cancel();
            // The panels are hidden only for a new owner or when disabled; an amethyst toggle
            // keeps them open with the cleared state.
            if (owner != next[0] || next[1] == 0) {
                bag.setVisibility(GONE);
                refine.setVisibility(GONE);
                session = -1;
            }
        }
        int oldActive = active;
        state = next;
        owner = next[0];
        enabled = next[1] != 0;
        amethyst = next[2] != 0;
        qualified = next[3] != 0;
        active = next[4];
        // Switching to a new active deck shows it, but deactivation (-1) leaves the displayed deck
        // where it was.
        if (active >= 0 && active != oldActive) deck = active;
        if (owner == 0 || !enabled) {
            setVisibility(GONE);
            return;
        }
        // Tab 6 exists only with amethyst, so it falls back to tab 0 when amethyst is off.
        if (!amethyst && kind == 6) kind = 0;
        // The list is rebuilt only when the inventory revision moves or ownership changed, not on
        // every poll.
        if (inventoryRevision != next[12] || ownerChanged) {
            inventoryRevision = next[12];
            inventory.clear();
            int[] packed = host.inventory();
            // Packed entries of 10 words each, starting at index 3: window, cell, vnum, ...
            if (PcInventoryState.valid(packed))
                for (int index = 3; index < packed.length; index += PcInventoryState.ITEM_WORDS) {
                    int window = packed[index];
                    // Only windows 1, 2 and 5 are kept, so find() never sees items from other
                    // windows.
                    if (window != 1 && window != 2 && window != 5) continue;
                    PcItemDetail item = host.item(window, packed[index + 1],
                            packed[index + 2]);
                    if (item != null) inventory.add(item);
                }
            // While a refine is pending the slots are left alone, because the revision result
            // below clears them; otherwise any material whose item changed or vanished is dropped.
            if (!pending) {
                for (int index = 0; index < materials.length; ++index)
                    if (materials[index] != null && live(materials[index]) == null)
                        materials[index] = null;
            }
            // The open card may describe an item that just changed, so it is closed on every
            // inventory refresh.
            if (cardOpen) dismiss();
        }
        // A new session id with the refine flag set opens both panels with fresh state, even if a
        // refine panel was already showing for an older session.
        if (next[5] != 0 && session != next[6]) {
            clear();
            session = next[6];
            revision = next[7];
            // Any non-zero mode flag maps straight to mode 3; modes 1 and 2 can only be chosen
            // with the buttons.
            mode = next[8] == 0 ? 0 : 3;
            refine.setVisibility(VISIBLE);
            bag.setVisibility(VISIBLE);
            host.opened();
            setVisibility(VISIBLE);
            bringToFront();
            position(true);
        }
        // The refine flag dropped while the panel is open: the panel closes locally and the bag
        // stays as it is.
        if (next[5] == 0 && refine.getVisibility() == VISIBLE) {
            clear();
            refine.setVisibility(GONE);
        }
        // A new revision is a finished server result, and it always ends pending whatever the
        // code.
        if (revision != next[7]) {
            revision = next[7];
            pending = false;
            // Codes 5 and 11 consume the materials and record where the result item landed, so the
            // refine panel can draw and inspect it.
            if (next[9] == 5 || next[9] == 11) {
                Arrays.fill(materials, null);
                resultWindow = next[10];
                resultCell = next[11];
                dismiss();
            } else if (next[9] >= 6 && next[9] <= 10) {
                String[] errors = {
                        "DRAGON_SOUL_CANNOT_REFINE_MORE", "DRAGON_SOUL_INVALID_DRAGON_SOUL",
                        "DRAGON_SOUL_NOT_ENOUGH_MONEY", "DRAGON_SOUL_NOT_ENOUGH_MATERIAL",
                        "DRAGON_SOUL_INVALID_DRAGON_SOUL"
                };
                // Codes 6 to 10 map in order onto the array; for example code 8 gives index 2, the
                // not-enough-money notice. Any other code shows nothing.
                notice(errors[next[9] - 6]);
            }
        }
        // The ack counter moved past the value saved at send time while index 14 is zero, without
        // a new revision, so the request is treated as refused.
        if (pending && next[13] != pendingAck && next[14] == 0) {
            pending = false;
            notice("DRAGON_SOUL_INVALID_DRAGON_SOUL");
        }
        // A language change closes the card so its action label is built again in the new language
        // next time.
        if (locale != PcGameLocale.revision()) {
            locale = PcGameLocale.revision();
            dismiss();
        }
        // The outer view hides once neither panel is visible, so it no longer takes touches or
        // draws.
        if (bag.getVisibility() != VISIBLE && refine.getVisibility() != VISIBLE)
            setVisibility(GONE);
        // Layout: revision, pair count, then (cell, vnum) pairs.
        int[] pulses = nativeHighlights();
        newItems.clear();
        // Highlights are used only if the length matches the declared pair count and they belong
        // to the current inventory revision. For example [r, 2, c1, v1, c2, v2] has length 6 =
        // 2*2+2.
        if (pulses != null && pulses.length >= 2 && pulses.length == pulses[1] * 2 + 2
                && pulses[0] == inventoryRevision)
            for (int index = 2; index < pulses.length; index += 2)
                newItems.put(pulses[index], pulses[index + 1]);
        bag.invalidate();
        refine.invalidate();
    }

    /**
     * Refreshes state first so the owner, enabled and qualified checks use current values rather
     * than the last poll.
     */
    void toggle() {
        update();
        if (owner == 0 || !enabled) return;
        if (!qualified) {
            notice("DRAGON_SOUL_UNQUALIFIED");
            return;
        }
        // Hiding the bag keeps the outer view visible while the refine panel is still open.
        if (bag.getVisibility() == VISIBLE) {
            bag.setVisibility(GONE);
            dismiss();
            if (refine.getVisibility() != VISIBLE) setVisibility(GONE);
        } else {
            bag.setVisibility(VISIBLE);
            setVisibility(VISIBLE);
            bringToFront();
            position(true);
        }
    }

    /**
     * Sends the close request and resets local state at once, without waiting for a server reply.
     */
    private void closeRefine() {
        if (refine.getVisibility() != VISIBLE) return;
        // A header-only request; size 50 matches the refine request layout even though no material
        // fields are filled.
        int[] request = request(0, 1, 50);
        host.send(request);
        clear();
        refine.setVisibility(GONE);
    }

    /**
     * Returns true when the back press was used. Refine closes first, and a second press closes
     * the bag.
     */
    boolean back() {
        if (getVisibility() != VISIBLE) return false;
        if (refine.getVisibility() == VISIBLE) closeRefine();
        else {
            bag.setVisibility(GONE);
            dismiss();
            setVisibility(GONE);
        }
        return true;
    }

    // Common request header: owner, session, inventory revision, type, action.
    private int[] request(int type, int action, int size) {
        // Callers choose the size: 50 fits a refine request (5 header ints plus 15 slots times 3 =
        // 50), and 11 fits a move or use request.
        int[] request = new int[size];
        request[0] = owner;
        request[1] = session;
        request[2] = inventoryRevision;
        request[3] = type;
        request[4] = action;
        return request;
    }

    /**
     * Lets other windows check, before a drop, whether add() would take the item into the slot
     * freeMaterialSlot picks.
     */
    boolean canAddInventory(PcItemDetail item) {
        return refine.getVisibility() == VISIBLE && accepts(item, freeMaterialSlot(item));
    }

    /**
     * Returns seven set-bonus values, all zero unless the soul sits in an equipment cell 32 to 45
     * of the active deck. (cell - 32) / 7 gives the deck, so 32 to 38 is deck 0 and 39 to 45 is
     * deck 1. The set is looked up by vnum / 10000 and then by state[15].
     */
    int[] bonuses(PcItemDetail soul) {
        int[] bonuses = new int[7];
        if (!enabled || active < 0 || state[15] <= 0 || soul == null || soul.words[1] != 2
                || soul.words[2] < 32 || soul.words[2] >= 46
                || (soul.words[2] - 32) / 7 != active)
            return bonuses;
        JSONObject setObject = setBonuses.optJSONObject(Integer.toString(soul.words[3] / 10000));
        JSONObject set = setObject == null ? null : setObject.optJSONObject(Integer.toString(state[15]));
        if (set == null) return bonuses;
        // The first "basis" entries read the "basic" table and the rest read "additional"; each
        // attribute type comes from words[17 + index * 3].
        for (int index = 0; index < 7; ++index) {
            JSONObject table = set.optJSONObject(index < set.optInt("basis") ? "basic" : "additional");
            int base = table == null ? 0 : table.optInt(Integer.toString(soul.words[index * 3 + PcItemDetail.ATTR_START]));
            // floor((x - 1) / 100) + 1 rounds x / 100 up for whole x; with weight 1.0, base 200
            // gives 2 and base 150 gives floor(1.49) + 1 = 2.
            if (base != 0)
                bonuses[index] = (int) Math.floor((base * set.optDouble("weight") - 1d) / 100d) + 1;
        }
        return bonuses;
    }

    void addInventory(PcItemDetail item) {
        if (refine.getVisibility() == VISIBLE) add(item, -1);
    }

    /**
     * Takes screen coordinates and returns a free bag cell that fits the vnum, or -1. Equipment
     * slots come back from slotAt as 2032 and up, so the 1344 bound turns them away.
     */
    int bagCellAt(float x, float y, int vnum) {
        if (!enabled || !PcDragonSoulRules.valid(vnum, amethyst)
                || !bag.hit(x, y))
            return -1;
        int cell = bag.slotAt(bag.localX(x), bag.localY(y));
        return cell >= 0 && cell < 1344
                && PcDragonSoulRules.fitsBag(vnum, cell) && find(5, cell) == null ? cell : -1;
    }

    /**
     * Scans only the 32 cells of the page for the soul's kind at the current grade tab, not every
     * grade; -1 means that page is full.
     */
    int firstBagCell(int vnum) {
        if (!enabled || !PcDragonSoulRules.valid(vnum, amethyst))
            return -1;
        int type = PcDragonSoulRules.kind(vnum);
        int first = PcDragonSoulRules.bag(type, PcDragonSoulRules.grade(vnum), 0);
        // Unlike bagCellAt, cells are not checked with fitsBag; the page start from
        // PcDragonSoulRules.bag decides the range.
        for (int cell = first; cell < first + 4 * 8; ++cell)
            if (find(5, cell) == null) return cell;
        return -1;
    }

    /**
     * Closes the refine panel once the player moves more than 1000 units on either axis from where
     * they stood when it was first seen open. The anchor resets whenever the panel is hidden.
     */
    void playerPosition(int[] player) {
        if (refine.getVisibility() != VISIBLE) {
            rangeReady = false;
            return;
        }
        // A missing position or a zero first element is ignored without touching the anchor.
        if (player == null || player.length < 3 || player[0] == 0) return;
        // The long casts keep the subtraction from overflowing for coordinates near the int
        // limits.
        if (!rangeReady) {
            startX = player[1];
            startY = player[2];
            rangeReady = true;
        } else if (Math.abs((long) player[1] - startX) > 1_000
                || Math.abs((long) player[2] - startY) > 1_000) closeRefine();
    }

    /**
     * An unknown prototype counts as expired. Only items with the TIMER_BASED_ON_WEAR limit can
     * expire, when words[11] is zero or less; all others never do.
     */
    private boolean expires(PcItemDetail item) {
        PcItemProto.Entry proto = host.proto(item.words[3]);
        if (proto == null) return true;
        for (String type : proto.limitTypes)
            if (type.equals("TIMER_BASED_ON_WEAR")) return item.words[11] <= 0;
        return false;
    }

    /**
     * Asks before toggling deck 0 or 1 from a shortcut. The question text depends on whether that
     * deck is the active one, and any other index is ignored.
     */
    void shortcut(int index) {
        int[] shortcut = host.state();
        if (shortcut == null || shortcut.length != 16 || shortcut[0] == 0
                || shortcut[1] == 0 || index < 0 || index > 1)
            return;
        int expectedOwner = shortcut[0];
        int current = shortcut[4];
        // expectedOwner and current are captured so the confirmation can tell whether the state changed
        // while the dialog was open.
        host.question(PcAlchemyShortcutWords.question(PcGameLocale.language(),
                        current == index), "", () -> {
                    // Re-reads state on confirm and gives up if the owner, enabled flag or active
                    // deck changed, so the command always matches the question that was shown.
                    int[] confirmed = host.state();
                    if (confirmed == null || confirmed.length != 16
                            || confirmed[0] != expectedOwner || confirmed[1] == 0
                            || confirmed[4] != current)
                        return;
                    host.command(current == index ? "/dragon_soul deactivate" :
                            "/dragon_soul activate " + index);
                });
    }

    /**
     * Works as a toggle: any active deck is deactivated, whichever deck is displayed.
     */
    private void activate() {
        if (!qualified) {
            notice("DRAGON_SOUL_UNQUALIFIED");
            return;
        }
        // Deactivation does not check qualification again past the first test, and sends no deck
        // index.
        if (active >= 0) {
            host.command("/dragon_soul deactivate");
            return;
        }
        // Activation needs at least one valid, unexpired soul among the displayed deck's 7
        // (amethyst) or 6 slots; otherwise the expired notice is shown.
        for (int index = 0; index < (amethyst ? 7 : 6); ++index) {
            PcItemDetail item = find(2, 32 + deck * 7 + index);
            if (soul(item) && !expires(item)) {
                host.command("/dragon_soul activate " + deck);
                return;
            }
        }
        notice("DRAGON_SOUL_EXPIRED");
    }

    /**
     * Opens the host's action card for an item and records it as selected so its cell draws the
     * selection effect. The host can take over through intercept.
     */
    private void select(PcItemDetail item, float x, float y) {
        if (item == null || host.intercept(item)) return;
        dismiss();
        selectedWindow = item.words[1];
        selectedCell = item.words[2];
        cardOpen = true;
        // The label depends on context: refine when the refine panel is open and the item is not
        // equipped, otherwise unequip or equip. Empty localizations fall back to generic mobile
        // texts.
        String action = localize(refine.getVisibility() == VISIBLE && item.words[1] != 2 ? "DO_REFINE" :
                item.words[1] == 2 ? "DRAGON_SOUL_ACTION_UNEQUIP" : "DRAGON_SOUL_ACTION_EQUIP");
        if (action.isEmpty()) action = localize(item.words[1] == 2 ? "MOBILE_UNEQUIP" :
                "MOBILE_EQUIP");
        if (action.isEmpty()) action = localize("MOBILE_USE");
        // The card callback runs later, so it captures the epoch and re-checks the item before
        // acting.
        int epoch = actionEpoch;
        host.select(item, action, () -> {
                    cardOpen = false;
                    // cardOpen is cleared first, because the host has already closed its card when
                    // the action runs.
                    if (epoch != actionEpoch || live(item) == null) return;
                    // A bag item is equipped into the slot column for its kind in the displayed
                    // deck; for example kind 3 in deck 1 gives cell 32 + 7 + 3 = 42.
                    if (refine.getVisibility() == VISIBLE && item.words[1] != 2) add(item, -1);
                    else if (item.words[1] == 5)
                        move(item, 2, 32 + deck * 7 + PcDragonSoulRules.kind(item.words[3]));
                    else {
                        // An equipped item goes back to the first free cell of its page, or the
                        // bag-full notice appears if there is none.
                        int cell = firstBagCell(item.words[3]);
                        if (cell >= 0) move(item, 5, cell);
                        else notice("SHOP_INVENTORY_FULL");
                    }
                }, () -> {
                    cardOpen = false;
                    selectedWindow = -1;
                    selectedCell = -1;
                    bag.invalidate();
                }, x, y);
        bag.invalidate();
    }

    /**
     * Rejects non-souls, items already placed as materials and anything while a refine is pending.
     */
    private boolean canMove(PcItemDetail item, int window, int cell) {
        if (!soul(item) || reserved(item) || pending) return false;
        // Equipping is allowed only from the bag into an empty cell 32 to 45 whose column (cell -
        // 32) % 7 equals the soul's kind, and never for an expired soul.
        if (window == 2)
            return item.words[1] == 5 && cell >= 32 && cell < 46
                    && (cell - 32) % 7 == PcDragonSoulRules.kind(item.words[3])
                    && !expires(item) && find(window, cell) == null;
        // Any other target must be an empty bag cell that fitsBag accepts; windows other than 2
        // and 5 always fail.
        return window == 5 && PcDragonSoulRules.fitsBag(item.words[3], cell)
                && find(window, cell) == null;
    }

    /**
     * Validates, checks the seal word, then sends a type 1 request with source and target. Moves
     * into or out of equipment go through a two-line warning dialog first.
     */
    private void move(PcItemDetail item, int window, int cell) {
        if (!canMove(item, window, cell)) {
            notice("DRAGON_SOUL_UNMATCHED_SLOT");
            return;
        }
        // Only items whose words[7] is 0 or -2 can move; others get the seal notice matching their
        // direction.
        if (item.words[7] != 0 && item.words[7] != -2) {
            notice(item.words[1] == 2 ? "DRAGON_SOUL_SEAL_CANNOT_UN_EQUIP" :
                    "DRAGON_SOUL_SEAL_CANNOT_EQUIP");
            return;
        }
        // send may run after a dialog, so it re-validates against the epoch, enabled flag, move
        // rules and live item before sending.
        int epoch = actionEpoch;
        Runnable send = () -> {
            if (epoch != actionEpoch || !enabled || !canMove(item, window, cell)
                    || live(item) == null) return;
            int[] request = request(1, 1, 11);
            request[5] = item.words[1];
            request[6] = item.words[2];
            request[7] = item.words[3];
            request[8] = window;
            request[9] = cell;
            host.send(request);
            dismiss();
        };
        // Bag-to-bag moves are sent at once; anything involving window 2 asks first.
        if (window == 2 || item.words[1] == 2)
            host.question(localize(item.words[1] == 2 ?
                    "DRAGON_SOUL_UNEQUIP_WARNING1" : "DRAGON_SOUL_EQUIP_WARNING1"),
                    localize(item.words[1] == 2 ? "DRAGON_SOUL_UNEQUIP_WARNING2" :
                            "DRAGON_SOUL_EQUIP_WARNING2"), send);
        else send.run();
    }

    /**
     * In mode 2 a soul goes into slot 1 and anything else into slot 0; mode 3 reverses that. Modes
     * 0 and 1 take the first empty of the two slots, or -1 when both are full.
     */
    private int freeMaterialSlot(PcItemDetail item) {
        if (mode == 2) return soul(item) ? 1 : 0;
        if (mode == 3) return soul(item) ? 0 : 1;
        for (int index = 0; index < 2; ++index) if (materials[index] == null) return index;
        return -1;
    }

    /**
     * Decides whether an item may go into a material slot. Sealed, equipped, reserved or
     * out-of-range cases and occupied slots always fail, and so does every item while pending.
     */
    private boolean accepts(PcItemDetail item, int slot) {
        if (item == null || pending || reserved(item) || (item.words[7] != 0 &&
                item.words[7] != -2) || item.words[1] == 2 || slot < 0 || slot >= 2 ||
                materials[slot] != null)
            return false;
        // Mode 2 slot 0 takes any item that PcDragonSoulRules.material recognizes, souls or not.
        if (mode == 2 && slot == 0)
            return PcDragonSoulRules.material(host.proto(item.words[3])) >= 0;
        // Mode 3 slot 1 takes only vnum 100_700 from window 1.
        if (mode == 3 && slot == 1)
            return item.words[1] == 1 && item.words[3] == 100_700;
        // Every other slot needs a soul that canRefine allows for the current mode.
        if (!soul(item) || !PcDragonSoulRules.canRefine(mode, item.words[3]))
            return false;
        if (mode == 2) return slot == 1;
        if (mode == 3) return slot == 0;
        // In modes 0 and 1, slot 1 stays closed until slot 0 is filled, and each new soul must be
        // compatible with every soul already placed.
        if (slot == 1 && materials[0] == null) return false;
        for (PcItemDetail material : materials)
            if (material != null && !PcDragonSoulRules.compatible(mode, material.words[3],
                    item.words[3])) return false;
        return true;
    }

    /**
     * A negative slot asks freeMaterialSlot to choose one. A refused item shows the invalid notice
     * and changes nothing.
     */
    private void add(PcItemDetail item, int slot) {
        if (slot < 0) slot = freeMaterialSlot(item);
        if (!accepts(item, slot)) {
            notice("DRAGON_SOUL_INVALID_DRAGON_SOUL");
            return;
        }
        materials[slot] = item;
        resultWindow = 0;
        dismiss();
        // In mode 3, placing the soul also fills slot 1 with the first unsealed window-1 item of
        // vnum 100_700 from the list, if there is one.
        if (mode == 3 && slot == 0 && materials[1] == null) {
            for (PcItemDetail candidate : inventory)
                if (candidate.words[1] == 1 && candidate.words[3] == 100_700 &&
                    (candidate.words[7] == 0 || candidate.words[7] == -2)) {
                    materials[1] = candidate;
                    break;
                }
        }
        refine.invalidate();
        bag.invalidate();
    }

    /**
     * Returns the vnum of the first soul among the materials, or 0; fee() and the mode 3 count
     * label depend on it.
     */
    private int soulVnum() {
        for (PcItemDetail material : materials) if (soul(material)) return material.words[3];
        return 0;
    }

    /**
     * The fee is 0 until a soul is placed. Otherwise it comes from the mode, the soul's vnum and
     * the material index of slot 0's prototype, with -1 for an empty slot 0.
     */
    private int fee() {
        int soul = soulVnum();
        if (soul == 0) return 0;
        PcItemDetail firstMaterial = materials[0];
        // In mode 2 slot 0 holds the material item; in the other modes slot 0 is itself a soul
        // whose prototype is passed the same way.
        return PcDragonSoulRules.fee(mode, soul, firstMaterial == null ? -1 : PcDragonSoulRules.material(host.proto(firstMaterial.words[3])));
    }

    /**
     * Sends the refine request once both slots are filled, every material is still live, mode 3
     * has enough stones and gold covers the fee.
     */
    private void doRefine() {
        if (pending) return;
        if (materials[0] == null || materials[1] == null) {
            notice("DRAGON_SOUL_NOT_ENOUGH_MATERIAL");
            return;
        }
        // Any stale material resets the whole panel rather than just that slot.
        for (PcItemDetail material : materials)
            if (material != null && live(material) == null) {
                clear();
                notice("DRAGON_SOUL_INVALID_DRAGON_SOUL");
                return;
            }
        // Mode 3 adds up the quantities (words[4]) of all unsealed window-1 stones in the cached
        // list, not only the one in slot 1, and compares the sum with attrCount for the soul.
        if (mode == 3) {
            int stones = 0;
            for (PcItemDetail item : inventory)
                if (item.words[1] == 1 && item.words[3] == 100_700 &&
                        (item.words[7] == 0 || item.words[7] == -2))
                    stones += item.words[4];
            if (stones < PcDragonSoulRules.attrCount(soulVnum())) {
                notice("DRAGON_SOUL_NOT_ENOUGH_MATERIAL");
                return;
            }
        }
        if (host.gold() < fee()) {
            notice("DRAGON_SOUL_NOT_ENOUGH_MONEY");
            return;
        }
        // The action code is mode + 2 for modes 0 to 2 (2, 3, 4) and 13 for mode 3.
        int[] request = request(0, mode == 3 ? 13 : mode + 2, 50);
        for (int index = 0; index < materials.length; ++index)
            if (materials[index] != null) {
                // Each slot fills a triple of window, cell and vnum: slot 0 at 5 to 7, slot 1 at 8
                // to 10; empty slots stay zero.
                request[5 + index * 3] = materials[index].words[1];
                request[6 + index * 3] = materials[index].words[2];
                request[7 + index * 3] = materials[index].words[3];
            }
        // Saved before sending so update() can tell a refusal from a reply that came in before the
        // next poll.
        pendingAck = state[13];
        // pending follows the send result, so a refused send leaves the button ready again.
        pending = host.send(request);
        dismiss();
        refine.invalidate();
    }

    /**
     * Handles a drop at screen coordinates. It returns false only when the point is off both
     * panels, so the caller can deal with the drop; every drop on a panel is used, even when
     * nothing happens.
     */
    boolean dropItem(PcItemDetail item, float x, float y) {
        if (!hitScreen(x, y)) return false;
        hover(item, x, y);
        int refineSlot = hoverRefine;
        // hover() works out the target; a refine slot hit goes straight to add(), which shows its
        // own notice on rejection.
        if (refineSlot >= 0) {
            add(item, refineSlot);
            clearHover();
            return true;
        }
        int dropWindow = hoverWindow;
        int dropCell = hoverCell;
        clearHover();
        // A drop on a panel area that is not a cell is swallowed without a notice.
        if (dropWindow < 0) return true;
        // Bag and equipment items are moved; items from other windows can only be used on a soul.
        if (item != null && (item.words[1] == 5 || item.words[1] == 2))
            move(item, dropWindow, dropCell);
        else {
            PcItemDetail target = find(dropWindow, dropCell);
            // The dropped item must be usable on the target soul according to useOn; confirmation
            // sends a type 2 request carrying the target cell and vnum.
            if (item != null && soul(target) && PcDragonSoulRules.useOn(host.proto(item.words[3]), target)) {
                int epoch = actionEpoch;
                host.question(localize("INVENTORY_REALLY_USE_ITEM"), "", () -> {
                    if (epoch != actionEpoch || live(item) == null || live(target) == null)
                        return;
                    // Both items are checked again after the dialog, since either may have changed
                    // while it was open.
                    int[] request = request(2, 0, 11);
                    request[5] = item.words[1];
                    request[6] = item.words[2];
                    request[7] = item.words[3];
                    request[8] = dropWindow;
                    request[9] = dropCell;
                    request[10] = target.words[3];
                    host.send(request);
                });
            } else notice("DRAGON_SOUL_UNMATCHED_SLOT");
        }
        return true;
    }

    /**
     * Computes the hover target and whether the dragged item is valid there, then redraws both
     * panels. Refine slots use accepts(); bag and equipment cells use canMove, except window-1
     * items, which need a soul target that useOn accepts.
     */
    void hover(PcItemDetail item, float x, float y) {
        clearHover();
        if (!hitScreen(x, y)) return;
        // The refine panel is checked first, though the default placement keeps the panels side by
        // side without overlap.
        if (refine.hit(x, y)) {
            int slot = refine.slotAt(refine.localX(x), refine.localY(y));
            if (slot >= 0) {
                hoverRefine = slot;
                hoverValid = accepts(item, slot);
            }
        } else if (bag.hit(x, y)) {
            int slot = bag.slotAt(bag.localX(x), bag.localY(y));
            if (slot >= 0) {
                // Slots from 2000 on are equipment cells.
                hoverWindow = slot >= 2000 ? 2 : 5;
                hoverCell = slot >= 2000 ? slot - 2000 : slot;
                PcItemDetail target = find(hoverWindow, hoverCell);
                // A null item always hovers as invalid.
                hoverValid = item != null && (item.words[1] == 1 ? soul(target) &&
                        PcDragonSoulRules.useOn(host.proto(item.words[3]), target) : canMove(item, hoverWindow, hoverCell));
            }
        }
        bag.invalidate();
        refine.invalidate();
    }

    /**
     * Resets all three hover fields; hoverValid keeps its value because it is read only while a
     * target is set.
     */
    void clearHover() {
        hoverRefine = -1;
        hoverCell = hoverWindow = -1;
        if (bag != null) bag.invalidate();
        if (refine != null) refine.invalidate();
    }

    /**
     * Lets a market drag land only on an empty bag cell that fits a valid soul vnum; equipment
     * slots (2000 and up) are refused.
     */
    boolean marketReceive(int vnum, float x, float y) {
        if (getVisibility() != VISIBLE || !bag.hit(x, y)) return false;
        int slot = bag.slotAt(bag.localX(x), bag.localY(y));
        return PcDragonSoulRules.isSoul(host.proto(vnum)) &&
                PcDragonSoulRules.valid(vnum, amethyst) &&
                slot >= 0 && slot < 2000 && PcDragonSoulRules.fitsBag(vnum, slot) &&
                find(5, slot) == null;
    }

    /**
     * Shows the market drag's hover on bag cells only, with validity from marketReceive.
     */
    void marketHover(int vnum, float x, float y) {
        clearHover();
        if (getVisibility() == VISIBLE && bag.hit(x, y)) {
            int slot = bag.slotAt(bag.localX(x), bag.localY(y));
            // Only bag cells below 2000 get a hover; equipment slots are left unmarked.
            if (slot >= 0 && slot < 2000) {
                hoverWindow = 5;
                hoverCell = slot;
                hoverValid = marketReceive(vnum, x, y);
                bag.invalidate();
            }
        }
    }

    /**
     * True when either panel is visible and contains the screen point; used both for touch routing
     * and for drop handling.
     */
    boolean hitScreen(float x, float y) {
        return getVisibility() == VISIBLE && (bag.hit(x, y) || refine.hit(x, y));
    }

    /**
     * A touch that starts outside both panels returns false, so it reaches the views underneath;
     * later events of an accepted gesture go to the children as usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN &&
                !hitScreen(event.getRawX(), event.getRawY()))
            return false;
        return super.dispatchTouchEvent(event);
    }

    /**
     * scale is the HUD scale capped so the 584x535 design area, both panels side by side, fits the
     * view. For example 2000x1000 gives min(3.42, 1.87), so at most 1.87. With place set, the bag
     * sits 12 px from the right edge and is centered vertically, and refine sits to its left.
     */
    private void position(boolean place) {
        if (getWidth() == 0) return;
        // Nothing is done before the first layout pass, since the width and height used here would
        // still be zero.
        scale = Math.min(MobileHudLayout.scale(getWidth(), getHeight()),
                Math.min(getWidth() / 584f, getHeight() / 535f));
        for (Panel panel : new Panel[]{bag, refine}) {
            // A pivot at the origin makes scaling grow from the top-left corner, so setX and setY
            // stay the panel's top-left on screen, which hit() and localX rely on.
            panel.setPivotX(0);
            panel.setPivotY(0);
            panel.setScaleX(scale);
            panel.setScaleY(scale);
        }
        if (!place) return;
        bag.setX(Math.max(0f, getWidth() - scale * 287f - 12f));
        bag.setY(Math.max(0f, (getHeight() - scale * 525f) / 2f));
        // Refine is placed 297 scaled units left of the bag: the 287 panel width plus a 10-unit
        // gap, clamped at 0.
        refine.setX(Math.max(0f, bag.getX() - scale * 297f));
        refine.setY(bag.getY());
    }

    /**
     * Every size change places both panels again from scratch, discarding any position set by
     * dragging the title bar.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        position(true);
    }

    private native static boolean nativeAction(int[] request);

    private native static int[] nativeState();

    /**
     * Called on touch down of a bag item with the current inventory revision, cell and vnum,
     * together with removing its local pulse.
     */
    private native static void nativeInspect(int revision, int cell, int vnum);

    /**
     * Read in update() as the highlight pulses for new items; see the layout described there.
     */
    private native static int[] nativeHighlights();

    /**
     * Draws and handles touches for one panel; refining chooses the refine layout and size.
     * Gestures are tracked with down position, drag state and a long-press inspect, and all
     * coordinates inside are unscaled panel units.
     */
    private final class Panel extends View {
        /**
         * selection animates the selected cell; activated animates cells of the active deck and
         * newly highlighted bag items.
         */
        final PcSlotSelectionEffect selection =
                new PcSlotSelectionEffect(getContext().getAssets());
        final PcSlotSelectionEffect activated = new PcSlotSelectionEffect(getContext().getAssets(), false);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Drawable board;
        final boolean refining;
        final PcUiLayout layout;
        /**
         * Panel-local slot code at touch down: a refine slot, a bag cell, or 2000 plus an
         * equipment cell; -1 for none.
         */
        int downSlot = -1;
        boolean tracking;
        boolean dragging;
        boolean inspecting;
        boolean moving;
        PcItemDetail dragged;
        PcItemDetail previewItem;
        float downX;
        float downY;
        float rawX;
        float rawY;
        float startX;
        float startY;
        int gestureEpoch;
        /**
         * Long-press inspect, fired 500 ms after touch down. It does nothing if the gesture ended,
         * became a drag or title move, the panel was hidden, or a reset happened since the touch
         * began.
         */
        private final Runnable hold = () -> {
            if (!tracking || dragging || moving || !isShown() || gestureEpoch != actionEpoch)
                return;
            PcItemDetail source = previewItem;
            if (source == null) return;
            PcItemDetail current = find(source.words[1], source.words[2]);
            // The item at the same cell must still have exactly the same words as at touch down,
            // so a changed item is never inspected.
            if (current != null && Arrays.equals(current.words, source.words)) {
                inspecting = true;
                host.inspect(current, rawX, rawY);
            }
        };

        /**
         * The board is built at the fixed design size and stretched over it in onDraw; clickable
         * keeps the panel receiving the whole gesture.
         */
        Panel(Context context, boolean refining, PcThinBoard thin) {
            super(context);
            this.refining = refining;
            layout = refining ? refineLayout : bagLayout;
            board = thin.create(getResources(), 287, refining ? 232 : 525);
            setClickable(true);
        }

        /**
         * Layout coordinates are absolute within the layout file, so the root node's x and y are
         * subtracted to get panel-local positions.
         */
        int px(String id) {
            return layout.find(id).x - layout.root().optInt("x");
        }

        int py(String id) {
            return layout.find(id).y - layout.root().optInt("y");
        }

        /**
         * Compares screen coordinates with the panel's on-screen origin and its scaled design
         * size; a hidden panel or a hidden parent never hits.
         */
        boolean hit(float x, float y) {
            return getVisibility() == VISIBLE && PcDragonSoulView.this.getVisibility() == VISIBLE
                    && x >= screenX() && y >= screenY() && x < screenX() + scale * 287
                    && y < screenY() + (refining ? 232 : 525) * scale;
        }

        float screenX() {
            int[] location = new int[2];
            getLocationOnScreen(location);
            return location[0];
        }

        float screenY() {
            int[] location = new int[2];
            getLocationOnScreen(location);
            return location[1];
        }

        /**
         * Converts a screen coordinate to unscaled panel units; for example screen x 300 with the
         * panel at 100 and scale 2 gives 100.
         */
        float localX(float x) {
            return (x - screenX()) / scale;
        }

        float localY(float y) {
            return (y - screenY()) / scale;
        }

        void bitmap(Canvas canvas, String image, int x, int y) {
            Bitmap source = image(image);
            paint.setColor(Color.WHITE);
            if (source != null) canvas.drawBitmap(source, x, y, paint);
        }

        void label(Canvas canvas, String text, float x, float y, boolean center) {
            paint.setTypeface(font);
            PcTextSizes.paint(paint, 11, Typeface.NORMAL);
            paint.setTextAlign(center ? Paint.Align.CENTER : Paint.Align.LEFT);
            paint.setColor(0xffeee1bf);
            canvas.drawText(text, x, y, paint);
        }

        /**
         * pressed chooses the down image and so works as a selected or pressed look, not as input
         * blocking. The text is centered on the default image, and nothing is written when that
         * image is missing.
         */
        void button(Canvas canvas, String id, String text, boolean pressed) {
            JSONObject node = layout.find(id).source;
            bitmap(canvas, node.optString(pressed ? "down_image" : "default_image"), px(id), py(id));
            Bitmap artwork = image(node.optString("default_image"));
            if (artwork != null) {
                paint.setTypeface(font);
                PcTextSizes.paint(paint, 11, Typeface.NORMAL);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setColor(0xffeee1bf);
                // With a face 50 wide and text measuring 60, the size becomes 11 * 44 / 60, about
                // 8.07.
                float width = paint.measureText(text);
                // Shrink the text to fit the button face.
                if (width > artwork.getWidth() - 6)
                    PcTextSizes.paint(paint, 11f * (artwork.getWidth() - 6) / width, Typeface.NORMAL);
                // Subtracting the average of ascent and descent puts the baseline so the glyphs
                // sit centered vertically on the face.
                canvas.drawText(text, px(id) + artwork.getWidth() / 2f,
                        py(id) + artwork.getHeight() / 2f -
                                (paint.ascent() + paint.descent()) / 2f, paint);
            }
        }

        /**
         * Hit test in panel units for a layout button. Without an image it uses the node's width
         * and height, or 36 by 27, and it allows 3 extra units above and below.
         */
        boolean buttonAt(String id, float x, float y) {
            JSONObject node = layout.find(id).source;
            Bitmap image = image(node.optString("default_image"));
            int width = image == null ? node.optInt("width", 36) : image.getWidth();
            int height = image == null ? node.optInt("height", 27) : image.getHeight();
            return x >= px(id) && x < px(id) + width && y >= py(id) - 3 &&
                    y < py(id) + height + 3;
        }

        /**
         * The layout node depends on amethyst, which decides whether there are 7 or 6 equipment
         * slots.
         */
        JSONArray equipSlots() {
            return bagLayout.find(amethyst ? "EquipmentSlot7" : "EquipmentSlot6")
                    .source.optJSONArray("slot");
        }

        /**
         * Maps panel-local coordinates to a slot code, or -1 if outside every slot.
         */
        int slotAt(float x, float y) {
            if (refining) {
                if (x < 15 || x >= 175 || y < 39 || y >= 135) return -1;
                // Refine grid of 5 columns by 3 rows of 32 units from (15, 39); for example (50,
                // 80) gives row 1, column 1, slot 6.
                return ((int) y - 39) / 32 * 5 + ((int) x - 15) / 32;
            }
            // Bag grid of 8 by 4 from (15, 355); the local index 0 to 31 is turned into a global
            // cell through the current kind and grade.
            if (x >= 15 && x < 271 && y >= 355 && y < 483)
                return PcDragonSoulRules.bag(kind, grade,
                        ((int) y - 355) / 32 * 8 + ((int) x - 15) / 32);
            JSONArray slots = equipSlots();
            for (int index = 0; index < slots.length(); ++index) {
                JSONObject slot = slots.optJSONObject(index);
                int slotX = slot.optInt("x");
                int slotY = slot.optInt("y");
                // Equipment slots return 2032 + deck * 7 + index, so subtracting 2000 gives
                // equipment cell 32 to 45 for the displayed deck.
                if (x >= slotX && x < slotX + 32 && y >= slotY && y < slotY + 32)
                    return 2032 + deck * 7 + index;
            }
            return -1;
        }

        /**
         * Draws one 32-unit cell: icon and quantity, then dark, red, animated and hover overlays
         * in that order. window and cell only decide which overlays apply, and the result cell
         * passes -2 so it never matches them.
         */
        void item(Canvas canvas, PcItemDetail item, int x, int y, int window, int cell) {
            if (item != null) {
                Bitmap icon = icons.find(item.words[3]);
                paint.setColor(Color.WHITE);
                if (icon != null) canvas.drawBitmap(icon, x, y, paint);
                if (item.words[4] > 1)
                    label(canvas, Integer.toString(item.words[4]), x + 30, y + 30, true);
                // A dark veil marks items that are already materials or are expired.
                if (reserved(item) || expires(item)) {
                    paint.setColor(0x99000000);
                    canvas.drawRect(x, y, x + 32, y + 32, paint);
                }
            }
            // The red tint applies only to bag items that the host says the market blocks.
            if (item != null && window == 5 && host.marketBlocked(item.words[3])) {
                paint.setColor(0x88ff2020);
                canvas.drawRect(x, y, x + 32, y + 32, paint);
            }
            // The selection effect takes priority over the activated effect. Either one
            // reschedules a redraw after 67 ms so the animation keeps running while the cell stays
            // visible.
            if (selectedWindow == window && selectedCell == cell) {
                selection.draw(canvas, x, y, 1);
                postInvalidateDelayed(67);
            } else if (item != null && ((window == 2 && active == deck) ||
                    (window == 5 && newItems.getOrDefault(cell, 0) == item.words[3]))) {
                activated.draw(canvas, x, y, 1);
                postInvalidateDelayed(67);
            }
            if (hoverWindow == window && hoverCell == cell) {
                paint.setColor(hoverValid ? 0x88ffffff : 0x88ee3333);
                canvas.drawRect(x, y, x + 32, y + 32, paint);
            }
        }

        /**
         * Draws frame, background, title bar and close button, then the refine grid or the bag
         * page, and finally a highlight on the cell being dragged from.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            board.setBounds(0, 0, 287, refining ? 232 : 525);
            board.draw(canvas);
            bitmap(canvas, refining ? "dragon_soul_refine_bg.tga" :
                    amethyst ? "dragon_soul_bg_new.tga" : "dragon_soul_bg_old02.tga", 0, 0);
            PcTitleBar.draw(canvas, paint, title[0], title[1], title[2], 8, 7, 271);
            label(canvas, localize(refining ? mode == 3 ? "DRAGONSOUL_CHANGE_ATTR_WINDOW_TITLE" :
                            "DRAGONSOUL_REFINE_WINDOW_TITLE" : "DRAGONSOUL_TITLE"), 139, 23, true);
            if (closeSkin != null) closeSkin.draw(canvas, PcTitleBar.closeX(287), 10, false);
            if (refining) {
                for (int cell = 0; cell < 15; ++cell) {
                    int x = 15 + cell % 5 * 32;
                    int y = 39 + cell / 5 * 32;
                    // Cells 2 and up are always capped, and in modes 0 and 1 slot 1 stays capped
                    // until slot 0 is filled, matching the accepts() rule.
                    if (cell >= 2 || (mode < 2 && cell == 1 && materials[0] == null)) {
                        bitmap(canvas, "cap.tga", x, y);
                        continue;
                    }
                    PcItemDetail material = materials[cell];
                    paint.setColor(Color.WHITE);
                    // An empty mode 2 material slot shows a half-transparent hint icon; the alpha
                    // is restored so later drawing is not faded.
                    if (material == null && mode == 2 && cell == 0) {
                        Bitmap stone = icons.find(100_300);
                        paint.setAlpha(128);
                        if (stone != null) canvas.drawBitmap(stone, x, y, paint);
                        paint.setAlpha(255);
                    }
                    if (material != null) {
                        Bitmap icon = icons.find(material.words[3]);
                        if (icon != null) canvas.drawBitmap(icon, x, y, paint);
                        // In mode 3 slot 1 shows the stone count attrCount needs for the placed
                        // soul instead of the stack size.
                        if (mode == 3 && cell == 1 && soulVnum() != 0)
                            label(canvas, Integer.toString(PcDragonSoulRules.attrCount(soulVnum())),
                                    x + 16, y + 30, true);
                    }
                    if (hoverRefine == cell) {
                        paint.setColor(hoverValid ? 0x8844dd55 : 0x88ee3333);
                        canvas.drawRect(x, y, x + 32, y + 32, paint);
                    }
                }
                // The result item is looked up by cell on every frame, so it disappears once that
                // cell empties.
                if (resultWindow != 0) item(canvas, find(resultWindow, resultCell), 207, 39, -2, -2);
                // The current mode's button draws pressed; in mode 3 the grade and step buttons
                // lose their text, and their taps are ignored in onTouchEvent.
                button(canvas, "GradeButton", mode == 3 ? "" : localize("GRADE_SELECT"), mode == 0);
                button(canvas, "StepButton", mode == 3 ? "" : localize("STEP_SELECT"), mode == 1);
                button(canvas, "StrengthButton", localize(mode == 3 ? "CHANGE_ATTR_SELECT" :
                        "STRENGTH_SELECT"), mode >= 2);
                paint.setTypeface(font);
                PcTextSizes.paint(paint, 11, Typeface.NORMAL);
                paint.setTextAlign(Paint.Align.RIGHT);
                paint.setColor(0xffeee1bf);
                // Right-aligned at x 272, so the fee grows to the left.
                canvas.drawText(fee() + " Yang", 272, 190, paint);
                // The refine button shows an ellipsis and its pressed image while a request is
                // pending.
                button(canvas, "DoRefineButton", pending ? "…" : localize("DO_REFINE"), pending);
            } else {
                for (int cell = 0; cell < 4 * 8; ++cell) {
                    // Each local cell is mapped to its global cell so find() and the overlays work
                    // on real cell numbers.
                    int globalCell = PcDragonSoulRules.bag(kind, grade, cell);
                    item(canvas, find(5, globalCell), 15 + cell % 8 * 32, 355 + cell / 8 * 32,
                            5, globalCell);
                }
                JSONArray slots = equipSlots();
                for (int slot = 0; slot < slots.length(); ++slot) {
                    JSONObject node = slots.optJSONObject(slot);
                    // Only the displayed deck's slots are drawn, at positions from the layout.
                    item(canvas, find(2, 32 + deck * 7 + slot), node.optInt("x"),
                            node.optInt("y"), 2, 32 + deck * 7 + slot);
                }
                button(canvas, "deck1", "", deck == 0);
                button(canvas, "deck2", "", deck == 1);
                // The tab strip image follows the selected kind, with one set for amethyst and one
                // for the older layout.
                bitmap(canvas, String.format(Locale.ROOT, "tap%02d_%s.tga", kind + 1,
                        amethyst ? "new" : "old"), 10, 279);
                label(canvas, localize("DRAGONSOUL_TAP_TITLE_" + (kind + 1)), 18, 325, false);
                for (int tab = 0; tab < 6; ++tab)
                    button(canvas, String.format(Locale.ROOT, "Inventory_Tab_%02d", tab + 1),
                            "", grade == tab);
                // The activate button draws pressed when the displayed deck is the active one.
                button(canvas, "activate", localize("DRAGONSOUL_ACTIVATE"),
                        active == deck);
                label(canvas, localize("DRAGONSOUL_PAGE_BUTTON_" + (grade + 1)), 18, 507, false);
            }
            // Highlights the cell a bag-panel drag started from, since the item itself is shown by
            // the host's ghost.
            if (dragging && dragged != null && !refining && downSlot >= 0) {
                int x;
                int y;
                if (downSlot < 2000) {
                    // The on-page position is taken from downSlot % 32, which places the global
                    // cell back in the 8 by 4 grid.
                    x = 15 + downSlot % 32 % 8 * 32;
                    y = 355 + downSlot % 32 / 8 * 32;
                } else {
                    JSONArray slots = equipSlots();
                    // (downSlot - 2032) % 7 gives the equipment slot index for either deck.
                    JSONObject node = slots.optJSONObject((downSlot - 2032) % 7);
                    x = node.optInt("x");
                    y = node.optInt("y");
                }
                paint.setColor(0x88ffffff);
                canvas.drawRect(x, y, x + 32, y + 32, paint);
            }
        }

        /**
         * Ends any gesture: removes the pending long-press, closes an inspect card this panel
         * opened, stops the host drag and clears hover. Safe to call when idle.
         */
        void cancel() {
            removeCallbacks(hold);
            tracking = false;
            if (inspecting) host.dismiss();
            inspecting = false;
            previewItem = null;
            dragged = null;
            dragging = false;
            moving = false;
            downSlot = -1;
            host.endDrag();
            clearHover();
        }

        /**
         * Gesture handling. Down records the start and the item under it, move decides between
         * dragging an item and moving the panel by its title bar, and up resolves drops, taps on
         * cells, tabs, decks and buttons, or close.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            float x = event.getX();
            float y = event.getY();
            if (action == MotionEvent.ACTION_DOWN) {
                cancel();
                tracking = true;
                dismiss();
                downX = x;
                downY = y;
                rawX = event.getRawX();
                rawY = event.getRawY();
                startX = getX();
                startY = getY();
                downSlot = slotAt(x, y);
                gestureEpoch = actionEpoch;
                dragging = false;
                moving = false;
                // In the refine panel the dragged item is the material at that slot; in the bag it
                // is the bag or equipment item under the finger.
                dragged = downSlot < 0 ? null : refining ? materials[downSlot]
                        :
                        find(downSlot >= 2000 ? 2 : 5, downSlot >= 2000 ? downSlot - 2000 : downSlot);
                previewItem = dragged;
                // A touch on the empty result area starts a long-press preview of the result item
                // without making it draggable.
                if (refining && previewItem == null && x >= 207 && x < 271 && y >= 39 && y < 135
                        && resultWindow != 0)
                    previewItem = find(resultWindow, resultCell);
                // The long-press runs only when there is something to inspect.
                if (previewItem != null) postDelayed(hold, 500);
                // Touching a bag item reports it to the native side and removes its new-item pulse
                // at once.
                if (dragged != null && dragged.words[1] == 5) {
                    nativeInspect(inventoryRevision, dragged.words[2], dragged.words[3]);
                    newItems.remove(dragged.words[2]);
                }
                return true;
            }
            // Other actions are used up without effect so the panel keeps the gesture.
            if (action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP
                    && action != MotionEvent.ACTION_CANCEL && action != MotionEvent.ACTION_POINTER_DOWN)
                return true;
            // A second finger or a cancel aborts the gesture entirely.
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) {
                cancel();
                return true;
            }
            if (action == MotionEvent.ACTION_MOVE) {
                float deltaX = event.getRawX() - rawX;
                float deltaY = event.getRawY() - rawY;
                // The drag threshold is 10 scaled pixels, compared as a squared distance; at scale
                // 1.5 the finger must move more than 15 pixels.
                if (deltaX * deltaX + deltaY * deltaY > 100 * scale * scale) {
                    removeCallbacks(hold);
                    if (inspecting) host.dismiss();
                    inspecting = false;
                    // Items can be dragged only when no refine is pending. Without an item, a
                    // touch that began in the title strip left of the close button moves the
                    // panel.
                    if (dragged != null && !pending) {
                        dragging = true;
                        host.ghost(icons.find(dragged.words[3]), 1, event.getRawX(),
                                event.getRawY());
                        hover(dragged, event.getRawX(), event.getRawY());
                        host.dragOutside(dragged, event.getRawX(), event.getRawY());
                    } else if (downY < 30 && downX < 250) {
                        // Dragging the title bar moves the panel.
                        moving = true;
                        // Clamped so the scaled panel stays inside the parent horizontally and
                        // does not go above the top.
                        setX(Math.max(0f, Math.min(getWidthLimit(), startX + deltaX)));
                        setY(Math.max(0f, Math.min(PcDragonSoulView.this.getHeight() - getHeight() * scale,
                                startY + deltaY)));
                    }
                }
                invalidate();
                return true;
            }
            // Up path: an open inspect card ends the gesture with no other effect.
            removeCallbacks(hold);
            tracking = false;
            if (inspecting) {
                cancel();
                return true;
            }
            host.endDrag();
            // A reset during the gesture, such as an update that cleared state, drops the release.
            if (gestureEpoch != actionEpoch) {
                cancel();
                return true;
            }
            if (dragging) {
                PcItemDetail moved = dragged;
                boolean fromMaterial = refining;
                int slot = downSlot;
                dragging = false;
                dragged = null;
                // A material dragged off the refine panel is removed from its slot; released on
                // the panel it stays where it was.
                if (fromMaterial) {
                    // Removal is skipped while pending so a request in flight keeps its materials.
                    if (!hit(event.getRawX(), event.getRawY()) && slot >= 0 && !pending)
                        materials[slot] = null;
                } else if (!dropItem(moved, event.getRawX(), event.getRawY())) {
                    // A bag item released off both panels goes to the host's outside handler
                    // unless it is placed as a material.
                    if (!reserved(moved))
                        host.outside(moved, event.getRawX(), event.getRawY());
                }
                clearHover();
                invalidate();
                return true;
            }
            if (moving) {
                moving = false;
                return true;
            }
            // Close needs both the down and the up in the top-right corner, so sliding onto it
            // does nothing.
            if (x >= 250 && y < 32 && downX >= 250 && downY < 32) {
                if (refining) closeRefine();
                else toggle();
                return true;
            }
            if (!refining) {
                // A tap that starts and ends on the same slot opens the action card for that item;
                // an empty cell passes null, which select ignores.
                if (downSlot >= 0 && slotAt(x, y) == downSlot) {
                    select(dragged, event.getRawX(), event.getRawY());
                    dragged = null;
                    return true;
                }
                for (int tab = 0; tab < 6; ++tab) {
                    String id = String.format(Locale.ROOT, "Inventory_Tab_%02d", tab + 1);
                    // Tabs and buttons react only when both down and up land on them.
                    if (buttonAt(id, x, y) && buttonAt(id, downX, downY)) {
                        grade = tab;
                        invalidate();
                        return true;
                    }
                }
                // Type tabs split the strip into 38-unit (amethyst) or 40-unit columns from x 12;
                // for example x 100 with amethyst gives 88 / 38 = 2.
                if (y >= 279 && y < 310 && downY >= 279 && downY < 310) {
                    // Out-of-range taps leave kind unchanged but still redraw.
                    int selectedKind = (int) (x - 12) / (amethyst ? 38 : 40);
                    if (selectedKind >= 0 && selectedKind < (amethyst ? 7 : 6)) kind = selectedKind;
                    invalidate();
                    return true;
                }
                for (int index = 0; index < 2; ++index)
                    if (buttonAt("deck" + (index + 1), x, y) && buttonAt("deck" + (index + 1), downX, downY)) {
                        // Switching to another deck while a set is active sends deactivate first;
                        // deck still changes at once locally.
                        if (deck != index && active >= 0) host.command("/dragon_soul deactivate");
                        deck = index;
                        invalidate();
                        return true;
                    }
                if (buttonAt("activate", x, y) && buttonAt("activate", downX, downY))
                    activate();
            } else {
                // Tapping a filled material slot removes it and shows its details; nothing is
                // removed while pending.
                if (downSlot >= 0 && slotAt(x, y) == downSlot) {
                    PcItemDetail material = materials[downSlot];
                    if (material != null && !pending) {
                        materials[downSlot] = null;
                        host.inspect(material, event.getRawX(), event.getRawY());
                    }
                    invalidate();
                    return true;
                }
                // Tapping the result area shows the current result item, if it still exists.
                if (x >= 207 && x < 271 && y >= 39 && y < 135 && resultWindow != 0) {
                    PcItemDetail result = find(resultWindow, resultCell);
                    if (result != null) host.inspect(result, event.getRawX(), event.getRawY());
                    return true;
                }
                for (int type = 0; type < 3; ++type) {
                    String id = new String[]{"GradeButton", "StepButton", "StrengthButton"}[type];
                    // Changing mode clears all materials, because slot meanings differ between
                    // modes; mode buttons are ignored in mode 3 and while pending.
                    if (buttonAt(id, x, y) && buttonAt(id, downX, downY) && mode != 3 && !pending) {
                        clear();
                        mode = type;
                        invalidate();
                        return true;
                    }
                }
                // doRefine does its own validation and notices, so the tap needs no checks here.
                if (buttonAt("DoRefineButton", x, y) && buttonAt("DoRefineButton", downX, downY))
                    doRefine();
            }
            // The preview reference stays set, but cancel() on the next touch down clears it.
            dragged = null;
            return true;
        }

        /**
         * Cancelling here removes the queued long-press and ends any host drag, so neither
         * outlives the panel.
         */
        @Override
        protected void onDetachedFromWindow() {
            cancel();
            super.onDetachedFromWindow();
        }

        /**
         * The largest x that keeps the scaled panel fully inside the parent's width; it can be
         * negative on very narrow parents, and the caller's clamp at 0 then wins.
         */
        float getWidthLimit() {
            return PcDragonSoulView.this.getWidth() - scale * 287;
        }
    }
}

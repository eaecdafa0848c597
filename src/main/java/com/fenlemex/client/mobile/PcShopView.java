/*
 * Shows a shop window of 40-cell pages drawn from loaded textures, and turns touch, mouse and
 * hover input into purchases, previews, drag attachments and item inspection. update() receives a
 * state array whose first int is a revision; it checks that revision and a session epoch against
 * Backend.context() before copying the array and showing the view. Taps go through targetAt() and
 * gridCell() to either a negative button code or a cell index. Every purchase path reads
 * Backend.offer() again and compares it to a snapshot before calling Backend.action(). Actions
 * supplies dialogs, names, item heights and the attachment overlay, and ItemInspectListener
 * receives hover and long-press inspection.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.Arrays;

/**
 * The view starts GONE and only update() makes it VISIBLE. Any later hide resets mode, preview,
 * attachment and touch state through onVisibilityChanged().
 */
final class PcShopView extends View {
    /**
     * Fixed layout size in pixels. The item grid starts at (12,34) with 32-pixel cells, the bottom
     * buttons sit at y 295 and private-shop page tabs at y 321; windowHeight() can add 26 to the
     * height.
     */
    static final int WIDTH_PX = 184;
    static final int HEIGHT_PX = 328;
    /**
     * Values for the buy/sell toggle held in mode.
     */
    static final int NORMAL = 0;
    static final int BUY = 1;
    static final int SELL = 2;
    private static final String INVENTORY = "pc/ui/inventory/";
    private static final String SHOP = "pc/ui/shop/";
    /**
     * Order matters: onDraw uses index 0 as the interior fill, 1 to 4 as the corners and 5 to 8 as
     * the left, right, top and bottom edges.
     */
    private static final String[] BOARD = {"board_base.tga", "board_corner_lefttop.tga",
            "board_corner_righttop.tga", "board_corner_leftbottom.tga",
            "board_corner_rightbottom.tga", "board_line_left.tga", "board_line_right.tga",
            "board_line_top.tga", "board_line_bottom.tga"};

    /**
     * Data source for the shop; the two-argument constructor forwards it to the native methods.
     * context() must return exactly 12 ints or update() hides the view, and offers are treated as
     * 8-int arrays with the revision at index 0 and the epoch at index 1.
     */
    interface Backend {
        int[] context();

        int[] offer(int position);

        byte[][] tabs();

        /**
         * The kinds sent from this class are 1, which buys one unit of a listing, and 3, which
         * closes the user's own private shop; snapshot carries the offer the user saw.
         */
        boolean action(int kind, int epoch, int cell, int slot, int vnum, int count, int[] snapshot);
    }

    /**
     * Host callbacks. The defaults report no inventory hit, no blocking and no sell-on-drop, and
     * leave the preview and attachment overlays as no-ops.
     */
    interface Actions {
        void message(String message);

        void sell(int epoch);

        String name(int vnum);

        int height(int vnum);

        default boolean inventoryAt(float rawX, float rawY) {
            return false;
        }

        default boolean blocked() {
            return false;
        }

        default boolean sellAttached(float rawX, float rawY) {
            return false;
        }

        void confirm(String text, String trigger, Runnable accept);

        /**
         * When this is not overridden the cancel callback is dropped. The selection effect that
         * buy() starts then stays until another call resets it.
         */
        default void confirm(
                String text, String trigger, Runnable accept,
                Runnable cancel) {
            confirm(text, trigger, accept);
        }

        default void preview(
                int cell, int vnum, int count, float rawX, float rawY,
                Runnable accept, Runnable close) {
        }

        default void closePreview() {
        }

        default void opened() {
        }

        default void attachment(
                android.graphics.Bitmap icon, int count, float rawX, float rawY) {
        }

        default void clearAttachment() {
        }

        default void cancelConfirmation() {
        }
    }

    /**
     * Receives item tooltips both from a finger long-press and from mouse hover; coordinates are
     * raw screen positions.
     */
    interface ItemInspectListener {
        void onItemInspectRequested(int slot, int vnum, float rawX, float rawY);

        void onItemInspectMoved(float rawX, float rawY);

        void onItemInspectDismissed();
    }

    private final Backend backend;
    private final android.graphics.Paint paint;
    private final Rect source = new Rect();
    private final Rect destination = new Rect();
    private final android.graphics.Bitmap[] board;
    private final PcUiSubImage slot;
    private final PcUiSubImage close;
    private final PcUiSubImage button;
    private final boolean assetsReady;
    private final android.graphics.Bitmap publicAtlas;
    private final PcButtonSkin middleSkin;
    private final PcButtonSkin smallSkin;
    private final PcButtonSkin tabSkin;
    private final PcButtonSkin largeSkin;
    private final PcButtonSkin closeSkin;
    private final PcItemIcons icons;
    private final PcSlotSelectionEffect selectionEffect;
    private Actions actions;
    private Runnable closeCallback;
    private ItemInspectListener inspectListener;
    /**
     * Starts at -1 so the first accepted update() counts as opening a new session and loads the
     * tab names.
     */
    private int epoch = -1;
    /**
     * Epoch in which the user closed the window; update() keeps the view hidden while the epoch is
     * unchanged.
     */
    private int dismissedEpoch = -1;
    /**
     * Index of the visible page, 0 to 3. Cell numbers are absolute, so page 1 shows cells 40 to
     * 79.
     */
    private int page;
    private int mode = NORMAL;
    private boolean ownShop;
    /**
     * Private copy of the last shown state array: index 3 is the page count, index 4 the listing
     * count, and listings follow from index 5.
     */
    private int[] shopState;
    /**
     * Offer snapshot of the item currently dragged or attached; a non-null value means the overlay
     * is active.
     */
    private int[] attachedOffer;
    /**
     * Target code under the mouse, using the same codes as targetAt(), so buttons can draw their
     * hover state.
     */
    private int hoverTarget = -1;
    /**
     * Cell that shows the animated selection effect, or -1; onDraw keeps redrawing while this cell
     * is on the visible page.
     */
    private int effectCell = -1;
    /**
     * Cell whose preview dialog is open; previewOffer holds the offer snapshot taken when the
     * preview was opened.
     */
    private int previewCell = -1;
    private int[] previewOffer;
    /**
     * Tracks the separate inventory-window gesture in raw screen coordinates, with a 16-pixel slop
     * instead of the 8 used for in-window presses.
     */
    private final PcUiPress inventoryPress = new PcUiPress(16f);
    private boolean inventoryGesture;
    /**
     * Labels for the page tabs; update() replaces them from Backend.tabs() at each new epoch.
     */
    private String[] tabNames = {"I", "II", "III", "IV"};

    /**
     * Uses the native methods as the Backend, which is the production wiring; the other
     * constructor allows a different source.
     */
    PcShopView(Context context, Typeface font) {
        this(context, font, new Backend() {
            public int[] context() {
                return nativeContext();
            }

            public int[] offer(int slot) {
                return nativeOffer(slot);
            }

            public byte[][] tabs() {
                return nativeTabNames();
            }

            public boolean action(
                    int kind, int epoch, int cell, int slot, int vnum,
                    int count, int[] snapshot) {
                return nativeAction(kind, epoch, cell, slot, vnum, count, snapshot);
            }
        });
    }

    /**
     * Loads every texture and skin up front and records whether all of them exist, so drawing and
     * hover handling can be switched off instead of failing on missing assets.
     */
    PcShopView(Context context, Typeface font, Backend backend) {
        super(context);
        this.backend = backend;
        paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG |
                android.graphics.Paint.FILTER_BITMAP_FLAG);
        paint.setTypeface(font);
        android.content.res.AssetManager assets = context.getAssets();
        selectionEffect = new PcSlotSelectionEffect(assets, false);
        // Switches the selection effect to its dark blue variant before any cell is selected.
        selectionEffect.darkBlue();
        board = new android.graphics.Bitmap[BOARD.length];
        for (int index = 0; index < board.length; index++) {
            board[index] = PcUiTextures.load(assets, INVENTORY + BOARD[index]);
        }
        // title is declared at the end of the class, but Java runs field initializers before the
        // constructor body, so the array already exists here.
        title[0] = PcUiTextures.load(assets, INVENTORY + "titlebar_left.tga");
        title[1] = PcUiTextures.load(assets, INVENTORY + "titlebar_center.tga");
        title[2] = PcUiTextures.load(assets, INVENTORY + "titlebar_right.tga");
        slot = PcUiSubImage.load(assets, INVENTORY + "slot_base.sub");
        close = PcUiSubImage.load(assets, INVENTORY + "close_button_01.sub");
        button = PcUiSubImage.load(assets, SHOP + "middle_button_01.sub");
        publicAtlas = PcUiTextures.load(assets, "pc/ui/taskbar/Public.dds");
        middleSkin = PcButtonSkin.load(assets, SHOP,
                "middle_button_01.sub", "middle_button_02.sub", "middle_button_03.sub",
                "pc/ui/taskbar/");
        smallSkin = PcButtonSkin.load(assets, SHOP,
                "small_button_01.sub", "small_button_02.sub", "small_button_03.sub",
                "pc/ui/taskbar/");
        tabSkin = PcButtonSkin.load(assets, INVENTORY,
                "tab_button_large_half_01.sub", "tab_button_large_half_02.sub",
                "tab_button_large_half_03.sub");
        largeSkin = PcButtonSkin.load(assets, "pc/ui/intro-controls/",
                "large_button_01.sub", "large_button_02.sub", "large_button_03.sub",
                "pc/ui/taskbar/");
        closeSkin = PcButtonSkin.load(assets, INVENTORY,
                "close_button_01.sub", "close_button_02.sub", "close_button_03.sub",
                "pc/ui/taskbar/");
        icons = new PcItemIcons(assets);
        // Any single null asset or an icon set that is not ready leaves assetsReady false. onDraw
        // then draws nothing and onHoverEvent returns false.
        boolean ready = slot != null && close != null && button != null &&
                publicAtlas != null && icons.ready() && middleSkin != null &&
                smallSkin != null && tabSkin != null && largeSkin != null &&
                closeSkin != null;
        for (android.graphics.Bitmap texture : board) {
            ready &= texture != null;
        }
        for (android.graphics.Bitmap texture : title) {
            ready &= texture != null;
        }
        assetsReady = ready;
        // Stays hidden until update() confirms an open shop for the current revision.
        setVisibility(GONE);
    }

    int selectedEffectCell() {
        return effectCell;
    }

    private void selectEffect(int cell) {
        effectCell = cell;
        selectionEffect.restart();
        invalidate();
    }

    /**
     * Compares offer indexes 1 to 7 and skips index 0, the revision. An offer re-sent under a new
     * revision with the same epoch, item, count and prices still matches. Null or non-8-length
     * arrays never match.
     */
    private static boolean sameListing(int[] first, int[] second) {
        return first != null && second != null && first.length == 8 && second.length == 8 &&
                Arrays.equals(Arrays.copyOfRange(first, 1, 8), Arrays.copyOfRange(second, 1, 8));
    }

    /**
     * Clears the local preview state, stops the selection effect and also asks the host to close
     * its dialog, so both sides stay in step.
     */
    void closePreview() {
        previewCell = -1;
        previewOffer = null;
        selectEffect(-1);
        if (actions != null) {
            actions.closePreview();
        }
    }

    void setActions(Actions actions) {
        this.actions = actions;
    }

    int sessionEpoch() {
        return epoch;
    }

    int shoppingMode() {
        // Reports NORMAL while hidden, so callers never act on a stale buy or sell mode.
        return getVisibility() == VISIBLE ? mode : NORMAL;
    }

    boolean canSell() {
        // Selling is offered only for a visible, non-private shop that has received state.
        return getVisibility() == VISIBLE && !privateShop && shopState != null;
    }

    boolean hasAttachedItem() {
        return attachedOffer != null && getVisibility() == VISIBLE;
    }

    int windowHeight() {
        // A private shop with more than one page gets an extra 26 pixels for the tab row at y 321,
        // so 328 becomes 354.
        return HEIGHT_PX + (privateShop && shopState != null && shopState[3] > 1 ? 26 : 0);
    }

    boolean hasPcAssets() {
        return assetsReady;
    }

    void setOnClose(Runnable callback) {
        closeCallback = callback;
    }

    void setOnItemInspect(ItemInspectListener listener) {
        inspectListener = listener;
    }

    /**
     * Returns 0 for empty, out-of-range or zero-count cells. The range covers every page, for
     * example 0 to 79 for two pages. If several listings name the same cell, the last one in the
     * array wins.
     */
    int itemVnumAt(int position) {
        if (shopState == null || position < 0 || position >= shopState[3] * 40) {
            return 0;
        }
        // Listings start at index 5, four ints each: cell, vnum, count, ...
        int vnum = 0;
        for (int item = 0; item < shopState[4]; item++) {
            int offset = 5 + item * 4;
            if (shopState[offset] == position && shopState[offset + 2] > 0) {
                vnum = shopState[offset + 1];
            }
        }
        return vnum;
    }

    /**
     * Records the shown revision and epoch as dismissed before hiding. Later update() calls for
     * the same epoch then stay hidden instead of reopening the window.
     */
    void closeFromUi() {
        if (getVisibility() == VISIBLE) {
            cancelTouch();
            dismissMouseInspect();
            cancelShopping();
            if (actions != null) {
                actions.cancelConfirmation();
            }
            dismissedRevision = shownRevision;
            dismissedEpoch = epoch;
            setVisibility(GONE);
            if (closeCallback != null) {
                closeCallback.run();
            }
        }
    }

    /**
     * Revision of the data copied into shopState; -1 forces the next accepted update to copy
     * again.
     */
    private int shownRevision = -1;
    private int dismissedRevision = -1;
    private int selectedCell = -1;
    private boolean privateShop;
    /**
     * Last error revision already reported, so each server error is shown only once.
     */
    private int errorRevision;
    /**
     * Cell and vnum shown by the hover tooltip; -1 means no tooltip is open.
     */
    private int mouseInspectCell = -1;
    private int mouseInspectVnum;
    /**
     * Press tracker for in-window taps with an 8-pixel slop; target() gives the code picked at
     * ACTION_DOWN.
     */
    private final PcUiPress press = new PcUiPress(8f);
    private boolean dragging;
    private boolean touchInspect;
    private float downX;
    private float downY;
    /**
     * True when the gesture began with the secondary mouse button; that button buys instead of
     * previewing.
     */
    private boolean secondary;
    private int touchVnum;
    /**
     * Offer snapshot taken at ACTION_DOWN. Later purchases compare against this so that they act
     * on what was touched.
     */
    private int[] touchOffer;
    private float touchRawX;
    private float touchRawY;
    /**
     * Long-press action for fingers. It checks again that the view is visible and that the touched
     * cell still holds the same vnum, because the state may have changed during the timeout.
     */
    private final Runnable inspectHold = () -> {
        int cell = press.target();
        if (getVisibility() == VISIBLE && cell >= 0 && touchVnum != 0 && touchVnum == itemVnumAt(cell) &&
                inspectListener != null) {
            touchInspect = true;
            inspectListener.onItemInspectRequested(cell, touchVnum, touchRawX, touchRawY);
        }
    };

    /**
     * Each call reads the backend context. It reports a new error once, hides the view when the
     * shop is closed, and ignores data whose revision differs from context[0]. It resets
     * per-session state when the epoch changes, then copies new data and shows the window unless
     * the user dismissed it in this epoch.
     */
    void update(int[] data) {
        PcShopState state = PcShopState.parse(data);
        int[] context = backend.context();
        if (context != null && context.length == 12 &&
                errorRevision != context[5]) {
            errorRevision = context[5];
            String key = PcShopState.errorKey(context[6]);
            if (actions != null && !key.isEmpty()) {
                String text = text(key, "");
                if (text.isEmpty()) {
                    // Unknown error keys show the generic template with the key minus its "SHOP_"
                    // prefix; a key "SHOP_X" puts "X" into the %s slot.
                    text = text("SHOP_ERROR_UNKNOWN", "%s").replace(
                            "%s", key.substring("SHOP_".length()));
                }
                actions.message(text);
            }
        }
        // context[7] must be 1 for an open shop; otherwise all interaction is cancelled and the
        // stored state is dropped.
        if (state == null || context == null ||
                context.length != 12 || context[7] != 1) {
            cancelShopping();
            if (actions != null) {
                actions.cancelConfirmation();
            }
            dismissMouseInspect();
            setVisibility(GONE);
            shownRevision = -1;
            shopState = null;
            return;
        }
        // The data belongs to another revision than the backend currently reports, so it is
        // ignored without changing visibility.
        if (context[0] != data[0]) {
            return;
        }
        boolean opening = epoch != context[1];
        // A new epoch means a new shop session: the page, selection, dismissal and tab labels are
        // reset.
        if (epoch != context[1]) {
            cancelShopping();
            if (actions != null) {
                actions.cancelConfirmation();
            }
            epoch = context[1];
            page = 0;
            selectedCell = -1;
            dismissedRevision = -1;
            tabNames = new String[] {"I", "II", "III", "IV"};
            byte[][] nativeNames = backend.tabs();
            // At most four names are used. Each is decoded with the windows-1254 charset, and a
            // null or empty entry falls back to its numeral label.
            for (int index = 0; nativeNames != null &&
                    index < Math.min(4, nativeNames.length); index++) {
                String name = nativeNames[index] == null ? ""
                        : new String(
                                nativeNames[index], java.nio.charset.Charset.forName("windows-1254"));
                tabNames[index] = name.isEmpty() ? new String[] {"I", "II", "III", "IV"}[index]
                        : name;
            }
        }
        privateShop = context[3] != 0;
        ownShop = context[4] != 0;
        // Both checks are needed. A dismissal in this epoch keeps the view hidden until the
        // backend reports a different epoch.
        if (dismissedRevision != data[0] && dismissedEpoch != epoch) {
            if (shownRevision != data[0]) {
                cancelTouch();
                // The array is copied, so later changes by the caller do not alter what is drawn.
                shopState = Arrays.copyOf(data, data.length);
                if (mouseInspectCell >= 0 && itemVnumAt(mouseInspectCell) != mouseInspectVnum) {
                    dismissMouseInspect();
                }
                shownRevision = data[0];
                // Drops the selection when its cell became empty in the new data.
                if (itemVnumAt(selectedCell) == 0) {
                    selectedCell = -1;
                }
                // An attachment whose listing changed or disappeared is removed, so the user
                // cannot drop an item that differs from what they picked.
                if (attachedOffer != null && !PcShopState.sameOffer(attachedOffer, backend.offer(selectedCell))) {
                    clearAttachment();
                }
                // A preview stays open across a new revision as long as the listing fields other
                // than the revision are unchanged.
                if (previewOffer != null &&
                        !sameListing(previewOffer, backend.offer(previewCell))) {
                    closePreview();
                }
                invalidate();
            }
            setVisibility(VISIBLE);
            // Keeps the layout height in line with windowHeight(), which grows when a private shop
            // has several pages.
            if (getLayoutParams() != null && getLayoutParams().height != windowHeight()) {
                ViewGroup.LayoutParams layout = getLayoutParams();
                layout.height = windowHeight();
                setLayoutParams(layout);
            }
            // Notifies the host only for the first visible update of a new epoch.
            if (opening && actions != null) {
                actions.opened();
            }
        }
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        super.onDraw(canvas);
        if (!assetsReady) {
            return;
        }
        int total = windowHeight();
        android.graphics.Bitmap texture = board[0];
        int left = board[1].getWidth();
        int top = board[1].getHeight();
        paint.setColor(android.graphics.Color.WHITE);
        // Fills the interior with the base texture, clipping the last row and column to the area
        // inside the corners.
        for (int y = top; y < total - top; y += texture.getHeight()) {
            for (int x = left; x < WIDTH_PX - left; x += texture.getWidth()) {
                drawBitmap(canvas, texture, x, y, Math.min(texture.getWidth(), WIDTH_PX - left - x),
                        Math.min(texture.getHeight(), total - top - y));
            }
        }
        // Corners are drawn over the fill, then the edge strips are tiled between them.
        drawBitmap(canvas, board[1], 0, 0);
        android.graphics.Bitmap part = board[2];
        drawBitmap(canvas, part, WIDTH_PX - part.getWidth(), 0);
        part = board[3];
        drawBitmap(canvas, part, 0, total - part.getHeight());
        part = board[4];
        drawBitmap(canvas, part, WIDTH_PX - part.getWidth(), total - board[4].getHeight());
        tileHorizontal(canvas, board[7], board[1].getWidth(), 0,
                WIDTH_PX - board[2].getWidth());
        tileHorizontal(canvas, board[8], board[3].getWidth(),
                total - board[8].getHeight(), WIDTH_PX - board[4].getWidth());
        tileVertical(canvas, board[5], 0, board[1].getHeight(), total - board[3].getHeight());
        part = board[6];
        tileVertical(canvas, part, WIDTH_PX - part.getWidth(), board[2].getHeight(),
                total - board[4].getHeight());
        PcTitleBar.draw(canvas, paint, title[0], title[1], title[2], 8f, 8f, WIDTH_PX - 15f);
        closeSkin.draw(canvas, PcTitleBar.closeX(WIDTH_PX), 10,
                press.target() == -2, hoverTarget == -2);
        paint.setColor(0xffdedbd0);
        PcTextSizes.paint(paint, 10f, 0);
        paint.setTextAlign(android.graphics.Paint.Align.CENTER);
        canvas.drawText(text("SHOP_TITLE", "D\u00fckkan"), WIDTH_PX / 2f, 24f, paint);
        // Draws all 40 slot frames whether or not a listing occupies them.
        for (int cell = 0; cell < 40; cell++) {
            drawPart(canvas, slot, 12 + cell % 5 * 32, 34 + cell / 5 * 32);
        }
        if (shopState != null) {
            paint.setColor(android.graphics.Color.WHITE);
            for (int item = 0;
                    item < shopState[4];
                    item++) {
                int offset = 5 + item * 4;
                // Listings store absolute cells. With page 1, cell 47 becomes position 7 and
                // anything outside 0 to 39 is skipped.
                int position = shopState[offset] - page * 40;
                if (position < 0 || position >= 40) {
                    continue;
                }
                android.graphics.Bitmap icon = icons.find(shopState[offset + 1]);
                if (icon == null) {
                    continue;
                }
                int x = 12 + position % 5 * 32;
                int y = 34 + position / 5 * 32;
                drawBitmap(canvas, icon, x, y);
                // A count is printed only for stacks larger than 1, right-aligned in the cell
                // corner.
                if (shopState[offset + 2] > 1) {
                    paint.setTextAlign(android.graphics.Paint.Align.RIGHT);
                    PcTextSizes.paint(paint, 10f, 0);
                    canvas.drawText(Integer.toString(shopState[offset + 2]), x + 31f, y + 31f, paint);
                }
            }
        }
        int selected = effectCell;
        // The effect is drawn only when the cell is on this page and still holds an item. Its
        // height in rows comes from Actions.height, or 1 without actions.
        if (selected >= page * 40 && selected < (page + 1) * 40 &&
                itemVnumAt(selected) != 0) {
            int position = selected - page * 40;
            selectionEffect.draw(canvas, 12 + position % 5 * 32, 34 + position / 5 * 32,
                    actions == null ? 1 : actions.height(itemVnumAt(selected)));
            // Keeps the animation running at about 30 frames per second for as long as the effect
            // is visible.
            postInvalidateDelayed(33);
        }
        // A public shop with several pages shows tabs in the bottom row. The owner of a private
        // shop sees a close button, and everyone else sees buy and, for public shops, sell.
        if (shopState != null && shopState[3] > 1 && !privateShop) {
            for (int tab = 0; tab < shopState[3]; tab++) {
                drawButton(canvas, tabButtonSkin(), tabX(tab), 295, tabNames[tab], tab == page ||
                        press.target() == -10 - tab, hoverTarget == -10 - tab);
            }
        } else if (ownShop) {
            drawButton(canvas, largeSkin, (WIDTH_PX - largeSkin.width()) / 2, 295,
                    text("PRIVATE_SHOP_CLOSE_BUTTON", "Kapat"), press.target() == -3,
                    hoverTarget == -3);
        } else {
            drawButton(canvas, middleSkin, 21, 295, text("SHOP_BUY", "Sat\u0131n Al"), mode == BUY ||
                    press.target() == -3, hoverTarget == -3);
            if (!privateShop) {
                drawButton(canvas, middleSkin, 104, 295, text("SHOP_SELL", "Sat"), mode == SELL ||
                        press.target() == -4, hoverTarget == -4);
            }
        }
        // For private shops the tabs go on the extra row at y 321 and always use numerals, not
        // names from the backend.
        if (privateShop && shopState != null && shopState[3] > 1) {
            for (int tab = 0; tab < shopState[3]; tab++) {
                drawButton(canvas, tabButtonSkin(), tabX(tab), 321, new String[] {
                    "I", "II", "III", "IV"
                }[tab], tab == page ||
                        press.target() == -10 - tab, hoverTarget == -10 - tab);
            }
        }
        paint.setColor(android.graphics.Color.WHITE);
    }

    /**
     * Tab x positions depend on the page count: 2 tabs at 21 and 104, 3 at 21, 71 and 120, and 4
     * at 12, 52, 92 and 132.
     */
    private int tabX(int tab) {
        return shopState[3] == 2 ? (tab == 0 ? 21 : 104)
                : shopState[3] == 3 ? new int[] {
                    21, 71, 120
                }[tab]
                : 12 + tab * 40;
    }

    /**
     * Fewer tabs use wider buttons, matching the spacing chosen in tabX().
     */
    private PcButtonSkin tabButtonSkin() {
        return shopState[3] == 2 ? middleSkin
                : shopState[3] == 3 ? smallSkin : tabSkin;
    }

    /**
     * Draws a skin and centers its label. The text shrinks to fit the skin and is clipped one
     * pixel in from each side.
     */
    private void drawButton(
            android.graphics.Canvas canvas, PcButtonSkin skin, int x, int y,
            String textValue, boolean clicked, boolean hovered) {
        skin.draw(canvas, x, y, clicked, hovered);
        paint.setColor(0xffdedbd0);
        paint.setTextAlign(android.graphics.Paint.Align.CENTER);
        PcTextSizes.paint(paint, 10f, 0);
        float width = paint.measureText(textValue);
        if (width > skin.width() - 4) {
            // The size scales with the overflow but never goes below 7. A label 80 wide on a
            // 64-wide skin gets 10 × 60 / 80 = 7.5.
            paint.setTextSize(Math.max(7f, 10f * (skin.width() - 4) / width));
        }
        canvas.save();
        canvas.clipRect(x + 1, y, x + skin.width() - 1, y + skin.height());
        // Centers the text vertically using the font's ascent and descent instead of its size.
        canvas.drawText(textValue, x + skin.width() / 2f,
                y + (skin.height() - paint.ascent() - paint.descent()) / 2f, paint);
        canvas.restore();
    }

    /**
     * Draws a sub-image from the shared Public atlas at its native size.
     */
    private void drawPart(
            android.graphics.Canvas canvas, PcUiSubImage part, int x, int y) {
        destination.set(x, y, x + part.source.width(), y + part.source.height());
        canvas.drawBitmap(publicAtlas, part.source, destination, paint);
    }

    private void drawBitmap(
            android.graphics.Canvas canvas, android.graphics.Bitmap texture, int x, int y) {
        drawBitmap(canvas, texture, x, y, texture.getWidth(), texture.getHeight());
    }

    /**
     * Crops from the texture's top-left corner instead of scaling, so tiled edge pieces are cut
     * off, not squeezed.
     */
    private void drawBitmap(
            android.graphics.Canvas canvas, android.graphics.Bitmap texture, int x, int y,
            int width, int height) {
        source.set(0, 0, width, height);
        destination.set(x, y, x + width, y + height);
        canvas.drawBitmap(texture, source, destination, paint);
    }

    /**
     * Repeats a texture from start up to end and clips the last copy; tileVertical does the same
     * along y.
     */
    private void tileHorizontal(
            android.graphics.Canvas canvas, android.graphics.Bitmap texture, int start, int y, int end) {
        for (int x = start; x < end; x += texture.getWidth()) {
            drawBitmap(canvas, texture, x, y, Math.min(texture.getWidth(), end - x),
                    texture.getHeight());
        }
    }

    private void tileVertical(
            android.graphics.Canvas canvas, android.graphics.Bitmap texture, int x, int start, int end) {
        for (int y = start; y < end; y += texture.getHeight()) {
            drawBitmap(canvas, texture, x, y, texture.getWidth(),
                    Math.min(texture.getHeight(), end - y));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While the host blocks input, all events are consumed and ignored.
        if (actions != null && actions.blocked()) {
            return true;
        }
        // Mouse moves with no button pressed are hover, not touch.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE &&
                event.isFromSource(android.view.InputDevice.SOURCE_MOUSE) &&
                event.getButtonState() == 0) {
            return onHoverEvent(event);
        }
        // Each new press first clears any tooltip and earlier gesture, then records the start
        // point, button and item under it.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dismissMouseInspect();
            cancelTouch();
            float startX = event.getX();
            float startY = event.getY();
            downX = startX;
            downY = startY;
            dragging = false;
            secondary = (event.getButtonState() &
                    android.view.MotionEvent.BUTTON_SECONDARY) != 0;
            press.begin(event.getPointerId(0), targetAt(startX, startY), startX, startY);
            int cell = press.target();
            touchVnum = itemVnumAt(cell);
            touchOffer = touchVnum == 0 ? null : backend.offer(cell);
            touchRawX = event.getRawX();
            touchRawY = event.getRawY();
            // Only finger touches get long-press inspection; a mouse uses hover instead.
            if (touchVnum != 0 &&
                    event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) {
                postDelayed(inspectHold, ViewConfiguration.getLongPressTimeout());
            }
            invalidate();
            return true;
        }
        // A second finger or a cancel aborts the gesture, and an active drag also loses its
        // attachment.
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN ||
                event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            if (dragging) {
                clearAttachment();
            }
            cancelTouch();
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Dragging applies only in NORMAL mode, to others' shops, from an occupied cell with
            // the primary button. Once it starts, it ends any long-press tooltip.
            if (mode == NORMAL && !ownShop && touchVnum != 0 && !secondary &&
                    Math.hypot(event.getX() - downX, event.getY() - downY) > 8d) {
                removeCallbacks(inspectHold);
                if (touchInspect && inspectListener != null) {
                    inspectListener.onItemInspectDismissed();
                }
                touchInspect = false;
                if (!dragging) {
                    selectedCell = press.target();
                    attachedOffer = touchOffer;
                    dragging = true;
                }
                showAttachment(event.getRawX(), event.getRawY());
                return true;
            }
            // Ordinary moves go to the press tracker, which may cancel the press, for example when
            // the pointer leaves the target.
            if (!press.move(event.getPointerId(0), event.getX(), event.getY())) {
                cancelTouch();
            } else if (touchInspect && inspectListener != null) {
                inspectListener.onItemInspectMoved(event.getRawX(), event.getRawY());
            }
            return true;
        }
        if (event.getActionMasked() != MotionEvent.ACTION_UP) {
            return true;
        }
        // Dropping a dragged item on the inventory starts a confirmed purchase. Dropping it
        // anywhere else only clears it.
        if (dragging) {
            int cell = selectedCell;
            int[] dragged = attachedOffer;
            boolean overInventory = actions != null && actions.inventoryAt(event.getRawX(), event.getRawY());
            cancelTouch();
            clearAttachment();
            if (overInventory) {
                buy(cell, dragged, false);
            }
            return true;
        }
        float upX = event.getX();
        float upY = event.getY();
        int cell = targetAt(upX, upY);
        boolean secondaryButton = secondary;
        int[] sourceOffer = touchOffer;
        // A release that opened a long-press tooltip never counts as a click.
        boolean click = !touchInspect &&
                press.release(event.getPointerId(0), cell, upX, upY);
        cancelTouch();
        if (!click) {
            return true;
        }
        performClick();
        if (cell == -2) {
            closeFromUi();
        } else if (cell >= 0) {
            // When the host takes the release as selling an attached item, the cell click is not
            // processed further.
            if (actions != null && actions.sellAttached(event.getRawX(), event.getRawY())) {
                return true;
            }
            selectedCell = cell;
            invalidate();
            // The shop owner can select cells but not buy from their own shop.
            if (ownShop) {
                return true;
            }
            // The secondary button buys at once in public shops and asks for confirmation in
            // private shops.
            if (secondaryButton) {
                buy(cell, sourceOffer, !privateShop);
            } else if (mode == BUY) {
                buy(cell, sourceOffer, false);
            } else if (mode == SELL) {
                if (actions != null) {
                    actions.message(text("SHOP_SELL_INFO", ""));
                }
            } else if (touchVnum != 0) {
                // In NORMAL mode a tap on an item attaches it in a private shop and opens a
                // preview in a public one.
                if (privateShop) {
                    attachedOffer = sourceOffer;
                    showAttachment(event.getRawX(), event.getRawY());
                } else {
                    openPreview(cell, sourceOffer, event.getRawX(), event.getRawY());
                }
            }
        } else if (cell <= -10 && cell >= -13) {
            closePreview();
            clearAttachment();
            page = -10 - cell;
            selectedCell = -1;
            dismissMouseInspect();
            invalidate();
        } else if (cell == -3) {
            // For the owner, -3 is the close-shop button: it asks for confirmation and then sends
            // action 3 with the epoch captured now.
            if (ownShop && actions != null) {
                int shopEpoch = epoch;
                actions.confirm(text("PRIVATE_SHOP_CLOSE_QUESTION", "Pazar\u0131 kapat?"), "",
                        () -> backend.action(3, shopEpoch, 0, 0, 0, 0, null));
                return true;
            }
            setMode(mode == BUY ? NORMAL : BUY);
        } else if (cell == -4 && !privateShop && actions != null) {
            setMode(mode == SELL ? NORMAL : SELL);
        }
        return true;
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        if (!assetsReady) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_HOVER_EXIT) {
            hoverTarget = -1;
            invalidate();
            dismissMouseInspect();
            return true;
        }
        // Besides real hover actions, mouse moves with no button pressed are accepted here, since
        // onTouchEvent and onGenericMotionEvent forward them.
        if (action != MotionEvent.ACTION_HOVER_ENTER &&
                action != MotionEvent.ACTION_HOVER_MOVE &&
                (action != MotionEvent.ACTION_MOVE ||
                        !event.isFromSource(android.view.InputDevice.SOURCE_MOUSE) ||
                        event.getButtonState() != 0)) {
            return super.onHoverEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        hoverTarget = targetAt(x, y);
        invalidate();
        // Uses gridCell(), not targetAt(), so tooltips appear only over the grid.
        int cell = gridCell(x, y);
        int vnum = itemVnumAt(cell);
        // The same cell with the same item only moves the existing tooltip.
        if (cell == mouseInspectCell && vnum == mouseInspectVnum) {
            if (cell >= 0 && inspectListener != null) {
                inspectListener.onItemInspectMoved(event.getRawX(), event.getRawY());
            }
            return true;
        }
        dismissMouseInspect();
        if (cell >= 0 && vnum > 0 && inspectListener != null) {
            mouseInspectCell = cell;
            mouseInspectVnum = vnum;
            inspectListener.onItemInspectRequested(cell, vnum, event.getRawX(), event.getRawY());
        }
        return true;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE &&
                event.isFromSource(android.view.InputDevice.SOURCE_MOUSE) &&
                event.getButtonState() == 0) {
            return onHoverEvent(event);
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * Notifies the listener only when a hover tooltip is open, so calling it again does nothing.
     */
    private void dismissMouseInspect() {
        if (mouseInspectCell >= 0) {
            mouseInspectCell = -1;
            mouseInspectVnum = 0;
            if (inspectListener != null) {
                inspectListener.onItemInspectDismissed();
            }
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Returns -2 for close, -10 minus the tab index for tabs, -3 and -4 for the bottom buttons, -1
     * for nothing, or otherwise the grid cell. Checks run in that order, so the title area wins
     * over everything.
     */
    private int targetAt(float x, float y) {
        if (x >= PcTitleBar.closeX(WIDTH_PX) - 3 && x < WIDTH_PX - 4 && y >= 7 && y < 30) {
            return -2;
        }
        // The private-shop tab row is checked before the y 295 row, and gaps between its tabs
        // return -1.
        if (privateShop && shopState != null && shopState[3] > 1 && y >= 321 && y < 342) {
            for (int tab = 0; tab < shopState[3]; tab++) {
                if (x >= tabX(tab) && x < tabX(tab) + tabButtonSkin().width()) {
                    return -10 - tab;
                }
            }
            return -1;
        }
        if (y >= 295 && y < 316 && shopState != null) {
            if (shopState[3] > 1 && !privateShop) {
                for (int tab = 0; tab < shopState[3]; tab++) {
                    if (x >= tabX(tab) && x < tabX(tab) + tabButtonSkin().width()) {
                        return -10 - tab;
                    }
                }
                return -1;
            }
            if (ownShop) {
                return x >= (WIDTH_PX - largeSkin.width()) / 2f &&
                        x < (WIDTH_PX + largeSkin.width()) / 2f ? -3 : -1;
            }
            // Fixed x ranges of the buy and sell buttons. They apply only when the row shows no
            // tabs and the user is not the owner.
            if (x >= 21 && x < 82) {
                return -3;
            }
            if (!privateShop && x >= 104 && x < 165) {
                return -4;
            }
        }
        return gridCell(x, y);
    }

    /**
     * Maps a point to an absolute cell of the current page: x 50, y 100 gives column 1, row 2, so
     * cell 11, or 51 on page 1. A point on a lower part of a tall item is then mapped to that
     * item's origin cell.
     */
    private int gridCell(float x, float y) {
        if (x < 12 || x >= 12 + 5 * 32 || y < 34 || y >= 34 + 8 * 32 || shopState == null) {
            return -1;
        }
        int cell = page * 40 + ((int) y - 34) / 32 * 5 + ((int) x - 12) / 32;
        // Taller items cover the cells below their origin cell.
        for (int item = 0;
                item < shopState[4] && actions != null;
                item++) {
            int offset = 5 + item * 4;
            int origin = shopState[offset];
            if (origin / 40 != page) {
                continue;
            }
            // Heights are clamped to 1 to 3 rows and never run past row 8. An item at cell 7 with
            // height 3 covers cells 7, 12 and 17.
            int height =
                    Math.max(1, Math.min(3, actions.height(shopState[offset + 1])));
            int row = origin % 40 / 5;
            for (int delta = 0; delta < height && row + delta < 8; delta++) {
                if (cell == origin + delta * 5) {
                    return origin;
                }
            }
        }
        return cell;
    }

    /**
     * Buys one unit of a listing. It proceeds only when the snapshot matches the shown revision,
     * the current epoch and the backend's current offer. The purchase then runs at once or after a
     * confirmation.
     */
    private void buy(int cell, int[] offer, boolean shiftPurchase) {
        if (actions == null || ownShop || itemVnumAt(cell) == 0) {
            return;
        }
        // Works on a copy, so later changes to the caller's array cannot change what is confirmed
        // or sent.
        int[] listing = offer == null ? null : offer.clone();
        int shopEpoch = epoch;
        if (listing == null || listing.length != 8 || listing[0] != shownRevision ||
                listing[1] != shopEpoch || !PcShopState.sameOffer(listing, backend.offer(cell))) {
            return;
        }
        String price = offerPrice(listing);
        // The confirmation may be accepted much later, so visibility, epoch and offer are all
        // checked again before the action is sent.
        Runnable buyListing = () -> {
            if (getVisibility() == VISIBLE && epoch == shopEpoch &&
                    PcShopState.sameOffer(listing, backend.offer(cell))) {
                backend.action(1, shopEpoch, cell, 0, listing[2], 1, listing);
            }
        };
        // A shift purchase skips the dialog and the selection effect.
        if (shiftPurchase) {
            buyListing.run();
            return;
        }
        selectEffect(cell);
        actions.confirm(PcShopText.buy(PcGameLocale.current(),
                actions.name(listing[2]), listing, price), "", buyListing, () -> selectEffect(-1));
    }

    /**
     * Opens the host's preview for a public-shop listing. Accepting sends a purchase for the
     * latest offer only if the preview is still the active one and the listing is unchanged;
     * otherwise the preview closes.
     */
    private void openPreview(int cell, int[] offer, float rawX, float rawY) {
        if (actions == null || offer == null ||
                !PcShopState.sameOffer(offer, backend.offer(cell))) {
            return;
        }
        closePreview();
        clearAttachment();
        previewCell = cell;
        previewOffer = offer.clone();
        selectEffect(cell);
        int[] snapshot = offer.clone();
        int shopEpoch = epoch;
        // sameListing allows a revision bump that leaves the listing as it was, so the latest
        // offer, with its new revision, is what gets sent.
        actions.preview(cell, offer[2], offer[3], rawX, rawY, () -> {
            int[] latest = backend.offer(cell);
            if (getVisibility() == VISIBLE && epoch == shopEpoch &&
                    previewCell == cell && previewOffer != null && sameListing(snapshot, latest)) {
                backend.action(1, shopEpoch, cell, 0, latest[2], 1, latest);
            } else {
                closePreview();
            }
        }, () -> {
            previewCell = -1;
            previewOffer = null;
            selectEffect(-1);
        });
    }

    /**
     * Switching mode always drops any preview and attachment first. Entering SELL hands the epoch
     * to the host, and entering BUY shows a hint.
     */
    private void setMode(int nextMode) {
        closePreview();
        clearAttachment();
        mode = nextMode;
        if (actions != null) {
            if (nextMode == SELL) {
                actions.sell(epoch);
            }
            else if (nextMode == BUY) {
                actions.message(text("SHOP_BUY_INFO", ""));
            }
        }
        invalidate();
    }

    /**
     * Resets everything a running interaction could leave behind, including a half-finished
     * inventory gesture.
     */
    private void cancelShopping() {
        closePreview();
        mode = NORMAL;
        clearAttachment();
        cancelTouch();
        inventoryGesture = false;
        inventoryPress.cancel();
    }

    /**
     * Also clears the selected cell, because dragging and attaching store their source cell there.
     */
    void clearAttachment() {
        attachedOffer = null;
        selectedCell = -1;
        if (actions != null) {
            actions.clearAttachment();
        }
        invalidate();
    }

    /**
     * Updates the overlay only while the attached offer still matches the backend's offer for its
     * cell, using the icon for offer index 2 and the count at index 3.
     */
    private void showAttachment(float rawX, float rawY) {
        if (actions != null && attachedOffer != null &&
                PcShopState.sameOffer(attachedOffer, backend.offer(selectedCell))) {
            actions.attachment(
                    icons.find(attachedOffer[2]), attachedOffer[3], rawX, rawY);
        }
    }

    /**
     * Handles gestures that start in the inventory window while an item is attached; a tap there,
     * within 16 pixels, buys it with confirmation. Returns false to let the event pass when no
     * such gesture is active.
     */
    boolean inventoryTouch(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            if (!hasAttachedItem() || actions == null ||
                    !actions.inventoryAt(event.getRawX(), event.getRawY()) ||
                    actions.blocked()) {
                return false;
            }
            inventoryGesture = true;
            inventoryPress.begin(
                    event.getPointerId(0), 1, event.getRawX(), event.getRawY());
        }
        if (!inventoryGesture) {
            return false;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            inventoryPress.move(
                    event.getPointerId(0), event.getRawX(), event.getRawY());
            showAttachment(event.getRawX(), event.getRawY());
        }
        if (action == MotionEvent.ACTION_CANCEL ||
                action == MotionEvent.ACTION_POINTER_DOWN) {
            inventoryGesture = false;
            inventoryPress.cancel();
            clearAttachment();
        }
        if (action == MotionEvent.ACTION_UP) {
            inventoryGesture = false;
            // A release outside the inventory passes target -1, so the tap does not count as a
            // click.
            boolean click = inventoryPress.release(event.getPointerId(0),
                    actions.inventoryAt(event.getRawX(), event.getRawY()) ? 1 : -1,
                    event.getRawX(), event.getRawY());
            int cell = selectedCell;
            int[] dragged = attachedOffer;
            clearAttachment();
            if (click) {
                buy(cell, dragged, false);
            }
        }
        return true;
    }

    /**
     * Returns an empty string when there is no offer, the revision differs from the caller's, or
     * no actions are set, since currency names may need them.
     */
    String itemPrice(int cell, int revision) {
        int[] offer = backend.offer(cell);
        return offer == null || offer[0] != revision || actions == null ? "" : offerPrice(offer);
    }

    private String offerPrice(int[] offer) {
        // The price is read as unsigned, so a stored -1 shows as 4294967295.
        String value = PcMoneyFormat.format(Integer.toUnsignedLong(offer[4]));
        // Type 0 shows the price with the primary unit and adds the second amount at index 5 when
        // it is nonzero. Type 2 names the item vnum at index 7 as the currency, and other types
        // use the coin label.
        if (offer[6] == 0) {
            return value + " " + PcGameLocale.current().text("CHEQUE_SYSTEM_UNIT_YANG") +
                    (offer[5] == 0 ? "" : " / " + PcMoneyFormat.format(
                            Integer.toUnsignedLong(offer[5])) + " " +
                            PcGameLocale.current().text("CHEQUE_SYSTEM_UNIT_WON"));
        }
        return value + " \u00d7 " +
                (offer[6] == 2 ? actions.name(offer[7])
                        : text("SHOP_COIN_TYPE_SECONDARY_COIN", "Jeton"));
    }

    /**
     * Ends the current in-window press. It also removes a pending long-press and closes any
     * long-press tooltip, but keeps the attachment.
     */
    private void cancelTouch() {
        removeCallbacks(inspectHold);
        press.cancel();
        if (touchInspect && inspectListener != null) {
            inspectListener.onItemInspectDismissed();
        }
        touchInspect = false;
        dragging = false;
        touchOffer = null;
        invalidate();
    }

    /**
     * Looks up a localized string and returns the fallback when there is no locale or the entry is
     * empty.
     */
    private String text(String key, String fallback) {
        PcLocaleCatalog locale = PcGameLocale.current();
        String value = locale == null ? "" : locale.text(key);
        return value.isEmpty() ? fallback : value;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (changedView == this && visibility != VISIBLE) {
            closePreview();
            mode = NORMAL;
            clearAttachment();
            cancelTouch();
            dismissMouseInspect();
        }
    }

    /**
     * Frees every texture and skin. After this the view must not be drawn again, because the
     * bitmaps are recycled.
     */
    void release() {
        selectionEffect.release();
        cancelTouch();
        icons.release();
        for (android.graphics.Bitmap texture : board) {
            if (texture != null) {
                texture.recycle();
            }
        }
        for (android.graphics.Bitmap texture : title) {
            if (texture != null) {
                texture.recycle();
            }
        }
        if (publicAtlas != null) {
            publicAtlas.recycle();
        }
        PcButtonSkin[] skins = {
            middleSkin, smallSkin, tabSkin, largeSkin, closeSkin
        };
        for (PcButtonSkin skin : skins) {
            if (skin != null) {
                skin.release();
            }
        }
    }

    /**
     * Native sources behind the default Backend; only nativeAction is visible to other classes in
     * the package.
     */
    private static native int[] nativeContext();

    private static native int[] nativeOffer(int slot);

    private static native byte[][] nativeTabNames();

    static native boolean nativeAction(
            int kind, int epoch, int cell, int slot, int vnum, int count, int[] snapshot);
    /**
     * Left, center and right title-bar pieces, loaded in the constructor and recycled in
     * release().
     */
    private final android.graphics.Bitmap[] title = new android.graphics.Bitmap[3];
}

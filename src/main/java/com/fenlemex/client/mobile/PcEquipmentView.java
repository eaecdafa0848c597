/*
 * Draws a fixed 180×312 equipment window, with a costume page that swaps in a second slot layout,
 * and turns touch, mouse and hover input on it into callbacks. The constructor loads textures and
 * two JSON layouts into slot rows; if any required asset is missing, drawing and input stay
 * switched off. setInventoryState supplies a flat int array whose item records findVnum and
 * findCount search for window 2, so nothing is drawn or pressable until a valid state arrives.
 * Gestures run through shared fields (touchDownCell, draggingItem, inspectingItem,
 * cancelledGesture) that the down, move, cancel and up branches of onTouchEvent set and clear in
 * order. setFeatures hides slots and buttons by bit mask and resets any gesture on a slot that
 * becomes hidden.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All drawing and hit tests use local coordinates in this 180 by 312 space; a scaled parent is
 * handled only when converting to or from screen coordinates.
 */
final class PcEquipmentView extends View {
    static final int HEIGHT_PX = 312;
    static final int WIDTH_PX = 180;

    private static final String ROOT = "pc/ui/equipment/";

    /**
     * Order matters: index 0 and 1 are the two equipment backgrounds, 2 to 5 the four footer
     * buttons drawn left to right at y 242, and index 5 also gives the costume toggle its hit box.
     */
    private static final String[] IMAGE_NAMES = {
            "equipment_bg_without_ring_tab00.tga",
            "equipment_bg_rearranged.tga",
            "DragonSoul_Button_01.tga",
            "Mall_Button_01.tga",
            "private_button_01.tga",
            "costume_Button_01.tga"
    };

    private static final String INVENTORY_ROOT = "pc/ui/inventory/";

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Rect source = new Rect();
    private final Rect destination = new Rect();
    private final Bitmap[] images = new Bitmap[IMAGE_NAMES.length];
    /**
     * Left, centre and right title bar pieces, passed in that order to PcTitleBar.draw.
     */
    private final Bitmap[] title = new Bitmap[3];
    private final Bitmap windowsAtlas;
    private final Bitmap publicAtlas;
    private final PcUiSubImage closePart;
    private final PcItemIcons itemIcons;
    private final PcItemDecorations decorations;
    /**
     * Fourteen rows for the equipment page, or null when the layout fails validation, which also
     * leaves assetsReady false.
     */
    private final int[][] slots;
    private final Bitmap costumeBackground;
    private final Bitmap auraCover;
    private final Bitmap acceCover;
    private final Bitmap[] slotCovers = new Bitmap[3];
    /**
     * Six rows for the costume page, or an empty array when its layout is absent or invalid; an
     * empty array keeps the costume toggle disabled.
     */
    private final int[][] costumeSlots;
    private final boolean assetsReady;
    private boolean costumePage;
    /**
     * Set on ACTION_DOWN when the press starts in the footer strip; the whole gesture then belongs
     * to the open-together checkbox.
     */
    private boolean footerTouch;
    /**
     * Once set, every event up to the next ACTION_DOWN is swallowed.
     */
    private boolean cancelledGesture;
    /**
     * Starts at -1 so the first refreshWorkshopDecorations call redraws unless the shared revision
     * is also -1.
     */
    private int decorationRevision = -1;
    /**
     * Bit mask tested through PcServerFeatures; the initial value applies until setFeatures
     * replaces it.
     */
    private int featureMask = 147460;
    /**
     * Time and cell of the last tap that did not use an item, compared by the next tap for the 500
     * ms double-tap rule; -1 means no pending tap.
     */
    private long tappedAtMillis;
    private int tappedCell = -1;
    /**
     * Cell under the current press or -1; touchDownVnum keeps its item at press time so ACTION_UP
     * can see that the item changed during the gesture.
     */
    private int touchDownCell = -1;
    private int touchDownVnum;
    private float touchDownX;
    private float touchDownY;
    /**
     * Cell and item whose tooltip was opened by mouse hover; -1 means no hover tooltip is open.
     */
    private int mouseInspectCell = -1;
    private int mouseInspectVnum;
    /**
     * True while a long-press tooltip is shown, so ACTION_UP swallows the release instead of
     * treating it as a tap.
     */
    private boolean inspectingItem;
    private int dragHoverCell = -1;
    /**
     * 0 tints the hovered slot white, 1 tints it red for a drop the policy rejects.
     */
    private int dragHoverColor;
    private boolean draggingItem;
    /**
     * Private copy of the last accepted state; element 0 acts as its revision.
     */
    private int[] inventoryState;
    private Runnable closeCallback;
    private Runnable pageChangedCallback;
    private Runnable marketCallback;
    private Runnable itemShopCallback;
    private Runnable dragonSoulCallback;
    private MobileItemCard.Selection itemActionListener;
    private ItemUseListener itemUseListener;
    /**
     * Cell drawn with the animated selection effect, or -1.
     */
    private int cardCell = -1;
    private PcSlotSelectionEffect selectionEffect;

    /**
     * Fires 500 ms after a press on an occupied slot unless a drag, cancel or release removed it
     * first. The local press point is scaled by the parent's scaleX and offset by the view's
     * screen origin; for example origin x 100, touchDownX 10 and scale 2 give a screen x of 120.
     */
    private final Runnable inspectHold = () -> {
        int vnum = findVnum(touchDownCell);
        if (draggingItem || vnum == 0 || itemUseListener == null) {
            return;
        }
        inspectingItem = true;
        int[] position = new int[2];
        getLocationOnScreen(position);
        float scale = getParent() instanceof View
                ? ((View) getParent()).getScaleX()
                : 1f;
        itemUseListener.onItemInspectRequested(touchDownCell, vnum,
                position[0] + touchDownX * scale, position[1] + touchDownY * scale);
    };

    /**
     * Every load may return null; the view still constructs, and only assetsReady records whether
     * drawing can proceed. It starts GONE, so callers must make it visible.
     */
    PcEquipmentView(Context context, Typeface typeface) {
        super(context);
        paint.setTypeface(typeface);
        AssetManager assets = context.getAssets();
        selectionEffect = new PcSlotSelectionEffect(assets);
        PcUiLayout layout = PcUiLayout.load(assets, ROOT + "equipmentdialog.layout.json");
        // Both nodes are needed for slot placement: the slot model carries the base offset and the
        // base image node gives the vertical offset inside the dialog.
        PcUiLayout.Node model = layout == null ? null : layout.find("equipment_slot");
        PcUiLayout.Node background = layout == null
                ? null
                : layout.find("equipment_base_image");
        for (int index = 0; index < images.length; index++) {
            images[index] = PcUiTextures.load(assets, ROOT + IMAGE_NAMES[index]);
        }
        title[0] = PcUiTextures.load(assets, INVENTORY_ROOT + "titlebar_left.tga");
        title[1] = PcUiTextures.load(assets, INVENTORY_ROOT + "titlebar_center.tga");
        title[2] = PcUiTextures.load(assets, INVENTORY_ROOT + "titlebar_right.tga");
        windowsAtlas = PcUiTextures.load(assets, INVENTORY_ROOT + "windows.dds");
        publicAtlas = PcUiTextures.load(assets, "pc/ui/taskbar/Public.dds");
        closePart = PcUiSubImage.load(assets, INVENTORY_ROOT + "close_button_01.sub");
        itemIcons = new PcItemIcons(assets);
        decorations = new PcItemDecorations(assets);
        // Each slot row holds: cell index, x, y, width, height.
        int[][] loadedSlots = null;
        if (model != null && background != null && images[1] != null) {
            JSONArray layoutSlots = model.source.optJSONArray("slot");
            // Exactly 14 slots are accepted; any other count leaves slots null and the view
            // unready.
            if (layoutSlots != null && layoutSlots.length() == 14) {
                loadedSlots = new int[layoutSlots.length()][5];
                // Centres the equipment background horizontally; a 140 px wide image, for example,
                // gives left = (180 - 140) / 2 = 20, the same left onDraw uses.
                int left = (WIDTH_PX - images[1].getWidth()) / 2;
                // Subtracting the dialog node's y turns the base image position into an offset
                // from this view's top.
                int top = background.y - layout.find("EquipmentDialog").y;
                boolean valid = true;
                for (int index = 0; index < layoutSlots.length(); index++) {
                    JSONObject slot = layoutSlots.optJSONObject(index);
                    if (slot == null) {
                        valid = false;
                        break;
                    }
                    loadedSlots[index][0] = slot.optInt("index", -1);
                    // Slot x is model x plus the centring offset plus the slot's own x, so slot
                    // positions move with the background.
                    loadedSlots[index][1] = model.source.optInt("x") + left + slot.optInt("x");
                    loadedSlots[index][2] = model.source.optInt("y") + top + slot.optInt("y");
                    loadedSlots[index][3] = slot.optInt("width");
                    loadedSlots[index][4] = slot.optInt("height");
                    // Cells must lie in 0 to 31 and sizes must be positive; one bad row discards
                    // the whole table rather than keeping a partial one.
                    if (loadedSlots[index][0] < 0
                            || loadedSlots[index][0] >= 32
                            || loadedSlots[index][3] <= 0 || loadedSlots[index][4] <= 0) {
                        valid = false;
                        break;
                    }
                }
                if (!valid) {
                    loadedSlots = null;
                }
            }
        }
        slots = loadedSlots;
        costumeBackground = PcUiTextures.load(assets, ROOT + "new_costume_bg.png");
        String[] slotCoverNames = {
                "equipment_talisman_cover.png",
                "equipment_glove_cover.png",
                "equipment_belt_cover.png"
        };
        for (int index = 0; index < slotCoverNames.length; index++) {
            slotCovers[index] = PcUiTextures.load(assets, "pc/ui/bonus/" + slotCoverNames[index]);
        }
        auraCover = PcUiTextures.load(assets, "pc/ui/bonus/aura_cover.png");
        acceCover = PcUiTextures.load(assets, "pc/ui/bonus/acce_cover.png");
        PcUiLayout costumeLayout = PcUiLayout.load(assets, ROOT + "costumewindow.layout.json");
        PcUiLayout.Node costumeModel = costumeLayout == null ? null : costumeLayout.find("CostumeSlot");
        // Defaults to empty, not null, so activeSlots and the length check in onTouchEvent never
        // meet null on the costume page.
        int[][] loadedCostumeSlots = new int[0][5];
        if (costumeBackground != null && costumeModel != null) {
            JSONArray layoutSlots = costumeModel.source.optJSONArray("slot");
            if (layoutSlots != null
                    && layoutSlots.length() == 6) {
                // Reuses the local from the equipment pass; slots was already assigned, so this
                // does not change it.
                loadedSlots = new int[layoutSlots.length()][5];
                int left = (WIDTH_PX - costumeBackground.getWidth()) / 2;
                boolean valid = true;
                for (int index = 0; index < layoutSlots.length(); index++) {
                    JSONObject slot = layoutSlots.optJSONObject(index);
                    if (slot == null || (slot.optInt("index", -1) < 14
                            || slot.optInt("index", -1) > 19)
                            || slot.optInt("width") <= 0
                            || slot.optInt("height") <= 0) {
                        valid = false;
                        break;
                    }
                    loadedSlots[index] = new int[] {
                            slot.optInt("index"),
                            costumeModel.source.optInt("x") + left + slot.optInt("x"),
                            costumeModel.source.optInt("y") + 38 + slot.optInt("y"),
                            slot.optInt("width"),
                            slot.optInt("height")
                    };
                }
                if (valid) {
                    loadedCostumeSlots = loadedSlots;
                }
            }
        }
        costumeSlots = loadedCostumeSlots;
        // Costume textures, windowsAtlas and the slot covers are not part of readiness; the
        // costume page is reachable only when costumeSlots loaded, which in turn needs
        // costumeBackground.
        boolean ready = layout != null && slots != null && publicAtlas != null
                && closePart != null && itemIcons.ready();
        for (Bitmap image : images) {
            ready &= image != null;
        }
        for (Bitmap image : title) {
            ready &= image != null;
        }
        PcThinBoard thinBoard = PcThinBoard.load(assets, INVENTORY_ROOT, "board");
        ready &= thinBoard != null;
        if (thinBoard != null) {
            // The board is built at the view's fixed size and serves as its background, drawn
            // beneath onDraw's content.
            setBackground(thinBoard.create(getResources(), WIDTH_PX, HEIGHT_PX));
        }
        assetsReady = ready;
        setVisibility(GONE);
    }

    /**
     * Restarts the animation so each new selection begins from its first frame; onDraw keeps
     * redrawing while the selected cell holds an item.
     */
    void setCardSelection(int cell) {
        cardCell = cell;
        selectionEffect.restart();
        invalidate();
    }

    void setOnItemAction(MobileItemCard.Selection listener) {
        itemActionListener = listener;
    }

    /**
     * Redraws only when the shared revision counter moved since the last call.
     */
    void refreshWorkshopDecorations() {
        int current = PcItemDecorations.revision;
        if (decorationRevision != current) {
            decorationRevision = current;
            invalidate();
        }
    }

    boolean isCostumePage() {
        return costumePage;
    }

    boolean hasPcAssets() {
        return assetsReady;
    }

    /**
     * Equal masks return early. A newly hidden cell under the press cancels the long-press timer
     * and ends any drag and tooltip; the hover tooltip and card selection are cleared the same way
     * when their cells become hidden.
     */
    void setFeatures(int features) {
        if (featureMask == features) {
            return;
        }
        featureMask = features;
        if (!PcServerFeatures.equipmentVisible(features, touchDownCell)) {
            removeCallbacks(inspectHold);
            touchDownCell = -1;
            draggingItem = false;
            if (itemUseListener != null) {
                itemUseListener.onItemDragEnded();
                itemUseListener.onItemInspectDismissed();
            }
        }
        if (!PcServerFeatures.equipmentVisible(features, mouseInspectCell)) {
            dismissMouseInspect();
        }
        if (!PcServerFeatures.equipmentVisible(features, cardCell)) {
            cardCell = -1;
        }
        invalidate();
    }

    void setOnClose(Runnable close) {
        closeCallback = close;
    }

    void setOnPageChanged(Runnable changed) {
        pageChangedCallback = changed;
    }

    void setOnMarket(Runnable market) {
        marketCallback = market;
    }

    void setOnItemShop(Runnable shop) {
        itemShopCallback = shop;
    }

    void setOnDragonSoul(Runnable deck) {
        dragonSoulCallback = deck;
    }

    void setOnItemUse(ItemUseListener listener) {
        itemUseListener = listener;
    }

    /**
     * Returns -1 while not visible. Screen coordinates become local by subtracting the screen
     * origin and dividing by the parent's scaleX; for example rawX 160 with origin 100 and scale 2
     * gives local x 30.
     */
    int slotAtScreen(float rawX, float rawY) {
        if (getVisibility() != VISIBLE) {
            return -1;
        }
        int[] origin = new int[2];
        getLocationOnScreen(origin);
        float scale = getParent() instanceof View
                ? ((View) getParent()).getScaleX()
                : 1f;
        return slotAtLocal((rawX - origin[0]) / scale, (rawY - origin[1]) / scale);
    }


    boolean hasItem(int cell) {
        return findVnum(cell) != 0;
    }

    int itemVnumAt(int cell) {
        return findVnum(cell);
    }

    /**
     * Red tint when PcEquipmentDropPolicy rejects the item for the target cell, white otherwise; a
     * point off every slot gives -1, which matches no slot, so nothing is tinted.
     */
    void setDragHoverAtScreen(float rawX, float rawY, PcItemProto.Entry item) {
        int targetCell = slotAtScreen(rawX, rawY);
        dragHoverColor = !PcEquipmentDropPolicy.accepts(item, targetCell)
                ? 1 : 0;
        setDragHoverCell(targetCell);
        invalidate();
    }

    void setDragHoverAtScreen(float rawX, float rawY) {
        setDragHoverAtScreen(rawX, rawY, null);
    }

    void clearDragHover() {
        setDragHoverCell(-1);
    }

    /**
     * Skipping an unchanged cell avoids a redraw on every drag move over the same slot.
     */
    private void setDragHoverCell(int cell) {
        if (dragHoverCell == cell) {
            return;
        }
        dragHoverCell = cell;
        invalidate();
    }

    /**
     * Invalid arrays are ignored and the previous state kept. A new state is copied only when
     * element 0 differs from the held one, so a state with the same revision is dropped even if
     * other entries changed.
     */
    void setInventoryState(int[] state) {
        if (!PcInventoryState.valid(state)) {
            return;
        }
        if (inventoryState == null || inventoryState[0] != state[0]) {
            inventoryState = Arrays.copyOf(state, state.length);
            // Icons for window 2 are prepared before drawing so itemIcons.find can return them in
            // onDraw.
            itemIcons.prepareInventory(inventoryState, 2);
            // A hover tooltip whose cell now holds a different item is closed so it never
            // describes the wrong item.
            if (mouseInspectCell >= 0 && findVnum(mouseInspectCell) != mouseInspectVnum) {
                dismissMouseInspect();
            }
            clearDragHover();
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Unready assets leave only the board background visible; nothing below has to cope with
        // missing required bitmaps.
        if (!assetsReady) {
            return;
        }
        PcTitleBar.draw(canvas, paint, title[0], title[1], title[2], 8f, 7f, 164f);
        paint.setColor(Color.rgb(0xec, 0xd3, 0x91));
        paint.setTextAlign(Paint.Align.CENTER);
        PcTextSizes.paint(paint, 12f, 0);
        PcLocaleCatalog locale = PcGameLocale.current();
        // Without a current locale the title is drawn as empty text.
        canvas.drawText(locale == null
                        ? ""
                        : locale.text(costumePage ? "COSTUME_TITLE" : "EQUIPMENT_TITLE_NAME"),
                WIDTH_PX / 2f, 24f, paint);
        paint.setColor(Color.WHITE);
        if (costumePage) {
            // costumePage can only be true when costumeSlots loaded, which required
            // costumeBackground, so it is non-null here.
            drawBitmap(canvas, costumeBackground,
                    (WIDTH_PX - costumeBackground.getWidth()) / 2, 38);
        } else {
            drawBitmap(canvas, images[0], 12, 33);
            int left = (WIDTH_PX - images[1].getWidth()) / 2;
            drawBitmap(canvas, images[1], left, 56);
        }
        // The same feature bit also gates the dragon soul tap in onTouchEvent, keeping the button
        // and its hit area in step.
        if (PcServerFeatures.enabled(featureMask, 256)) {
            drawBitmap(canvas, images[2], 15, 242);
        }
        drawBitmap(canvas, images[3], 53, 242);
        drawBitmap(canvas, images[4], 91, 242);
        drawBitmap(canvas, images[5], 132, 242);
        // Checkbox for opening equipment together with the inventory.
        paint.setColor(0xffd5c294);
        // Outline of the open-together checkbox; the footer branch in onTouchEvent toggles the
        // setting read below.
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(8f, 291f, 20f, 303f, paint);
        paint.setStyle(Paint.Style.FILL);
        PcTextSizes.paint(paint, 10f, 0);
        paint.setTextAlign(Paint.Align.LEFT);
        if (PcSplitInventory.together(getContext(), "equipment")) {
            canvas.drawText("✓", 9f, 302f, paint);
        }
        paint.setColor(0xffe1dbc8);
        canvas.drawText(locale == null ? "" : locale.text("INVENTORY_OPEN_TOGETHER"), 25f, 301f, paint);
        paint.setColor(Color.WHITE);
        // The close button sits 26 px from the right edge; its hit area in onTouchEvent is the
        // wider strip x >= 150, y 7 to 30.
        int closeLeft = WIDTH_PX - 26;
        destination.set(closeLeft, 10, closeLeft + closePart.source.width(),
                10 + closePart.source.height());
        // The sub-image names its atlas; any name other than Windows.dds, compared without case,
        // uses the public atlas.
        canvas.drawBitmap("Windows.dds".equalsIgnoreCase(closePart.atlasName)
                        ? windowsAtlas : publicAtlas,
                closePart.source, destination, paint);
        if (!costumePage) {
            int equipmentLeft = (WIDTH_PX - images[1].getWidth()) / 2;
            // Three parallel arrays: feature bit, then x and y offset from the equipment
            // background's corner; a cover is drawn over its slot when its bit is off.
            int[] coverFeatures = {1, 2, 4};
            int[] coverX = {77, 77, 41};
            int[] coverY = {4, 101, 101};
            for (int index = 0; index < coverFeatures.length; index++) {
                if (!PcServerFeatures.enabled(featureMask, coverFeatures[index])
                        && slotCovers[index] != null) {
                    drawBitmap(canvas, slotCovers[index],
                            equipmentLeft + coverX[index], 56 + coverY[index]);
                }
            }
        } else {
            int left = (WIDTH_PX - costumeBackground.getWidth()) / 2;
            if (!PcServerFeatures.enabled(featureMask, 8)
                    && auraCover != null) {
                drawBitmap(canvas, auraCover, left + 39, 166);
            }
            if (!PcServerFeatures.enabled(featureMask, 16)
                    && acceCover != null) {
                drawBitmap(canvas, acceCover, left + 72, 166);
            }
        }
        // No state yet means no icons, decorations, selection or drag highlight.
        if (inventoryState == null) {
            return;
        }
        // Cells hidden by the feature mask are neither drawn here nor hit by slotAtLocal.
        for (int[] slot : activeSlots()) {
            if (!PcServerFeatures.equipmentVisible(featureMask, slot[0])) {
                continue;
            }
            int vnum = findVnum(slot[0]);
            if (vnum == 0) {
                continue;
            }
            Bitmap icon = itemIcons.find(vnum);
            if (icon != null) {
                drawBitmap(canvas, icon, slot[1], slot[2]);
            }
            // Scale is slot height over 32, at least 1: a 32 px slot gives 1, a 64 px slot 2, and
            // a 20 px slot still 1.
            decorations.draw(canvas, inventoryState[0], 2,
                    slot[0], vnum, slot[1], slot[2], Math.max(1, slot[4] / 32));
            // Lightens the source slot while its item is being dragged.
            if (draggingItem && slot[0] == touchDownCell) {
                paint.setColor(Color.argb(128, 255, 255, 255));
                canvas.drawRect(slot[1], slot[2], slot[1] + slot[3], slot[2] + slot[4], paint);
                paint.setColor(Color.WHITE);
            }
            if (slot[0] == cardCell) {
                selectionEffect.draw(canvas, slot[1], slot[2], Math.max(1, slot[4] / 32));
                // Schedules the next frame about every 33 ms, so the effect animates only while
                // the selected cell is drawn with an item.
                postInvalidateDelayed(33L);
            }
        }
        // Second pass draws the hover tint after all icons so it lies on top; it returns at the
        // first match since only one cell is hovered.
        for (int[] slot : activeSlots()) {
            if (!PcServerFeatures.equipmentVisible(featureMask, slot[0])
                    || slot[0] != dragHoverCell) {
                continue;
            }
            paint.setColor(dragHoverColor == 0
                    ? Color.argb(128, 255, 255, 255)
                    : Color.argb(128, 255, 0, 0));
            canvas.drawRect(slot[1], slot[2], slot[1] + slot[3], slot[2] + slot[4], paint);
            paint.setColor(Color.WHITE);
            return;
        }
    }

    /**
     * Draws at natural size; the caller must pass a non-null bitmap.
     */
    private void drawBitmap(Canvas canvas, Bitmap bitmap, int left, int top) {
        destination.set(left, top, left + bitmap.getWidth(), top + bitmap.getHeight());
        canvas.drawBitmap(bitmap, null, destination, paint);
    }

    int draggedVnum() {
        // Reads the item live, so it reports 0 once the dragged cell empties.
        return draggingItem ? findVnum(touchDownCell) : 0;
    }

    // Item records are ten ints wide from offset 3: window, cell, vnum, count; the record count is at index 2.
    private int findVnum(int cell) {
        // Scans inventoryState[2] records starting at offset 3; record 1, for example, holds its
        // window at 13, cell at 14, vnum at 15 and count at 16. Only window 2 with a positive
        // count matches, the first match wins, and -1 or an absent cell yields 0.
        if (inventoryState == null) {
            return 0;
        }
        for (int index = 0; index < inventoryState[2]; index++) {
            int base = index * PcInventoryState.ITEM_WORDS;
            if (inventoryState[base + 3] == 2
                    && inventoryState[base + 4] == cell
                    && inventoryState[base + 6] > 0) {
                return inventoryState[base + 5];
            }
        }
        return 0;
    }

    /**
     * Same scan as findVnum but without the positive-count test, so a listed cell can return 0 or
     * a negative count.
     */
    private int findCount(int cell) {
        if (inventoryState == null) {
            return 0;
        }
        for (int index = 0; index < inventoryState[2]; index++) {
            int base = index * PcInventoryState.ITEM_WORDS;
            if (inventoryState[base + 3] == 2
                    && inventoryState[base + 4] == cell) {
                return inventoryState[base + 6];
            }
        }
        return 0;
    }

    /**
     * Points outside the 180 by 312 bounds miss at once. Otherwise returns the first visible slot
     * of the current page whose half-open rectangle holds the point, or -1.
     */
    private int slotAtLocal(float x, float y) {
        if (x < 0f || x >= WIDTH_PX
                || y < 0f || y >= HEIGHT_PX) {
            return -1;
        }
        for (int[] slot : activeSlots()) {
            if (PcServerFeatures.equipmentVisible(featureMask, slot[0])
                    && x >= slot[1] && x < slot[1] + slot[3]
                    && y >= slot[2] && y < slot[2] + slot[4]) {
                return slot[0];
            }
        }
        return -1;
    }

    private int[][] activeSlots() {
        return costumePage ? costumeSlots : slots;
    }

    /**
     * Costume toggle hit box, using the button texture's size at its drawn position 132, 242.
     */
    private boolean costumeButtonAt(float x, float y) {
        return x >= 132f && x < 132f + images[5].getWidth()
                && y >= 242f && y < 242f + images[5].getHeight();
    }

    /**
     * Consumes every event once assets are ready and branches on the masked action in a fixed
     * order: footer, cancelled gesture, buttonless mouse move, down, drag move, cancel, then the
     * release cases.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!assetsReady) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Decided once per gesture at 286 px, just above the checkbox row.
            footerTouch = event.getY() >= 286f;
        }
        if (footerTouch) {
            // Toggles only when released still inside the footer, so sliding out of it drops the
            // toggle.
            if (action == MotionEvent.ACTION_UP && event.getY() >= 286f) {
                PcSplitInventory.together(getContext(), "equipment",
                        !PcSplitInventory.together(getContext(), "equipment"));
                invalidate();
            }
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            cancelledGesture = false;
        } else if (cancelledGesture) {
            return true;
        }
        // A mouse moving with no button and no press in progress is a hover, forwarded so tooltips
        // follow the pointer.
        if (action == MotionEvent.ACTION_MOVE && touchDownCell < 0
                && event.isFromSource(InputDevice.SOURCE_MOUSE)
                && event.getButtonState() == 0) {
            return onHoverEvent(event);
        }
        if (action == MotionEvent.ACTION_DOWN) {
            // A new press closes any hover tooltip and stale long-press timer before recording the
            // press point and item.
            dismissMouseInspect();
            removeCallbacks(inspectHold);
            touchDownCell = slotAtLocal(event.getX(), event.getY());
            touchDownVnum = findVnum(touchDownCell);
            touchDownX = event.getX();
            touchDownY = event.getY();
            draggingItem = false;
            inspectingItem = false;
            // The long press is armed only on an occupied visible slot; empty presses are still
            // tracked for button taps.
            if (touchDownCell >= 0 && findVnum(touchDownCell) != 0) {
                postDelayed(inspectHold, 500L);
            }
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE && touchDownCell >= 0
                && findVnum(touchDownCell) != 0) {
            float dragX = event.getX() - touchDownX;
            float dragY = event.getY() - touchDownY;
            // More than 12 px from the press point (squared distance over 144) turns the press
            // into a drag; moving 9 px right and 9 px down gives 162 and starts one. The timer is
            // removed, any long-press tooltip closed, and draggingItem stays true for the rest of
            // the gesture.
            if (dragX * dragX + dragY * dragY > 12f * 12f) {
                removeCallbacks(inspectHold);
                draggingItem = true;
                if (inspectingItem && itemUseListener != null) {
                    itemUseListener.onItemInspectDismissed();
                }
                inspectingItem = false;
            }
            // Each move reports the icon and count of the dragged item at the finger's screen
            // position so a listener can draw it.
            if (draggingItem && itemUseListener != null) {
                itemUseListener.onItemDragPosition(
                        itemIcons.find(findVnum(touchDownCell)),
                        findCount(touchDownCell),
                        event.getRawX(), event.getRawY());
            }
            invalidate();
            return true;
        }
        // A second finger is treated like a cancel: the gesture is abandoned and later events are
        // ignored until the next ACTION_DOWN.
        if (action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_POINTER_DOWN) {
            cancelledGesture = true;
            removeCallbacks(inspectHold);
            if (inspectingItem && itemUseListener != null) {
                itemUseListener.onItemInspectDismissed();
            }
            inspectingItem = false;
            if (itemUseListener != null) {
                itemUseListener.onItemDragEnded();
            }
            touchDownCell = -1;
            draggingItem = false;
            invalidate();
            return true;
        }
        // Other actions, such as a pointer up, are consumed without effect.
        if (action != MotionEvent.ACTION_UP) {
            return true;
        }
        invalidate();
        removeCallbacks(inspectHold);
        // The pressed item changed underneath the gesture; abandon it.
        if (touchDownCell >= 0 && findVnum(touchDownCell) != touchDownVnum) {
            // Both the drag and any tooltip are closed so no overlay outlives the item.
            touchDownCell = -1;
            draggingItem = false;
            inspectingItem = false;
            if (itemUseListener != null) {
                itemUseListener.onItemDragEnded();
                itemUseListener.onItemInspectDismissed();
            }
            return true;
        }
        // A release after a long-press tooltip only ends the press; it never counts as a tap or
        // button press.
        if (inspectingItem) {
            inspectingItem = false;
            touchDownCell = -1;
            return true;
        }
        performClick();
        // Ends any drag overlay before the drop and button handling below.
        if (itemUseListener != null) {
            itemUseListener.onItemDragEnded();
        }
        float x = event.getX();
        float y = event.getY();
        // A drop on any slot, including another equipment slot, just ends the drag; only a drop
        // off every slot with a present item and positive count is reported.
        if (draggingItem && touchDownCell >= 0) {
            int target = slotAtLocal(x, y);
            int vnum = findVnum(touchDownCell);
            int count = findCount(touchDownCell);
            if (target < 0 && vnum != 0 && count > 0 && itemUseListener != null) {
                itemUseListener.onItemDroppedOutside(touchDownCell, vnum, count,
                        event.getRawX(), event.getRawY());
            }
            touchDownCell = -1;
            draggingItem = false;
            return true;
        }
        // Kept for the card selection check, which needs press and release on the same cell.
        int pressedCell = touchDownCell;
        touchDownCell = -1;
        // Footer buttons require both the press and the release point inside the same button, so
        // sliding off a button aborts it.
        if (dragonSoulCallback != null
                && PcServerFeatures.enabled(featureMask, 256)
                && x >= 15f && x < 47f && y >= 242f && y < 278f
                && touchDownX >= 15f && touchDownX < 47f
                && touchDownY >= 242f && touchDownY < 278f) {
            dragonSoulCallback.run();
            return true;
        }
        if (itemShopCallback != null
                && x >= 53f && x < 53f + images[3].getWidth()
                && y >= 242f && y < 242f + images[3].getHeight()
                && touchDownX >= 53f && touchDownX < 53f + images[3].getWidth()
                && touchDownY >= 242f && touchDownY < 242f + images[3].getHeight()) {
            cardCell = -1;
            tappedCell = -1;
            itemShopCallback.run();
            return true;
        }
        if (marketCallback != null
                && x >= 91f && x < 91f + images[4].getWidth()
                && y >= 242f && y < 242f + images[4].getHeight()
                && touchDownX >= 91f && touchDownX < 91f + images[4].getWidth()
                && touchDownY >= 242f && touchDownY < 242f + images[4].getHeight()) {
            cardCell = -1;
            tappedCell = -1;
            marketCallback.run();
            return true;
        }
        // The toggle works only when all six costume slots loaded; it clears card selection,
        // pending tap and drag hover because cells differ between pages.
        if (costumeSlots.length == 6
                && costumeButtonAt(x, y) && costumeButtonAt(touchDownX, touchDownY)) {
            costumePage = !costumePage;
            if (pageChangedCallback != null) {
                pageChangedCallback.run();
            }
            cardCell = -1;
            tappedCell = -1;
            clearDragHover();
            invalidate();
            return true;
        }
        // The close strip covers the top-right corner around the drawn button.
        if (x >= 150f && y >= 7f && y < 30f) {
            if (closeCallback != null) {
                closeCallback.run();
            }
            return true;
        }
        int cell = slotAtLocal(x, y);
        if (cell < 0) {
            return true;
        }
        int vnum = findVnum(cell);
        if (vnum == 0) {
            return true;
        }
        // Touch input with a card listener opens the card on a matching press and release; mouse
        // input, or touch without that listener, falls through to the double-tap rule below.
        if (!event.isFromSource(InputDevice.SOURCE_MOUSE) && itemActionListener != null) {
            if (pressedCell == cell) {
                itemActionListener.selected(cell, vnum, event.getRawX(), event.getRawY());
            }
            return true;
        }
        // A second tap on the same cell within 500 ms uses the item.
        long now = SystemClock.uptimeMillis();
        // A use clears the pending tap, so a third quick tap starts a new pair rather than using
        // the item again.
        if (tappedCell == cell && now - tappedAtMillis <= 500L && itemUseListener != null) {
            tappedCell = -1;
            itemUseListener.onItemUseRequested(cell, vnum);
            return true;
        }
        // Otherwise this tap becomes the pending first tap; without an item listener taps only
        // restart the window.
        tappedCell = cell;
        tappedAtMillis = now;
        return true;
    }

    /**
     * Also receives buttonless mouse moves forwarded from onTouchEvent and onGenericMotionEvent.
     * Staying on the same cell with the same item only moves the tooltip; any change closes the
     * old one and opens a new one when the new cell holds an item.
     */
    @Override
    public boolean onHoverEvent(MotionEvent event) {
        if (!assetsReady) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_HOVER_EXIT) {
            dismissMouseInspect();
            return true;
        }
        if (action != MotionEvent.ACTION_HOVER_ENTER
                && action != MotionEvent.ACTION_HOVER_MOVE
                && (action != MotionEvent.ACTION_MOVE
                || !event.isFromSource(InputDevice.SOURCE_MOUSE)
                || event.getButtonState() != 0)) {
            // Hover actions not handled here go to the View default handling.
            return super.onHoverEvent(event);
        }
        int cell = slotAtLocal(event.getX(), event.getY());
        int vnum = findVnum(cell);
        if (cell == mouseInspectCell && vnum == mouseInspectVnum) {
            if (cell >= 0 && itemUseListener != null) {
                itemUseListener.onItemInspectMoved(event.getRawX(), event.getRawY());
            }
            return true;
        }
        dismissMouseInspect();
        if (cell >= 0 && vnum > 0 && itemUseListener != null) {
            mouseInspectCell = cell;
            mouseInspectVnum = vnum;
            itemUseListener.onItemInspectRequested(cell, vnum,
                    event.getRawX(), event.getRawY());
        }
        return true;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                && event.isFromSource(InputDevice.SOURCE_MOUSE)
                && event.getButtonState() == 0) {
            return onHoverEvent(event);
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * Notifies the listener only when a hover tooltip was open, so repeated calls send no extra
     * dismissals.
     */
    private void dismissMouseInspect() {
        if (mouseInspectCell >= 0) {
            mouseInspectCell = -1;
            mouseInspectVnum = 0;
            if (itemUseListener != null) {
                itemUseListener.onItemInspectDismissed();
            }
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Hiding the view abandons any press, blocks the rest of the current gesture and clears
        // selection and the hover tooltip; visibility changes of ancestors are ignored here.
        if (changedView == this && visibility != VISIBLE) {
            removeCallbacks(inspectHold);
            touchDownCell = -1;
            cancelledGesture = true;
            if (inspectingItem && itemUseListener != null) {
                itemUseListener.onItemInspectDismissed();
            }
            inspectingItem = false;
            if (draggingItem && itemUseListener != null) {
                itemUseListener.onItemDragEnded();
            }
            draggingItem = false;
            cardCell = -1;
            dismissMouseInspect();
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }


    /**
     * Frees everything the constructor loaded; recycled bitmaps cannot be drawn, so the view must
     * not be drawn or touched after this.
     */
    void release() {
        selectionEffect.release();
        itemIcons.release();
        decorations.release();
        for (Bitmap image : images) {
            if (image != null) {
                image.recycle();
            }
        }
        for (Bitmap image : title) {
            if (image != null) {
                image.recycle();
            }
        }
        if (windowsAtlas != null) {
            windowsAtlas.recycle();
        }
        if (publicAtlas != null) {
            publicAtlas.recycle();
        }
        if (costumeBackground != null) {
            costumeBackground.recycle();
        }
        for (Bitmap image : slotCovers) {
            if (image != null) {
                image.recycle();
            }
        }
        if (auraCover != null) {
            auraCover.recycle();
        }
        if (acceCover != null) {
            acceCover.recycle();
        }
    }

    /**
     * Callbacks in screen coordinates for item use, tooltips and dragging; onItemDragEnded is sent
     * on cancel, on a changed item and on ordinary release, so a listener drawing a drag can close
     * it there.
     */
    interface ItemUseListener {
        void onItemUseRequested(int cell, int vnum);

        void onItemInspectRequested(int cell, int vnum, float rawX, float rawY);

        void onItemInspectMoved(float rawX, float rawY);

        void onItemInspectDismissed();

        void onItemDragPosition(Bitmap icon, int count, float rawX, float rawY);

        void onItemDroppedOutside(int cell, int vnum, int count, float rawX, float rawY);

        void onItemDragEnded();
    }
}

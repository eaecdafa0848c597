/*
 * Draws a fixed 176-pixel-wide inventory window on a Canvas from panel textures, atlas sub-images
 * and item icons, and turns touch, mouse-hover and shift input into requests sent to an
 * ItemUseListener. The host pushes state in through setters (inventory snapshot, highlights,
 * extension stage, exchange and shop restrictions, workshop, sale and card selections), and each
 * setter invalidates so onDraw repaints from the stored copy. Cells are indexed globally; each
 * page shows 45 of them as a 5-by-9 grid of 32-pixel slots starting at pageStart, and every touch
 * or hover is mapped back to a global cell through gridCell and anchorAt. Moves, splits, uses and
 * drops are never applied here; the view only reports them and waits for the next snapshot. The
 * view starts hidden and draws nothing unless every required asset loaded.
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
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** PC inventory window rendered from TGA panels and TaskBar DDS slot icons. */
final class PcInventoryView extends View {
	/**
	 * Callbacks through which the view reports every user action; the view changes no inventory
	 * contents itself, so each request takes effect only when a new snapshot arrives through
	 * setInventoryState.
	 */
	interface ItemUseListener {
		/**
		 * Sent on a second tap of the same selected cell within 500 ms of the first.
		 */
		void onItemUseRequested(int cell, int vnum);

		/**
		 * Called repeatedly while an item follows the pointer, with raw screen coordinates and the
		 * count being carried; used both for finger drags and for a tap-selected attachment.
		 */
		void onItemDragPosition(Bitmap icon, int count, float rawX, float rawY);

		/**
		 * Called whenever a drag or attachment ends, including on cancel and when nothing was
		 * attached, so the host can hide its floating icon.
		 */
		void onItemDragEnded();

		/**
		 * Raised when a drag or attachment is released outside the window bounds; coordinates are
		 * raw screen values.
		 */
		void onItemDroppedOutside(int cell, int vnum, int count, float rawX, float rawY);

		/**
		 * Both finger drags and tap-then-tap moves arrive here; toCell is the footprint anchor
		 * when the target is occupied, otherwise the plain grid cell.
		 */
		void onItemMoveRequested(int fromCell, int toCell, int vnum, int count);

		/**
		 * Sent instead of a drag when shift is held on touch-down over a stack of more than one;
		 * the count is the whole stack.
		 */
		void onItemSplitRequested(int cell, int vnum, int count);

		/**
		 * Used for both the 500 ms long-press and mouse hover; onItemInspectMoved and
		 * onItemInspectDismissed follow for the same popup.
		 */
		void onItemInspectRequested(int cell, int vnum, float rawX, float rawY);

		void onItemInspectMoved(float rawX, float rawY);

		void onItemInspectDismissed();

		/**
		 * extra is the view's split-inventory flag; category is -1 for the plain inventory.
		 */
		default void onSortRequested(boolean extra, int category) {
		}

		/**
		 * index is the 1-based extension step of the tapped locked slot, sent only once an
		 * extension state has been received.
		 */
		default void onLockedSlot(int index) {
		}

		/**
		 * Decides whether the looping active glow is drawn on an item; by default it defers to
		 * PcInventoryEffects with no extra context.
		 */
		default boolean activeItem(int vnum, int[] attributes) {
			return PcInventoryEffects.active(vnum, attributes, null);
		}

		/**
		 * null means no pet-feed check applies; only Boolean.FALSE tints the slot red.
		 */
		default Boolean petFeedEligible(int cell, int vnum) {
			return null;
		}

		/**
		 * Asked while dragging onto a new target cell; null, TRUE and FALSE each feed a different
		 * hover colour through PcInventoryDragCue.
		 */
		Boolean onItemHoverUseEligible(int sourceCell, int sourceVnum, int targetCell, int targetVnum);

		/**
		 * -1 means unknown; a split-inventory cell whose category differs from this value rejects
		 * the item in canPlace.
		 */
		default int itemCategory(int vnum) {
			return -1;
		}

		/**
		 * true tints the item red unless it is already tinted for an exchange block.
		 */
		default boolean marketBlocked(int vnum) {
			return false;
		}

		/**
		 * Return true to consume a tap on an item before card or selection handling runs.
		 */
		default boolean onShopItemSelected(int cell, int vnum) {
			return false;
		}
	}

	/**
	 * Logical size in layout pixels; touch coordinates and all hard-coded hit boxes below assume
	 * this scale.
	 */
	static final int WIDTH_PX = 176;
	/**
	 * Height of the plain window; the split variant uses 414 through logicalHeight.
	 */
	static final int HEIGHT_PX = 353;
	private static final String ASSET_ROOT = "pc/ui/inventory/";
	/**
	 * Page tab captions; the split variant only uses the first three.
	 */
	private static final String[] TAB_LABELS = {"I", "II", "III", "IV"};
	/**
	 * Frame pieces drawn in drawBoard by index: 0 centre fill, 1-4 corners, 5-8 edges.
	 */
	private static final String[] BOARD_PARTS = {
			"board_base.tga", "board_corner_lefttop.tga", "board_corner_righttop.tga",
			"board_corner_leftbottom.tga", "board_corner_rightbottom.tga", "board_line_left.tga",
			"board_line_right.tga", "board_line_top.tga", "board_line_bottom.tga"};
	/**
	 * Sub-images referenced by index in drawPart: 0 and 1 tab off and on, 2 empty slot, 7 close
	 * button, 8 cover drawn on rows beyond the next unlock and 9 cover drawn on the next one.
	 */
	private static final String[] SUB_PARTS = {
			"tab_button_large_half_01.sub", "tab_button_large_half_03.sub", "slot_base.sub",
			"money_icon.sub", "gold_slot.sub", "cheque_icon.sub", "cheque_slot.sub",
			"close_button_01.sub", "ex_inven_cover_button_close.sub", "ex_inven_cover_button_open.sub"};

	/**
	 * Shared by all drawing; each block that changes colour, size or alignment sets them again, so
	 * later draws mostly restore white centred text.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	/**
	 * Scratch rectangles reused by every draw call instead of allocating per frame.
	 */
	private final Rect source = new Rect();
	private final Rect destination = new Rect();
	private final PcUiLayout layout;
	private final PcUiLayout.Node slotNode;
	private final PcUiLayout.Node[] tabs = new PcUiLayout.Node[4];
	private final Bitmap[] board = new Bitmap[BOARD_PARTS.length];
	private final Bitmap[] title = new Bitmap[3];
	private final Bitmap sortFrame;
	private final Bitmap sortIcon;
	private final Bitmap windowsAtlas;
	private final Bitmap publicAtlas;
	private final PcUiSubImage[] parts = new PcUiSubImage[SUB_PARTS.length];
	private final PcItemIcons itemIcons;
	private final PcItemDecorations decorations;
	private final PcItemSizes itemSizes;
	private final PcSlotSelectionEffect workshopSourceEffect;
	private final PcSlotSelectionEffect workshopTargetEffect;
	/**
	 * Set once in the constructor; when false onDraw draws nothing and touch and hover events are
	 * not consumed.
	 */
	private final boolean assetsReady;
	private final PcSlotSelectionEffect selectionEffect;
	private final PcSlotSelectionEffect saleEffect;
	private final PcSlotSelectionEffect activeEffect;
	/**
	 * The sale highlight shows only while the cell still holds saleVnum, so a moved or sold item
	 * loses the effect.
	 */
	private int saleCell = -1;
	private int saleVnum;
	private Runnable closeCallback;
	/**
	 * Private copy of the last accepted snapshot: [0] revision, [2] entry count, then entries of
	 * 10 ints from offset 3 where +0 must be 1, +1 is the cell, +2 the vnum, +3 the count and +4
	 * to +9 six attributes.
	 */
	private int[] inventoryState;
	/**
	 * Cell-to-vnum pairs from setHighlights; an item gets the active glow whenever its vnum
	 * matches the entry for its cell.
	 */
	private final Map<Integer, Integer> newItems = new HashMap<>();
	/**
	 * Last PcItemDecorations.revision seen; -1 makes the first comparison repaint.
	 */
	private int decorationRevision = -1;
	/**
	 * Cell under a drag or external drag, or -1; hoverHeight is the footprint height of 1 to 3
	 * rows used for the tint.
	 */
	private int hoverCell = -1;
	private int hoverHeight = 1;
	private int hoverColor = 1; // 0=allowed, 1=blocked, 2= PC target feedback.
	/**
	 * Cells set by setWorkshopSelection; each gets its effect only while it holds an item.
	 */
	private int workshopSource = -1;
	private int workshopTarget = -1;
	/**
	 * Cells reserved for a private shop are dimmed and ignore touch-down.
	 */
	private final Set<Integer> privateShopReserved = new HashSet<>();
	/**
	 * Posted 500 ms after touch-down on an item; it aborts if a drag began or the cell emptied,
	 * otherwise opens the inspect popup and marks the gesture so its release is not read as a tap.
	 */
	private final Runnable inspectHold = () -> {
		int vnum = findVnum(this.touchDownCell);
		if (this.draggingItem || vnum == 0 || this.itemUseListener == null)return;
		this.inspectingItem = true;
		this.itemUseListener.onItemInspectRequested(this.touchDownCell, vnum, this.touchDownRawX, this.touchDownRawY);
	};
	/**
	 * Cells whose items are tinted red regardless of marketBlocked.
	 */
	private Set<Integer> exchangeBlocked = Collections.emptySet();
	private ItemUseListener itemUseListener;
	private MobileItemCard.Selection itemActionListener;
	private int cardCell = -1;
	/**
	 * Number of extension steps unlocked, 0 to 18; it is also the index of the next locked row
	 * when covers are drawn.
	 */
	private int extensionStage;
	/**
	 * Exclusive upper cell bound for cells outside any split category; only values 90 to 180 are
	 * accepted.
	 */
	private int extendedMaximum = 90;
	private final Bitmap[][] categoryIcons=new Bitmap[5][2];
	private boolean extensionReady;
	/**
	 * Footer target captured on touch-down; its action fires on release only if the release hits
	 * the same target.
	 */
	private int footerAction=-1;
	private boolean footerTouch;
	/**
	 * Zero-based page and, for the split variant, selected category; together they give pageStart.
	 */
	private int page;
	private final boolean extra;
	private int category;
	/**
	 * cancelledGesture makes every event until the next touch-down be swallowed; shiftTap marks a
	 * touch-down that will split on release instead of dragging.
	 */
	private boolean sortTouch,sortPending,cancelledGesture,draggingItem,shiftPressed,shiftTap,inspectingItem;
	/**
	 * Time of the tap that made the selection, used for the 500 ms double-tap use;
	 * attachSelectedCount sets it to 0 so a later tap on it is not read as a double tap.
	 */
	private long selectedAtMillis;
	/**
	 * Tap-selected stack carried to another cell on the next tap; selectedCount may be a partial
	 * amount set by attachSelectedCount.
	 */
	private int selectedCell = -1;
	private int selectedCount;
	private int selectedVnum;
	/**
	 * Cell and vnum captured on touch-down; if the cell holds a different vnum at release, the
	 * whole gesture is dropped.
	 */
	private int touchDownCell = -1;
	private float touchDownX,touchDownY,touchDownRawX,touchDownRawY;
	private int touchDownVnum;
	/**
	 * Cell and vnum whose hover inspect is open, or -1, so hover requests a new popup only when
	 * either changes.
	 */
	private int mouseInspectCell = -1;
	private int mouseInspectVnum;

	PcInventoryView(Context context, Typeface font) {
		this(context, font, false);
	}

	/**
	 * extra selects the split-inventory layout with category buttons, three pages and a taller
	 * window.
	 */
	PcInventoryView(Context context, Typeface font, boolean extra) {
		super(context);
		this.extra = extra;
		paint.setTypeface(font);
		AssetManager assets = context.getAssets();
		// Each category loads two icon states: index 0 the normal image, index 1 the selected one.
		if(extra)for(int c=0;c<5;c++)for(int s=0;s<2;s++)
			categoryIcons[c][s]=PcUiTextures.load(assets,"pc/ui/extra-inventory/"+PcSplitInventory.ICONS[c]+"_env_"+(s==0?1:3)+".tga");
		workshopSourceEffect = new PcSlotSelectionEffect(assets, false);
		workshopSourceEffect.sky();
		workshopTargetEffect = new PcSlotSelectionEffect(assets, false);
		workshopTargetEffect.orange();
		selectionEffect = new PcSlotSelectionEffect(assets);
		saleEffect=new PcSlotSelectionEffect(assets,false);
		saleEffect.red();
		(activeEffect=new PcSlotSelectionEffect(assets,false)).restart();activeEffect.pcActiveAlpha();
		layout = PcUiLayout.load(assets, ASSET_ROOT + "inventorywindow.layout.json");
		slotNode = node("ItemSlot");
		for (int index = 0; index < tabs.length; index++)
			tabs[index] = node(String.format(Locale.ROOT, "Inventory_Tab_%02d", index + 1));
		for (int index = 0; index < board.length; index++)
			board[index] = PcUiTextures.load(assets, ASSET_ROOT + BOARD_PARTS[index]);
		title[0] = PcUiTextures.load(assets, ASSET_ROOT + "titlebar_left.tga");
		title[1] = PcUiTextures.load(assets, ASSET_ROOT + "titlebar_center.tga");
		title[2] = PcUiTextures.load(assets, ASSET_ROOT + "titlebar_right.tga");
		sortFrame = PcUiTextures.load(assets, ASSET_ROOT + "sort_frame.tga");
		sortIcon = PcUiTextures.load(assets, ASSET_ROOT + "sort_button.tga");
		windowsAtlas = PcUiTextures.load(assets, ASSET_ROOT + "windows.dds");
		publicAtlas = PcUiTextures.load(assets, "pc/ui/taskbar/Public.dds");
		for (int index = 0; index < parts.length; index++) parts[index] = PcUiSubImage.load(assets, ASSET_ROOT + SUB_PARTS[index]);
		itemIcons = new PcItemIcons(assets);
		decorations = new PcItemDecorations(assets);
		itemSizes = new PcItemSizes(assets);
		// sortFrame, sortIcon and decorations are left out of readiness; a missing sort icon falls
		// back to a text glyph in onDraw.
		boolean ready = layout != null && slotNode != null && windowsAtlas != null && publicAtlas != null
				&& itemIcons.ready() && itemSizes.ready();
		for (PcUiLayout.Node tab : tabs) ready &= tab != null;
		for (Bitmap image : board) ready &= image != null;
		for (Bitmap image : title) ready &= image != null;
		for (PcUiSubImage part : parts) ready &= part != null;
		if(extra)for(Bitmap[]a:categoryIcons)for(Bitmap b:a)ready&=b!=null;
		assetsReady = ready;
		setVisibility(GONE);
	}
	
	/**
	 * While a sort is pending all touches are swallowed, so the pending long-press, hover popup
	 * and card highlight are cleared first.
	 */
	void setSortPending(boolean v) { sortPending = v;sortTouch=false; if (v) { removeCallbacks(inspectHold); dismissMouseInspect(); cardCell = -1; } invalidate(); }
	/**
	 * Polled by the host; repaints only when the shared decoration revision moved.
	 */
	void refreshWorkshopDecorations() { if (decorationRevision != PcItemDecorations.revision) { decorationRevision = PcItemDecorations.revision; invalidate(); } }
	/**
	 * The extra 61 pixels hold the category footer between y 350 and 414.
	 */
	int logicalHeight() { return extra?414:HEIGHT_PX; }
	/**
	 * Split-variant cells start at the selected category's base; for example category 0 on page 2
	 * starts at begin(0) plus 90.
	 */
	private int inventoryBase() { return extra?PcSplitInventory.begin(category):0; }
	private int pageStart() { return inventoryBase()+page*45; }
	private int pageCount() { return extra?3:4; }
	/**
	 * Split tabs divide the 160-pixel strip into thirds: tab 1 starts at 8+160/3 = 61 and is
	 * 8+320/3-61 = 53 wide.
	 */
	int pageTabLeft(int i){return extra?8+160*i/3:x(tabs[i]);}
	int pageTabWidth(int i){return extra?8+160*(i+1)/3-pageTabLeft(i):39;}
	/**
	 * A cell inside a category is unlocked below that category's begin plus the count unlocked at
	 * the current stage; other cells use extendedMaximum.
	 */
	private int maximumForCell(int cell){return PcSplitInventory.categoryAt(cell)<0?extendedMaximum:PcSplitInventory.begin(PcSplitInventory.categoryAt(cell))+PcSplitInventory.unlocked(extensionStage);}
	/**
	 * Negative cells and cells at or above 855 always count as locked.
	 */
	private boolean cellUnlocked(int cell){return cell>=0&&cell<PcInventoryState.STORAGE_CELLS&&cell<maximumForCell(cell);}
	ItemUseListener itemUseListener(){return itemUseListener;} void setWorkshopSelection(int source, int target) { workshopSource = source; workshopTarget = target; invalidate(); }
	/**
	 * Replaces the set only when it differs; if the tap-selected stack becomes reserved, the
	 * selection is dropped.
	 */
	void setPrivateShopReserved(Set<Integer> cells) { if (!privateShopReserved.equals(cells)) { privateShopReserved.clear(); privateShopReserved.addAll(cells); if (privateShopReserved.contains(selectedCell)) clearSelectedAttachment(); invalidate(); } }
	/**
	 * Accepts only a well-formed [revision, pairCount, cell, vnum, ...] array for the current
	 * snapshot; for example {7, 2, 3, 1001, 10, 2002} with inventoryState[0] equal to 7 marks
	 * cells 3 and 10. A mismatched or early call is ignored and leaves the old highlights.
	 */
	void setHighlights(int[] state) { if (state == null || state.length < 2 || state.length != 2 + state[1] * 2 || inventoryState == null || state[0] != inventoryState[0]) return; newItems.clear(); for (int index = 2; index < state.length; index += 2) newItems.put(state[index], state[index + 1]); invalidate(); }
	/**
	 * The vnum is captured now so the effect disappears if the cell later holds something else.
	 */
	void setSaleSelection(int cell){saleCell=cell;saleVnum=findVnum(cell);saleEffect.restart();invalidate();}
	int saleSelectionCell(){return saleCell;}
	void setOnItemAction(MobileItemCard.Selection listener){itemActionListener=listener;}
	void setCardSelection(int cell){cardCell=cell;selectionEffect.restart();invalidate();}

	boolean hasPcAssets() {
		return assetsReady;
	}

	void setOnClose(Runnable listener) {
		closeCallback = listener;
	}

	void setOnItemUse(ItemUseListener listener) {
		itemUseListener = listener;
	}

	/**
	 * Converts raw screen coordinates to a grid cell by dividing by the parent's horizontal scale
	 * to reach logical pixels; that one scale is applied to both axes, and -1 is returned when
	 * hidden or outside the grid.
	 */
	int cellAtScreen(float screenX, float screenY) {
		if (getVisibility() != VISIBLE) return -1;
		int[] origin = new int[2];
		getLocationOnScreen(origin);
		float scale = getParent() instanceof View ? ((View) getParent()).getScaleX() : 1f;
		return gridCell((screenX - origin[0]) / scale, (screenY - origin[1]) / scale);
	}

	/**
	 * True for any cell covered by an item footprint, not only its anchor.
	 */
	boolean hasItem(int cell) { return anchorAt(cell) >= 0; }

	/**
	 * An attached selection takes precedence over a finger drag; 0 when neither is active.
	 */
	int draggedVnum() { return hasSelectedAttachment() ? selectedVnum : draggingItem ? findVnum(touchDownCell) : 0; }

	int draggedCell() { return hasSelectedAttachment() ? selectedCell : draggingItem ? touchDownCell : -1; }

	/**
	 * Previews a drop coming from outside this view: the tint height is the item's footprint
	 * clamped to 1 to 3 rows and the colour is 0 when the item fits, 1 otherwise.
	 */
	void externalDrag(int vnum, float screenX, float screenY) {
		hoverCell = cellAtScreen(screenX, screenY);
		hoverHeight = Math.max(1, Math.min(3, itemSizes.height(vnum)));
		hoverColor = canPreviewPlace(-1, hoverCell, vnum) ? 0 : 1; invalidate();
	}

	void clearExternalDrag() {hoverCell = -1;invalidate();}

	/**
	 * Returns the vnum of the item whose footprint covers the cell, not only one anchored there.
	 */
	int itemVnumAt(int cell) { return findVnum(anchorAt(cell)); }

	/**
	 * Both checks reject a target in a split category that differs from the item's, then test the
	 * footprint bound: an item h rows tall occupies to, to+5, up to to+(h-1)*5. For example h=3 at
	 * cell 85 with a maximum of 90 needs cell 95, so it fails. The overlap test is left to
	 * PcInventoryFootprint, with the preview variant used for hover tint.
	 */
	boolean canPlace(int from, int to, int vnum) {int cat=PcSplitInventory.categoryAt(to),src=itemUseListener==null?-1:itemUseListener.itemCategory(vnum);if(cat>=0&&cat!=src)return false;int h=itemSizes.height(vnum);if(to<0||h<1||to+(h-1)*5>=maximumForCell(to))return false;return PcInventoryFootprint.canPlace(inventoryState, from, to, vnum, itemSizes::height);} private boolean canPreviewPlace(int from,int to,int vnum){int cat=PcSplitInventory.categoryAt(to),src=itemUseListener==null?-1:itemUseListener.itemCategory(vnum);if(cat>=0&&cat!=src)return false;int h=itemSizes.height(vnum);if(to<0||h<1||to+(h-1)*5>=maximumForCell(to))return false;return PcInventoryFootprint.canPreviewPlace(inventoryState,from,to,vnum,itemSizes::height);}
	/**
	 * The array is [mode, stage, maximum]: mode 0 resets to the locked defaults, mode 1 applies a
	 * stage of 0 to 18 and a maximum of 90 to 180, and anything else is ignored.
	 */
	void setExtensionState(int[] state) {
		if(state==null||state.length<3)return;
		if(state[0]==0){extensionReady=false;extensionStage=0;extendedMaximum=90;invalidate();return;}
		if(state[0]!=1||state[1]<0||state[1]>18||state[2]<90||state[2]>180)return;extensionReady=true;
		// Skips the repaint when nothing changed.
		if(extensionStage==state[1]&&extendedMaximum==state[2])return;extensionStage=state[1];extendedMaximum=state[2];invalidate();
	}
	/**
	 * null clears all restrictions; repaints only when the set changes.
	 */
	void setExchangeRestrictions(int[] cells){var set=new HashSet<Integer>();if(cells!=null)for(int cell:cells)set.add(cell);if(!set.equals(exchangeBlocked)){exchangeBlocked=set;invalidate();}}

	/**
	 * Accepts only a valid snapshot with a new revision; a repeated revision is ignored even if
	 * its contents differ.
	 */
	void setInventoryState(int[] state) {
		if (!PcInventoryState.valid(state)) return;
		if (inventoryState != null && inventoryState[0] == state[0]) return;
		// Copied so later writes to the caller's array cannot change what is drawn.
		inventoryState = Arrays.copyOf(state, state.length);
		itemIcons.prepareInventory(inventoryState, 1);
		// Drops the hover popup and the tap selection when their cell's item changed or the stack
		// shrank below the carried count.
		if (mouseInspectCell >= 0 && findVnum(mouseInspectCell) != mouseInspectVnum) dismissMouseInspect();
		if (selectedCell >= 0
				&& (selectedVnum != findVnum(selectedCell) || selectedCount > findCount(selectedCell))) clearSelectedAttachment();
		clearDragHover();invalidate();
	}

	/**
	 * Returns to the just-constructed state between sessions; cancelledGesture makes any touch in
	 * progress be ignored until the next touch-down.
	 */
	void resetSession() {
		setVisibility(GONE); removeCallbacks(inspectHold); dismissMouseInspect(); clearSelectedAttachment(); clearDragHover();
		inventoryState = null; newItems.clear();privateShopReserved.clear(); extensionReady = false; extensionStage = 0; extendedMaximum = 90;page=category=0;
		touchDownCell = -1; touchDownVnum = 0;inspectingItem=draggingItem=false;saleCell=-1;cardCell=-1;saleVnum=0;footerTouch=false;footerAction=-1;
		sortPending = sortTouch = false; workshopSource = workshopTarget = -1; exchangeBlocked = Collections.emptySet();
		cancelledGesture = true; invalidate();
	}
	/**
	 * Footer map for the split variant: y 389 to 413 is the open-together toggle (5); y 350 to 385
	 * is five 32-pixel category buttons, so x=100 gives (100-8)/32 = 2. Anything else is -1.
	 */
	private int footerActionAt(float x,float y){if(x<8||x>=168)return -1;if(y>=389&&y<414)return 5;if(y<350||y>=386)return-1;return((int)x-8)/32;}

	/**
	 * Carries only count items of the stack, shown at the last touch-down point; count must be
	 * between 1 and the current stack size.
	 */
	void attachSelectedCount(int cell, int count) {
		if (cell < 0 || count < 1 || count > findCount(cell)) return;
		selectedCell = cell; selectedCount = count; selectedVnum = findVnum(cell); selectedAtMillis = 0;
		showSelectedAttachment(touchDownRawX, touchDownRawY); invalidate();
	}
	/**
	 * Valid only while the cell still holds the same vnum with at least the carried count, so a
	 * stale selection reads as absent without being cleared.
	 */
	boolean hasSelectedAttachment() { return selectedCell >= 0 && selectedVnum > 0 && selectedVnum == findVnum(selectedCell) && selectedCount > 0 && selectedCount <= findCount(selectedCell); }
	void moveSelectedAttachment(float rawX, float rawY) { if (hasSelectedAttachment()) showSelectedAttachment(rawX, rawY); }
	void releaseSelectedAttachmentOutside(float rawX, float rawY) {
		if (!hasSelectedAttachment()) return;
		// Cleared before the callback so the listener sees no active attachment.
		int cell = selectedCell, vnum = selectedVnum, count = selectedCount; clearSelectedAttachment();
		if (itemUseListener != null) itemUseListener.onItemDroppedOutside(cell, vnum, count, rawX, rawY);
	}
	void clearSelectedAttachment() { selectedCell = -1; selectedCount = 0; selectedVnum = 0;if(itemUseListener!=null)itemUseListener.onItemDragEnded(); invalidate(); }
	private void showSelectedAttachment(float rawX, float rawY) {if(itemUseListener!=null&&hasSelectedAttachment())itemUseListener.onItemDragPosition(itemIcons.find(selectedVnum),selectedCount,rawX,rawY);}
	void setShiftPressed(boolean pressed) { shiftPressed = pressed; }
	/**
	 * While dragging from the selected cell, the carried partial amount replaces the full stack
	 * count.
	 */
	private int attachedCount(int cell) { return selectedCell == cell && selectedCount > 0 ? selectedCount : findCount(cell); }

	private PcUiLayout.Node node(String name) {return layout == null ? null : layout.find(name); }
	/**
	 * Positions are taken relative to the InventoryWindow node, turning layout coordinates into
	 * view coordinates.
	 */
	private int x(PcUiLayout.Node node) { return node.x - layout.find("InventoryWindow").x; }
	private int y(PcUiLayout.Node node) { return node.y - layout.find("InventoryWindow").y; }

	/**
	 * Paints in a fixed back-to-front order: frame, title, sort button, tabs, empty slots, items,
	 * effects and overlays, locked covers, footer, then the close button. Each visible animated
	 * effect re-posts a redraw in 33 ms, so animation runs only while something needs it.
	 */
	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);if (!assetsReady) return;drawBoard(canvas);drawTitle(canvas);
		paint.setColor(Color.rgb(236, 211, 145));PcTextSizes.paint(paint,12f,Typeface.NORMAL);paint.setTextAlign(Paint.Align.CENTER);
		// Example for the shrink below: 1248 is 12 times 104, so a title measuring 130 pixels at
		// size 12 is redrawn at size 9.6.
		String windowTitle=PcGameLocale.current().text(extra?PcSplitInventory.KEYS[category]:"INVENTORY_TITLE");
		// Shrink titles wider than the 104px plaque so they fit.
		if(paint.measureText(windowTitle)>104)PcTextSizes.paint(paint,1248f/paint.measureText(windowTitle),Typeface.NORMAL);
		canvas.drawText(windowTitle, 95, 24, paint);paint.setColor(Color.WHITE);
		if(sortFrame!=null)canvas.drawBitmap(sortFrame,8,7,paint);
		// The sort sprite holds 16-pixel frames; frame 0 is idle, 2 pressed and 3 pending.
		if(sortIcon!=null){int s=sortPending?3:sortTouch?2:0;canvas.drawBitmap(sortIcon,new Rect(16*s,0,16*s+15,14),new Rect(19,10,34,24),paint);}
		else{PcTextSizes.paint(paint,18f,Typeface.NORMAL);canvas.drawText("↻", 23, 26, paint);}
		PcTextSizes.paint(paint,12f,Typeface.NORMAL);
		for (int i=0;i<pageCount(); i++) { int tabX=pageTabLeft(i),tabY=y(tabs[i]),tabW=pageTabWidth(i);
			// Split tabs stretch the tab sprite to a third of the strip; plain tabs draw it at
			// natural size at layout positions.
			if(extra){var p=parts[page==i?1:0];destination.set(tabX,tabY,tabX+tabW,tabY+p.source.height());canvas.drawBitmap(windowsAtlas,p.source,destination,paint);}else drawPart(canvas,page==i?1:0,tabX,tabY);canvas.drawText(TAB_LABELS[i],tabX+tabW*.5f,tabY+14,paint);}
		paint.setColor(Color.WHITE); int slotX = x(slotNode); int slotY = y(slotNode);
		// A page-local index 0 to 44 maps to column index%5 and row index/5; index 17 sits at
		// column 2, row 3.
		for (int index = 0; index < 45; index++) {
			int cellX = slotX + 32 * (index % 5); int cellY = slotY + 32 * (index / 5);
			// The tint applies to every slot whose footprint anchor is the selected cell, so tall
			// items are tinted along their whole height.
			drawPart(canvas, 2, cellX, cellY); int cell=anchorAt(pageStart()+index); if (selectedCell >= 0 && cell == selectedCell) { paint.setColor(Color.argb(90, 235, 196, 92)); canvas.drawRect(cellX+1, cellY+1, cellX + 31, cellY + 31, paint);
			paint.setColor(Color.WHITE);}
		}
		drawItems(canvas, slotX, slotY);
		// The item being carried gets a pale overlay over its full footprint height.
		int effectItemCell=hasSelectedAttachment()?selectedCell:draggingItem?touchDownCell:-1;
		if(effectItemCell>=pageStart()&&effectItemCell<pageStart()+45){int pageIndex=effectItemCell-pageStart(),h=Math.max(1,itemSizes.height(findVnum(effectItemCell)));paint.setColor(0x55ffffff);canvas.drawRect(slotX+(pageIndex%5)*32,slotY+(pageIndex/5)*32,slotX+(pageIndex%5)*32+32,slotY+(pageIndex/5)*32+h*32,paint);paint.setColor(Color.WHITE);}
		boolean animated=false;
		// Active glow: items listed in newItems with a matching vnum always glow; the rest glow
		// only if the listener, or PcInventoryEffects when there is none, reports them active.
		if(inventoryState!=null)for(int i=0;i<inventoryState[2];i++){int j=i*PcInventoryState.ITEM_WORDS,cell=inventoryState[j+4],vnum=inventoryState[j+5];if(inventoryState[j+3]==1&&cell>=pageStart()&&cell<pageStart()+45){int[]attributes=Arrays.copyOfRange(inventoryState,j+7,j+13);if(newItems.getOrDefault(cell,0)!=vnum)if(itemUseListener!=null?!itemUseListener.activeItem(vnum,attributes):!PcInventoryEffects.active(vnum,attributes,null))continue;int pageIndex=cell-pageStart();activeEffect.draw(canvas, slotX+(pageIndex%5)*32, slotY+(pageIndex/5)*32, itemSizes.height(vnum));animated=true;}}
		int[]workshopCells={workshopSource,workshopTarget};for(int j=0;j<2;j++){int cell=workshopCells[j];if(cell>=pageStart()&&cell<pageStart()+45&&findVnum(cell)>0){int pageIndex=cell-pageStart();(cell==workshopSource?workshopSourceEffect:workshopTargetEffect).draw(canvas,slotX+(pageIndex%5)*32,slotY+(pageIndex/5)*32,itemSizes.height(findVnum(cell)));animated=true;}}if(animated)postInvalidateDelayed(33);
		// Dims every slot covered by a reserved item, not only its anchor.
		for(int i=0;i<45;i++)if(privateShopReserved.contains(anchorAt(pageStart()+i))){int cx=slotX+(i%5)*32,cy=slotY+(i/5)*32;paint.setColor(Color.argb(160,0,0,0));canvas.drawRect(cx,cy,cx+32,cy+32,paint);}
		paint.setColor(Color.WHITE);if(saleCell>=pageStart()&&saleCell<pageStart()+45&&saleVnum!=0&&findVnum(saleCell)==saleVnum){int pageIndex=saleCell-pageStart();saleEffect.draw(canvas,slotX+(pageIndex%5)*32,slotY+(pageIndex/5)*32,itemSizes.height(saleVnum));postInvalidateDelayed(33);}
		if(cardCell>=pageStart()&&cardCell<pageStart()+45&&findVnum(cardCell)>0){int pageIndex=cardCell-pageStart();selectionEffect.draw(canvas,slotX+(pageIndex%5)*32,slotY+(pageIndex/5)*32,itemSizes.height(findVnum(cardCell)));postInvalidateDelayed(33);}
		// Hover tint colours: 2 yellow, 1 red, 0 white, drawn over hoverHeight rows.
		if(hoverCell>=pageStart()&&hoverCell<pageStart()+45){int pageIndex=hoverCell-pageStart();int cx=slotX+(pageIndex%5)*32,cy=slotY+(pageIndex/5)*32,c=hoverColor==2?Color.argb(128,255,255,0):hoverColor==1?Color.argb(128,255,0,0):Color.argb(128,255,255,255);paint.setColor(c);canvas.drawRect(cx,cy,cx+32,cy+hoverHeight*32,paint);paint.setColor(Color.WHITE);}
		// Locked pages show one cover per row at x 8 from firstLockedPage on, with row index
		// (page-firstLocked)*9+sub. At stage 4 on the first locked page, rows 0 to 3 stay open,
		// row 4 gets cover 9 and rows 5 to 8 cover 8; at stage 18 nothing is drawn.
		int firstLocked=PcSplitInventory.firstLockedPage(extra);if(page>=firstLocked&&extensionStage<18)for(int sub=0;sub<9;sub++){int locked=(page-firstLocked)*9+sub;if(locked>=extensionStage)drawPart(canvas,locked==extensionStage?9:8,8,55+sub*32);}
		if(extra){drawCategoryButtons(canvas);
		// Checkbox for the open-together preference, read from PcSplitInventory on every draw.
		paint.setColor(0xffd5c294);paint.setStyle(Paint.Style.STROKE);canvas.drawRect(8,393,20,405,paint);paint.setStyle(Paint.Style.FILL);if(PcSplitInventory.together(getContext(),"extra")){paint.setColor(0xffffdc77);canvas.drawText("✓",14,404,paint);}paint.setColor(0xffe1dbc8);PcTextSizes.paint(paint,10f,Typeface.NORMAL);paint.setTextAlign(Paint.Align.LEFT);canvas.drawText(PcGameLocale.current().text("INVENTORY_OPEN_TOGETHER"),25,403,paint);paint.setTextAlign(Paint.Align.CENTER);}
		drawPart(canvas,7,PcTitleBar.closeX(WIDTH_PX),10);paint.setColor(Color.WHITE);
	}
	/**
	 * The selected category shows its second icon state.
	 */
	void drawCategoryButtons(Canvas canvas){if(extra){paint.setColor(Color.WHITE);for(int c=0;c<categoryIcons.length;c++){var b=categoryIcons[c][c==category?1:0];if(b!=null)drawBitmap(canvas,b,8+c*32,354);}}}

	/**
	 * Tiles the centre fill inside a 32-pixel margin, then draws corners and edges; the last tile
	 * in each direction is cropped to the space left.
	 */
	private void drawBoard(Canvas canvas) {
		Bitmap center = board[0];
		for (int y = 32; y < logicalHeight() - 32; y += center.getHeight())
			for (int x = 32; x < 144; x += center.getWidth()) drawBitmap(canvas, center, x, y, Math.min(center.getWidth(), 144 - x), Math.min(center.getHeight(), logicalHeight() - 32 - y));
		drawBitmap(canvas, board[1], 0, 0);
		drawBitmap(canvas, board[2], WIDTH_PX - board[2].getWidth(), 0);
		drawBitmap(canvas, board[3], 0, logicalHeight() - board[3].getHeight());
		drawBitmap(canvas, board[4], WIDTH_PX - board[4].getWidth(), logicalHeight() - board[4].getHeight());
		tileHorizontal(canvas, board[7], board[1].getWidth(), 0, WIDTH_PX - board[2].getWidth());
		tileHorizontal(canvas, board[8], board[3].getWidth(), logicalHeight() - board[8].getHeight(), WIDTH_PX - board[4].getWidth());
		tileVertical(canvas, board[5], 0, board[1].getHeight(), logicalHeight() - board[3].getHeight());
		tileVertical(canvas, board[6], WIDTH_PX - board[6].getWidth(), board[2].getHeight(), logicalHeight() - board[4].getHeight());
	}
	private void drawTitle(Canvas canvas) { PcTitleBar.draw(canvas, paint, title[0], title[1], title[2], 8, 7, 160); }

	/**
	 * Draws each entry on the current page at its anchor slot, then its overlays in order:
	 * decoration, red tints, cooldown and stack count. An entry whose icon is missing is skipped
	 * entirely, overlays included.
	 */
	private void drawItems(Canvas canvas, int slotX, int slotY) {
		if (inventoryState == null) return;
		for (int index = 0; index < inventoryState[2]; index++) {
			int offset = index * PcInventoryState.ITEM_WORDS; int slot = inventoryState[offset + 4] - pageStart(); if (inventoryState[offset + 3] != 1 || slot < 0 || slot >= 45) continue;
			Bitmap icon = itemIcons.find(inventoryState[offset + 5]); if (icon == null) continue;
			int x = slotX + 32 * (slot % 5); int y = slotY + 32 * (slot / 5); drawBitmap(canvas, icon, x, y);
			// Decorations that animate return true and request another paint in 67 ms.
			if(decorations.draw(canvas,inventoryState[0],1,inventoryState[offset+4],inventoryState[offset+5],x,y,itemSizes.height(inventoryState[offset+5])))postInvalidateDelayed(67);
			// Tint items the pet feed check rejects.
			if(itemUseListener!=null&&Boolean.FALSE.equals(itemUseListener.petFeedEligible(inventoryState[offset+4],inventoryState[offset+5]))){paint.setColor(0x88ff2020);canvas.drawRect(x,y,x+32,y+Math.min(96,icon.getHeight()),paint);paint.setColor(Color.WHITE);}
			// An exchange-blocked cell is always tinted; only otherwise may marketBlocked tint it,
			// so these two never stack on one item.
			if(!exchangeBlocked.contains(inventoryState[offset+4])){if(itemUseListener!=null&&itemUseListener.marketBlocked(inventoryState[offset+5])){paint.setColor(0x88ff2020);canvas.drawRect(x,y,x+32,y+Math.min(96,icon.getHeight()),paint);paint.setColor(Color.WHITE);}}else{paint.setColor(0x88ff2020);canvas.drawRect(x,y,x+32,y+Math.min(96,icon.getHeight()),paint);paint.setColor(Color.WHITE);}
			// Cooldowns of 60 seconds or more show as m:ss, so 125 becomes 2:05; the overlay
			// refreshes every 250 ms while it lasts.
			int cooldown=PcBlessingCooldowns.remaining(inventoryState[offset+5]);if(cooldown>0){paint.setColor(0xaa000000);canvas.drawRect(x,y,x+32,y+32,paint);paint.setColor(0xffffd980);paint.setTextAlign(Paint.Align.CENTER);PcTextSizes.paint(paint,10f,Typeface.NORMAL);String text=cooldown>=60?cooldown/60+":"+String.format(Locale.ROOT,"%02d",cooldown%60):Integer.toString(cooldown);canvas.drawText(text,x+16,y+20,paint);paint.setColor(Color.WHITE);postInvalidateDelayed(250);}
			// Counts of 1 or less are not drawn.
			int count=inventoryState[offset+6]; if(count>1){paint.setColor(Color.WHITE);PcTextSizes.paint(paint,10f,Typeface.NORMAL);paint.setTextAlign(Paint.Align.RIGHT);canvas.drawText(Integer.toString(count),x+31,y+31,paint);}
		}
	}
	private void drawPart(Canvas canvas, int index, int x, int y) {
		// Each sub-image names its atlas; any name other than Windows.dds, ignoring case, is read
		// from the taskbar Public atlas.
		PcUiSubImage image = parts[index]; Bitmap atlas = "Windows.dds".equalsIgnoreCase(image.atlasName) ? windowsAtlas : publicAtlas;
		destination.set(x, y, x + image.source.width(), y + image.source.height()); canvas.drawBitmap(atlas, image.source, destination, paint);
	}
	private void drawBitmap(Canvas canvas, Bitmap image, int x, int y) { drawBitmap(canvas, image, x, y, image.getWidth(), image.getHeight()); }
	/**
	 * Copies the top-left width-by-height region of the image, which is how tiles get cropped.
	 */
	private void drawBitmap(Canvas canvas, Bitmap image, int x, int y, int width, int height) {source.set(0, 0, width, height);destination.set(x, y, x + width, y + height);canvas.drawBitmap(image, source, destination, paint);}
	private void tileHorizontal(Canvas canvas, Bitmap image, int start, int y, int end) { for (int x = start; x < end; x += image.getWidth()) drawBitmap(canvas, image, x, y, Math.min(image.getWidth(), end - x), image.getHeight()); }
	private void tileVertical(Canvas canvas, Bitmap image, int x, int start, int end) { for (int y = start; y < end; y += image.getHeight()) drawBitmap(canvas, image, x, y, image.getWidth(), Math.min(image.getHeight(), end - y)); }

	/**
	 * Touch handling is a chain of early exits: pending sort, sort button, split footer, cancelled
	 * gesture, buttonless mouse moves forwarded as hover, then down, move, cancel and up. Every
	 * event is consumed while assets are ready.
	 */
	@Override public boolean onTouchEvent(MotionEvent event) {
		if (!assetsReady) return false; int action = event.getActionMasked();if (sortPending) return true;
		// A touch that starts on the sort button owns the whole gesture and cancels any pending
		// inspect.
		boolean sortHit=sortButtonAt(event.getX(),event.getY());if(action==MotionEvent.ACTION_DOWN&&sortHit){sortTouch=true;touchDownCell=-1;removeCallbacks(inspectHold);dismissMouseInspect();invalidate();return true;}
		// Sorting fires only on a release still over the button with nothing carried or dragged.
		if(sortTouch){if(action==MotionEvent.ACTION_UP){sortTouch=false;if(sortHit&&!hasSelectedAttachment()&&!draggingItem&&itemUseListener!=null){itemUseListener.onSortRequested(extra,extra?category:-1);performClick();}}else if(action==MotionEvent.ACTION_CANCEL||action==MotionEvent.ACTION_POINTER_DOWN)sortTouch=false;invalidate();return true;}
		// Footer gestures are claimed on touch-down only in the split variant at y 350 and below.
		if(action==MotionEvent.ACTION_DOWN){footerTouch=extra&&event.getY()>=350;footerAction=footerTouch?footerActionAt(event.getX(),event.getY()):-1;}
		// When down and up hit the same footer target, 5 toggles open-together and 0 to 4 switch
		// category.
		if(footerTouch){if(action==MotionEvent.ACTION_UP){int releasedTarget=footerActionAt(event.getX(),event.getY());if(releasedTarget>=0&&releasedTarget==footerAction){if(releasedTarget==5)PcSplitInventory.together(getContext(),"extra",!PcSplitInventory.together(getContext(),"extra"));else{category=releasedTarget;dismissMouseInspect();}}footerTouch=false;footerAction=-1;invalidate();}if(action==MotionEvent.ACTION_CANCEL||action==MotionEvent.ACTION_POINTER_DOWN){footerTouch=false;footerAction=-1;cancelledGesture=true;}return true;}
		// A cancelled gesture stays swallowed until the next touch-down.
		if (action == MotionEvent.ACTION_DOWN) cancelledGesture = false; else if (cancelledGesture) return true;
		// Mouse moves with no button held are treated as hover, not as a drag.
		if (action==MotionEvent.ACTION_MOVE&&touchDownCell<0&&event.isFromSource(InputDevice.SOURCE_MOUSE)&&event.getButtonState()==0)return onHoverEvent(event);
		if (action == MotionEvent.ACTION_DOWN) {
				// A touch on a locked cell cancels the gesture and, once extension state is known,
				// reports the 1-based step that would unlock it.
				dismissMouseInspect();int c=gridCell(event.getX(),event.getY());if(!hasSelectedAttachment()&&c>=0&&!cellUnlocked(c)){cancelledGesture=true;int locked=PcSplitInventory.extensionIndex(c-inventoryBase(),extra);if(extensionReady&&locked>=1&&locked<=18&&itemUseListener!=null)itemUseListener.onLockedSlot(locked);return true;}
				// With an item attached, the touch targets the attached cell so dragging carries
				// that selection. Shift over a stack larger than 1 arms a split; otherwise an
				// occupied cell arms the 500 ms inspect.
				int raw=anchorAt(gridCell(event.getX(),event.getY()));if(privateShopReserved.contains(raw)){cancelledGesture=true;return true;}int cell=hasSelectedAttachment()?selectedCell:raw;if(cell>=0&&!cellUnlocked(cell))cell=-1;touchDownCell = cell;touchDownVnum=findVnum(touchDownCell);touchDownX=event.getX();touchDownY=event.getY();touchDownRawX=event.getRawX();touchDownRawY=event.getRawY();draggingItem=false;shiftTap=!hasSelectedAttachment()&&touchDownCell>=0&&findCount(touchDownCell)>1&&(shiftPressed||(event.getMetaState()&KeyEvent.META_SHIFT_ON)!=0);inspectingItem=false;clearDragHover();if(!shiftTap&&!hasSelectedAttachment()&&touchDownCell>=0&&findVnum(touchDownCell)!=0)postDelayed(inspectHold,500);
				return true;
		}
		// Moving more than 12 pixels (squared distance over 144) turns the touch into a drag and
		// closes any pending or open inspect; every move after that updates the hover tint and the
		// floating icon.
		if (action==MotionEvent.ACTION_MOVE&&!shiftTap&&touchDownCell>=0&&findVnum(touchDownCell)!=0){float dx=event.getX()-touchDownX,dy=event.getY()-touchDownY;if(dx*dx+dy*dy>144){removeCallbacks(inspectHold);draggingItem=true;if(inspectingItem&&itemUseListener!=null)itemUseListener.onItemInspectDismissed();inspectingItem=false;}if(draggingItem){updateDragHover(event.getX(),event.getY());if(itemUseListener!=null)itemUseListener.onItemDragPosition(itemIcons.find(findVnum(touchDownCell)),attachedCount(touchDownCell),event.getRawX(),event.getRawY());invalidate();}return true;}
		// Cancel or a second finger ends the gesture without moving anything, but a tap-selected
		// attachment stays and is shown again.
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) {cancelledGesture=true;removeCallbacks(inspectHold);if(inspectingItem&&itemUseListener!=null)itemUseListener.onItemInspectDismissed();inspectingItem=false;touchDownCell = -1;draggingItem=shiftTap=false;clearDragHover();if(itemUseListener!=null)itemUseListener.onItemDragEnded();if(hasSelectedAttachment())showSelectedAttachment(event.getRawX(),event.getRawY());invalidate();return true;}
		if (action==MotionEvent.ACTION_UP){removeCallbacks(inspectHold);
				// The item under the touch changed during the gesture, so the release is dropped.
				if(touchDownCell>=0&&findVnum(touchDownCell)!=touchDownVnum){touchDownCell=-1;draggingItem=inspectingItem=false;clearSelectedAttachment();if(itemUseListener!=null)itemUseListener.onItemInspectDismissed();return true;}
				// Shift release reports a split of the whole stack rather than a move.
				if(shiftTap){shiftTap=false;int cell=touchDownCell;touchDownCell=-1;if(cell>=0&&itemUseListener!=null)itemUseListener.onItemSplitRequested(cell,findVnum(cell),findCount(cell));return true;}
				// A release after a long-press inspect only ends the drag state.
				if(inspectingItem){inspectingItem=false;touchDownCell=-1;draggingItem=false;clearDragHover();if(itemUseListener!=null)itemUseListener.onItemDragEnded();invalidate();return true;}
				performClick();
				// A drop resolves the target's footprint anchor, and a locked target cancels it. A
				// drag onto another cell requests a move, a release outside the view bounds
				// reports an outside drop, and both end by clearing the attachment.
				float localX=event.getX(),localY=event.getY();int dropCell=gridCell(localX,localY);clearDragHover();if(itemUseListener!=null)itemUseListener.onItemDragEnded();int anchored=anchorAt(dropCell);if(anchored>=0)dropCell=anchored;if(dropCell>=0&&!cellUnlocked(dropCell)){touchDownCell=-1;draggingItem=false;if(hasSelectedAttachment())showSelectedAttachment(event.getRawX(),event.getRawY());invalidate();return true;}if(draggingItem&&touchDownCell>=0&&itemUseListener!=null){int vnum=findVnum(touchDownCell);int count=attachedCount(touchDownCell);if(vnum!=0&&count>0){if(dropCell>=0&&dropCell!=touchDownCell){itemUseListener.onItemMoveRequested(touchDownCell,dropCell,vnum,count);touchDownCell=-1;draggingItem=false;clearSelectedAttachment();return true;}if(dropCell<0&&(localX<0||localX>=WIDTH_PX||localY<0||localY>=logicalHeight()))itemUseListener.onItemDroppedOutside(touchDownCell,vnum,count,event.getRawX(),event.getRawY());}touchDownCell=-1;draggingItem=false;clearSelectedAttachment();return true;}
				int cell = touchDownCell; touchDownCell = -1;draggingItem=false;
				// Close button zone at the top right.
				if (localX>=150&&localY>=7&&localY<30&&closeCallback!=null){closeCallback.run();return true;}
				// Tab strip: a hit switches page, and any touch in this band is consumed.
				if(localY>=33&&localY<53){for(int i=0;i<pageCount();i++)if(localX>=pageTabLeft(i)&&localX<pageTabLeft(i)+pageTabWidth(i)){dismissMouseInspect();page=i;if(hasSelectedAttachment())showSelectedAttachment(event.getRawX(),event.getRawY());invalidate();break;}return true;}
				// Tap in the grid; clickCell becomes the footprint anchor, or -1 for an empty
				// cell.
				if(localX>=8&&localX<168&&localY>=55&&localY<343){int clickCell=pageStart()+((int)localY-55)/32*5+((int)localX-8)/32;int rawCell=anchorAt(clickCell);clickCell=rawCell;int vnum=findVnum(rawCell);
					// With a selection on another cell, the tap moves it there; on an empty cell
					// the plain grid cell is sent as the target.
					if(selectedCell>=0&&selectedCell!=rawCell&&itemUseListener!=null){int sourceCell=selectedCell,sourceVnum=selectedVnum,sourceCount=selectedCount;if(sourceVnum!=0&&sourceCount>0)itemUseListener.onItemMoveRequested(sourceCell,clickCell>=0?clickCell:pageStart()+((int)localY-55)/32*5+((int)localX-8)/32,sourceVnum,sourceCount);clearSelectedAttachment();return true;}
					// Touch taps on items, but not mouse clicks, open the item card, and only when
					// the tap started and ended on the same anchor.
					if(vnum!=0){if(!hasSelectedAttachment()&&cell==rawCell&&itemUseListener!=null&&itemUseListener.onShopItemSelected(rawCell,vnum))return true;if(!event.isFromSource(InputDevice.SOURCE_MOUSE)&&!hasSelectedAttachment()&&itemActionListener!=null){if(cell==rawCell)itemActionListener.selected(rawCell,vnum,event.getRawX(),event.getRawY());return true;}
					// Otherwise a first tap selects the stack; a second tap on it within 500 ms
					// uses it, and a later one only deselects.
					long now=SystemClock.uptimeMillis();if(selectedCell==rawCell&&now-selectedAtMillis<=500&&itemUseListener!=null){clearSelectedAttachment();itemUseListener.onItemUseRequested(rawCell,vnum);}else if(selectedCell==rawCell)clearSelectedAttachment();else{selectedCell=rawCell;selectedCount=findCount(rawCell);selectedVnum=vnum;selectedAtMillis=now;showSelectedAttachment(event.getRawX(),event.getRawY());}invalidate();}
				}else if(hasSelectedAttachment())showSelectedAttachment(event.getRawX(),event.getRawY());
				return true;
			}
		return true;
	}

	/**
	 * Hover opens an inspect popup for the item under the pointer and re-requests only when cell
	 * or vnum changes; staying on the same item just moves the popup. Locked cells count as empty.
	 */
	@Override public boolean onHoverEvent(MotionEvent event){if(!assetsReady)return false;int action=event.getActionMasked();if(action==MotionEvent.ACTION_HOVER_EXIT){dismissMouseInspect();return true;}
		if(action==MotionEvent.ACTION_HOVER_ENTER||action==MotionEvent.ACTION_HOVER_MOVE||action==MotionEvent.ACTION_MOVE&&event.isFromSource(InputDevice.SOURCE_MOUSE)&&event.getButtonState()==0){int cell=anchorAt(gridCell(event.getX(),event.getY()));if(cell>=0&&!cellUnlocked(cell))cell=-1;int vnum=findVnum(cell);if(cell==mouseInspectCell&&vnum==mouseInspectVnum){if(cell>=0&&itemUseListener!=null)itemUseListener.onItemInspectMoved(event.getRawX(),event.getRawY());return true;}dismissMouseInspect();if(cell>=0&&vnum>0&&itemUseListener!=null){mouseInspectCell=cell;mouseInspectVnum=vnum;itemUseListener.onItemInspectRequested(cell,vnum,event.getRawX(),event.getRawY());}return true;}return super.onHoverEvent(event);}
	/**
	 * Buttonless mouse moves that arrive as generic motion are routed to hover handling.
	 */
	@Override public boolean onGenericMotionEvent(MotionEvent event){if(event.getActionMasked()==MotionEvent.ACTION_MOVE&&event.isFromSource(InputDevice.SOURCE_MOUSE)&&event.getButtonState()==0)return onHoverEvent(event);return super.onGenericMotionEvent(event);}
	private void dismissMouseInspect(){if(mouseInspectCell>=0){mouseInspectCell=-1;mouseInspectVnum=0;if(itemUseListener!=null)itemUseListener.onItemInspectDismissed();}}
	/**
	 * Hiding the view ends every gesture, popup and selection, so nothing carries over when it is
	 * shown again.
	 */
	@Override protected void onVisibilityChanged(View changed, int visibility) {super.onVisibilityChanged(changed, visibility);if (changed == this && visibility != VISIBLE) {removeCallbacks(inspectHold);cancelledGesture = true;touchDownCell = -1;cardCell=-1;footerAction=-1;if(inspectingItem&&itemUseListener!=null)itemUseListener.onItemInspectDismissed();draggingItem=inspectingItem=footerTouch=false;clearDragHover();dismissMouseInspect();clearSelectedAttachment();}}
	/**
	 * For example x=75, y=120 on plain page 1 gives 45 + (65/32)*5 + 67/32 = 45+10+2 = 57.
	 */
	private int gridCell(float x, float y){if(x<8||x>=168||y<55||y>=343)return -1;int value=pageStart()+((int)y-55)/32*5+((int)x-8)/32;return value;}
	private void clearDragHover(){hoverCell=-1;hoverHeight=1;}
	/**
	 * Recomputes only when the anchor cell changes; leaving the grid clears the tint. The colour
	 * comes from PcInventoryDragCue using the listener's eligibility, whether the target is
	 * occupied, whether it holds the same vnum and whether the footprint fits.
	 */
	private void updateDragHover(float x,float y){int c=gridCell(x,y),raw=anchorAt(c);if(raw>=0)c=raw;if(c<0||c==hoverCell||itemUseListener==null){if(c<0&&hoverCell>=0){clearDragHover();invalidate();}return;}int src=findVnum(touchDownCell);int vnum=findVnum(raw);Boolean eligible=itemUseListener.onItemHoverUseEligible(touchDownCell,src,c,vnum);boolean place=canPreviewPlace(touchDownCell,c,src);hoverColor=PcInventoryDragCue.color(eligible!=null,vnum!=0,Boolean.TRUE.equals(eligible),src==vnum,place);hoverCell=c;hoverHeight=Math.max(1,Math.min(3,itemSizes.height(vnum!=0?vnum:src)));invalidate();}
	/**
	 * Only entries flagged 1 with a positive count match; 0 means empty or no snapshot.
	 */
	private int findVnum(int cell){if(inventoryState==null)return 0;for(int i=0;i<inventoryState[2];i++){int j=i*PcInventoryState.ITEM_WORDS;if(inventoryState[j+3]==1&&inventoryState[j+4]==cell&&inventoryState[j+6]>0)return inventoryState[j+5];}return 0;}
	private int anchorAt(int cell){return PcInventoryFootprint.anchorAt(inventoryState,cell,itemSizes::height);}
	/**
	 * Unlike findVnum, this returns the stored count even when it is 0.
	 */
	private int findCount(int cell) {
				if (inventoryState == null) return 0;
				for (int i = 0; i < inventoryState[2]; i++) {
						int j = i * PcInventoryState.ITEM_WORDS;
						if (inventoryState[j+3] == 1 && inventoryState[j+4] == cell) return inventoryState[j+6];
				}
				return 0;
		}
	@Override public boolean performClick(){super.performClick();return true;}
	/**
	 * Recycles every owned bitmap and effect; the view cannot draw after this.
	 */
	void release(){workshopSourceEffect.release();workshopTargetEffect.release();activeEffect.release();saleEffect.release();selectionEffect.release();itemIcons.release();decorations.release();for(Bitmap bitmap:board)if(bitmap!=null)bitmap.recycle();for(Bitmap bitmap:title)if(bitmap!=null)bitmap.recycle();if(sortIcon!=null)sortIcon.recycle();if(sortFrame!=null)sortFrame.recycle();for(var a:categoryIcons)for(var b:a)if(b!=null)b.recycle();if(windowsAtlas!=null)windowsAtlas.recycle();if(publicAtlas!=null)publicAtlas.recycle();}

	void showDebugDragCue(int cell,int vnum,int color){}
	/**
	 * Sort button hit box in logical pixels, larger than the drawn icon at 19 to 34 by 10 to 24.
	 */
	boolean sortButtonAt(float x,float y){return x>=8&&x<39&&y>=5&&y<32;}
}

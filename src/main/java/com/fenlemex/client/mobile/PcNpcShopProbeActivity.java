/*
 * Builds a standalone scene with an NPC shop window and an inventory window side by side, both
 * scaled by `scale`, with overlays for a dragged icon, a question dialog, an item card, world
 * controls and a drop dialog, and with no server behind it. The shop reads its data through
 * `backend`, which serves fixed tabs and the `offers` map and accepts every action. `catalog`
 * fills `offers` and `refresh` pushes them to the shop as one packet. Selling goes through `sell`,
 * either by picking an item in sell mode or by dropping one onto the shop, and it opens a
 * confirmation. Most int fields are counters of how often each callback fired.
 */
package com.fenlemex.client.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public final class PcNpcShopProbeActivity extends Activity {
    PcShopView shop;
    PcInventoryView inventory;
    PcButtonSkin buttons;
    PcQuestionDialog2 question;
    MobileItemCard card;
    PcDropDialog drop;
    PcAttachedItemView attached;
    MobileWorldControlsView controls;
    FrameLayout root;
    /**
     * Multiplies the unscaled layout sizes of the shop and inventory into screen pixels for hit
     * tests; at 2, the shop's 184-unit width covers 368 screen pixels.
     */
    float scale = 2f;
    /**
     * `catalog` increments both revision and epoch before rebuilding; `refresh` stamps them into
     * every offer row and `backend.context` reports them.
     */
    int revision = 1;
    int epoch = 1;
    int tabCount = 1;
    int requests;
    int inspections;
    int confirmations;
    int sellModes;
    int normalSelections;
    int opened;
    int sales;
    int drops;
    int movementEvents;
    /**
     * Stays -1 until the backend receives its first action.
     */
    int lastCell = -1;
    int lastSaleCount;
    String prompt = "";
    PcItemDetail saleItem;
    /**
     * Keyed by shop cell, with tab t's cells starting at t*40; each row is {revision, epoch, item,
     * count, price, 0, 0, 0}.
     */
    final Map<Integer, int[]> offers = new HashMap<>();
    boolean privateShop, own;
    final PcShopView.Backend backend = new PcShopView.Backend() {
        public int[] context() {
            // Epoch is reported twice, and the private and own flags become 1 or 0.
            return new int[]{revision, epoch, epoch, privateShop ? 1 : 0, own ? 1 : 0, 0,
                    0, 1, 0, 0, 0, 0};
        }

        public byte[][] tabs() {
            return new byte[][]{"İksir".getBytes(PcCommunityState.WIRE),
                    "Silah".getBytes(PcCommunityState.WIRE),
                    "Zırh".getBytes(PcCommunityState.WIRE),
                    "Diğer".getBytes(PcCommunityState.WIRE)};
        }

        public int[] offer(int cell) {
            int[] row = offers.get(cell);
            // Returns null for an empty cell; otherwise a clone, so edits to the returned array
            // never reach the stored row that `refresh` rewrites.
            return row == null ? null : row.clone();
        }

        public boolean action(int kind, int shopEpoch, int cell, int slot, int vnum,
                              int count, int[] snapshot) {
            // Every action is accepted; only the request count and the last cell are recorded.
            requests++;
            lastCell = cell;
            return true;
        }
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setShowWhenLocked(true);
        setTurnScreenOn(true);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // Any failure during setup, such as loading native libraries, assets or fonts, is rethrown
        // unchecked, so the activity fails in onCreate instead of running half built.
        try {
            System.loadLibrary("EOSSDK");
            System.loadLibrary("fenlemex-mobile");
            PcAssets.initialize(this);
            PcGameLocale.initialize(this);
            Typeface font = PcAssets.font(getAssets(), "pc/ui/intro-controls/tahoma.ttf");
            root = new FrameLayout(this);
            root.setBackgroundColor(0xff254434);
            setContentView(root);
            buttons = PcButtonSkin.load(getAssets(), "pc/ui/intro-controls/", "middle_button_01.sub",
                    "middle_button_02.sub", "middle_button_03.sub");
            question = new PcQuestionDialog2(this, font,
                    PcThinBoard.load(getAssets(), "pc/ui/intro-controls/", "board"), buttons);
            inventory = new PcInventoryView(this, font);
            FrameLayout inventoryHost = new FrameLayout(this);
            // The inventory keeps its unscaled size of 176x353 inside a host scaled about its
            // top-left corner, so the margins of 650 and 80 stay the on-screen origin while the
            // content grows by `scale`.
            FrameLayout.LayoutParams inventoryParams = new FrameLayout.LayoutParams(176, 353);
            inventoryParams.leftMargin = 650; inventoryParams.topMargin = 80;
            root.addView(inventoryHost, inventoryParams);
            inventoryHost.setPivotX(0f); inventoryHost.setPivotY(0f);
            inventoryHost.setScaleX(scale); inventoryHost.setScaleY(scale);
            inventoryHost.addView(inventory, new FrameLayout.LayoutParams(176, 353));
            inventory.setVisibility(View.VISIBLE);
            // The values 27001 and 200 also appear in `saleWords` below, which keeps the inventory
            // contents and `saleItem` in step.
            inventory.setInventoryState(new int[]{1, 0, 1, 1, 0, 27001, 200, 0, 0, 0, 0, 0, 0});
            // A 58-word detail row that is zero except for four words; every sale is built from
            // the `saleItem` parsed from it.
            int[] saleWords = new int[PcItemDetail.WORDS];
            saleWords[0] = 1;
            saleWords[1] = 1;
            saleWords[3] = 27001;
            saleWords[4] = 200;
            saleItem = PcItemDetail.parse(saleWords, 1, 0, 27001);
            inventory.setOnItemAction((cell, vnum, x, y) -> normalSelections++);
            inventory.setOnItemUse(new PcInventoryView.ItemUseListener() {
                public void onItemUseRequested(int cell, int vnum) {
                }

                public void onItemMoveRequested(int fromCell, int toCell, int vnum,
                                                int count) {
                }

                public void onItemSplitRequested(int cell, int vnum, int count) {
                }

                public void onItemInspectRequested(int cell, int vnum, float rawX,
                                                   float rawY) {
                }

                public void onItemDragPosition(Bitmap icon, int count, float rawX, float rawY) {
                    attached.show(icon, count, rawX, rawY);
                }

                public void onItemDragEnded() {
                    attached.hide();
                }

                // In shopping mode 0 the selection is left unhandled. In mode 2 it opens a sale
                // confirmation for a fixed count of 200. Any other nonzero mode is consumed with
                // no action.
                public boolean onShopItemSelected(int cell, int vnum) {
                    if (shop.shoppingMode() == 0) return false;
                    if (shop.shoppingMode() == 2) sell(200, false);
                    return true;
                }

                public Boolean onItemHoverUseEligible(int sourceCell, int sourceVnum,
                                                      int targetCell, int targetVnum) {
                    return null;
                }

                public void onItemInspectMoved(float rawX, float rawY) {
                }

                public void onItemInspectDismissed() {
                }

                // An item dropped outside the inventory is sold only when the release point falls
                // inside the shop's scaled screen rectangle. With the shop at screen x 200 and a
                // scale of 2, x must lie in [200, 568).
                public void onItemDroppedOutside(int cell, int vnum, int count, float rawX,
                                                 float rawY) {
                    // `shop` is read when the callback runs, which is after it is created below.
                    int[] shopLocation = new int[2]; shop.getLocationOnScreen(shopLocation);
                    if (rawX >= shopLocation[0] && rawX < shopLocation[0] + 184f * scale
                            && rawY >= shopLocation[1]
                            && rawY < shopLocation[1] + shop.windowHeight() * scale) sell(count, true);
                }
            });
            // Unlike the inventory, the shop view is scaled directly rather than through a host
            // frame.
            shop = new PcShopView(this, font, backend);
            FrameLayout.LayoutParams shopParams = new FrameLayout.LayoutParams(184, 328);
            shopParams.leftMargin = 100; shopParams.topMargin = 80;
            root.addView(shop, shopParams);
            shop.setPivotX(0f); shop.setPivotY(0f); shop.setScaleX(scale); shop.setScaleY(scale);
            attached = new PcAttachedItemView(this, font);
            attached.setUiScale(scale);
            // Overlays are added after both windows so they draw above them. Each later overlay
            // covers the earlier ones, with the drop dialog on top.
            root.addView(attached, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            root.addView(question, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            card = new MobileItemCard(this, font,
                    PcThinBoard.load(getAssets(), "pc/ui/intro-controls/", "board"),
                    PcThinBoard.load(getAssets(), "pc/ui/intro-controls/"), buttons);
            root.addView(card, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            controls = new MobileWorldControlsView(this, font, new MobileWorldControlsView.Listener() {
                public boolean worldReady() {
                    return true;
                }

                public boolean uiAt(float x, float y) {
                    // Reports whether a point lies over a UI window, so the controls view leaves
                    // it to the UI. `drop` needs a null check because it is created after the
                    // controls.
                    return drop != null && drop.hitScreen(x, y) || card.hitScreen(x, y) || inside(shop, x, y)
                            || inside(inventory, x, y);
                }

                public boolean forwardTouch(MotionEvent event) {
                    // Calls the Activity base dispatch directly; going through this class's
                    // override would send the event back into `controls.routeTouch`.
                    return PcNpcShopProbeActivity.super.dispatchTouchEvent(event);
                }

                public void controls(float moveX, float moveY, int attack) {
                    // Counts movement only when the summed stick magnitude exceeds 0.1, so (0.05,
                    // 0.04) is ignored.
                    if (Math.abs(moveX) + Math.abs(moveY) > .1f) movementEvents++;
                }

                public boolean attackReady() {
                    return true;
                }

                public void camera(float yaw, float pitch, float zoom) {
                }

                public void attackUnavailable() {
                }
            });
            root.addView(controls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            controls.setVisibility(View.VISIBLE);
            // Posted so that the root has been measured; during onCreate its width and height are
            // still zero.
            root.post(() -> controls.configure(0, 0, root.getWidth(), root.getHeight(), 1f));
            drop = new PcDropDialog(this, font,
                    PcThinBoard.load(getAssets(), "pc/ui/intro-controls/", "board"),
                    PcThinBoard.load(getAssets(), "pc/ui/intro-controls/"));
            root.addView(drop, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            shop.setActions(new PcShopView.Actions() {
                public void opened() {
                    opened++;
                }

                public void confirm(String title, String message, Runnable accept) {
                    confirmations++;
                    // Only the title is kept, in `prompt`, and passed to the dialog.
                    prompt = title;
                    question.openNpcShop(title, scale, accept, () -> {
                    });
                }

                public void confirm(String title, String message, Runnable accept, Runnable reject) {
                    // Reuses the three-argument form, then registers `reject` as the dialog's
                    // dismiss handler.
                    confirm(title, message, accept);
                    question.onDismiss(reject);
                }

                public void sell(int shopEpoch) {
                    sellModes++;
                }

                public void preview(int cell, int vnum, int count, float rawX, float rawY, Runnable accept,
                                    Runnable close) {
                    // The card text is built from the item name, a fixed stat line and the shop
                    // price for this cell at the current revision. The card opens at fixed screen
                    // coordinates 1450,130.
                    card.openNpcShop(PcAttachTooltipDocument.withShopPrice(PcAttachTooltipDocument.shopService(
                            name(vnum), "Saldırı Değeri: 20"), shop.itemPrice(cell, revision)), vnum, count,
                            accept, close, 1450f, 130f, scale);
                }

                public String name(int vnum) {
                    // Item 19 is the only item given a distinct name and a height of 3; every
                    // other item falls to the defaults.
                    return vnum == 19 ? "Uzun Kılıç+9" : "Kırmızı İksir (K)";
                }

                public int height(int vnum) {
                    return vnum == 19 ? 3 : 1;
                }

                public boolean blocked() {
                    // Shop input is blocked for as long as the question dialog is visible.
                    return question.getVisibility() == View.VISIBLE;
                }

                public void message(String message) {
                }

                public boolean inventoryAt(float x, float y) {
                    return inventory.cellAtScreen(x, y) >= 0;
                }

                public void attachment(Bitmap icon, int count, float x, float y) {
                    attached.show(icon, count, x, y);
                }

                public void clearAttachment() {
                    attached.hide();
                }

                public void cancelConfirmation() {
                    question.close();
                }

                public void closePreview() {
                    card.close();
                }
            });
            shop.setOnItemInspect(new PcShopView.ItemInspectListener() {
                public void onItemInspectRequested(int slot, int vnum, float rawX, float rawY) {
                    inspections++;
                }

                public void onItemInspectMoved(float rawX, float rawY) {
                }

                public void onItemInspectDismissed() {
                }
            });
            // Runs last because `refresh` calls `shop.update`, which needs the shop to exist.
            catalog(1);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Advancing epoch also changes what a pending sale's acceptance compares against. Each tab
     * gets two cells, so tabs=2 fills cells 0, 1, 40 and 41.
     */
    void catalog(int tabs) {
        tabCount = tabs; epoch++; revision++; offers.clear();
        for (int tab = 0; tab < tabs; tab++) {
            offers.put(tab * 40, new int[]{revision, epoch, 19, 1, 1000, 0, 0, 0});
            offers.put(tab * 40 + 1, new int[]{revision, epoch, 27001, 200, 500, 0, 0, 0});
        }
        refresh();
    }

    void refresh() {
        // Restamps every row with the current revision and epoch before sending.
        for (int[] row : offers.values()) { row[0] = revision; row[1] = epoch; }
        // The packet is a five-word header {revision, 1, 900, tabCount, offer count} followed by
        // four words per offer {cell, item, count, price}. So catalog(1) yields 5+2*4=13 words.
        // Offers follow HashMap iteration order, so cells are not guaranteed to be sorted.
        int[] packet = new int[5 + offers.size() * 4]; packet[0] = revision; packet[1] = 1;
        packet[2] = 900; packet[3] = tabCount; packet[4] = offers.size(); int position = 5;
        for (Map.Entry<Integer, int[]> row : offers.entrySet()) {
            packet[position++] = row.getKey();
            packet[position++] = row.getValue()[2];
            packet[position++] = row.getValue()[3];
            packet[position++] = row.getValue()[4];
        }
        shop.update(packet);
    }

    void sell(int count, boolean drag) {
        // A null sale from `create` ends the sale with no dialog shown.
        PcShopSale sale = PcShopSale.create(saleItem, epoch, count, 100L, false, drag);
        if (sale == null) return;
        // Counts the sale only if it still matches the current epoch and item when accepted, since
        // `catalog` may have advanced the epoch while the dialog was open.
        Runnable accept = () -> { if (sale.matches(epoch, saleItem)) { sales++; lastSaleCount = sale.count; } };
        // Marks inventory cell 0 as the sale selection while the dialog is open; the dismiss
        // handler resets it to -1.
        inventory.setSaleSelection(0);
        question.openNpcShop(PcShopText.sell(PcGameLocale.current(), "Kırmızı İksir (K)", count, sale.price),
                scale, accept, () -> {
                });
        question.onDismiss(() -> inventory.setSaleSelection(-1));
    }

    /**
     * Tests a point against the child's unscaled size times `scale`, measured from its on-screen
     * origin. This gives the on-screen extent both for the directly scaled shop and for the
     * inventory inside its scaled host.
     */
    boolean inside(View child, float x, float y) {
        int[] location = new int[2]; child.getLocationOnScreen(location);
        float s = scale;
        return x >= location[0] && x < location[0] + child.getWidth() * s
                && y >= location[1] && y < location[1] + child.getHeight() * s;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The shop gets the first pick of every touch; after that the controls route everything.
        // The base dispatch is reached only if the controls were never created.
        if (shop != null && shop.inventoryTouch(event)) return true;
        if (controls != null) return controls.routeTouch(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        // Null checks cover an onCreate that failed before these views were assigned.
        if (shop != null) shop.release();
        if (inventory != null) inventory.release();
        if (buttons != null) buttons.release();
        super.onDestroy();
    }
}

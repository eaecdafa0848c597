/*
 * Lays out the inventory and up to three companion panels from the stage's right edge leftward:
 * inventory, sidebar rail, shop search, then belt. All of them share one scale from
 * MobileHudLayout.inventoryGroupScale, which depends on whether the belt and search are visible.
 * Each panel must sit inside its own FrameLayout dialog placed directly on the stage; place scales
 * and positions that dialog and skips any panel not nested that way. A view that shares the
 * inventory's parent is reset to an unscaled strip right below the inventory.
 */
package com.fenlemex.client.mobile;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/** Positions the inventory and its companion panels on the stage, scaled as one group. */
final class PcInventoryCompanionLayout {
    static void apply(FrameLayout stage, View inventory, View sidebar, View belt,
                      View shopSearch, View belowInventory,
                      int stageWidth, int stageHeight, int offsetX, int offsetY,
                      float expandedScale) {
        if (stage == null || inventory == null
                || stageWidth <= 0 || stageHeight <= 0) return;
        boolean beltVisible = visible(belt);
        boolean searchVisible = visible(shopSearch);
        float scale = MobileHudLayout.inventoryGroupScale(
                stageWidth, stageHeight, expandedScale, beltVisible, searchVisible);
        // The inventory is anchored by its scaled 176-unit width 8 units from the right edge and
        // by its 353-unit height 44 units from the bottom.
        int inventoryRight = MobileHudLayout.rightX(
                stageWidth, 176, 8, scale);
        int inventoryTop = MobileHudLayout.bottomY(stageHeight,
                353, 44, scale);
        place(stage, inventory, 176, 353,
                393, inventoryRight, inventoryTop, scale, offsetX, offsetY);
        // The 36-unit rail ends at the inventory's left edge, 33 units down. Example: at scale 1.5
        // with inventoryRight 1000, its x is 1000 - 54 = 946.
        place(stage, sidebar, 36, 72, 72,
                inventoryRight - Math.round(36f * scale),
                inventoryTop + Math.round(33f * scale),
                scale, offsetX, offsetY);
        // 38 is the 36-unit rail plus a 2-unit gap.
        int sidebarLeftWithGap =
                inventoryRight - Math.round(38f * scale);
        int searchLeft = sidebarLeftWithGap;
        if (searchVisible) {
            // Search sits 184 scaled units further left and 61 above the inventory top, clamped at
            // 0 so it never starts above the stage.
            searchLeft = sidebarLeftWithGap -
                    Math.round(184f * scale);
            int searchTop = inventoryTop + Math.round(-61f * scale);
            searchTop = Math.max(0, searchTop);
            place(stage, shopSearch, 176,
                    414, 414, searchLeft, searchTop, scale, offsetX, offsetY);
        }

        if (beltVisible) {
            // Without search, searchLeft is still sidebarLeftWithGap, so the belt then sits
            // directly left of the rail.
            int beltLeft = searchLeft - Math.round(
                    188f * scale);
            place(stage, belt, 180, 312,
                    312, beltLeft, inventoryTop, scale, offsetX, offsetY);
        }
        // Unscaled units are used here: the top margin of 353 equals the inventory height, and any
        // earlier transform is cleared.
        if (belowInventory != null && belowInventory.getParent() == inventory.getParent()) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    176, 40,
                    Gravity.TOP | Gravity.START);
            params.topMargin = 353;
            belowInventory.setTranslationX(0f);
            belowInventory.setTranslationY(0f);
            belowInventory.setScaleX(1f);
            belowInventory.setScaleY(1f);
            belowInventory.setLayoutParams(params);
        }
    }

    private static boolean visible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * The dialog gets width by dialogHeight and the panel width by panelHeight, so
     * the inventory's dialog is 393 high around a 353-high panel. Translations are reset so that
     * they cannot shift the margins set here.
     */
    private static void place(FrameLayout stage, View panel, int width,
                              int panelHeight, int dialogHeight, int x, int y,
                              float scale, int offsetX, int offsetY) {
        if (panel == null || !(panel.getParent() instanceof FrameLayout)) return;
        FrameLayout dialog = (FrameLayout) panel.getParent();
        if (dialog.getParent() != stage) return;
        dialog.setPivotX(0f);
        dialog.setPivotY(0f);
        dialog.setScaleX(scale);
        dialog.setScaleY(scale);
        dialog.setTranslationX(0f);
        dialog.setTranslationY(0f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                width, dialogHeight, Gravity.TOP | Gravity.START);
        params.leftMargin = x + offsetX;
        params.topMargin = y + offsetY;
        dialog.setLayoutParams(params);
        panel.setLayoutParams(new FrameLayout.LayoutParams(
                width, panelHeight, Gravity.TOP | Gravity.START));
    }

    private PcInventoryCompanionLayout() {}
}

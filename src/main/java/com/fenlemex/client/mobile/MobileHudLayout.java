/*
 * Holds the HUD geometry for the mobile client, in design units for a 960x540 reference screen.
 * Helpers turn those units into pixel positions anchored to the left, right or bottom edges.
 * menuButtonAt hit-tests the menu bar in unscaled units. inventoryGroupScale shrinks the inventory
 * group so it fits the view with a 6-pixel margin on each side.
 */
package com.fenlemex.client.mobile;

final class MobileHudLayout {
    static final int STATUS_WIDTH = 263, STATUS_HEIGHT = 47;
    static final int MENU_BUTTON = 40, MENU_GAP = 3, MENU_COUNT = 7;
    /**
     * Seven 40-unit buttons with six 3-unit gaps make 298 units.
     */
    static final int MENU_WIDTH = MENU_BUTTON * MENU_COUNT + MENU_GAP * (MENU_COUNT - 1);
    static final int MENU_HEIGHT = MENU_BUTTON, MENU_STATUS_GAP = 0, EDGE = 8;
    static final int MENU_LEFT = 0;
    static final int CHAT_SIZE = 34;
    static final float CHAT_RADIUS = 17f;
    static final int INVENTORY_BOTTOM = 44;
    private MobileHudLayout() {}
    static float scale(int width, int height) {
        // The smaller axis ratio wins, and the result is capped at 3. For example, 1920x1080 gives
        // 2, and 2400x1080 gives min(2.5, 2) = 2.
        return Math.min(3f, Math.min(width / 960f, height / 540f));
    }
    static float touchScale(int width, int height, float width360Scale) {
        return scale(width, height);
    }
    static int menuX(float scale) { return Math.round(MENU_LEFT * scale); }
    static int menuY(int height, float scale) {
        // The menu bar's bottom edge sits STATUS_HEIGHT (47) design units above the screen bottom.
        return bottomY(height, MENU_HEIGHT, STATUS_HEIGHT, scale);
    }
    static int rightX(int width, int right, int component, float scale) {
        return Math.round(width - (right + component) * scale);
    }
    static int bottomY(int height, int bottom, int component, float scale) {
        // The result is the pixel y of a component's top edge when it sits bottom units above the
        // screen bottom. It is rounded to the nearest pixel.
        return Math.round(height - (bottom + component) * scale);
    }
    static float chatCenterX(float scale) {
        return scale * 288f;
    }
    static float chatCenterY(int height, float scale) {
        // Placing the center one radius above the bottom makes the chat circle touch the screen's
        // bottom edge.
        return height - scale * CHAT_RADIUS;
    }
    static int menuViewportWidth(int height, float scale) {
        return MENU_WIDTH;
    }
    /**
     * x and y must already be in unscaled menu units relative to the bar. Positions that land in a
     * gap return -1. With stride 43: x=124 gives index 2, offset 38, so button 2; x=127 gives
     * offset 41, so -1.
     */
    static int menuButtonAt(float x, float y) {
        if (x < 0f || x >= MENU_WIDTH || y < 0f || y >= MENU_HEIGHT) return -1;
        int stride = MENU_BUTTON + MENU_GAP, index = (int)(x / stride);
        return x - index * stride < MENU_BUTTON ? index : -1;
    }
    static float inventoryGroupScale(int viewWidth, int viewHeight, float baseScale, boolean leftColumn, boolean rightColumn) {
        int contentWidth = 222 + (leftColumn ? 188 : 0) + (rightColumn ? 184 : 0);
        int contentHeight = 397 + (rightColumn ? 61 : 0);
        float widthLimit = Math.max(1, viewWidth - 12) / (float)contentWidth;
        float heightLimit = Math.max(1, viewHeight - 12) / (float)contentHeight;
        // The group never grows past baseScale. For example, a 500x470 view with both columns:
        // 488/594 ≈ 0.82 and 458/458 = 1.0, so with baseScale 1.5 the result is 0.82.
        return Math.min(baseScale, Math.min(widthLimit, heightLimit));
    }
}

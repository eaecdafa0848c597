/*
 * Computes the attach dialog's layout from two tooltip widths and an info height, placing the old
 * tooltip at x 15 and the new one 45 units past its right edge. Sizes outside 190–600 wide or
 * 12–700 high yield null instead of a geometry.
 */
package com.fenlemex.client.mobile;

/** Old/new tooltip positions and dialog dimensions. */
final class PcAttachDialogGeometry {
    final int oldTooltipX = 15;
    final int tooltipY = 38;
    final int newTooltipX;
    final int width;
    final int height;
    final int titleBarWidth;

    private PcAttachDialogGeometry(int oldWidth, int newWidth, int height) {
        // For example, oldWidth 200 puts the new tooltip at 15 + 200 + 45 = 260; newWidth 200 then
        // gives a 460-wide title bar and a 475-wide dialog.
        newTooltipX = oldTooltipX + oldWidth + 45;
        titleBarWidth = newTooltipX + newWidth;
        width = titleBarWidth + 15;
        this.height = height + 98;
    }

    static PcAttachDialogGeometry forTooltips(int oldWidth, int newWidth, int infoHeight) {
        if (oldWidth < 190 || newWidth < 190 || infoHeight < 12
                || oldWidth > 600 || newWidth > 600 || infoHeight > 700) {
            return null;
        }
        return new PcAttachDialogGeometry(oldWidth, newWidth, infoHeight);
    }
}

/*
 * Maps drag state flags to one of three overlay colour codes.
 */
package com.fenlemex.client.mobile;

/** Classifies the white, red, and yellow overlay states of an active PC drag. */
final class PcInventoryDragCue {
    static final int WHITE = 0;
    static final int RED = 1;
    static final int YELLOW = 2;

    /** Yellow when a hovered drag fits; otherwise red unless the matching flag is set. */
    static int color(boolean dragging, boolean hovered, boolean fits,
                     boolean hasAudit, boolean previewPlacement) {
        // Outside a hovered drag, previewPlacement alone chooses between white and red.
        if (!dragging || !hovered) return previewPlacement ? WHITE : RED;
        if (fits) return YELLOW;
        return hasAudit ? WHITE : RED;
    }

    private PcInventoryDragCue() {}
}

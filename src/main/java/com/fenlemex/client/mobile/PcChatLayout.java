/*
 * Derives the chat lane's left edge, width and scale from screen size and insets, then stacks a
 * fixed-height input bar above the bottom and a history area above it. visibleBottom separately
 * lowers the usable bottom edge while a keyboard is shown.
 */
package com.fenlemex.client.mobile;

/** Computes the position and size of the chat input bar and the history above it. */
final class PcChatLayout {
    final int left;
    final int width;
    final float scale;
    final int inputTop;
    final int inputHeight;
    final int historyTop;
    final int historyHeight;

    /**
     * With {@code channelLog} the lane follows the given insets; otherwise it spans from
     * {@code leftGap} to {@code defaultWidth}.
     */
    PcChatLayout(int totalWidth, int totalHeight, int insetLeft, int gameTop,
                 int insetRight, int insetBottom, float increment, float leftGap,
                 float defaultWidth, boolean channelLog) {
        // Example: width 1000, height 600, gameTop 0, no bottom inset, increment 1, leftGap 10,
        // defaultWidth 400, no channelLog: inset 6, left 16, width 378, scale 1, inputTop 564,
        // history 100 high starting at 464.
        int inset = Math.max(4, Math.round(6 * increment));
        left = (channelLog ? insetLeft : Math.round(leftGap)) + inset;
        width = Math.max(1, (channelLog ? totalWidth - insetRight : Math.round(defaultWidth)) - inset - left);
        scale = Math.max(0.5f, Math.min(increment, width / 320f));
        int inputBottom = Math.max(gameTop, totalHeight - insetBottom - (channelLog ? inset : 0));
        inputHeight = Math.round(36 * scale);
        inputTop = Math.max(gameTop, inputBottom - inputHeight);
        historyHeight = Math.max(0, Math.min(Math.round((channelLog ? 154 : 100) * scale),
                inputTop - gameTop - inset));
        historyTop = inputTop - historyHeight;
    }

    /**
     * While the keyboard is visible, limits the bottom by the keyboard's height and by its top,
     * both taken relative to {@code origin}.
     */
    static int visibleBottom(int gameBottom, int windowHeight, int origin, int imeHeight, int imeTop,
                             boolean imeVisible) {
        int bottom = gameBottom;
        if (imeVisible) {
            if (imeHeight > 0) {
                // Both limits apply when both are known: window 800, origin 50, keyboard height
                // 300 and top 480 give min(450, 430) = 430.
                bottom = Math.min(bottom, windowHeight - origin - imeHeight);
            }
            if (imeTop > origin) bottom = Math.min(bottom, imeTop - origin);
        }
        return Math.max(0, bottom);
    }
}

/*
 * Keeps a scaled window inside its parent: the position is held between 0 and the container's size
 * less the window's scaled extent, and a window larger than its container is pinned at 0.
 */
package com.fenlemex.client.mobile;

final class PcWindowPlacement {
    private PcWindowPlacement() {}

    static float clamp(float position, int containerSize, float extent) {
        return Math.max(0f, Math.min(containerSize - extent, position));
    }
}

/*
 * The title-bar drag of a game window. begin keeps the finger's raw down point and the panel's
 * origin; each move puts the panel at the origin plus the finger's travel, kept inside [0, max] on
 * both axes, in x and y; end stops the drag. move answers false when no drag is active or the
 * position did not change, so callers only reposition on a real move.
 */
package com.fenlemex.client.mobile;

final class PcWindowDragGesture {
    float x;
    float y;
    private float downX;
    private float downY;
    private float startX;
    private float startY;
    private boolean active;

    void begin(float rawX, float rawY, float startX, float startY) {
        downX = rawX;
        downY = rawY;
        this.startX = startX;
        this.startY = startY;
        x = startX;
        y = startY;
        active = true;
    }

    boolean move(float rawX, float rawY, float maxX, float maxY) {
        if (!active) return false;
        float nextX = Math.max(0f, Math.min(Math.max(0f, maxX), startX + rawX - downX));
        float nextY = Math.max(0f, Math.min(Math.max(0f, maxY), startY + rawY - downY));
        if (nextX == x && nextY == y) return false;
        x = nextX;
        y = nextY;
        return true;
    }

    void end() {
        active = false;
    }

    boolean active() {
        return active;
    }
}

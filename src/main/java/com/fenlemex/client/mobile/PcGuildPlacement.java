/*
 * Tracks an edited placement point and rotation for a castle. It remembers the values given to
 * select, so changed can report edits, and the point at drag start, so cancelPositioning can
 * restore it. Static helpers map angles to a 0 to 1 slider position.
 */
package com.fenlemex.client.mobile;

final class PcGuildPlacement {
    int x;
    int y;
    int rotation;
    boolean positioning;

    private int originalX;
    private int originalY;
    private int originalRotation;
    private int positionStartX;
    private int positionStartY;

    void select(int castleX, int castleY, int entityRotation) {
        originalX = castleX;
        x = castleX;
        originalY = castleY;
        y = castleY;
        originalRotation = normalize(entityRotation);
        rotation = originalRotation;
        positioning = false;
    }

    void beginPositioning() {
        positionStartX = x;
        positionStartY = y;
        positioning = true;
    }

    void updatePosition(int[] world) {
        // Ignored unless a drag is active; world supplies x then y.
        if (positioning && world != null && world.length >= 2) {
            x = world[0];
            y = world[1];
        }
    }

    void settle() {
        positioning = false;
    }

    void cancelPositioning() {
        x = positionStartX;
        y = positionStartY;
        positioning = false;
    }

    boolean changed() {
        return x != originalX || y != originalY || rotation != originalRotation;
    }

    boolean inside(int castleX, int castleY, int castleWidth, int castleHeight) {
        // Edges count as inside, and the sums are widened to long so a castle near
        // Integer.MAX_VALUE cannot overflow.
        return castleWidth > 0 && castleHeight > 0 && x >= castleX && y >= castleY
                && x <= (long) castleX + castleWidth
                && y <= (long) castleY + castleHeight;
    }

    static int normalize(int value) {
        // Wraps any angle into 0 to 359, for example -90 gives 270.
        return (value % 360 + 360) % 360;
    }

    static float sliderPosition(int value) {
        // Puts 180 degrees at the ends and 0 in the middle: 0 maps to 0.5, 90 to 0.75.
        return normalize(value + 180) / 360f;
    }

    static int sliderAngle(float position) {
        float clamped = Math.max(0f, Math.min(1f, position));
        // Inverse of sliderPosition: 1.0 gives 540, wrapped to 180.
        return normalize((int) (clamped * 360f + 180f));
    }

    static float sliderTouch(float touch, float trackWidth, float handleWidth) {
        // Measures from the handle centre over the travel the handle leaves: track 300, handle 40,
        // touch 150 gives (150 - 20) / 260 = 0.5.
        float travel = Math.max(1f, trackWidth - handleWidth);
        return Math.max(0f, Math.min(1f,
                (touch - handleWidth * 0.5f) / travel));
    }
}

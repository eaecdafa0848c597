/*
 * Keeps up to 128 markers keyed by vid, updated from a flat int array. Each marker eases from
 * where it was drawn toward its newest reported position. Callers read markers with size and get,
 * and pass the same clock to x and y as they gave to update. Any marker absent from an update is
 * removed.
 */
package com.fenlemex.client.mobile;

import java.util.Arrays;

/** Fixed-capacity store of interpolated minimap markers. */
final class PcMinimapMotion {
    static final int MAX = 128;
    static final class Marker {
        int vid, type;
        float fromX, fromY, toX, toY;
        long start, lastUpdate;
        int duration = 100;
        float x(long time) { return fromX + (toX - fromX) * fraction(time); }
        float y(long time) { return fromY + (toY - fromY) * fraction(time); }
        /**
         * Clamped to 0..1. For example, with start 1000 and duration 200, time 1100 gives 0.5.
         */
        float fraction(long time) { return Math.max(0f, Math.min(1f, (time - start) / (float)duration)); }
    }

    private final Marker[] entries = new Marker[MAX];
    private final boolean[] seen = new boolean[MAX];
    private int size;

    int size() { return size; }
    Marker get(int index) { return entries[index]; }
    void clear() { for (int i=0;i<size;i++) entries[i]=null; size=0; }

    void update(int[] compressed, long now) {
        if (compressed == null || compressed.length < 1) return;
        // compressed[0] is the count, followed by four ints per marker: vid, type bits, x and y.
        // The count is limited by the header, the array length and MAX, so a length of 9 with a
        // header of 5 gives 2.
        int count = Math.max(0, Math.min(MAX, Math.min(compressed[0], (compressed.length-1)/4)));
        Arrays.fill(seen, false);
        for (int i=0;i<count;i++) {
            // A zero vid is skipped and never marks any slot as seen.
            int base=1+i*4, vid=compressed[base]; if (vid == 0) continue;
            int found=0; while (found<size && entries[found].vid!=vid) found++;
            if (found==size) {
                // When the store is full, new vids are ignored until space frees up.
                if (size==MAX) continue;
                Marker marker=new Marker(); marker.vid=vid; marker.fromX=marker.toX=compressed[base+2];
                marker.fromY=marker.toY=compressed[base+3]; marker.start=marker.lastUpdate=now; entries[size++]=marker;
            }
            Marker marker=entries[found]; marker.type=compressed[base+1]&0xFF; seen[found]=true;
            // Bit 0x100 of the type field requests a jump with no easing, and only the low 8 bits
            // are kept as the type.
            float x=compressed[base+2], y=compressed[base+3]; boolean immediate=(compressed[base+1]&0x100)!=0;
            if (immediate) { marker.fromX=marker.toX=x; marker.fromY=marker.toY=y; marker.start=marker.lastUpdate=now; continue; }
            if (x!=marker.toX || y!=marker.toY) {
                float px=marker.x(now), py=marker.y(now);
                // Easing starts from the currently drawn position and lasts about as long as the
                // gap since the last move, clamped to 50..250 ms. For example, updates 180 ms
                // apart ease over 180 ms.
                marker.duration=(int)Math.max(50, Math.min(250, now-marker.lastUpdate));
                marker.fromX=px; marker.fromY=py; marker.toX=x; marker.toY=y; marker.lastUpdate=marker.start=now;
                if (Math.abs(marker.toX-marker.fromX)>5000 || Math.abs(marker.toY-marker.fromY)>5000) {
                    marker.fromX=x; marker.fromY=y; // Large jumps snap instead of interpolating
                }
            }
        }
        // Walking backwards with swap-removal means the entry moved in from the end has already
        // been checked, so one pass removes every unseen marker. Order is not preserved.
        for (int i=size-1;i>=0;i--) if (!seen[i]) { entries[i]=entries[size-1]; seen[i]=seen[size-1]; entries[size-1]=null; size--; }
    }
}

/*
 * Forwards to a sink only the pointers the control gestures do not own, rebuilding each event with
 * just those pointers so the sink sees a consistent gesture. activeBits records which pointer ids
 * the sink already has down. From changes in that set it builds down, pointer-down, move and up
 * events, and cancels the sink's gesture when a pointer it saw leaves the game set. The last event
 * sent is kept so cancel can replay it as ACTION_CANCEL.
 */
package com.fenlemex.client.mobile;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

final class MobileTouchForwarder {
    private MotionEvent last;
    private final Sink sink;
    /**
     * Bit n set means pointer id n is down for the sink; the shifts assume ids below 32.
     */
    private int activeBits;

    MobileTouchForwarder(Sink sink) {
        this.sink = sink;
    }

    /**
     * Turns the last sent event into ACTION_CANCEL for the sink and recycles it. With nothing
     * sent, it only clears the active set.
     */
    void cancel() {
        if (last != null) {
            MotionEvent event = last;
            last = null;
            activeBits = 0;
            event.setAction(MotionEvent.ACTION_CANCEL);
            sink.dispatch(event);
            event.recycle();
        }
        activeBits = 0;
    }

    void forward(MotionEvent source, MobileControlGestures controls) {
        List<Integer> gameIndices = new ArrayList<>();
        int gameBits = 0;
        for (int index = 0; index < source.getPointerCount(); index++) {
            if (!controls.owns(source.getPointerId(index))) {
                gameIndices.add(index);
                gameBits |= 1 << source.getPointerId(index);
            }
        }
        int action = source.getActionMasked();
        int actionIndex = source.getActionIndex();
        int changedId = source.getPointerId(actionIndex);
        if (action == MotionEvent.ACTION_CANCEL) {
            cancel();
            return;
        }
        // A pointer the sink saw that is no longer a game pointer cancels the sink's gesture,
        // which then restarts from scratch below.
        if ((activeBits & ~gameBits) != 0) cancel();
        if (gameBits == 0) return;

        // Fresh start: replays the game pointers as one DOWN, then one POINTER_DOWN per extra
        // pointer, each event carrying one more pointer. For example, three pointers give counts
        // 1, 2 and 3, with the new pointer at index 0, 1 and 2.
        if (activeBits == 0) {
            for (int count = 1; count <= gameIndices.size(); count++) {
                int phase = count == 1
                        ? MotionEvent.ACTION_DOWN
                        : ((count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                        | MotionEvent.ACTION_POINTER_DOWN;
                send(source, gameIndices, count, phase);
            }
        } else if (action == MotionEvent.ACTION_POINTER_DOWN
                && (gameBits & (1 << changedId)) != 0) {
            // The new pointer's index inside the filtered list, not in the source event.
            int phase = (gameIndices.indexOf(actionIndex)
                    << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    | MotionEvent.ACTION_POINTER_DOWN;
            send(source, gameIndices, gameIndices.size(), phase);
        } else if (action != MotionEvent.ACTION_UP
                && action != MotionEvent.ACTION_POINTER_UP) {
            // Any other event that is not an up becomes a MOVE over all game pointers; this also
            // covers a control pointer going down.
            send(source, gameIndices, gameIndices.size(), MotionEvent.ACTION_MOVE);
        }

        activeBits = gameBits;
        // A lifted game pointer is still included in the event: it is UP if it is the only one
        // left, otherwise POINTER_UP at its filtered index.
        if ((action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_POINTER_UP)
                && (gameBits & (1 << changedId)) != 0) {
            int remaining = gameIndices.size();
            int phase = remaining == 1
                    ? MotionEvent.ACTION_UP
                    : ((gameIndices.indexOf(actionIndex)
                    << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    | MotionEvent.ACTION_POINTER_UP);
            send(source, gameIndices, remaining, phase);
            activeBits &= ~(1 << changedId);
            // With nothing left down, the saved copy is dropped so a later cancel sends nothing.
            if (activeBits == 0 && last != null) {
                last.recycle();
                last = null;
            }
        }
    }

    /**
     * Copies the first count chosen source pointers into a new event that keeps the source's
     * times, state and device fields. A duplicate is kept in last because the dispatched event is
     * recycled right after dispatch.
     */
    private void send(MotionEvent source, List<Integer> indices,
                      int count, int phase) {
        MotionEvent.PointerProperties[] properties =
                new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords =
                new MotionEvent.PointerCoords[count];
        for (int index = 0; index < count; index++) {
            properties[index] = new MotionEvent.PointerProperties();
            coords[index] = new MotionEvent.PointerCoords();
            source.getPointerProperties(indices.get(index), properties[index]);
            source.getPointerCoords(indices.get(index), coords[index]);
        }
        MotionEvent copy = MotionEvent.obtain(source.getDownTime(),
                source.getEventTime(), phase, count,
                properties, coords, source.getMetaState(),
                source.getButtonState(), source.getXPrecision(),
                source.getYPrecision(), source.getDeviceId(),
                source.getEdgeFlags(), source.getSource(), source.getFlags());
        if (last != null) last.recycle();
        last = MotionEvent.obtain(copy);
        sink.dispatch(copy);
        copy.recycle();
    }

    interface Sink {
        boolean dispatch(MotionEvent event);
    }
}

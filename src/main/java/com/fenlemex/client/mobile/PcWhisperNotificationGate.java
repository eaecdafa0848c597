/*
 * Picks the messages that deserve a whisper alert from a community state, remembering message
 * revisions so each one is reported once; on a new epoch every current message is recorded
 * silently.
 */
package com.fenlemex.client.mobile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** One-time whisper alerts; messages already present when the epoch changes are not reported. */
final class PcWhisperNotificationGate {
    int epoch = -1;
    int revision = -1;
    private final Set<Integer> seen = new HashSet<>();

    List<PcCommunityState.Message> accept(PcCommunityState state, boolean enabled) {
        List<PcCommunityState.Message> result = new ArrayList<>();
        boolean replay = epoch != state.epoch;
        if (replay) seen.clear();
        epoch = state.epoch;
        revision = state.revision;
        for (PcCommunityState.Message message : state.messages) {
            // seen.add runs first, so every message is recorded even when the other conditions
            // skip it.
            if (!seen.add(message.revision) || replay || !state.game || !enabled
                    || (message.type != 0 && message.type != 5)
                    || message.peer.isEmpty() || message.peer.equals(state.self)) continue;
            result.add(message);
        }
        // Past 256 entries the set is rebuilt from the current messages only, so they are still
        // not reported again.
        if (seen.size() > 256) {
            seen.clear();
            for (PcCommunityState.Message message : state.messages) seen.add(message.revision);
        }
        return result;
    }

    void reset() {
        revision = -1;
        epoch = -1;
        seen.clear();
    }
}

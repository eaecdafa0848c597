/*
 * Keeps the last 32 non-empty sent messages. previous() walks backward from the newest, wraps
 * around after the oldest, and any add() restarts the walk.
 */
package com.fenlemex.client.mobile;

import java.util.ArrayList;

/** Recall of recently sent chat input. */
final class PcChatRecall {
    private static final int LIMIT = 32;
    private final ArrayList<String> messages = new ArrayList<>();
    private int cursor = -1;

    void add(String message) {
        if (message == null || message.isEmpty()) {
            return;
        }
        if (messages.size() == LIMIT) {
            messages.remove(0);
        }
        messages.add(message);
        cursor = -1;
    }

    String previous() {
        if (messages.isEmpty()) {
            return null;
        }
        // With three messages, successive calls return indexes 2, 1, 0, then 2 again.
        cursor = cursor < 0 ? messages.size() - 1 : (cursor + messages.size() - 1) % messages.size();
        return messages.get(cursor);
    }

    void clear() {
        messages.clear();
        cursor = -1;
    }
}

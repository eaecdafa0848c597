/*
 * Keeps at most one overhead text per actor vid, each with an absolute expiry time. accept()
 * prunes expired entries and replaces the actor's text, get() hides expired text, and a change of
 * epoch wipes everything.
 */
package com.fenlemex.client.mobile;

import java.util.HashMap;
import java.util.Map;

/** Overhead chat text attached to actors by vid. */
final class PcChatTails {
    /** How long an overhead chat text stays visible, in milliseconds. */
    static final long LIFETIME = 5000L;

    private final Map<Long, Tail> tails = new HashMap<>();
    private int epoch = -1;

    void setEpoch(int epoch) {
        if (this.epoch != epoch) {
            clear();
            this.epoch = epoch;
        }
    }

    void clear() {
        tails.clear();
    }

    void remove(long vid) {
        tails.remove(vid);
    }

    void accept(PcChatFeed.Line line, String text, long nowMillis) {
        if (!line.overheadVisible()) {
            return;
        }
        tails.values().removeIf(tail -> tail.expires < nowMillis);
        // The old text is removed before the age check, so even a line that is too old still
        // clears the actor's previous text.
        tails.remove(line.vid);
        if (line.ageMillis > LIFETIME) {
            return;
        }
        if (line.type == 0 || line.type == 3 || line.type == 4) {
            // Drop the "name: " prefix.
            int colon = text.indexOf(':');
            if (colon >= 0) {
                // colon + 2 skips the colon and the following space; min() keeps the index in
                // range when the colon is the last character. Example: "Ann: hi" becomes "hi".
                text = text.substring(Math.min(text.length(), colon + 2));
            }
        }
        // Strips |H…|h link markers, |cAARRGGBB colour codes and |r, then turns an escaped "||"
        // back into "|".
        text = text.replaceAll("\\|H[^|]*\\|h", "").replace("|h", "")
                .replaceAll("\\|c[0-9a-fA-F]{8}", "").replace("|r", "").replace("||", "|");
        if (text.isEmpty()) {
            return;
        }
        // Expiry is moved earlier by the line's age. Example: a line aged 2000 ms stays visible
        // for only 3000 ms.
        tails.put(line.vid, new Tail(text, nowMillis + LIFETIME - line.ageMillis));
    }

    Tail get(long vid, long nowMillis) {
        Tail tail = tails.get(vid);
        if (tail != null && tail.expires < nowMillis) {
            tails.remove(vid);
            return null;
        }
        return tail;
    }

    static final class Tail {
        final String text;
        final long expires;

        Tail(String text, long expires) {
            this.text = text;
            this.expires = expires;
        }
    }
}

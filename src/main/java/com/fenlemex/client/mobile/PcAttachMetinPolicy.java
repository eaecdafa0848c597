/*
 * Loads metin attach rules from tab-separated rows: an id, a role (1 source, 2 target, 3 both) and
 * a bit mask. They are held in two maps, one for stone sources and one for items that accept
 * stones. Any bad row empties both maps and leaves the policy not ready, so every query then
 * returns false or null.
 */
package com.fenlemex.client.mobile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Metin attach rules read from tab-separated rows: vnum, role bits (1 source, 2 target), mask. */
final class PcAttachMetinPolicy {
    private final Map<Integer, Integer> sources = new HashMap<>();
    private final Map<Integer, Integer> targets = new HashMap<>();
    private boolean ready;

    PcAttachMetinPolicy(InputStream in) {
        if (in == null) return;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.US_ASCII))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The -1 limit keeps trailing empty columns, so "5\t1\t" still has three columns
                // and fails in parseInt instead of the column count.
                String[] columns = line.split("\t", -1);
                if (columns.length != 3) throw new IOException("Invalid attach policy row");
                int vnum = Integer.parseInt(columns[0]);
                int role = Integer.parseInt(columns[1]);
                int mask = Integer.parseInt(columns[2]);
                // A target must carry a nonzero mask, or the preview's shared-bit test could never
                // pass. An id may appear only once, even when it is both source and target.
                if (vnum <= 0 || role < 1 || role > 3 || mask < 0
                        || (role & 2) != 0 && mask == 0 || sources.containsKey(vnum)
                        || targets.containsKey(vnum)) {
                    throw new IOException("Invalid or duplicate attach row");
                }
                if ((role & 1) != 0) sources.put(vnum, mask);
                if ((role & 2) != 0) targets.put(vnum, mask);
            }
            // Both a source and a target must exist for the policy to be ready.
            ready = !sources.isEmpty() && !targets.isEmpty();
        } catch (IOException | NumberFormatException malformed) {
            sources.clear();
            targets.clear();
        }
    }

    boolean ready() { return ready; }

    boolean isMetin(int vnum) {
        return ready && sources.containsKey(vnum);
    }

    int[] previewSockets(int[] inventory, int sourceCell, int sourceVnum, int targetWindow,
                         int targetCell, int targetVnum) {
        if (!ready) return null;
        // Unknown ids fall back to mask 0, which the preview treats as "no attach" and answers
        // with null.
        return PcAttachMetinPreview.sockets(sources.getOrDefault(sourceVnum, 0),
                targets.getOrDefault(targetVnum, 0), targetWindow, inventory,
                sourceCell, sourceVnum, targetCell, targetVnum);
    }
}

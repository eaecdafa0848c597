/*
 * Parses tab-separated battle pass lines into three season slots, each with missions, rewards and
 * ranks, and answers whether a slot can be claimed. The first line must be an H header with five
 * fields; other lines are keyed by their first field and, apart from P and T, by a slot number 1
 * to 3. Rows with the wrong field count or slot are skipped rather than failing the parse.
 */
package com.fenlemex.client.mobile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class PcBattlePassModel {
    static final class Reward {
        final int vnum, count;
        Reward(String v, String c) { vnum = (int) n(v); count = (int) n(c); }
    }

    static final class Mission {
        final int index, type, condition;
        final long total, progress;
        final List<Reward> rewards = new ArrayList<>();
        Mission(String[] p) {
            index = (int) n(p[2]); type = (int) n(p[3]); condition = (int) n(p[4]);
            // Progress is clamped into 0 to total; fields 7 to 12 hold up to three vnum/count
            // pairs, kept only when both parts are positive.
            total = n(p[5]); progress = Math.max(0, Math.min(total, n(p[6])));
            for (int i = 7; i < 13; i += 2) if (n(p[i]) > 0 && n(p[i + 1]) > 0) rewards.add(new Reward(p[i], p[i + 1]));
        }
        /**
         * A mission with total 0 is never complete.
         */
        boolean complete() { return total > 0 && progress >= total; }
    }

    static final class Rank {
        final long id, start, end; final String name;
        Rank(String[] p) { id = n(p[2]); start = n(p[3]); end = n(p[4]); name = p[5]; }
    }

    static final class Season {
        long id, start, end;
        String name = "";
        final List<Mission> missions = new ArrayList<>();
        final List<Reward> rewards = new ArrayList<>();
        boolean active(long now) { return id > 0 && start <= now && end > now; }
    }

    long premium, serverTime;
    int epoch = -1, revision = -1, open;
    boolean ready;
    final Season[] seasons = {new Season(), new Season(), new Season()};
    @SuppressWarnings("unchecked") final List<Rank>[] ranks = new List[]{new ArrayList<>(), new ArrayList<>(), new ArrayList<>()};

    static PcBattlePassModel parse(String[] lines) {
        if (lines == null || lines.length == 0) return null;
        String[] d = lines[0].split("\t", -1);
        if (d.length != 5 || !d[0].equals("H")) return null;
        PcBattlePassModel model = new PcBattlePassModel();
        model.epoch = (int) n(d[1]);
        model.ready = n(d[2]) != 0;
        model.revision = (int) n(d[3]);
        model.open = (int) n(d[4]);
        for (String line : lines) {
            String[] p = line.split("\t", -1);
            if (p.length < 2) continue;
            if (p[0].equals("P")) { model.premium = n(p[1]); continue; }
            if (p[0].equals("T")) { model.serverTime = n(p[1]); continue; }
            int slot = (int) n(p[1]);
            if (slot < 1 || slot > 3) continue;
            Season season = model.seasons[slot - 1];
            if (p[0].equals("S") && p.length == 6) {
                // Server time is used only if a T line came earlier in the list; before that, the
                // device clock in seconds decides which seasons are active.
                long now = model.serverTime > 0 ? model.serverTime : System.currentTimeMillis() / 1000;
                long candidateStart = n(p[3]), candidateEnd = n(p[4]);
                boolean candidateActive = n(p[2]) > 0 && candidateStart <= now && candidateEnd > now;
                // Prefer an active season, otherwise the nearest upcoming or the longest-running past one.
                if (season.id == 0 || candidateActive || !season.active(now) && (candidateStart > now
                        ? season.start <= now || candidateStart < season.start
                        : season.start <= now && candidateEnd > season.end)) {
                    // Example with now 100: a stored past season 50 to 80 is replaced by an
                    // upcoming 120 to 200, which a later upcoming 110 to 150 replaces because it
                    // starts sooner; once an active season is stored, only another active
                    // candidate replaces it.
                    season.id = n(p[2]); season.start = candidateStart; season.end = candidateEnd; season.name = p[5];
                }
            }
            else if (p[0].equals("M") && p.length == 13) season.missions.add(new Mission(p));
            else if (p[0].equals("R") && p.length == 4 && n(p[2]) > 0 && n(p[3]) > 0) season.rewards.add(new Reward(p[2], p[3]));
            else if (p[0].equals("K") && p.length == 6) model.ranks[slot - 1].add(new Rank(p));
        }
        for (int i = 0; i < 3; i++) {
            long active = model.seasons[i].id;
            // Only ranks whose id matches the season finally kept for the slot survive, ordered by
            // shortest span first.
            model.ranks[i].removeIf(rank -> rank.id != active);
            model.ranks[i].sort(Comparator.comparingLong(rank -> rank.end - rank.start));
        }
        return model;
    }

    /**
     * Premium counts only for slot 2, while that season is active and its id equals the P value.
     */
    boolean premiumActive(long now) { return seasons[1].active(now) && premium == seasons[1].id; }
    int completed(int slot) {
        int result = 0;
        for (Mission mission : seasons[slot - 1].missions) if (mission.complete()) result++;
        return result;
    }
    /**
     * slot is a slot number 1 to 3; every mission of an active season must be complete, and
     * slot 2 also needs active premium, so a season with no missions is never claimable.
     */
    boolean claimable(int slot, long now) {
        Season season = seasons[slot - 1];
        return season.active(now) && !season.missions.isEmpty() && (slot != 2 || premiumActive(now)) && completed(slot) == season.missions.size();
    }
    /**
     * Text that is not a valid long reads as 0.
     */
    static long n(String value) { try { return Long.parseLong(value); } catch (NumberFormatException error) { return 0; } }
}

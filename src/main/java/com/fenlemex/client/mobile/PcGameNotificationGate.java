/*
 * Turns successive snapshots of game state into one-shot notification events by diffing each
 * snapshot against the one before. accept reads fixed fields 0–9 (epoch, owner, race, death flag,
 * guild, party, sales-ready flag) plus variable records from index 10 on. An event is emitted only
 * when a value newly appears or grows. The first snapshot after an epoch or owner change only
 * primes the stored state. runtime false also records state without emitting anything. reset
 * returns the gate to the unprimed state.
 */
package com.fenlemex.client.mobile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class PcGameNotificationGate {
    int epoch = -1;
    int owner;
    private boolean dead;
    private boolean salesReady;
    private boolean friendsReady;
    private String party = "";
    private String guild = "";
    private String voice = "";
    /**
     * The value -1 means "not seen yet", so the first progress record only primes level, champion
     * and partyRemoved.
     */
    private int level = -1;
    private int champion = -1;
    private int partyRemoved = -1;
    private final Set<String> friends = new HashSet<>();
    private final Set<String> sales = new LinkedHashSet<>();

    List<Event> accept(String[] fields, PcCommunityState community, String nativeVoice, boolean runtime) {
        List<Event> events = new ArrayList<>();
        // A short or null snapshot yields no events and leaves all state untouched.
        if (fields == null || fields.length < 10) return events;
        // A non-numeric value in fields 0–2 throws NumberFormatException to the caller before any
        // state changes.
        int nextEpoch = Integer.parseInt(fields[0]);
        int nextOwner = Integer.parseInt(fields[1]);
        int race = Integer.parseInt(fields[2]);
        // A change of either epoch or owner wipes stored state, so nothing in this snapshot is
        // compared against the old session.
        boolean rollover = nextEpoch != epoch || owner != nextOwner;
        if (rollover) reset();
        epoch = nextEpoch;
        owner = nextOwner;
        boolean nextDead = fields[3].equals("1");
        if (!rollover && runtime && nextDead && !dead) events.add(new Event("death", "", "", race));
        dead = nextDead;
        // Field 5 equal to "0" means no guild; otherwise the key joins fields 4 and 5, e.g. "12"
        // and "7" give "12:7". The event carries field 6 as its detail.
        String nextGuild = fields[5].equals("0") ? "" : fields[4] + ":" + fields[5];
        if (!rollover && runtime && !nextGuild.isEmpty() && !nextGuild.equals(guild)) {
            events.add(new Event("guild", "", fields[6], -1));
        }
        guild = nextGuild;
        // An empty field 8 means no party; the event's peer is field 8.
        String nextParty = fields[8].isEmpty() ? "" : fields[7] + ":" + fields[8];
        if (!rollover && runtime && !nextParty.isEmpty() && !nextParty.equals(party)) {
            events.add(new Event("party", fields[8], "", -1));
        }
        party = nextParty;
        for (int index = 10; index < fields.length; ++index) {
            // Progress records have the form "progress", level, champion, party-removed count,
            // separated by tabs. A level event needs a stored positive level, and a champion event
            // also needs a stored champion of 0 or more.
            if (!fields[index].startsWith("progress\t")) continue;
            String[] parts = fields[index].split("\t", -1);
            if (parts.length != 4) continue;
            int nextLevel = Integer.parseInt(parts[1]);
            int nextChampion = Integer.parseInt(parts[2]);
            int nextPartyRemoved = Integer.parseInt(parts[3]);
            if (!rollover && runtime) {
                if (level > 0 && nextLevel > level) {
                    events.add(new Event("level", "", Integer.toString(nextLevel), race));
                }
                if (champion >= 0 && level > 0 && nextChampion > champion) {
                    events.add(new Event("champion", "", Integer.toString(nextChampion), race));
                }
                if (partyRemoved >= 0 && nextPartyRemoved > partyRemoved) {
                    events.add(new Event("party_removed", "", "", race));
                }
            }
            // A level of 0 or below leaves level and champion as they were. For example, with 50
            // stored, snapshots 0 and then 51 still raise a level event for 51.
            if (nextLevel > 0) {
                level = nextLevel;
                champion = nextChampion;
            }
            partyRemoved = nextPartyRemoved;
        }
        String nextVoice = nativeVoice == null ? "" : nativeVoice;
        if (!rollover && runtime && !nextVoice.isEmpty() && !nextVoice.equals(voice)) {
            events.add(new Event("voice", nextVoice, "", -1));
        }
        voice = nextVoice;
        Set<String> currentFriends = new HashSet<>();
        // Friends are compared only against a community snapshot from the same epoch, and only
        // group 5 members count. The first such snapshot sets friendsReady without emitting
        // events.
        boolean communityReady = community != null && community.epoch == epoch;
        if (communityReady) {
            for (PcCommunityState.Member member : community.members) {
                if (member.group != 5) continue;
                currentFriends.add(member.name);
                if (!rollover && friendsReady && runtime && !friends.contains(member.name)) {
                    events.add(new Event("friend", member.name, "", -1));
                }
            }
        }
        // When the community snapshot is missing or stale, the stored friend set is kept as it is.
        if (communityReady) {
            friends.clear();
            friends.addAll(currentFriends);
            friendsReady = true;
        }
        // Sale records have six tab-separated parts and are keyed by parts 0 and 5. An event fires
        // only for a key new to the set, and only if the previous snapshot also had sales ready.
        // Part 1 other than "0" or "6" makes it a "shop" event; otherwise it is a "sale" event.
        boolean nextSalesReady = fields[9].equals("1");
        if (nextSalesReady) {
            for (int index = 10; index < fields.length; ++index) {
                String[] parts = fields[index].split("\t", -1);
                if (parts.length != 6) continue;
                String key = parts[0] + ":" + parts[5];
                boolean appeared = sales.add(key);
                if (!rollover && salesReady && appeared && runtime) {
                    boolean shopNotice = !parts[1].equals("0") && !parts[1].equals("6");
                    events.add(new Event(shopNotice ? "shop" : "sale", "", fields[index], race));
                }
            }
        }
        salesReady = nextSalesReady;
        // Past 512 keys the set is rebuilt from this snapshot's records only. A dropped key that
        // shows up again later is treated as new.
        if (sales.size() > 512) {
            sales.clear();
            for (int index = 10; index < fields.length; ++index) {
                String[] parts = fields[index].split("\t", -1);
                if (parts.length == 6) sales.add(parts[0] + ":" + parts[5]);
            }
        }
        return events;
    }

    void reset() {
        dead = false;
        guild = party = voice = "";
        level = champion = partyRemoved = -1;
        owner = 0;
        epoch = -1;
        friendsReady = salesReady = false;
        friends.clear();
        sales.clear();
    }

    /**
     * kind selects the notification text. peer is a name used for portrait lookup. detail is a
     * payload whose meaning depends on the kind. race is a face index, or -1 for none.
     */
    static final class Event {
        final String kind;
        final String peer;
        final String detail;
        final int race;

        Event(String kind, String peer, String detail, int race) {
            this.kind = kind;
            this.peer = peer;
            this.detail = detail;
            this.race = race;
        }
    }
}

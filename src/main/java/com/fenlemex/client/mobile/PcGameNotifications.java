/*
 * Posts Android notifications on the "game_events" channel. update is called with the runtime and
 * background state: it pulls the native snapshot, passes it through PcGameNotificationGate and
 * posts each resulting event. It also reposts events whose peer portrait was not yet known. Every
 * notification uses tag "game:" plus the event kind and id 123, so a newer event of a kind
 * replaces the older one; posted records those tags for bulk cancelling. Leaving runtime,
 * returning to the foreground or a new epoch cancels everything. release also recycles the cached
 * face bitmaps.
 */
package com.fenlemex.client.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class PcGameNotifications {
    static final String EVENT = "fenlemex_game_event";
    private static final String CHANNEL = "game_events";
    private final Context context;
    private final NotificationManager manager;
    private final PcGameNotificationGate gate = new PcGameNotificationGate();
    private final Set<String> posted = new LinkedHashSet<>();
    /**
     * Remembers the previous background flag so that a background-to-foreground transition can be
     * detected.
     */
    private boolean wasBackground;
    /**
     * The last native epoch seen. It is also written into each notification intent and URI, and
     * duel overwrites it.
     */
    private int epoch = -1;
    /**
     * Names already requested from MainActivity, capped at 128. It is cleared on a new epoch or
     * when leaving runtime.
     */
    private final Set<String> requested = new HashSet<>();
    /**
     * Keyed by race 0–8. A null load result is stored as well, so the containsKey check does not
     * load that race again until release clears the map.
     */
    private final Map<Integer, Bitmap> faces = new HashMap<>();
    /**
     * Keyed by event kind, so only the latest unresolved event of each kind waits for a portrait.
     */
    private final Map<String, PcGameNotificationGate.Event> pendingFaces = new HashMap<>();

    PcGameNotifications(Context context) {
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(
                CHANNEL, "Fenlemex Global", NotificationManager.IMPORTANCE_HIGH
        );
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channel.enableLights(true);
        manager.createNotificationChannel(channel);
    }

    Bitmap face(int race) {
        // Only races 0 through 8 have a face asset path.
        if (race < 0 || race > 8) return null;
        if (!faces.containsKey(race)) {
            faces.put(race, PcUiTextures.load(context.getAssets(),
                    "pc/ui/device_activity/dashboard/face_" + race + ".png"));
        }
        return faces.get(race);
    }

    int race(String name) {
        // The name is encoded to at most 24 bytes; an encoding failure is treated as an unknown
        // race, -1.
        byte[] utf = PcCommunityState.encode(name, 24);
        return utf == null ? -1 : PcWhisperNotifications.nativePortrait(utf);
    }

    Bitmap portrait(String name) {
        int race = race(name);
        // A portrait is requested at most once per name, only when the context is MainActivity
        // itself, and for no more than 128 names.
        if (race < 0 && context instanceof MainActivity
                && requested.size() < 128 && requested.add(name)) {
            ((MainActivity) context).requestNotificationPortrait(name);
        }
        return face(race);
    }

    void update(boolean runtime, boolean background, PcCommunityState community, PcVoiceChat.State voice) {
        if (!runtime) {
            clear();
            gate.reset();
            requested.clear();
            epoch = -1;
            return;
        }
        // Coming back to the foreground cancels everything posted while in the background.
        if (wasBackground && !background) clear();
        wasBackground = background;
        String[] fields = PcWhisperNotifications.nativeEvents();
        if (fields == null || fields.length < 10) return;
        int nextEpoch = Integer.parseInt(fields[0]);
        if (nextEpoch != epoch) {
            clear();
            requested.clear();
            epoch = nextEpoch;
        }
        // background is passed as the gate's runtime flag, so events are emitted only while in the
        // background. Foreground snapshots just keep the gate's state current.
        List<PcGameNotificationGate.Event> events = gate.accept(
                fields, community, voice == null ? "" : voice.invite, background
        );
        for (PcGameNotificationGate.Event event : events) {
            // An event is posted at once even without a portrait. If the peer's race is still
            // unknown, the event is also parked so it can be reposted, under the same tag, once
            // the race resolves.
            if (!event.peer.isEmpty() && portrait(event.peer) == null) pendingFaces.put(event.kind, event);
            post(event);
        }
        // Parked events are retried only while in the background; in the foreground they wait
        // until clear() drops them.
        if (background) {
            Iterator<Map.Entry<String, PcGameNotificationGate.Event>> pending =
                    pendingFaces.entrySet().iterator();
            while (pending.hasNext()) {
                PcGameNotificationGate.Event event = pending.next().getValue();
                if (race(event.peer) >= 0) {
                    post(event);
                    pending.remove();
                }
            }
        }
        // Without an active voice invite, any voice notification and its parked event are removed.
        if (voice == null || voice.invite.isEmpty()) {
            manager.cancel("game:voice", 123);
            posted.remove("game:voice");
            pendingFaces.remove("voice");
        }
    }

    private String text(String key) {
        return PcGameLocale.current().text(key);
    }

    /**
     * Each value fills the first remaining "{}", or failing that the first "%s"; values left
     * without a slot are dropped. For "{} sold for %s" with "Sword" and "5 Won", the result is
     * "Sword sold for 5 Won".
     */
    private String format(String key, String... values) {
        String message = text(key);
        for (String value : values) {
            int slot = message.indexOf("{}");
            if (slot >= 0) {
                message = new StringBuilder().append(message, 0, slot)
                        .append(value).append(message.substring(slot + 2)).toString();
                continue;
            }
            slot = message.indexOf("%s");
            if (slot >= 0) {
                message = new StringBuilder().append(message, 0, slot)
                        .append(value).append(message.substring(slot + 2)).toString();
            }
        }
        return message;
    }

    /**
     * Non-positive durations post nothing. The value, capped at 30000, becomes the timeout in
     * milliseconds. Setting epoch here means the next update with a different native epoch clears
     * the notification.
     */
    void duel(int localEpoch, String opponent, int opponentRace, String title, long timeoutMillis) {
        if (timeoutMillis <= 0L) return;
        epoch = localEpoch;
        post(new PcGameNotificationGate.Event("duel", opponent, title, opponentRace),
                Math.min(30_000L, timeoutMillis));
    }

    private void post(PcGameNotificationGate.Event event) {
        // Voice invites expire after 35 seconds; all other kinds expire after 10 minutes.
        post(event, event.kind.equals("voice") ? 35_000L : 600_000L);
    }

    private void post(PcGameNotificationGate.Event event, long timeoutMillis) {
        // Text 4 is the only content shown in the public lock-screen version.
        String domain = PcNotificationText.get(4);
        String body;
        String title;
        switch (event.kind) {
            case "death":
                title = PcNotificationText.get(0);
                body = PcNotificationText.get(1);
                break;
            case "voice":
                title = text("VOICE_CHAT_PRIVATE_CALL_TITLE");
                body = format("VOICE_CHAT_PRIVATE_INVITE_DIALOG", event.peer);
                break;
            case "friend":
                title = text("COMMUNITY_MAIN_TITLE");
                body = format("COMMUNITY_REQUEST_FRIEND", event.peer);
                break;
            case "duel":
                title = event.detail;
                body = event.peer;
                break;
            case "sale":
            case "shop": {
                title = PcNotificationText.get(2);
                body = PcNotificationText.get(3);
                // detail holds the raw sale record. Part 1 is the record kind, part 2 is the item
                // vnum, part 3 is the price and part 4 feeds the auction text. In the price, "|"
                // separates the amounts, so "1000|5" becomes "1000 Yang / 5 Won". Record kinds
                // other than 0, 6, 2 and 3 keep the generic text.
                String[] values = event.detail.split("\t", -1);
                if (values.length == 6) {
                    int kind = Integer.parseInt(values[1]);
                    int item = Integer.parseInt(values[2]);
                    String name = PcGameLocale.current().itemName(item, Integer.toString(item));
                    String price = values[3].replace("|", " Yang / ") + " Won";
                    if (kind == 0) {
                        body = format("IKASHOP_PRO_NOTIFICATION_SELLER_SOLD_ITEM", name, price);
                    } else if (kind == 6) {
                        body = format("IKASHOP_PRO_NOTIFICATION_SELLER_AUCTION_SOLD", name, values[4], price);
                    } else if (kind == 2) {
                        body = text("IKASHOP_PRO_NOTIFICATION_SELLER_SHOP_EXPIRED");
                    } else if (kind == 3) {
                        body = format("IKASHOP_PRO_NOTIFICATION_SELLER_ITEM_EXPIRED", name);
                    }
                }
                break;
            }
            case "guild":
                title = text("GUILD_NAME");
                body = format("GUILD_DO_YOU_JOIN", event.detail);
                // If the localized text has no slot for the guild name, the name is prefixed so
                // that it still appears.
                if (!body.contains(event.detail)) body = event.detail + " " + body;
                break;
            case "party":
                title = text("VOICE_CHAT_MODE_PARTY");
                body = format("MOBILE_NOTIFY_PARTY_INVITE", event.peer);
                break;
            case "party_removed":
                title = text("VOICE_CHAT_MODE_PARTY");
                body = text("MOBILE_NOTIFY_PARTY_REMOVED");
                break;
            case "level":
                title = text("MOBILE_NOTIFY_LEVEL_TITLE");
                body = format("MOBILE_NOTIFY_LEVEL", event.detail);
                break;
            case "champion":
                title = text("MOBILE_NOTIFY_LEVEL_TITLE");
                body = format("MOBILE_NOTIFY_CHAMPION_LEVEL", event.detail);
                break;
            // Unknown kinds post nothing.
            default:
                return;
        }
        body = plain(body);
        title = plain(title);
        // The data URI varies with epoch and kind, so each kind gets its own PendingIntent despite
        // request code 0. FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        Intent open = new Intent(context, MainActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EVENT, event.kind)
                .putExtra("fenlemex_whisper_epoch", epoch)
                .setData(new Uri.Builder().scheme("fenlemex").authority("event")
                        .appendPath(Integer.toString(epoch)).appendPath(event.kind).build());
        PendingIntent intent = PendingIntent.getActivity(
                context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Notification.Builder builder = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.korhan_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(intent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setTimeoutAfter(timeoutMillis)
                .setCategory(event.kind.equals("voice")
                        ? Notification.CATEGORY_CALL : Notification.CATEGORY_EVENT)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(new Notification.Builder(context, CHANNEL)
                        .setSmallIcon(R.drawable.korhan_notification)
                        .setContentTitle("Fenlemex Global")
                        .setContentText(domain)
                        .build());
        // The event's own race wins. Otherwise the peer's portrait is used, which may also trigger
        // a portrait request.
        Bitmap large = event.race >= 0 ? face(event.race) : event.peer.isEmpty() ? null : portrait(event.peer);
        if (large != null) builder.setLargeIcon(large);
        String key = "game:" + event.kind;
        // Without notification permission notify throws SecurityException; the warning is logged
        // and the tag is not recorded.
        try {
            manager.notify(key, 123, builder.build());
            posted.add(key);
        } catch (SecurityException ignored) {
            Log.w("Korhan2Mobile", "Game notification permission not granted");
        }
    }

    /**
     * Strips game markup: link openers from "|H" to "|h", colour codes "|c" with eight hex digits,
     * and any leftover "|r" or "|h". For example, "|cffff0000Sword|r" becomes "Sword".
     */
    static String plain(String value) {
        return value.replaceAll("\\|H[^|]*\\|h", "")
                .replaceAll("\\|c[0-9a-fA-F]{8}", "")
                .replace("|r", "")
                .replace("|h", "");
    }

    /**
     * Cancels only tags this instance recorded, and drops any parked events.
     */
    void clear() {
        for (String key : posted) manager.cancel(key, 123);
        posted.clear();
        pendingFaces.clear();
    }

    /**
     * Recycles every cached face bitmap and empties the cache; a later face() call loads from
     * assets again.
     */
    void release() {
        clear();
        for (Bitmap bitmap : faces.values()) {
            if (bitmap != null) bitmap.recycle();
        }
        faces.clear();
    }
}

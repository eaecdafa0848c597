/*
 * Draws the duel overlay: a scrolling strip of invitation notices with per-second countdowns, a
 * watch shortcut, and a draggable panel with five screens (choose route, arena rules, incoming
 * invitation, live match list, observer leave bar). The host calls update repeatedly. Each call
 * reads a string snapshot, turns arena and local offers into Invitation entries in the inbox,
 * drops entries no longer reported, and rebuilds the panel when its inputs change. Button handlers
 * change fields such as screen, mode, mask, rounds and target, then call build, which recreates
 * every panel child from those fields. Commands go out through the host, tagged with the snapshot
 * epoch, and a new epoch or owner resets all session state.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * All layout numbers are design units for a fixed-size panel, which position() and
 * positionNotices() scale to the real view size.
 */
final class PcDuelView extends FrameLayout {
    /**
     * Connects the view to the game. send reports whether the command was taken, and callers close
     * the panel only when it returns true. snapshot supplies the state fields that update parses.
     * changed is called when the panel opens or closes.
     */
    interface Host {
        boolean send(int epoch, String command);

        String[] snapshot();

        void changed();
    }

    /**
     * Index i stands for bit 1 << i of mask, so all six rules set give 63. The names are also
     * locale keys and, lowercased, icon asset names.
     */
    private static final String[] RULES = {
        "SOUL", "PET", "HP", "LIFE", "DEW", "SUPPORT"
    };
    /**
     * ARGB colours for titles, normal text and hint text.
     */
    private static final int GOLD = 0xffdcc9a5;
    private static final int TEXT = 0xffd7cbb5;
    private static final int MUTED = 0xffb4aa97;

    private final Typeface font;
    private final Host host;
    private final FrameLayout panel;
    private final Map<String, Bitmap> skins = new HashMap<>();
    /**
     * Maps a language code to an object of text keys. Filled once by the constructor.
     */
    private JSONObject locales;
    /**
     * PcGameLocale.revision() at the last build. update rebuilds an open panel when the revision
     * moves.
     */
    private int localeRevision = -1;
    /**
     * 0 closed, 1 route choice, 2 arena rules, 3 incoming invitation, 4 live list, 5 observer bar,
     * as chosen in build.
     */
    private int screen;
    private int page;
    /**
     * Stays -1 until a snapshot arrives, then echoes snapshot field 0 with every command.
     */
    private int epoch = -1;
    /**
     * Snapshot field 1. Zero hides the view and makes send refuse everything.
     */
    private long owner;
    private long observer;
    private long localHandled;
    private long handledInvite;
    private int channel;
    /**
     * Arena invitation id being answered. It is zero for local invitations, so answer skips the
     * arena command for them.
     */
    private long invite;
    /**
     * Opponent for outgoing requests, or the sender when a local invitation is shown.
     */
    private long target;
    /**
     * elapsedRealtime deadline of the invitation shown on screen 3, which drives the countdown
     * label.
     */
    private long expires;
    /**
     * Bit flags read by the code: bit 1 selects CUSTOM rules, bit 2 is shown as GROUP and gives 60
     * s arena deadlines, bit 4 labels an arena invitation LOCAL.
     */
    private int mode;
    /**
     * A set bit marks the matching RULES entry as blocked. It is sent only when mode is non-zero.
     */
    private int mask = 63;
    /**
     * Only 1, 3 or 5 from the rules screen. The format text gets rounds and rounds / 2 + 1, so 5
     * rounds means 3 wins.
     */
    private int rounds = 1;
    private int targetRace;
    private String targetName = "";
    private boolean selfDead;
    private TextView countdown;

    /**
     * -1 makes the first snapshot's revision differ, so the list is always loaded once.
     */
    private long listRevision = -1;
    private long messageRevision;
    /**
     * Raw 8-field PrivateArenaListItem rows from the snapshot, capped at 256.
     */
    private final List<String[]> matches = new ArrayList<>();
    interface InvitationListener {
        /**
         * kind is already localized text such as the INVITE and ARENA strings joined by " / ".
         * remaining is milliseconds left at the moment of arrival.
         */
        void received(int epoch, String name, int race, String kind, long remaining);
    }

    void setMessageListener(Consumer<String> messageListener) {
        this.messageListener = messageListener;
    }
    private Consumer<String> messageListener;

    void setInvitationListener(InvitationListener invitationListener) {
        this.invitationListener = invitationListener;
    }
    private InvitationListener invitationListener;

    /**
     * key is "a" plus the id for arena offers and "l" plus the sender id for local ones, so the
     * two id spaces never collide in inbox or seen.
     */
    private static final class Invitation {
        String key;
        long id;
        String name;
        int race;
        int mode;
        int mask;
        int rounds;
        long deadline;
        boolean local;
        boolean revenge;
    }
    /**
     * Horizontal strip holding one 58 x 70 row per inbox entry. Each row is tagged "invite_" plus
     * its key so refreshNotices can find or remove it.
     */
    private final HorizontalScrollView notices;
    private final LinearLayout noticeRows;
    private final ImageView watchShortcut;
    /**
     * The strip widens to at most three rows and scrolls beyond that.
     */
    private static final int VISIBLE_NOTICES = 3;
    private static final int NOTICE_WIDTH = 58;
    /**
     * Insertion order is display order. enqueue caps it at 12 entries.
     */
    private final LinkedHashMap<String, Invitation> inbox = new LinkedHashMap<>();
    /**
     * Keys already announced. This stops an offer the server still reports from reappearing after
     * it was answered, declined or expired.
     */
    private final LinkedHashSet<String> seen = new LinkedHashSet<>();
    /**
     * Evicts the oldest keys first, keeping at most 128.
     */
    private void remember(String key) {
        seen.add(key);
        while (seen.size() > 128) {
            seen.remove(seen.iterator().next());
        }
    }

    /**
     * An existing entry only gets its race refreshed, and its deadline can only shrink, so
     * repeated reports never extend a countdown. A key already in seen but gone from inbox is
     * ignored. A new key is remembered even when the inbox is full, so an offer dropped at 12
     * entries stays hidden until its key leaves seen.
     */
    private void enqueue(Invitation invite) {
        Invitation active = inbox.get(invite.key);
        if (active != null) {
            active.race = invite.race;
            active.deadline = Math.min(active.deadline, invite.deadline);
            return;
        }
        if (!seen.contains(invite.key)) {
            remember(invite.key);
            if (inbox.size() >= 12) {
                return;
            }
            inbox.put(invite.key, invite);
            // Forces refreshNotices to rebuild the rows on its next call instead of waiting for
            // the next second.
            noticeSecond = -1;
            if (invitationListener != null) {
                // The listener fires once per new entry, never for updates to an existing one.
                invitationListener.received(
                    epoch,
                    invite.name,
                    invite.race,
                    text(invite.revenge ? "REVENGE" : "INVITE")
                        + " / " + text(invite.local ? "LOCAL" : "ARENA"),
                    invite.deadline - SystemClock.elapsedRealtime()
                );
            }
        }
    }

    /**
     * fields: [1] id, [2] name, [3] mode, [4] mask, [5] rounds, [6] optional race. A missing or
     * unparsable id gives 0 and the notice is ignored.
     */
    private void arenaNotice(String[] fields, long remainingMilliseconds) {
        if (fields.length < 6) {
            return;
        }
        long id = number(fields[1]);
        if (id == 0) {
            return;
        }
        Invitation invite = new Invitation();
        invite.key = "a" + id;
        invite.id = id;
        invite.name = fields[2];
        invite.mode = (int) number(fields[3]);
        invite.mask = (int) number(fields[4]);
        invite.rounds = (int) number(fields[5]);
        invite.race = fields.length > 6 ? (int) number(fields[6]) : 0;
        // The remaining time is clamped to [0, 30 s], or [0, 60 s] with mode bit 2. For example 90
        // 000 with mode 2 gives 60 000, and -5 gives 0, which expires on the next refresh.
        invite.deadline = SystemClock.elapsedRealtime()
            + Math.min((invite.mode & 2) != 0 ? 60_000 : 30_000, Math.max(0, remainingMilliseconds));
        enqueue(invite);
    }

    /**
     * fields: [0] sender id, [1] race, [2] name, optional [3] generation and [4] kind. Kind 3
     * marks a revenge offer.
     */
    private void localNotice(String[] fields) {
        if (fields.length < 3 || number(fields[0]) == 0) {
            return;
        }
        Invitation invite = new Invitation();
        invite.id = number(fields[0]);
        invite.key = "l" + invite.id;
        invite.race = (int) number(fields[1]);
        invite.name = fields[2];
        invite.local = true;
        invite.rounds = 1;
        long generation = fields.length > 3 ? number(fields[3]) : 0L;
        // put returns the old generation. previous is unboxed here, so the comparison is numeric.
        Long previous = localGenerations.put(invite.key, generation);
        if (previous != null && previous != generation) {
            // A new generation from the same sender is a fresh offer. The old row and its seen
            // mark are dropped so enqueue adds it again with a new deadline, and an open
            // invitation screen for it is closed.
            inbox.remove(invite.key);
            seen.remove(invite.key);
            noticeSecond = -1;
            if (screen == 3 && selectedKey.equals(invite.key)) {
                close(false);
            }
        }
        invite.revenge = fields.length > 4 && number(fields[4]) == 3;
        // Revenge offers get 120 s, others 30 s. enqueue keeps the earlier deadline for an entry
        // already present, so this does not restart a running countdown.
        invite.deadline = SystemClock.elapsedRealtime() + (invite.revenge ? 120_000 : 30_000);
        enqueue(invite);
    }

    /**
     * Unscaled anchor of the shortcut and strip in view pixels, plus their scale, set by
     * anchorNotices.
     */
    private float noticeX = 160;
    private float noticeY = 70;
    private float noticeScale = 1;

    void anchorNotices(float x, float y, float scale) {
        noticeX = x;
        noticeY = y;
        noticeScale = scale;
        positionNotices();
    }

    /**
     * Last generation seen per local key. update prunes senders who stop offering.
     */
    private final Map<String, Long> localGenerations = new HashMap<>();
    /**
     * Inbox key shown on screen 3, or empty when the panel shows no inbox entry.
     */
    private String selectedKey = "";
    /**
     * Whole second of the last row redraw. -1 forces the next redraw.
     */
    private long noticeSecond = -1;
    /**
     * Copies the chosen entry into the fields that build and answer read, then opens screen 3. An
     * entry that is missing or already past its deadline is ignored.
     */
    private void openNotice(String key) {
        Invitation invite = inbox.get(key);
        if (invite == null || invite.deadline <= SystemClock.elapsedRealtime()) {
            return;
        }
        selectedKey = key;
        localInvite = invite.local;
        revengeInvite = invite.revenge;
        // Arena answers use the invitation id. Local answers use the sender id as target for the
        // /pvp command.
        this.invite = invite.local ? 0 : invite.id;
        target = invite.local ? invite.id : 0;
        targetName = invite.name;
        targetRace = invite.race;
        mode = invite.mode;
        mask = invite.mask;
        rounds = invite.rounds;
        expires = invite.deadline;
        open(3);
    }

    /**
     * Runs on every update. Expired entries are answered negatively, then removed from inbox but
     * kept in seen so they are not re-added.
     */
    private void refreshNotices() {
        long now = SystemClock.elapsedRealtime();
        // Expired invitations are declined automatically.
        for (Iterator<Invitation> iterator = inbox.values().iterator(); iterator.hasNext(); ) {
            Invitation invite = iterator.next();
            if (invite.deadline <= now) {
                send(invite.local
                    ? "/pvp " + invite.id + " decline"
                    : "/private_arena answer " + invite.id + " 0");
                iterator.remove();
                noticeSecond = -1;
            }
        }
        // Closes the invitation screen when its entry was removed by expiry or by update.
        if (screen == 3 && !selectedKey.isEmpty() && !inbox.containsKey(selectedKey)) {
            close(false);
        }
        // Row views are rebuilt at most once per second unless noticeSecond was reset.
        long second = now / 1000;
        if (noticeSecond != second) {
            noticeSecond = second;
            // Saved so removing and adding rows does not jump the strip back to its start.
            int scroll = notices.getScrollX();
            for (int index = noticeRows.getChildCount() - 1; index >= 0; index--) {
                // Tags are "invite_" plus the key, and substring(7) strips that prefix.
                String key = String.valueOf(noticeRows.getChildAt(index).getTag()).substring(7);
                if (!inbox.containsKey(key)) {
                    noticeRows.removeViewAt(index);
                }
            }
            for (Invitation invite : inbox.values()) {
                FrameLayout existing = noticeRows.findViewWithTag("invite_" + invite.key);
                if (existing != null) {
                    ((TextView) existing.getChildAt(1)).setText(String.valueOf(
                        Math.max(0, (invite.deadline - now + 999) / 1000)));
                    continue;
                }
                FrameLayout row = new FrameLayout(getContext());
                ImageView image = new ImageView(getContext());
                image.setImageBitmap(skin("invite_vs"));
                image.setScaleType(ImageView.ScaleType.FIT_XY);
                row.addView(image, new LayoutParams(54, 54));
                TextView seconds = new TextView(getContext());
                seconds.setTypeface(font, Typeface.BOLD);
                seconds.setTextColor(0xffffde65);
                PcTextSizes.set(seconds, 0, 10f, 0);
                seconds.setGravity(Gravity.CENTER);
                seconds.setText(String.valueOf(Math.max(0, (invite.deadline - now + 999) / 1000)));
                LayoutParams secondsParams = new LayoutParams(19, 16);
                secondsParams.leftMargin = 35;
                secondsParams.topMargin = 36;
                row.addView(seconds, secondsParams);
                TextView name = new TextView(getContext());
                name.setTypeface(font);
                name.setTextColor(TEXT);
                PcTextSizes.set(name, 0, 10f, 0);
                name.setGravity(Gravity.CENTER);
                name.setSingleLine(true);
                name.setEllipsize(TextUtils.TruncateAt.END);
                name.setText(invite.name);
                LayoutParams nameParams = new LayoutParams(54, 15);
                nameParams.topMargin = 54;
                row.addView(name, nameParams);
                String noticeKind = text(invite.revenge ? "REVENGE" : "BATTLE");
                // Draws the kind text centered and shrinks it to fit. In a 54-wide ribbon the
                // limit is 50, so text measuring 60 at size 9 is redrawn at 9 * 50 / 60 = 7.5.
                View ribbon = new View(getContext()) {
                    final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);

                    @Override
                    protected void onDraw(Canvas canvas) {
                        canvas.drawColor(0xff211e18);
                        ink.setTypeface(Typeface.create(font, Typeface.BOLD));
                        ink.setColor(0xffffde65);
                        PcTextSizes.paint(ink, 9f, 0);
                        float noticeWidth = ink.measureText(noticeKind);
                        int maximum = getWidth() - 4;
                        if (noticeWidth > maximum) {
                            PcTextSizes.paint(ink, 9 * maximum / noticeWidth, 0);
                        }
                        Paint.FontMetrics metrics = ink.getFontMetrics();
                        // ascent is negative, so subtracting ascent and descent and halving puts
                        // the glyphs' visual middle at the ribbon's middle.
                        canvas.drawText(noticeKind, (getWidth() - ink.measureText(noticeKind)) / 2f,
                            (getHeight() - metrics.ascent - metrics.descent) / 2f, ink);
                    }
                };
                ribbon.setContentDescription(noticeKind);
                row.addView(ribbon, new LayoutParams(54, 14));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(NOTICE_WIDTH, 70);
                noticeRows.addView(row, params);
                row.setTag("invite_" + invite.key);
                row.setContentDescription(invite.name + " "
                    + text(invite.revenge ? "REVENGE" : "BATTLE"));
                // Captures the key instead of the entry so the click reads the current inbox state
                // and ignores a removed or expired entry.
                row.setOnClickListener(view -> openNotice(invite.key));
            }
            notices.scrollTo(scroll, 0);
            positionNotices();
        }
        // Toggled on every call, not only on redraw seconds, so emptying the inbox hides the strip
        // at once.
        notices.setVisibility(inbox.isEmpty() ? GONE : VISIBLE);
        setVisibility(owner == 0 ? GONE : VISIBLE);
    }

    /**
     * Strip width in design units is one 58-wide slot per entry, at least one and at most three.
     * It is also limited by the room right of the anchor after the 42-unit shortcut gap. Two
     * entries on a wide view give 116. Zero entries still give 58.
     */
    private void positionNotices() {
        float scale = noticeScale;
        int width = Math.max(1, Math.min(Math.max(1, Math.min(VISIBLE_NOTICES, inbox.size()))
            * NOTICE_WIDTH, (int) ((getWidth() - noticeX) / scale) - 42));
        notices.setLayoutParams(new LayoutParams(width, 70));
        notices.setPivotX(0);
        notices.setPivotY(0);
        notices.setScaleX(scale);
        notices.setScaleY(scale);
        watchShortcut.setLayoutParams(new LayoutParams(34, 34));
        watchShortcut.setPivotX(0);
        watchShortcut.setPivotY(0);
        watchShortcut.setScaleX(scale);
        watchShortcut.setScaleY(scale);
        // The shortcut is clamped inside the view. The strip sits 42 scaled units to its right.
        watchShortcut.setX(Math.max(0, Math.min(noticeX, getWidth() - 34 * scale)));
        watchShortcut.setY(Math.max(0, noticeY + 5 * scale));
        notices.setX(Math.max(0, noticeX + 42 * scale));
        notices.setY(Math.max(0, noticeY));
        // Z-order is notices over the shortcut, and the open panel over both.
        notices.bringToFront();
        if (screen != 0) {
            panel.bringToFront();
        }
    }

    private boolean localInvite;
    private boolean revengeInvite;

    private boolean groupAvailable;
    private boolean groupDuel;

    /**
     * The view starts hidden until update sees an owner, and the panel starts hidden until a
     * screen opens. The locale JSON is read to the end as UTF-8. Any failure throws, so the view
     * cannot exist without its strings.
     */
    PcDuelView(Context context, Typeface font, Host host) {
        super(context);
        setVisibility(GONE);
        this.font = font;
        this.host = host;
        panel = new FrameLayout(context);
        panel.setClickable(true);
        addView(panel, new LayoutParams(456, 368));
        panel.setVisibility(GONE);
        watchShortcut = new ImageView(context);
        watchShortcut.setImageBitmap(skin("watch"));
        watchShortcut.setScaleType(ImageView.ScaleType.FIT_XY);
        watchShortcut.setOnClickListener(view -> list());
        addView(watchShortcut, new LayoutParams(34, 34));
        notices = new HorizontalScrollView(context);
        notices.setFillViewport(false);
        notices.setHorizontalScrollBarEnabled(true);
        noticeRows = new LinearLayout(context);
        noticeRows.setOrientation(LinearLayout.HORIZONTAL);
        notices.addView(noticeRows, new LayoutParams(LayoutParams.WRAP_CONTENT, 70));
        addView(notices, new LayoutParams(174, 70));
        notices.setVisibility(GONE);
        try (InputStream stream = PcAssets.open(context.getAssets(), "pc/ui/duel/strings.json")) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int count; (count = stream.read(chunk)) != -1; ) {
                buffer.write(chunk, 0, count);
            }
            locales = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception exception) {
            throw new IllegalStateException("Duel locale unavailable", exception);
        }
    }

    /**
     * Convenience form whose host calls the native command and snapshot methods and runs changed
     * on panel open and close.
     */
    PcDuelView(Context context, Typeface font, Runnable changed) {
        this(context, font, new Host() {
            @Override
            public void changed() {
                changed.run();
            }

            @Override
            public boolean send(int epoch, String command) {
                return nativeCommand(epoch, command);
            }

            @Override
            public String[] snapshot() {
                return nativeSnapshot();
            }
        });
    }

    /**
     * Looks up key in the current game language, then in "en", and returns the key itself when
     * neither has it.
     */
    String text(String key) {
        JSONObject language = locales.optJSONObject(PcGameLocale.language());
        if (language == null) {
            language = locales.optJSONObject("en");
        }
        return language.optString(key, key);
    }

    /**
     * Returns 0 for null or unparsable text. Callers treat 0 as "absent" for ids, owners and
     * revisions.
     */
    private static long number(String text) {
        try {
            return Long.parseLong(text);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Snapshot fields read: [0] epoch, [1] owner, [2] channel, [4] space-separated arena notice,
     * [5] list revision, [6] observer id, [8] local offer, and from [9] onward tagged lines. Fewer
     * than 9 fields or a zero owner clears everything.
     */
    void update(boolean active) {
        if (!active) {
            reset();
            return;
        }
        String[] snapshot = host.snapshot();
        if (snapshot == null || snapshot.length < 9 || number(snapshot[1]) == 0) {
            reset();
            return;
        }
        int nextEpoch = (int) number(snapshot[0]);
        if (nextEpoch != epoch || owner != number(snapshot[1])) {
            // reset zeroes owner and epoch, so the new values are assigned after it.
            reset();
            epoch = nextEpoch;
        }
        owner = number(snapshot[1]);
        channel = (int) number(snapshot[2]);
        watchShortcut.setContentDescription(text("LIVE"));
        String[] notice = snapshot[4].split(" ");
        long inviteId = notice.length >= 6 ? number(notice[1]) : 0;
        // The notice in field 4 is handled once per id. Later QueueArena lines for the same id can
        // still refresh it through enqueue.
        if (inviteId != 0 && inviteId != handledInvite) {
            handledInvite = inviteId;
            // The remaining time passed in already matches the mode-bit cap, so the deadline is
            // exactly 60 s or 30 s from now.
            arenaNotice(notice, (number(notice[3]) & 2) != 0 ? 60_000 : 30_000);
        }
        // Keys reported in this snapshot. After the scan, inbox entries and local generations
        // whose keys are absent are dropped.
        HashSet<String> localKeys = new HashSet<>();
        HashSet<String> arenaKeys = new HashSet<>();
        if (inviteId != 0) {
            arenaKeys.add("a" + inviteId);
        }
        String[] offer = snapshot[8].split(" ");
        if (offer.length >= 3 && number(offer[0]) != 0) {
            localNotice(offer);
            localKeys.add("l" + offer[0]);
        }
        for (int index = 9; index < snapshot.length; index++) {
            if (snapshot[index].startsWith("QueueArena ")) {
                // Strips the "QueueArena " prefix. fields[7] is the remaining milliseconds, and
                // arenaNotice reads the rest from index 1.
                String[] fields = snapshot[index].substring(11).split(" ");
                if (fields.length == 8) {
                    arenaNotice(fields, number(fields[7]));
                    arenaKeys.add("a" + fields[1]);
                }
            } else if (snapshot[index].startsWith("GroupOptions ")) {
                String[] status = snapshot[index].split(" ");
                // Applies only to the opponent currently chosen. A change rebuilds the choice
                // screen so the NORMAL and GROUP tabs appear or vanish.
                if (status.length == 3 && number(status[1]) == target) {
                    boolean available = number(status[2]) != 0;
                    if (available != groupAvailable) {
                        groupAvailable = available;
                        if (!available) {
                            groupDuel = false;
                        }
                        if (screen == 1) {
                            build();
                        }
                    }
                }
            } else if (snapshot[index].startsWith("SelfDead ")) {
                boolean dead = number(snapshot[index].substring(9)) != 0;
                if (dead != selfDead) {
                    selfDead = dead;
                    if (screen == 3) {
                        build();
                    }
                }
            } else if (snapshot[index].startsWith("DuelNotice ")) {
                // A limit of 4 keeps spaces inside the argument in [3]. [1] is a revision used to
                // report each message once, and [2] is a locale key for the format string.
                String[] message = snapshot[index].split(" ", 4);
                if (message.length == 4 && number(message[1]) != messageRevision) {
                    messageRevision = number(message[1]);
                    if (messageListener != null) {
                        messageListener.accept(String.format(Locale.ROOT, text(message[2]), message[3]));
                    }
                }
            } else if (snapshot[index].startsWith("QueueLocal ")) {
                String[] fields = snapshot[index].substring(11).split(" ");
                localNotice(fields);
                if (fields.length >= 3) {
                    localKeys.add("l" + fields[0]);
                }
            }
        }
        // Forgetting the seen mark as well lets a sender who stops and later offers again be
        // announced again.
        localGenerations.keySet().removeIf(key -> {
            if (localKeys.contains(key)) {
                return false;
            }
            seen.remove(key);
            return true;
        });
        // Also forgets seen for these entries, so an offer reported again later returns as a new
        // notice.
        for (Iterator<Invitation> iterator = inbox.values().iterator(); iterator.hasNext(); ) {
            Invitation invite = iterator.next();
            boolean present = invite.local ? localKeys.contains(invite.key) : arenaKeys.contains(invite.key);
            if (!present) {
                iterator.remove();
                seen.remove(invite.key);
                noticeSecond = -1;
            }
        }
        // Keeps the invitation screen's portrait in step with race updates from later reports.
        if (screen == 3 && !selectedKey.isEmpty()) {
            Invitation invite = inbox.get(selectedKey);
            if (invite != null && targetRace != invite.race) {
                targetRace = invite.race;
                build();
            }
        }
        // A new list revision replaces the match list with every 8-field PrivateArenaListItem
        // line, up to 256, and ends the loading state.
        long revision = number(snapshot[5]);
        if (revision != listRevision) {
            listRevision = revision;
            matches.clear();
            for (int index = 9; index < snapshot.length; index++) {
                String[] fields = snapshot[index].split(" ");
                if (fields.length == 8 && fields[0].equals("PrivateArenaListItem") && matches.size() < 256) {
                    matches.add(fields);
                }
            }
            loading = false;
            if (screen == 4) {
                build();
            }
        }
        // A non-zero observer id opens the leave bar. It returns to zero only while screen 5 is
        // showing does this close the panel.
        long nextObserver = number(snapshot[6]);
        if (nextObserver != observer) {
            observer = nextObserver;
            if (nextObserver != 0) {
                open(5);
            } else if (screen == 5) {
                close(false);
            }
        }
        if (screen != 0 && localeRevision != PcGameLocale.revision()) {
            build();
        }
        refreshNotices();
        if (screen == 3) {
            // The same ceiling as the notice rows. The label is rewritten only when the whole
            // second changes.
            long seconds = Math.max(0, (expires - SystemClock.elapsedRealtime() + 999) / 1000);
            if (seconds != lastSeconds) {
                lastSeconds = seconds;
                if (countdown != null) {
                    countdown.setText(String.format(Locale.ROOT, text("WAIT"), seconds));
                }
            }
            // Closes without sending an answer. For inbox entries refreshNotices has already sent
            // the decline when the deadline passed.
            if (seconds == 0) {
                close(false);
            }
        }
    }

    /**
     * Clears all per-session state. mode, mask, rounds, target name and the group flags are left
     * for choose or openNotice to overwrite.
     */
    private void reset() {
        epoch = -1;
        messageRevision = 0;
        observer = 0;
        localHandled = 0;
        handledInvite = 0;
        invite = 0;
        target = 0;
        owner = 0;
        listRevision = -1;
        matches.clear();
        inbox.clear();
        seen.clear();
        localGenerations.clear();
        selectedKey = "";
        noticeSecond = -1;
        noticeRows.removeAllViews();
        notices.setVisibility(GONE);
        close(false);
    }

    /**
     * id is read as unsigned 32-bit to match owner. Does nothing without an owner or when choosing
     * oneself. A pending revenge invitation from the same player opens that invitation instead of
     * a new request.
     */
    void choose(int id, String name, int targetRace, boolean local) {
        if (owner == 0 || Integer.toUnsignedLong(id) == owner) {
            return;
        }
        target = Integer.toUnsignedLong(id);
        targetName = name;
        this.targetRace = targetRace;
        Invitation invite = inbox.get("l" + target);
        if (invite != null && invite.revenge) {
            openNotice(invite.key);
            return;
        }
        revengeInvite = false;
        mode = 0;
        // A new request starts in free mode, all rule bits set, one round, with no group choice
        // until a GroupOptions reply arrives.
        mask = 63;
        rounds = 1;
        this.invite = 0;
        selectedKey = "";
        groupDuel = false;
        groupAvailable = false;
        open(1);
        // Asks for the target's group options. The answer arrives as a GroupOptions snapshot line
        // and sets groupAvailable.
        send("/private_arena options " + target);
    }

    private long lastSeconds = -1;
    private boolean loading;

    /**
     * Resets the list page and the countdown cache, rebuilds, shows and centers the panel, and
     * notifies the host.
     */
    private void open(int nextScreen) {
        screen = nextScreen;
        page = 0;
        lastSeconds = -1;
        build();
        panel.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
        bringToFront();
        position(true);
        host.changed();
    }

    /**
     * Every command needs an owner and carries the current epoch.
     */
    private boolean send(String command) {
        return owner != 0 && host.send(epoch, command);
    }

    /**
     * Group requests add mode bit 2. The mask is sent only in a non-free mode. For example mode 1,
     * mask 5, rounds 3, target 42 sends "/private_arena request 42 1 5 3". The panel stays open if
     * sending fails.
     */
    private void request() {
        if (target == 0) {
            return;
        }
        String action = groupDuel ? "group" : "request";
        int requestMode = groupDuel ? mode | 2 : mode;
        if (send("/private_arena " + action + " " + target + " " + requestMode + " "
            + (mode == 0 ? 0 : mask) + " " + rounds)) {
            close(false);
        }
    }

    /**
     * Accepting is refused while the player is dead. After the deadline no command is sent, but
     * the entry is still cleared locally. A failed send keeps the screen open so the user can
     * retry.
     */
    private void answer(boolean accept) {
        if (accept && selfDead) {
            return;
        }
        if (expires > SystemClock.elapsedRealtime()) {
            if (localInvite) {
                if (!send("/pvp " + target + (accept ? " accept" : " decline"))) {
                    return;
                }
            } else {
                if (invite != 0 && !send("/private_arena answer " + invite + " " + (accept ? 1 : 0))) {
                    return;
                }
            }
        }
        inbox.remove(selectedKey);
        selectedKey = "";
        noticeSecond = -1;
        close(false);
        refreshNotices();
    }

    /**
     * Clears the old rows and shows the loading text until update sees a new list revision.
     */
    private void list() {
        loading = true;
        matches.clear();
        if (send("/private_arena list")) {
            open(4);
        }
    }

    /**
     * With cancelInvite on the invitation screen, closing becomes a rejection, which closes
     * through answer.
     */
    private void close(boolean cancelInvite) {
        if (cancelInvite && screen == 3) {
            answer(false);
            return;
        }
        if (screen != 0 && screen != 5 && observer != 0) {
            open(5);
            return;
        }
        boolean changed = screen != 0;
        screen = 0;
        countdown = null;
        selectedKey = "";
        panel.setVisibility(GONE);
        setVisibility(owner == 0 ? GONE : VISIBLE);
        if (changed) {
            host.changed();
        }
    }

    /**
     * The observer bar cannot be dismissed by back. It returns false so the caller handles the key
     * itself.
     */
    boolean back() {
        if (screen == 0 || screen == 5) {
            return false;
        }
        close(true);
        return true;
    }

    /**
     * Caches null results too, so a missing asset is not reloaded on every build.
     */
    private Bitmap skin(String name) {
        if (!skins.containsKey(name)) {
            skins.put(name, PcUiTextures.load(getContext().getAssets(), "pc/ui/duel/" + name + ".png"));
        }
        return skins.get(name);
    }

    /**
     * Unlike skin, fails loudly for a missing asset because panel backgrounds need one.
     */
    private Drawable drawable(String name) {
        Bitmap bitmap = skin(name);
        if (bitmap == null) {
            throw new IllegalStateException("Missing duel skin: " + name);
        }
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        drawable.setFilterBitmap(true);
        drawable.setGravity(Gravity.FILL);
        return drawable;
    }

    private void image(String name, int width, int height, int left, int top) {
        ImageView view = new ImageView(getContext());
        view.setImageBitmap(skin(name));
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        put(view, width, height, left, top);
    }

    private void put(View view, int width, int height, int left, int top) {
        LayoutParams params = new LayoutParams(width, height);
        params.leftMargin = left;
        params.topMargin = top;
        panel.addView(view, params);
    }

    private TextView label(String text, int width, int height, int left, int top, int size, int color) {
        TextView view = new TextView(getContext());
        view.setTypeface(font);
        view.setText(text);
        PcTextSizes.set(view, 0, size, 0);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false);
        view.setMaxLines(2);
        view.setEllipsize(TextUtils.TruncateAt.END);
        put(view, width, height, left, top);
        return view;
    }

    /**
     * Chooses the skin from the button size: 176 wide is "card", 208 "wide", 28 "close", 408 x 34
     * "row", 88 or 126 "round", 32 high "tab", otherwise "action".
     */
    private TextView button(String text, int width, int height, int left, int top, boolean on,
        Runnable click) {
        String name = width == 176 ? "card"
            : width == 208 ? "wide"
            : width == 28 ? "close"
            : width == 408 && height == 34 ? "row"
            : width == 88 || width == 126 ? "round"
            : height == 32 ? "tab"
            : "action";
        return button(name, text, width, height, left, top, on, click);
    }

    private TextView button(String name, String text, int width, int height, int left, int top,
        boolean on, Runnable click) {
        TextView view = label(text, width, height, left, top, 13, TEXT);
        StateListDrawable background = new StateListDrawable();
        // StateListDrawable uses the first matching state, so the pressed entry must come before
        // the empty catch-all set.
        background.addState(new int[] {android.R.attr.state_pressed}, drawable(name + "_down"));
        background.addState(new int[0], drawable(name + (on ? "_on" : "")));
        view.setBackground(background);
        view.setOnClickListener(ignored -> click.run());
        view.setPadding(6, 0, 6, 0);
        return view;
    }

    /**
     * disabled means the rule's bit is set in mask, so the rule is blocked. Clicks toggle the bit
     * only in a non-free mode. For index 2 the bit is 4.
     */
    private void ruleRow(int index, int top, boolean disabled, boolean enabled) {
        int bit = 1 << index;
        TextView row = button("", 408, 34, 24, top, !disabled, () -> {
            if (mode != 0) {
                mask ^= bit;
                build();
            }
        });
        row.setTag("rule_" + index);
        row.setEnabled(enabled);
        TextView state = label(disabled ? "×" : "✓", 30, 34, 24, top, 22,
            disabled ? 0xffff6262 : 0xff73e49b);
        state.setBackgroundColor(0xff10140f);
        image("icon_" + RULES[index].toLowerCase(Locale.ROOT), 26, 26, 58, top + 4);
        label(text(RULES[index]), 320, 32, 98, top + 1, 13, TEXT).setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * Every call removes and recreates the panel's children, so view references such as countdown
     * are valid only until the next build.
     */
    private void build() {
        localeRevision = PcGameLocale.revision();
        panel.removeAllViews();
        countdown = null;
        // Counts blocked rules only for arena invitations with the CUSTOM bit. Mask 0b000101 gives
        // 2, so the invitation panel is 340 + 2 * 34 + 32 = 440 high and uses frame "invite_2".
        int restricted = !localInvite && (mode & 1) != 0 ? Integer.bitCount(mask & 63) : 0;
        if (screen == 5) {
            panelWidth = 220;
        } else if (screen != 1 && screen != 3) {
            panelWidth = 456;
        } else {
            panelWidth = 404;
        }
        panelHeight = screen == 1 ? 360
            : screen == 2 ? 600
            : screen == 3 ? 340 + (restricted > 0 ? restricted * 34 + 32 : 0)
            : screen == 4 ? 500
            : 46;
        panel.setLayoutParams(new LayoutParams(panelWidth, panelHeight));
        panel.setBackground(drawable("frame_" + (screen == 1 ? "choice"
            : screen == 2 ? "rules"
            : screen == 3 ? "invite_" + restricted
            : screen == 4 ? "list" : "observer")));
        TextView title = label(screen == 2
            ? text(screen == 1 ? "TITLE" : screen == 2 ? "RULES"
                : screen == 3 ? revengeInvite ? "REVENGE" : "INVITE"
                : screen == 4 ? "LIVE" : "WATCH") + " / " + text(groupDuel ? "GROUP" : "NORMAL")
            : text(screen == 1 ? "TITLE" : screen == 2 ? "RULES"
                : screen == 3 ? revengeInvite ? "REVENGE" : "INVITE"
                : screen == 4 ? "LIVE" : "WATCH"), panelWidth - 90, 30, 45, 6, 17, GOLD);
        title.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        title.setMaxLines(1);
        // Dragging the title moves the panel by the raw finger offset, clamped so its scaled size
        // stays inside the view.
        title.setOnTouchListener(new OnTouchListener() {
            float x;
            float y;
            float objectX;
            float objectY;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    x = event.getRawX();
                    y = event.getRawY();
                    objectX = panel.getX();
                    objectY = panel.getY();
                    return true;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    panel.setX(Math.max(0, Math.min(getWidth() - PcDuelView.this.panelWidth * scale,
                        objectX + event.getRawX() - x)));
                    panel.setY(Math.max(0, Math.min(getHeight() - PcDuelView.this.panelHeight * scale,
                        objectY + event.getRawY() - y)));
                }
                return true;
            }
        });
        if (screen != 5) {
            button("×", 28, 28, panelWidth - 41, 9, false, () -> close(true));
        } else {
            title.setVisibility(GONE);
        }
        if (screen <= 3) {
            // A race outside 0 to 8 falls back to portrait 0.
            int race = targetRace >= 0 && targetRace <= 8 ? targetRace : 0;
            image("portrait_" + race, screen == 1 || screen == 3 ? 64 : 72,
                screen == 1 || screen == 3 ? 64 : 72, screen == 1 || screen == 3 ? 40 : 88,
                screen == 1 || screen == 3 ? 48 : 58);
            if (screen == 1 || screen == 3) {
                label(text("OPPONENT") + ": " + targetName, 270, 40, 118, 60, 16, TEXT)
                    .setGravity(Gravity.CENTER_VERTICAL);
            } else {
                label(text("OPPONENT") + ": " + targetName, 270, 40, 174, 73, 16, TEXT)
                    .setGravity(Gravity.CENTER_VERTICAL);
            }
        }
        if (screen == 1) {
            if (groupAvailable) {
                button("tab", (groupDuel ? "[ ] " : "[X] ") + text("NORMAL"), 198, 32, 4, 128,
                    !groupDuel, () -> {
                        groupDuel = false;
                        build();
                    });
                button("tab", (!groupDuel ? "[ ] " : "[X] ") + text("GROUP"), 198, 32, 202, 128,
                    groupDuel, () -> {
                        groupDuel = true;
                        build();
                    });
            } else {
                label(text("CHOICE_HINT"), 364, 32, 20, 130, 14, MUTED);
            }
            // The local route sends a plain /pvp request, or a group request with fixed mode 6, no
            // mask and one round.
            button("", 176, 136, 20, 170, false, () -> {
                if (send(groupDuel
                    ? "/private_arena group " + target + " 6 0 1"
                    : "/pvp " + target + " request")) {
                    close(false);
                }
            }).setTag("local");
            TextView arena = button("", 176, 136, 208, 170, false, () -> {
                // When channel is 99 the arena route and the live list are disabled and dimmed.
                if (channel != 99) {
                    screen = 2;
                    build();
                    position(true);
                }
            });
            arena.setTag("arena");
            arena.setEnabled(channel != 99);
            arena.setAlpha(channel == 99 ? .4f : 1);
            image("icon_location", 64, 64, 76, 186);
            image("icon_arena", 64, 64, 264, 186);
            label(text("LOCAL"), 164, 42, 26, 259, 14, TEXT);
            label(text("ARENA"), 164, 42, 214, 259, 14, TEXT);
            button(text("LIVE"), 208, 34, 98, 318, false, this::list).setEnabled(channel != 99);
        } else if (screen == 2) {
            button(text("FREE"), 198, 32, 24, 160, mode == 0, () -> {
                mode = 0;
                build();
            });
            button(text("CUSTOM"), 198, 32, 234, 160, mode == 1, () -> {
                mode = 1;
                build();
            });
            label(String.format(Locale.ROOT, text("SELECTED_MODE"),
                text(mode == 0 ? "FREE" : "CUSTOM")), 408, 26, 24, 200, 13, TEXT);
            // Shows the round count and the wins needed, for example 3 and 2.
            label(String.format(Locale.ROOT, text("FORMAT"), rounds, rounds / 2 + 1),
                408, 26, 24, 232, 13, TEXT);
            int[] formats = {1, 3, 5};
            for (int index = 0; index < formats.length; index++) {
                int value = formats[index];
                button(Integer.toString(value), 88, 32, 72 + index * 112, 266, rounds == value,
                    () -> {
                        rounds = value;
                        build();
                    });
            }
            label(text("RULE_HINT"), 408, 26, 24, 301, 11, MUTED);
            // Rule rows are clickable only in custom mode. In free mode each row shows as allowed
            // whatever mask holds.
            for (int index = 0; index < RULES.length; index++) {
                ruleRow(index, 332 + index * 34, mode != 0 && (mask & (1 << index)) != 0,
                    mode != 0);
            }
            button("accept", text("SEND"), 198, 36, 24, 552, true, this::request).setTag("send");
            button("reject", text("CANCEL"), 198, 36, 234, 552, false, () -> close(false));
        } else if (screen == 3) {
            // Builds the heading from the kind, the free or custom bit and the group bit, for
            // example ARENA / CUSTOM / GROUP.
            label(text(localInvite ? revengeInvite ? "REVENGE" : "LOCAL"
                : (mode & 4) == 0 ? "ARENA" : "LOCAL")
                + (localInvite ? "" : " / " + text((mode & 1) == 0 ? "FREE" : "CUSTOM"))
                + ((mode & 2) != 0 ? " / " + text("GROUP") : ""), 364, 28, 20, 130, 14, GOLD);
            label(localInvite ? text(revengeInvite ? "REVENGE_HINT" : "LOCAL_HINT")
                : String.format(Locale.ROOT, text("FORMAT"), rounds, rounds / 2 + 1), 364, 28, 20,
                166, 13, TEXT);
            if (restricted > 0) {
                label(text("BLOCKED"), 364, 30, 20, 202, 13, 0xffffad94);
                int shown = 0;
                for (int rule = 0; rule < RULES.length; rule++) {
                    if ((mask & (1 << rule)) != 0) {
                        int y = 234 + shown * 34;
                        label("×", 26, 30, 24, y, 23, 0xffff6262);
                        image("icon_" + RULES[rule].toLowerCase(Locale.ROOT), 26, 26, 58, y + 2);
                        label(text(RULES[rule]), 284, 32, 98, y, 13, TEXT)
                            .setGravity(Gravity.CENTER_VERTICAL);
                        shown++;
                    }
                }
            } else if (!localInvite) {
                label(text("NO_BLOCKS"), 364, 30, 20, 202, 13, MUTED);
            }
            // Placed relative to the computed height so it stays above the buttons however many
            // blocked rules are listed. update fills in the text.
            countdown = label("", 364, 26, 20, panelHeight - 94, 12, MUTED);
            lastSeconds = -1;
            TextView accept = button("accept", text(revengeInvite ? "REVENGE_START" : "ACCEPT"),
                176, 36, 20, panelHeight - 52, true, () -> answer(true));
            accept.setTag("accept");
            accept.setEnabled(!selfDead);
            button("reject", text("REJECT"), 176, 36, 208, panelHeight - 52, false,
                () -> answer(false));
        } else if (screen == 4) {
            // Six matches per page: 13 matches give (13 + 5) / 6 = 3 pages. Clamping page here
            // lets the < and > handlers step past either end freely.
            int pages = Math.max(1, (matches.size() + 5) / 6);
            page = Math.max(0, Math.min(page, pages - 1));
            label(loading ? text("LOADING")
                : matches.isEmpty() ? text("EMPTY")
                : page + 1 + " / " + pages, 408, 32, 24, 65, 12, MUTED);
            for (int row = 0; row < 6 && page * 6 + row < matches.size(); row++) {
                String[] match = matches.get(page * 6 + row);
                int y = row * 55;
                // Match fields used: [1] id for watching, [2] and [3] the two names, [4] mode
                // bits, [7] shown as given.
                label(match[2] + "  vs  " + match[3], 274, 24, 30, y + 105, 12, TEXT)
                    .setGravity(Gravity.CENTER_VERTICAL);
                label(text((number(match[4]) & 2) != 0 ? "GROUP"
                    : number(match[4]) == 0 ? "FREE" : "CUSTOM") + " / " + match[7],
                    274, 20, 30, y + 129, 10, MUTED).setGravity(Gravity.CENTER_VERTICAL);
                button(text("WATCH"), 126, 30, 306, y + 112, false, () -> {
                    if (send("/private_arena watch " + match[1])) {
                        close(false);
                    }
                });
            }
            button("<", 126, 30, 24, 451, false, () -> {
                page--;
                build();
            });
            button(text("REFRESH"), 126, 30, 165, 451, false, this::list);
            button(">", 126, 30, 306, 451, false, () -> {
                page++;
                build();
            });
        } else if (screen == 5) {
            button(text("LEAVE"), 198, 36, 11, 5, true, () -> {
                if (send("/private_arena leave")) {
                    close(false);
                }
            });
        }
        position(false);
    }

    private float scale = 1;
    private int panelHeight = 368;
    private int panelWidth = 456;

    /**
     * Scale is the HUD scale, limited so the panel plus an 8-unit margin fits, with a floor of
     * 0.25. On an 800 x 480 view with HUD scale 1.5 and a 456 x 368 panel: min(1.5, 784 / 456 =
     * 1.72, 464 / 368 = 1.26) gives 1.26.
     */
    private void position(boolean center) {
        scale = Math.max(.25f, Math.min(MobileHudLayout.scale(getWidth(), getHeight()),
            Math.min((getWidth() - 16f) / panelWidth, (getHeight() - 16f) / panelHeight)));
        panel.setPivotX(0);
        panel.setPivotY(0);
        panel.setScaleX(scale);
        panel.setScaleY(scale);
        // The observer bar sits at the left, 80 scaled units below the notice anchor, but never
        // below the view's bottom.
        if (screen == 5) {
            panel.setX(16 * scale);
            panel.setY(Math.min(Math.max(0, getHeight() - panelHeight * scale), noticeY + 80 * noticeScale));
        } else if (center) {
            panel.setX((getWidth() - panelWidth * scale) / 2);
            panel.setY((getHeight() - panelHeight * scale) / 2);
        } else {
            // Rebuilds keep the dragged position, only pulled back inside the view if the new size
            // would overflow.
            panel.setX(Math.max(0, Math.min(getWidth() - panelWidth * scale, panel.getX())));
            panel.setY(Math.max(0, Math.min(getHeight() - panelHeight * scale, panel.getY())));
        }
    }

    @Override
    protected void onSizeChanged(int nextWidth, int nextHeight, int oldWidth, int oldHeight) {
        // Re-centers the panel and re-anchors the strip for the new size.
        position(true);
        positionNotices();
    }

    /**
     * Takes screen coordinates and tells whether a point falls on the shortcut, the notice strip
     * or the open panel, using scaled sizes since the views are scaled around their top-left
     * corners.
     */
    boolean hitScreen(float x, float y) {
        if (getVisibility() != VISIBLE) {
            return false;
        }
        if (watchShortcut.getVisibility() == VISIBLE) {
            int[] shortcut = new int[2];
            watchShortcut.getLocationOnScreen(shortcut);
            if (x >= shortcut[0] && x < shortcut[0] + 34 * noticeScale
                && y >= shortcut[1] && y < shortcut[1] + 34 * noticeScale) {
                return true;
            }
        }
        if (notices.getVisibility() == VISIBLE) {
            int[] location = new int[2];
            notices.getLocationOnScreen(location);
            if (x >= location[0] && x <= location[0] + notices.getWidth() * notices.getScaleX()
                && y >= location[1] && y <= location[1] + notices.getHeight() * notices.getScaleY()) {
                return true;
            }
        }
        if (screen == 0) {
            return false;
        }
        int[] location = new int[2];
        panel.getLocationOnScreen(location);
        return x >= location[0] && x <= location[0] + panelWidth * scale
            && y >= location[1] && y <= location[1] + panelHeight * scale;
    }

    /**
     * Recycles every cached skin and empties the cache, so a later build would load the assets
     * again.
     */
    void release() {
        for (Bitmap bitmap : skins.values()) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        skins.clear();
    }

    private static native boolean nativeCommand(int epoch, String command);

    private static native String[] nativeSnapshot();
}

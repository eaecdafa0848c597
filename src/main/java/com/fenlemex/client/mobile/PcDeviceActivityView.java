/*
 * Shows a draggable device activity panel and small status icons, both built from the latest
 * native snapshot. The owner calls update() repeatedly: it reads five strings from
 * nativeSnapshot(), parses the state line into a twelve-slot long array, forwards chat notices,
 * and may start a background device proof for a pending challenge. render() turns that array into
 * labels and art, and position() scales and places the panel. Button taps and the proof result go
 * back through nativeCommand(), tagged with the current epoch. The view stays hidden unless the
 * network is ready and state slots 0 and 1 both equal 1.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** Device Activity panel and status icons driven by native snapshots. */
final class PcDeviceActivityView extends FrameLayout {
    /**
     * Design size of the panel; every child is placed at fixed offsets inside this box, and
     * position() scales the whole box.
     */
    static final int PANEL_WIDTH = 460;
    static final int PANEL_HEIGHT = 520;
    private static final String SKIN = "pc/ui/device_activity/dashboard/";

    private final FrameLayout panel;
    private final TextView title, characterName, modeLabel, common, note, rule;
    private final ImageView portrait, ring;
    private final Button farm, fish, stop, close;
    private final ImageView[] cards = new ImageView[2];
    private final ImageView[] cardIcons = new ImageView[2];
    /**
     * Cut from one 256x64 sheet as four 64px tiles, taken as pairs per mode: index mode*2 is the
     * active art and index mode*2+1 is the inactive art.
     */
    private final Bitmap[] statusIcons = new Bitmap[4];
    private final Paint iconPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final TextView[][] cardLabels = new TextView[2][5];

    private final Consumer<String> notice;
    private final Map<String, Bitmap> skinCache = new HashMap<>();
    /**
     * A single thread, so proofs run one at a time; the signing flag also stops a new proof from
     * being queued while one is pending.
     */
    private final ExecutorService signer = Executors.newSingleThreadExecutor();
    private boolean open;
    private boolean world;
    private boolean disposed;
    private boolean signing;
    private int race = -1;
    private int artMode = -1;
    /**
     * Earliest elapsedRealtime at which another proof may start, so attempts are at least five
     * seconds apart.
     */
    private long proofAfter;
    private long renderAt;
    /**
     * elapsedRealtime when the state line last changed; render() adds the time since then to the
     * server clock in state[11].
     */
    private long serverAt;
    private int epoch = -1;
    private int noticeRevision = -1;
    /**
     * Slot use as read by the code: 0 and 1 gate enabled(), 2 is the active mode (0 none, 1 farm,
     * 2 fish), 3 is the total cap, 4 and 5 are per-mode caps, 6 and 7 are per-mode use, 8 and 9
     * are bonus expiry times, and 11 is server time in seconds.
     */
    private long[] state = new long[12];
    private String challenge = "", wireState = "";
    /**
     * Panel position as a fraction of the free space, so the placement set by dragging survives a
     * resize or rescale in position().
     */
    private float anchorX = 0.5f;
    private float anchorY = 0.5f;

    PcDeviceActivityView(Context context, Typeface font, PcThinBoard board,
                         PcButtonSkin button, Consumer<String> notice) {
        super(context);
        this.notice = notice;
        setClickable(false);
        setVisibility(GONE);
        Bitmap sheet = PcUiTextures.load(getContext().getAssets(),
                "pc/ui/device_activity_status.png");
        // Only a sheet of exactly 256x64 is split; with any other size the icons stay null, and
        // drawing and card icons quietly skip them.
        if (sheet != null && sheet.getWidth() == 256 && sheet.getHeight() == 64) {
            for (int i = 0; i < statusIcons.length; ++i) {
                statusIcons[i] = Bitmap.createBitmap(sheet, i * 64, 0, 64, 64);
            }
        }

        panel = new FrameLayout(context);
        panel.setClickable(true);
        panel.setBackground(drawable("panel"));
        addView(panel, new LayoutParams(PANEL_WIDTH, PANEL_HEIGHT));
        panel.setVisibility(GONE);

        title = label(font, 17, 0xffe7f0ed);
        panel.addView(title, at(370, 24, 45, 14));
        // Dragging by the title moves the panel. Offsets are measured in raw screen coordinates
        // from the ACTION_DOWN point, so the panel's own movement does not change the delta.
        title.setOnTouchListener(new OnTouchListener() {
            float sourceX, sourceY, startX, startY;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    sourceX = event.getRawX();
                    sourceY = event.getRawY();
                    startX = panel.getX();
                    startY = panel.getY();
                } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    // The free space uses the scaled panel size; when the panel is larger than the
                    // view, this is zero and the panel is pinned at 0.
                    float maximumX = Math.max(0f, getWidth() -
                            PANEL_WIDTH * panel.getScaleX());
                    float maximumY = Math.max(0f, getHeight() -
                            PANEL_HEIGHT * panel.getScaleY());
                    float x = Math.max(0f, Math.min(maximumX,
                            startX + event.getRawX() - sourceX));
                    float y = Math.max(0f, Math.min(maximumY,
                            startY + event.getRawY() - sourceY));
                    // With no free space the anchor falls back to centre, which avoids dividing by
                    // zero.
                    anchorX = maximumX > 0f ? x / maximumX : 0.5f;
                    anchorY = maximumY > 0f ? y / maximumY : 0.5f;
                    panel.setX(x);
                    panel.setY(y);
                }
                // Always consuming the touch keeps ACTION_MOVE events coming to the title.
                return true;
            }
        });
        portrait = image("face_0", 64, 64, 198, 74);
        ring = image("ring_off", 88, 88, 186, 62);
        characterName = label(font, 13, 0xfff2dfb2);
        panel.addView(characterName, at(380, 18, 40, 148));
        modeLabel = label(font, 12, 0xff92d9bb);
        panel.addView(modeLabel, at(380, 18, 40, 168));
        common = label(font, 12, 0xffdce8e9);
        panel.addView(common, at(410, 24, 25, 194));

        farm = button(font, "button");
        fish = button(font, "button");
        // Builds two cards, farm at x=20 and fish at x=238, with mode numbers 1 and 2 matching
        // state[2].
        for (int i = 0; i < 2; ++i) {
            int x = i == 0 ? 20 : 238;
            final int mode = i + 1;
            cards[i] = image("card_off", 202, 194, x, 230);
            cards[i].setOnClickListener(v -> choose(mode));
            cardIcons[i] = new ImageView(context);
            cardIcons[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
            panel.addView(cardIcons[i], at(48, 48, x + 77, 268));
            // Top offsets for the five card rows: name, used, available, extra time and time
            // remaining, the order render() fills them in.
            int[] y = {239, 316, 337, 358, 376};
            for (int row = 0; row < 5; ++row) {
                int size = row == 0 ? 14 : 11;
                int color = row == 0 ? 0xffecd699 : row == 2 ? 0xff9ee0c9 :
                    row == 3 ? 0xff91a8b1 : 0xffdce8e9;
                cardLabels[i][row] = label(font, size, color);
                panel.addView(cardLabels[i][row], at(184, 24, x + 9, y[row]));
            }
            panel.addView(i == 0 ? farm : fish, at(172, 28, x + 15, 396));
        }
        note = label(font, 11, 0xffa4bdc5); panel.addView(note, at(420, 18, 20, 430));
        rule = label(font, 10, 0xff8fa9b1); rule.setSingleLine(false);
        rule.setMaxLines(2); panel.addView(rule, at(420, 28, 20, 447));
        stop = button(font, "stop"); close = button(font, "close");
        panel.addView(stop, at(232, 28, 114, 478));
        panel.addView(close, at(24, 24, 425, 12));
        close.setText("\u00D7");
        close.setContentDescription(text("DA_CLOSE"));
        // Closing only clears the flag; render() hides the panel but leaves the outer view visible
        // for the status icons.
        close.setOnClickListener(v -> { open = false; render(); });
        farm.setOnClickListener(v -> choose(1));
        fish.setOnClickListener(v -> choose(2));
        // Stop always requests mode 0, whatever mode is active.
        stop.setOnClickListener(v -> {
            if (enabled()) {
                nativeCommand(epoch, "/device_activity mode 0");
            }
        });
    }

    /**
     * Any race outside 0..8 is shown as face_0; the portrait is reloaded only when the race
     * actually changes.
     */
    void setCharacter(int nextRace, String name) {
        if (nextRace < 0 || nextRace >= 9) {
            nextRace = 0;
        }
        if (nextRace != race) {
            race = nextRace;
            portrait.setImageBitmap(skin("face_" + race));
        }
        characterName.setText(name == null ? "" : name);
    }
    /**
     * Tapping the mode that is already active turns it off. For example, with state[2]==1,
     * choose(1) sends mode 0 and choose(2) sends mode 2.
     */
    private void choose(int mode) {
        if (enabled()) nativeCommand(epoch,
            "/device_activity mode " + (state[2] == mode ? 0 : mode));
    }
    /**
     * A null from a failed load is cached as well, because containsKey is checked rather than the
     * value, so a missing texture is not reloaded each time.
     */
    private Bitmap skin(String name) {
        if (!skinCache.containsKey(name)) {
            skinCache.put(name, PcUiTextures.load(getContext().getAssets(),
                SKIN + name + ".png"));
        }
        return skinCache.get(name);
    }
    private BitmapDrawable drawable(String name) {
        Bitmap image = skin(name);
        if (image == null) return null;
        BitmapDrawable result = new BitmapDrawable(getResources(), image);
        result.setFilterBitmap(true); result.setGravity(Gravity.FILL);
        return result;
    }
    private ImageView image(String name, int width, int height, int x, int y) {
        ImageView image = new ImageView(getContext());
        image.setImageBitmap(skin(name));
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        panel.addView(image, at(width, height, x, y));
        return image;
    }
    /**
     * Draws one icon per mode at left offsets 0 and stride, with a 2px bar along the bottom edge:
     * green when that mode is active, red when it is not.
     */
    void drawStatusIcons(Canvas canvas, float size, float stride) {
        if (!enabled()) return;
        for (int index = 0; index < 2; ++index) {
            boolean active = state[2] == index + 1;
            float left = index * stride;
            iconPaint.setAlpha(255); iconPaint.setColorFilter(null);
            Bitmap image = statusIcons[index * 2 + (active ? 0 : 1)];
            if (image != null) {
                canvas.drawBitmap(image, null, new RectF(
                    left, 0, left + size, size), iconPaint);
            }
            // The paint is shared with the bitmap draw, so alpha and filter are reset before the
            // colour is set for the bar.
            iconPaint.setColorFilter(null); iconPaint.setAlpha(255);
            iconPaint.setColor(active ? 0xff72df77 : 0xffdc796d);
            canvas.drawRect(left, size - 2, left + size, size, iconPaint);
        }
    }
    /**
     * Toggles the panel; only opening asks native code for fresh status and raises the view above
     * its siblings.
     */
    void openStatus() {
        if (!enabled()) return;
        open = !open;
        if (open) {
            nativeCommand(epoch, "/device_activity status");
            bringToFront();
        }
        render();
    }
    private Button button(Typeface font, String name) {
        Button result = new Button(getContext());
        result.setTypeface(font); result.setTextColor(0xffeadfca);
        PcTextSizes.set(result, 0, 11, 0); result.setAllCaps(false);
        result.setPadding(5, 0, 5, 0);
        result.setMinWidth(0); result.setMinimumWidth(0);
        result.setMinHeight(0); result.setMinimumHeight(0);
        result.setStateListAnimator(null);
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first state that matches, so pressed and focused come before
        // the empty default state. The close button has no _down art and reuses _over when
        // pressed.
        states.addState(new int[] { android.R.attr.state_pressed },
            drawable(name + (name.equals("close") ? "_over" : "_down")));
        states.addState(new int[] { android.R.attr.state_focused },
            drawable(name + "_over"));
        states.addState(new int[0], drawable(name));
        result.setBackground(states);
        return result;
    }

    private TextView label(Typeface font, int size, int color) {
        TextView result = new TextView(getContext());
        result.setTypeface(font); result.setTextColor(color);
        PcTextSizes.set(result, 0, size, 0); result.setGravity(Gravity.CENTER);
        result.setIncludeFontPadding(false); result.setMaxLines(1);
        result.setEllipsize(TextUtils.TruncateAt.END); return result;
    }

    static String text(String key) {
        PcLocaleCatalog locale = PcGameLocale.current();
        return locale == null ? "" : locale.text(key);
    }

    /**
     * Only reasons 0..24 have notice keys. An empty body gives an empty string, so no bare prefix
     * is sent.
     */
    static String noticeText(PcLocaleCatalog locale, int reason) {
        if (locale == null || reason < 0 || reason > 24) return "";
        String body = locale.text("DA_NOTICE_" + reason);
        return body.isEmpty() ? "" :
            locale.text("DA_CHAT_PREFIX") + " " + body;
    }

    /**
     * Reason offsets from 960500 pick a route by offset/5 and a day count by offset%5. For
     * example, 960507 gives offset 7, so route FISH with 7 days.
     */
    static String confirmation(int reason) {
        String[] routes = { "FARM", "FISH", "BOTH" };
        int[] days = { 1, 3, 7, 15, 30 };
        int offset = reason - 960500;
        return String.format(Locale.ROOT, text("DA_CONFIRM"),
            text("DA_" + routes[offset / days.length]),
            days[offset % days.length]) + "\n" + text("DA_RULE");
    }

    /**
     * Covers offsets 0..14, exactly the fifteen route and day pairs confirmation() can index.
     */
    static boolean voucher(int reason) {
        return reason >= 960500 && reason <= 960514;
    }

    boolean enabled() {
        return world && state[0] == 1 && state[1] == 1;
    }

    int session() {
        return epoch;
    }

    /**
     * The single-argument form always allows a periodic render.
     */
    void update(boolean networkReady) {
        update(networkReady, true);
    }

    /**
     * With the network down, all session data is cleared so nothing stale is shown or signed after
     * reconnecting.
     */
    void update(boolean networkReady, boolean openPanel) {
        world = networkReady;
        if (!world) {
            open = false; state = new long[12]; setVisibility(GONE);
            challenge = ""; wireState = ""; return;
        }
        String[] values = nativeSnapshot();
        // A malformed snapshot leaves every field as it was and skips both signing and rendering
        // for this call.
        if (values == null || values.length != 5) return;
        try {
            int nextEpoch = Integer.parseInt(values[0]);
            // A new epoch starts a fresh session: the old state, challenge, notice revision and
            // proof throttle are dropped, and the panel closes.
            if (nextEpoch != epoch) {
                epoch = nextEpoch; challenge = ""; wireState = "";
                state = new long[12]; noticeRevision = -1; open = false; proofAfter = 0;
            }
            challenge = values[1];
            // The state line is parsed only when it changes. A line without 13 space-separated
            // fields returns without storing it, so it is tried again on the next update.
            if (!values[2].isEmpty() && !wireState.equals(values[2])) {
                String[] fields = values[2].split(" ");
                if (fields.length != 13) return;
                long[] parsed = new long[12];
                for (int index = 0; index < parsed.length; ++index) {
                    // Field 0 of the state line is skipped; fields 1..12 fill slots 0..11.
                    parsed[index] = Long.parseLong(fields[index + 1]);
                }
                state = parsed; wireState = values[2];
                // Resetting renderAt makes the next render happen in this same call instead of
                // waiting out the one-second throttle.
                serverAt = SystemClock.elapsedRealtime(); renderAt = 0;
            }
            int nextNotice = Integer.parseInt(values[3]);
            if (nextNotice != noticeRevision) {
                noticeRevision = nextNotice;
                int reason = Integer.parseInt(values[4]);
                // Reasons 0 and 1 never produce a notice; the others need state[0]==1, except
                // reason 7, which is always forwarded.
                if (reason > 1 && (state[0] == 1 || reason == 7)) {
                    notice.accept(noticeText(PcGameLocale.current(), reason));
                }
            }
        } catch (NumberFormatException ignored) { return; }

        long now = SystemClock.elapsedRealtime();
        // Signing starts only when slot 1 is 0, the challenge is exactly 64 lowercase hex digits,
        // no proof is already pending, and the five-second throttle has passed.
        if (state[1] == 0 && challenge.matches("[0-9a-f]{64}")
                && !signing && now >= proofAfter) {
            signing = true; proofAfter = now + 5_000;
            // Epoch and challenge are captured so the result can be dropped if either has changed
            // by the time the proof finishes.
            int requestEpoch = epoch; String requestChallenge = challenge;
            signer.execute(() -> {
                String proof;
                try {
                    proof = PcDeviceIdentity.proof(getContext(),
                        requestChallenge);
                } catch (Exception exception) {
                    Log.w("DeviceActivity", "Device proof unavailable: "
                        + exception.getClass().getSimpleName());
                    proof = null;
                }
                String result = proof;
                // The result is handled on the UI thread, where signing is cleared whether the
                // proof succeeded or failed.
                post(() -> {
                    signing = false;
                    if (!disposed && world && epoch == requestEpoch &&
                            challenge.equals(requestChallenge) && result != null) {
                        Log.i("DeviceActivity", "Signed session response queued="
                            + nativeCommand(epoch, result) + " epoch=" + epoch);
                    }
                });
            });
        }
        // Renders at most once per second, apart from the forced render after a state change.
        if (openPanel && now >= renderAt) { renderAt = now + 1000; render(); }
    }

    private static native String[] nativeSnapshot();
    private static native boolean nativeCommand(int requestEpoch, String command);

    /**
     * A cap of 0 means no limit here and in available().
     */
    private static String limit(long value) {
        return value == 0 ? text("DA_UNLIMITED") : Long.toString(value);
    }

    /**
     * Formats seconds left as days plus hh:mm:ss; for example, 90061 seconds shows 1 day and
     * 01:01:01. Zero or past times show a dash.
     */
    private String remaining(long until, long server) {
        long seconds = Math.max(0, until - server);
        return seconds == 0 ? "\u2014" : (seconds / 86_400) + " "
                + text("DA_DAYS") + String.format(Locale.ROOT, " %02d:%02d:%02d",
                (seconds / 3_600) % 24, (seconds / 60) % 60, seconds % 60);
    }

    /**
     * Returns the smaller of the mode headroom and the total headroom, with a zero cap counted as
     * Long.MAX_VALUE. Farm gets the slot 8 bonus and fish the slot 9 bonus. Example: caps 10 total
     * and 5 farm, slot 8 still running, use 4 farm and 2 fish, mode 1: perMode = 5+1-4 = 2, total
     * = 10+1+0-6 = 5, so the result is 2.
     */
    static long available(long[] values, long server, int mode) {
        long farmBonus = values[8] > server ? 1 : 0;
        long fishBonus = values[9] > server ? 1 : 0;
        long used = values[6] + values[7];
        long modeBonus = mode == 1 ? farmBonus : fishBonus;
        long usedMode = values[mode + 5];
        long perMode = values[mode + 3] == 0 ? Long.MAX_VALUE :
            Math.max(0, values[mode + 3] + modeBonus - usedMode);
        long total = values[3] == 0 ? Long.MAX_VALUE :
            Math.max(0, values[3] + farmBonus + fishBonus - used);
        return Math.min(perMode, total);
    }

    private void render() {
        if (!enabled()) {
            open = false; setVisibility(GONE); return;
        }
        setVisibility(VISIBLE);
        // Estimates current server seconds by adding whole seconds since the last state change to
        // the snapshot time.
        long server = state[11] + Math.max(0,
            (SystemClock.elapsedRealtime() - serverAt) / 1000);
        boolean farmBonus = state[8] > server;
        boolean fishBonus = state[9] > server;
        long used = state[6] + state[7];
        // The shown total cap adds one for each bonus still running, unless the cap is 0, which
        // stays 0 and shows as unlimited.
        long totalLimit = state[3] == 0 ? 0 :
            state[3] + (farmBonus ? 1 : 0) + (fishBonus ? 1 : 0);
        title.setText(text("DA_TITLE"));
        close.setContentDescription(text("DA_CLOSE"));
        common.setText(text("DA_COMMON") + ": " + used + "/" + limit(totalLimit));
        modeLabel.setText(text(state[2] == 1 ? "DA_FARM" :
            state[2] == 2 ? "DA_FISH" : "DA_NONE"));
        // Ring, card and icon art change only when the mode changes. artMode starts at -1, so the
        // first render always sets them.
        if (artMode != state[2]) {
            artMode = (int)state[2];
            ring.setImageBitmap(skin(artMode == 0 ? "ring_off" : "ring_on"));
            for (int index = 0; index < 2; ++index) {
                boolean on = state[2] == index + 1;
                cards[index].setImageBitmap(skin(on ? "card_on" : "card_off"));
                cardIcons[index].setImageBitmap(
                    statusIcons[index * 2 + (on ? 0 : 1)]);
            }
        }
        for (int index = 0; index < 2; ++index) {
            long bonus = index == 0 ? (farmBonus ? 1 : 0) : (fishBonus ? 1 : 0);
            // A card's cap adds its own bonus, unless the base cap is 0.
            long limit = state[index + 4] == 0 ? 0 : state[index + 4] + bonus;
            long left = available(state, server, index + 1);
            cardLabels[index][0].setText(text(index == 0 ? "DA_FARM" : "DA_FISH"));
            cardLabels[index][1].setText(text("DA_USED") + ": "
                + state[index + 6] + "/" + limit(limit));
            cardLabels[index][2].setText(text("DA_AVAILABLE") + ": "
                + (left == Long.MAX_VALUE ? text("DA_UNLIMITED") : left));
            cardLabels[index][3].setText(text("DA_EXTRA_TIME")
                + (bonus != 0 ? " (+1)" : ""));
            cardLabels[index][4].setText(remaining(state[index + 8], server));
            cards[index].setContentDescription(cardLabels[index][0].getText()
                + ", " + text(state[2] == index + 1 ? "DA_ACTIVE" : "DA_INACTIVE"));
        }
        note.setText(text("DA_SHARED_NOTE"));
        rule.setText(text("DA_AUTO_RULE"));
        farm.setText(text(state[2] == 1 ? "DA_DISABLE" : "DA_ENABLE"));
        fish.setText(text(state[2] == 2 ? "DA_DISABLE" : "DA_ENABLE"));
        stop.setText(text("DA_STOP_SELF"));
        panel.setVisibility(open ? VISIBLE : GONE);
        position();
    }
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        position();
    }
    /**
     * Does nothing before layout gives the view a size. Otherwise the scale is the smaller of 0.76
     * times the HUD scale and the largest scale that fits the panel with 8px spare on each side.
     * The saved anchors then place the panel in the remaining space.
     */
    private void position() {
        if (getWidth() == 0 || getHeight() == 0) return;
        float scale = Math.min(MobileHudLayout.scale(getWidth(), getHeight())
                * 0.76f, Math.min((getWidth() - 16f) / PANEL_WIDTH,
                (getHeight() - 16f) / PANEL_HEIGHT));
        panel.setPivotX(0); panel.setPivotY(0);
        panel.setScaleX(scale); panel.setScaleY(scale);
        panel.setX(Math.max(0, getWidth() - PANEL_WIDTH * scale) * anchorX);
        panel.setY(Math.max(0, getHeight() - PANEL_HEIGHT * scale) * anchorY);
    }
    /**
     * Used to tell whether a screen point falls on the open panel, so that touch can be kept from
     * whatever lies beneath it.
     */
    boolean hitScreen(float x, float y) {
        return getVisibility() == VISIBLE && open && inside(panel, x, y);
    }
    /**
     * Compares against the on-screen origin plus the scaled size, because scaling happens around
     * the top-left pivot set in position().
     */
    private static boolean inside(View view, float x, float y) {
        int[] place = new int[2]; view.getLocationOnScreen(place);
        return x >= place[0] && y >= place[1]
            && x < place[0] + view.getWidth() * view.getScaleX()
            && y < place[1] + view.getHeight() * view.getScaleY();
    }

    /**
     * After this, a proof that finishes in flight is still posted but not sent, because disposed
     * is checked first.
     */
    void dispose() {
        disposed = true;
        signer.shutdownNow();
    }

    /**
     * Places a child at a fixed pixel offset from the panel's top-left corner.
     */
    private static FrameLayout.LayoutParams at(int width, int height, int x, int y) {
        FrameLayout.LayoutParams result = new FrameLayout.LayoutParams(width, height);
        result.leftMargin = x; result.topMargin = y; return result;
    }
}

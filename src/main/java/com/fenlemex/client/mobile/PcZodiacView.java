/*
 * Overlays a zodiac dungeon interface on a native game client: a corner HUD with a bead counter
 * and floor timer, a reward grid sheet, a revive button and mission text strips. update() drives
 * everything. It pulls a 46-int snapshot from native code and stores it as the shared state that
 * every draw and touch handler reads. It resets per-run flags when the snapshot's first value
 * changes, raises revive questions and notices through Host, then re-lays out and invalidates the
 * children. Every outgoing command goes through send(), which throttles it and checks the current
 * snapshot, and drawing and touches do nothing until update() has stored a state.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;

final class PcZodiacView extends FrameLayout {
    /**
     * Callbacks into the surrounding client; command reports whether it accepted the command,
     * which send uses to decide whether to start its cooldown, and question runs its Runnable only
     * on confirmation.
     */
    interface Host {
        boolean command(String value);
        void notice(String value);
        void question(String text, Runnable confirm);
        void dismissQuestion();
        String item(int id);
    }

    private final Host host;
    private final Typeface font;
    private final Drawable board;
    private final Sheet sheet;
    private final Hud hud;
    private final Button revive;
    private final TextView[] missions = new TextView[2];
    /**
     * Latest snapshot; null before the first update and after release, and only arrays of length
     * 46 are ever stored, so indices up to 45 are valid whenever it is non-null.
     */
    private int[] state;
    private final HashMap<String, Bitmap> images = new HashMap<>();
    /**
     * Mission texts are cleared whenever mission() receives an epoch different from this one.
     */
    private int missionEpoch = -1;
    private String missionText = "";
    private String subMissionText = "";
    /**
     * Starting at -1 makes the first snapshot always take the reset branch in update;
     * rewardRevision at -1 lets any nonzero reward revision open the sheet.
     */
    private int epoch = -1;
    private int rewardRevision = -1;
    private boolean rewardOpen;
    private boolean confirming;
    private boolean reviveQuestion;
    /**
     * These start at 0, so a snapshot carrying 0 in the matching slot raises no question or
     * notice.
     */
    private int reviveRevision;
    private int prismNoticeRevision;
    private boolean wasDead;
    /**
     * Uptime in milliseconds before which send refuses every command.
     */
    private long nextCommand;
    /**
     * Ratio of this view's size to a 960x540 design; children are laid out in design pixels and
     * scaled by it.
     */
    private float scale = 1f;
    /**
     * The value[2] for which /nextfloor was last accepted, so the command goes out once per value.
     */
    private int nextFloorRevision = -1;

    PcZodiacView(Context context, Typeface typeface, PcThinBoard boardAsset, Host host) {
        super(context);
        font = typeface;
        this.host = host;
        // The board is built at the sheet's fixed 500x467 design size and scaled with it.
        board = boardAsset == null ? null : boardAsset.create(context.getResources(), 500, 467);
        sheet = new Sheet(context);
        hud = new Hud(context);
        addView(hud, new LayoutParams(170, 170));
        addView(sheet, new LayoutParams(500, 467));
        sheet.setVisibility(GONE);
        setVisibility(GONE);
        revive = new Button(context);
        revive.setAllCaps(false);
        revive.setTypeface(typeface);
        PcTextSizes.set(revive, Typeface.NORMAL, 12, 0);
        revive.setPadding(0, 0, 0, 0);
        PcButtonSkin skin = PcButtonSkin.load(context.getAssets(),
                "pc/ui/intro-controls/",
                "large_button_01.sub",
                "large_button_02.sub",
                "large_button_03.sub");
        if (skin != null) skin.apply(context.getResources(), revive);
        revive.setOnClickListener(item -> requestRevive());
        addView(revive, new LayoutParams(140, 30));
        revive.setVisibility(GONE);
        // Two mission strips; only the first gets the translucent background and marquee, and
        // setSelected(true) is what lets the marquee scroll, repeating forever with limit -1.
        for (int mission = 0; mission < 2; mission++) {
            TextView text = new TextView(context);
            text.setTypeface(typeface);
            text.setTextColor(0xfff2e7c1);
            if (mission == 0) {
                text.setBackgroundColor(0x80000000);
                text.setSingleLine(true);
                text.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                text.setMarqueeRepeatLimit(-1);
                text.setSelected(true);
            }
            text.setGravity(Gravity.CENTER);
            PcTextSizes.set(text, Typeface.NORMAL, mission == 0 ? 15 : 12,
                    0);
            text.setShadowLayer(2, 1, 1, 0xff000000);
            missions[mission] = text;
            addView(text, new LayoutParams(600, 30));
        }
    }

    boolean inDungeon() {
        // Requires a full-length snapshot with nonzero values at 1 and 39; most readers of state
        // rely on this or a null check before indexing.
        return state != null && state.length == 46 && state[1] != 0 && state[39] != 0;
    }

    private void requestRevive() {
        // Acts only while state[41] marks the player dead; the id is printed unsigned, so -1 goes
        // out as 4294967295.
        if (!inDungeon() || state[41] == 0) return;
        send("/revivedialog " + Integer.toUnsignedString(state[40]));
    }

    /**
     * Info 12 replaces the main text and clears the sub text, 13 sets the sub text appended after
     * it, and other values only re-render. Example: 12 "A" then 13 " (1/3)" shows "A (1/3)"; a
     * later 12 "B" shows just "B".
     */
    void mission(int epoch, int info, String text) {
        if (epoch != missionEpoch) {
            missionEpoch = epoch;
            subMissionText = "";
            missionText = "";
        }
        if (info == 12) {
            missionText = text;
            subMissionText = "";
        } else if (info == 13)
            subMissionText = text;
        missions[0].setText(missionText + subMissionText);
        missions[1].setText("");
    }

    /**
     * Moves the mission strips to index 0 of root, behind its other children, and the HUD into
     * root, hidden until the next update shows it; layoutChildren keeps positioning them from this
     * view's size.
     */
    void attachBackgroundHud(ViewGroup root) {
        if (root == null) return;
        for (TextView text : missions) {
            removeView(text);
            root.addView(text, 0,
                    new LayoutParams(600, 35));
        }
        removeView(hud);
        root.addView(hud, new LayoutParams(170, 170));
        hud.setVisibility(GONE);
    }

    private String text(String key) {
        return PcGameLocale.current().text(key);
    }

    /**
     * containsKey rather than a null check means a missing asset is cached as null and loaded only
     * once.
     */
    private Bitmap image(String name) {
        if (!images.containsKey(name))
            images.put(name, PcUiTextures.load(
                    getContext().getAssets(),
                    "pc/ui/zodiac/" + name + ".png"));
        return images.get(name);
    }

    private void drawImage(Canvas canvas, String name, float x, float y) {
        Bitmap value = image(name);
        if (value != null)
            canvas.drawBitmap(value, x, y, null);
    }

    /**
     * A new Paint is built per call; text is centered on x, and y acts as the top because the
     * baseline is shifted down by the text size.
     */
    private void text(Canvas canvas, String value, float x, float y, int color,
            int size) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(font);
        PcTextSizes.paint(paint, size, Typeface.NORMAL);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(value, x, y + paint.getTextSize(), paint);
    }

    boolean timerVisible() {
        return inDungeon() && state[4] != 0;
    }

    void update() {
        int[] value = nativeSnapshot();
        if (value == null || value.length != 46) return;
        // A new epoch clears reward and next-floor flags, so revisions from the previous run
        // cannot suppress prompts in the new one.
        if (epoch != value[0]) {
            epoch = value[0];
            rewardRevision = -1;
            rewardOpen = false;
            confirming = false;
            nextFloorRevision = -1;
        }
        state = value;
        boolean dead = inDungeon() && state[41] != 0;
        if (!inDungeon()) {
            subMissionText = "";
            missionText = "";
            for (TextView text : missions)
                text.setText("");
        }
        // The main strip shows only in a dungeon and only when it has text.
        missions[0].setVisibility(inDungeon()
                && missions[0].length() > 0 ? VISIBLE : GONE);
        missions[1].setVisibility(GONE);
        revive.setVisibility(dead ? VISIBLE : GONE);
        revive.setText(text("TARGET_BUTTON_REVIVE"));
        // A pending revive question is withdrawn as soon as the snapshot no longer reports death.
        if (!dead && reviveQuestion) {
            host.dismissQuestion();
            reviveQuestion = false;
        }
        wasDead = dead;
        // The self-revive question is raised once per change of value[42], and only when value[43]
        // equals the player's id at value[40]; id and revision are captured for the check in the
        // confirm action.
        if (value[42] != reviveRevision) {
            reviveRevision = value[42];
            if (dead && value[43] == value[40]) {
                reviveQuestion = true;
                int self = value[40];
                int revision = reviveRevision;
                host.question(text("REVIVE_SELF_QUESTION")
                        .replace("%d", Integer.toString(value[44])), () -> {
                    reviveQuestion = false;
                    // Only revive if the snapshot still describes the same death.
                    if (inDungeon() && state[41] != 0
                            && state[40] == self
                            && state[42] == revision)
                        send("/revive " + Integer.toUnsignedString(self));
                });
            }
        }
        // The prism notice fires once per change of value[45], and only while dead.
        if (value[45] != prismNoticeRevision) {
            prismNoticeRevision = value[45];
            if (dead)
                host.notice(text("NOT_ENOUGH_PRISM"));
        }
        // value[1] of 0 hides the HUD and this view and closes the sheet without drawing or laying
        // out.
        hud.setVisibility(value[1] != 0 ? VISIBLE : GONE);
        if (value[1] == 0) {
            setVisibility(GONE);
            rewardOpen = false;
            return;
        }
        setVisibility(VISIBLE);
        // A new nonzero value[3] reopens the sheet, drops any pending confirmation and raises this
        // view above its siblings.
        if (value[3] != 0 && value[3] != rewardRevision) {
            rewardRevision = value[3];
            rewardOpen = true;
            confirming = false;
            bringToFront();
        }
        sheet.setVisibility(rewardOpen ? VISIBLE : GONE);
        hud.invalidate();
        sheet.invalidate();
        // Layout is redone on every update because scale depends on the current size.
        layoutChildren();
        // Automatic next floor needs value[4] and value[5] nonzero and value[8] zero; the revision
        // is recorded only if send succeeds, so a throttled attempt retries on a later update.
        if (value[4] != 0 && value[5] != 0 && value[8] == 0
                && nextFloorRevision != value[2])
            if (send("/nextfloor"))
                nextFloorRevision = value[2];
    }

    /**
     * Refuses when there is no state, state[1] is zero or the cooldown has not passed. The
     * cooldown starts only after the host accepts: 150 ms for anything starting with "/revive",
     * which includes /revivedialog, and 1000 ms otherwise. Example: /nextfloor accepted at uptime
     * 5000 blocks every command until 6000.
     */
    private boolean send(String command) {
        if (state == null || state[1] == 0
                || SystemClock.uptimeMillis() < nextCommand)
            return false;
        if (!host.command(command))
            return false;
        nextCommand = SystemClock.uptimeMillis()
                + (command.startsWith("/revive") ? 150 : 1000);
        return true;
    }

    /**
     * Returns true only when it actually closed the sheet, so the caller can tell whether the back
     * press was consumed.
     */
    boolean back() {
        if (!rewardOpen) return false;
        rewardOpen = false;
        confirming = false;
        sheet.setVisibility(GONE);
        return true;
    }

    void release() {
        back();
        setVisibility(GONE);
        hud.setVisibility(GONE);
        for (TextView text : missions) text.setVisibility(GONE);
        state = null;
    }

    /**
     * Screen coordinates hit the revive button while it is shown, or the sheet while it is open.
     */
    boolean focusScreen(float x, float y) {
        return getVisibility() == VISIBLE
                && (revive.isShown() && inside(revive, x, y)
                || rewardOpen && inside(sheet, x, y));
    }

    boolean hitScreen(float x, float y) {
        if (getVisibility() != VISIBLE) return false;
        return hud.isShown() && hud.hitScreen(x, y) || focusScreen(x, y);
    }

    /**
     * getWidth and getHeight report unscaled layout sizes, so they are multiplied by scale to
     * match the pivot-0 scaled area on screen.
     */
    private boolean inside(View view, float x, float y) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return x >= location[0] && y >= location[1]
                && x < location[0] + view.getWidth() * scale
                && y < location[1] + view.getHeight() * scale;
    }

    private void layoutChildren() {
        // The smaller axis ratio keeps the design aspect; the 0.01 floor avoids a zero scale, and
        // a division by zero below, before the view is measured.
        scale = Math.max(0.01f, Math.min(getWidth() / 960f,
                getHeight() / 540f));
        for (View view : new View[]{hud, sheet, revive}) {
            view.setPivotX(0);
            view.setPivotY(0);
            view.setScaleX(scale);
            view.setScaleY(scale);
        }
        for (TextView view : missions) {
            view.setPivotX(0);
            view.setPivotY(0);
            view.setScaleX(scale);
            view.setScaleY(scale);
            // Dividing by scale makes the strip span the full width after scaling; at 1920x1080,
            // scale 2 gives 960 design pixels.
            view.setLayoutParams(new LayoutParams(Math.max(1, Math.round(
                    getWidth() / scale)), 35));
            view.setX(0);
            view.setY(100 * scale);
        }
        revive.setX(10 * scale);
        revive.setY(90 * scale);
        // The HUD is pinned to the top-right corner and the sheet is centered.
        hud.setX(getWidth() - 170 * scale);
        hud.setY(0);
        sheet.setX((getWidth() - 500 * scale) / 2f);
        sheet.setY((getHeight() - 467 * scale) / 2f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutChildren();
    }

    /**
     * Turkish gets a ". Kat" suffix and every other language "F", so 7 becomes "7. Kat" or "7F".
     */
    private String floor(int value) {
        return value + (PcGameLocale.language().equals("tr") ? ". Kat" : "F");
    }

    /**
     * Seconds in state[11] are clamped at 0 and shown in whole minutes; 125 gives 2.
     */
    private String beadTip() {
        return text("BEAD_TIME_REMAINING_TO_GET").replace("%d",
                Integer.toString(Math.max(0, state[11]) / 60));
    }

    // A prism is complete when all 30 of its box bits are set.
    private boolean complete(int prism) {
        return state[prism + 12] == 0x3fffffff;
    }

    /**
     * The 12x10 grid holds two interleaved prisms: a cell belongs to prism column%2 only when row
     * parity matches, and column/2 + row/2*6 gives 30 bit indices per prism. Example: column 3,
     * row 5 is prism 1, bit 13; it is ready when that bit is clear and both the column and row
     * counters reach 50.
     */
    private boolean ready(int column, int row) {
        int prism = column % 2;
        int bit = column / 2 + row / 2 * 6;
        return prism == row % 2 && (state[12 + prism] & (1 << bit)) == 0
                && state[17 + column] >= 50 && state[29 + row] >= 50;
    }

    /**
     * Reward 1 needs prism 0 complete, 2 needs prism 1 complete, and any other value needs both
     * state[14] and state[15] positive; otherwise the matching tooltip appears as a notice.
     */
    private void claim(int prism) {
        boolean can = prism == 1 ? complete(0)
                : prism == 2 ? complete(1)
                : state[14] > 0 && state[15] > 0;
        if (can)
            send("/cz_reward " + prism);
        else
            host.notice(text(prism == 1 ? "CZ_REWARD_TOOLTIP_YELLOW_BOX"
                    : prism == 2 ? "CZ_REWARD_TOOLTIP_GREEN_BOX"
                    : "CZ_REWARD_TOOLTIP_ALL_BOX"));
    }

    /**
     * Clears the pending flags without running any confirm action, so grid taps and revive prompts
     * work again.
     */
    void cancelQuestion() {
        confirming = false;
        reviveQuestion = false;
    }

    // Returns the 46-value zodiac state from the native client.
    private static native int[] nativeSnapshot();

    private final class Sheet extends View {
        Sheet(Context context) {
            super(context);
            setClickable(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (state == null) return;
            if (board != null) {
                board.setBounds(0, 0, 500, 467);
                board.draw(canvas);
            }
            drawImage(canvas, "reward-background", 0, 0);
            text(canvas, text("CZ_REWARD_WINDOW_TITLE"), 250, 8, 0xffeee6d5, 12);
            text(canvas, "×", 480, 8, 0xffffffff, 15);
            // Counters below 50 are drawn red against the fixed 50 target.
            for (int column = 0; column < 12; column++) {
                text(canvas, Integer.toString(state[17 + column]), 165 + 28 * column,
                        104, state[17 + column] >= 50 ? 0xffffffff : 0xffff7777, 10);
                text(canvas, "50", 165 + 28 * column, 125, 0xffffffff, 10);
            }
            for (int row = 0; row < 10; row++) {
                text(canvas, Integer.toString(state[29 + row]), 109,
                        153 + 28 * row, state[29 + row] >= 50 ? 0xffffffff : 0xffff7777, 10);
                text(canvas, "50", 137, 153 + 28 * row, 0xffffffff, 10);
            }
            // Only cells whose row parity matches their prism are drawn: checked cells show the
            // clear image, ready ones the check image, and the rest are left blank.
            for (int column = 0; column < 12; column++)
                for (int row = 0; row < 10; row++) {
                    int prism = column % 2;
                    if (prism != row % 2) continue;
                    boolean checked = (state[12 + prism] & (1
                            << (column / 2 + row / 2 * 6))) != 0;
                    if (!checked && !ready(column, row)) continue;
                    drawImage(canvas, "reward/" + (checked ? "clear_" : "check_")
                            + (prism == 0 ? "yellow" : "green"),
                            153 + 28 * column, 147 + 28 * row);
                }
            drawImage(canvas, "reward/btn_yellow_" + (complete(0) ? "default"
                    : "inactive"), 11, 430);
            drawImage(canvas, "reward/btn_green_" + (complete(1) ? "default"
                    : "inactive"), 99, 430);
            drawImage(canvas, "reward/btn_gold_" + (state[14] > 0 && state[15] > 0
                    ? "default" : "down"), 391, 430);
            text(canvas, Integer.toString(state[14]), 71, 442, 0xffffffff, 10);
            text(canvas, Integer.toString(state[15]), 159, 442, 0xffffffff, 10);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Non-up events are consumed so the gesture stays with the sheet; actions happen only
            // on ACTION_UP.
            if (state == null) return false;
            if (event.getActionMasked() != MotionEvent.ACTION_UP)
                return true;
            float x = event.getX(), y = event.getY();
            // Taps are ignored while a question is pending, so confirmations cannot stack.
            if (confirming) return true;
            if (x >= 466 && y < 32) {
                back();
                return true;
            }
            // In the bottom strip, taps between 180 and 390 are consumed without action.
            if (y >= 430) {
                if (x < 90) claim(1);
                else if (x < 180) claim(2);
                else if (x > 390) claim(3);
                return true;
            }
            // Cells are 28 design pixels: x=250 gives column 3 and y=300 gives row 5; the right
            // bound 489 keeps the column at most 11.
            if (x >= 153 && x < 489 && y >= 147 && y < 427) {
                int column = (int) (x - 153) / 28;
                int row = (int) (y - 147) / 28;
                if (ready(column, row)) {
                    // The captured revision makes the confirmation do nothing if the sheet was
                    // closed or reopened for a new reward in the meantime.
                    int revision = rewardRevision;
                    int prism = column % 2;
                    int bit = column / 2 + row / 2 * 6;
                    confirming = true;
                    host.question(text("CZ_REWARD_QUESTION_COMPLETE"), () -> {
                        confirming = false;
                        if (rewardOpen && rewardRevision == revision)
                            send("/cz_check_box " + prism + " " + bit);
                    });
                }
                return true;
            }
            // The header row and the left column show item names, with the id offset by the tapped
            // column or row.
            if (y >= 62 && y < 90 && x >= 152 && x < 488)
                host.notice(host.item(33001 + (int) (x - 152) / 28));
            else if (x >= 68 && x < 96 && y >= 146 && y < 426)
                host.notice(host.item(33013 + (int) (y - 146) / 28));
            return true;
        }
    }

    private final class Hud extends View {
        Hud(Context context) {
            super(context);
        }

        /**
         * The bead icon is always tappable; the jump area counts only while the timer shows and
         * state[5] is nonzero.
         */
        private boolean accepts(float x, float y) {
            return x >= 0 && x < 30 && y >= 0 && y < 35
                    || timerVisible() && state[5] != 0 && x >= 73
                    && x < 131 && y >= 115 && y < 155;
        }

        boolean hitScreen(float x, float y) {
            int[] location = new int[2];
            getLocationOnScreen(location);
            // Screen coordinates are turned into design pixels by subtracting the on-screen origin
            // and dividing by scale.
            return accepts((x - location[0]) / scale, (y - location[1]) / scale);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (state == null) return;
            drawImage(canvas, "bead/bead_default", 0, 0);
            text(canvas, Integer.toString(state[10]), 18, 19, 0xffffffff, 10);
            if (!timerVisible()) return;
            drawImage(canvas, "timer/bg_12zi_timer", 34, 0);
            // Remaining fraction state[8]/state[9], clamped to 0..1; 30 of 120 gives 0.25, a 90°
            // wedge from the top clockwise around the center (102, 68), which clips the gauge
            // image.
            float sweep = state[9] > 0 ? Math.max(0, Math.min(1,
                    state[8] / (float) state[9])) : 0;
            if (sweep > 0) {
                Path path = new Path();
                path.moveTo(102, 68);
                path.arcTo(new RectF(2, -32, 202, 168), -90, sweep * 360);
                path.close();
                canvas.save();
                canvas.clipPath(path);
                drawImage(canvas, "timer/gauge_timer", 33, -1);
                canvas.restore();
            }
            // A positive state[7] shows floor state[6]+state[7]; otherwise a minus sign.
            text(canvas, state[7] > 0
                            ? floor(state[6] + state[7]) : "−",
                    102, 40, 0xffff4444, 14);
            // state[8] is shown as minutes and seconds, so 125 becomes "02:05".
            text(canvas, String.format(Locale.ROOT, "%02d:%02d",
                    state[8] / 60, state[8] % 60), 102, 62, 0xffffffff, 11);
            text(canvas, floor(state[6]), 102, 78, 0xffffd40b, 14);
            if (state[5] != 0)
                drawImage(canvas, "timer/btn_jump_default", 73, 115);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (state == null) return false;
            float x = event.getX(), y = event.getY();
            // A down outside the accepted areas returns false so the touch reaches views below; on
            // up, the bead area shows the tip, and otherwise y of at least 112 sends /jumpfloor
            // while state[5] is nonzero.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                    && !accepts(x, y))
                return false;
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                if (x < 30 && y < 35) host.notice(beadTip());
                else if (state[5] != 0 && y >= 112) send("/jumpfloor");
            }
            return true;
        }
    }
}

/*
 * Shows a draggable, scaled overlay panel that runs a fishing minigame from server state arrays.
 * update compares revision counters in the array against the last values seen to open or hide the
 * panel, schedule notices and report refusal codes, and it reloads PcFishingLocale when the game
 * locale revision changes. onDraw advances PcFishingGameModel every frame and keeps redrawing
 * while open. onTouchEvent routes taps to closing, title-bar dragging or the model's click, and
 * reports results through Host. Placement is kept as fractional anchors in SharedPreferences, so
 * the position survives size changes.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/** Server-owned PC fishing panel with original assets and locale text. */
final class PcFishingView extends View {
    interface Host {
        boolean send(int state, int value, int revision);
        void notice(String text);
        void changed();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Host host;
    private final PcFishingGameModel model = new PcFishingGameModel(new Random());
    private final Map<String, Bitmap> images = new HashMap<>();
    private final Drawable board;
    private final SharedPreferences placement;
    private boolean ready;
    private boolean dragging;
    private float anchorX;
    private float anchorY;
    private float left;
    private float top;
    private float scale = 1f;
    /**
     * Incremented on every unbind, so notice callbacks posted earlier can see they are stale.
     */
    private int epoch;
    /**
     * Reset to -1 on unbind, so the next bound update acts on state[4] unless that is also -1.
     */
    private int serverRevision = -1;
    private int statusRevision;
    private int noticeRevision;
    /**
     * Starts at -1, so the first bound update loads the locale unless PcGameLocale.revision() also
     * returns -1.
     */
    private int localeRevision = -1;
    /**
     * Start time of the current session, used to pick the fish animation frame.
     */
    private long started;
    /**
     * Pointer position and panel position recorded at the touch that began a drag.
     */
    private float dragX;
    private float dragY;
    private float startX;
    private float startY;
    private PcFishingLocale locale;

    /**
     * The panel is laid out in fixed 292 by 263 units, which layoutPanel scales to the view.
     */
    PcFishingView(Context context, Typeface font, PcThinBoard thinBoard, Host host) {
        super(context);
        this.host = host;
        paint.setTypeface(font);
        placement = context.getSharedPreferences("pc_fishing_window", Context.MODE_PRIVATE);
        anchorX = placement.getFloat("x", 0.5f);
        anchorY = placement.getFloat("y", 0.5f);
        board = thinBoard == null ? null : thinBoard.create(getResources(), 292, 263);
        String[] assets = {
                "fishing_background_water", "fishing_goal_circle", "fishing_goal_count", "fishing_timer_base",
                "fishing_timer_gauge", "fishing_effect_hit", "fishing_effect_miss", "fishing_fish_1",
                "fishing_fish_2", "fishing_fish_3", "fishing_fish_4", "fishing_effect_wave_1", "fishing_effect_wave_2",
                "fishing_effect_wave_3", "fishing_effect_wave_4"
        };
        for (String asset : assets) {
            images.put(asset, PcUiTextures.load(context.getAssets(), "pc/ui/fishing/" + asset + ".png"));
        }
        for (String asset : new String[]{"titlebar_left", "titlebar_center", "titlebar_right"}) {
            images.put(asset, PcUiTextures.load(context.getAssets(), "pc/ui/inventory/" + asset + ".tga"));
        }
        PcUiSubImage close = PcUiSubImage.load(context.getAssets(), "pc/ui/taskbar/close_button_01.sub");
        if (close != null) {
            Bitmap atlas = PcUiTextures.load(context.getAssets(), "pc/ui/taskbar/" + close.atlasName);
            if (atlas != null) {
                // The close button is cut out of its taskbar atlas using the rectangle from the
                // sub file.
                images.put("close", Bitmap.createBitmap(atlas, close.source.left, close.source.top,
                        close.source.width(), close.source.height()));
                if (images.get("close") != atlas) atlas.recycle();
            }
        }
        // Load results are stored even when null, so containsValue(null) catches any failed
        // texture. "close" is absent when the sub file or its atlas failed.
        ready = board != null && !images.containsValue(null) && images.containsKey("close");
        setVisibility(GONE);
        setFocusable(true);
    }

    boolean blocksGame() { return model.open; }

    /**
     * Reads state[2] as the open flag, [3] as the value passed to model.open, [4] as panel
     * revision, [5] as notice revision, [6] and [7] as notice kind and item id, and [8] and [9] as
     * refusal code and its revision. An unbound or short array hides the panel, resets the
     * revisions so the next bound state is reprocessed, and bumps epoch to cancel pending notices.
     */
    void update(boolean bound, int[] state) {
        if (!bound || state == null || state.length < 10) {
            if (model.open) hide();
            serverRevision = -1;
            statusRevision = 0;
            noticeRevision = 0;
            epoch++;
            return;
        }
        // If loading fails, the previous locale stays in use and localeRevision is left unchanged,
        // so the load is retried on the next update.
        if (PcGameLocale.revision() != localeRevision) {
            try {
                locale = new PcFishingLocale(path -> PcAssets.open(getContext().getAssets(), path),
                        PcGameLocale.language());
                localeRevision = PcGameLocale.revision();
            } catch (IOException exception) {
                Log.e("Korhan2Fishing", "Locale unavailable", exception);
            }
        }
        if (state[4] != serverRevision) {
            serverRevision = state[4];
            if (state[2] != 0) {
                // Without every asset the panel cannot be drawn, so the session is answered at
                // once with state 2, the same reply as closing.
                if (ready) {
                    started = SystemClock.uptimeMillis();
                    model.open(state[3], started);
                    setVisibility(VISIBLE);
                    bringToFront();
                    host.changed();
                    invalidate();
                } else {
                    host.send(2, 0, serverRevision);
                    Log.e("Korhan2Fishing", "Original PC panel asset missing");
                }
            } else {
                hide();
            }
        }
        if (state[5] != noticeRevision) {
            noticeRevision = state[5];
            int kind = state[6], id = state[7], snapshot = epoch;
            // Kinds 3 and 4 are delayed 2000 ms and other positive kinds are posted at once. Kind
            // 0 or less only records the revision. The epoch snapshot drops the notice if the view
            // was unbound meanwhile.
            if (kind > 0) postDelayed(() -> {
                if (snapshot == epoch && locale != null && PcGameLocale.current() != null) {
                    host.notice(locale.notice(PcGameLocale.current(), kind, id));
                }
            }, kind == 3 || kind == 4 ? 2000 : 0);
        }
        if (state[9] != statusRevision) {
            statusRevision = state[9];
            String key = PcFishingLocale.statusKey(state[8]);
            if (!key.isEmpty() && PcGameLocale.current() != null) {
                host.notice(PcGameLocale.current().text(key));
            }
        }
    }

    /**
     * Saves placement when closed mid-drag, because once the model is closed onTouchEvent returns
     * before it sees the release.
     */
    private void hide() {
        if (dragging) {
            placement.edit().putFloat("x", anchorX).putFloat("y", anchorY).apply();
        }
        dragging = false;
        model.close();
        setVisibility(GONE);
        host.changed();
    }

    /**
     * Reports cancellation as state 2 with the current revision, then hides. It returns false when
     * nothing is open so the caller can handle Back elsewhere.
     */
    boolean back() {
        if (!model.open) return false;
        host.send(2, 0, serverRevision);
        hide();
        return true;
    }

    /**
     * Fits the panel to 85% of the width and 82% of the height, capped at 2.2. In a 1080 by 1920
     * view the fits are 3.14 and 5.99, so scale is 2.2, and anchors of 0.5 give left
     * (1080-642.4)*0.5 = 218.8 and top (1920-578.6)*0.5 = 670.7.
     */
    private void layoutPanel() {
        scale = Math.min(2.2f, Math.min(getWidth() * 0.85f / 292, getHeight() * 0.82f / 263));
        left = Math.max(0, getWidth() - 292 * scale) * anchorX;
        top = Math.max(0, getHeight() - 263 * scale) * anchorY;
    }

    private void image(Canvas canvas, String key, float x, float y) {
        Bitmap bitmap = images.get(key);
        if (bitmap != null) canvas.drawBitmap(bitmap, x, y, paint);
    }

    @Override protected void onDraw(Canvas canvas) {
        if (!model.open) return;
        long now = SystemClock.uptimeMillis();
        model.advance(now);
        // A timeout is treated like the player closing, so the server is told via back.
        if (now >= model.deadline) {
            back();
            return;
        }
        layoutPanel();
        canvas.save();
        canvas.translate(left, top);
        canvas.scale(scale, scale);
        paint.setColor(Color.WHITE);
        paint.setAlpha(255);
        paint.setColorFilter(null);
        board.setBounds(0, 0, 292, 263);
        board.draw(canvas);
        PcTitleBar.draw(canvas, paint, images.get("titlebar_left"), images.get("titlebar_center"),
                images.get("titlebar_right"), 8, 7, 276);
        image(canvas, "close", 263, 10);
        paint.setTextAlign(Paint.Align.CENTER);
        PcTextSizes.paint(paint, 10, Typeface.NORMAL);
        paint.setColor(0xfff0dfc0);
        if (PcGameLocale.current() != null) {
            canvas.drawText(PcGameLocale.current().text("FISHING_RENEWAL_TITLE"), 140, 22, paint);
        }
        paint.setColor(Color.WHITE);
        canvas.save();
        canvas.translate(7, 29);
        // The playfield is 278 by 226 units at (7, 29), the same region onTouchEvent passes to
        // model.click.
        canvas.clipRect(0, 0, 278, 226);
        image(canvas, "fishing_background_water", 0, 0);
        // The goal circle is tinted red while the fish is in the goal and no hit effect is
        // showing.
        if (model.inGoal && now >= model.hangUntil) {
            paint.setColorFilter(new LightingColorFilter(0xffffb2b2, 0));
        }
        image(canvas, "fishing_goal_circle", 68, 42);
        paint.setColorFilter(null);
        canvas.save();
        canvas.rotate(model.rotation, model.x + 15, model.y + 15);
        // Cycles fish frames 1 to 4, one every 100 ms since started.
        image(canvas, "fishing_fish_" + ((now - started) / 100 % 4 + 1), model.x, model.y);
        canvas.restore();
        if (model.waveAt != 0 && now - model.waveAt < 400) {
            // Four wave frames span 400 ms, so 250 ms after waveAt shows frame 3.
            image(canvas, "fishing_effect_wave_" + ((now - model.waveAt) / 100 + 1), model.waveX, model.waveY);
        }
        if (now < model.hangUntil) {
            // The offset grows as hangUntil approaches and is zero at 500 ms before it, so the hit
            // effect drifts up and right.
            image(canvas, "fishing_effect_hit", model.effectX + (500 - (model.hangUntil - now)) * 0.015f,
                    model.effectY - (500 - (model.hangUntil - now)) * 0.02f);
        }
        if (now < model.missUntil) {
            image(canvas, "fishing_effect_miss", model.effectX + 10 + (200 - (model.missUntil - now)) * 0.07f,
                    model.effectY - 5 - (200 - (model.missUntil - now)) * 0.07f);
        }
        canvas.restore();
        if (now < model.hangUntil) paint.setColorFilter(new LightingColorFilter(0xff807f80, 0));
        image(canvas, "fishing_goal_count", 212, 34);
        paint.setColorFilter(null);
        paint.setColor(Color.WHITE);
        canvas.drawText(model.goals + " / 3", 257, 52, paint);
        image(canvas, "fishing_timer_base", 35, 223);
        // The gauge turns red during a miss or in the last 5000 ms before the deadline.
        if (now < model.missUntil || model.deadline - now <= 5000) {
            paint.setColorFilter(new LightingColorFilter(0xffff0000, 0));
        }
        canvas.save();
        // The clip width is 223 times model.remaining(now), so 0.5 shows 111.5 units of the gauge.
        canvas.clipRect(35, 223, 35 + 223 * model.remaining(now), 251);
        image(canvas, "fishing_timer_gauge", 35, 223);
        canvas.restore();
        paint.setColorFilter(null);
        canvas.restore();
        // Requests the next frame for as long as the panel is open.
        postInvalidateOnAnimation();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (!model.open) return false;
        // While dragging, every event is consumed. The panel is clamped inside the view and the
        // anchors are recomputed as fractions of the free space, falling back to 0.5 when there is
        // none. Release or cancel saves them.
        if (dragging) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_MOVE) {
                float maxX = Math.max(0, getWidth() - 292 * scale);
                float maxY = Math.max(0, getHeight() - 263 * scale);
                left = Math.max(0, Math.min(maxX, startX + event.getX() - dragX));
                top = Math.max(0, Math.min(maxY, startY + event.getY() - dragY));
                anchorX = maxX > 0 ? left / maxX : 0.5f;
                anchorY = maxY > 0 ? top / maxY : 0.5f;
                invalidate();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                dragging = false;
                placement.edit().putFloat("x", anchorX).putFloat("y", anchorY).apply();
            }
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            layoutPanel();
            // Converts the touch into panel units with the same layout that onDraw uses.
            float x = (event.getX() - left) / scale;
            float y = (event.getY() - top) / scale;
            // The close box overlaps the title strip's right end, so it is tested first. The rest
            // of the strip left of x 253 starts a drag.
            if (x >= 253 && x <= 288 && y <= 35 && y >= 0) {
                back();
            } else if (x >= 0 && x < 253 && y >= 0 && y < 29) {
                dragging = true;
                dragX = event.getX();
                dragY = event.getY();
                startX = left;
                startY = top;
            } else if (x >= 7 && x < 285 && y >= 29 && y < 255) {
                int state = model.click(x - 7, y - 29, SystemClock.uptimeMillis());
                // A positive click result is sent as state 1. A failed send or result 3 closes the
                // panel through back, which also sends state 2.
                if (state > 0 && (!host.send(1, state, serverRevision) || state == 3)) back();
                invalidate();
            }
            performClick();
        }
        // Every event is consumed while open, so touches never reach views beneath the panel.
        return true;
    }

    @Override public boolean performClick() {
        // Calls super so click listeners and accessibility events still run, and always reports
        // the click as handled.
        super.performClick();
        return true;
    }
}

/*
 * Offline test activity that loads the native libraries and assets, then shows the
 * character-select intro view for the probe kind in the intent extra "kind" and checks how it is
 * laid out. Kinds 3 and 4 hand off to other probe activities. After two delayed placement passes,
 * it logs the screen bounds of each required element and fails if any element leaves the root. For
 * each button it injects a down/up pair at the scaled center and expects exactly one click.
 * Progress goes to the "ProportionalProbe" log tag as TAP, BOUNDS and PASS lines, and failures
 * throw AssertionError.
 */
package com.fenlemex.client.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/** Offline probe that checks intro views stay inside the viewport and receive transformed touches. */
public final class PcProportionalProbeActivity extends Activity {
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Immersive full screen with the screen kept on, so the root gets the whole display for
        // the bounds checks.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
        try {
            // Both libraries load before asset and locale setup, which the views below depend on.
            System.loadLibrary("EOSSDK");
            System.loadLibrary("fenlemex-mobile");
            PcAssets.initialize(this);
            PcGameLocale.initialize(this);
            Typeface font = PcAssets.font(
                    getAssets(), "pc/ui/intro-controls/tahoma.ttf");
            FrameLayout root = new FrameLayout(this);
            setContentView(root);
            Intent intent = getIntent();
            int probeType = intent.getIntExtra("kind", 0);
            // Kinds 3 and 4 start their own probe and finish this one, so the checks below only
            // cover kinds 0..2.
            if (probeType == 3) {
                startActivity(new Intent(this, PcSplitInventoryProbeActivity.class));
                finish();
                return;
            }
            if (probeType == 4) {
                startActivity(new Intent(this, PcGuildProbeActivity.class));
                finish();
                return;
            }
            PcCharacterSelectView view = new PcCharacterSelectView(
                    this, PcIntroLocale.load(getAssets()), font, probeType);
            // Fixed 960x600 design size; PcIntroViewport.place fits it to the root again on every
            // root layout change.
            root.addView(view, new FrameLayout.LayoutParams(960, 600));
            root.addOnLayoutChangeListener(
                    (v, l, t, r, b, ol, ot, orr, ob) ->
                            PcIntroViewport.place(view, root));
            if (probeType == 0) {
                // Fill a sample slot so the select screen has content to lay out.
                view.setSlot(0, "Offline Test", 75, 0, "", 0);
                view.empire(1);
            }
            // Kind 0 is the select screen, kind 1 creation, and any other kind the empire screen;
            // these buttons are enabled and log taps for manual use.
            String[] ids = probeType == 0
                    ? new String[] {"start_button", "exit_button"}
                    : probeType == 1
                    ? new String[] {"create_button", "cancel_button"}
                    : new String[] {"select_button", "exit_button"};
            for (String id : ids) {
                view.button(id).setEnabled(true);
                view.button(id).setOnClickListener(
                        c -> Log.i("ProportionalProbe", "TAP " + id));
            }
            // Waits 500 ms, places the view once more, then waits another 300 ms so the checks see
            // the settled transform.
            root.postDelayed(() -> {
                PcIntroViewport.place(view, root);
                root.postDelayed(() -> {
                    String[] requiredIds = probeType == 0
                            ? new String[] {
                                "start_button", "exit_button",
                                "character_discriptionboard", "character_board"}
                            : probeType == 1
                            ? new String[] {
                                "create_button", "cancel_button",
                                "character_discriptionboard"}
                            : new String[] {
                                "select_button", "exit_button", "empire_board"};
                    for (String id : requiredIds) {
                        View target = view.element(id);
                        int[] screen = new int[2];
                        target.getLocationOnScreen(screen);
                        // The intro view's scale turns child sizes into screen pixels, while
                        // getLocationOnScreen already includes it.
                        float scale = view.getScaleX();
                        Log.i("ProportionalProbe", "BOUNDS " + id
                                + " " + screen[0] + " " + screen[1]
                                + " " + target.getWidth() * scale
                                + " " + target.getHeight() * scale
                                + " viewport="
                                + root.getWidth() + "x" + root.getHeight());
                        int[] rootScreen = new int[2];
                        root.getLocationOnScreen(rootScreen);
                        // One pixel of slack on the right and bottom edges absorbs rounding of the
                        // scaled sizes.
                        if (screen[0] < rootScreen[0]
                                || screen[1] < rootScreen[1]
                                || screen[0] + target.getWidth() * scale
                                        > rootScreen[0] + root.getWidth() + 1
                                || screen[1] + target.getHeight() * scale
                                        > rootScreen[1] + root.getHeight() + 1) {
                            throw new AssertionError("Clipped intro node: " + id);
                        }
                        if (id.endsWith("button")) {
                            int[] clicks = {0};
                            // Replaces the logging listener with a counter for the injected tap.
                            view.button(id).setOnClickListener(
                                    v -> clicks[0]++);
                            // The touch point is the element center in root coordinates, because
                            // the events go to the root and must pass through the view's transform
                            // to reach the button.
                            float x = screen[0] - rootScreen[0]
                                    + target.getWidth() * scale / 2f;
                            float y = screen[1] - rootScreen[1]
                                    + target.getHeight() * scale / 2f;
                            long now = SystemClock.uptimeMillis();
                            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                                // DOWN (action 0) gets time now and UP (action 1) gets now + 20
                                // ms.
                                MotionEvent event = MotionEvent.obtain(
                                        now, now + action * 20, action, x, y, 0);
                                root.dispatchTouchEvent(event);
                                event.recycle();
                            }
                            // The count is checked one message later, because a button posts its
                            // click when the up event arrives.
                            root.post(() -> {
                                if (clicks[0] != 1) {
                                    throw new AssertionError("Transformed touch missed: " + id);
                                }
                                Log.i("ProportionalProbe", "PASS transformed view dispatch " + id);
                            });
                        }
                    }
                }, 300);
            }, 500);
        } catch (Exception e) {
            // Only setup failures inside onCreate are wrapped here; the delayed checks throw later
            // on their own.
            throw new IllegalStateException("Offline proportional fixture", e);
        }
    }
}

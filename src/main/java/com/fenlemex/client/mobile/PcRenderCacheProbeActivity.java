/*
 * Runs an on-device check that the taskbar's cached status-gauge drawing gives exactly the same
 * pixels as its direct drawing, and that the minimap camera fan mask matches a fan built from
 * trigonometry. The work is posted to the main looper. It loads both native libraries and
 * initializes assets and locale before any view is built. Every comparison goes through check,
 * which counts calls in checks and throws AssertionError on the first mismatch. The catch around
 * the whole run turns any throwable into a FAIL line in the log and on screen; otherwise a PASS
 * message reports the count.
 */
package com.fenlemex.client.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class PcRenderCacheProbeActivity extends Activity {
    private int checks;

    /**
     * The counter goes up before the test, so a failing check is counted too; the thrown
     * AssertionError ends the whole run at the catch below.
     */
    private void check(boolean ok, String what) {
        checks++;
        if (!ok) throw new AssertionError(what);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        FrameLayout root = new FrameLayout(this);
        setContentView(root);
        TextView result = new TextView(this);
        result.setTextColor(0xffffffff);
        root.addView(result);
        // Posting defers the probe until onCreate has returned, while keeping it on the UI thread
        // that the views need.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                System.loadLibrary("EOSSDK");
                System.loadLibrary("fenlemex-mobile");
                PcAssets.initialize(this);
                PcGameLocale.initialize(this);
                PcTaskbarView taskbar = new PcTaskbarView(this);
                taskbar.setMobileStatusOnly();
                check(taskbar.hasPcAssets(), "Original taskbar assets");
                taskbar.layout(0, 0, 263, 47);
                // Both private drawing methods are reached by reflection; the direct one takes an
                // int frame index, while the cached one takes a long animation tick.
                Method direct = PcTaskbarView.class.getDeclaredMethod("drawStatusGaugesDirect",
                        Canvas.class, int.class);
                Method cached = PcTaskbarView.class.getDeclaredMethod("drawStatusGauges",
                        Canvas.class, long.class);
                direct.setAccessible(true);
                cached.setAccessible(true);
                float[] scales = {0.7f, 1f, 1.5f, 2f};
                // Incremented for every draw, so hud[0] is different in each of the 4 × 7 × 5 =
                // 140 states, and no two iterations feed identical HUD input.
                int cycle = 1;
                for (float scale : scales) {
                    for (int frame = 0; frame < 7; frame++) {
                        for (int batch = 0; batch < 5; batch++) {
                            int[] hud = new int[85];
                            hud[0] = cycle++;
                            // Each batch varies the inputs: batch 4 clears hud[1], batch 1 zeroes
                            // hud[5], batch 2 sets it to 999999, batch 3 zeroes hud[6], and
                            // hud[3], hud[7], hud[9] and both recovery values grow linearly with
                            // the batch.
                            hud[1] = batch == 4 ? 0 : 1;
                            hud[3] = batch * 230;
                            hud[4] = 1000;
                            hud[5] = batch == 1 ? 0 : batch == 2 ? 999999 : 16161;
                            hud[6] = batch == 3 ? 0 : 999999;
                            hud[7] = batch * 527;
                            hud[8] = 1946;
                            hud[9] = batch * 25;
                            hud[10] = 100;
                            taskbar.setHudState(hud);
                            int[] recovery = new int[37];
                            recovery[35] = batch * 100;
                            recovery[36] = batch * 50;
                            taskbar.setRecoveryPoints(recovery);
                            // The size is rounded up from the 263×47 layout; at scale 0.7 this
                            // gives 185×33, since 184.1 and 32.9 both round up.
                            Bitmap directBitmap = Bitmap.createBitmap(
                                    (int) Math.ceil(263 * scale), (int) Math.ceil(47 * scale),
                                    Bitmap.Config.ARGB_8888);
                            Bitmap cachedBitmap = Bitmap.createBitmap(directBitmap.getWidth(),
                                    directBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas directCanvas = new Canvas(directBitmap);
                            directCanvas.scale(scale, scale);
                            direct.invoke(taskbar, directCanvas, frame);
                            Canvas cachedCanvas = new Canvas(cachedBitmap);
                            cachedCanvas.scale(scale, scale);
                            // The tick is frame × 100, so direct frame 3 is compared with cached
                            // tick 300.
                            long animationTick = frame * 100L;
                            cached.invoke(taskbar, cachedCanvas, animationTick);
                            check(directBitmap.sameAs(cachedBitmap), "Fresh gauge pixels scale=" +
                                    scale + " frame=" + frame + " state=" + batch);
                            // Clearing the bitmap and drawing again 50 ticks later must reproduce
                            // the direct image from empty pixels, so the second cached draw has to
                            // paint the full gauges for the current state.
                            cachedBitmap.eraseColor(0);
                            cached.invoke(taskbar, cachedCanvas, animationTick + 50L);
                            check(directBitmap.sameAs(cachedBitmap),
                                    "Retained gauge pixels/state invalidation");
                            // Both bitmaps are freed each iteration, so the 140 pairs are never
                            // all held at once.
                            directBitmap.recycle();
                            cachedBitmap.recycle();
                        }
                    }
                }

                PcMinimapView minimap = new PcMinimapView(this, () -> {}, () -> {}, () -> {});
                root.addView(minimap);
                Field maskField = PcMinimapView.class.getDeclaredField("cameraMask");
                maskField.setAccessible(true);
                // The private mask path is only read; transform writes into a new Path, so each
                // angle starts again from the untouched source.
                Path maskSource = (Path) maskField.get(minimap);
                float[] angles = {-270f, -180f, -93.25f, 0f, 37.5f, 90f, 359f};
                for (float angle : angles) {
                    Matrix rotate = new Matrix();
                    rotate.setRotate(angle);
                    // Rotation about the origin and then translation to (83, 69), so the source
                    // mask must be drawn around (0, 0) for the comparison to hold.
                    rotate.postTranslate(83, 69);
                    Path transformed = new Path();
                    maskSource.transform(rotate, transformed);
                    Path geometric = new Path();
                    double center = Math.toRadians(angle);
                    // The reference fan starts 10 units out along the facing angle, then runs 82
                    // points on radius 64 in steps of 330/82 ≈ 4.024°; for angle 0 they go from
                    // −165° to about 160.98°.
                    geometric.moveTo(83 + (float) Math.cos(center) * 10,
                            69 + (float) Math.sin(center) * 10);
                    for (int point = 0; point < 82; point++) {
                        double degrees = angle - 165 + point * 330f / 82;
                        double radians = Math.toRadians(degrees);
                        geometric.lineTo(83 + (float) Math.cos(radians) * 64,
                                69 + (float) Math.sin(radians) * 64);
                    }
                    geometric.close();
                    // approximate flattens each path into triples of fraction, x and y, so the
                    // element-wise check also compares how length is spread along the outline.
                    float[] expected = geometric.approximate(0.001f);
                    float[] actual = transformed.approximate(0.001f);
                    // A different point count means a different outline shape, and is caught
                    // before the element loop could index past the shorter array.
                    check(expected.length == actual.length, "Fan topology");
                    for (int i = 0; i < expected.length; i++) {
                        check(Math.abs(expected[i] - actual[i]) < 0.001f,
                                "Camera fan position/angle changed");
                    }
                }
                // The count is 281 from the gauges plus, for each of the 7 angles, one length
                // check and one check per approximated value, so it depends on the output of
                // approximate.
                String message = "PASS PcRenderCache " + checks +
                        " checks; exact gauge pixels at four scales, all frames/states, " +
                        "camera geometry; offline only";
                Log.i("PcRenderCacheProbe", message);
                result.setText(message);
            } catch (Throwable error) {
                Log.e("PcRenderCacheProbe", "FAIL", error);
                result.setText("FAIL " + error);
            }
        });
    }
}

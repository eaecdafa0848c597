/*
 * Runs the app under Robolectric the way the device would: starts an activity, lets the main
 * looper run in steps, and follows what the app starts itself - the next activity of this app
 * (the old one is closed once it finishes) and this app's services, which Robolectric only
 * records. Intents for other apps (installer, settings) are kept in outside. Used by the tests
 * and by Start.
 */
package com.fenlemex.client.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

final class Device {
    final Application application = RuntimeEnvironment.getApplication();
    final List<Intent> outside = new ArrayList<>();
    final List<Service> services = new ArrayList<>();
    /** Each activity as it was started or brought forward, in order. */
    final List<String> history = new ArrayList<>();
    /** The activities of the app's task, the shown one last. */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final java.util.Set<ActivityController<? extends Activity>> stopped = new java.util.HashSet<>();
    /** Runs, once, while the finger of a hold ("X,Y/ms") is down; null after it ran. */
    Hold holding;
    /** The label of the latest input when it tapped a disabled view, which took no tap; else null. */
    String disabled;

    interface Hold {
        void run() throws IOException;
    }

    /** Starts the manifest's launcher as the home screen does. */
    static Device launch() {
        Application application = RuntimeEnvironment.getApplication();
        Device device = new Device();
        device.start(application.getPackageManager().getLaunchIntentForPackage(application.getPackageName()));
        return device;
    }

    /**
     * Starts the activity of intent over the shown one, which is stopped; with CLEAR_TOP, one of
     * that class already in the task comes forward instead, and the ones above it close.
     */
    Device start(Intent intent) {
        for (int i = stack.size() - 1; i >= 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0; i--) {
            if (!stack.get(i).get().getClass().getName().equals(intent.getComponent().getClassName())) continue;
            while (stack.size() > i + 1) close(stack.remove(stack.size() - 1));
            stopped.remove(stack.get(i));
            stack.get(i).newIntent(intent).restart().resume().visible();
            history.add(activity() + " brought forward");
            return this;
        }
        // As on a device, the shown activity pauses before the next one resumes, finishing or not.
        if (!stack.isEmpty() && stopped.add(stack.get(stack.size() - 1))) stack.get(stack.size() - 1).pause().stop();
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            stack.add(Robolectric.buildActivity(type, intent).setup());
            history.add(activity() + " started");
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * The extras of "key=value,...": a whole number as an int, true or false as a boolean, "@FILE"
     * as the bytes of that file, anything else as a string.
     */
    static android.os.Bundle extras(String text) throws IOException {
        android.os.Bundle extras = new android.os.Bundle();
        for (String pair : text.split(",")) {
            if (pair.isEmpty()) continue;
            String key = pair.substring(0, pair.indexOf('=')), value = pair.substring(pair.indexOf('=') + 1);
            if (value.matches("-?\\d+")) extras.putInt(key, Integer.parseInt(value));
            else if (value.equals("true") || value.equals("false")) extras.putBoolean(key, Boolean.parseBoolean(value));
            else if (value.startsWith("@")) extras.putByteArray(key, java.nio.file.Files.readAllBytes(new File(value.substring(1)).toPath()));
            else extras.putString(key, value);
        }
        return extras;
    }

    Activity activity() {
        return stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper for millis of app time, following started activities and services. */
    Device step(long millis) {
        for (long done = 0; done < millis; done += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, millis - done)));
            follow();
        }
        return this;
    }

    /** Steps in real time as well, so that background threads of the app get to run. */
    Device run(long millis) throws InterruptedException {
        for (long done = 0; done < millis; done += 50) {
            step(50);
            Thread.sleep(50);
        }
        return this;
    }

    /** Runs until the shown activity is of type, for at most millis of real time. */
    <T extends Activity> T await(Class<T> type, long millis) throws InterruptedException {
        for (long done = 0; done < millis && !type.isInstance(activity()); done += 50) run(50);
        if (!type.isInstance(activity())) throw new AssertionError("no " + type.getSimpleName() + " but " + screen());
        return type.cast(activity());
    }

    private void follow() {
        Intent service;
        while ((service = shadowOf(application).getNextStartedService()) != null) {
            if (!application.getPackageName().equals(service.getComponent().getPackageName())) continue;
            try {
                Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                services.add(Robolectric.buildService(type, service).create().startCommand(0, services.size() + 1).get());
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        }
        Intent next;
        while ((next = shadowOf(application).getNextStartedActivity()) != null) {
            if (next.getComponent() == null || !application.getPackageName().equals(next.getComponent().getPackageName())) {
                outside.add(next);
                continue;
            }
            start(next);
            for (ActivityController<? extends Activity> below : new ArrayList<>(stack)) {
                if (below.get().isFinishing() && below != stack.get(stack.size() - 1)) {
                    stack.remove(below);
                    close(below);
                }
            }
        }
    }

    /** The root views of the shown activity's windows (its own, dialogs, popups), bottom first. */
    List<View> windows() {
        // A dialog's window has the activity's token, a popup's the token of the activity's window.
        View decor = activity().getWindow().getDecorView();
        List<Object> tokens = Arrays.asList(activity().getWindow().getAttributes().token, decor.getWindowToken());
        List<View> roots = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.isAttachedToWindow() && root.getVisibility() == View.VISIBLE && root.getLayoutParams()
                    instanceof WindowManager.LayoutParams && tokens.contains(((WindowManager.LayoutParams) root.getLayoutParams()).token)) {
                roots.add(root);
            }
        }
        return roots;
    }

    /** The texts of the visible text views of every window, the topmost window first. */
    String screen() {
        List<String> out = new ArrayList<>();
        List<View> roots = windows();
        for (int w = roots.size() - 1; w >= 0; w--) collect(roots.get(w), out, null);
        return String.join(" | ", out);
    }

    private static void collect(View view, List<String> out, List<View> views) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (views != null) views.add(view);
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out, views);
        }
    }

    /**
     * The visible view, topmost window first, whose text or its first line or word(s) are label, whose hint or content
     * description is label, or, for "@name", whose image is the drawable resource name;
     * "label#n" is the n-th such view.
     */
    View find(String label) {
        return find(label, View.class);
    }

    /** The view that find(label) gives among the views of type. */
    View find(String label, Class<? extends View> type) {
        int skip = label.matches(".*#\\d+") ? Integer.parseInt(label.substring(label.lastIndexOf('#') + 1)) - 1 : 0;
        if (label.matches(".*#\\d+")) label = label.substring(0, label.lastIndexOf('#'));
        List<View> roots = windows();
        for (int w = roots.size() - 1; w >= 0; w--) {
            List<View> views = new ArrayList<>();
            collect(roots.get(w), null, views);
            for (View view : views) {
                if (!type.isInstance(view)) continue;
                if (label.startsWith("@") ? view instanceof ImageView && ((ImageView) view).getDrawable() != null
                        && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId()
                        == application.getResources().getIdentifier(label.substring(1), "drawable", application.getPackageName())
                        : view instanceof TextView && ((((TextView) view).getText() + "\n").startsWith(label + "\n")
                        || (((TextView) view).getText() + " ").startsWith(label + " ")
                        || label.equals(String.valueOf(((TextView) view).getHint())))
                        || label.equals(String.valueOf(view.getContentDescription()))) {
                    if (skip-- == 0) return view;
                }
            }
        }
        throw new AssertionError("nothing shows " + label + " on " + screen());
    }

    /**
     * Taps the view that shows label, or types into it for "label=text" ("=text" types into the focused field, else the last field shown); "launcher" starts the launcher again,
     * "back" presses Back, "home" sends the app to the background, "notification T" taps the notification titled T, "pick FILE" answers the image picker the app asked for with FILE, "X,Y" touches the screen point X,Y and "X,Y>X2,Y2" drags from it to X2,Y2, each
     * through the activity's touch dispatch; "X,Y/ms" and "X,Y/ms>X2,Y2" hold the finger down for ms first.
     */
    Device input(String action) {
        disabled = null;
        if (action.matches("[\\d.]+,[\\d.]+(/\\d+)?(>[\\d.]+,[\\d.]+)?")) {
            String[] ends = action.split(">");
            float[] from = point(ends[0].split("/")[0]), to = point(ends[ends.length - 1].split("/")[0]);
            long down = android.os.SystemClock.uptimeMillis();
            touch(down, MotionEvent.ACTION_DOWN, from);
            if (ends[0].contains("/")) {
                step(Long.parseLong(ends[0].split("/")[1]));
                if (holding != null) {
                    try {
                        holding.run();
                    } catch (IOException e) {
                        throw new java.io.UncheckedIOException(e);
                    }
                    holding = null;
                }
            }
            for (int i = 1; i <= 8 && ends.length > 1; i++) {
                touch(down, MotionEvent.ACTION_MOVE, new float[] {from[0] + (to[0] - from[0]) * i / 8, from[1] + (to[1] - from[1]) * i / 8});
                step(20);
            }
            touch(down, MotionEvent.ACTION_UP, to);
        } else if (action.equals("back")) {
            activity().onBackPressed();
        } else if (action.equals("home")) {
            if (stopped.add(controller())) controller().pause().stop();
        } else if (action.startsWith("notification ")) {
            // Taps the posted notification with that title: its intent starts as the system would.
            for (android.app.Notification posted : shadowOf(application.getSystemService(android.app.NotificationManager.class)).getAllNotifications()) {
                if (action.substring(13).equals(posted.extras.getString(android.app.Notification.EXTRA_TITLE))) {
                    start(shadowOf(posted.contentIntent).getSavedIntent());
                }
            }
        } else if (action.startsWith("pick ")) {
            // The image picker that the app asked for answers with that file.
            Intent asked = null;
            for (Intent intent : outside) if (Intent.ACTION_GET_CONTENT.equals(intent.getAction())) asked = intent;
            shadowOf(activity()).receiveResult(asked, Activity.RESULT_OK,
                    new Intent().setData(android.net.Uri.fromFile(new java.io.File(action.substring(5)))));
        } else if (action.equals("launcher")) {
            start(application.getPackageManager().getLaunchIntentForPackage(application.getPackageName()));
        } else if (action.startsWith("=")) {
            // A panel in its own window over the activity takes it in its focused field, else in its first empty one.
            List<View> roots = windows(), fields = new ArrayList<>();
            for (int w = roots.size() - 1; w > 0 && fields.isEmpty(); w--) collect(roots.get(w), null, fields);
            fields.removeIf(view -> !(view instanceof EditText));
            View focus = fields.stream().filter(View::isFocused).findFirst().orElse(fields.stream()
                    .filter(view -> ((TextView) view).length() == 0).findFirst().orElse(activity().getCurrentFocus()));
            List<View> views = new ArrayList<>();
            if (!(focus instanceof EditText)) collect(activity().getWindow().getDecorView(), null, views);
            views.removeIf(view -> !(view instanceof EditText));
            ((TextView) (focus instanceof EditText ? focus : views.get(views.size() - 1))).setText(action.substring(1));
        } else if (action.contains("=")) {
            ((TextView) find(action.substring(0, action.indexOf('=')), EditText.class)).setText(action.substring(action.indexOf('=') + 1));
        } else {
            // A label laid over a button of a PC window taps the button under it.
            View target = find(action);
            while (!target.isClickable() && target.getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) target.getParent();
                target = parent.getChildAt(0).isClickable() ? parent.getChildAt(0) : parent;
            }
            if (target.isEnabled()) target.performClick();
            else disabled = action;
        }
        return step(50);
    }

    private static float[] point(String text) {
        return new float[] {Float.parseFloat(text.split(",")[0]), Float.parseFloat(text.split(",")[1])};
    }

    void touch(long down, int action, float[] at) {
        MotionEvent event = MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), action, at[0], at[1], 0);
        activity().dispatchTouchEvent(event);
        event.recycle();
    }

    /** The controller of the shown activity, to drive its life (pause, resume). */
    ActivityController<? extends Activity> controller() {
        return stack.get(stack.size() - 1);
    }

    /** The field name of the shown activity: one of its windows or views. */
    @SuppressWarnings("unchecked")
    <T> T view(String name) {
        return (T) field(activity(), name);
    }

    /** The value of a field of owner, whatever its access. */
    static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The engine's latest call of key, as the log writes it, or "" when none came. */
    static String last(String key) {
        List<String> log = com.fenlemex.client.mobile.engine.EngineAnswers.log();
        for (int i = log.size() - 1; i >= 0; i--) if (log.get(i).startsWith(key + "(")) return log.get(i);
        return "";
    }

    /** Draws the shown window once, as a frame on the device's screen would. */
    Bitmap frame() {
        View root = activity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Draws the shown window, and the dialogs and popups over it where they stand, into a PNG. */
    void capture(File png) throws IOException {
        Bitmap bitmap = frame();
        Canvas canvas = new Canvas(bitmap);
        List<View> roots = windows();
        for (View root : roots.subList(Math.min(1, roots.size()), roots.size())) {
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    void close() {
        while (!stack.isEmpty()) close(stack.remove(stack.size() - 1));
    }

    private void close(ActivityController<? extends Activity> controller) {
        if (controller.get().isDestroyed()) return;
        if (stopped.add(controller)) controller.pause().stop();
        controller.destroy();
    }
}

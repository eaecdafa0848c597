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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.view.WindowManagerGlobal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

final class Device {
    final Application application = RuntimeEnvironment.getApplication();
    final List<Intent> outside = new ArrayList<>();
    final List<Service> services = new ArrayList<>();
    private ActivityController<? extends Activity> controller;

    /** Starts the manifest's launcher as the home screen does. */
    static Device launch() {
        Application application = RuntimeEnvironment.getApplication();
        Device device = new Device();
        device.start(application.getPackageManager().getLaunchIntentForPackage(application.getPackageName()));
        return device;
    }

    Device start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            controller = Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    Activity activity() {
        return controller.get();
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
            ActivityController<? extends Activity> previous = controller;
            start(next);
            if (previous.get().isFinishing()) previous.pause().stop().destroy();
        }
    }

    /** The root views of every shown window (activity, dialogs, popups), bottom first. */
    static List<View> windows() {
        List<View> roots = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.isAttachedToWindow() && root.getVisibility() == View.VISIBLE) roots.add(root);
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
     * The visible view, topmost window first, whose text starts with label, whose hint or content
     * description is label, or, for "@name", whose image is the drawable resource name.
     */
    View find(String label) {
        List<View> roots = windows();
        for (int w = roots.size() - 1; w >= 0; w--) {
            List<View> views = new ArrayList<>();
            collect(roots.get(w), null, views);
            for (View view : views) {
                if (label.startsWith("@") ? view instanceof ImageView && ((ImageView) view).getDrawable() != null
                        && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId()
                        == application.getResources().getIdentifier(label.substring(1), "drawable", application.getPackageName())
                        : view instanceof TextView && (((TextView) view).getText().toString().startsWith(label)
                        || label.equals(String.valueOf(((TextView) view).getHint())))
                        || label.equals(String.valueOf(view.getContentDescription()))) return view;
            }
        }
        throw new AssertionError("nothing shows " + label + " on " + screen());
    }

    /** Taps the view that shows label, or types into it for "label=text"; "launcher" starts the launcher again. */
    Device input(String action) {
        if (action.equals("launcher")) {
            start(application.getPackageManager().getLaunchIntentForPackage(application.getPackageName()));
        } else if (action.contains("=")) {
            ((TextView) find(action.substring(0, action.indexOf('=')))).setText(action.substring(action.indexOf('=') + 1));
        } else find(action).performClick();
        return step(50);
    }

    /** Draws the shown window into a PNG. */
    void capture(File png) throws IOException {
        View root = activity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    void close() {
        if (!activity().isDestroyed()) controller.pause().stop().destroy();
    }
}

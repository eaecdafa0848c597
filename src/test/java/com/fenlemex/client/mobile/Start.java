/*
 * The start: launches the manifest's launcher under Robolectric with the engine stand-in and keeps
 * the app running for -Dstart.seconds (default 20) of the app's clock, following each activity it starts.
 * It prints the visible texts whenever the screen changes, and writes each new screen, and the
 * screen after each input, as a PNG under target/screens/. -Dscenario=FILE[,FILE] picks the
 * engine's answers. -Dstart.input="S:ACTION;..." plays a person's input at S seconds of the app's
 * clock (which moves 100 ms a loop, however busy the machine; background threads keep their real
 * sleeps), drawing the screen first, as a device draws every frame. Device.input takes it: a text, hint or description to tap ("@name" for a drawable),
 * "label=text" to type, "X,Y" and "X,Y>X2,Y2" to touch and drag, "back", "home", "notification TITLE" and "launcher". Notifications that the
 * app posted are printed as "[notification] title: text -> intent". After the
 * screens it prints each distinct engine call once, in the order of its first call, with its count
 * ("[engine] Class.method(args)  xN"); content reads are left out. -Dactivity=NAME starts that
 * activity of the app by an explicit intent once the launcher has set the content root and handed
 * on, with the extras of -Dextras=key=value,... (see Device.extras); from then on the log lines at
 * INFO and above are printed as "[log] tag: message". Not a suite test: its name matches none of
 * surefire's includes.
 * Run: mvn -q test -Dtest=Start
 */
package com.fenlemex.client.mobile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class Start {
    @Test
    public void start() throws Exception {
        long seconds = Long.getLong("start.seconds", 20);
        String scenario = System.getProperty("scenario", "");
        System.out.println("[start] " + (scenario.isEmpty() ? "start scenario" : scenario) + " for " + seconds + " s");
        File[] old = new File("target/screens").listFiles();
        for (File png : old == null ? new File[0] : old) png.delete();
        // The device's wall clock shows the present date; under Robolectric it is also the uptime.
        android.os.SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());
        Device device = Device.launch();
        String activity = System.getProperty("activity", "");
        int shownLogs = -1;
        List<String> input = new ArrayList<>(Arrays.asList(System.getProperty("start.input", "").split(";")));
        input.removeIf(String::isEmpty);
        String last = "";
        String lastToast = null;
        int shownHistory = 0;
        int screens = 0;
        long begin = android.os.SystemClock.uptimeMillis();
        long end = begin + seconds * 1000L;
        while (android.os.SystemClock.uptimeMillis() < end && !device.activity().isFinishing()) {
            if (!activity.isEmpty() && SecureBootstrap.contentRoot != null && !(device.activity() instanceof PreflightActivity)) {
                shownLogs = ShadowLog.getLogs().size();
                device.start(new android.content.Intent().setClassName(device.application, Start.class.getPackage().getName() + "." + activity)
                        .putExtras(Device.extras(System.getProperty("extras", ""))));
                activity = "";
            }
            device.run(100);
            while (!input.isEmpty() && (android.os.SystemClock.uptimeMillis() - begin) / 1e3 >= Double.parseDouble(input.get(0).split(":", 2)[0])) {
                String action = input.remove(0).split(":", 2)[1];
                // The HUD draws most of what a touch changes, so every input gets its own PNG too,
                // a hold's while the finger is still down.
                File png = new File("target/screens/" + String.format("%02d", ++screens) + "-input.png");
                device.holding = () -> device.capture(png);
                device.frame();
                device.input(action);
                if (device.holding != null) device.capture(png);
                System.out.println("[input] " + action + "  (" + png + ")" + (device.disabled == null ? "" : "  " + device.disabled + " is disabled: nothing happens"));
            }
            while (shownHistory < device.history.size()) System.out.println("[activity] " + device.history.get(shownHistory++));
            List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
            for (; shownLogs >= 0 && shownLogs < logs.size(); shownLogs++) {
                ShadowLog.LogItem item = logs.get(shownLogs);
                if (item.type >= android.util.Log.INFO) System.out.println("[log] " + item.tag + ": " + item.msg
                        + (item.throwable == null ? "" : " " + item.throwable));
            }
            String toast = ShadowToast.getTextOfLatestToast();
            if (toast != null && !toast.equals(lastToast)) System.out.println("[toast] " + (lastToast = toast));
            String shown = device.activity().getClass().getSimpleName() + ": " + device.screen();
            if (shown.equals(last)) continue;
            last = shown;
            File png = new File("target/screens/" + String.format("%02d", ++screens) + "-"
                    + device.activity().getClass().getSimpleName() + ".png");
            device.capture(png);
            System.out.println("[screen] " + shown + "  (" + png + ")");
        }
        for (android.content.Intent intent : device.outside) System.out.println("[outside] " + intent);
        for (android.app.Notification posted : org.robolectric.Shadows.shadowOf(device.application.getSystemService(
                android.app.NotificationManager.class)).getAllNotifications()) {
            System.out.println("[notification] " + posted.extras.getString(android.app.Notification.EXTRA_TITLE) + ": "
                    + posted.extras.getCharSequence(android.app.Notification.EXTRA_TEXT) + (posted.contentIntent == null ? ""
                    : "  -> " + org.robolectric.Shadows.shadowOf(posted.contentIntent).getSavedIntent()));
        }
        java.util.Map<String, Integer> engine = new java.util.LinkedHashMap<>();
        for (String call : com.fenlemex.client.mobile.engine.EngineAnswers.log()) {
            if (!call.startsWith("PcAssets.nativeRead(")) engine.merge(call, 1, Integer::sum);
        }
        engine.forEach((call, count) -> System.out.println("[engine] " + call + (count > 1 ? "  x" + count : "")));
        System.out.println("[start] " + device.activity().getClass().getSimpleName()
                + (device.activity().isFinishing() ? " finished" : " shown") + " at the end");
        device.close();
    }
}

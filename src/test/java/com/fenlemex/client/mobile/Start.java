/*
 * The start: launches the manifest's launcher under Robolectric with the engine stand-in and keeps
 * the app running in real time for -Dstart.seconds (default 20), following each activity it starts.
 * It prints the visible texts whenever the screen changes, and writes each new screen as a PNG
 * under target/screens/. -Dscenario=FILE picks the engine's answers. Not a suite test: its name
 * matches none of surefire's includes. Run: mvn -q test -Dtest=Start
 */
package com.fenlemex.client.mobile;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class Start {
    @Test
    public void start() throws Exception {
        long seconds = Long.getLong("start.seconds", 20);
        String scenario = System.getProperty("scenario", "");
        System.out.println("[start] " + (scenario.isEmpty() ? "start scenario" : scenario) + " for " + seconds + " s");
        Device device = Device.launch();
        String last = "";
        int screens = 0;
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (System.nanoTime() < end && !device.activity().isFinishing()) {
            device.run(100);
            String shown = device.activity().getClass().getSimpleName() + ": " + device.screen();
            if (shown.equals(last)) continue;
            last = shown;
            File png = new File("target/screens/" + String.format("%02d", ++screens) + "-"
                    + device.activity().getClass().getSimpleName() + ".png");
            device.capture(png);
            System.out.println("[screen] " + shown + "  (" + png + ")");
        }
        for (android.content.Intent intent : device.outside) System.out.println("[outside] " + intent);
        System.out.println("[start] " + device.activity().getClass().getSimpleName()
                + (device.activity().isFinishing() ? " finished" : " shown") + " at the end");
        device.close();
    }
}

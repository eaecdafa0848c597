/*
 * Robolectric tests of PreflightActivity, the launcher that runs the patch check before the game.
 * The tests cover progress, update errors, integrity and maintenance screens, language and display
 * settings, music, problem reports, links and APK updates. Each test stubs SecureBootstrap
 * answers, launches with Device.launch, steps time, and then reads the screen, dialogs, popups,
 * toasts or outgoing intents. freshService and endCycle reset and drain PatchDownloadService's
 * static state around every test. text() reads expected strings from the Turkish entry.
 */
package com.fenlemex.client.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.fenlemex.client.mobile.engine.EngineAnswers;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class PreflightActivityTest {
    /**
     * The device is kept in a field so endCycle can close whichever device was launched last.
     */
    private Device device;

    @Before
    public void freshService() {
        // The patch result lives in static fields, which outlast a test in the same sandbox.
        PatchDownloadService.ready = false;
        PatchDownloadService.error = "";
        PatchDownloadService.apkInfo = null;
        SecureBootstrap.contentRoot = null;
        EngineAnswers.set("SecureBootstrap.update", "{\"ok\": true, \"data\": {}}");
    }

    @After
    public void endCycle() throws InterruptedException {
        while (PatchDownloadService.running) Thread.sleep(20);
        if (device != null) device.close();
    }

    private static String text(String key) throws Exception {
        return new JSONObject(PatchDownloadService.asset(org.robolectric.RuntimeEnvironment.getApplication(),
                "launcher-languages.json")).getJSONObject("tr").getString(key);
    }

    /**
     * The update answers after 1000 ms, so at 700 ms the download text is still shown. contentRoot
     * starts as null, so the stub folder found after the handover was set by this launch, and the
     * intro must be prepared exactly once.
     */
    @Test
    public void patchCycleShowsProgressThenEntersTheGame() throws Exception {
        EngineAnswers.set("SecureBootstrap.update", new JSONObject("{\"delay\": 1000, \"answer\": {\"ok\": true, \"data\": {}}}"));
        device = Device.launch();
        device.run(700);
        assertTrue(device.screen(), device.screen().startsWith(text("downloading") + " 0.5 / 3.0 MB (16%)"));
        device.await(MainActivity.class, 5000);
        assertEquals("stubs/content", SecureBootstrap.contentRoot);
        assertEquals(1, EngineAnswers.calls("SecureBootstrap.prepareIntro").size());
    }

    /**
     * The first launch takes the positive button and reaches the game. After a manual reset, the
     * second launch takes the negative button and finishes. The dialog shows only the part of
     * update_error before the first '. ', with its full stop added back.
     */
    @Test
    public void updateErrorRetriesOrCloses() throws Exception {
        EngineAnswers.load("stubs/engine/launcher-update-error.json");
        device = Device.launch();
        device.run(1500);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text("update_error").split("\\. ")[0] + ".", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.await(MainActivity.class, 5000);

        // The reset is done by hand because @Before runs only once per test.
        freshService();
        EngineAnswers.load("stubs/engine/launcher-update-error.json");
        device = Device.launch();
        device.run(1500);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        device.step(50);
        assertTrue(device.activity().isFinishing());
    }

    @Test
    public void applicationIntegrityErrorShowsItsText() throws Exception {
        EngineAnswers.load("stubs/engine/launcher-integrity-error.json");
        device = Device.launch();
        device.run(600);
        assertTrue(device.screen(), device.screen().startsWith(text("application_integrity_error")));
    }

    /**
     * The activity stays on the launcher, showing the title and the until text with {time} filled,
     * until the logo is tapped five times.
     */
    @Test
    public void maintenanceLocksUntilFiveLogoTaps() throws Exception {
        EngineAnswers.load("stubs/engine/launcher-maintenance.json");
        device = Device.launch();
        device.run(600);
        assertTrue(device.screen(), device.screen().startsWith(text("maintenance_title") + " "
                + text("maintenance_until").replace("{time}", "15.01 12:00")));
        assertTrue(device.activity() instanceof PreflightActivity);
        for (int tap = 0; tap < 5; tap++) device.input("@korhan_logo");
        device.await(MainActivity.class, 5000);
    }

    /**
     * ends_at 0 shows the indefinite text. ends_at 90 lies before server_time 100, so the end has
     * passed and the waiting text shows.
     */
    @Test
    public void maintenanceWithoutEndOrPastItsEndSaysSo() throws Exception {
        EngineAnswers.set("SecureBootstrap.maintenanceStatus", new JSONObject("{\"ok\": true, \"data\": {\"locked\": true, \"server_time\": 100, \"ends_at\": 0}}"));
        device = Device.launch();
        device.run(600);
        assertTrue(device.screen(), device.screen().startsWith(text("maintenance_title") + " " + text("maintenance_indefinite")));
        device.close();
        EngineAnswers.set("SecureBootstrap.maintenanceStatus", new JSONObject("{\"ok\": true, \"data\": {\"locked\": true, \"server_time\": 100, \"ends_at\": 90}}"));
        device = Device.launch();
        device.run(600);
        assertTrue(device.screen(), device.screen().startsWith(text("maintenance_title") + " " + text("maintenance_waiting")));
    }

    @Test
    public void languageChoiceIsSavedAndRelabelsTheScreen() throws Exception {
        EngineAnswers.load("stubs/engine/launcher-maintenance.json");
        device = Device.launch();
        device.run(600);
        device.input("English");
        assertEquals("en", device.activity().getSharedPreferences("pc_locale", Context.MODE_PRIVATE).getString("language", ""));
        device.find("Report a problem");
        device.find("Display quality");
        assertTrue(device.screen(), device.screen().startsWith("Server maintenance"));
    }

    /**
     * The popup panel holds four children. Choosing low stores quality 0, makes the last display
     * call carry 0, 0, and puts the choice under the button's label.
     */
    @Test
    public void displayQualityPopupSavesTheChoice() throws Exception {
        EngineAnswers.load("stubs/engine/launcher-maintenance.json");
        device = Device.launch();
        device.run(600);
        device.input(text("display_quality"));
        ViewGroup panel = (ViewGroup) ((ViewGroup) shadowOf(device.application).getLatestPopupWindow().getContentView()).getChildAt(0);
        assertEquals(4, panel.getChildCount());
        device.input(text("display_low"));
        assertEquals(0, MobileDisplaySettings.quality(device.activity()));
        assertEquals("[0, 0]", java.util.Arrays.toString(EngineAnswers.calls("MainActivity.nativeSetMobileDisplay")
                .get(EngineAnswers.calls("MainActivity.nativeSetMobileDisplay").size() - 1)));
        device.find(text("display_quality") + "\n" + text("display_low"));
    }

    /**
     * A 1500 ms update with a downloading status lets the music play at 400 ms. A new PatchMusic
     * reads the mute, which shows the choice was stored and not only held.
     */
    @Test
    public void patchMusicPlaysWhileDownloadingAndRemembersMute() throws Exception {
        EngineAnswers.set("SecureBootstrap.update", new JSONObject("{\"delay\": 1500, \"answer\": {\"ok\": true, \"data\": {}}}"));
        EngineAnswers.set("SecureBootstrap.status", new JSONObject("{\"phase\": \"downloading\", \"total\": 10, \"completed\": 1}"));
        device = Device.launch();
        device.run(400);
        android.media.MediaPlayer player = (android.media.MediaPlayer) Device.field(Device.field(device.activity(), "patchMusic"), "player");
        assertTrue(player.isPlaying());
        device.input(text("patch_music_mute"));
        device.find(text("patch_music_enable"));
        assertFalse(player.isPlaying());
        assertTrue(new PatchMusic(device.activity()).isMuted());
    }

    /**
     * The description reaches diagnosticsSubmit as its fourth argument. Calling the default
     * uncaught handler directly must record one fault and a note that starts with the class name
     * and a line break.
     */
    @Test
    public void problemReportIsSentAndCrashesAreNoted() throws Exception {
        EngineAnswers.load("stubs/engine/launcher-maintenance.json");
        device = Device.launch();
        device.run(600);
        device.input(text("report_title"));
        assertTrue(ClientReports.isShowing(device.activity()));
        device.input(text("report_description") + "=the map is black");
        device.input(text("report_send"));
        device.run(300);
        assertEquals("the map is black", EngineAnswers.calls("SecureBootstrap.diagnosticsSubmit").get(0)[3]);
        assertEquals(text("report_sent"), ShadowToast.getTextOfLatestToast());

        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertEquals(1, EngineAnswers.calls("SecureBootstrap.diagnosticsFault").size());
        assertTrue(EngineAnswers.calls("SecureBootstrap.diagnosticsNote").get(0)[0].toString().startsWith("java.lang.IllegalStateException\n"));
    }

    @Test
    public void publicLinksAreShownAndOpened() throws Exception {
        EngineAnswers.load("stubs/engine/launcher-maintenance.json");
        device = Device.launch();
        device.run(600);
        device.input(text("register"));
        Intent open = device.outside.get(device.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://links.example/register", open.getDataString());
        device.find("Discord");
        device.find("Telegram");
    }

    /**
     * A built APK is copied into the secure-patch folder and installs are allowed, then a required
     * version 338 is stubbed to point at that file. The launcher must send a package-archive
     * install intent with a content URI and stay open.
     */
    @Test
    public void requiredApkIsVettedAndHandedToTheInstaller() throws Exception {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        File directory = new File(app.getFilesDir(), "secure-patch");
        directory.mkdirs();
        java.nio.file.Files.copy(new File("target/updates/korhan-338.apk").toPath(), new File(directory, "korhan-338.apk").toPath());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        EngineAnswers.load("stubs/engine/launcher-apk-update.json");
        EngineAnswers.set("SecureBootstrap.mobileUpdate", new JSONObject().put("ok", true).put("data", new JSONObject()
                .put("minimum_version_code", 338).put("directory", directory.getPath()).put("apk_path", "korhan-338.apk")
                .put("package_name", app.getPackageName())));
        device = Device.launch();
        device.run(600);
        assertTrue(device.screen(), device.screen().startsWith(text("apk_update")));
        Intent install = device.outside.get(device.outside.size() - 1);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.fenlemex.client.mobile.secureupdates/secure_updates/korhan-338.apk", install.getDataString());
        assertTrue(device.activity() instanceof PreflightActivity);
    }

    @Test
    public void apkFromAnotherPackageIsRefused() {
        assertTrue(BrandUpgrade.acceptsPackage("com.fenlemex.client.mobile", "com.fenlemex.client.mobile"));
        assertFalse(BrandUpgrade.acceptsPackage("com.fenlemex.client.mobile", "com.example.other"));
    }

    /**
     * Returning to the launcher gives back the same MainActivity and does not prepare the intro a
     * second time.
     */
    @Test
    public void launcherBringsBackTheRunningGame() throws Exception {
        device = Device.launch();
        MainActivity game = device.await(MainActivity.class, 5000);
        device.input("launcher");
        assertTrue(device.activity() == game);
        assertEquals(1, EngineAnswers.calls("SecureBootstrap.prepareIntro").size());
    }
}

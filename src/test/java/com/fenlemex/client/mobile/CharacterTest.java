/*
 * Robolectric tests that start MainActivity through Device with engine answers loaded from JSON
 * stub scenarios, then drive it with taps given as "x,y" screen strings and check the outcome
 * through Device.last (the latest recorded call to a named native method), shared preferences and
 * posted notifications. game must run first in each test because it loads the scenarios and the
 * content root before the activity starts. menu, node and local turn positions inside scaled views
 * into screen tap points by adding the view's screen location to a local offset times its scale.
 */
package com.fenlemex.client.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.fenlemex.client.mobile.engine.EngineAnswers;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The character window, quests, the system menu, audio and notifications, played as a person would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class CharacterTest {
    @Test
    public void characterWindowSpendsAStatPoint() throws Exception {
        Device device = game();
        menu(device, 3);
        PcPlayerWindow window = device.view("playerWindow");
        assertTrue(window.isOpen());
        // Taps the centre of the layout node named HTH_Plus, found through node.
        device.input(node(window, "HTH_Plus"));
        assertEquals("MainActivity.nativeSendCommand(/stat ht)", Device.last("MainActivity.nativeSendCommand"));
    }

    @Test
    public void questDialogSendsTheChosenAnswer() throws Exception {
        Device device = game(true);
        assertTrue(device.screen(), device.screen().contains("Evet, yardım ederim"));
        device.input("Evet, yardım ederim");
        assertEquals("MainActivity.nativeQuestReply(1, 0, 0, 0, null)", Device.last("MainActivity.nativeQuestReply"));
    }

    @Test
    public void menuOptionsAndTextSizesOutliveARestartAndAReportIsSent() throws Exception {
        Device device = game();
        menu(device, 0);
        assertTrue(((PcSystemMenu) device.view("systemMenu")).isOpen());
        device.input("Oyun Seçenekleri").input("Kapalı#2");
        assertEquals("PcSystemMenu.nativeFastPickup(false)", Device.last("PcSystemMenu.nativeFastPickup"));
        device.input("back");
        menu(device, 0);
        device.input("Sistem Seçenekleri").input("Yazı Boyutu").input("Kalın").input("Kaydet");
        device.close();
        // Clearing the recorded answers before the second start means any nativeFastPickup(false)
        // seen afterwards was sent by the restarted game from its stored options, not left over
        // from the first run.
        EngineAnswers.reset();
        device = game();
        assertEquals("PcSystemMenu.nativeFastPickup(false)", Device.last("PcSystemMenu.nativeFastPickup"));
        assertTrue(device.application.getSharedPreferences("text_sizes", Context.MODE_PRIVATE).getBoolean("bold_0", false));
        menu(device, 0);
        // Stepping 2000 ms gives the report time to be sent and its answer to reach the screen
        // before the checks.
        device.input("Oyuncu Bildir").input("Hata").input("=Haritada takılı kalan bir canavar var.").input("Gönder#2").step(2000);
        assertTrue(EngineAnswers.log().toString(), Device.last("MainActivity.nativePlayerReport").startsWith("MainActivity.nativePlayerReport(/player_report commit "));
        assertTrue(device.screen(), device.screen().contains("Bildirimin alındı. Kayıt: 0123456789abcdef0123456789abcdef"));
    }

    @Test
    public void aTrackPlaysAndARadioStationIsChosen() throws Exception {
        Device device = game();
        menu(device, 0);
        device.input("Sistem Seçenekleri").input("Değiştir");
        PcMusicListView list = device.view("musicList");
        assertTrue(list.isShown());
        // The first tap's y is 50 + 17 * 2 + 8 = 92 in the list's own units, before local scales
        // it; the second tap is at (35, 276).
        device.input(local(list, 60, 50 + 17 * 2 + 8)).input(local(list, 35, 276));
        // The chosen track is stored under field_music in world_graphics.
        assertEquals("login_window.mp3", device.application.getSharedPreferences("world_graphics", Context.MODE_PRIVATE)
                .getString("field_music", ""));
        // Running 1500 ms gives the audio view time to start the chosen track before bgm is read.
        device.run(1500);
        android.media.MediaPlayer music = (android.media.MediaPlayer) Device.field(device.view("audio"), "bgm");
        assertNotNull(music);
        assertTrue(music.isPlaying());
        menu(device, 5);
        PcRadioView radio = device.view("radio");
        assertTrue(radio.isOpen());
        device.input(local(radio, 204, 224));
        int row = (int) Device.field(radio, "rowStep");
        // row + row / 2 lands halfway into the row below the first; with a rowStep of 20 the tap
        // is at y 60, and the station at index 1 is expected.
        device.input(local(radio, 110, 30 + row + row / 2f));
        assertEquals(1, ((PcGameAudio) device.view("audio")).radio.index());
    }

    /** The screen point of a point of a view in a scaled host. */
    private static String local(View view, float x, float y) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // The parent's scale is used because the scaled host scales the view through its parent;
        // with the view at (100, 50), a scale of 0.5 and a point x of 60, the tap x is 130.
        float scale = ((View) view.getParent()).getScaleX();
        return (at[0] + x * scale) + "," + (at[1] + y * scale);
    }

    @Test
    public void aWhisperInTheBackgroundPostsANotificationThatOpensTheGame() throws Exception {
        Device device = game();
        device.input("home");
        Notification whisper = null;
        // Polls for up to 20 steps of 250 ms, 5 seconds in all, because the whisper notice is
        // posted some time after the app goes to the background.
        for (int i = 0; i < 20 && whisper == null; i++) {
            device.step(250);
            for (Notification posted : shadowOf(notifications()).getAllNotifications()) {
                if ("Selin".equals(posted.extras.getString(Notification.EXTRA_TITLE))) whisper = posted;
            }
        }
        assertNotNull(shadowOf(notifications()).getAllNotifications().toString(), whisper);
        // The notification's content intent must reopen MainActivity and carry "whisper" as its
        // event.
        Intent open = shadowOf(whisper.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("whisper", open.getStringExtra(PcGameNotifications.EVENT));
    }

    private static NotificationManager notifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    /** MainActivity in the game with the character scenario over the HUD and items; without the
     *  quest's dialog, which holds the screen until it is answered. */
    private static Device game() {
        return game(false);
    }

    private static Device game(boolean quest) {
        for (String scenario : new String[] {"game-hud.json", "game-items.json", "game-character.json"}) {
            EngineAnswers.load("stubs/engine/" + scenario);
        }
        if (!quest) EngineAnswers.set("MainActivity.nativeGetQuestPackets", null);
        EngineAnswers.set("MainActivity.nativeGetNetworkState", 9);
        SecureBootstrap.contentRoot = "stubs/content";
        return new Device().start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).step(300);
    }

    /** Taps the HUD menu's button index (0 settings, 3 character, 5 radio). */
    private static void menu(Device device, int index) {
        View menu = device.view("menu");
        int[] at = new int[2];
        menu.getLocationOnScreen(at);
        // Buttons sit MENU_BUTTON + MENU_GAP apart and the tap lands 20 units into the chosen one;
        // index 3 taps at 3 * (MENU_BUTTON + MENU_GAP) + 20, scaled by the menu's scale.
        float x = at[0] + (index * (MobileHudLayout.MENU_BUTTON + MobileHudLayout.MENU_GAP) + 20) * menu.getScaleX();
        device.input(x + "," + (at[1] + 20 * menu.getScaleY()));
    }

    /** The screen point of a node of the character window's layout. */
    private static String node(PcPlayerWindow window, String name) {
        int[] at = new int[2];
        window.getLocationOnScreen(at);
        // Node positions are in layout units, so they are scaled and then shifted by the window's
        // left and top offsets and its screen location.
        float scale = (float) Device.field(window, "scale"), left = (float) Device.field(window, "left"), top = (float) Device.field(window, "top");
        for (Object node : (List<?>) Device.field(window, "nodes")) {
            if (!name.equals(Device.field(node, "name"))) continue;
            // Aims at the centre of the node: its x and y plus half its width and height.
            float x = (float) Device.field(node, "x") + (float) Device.field(node, "w") / 2, y = (float) Device.field(node, "y") + (float) Device.field(node, "h") / 2;
            return (at[0] + left + x * scale) + "," + (at[1] + top + y * scale);
        }
        // Reached only when no node has the given name.
        throw new AssertionError("no node " + name);
    }
}

/*
 * Plays the game's event windows by touch and checks what reaches the engine. Each test calls
 * game(), which loads engine answer files into EngineAnswers and starts MainActivity through
 * Device. It then taps labels and screen points with Device.input and reads the latest logged
 * engine call with Device.last. Calling frame() after a tap draws the shown window once before the
 * next point is touched. Loading another scenario file in the middle of a test changes what the
 * engine answers from then on, so later steps see the next event.
 */
package com.fenlemex.client.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.fenlemex.client.mobile.engine.EngineAnswers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The event and seasonal windows in the game, played by touch on the 800 by 400 screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class EventTest {
    @Test
    public void eventListShowsTheCalendarAndThePuzzleSendsAMove() throws Exception {
        Device device = game("game-events.json");
        // The window draws its own buttons, which take touches once drawn.
        String events = PcGameLocale.current().text("EVENT_ALARM_TITLE");
        // The label is the localized title, so the test follows the current locale; input looks it
        // up in the windows shown now.
        device.input(events).step(300).frame();
        device.input("346,215").frame();
        device.input("398,268").frame();
        device.input("310,162").frame();
        device.input("354,213");
        // The latest command is also the assertion message, so a failure shows what was sent
        // instead; the pattern takes any number after the command name.
        assertTrue(Device.last("MainActivity.nativeSendCommand"), Device.last("MainActivity.nativeSendCommand").matches(".*/fish_puzzle \\d+ 3 1 0\\)"));
        // Back closes the open window, and the list is opened again; 1500 ms pass before the frame
        // is drawn.
        device.input("back").input(events).step(1500).frame();
        device.input("502,163").step(300);
        assertTrue(Device.last("MainActivity.nativeSendCommand").matches(".*/event_calendar \\d+ 0\\)"));
        // calendarOpen is read by reflection from the activity's events object, whatever its
        // access.
        assertTrue((boolean) Device.field(Device.field(device.activity(), "events"), "calendarOpen"));
    }

    @Test
    public void battlePassRewardIsClaimed() throws Exception {
        Device device = game("game-battlepass.json");
        device.input("205,352").frame();
        device.input("544,136").frame();
        device.input("515,298");
        // Device.last gives "" when no such call was logged, so this also fails if the tap sent
        // nothing.
        assertEquals("PcBattlePassView.nativeAction(1, 10)", Device.last("PcBattlePassView.nativeAction"));
    }

    @Test
    public void zodiacHudShowsItsMissionAndAsksForTheNextFloor() throws Exception {
        Device device = game("game-zodiac.json");
        // No input comes before these checks, so the HUD and the nextfloor command come from
        // start-up and its 300 ms of steps alone.
        assertTrue(((View) Device.field(Device.field(device.activity(), "zodiac"), "hud")).isShown());
        assertEquals("MainActivity.nativeSendCommand(/nextfloor)", Device.last("MainActivity.nativeSendCommand"));
        android.widget.TextView mission = ((android.widget.TextView[]) Device.field(Device.field(device.activity(), "zodiac"), "missions"))[0];
        assertTrue(mission.isShown());
        assertEquals("Bu kattaki tüm canavarları yok et. (3/12)", mission.getText().toString());
    }

    @Test
    public void zodiacReviveButtonShowsOnceThePlayerDiesInTheDungeon() throws Exception {
        Device device = game("game-zodiac.json");
        // The copy keeps the view's own array unchanged; only the engine's next snapshot answer
        // carries the changed entry.
        int[] dead = ((int[]) Device.field(Device.field(device.activity(), "zodiac"), "state")).clone();
        dead[41] = 1;
        EngineAnswers.set("PcZodiacView.nativeSnapshot", dead);
        // The second of app time lets the view take the new snapshot before the label is looked
        // up; find throws if nothing shows it.
        device.step(1000).input("Yeniden doğ");
        assertEquals("MainActivity.nativeSendCommand(/revivedialog 0)", Device.last("MainActivity.nativeSendCommand"));
    }

    @Test
    public void fishingIsPlayedToAHitAndToAMiss() throws Exception {
        Device device = game("game-fishing.json");
        device.input("78,351").input("705,205").input("Kullan").step(100);
        assertTrue(((PcFishingView) Device.field(device.activity(), "fishing")).blocksGame());
        // The fish starts in the goal at the middle of the field; hooked, it flees out of it.
        device.input("400,213");
        assertEquals("MainActivity.nativeFishingAction(1, 1, 1)", Device.last("MainActivity.nativeFishingAction"));
        // The second touch hits the same point 1200 ms later; the two expected calls differ only
        // in their second argument.
        device.step(1200).input("400,213");
        assertEquals("MainActivity.nativeFishingAction(1, 2, 1)", Device.last("MainActivity.nativeFishingAction"));
    }

    @Test
    public void petIsFedFromTheInventory() throws Exception {
        Device device = game("game-pet.json");
        // Each input steps 50 ms after it, so the window each tap opens is there for the next
        // label.
        device.input("25,306").input("Besle").input("728,205").input("Kullan").input("Uygula").input("Tamam");
        assertEquals("PcGrowthPetView.nativeCommand(1, /petfeedadditem 0 0 12\n/petfeedeat 0)", Device.last("PcGrowthPetView.nativeCommand"));
    }

    @Test
    public void deviceDashboardShowsAfterTheIdentityProof() throws Exception {
        Device device = game("game-device.json");
        // run also sleeps in real time, so background threads of the app can send the identity
        // command; only its prefix is fixed.
        device.run(1500);
        assertTrue(Device.last("PcDeviceActivityView.nativeCommand").startsWith("PcDeviceActivityView.nativeCommand(1, /device_activity identity 2 "));
        device.step(100).frame();
        device.input("15,14");
        assertEquals("PcDeviceActivityView.nativeCommand(1, /device_activity status)", Device.last("PcDeviceActivityView.nativeCommand"));
        assertTrue(((View) Device.field(Device.field(device.activity(), "deviceActivity"), "panel")).isShown());
    }

    @Test
    public void okeyYutAndCatchKingAreStartedAndPlayed() throws Exception {
        // Each game as the engine offers it in turn: its list row, its start question, its first move.
        Device device = game("game-okey.json");
        firstRow(device);
        device.input("399,160").frame();
        device.input("354,218").step(1000).frame();
        device.input("306,123");
        assertEquals("PcEventWindow.nativeAction(1, 0, 3, 0, 1)", Device.last("PcEventWindow.nativeAction"));
        // The next game's engine comes with a new epoch, which closes the window.
        EngineAnswers.load("stubs/engine/game-yut.json");
        // The 300 ms step lets the closed window go before the list is opened again.
        firstRow(device.step(300));
        device.input("399,332").frame();
        device.input("354,218").step(1000).frame();
        device.input("533,294");
        assertEquals("PcEventWindow.nativeAction(2, 1, 4, 1, 0)", Device.last("PcEventWindow.nativeAction"));
        EngineAnswers.load("stubs/engine/game-catchking.json");
        firstRow(device.step(300));
        // A challenge of 3 is one more than the two packs allow; 2 is asked for.
        device.input("432,275").frame();
        device.input("432,275").frame();
        device.input("399,302");
        assertTrue(device.screen().contains(PcGameLocale.current().text("CATCHKING_EVENT_MESSAGE_NOT_ENOUGHT_ITEM")));
        device.input("367,275").frame();
        device.input("399,302").frame();
        device.input("354,218").step(1000).frame();
        // The whole log is searched, not only the latest call, since the start may send more calls
        // after it.
        assertTrue(EngineAnswers.log().contains("PcEventWindow.nativeAction(3, 2, 0, 2, 0)"));
        device.input("262,300");
        assertEquals("PcEventWindow.nativeAction(3, 2, 1, 0, 0)", Device.last("PcEventWindow.nativeAction"));
    }

    @Test
    public void flowerAndSnowflakeAreExchangedFromTheirRows() throws Exception {
        Device device = game("game-flower.json");
        firstRow(device);
        device.input("335,171");
        assertEquals("PcEventWindow.nativeAction(1, 3, 1, 0, 0)", Device.last("PcEventWindow.nativeAction"));
        // The engine moves on: the flower event ends (its window closes) and the snowflake event begins.
        EngineAnswers.load("stubs/engine/game-snowflake.json");
        firstRow(device.step(300));
        device.input("311,305").frame();
        device.input("487,127");
        assertEquals("PcEventWindow.nativeAction(1, 4, 1, 0, 0)", Device.last("PcEventWindow.nativeAction"));
        // Two snow balls and a branch are left, too few for another stick.
        device.step(300).frame();
        device.input("487,127");
        assertTrue(device.screen().contains(PcGameLocale.current().text("SNOWFLAKE_STICK_EVENT_MESSAGE_EXCHANGE_STICK_NOT_ENOUGH_MATERIAL")));
    }

    @Test
    public void rouletteOpensFromTheEngineAndIsSpun() throws Exception {
        Device device = game("game-roulette.json");
        // The engine's record opens the wheel; its opening request holds the spin button for 1.5 s.
        device.step(1600).frame();
        device.input("400,216");
        assertEquals("PcEventWindow.nativeAction(1, 5, 0, 0, 0)", Device.last("PcEventWindow.nativeAction"));
        // No input comes here: the second call follows from app time alone.
        device.step(10000);
        assertEquals("PcEventWindow.nativeAction(1, 5, 2, 0, 0)", Device.last("PcEventWindow.nativeAction"));
    }

    @Test
    public void summerCountAndEasterSaveReachTheEngine() throws Exception {
        Device device = game("game-summer.json");
        firstRow(device);
        assertTrue(Device.last("MainActivity.nativeSendCommand").matches(".*\\(/summer \\d+\\)"));
        // The count is read by reflection from the events object's summer state.
        assertEquals(12, ((PcSummerFestivalState) Device.field(Device.field(device.activity(), "events"), "summerState")).count);
        device.input("back");
        EngineAnswers.load("stubs/engine/game-easter.json");
        // The schedule is asked for again 1.1 s after its last request at the soonest.
        firstRow(device.step(900));
        device.input("400,334");
        assertTrue(Device.last("MainActivity.nativeSendCommand").matches(".*\\(/easter \\d+ 1\\)"));
    }

    /**
     * Answers are loaded before the activity starts, in this order: the shared hud and items
     * files, then the scenario. The network state answer and the content root are set before start
     * as well.
     */
    private static Device game(String scenario) {
        for (String file : new String[] {"game-hud.json", "game-items.json", scenario}) EngineAnswers.load("stubs/engine/" + file);
        EngineAnswers.set("MainActivity.nativeGetNetworkState", 9);
        SecureBootstrap.contentRoot = "stubs/content";
        // MainActivity is started directly rather than through the launcher, and 300 ms of steps
        // let it draw.
        return new Device().start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).step(300);
    }

    /** Opens the event list from its mark and then the list's first row, each once it has drawn. */
    private static void firstRow(Device device) {
        device.input(PcGameLocale.current().text("EVENT_ALARM_TITLE")).step(300).frame();
        device.input("347,211").step(300).frame();
    }
}

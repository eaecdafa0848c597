/*
 * Robolectric tests that start MainActivity in a stubbed game scene, play its HUD by touch, and
 * then check the engine calls that were logged and what the views show. Each test builds its scene
 * with game(). Screen points come from the views: control() adds a quickbar control's stored
 * centre to the quickbar's screen location. Some tests use fixed points instead, which are pixels
 * on an 800 by 400 screen because the mdpi configuration maps one dp to one pixel. Assertions read
 * the EngineAnswers call log through calls() and Device.last, so each assertion checks the calls
 * made by the inputs sent before it.
 */
package com.fenlemex.client.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.view.View;

import com.fenlemex.client.mobile.engine.EngineAnswers;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The in-game HUD, driven through the activity's touch dispatch as a player would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class HudTest {
    /**
     * The first input runs 80 px to the right. It must produce a control call whose x word is
     * above 0.5 and whose third word is 0. Holding the attack control for 200 ms must then add
     * calls whose third word is 1. Once the engine answers that the player is dead, the same hold
     * must add none, so the count stays equal.
     */
    @Test
    public void stickMovesAndAttackButtonAttacks() throws Exception {
        Device device = game();
        device.input("150,300>230,300");
        // The engine log is the failure message, so a miss prints every recorded call.
        assertTrue(EngineAnswers.log().toString(), calls("MainActivity.nativeControls").stream()
                .anyMatch(args -> (float) args[0] > 0.5f && (int) args[2] == 0));
        float[] attack = control(device, 16);
        device.input(attack[0] + "," + attack[1] + "/200");
        long attacks = calls("MainActivity.nativeControls").stream().filter(args -> (int) args[2] == 1).count();
        assertTrue(attacks > 0);
        EngineAnswers.set("MainActivity.nativeIsDead", true);
        device.step(50).input(attack[0] + "," + attack[1] + "/200");
        assertEquals(attacks, calls("MainActivity.nativeControls").stream().filter(args -> (int) args[2] == 1).count());
    }

    /**
     * Tapping slot 0 uses a skill and tapping slot 2 uses an item. The pencil control (index 18)
     * then opens the editor, slot 0 is moved 200 px left and 150 px up, and the eighth tool saves.
     * The saved layout is read back from the mobile_quickbar_v2 preferences and decoded. Slot 0
     * must keep type 2 and value 1 and now have a stored x, and its live centre must lie more than
     * 100 px left of where it was.
     */
    @Test
    public void engineSlotsAreBoundUsedAndMovedInTheEditor() throws Exception {
        Device device = game();
        float[] skill = control(device, 0), item = control(device, 2);
        device.input(skill[0] + "," + skill[1]);
        assertEquals("MainActivity.nativeUseSkill(1)", Device.last("MainActivity.nativeUseSkill"));
        device.input(item[0] + "," + item[1]);
        assertEquals("MainActivity.nativeUseItem(1, 0, 27001)", Device.last("MainActivity.nativeUseItem"));
        float[] pencil = control(device, 18);
        device.input(pencil[0] + "," + pencil[1]).step(50);
        device.input(skill[0] + "," + skill[1] + ">" + (skill[0] - 200) + "," + (skill[1] - 150));
        RectF save = ((RectF[]) Device.field(quickbar(device), "tools"))[7];
        device.input(save.centerX() + "," + save.centerY());
        // The key is the quickbar's own profile field, so the test reads whichever profile is
        // active.
        String saved = device.application.getSharedPreferences("mobile_quickbar_v2", Context.MODE_PRIVATE).getString((String) Device.field(quickbar(device), "profile"), "");
        MobileQuickbarLayout layout = MobileQuickbarLayout.decode(saved);
        assertEquals(2, layout.types[0]);
        assertEquals(1, layout.values[0]);
        assertFalse(Float.isNaN(layout.x[0][0]));
        float[] moved = control(device, 0);
        // The bound is half of the 200 px asked for, so the check passes as long as most of the
        // move is kept.
        assertTrue(moved[0] < skill[0] - 100);
    }

    /**
     * A tap at 59,17 unscaled units from the emoticon view's anchor opens the drawer. The test
     * sends the icon that lies 1.5 cells across and 1 cell down. It then opens the drawer again,
     * drags that icon onto quickbar slot 5 and taps the slot. The slot must then hold type 3, and
     * the slot tap must send the same emoticon, which makes two sends in all.
     */
    @Test
    public void emoticonIsSentAndDraggedOntoTheQuickbar() throws Exception {
        Device device = game();
        PcEmoticonView emoticons = (PcEmoticonView) Device.field(device.activity(), "emoticons");
        float anchorX = (float) Device.field(emoticons, "anchorX"), anchorY = (float) Device.field(emoticons, "anchorY");
        float scale = (float) Device.field(emoticons, "scale");
        device.input((anchorX + 59 * scale) + "," + (anchorY + 17 * scale)).step(400);
        RectF drawer = (RectF) Device.field(emoticons, "drawer");
        // One drawer cell is 35 units times the drawer's own scale, which is separate from the
        // scale used for the opening tap.
        float cell = 35 * (float) Device.field(emoticons, "drawerScale");
        float iconX = drawer.left + cell * 1.5f, iconY = drawer.top + cell;
        device.input(iconX + "," + iconY);
        assertEquals("MainActivity.nativeSendEmoticon(1)", Device.last("MainActivity.nativeSendEmoticon"));
        device.step(400).input((anchorX + 59 * scale) + "," + (anchorY + 17 * scale)).step(400);
        float[] slot = control(device, 5);
        device.input(iconX + "," + iconY + ">" + slot[0] + "," + slot[1]);
        MobileQuickbarLayout layout = (MobileQuickbarLayout) Device.field(quickbar(device), "layout");
        assertEquals(3, layout.types[5]);
        device.input(slot[0] + "," + slot[1]);
        assertEquals("MainActivity.nativeSendEmoticon(1)", Device.last("MainActivity.nativeSendEmoticon"));
        assertEquals(2, calls("MainActivity.nativeSendEmoticon").size());
    }

    /**
     * The unscaled point 200,20 is checked with hitExperience and then turned into a screen point,
     * which is the taskbar's location plus the point times its scale. Pressing there must show the
     * caption with the formatted text for 1520000 of 2480000, and lifting must hide it.
     */
    @Test
    public void statusGaugesShowTheExperienceText() throws Exception {
        Device device = game();
        PcTaskbarView taskbar = (PcTaskbarView) Device.field(device.activity(), "taskbar");
        assertTrue(taskbar.isShown());
        assertTrue(Device.field(taskbar, "hudState") != null);
        PcHudCaptionView caption = (PcHudCaptionView) Device.field(device.activity(), "caption");
        int[] at = new int[2];
        taskbar.getLocationOnScreen(at);
        float x = at[0] + 200 * taskbar.getScaleX(), y = at[1] + 20 * taskbar.getScaleY();
        assertTrue(taskbar.hitExperience(200, 20));
        long down = android.os.SystemClock.uptimeMillis();
        // The down and up events share one down time, so they form a single gesture.
        device.touch(down, android.view.MotionEvent.ACTION_DOWN, new float[] {x, y});
        assertEquals(PcExperienceText.format(1520000, 2480000), Device.field(caption, "text"));
        assertTrue(caption.isShown());
        device.touch(down, android.view.MotionEvent.ACTION_UP, new float[] {x, y});
        assertFalse(caption.isShown());
    }

    /**
     * The stub's chat line must be on screen and the big notice's first line must start with the
     * welcome text. After one frame, the nameplate raster of id 1001 must carry 3 in args[5] and a
     * value in args[6]. A line typed and sent must reach nativeSendChat with first word 0. Opening
     * the log must then put the stub line on screen a second time.
     */
    @Test
    public void chatLineIsSentAndReceivedLinesReachFeedLogAndNotices() throws Exception {
        Device device = game();
        String said = "Arda : Selam! Metin taşı arayan var mı?";
        assertTrue(device.screen(), device.screen().contains(said));
        PcNoticeView notices = (PcNoticeView) Device.field(device.activity(), "notices");
        assertTrue(Device.field(notices, "state").toString(), notices.isShown());
        assertTrue(((PcNoticeState) Device.field(notices, "state")).big.lines.get(0).text.startsWith("Korhan'a hoş geldiniz!"));
        device.frame();
        assertTrue(calls("PcNameplatesView.nativeRaster").stream().anyMatch(args -> (long) args[0] == 1001L && (int) args[5] == 3 && args[6] != null));
        PcChatInputView input = (PcChatInputView) Device.field(device.activity(), "chatInput");
        input.open();
        ((android.widget.EditText) Device.field(input, "input")).setText("merhaba");
        ((View) Device.field(input, "send")).performClick();
        device.step(50);
        assertTrue(EngineAnswers.log().toString(), Device.last("MainActivity.nativeSendChat").startsWith("MainActivity.nativeSendChat(0, merhaba"));
        PcChatLogView log = (PcChatLogView) Device.field(device.activity(), "chatLog");
        ((View) Device.field(input, "log")).performClick();
        device.step(50);
        assertTrue(log.isOpen());
        // Different first and last positions mean the line appears at least twice: once in the
        // feed and once in the open log.
        assertTrue(device.screen().indexOf(said) != device.screen().lastIndexOf(said));
    }

    /**
     * After a frame, the nameplate of 1001 is rastered with 0 in args[5]. The info button requests
     * target 5001. Tapping the reward control by its content description opens a drop list of
     * three items. Each back press then closes one layer, the drop list first and the info window
     * second.
     */
    @Test
    public void targetBoardOpensTheTargetsDropList() throws Exception {
        Device device = game();
        assertTrue(device.screen(), device.screen().contains("Lv.40 Wild Dog"));
        device.frame();
        assertTrue(calls("PcNameplatesView.nativeRaster").stream().anyMatch(args -> (long) args[0] == 1001L && (int) args[5] == 0));
        ((View) Device.field(Device.field(device.activity(), "targetBoard"), "infoButton")).performClick();
        device.step(100);
        assertEquals("PcTargetInfoView.nativeRequest(5001)", Device.last("PcTargetInfoView.nativeRequest"));
        PcTargetInfoView info = (PcTargetInfoView) Device.field(device.activity(), "targetInfo");
        assertTrue(info.isShown());
        device.input(String.valueOf(((View) Device.field(info, "reward")).getContentDescription()));
        assertTrue(((View) Device.field(info, "drop")).isShown());
        assertEquals(3, ((java.util.List<?>) Device.field(Device.field(info, "drop"), "items")).size());
        device.input("back");
        assertFalse(((View) Device.field(info, "drop")).isShown());
        device.input("back");
        assertFalse(info.isShown());
    }

    @Test
    public void affectIconsShowAndBlessingsCountDown() throws Exception {
        Device device = game();
        PcSkillAffectView affects = (PcSkillAffectView) Device.field(device.activity(), "affects");
        assertTrue(affects.isShown());
        assertEquals(2, ((PcAffectShowerState) Device.field(affects, "state")).visible().size());
        assertEquals(95, PcBlessingCooldowns.remaining(71018));
    }

    /**
     * In the 800 by 400 configuration, 733,57 is a pixel point near the top right; tapping it must
     * open the area map.
     */
    @Test
    public void minimapOpensTheAreaMap() throws Exception {
        Device device = game();
        PcMinimapView minimap = (PcMinimapView) Device.field(device.activity(), "minimap");
        PcAtlasView atlas = (PcAtlasView) Device.field(device.activity(), "atlas");
        assertTrue(minimap.isShown());
        assertFalse(atlas.isShown());
        device.input("733,57");
        assertTrue(atlas.isShown());
        device.input("back");
        assertFalse(atlas.isShown());
    }

    /**
     * The party state must hold two members, and the nameplate of id 7001 must use 2 in args[5].
     * Checking that the restart text differs from its key makes a missing translation fail before
     * the tap. Tapping the text must restart with true, and once the engine answers alive the text
     * must leave the screen.
     */
    @Test
    public void partyAndLootLabelsShowAndDeathOffersARestart() throws Exception {
        Device device = game();
        assertEquals(2, ((PcLootPartyState) Device.field(Device.field(device.activity(), "party"), "state")).members.size());
        device.frame();
        assertTrue(calls("PcNameplatesView.nativeRaster").stream().anyMatch(args -> (long) args[0] == 7001L && (int) args[5] == 2));
        EngineAnswers.set("MainActivity.nativeIsDead", true);
        device.step(100);
        String town = PcGameLocale.current().text("RESTART_TOWN");
        assertNotEquals("RESTART_TOWN", town);
        device.input(town);
        assertEquals("MainActivity.nativeRestart(true)", Device.last("MainActivity.nativeRestart"));
        EngineAnswers.set("MainActivity.nativeIsDead", false);
        device.step(100);
        assertFalse(device.screen().contains(town));
    }

    @Test
    public void targetBoardShowsATargetWhoseStateLacksTheOptionalWords() throws Exception {
        Device device = game();
        // A state of nine words, with 5001 as the second word, the id that the target board test
        // requests info for.
        EngineAnswers.set("MainActivity.nativeGetTargetState", new int[] {2, 5001, 38, 1140, 3000, 40, 0, 1, 1});
        device.step(300);
        // Without the race word the board names the target as the engine does.
        assertTrue(device.screen(), device.screen().contains("Lv.40 Yabani Köpek"));
    }

    /** MainActivity in the game with the HUD scenario, as the start reaches it after the loading screen. */
    private static Device game() {
        EngineAnswers.load("stubs/engine/game-hud.json");
        // 9 is the network state that the loading test shows as being in the game.
        EngineAnswers.set("MainActivity.nativeGetNetworkState", 9);
        SecureBootstrap.contentRoot = "stubs/content";
        Device device = new Device().start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).step(300);
        return device;
    }

    private static MobileQuickbarView quickbar(Device device) {
        return (MobileQuickbarView) Device.field(device.activity(), "quickbar");
    }

    /** The screen centre of quickbar control index (slots 0..11, then page, ride, talk, pickup, attack, target, pencil). */
    private static float[] control(Device device, int index) {
        MobileQuickbarView quickbar = quickbar(device);
        int[] at = new int[2];
        quickbar.getLocationOnScreen(at);
        // xs and ys are centres relative to the quickbar, so its screen location is added. For
        // example, a quickbar at 100,250 with xs[16] of 600 gives an x of 700.
        return new float[] {at[0] + ((float[]) Device.field(quickbar, "xs"))[index], at[1] + ((float[]) Device.field(quickbar, "ys"))[index]};
    }

    private static List<Object[]> calls(String key) {
        return EngineAnswers.calls(key);
    }
}

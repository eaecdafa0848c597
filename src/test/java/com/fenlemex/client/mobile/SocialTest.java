package com.fenlemex.client.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.fenlemex.client.mobile.engine.EngineAnswers;
import com.fenlemex.client.mobile.engine.GuildMarkServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The community, the target board's social actions, the guild with its marks and land, duels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class SocialTest {
    @Test
    public void communityShowsFriendsAndSendsAWhisper() throws Exception {
        // The menu's community button, Selin in the whisper dock, her thread's send button.
        Device device = game();
        device.input("46,351");
        assertTrue(device.screen().contains("Kerem | Lv 37"));
        device.input("22,158").input("=Geliyorum").input("494,157");
        assertEquals("PcCommunityView.nativeAction(1, 20, 0, [83, 101, 108, 105, 110, 0, 71, 101, 108, 105, 121, 111, 114, 117, 109])",
                Device.last("PcCommunityView.nativeAction"));
    }

    @Test
    public void targetBoardActionsReachTheirWindowsAndDuelsAreAnswered() throws Exception {
        Device device = game();
        device.input("Arkadaş ekle").input("Loncaya davet").input("Gruba davet").input("Ticaret");
        assertEquals("PcCommunityView.nativeAction(1, 0, 6002, )", Device.last("PcCommunityView.nativeAction"));
        assertEquals("PcGuildView.nativeAction(1, 3, 0, 6002, 0, )", Device.last("PcGuildView.nativeAction"));
        assertEquals("PcLootPartyView.nativeAction(1, 0, 6002, 0)", Device.last("PcLootPartyView.nativeAction"));
        assertEquals("PcExchangeView.nativeAction(1, 0, 0, 0, 6002, 0, 0, 0, 0, 0)", Device.last("PcExchangeView.nativeAction"));
        // The duel's first screen: a duel here (its left card).
        device.input("Düello").input("330,240");
        assertEquals("PcDuelView.nativeCommand(1, /pvp 6002 request)", Device.last("PcDuelView.nativeCommand"));
        device.input("Deniz Düello").input("Kabul et");
        assertEquals("PcDuelView.nativeCommand(1, /pvp 6002 accept)", Device.last("PcDuelView.nativeCommand"));
    }

    @Test
    public void aSpectatorKeepsTheLeaveBarAfterLookingAtTheLiveList() throws Exception {
        // The engine reports the player watching match 7001; the live list opened from the duel mark, then closed.
        Device device = game();
        EngineAnswers.set("PcDuelView.nativeSnapshot", new String[] {"1", "70", "1", "", "", "0", "7001", "", "6002 2 Deniz"});
        PcDuelView duel = device.step(300).view("duel");
        ((View) Device.field(duel, "watchShortcut")).performClick();
        assertEquals(4, Device.field(duel, "screen"));
        device.input("back");
        assertEquals(5, Device.field(duel, "screen"));
    }

    @Test
    public void guildShowsItsMembersAndMarkAndUploadsAMark() throws Exception {
        Device device = game("game-guildmarks.json");
        // The guild window's tabs are drawn at its foot: members, then back to its info.
        device.input("46,351").input("Lonca").input("Lonca bilgisi").input("374,340");
        assertTrue(device.screen().contains("Selin | Üye | Assassin | 55"));
        Bitmap own = mark(device, null);
        device.input("270,340").input("Amblem yükle").input("pick stubs/engine/guild-mark.png");
        assertEquals(0xff20b0a0, mark(device, own).getPixel(0, 0));
    }

    @Test
    public void guildBuildingIsPlacedOnTheLand() throws Exception {
        // The guild's build badge at the right, under the minimap.
        Device device = game();
        device.input("744,175").step(300).input("Süs").input("Bayrak direği").input("Tamam");
        assertEquals("MainActivity.nativeSendCommand(/build c 14200 52000 62000 0 0 0)", Device.last("MainActivity.nativeSendCommand"));
    }

    /** Guild 3's mark once the stand-in server served one other than before. */
    private static Bitmap mark(Device device, Bitmap before) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Bitmap mark = PcGuildMarks.INSTANCE.get(3);
            if (mark != null && mark != before) return mark;
            device.step(50);
            Thread.sleep(50);
        }
        throw new AssertionError("no mark of guild 3");
    }

    private static Device game(String... more) {
        for (String file : new String[] {"game-hud.json", "game-items.json", "game-community.json", "game-social.json"}) EngineAnswers.load("stubs/engine/" + file);
        for (String file : more) EngineAnswers.load("stubs/engine/" + file);
        if (more.length > 0) {
            // The mark server on a free port, and the server list pointing at it.
            int port = GuildMarkServer.start(0);
            EngineAnswers.set("MainActivity.nativeGetServerInfo", EngineAnswers.setting("MainActivity.nativeGetServerInfo").toString()
                    .replace("13090", Integer.toString(port)));
        }
        EngineAnswers.set("MainActivity.nativeGetNetworkState", 9);
        SecureBootstrap.contentRoot = "stubs/content";
        return new Device().start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).step(300);
    }
}

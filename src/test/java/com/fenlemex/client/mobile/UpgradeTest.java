package com.fenlemex.client.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.fenlemex.client.mobile.engine.EngineAnswers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The upgrade and crafting windows in the game, played by touch on the 800 by 400 screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class UpgradeTest {
    @Test
    public void dragonSoulRefinesTwoSoulsFromTheBag() {
        // The bag at the right: its first two cells; the refine panel's refine button.
        Device device = game("game-dragonsoul.json");
        device.input("597,281").input("Arıt").input("621,281").input("Arıt").input("530,161");
        assertTrue(Device.last("PcDragonSoulView.nativeAction"), Device.last("PcDragonSoulView.nativeAction")
                .startsWith("PcDragonSoulView.nativeAction([1, 1, 7, 0, 2, 5, 0, 110000, 5, 1, 110000, 0, "));
    }

    @Test
    public void cubeCraftsAChosenRecipe() {
        Device device = game("game-cube.json");
        device.input("+ Diğer").input("+ Kırmızı İksir (Büyük)").input("Kırmızı İksir (Büyük) ( 100% )").input("Tamam");
        assertEquals("PcCubeView.nativeAction(1, 1, -46596289, 1, 1, -1, false)", Device.last("PcCubeView.nativeAction"));
    }

    @Test
    public void craftingPanelAddsAnAttributeToAPickedWeapon() {
        Device device = game("game-craft.json");
        device.input("Eşya: —").input("Zehir Kılıcı+9 × 1").input("Tamam").input("Evet");
        assertEquals("PcCraftView.nativeAction([1, 1, 2, 2, 7, 1, 0, 39070, 4, 189])", Device.last("PcCraftView.nativeAction"));
    }

    @Test
    public void workshopRegistersTheTappedInventoryItem() {
        // The inventory opens beside the workshop; the sword in its third cell.
        Device device = game("game-workshop.json");
        device.input("729,159");
        assertEquals("PcNpcWorkshopView.nativeAction(1, 1, 1, 0, 2, 19, 7)", Device.last("PcNpcWorkshopView.nativeAction"));
    }

    @Test
    public void itemWorkshopEnchantsTheSwordItWasDroppedOn() {
        // The enchant item in the inventory's second cell dropped on the sword in the third.
        Device device = game("game-itemworkshop.json");
        device.input("78,351").input("705,159/100>729,159").step(100).input("Efsunu değiştir");
        assertTrue(Device.last("MainActivity.nativeSendCommand"), Device.last("MainActivity.nativeSendCommand")
                .matches("MainActivity.nativeSendCommand\\(/item_workshop change \\d+ 1\\)"));
        assertTrue(EngineAnswers.log().toString().matches("(?s).*/item_workshop enchant \\d+ 1 71084 2 19\\).*"));
    }

    @Test
    public void refineGoesOutOnlyForTheItemTheScrollFits() {
        // The scroll in cell 6 on the sword (refused by its level) and then on the armour.
        Device device = game("game-refine.json");
        device.input("78,351").input("705,182/100>729,159");
        assertEquals("", Device.last("MainActivity.nativeUseItemOn"));
        device.input("705,182/100>752,159").step(100).input("Tamam").input("Evet");
        assertEquals("MainActivity.nativeUseItemOn(6, 3)", Device.last("MainActivity.nativeUseItemOn"));
        assertEquals("PcRefineView.nativeAction(1, 1, true)", Device.last("PcRefineView.nativeAction"));
        // The window closes with its result, which stays on the screen.
        assertTrue(device.step(100).screen().contains("Yükseltme başarılı."));
    }

    @Test
    public void attributeChoiceSendsTheChangedSet() {
        Device device = game("game-progression.json");
        device.input("Yeni efsunlar").input("Tamam — Yeni efsunlar");
        assertEquals("PcProgressionView.nativeAction(1, 1, 1, 1, null)", Device.last("PcProgressionView.nativeAction"));
    }

    @Test
    public void autoHuntStartsWithItsSettingsAndKeepsThemAfterARestart() {
        // The menu's auto hunt button, the window's first potion slot and its inventory choice; the
        // range row's arrow opens the range and its preview.
        Device device = game("game-auto.json");
        device.input("142,351").input("242,225").input("Kırmızı İksir (Küçük)#2").input("Kapalı").input("Av alanı#2");
        assertEquals("PcAutoHuntView.nativePreviewRange(1, 2000)", Device.last("PcAutoHuntView.nativePreviewRange"));
        device.input("Kaydet").input("Avı başlat");
        assertTrue(Device.last("PcAutoHuntView.nativeConfigure"), Device.last("PcAutoHuntView.nativeConfigure").startsWith("PcAutoHuntView.nativeConfigure([1, 1, 1, 2000, "));
        device.close();
        EngineAnswers.reset();
        device = game("game-auto.json");
        PcAutoHuntSettings settings = (PcAutoHuntSettings) Device.field(Device.field(device.activity(), "autoHunt"), "config");
        assertEquals(27001, settings.identity[12]);
    }

    @Test
    public void autoPotionTurnedOnFromTheGaugesStaysOnAfterARestart() {
        // The HP gauge opens the panel; its master switch (the third "off") asks for a potion first.
        Device device = game("game-auto.json");
        device.input("70,373").input("Kapalı#3").input("☐ Kırmızı İksir (Küçük)");
        device.input("Kapalı#3").input("back");
        String sent = Device.last("PcAutoPotionView.nativeConfigure");
        assertTrue(sent, sent.startsWith("PcAutoPotionView.nativeConfigure([1, 1, "));
        device.close();
        EngineAnswers.reset();
        game("game-auto.json");
        assertEquals(sent, Device.last("PcAutoPotionView.nativeConfigure"));
    }

    private static Device game(String scenario) {
        for (String file : new String[] {"game-hud.json", "game-items.json", "game-upgrade-items.json", scenario}) {
            EngineAnswers.load("stubs/engine/" + file);
        }
        EngineAnswers.set("MainActivity.nativeGetNetworkState", 9);
        SecureBootstrap.contentRoot = "stubs/content";
        return new Device().start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).step(300);
    }
}

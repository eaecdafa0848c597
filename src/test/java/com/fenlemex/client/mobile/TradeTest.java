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

/** The trade and shop windows in the game, played by touch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class TradeTest {
    @Test
    public void tradeTakesAnOfferFromTheInventoryAndIsAccepted() throws Exception {
        Device device = game("game-exchange.json");
        PcExchangeView exchange = (PcExchangeView) Device.field(device.activity(), "exchange");
        assertTrue(exchange.isShown());
        View menu = (View) Device.field(device.activity(), "menu");
        int[] at = new int[2];
        menu.getLocationOnScreen(at);
        device.input((at[0] + 106 * menu.getScaleX()) + "," + (at[1] + 20 * menu.getScaleY()));
        PcInventoryView inventory = (PcInventoryView) Device.field(device.activity(), "inventory");
        inventory.getLocationOnScreen(at);
        float scale = ((View) inventory.getParent()).getScaleX();
        View window = (View) Device.field(exchange, "window");
        int[] trade = new int[2];
        window.getLocationOnScreen(trade);
        float tradeScale = window.getScaleX();
        device.input((at[0] + 24 * scale) + "," + (at[1] + 71 * scale) + "/100>" + (trade[0] + 190 * tradeScale) + "," + (trade[1] + 60 * tradeScale));
        assertTrue(EngineAnswers.log().toString(), Device.last("PcExchangeView.nativeAction").endsWith(", 27001)"));
        device.step(100);
        ((View) Device.field(exchange, "accept")).performClick();
        assertEquals("PcExchangeView.nativeAction(1, 1, 2, 5, 0, 0, 0, 0, 0, 0)", Device.last("PcExchangeView.nativeAction"));
    }

    @Test
    public void shopSellsAnItemAndBuysOneFromTheInventory() throws Exception {
        Device device = game("game-shop.json");
        // The shop draws itself at the left: its buy and sell buttons, its first cell, on the
        // 800 by 400 screen; the inventory opens beside it.
        device.input("51,305").input("28,50").input(PcGameLocale.current().text("UI_OK"));
        assertEquals("PcShopView.nativeAction(1, 1, 0, 0, 27001, 1, [3, 1, 27001, 1, 50, 0, 0, 0])", Device.last("PcShopView.nativeAction"));
        device.input("134,305").input("682,159").input(PcGameLocale.current().text("UI_OK"));
        assertEquals("MainActivity.nativeSellItem(1, 0, 200)", Device.last("MainActivity.nativeSellItem"));
    }

    @Test
    public void storageTakesADepositAndGivesAnItemBack() throws Exception {
        Device device = game("game-storage.json");
        assertTrue(((View) Device.field(device.activity(), "storage")).isShown());
        // The safebox opens at the left of the 800 by 400 screen, the inventory at the right.
        device.input("682,159/100>320,150");
        assertEquals("PcStorageView.nativeMove(1, 0, 1, 0, 7, 17, 27001, 200)", Device.last("PcStorageView.nativeMove"));
        device.input("265,88/100>705,230");
        assertEquals("PcStorageView.nativeMove(1, 1, 1, 0, 1, 16, 71019, 5)", Device.last("PcStorageView.nativeMove"));
    }

    @Test
    public void mailIsSentOnlyToARecipientTheEngineFound() throws Exception {
        // The mailbox and the compose panel are dialogs over the game; the texts are the Turkish pack's.
        Device device = game("game-mail.json");
        device.input("Mektup yaz").input("=Selin").input("=Zindan").input("=Geliyorum").input("Gönder");
        assertEquals("", Device.last("PcMailbox.nativeWrite"));
        device.input("Alıcıyı doğrula").step(300);
        assertEquals("PcMailbox.nativeWrite(1, 1, true, Selin, Zindan, Geliyorum, 0, 0, 65535, 0, 0, 0)", Device.last("PcMailbox.nativeWrite"));
        device.input("Gönder").input("Evet").step(300);
        assertEquals("PcMailbox.nativeWrite(1, 1, false, Selin, Zindan, Geliyorum, 0, 0, 65535, 0, 0, 0)", Device.last("PcMailbox.nativeWrite"));
        assertTrue(((PcServerPanel) Device.field(Device.field(device.activity(), "mailbox"), "compose")) == null);
    }

    @Test
    public void itemShopBuysAProductAndRefusesAMistypedCoupon() throws Exception {
        // The taskbar's coin opens the shop over the 800 by 400 screen: the first product's buy
        // button, the payment page (EP Yükle), its coupon field.
        Device device = game("game-itemshop.json");
        // Requests go out at most once a window of uptime (a read 600 ms, a coupon 3 s) from 0.
        device.step(3000).input("20,383").step(600).input("297,131").input(PcGameLocale.current().text("UI_OK"));
        assertTrue(Device.last("PcItemShopView.nativeAction"), Device.last("PcItemShopView.nativeAction").startsWith("PcItemShopView.nativeAction(1, 1, 2, 101, 1, "));
        device.input("682,30").step(300).input("400,197").input("=K2-ABCD-EFGH-IJKL-MNPQ-RSTU-VWXY-Z234-5678").input("Kuponu kullan");
        assertEquals("MainActivity.submitCoupon()", Device.last("MainActivity.submitCoupon"));
        device.step(3100).input("400,197").input("=K2-ABCD-EFGH-JKLM-NPQR-STUV-WXYZ-2345-6789").input("Kuponu kullan");
        assertEquals("MainActivity.submitCoupon(ABCDEFGHJKLMNPQRSTUVWXYZ23456789)", Device.last("MainActivity.submitCoupon"));
    }

    @Test
    public void tradingGlassSearchesTheMarketOffersAndBuys() throws Exception {
        // The inventory at the right, the glass in its cell 11; the market's first result row.
        Device device = game("game-business.json");
        // A search goes out at most once in 3 s of uptime, counted from 0.
        device.step(3000).input("78,351").input("705,206").input("Kullan").step(300).input("Ara").step(300);
        assertTrue(Device.last("PcIkarusBusinessView.nativeAction"), Device.last("PcIkarusBusinessView.nativeAction").startsWith("PcIkarusBusinessView.nativeAction(1, 38, "));
        device.input("400,75").input("Teklif ver").input("375,125").input("=250000").input("Tamam#2").input("Tamam");
        assertTrue(Device.last("PcIkarusBusinessView.nativeAction"), Device.last("PcIkarusBusinessView.nativeAction").startsWith("PcIkarusBusinessView.nativeAction(1, 11, [66, 31, 0, 0, 55, 0, 0, 0, 144, 208, 3, 0, "));
        device.input("400,75").input("Satın al").input("Devam");
        assertTrue(Device.last("PcIkarusBusinessView.nativeAction"), EngineAnswers.log().contains("PcIkarusBusinessView.nativeAction(1, 40, [222, 3, 66, 31, 0, 0, 55, 0, 0, 0], "
                + "[55, 0, 0, 0, 66, 31, 0, 0, 201, 43, 0, 0, 1, 0, 0, 0, 3, 0, 1, 0, 0, 0, 0, 0, ... 158 items], 0)"));
    }

    private static Device game(String scenario) {
        for (String file : new String[] {"game-hud.json", "game-items.json", scenario}) EngineAnswers.load("stubs/engine/" + file);
        EngineAnswers.set("MainActivity.nativeGetNetworkState", 9);
        SecureBootstrap.contentRoot = "stubs/content";
        return new Device().start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).step(300);
    }
}

/*
 * Robolectric tests that open the inventory in a stubbed game and drive the item windows by touch,
 * checking the engine calls each gesture sends. inventory() loads the HUD stub, then the item
 * stub, starts MainActivity and taps the menu's inventory button. point() turns a view's unscaled
 * coordinates into a screen point, and cell() uses it to find the centres of inventory slots.
 */
package com.fenlemex.client.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/** The item windows in the game, opened from the HUD's menu and played by touch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class ItemsTest {
    /**
     * Cell 1 is moved to cell 15 with a 100 ms hold. The locale's use text on cell 9 sends
     * nothing, and only the app's confirm string sends the use. A split of cell 0 through the pick
     * dialog is then placed on cell 16. Dragging cell 10 out to 300,200 drops 50 through the drop
     * dialog. The inventory's point 23,18 sorts.
     */
    @Test
    public void inventoryItemsMoveAreUsedWithConfirmationSplitDropAndSort() throws Exception {
        Device device = inventory();
        PcInventoryView inventory = device.view("inventory");
        device.input(cell(inventory, 1) + "/100>" + cell(inventory, 15));
        assertEquals("MainActivity.nativeMoveItem(1, 1, 1, 15, 150)", Device.last("MainActivity.nativeMoveItem"));
        device.input(cell(inventory, 9));
        device.input(PcGameLocale.current().text("MOBILE_USE"));
        // An empty last call means the first use only asked for confirmation.
        assertEquals("", Device.last("MainActivity.nativeUseItem"));
        device.input(device.activity().getString(R.string.inventory_use_action));
        assertEquals("MainActivity.nativeUseItem(1, 9, 72327)", Device.last("MainActivity.nativeUseItem"));
        device.input(cell(inventory, 0)).input(PcGameLocale.current().text("MOBILE_SPLIT"));
        PcPickItemDialog pick = device.view("pickDialog");
        assertTrue(pick.isShown());
        pick.accept();
        device.step(50).input(cell(inventory, 16));
        // Only the prefix is checked, so the count taken from the pick dialog is left open.
        assertTrue(Device.last("MainActivity.nativeMoveItem"), Device.last("MainActivity.nativeMoveItem").startsWith("MainActivity.nativeMoveItem(1, 0, 1, 16, "));
        device.input(cell(inventory, 10) + "/100>300,200");
        PcDropDialog drop = device.view("dropDialog");
        assertTrue(drop.isShown());
        drop.accept();
        assertEquals("MainActivity.nativeDropItem(1, 10, 50)", Device.last("MainActivity.nativeDropItem"));
        device.input(point(inventory, 23, 18));
        assertEquals("MainActivity.nativeSortInventory(false, -1)", Device.last("MainActivity.nativeSortInventory"));
    }

    /**
     * Slot 1 is found by scanning the equipment's area in 4 px steps until slotAtScreen reports 1.
     * The tap goes 6 px right and down from that first hit, and unequipping must send a use whose
     * first word is 2.
     */
    @Test
    public void equipmentBeltAndMoneyShowTheEngineItems() throws Exception {
        Device device = inventory();
        PcEquipmentView equipment = device.view("equipment");
        PcInventorySidebar sidebar = device.view("sidebar");
        device.input(point(sidebar, 18, PcInventorySidebar.BUTTON_HEIGHT / 2f));
        assertTrue(equipment.isShown());
        assertEquals(12209, equipment.itemVnumAt(1));
        assertTrue(((View) device.view("belt")).isShown());
        assertTrue(((View) device.view("money")).isShown());
        int[] at = new int[2];
        equipment.getLocationOnScreen(at);
        float scale = ((View) equipment.getParent()).getScaleX();
        String helmet = null;
        // Both loops stop once helmet is set, so the first hit in row order is kept.
        for (int y = 0; y < PcEquipmentView.HEIGHT_PX && helmet == null; y += 4) {
            for (int x = 0; x < PcEquipmentView.WIDTH_PX && helmet == null; x += 4) {
                if (equipment.slotAtScreen(at[0] + x * scale, at[1] + y * scale) == 1) helmet = (at[0] + (x + 6) * scale) + "," + (at[1] + (y + 6) * scale);
            }
        }
        device.input(helmet).input(PcGameLocale.current().text("MOBILE_UNEQUIP"));
        assertEquals("MainActivity.nativeUseItem(2, 1, 12209)", Device.last("MainActivity.nativeUseItem"));
    }

    /**
     * A tap on cell 2 opens the item card and back closes it. A 700 ms hold on the same cell fills
     * the tooltip document instead.
     */
    @Test
    public void itemCardAndTooltipShowTheItemsLines() throws Exception {
        Device device = inventory();
        PcInventoryView inventory = device.view("inventory");
        device.input(cell(inventory, 2));
        MobileItemCard card = device.view("card");
        assertTrue(card.isShown());
        assertTrue(device.screen(), device.screen().contains("Çelik Kılıç+9"));
        device.input("back");
        assertFalse(card.isShown());
        device.input(cell(inventory, 2) + "/700");
        PcAttachTooltipDocument document = (PcAttachTooltipDocument) Device.field(device.view("tooltip"), "document");
        assertTrue(document.lines.stream().anyMatch(line -> line.text.contains("500")));
        assertEquals("Çelik Kılıç+9", document.lines.get(0).text);
    }

    /**
     * Dragging cell 6 onto cell 2 is refused with the protected text and sends no call. Dragging
     * cell 5 onto cell 2 opens the attach dialog, and only its confirm sends the call.
     */
    @Test
    public void stoneAttachesAfterItsConfirmationAndARefusedUseIsRefused() throws Exception {
        Device device = inventory();
        PcInventoryView inventory = device.view("inventory");
        device.input(cell(inventory, 6) + "/100>" + cell(inventory, 2));
        assertEquals("", Device.last("MainActivity.nativeUseItemOn"));
        assertTrue(device.screen(), device.screen().contains(PcItemActionLocale.text("protected")));
        device.input(cell(inventory, 5) + "/100>" + cell(inventory, 2));
        PcAttachMetinDialog attach = device.view("attachDialog");
        assertTrue(attach.isShown());
        assertEquals("", Device.last("MainActivity.nativeUseItemOn"));
        attach.confirm();
        assertEquals("MainActivity.nativeUseItemOn(5, 2)", Device.last("MainActivity.nativeUseItemOn"));
    }

    /** MainActivity in the game with the item scenario, its inventory opened from the menu. */
    private static Device inventory() {
        EngineAnswers.load("stubs/engine/game-hud.json");
        EngineAnswers.load("stubs/engine/game-items.json");
        EngineAnswers.set("MainActivity.nativeGetNetworkState", 9);
        SecureBootstrap.contentRoot = "stubs/content";
        Device device = new Device().start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).step(300);
        View menu = device.view("menu");
        // This taps the third menu button (index 2, counting from 0), 20 units into it on both
        // axes.
        device.input(point(menu, 2 * (MobileHudLayout.MENU_BUTTON + MobileHudLayout.MENU_GAP) + 20, 20));
        assertTrue(((View) device.view("inventory")).isShown());
        return device;
    }

    /** The screen point of a view's unscaled point x,y, through the scale of the view or its host. */
    private static String point(View view, float x, float y) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // A view at scale 1 takes its parent's scale. For example, a view at 100,50 in a host of
        // scale 2 maps 10,5 to 120,60.
        float scale = view.getScaleX() != 1f ? view.getScaleX() : ((View) view.getParent()).getScaleX();
        return (at[0] + x * scale) + "," + (at[1] + y * scale);
    }

    private static String cell(PcInventoryView inventory, int cell) {
        // Cells are 32 units wide in rows of five, starting at 8,55, and the point is the cell's
        // centre. Cell 7 gives x = 8 + 2*32 + 16 = 88 and y = 55 + 1*32 + 16 = 103.
        return point(inventory, 8 + cell % 5 * 32 + 16, 55 + cell / 5 * 32 + 16);
    }
}

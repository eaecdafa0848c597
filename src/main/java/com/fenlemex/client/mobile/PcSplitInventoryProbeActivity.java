/*
 * Builds a standalone screen that shows the inventory, an extra inventory panel, the equipment
 * panel, a money bar and a sidebar, all filled from one hard-coded state array. onCreate prepares
 * the window, assets and locale, wraps each panel in a host frame through add, and connects a
 * listener that only counts use, move and locked-slot callbacks into the activity's fields. Every
 * change in visibility ends in layoutPanels, which hands the current root size and touch scale to
 * PcInventoryCompanionLayout. The first layout pass is posted so that it runs once the root has a
 * real size.
 */
package com.fenlemex.client.mobile;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.IOException;

public final class PcSplitInventoryProbeActivity extends Activity {
    FrameLayout root;
    PcInventoryView inventory;
    PcInventoryView extra;
    PcEquipmentView equipment;
    PcInventorySidebar sidebar;
    PcMoneyBarView money;
    /**
     * Extension step from the most recent onLockedSlot call; lockCalls, uses and moves count how
     * often the listener saw each kind of request.
     */
    int locked;
    int lockCalls;
    int uses;
    int moves;
    /**
     * Keeps the packed state array that onCreate builds and gives to every panel.
     */
    int[] sampleInventory;

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        // Any lookup of the "inventory_companions" preferences made through this activity reads
        // and writes the "split_inventory_fixture" file instead, so the stored data under the real
        // name is never touched here.
        return super.getSharedPreferences(
                name.equals("inventory_companions") ? "split_inventory_fixture" : name,
                mode);
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        System.loadLibrary("EOSSDK");
        System.loadLibrary("fenlemex-mobile");
        try {
            PcAssets.initialize(this);
            PcGameLocale.initialize(this);
        } catch (IOException e) {
            // Asset or locale setup that fails is rethrown unchecked, so the activity stops at
            // creation instead of drawing panels without their assets.
            throw new IllegalStateException("Offline PC assets unavailable", e);
        }
        Typeface font = PcAssets.font(getAssets(), "pc/ui/intro-controls/tahoma.ttf");
        root = new FrameLayout(this);
        root.setBackgroundColor(0xff283c2b);
        setContentView(root);
        inventory = new PcInventoryView(this, font);
        extra = new PcInventoryView(this, font, true);
        equipment = new PcEquipmentView(this, font);
        // These are the fixed pixel width and height of each host frame; layoutPanels decides
        // where the hosts end up.
        add(inventory, 176, 353);
        add(extra, 176, 414);
        add(equipment, 180, 312);
        PcThinBoard moneyBoard = PcThinBoard.load(getAssets(), "pc/ui/intro-controls/", "board");
        money = new PcMoneyBarView(this, moneyBoard, font);
        FrameLayout.LayoutParams moneyParams = new FrameLayout.LayoutParams(176, 40);
        // The money bar is added to the inventory's own host frame with a top margin equal to the
        // inventory height of 353, so it sits directly under the inventory and moves with that
        // host.
        moneyParams.topMargin = 353;
        ((FrameLayout) inventory.getParent()).addView(money, moneyParams);
        money.setVisibility(View.VISIBLE);
        // Both sidebar actions flip a panel between VISIBLE and GONE and then run layoutPanels
        // again, so the companion layout sees the new visibility.
        sidebar = new PcInventorySidebar(this,
                () -> {
                    equipment.setVisibility(equipment.getVisibility() == View.VISIBLE
                            ? View.GONE : View.VISIBLE);
                    layoutPanels();
                },
                () -> {
                    extra.setVisibility(extra.getVisibility() == View.VISIBLE
                            ? View.GONE : View.VISIBLE);
                    layoutPanels();
                });
        add(sidebar, 36, 72);
        // Each row's three values are copied into one item entry of the state array below.
        int[][] sample = {
                {0, 27001, 200}, {180, 50300, 3}, {315, 30003, 200},
                {450, 28030, 2}, {585, 50011, 5}, {720, 50721, 12}
        };
        // The array holds 3 header ints plus 6 entries of 10 ints each, so 3 + 6 × 10 = 63. Entry
        // i starts at 3 + 10·i with a 1 followed by the row's three values, and its other six
        // slots stay 0. For example, row 1 fills indices 13 to 16.
        int[] state = new int[63];
        state[0] = 1;
        state[1] = 1000;
        state[2] = sample.length;
        for (int i = 0; i < sample.length; ++i) {
            int b = i * PcInventoryState.ITEM_WORDS;
            state[b + 3] = 1;
            state[b + 4] = sample[i][0];
            state[b + 5] = sample[i][1];
            state[b + 6] = sample[i][2];
        }
        sampleInventory = state;
        PcInventoryView.ItemUseListener listener = new PcInventoryView.ItemUseListener() {
            @Override
            public void onItemDragPosition(Bitmap icon,
                                           int count, float rawX, float rawY) { }

            @Override
            public Boolean onItemHoverUseEligible(int sourceCell, int sourceVnum, int targetCell, int targetVnum) {
                return null;
            }

            @Override
            public void onItemDroppedOutside(int cell, int vnum, int count, float rawX, float rawY) { }

            @Override
            public void onItemInspectRequested(int cell, int vnum, float rawX, float rawY) { }

            @Override
            public void onItemInspectDismissed() { }

            @Override
            public void onItemInspectMoved(float rawX, float rawY) { }

            @Override
            public void onItemDragEnded() { }

            @Override
            public void onItemSplitRequested(int cell, int vnum, int count) { }

            @Override
            public void onItemUseRequested(int cell, int vnum) { uses++; }

            @Override
            public void onLockedSlot(int index) { locked = index; lockCalls++; }

            @Override
            public void onItemMoveRequested(int fromCell, int toCell, int vnum, int count) {
                moves++;
            }

            @Override
            public int itemCategory(int vnum) {
                // Gives categories 0 to 4 to five of the sample ids; any other id, such as 27001,
                // gets -1.
                return vnum == 50300 ? 0 : vnum == 30003 ? 1
                        : vnum == 28030 ? 2 : vnum == 50011 ? 3
                        : vnum == 50721 ? 4 : -1;
            }
        };
        inventory.setOnItemUse(listener);
        extra.setOnItemUse(listener);
        // All three panels read the same array object, so they show the same items.
        inventory.setInventoryState(state);
        extra.setInventoryState(state);
        equipment.setInventoryState(state);
        money.setMoneyState(state, new int[] {1, 0, 0, 0, 0});
        inventory.setExtensionState(new int[] {1, 0, 90});
        extra.setExtensionState(new int[] {1, 0, 90});
        inventory.setOnClose(() -> {
            inventory.setVisibility(View.GONE);
            layoutPanels();
        });
        extra.setOnClose(() -> {
            extra.setVisibility(View.GONE);
            layoutPanels();
        });
        inventory.setVisibility(View.VISIBLE);
        sidebar.setVisibility(View.VISIBLE);
        // Posted rather than called directly because root.getWidth() and getHeight() are still 0
        // until the first layout pass has run.
        root.post(this::layoutPanels);
    }

    /**
     * Wraps the panel in a host frame of the same size. The pivot is set to the top-left corner so
     * that any scale applied to the host grows right and down from its position.
     */
    private void add(View panel, int width, int height) {
        FrameLayout host = new FrameLayout(this);
        root.addView(host, new FrameLayout.LayoutParams(width, height));
        host.addView(panel, new FrameLayout.LayoutParams(width, height));
        host.setPivotX(0);
        host.setPivotY(0);
    }

    /**
     * Offsets are 0,0 and the scale comes from the root's current size and the screen density.
     * That is why this must run after layout, and again whenever a panel is shown or hidden.
     */
    void layoutPanels() {
        PcInventoryCompanionLayout.apply(root, inventory, sidebar, equipment,
                extra, money, root.getWidth(), root.getHeight(), 0, 0,
                MobileHudLayout.touchScale(root.getWidth(), root.getHeight(),
                        getResources().getDisplayMetrics().density));
    }
}

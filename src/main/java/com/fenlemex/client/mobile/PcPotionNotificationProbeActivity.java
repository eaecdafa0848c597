/*
 * Standalone activity that shows PcAutoPotionView against a fixed inventory. The native libraries,
 * assets, locale, font and board are all prepared before the view is built.
 */
package com.fenlemex.client.mobile;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.WindowManager;

public final class PcPotionNotificationProbeActivity extends Activity {
    PcAutoPotionView panel;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            System.loadLibrary("EOSSDK");
            System.loadLibrary("fenlemex-mobile");
            PcAssets.initialize(this);
            PcGameLocale.initialize(this);
            Typeface font = PcAssets.font(getAssets(), "pc/ui/intro-controls/tahoma.ttf");
            PcThinBoard board = PcThinBoard.load(getAssets(), "pc/ui/intro-controls/", "board");
            // Fixed 23-int inventory whose set positions include vnums 27003 and 27006, with every
            // other entry 0. The host hands back this same array on every call.
            final int[] inventory = new int[23];
            inventory[2] = 2;
            inventory[3] = 1; inventory[5] = 27003; inventory[6] = 200;
            inventory[13] = 1; inventory[14] = 179; inventory[15] = 27006; inventory[16] = 200;
            setContentView(panel = new PcAutoPotionView(this, font, board, new PcAutoPotionView.Host() {
                @Override public int[] inventory() { return inventory; }
                @Override public String itemName(int vnum) {
                    // Vnums 27001 to 27003 and 27007 are named red and the rest blue, with a K, O
                    // or B letter by vnum or else X. The result is only the fallback passed to the
                    // locale's itemName().
                    String type = vnum == 27001 || vnum == 27002 || vnum == 27003 || vnum == 27007 ? "Kırmızı" : "Mavi";
                    String grade = vnum == 27001 || vnum == 27004 ? "K" : vnum == 27002 || vnum == 27005 ? "O" : vnum == 27003 || vnum == 27006 ? "B" : "X";
                    return PcGameLocale.current().itemName(vnum, type + " İksir (" + grade + ")");
                }
                @Override public void changed() { }
            }));
            // The panel opens only for a character that the engine names (nativeState).
            panel.update(true); panel.toggle();
        } catch (Exception exception) { throw new IllegalStateException(exception); }
    }

    /**
     * panel stays null if setup failed before setContentView, which is why it is checked.
     */
    @Override public void onDestroy() { if (panel != null) panel.release(); super.onDestroy(); }
}

/*
 * Shows a full-screen quest view for testing, with no server behind it. It hides the system bars
 * in sticky immersive mode and keeps the screen on. It loads one board from the intro-controls
 * assets and passes it to PcQuestView twice. Every Host callback is a no-op except two:
 * openQuestList counts calls in opens, and reply throws.
 */
package com.fenlemex.client.mobile;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

public final class PcQuestEntryProbeActivity extends Activity {
    PcQuestView quest;
    /**
     * Counts how many times the view asked the host to open the quest list.
     */
    int opens;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PcThinBoard board = PcThinBoard.load(getAssets(), "pc/ui/intro-controls/", "board");
        quest = new PcQuestView(this, Typeface.DEFAULT, board, board, new PcQuestView.Host() {
            // Throws so that any path trying to send a server reply fails at once instead of being
            // silently dropped.
            @Override public boolean reply(int epoch, int action, int value, int extra, byte[] text) { throw new AssertionError("No server reply in HUD fixture"); }
            @Override public void changed() { }
            @Override public void questListChanged() { }
            @Override public void command(PcQuestScript.Command command) { }
            @Override public void openQuestList(int category) { opens++; }
            @Override public int[] inventory() { return new int[0]; }
            @Override public boolean selectable(int vnum) { return false; }
            @Override public PcAttachTooltipDocument itemTooltip(int vnum, int windowType, int cell) { return null; }
        });
        quest.setBackgroundColor(0xff24332a);
        setContentView(quest, new FrameLayout.LayoutParams(-1, -1));
        quest.setHudAnchor(16, 80);
        quest.update(true, null);
    }
}

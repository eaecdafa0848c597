/*
 * Shows a panel for the reward box reported by native state, letting the user receive the item or
 * pay Yang to retry, and passes the choice back to native code. update polls nativeState and
 * rebuilds the panel only when the box id or its revision changes. close tears down the panel, the
 * confirmation dialog and the item tooltip together. The pending flag blocks a second choice until
 * a new revision arrives, the dialog is cancelled or 3.5 seconds pass. After a successful receive,
 * dismissed holds that revision so the same offer is not reopened.
 */
package com.fenlemex.client.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

final class PcLuckyBox {
    private final Activity activity;
    private int boxId;
    private int revision = -1;
    private int dismissed = -1;
    private PcServerPanel panel;
    private PcServerPanel confirmation;
    private PcServerPanel tooltip;
    private PcItemIcons icons;
    private boolean pending;
    private long pendingSince;

    PcLuckyBox(Activity activity) { this.activity = activity; }

    void update(boolean interactive) {
        // pending expires after 3500 ms, so a reply that never comes cannot block choices for
        // good.
        if (pending && SystemClock.uptimeMillis() - pendingSince > 3500) pending = false;
        int[] state = interactive ? nativeState() : null;
        // A non-interactive call, a missing or wrong-length state, or a zero state[2] resets every
        // field, so the next valid state opens a fresh panel.
        if (state == null || state.length != 7 || state[2] == 0) {
            close(); revision = -1; dismissed = -1; boxId = 0; return;
        }
        // A different box id drops both the old revision and the dismissal, so its first revision
        // always opens.
        if (boxId != state[0]) { close(); dismissed = -1; revision = -1; boxId = state[0]; }
        // Returning here keeps the panel from being rebuilt on every update while the offer is
        // unchanged or already received.
        if (revision == state[1] || dismissed == state[1]) return;
        revision = state[1]; pending = false; close();
        if (icons == null) icons = new PcItemIcons(activity.getAssets());
        // The captured snapshot, id and revision let the callbacks act on the offer that was
        // shown, not on whatever state arrives later.
        final int[] snapshot = state;
        final int boxIdAtOpen = boxId;
        final int revisionAtOpen = revision;
        panel = new PcServerPanel(activity, 240, 180, localize("LUCKY_BOX_TITLE_NAME"), null);
        panel.label(localize("LUCKY_BOX_RECV_NAME"), 210, 17, 15, 40).setBackgroundColor(0x70534A3B);
        View item = new View(activity){
            @Override protected void onDraw(Canvas canvas){
                // The icon for snapshot[3] is looked up on each draw, and nothing is drawn while
                // find returns null.
                Bitmap bitmap = icons.find(snapshot[3]);
                if (bitmap != null) canvas.drawBitmap(bitmap, null, new Rect(0,0,32,32), new Paint(Paint.FILTER_BITMAP_FLAG));
            }
        };
        panel.put(item, 32, 32, 15, 70);
        item.setContentDescription(PcGameLocale.current().itemName(snapshot[3], Integer.toString(snapshot[3])));
        panel.label(Integer.toString(snapshot[4]), 32, 14, 15, 95);
        item.setOnClickListener(v -> inspect(snapshot[3], snapshot[4]));
        panel.button(localize("LUCKY_BOX_RECV_BUTTON"), 170, 52, 58, () -> choose(boxIdAtOpen, revisionAtOpen, 1));
        // Retrying is only possible when a Yang cost is given.
        panel.button(localize("LUCKY_BOX_RETRY_BUTTON"), 170, 52, 90, () -> choose(boxIdAtOpen, revisionAtOpen, 0))
                .setEnabled(snapshot[5] > 0);
        panel.label(localize("LUCKY_BOX_NOTICE_YANG"), 210, 17, 15, 127).setBackgroundColor(0x70534A3B);
        // Grouped with the device locale, for example 1500000 becomes "1,500,000 Yang" in an
        // English locale.
        TextView yang = panel.label(String.format(Locale.getDefault(), "%,d Yang", snapshot[5]), 170, 21, 52, 145);
        yang.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL); yang.setBackgroundColor(0xA0000000);
        panel.show();
    }

    private void choose(int id, int revisionAtOpen, int option) {
        // Taps are ignored while a choice is in flight or after the panel has closed.
        if (pending || panel == null) return;
        pending = true; pendingSince = SystemClock.uptimeMillis();
        PcServerPanel dialog = new PcServerPanel(activity, 340, 105, "", null);
        confirmation = dialog;
        // The check lets only this dialog clear the field, so a newer confirmation is not
        // forgotten.
        dialog.setOnDismissListener(ignored -> { if (confirmation == dialog) confirmation = null; });
        dialog.setCancelable(true); dialog.setOnCancelListener(ignored -> pending = false);
        dialog.label(localize(option == 1 ? "LUCKY_BOX_DIALOG_RECV_TEXT" : "LUCKY_BOX_DIALOG_RETRY_TEXT"), 310, 44, 15, 15).setGravity(Gravity.CENTER);
        dialog.button(localize("UI_ACCEPT"), 85, 72, 70, () -> {
            dialog.dismiss();
            // Accept checks again that box and revision still match the ones shown. If they are
            // stale or native refuses, pending clears so the user may choose again. A successful
            // retry keeps pending until the next revision resets it in update, or until it times
            // out.
            if (boxId != id || revision != revisionAtOpen || !nativeAction(id, revisionAtOpen, option)) pending = false;
            else if (option == 1) { dismissed = revisionAtOpen; close(); }
        });
        dialog.button(localize("UI_CANCEL"), 85, 180, 70, () -> { pending = false; dialog.dismiss(); });
        dialog.show();
    }

    private String localize(String key) { return PcServerPanel.t(key); }

    private void inspect(int vnum, int count) {
        // Only slots 3 and 4 carry the vnum and count, and every other entry stays zero before
        // parsing.
        int[] fixed = new int[PcItemDetail.WORDS];
        fixed[3] = vnum; fixed[4] = count;
        PcItemDetail detail = PcItemDetail.parse(fixed, 0, 0, vnum);
        // The cast requires the activity to be a MainActivity, and a null document means no
        // tooltip is shown.
        PcAttachTooltipDocument document = ((MainActivity)activity).mailTooltip(detail);
        if (document == null) return;
        if (tooltip != null) tooltip.dismiss();
        // The panel adds 20 and 42 pixels around the document for its frame, and the view sits at
        // 10,30 inside it.
        tooltip = new PcServerPanel(activity, document.width + 20, document.height + 42,
                PcGameLocale.current().itemName(vnum, ""), () -> { tooltip.dismiss(); tooltip = null; });
        PcItemTooltipView view = new PcItemTooltipView(activity, tooltip.skin, tooltip.font);
        view.showEmbedded(document, 1f, true); tooltip.put(view, document.width, document.height, 10, 30);
        tooltip.show();
    }

    void close() {
        // Each field is nulled after dismissal, so calling close twice is harmless.
        if (confirmation != null) confirmation.dismiss(); confirmation = null;
        if (tooltip != null) tooltip.dismiss(); tooltip = null;
        if (panel != null) panel.dismiss(); panel = null;
    }

    /**
     * update accepts only an array of exactly seven entries.
     */
    private static native int[] nativeState();
    private static native boolean nativeAction(int box, int revision, int option);
}

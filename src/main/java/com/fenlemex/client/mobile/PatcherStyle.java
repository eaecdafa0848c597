/*
 * The launcher's look, shared by the patch screen, its report dialog, the display popup and the
 * public links: dp to pixels, the dark rounded panel behind dialogs, and the button skin. A
 * highlighted button or panel gets the gold border and a lighter fill, so a selected option stands
 * apart from the others.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.widget.Button;

final class PatcherStyle {
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static Drawable surface(Context context, boolean highlighted) {
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(highlighted ? 0xF0303C48 : 0xF0121A23);
        panel.setCornerRadius(dp(context, 6));
        panel.setStroke(Math.max(1, dp(context, 1)), highlighted ? 0xFFD1AC65 : 0xFF77603D);
        return panel;
    }

    static void button(Button button, boolean highlighted) {
        button.setAllCaps(false);
        button.setTextColor(highlighted ? 0xFFFFF4D6 : 0xFFF2E6CB);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x44E9D9B5),
                surface(button.getContext(), highlighted), null));
    }

    private PatcherStyle() {}
}

/*
 * The fixed-size panel of the crafting and NPC workshop windows. It draws the inventory's title bar
 * 8 pixels in from the top left corner across the panel's width less 16, with the title centred on
 * it; the caller sets the board background, adds the children and places the close button.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

final class PcWorkshopFrame extends FrameLayout {
    private final Bitmap[] titleArt = new Bitmap[3];
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    PcWorkshopFrame(Context context, Typeface font, String title) {
        super(context);
        setWillNotDraw(false);
        String[] side = {"left", "center", "right"};
        for (int i = 0; i < side.length; i++)
            titleArt[i] = PcUiTextures.load(context.getAssets(), "pc/ui/inventory/titlebar_" + side[i] + ".tga");
        TextView text = new TextView(context);
        text.setText(title);
        text.setTypeface(font);
        text.setTextColor(0xffeee6d5);
        PcTextSizes.set(text, 0, 11f, Typeface.NORMAL);
        text.setGravity(Gravity.CENTER);
        text.setPadding(0, 0, 0, 0);
        text.setSingleLine(true);
        // Inset from both ends so the close button at closeX stays clear of the text.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, PcTitleBar.HEIGHT);
        params.leftMargin = 30;
        params.rightMargin = 30;
        params.topMargin = 8;
        addView(text, params);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PcTitleBar.draw(canvas, paint, titleArt[0], titleArt[1], titleArt[2], 8, 8, getWidth() - 16);
    }

    /** Skins a 15 by 15 close button with the taskbar's close art and names it for readers. */
    static void close(Context context, Button button) {
        PcButtonSkin skin = PcButtonSkin.load(context.getAssets(), "pc/ui/taskbar/",
                "close_button_01.sub", "close_button_02.sub", "close_button_03.sub");
        if (skin != null) skin.apply(context.getResources(), button);
        button.setPadding(0, 0, 0, 0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setStateListAnimator(null);
        button.setContentDescription(PcGameLocale.current().text("UI_CLOSE"));
    }
}

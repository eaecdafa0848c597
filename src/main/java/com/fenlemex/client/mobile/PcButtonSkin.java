/*
 * Holds the normal, hovered and pressed bitmaps of a button and either draws them on a canvas or
 * installs them on an Android Button as a state-dependent background. Bitmaps are either cropped
 * from one shared atlas described by sub-image entries or read from three separate image files;
 * both loaders return null rather than a partial skin. The skin owns its bitmaps until release
 * recycles them, and the drawables made by apply share those same bitmaps.
 */
package com.fenlemex.client.mobile;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;

final class PcButtonSkin {
    private final Bitmap normal;
    private final Bitmap hovered;
    private final Bitmap pressed;

    private PcButtonSkin(Bitmap normal, Bitmap hovered, Bitmap pressed) {
        this.normal = normal;
        this.hovered = hovered;
        this.pressed = pressed;
    }

    /**
     * The atlas is looked up in the same folder as the entries.
     */
    static PcButtonSkin load(AssetManager assets, String root, String normalName, String hoverName, String pressedName) {
        return load(assets, root, normalName, hoverName, pressedName, root);
    }

    static PcButtonSkin load(AssetManager assets, String entryRoot, String normalName,
                             String hoverName, String pressedName, String atlasRoot) {
        PcUiSubImage normalRef = PcUiSubImage.load(assets, entryRoot + normalName);
        PcUiSubImage hoverRef = PcUiSubImage.load(assets, entryRoot + hoverName);
        PcUiSubImage pressedRef = PcUiSubImage.load(assets, entryRoot + pressedName);
        // All three entries must exist and name the same atlas, ignoring case, since only one
        // atlas is loaded and cropped.
        if (normalRef == null || hoverRef == null || pressedRef == null
                || !normalRef.atlasName.equalsIgnoreCase(hoverRef.atlasName)
                || !normalRef.atlasName.equalsIgnoreCase(pressedRef.atlasName)) return null;

        Bitmap atlas = PcUiTextures.loadAtlas(assets, atlasRoot, normalRef.atlasName);
        if (atlas == null) return null;
        Bitmap normal = null;
        Bitmap hover = null;
        Bitmap press = null;
        try {
            normal = Bitmap.createBitmap(atlas, normalRef.source.left, normalRef.source.top,
                    normalRef.source.width(), normalRef.source.height());
            hover = Bitmap.createBitmap(atlas, hoverRef.source.left, hoverRef.source.top,
                    hoverRef.source.width(), hoverRef.source.height());
            press = Bitmap.createBitmap(atlas, pressedRef.source.left, pressedRef.source.top,
                    pressedRef.source.width(), pressedRef.source.height());
            return new PcButtonSkin(normal, hover, press);
        } catch (IllegalArgumentException error) {
            if (normal != null && normal != atlas) normal.recycle();
            if (hover != null && hover != atlas) hover.recycle();
            normal = null;
            hover = null;
            press = null;
            return null;
        } finally {
            // The full atlas is recycled whether or not cropping succeeded, since only the crops
            // are kept, unless a crop is the atlas itself.
            if (atlas != normal && atlas != hover && atlas != press) atlas.recycle();
        }
    }

    /**
     * Size of the normal image; the hovered and pressed images are not checked to match it.
     */
    int width() { return normal.getWidth(); }
    int height() { return normal.getHeight(); }

    static PcButtonSkin loadImages(AssetManager assets, String root,
                                   String normalName, String hoverName, String pressedName) {
        Bitmap normal = PcUiTextures.load(assets, root + normalName);
        Bitmap hover = PcUiTextures.load(assets, root + hoverName);
        Bitmap pressed = PcUiTextures.load(assets, root + pressedName);
        // Any image that did load is recycled before giving up, so a failed load keeps no bitmaps.
        if (normal == null || hover == null || pressed == null) {
            if (normal != null) normal.recycle();
            if (hover != null) hover.recycle();
            if (pressed != null) pressed.recycle();
            return null;
        }
        return new PcButtonSkin(normal, hover, pressed);
    }

    void draw(Canvas canvas, int x, int y, boolean activePressed) {
        draw(canvas, x, y, activePressed, false);
    }

    void draw(Canvas canvas, int x, int y, boolean activePressed, boolean mouseOver) {
        // Pressed wins over hovered, which wins over normal.
        Bitmap source = activePressed ? pressed : mouseOver ? hovered : normal;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(source, x, y, paint);
    }

    /**
     * Buttons given drawables by apply still point at these bitmaps, so release only once they no
     * longer draw them.
     */
    void release() {
        if (!normal.isRecycled()) normal.recycle();
        if (!hovered.isRecycled()) hovered.recycle();
        if (!pressed.isRecycled()) pressed.recycle();
    }

    void apply(Resources resources, Button button) {
        apply(resources, button, null);
    }

    void apply(Resources resources, Button button, Bitmap disabled) {
        // A StateListDrawable uses the first entry whose states all match, so disabled is checked
        // first and the empty state set last acts as the default; selected shares the pressed
        // image and focused the hovered one.
        StateListDrawable drawable = new StateListDrawable();
        if (disabled != null) {
            drawable.addState(new int[]{-android.R.attr.state_enabled},
                    new BitmapDrawable(resources, disabled));
        }
        drawable.addState(new int[]{android.R.attr.state_pressed},
                new BitmapDrawable(resources, pressed));
        drawable.addState(new int[]{android.R.attr.state_selected},
                new BitmapDrawable(resources, pressed));
        drawable.addState(new int[]{android.R.attr.state_hovered},
                new BitmapDrawable(resources, hovered));
        drawable.addState(new int[]{android.R.attr.state_focused},
                new BitmapDrawable(resources, hovered));
        drawable.addState(new int[0], new BitmapDrawable(resources, normal));
        // Removing the tint and zeroing minimum sizes and padding lets the images show uncolored
        // at the size the layout gives, not theme defaults.
        button.setBackgroundTintList(null);
        button.setBackground(drawable);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(0, 0, 0, 0);
    }
}

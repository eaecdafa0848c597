/*
 * Cuts one image out of an atlas described by a .sub asset and shows it as a stretched ImageView.
 * load returns null when the descriptor, the atlas or the crop fails, so callers must check for
 * null before calling width, height or createView.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

final class PcImageSkin {
    private final Bitmap bitmap;

    private PcImageSkin(Bitmap bitmap) { this.bitmap = bitmap; }

    static PcImageSkin load(AssetManager assets, String folder, String resource) {
        PcUiSubImage subimage = PcUiSubImage.load(assets, folder + resource);
        if (subimage == null) {
            return null;
        }
        Bitmap atlas = PcUiTextures.loadAtlas(assets, folder, subimage.atlasName);
        if (atlas == null) {
            return null;
        }
        Bitmap cropped = null;
        try {
            cropped = Bitmap.createBitmap(atlas, subimage.source.left, subimage.source.top,
                    subimage.source.width(), subimage.source.height());
            return new PcImageSkin(cropped);
        }
        catch (IllegalArgumentException error) {
            // A source rectangle outside the atlas makes createBitmap throw, which is reported as
            // null.
            return null;
        }
        finally {
            // Runs whether or not the crop succeeded, so only the cropped bitmap is kept.
            if (cropped != atlas) {
                atlas.recycle();
            }
        }
    }

    int width() { return bitmap.getWidth(); }
    int height() { return bitmap.getHeight(); }

    ImageView createView(Context context) {
        ImageView view = new ImageView(context);
        view.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        return view;
    }
}

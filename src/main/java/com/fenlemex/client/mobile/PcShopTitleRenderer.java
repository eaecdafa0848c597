/*
 * Draws a shop owner's title into a bitmap. The frame is assembled from eight texture pieces per
 * style, and the name is drawn centered on top. The constructor loads the layout and every piece
 * each supported style needs, failing if any is absent. raster then sizes the bitmap with
 * PcShopTitleLayout, draws corners directly and edges through the shared tiling paint, and adds
 * the label. release recycles the cached pieces, after which raster must not be called.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.io.IOException;

/** Renders shop title bitmaps from tiled frame pieces. */
final class PcShopTitleRenderer {
    private final PcShopTitleLayout layout;
    private final PcNameFont font;
    private final Paint paint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Rows are styles 0 to 5 and columns follow the names order in the constructor. Rows for
     * unsupported styles stay null.
     */
    private final Bitmap[][] pieces = new Bitmap[6][8];

    PcShopTitleRenderer(Context context, PcNameFont nameFont, Typeface localeFont) throws IOException {
        font = nameFont;
        layout = PcShopTitleLayout.load(PcAssets.open(context.getAssets(), "pc/player-combat/auxiliary-catalog.tsv"));
        PcTextSizes.paint(textPaint, 12, Typeface.NORMAL);
        if (localeFont != null) textPaint.setTypeface(localeFont);
        String[] names = {"left_top", "left_bottom", "right_top", "right_bottom", "left", "right", "top", "bottom"};
        for (int style = 0; style <= 5; style++) if (layout.supports(style)) for (int i = 0; i < 8; i++) {
            pieces[style][i] = PcUiTextures.load(context.getAssets(),
                    "pc/ui/myshop/" + (style == 0 ? "default" : "type_" + style) + "_" + names[i] + ".tga");
            // A missing piece aborts construction, so raster can assume every piece of a supported
            // style is present.
            if (pieces[style][i] == null) throw new IOException("Original shop title piece missing: "
                    + style + "/" + names[i]);
        }
    }

    Bitmap raster(String name, int style) {
        // Returns null for an empty name or a style the layout rejects.
        if (name.isEmpty() || !layout.supports(style)) return null;
        int width = PcShopTitleLayout.width(style, name.length());
        int margin = PcShopTitleLayout.margin(style), topMargin = PcShopTitleLayout.topMargin(style);
        // Wider titles are refused. At six pixels per character with style 0, this cap is reached
        // at 168 characters.
        if (width > 1024) return null;
        // Decorated styles get 32 pixels of margin on each side and 16 above and below. This is
        // why their corner pieces can be drawn at negative offsets after the translate below.
        Bitmap bitmap = Bitmap.createBitmap(width + margin * 2, 32 + topMargin * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(margin, topMargin);
        Bitmap[] p = pieces[style];
        // The paint is shared with tile, so any shader left from an earlier call is cleared before
        // the fill.
        paint.setShader(null);
        if (style == 0) {
            paint.setColor(0x82000000);
            canvas.drawRect(16, 16, width - 16, 16, paint);
            canvas.drawBitmap(p[0], 0, 0, null);
            canvas.drawBitmap(p[1], 0, 16, null);
            canvas.drawBitmap(p[2], width - 16, 0, null);
            canvas.drawBitmap(p[3], width - 16, 16, null);
            tile(canvas, p[4], 0, 16, 16, 0);
            tile(canvas, p[5], width - 16, 16, 16, 0);
            tile(canvas, p[6], 16, 0, width - 32, 16);
            tile(canvas, p[7], 16, 16, width - 32, 16);
        } else {
            // Decorated corners reach into the margin: the left ones start 32 pixels left of the
            // origin, and the top ones start 16 pixels above it.
            canvas.drawBitmap(p[0], -32, -16, null);
            canvas.drawBitmap(p[1], -32, 16, null);
            canvas.drawBitmap(p[2], width - 16, -16, null);
            canvas.drawBitmap(p[3], width - 16, 16, null);
            tile(canvas, p[4], 0, 16, 16, 0);
            tile(canvas, p[5], width - 16, 16, 16, 0);
            tile(canvas, p[6], 16, -16, width - 32, 32);
            tile(canvas, p[7], 16, 16, width - 32, 32);
        }
        // Style 0 text is always white; the other styles use the catalog color.
        int color = style == 0 ? 0xFFFFFFFF : layout.colors[style];
        Bitmap label = font == null ? null : font.plainText(name, color);
        if (label != null) {
            canvas.drawBitmap(label, (width - label.getWidth()) / 2f, (32 - label.getHeight()) / 2f, null);
            // The glyph bitmap is only needed for this draw and is recycled right after.
            label.recycle();
        } else {
            textPaint.setColor(color);
            textPaint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            // Centers the text vertically in the 32-pixel band. With an ascent of -11 and a
            // descent of 3, the baseline is at 16 + 4 = 20.
            canvas.drawText(name, width / 2f, 32 / 2f - (metrics.ascent + metrics.descent) / 2f, textPaint);
        }
        return bitmap;
    }

    void release() { for (Bitmap[] row : pieces) for (Bitmap bitmap : row) if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle(); }

    private void tile(Canvas canvas, Bitmap source, int x, int y, int width, int height) {
        // A width or height of zero or less draws nothing, so no shader is created.
        if (width <= 0 || height <= 0) return;
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        Matrix matrix = new Matrix();
        // Translating the shader starts the repeated pattern at the rectangle's corner instead of
        // the canvas origin.
        matrix.setTranslate(x, y);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        canvas.drawRect(x, y, x + width, y + height, paint);
        // Clearing the shader keeps it from leaking into later fills that use the same paint.
        paint.setShader(null);
    }
}

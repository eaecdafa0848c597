/*
 * Builds resizable nine-slice frame backgrounds from eight corner and edge bitmaps. A static
 * loader picks a file-naming scheme and loads the pieces in one fixed order. It then sets the
 * interior fill colour or base texture on the new board. create paints a bitmap of the requested
 * size from that state and wraps it in a drawable, and it can be called again for other sizes.
 */
package com.fenlemex.client.mobile;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

final class PcThinBoard {
    /**
     * The four corners are scaled into edge-by-edge squares, and the four sides are tiled into
     * strips that are edge pixels thick.
     */
    private final Bitmap leftTop, leftBottom, rightTop, rightBottom, left, right, top, bottom;
    /**
     * The width of the left-top corner, used as the thickness of every side and the size of every
     * corner square.
     */
    private final int edge;
    /**
     * Interior fill colour, black at alpha 130 of 255 unless a loader overwrites it.
     */
    private int baseColor = Color.argb(130, 0, 0, 0);
    /**
     * Alpha for the tiled base texture; only the gold intro style lowers it to 204.
     */
    private int textureAlpha = 255;
    /**
     * Optional texture tiled over the interior; when null, create paints only the colour fill.
     */
    private Bitmap baseTexture;

    /**
     * Every loader's names array follows this index order, and images[0] must be non-null because
     * its width sets edge.
     */
    private PcThinBoard(Bitmap[] images) {
        edge = images[0].getWidth();
        leftTop = images[0];
        leftBottom = images[1];
        rightTop = images[2];
        rightBottom = images[3];
        left = images[4];
        right = images[5];
        top = images[6];
        bottom = images[7];
    }

    static PcThinBoard load(AssetManager assets, String directory) {
        // The default prefix leaves names unchanged, so files are read as directory +
        // "thinboard_corner_lefttop.tga" and so on.
        return load(assets, directory, "thinboard");
    }

    /**
     * Reads files named like directory + "circle_line_top.png", returns null as soon as one is
     * missing, and fills the interior with opaque black.
     */
    static PcThinBoard loadCircle(AssetManager assets, String directory) {
        String[] names = {
                "corner_lefttop", "corner_leftbottom", "corner_righttop",
                "corner_rightbottom", "line_left", "line_right", "line_top", "line_bottom"
        };
        Bitmap[] images = new Bitmap[names.length];
        for (int index = 0; index < images.length; index++) {
            images[index] = PcUiTextures.load(assets, directory + "circle_" + names[index] + ".png");
            if (images[index] == null) return null;
        }
        PcThinBoard board = new PcThinBoard(images);
        board.baseColor = Color.BLACK;
        return board;
    }

    /**
     * Same as loadCircle but with names like "thinboard_line_top_circle.tga".
     */
    static PcThinBoard loadOriginalCircle(AssetManager assets, String directory) {
        String[] names = {
                "corner_lefttop", "corner_leftbottom", "corner_righttop",
                "corner_rightbottom", "line_left", "line_right", "line_top", "line_bottom"
        };
        Bitmap[] images = new Bitmap[names.length];
        for (int index = 0; index < images.length; index++) {
            images[index] = PcUiTextures.load(assets,
                    directory + "thinboard_" + names[index] + "_circle.tga");
            if (images[index] == null) return null;
        }
        PcThinBoard board = new PcThinBoard(images);
        board.baseColor = Color.BLACK;
        return board;
    }

    /**
     * The prefix replaces "thinboard" in each name, so prefix "board" reads "board_line_top.tga".
     * Only that prefix also loads board_base.tga as the texture; if it is absent, create just
     * skips the texture.
     */
    static PcThinBoard load(AssetManager assets, String directory, String prefix) {
        String[] names = {
                "thinboard_corner_lefttop.tga", "thinboard_corner_leftbottom.tga",
                "thinboard_corner_righttop.tga", "thinboard_corner_rightbottom.tga",
                "thinboard_line_left.tga", "thinboard_line_right.tga",
                "thinboard_line_top.tga", "thinboard_line_bottom.tga"
        };
        Bitmap[] images = new Bitmap[names.length];
        for (int index = 0; index < images.length; index++) {
            images[index] = PcUiTextures.load(
                    assets, directory + names[index].replace("thinboard", prefix));
            if (images[index] == null) return null;
        }
        PcThinBoard board = new PcThinBoard(images);
        if ("board".equals(prefix)) {
            board.baseTexture = PcUiTextures.load(assets, directory + "board_base.tga");
        }
        return board;
    }

    /**
     * Style "gold" reads, for example, "ykor
     * work/ui/pattern/thinboardgold/thinboard_corner_lefttop_gold.tga". The circle style gets a
     * black fill, while other styles leave the interior transparent so only the frame shows.
     */
    static PcThinBoard loadIntro(PcIntroAssets assets, String style) {
        String prefix = "ykor work/ui/pattern/thinboard" + style + "/thinboard_";
        String[] names = {
                "corner_lefttop", "corner_leftbottom", "corner_righttop",
                "corner_rightbottom", "line_left", "line_right", "line_top", "line_bottom"
        };
        Bitmap[] images = new Bitmap[names.length];
        for (int index = 0; index < images.length; index++) {
            images[index] = assets.image(prefix + names[index] + "_" + style + ".tga");
        }
        PcThinBoard board = new PcThinBoard(images);
        board.baseColor = "circle".equals(style) ? Color.BLACK : Color.TRANSPARENT;
        if ("gold".equals(style)) {
            board.baseTexture = assets.image("ykor work/ui/pattern/board_base.tga");
            board.textureAlpha = 204;
        }
        return board;
    }

    /**
     * Each size is raised to at least two edges so the corners never overlap; with edge 8, a
     * request of 10 by 40 gives a 16 by 40 bitmap with an empty interior. Corners are drawn last
     * so they cover the ends of the side strips.
     */
    Drawable create(Resources resources, int requestedWidth, int requestedHeight) {
        int width = Math.max(edge * 2, requestedWidth);
        int height = Math.max(edge * 2, requestedHeight);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint base = new Paint();
        base.setColor(baseColor);
        // The fill covers only the area inside the four border strips.
        canvas.drawRect(edge, edge, width - edge, height - edge, base);
        if (baseTexture != null) {
            Paint texturePaint = new Paint();
            texturePaint.setAlpha(textureAlpha);
            texturePaint.setShader(new BitmapShader(baseTexture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
            // Translating first anchors the repeating texture at the interior's top-left corner
            // instead of the canvas origin.
            canvas.save();
            canvas.translate(edge, edge);
            canvas.drawRect(0, 0, width - edge * 2, height - edge * 2, texturePaint);
            canvas.restore();
        }
        tile(canvas, top, new Rect(edge, 0, width - edge, edge), true);
        tile(canvas, bottom, new Rect(edge, height - edge, width - edge, height), true);
        tile(canvas, left, new Rect(0, edge, edge, height - edge), false);
        tile(canvas, right, new Rect(width - edge, edge, width, height - edge), false);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(leftTop, null, new Rect(0, 0, edge, edge), paint);
        canvas.drawBitmap(leftBottom, null, new Rect(0, height - edge, edge, height), paint);
        canvas.drawBitmap(rightTop, null, new Rect(width - edge, 0, width, edge), paint);
        canvas.drawBitmap(rightBottom, null, new Rect(width - edge, height - edge, width, height), paint);
        return new BoardBackground(resources, bitmap);
    }

    static final class BoardBackground extends BitmapDrawable {
        BoardBackground(Resources resources, Bitmap bitmap) { super(resources, bitmap); }
    }


    /**
     * Reads the "thinboardb_" pieces and fills the interior with black at alpha 178.
     */
    static PcThinBoard loadMiddle(PcIntroAssets assets) {
        String[] names = {"corner_lefttop", "corner_leftbottom", "corner_righttop",
                "corner_rightbottom", "line_left", "line_right", "line_top", "line_bottom"};
        Bitmap[] images = new Bitmap[names.length];
        for (int i = 0; i < images.length; i++)
            images[i] = assets.image("ykor work/ui/pattern/thinboardb_" + names[i] + ".tga");
        PcThinBoard board = new PcThinBoard(images);
        board.baseColor = Color.argb(178, 0, 0, 0);
        return board;
    }

    // Repeats the bitmap along the edge direction and clamps it across.
    private static void tile(Canvas canvas, Bitmap bitmap, Rect area, boolean horizontal) {
        BitmapShader shader = new BitmapShader(bitmap,
                horizontal ? Shader.TileMode.REPEAT : Shader.TileMode.CLAMP,
                horizontal ? Shader.TileMode.CLAMP : Shader.TileMode.REPEAT);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        // Translating puts the shader origin at the strip's corner. Without it, a clamped bottom
        // or right strip would lie past the bitmap and show only a smear of its last row or
        // column.
        canvas.save();
        canvas.translate(area.left, area.top);
        canvas.drawRect(0, 0, area.width(), area.height(), paint);
        canvas.restore();
    }
}

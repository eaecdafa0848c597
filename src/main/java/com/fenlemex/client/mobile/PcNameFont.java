/*
 * Draws text with a fixed 12-pixel bitmap font read from an atlas image and a tab-separated
 * metrics table. load() fills a map from character to atlas rectangle and pen advance, and returns
 * null if anything fails to load. plainText() and label() measure a string, allocate an ARGB
 * bitmap and blit each glyph into it, tinted by an SRC_IN color filter. Both drawing paths first
 * check supports(), because width() and draw() assume every character has a glyph. A null result
 * from either tells the caller to render the text some other way.
 */
package com.fenlemex.client.mobile;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.Log;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

final class PcNameFont {

    private final Bitmap atlas;
    private final SparseArray<Glyph> glyphs = new SparseArray<>();
    private final Paint paint = new Paint();
    /**
     * Shared scratch Paint and Rect are reused for every glyph, so one instance draws one string
     * at a time.
     */
    private final Rect destination = new Rect();

    private PcNameFont(Bitmap atlas) {
        this.atlas = atlas;
    }

    static PcNameFont load(AssetManager assets) {
        Bitmap atlas = PcUiTextures.load(assets, "pc/ui/fonts/tahoma12.png");
        if (atlas == null) return null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                PcAssets.open(assets, "pc/ui/fonts/tahoma12.tsv"),
                StandardCharsets.US_ASCII))) {
            // The header must name the format and repeat the atlas pixel size, so a table that
            // does not match the loaded image is rejected. An empty file makes readLine() return
            // null, and the resulting failure is caught below.
            String[] header = reader.readLine().split("\t");
            if (header.length != 3 || !header[0].equals("pc-gdi-tahoma-12-v1")
                    || Integer.parseInt(header[1]) != atlas.getWidth()
                    || Integer.parseInt(header[2]) != atlas.getHeight()) {
                throw new IllegalArgumentException("Font atlas dimensions");
            }
            PcNameFont font = new PcNameFont(atlas);
            String line;
            while ((line = reader.readLine()) != null) {
                String[] item = line.split("\t");
                if (item.length != 6) throw new IllegalArgumentException("Font metrics row");
                int codePoint = Integer.parseInt(item[0]);
                int x = Integer.parseInt(item[1]), y = Integer.parseInt(item[2]);
                int width = Integer.parseInt(item[3]), height = Integer.parseInt(item[4]);
                int advance = Integer.parseInt(item[5]);
                // Each row holds a code point, x, y, width, height and advance. One bad row
                // discards the whole font: a control character, a code point above 0xFFFF, a
                // height other than 12, a rectangle outside the atlas, a negative advance or a
                // duplicate. Code points above 0xFFFF are rejected because lookups use a single
                // char.
                if (codePoint < 32 || codePoint > 0xFFFF || x < 0 || y < 0 || width < 1
                        || height != 12 || x + width > atlas.getWidth()
                        || y + height > atlas.getHeight() || advance < 0
                        || font.glyphs.get(codePoint) != null) {
                    throw new IllegalArgumentException("Invalid glyph metrics");
                }
                font.glyphs.put(codePoint, new Glyph(new Rect(x, y, x + width, y + height),
                        advance));
            }
            // A font whose table lacks '?' is rejected.
            if (font.glyphs.get('?') == null) {
                throw new IllegalArgumentException("Font fallback missing");
            }
            return font;
        } catch (Exception exception) {
            atlas.recycle();
            Log.w("Korhan2Mobile", "PC name font unavailable", exception);
            return null;
        }
    }

    boolean supports(String value) {
        // The atlas only serves the default, non-bold size; right-to-left text is rejected.
        if (PcTextSizePolicy.step(1) != 0 || PcTextSizePolicy.bold(1)) return false;
        // Checks each char on its own, so an empty string passes.
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            byte direction = Character.getDirectionality(ch);
            if (glyphs.get(ch) == null || direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                    || direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sums the advances; an unsupported character makes glyphs.get return null and this throws.
     */
    int width(String value) {
        int result = 0;
        for (int i = 0; i < value.length(); i++) {
            result += glyphs.get(value.charAt(i)).advance;
        }
        return result;
    }

    private void draw(Canvas canvas, String value, int left, int top, int color) {
        // SRC_IN keeps the atlas alpha as the letter shape and fills it with the requested color.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        int x = left;
        for (int i = 0; i < value.length(); i++) {
            Glyph glyph = glyphs.get(value.charAt(i));
            // Each glyph is blitted at its own width, but the pen moves by the advance, so
            // neighbouring glyphs may overlap or leave gaps.
            destination.set(x, top, x + glyph.source.width(), top + glyph.source.height());
            canvas.drawBitmap(atlas, glyph.source, destination, paint);
            x += glyph.advance;
        }
    }

    /**
     * Four black copies, each shifted one pixel, form the outline, and the colored copy is drawn
     * over them last.
     */
    private void outlined(Canvas canvas, String value, int left, int top, int color) {
        draw(canvas, value, left - 1, top, 0xFF000000);
        draw(canvas, value, left + 1, top, 0xFF000000);
        draw(canvas, value, left, top - 1, 0xFF000000);
        draw(canvas, value, left, top + 1, 0xFF000000);
        draw(canvas, value, left, top, color);
    }

    Bitmap plainText(String text, int color) {
        if (!supports(text)) return null;
        int width = width(text);
        // An empty string gives width 0 and returns null, as does anything wider than 2048.
        if (width < 1 || width > 2048) return null;
        Bitmap result = Bitmap.createBitmap(width, 12, Bitmap.Config.ARGB_8888);
        draw(new Canvas(result), text, 0, 0, color);
        return result;
    }

    Bitmap label(String guild, String name, String title, String note,
                 int nameColor, int descriptionColor) {
        return label(guild, name, title, note, nameColor, descriptionColor, false);
    }

    Bitmap label(String guild, String name, String title, String note,
                 int nameColor, int descriptionColor, boolean noteAlert) {
        // One check covers every part, including the optional star.
        if (!supports(guild + name + title + note + (noteAlert ? "*" : ""))) return null;
        int first = width(guild) + width(name) + width(title);
        int second = width(note);
        int alertWidth = noteAlert ? width("*") + 1 : 0;
        // The star's width is counted on both sides so the centred name line still fits. For
        // example, first 60, a star of width 5 (alertWidth 6) and note 40 give max(72, 40) = 72,
        // so the bitmap is 78 wide.
        int contentWidth = Math.max(first + alertWidth * 2, second);
        int width = contentWidth + 6;
        // A note takes the top line at y 1 and pushes the name line down to y 16, so the bitmap is
        // 15 or 30 pixels tall.
        int offset = note.isEmpty() ? 1 : 16;
        if (width > 2048) return null;
        Bitmap result = Bitmap.createBitmap(width, 14 + offset, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // Only guild, name and title are centred; the star follows the title one pixel later,
        // inside the space reserved for it.
        int x = (width - first) / 2;
        outlined(canvas, guild, x, offset, 0xFF98FF33);
        x += width(guild);
        outlined(canvas, name, x, offset, nameColor);
        x += width(name);
        outlined(canvas, title, x, offset, descriptionColor);
        if (noteAlert) {
            x += width(title) + 1;
            outlined(canvas, "*", x, offset, descriptionColor);
        }
        // The note is centred on its own line.
        if (!note.isEmpty()) outlined(canvas, note, (width - second) / 2, 1, 0xFFEFD3FF);
        return result;
    }

    private static final class Glyph {

        final Rect source;
        final int advance;

        Glyph(Rect source, int advance) {
            this.source = source;
            this.advance = advance;
        }
    }
}

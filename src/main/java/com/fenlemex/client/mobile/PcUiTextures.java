/*
 * Loads texture images from app assets into ARGB_8888 bitmaps, decoding TGA and DDS itself and
 * handing PNG to BitmapFactory. load picks the route by path: anything under pc/ui/ goes through a
 * shared, byte-sized LRU cache, while other paths are decoded fresh and may get a badge painted on
 * by withBoundBadge. decode reads the whole asset into memory and dispatches on the file suffix to
 * decodeTga or decodeDds, turning any IO or format error into a null result. The cache is static
 * and shared by all callers; clearCache empties it.
 */
package com.fenlemex.client.mobile;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

final class PcUiTextures {
    /**
     * Decoded UI textures larger than this are returned but never cached; a 1024x1024 ARGB bitmap
     * is exactly 4 MiB and still fits because the check uses less-or-equal.
     */
    private static final int MAX_CACHED_TEXTURE_BYTES = 4 * 1024 * 1024;
    private static final int UI_CACHE_BYTES = 12 * 1024 * 1024;
    /**
     * Capacity counts bytes rather than entries because sizeOf reports each bitmap's allocation
     * size, so at most 12 MiB of cached pixels stay resident before the least recently used
     * entries are evicted.
     */
    private static final LruCache<String, Bitmap> uiTextures =
            new LruCache<String, Bitmap>(UI_CACHE_BYTES) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getAllocationByteCount();
                }
            };

    private PcUiTextures() {
    }

    static void clearCache() {
        // Callers keep the bitmaps they already hold, since load never hands out the cached
        // instance itself.
        uiTextures.evictAll();
    }

    /**
     * Tries the lowercased name first and falls back to the name as given only when that fails and
     * the case actually differs: for "Frame.TGA" it tries directory + "frame.tga", then directory
     * + "Frame.TGA". The directory is used unchanged, so it must already end with its separator.
     */
    static Bitmap loadAtlas(AssetManager assets, String directory, String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        Bitmap bitmap = load(assets, directory + lower);
        if (bitmap == null && !lower.equals(name)) {
            bitmap = load(assets, directory + name);
        }
        return bitmap;
    }

    static Bitmap load(AssetManager assets, String path) {
        if (path.startsWith("pc/ui/")) {
            Bitmap cached = uiTextures.get(path);
            if (cached != null) {
                // A hit returns a mutable copy so the caller can draw on or recycle it without
                // touching the cached bitmap; if copying fails, it falls through and decodes
                // again.
                Bitmap copy = cached.copy(Bitmap.Config.ARGB_8888, true);
                if (copy != null) return copy;
            }
            Bitmap decoded = decode(assets, path);
            // On a miss the caller gets the freshly decoded bitmap while the cache keeps its own
            // separate immutable copy.
            if (decoded != null && decoded.getAllocationByteCount() <= MAX_CACHED_TEXTURE_BYTES) {
                Bitmap cache = decoded.copy(Bitmap.Config.ARGB_8888, false);
                if (cache != null) uiTextures.put(path, cache);
            }
            return decoded;
        }
        return withBoundBadge(decode(assets, path), path);
    }

    private static Bitmap withBoundBadge(Bitmap bitmap, String path) {
        // Only non-UI paths inside the character_bound item folder are altered; everything else,
        // including a null from decode, passes through untouched.
        if (bitmap == null || !path.contains("icon/item/character_bound/")) return bitmap;
        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        // If no mutable copy can be made, the original is returned without a badge.
        if (copy == null) return bitmap;
        Canvas canvas = new Canvas(copy);
        Paint paint = new Paint();
        // 12x12 ARGB badge drawn in the top-left corner, scaled to a 32-cell grid.
        final int[] icon = {
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1816474419, -5424842, -4638410, -4637125, -4637124,
                -4637125, -4770510, -4837075, -5097163, -1706873813, 536870912, 0, -4898754, -3593175, -1863281,
                -399900, -332822, -266771, -798513, -2660765, -3525840, -4506567, 2115179805, 0, -4901068,
                -3854548, -1727839, -1, -2325374, -2325631, -132358, -598563, -3654856, -4770510, -15000023, 0,
                -5294541, -4248278, -1924962, -1, -3849665, -4380892, -531486, -796200, -4048843, -5163469,
                -15592420, 0, -5622477, -4707544, -2187877, -1, -1194042, -730406, -397586, -3646888, -4640980,
                -5491406, -15526627, 0, -5885135, -5166811, -2384741, -1, -1920850, -1986642, -463636, -1656135,
                -4769482, -5753806, -15263710, 0, -6213073, -5560797, -2515557, -1, -4964805, -6156789,
                -2448993, -1, -4170663, -6017235, -14868693, 0, -6541523, -6020063, -2712164, -1, -3969686,
                -4433320, -992807, -132358, -5027770, -6542294, -15263454, 0, -6737361, -6545379, -3239793,
                -462608, -594708, -396558, -925472, -4099471, -6281693, -6672853, -1308096761, 0, -1774178770,
                -7460827, -6933968, -6735561, -6669511, -6735048, -7065811, -7396319, -7395290, -367653105,
                -1643312115, 0, 553648128, 1426063360, -1962934272, -1493172224, -1358954496, -1358954496,
                -1358954496, -1358954496, -1493172224, -1962934272, 1510212355
        };
        // The width is split into 32 cells and each badge entry fills one cell, so a 64-pixel-wide
        // icon gets 2-pixel cells and a 24x24-pixel badge; the height does not affect cell size.
        float cell = copy.getWidth() / 32f;
        for (int y = 0; y < 12; y++) {
            for (int x = 0; x < 12; x++) {
                int color = icon[y * 12 + x];
                // Entries with zero alpha are skipped so the icon underneath shows through.
                if (color >>> 24 == 0) continue;
                paint.setColor(color);
                canvas.drawRect(x * cell, y * cell, (x + 1) * cell, (y + 1) * cell, paint);
            }
        }
        // The decoded original is recycled here, so only the returned copy is usable afterwards.
        bitmap.recycle();
        return copy;
    }

    private static Bitmap decode(AssetManager assets, String path) {
        // The whole asset is buffered because the TGA and DDS decoders index directly into a byte
        // array.
        try (InputStream input = PcAssets.open(assets, path)) {
            byte[] bytes = readAll(input);
            String lower = path.toLowerCase(Locale.ROOT);
            // The format is chosen by the lowercased suffix alone, not by file contents; an
            // unknown suffix yields null.
            if (lower.endsWith(".tga")) {
                return decodeTga(bytes);
            }
            if (lower.endsWith(".dds")) {
                return decodeDds(bytes);
            }
            if (lower.endsWith(".png")) {
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
            return null;
        } catch (IOException | IllegalArgumentException error) {
            return null;
        }
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[16 * 1024];
        int count;
        // Reads 16 KiB chunks until end of stream; an empty asset gives an empty array, which the
        // decoders reject.
        while ((count = input.read(chunk)) != -1) {
            buffer.write(chunk, 0, count);
        }
        return buffer.toByteArray();
    }

    /**
     * Accepts uncompressed (type 2) or run-length (type 10) true-color TGA with no color map, 24
     * or 32 bits per pixel and sides up to 4096. Pixels are read in file order and placed using
     * descriptor bit 5 (top-down rows) and bit 4 (right-to-left columns).
     */
    static Bitmap decodeTga(byte[] data) {
        if (data.length < 18) throw new IllegalArgumentException("TGA header is truncated");
        int idLength = unsigned(data[0]);
        int imageType = unsigned(data[2]);
        int width = uint16(data, 12);
        int height = uint16(data, 14);
        int bits = unsigned(data[16]);
        if (unsigned(data[1]) != 0 || (imageType != 2 && imageType != 10)
                || width <= 0 || height <= 0 || width > 4096 || height > 4096
                || (bits != 24 && bits != 32)) {
            throw new IllegalArgumentException("Unsupported PC TGA");
        }
        int bytesPerPixel = bits / 8;
        // Pixel data follows the 18-byte header and the image ID field, whose length is held in
        // the first byte.
        int offset = 18 + idLength;
        int total = width * height;
        int[] pixels = new int[total];
        boolean topDown = (unsigned(data[17]) & 0x20) != 0;
        boolean rightToLeft = (unsigned(data[17]) & 0x10) != 0;
        int pixel = 0;
        while (pixel < total) {
            int packetLength = 1;
            boolean runLength = false;
            if (imageType == 10) {
                if (offset >= data.length) throw new IllegalArgumentException("RLE TGA packet is truncated");
                // The top bit marks a run and the low seven bits hold the count minus one: 0x83
                // repeats one color 4 times, while 0x02 is followed by 3 literal colors.
                int packet = unsigned(data[offset++]);
                runLength = (packet & 0x80) != 0;
                packetLength = (packet & 0x7f) + 1;
            }
            // Rejecting packets that overrun the image keeps every write inside the pixels array.
            if (packetLength > total - pixel) throw new IllegalArgumentException("RLE TGA packet exceeds image");
            int repeatedColor = 0;
            if (runLength) {
                repeatedColor = readTgaColor(data, offset, bytesPerPixel);
                offset += bytesPerPixel;
            }
            for (int inner = 0; inner < packetLength; inner++, pixel++) {
                int color = runLength ? repeatedColor : readTgaColor(data, offset, bytesPerPixel);
                if (!runLength) offset += bytesPerPixel;
                int x = pixel % width;
                int y = pixel / width;
                if (rightToLeft) x = width - 1 - x;
                // Without the top-down bit, the first file row is the bottom row: in a 3x2 image,
                // pixel 0 lands at (0,1), index 3.
                if (!topDown) y = height - 1 - y;
                pixels[y * width + x] = color;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Packs one BGR or BGRA pixel as ARGB; 24-bit pixels get full alpha.
     */
    private static int readTgaColor(byte[] data, int offset, int bytesPerPixel) {
        if (offset < 0 || offset + bytesPerPixel > data.length) {
            throw new IllegalArgumentException("TGA pixels are truncated");
        }
        int blue = unsigned(data[offset]);
        int green = unsigned(data[offset + 1]);
        int red = unsigned(data[offset + 2]);
        int alpha = bytesPerPixel == 4 ? unsigned(data[offset + 3]) : 0xff;
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    /**
     * After checking the magic and the 124-byte header size, it handles three layouts: DXT1
     * through PcDxt1, uncompressed 32-bit BGRA, or DXT3/DXT5 blocks. Pixel data always starts at
     * byte 128.
     */
    static Bitmap decodeDds(byte[] data) {
        if (data.length < 128 || data[0] != 'D' || data[1] != 'D' || data[2] != 'S' || data[3] != ' '
                || readInt32(data, 4) != 124) {
            throw new IllegalArgumentException("Unsupported PC DDS");
        }
        // Set when the last FourCC character is '5'; it only matters on the block path, where it
        // selects interpolated alpha.
        boolean bc3 = data[87] == '5';
        int height = readInt32(data, 12);
        int width = readInt32(data, 16);
        if (width <= 0 || height <= 0 || width > 4096 || height > 4096) {
            throw new IllegalArgumentException("Invalid DDS dimensions");
        }
        // FourCC "DXT1"
        if (readInt32(data, 84) == 0x31545844) {
            return Bitmap.createBitmap(PcDxt1.decode(data, width, height), width, height, Bitmap.Config.ARGB_8888);
        }
        // Accepts only the exact 32-bit layout whose masks place blue, green, red and alpha in
        // bytes 0 to 3, so a little-endian read of each pixel is already an ARGB int.
        if (readInt32(data, 80) == 0x41
                && readInt32(data, 84) == 0
                && readInt32(data, 88) == 32
                && readInt32(data, 92) == 0x00ff0000
                && readInt32(data, 96) == 0x0000ff00
                && readInt32(data, 100) == 0x000000ff
                && readInt32(data, 104) == 0xff000000) {
            boolean hasPitch = (readInt32(data, 8) & 0x00000008) != 0;
            // With the pitch flag clear, rows are assumed tightly packed. For width 10 and height
            // 5, the pitch must be at least 40 and the data at least 128 + 40 * 5 = 328 bytes;
            // long arithmetic keeps that check from overflowing.
            int pitch = hasPitch ? readInt32(data, 20) : width * 4;
            if (pitch < width * 4 || 128L + (long) pitch * height > data.length) {
                throw new IllegalArgumentException("DDS BGRA pixels are truncated");
            }
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                int row = 128 + y * pitch;
                for (int x = 0; x < width; x++) {
                    int offset = row + x * 4;
                    pixels[y * width + x] = readInt32(data, offset);
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        }
        if (data[84] != 'D' || data[85] != 'X' || data[86] != 'T' || (data[87] != '3' && data[87] != '5')) {
            throw new IllegalArgumentException("Unsupported PC DDS pixel format");
        }
        // Blocks cover 4x4 texels, rounding up: width 10 gives 3 block columns, and texels past
        // the edge are skipped below. The 16-byte-per-block size is checked up front, so the loop
        // never reads past the data.
        int blocksX = (width + 3) / 4;
        int blocksY = (height + 3) / 4;
        if (128L + (long) blocksX * blocksY * 16L > data.length) {
            throw new IllegalArgumentException("DDS pixels are truncated");
        }
        int[] pixels = new int[width * height];
        int[] colors = new int[4];
        int[] alphas = new int[8];
        int offset = 128;
        for (int by = 0; by < blocksY; by++) {
            for (int bx = 0; bx < blocksX; bx++) {
                // DXT3 keeps explicit 4-bit alpha in the first 8 bytes of the block.
                long alphaBits = read64(data, offset);
                if (bc3) {
                    alphas[0] = unsigned(data[offset]);
                    alphas[1] = unsigned(data[offset + 1]);
                    // With a0 above a1, six values are interpolated in sevenths; for a0 = 210 and
                    // a1 = 140, alphas[2] = (6 * 210 + 140) / 7 = 200. Otherwise four are
                    // interpolated in fifths, and the last two are fixed at 0 and 255.
                    if (alphas[0] > alphas[1]) {
                        for (int index = 2; index < 8; index++) {
                            alphas[index] = ((8 - index) * alphas[0] + (index - 1) * alphas[1]) / 7;
                        }
                    } else {
                        for (int index = 2; index < 6; index++) {
                            alphas[index] = ((6 - index) * alphas[0] + (index - 1) * alphas[1]) / 5;
                        }
                        alphas[6] = 0;
                        alphas[7] = 0xff;
                    }
                    // Replaces the DXT3 reading with the 48 bits of 3-bit indices stored
                    // little-endian in bytes 2 to 7.
                    alphaBits = 0;
                    for (int index = 5; index >= 0; index--) {
                        alphaBits = (alphaBits << 8) | unsigned(data[offset + 2 + index]);
                    }
                }
                colors[0] = rgb565(uint16(data, offset + 8));
                colors[1] = rgb565(uint16(data, offset + 10));
                // The two extra colors lie one third and two thirds of the way between the
                // endpoints and are chosen by the 2-bit indices in the block's last four bytes.
                colors[2] = blend(colors[0], colors[1], 2, 1);
                colors[3] = blend(colors[0], colors[1], 1, 2);
                int colorBits = readInt32(data, offset + 12);
                offset += 16;
                for (int y = 0; y < 4; y++) {
                    int py = by * 4 + y;
                    if (py >= height) continue;
                    for (int x = 0; x < 4; x++) {
                        int px = bx * 4 + x;
                        if (px >= width) continue;
                        int texel = y * 4 + x;
                        // Texel n uses bits 3n to 3n+2 for DXT5 or 4n to 4n+3 for DXT3;
                        // multiplying a 4-bit value by 17 spreads 0..15 onto 0..255, since 15 * 17
                        // = 255.
                        int alpha = bc3
                                ? alphas[(int) ((alphaBits >>> (texel * 3)) & 7)]
                                : (int) ((alphaBits >>> (texel * 4)) & 0xf) * 17;
                        int color = colors[(colorBits >>> (texel * 2)) & 3];
                        pixels[py * width + px] = (alpha << 24) | color;
                    }
                }
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int rgb565(int value) {
        // Scales 5- and 6-bit channels to 8 bits, so 0xF800 becomes pure red (255, 0, 0).
        int red = ((value >>> 11) & 31) * 255 / 31;
        int green = ((value >>> 5) & 63) * 255 / 63;
        int blue = (value & 31) * 255 / 31;
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * The weights always sum to 3 here, so dividing by 3 gives a per-channel weighted average.
     */
    private static int blend(int first, int second, int firstWeight, int secondWeight) {
        int red = (((first >>> 16) & 0xff) * firstWeight + ((second >>> 16) & 0xff) * secondWeight) / 3;
        int green = (((first >>> 8) & 0xff) * firstWeight + ((second >>> 8) & 0xff) * secondWeight) / 3;
        int blue = ((first & 0xff) * firstWeight + (second & 0xff) * secondWeight) / 3;
        return (red << 16) | (green << 8) | blue;
    }

    private static int uint16(byte[] data, int offset) {
        return unsigned(data[offset]) | (unsigned(data[offset + 1]) << 8);
    }

    private static int unsigned(byte value) {
        return value & 0xff;
    }

    private static int readInt32(byte[] data, int offset) {
        return unsigned(data[offset])
                | (unsigned(data[offset + 1]) << 8)
                | (unsigned(data[offset + 2]) << 16)
                | (unsigned(data[offset + 3]) << 24);
    }

    private static long read64(byte[] data, int offset) {
        long value = 0L;
        for (int index = 7; index >= 0; index--) {
            value = (value << 8) | unsigned(data[offset + index]);
        }
        return value;
    }

}

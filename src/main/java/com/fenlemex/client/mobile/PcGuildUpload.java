/*
 * Turns a guild mark image file into an upload packet for a guild id. It reads the image size
 * either from Android's bounds decode or, failing that, from a TGA header, and requires exactly
 * 64×128 for large marks or 16×12 for small ones. A large mark is re-encoded as PNG behind a
 * 7-byte header, and a small mark is sent as 192 raw pixels. Every failure is an IOException whose
 * message is an error key, and the decoded bitmap is always recycled.
 */
package com.fenlemex.client.mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** Encodes guild mark upload packets. */
final class PcGuildUpload {
    static byte[] packet(byte[] file, boolean large, int guild) throws IOException {
        // The 18-byte minimum keeps the TGA header bytes 12..15 readable. 65528 plus the 7-byte
        // header gives 65535, the largest length two bytes can carry.
        if (guild <= 0 || file == null || file.length < 18 || file.length > 65528) throw new IOException("GUILDMARK_UPLOADER_ERROR_FILE_FORMAT");
        int width = large ? 64 : 16, height = large ? 128 : 12;
        BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(file, 0, file.length, options);
        // Files Android cannot decode are treated as TGA, whose header holds the size at bytes 12..15.
        boolean tga = options.outWidth <= 0;
        // Reads little-endian 16-bit values, so bytes 0x40,0x00 give 64.
        int sourceWidth = tga ? (file[12] & 255) | ((file[13] & 255) << 8) : options.outWidth;
        int sourceHeight = tga ? (file[14] & 255) | ((file[15] & 255) << 8) : options.outHeight;
        if (sourceWidth != width) throw new IOException(large ? "GUILDMARK_UPLOADER_ERROR_64_WIDTH" : "GUILDMARK_UPLOADER_ERROR_16_WIDTH");
        if (sourceHeight != height) throw new IOException(large ? "GUILDMARK_UPLOADER_ERROR_128_HEIGHT" : "GUILDMARK_UPLOADER_ERROR_12_HEIGHT");
        Bitmap bitmap; try { bitmap = tga ? PcUiTextures.decodeTga(file) : BitmapFactory.decodeByteArray(file, 0, file.length); }
        catch (RuntimeException cause) { throw new IOException("GUILDMARK_UPLOADER_ERROR_FILE_FORMAT", cause); }
        if (bitmap == null) throw new IOException("GUILDMARK_UPLOADER_ERROR_FILE_FORMAT");
        try {
            if (large) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, png) || png.size() > 65528) throw new IOException("GUILDMARK_UPLOADER_ERROR_FILE_FORMAT");
                // Byte 0 is 112, bytes 1..2 hold the total length low byte first, and bytes 3..6
                // hold the guild id. A 1000-byte PNG gives length 1007, written as 0xEF,0x03.
                byte[] result = png.toByteArray(), out = new byte[result.length + 7]; out[0] = 112; out[1] = (byte)out.length; out[2] = (byte)(out.length >>> 8); put32(out, 3, guild);
                System.arraycopy(result, 0, out, 7, result.length); return out;
            }
            // 773 bytes = 1 opcode byte + 4 guild bytes + 192 pixels × 4 bytes, with 192 = 16×12.
            byte[] out = new byte[773]; out[0] = 102; put32(out, 1, guild); int[] pixels = new int[192];
            // Each ARGB int is written low byte first, so every pixel goes out as blue, green,
            // red, alpha.
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height); for (int i = 0; i < pixels.length; i++) put32(out, 5 + i * 4, pixels[i]);
            return out;
        } finally { bitmap.recycle(); }
    }
    /**
     * Writes the value little-endian, lowest byte at offset.
     */
    private static void put32(byte[] out, int offset, int value) { for (int i = 0; i < 4; i++) out[offset + i] = (byte)(value >>> (i * 8)); }
}

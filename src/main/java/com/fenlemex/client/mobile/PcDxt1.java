/*
 * Decodes DXT1 block-compressed pixel data into an opaque or transparent ARGB int array in
 * row-major order, one int per pixel; decode() checks the bounds, then reads each 8-byte block as
 * two RGB565 endpoints and a 32-bit table of 2-bit indices.
 */
package com.fenlemex.client.mobile;

final class PcDxt1 {
    private PcDxt1() {}

    // Block data starts after a 128-byte header; each 4x4 block takes 8 bytes.
    static int[] decode(byte[] data, int width, int height) {
        // The block counts round up, so a width of 10 needs 3 blocks across; longs keep the size
        // check from overflowing before the length comparison.
        long blocksX = (width + 3L) / 4L;
        long blocksY = (height + 3L) / 4L;
        if (width <= 0 || height <= 0 || width > 4096 || height > 4096
                || 128L + blocksX * blocksY * 8L > data.length) {
            throw new IllegalArgumentException("Truncated DXT1 tile");
        }
        int[] pixels = new int[width * height];
        int[] colors = new int[4];
        int offset = 128;
        for (int y = 0; y < height; y += 4) {
            for (int x = 0; x < width; x += 4) {
                int color0 = u16(data, offset);
                int color1 = u16(data, offset + 2);
                colors[0] = rgb(color0);
                colors[1] = rgb(color1);
                // When color0 > color1 the block has four colors, with blends at 2/3 and 1/3.
                // Otherwise the third color is the midpoint and index 3 is 0, which is transparent
                // black.
                colors[2] = color0 > color1 ? blend(colors[0], colors[1], 2, 1) : blend(colors[0], colors[1], 1, 1);
                colors[3] = color0 > color1 ? blend(colors[0], colors[1], 1, 2) : 0;
                // Little-endian; pixel (row, col) uses bits 2*(row*4+col), so the top-left pixel
                // takes the lowest two bits.
                int indices = (data[offset + 4] & 0xFF)
                        | ((data[offset + 5] & 0xFF) << 8)
                        | ((data[offset + 6] & 0xFF) << 16)
                        | ((data[offset + 7] & 0xFF) << 24);
                offset += 8;
                // Edge blocks of sizes that are not multiples of 4 decode fully but write only the
                // pixels inside the image.
                for (int row = 0; row < 4 && y + row < height; row++) {
                    for (int col = 0; col < 4 && x + col < width; col++) {
                        pixels[(y + row) * width + x + col] = colors[(indices >>> ((row * 4 + col) * 2)) & 3];
                    }
                }
            }
        }
        return pixels;
    }

    private static int u16(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    private static int rgb(int value) {
        // Expands the 5- and 6-bit fields to 0–255 by scaling, so 31 maps to 255 and a red field
        // of 16 becomes 16*255/31 = 131.
        int red = (((value >>> 11) & 0x1F) * 255) / 31;
        int green = (((value >>> 5) & 0x3F) * 255) / 63;
        int blue = ((value & 0x1F) * 255) / 31;
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    /**
     * Weighted integer average of the blue, green and red bytes (shifts 0, 8, 16) with alpha
     * forced opaque; for a channel of 255 and 0 with weights 2:1 the result is 510/3 = 170.
     */
    private static int blend(int a, int b, int weightA, int weightB) {
        int result = 0xFF000000;
        for (int shift = 0; shift <= 16; shift += 8) {
            int av = (a >>> shift) & 0xFF;
            int bv = (b >>> shift) & 0xFF;
            result |= (((av * weightA) + (bv * weightB)) / (weightA + weightB)) << shift;
        }
        return result;
    }
}

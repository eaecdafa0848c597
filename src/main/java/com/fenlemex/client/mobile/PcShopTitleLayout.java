/*
 * Reads the auxiliary catalog to decide whether decorated shop titles are enabled and which text
 * color each decoration type uses. It also gives the pixel sizes and margins the renderer uses to
 * lay out a title. Any format violation throws IOException, so no partially built layout is ever
 * returned.
 */
package com.fenlemex.client.mobile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** Validated shop title decoration settings read from the auxiliary catalog. */
final class PcShopTitleLayout {
    final boolean decorated;
    /**
     * Index 0 and every unregistered type keep -1. Types 1 to 5 are filled only from catalog title
     * lines.
     */
    final int[] colors = {-1, -1, -1, -1, -1, -1};
    private PcShopTitleLayout(boolean decorated) { this.decorated = decorated; }

    static PcShopTitleLayout load(InputStream input) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.US_ASCII))) {
            if (!"PC_AUXILIARY_CATALOG_1".equals(reader.readLine())) throw new IOException("Shop catalog header");
            int seen = 0;
            boolean haveFeature = false;
            boolean haveDecoration = false;
            int[] parsed = new int[6];
            String line;
            while ((line = reader.readLine()) != null) {
                // The -1 limit keeps trailing empty fields, so the exact field count checks below
                // also count empty columns.
                String[] field = line.split("\t", -1);
                if (field.length >= 2 && field[0].equals("feature") && field[1].equals("ENABLE_MYSHOP_DECO")) {
                    // Only one feature line is accepted, with the value 0 or 1.
                    if (haveFeature || field.length != 3
                            || (!field[2].equals("0") && !field[2].equals("1")))
                        throw new IOException("Shop feature");
                    haveDecoration = field[2].equals("1");
                    haveFeature = true; continue;
                }
                // Lines that are neither the feature line nor a title line are ignored.
                if (!field[0].equals("title")) continue;
                if (field.length != 4) throw new IOException("Shop title fields");
                try {
                    int type = Integer.parseInt(field[1]);
                    int argb = Integer.parseInt(field[3]);
                    int bit = 1 << type;
                    // The type must be 1 to 5 and may appear only once, tracked as a bit in seen.
                    // The color must fit in 24 bits. The path must keep the fixed prefix and
                    // contain no ".." or backslash.
                    if (type < 1 || type > 5 || argb < 0 || argb > 0xFFFFFF || (seen & bit) != 0
                            || !field[2].startsWith("d:/ykor work/ui/pattern/myshop/")
                            || field[2].contains("..") || field[2].contains("\\")) {
                        throw new IOException("Shop title entry");
                    }
                    seen |= bit;
                    // Alpha is forced to fully opaque, so 0x123456 is stored as 0xFF123456.
                    parsed[type] = 0xFF000000 | argb;
                } catch (NumberFormatException exception) {
                    throw new IOException("Shop title value", exception);
                }
            }
            // With decoration enabled, all five title types (bits 1..5) must be registered.
            if (!haveFeature || seen != (haveDecoration ? 62 : 0))
                throw new IOException("Shop title registration incomplete");
            PcShopTitleLayout layout = new PcShopTitleLayout(haveDecoration);
            for (int type = 1; type <= 5; type++) layout.colors[type] = parsed[type];
            return layout;
        }
    }

    /**
     * Style 0 is always supported; styles 1 to 5 need decoration enabled.
     */
    boolean supports(int style) { return style == 0 || decorated && style >= 1 && style <= 5; }

    /** Title width for the given style and character count, at least 32. */
    static int width(int style, int characters) {
        // Six pixels per character plus padding of 20 for style 0 or 40 for decorated styles. Ten
        // characters with style 0 give 80. An empty name with style 1 gives max(32, 40) = 40.
        return Math.max(32, characters * 6 + (style == 0 ? 20 : 40));
    }

    static int margin(int style) { return style == 0 ? 0 : 32; }
    static int topMargin(int style) { return style == 0 ? 0 : 16; }
}

/*
 * Loads intro bitmaps from the pc/intro asset folder using two JSON indexes read once in the
 * constructor. The sources index lists every key that may be requested, and the images index maps
 * some keys to a rectangle inside an atlas image. Each request is normalised to a key and may be
 * redirected to the current language. It is then served from a per-instance cache, cut from an
 * atlas, decoded as JPEG or PNG, or handed to PcUiTextures for any other format.
 */
package com.fenlemex.client.mobile;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class PcIntroAssets {
    private final AssetManager assets;
    private final JSONObject images;
    private final JSONObject sources;
    private final Map<String, Bitmap> cache = new HashMap<>();

    PcIntroAssets(AssetManager assets) throws Exception {
        this.assets = assets;
        images = json("images.json");
        sources = json("sources.json");
    }

    /**
     * Reads the whole asset into memory in 8 KB chunks and parses it as UTF-8 JSON; a missing file
     * or invalid JSON throws to the caller.
     */
    JSONObject json(String path) throws Exception {
        try (InputStream input = PcAssets.open(assets, "pc/intro/" + path)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1;) output.write(buffer, 0, count);
            return new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
        }
    }

    Bitmap image(String relative) { return image(relative, true); }

    private Bitmap image(String relative, boolean localized) {
        // Keys ignore case and separator style, and a leading d:/ is dropped, so
        // D:\Locale\TR\A.PNG becomes locale/tr/a.png.
        String key = relative.replace('\\', '/').toLowerCase(Locale.ROOT);
        if (key.startsWith("d:/")) key = key.substring(3);
        if (localized && key.startsWith("locale/tr/")) {
            // substring(9) keeps the slash, so locale/tr/a.png becomes locale/en/a.png when
            // language() returns en; the swap happens only if that key is staged.
            String translated = "locale/" + PcGameLocale.language() + key.substring(9);
            if (sources.has(translated)) key = translated;
        }
        // This check runs before the cache lookup, so only staged keys are ever cached.
        if (!sources.has(key)) throw new IllegalArgumentException("Unstaged PC intro image: " + key);
        Bitmap cached = cache.get(key);
        if (cached != null) return cached;
        try {
            Bitmap result;
            JSONObject entry = images.optJSONObject(key);
            if (entry != null) {
                // Atlas names are resolved without the language swap and must be staged
                // themselves; the atlas is also cached under its own key.
                Bitmap atlas = image(entry.getString("atlas"), false);
                JSONArray rect = entry.getJSONArray("rect");
                // rect holds left, top, right, bottom, so [10, 20, 74, 52] cuts a 64×32 bitmap
                // whose corner is at (10, 20).
                result = Bitmap.createBitmap(atlas, rect.getInt(0), rect.getInt(1),
                        rect.getInt(2) - rect.getInt(0), rect.getInt(3) - rect.getInt(1));
            } else if (key.endsWith(".jpg") || key.endsWith(".png")) {
                try (InputStream input = PcAssets.open(assets, "pc/intro/" + key)) { result = BitmapFactory.decodeStream(input); }
            } else result = PcUiTextures.load(assets, "pc/intro/" + key);
            if (result == null) throw new IllegalArgumentException("Cannot decode " + key);
            // DENSITY_NONE keeps Android from rescaling the bitmap by screen density when it is
            // drawn.
            result.setDensity(Bitmap.DENSITY_NONE); cache.put(key, result); return result;
        } catch (Exception error) { throw new IllegalArgumentException("Cannot load PC intro image " + key, error); }
    }
}

/*
 * Supplies game content by path. Paths under "pc/" are read whole through the native reader from
 * the pack root recorded by initialize, and other paths come from the APK assets. initialize must
 * run before any "pc/" read or cache copy. cacheFile copies content into a temporary file for APIs
 * that need a real file.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

final class PcAssets {
    static void initialize(Context context) throws IOException {
        File externalFiles = context.getExternalFilesDir(null);
        if (externalFiles == null) {
            throw new IOException("Oyun dosyası alanına erişilemiyor.");
        }
        // The texture cache is cleared only when the pack root changes, and this comparison must
        // happen before the field is overwritten.
        if (!Objects.equals(packRoot, SecureBootstrap.contentRoot)) PcUiTextures.clearCache();
        packRoot = SecureBootstrap.contentRoot;
        // The root is assigned before this check, so a null root also blocks later "pc/" reads.
        if (packRoot == null) throw new IOException("Güvenli başlatıcı gerekli.");
        cacheRoot = context.getCacheDir();
        try (InputStream atlas = open(context.getAssets(), "pc/atlasinfo.txt");
             InputStream locale = open(context.getAssets(), "pc/ui/intro-locale.json")) {
            // Reading one byte from each required entry is enough to reject an empty pack.
            if (atlas.read() < 0 || locale.read() < 0) {
                throw new IOException("Boş oyun paketi.");
            }
        }
        Log.i("Korhan2Mobile", "Pack content ready: " + packRoot);
    }

    static InputStream open(AssetManager assets, String path) throws IOException {
        if (!path.startsWith("pc/")) return assets.open(path);
        String root = packRoot;
        if (root == null) throw new IOException("Paket okuyucu hazır değil.");
        byte[] content = nativeRead(root, path);
        // A null result from the native reader means the entry is missing or damaged.
        if (content == null) throw new IOException("Oyun paketi eksik veya hasarlı: " + path);
        return new ByteArrayInputStream(content);
    }

    static File cacheFile(AssetManager assets, String path) throws IOException {
        File cache = cacheRoot;
        if (cache == null) throw new IOException("Paket önbelleği hazır değil.");
        // Each call makes a uniquely named file that the caller must delete.
        File file = File.createTempFile("pc-resource-", ".bin", cache);
        try (InputStream in = open(assets, path); FileOutputStream output = new FileOutputStream(file)) {
            byte[] buffer = new byte[16 * 1024];
            int count;
            while ((count = in.read(buffer)) != -1) output.write(buffer, 0, count);
        } catch (IOException e) {
            // A partly written copy is deleted on failure, or scheduled for deletion when the
            // deletion fails.
            if (!file.delete()) file.deleteOnExit();
            throw e;
        }
        return file;
    }

    static Typeface font(AssetManager assets, String path) {
        // Typeface.createFromFile needs a real file; the temporary copy is deleted afterwards.
        File file = null;
        try {
            file = cacheFile(assets, path);
            return Typeface.createFromFile(file);
        } catch (IOException failure) {
            // Read failures surface as an unchecked exception.
            throw new IllegalArgumentException(failure);
        } finally {
            if (file != null && !file.delete()) file.deleteOnExit();
        }
    }

    private static native byte[] nativeRead(String pack, String path);
    private static String packRoot;
    private static File cacheRoot;
    private PcAssets() {}
}

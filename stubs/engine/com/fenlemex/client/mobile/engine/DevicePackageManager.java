/*
 * Stand-in for the device's package manager where Robolectric's falls short: it reads no signed
 * APK archive. Here an archive's package and version come from the framework's own parser, and
 * its signer from the JDK's check of the archive's JAR signature. The app itself counts as
 * installed with the signer of the build's stub key (target/updates/signer.jks), which also signs
 * the update APK that the APK-update scenario delivers.
 */
package com.fenlemex.client.mobile.engine;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class DevicePackageManager extends ShadowApplicationPackageManager {
    static final String SIGNER = "target/updates/signer.jks";

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path,
                flags & ~(PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES));
        if (info == null || info.signatures != null) return info;
        // Every entry must be read whole before its signers are known; an unsigned or changed
        // entry leaves the archive without a signer.
        try (JarFile archive = new JarFile(path, true)) {
            JarEntry manifest = archive.getJarEntry("AndroidManifest.xml");
            try (InputStream content = archive.getInputStream(manifest)) {
                content.transferTo(java.io.OutputStream.nullOutputStream());
            }
            Certificate[] signers = manifest.getCertificates();
            if (signers != null) info.signatures = new Signature[] {new Signature(signers[0].getEncoded())};
        } catch (Exception unreadable) {
            return info;
        }
        return info;
    }

    /** Gives the installed app the stub key's signer, when the build made that key. */
    static void installSigner(PackageManager manager, String packageName) {
        try (InputStream store = new FileInputStream(SIGNER)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(store, "stubs-signer".toCharArray());
            Signature signer = new Signature(keys.getCertificate("signer").getEncoded());
            org.robolectric.Shadows.shadowOf(manager).getInternalMutablePackageInfo(packageName).signatures =
                    new Signature[] {signer};
        } catch (Exception missing) {
            // Without the key the app stays unsigned, and every APK update is refused.
        }
    }
}

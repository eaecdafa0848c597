/*
 * Builds a signed device-identity command in answer to a server challenge. proof checks the
 * challenge and derives a device id by hashing a fixed prefix with the lowercased Android ID. On
 * first use it creates a P-256 signing key in the Android Keystore under ALIAS, then signs a
 * "|"-joined message of challenge, id and public key. coordinate packs the public point,
 * rawSignature turns the DER signature into fixed-width bytes, and hex encodes every field. The
 * method is synchronized, so the check for the key and its creation run under one lock.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Locale;

final class PcDeviceIdentity {
    private static final String ALIAS = "owsap.device.activity.v1";

    static synchronized String proof(Context context, String challenge) throws Exception {
        // Only exactly 64 lowercase hex characters (32 bytes) pass; uppercase hex is rejected.
        if (!challenge.matches("[a-f0-9]{64}")) {
            throw new GeneralSecurityException("Invalid device challenge");
        }
        String anchor = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // A null, non-hex, under-8 or over-32 character ID fails, as does the one fixed value
        // listed; there is no fallback identity.
        if (anchor == null || !anchor.matches("[a-fA-F0-9]{8,32}")
                || anchor.equals("9774d56d682e549c")) {
            throw new GeneralSecurityException("Device anchor unavailable");
        }
        // Lowercasing the anchor maps upper- and lowercase forms of the same ID to one deviceId,
        // always 64 hex characters.
        String deviceId = hex(MessageDigest.getInstance("SHA-256")
                .digest(("owsap-device-v1|android:" + anchor.toLowerCase(Locale.ROOT))
                        .getBytes(StandardCharsets.US_ASCII)));
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // The keystore must be loaded before containsAlias or getKey can be called.
        store.load(null);
        // The key is made once and reused, so the public key stays the same across calls while the
        // alias exists.
        if (!store.containsAlias(ALIAS)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256).build());
            generator.generateKeyPair();
        }
        PrivateKey key = (PrivateKey) store.getKey(ALIAS, null);
        ECPublicKey publicKey = (ECPublicKey) store.getCertificate(ALIAS).getPublicKey();
        // 65 bytes hold the uncompressed point: a 0x04 prefix, then X at bytes 1 to 32 and Y at
        // bytes 33 to 64.
        byte[] raw = new byte[65];
        raw[0] = 4;
        coordinate(publicKey.getW().getAffineX(), raw, 1);
        coordinate(publicKey.getW().getAffineY(), raw, 33);
        String publicHex = hex(raw);
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key);
        // The field order and the "|" separators form the exact text the verifier must rebuild to
        // check the signature.
        signature.update(("M2DA1|" + challenge + "|2|" + deviceId + "|" + publicHex)
                .getBytes(StandardCharsets.US_ASCII));
        // The command carries the deviceId (64 hex), the public key (130 hex) and the r||s
        // signature (128 hex), separated by spaces.
        return "/device_activity identity 2 " + deviceId + " " + publicHex + " "
                + hex(rawSignature(signature.sign()));
    }

    /**
     * Writes the value big-endian and right-aligned into 32 bytes. A leading zero sign byte from
     * toByteArray is dropped, and shorter values keep the array's zeros in front. For example, a
     * 31-byte X lands at offset+1 and leaves target[offset] at 0.
     */
    private static void coordinate(BigInteger value, byte[] target, int offset)
            throws GeneralSecurityException {
        byte[] encoded = value.toByteArray();
        int skip = encoded.length > 32 && encoded[0] == 0 ? 1 : 0;
        if (encoded.length - skip > 32 || value.signum() < 0) {
            throw new GeneralSecurityException("Invalid public coordinate");
        }
        System.arraycopy(encoded, skip, target,
                offset + 32 - (encoded.length - skip), encoded.length - skip);
    }

    /**
     * Parses a DER SEQUENCE of two INTEGERs with short-form lengths only, since der[1] must equal
     * the rest of the length. It returns r and s, each right-aligned in 32 bytes.
     */
    static byte[] rawSignature(byte[] der) throws GeneralSecurityException {
        if (der == null || der.length < 8 || der.length > 80 || der[0] != 0x30
                || (der[1] & 0xff) != der.length - 2) {
            throw new GeneralSecurityException(
                    "Invalid ECDSA encoding");
        }
        byte[] raw = new byte[64];
        int offset = 2;
        for (int parts = 0; parts < 2; ++parts) {
            // Each element must carry the INTEGER tag 2, with at least a tag and a length byte
            // left.
            if (offset + 2 > der.length || der[offset++] != 2) {
                throw new GeneralSecurityException("Invalid ECDSA integer");
            }
            int width = der[offset++] & 0xff;
            // Negative integers (high bit set) are rejected; a width of 33 is allowed only for a
            // leading zero pad.
            if (width < 1 || width > 33 || offset + width > der.length
                    || (der[offset] & 0x80) != 0) {
                throw new GeneralSecurityException("Invalid ECDSA width");
            }
            if (width == 33) {
                if (der[offset] != 0) {
                    throw new GeneralSecurityException("Invalid ECDSA sign");
                }
                ++offset;
                --width;
            }
            // For example, a 31-byte r fills raw[1..31] and leaves raw[0] zero, and a 32-byte s
            // fills raw[32..63].
            System.arraycopy(der, offset, raw, parts * 32 + 32 - width, width);
            offset += width;
        }
        // Any byte after s makes the encoding invalid.
        if (offset != der.length) {
            throw new GeneralSecurityException("Trailing ECDSA bytes");
        }
        return raw;
    }

    /**
     * Produces lowercase hex with the high nibble first, two characters per byte, so 0x4f becomes
     * "4f".
     */
    private static String hex(byte[] value) {
        char[] alphabet = "0123456789abcdef".toCharArray();
        char[] output = new char[value.length * 2];
        for (int index = 0; index < value.length; ++index) {
            int bits = value[index] & 0xff;
            output[index * 2] = alphabet[bits >>> 4];
            output[index * 2 + 1] = alphabet[bits & 0x0f];
        }
        return new String(output);
    }

    private PcDeviceIdentity() {
    }
}

/*
 * Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric lacks: only what
 * SavedAccountVault and PcDeviceIdentity call (KeyStore.AndroidKeyStore with load(null),
 * containsAlias, getKey and getCertificate; KeyGenerator.AES and KeyPairGenerator.EC initialised
 * with a KeyGenParameterSpec), handing on to the JDK's own AES KeyGenerator and EC
 * KeyPairGenerator. Generated keys live in a process-wide in-memory map keyed by the spec's
 * keystore alias and survive install(), like keys on a device survive a process restart. Secret
 * keys are plain SecretKeySpec "AES" keys and key pairs are the JDK's own, so Cipher and Signature
 * from the default providers accept them. A key pair is served with a one-certificate chain whose
 * certificate only carries the public key.
 */
package com.fenlemex.client.mobile.keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The device keystore enforces the spec's purposes, block modes, paddings and user authentication
 * on every use of a key. The generators here read only the spec's alias, key size and curve, so a
 * key works for anything the JDK's Cipher or Signature allows.
 */
public final class DeviceKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    private static final Map<String, StoredKey> KEYS = new ConcurrentHashMap<>();

    public DeviceKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the Android Keystore");
        register("KeyStore", NAME, DeviceKeyStore.class, DeviceKeyStore::new);
        register("KeyGenerator", "AES", AesKeyGenerator.class, AesKeyGenerator::new);
        register("KeyPairGenerator", "EC", EcKeyPairGenerator.class, EcKeyPairGenerator::new);
    }

    /** Replaces any provider named AndroidKeyStore with a new instance of this one. */
    public static synchronized void install() {
        Security.removeProvider(NAME);
        Security.addProvider(new DeviceKeyStoreProvider());
    }

    /** Services create their SPI directly, so no reflection or public SPI class is needed. */
    private void register(String type, String algorithm, Class<?> spi, Supplier<Object> factory) {
        putService(new Service(this, type, algorithm, spi.getName(), null, null) {
            @Override public Object newInstance(Object constructorParameter) {
                return factory.get();
            }
        });
    }

    /** The first provider other than this one that offers the algorithm: the JDK's own. */
    private static Provider platformProvider(String type, String algorithm) throws NoSuchAlgorithmException {
        Provider[] providers = Security.getProviders(type + "." + algorithm);
        if (providers != null) {
            for (Provider provider : providers) {
                if (!NAME.equals(provider.getName())) return provider;
            }
        }
        throw new NoSuchAlgorithmException(type + "." + algorithm + " is not available");
    }

    private static KeyGenParameterSpec keySpec(AlgorithmParameterSpec params)
            throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required");
        }
        return (KeyGenParameterSpec) params;
    }

    private static final class StoredKey {
        final Key key;
        final Certificate[] chain;
        final Date created = new Date();

        StoredKey(Key key, Certificate[] chain) {
            this.key = key;
            this.chain = chain;
        }
    }

    private static final class AesKeyGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("A KeyGenParameterSpec is required");
        }

        @Override protected void engineInit(int keySize, SecureRandom random) {
            throw new InvalidParameterException("A KeyGenParameterSpec is required");
        }

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            KeyGenParameterSpec checked = keySpec(params);
            int size = checked.getKeySize() == -1 ? 256 : checked.getKeySize();
            if (size != 128 && size != 192 && size != 256) {
                throw new InvalidAlgorithmParameterException("Unsupported AES key size " + size);
            }
            spec = checked;
            this.random = random != null ? random : new SecureRandom();
        }

        @Override protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("Not initialised");
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES", platformProvider("KeyGenerator", "AES"));
                generator.init(spec.getKeySize() == -1 ? 256 : spec.getKeySize(), random);
                byte[] material = generator.generateKey().getEncoded();
                // A key from the device keystore gives null from getEncoded. This key hands its
                // raw material to any caller that holds it.
                SecretKey key = new SecretKeySpec(material, "AES");
                java.util.Arrays.fill(material, (byte) 0);
                KEYS.put(spec.getKeystoreAlias(), new StoredKey(key, null));
                return key;
            } catch (NoSuchAlgorithmException error) {
                throw new IllegalStateException(error);
            }
        }
    }

    private static final class EcKeyPairGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;
        private AlgorithmParameterSpec curve;
        private SecureRandom random;

        @Override public void initialize(int keySize, SecureRandom random) {
            throw new InvalidParameterException("A KeyGenParameterSpec is required");
        }

        /** The spec's curve is used as given; without one the key size picks secpNNNr1, 256 by default. */
        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            KeyGenParameterSpec checked = keySpec(params);
            curve = checked.getAlgorithmParameterSpec() != null ? checked.getAlgorithmParameterSpec()
                    : new ECGenParameterSpec("secp" + (checked.getKeySize() == -1 ? 256 : checked.getKeySize()) + "r1");
            spec = checked;
            this.random = random != null ? random : new SecureRandom();
        }

        @Override public KeyPair generateKeyPair() {
            if (spec == null) throw new IllegalStateException("Not initialised");
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", platformProvider("KeyPairGenerator", "EC"));
                generator.initialize(curve, random);
                KeyPair pair = generator.generateKeyPair();
                KEYS.put(spec.getKeystoreAlias(),
                        new StoredKey(pair.getPrivate(), new Certificate[]{new KeyCertificate(pair.getPublic())}));
                return pair;
            } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException error) {
                throw new IllegalStateException(error);
            }
        }
    }

    /** Serves generated keys by alias; keys only enter through the generators above. */
    private static final class DeviceKeyStore extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) throws IOException {
            if (stream != null) throw new IOException("AndroidKeyStore loads only from null");
        }

        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore cannot be stored");
        }

        @Override public Key engineGetKey(String alias, char[] password) {
            StoredKey stored = KEYS.get(alias);
            return stored == null ? null : stored.key;
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            StoredKey stored = KEYS.get(alias);
            return stored == null || stored.chain == null ? null : stored.chain.clone();
        }

        @Override public Certificate engineGetCertificate(String alias) {
            StoredKey stored = KEYS.get(alias);
            return stored == null || stored.chain == null ? null : stored.chain[0];
        }

        @Override public Date engineGetCreationDate(String alias) {
            StoredKey stored = KEYS.get(alias);
            return stored == null ? null : new Date(stored.created.getTime());
        }

        /**
         * The device keystore can import a private key with its certificate chain here. This stub
         * refuses every key, so an alias only ever holds a key that one of its generators created.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("Keys are only added by generating them");
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("Keys are only added by generating them");
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate cert)
                throws KeyStoreException {
            // The device keystore can store trusted certificate entries set here. This stub
            // refuses them, which is why engineIsCertificateEntry gives false for every alias.
            throw new KeyStoreException("Certificate entries are not supported");
        }

        @Override public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(KEYS.keySet()));
        }

        @Override public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override public int engineSize() {
            return KEYS.size();
        }

        @Override public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, StoredKey> entry : KEYS.entrySet()) {
                Certificate[] chain = entry.getValue().chain;
                if (chain != null && chain[0] == cert) return entry.getKey();
            }
            return null;
        }
    }

    /**
     * The certificate a device keystore puts over a generated key pair, reduced to what callers
     * read: the public key. It is self-signed in the sense that only its own key verifies it, and
     * it has no encoded form.
     */
    private static final class KeyCertificate extends Certificate {
        private final PublicKey key;

        KeyCertificate(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        @Override public PublicKey getPublicKey() {
            return key;
        }

        /**
         * A device keystore serves an encodable self-signed X.509 certificate, so encoding or
         * parsing the certificate works there but throws here.
         */
        @Override public byte[] getEncoded() throws CertificateEncodingException {
            throw new CertificateEncodingException("The device key certificate has no encoded form");
        }

        /**
         * A real certificate's verify checks a signature over the certificate. This one only
         * compares keys, and the overload below also ignores sigProvider.
         */
        @Override public void verify(PublicKey key) throws SignatureException {
            if (!this.key.equals(key)) throw new SignatureException("Not issued by that key");
        }

        @Override public void verify(PublicKey key, String sigProvider) throws SignatureException {
            verify(key);
        }

        @Override public String toString() {
            return "Device key certificate (" + key.getAlgorithm() + ")";
        }
    }
}

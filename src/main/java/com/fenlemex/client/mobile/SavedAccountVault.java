package com.fenlemex.client.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class SavedAccountVault {
    static final int SLOT_COUNT = 8;
    private static final String PREFERENCES = "saved_accounts_v1";
    private static final String KEY_ALIAS = "fenlemex_mobile_saved_accounts_v1";
    private static final int GCM_TAG_BITS = 128;
    private static final byte FORMAT_VERSION = 1;

    private final SharedPreferences preferences;

    SavedAccountVault(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    boolean save(int slot, String account, char[] password) {
        if (!validSlot(slot) || account == null || account.isEmpty() || password == null
                || password.length == 0) {
            return false;
        }
        byte[] accountBytes = account.getBytes(StandardCharsets.UTF_8);
        byte[] passwordBytes = encode(password);
        if (accountBytes.length > 30 || passwordBytes == null || passwordBytes.length > 16) {
            if (passwordBytes != null) {
                Arrays.fill(passwordBytes, (byte)0);
            }
            return false;
        }
        byte[] plain = new byte[3 + accountBytes.length + passwordBytes.length];
        try {
            plain[0] = FORMAT_VERSION;
            plain[1] = (byte)accountBytes.length;
            plain[2] = (byte)passwordBytes.length;
            System.arraycopy(accountBytes, 0, plain, 3, accountBytes.length);
            System.arraycopy(passwordBytes, 0, plain, 3 + accountBytes.length, passwordBytes.length);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            byte[] encrypted = cipher.doFinal(plain);
            byte[] stored = new byte[1 + cipher.getIV().length + encrypted.length];
            stored[0] = (byte)cipher.getIV().length;
            System.arraycopy(cipher.getIV(), 0, stored, 1, cipher.getIV().length);
            System.arraycopy(encrypted, 0, stored, 1 + cipher.getIV().length, encrypted.length);
            return preferences.edit().putString(slotKey(slot),
                    Base64.encodeToString(stored, Base64.NO_WRAP)).commit();
        } catch (Exception ignored) {
            return false;
        } finally {
            Arrays.fill(plain, (byte)0);
            Arrays.fill(passwordBytes, (byte)0);
        }
    }

    Entry load(int slot) {
        if (!validSlot(slot)) {
            return null;
        }
        String encoded = preferences.getString(slotKey(slot), null);
        if (encoded == null) {
            return null;
        }
        byte[] stored;
        try {
            stored = Base64.decode(encoded, Base64.NO_WRAP);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
        byte[] plain = null;
        try {
            int ivLength = stored.length == 0 ? 0 : stored[0] & 0xff;
            if (ivLength < 12 || ivLength > 16 || stored.length <= ivLength + 1) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(),
                    new GCMParameterSpec(GCM_TAG_BITS, stored, 1, ivLength));
            plain = cipher.doFinal(stored, 1 + ivLength, stored.length - 1 - ivLength);
            if (plain.length < 3 || plain[0] != FORMAT_VERSION) {
                return null;
            }
            int accountLength = plain[1] & 0xff;
            int passwordLength = plain[2] & 0xff;
            if (accountLength == 0 || accountLength > 30 || passwordLength == 0
                    || passwordLength > 16 || plain.length != 3 + accountLength + passwordLength) {
                return null;
            }
            String account = new String(plain, 3, accountLength, StandardCharsets.UTF_8);
            char[] password = decode(plain, 3 + accountLength, passwordLength);
            return password == null ? null : new Entry(account, password);
        } catch (Exception ignored) {
            return null;
        } finally {
            Arrays.fill(stored, (byte)0);
            if (plain != null) {
                Arrays.fill(plain, (byte)0);
            }
        }
    }

    boolean delete(int slot) {
        return validSlot(slot) && preferences.edit().remove(slotKey(slot)).commit();
    }

    private static byte[] encode(char[] password) {
        try {
            java.nio.ByteBuffer bytes = StandardCharsets.UTF_8.newEncoder()
                    .encode(CharBuffer.wrap(password));
            byte[] result = new byte[bytes.remaining()];
            bytes.get(result);
            if (bytes.hasArray()) {
                Arrays.fill(bytes.array(), (byte)0);
            }
            return result;
        } catch (CharacterCodingException ignored) {
            return null;
        }
    }

    private static char[] decode(byte[] source, int offset, int length) {
        try {
            CharBuffer text = StandardCharsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(source, offset, length));
            char[] result = new char[text.remaining()];
            text.get(result);
            if (text.hasArray()) {
                Arrays.fill(text.array(), '\u0000');
            }
            return result;
        } catch (CharacterCodingException ignored) {
            return null;
        }
    }

    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        Key existing = store.getKey(KEY_ALIAS, null);
        if (existing instanceof SecretKey) {
            return (SecretKey)existing;
        }
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    private static String slotKey(int slot) {
        return "account_" + slot;
    }

    private static boolean validSlot(int slot) {
        return slot >= 0 && slot < SLOT_COUNT;
    }

    static final class Entry implements AutoCloseable {
        final String account;
        final char[] password;

        Entry(String account, char[] password) {
            this.account = account;
            this.password = password;
        }

        @Override public void close() {
            Arrays.fill(password, '\u0000');
        }
    }
}

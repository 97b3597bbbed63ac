/*
 * Stores one 32-digit hex VKEY encrypted with an AES-256-GCM key held in AndroidKeyStore, in one
 * file under the no-backup directory. save creates the key on first use and writes a blob of
 * version byte 1, the 12-byte IV and ciphertext with tag through AtomicFile. load checks the blob
 * shape, decrypts with the existing key only and rechecks the format. clear removes both file and
 * key, so the next save makes a new key.
 */
package com.syvania.apduexplorer;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** AndroidKeyStore AES-GCM protection for a single persisted local trace VKEY. */
final class TraceVkeyStore {
    private static final String KEY_ALIAS = "vsim_simtrace_v2_vkey_aes_gcm";
    private static final String STORE_NAME = "simtrace_v2_auth.blob";
    private static final int IV_BYTES = 12;

    private TraceVkeyStore() {}

    private static AtomicFile file(Context context) {
        return new AtomicFile(new File(context.getNoBackupFilesDir(), STORE_NAME));
    }

    static boolean hasSaved(Context context) {
        return file(context).getBaseFile().isFile();
    }

    private static SecretKey getKey(boolean create) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore instance must be loaded with a null parameter before its aliases can
        // be queried.
        keyStore.load(null);
        if (keyStore.containsAlias(KEY_ALIAS)) {
            KeyStore.Entry entry = keyStore.getEntry(KEY_ALIAS, null);
            if (entry instanceof KeyStore.SecretKeyEntry) {
                return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
            }
            throw new IllegalStateException("Unexpected keystore key type");
        }
        // load passes false, so a missing key is reported there instead of a fresh key being made
        // that could not open the old blob.
        if (!create) return null;
        KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
            .build();
        generator.init(spec);
        return generator.generateKey();
    }

    static void save(Context context, String vkey) throws Exception {
        if (vkey == null || !vkey.matches("(?i)[0-9a-f]{32}"))
            throw new IllegalArgumentException("VKEY 必须是 32 位十六进制");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, getKey(true), new SecureRandom());
        byte[] iv = cipher.getIV();
        if (iv.length != IV_BYTES) throw new IllegalStateException("Unexpected IV size");
        // Uppercasing here is what lets load accept only [0-9A-F]; the plaintext copy is zeroed
        // even when encryption fails.
        byte[] plain = vkey.toUpperCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII);
        byte[] encrypted;
        try { encrypted = cipher.doFinal(plain); }
        finally { Arrays.fill(plain, (byte) 0); }
        // With a 16-byte tag, 32 ASCII characters encrypt to 48 bytes, so the blob is 1 + 12 + 48
        // = 61 bytes, the exact size load accepts.
        byte[] blob = new byte[1 + IV_BYTES + encrypted.length];
        blob[0] = 1;
        System.arraycopy(iv, 0, blob, 1, IV_BYTES);
        System.arraycopy(encrypted, 0, blob, 1 + IV_BYTES, encrypted.length);

        AtomicFile atomicFile = file(context);
        FileOutputStream out = null;
        try {
            out = atomicFile.startWrite();
            out.write(blob);
            // finishWrite commits the new content; on any failure failWrite discards the partial
            // write so the previous blob, if any, remains.
            atomicFile.finishWrite(out);
        } catch (Exception failure) {
            if (out != null) atomicFile.failWrite(out);
            throw failure;
        } finally {
            Arrays.fill(blob, (byte) 0);
            Arrays.fill(encrypted, (byte) 0);
        }
    }

    static String load(Context context) throws Exception {
        AtomicFile atomicFile = file(context);
        if (!atomicFile.getBaseFile().isFile()) return null;
        byte[] blob = atomicFile.readFully();
        try {
            // Version byte, IV, 16-byte GCM tag and 32 ASCII hex characters.
            if (blob.length != 1 + IV_BYTES + 16 + 32 || blob[0] != 1)
                throw new IllegalStateException("保存的 VKEY 结构无效，请清除并重新配置");
            SecretKey key = getKey(false);
            if (key == null) throw new IllegalStateException("本机加密密钥不可用，请清除并重新配置");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key,
                new GCMParameterSpec(128, blob, 1, IV_BYTES));
            // doFinal checks the GCM tag, so an altered blob or a different key throws instead of
            // returning bytes.
            byte[] plain = cipher.doFinal(blob, 1 + IV_BYTES,
                blob.length - 1 - IV_BYTES);
            try {
                String value = new String(plain, StandardCharsets.US_ASCII);
                if (!value.matches("[0-9A-F]{32}"))
                    throw new IllegalStateException("保存的 VKEY 不符合格式");
                return value;
            } finally { Arrays.fill(plain, (byte) 0); }
        } finally { Arrays.fill(blob, (byte) 0); }
    }

    static void clear(Context context) throws Exception {
        // The file goes first; removing the key as well means any remaining copy of the old blob
        // can no longer be decrypted.
        file(context).delete();
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(KEY_ALIAS)) keyStore.deleteEntry(KEY_ALIAS);
    }
}

/*
 * Stores each SIM profile as one encrypted file, named after its 36-character id, in a no-backup
 * directory, and reads, lists, saves and deletes those files. Saving turns a profile into a
 * versioned JSON object and encrypts it with AES-GCM under one Android KeyStore key, using the id
 * as associated data. It then writes the magic bytes, the 12-byte IV and the ciphertext
 * atomically. Reading reverses that path and rejects any file whose header, tag, version or id
 * does not match. Public methods synchronize on the vault instance, and the lock is reentrant, so
 * save can call list and list can call get.
 */
package com.syvania.apduexplorer;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * Persists private SIM parameters under the application's no-backup internal
 * storage. AES-GCM protects file contents at rest; the symmetric key is kept
 * in the Android KeyStore.
 */
public final class ProfileVault {
    /**
     * Alias of the single KeyStore entry shared by every record; changing it makes key() create a
     * new key, and every existing file would then fail to decrypt.
     */
    private static final String KEY_ALIAS = "vsim_p4_fix02_profile_vault_20261031";
    /**
     * Cap on stored records, enforced when a new file would be created and when listing.
     */
    public static final int MAX_PROFILES = 100;
    /**
     * Four-byte header that opens every sealed file and lets open() reject other formats before
     * any decryption is attempted.
     */
    private static final byte[] MAGIC = new byte[]{'V', 'P', 'F', '1'};

    private final File root;

    public ProfileVault(Context context) throws IOException {
        root = new File(context.getNoBackupFilesDir(), "encrypted_profile_vault");
        if (!root.isDirectory() && !root.mkdirs() || !root.isDirectory()) {
            throw new IOException("无法建立 Android 私有号码库目录");
        }
    }

    /**
     * Accepts exactly 36 characters drawn from hex digits and hyphens, the length of a canonical
     * UUID string, without checking where the hyphens sit. Lowercasing makes ids that differ only
     * in case map to the same file, AAD and stored id.
     */
    private static String requireId(String id) throws IOException {
        if (id == null || !id.matches("[0-9a-fA-F-]{36}")) {
            throw new IOException("无效号码库 ID");
        }
        return id.toLowerCase(Locale.ROOT);
    }

    private File path(String id) throws IOException {
        return new File(root, requireId(id) + ".vpf");
    }

    /**
     * Loads the AndroidKeyStore and returns the AES key under KEY_ALIAS, generating a 256-bit GCM
     * key with no padding on first use; the same key serves both seal and open.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        KeyStore.Entry entry = store.getEntry(KEY_ALIAS, null);
        if (entry != null) {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    /**
     * The id is written in lowercase, which is the form parse() later compares against.
     */
    private static JSONObject json(VaultProfile profile) throws Exception {
        JSONObject object = new JSONObject();
        object.put("version", 1);
        object.put("id", requireId(profile.id));
        object.put("label", profile.label);
        object.put("iccid", profile.iccid);
        object.put("imsi", profile.imsi);
        object.put("ki", profile.ki);
        object.put("opc", profile.opc);
        object.put("smsp", profile.smsp);
        object.put("r1r5", profile.r1r5);
        return object;
    }

    /**
     * Rejects any version other than 1 and any stored id that differs from the expected one, so a
     * valid record copied under another file name is refused. Records missing smsp or r1r5 get an
     * empty string or the fixed r1r5 default.
     */
    private static VaultProfile parse(byte[] bytes, String expectedId) throws Exception {
        JSONObject object = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        if (object.getInt("version") != 1 || !object.getString("id").equals(expectedId)) {
            throw new IOException("号码库版本或 ID 不正确");
        }
        return new VaultProfile(object.getString("id"), object.getString("label"),
                object.getString("iccid"), object.getString("imsi"), object.getString("ki"),
                object.getString("opc"), object.optString("smsp", ""),
                object.optString("r1r5", "4000204060"));
    }

    /**
     * Output is MAGIC (4 bytes), then the IV (12 bytes), then the ciphertext with the 16-byte GCM
     * tag appended. No IV is passed in, so the provider picks one and getIV() reads it back. The
     * lowercase id is bound as AAD, so opening the bytes under another id fails authentication.
     */
    private byte[] seal(VaultProfile profile) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] iv = cipher.getIV();
        if (iv.length != 12) throw new IOException("无效 GCM IV 长度");
        cipher.updateAAD(requireId(profile.id).getBytes(StandardCharsets.UTF_8));
        byte[] plain = json(profile).toString().getBytes(StandardCharsets.UTF_8);
        try {
            byte[] encrypted = cipher.doFinal(plain);
            byte[] output = new byte[MAGIC.length + iv.length + encrypted.length];
            System.arraycopy(MAGIC, 0, output, 0, MAGIC.length);
            System.arraycopy(iv, 0, output, MAGIC.length, iv.length);
            System.arraycopy(encrypted, 0, output, MAGIC.length + iv.length, encrypted.length);
            return output;
        } finally {
            // Zeroes the JSON plaintext buffer even when encryption throws.
            Arrays.fill(plain, (byte) 0);
        }
    }

    /**
     * The minimum of 32 bytes is 4 magic plus 12 IV plus 16 tag, which is an empty ciphertext. The
     * id must already be lowercase, because it is used as AAD here and compared again in parse().
     */
    private VaultProfile open(String id, byte[] data) throws Exception {
        if (data.length < 32 || data.length > 8192) throw new IOException("号码库文件长度异常");
        for (int i = 0; i < 4; i++) if (data[i] != MAGIC[i]) throw new IOException("不支持的号码库格式");
        byte[] iv = Arrays.copyOfRange(data, 4, 16);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag matches what seal() appends; any change to the key, IV, AAD or stored
        // bytes makes doFinal throw.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        cipher.updateAAD(id.getBytes(StandardCharsets.UTF_8));
        byte[] plain = cipher.doFinal(data, 16, data.length - 16);
        try {
            return parse(plain, id);
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }

    public synchronized VaultProfile get(String id) throws Exception {
        File file = path(id);
        if (!file.isFile()) throw new IOException("号码库记录不存在");
        // Reading through AtomicFile uses its backup file when an earlier write did not finish.
        return open(requireId(id), new AtomicFile(file).readFully());
    }

    public synchronized List<VaultProfile> list() throws Exception {
        // Only names of the form id plus ".vpf" are picked up, so other files in the directory are
        // skipped.
        File[] files = root.listFiles((dir, name) -> name.matches("[0-9a-fA-F-]{36}\\.vpf"));
        if (files == null) throw new IOException("号码库目录无法读取");
        // More files than MAX_PROFILES fails the whole listing rather than truncating it.
        if (files.length > MAX_PROFILES) throw new IOException("号码库超过容量限制");
        List<VaultProfile> result = new ArrayList<>();
        for (File file : files) {
            String fileName = file.getName();
            // Strips the four-character ".vpf" suffix; each record is fully decrypted, so one
            // unreadable file makes list() throw.
            result.add(get(fileName.substring(0, fileName.length() - 4)));
        }
        // Natural String order, so uppercase sorts first, e.g. "Home" comes before "work".
        result.sort(Comparator.comparing(profile -> profile.label));
        return result;
    }

    public synchronized void save(VaultProfile profile) throws Exception {
        File file = path(profile.id);
        // The limit applies only to new ids, so overwriting an existing record is always allowed.
        // Counting goes through list(), which decrypts every record.
        if (!file.exists() && list().size() >= MAX_PROFILES)
            throw new IOException("号码库已达到 " + MAX_PROFILES + " 个 Profile 上限");
        // Sealing runs before the write starts, so an encryption failure leaves the current file
        // untouched.
        byte[] sealed = seal(profile);
        AtomicFile atomic = new AtomicFile(file);
        FileOutputStream output = null;
        try {
            output = atomic.startWrite();
            output.write(sealed);
            atomic.finishWrite(output);
        } catch (Exception e) {
            // failWrite discards the partial new file and keeps the previous contents.
            if (output != null) atomic.failWrite(output);
            throw e;
        } finally {
            Arrays.fill(sealed, (byte) 0);
        }
    }

    public synchronized void delete(String id) throws Exception {
        File file = path(id);
        if (!file.exists()) throw new IOException("号码库记录不存在");
        // AtomicFile.delete removes the file together with its backup; the check afterwards turns
        // a silent failure into an exception.
        new AtomicFile(file).delete();
        if (file.exists()) throw new IOException("号码库删除失败");
    }
}

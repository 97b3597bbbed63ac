/*
 * Encrypts or decrypts a single 16-byte Ki or OPc with a 16-byte VKEY, and formats an add-profile
 * command string from values that were already encrypted. Both methods check their hex inputs
 * through Hex.decodeLength before doing anything else.
 */
package com.syvania.apduexplorer;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class VkeyCrypto {
    private VkeyCrypto() {}

    public static String process(String vkeyHex, String kiOrOpcHex, boolean encrypt)
            throws GeneralSecurityException {
        // Both inputs must decode to exactly 16 bytes. That is one AES block, which is why
        // NoPadding works and why the output is also 16 bytes.
        byte[] key = Hex.decodeLength(vkeyHex, 16, "VKEY");
        byte[] input = Hex.decodeLength(kiOrOpcHex, 16, "Ki/OPc");
        try {
            // ECB over a single block has no IV, so decrypting the encrypted hex with the same
            // VKEY gives back the original value.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key, "AES"));
            byte[] output = cipher.doFinal(input);
            try {
                return Hex.encode(output);
            } finally {
                // The raw byte arrays are zeroed in finally blocks even when the cipher throws.
                // The returned hex String is not zeroed.
                Arrays.fill(output, (byte) 0);
            }
        } finally {
            Arrays.fill(key, (byte) 0);
            Arrays.fill(input, (byte) 0);
        }
    }

    public static String buildStkCommand(String iccid, String imsi, String encryptedKi,
                                         String encryptedOpc) {
        if (iccid == null || !iccid.matches("[0-9]{20}"))
            throw new IllegalArgumentException("ICCID 必须为 20 位数字");
        if (imsi == null || !imsi.matches("[0-9]{5,15}"))
            throw new IllegalArgumentException("IMSI 必须为 5–15 位数字");
        // These decodes only check that each value is 16 bytes of hex and throw otherwise. The
        // decoded bytes are discarded.
        Hex.decodeLength(encryptedKi, 16, "加密 Ki");
        Hex.decodeLength(encryptedOpc, 16, "加密 OPc");
        // Whitespace is removed and letters are upper-cased, so "ab cd…" is written as "ABCD…".
        // ICCID and IMSI are inserted exactly as validated.
        return "OP=WRITE.PROFILE.ADD;ENC=VKEY;SLOT=AUTO;ICCID=" + iccid
                + ";IMSI=" + imsi + ";KI=" + encryptedKi.replaceAll("\\s", "").toUpperCase()
                + ";OPC=" + encryptedOpc.replaceAll("\\s", "").toUpperCase() + ";";
    }
}

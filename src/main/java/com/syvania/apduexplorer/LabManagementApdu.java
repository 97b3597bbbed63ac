/*
 * Wraps one COS text command into an APDU with CLA 80, INS E2, P1 and P2 zero, and Lc equal to the
 * text length. It also recognises such APDUs when they come back, and delegates reply parsing to
 * ReadOnlyMgmtQuery.
 */
package com.syvania.apduexplorer;

import java.nio.charset.StandardCharsets;

/**
 * 将 VSIM COS 文本指令封装为管理类 80 E2 00 00 APDU。
 */
public final class LabManagementApdu {
    private LabManagementApdu() {}

    public static byte[] build(String command) {
        // The 250-character cap keeps Lc within one byte and the APDU at 255 bytes or fewer; the
        // trailing ';' marks a complete command.
        if (command == null || command.isEmpty() || command.length() > 250
                || !command.endsWith(";")) {
            throw new IllegalArgumentException("VSIM COS 指令必须完整且不超过 250 字节");
        }
        for (int i = 0; i < command.length(); ++i) {
            char ch = command.charAt(i);
            // Only printable ASCII 0x20 to 0x7E is allowed, so each character maps to exactly one
            // byte.
            if (ch < 0x20 || ch > 0x7E) {
                throw new IllegalArgumentException("指令只允许 ASCII；TAG 请使用 UTF8HEX");
            }
        }
        byte[] text = command.getBytes(StandardCharsets.US_ASCII);
        byte[] out = new byte[5 + text.length];
        out[0] = (byte) 0x80;
        out[1] = (byte) 0xE2;
        // P1 and P2 stay zero from array initialisation. For example, a 20-character command gives
        // Lc 0x14 and a 25-byte APDU.
        out[4] = (byte) text.length;
        System.arraycopy(text, 0, out, 5, text.length);
        return out;
    }

    public static String parseResponse(byte[] fetch) {
        return ReadOnlyMgmtQuery.parseResponse(fetch);
    }

    public static boolean isAsciiTextApdu(byte[] fetch) {
        // This mirrors build: 6 to 255 bytes means 1 to 250 text bytes, and Lc must equal the
        // remaining length.
        if (fetch == null || fetch.length < 6 || fetch.length > 255
                || (fetch[0] & 0xFF) != 0x80
                || (fetch[1] & 0xFF) != 0xE2
                || fetch[2] != 0 || fetch[3] != 0
                || (fetch[4] & 0xFF) != fetch.length - 5
                || fetch[fetch.length - 1] != ';') {
            return false;
        }
        for (int i = 5; i < fetch.length; ++i) {
            if ((fetch[i] & 0xFF) < 0x20 || (fetch[i] & 0xFF) > 0x7E) {
                return false;
            }
        }
        return true;
    }
}

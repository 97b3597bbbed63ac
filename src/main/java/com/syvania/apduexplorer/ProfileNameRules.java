/*
 * Checks a profile name (tag) before it reaches the COS: not blank, no ';', '=' or control
 * characters, and at most 32 UTF-8 bytes, the rules VaultProfile's label and
 * VsimPrivateV1.profileTag keep. validateProfileCommand applies them to the TAG_UTF8HEX field of a
 * profile command.
 */
package com.syvania.apduexplorer;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;

public final class ProfileNameRules {
    private ProfileNameRules() {}

    public static void validate(String value, String label) {
        if (value == null || value.trim().isEmpty()) throw new IllegalArgumentException(label + " 不能为空");
        if (value.indexOf(';') >= 0 || value.indexOf('=') >= 0)
            throw new IllegalArgumentException(label + " 不能包含 ; 或 =");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 0x20 || c == 0x7F) throw new IllegalArgumentException(label + " 不能包含控制字符");
        }
        if (value.getBytes(StandardCharsets.UTF_8).length > 32)
            throw new IllegalArgumentException(label + " 不能超过 32 UTF-8 字节");
    }

    /** Only WRITE.PROFILE.* commands carry a tag; the hex must decode to valid UTF-8. */
    public static void validateProfileCommand(String command, String op) {
        int start = command.indexOf(";TAG_UTF8HEX=");
        if (!op.startsWith("WRITE.PROFILE.") || start < 0) return;
        String hex = command.substring(start + 13, command.indexOf(';', start + 13));
        if (hex.isEmpty() || !hex.matches("(?:[0-9A-Fa-f]{2})+"))
            throw new IllegalArgumentException("TAG_UTF8HEX 必须是偶数位 HEX");
        String tag;
        try {
            tag = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(Hex.decode(hex))).toString();
        } catch (CharacterCodingException e) {
            throw new IllegalArgumentException("TAG_UTF8HEX 不是有效的 UTF-8");
        }
        validate(tag, "TAG");
    }
}

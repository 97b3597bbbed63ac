/*
 * Builds and checks the byte frames of a private V1 command protocol for a virtual SIM, and turns
 * user text into its TLV fields. Callers make Field objects with the helper factories, which check
 * and encode ICCID, IMSI, profile tag, SMSP, key and network values, then pass them to frame.
 * frame adds an eight-byte header: three fixed bytes, flags, opcode, slot and a big-endian payload
 * length. The two parse methods check a card reply against that header, plus a trailing 90 00
 * status word, and pull out one field value. describe reads a frame back into a one-line summary.
 */
package com.syvania.apduexplorer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

public final class VsimPrivateV1 {
    /**
     * Opcodes go into header byte 4 of a frame, and the reply parsers check the same byte against
     * PROFILE_QUERY and GLOBAL_QUERY.
     */
    public static final int SYSTEM_SET = 0x30, SYSTEM_FACTORY_RESET = 0x32;
    public static final int PROFILE_ADD = 0x10, PROFILE_UPDATE = 0x11,
            PROFILE_ACTIVATE = 0x12, PROFILE_DELETE = 0x13, PROFILE_QUERY = 0x14;
    public static final int GLOBAL_UPDATE = 0x20, GLOBAL_QUERY = 0x21;
    public static final int PIN_STATUS = 0x37, PIN_VERIFY = 0x38, PIN_ENABLE = 0x39,
            PIN_DISABLE = 0x3A;
    public static final int VKEY_VERIFY = 0x35, BIP_SESSION_READ = 0x36;
    /**
     * This is the only flag bit frame accepts; any other set bit is rejected.
     */
    public static final int FLAG_VKEY = 0x01;
    public static final int TLV_VKEY_CANDIDATE = 0x22, TLV_BIP_SESSION = 0x23,
            TLV_PIN_STATE = 0x24, TLV_PIN_DIGITS = 0x25, TLV_QUERY_SOURCE = 0x26;
    /**
     * One shared generator serves both random-string helpers.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private VsimPrivateV1() {}

    /**
     * One TLV entry whose length is written as a single byte, so the tag must be 1..255 and the
     * value at most 255 bytes; the array is cloned so later changes by the caller cannot alter a
     * built field.
     */
    public static final class Field {
        public final int tag; public final byte[] value;
        public Field(int tag, byte[] value) {
            if (tag <= 0 || tag > 0xFF || value == null || value.length > 0xFF) throw new IllegalArgumentException("TLV Tag/Value 范围错误");
            this.tag = tag; this.value = value.clone();
        }
    }

    /**
     * Slot may be 0..16. The payload is capped at 0xFFFF so its length fits the two header bytes.
     * For example, opcode 0x14 on slot 3 with one 5-byte field gives a 7-byte payload, header
     * length bytes 00 07 and a 15-byte frame.
     */
    public static byte[] frame(int opcode, int slot, int flags, Field... fields) {
        if (opcode < 0 || opcode > 0xFF || slot < 0 || slot > 0x10
                || (flags & ~FLAG_VKEY) != 0) throw new IllegalArgumentException("Opcode / Slot / Flags 参数无效");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Field f : fields) { out.write(f.tag); out.write(f.value.length); out.write(f.value, 0, f.value.length); }
        byte[] payload = out.toByteArray();
        if (payload.length > 0xFFFF) throw new IllegalArgumentException("TLV 负载超长");
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x56); frame.write(0x53); frame.write(0x02); frame.write(flags);
        frame.write(opcode); frame.write(slot); frame.write((payload.length >> 8) & 0xFF);
        frame.write(payload.length & 0xFF); frame.write(payload, 0, payload.length);
        return frame.toByteArray();
    }

    /**
     * Packs two digits per byte with the first digit in the high nibble; an odd count pads the
     * last low nibble with F, so "12345" becomes 12 34 5F.
     */
    public static byte[] digitsBcd(String digits) {
        if (digits == null || digits.isEmpty() || !digits.matches("[0-9]+")) throw new IllegalArgumentException("必须输入十进制数字");
        byte[] out = new byte[(digits.length() + 1) / 2];
        for (int i = 0; i < digits.length(); i++) {
            int n = digits.charAt(i) - '0';
            if ((i & 1) == 0) out[i / 2] = (byte) (n << 4);
            else out[i / 2] |= (byte) n;
        }
        // Done after the loop because only the final byte of an odd-length string still has an
        // empty low nibble.
        if ((digits.length() & 1) != 0) out[out.length - 1] |= (byte) 0x0F;
        return out;
    }

    public static Field iccid(String v) {
        // Only the length is checked here; digitsBcd rejects non-digits, and 20 digits pack into
        // exactly 10 bytes.
        if (v == null || v.length() != 20) throw new IllegalArgumentException("ICCID 应为20位数字");
        return new Field(0x02, digitsBcd(v));
    }

    public static Field imsi(String v) {
        if (v == null || v.length() < 5 || v.length() > 15) throw new IllegalArgumentException("IMSI 应为5至15位数字");
        // The digit count is stored ahead of the BCD bytes, so a 15-digit IMSI yields 9 bytes
        // starting with 0x0F.
        byte[] bcd = digitsBcd(v); byte[] out = new byte[bcd.length + 1];
        out[0] = (byte) v.length(); System.arraycopy(bcd, 0, out, 1, bcd.length); return new Field(0x03, out);
    }

    public static String normalizeImsi15(String value) {
        String imsi = value == null ? "" : value.trim();
        if (!imsi.matches("[0-9]{15}|[0-9]{18}")) {
            throw new IllegalArgumentException("IMSI 必须为15位数字或18位EF.IMSI编码");
        }
        if (imsi.length() == 15) return imsi;

        // EF.IMSI form: swap each digit pair, then strip the "809" length/parity prefix
        StringBuilder digits = new StringBuilder(18);
        // Each pair is written back in reverse order, so input starting "0819" decodes to "8091",
        // which passes the prefix check and leaves "1..." as the first IMSI digit.
        for (int i = 0; i < 18; i += 2) {
            digits.append(imsi.charAt(i + 1)).append(imsi.charAt(i));
        }
        String decoded = digits.toString();
        if (!decoded.startsWith("809")) {
            throw new IllegalArgumentException("18位 IMSI 并非 809 前缀的 EF.IMSI 形式");
        }
        return decoded.substring(3);
    }

    public static Field imsi15or18(String value) {
        return imsi(normalizeImsi15(value));
    }

    public static Field profileTag(String value) {
        if (value == null || value.trim().isEmpty()) throw new IllegalArgumentException("TAG 不能为空");
        String tag = value.trim();
        // These two characters and the control characters below 0x20 are refused.
        if (tag.indexOf(';') >= 0 || tag.indexOf('=') >= 0) {
            throw new IllegalArgumentException("TAG 不能包含 ; 或 =");
        }
        for (int i = 0; i < tag.length(); i++) {
            if (tag.charAt(i) < 0x20) throw new IllegalArgumentException("TAG 不能包含控制字符");
        }
        byte[] bytes = tag.getBytes(StandardCharsets.UTF_8);
        // The limit counts encoded bytes, not characters, so eleven three-byte CJK characters (33
        // bytes) are rejected.
        if (bytes.length > 32) throw new IllegalArgumentException("TAG UTF-8 不得超过32字节");
        return new Field(0x01, bytes);
    }

    public static Field smspAddress(String value) {
        String address = value == null ? "" : value.trim();
        if (!address.matches("\\+?[0-9]{1,20}")) {
            throw new IllegalArgumentException(
                    "SMSP 请输入 +国际号码或纯数字，1～20位数字");
        }
        // The number is stored as text, so a leading '+' is kept as one byte in the value.
        return smspText(address);
    }

    public static Field encryptedKey(int tag, String hex) {
        if (tag != 0x04 && tag != 0x05) throw new IllegalArgumentException("密钥字段应为 KI/OPC");
        // Only tags 0x04 and 0x05 are allowed, and 16 is passed as the expected decoded length.
        return new Field(tag, Hex.decodeLength(hex, 16, "VKEY 密文"));
    }

    public static Field smspText(String text) {
        if (text == null || text.isEmpty()) throw new IllegalArgumentException("SMSP 文本不能为空");
        return new Field(0x07, text.getBytes(StandardCharsets.UTF_8));
    }
    public static Field network(int tag, String hex) {
        int min, max;
        switch (tag) {
            // Each known tag has a fixed byte-length range; tags 0x0B..0x0E take any length from 1
            // to 255, limited by the modulo checks below.
            case 0x08: min = max = 5; break;
            case 0x09: min = max = 2; break;
            case 0x0A: min = 3; max = 4; break;
            case 0x0F: min = max = 12; break;
            case 0x10: min = max = 1; break;
            case 0x0B: case 0x0C: case 0x0D: case 0x0E: min = 1; max = 255; break;
            default: throw new IllegalArgumentException("未收录的 GLOBAL TLV Tag");
        }
        byte[] value = Hex.decode(hex);
        if (value.length < min || value.length > max) throw new IllegalArgumentException("字段长度应为 " + min + (max == min ? "" : "~" + max) + " 字节");
        // A 10-byte value for tag 0x0B passes as two 5-byte entries, while 7 bytes fails.
        if (tag >= 0x0B && tag <= 0x0D && value.length % 5 != 0) throw new IllegalArgumentException("PLMNwAcT 类参数长度必须是 5 字节的整数倍");
        if (tag == 0x0E && value.length % 3 != 0) throw new IllegalArgumentException("EHPLMN 长度必须是 3 字节的整数倍");
        return new Field(tag, value);
    }
    public static final class NetworkReply {
        public final byte[] value; public final boolean isOverride;
        public NetworkReply(byte[] value, boolean isOverride) { this.value = value.clone(); this.isOverride = isOverride; }
    }

    public static NetworkReply parseNetworkQueryReply(byte[] response, int tag, int slot) {
        // Slot 0 is the global area, so the reply is read as a GLOBAL.QUERY one and is never
        // marked as an override.
        if (slot == 0) return new NetworkReply(parseGlobalQueryReply(response, tag), false);
        if (slot < 1 || slot > 16 || response == null || response.length < 15
                || (response[response.length - 2] & 0xFF) != 0x90
                || (response[response.length - 1] & 0xFF) != 0x00
                || response[0] != 0x56 || response[1] != 0x53 || response[2] != 0x02
                || response[3] != 0x00 || (response[4] & 0xFF) != PROFILE_QUERY
                || (response[5] & 0xFF) != slot || (response[8] & 0xFF) != tag) {
            throw new IllegalArgumentException("不是指定卡槽/字段的 PROFILE.QUERY 回包");
        }
        // The declared length counts the value TLV plus the source TLV; the constant 10 adds the
        // 8-byte header and the 2-byte status word. With a 5-byte value: len 10, value TLV 7
        // bytes, source TLV 3 bytes, total 20 bytes.
        int len = ((response[6] & 0xFF) << 8) | (response[7] & 0xFF);
        int valueLen = response[9] & 0xFF;
        // Value TLV is followed by a one-byte query-source TLV (0x26, length 1, 0 or 1)
        if (response.length != len + 10 || len != valueLen + 5
                || valueLen + 13 != response.length - 2
                || (response[10 + valueLen] & 0xFF) != TLV_QUERY_SOURCE
                || (response[11 + valueLen] & 0xFF) != 0x01
                || (response[12 + valueLen] != 0x00 && response[12 + valueLen] != 0x01)) {
            throw new IllegalArgumentException("PROFILE.QUERY 来源或长度不正确");
        }
        // The source byte can only be 0 or 1 here, and 1 marks the value as a slot override.
        return new NetworkReply(Arrays.copyOfRange(response, 10, 10 + valueLen),
                response[12 + valueLen] == 0x01);
    }

    public static byte[] parseGlobalQueryReply(byte[] response, int tag) {
        if (response == null || response.length < 12
                || (response[response.length - 2] & 0xFF) != 0x90
                || (response[response.length - 1] & 0xFF) != 0x00
                || response[0] != 0x56 || response[1] != 0x53 || response[2] != 0x02
                || response[3] != 0x00 || (response[4] & 0xFF) != GLOBAL_QUERY
                || response[5] != 0x00 || (response[8] & 0xFF) != tag) {
            throw new IllegalArgumentException("不是对应字段的 GLOBAL.QUERY V1 回包");
        }
        // The reply holds just one TLV, so len is valueLen + 2 and the total is len plus 8 header
        // and 2 status bytes. A 2-byte value gives len 4 and a 14-byte reply.
        int len = ((response[6] & 0xFF) << 8) | (response[7] & 0xFF);
        int valueLen = response[9] & 0xFF;
        if (len != valueLen + 2 || response.length != len + 10) throw new IllegalArgumentException("V1 TLV 长度不一致");
        return Arrays.copyOfRange(response, 10, 10 + valueLen);
    }

    public static String randomDigits(String prefix, int total) {
        String fixed = prefix == null ? "" : prefix.trim();
        // A null prefix counts as empty; with prefix "460" and total 15, twelve random digits are
        // appended.
        if (fixed.length() > total || !fixed.matches("[0-9]*")) {
            throw new IllegalArgumentException("前缀必须是至多" + total + "位数字");
        }
        StringBuilder out = new StringBuilder(fixed);
        while (out.length() < total) out.append((char) ('0' + RANDOM.nextInt(10)));
        return out.toString();
    }

    public static String randomHex(String prefix, int length) {
        // Whitespace anywhere in the prefix is removed and letters are uppercased before the
        // check, so "ab cd" becomes "ABCD".
        String fixed = prefix == null ? "" : prefix.trim().replaceAll("\\s+", "").toUpperCase();
        if (fixed.length() > length || !fixed.matches("[0-9A-F]*")) {
            throw new IllegalArgumentException(
                    "HEX前缀必须有效且不超过" + length + "字符");
        }
        StringBuilder out = new StringBuilder(fixed);
        while (out.length() < length) out.append("0123456789ABCDEF".charAt(RANDOM.nextInt(16)));
        return out.toString();
    }

    public static String describe(byte[] frame, boolean hideAll) {
        // The declared length must match everything after the header, so this reads built request
        // frames; a reply ending in a status word would fail the length check.
        if (frame.length < 8 || frame[0] != 0x56 || frame[1] != 0x53)
            throw new IllegalArgumentException("不是 VSIM V1 帧");
        int declared = ((frame[6] & 0xFF) << 8) | (frame[7] & 0xFF);
        if (declared != frame.length - 8) throw new IllegalArgumentException("帧长度不匹配");
        StringBuilder description = new StringBuilder();
        description.append("VSIM V1 | Opcode=0x")
                .append(String.format(Locale.ROOT, "%02X", frame[4] & 0xFF))
                .append(" | SLOT=").append(frame[5] & 0xFF)
                .append(" | FLAGS=0x")
                .append(String.format(Locale.ROOT, "%02X", frame[3] & 0xFF))
                .append(" | LEN=").append(frame.length).append("B\nTLV: ");
        int offset = 8;
        while (offset < frame.length) {
            if (offset + 2 > frame.length) throw new IllegalArgumentException("TLV 截断");
            int tag = frame[offset++] & 0xFF;
            int len = frame[offset++] & 0xFF;
            // The value bytes are skipped, not printed; only each tag and its length appear in the
            // text.
            offset += len;
            if (offset > frame.length) throw new IllegalArgumentException("TLV 长度错误");
            description.append(String.format(Locale.ROOT, "%02X", tag)).append("(").append(len).append("B)");
            // Tags 0x04 and 0x05 (the key fields made by encryptedKey) are always marked hidden,
            // and hideAll marks every field the same way.
            if (tag == 0x04 || tag == 0x05 || hideAll) description.append("[不显示内容]");
            description.append(" ");
        }
        return description.toString();
    }
}

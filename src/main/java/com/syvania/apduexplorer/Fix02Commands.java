/*
 * Builds and validates the semicolon-terminated "OP=...;" text commands for the COS and reads the
 * VALUE field back out of replies. Every builder checks its inputs first and throws
 * IllegalArgumentException with a user-facing message before any text is produced. Slot 0 means
 * the global record, or AUTO when adding a profile; slots 1 to 16 address one profile. Commands
 * that carry user data go through check, which caps the finished string at 254 characters.
 */
package com.syvania.apduexplorer;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * FIX02 命令构造器：生成结构化 COS 命令文本。
 */
public final class Fix02Commands {
    /**
     * Holds nine names at indices 0 to 8; networkField and networkWrite take that index, so
     * reordering the array changes which field a given index reads or writes.
     */
    public static final String[] NETWORK_FIELDS = {
            "R1R5", "ACC", "AD", "PLMNWACT", "OPLMNWACT", "HPLMNWACT",
            "EHPLMN", "FPLMN", "HPPLMN"
    };

    private Fix02Commands() {}

    /**
     * Removes all whitespace and uppercases before matching, so "00 11 ... ff" is accepted.
     * Exactly 32 hex digits (16 bytes) are required. Null becomes an empty string and so always
     * fails.
     */
    private static String hex32(String value, String label) {
        String clean = value == null ? "" : value.replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
        if (!clean.matches("[A-F0-9]{32}")) throw new IllegalArgumentException(label + " 需要 32 位 HEX");
        return clean;
    }

    /**
     * Neither trims nor strips; the raw string must be exactly length ASCII digits, so a 19- or
     * 21-digit ICCID is rejected.
     */
    private static String digits(String value, int length, String label) {
        if (value == null || value.length() != length || !value.matches("[0-9]+")) {
            throw new IllegalArgumentException(label + " 需要 " + length + " 位数字");
        }
        return value;
    }

    /**
     * Counts characters, not bytes, and returns the command unchanged when it is within the limit.
     */
    private static String check(String command) {
        if (command.length() > 254) throw new IllegalArgumentException("R4 命令超过 254 字节，需缩短数据");
        return command;
    }

    public static String vkeyVerify(String key) {
        return "OP=SECURITY.VKEY.VERIFY;KEY=" + hex32(key, "VKEY") + ";";
    }

    public static String vkeyChange(String oldKey, String newKey) {
        return "OP=SECURITY.VKEY.CHANGE;OLD=" + hex32(oldKey, "旧 VKEY") + ";NEW=" + hex32(newKey, "新 VKEY") + ";";
    }

    public static String slots(int slots) {
        // Any count other than 8 or 16 is rejected; nothing in between is accepted.
        if (slots != 8 && slots != 16) throw new IllegalArgumentException("槽位只支持 8 或 16");
        return "OP=WRITE.SYSTEM.CONFIG;SLOTS=" + slots + ";";
    }

    public static String networkField(int slot, int fieldIndex) {
        // The field index is checked before the slot, so a call with both out of range reports the
        // unknown field.
        if (fieldIndex < 0 || fieldIndex >= NETWORK_FIELDS.length) throw new IllegalArgumentException("未知网络字段");
        if (slot < 0 || slot > 16) throw new IllegalArgumentException("未知槽位");
        String field = NETWORK_FIELDS[fieldIndex];
        // Slot 0 reads the global copy of the field; slots 1 to 16 read that profile's copy.
        return slot == 0
                ? "OP=READ.GLOBAL.FIELD;FIELD=" + field + ";"
                : "OP=READ.PROFILE.FIELD;SLOT=" + slot + ";FIELD=" + field + ";";
    }

    public static String networkWrite(int slot, int fieldIndex, String value) {
        if (fieldIndex < 0 || fieldIndex >= NETWORK_FIELDS.length || slot < 0 || slot > 16) {
            throw new IllegalArgumentException("字段或槽位不正确");
        }
        String clean = value == null ? "" : value.replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
        // The comparison runs after uppercasing, so "default" and " inherit " are sent as the
        // keywords DEFAULT and INHERIT.
        boolean special = clean.equals("DEFAULT") || clean.equals("INHERIT");
        // Any other value must be non-empty, even-length hex; an empty string fails the pattern.
        // Per-field byte lengths are not checked here.
        if (!special && (!clean.matches("[0-9A-F]+") || clean.length() % 2 != 0)) {
            throw new IllegalArgumentException("请输入 HEX 或 DEFAULT");
        }
        String head = slot == 0 ? "OP=WRITE.GLOBAL.UPDATE;" : "OP=WRITE.PROFILE.UPDATE;SLOT=" + slot + ";";
        return check(head + NETWORK_FIELDS[fieldIndex] + "=" + clean + ";");
    }

    public static String tagHex(String tag) {
        ProfileNameRules.validate(tag, "TAG");
        byte[] raw = tag.getBytes(StandardCharsets.UTF_8);
        // The 32-byte cap applies to the UTF-8 encoding, so one three-byte CJK character uses 3 of
        // the 32 bytes.
        if (raw.length > 32) throw new IllegalArgumentException("标识不能超过 32 UTF-8 字节");
        StringBuilder out = new StringBuilder(raw.length * 2);
        // Masking with 0xFF keeps bytes at or above 0x80 positive; without it, a byte such as 0xE4
        // would not format as the two digits "E4". For example, "A" becomes "41".
        for (byte item : raw) out.append(String.format(Locale.ROOT, "%02X", item & 0xFF));
        return out.toString();
    }

    public static String profileAction(
            int action, int slot, String tag, String iccid, String imsi, String ki,
            String opc, String smsp, boolean encrypted) {
        // Action codes are 1 activate, 2 add, 3 delete and 4 update.
        if (action < 1 || action > 4) throw new IllegalArgumentException("未知 Profile 操作");
        // Slot 0 is allowed only for add, where it is written as SLOT=AUTO; every other action
        // needs slot 1 to 16.
        if (slot < 0 || slot > 16 || (action != 2 && slot == 0)) {
            throw new IllegalArgumentException("槽位不正确");
        }
        String op = action == 1 ? "OP=ACTION.PROFILE.ACTIVATE;"
                : action == 2 ? "OP=WRITE.PROFILE.ADD;"
                : action == 3 ? "OP=ACTION.PROFILE.DELETE;"
                : "OP=WRITE.PROFILE.UPDATE;";
        StringBuilder command = new StringBuilder(op).append("SLOT=")
                .append(slot == 0 ? "AUTO" : Integer.valueOf(slot)).append(';');
        // For add, fields are appended in a fixed order: optional TAG, ICCID, IMSI, KI, OPC,
        // optional SMSP, then ENC.
        if (action == 2) {
            if (tag != null && !tag.trim().isEmpty()) {
                command.append("TAG_UTF8HEX=").append(tagHex(tag.trim())).append(';');
            }
            command.append("ICCID=").append(digits(iccid, 20, "ICCID")).append(";IMSI=");
            command.append(VsimPrivateV1.normalizeImsi15(imsi)).append(";KI=");
            command.append(hex32(ki, "Ki")).append(";OPC=");
            command.append(hex32(opc, "OPc")).append(';');
            if (smsp != null && !smsp.isEmpty()) {
                // A single leading '+' is dropped, so "+8613800000000" is sent as 13 digits; 1 to
                // 15 digits are allowed.
                String clean = smsp.startsWith("+") ? smsp.substring(1) : smsp;
                if (!clean.matches("[0-9]{1,15}")) throw new IllegalArgumentException("SMSP 最多 15 位数字，不含 +");
                command.append("SMSP=").append(clean).append(';');
            }
            if (encrypted) command.append("ENC=VKEY;");
        } else if (action == 4) {
            // Update sends only the new tag, so a tag is required here, unlike add where it is
            // optional.
            command.append("TAG_UTF8HEX=").append(tagHex(tag.trim())).append(';');
        }
        return check(command.toString());
    }

    public static String profileAction(
            int action, int slot, String tag, String iccid, String imsi, String ki,
            String opc, String smsp, boolean encrypted, String r1r5) {
        // The base command is built and length-checked first, and only add receives the R1R5
        // suffix. The whole string is then checked again, because the suffix can push it past 254.
        String base = profileAction(action, slot, tag, iccid, imsi, ki, opc, smsp, encrypted);
        if (action != 2) return base;
        return check(base + "R1R5=" + VaultProfile.validateR1R5(r1r5) + ";");
    }

    public static String bipConfig(String endpoint) {
        if (endpoint == null) throw new IllegalArgumentException("地址须为 IPv4:端口");
        String[] parts = endpoint.trim().split(":", -1);
        if (parts.length != 2 || !parts[1].matches("[0-9]{1,5}")) {
            throw new IllegalArgumentException("地址须为 IPv4:端口");
        }
        String[] octets = parts[0].split("\\.", -1);
        if (octets.length != 4) throw new IllegalArgumentException("需要四段 IPv4 地址");
        for (String octet : octets) {
            // The pattern rejects leading zeros such as "01" and more than three digits; parseInt
            // then rejects "256" and above.
            if (!octet.matches("0|[1-9][0-9]{0,2}") || Integer.parseInt(octet) > 255) {
                throw new IllegalArgumentException("IPv4 范围无效");
            }
        }
        int port = Integer.parseInt(parts[1]);
        // The 1 to 5 digit pattern still allows "0" and "99999", so the numeric range check is
        // needed. The host is sent exactly as written.
        if (port < 1 || port > 65535) throw new IllegalArgumentException("端口需为 1–65535");
        return check("OP=WRITE.BIP.CONFIG;HOST=" + parts[0] + ";PORT=" + port + ";");
    }

    public static String bipStatus() {
        return "OP=READ.BIP.STATUS;";
    }

    /**
     * Returns the text after the first "VALUE=" segment; "ST=OK;VALUE=1A2B;" gives "1A2B". It
     * returns null when the reply is null or has no such segment.
     */
    public static String replyFieldValue(String reply) {
        if (reply == null) return null;
        for (String part : reply.split(";")) {
            if (part.startsWith("VALUE=")) return part.substring(6);
        }
        return null;
    }
}

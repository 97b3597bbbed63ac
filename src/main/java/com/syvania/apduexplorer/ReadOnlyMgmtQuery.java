/*
 * Allows only fixed read-only management texts of the form "OP=READ...;" and wraps them in CLA
 * 0x80, INS 0xE2 APDUs. isAllowedText accepts exact literals, or a few prefixed forms whose slot,
 * field or R1R5 value is checked against closed sets. build and isAllowedApdu both go through
 * isAllowedText, so every APDU built or accepted here carries an approved text. The profile and
 * field helpers compose those texts from numbers, and parseResponse checks the status word and
 * returns the reply body.
 */
package com.syvania.apduexplorer;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Restricted allowlist for read-only R4 COS management envelopes. No write command can be constructed here. */
public final class ReadOnlyMgmtQuery {
    /**
     * Fields that can be queried globally or per slot.
     */
    private static final String[] FIELDS = {
            "SMSP", "R1R5", "ACC", "AD", "PLMNWACT", "OPLMNWACT", "HPLMNWACT",
            "EHPLMN", "FPLMN", "HPPLMN", "BIP_HOST", "BIP_PORT"
    };
    /**
     * Fields that can be queried for a preset; R1R5 and the two BIP entries are not included.
     */
    private static final String[] PRESET_FIELDS = {
            "SMSP", "ACC", "AD", "PLMNWACT", "OPLMNWACT", "HPLMNWACT",
            "EHPLMN", "FPLMN", "HPPLMN"
    };

    private ReadOnlyMgmtQuery() {}

    private static boolean field(String value, String[] candidates) {
        for (String item : candidates) if (item.equals(value)) return true;
        return false;
    }

    private static boolean slot(String value) {
        // Accepts 1–16 with an optional leading zero, e.g. "7" and "07"; "0", "00" and "17" fail.
        return value.matches("(?:0?[1-9]|1[0-6])");
    }

    private static boolean preset(String value) {
        return value.equals("4000204060") || value.equals("20132F495B");
    }

    public static boolean isAllowedText(String text) {
        // The 180-character cap keeps the payload within the single Lc byte and matches the
        // 185-byte limit in isAllowedApdu (5 + 180).
        if (text == null || text.isEmpty() || text.length() > 180) return false;
        if (text.equals("OP=READ.SYSTEM.VERSION;") || text.equals("OP=READ.SYSTEM.STATUS;") ||
                text.equals("OP=READ.SYSTEM.TP;") || text.equals("OP=READ.SYSTEM.UST;") ||
                text.equals("OP=READ.PROFILE.LIST;") || text.equals("OP=READ.PROFILE.ACTIVE;") ||
                text.equals("OP=READ.GLOBAL;") ||
                text.equals("OP=READ.SYSTEM.BASELINE.STATUS;") ||
                text.equals("OP=READ.BIP.STATUS;") ||
                text.equals("OP=READ.SN;")) return true;
        if (text.startsWith("OP=READ.PROFILE;SLOT=") && text.endsWith(";")) {
            return slot(text.substring("OP=READ.PROFILE;SLOT=".length(), text.length() - 1));
        }
        if (text.startsWith("OP=READ.GLOBAL.FIELD;FIELD=") && text.endsWith(";")) {
            return field(text.substring("OP=READ.GLOBAL.FIELD;FIELD=".length(), text.length() - 1), FIELDS);
        }
        if (text.startsWith("OP=READ.PROFILE.FIELD;SLOT=") && text.endsWith(";")) {
            // The search starts after the prefix, e.g. "OP=READ.PROFILE.FIELD;SLOT=03;FIELD=ACC;"
            // splits into slot "03" and field "ACC". Any extra text, such as a second ";FIELD=",
            // ends up inside the field part and fails the lookup.
            int fieldIndex = text.indexOf(";FIELD=", "OP=READ.PROFILE.FIELD;SLOT=".length());
            if (fieldIndex < 0) return false;
            return slot(text.substring("OP=READ.PROFILE.FIELD;SLOT=".length(), fieldIndex)) &&
                    field(text.substring(fieldIndex + ";FIELD=".length(), text.length() - 1), FIELDS);
        }
        if (text.startsWith("OP=READ.PRESET;R1R5=") && text.endsWith(";")) {
            return preset(text.substring("OP=READ.PRESET;R1R5=".length(), text.length() - 1));
        }
        if (text.startsWith("OP=READ.PRESET.FIELD;R1R5=") && text.endsWith(";")) {
            int fieldIndex = text.indexOf(";FIELD=", "OP=READ.PRESET.FIELD;R1R5=".length());
            if (fieldIndex < 0) return false;
            return preset(text.substring("OP=READ.PRESET.FIELD;R1R5=".length(), fieldIndex)) &&
                    field(text.substring(fieldIndex + ";FIELD=".length(), text.length() - 1), PRESET_FIELDS);
        }
        return false;
    }

    public static byte[] build(String text) {
        if (!isAllowedText(text)) {
            throw new SecurityException("不是已审核的 R4 COS 只读管理查询");
        }
        // Every accepted text is plain ASCII, so US_ASCII encoding loses nothing.
        byte[] payload = text.getBytes(StandardCharsets.US_ASCII);
        byte[] apdu = new byte[5 + payload.length];
        apdu[0] = (byte) 0x80;
        apdu[1] = (byte) 0xE2;
        // P1 and P2 stay 0 from array initialisation, and no Le byte is appended; the length fits
        // one byte because accepted text is at most 180 characters.
        apdu[4] = (byte) payload.length;
        System.arraycopy(payload, 0, apdu, 5, payload.length);
        return apdu;
    }

    public static boolean isAllowedApdu(byte[] apdu) {
        if (apdu == null || apdu.length < 6 || apdu.length > 185 ||
                (apdu[0] & 0xff) != 0x80 || (apdu[1] & 0xff) != 0xe2 ||
                apdu[2] != 0 || apdu[3] != 0 || (apdu[4] & 0xff) != apdu.length - 5) {
            return false;
        }
        for (int i = 5; i < apdu.length; i++) {
            // Only printable ASCII 0x20–0x7E passes, so decoding cannot change the bytes before
            // the text check.
            if ((apdu[i] & 0xff) < 0x20 || (apdu[i] & 0xff) > 0x7e) return false;
        }
        return isAllowedText(new String(apdu, 5, apdu.length - 5, StandardCharsets.US_ASCII));
    }

    public static String systemStatus() { return "OP=READ.SYSTEM.STATUS;"; }

    public static String profile(int slot) {
        checkSlot(slot);
        return "OP=READ.PROFILE;SLOT=" + slot + ";";
    }

    public static String field(int slot, String name) {
        if (!field(name, FIELDS)) throw new IllegalArgumentException("未知字段");
        // Slot 0 selects the global form; any other value must be in 1–16.
        if (slot == 0) return "OP=READ.GLOBAL.FIELD;FIELD=" + name + ";";
        checkSlot(slot);
        return "OP=READ.PROFILE.FIELD;SLOT=" + slot + ";FIELD=" + name + ";";
    }

    private static void checkSlot(int slot) {
        if (slot < 1 || slot > 16) throw new IllegalArgumentException("卡槽范围为01–16");
    }

    public static String parseResponse(byte[] response) {
        if (response == null || response.length < 2) throw new IllegalArgumentException("COS 响应不完整");
        // The status word is the last two bytes, e.g. a reply ending 0x6A 0x82 becomes "6A82" and
        // is rejected.
        String status = String.format(Locale.ROOT, "%02X%02X",
                response[response.length - 2] & 0xff, response[response.length - 1] & 0xff);
        if (!"9000".equals(status)) throw new IllegalArgumentException("COS 管理查询失败 SW=" + status);
        String body = new String(response, 0, response.length - 2, StandardCharsets.UTF_8);
        // The body is limited to 510 characters and may not contain a NUL character.
        if (body.length() > 510 || body.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("COS 响应格式异常");
        }
        return body;
    }
}

/*
 * Turns raw elementary-file bytes into display text: swapped-nibble BCD digits for ICCID and IMSI,
 * 1-based service numbers for UST, a two-line display-condition and name text for SPN in GSM 7-bit
 * or UCS-2, and the service-centre number of an SMSP record. All methods are static and keep no
 * state, and many malformed inputs yield an empty string instead of an exception.
 */
package com.syvania.apduexplorer;

import java.util.ArrayList;
import java.util.List;

/** Pure decoders for selected elementary-file payloads. */
public final class SimFileDecoder {
    private static final String GSM_DEFAULT_ALPHABET =
            "@£$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞ\u001BÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?"
            + "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà";

    private SimFileDecoder() {}

    /**
     * 0xF is filler and is dropped, while A–E show as '?' so a bad nibble stays visible.
     */
    private static void addNibble(StringBuilder out, int nibble) {
        if (nibble <= 9) out.append((char) ('0' + nibble));
        else if (nibble != 0xF) out.append('?');
    }

    /**
     * The low nibble of each byte comes first, so byte 0x98 yields "89"; raw must be non-null.
     */
    public static String iccid(byte[] raw) {
        StringBuilder out = new StringBuilder();
        for (byte value : raw) {
            int unsigned = value & 0xFF;
            addNibble(out, unsigned & 0x0F);
            addNibble(out, (unsigned >> 4) & 0x0F);
        }
        return out.toString();
    }

    public static String imsi(byte[] raw) {
        if (raw == null || raw.length < 2) return "";
        int evenLen = raw[0] & 0xFF;
        // Requiring the leading count to be at most raw.length - 1 guarantees that raw[evenLen]
        // exists for the loop.
        if (evenLen == 0 || evenLen > raw.length - 1) return "";
        StringBuilder out = new StringBuilder();
        // Only the high nibble of the first data byte is a digit, so 08 29 starts with 2; each
        // later byte gives its low nibble, then its high nibble.
        addNibble(out, (raw[1] >> 4) & 0x0F);
        for (int i = 2; i <= evenLen; i++) {
            addNibble(out, raw[i] & 0x0F);
            addNibble(out, (raw[i] >> 4) & 0x0F);
        }
        return out.toString();
    }

    public static List<Integer> ustEnabledServices(byte[] ust) {
        List<Integer> services = new ArrayList<>();
        if (ust == null) return services;
        for (int byteIndex = 0; byteIndex < ust.length; byteIndex++) {
            for (int bit = 0; bit < 8; bit++) {
                if ((ust[byteIndex] & 0xFF & (1 << bit)) != 0) {
                    // Bit 0 of byte 0 is service 1, so value 0x05 at byte index 1 adds services 9
                    // and 11.
                    services.add(byteIndex * 8 + bit + 1);
                }
            }
        }
        return services;
    }

    private static String decodeGsmSpn(byte[] raw) {
        StringBuilder out = new StringBuilder();
        // Decoding starts at index 1, so raw[1] is read as the first character; 0xFF ends the name
        // as padding.
        for (int i = 1; i < raw.length; i++) {
            int value = raw[i] & 0xFF;
            if (value == 0xFF) break;
            if (value >= GSM_DEFAULT_ALPHABET.length()) return "";
            // An escape needs a following non-padding byte with a mapped extension character,
            // otherwise the whole name is discarded.
            if (value == 0x1B) {
                i++;
                if (i >= raw.length || (raw[i] & 0xFF) == 0xFF) return "";
                char extension = gsmExtension(raw[i] & 0xFF);
                if (extension == 0) return "";
                out.append(extension);
            } else {
                out.append(GSM_DEFAULT_ALPHABET.charAt(value));
            }
        }
        return out.toString();
    }

    private static String decodeUcs2Spn(byte[] raw) {
        int end = raw.length;
        // Characters are 2-byte units from index 2. An odd leftover byte is accepted only as 0xFF
        // and is dropped, so 7 bytes ending in FF give end 6, and trailing FF FF pairs are trimmed
        // next.
        if (((end - 2) & 1) != 0) {
            if ((raw[end - 1] & 0xFF) != 0xFF) return "";
            end--;
        }
        while (end >= 4 && (raw[end - 1] & 0xFF) == 0xFF && (raw[end - 2] & 0xFF) == 0xFF) {
            end -= 2;
        }
        StringBuilder out = new StringBuilder();
        for (int i = 2; i < end; i += 2) {
            int codeUnit = ((raw[i] & 0xFF) << 8) | (raw[i + 1] & 0xFF);
            // Control codes, surrogate halves and the two noncharacters reject the entire name.
            if (codeUnit < 0x20 || (codeUnit >= 0xD800 && codeUnit <= 0xDFFF)
                    || codeUnit == 0xFFFE || codeUnit == 0xFFFF) return "";
            out.append((char) codeUnit);
        }
        return out.toString();
    }

    public static String spn(byte[] raw) {
        if (raw == null || raw.length <= 1) return "";
        int displayCondition = raw[0] & 0xFF;
        int coding = raw[1] & 0xFF;
        String name;
        // 0x80 selects UCS-2, 0x81 and 0x82 leave the name empty, and any other value goes to the
        // GSM decoder.
        if (coding == 0x80) name = raw.length < 3 ? "" : decodeUcs2Spn(raw);
        else if (coding == 0x81 || coding == 0x82) name = "";
        else name = decodeGsmSpn(raw);
        return "显示条件=" + String.format("%02X", displayCondition) + "\n运营商名称=" + name;
    }

    public static String smsp(byte[] record) {
        if (record == null || record.length < 28) return "";
        // The service-centre field starts 15 bytes before the record end, so a leading alpha
        // identifier of any length does not shift it. Its first byte counts the TOA byte plus the
        // digit bytes.
        int sc = record.length - 15;
        int bcdLength = record[sc] & 0xFF;
        int toa = record[sc + 1] & 0xFF;
        if (bcdLength == 0xFF || bcdLength == 0 || toa == 0xFF || bcdLength - 1 < 1 || bcdLength - 1 > 15 || bcdLength + sc + 1 > record.length) return "";
        StringBuilder digits = new StringBuilder();
        int digitCount = bcdLength - 1;
        for (int i = 0; i < digitCount; i++) {
            int value = record[sc + 2 + i] & 0xFF;
            int lo = value & 0x0F;
            int hi = value >>> 4;
            if (lo > 9) return "";
            digits.append((char) ('0' + lo));
            // An F high nibble ends an odd-length number and stops the loop, so bytes 31 F0 give
            // "130".
            if (hi == 0x0F) break;
            if (hi > 9) return "";
            digits.append((char) ('0' + hi));
        }
        String international = toa == 0x91 ? "+" : "";
        return "短信中心号码=" + international + digits + "（TOA=" + String.format("%02X", toa) + "）";
    }

    public static String mask(String value) {
        if (value == null || value.length() == 0) return "";
        // Keeps up to the last four characters, so "1234567890" shows the bullets, "7890" and a
        // length of 10.
        int visible = Math.min(4, value.length());
        return "••••" + value.substring(value.length() - visible) + "（共 " + value.length() + " 位）";
    }

    private static char gsmExtension(int code) {
        switch (code) {
            case 0x0A: return '\f';
            case 0x14: return '^';
            case 0x28: return '{';
            case 0x29: return '}';
            case 0x2F: return '\\';
            case 0x3C: return '[';
            case 0x3D: return '~';
            case 0x3E: return ']';
            case 0x40: return '|';
            case 0x65: return '€';
            default: return 0;
        }
    }
}

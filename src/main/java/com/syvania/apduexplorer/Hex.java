/*
 * Converts between byte arrays and hex text for APDU logging and transport. Decoding ignores
 * whitespace and accepts either letter case, while encoding always emits uppercase.
 */
package com.syvania.apduexplorer;

/** HEX helpers; decoding ignores whitespace. */
public final class Hex {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private Hex() {}

    public static byte[] decode(String s) {
        if (s == null) throw new IllegalArgumentException("HEX 不能为空");
        String clean = s.replaceAll("\\s+", "");
        // The length is checked after whitespace is stripped, so "0A 1" fails as three digits.
        if ((clean.length() & 1) != 0) throw new IllegalArgumentException("HEX 字符数必须是偶数");
        byte[] out = new byte[clean.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(clean.charAt(i * 2), 16);
            int lo = Character.digit(clean.charAt(i * 2 + 1), 16);
            // The reported position is the 1-based index of the pair's first character in the
            // whitespace-free string.
            if (hi < 0 || lo < 0) throw new IllegalArgumentException("包含非十六进制字符，位置 " + (i * 2 + 1));
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    public static String encode(byte[] data) {
        if (data == null) return "";
        char[] chars = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // Masking after the shift keeps sign extension of negative bytes from producing an
            // index above 15.
            chars[i * 2] = DIGITS[(data[i] >> 4) & 0x0F];
            chars[i * 2 + 1] = DIGITS[data[i] & 0x0F];
        }
        return new String(chars);
    }

    public static String spaced(byte[] data) {
        // A space follows every pair except the last: "0A1B2C" becomes "0A 1B 2C".
        return encode(data).replaceAll("(..)(?=.)", "$1 ");
    }

    /** Decode HEX with exact byte length checking. */
    public static byte[] decodeLength(String s, int expectedBytes, String name) {
        byte[] data = decode(s);
        if (data.length != expectedBytes) {
            throw new IllegalArgumentException(
                    name + " 必须为 " + expectedBytes + " 字节（" + (expectedBytes * 2) + " HEX）");
        }
        return data;
    }
}

/*
 * Turns a COS reply holding a Terminal Profile hex string into a per-bit text report. decodeReply
 * pulls the TP, SOURCE and TRUNCATED values from the reply and parses the hex into bytes. It then
 * prints a header and one block per byte, giving each bit's state and its meaning from the static
 * tables. Bytes without a table get a generic unmapped note, so every recorded byte still appears.
 */
package com.syvania.apduexplorer;

import java.util.Locale;

/** Offline, value-preserving TS 102 223 Terminal Profile interpretation. */
public final class TpStandard {
    /**
     * Meanings for TP bytes 1 to 4: the row is the zero-based byte index and the column is the bit
     * index, so column 0 is b1 and column 7 is b8.
     */
    private static final String[][] FIRST_FOUR = {
        {"Profile Download", "SMS-PP 数据下载", "Cell Broadcast 数据下载",
            "Menu Selection", "SMS-PP 下载标志", "Timer Expiration", "Call Control USSD 支持",
            "Call Control by USIM"},
        {"Command Result", "Call Control", "Call Control", "MO-SMS Control", "Call Control",
            "UCS2 Input", "UCS2 Display", "DISPLAY TEXT 支持"},
        {"DISPLAY TEXT", "GET INKEY", "GET INPUT", "MORE TIME", "PLAY TONE",
            "POLL INTERVAL", "POLLING OFF", "REFRESH"},
        {"SELECT ITEM", "SEND SHORT MESSAGE", "SEND SS", "SEND USSD", "SET UP CALL",
            "SET UP MENU", "PROVIDE LOCAL INFO", "PROVIDE LOCAL INFO / NMR"}
    };
    /**
     * Bit meanings used only for zero-based byte index 11, printed as byte 12; BIP_BEARERS and
     * BIP_TRANSPORTS serve indices 12 and 16 the same way.
     */
    private static final String[] BIP_COMMANDS = {
        "OPEN CHANNEL", "CLOSE CHANNEL", "RECEIVE DATA", "SEND DATA",
        "GET CHANNEL STATUS", "SERVICE SEARCH", "GET SERVICE INFORMATION", "DECLARE SERVICE"
    };
    private static final String[] BIP_BEARERS = {
        "CSD", "GPRS", "Bluetooth", "IrDA", "RS232",
        "通道数量编码 b6", "通道数量编码 b7", "通道数量编码 b8"
    };
    private static final String[] BIP_TRANSPORTS = {
        "TCP", "UDP", "保留/需核对标准版本", "保留/需核对标准版本",
        "保留/需核对标准版本", "保留/需核对标准版本", "保留/需核对标准版本", "保留/需核对标准版本"
    };

    private TpStandard() {}

    public static String decodeReply(String response) {
        if (response == null) return "TP：未收到 COS 响应";
        String hex = CosR4Result.value(response, "TP");
        if (hex == null) return "TP：COS 未提供有效 TP；原始响应：" + response;
        // Accepts 2 to 64 hex digits with an even count, so the TP holds 1 to 32 bytes; a value
        // such as ABC passes the character check but fails the parity test.
        if (!hex.matches("(?i)[0-9a-f]{2,64}") || ((hex.length() & 1) != 0))
            return "TP：十六进制格式异常，无法解析；原始响应：" + response;
        int n = hex.length() / 2;
        byte[] tp = new byte[n];
        for (int i = 0; i < n; i++) {
            tp[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        StringBuilder s = new StringBuilder();
        s.append("Terminal Profile · ETSI TS 102 223 / 3GPP TS 31.111\n")
            .append("来源：").append(CosR4Result.value(response, "SOURCE") == null
                    ? "未指明" : CosR4Result.value(response, "SOURCE")).append(" · 已记录 ")
            .append(n).append(" 字节\nTRUNCATED=")
            .append(CosR4Result.value(response, "TRUNCATED") == null
                    ? "未知" : CosR4Result.value(response, "TRUNCATED"))
            .append("\n含义：1=终端声明支持，0=未声明支持；这不是 EF.UST 服务位。\n")
            .append("原始 TP：").append(hex.toUpperCase(Locale.ROOT)).append("\n");
        for (int byteIndex = 0; byteIndex < n; byteIndex++) {
            int value = tp[byteIndex] & 0xff;
            s.append(String.format(Locale.ROOT, "\n字节%02d = %02X (b8..b1=",
                byteIndex + 1, value));
            // The binary string runs from b8 down to b1, so 0x81 shows as 10000001, while the list
            // below runs from b1 upward.
            for (int bit = 7; bit >= 0; bit--) s.append((value >>> bit) & 1);
            s.append(")\n");
            for (int bit = 0; bit < 8; bit++) {
                String meaning;
                // The table is chosen by byte position: byteIndex 2 with bit 0 set prints b1=1 ·
                // DISPLAY TEXT, and byteIndex 5 falls through to the unmapped note.
                if (byteIndex < FIRST_FOUR.length) meaning = FIRST_FOUR[byteIndex][bit];
                else if (byteIndex == 11) meaning = BIP_COMMANDS[bit];
                else if (byteIndex == 12) meaning = BIP_BEARERS[bit];
                else if (byteIndex == 16) meaning = BIP_TRANSPORTS[bit];
                else meaning = "此位未在当前内置字典映射；请核对相应标准版本";
                s.append(String.format(Locale.ROOT, "  b%d=%d · %s\n",
                    bit + 1, (value >>> bit) & 1, meaning));
            }
        }
        return s.append("\n说明：此处为 COS 记录的终端/Modem TP；")
            .append("模拟器的 TP 不等于真实手机的能力声明。").toString();
    }
}

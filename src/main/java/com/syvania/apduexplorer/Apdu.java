/*
 * Checks raw APDUs given as hex against the ISO/IEC 7816 case structures and the OMAPI transmit
 * limits, then helps present card responses. validate gates outgoing commands, and isReadOnly
 * classifies an instruction byte. status, responseData and safeAuditLine each rely on the trailing
 * SW1SW2 pair of a response. All methods are static and keep no state.
 */
package com.syvania.apduexplorer;

/**
 * APDU 校验器。
 * 本类不预设 AID、不接触虚拟 ICCID/IMSI/Ki/Op/OPc/密钥材料。
 */
public final class Apdu {
    private Apdu() {}

    /**
     * 校验 APDU 是否符合 ISO/IEC 7816 结构。
     * @return 校验通过后的字节数组。
     * @throws IllegalArgumentException 校验失败时携带中文错误信息。
     */
    public static byte[] validate(String hex, boolean extendedSupported) {
        // Delegates with manualSelectAllowed set to false, so SELECT by name is always refused on
        // this path.
        return validate(hex, extendedSupported, false);
    }

    public static byte[] validate(String hex, boolean extendedSupported, boolean manualSelectAllowed) {
        byte[] apdu = Hex.decode(hex);
        // The upper bound is the longest extended case 4 form: 4 header bytes, 3 Lc bytes, 65535
        // data bytes and 2 Le bytes.
        if (apdu.length < 4 || apdu.length > 65544) {
            throw new IllegalArgumentException("APDU 长度不合法（至少 4 字节）");
        }
        int ins = apdu[1] & 0xFF;
        int p1 = apdu[2] & 0xFF;
        // MANAGE CHANNEL is rejected whatever the flags say, because channels are opened through
        // openLogicalChannel rather than by raw commands.
        if (ins == 0x70) {
            throw new IllegalArgumentException("OMAPI 禁止直接发送 MANAGE CHANNEL (INS 70)；应使用 openLogicalChannel");
        }
        // 通过 openLogicalChannel(AID) 发起的连接会由 OMAPI 执行 SELECT；
        // 仅在 manualSelectAllowed 为 true 时允许经 transmit() 发送 SELECT AID。
        if (!manualSelectAllowed && ins == 0xA4 && p1 == 0x04) {
            throw new IllegalArgumentException("OMAPI 应通过 openLogicalChannel(AID) 选择应用，不应通过 transmit() 发送 SELECT AID");
        }

        boolean shortCase2 = apdu.length == 5;
        // Four bytes is case 1 and five bytes is short case 2 (header plus Le), so neither needs
        // any length cross-check.
        if (apdu.length == 4 || shortCase2) return apdu;

        int shortLc = apdu[4] & 0xFF;
        // A non-zero fifth byte is a short Lc. The total must then be Lc+5 (case 3) or Lc+6 (case
        // 4 with a trailing Le); for example, Lc 0x03 allows 8 or 9 bytes.
        if (shortLc != 0) {
            if (apdu.length == shortLc + 5 || apdu.length == shortLc + 6) {
                return apdu;
            }
            throw new IllegalArgumentException("短 APDU 的 Lc 与实际数据长度不符");
        }

        // A zero fifth byte starts the extended form, which needs the two following length bytes,
        // so a 6-byte APDU fails here.
        if (apdu.length < 7) {
            throw new IllegalArgumentException("扩展 APDU 长度不完整");
        }
        if (!extendedSupported) throw new IllegalArgumentException("当前通道不支持扩展长度 APDU");
        if (apdu.length > 7) {
            // Bytes 5 and 6 form a big-endian Lc. For example, 01 00 gives 256, which accepts 263
            // bytes (case 3) or 265 bytes (case 4 with a two-byte Le). A zero Lc followed by extra
            // bytes is rejected.
            int lc = ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
            if (lc != 0 && (apdu.length == lc + 7 || apdu.length == lc + 9)) {
                return apdu;
            }
            throw new IllegalArgumentException("扩展 APDU 的 Lc 与实际数据长度不符");
        }
        // Exactly 7 bytes is extended case 2: a zero marker plus a two-byte Le.
        return apdu;
    }

    // 以下 INS 被视为“只读”指令。
    public static boolean isReadOnly(int ins) {
        // SELECT counts as read-only here even though validate may refuse SELECT by name.
        switch (ins) {
            case 0xC0: // GET RESPONSE: 读取已生成响应
            case 0xA4: // SELECT
            case 0xB2: // READ RECORD
            case 0xB0: // READ BINARY
            case 0xCA: // GET DATA
            case 0xF2: // STATUS
                    return true;
            default:
            return false;
        }
    }

    /**
     * 解析响应，返回 SW1SW2 的人类可读描述。
     */
    public static String status(byte[] response) {
        if (response == null || response.length < 2) return "未返回有效 SW1/SW2";
        // The status word is always the last two bytes, however much data comes before it.
        String sw1sw2 = String.format("%02X%02X",
            response[response.length - 2] & 0xFF,
            response[response.length - 1] & 0xFF);
        if ("9000".equals(sw1sw2)) return "9000 (成功)";
        // 61xx and 6Cxx are matched by prefix because their low byte carries a length.
        if (sw1sw2.startsWith("61")) return sw1sw2 + " (可能有后续响应，可尝试 GET RESPONSE)";
        if (sw1sw2.startsWith("6C")) return sw1sw2 + " (Le 不正确，低字节给出建议长度)";
        if ("6982".equals(sw1sw2)) return sw1sw2 + " (安全状态不满足)";
        if ("6A82".equals(sw1sw2)) return sw1sw2 + " (文件或应用不存在)";
        if ("6D00".equals(sw1sw2)) return sw1sw2 + " (不支持该 INS)";
        return sw1sw2;
    }

    /**
     * 提取响应数据部分（去掉 SW1SW2）。
     */
    public static String responseData(byte[] response) {
        if (response == null || response.length < 2) return "";
        // A response of exactly two bytes yields an empty data array.
        byte[] data = new byte[response.length - 2];
        System.arraycopy(response, 0, data, 0, data.length);
        return Hex.spaced(data);
    }

    /**
     * UI 可安全展示的响应摘要：只包含长度与 SW1SW2，绝不展开响应数据。
     */
    public static String safeAuditLine(byte[] apdu, byte[] response) {
        // apdu must not be null. Only the INS byte, the lengths and the status word are reported,
        // never the command or response data bytes.
        String ins = apdu.length >= 2 ? String.format("%02X", apdu[1] & 0xFF) : "??";
        String sw = "N/A";
        if (response != null && response.length >= 2) {
            sw = String.format("%02X%02X",
                    response[response.length - 2] & 0xFF,
                    response[response.length - 1] & 0xFF);
        }
        return "INS=" + ins + " APDU_LEN=" + apdu.length + " RESP_LEN=" + (response == null ? 0 : response.length) + " SW=" + sw;
    }
}

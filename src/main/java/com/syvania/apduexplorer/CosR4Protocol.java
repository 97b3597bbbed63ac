/*
 * Validates a COS text command before it is sent and derives its operation name. Callers then use
 * that name to decide whether the user must confirm the command or whether it is barred outright.
 */
package com.syvania.apduexplorer;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class CosR4Protocol {
    private CosR4Protocol() {}

    public static String operation(String command) {
        if (command == null) throw new IllegalArgumentException("指令不能为空");
        byte[] bytes = command.getBytes(StandardCharsets.US_ASCII);
        // Requiring the byte count to equal the char count, together with the loop below, limits a
        // command to 1–250 printable ASCII characters (0x20–0x7E).
        if (command.length() != bytes.length || bytes.length == 0 || bytes.length > 250)
            throw new IllegalArgumentException("指令必须为不超过 250 字节的 ASCII 文本");
        for (int i = 0; i < command.length(); i++) {
            char c = command.charAt(i);
            if (c < 0x20 || c > 0x7e) throw new IllegalArgumentException("只允许 ASCII；中文请使用 UTF8HEX");
        }
        if (!command.startsWith("OP=") || !command.endsWith(";"))
            throw new IllegalArgumentException("仅支持 OP=...; 格式；旧 CMD 指令不兼容");
        // The name runs from after OP= to the first semicolon. For example, "OP=read.sn;" gives
        // READ.SN, while "OP=;" has its delimiter at index 3 and is refused.
        final int delimiter = command.indexOf(';');
        if (delimiter < 4) throw new IllegalArgumentException("缺少 OP 名称");
        String op = command.substring(3, delimiter).toUpperCase(Locale.ROOT);
        ProfileNameRules.validateProfileCommand(command, op);
        return op;
    }
    public static boolean isSecurityVerify(String op) { return "SECURITY.VKEY.VERIFY".equals(op); }
    /**
     * Expects the upper-cased name returned by operation; a lower-case prefix would be treated as
     * a write needing confirmation.
     */
    public static boolean isRead(String op) { return op.startsWith("READ."); }
    public static boolean requiresUserConfirmation(String op) { return !isRead(op) && !isSecurityVerify(op); }

    /** 拒绝 APK 不开放的指令：BIP 开关与重新安装重置。 */
    public static void checkUserAccessible(String op) {
        if ("ACTION.BIP.OPEN".equals(op) || "ACTION.BIP.CLOSE".equals(op))
            throw new SecurityException("BIP 开关请在系统 STK 中操作，APK 仅保留状态查询和服务器配置");
        if ("SECURITY.SYSTEM.REINSTALL_RESET".equals(op))
            throw new SecurityException("重新安装重置不对普通 APK 开放；该操作会清除号码及 VKEY");
    }
}

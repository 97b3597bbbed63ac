/*
 * Reads the KEY=VALUE text a COS returns, with fields separated by semicolons or newlines, and
 * turns it into user-facing verdicts. value extracts single fields, and persistedSuccess decides
 * whether a write was confirmed. readable picks one summary line by a fixed priority, and
 * bipHostPort decodes the FIELD=...;VALUE=...; lines returned when BIP host and port are read.
 */
package com.syvania.apduexplorer;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CosR4Result {
    private CosR4Result() {}

    public static String value(String response, String key) {
        // Only keys made of upper-case letters and underscores are accepted; anything else returns
        // null before any regex is built.
        if (response == null || key == null || !key.matches("[A-Z_]+")) return null;
        // A key matches only at the start or right after ';' or a newline, so SN does not match
        // inside VSN=. The first occurrence wins, and the value stops at the next ';' or line
        // break; for example, "PERSISTED=1;ADDED=1;" gives "1" for PERSISTED.
        Matcher m = Pattern.compile("(?:^|[;\\n])" + Pattern.quote(key) + "=([^;\\r\\n]*)")
                .matcher(response);
        return m.find() ? m.group(1) : null;
    }

    public static boolean persistedSuccess(String response) {
        // PERSISTED=1 is required, and after that any one success marker is enough. ACTIVE and
        // SLOTS count whenever they are present, with any value.
        if (!"1".equals(value(response, "PERSISTED"))) return false;
        return "1".equals(value(response, "ADDED")) || "1".equals(value(response, "UPDATED"))
                || "1".equals(value(response, "DELETED")) || "UPDATED".equals(value(response, "SN"))
                || "UPDATED".equals(value(response, "VKEY")) || "UPDATED".equals(value(response, "GLOBAL"))
                || "UPDATED".equals(value(response, "PRESET"))
                || "SAVED".equals(value(response, "BASELINE"))
                || "CONFIGURED".equals(value(response, "BIP"))
                || "1".equals(value(response, "FACTORY_RESET"))
                || value(response, "ACTIVE") != null
                || value(response, "SLOTS") != null;
    }

    public static String readable(String title, String response) {
        if (response == null || response.isEmpty()) return "结果：COS 未提供有效结果，无法确认";
        // ERROR outranks every other field, and VKEY_VALID is checked before persistence, so a
        // response carrying several of these ends at the first match.
        String error = value(response, "ERROR");
        if (error != null) return "结果：操作失败（COS 错误 " + error + "）";
        String vkeyValid = value(response, "VKEY_VALID");
        if (vkeyValid != null) return "1".equals(vkeyValid) ? "结果：VKEY 验证通过"
                : "0".equals(vkeyValid) ? "结果：VKEY 验证失败" : "结果：VKEY 验证状态无法确认";
        String persisted = value(response, "PERSISTED");
        // A PERSISTED value other than 1 is reported as unconfirmed even when success markers are
        // also present.
        if (persisted != null && !"1".equals(persisted)) return "结果：未确认持久化成功（PERSISTED=" + persisted + "）";
        if (persistedSuccess(response)) {
            if ("1".equals(value(response, "ADDED"))) return "结果：添加 Profile 成功，已持久化";
            if ("1".equals(value(response, "DELETED"))) return "结果：删除 Profile 成功，已持久化";
            // SN and VKEY are tested before UPDATED=1, so their specific messages win over the
            // generic profile update.
            if ("UPDATED".equals(value(response, "SN"))) return "结果：SN 修改成功，已持久化";
            if ("UPDATED".equals(value(response, "VKEY"))) return "结果：VKEY 修改成功，已持久化";
            if ("1".equals(value(response, "UPDATED"))) return "结果：Profile 更新成功，已持久化";
            if (value(response, "ACTIVE") != null) return "结果：切换活动卡槽成功，已持久化";
            if ("SAVED".equals(value(response, "BASELINE"))) return "结果：客户出厂基准已保存";
            if ("CONFIGURED".equals(value(response, "BIP"))) return "结果：BIP 配置成功，已持久化（不代表连接成功）";
            return "结果：COS 已确认写入成功并持久化";
        }
        if (value(response, "BIP") != null && value(response, "CHANNEL") != null)
            return "结果：BIP 状态已读取（开关状态不等于 TCP 已连接）";
        if (value(response, "BIP") != null) return "结果：BIP 已返回状态，是否建链成功需查询 CHANNEL/SERVER";
        if ("1".equals(value(response, "CONNECTED"))) return "结果：连接状态由 COS 返回，仍需独立验证实际网络收发";
        // A title beginning with 读取 (read) gets the plain query-returned message.
        if (title != null && title.startsWith("读取")) return "结果：COS 查询已返回";
        return "结果：COS 已返回响应，未包含足以判定成功的字段";
    }

    public static String bipHostPort(String response) {
        if (response == null) return null;
        String hex = fieldValue(response, "BIP_HOST");
        String portHex = fieldValue(response, "BIP_PORT");
        if (hex == null || !hex.matches("(?i)[0-9a-f]{8}")
                || portHex == null || !portHex.matches("(?i)[0-9a-f]{2,4}") || (portHex.length() & 1) != 0)
            return null;
        try {
            int port = Integer.parseInt(portHex, 16);
            // Port 0 is refused.
            if (port < 1 || port > 65535) return null;
            StringBuilder addr = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                if (i > 0) addr.append('.');
                addr.append(Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16));
            }
            return addr.append(':').append(port).toString();
        } catch (NumberFormatException e) { return null; }
    }

    private static String fieldValue(String response, String field) {
        // Matches, ignoring case, a line that starts with FIELD=<name>;VALUE= and ends its value
        // with ';'. The captured value is trimmed and upper-cased.
        Matcher m = Pattern.compile("(?:^|\\n)FIELD=" + Pattern.quote(field) + ";VALUE=([^;\\r\\n]*);",
                Pattern.CASE_INSENSITIVE).matcher(response);
        return m.find() ? m.group(1).trim().toUpperCase(Locale.ROOT) : null;
    }
}

/*
 * Parses the reply to QUERY into a COS version string and command API number. ReadOnlyMgmtQuery
 * turns the raw bytes into text, which must be short and match the whole pattern. displayText
 * labels only the known API version as recognised.
 */
package com.syvania.apduexplorer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Typed result for the read-only management version query.
 *
 * Only the command API version known to this application is labelled as
 * recognised.
 */
public final class CosVersionInfo {
    public static final String QUERY = "OP=READ.SYSTEM.VERSION;";
    public static final int KNOWN_COMMAND_API = 1;

    /**
     * matches() requires the entire text. For example, "COS=V1.2.3;CMD_API=1;" yields cosVersion
     * "V1.2.3" and commandApi 1. At most three digits, so parseInt cannot overflow.
     */
    private static final Pattern RESPONSE = Pattern.compile(
            "COS=(V[0-9]+\\.[0-9]+\\.[0-9]+);CMD_API=([0-9]{1,3});");

    public final String cosVersion;
    public final int commandApi;

    private CosVersionInfo(String cosVersion, int commandApi) {
        this.cosVersion = cosVersion;
        this.commandApi = commandApi;
    }

    public static CosVersionInfo parse(byte[] response) {
        String text = ReadOnlyMgmtQuery.parseResponse(response);
        // The length cap is checked before the regex runs.
        if (text.length() > 96) throw new IllegalArgumentException("COS 版本返回过长");
        Matcher matcher = RESPONSE.matcher(text);
        if (!matcher.matches()) throw new IllegalArgumentException("COS 版本响应格式不符");
        int api = Integer.parseInt(matcher.group(2));
        // Leading zeros are allowed, so "001" parses as 1, but any spelling of zero is rejected.
        if (api == 0) throw new IllegalArgumentException("无效的 COS CMD_API=0");
        return new CosVersionInfo(matcher.group(1), api);
    }

    public String displayText() {
        String text = "COS 版本：" + cosVersion + "\n私有指令 API：" + commandApi;
        // Any other value, such as 2, gets the advice to run read-only compatibility tests first.
        return commandApi == KNOWN_COMMAND_API
                ? text + "\n已识别命令 API 主版本；其他功能仍需实测验证。"
                : text + "\n未知命令 API 版本；请先进行只读兼容性测试。";
    }
}

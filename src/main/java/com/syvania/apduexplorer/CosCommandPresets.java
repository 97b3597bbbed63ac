/*
 * Supplies a fixed menu of COS text commands. LABELS and COMMANDS are parallel arrays, so the
 * position chosen in a list built from labels() is passed to commandAt to get the matching command
 * string.
 */
package com.syvania.apduexplorer;

public final class CosCommandPresets {
    private CosCommandPresets() {}

    private static final String[] LABELS = {
        "选择常用指令（仅填入文本框）",
        "VERSION · COS 版本",
        "TRACE STATUS · SIMTRACE 状态",
        "TRACE STATS · SIMTRACE 统计",
        "STATUS · 系统状态",
        "LIST · 卡槽列表",
        "ACTIVE · 当前活动号码",
        "GLOBAL · 全局概况",
        "TP · Terminal Profile",
        "UST · EF.UST",
        "BASELINE · 客户出厂基准状态",
        "SN · 读取序列号",
        "BIP · 开关和通道状态",
        "BIP HOST · 配置服务器",
        "BIP PORT · 配置端口",
        "PRESET 1 · R1R5 4000204060",
        "PRESET 2 · R1R5 20132F495B"
    };
    /**
     * Entry 0 is null to match the placeholder prompt label. Every other entry has the OP=...;
     * form that CosR4Protocol.operation accepts, with a READ. operation.
     */
    private static final String[] COMMANDS = {
        null,
        "OP=READ.SYSTEM.VERSION;",
        "OP=READ.TRACE.STATUS;",
        "OP=READ.TRACE.STATS;",
        "OP=READ.SYSTEM.STATUS;",
        "OP=READ.PROFILE.LIST;",
        "OP=READ.PROFILE.ACTIVE;",
        "OP=READ.GLOBAL;",
        "OP=READ.SYSTEM.TP;",
        "OP=READ.SYSTEM.UST;",
        "OP=READ.SYSTEM.BASELINE.STATUS;",
        "OP=READ.SN;",
        "OP=READ.BIP.STATUS;",
        "OP=READ.GLOBAL.FIELD;FIELD=BIP_HOST;",
        "OP=READ.GLOBAL.FIELD;FIELD=BIP_PORT;",
        "OP=READ.PRESET;R1R5=4000204060;",
        "OP=READ.PRESET;R1R5=20132F495B;"
    };

    /**
     * Returns a copy, so callers cannot reorder the shared labels and break their pairing with the
     * commands.
     */
    public static String[] labels() { return LABELS.clone(); }
    public static String commandAt(int position) {
        // Out-of-range positions return null, and so does position 0.
        return position >= 0 && position < COMMANDS.length ? COMMANDS[position] : null;
    }
}

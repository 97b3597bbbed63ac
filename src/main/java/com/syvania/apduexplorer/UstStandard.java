/*
 * Turns the EF.UST service table into a per-service text report, the way TpStandard reads the
 * Terminal Profile: each enabled service number with its 3GPP TS 31.102 name from a small built-in
 * table. Services past the table get a generic unmapped note, so every enabled bit still appears.
 */
package com.syvania.apduexplorer;

import java.util.List;
import java.util.Locale;

/** Offline 3GPP TS 31.102 EF.UST interpretation. */
public final class UstStandard {
    /** Names of services 1 to 34; index 0 is service n°1. */
    private static final String[] NAMES = {
        "Local Phone Book", "Fixed Dialling Numbers (FDN)", "Extension 2",
        "Service Dialling Numbers (SDN)", "Extension 3", "Barred Dialling Numbers (BDN)",
        "Extension 4", "Outgoing Call Information (OCI/OCT)", "Incoming Call Information (ICI/ICT)",
        "短信存储 (SMS)", "短信状态报告 (SMSR)", "短信参数 (SMSP)", "Advice of Charge (AoC)",
        "Capability Configuration Parameters 2 (CCP2)", "Cell Broadcast Message Identifier",
        "Cell Broadcast Message Identifier Ranges", "Group Identifier Level 1",
        "Group Identifier Level 2", "运营商名称 (SPN)",
        "User controlled PLMN selector with Access Technology", "MSISDN", "Image (IMG)",
        "Support of Localised Service Areas (SoLSA)", "Enhanced Multi-Level Precedence and Pre-emption",
        "Automatic Answer for eMLPP", "RFU", "GSM Access", "Data download via SMS-PP",
        "Data download via SMS-CB", "Call Control by USIM", "MO-SMS Control by USIM",
        "RUN AT COMMAND command", "固定为 1", "Enabled Services Table"
    };

    private UstStandard() {}

    public static String decode(byte[] ust, boolean contextMatches) {
        StringBuilder s = new StringBuilder("EF.UST · 3GPP TS 31.102 USIM 服务表\n");
        if (!contextMatches) s.append("注意：该文件不是在已确认的 USIM 上下文中读取，服务含义仅供参考\n");
        List<Integer> services = SimFileDecoder.ustEnabledServices(ust);
        s.append("已启用 ").append(services.size()).append(" 项（共 ")
                .append(ust == null ? 0 : ust.length * 8).append(" 个服务位）\n");
        for (int service : services) {
            s.append(String.format(Locale.ROOT, "  服务 %d · %s\n", service, service <= NAMES.length
                    ? NAMES[service - 1] : "此服务未在当前内置字典映射；请核对 TS 31.102"));
        }
        return s.toString();
    }
}

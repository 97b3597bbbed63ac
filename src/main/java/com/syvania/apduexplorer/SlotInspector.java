/*
 * Reads one COS slot with the read-only READ.PROFILE query and describes it: empty or occupied,
 * tag, ICCID, IMSI and whether it is the active slot. ICCID and IMSI are shown masked.
 */
package com.syvania.apduexplorer;

import java.io.IOException;

public final class SlotInspector {
    private SlotInspector() {}

    /** Sends one read-only COS text command and returns the reply. */
    public interface Reader { String command(String text) throws Exception; }

    public static Snapshot query(Reader reader, int slot) throws Exception {
        String reply = reader.command(ReadOnlyMgmtQuery.profile(slot));
        String empty = CosR4Result.value(reply, "EMPTY");
        if (CosR4Result.value(reply, "ERROR") != null || !"1".equals(empty) && !"0".equals(empty))
            throw new IOException("卡槽状态无法确认：" + CosR4Result.readable("读取卡槽", reply));
        return new Snapshot(slot, "0".equals(empty), CosR4Result.value(reply, "TAG"),
                CosR4Result.value(reply, "ICCID"), CosR4Result.value(reply, "IMSI"),
                "1".equals(CosR4Result.value(reply, "ACTIVE")));
    }

    public static final class Snapshot {
        public final int slot;
        public final boolean occupied, active;
        public final String tag, iccid, imsi;
        Snapshot(int slot, boolean occupied, String tag, String iccid, String imsi, boolean active) {
            this.slot = slot; this.occupied = occupied; this.tag = tag; this.iccid = iccid;
            this.imsi = imsi; this.active = active;
        }
        public String displayText() {
            if (!occupied) return "卡槽 " + slot + "：空";
            return "卡槽 " + slot + "：已占用" + (active ? "（活动）" : "（未激活）") + "\n标识：" + tag
                    + "\nICCID：" + SimFileDecoder.mask(iccid) + "\nIMSI：" + SimFileDecoder.mask(imsi);
        }
    }
}

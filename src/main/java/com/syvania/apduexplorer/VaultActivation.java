/*
 * Installs a vault profile into one COS slot: a confirmed add, then a confirmed activation of that
 * slot, each of which must be persisted, then a COS reset so the profile takes effect. Both
 * commands are built before anything is sent, so a bad slot or field changes nothing.
 */
package com.syvania.apduexplorer;

import java.io.IOException;

public final class VaultActivation {
    private VaultActivation() {}

    /** The COS entry points the installer may use. */
    public interface Core {
        String command(String text, boolean confirmed);
        String reset();
    }

    public static String apply(VaultProfile profile, int slot, Core core) throws IOException {
        String add = Fix02Commands.profileAction(2, slot, profile.label, profile.iccid, profile.imsi,
                profile.ki, profile.opc, profile.smsp, false, profile.r1r5);
        String activate = Fix02Commands.profileAction(1, slot, null, null, null, null, null, null, false);
        String added = require("写入卡槽 " + slot, core.command(add, true));
        String activated = require("激活卡槽 " + slot, core.command(activate, true));
        return added + "\n" + activated + "\nCOS 复位：" + core.reset();
    }

    private static String require(String title, String reply) throws IOException {
        String readable = CosR4Result.readable(title, reply);
        if (!CosR4Result.persistedSuccess(reply)) throw new IOException(title + " 未成功：" + readable);
        return title + " · " + readable;
    }
}

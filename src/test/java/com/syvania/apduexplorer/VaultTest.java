/*
 * Tests the encrypted profile vault. A UI journey saves two profiles, searches, writes one into a
 * COS slot and activates it, inspects the slot, and deletes the entry. Unit tests cover
 * VaultProfile validation, VaultSearchIndex filtering, ProfileVault storage, VaultActivation,
 * SlotInspector parsing and TraceVkeyStore. ProfileVault keeps each profile in an
 * authenticated-encrypted file named by its ID, so tampered files and path-like IDs fail.
 * VaultActivation runs against a Core that records each text it receives, which shows exactly what
 * is sent before a failure.
 */
package com.syvania.apduexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.syvania.apduexplorer.stubs.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VaultTest {
    private static final String KEY = "00112233445566778899AABBCCDDEEFF";
    private final Context context = RuntimeEnvironment.getApplication();

    /** J8: save two, search, install into slot 2, inspect it, see it in LIST, delete, refuse a bad ICCID. */
    @Test public void saveSearchInstallInspectDelete() {
        AppHost host = AppHost.launch();
        // Ki, OPc and IMSI stay filled while the loop changes only tag and ICCID, so both saved
        // profiles share them.
        host.type("Ki（32 HEX）", KEY);
        host.type("OPc（32 HEX）", KEY);
        host.type("IMSI（15 位）", "460011234567890");
        for (String[] p : new String[][] {{"工作卡A", "89860012345678901234"}, {"工作卡B", "89860099999999995555"}}) {
            host.type("TAG / 名称", p[0]);
            host.type("ICCID（20 位）", p[1]);
            host.tap("保存到号码库");
            host.waitFor("已保存：" + p[0], 10_000);
        }
        // Only B's ICCID 89860099999999995555 contains 99995, so the search matches ICCID digits,
        // not just labels.
        host.type("搜索号码库", "99995");
        String found = host.waitFor("共 1 个 Profile", 5000);
        assertTrue(found.contains("[ ] 工作卡B · ICCID …5555") && !found.contains("工作卡A"));
        host.type("搜索号码库", "");
        host.waitFor("共 2 个 Profile", 5000);
        // Checking A's row selects it for both install and delete.
        host.check("工作卡A · ICCID …1234");
        host.type("卡槽（0–16）", "2");
        host.tap("写入卡槽");
        // Install writes the slot, activates it and resets the COS; both the write and the
        // activation are reported as persisted.
        host.waitFor("写入卡槽 2 · 结果：添加 Profile 成功，已持久化\n激活卡槽 2 · 结果：切换活动卡槽成功，已持久化\nCOS 复位：", 10_000);
        host.tap("查询卡槽");
        host.waitFor("卡槽 2：已占用（活动）\n标识：工作卡A\nICCID：••••1234（共 20 位）\nIMSI：••••7890（共 15 位）", 10_000);
        host.pick("选择常用指令（仅填入文本框）", "LIST · 卡槽列表");
        host.tap("发送指令");
        host.waitFor("SLOT=02;TAG=工作卡A;ICCID=89860012345678901234;", 5000);
        host.tap("删除所选");
        String after = host.waitFor("已删除：工作卡A · ICCID …1234", 10_000);
        assertTrue(after.contains("[ ] 工作卡B") && !after.contains("[ ] 工作卡A"));
        // A 19-digit ICCID is refused under the 20-digit rule.
        host.type("ICCID（20 位）", "8986009999999999555");
        host.tap("保存到号码库");
        host.waitFor("无法保存：ICCID 需 20 位数字", 1000);
    }

    @Test public void profileRules() {
        // A null ID gets a generated 36-character one. The 10-character label and the SMSC are
        // trimmed and the + is dropped. Ki is upper-cased, and the lower-case R1–R5 maps to
        // ALT_R1R5.
        VaultProfile p = new VaultProfile(null, " 十个字符的名称就是三 ", "89860012345678901234", "460011234567890",
                KEY.toLowerCase(), KEY, " +8613800 ", "20132f495b");
        assertEquals(36, p.id.length());
        assertEquals("十个字符的名称就是三", p.label);
        assertEquals(KEY, p.ki);
        assertEquals("8613800", p.smsp);
        assertEquals(VaultProfile.ALT_R1R5, p.r1r5);
        assertEquals("十个字符的名称就是三 · ICCID …1234", p.display());
        // Each row breaks one rule: a malformed ID, '=' in the label, a 19-digit ICCID, a 14-digit
        // IMSI, a non-hex Ki, a doubled +, or an R1–R5 value that is not accepted.
        String[][] bad = {{"bad-id", "L", "89860012345678901234", "460011234567890", KEY, "", "4000204060"},
                {null, "a=b", "89860012345678901234", "460011234567890", KEY, "", "4000204060"},
                {null, "L", "8986001234567890123", "460011234567890", KEY, "", "4000204060"},
                {null, "L", "89860012345678901234", "46001123456789", KEY, "", "4000204060"},
                {null, "L", "89860012345678901234", "460011234567890", "XY", "", "4000204060"},
                {null, "L", "89860012345678901234", "460011234567890", KEY, "++86", "4000204060"},
                {null, "L", "89860012345678901234", "460011234567890", KEY, "", "1111111111"}};
        for (String[] b : bad) {
            try { new VaultProfile(b[0], b[1], b[2], b[3], b[4], KEY, b[5], b[6]); fail(String.join(",", String.valueOf(b[0]), b[1])); }
            catch (IllegalArgumentException expected) { }
        }
        // The seven-argument constructor leaves R1–R5 at its default.
        List<VaultProfile> all = new ArrayList<>(List.of(p, new VaultProfile(null, "Beta", "89860099999999995555", "460019999999999", KEY, KEY, "")));
        // Filtering ignores case, a blank query keeps everything, and a null list gives an empty
        // result.
        assertEquals(1, VaultSearchIndex.filter(all, "beta").size());
        assertEquals(2, VaultSearchIndex.filter(all, " ").size());
        assertEquals(0, VaultSearchIndex.filter(null, "x").size());
    }

    @Test public void vaultRoundTripAndRefusals() throws Exception {
        ProfileVault vault = new ProfileVault(context);
        VaultProfile b = new VaultProfile(null, "B", "89860012345678901234", "460011234567890", KEY, KEY, "");
        VaultProfile a = new VaultProfile("0A1B2C3D-4E5F-6A7B-8C9D-0E1F2A3B4C5D", "A", "89860099999999995555", "460019999999999", KEY, KEY, "86138", "20132F495B");
        vault.save(b);
        vault.save(a);
        List<VaultProfile> list = vault.list();
        // A is listed first although it was saved after B, and its custom R1–R5 and SMSC survive
        // the round trip.
        assertEquals("A", list.get(0).label);
        assertEquals("20132F495B", list.get(0).r1r5);
        assertEquals("86138", vault.get(a.id).smsp);
        // An ID shaped like a path is refused with an invalid-ID error.
        try { vault.get("../../etc/passwd"); fail(); } catch (IOException e) { assertEquals("无效号码库 ID", e.getMessage()); }
        // The file lives in the no-backup dir under encrypted_profile_vault as ID plus .vpf.
        // Flipping one bit at offset 20 must break the AEAD tag check on the next read.
        File stored = new File(new File(context.getNoBackupFilesDir(), "encrypted_profile_vault"), b.id + ".vpf");
        try (RandomAccessFile file = new RandomAccessFile(stored, "rw")) {
            file.seek(20);
            int value = file.read();
            file.seek(20);
            file.write(value ^ 1);
        }
        try { vault.get(b.id); fail(); } catch (javax.crypto.AEADBadTagException expected) { }
        vault.delete(a.id);
        // A second delete of the same ID reports the record as missing.
        try { vault.delete(a.id); fail(); } catch (IOException e) { assertEquals("号码库记录不存在", e.getMessage()); }
    }

    @Test public void activationRequiresPersistedWrites() throws Exception {
        VaultProfile p = new VaultProfile(null, "A", "89860012345678901234", "460011234567890", KEY, KEY, "");
        List<String> sent = new ArrayList<>();
        // Records every text and answers that the add was not persisted.
        VaultActivation.Core refusing = new VaultActivation.Core() {
            @Override public String command(String text, boolean confirmed) { sent.add(text); return "PERSISTED=0;ADDED=1;"; }
            @Override public String reset() { sent.add("RESET"); return "RESULT=OK;"; }
        };
        // Apply stops after the first write because of PERSISTED=0, so neither activation nor
        // reset is sent.
        try { VaultActivation.apply(p, 3, refusing); fail(); }
        catch (IOException e) { assertEquals("写入卡槽 3 未成功：结果：未确认持久化成功（PERSISTED=0）", e.getMessage()); }
        assertEquals(1, sent.size());
        sent.clear();
        // Slot 0 is refused before any command reaches the Core.
        try { VaultActivation.apply(p, 0, refusing); fail(); } catch (IllegalArgumentException expected) { }
        assertTrue(sent.isEmpty());
    }

    @Test public void slotInspection() throws Exception {
        assertEquals("卡槽 4：空", SlotInspector.query(text -> "SLOT=4;EMPTY=1;", 4).displayText());
        // The lambda also checks the exact query text sent for slot 5.
        SlotInspector.Snapshot filled = SlotInspector.query(text -> {
            assertEquals("OP=READ.PROFILE;SLOT=5;", text);
            return "SLOT=5;EMPTY=0;TAG=T;ICCID=89860012345678901234;IMSI=460011234567890;ACTIVE=0;";
        }, 5);
        assertTrue(filled.occupied);
        assertFalse(filled.active);
        assertEquals("卡槽 5：已占用（未激活）\n标识：T\nICCID：••••1234（共 20 位）\nIMSI：••••7890（共 15 位）", filled.displayText());
        // An error reply, a reply with no EMPTY field, and EMPTY=2 are all refused.
        for (String reply : new String[] {"ERROR=BAD_SLOT;", "SLOT=5;", "EMPTY=2;"}) {
            try { SlotInspector.query(text -> reply, 5); fail(reply); } catch (IOException expected) { }
        }
    }

    @Test public void traceVkeySaveLoadClear() throws Exception {
        // Nothing saved loads as null, a short key is refused, and a lower-case key loads back
        // upper-case; clear removes it again.
        assertNull(TraceVkeyStore.load(context));
        try { TraceVkeyStore.save(context, "1234"); fail(); } catch (IllegalArgumentException expected) { }
        TraceVkeyStore.save(context, KEY.toLowerCase());
        assertTrue(TraceVkeyStore.hasSaved(context));
        assertEquals(KEY, TraceVkeyStore.load(context));
        TraceVkeyStore.clear(context);
        assertFalse(TraceVkeyStore.hasSaved(context));
        assertNull(TraceVkeyStore.load(context));
    }
}

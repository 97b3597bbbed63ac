/*
 * Robolectric tests for the COS console. Two journeys use AppHost to type fields, build and
 * confirm commands, and read back slots, BIP settings, VKEY-encrypted keys and the Terminal
 * Profile. The remaining tests call the static helpers directly: CosR4Protocol's op parsing and
 * access gates, ProfileNameRules, CosR4Result's verdict text, the Fix02Commands builders with
 * NetworkReferenceTemplate, and TpStandard's decoding. The same 16-byte VKEY value is reused as Ki
 * and OPc.
 */
package com.syvania.apduexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syvania.apduexplorer.stubs.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CosConsoleTest {
    private static final String VKEY = "00112233445566778899AABBCCDDEEFF";

    /** J4 and J6: a preset read, a built add confirmed and listed, and the refusals. */
    @Test public void consoleAndBuilders() {
        AppHost host = AppHost.launch();
        host.pick("选择常用指令（仅填入文本框）", "VERSION · COS 版本");
        host.tap("发送指令");
        host.waitFor("结果：COS 查询已返回\nCOS=V1.0.0;CMD_API=1;", 5000);
        host.type("TAG / 名称", "实验卡");
        host.type("ICCID（20 位）", "89860012345678901234");
        host.type("IMSI（15 位）", "460011234567890");
        host.type("Ki（32 HEX）", VKEY);
        host.type("OPc（32 HEX）", VKEY);
        host.type("卡槽（0–16）", "0");
        host.tap("添加 Profile");
        // Slot 0 builds SLOT=AUTO. The tag 实验卡 is three CJK characters, three UTF-8 bytes each, so
        // nine bytes in hex.
        host.waitFor("OP=WRITE.PROFILE.ADD;SLOT=AUTO;TAG_UTF8HEX=E5AE9EE9AA8CE58DA1;ICCID=89860012345678901234;", 1000);
        host.tap("发送指令");
        // A write operation needs the confirmation dialog before it is sent.
        host.answer("确认");
        host.waitFor("结果：添加 Profile 成功，已持久化\nPERSISTED=1;ADDED=1;SLOT=1;", 5000);
        host.pick("VERSION · COS 版本", "LIST · 卡槽列表");
        host.tap("发送指令");
        host.waitFor("SLOT=01;TAG=实验卡;ICCID=89860012345678901234;", 5000);
        host.type("COS 指令 OP=...;", "OP=ACTION.BIP.OPEN;");
        host.tap("发送指令");
        host.waitFor("已拒绝：BIP 开关请在系统 STK 中操作", 1000);
        host.type("TAG / 名称", "a;b");
        host.tap("添加 Profile");
        host.waitFor("无法生成：TAG 不能包含 ; 或 =", 1000);
        host.type("网络字段值 HEX / DEFAULT", "64F000");
        host.tap("写入网络字段");
        // A 3-byte value is refused for the network field currently selected, matching
        // NetworkReferenceTemplate.isValid(7, "64f000") being false.
        host.waitFor("无法生成：R1R5 的长度或格式不符合参考模板", 1000);
        host.type("BIP 服务器 IPv4:端口", "127.0.0.1:8080");
        host.tap("BIP 配置");
        host.tap("发送指令");
        host.answer("确认");
        host.waitFor("结果：BIP 配置成功", 5000);
        host.type("COS 指令 OP=...;", "OP=READ.GLOBAL.FIELD;FIELD=BIP_PORT;");
        host.tap("发送指令");
        // The port is stored as two bytes: 0x1F90 = 8080.
        host.waitFor("BIP 服务器：127.0.0.1:8080\n字段值：1F90", 5000);
    }

    /** J7 and J12: VKEY round trip into the encrypted add, and a TP kept by the COS and decoded. */
    @Test public void vkeyCryptoAndStk() {
        AppHost host = AppHost.launch();
        host.type("VKEY（32 HEX）", VKEY);
        host.type("Ki（32 HEX）", "000102030405060708090A0B0C0D0E0F");
        host.type("OPc（32 HEX）", "0F0E0D0C0B0A09080706050403020100");
        host.tap("加密 Ki/OPc");
        // Encryption with a fixed VKEY gives a repeatable ciphertext, which the builder at 628
        // embeds, and decryption at 630 restores the plain Ki and OPc.
        host.waitFor("已用 VKEY 加密：\nKi=279FB74A7572135E8F9B8EF6D1EEE003", 1000);
        host.type("ICCID（20 位）", "89860012345678901234");
        host.type("IMSI（15 位）", "460011234567890");
        host.tap("生成加密添加指令");
        host.waitFor("OP=WRITE.PROFILE.ADD;ENC=VKEY;SLOT=AUTO;ICCID=89860012345678901234;IMSI=460011234567890;KI=279FB74A7572135E8F9B8EF6D1EEE003;", 1000);
        host.tap("解密 Ki/OPc");
        host.waitFor("Ki=000102030405060708090A0B0C0D0E0F\nOPc=0F0E0D0C0B0A09080706050403020100", 1000);
        host.type("STK 数据 HEX", "01 02 04 08");
        host.tap("执行 STK");
        host.waitFor("TP → RESULT=OK;TP_LEN=4;", 5000);
        host.pick("选择常用指令（仅填入文本框）", "TP · Terminal Profile");
        host.tap("发送指令");
        // The TP byte 3 is 04, which sets only bit b3, so GET INPUT is 1 while DISPLAY TEXT and
        // GET INKEY are 0.
        host.waitFor("字节03 = 04 (b8..b1=00000100)\n  b1=0 · DISPLAY TEXT\n  b2=0 · GET INKEY\n  b3=1 · GET INPUT", 5000);
        host.pick("TP", "FETCH");
        host.tap("执行 STK");
        host.waitFor("FETCH → PROACTIVE=NONE;", 5000);
    }

    @Test public void protocolRefusalsAndConfirmation() {
        // The op name is uppercased: read.sn becomes READ.SN.
        assertEquals("READ.SN", CosR4Protocol.operation("OP=read.sn;"));
        // Rejected forms: null, empty, no closing ';', a key other than OP, an empty op, a
        // trailing tab, non-ASCII text and an overlong op.
        for (String bad : new String[] {null, "", "OP=READ.SN", "CMD=READ;", "OP=;", "OP=READ.SN;\t", "OP=读;", "OP=" + "A".repeat(248) + ";"}) {
            try { CosR4Protocol.operation(bad); fail(String.valueOf(bad)); } catch (IllegalArgumentException expected) { }
        }
        // The tag bytes 41 3B 42 contain 3B, which is ';' in UTF-8, so ProfileNameRules rejects
        // the command.
        try { CosR4Protocol.operation("OP=WRITE.PROFILE.UPDATE;SLOT=1;TAG_UTF8HEX=413B42;"); fail(); }
        catch (IllegalArgumentException e) { assertEquals("TAG 不能包含 ; 或 =", e.getMessage()); }
        // The tag hex is checked only for WRITE.PROFILE.* ops, so the invalid XY passes for a
        // delete.
        assertEquals("ACTION.PROFILE.DELETE", CosR4Protocol.operation("OP=ACTION.PROFILE.DELETE;TAG_UTF8HEX=XY;"));
        assertTrue(CosR4Protocol.requiresUserConfirmation("WRITE.GLOBAL.UPDATE"));
        assertFalse(CosR4Protocol.requiresUserConfirmation("READ.SN"));
        assertFalse(CosR4Protocol.requiresUserConfirmation("SECURITY.VKEY.VERIFY"));
        for (String op : new String[] {"ACTION.BIP.OPEN", "ACTION.BIP.CLOSE", "SECURITY.SYSTEM.REINSTALL_RESET"}) {
            try { CosR4Protocol.checkUserAccessible(op); fail(op); } catch (SecurityException expected) { }
        }
        CosR4Protocol.checkUserAccessible("WRITE.BIP.CONFIG");
    }

    @Test public void profileNameRules() {
        // Ten CJK characters are 30 UTF-8 bytes, within the 32-byte limit. The thirteen-character
        // name below is 39 bytes and fails.
        ProfileNameRules.validate("十个字符的名称就是三", "TAG");
        String[] bad = {" ", "a=b", "a;b", "a\tb", "十一个字符的名称就是三十三"};
        for (String name : bad) {
            try { ProfileNameRules.validate(name, "名称"); fail(name); }
            catch (IllegalArgumentException e) { assertTrue(e.getMessage().startsWith("名称 ")); }
        }
        ProfileNameRules.validateProfileCommand("OP=WRITE.PROFILE.ADD;TAG_UTF8HEX=E5AE9E;", "WRITE.PROFILE.ADD");
        // Rejected tag hex: empty, an odd digit count, C3 (an incomplete UTF-8 sequence), 0A (a
        // control character) and 20 (a single space, blank after trim).
        for (String hex : new String[] {"", "E5A", "C3", "0A", "20"}) {
            try { ProfileNameRules.validateProfileCommand("OP=WRITE.PROFILE.ADD;TAG_UTF8HEX=" + hex + ";", "WRITE.PROFILE.ADD"); fail(hex); }
            catch (IllegalArgumentException expected) { }
        }
    }

    @Test public void resultVerdicts() {
        assertEquals("1", CosR4Result.value("VSN=9;SN=1;", "SN"));
        assertNull(CosR4Result.value("TAG_UTF8HEX=41;", "TAG_UTF8HEX"));
        assertFalse(CosR4Result.persistedSuccess("ADDED=1;"));
        assertTrue(CosR4Result.persistedSuccess("PERSISTED=1;SLOTS=8;"));
        // An ERROR field outweighs PERSISTED=1, and VKEY_VALID=0 is reported before the persisted
        // state.
        assertEquals("结果：操作失败（COS 错误 X）", CosR4Result.readable(null, "PERSISTED=1;ADDED=1;ERROR=X;"));
        assertEquals("结果：VKEY 验证失败", CosR4Result.readable(null, "VKEY_VALID=0;PERSISTED=1;"));
        assertEquals("结果：未确认持久化成功（PERSISTED=0）", CosR4Result.readable(null, "PERSISTED=0;ADDED=1;"));
        assertEquals("结果：SN 修改成功，已持久化", CosR4Result.readable(null, "PERSISTED=1;UPDATED=1;SN=UPDATED;"));
        assertEquals("结果：COS 未提供有效结果，无法确认", CosR4Result.readable("读取", ""));
        assertEquals("10.0.0.1:80", CosR4Result.bipHostPort("FIELD=BIP_HOST;VALUE=0a000001;\nFIELD=BIP_PORT;VALUE=0050;"));
        assertNull(CosR4Result.bipHostPort("FIELD=BIP_HOST;VALUE=0A000001;\nFIELD=BIP_PORT;VALUE=0000;"));
        assertNull(CosR4Result.bipHostPort("FIELD=BIP_HOST;VALUE=0A0001;\nFIELD=BIP_PORT;VALUE=0050;"));
    }

    @Test public void commandBuilders() {
        // The tag " T " is trimmed to T (hex 54). The IMSI arrives as EF.IMSI bytes: length 08,
        // then swapped nibbles after the leading 9, which read as 460011234567890. The SMSP loses
        // its '+', and R1R5 is uppercased.
        String add = Fix02Commands.profileAction(2, 0, " T ", "89860012345678901234", "084906102143658709",
                VKEY, VKEY, "+8613800138000", true, "20132f495b");
        assertEquals("OP=WRITE.PROFILE.ADD;SLOT=AUTO;TAG_UTF8HEX=54;ICCID=89860012345678901234;IMSI=460011234567890;KI="
                + VKEY + ";OPC=" + VKEY + ";SMSP=8613800138000;ENC=VKEY;R1R5=20132F495B;", add);
        // Activation keeps only the slot; every other field, including the trailing "bad", is left
        // out.
        assertEquals("OP=ACTION.PROFILE.ACTIVATE;SLOT=3;", Fix02Commands.profileAction(1, 3, null, null, null, null, null, null, false, "bad"));
        String[][] refusals = {{"1", "0"}, {"4", "2"}, {"5", "1"}};
        // Each (action, slot) pair here is expected to throw.
        for (String[] r : refusals) {
            try { Fix02Commands.profileAction(Integer.parseInt(r[0]), Integer.parseInt(r[1]), "", "", "", "", "", "", false); fail(); }
            catch (RuntimeException expected) { }
        }
        assertEquals("OP=READ.GLOBAL.FIELD;FIELD=FPLMN;", Fix02Commands.networkField(0, 7));
        // The value is trimmed and uppercased, so " default " becomes DEFAULT.
        assertEquals("OP=WRITE.PROFILE.UPDATE;SLOT=2;HPPLMN=DEFAULT;", Fix02Commands.networkWrite(2, 8, " default "));
        assertEquals("OP=WRITE.BIP.CONFIG;HOST=10.0.0.1;PORT=80;", Fix02Commands.bipConfig("10.0.0.1:80"));
        // Refused endpoints: an octet with a leading zero, port 0, an octet of 256, and only three
        // octets.
        String[] badInputs = {"10.0.0.01:80", "10.0.0.1:0", "256.0.0.1:80", "10.0.0:80"};
        for (String endpoint : badInputs) {
            try { Fix02Commands.bipConfig(endpoint); fail(endpoint); } catch (IllegalArgumentException expected) { }
        }
        try { Fix02Commands.slots(12); fail(); } catch (IllegalArgumentException expected) { }
        try { Fix02Commands.vkeyVerify("00"); fail(); } catch (IllegalArgumentException expected) { }
        assertEquals("1A2B", Fix02Commands.replyFieldValue("ST=OK;VALUE=1A2B;"));
        // Field 3 accepts 20 zero bytes as valid, but they do not fit the current EF. Field 7 fits
        // 12 bytes but not 15.
        assertTrue(NetworkReferenceTemplate.isValid(3, "00".repeat(20)));
        assertFalse(NetworkReferenceTemplate.fitsCurrentEf(3, "00".repeat(20)));
        assertFalse(NetworkReferenceTemplate.isValid(7, "64f000"));
        assertTrue(NetworkReferenceTemplate.fitsCurrentEf(7, "64F000".repeat(4)));
        assertFalse(NetworkReferenceTemplate.fitsCurrentEf(7, "64F000".repeat(5)));
    }

    @Test public void terminalProfileDecoding() {
        assertEquals("TP：未收到 COS 响应", TpStandard.decodeReply(null));
        assertTrue(TpStandard.decodeReply("TP=ABC;").startsWith("TP：十六进制格式异常"));
        assertTrue(TpStandard.decodeReply("SOURCE=X;").startsWith("TP：COS 未提供有效 TP"));
        // A 12-byte TP whose last byte is 01 sets b1 of byte 12, OPEN CHANNEL. With no SOURCE
        // field, the source shows as unspecified.
        String bip = TpStandard.decodeReply("TP=" + "00".repeat(11) + "01;");
        assertTrue(bip.contains("字节12 = 01 (b8..b1=00000001)\n  b1=1 · OPEN CHANNEL"));
        assertTrue(bip.contains("来源：未指明"));
    }
}

/*
 * Robolectric tests for the card routes. Two scripted journeys drive MainActivity through AppHost
 * across the OMAPI, local COS, Telephony and debug sidecar routes, checking on-screen replies and
 * refusals. The remaining tests call the static helpers directly: reader ranking, APDU validation
 * and presentation, the read-only APDU and management-query allowlists, and version parsing. Every
 * test shares the SimtraceV2Service reservation, which release clears afterwards.
 */
package com.syvania.apduexplorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syvania.apduexplorer.stubs.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CardRoutesTest {
    /**
     * otherRoutes reserves Telephony SIM1 for a capture. Without this release, the reservation
     * would block route switching in whichever test runs next.
     */
    @After public void release() { SimtraceV2Service.release(); }

    /** J2, J3, J5 on OMAPI: reader chosen by carrier privilege, raw APDU, refusals, version query. */
    @Test public void omapiReaderApduAndVersion() {
        AppHost host = AppHost.launch();
        host.pick("本地 COS", "OMAPI");
        host.tap("发现");
        host.waitFor("已选 SIM1：已匹配 Carrier Privileges 授权订阅", 15_000);
        host.tap("连接");
        // The select response shown is the one the host's OMAPI card returns for the AID chosen on
        // connect.
        host.waitFor("选择响应：62 14 82 02 78 21 83 02 7F FF 84 07 A0 00 00 00 87 10 02", 15_000);
        host.type("HEX APDU", "00F2000000");
        host.tap("发送 APDU");
        // Only INS and lengths appear in the audit line, in the format that safeAuditLine produces
        // in apduValidationAndPresentation below.
        host.waitFor("审计：INS=F2 APDU_LEN=5 RESP_LEN=", 5000);
        host.type("HEX APDU", "00D600000100");
        host.tap("发送 APDU");
        host.waitFor("已拒绝：该 APDU 不在卡通道诊断白名单内", 5000);
        host.type("HEX APDU", "00A4040007A0000000871002");
        host.tap("发送 APDU");
        // Although this SELECT by AID is well formed, it is refused because the OMAPI route
        // selects the applet through openLogicalChannel.
        host.waitFor("已拒绝：OMAPI 应通过 openLogicalChannel(AID) 选择应用", 5000);
        host.type("HEX APDU", "0088000000");
        host.tap("发送 APDU");
        host.waitFor("已拒绝：该 APDU 不在卡通道诊断白名单内", 5000);
        host.type("HEX APDU", "002000010431323334");
        host.tap("发送 APDU");
        // VERIFY is neither refused nor sent directly: as a non-read-only INS it waits for the
        // user's confirmation. The card then answers 6D00.
        host.waitFor("【对话框】INS 20 不是只读指令，确认发送？", 5000);
        host.answer("确认");
        host.waitFor("SW：6D00 (不支持该 INS)", 5000);
        host.pick("选择常用指令（仅填入文本框）", "VERSION · COS 版本");
        host.tap("只读查询");
        host.waitFor("COS 版本：V1.0.0\n私有指令 API：1\n已识别命令 API 主版本", 5000);
        host.type("COS 指令 OP=...;", "OP=WRITE.SYSTEM.CONFIG;SLOTS=8;");
        host.tap("只读查询");
        // A write operation typed into the read-only query box is rejected before anything reaches
        // the card.
        host.waitFor("已拒绝：不是已审核的 R4 COS 只读管理查询", 5000);
    }

    /** J2 on the other routes: local COS, Telephony, the debug refusal and a capture's reservation. */
    @Test public void otherRoutes() {
        AppHost host = AppHost.launch();
        host.connect("本地 COS");
        host.waitFor("已连接 ANDROID-FIX02-COS（本地 COS）", 1000);
        host.type("COS 指令 OP=...;", "OP=READ.PROFILE.LIST;");
        host.tap("只读查询");
        // A freshly connected local COS has no profiles, so the list reports COUNT=0.
        host.waitFor("只读查询结果：\nCOUNT=0;ACTIVE=0;", 5000);
        host.pick("本地 COS", "Telephony");
        host.tap("发现");
        host.waitFor("发现 2 个 Reader：\nSIM1  · 已检测到安全元件\nSIM2  · 未检测到安全元件\n已选 SIM1：已匹配 Carrier Privileges 授权订阅", 10_000);
        host.tap("连接");
        host.waitFor("已连接 SIM1（Telephony）", 10_000);
        host.pick("选择常用指令（仅填入文本框）", "VERSION · COS 版本");
        host.tap("只读查询");
        host.waitFor("COS 版本：V1.0.0", 5000);
        // While this reservation holds, the connect at 480 must fail even though the local COS was
        // discovered.
        assertTrue(SimtraceV2Service.reserveFor("Telephony", "SIM1"));
        host.pick("Telephony", "本地 COS");
        host.tap("发现");
        host.waitFor("发现 1 个 Reader", 5000);
        host.tap("连接");
        host.waitFor("SIMTRACE 录制占用 Telephony，不能切换通道或 Reader", 5000);
        host.pick("本地 COS", "调试 Sidecar");
        host.tap("发现");
        // Without a paired token, the virtual sidecar is refused on this build.
        host.waitFor("调试 Token：未配对\n失败：虚拟 Sidecar 免 Token 模式仅允许 Debug APK", 5000);
    }

    /**
     * The readers are eSE1, SIM1, SIM2 and SIM3, with SIM3 absent. The expected picks are: SIM2
     * (index 2) for slot sets {1} and {0}; SIM1 when the first set names slot 2, held by the
     * absent SIM3; SIM1 by reader order, with the stated reason, when the first set is null and
     * {5} matches nothing; and -1 when only eSE1 is offered.
     */
    @Test public void readerSelectionRanksCarrierThenSubscriptionThenOrder() {
        List<ApduTransport.ReaderInfo> readers = Arrays.asList(new ApduTransport.ReaderInfo("eSE1", true),
                new ApduTransport.ReaderInfo("SIM1", true), new ApduTransport.ReaderInfo("SIM2", true),
                new ApduTransport.ReaderInfo("SIM3", false));
        assertEquals(2, OmapiReaderSelection.choose(readers, Set.of(1), Set.of(0)).index);
        assertEquals(1, OmapiReaderSelection.choose(readers, Set.of(2), Set.of(0)).index);
        OmapiReaderSelection.Choice plain = OmapiReaderSelection.choose(readers, null, Set.of(5));
        assertEquals(1, plain.index);
        assertEquals("按有效 SIM Reader 顺序选择（订阅映射未确认）", plain.reason);
        assertEquals(-1, OmapiReaderSelection.choose(readers.subList(0, 1), Set.of(0), Set.of(0)).index);
        assertEquals(0, OmapiReaderSelection.logicalSlot("SIM"));
        assertEquals(1, OmapiReaderSelection.logicalSlot("SIM2"));
        assertEquals(-1, OmapiReaderSelection.logicalSlot("SIM0"));
        assertEquals(-1, OmapiReaderSelection.logicalSlot("SIM99999999999"));
    }

    @Test public void apduValidationAndPresentation() {
        // The second argument gates extended-length APDUs, as the message checked at 513 shows.
        assertEquals(4, Apdu.validate("00A40000", false).length);
        assertEquals(9, Apdu.validate("00 a4 00 04 03 3F 00 01 00", false).length);
        assertEquals(7, Apdu.validate("00B0000000FFFF", true).length);
        // Worked length: a 4-byte header, 3-byte extended Lc 00 01 00 (256), 256 data bytes and a
        // 2-byte Le give 265 bytes.
        assertEquals(265, Apdu.validate("00D6000000010" + "0".repeat(513) + "0000", true).length);
        // Each of these fails when extended length is allowed: too short, Lc larger than the data
        // present, an odd digit count, and two further forms. The last is accepted at 511 once the
        // third flag is set.
        for (String bad : new String[] {"00A400", "00A4000003AABB", "00B00000000", "00700000", "00A4040002A000"}) {
            try { Apdu.validate(bad, true); fail(bad); } catch (IllegalArgumentException expected) { }
        }
        assertEquals(7, Apdu.validate("00A4040002A000", false, true).length);
        try { Apdu.validate("00B0000000FFFF", false); fail(); }
        catch (IllegalArgumentException e) { assertEquals("当前通道不支持扩展长度 APDU", e.getMessage()); }
        assertTrue(Apdu.isReadOnly(0xB2));
        assertFalse(Apdu.isReadOnly(0xD6));
        // The last two bytes are the status word and the rest is data, so 61 10 reads as status
        // 6110 and 12 34 as the data.
        byte[] response = {0x12, 0x34, 0x61, 0x10};
        assertEquals("6110 (可能有后续响应，可尝试 GET RESPONSE)", Apdu.status(response));
        assertEquals("12 34", Apdu.responseData(response));
        assertEquals("INS=B0 APDU_LEN=5 RESP_LEN=4 SW=6110", Apdu.safeAuditLine(Hex.decode("00B0000002"), response));
    }

    @Test public void readOnlyPolicyAllowlist() {
        assertTrue(ReadOnlyApduPolicy.isAllowed(LabManagementApdu.build("OP=READ.SN;")));
        assertFalse(ReadOnlyApduPolicy.isAllowed(Hex.decode("80E20000020A3B")));
        // Selecting by file id (P1 00) passes, but the same command with P1 04 at 526 does not.
        // Likewise 80C0 passes only with P1 00.
        assertTrue(ReadOnlyApduPolicy.isAllowed(Hex.decode("00A4000C023F00")));
        assertFalse(ReadOnlyApduPolicy.isAllowed(Hex.decode("00A4040C023F00")));
        assertFalse(ReadOnlyApduPolicy.isAllowed(Hex.decode("04B0000000")));
        assertTrue(ReadOnlyApduPolicy.isAllowed(Hex.decode("80C0000010")));
        assertFalse(ReadOnlyApduPolicy.isAllowed(Hex.decode("80C0010010")));
        // Each of these write or authentication commands is refused even though it is well formed.
        for (String write : new String[] {"0088000000", "00DC010405AABBCCDDEE", "002400010831323334FFFFFFFF", "0026000104FFFFFFFF", "0028000104FFFFFFFF"}) {
            assertFalse(write, ReadOnlyApduPolicy.isAllowed(Hex.decode(write)));
        }
    }

    @Test public void managementQueryAllowlistAndReplies() {
        // Slot 07 is accepted but slot 17 at 538 is not. The BIP_HOST field at 539 is also outside
        // the allowlist.
        assertTrue(ReadOnlyMgmtQuery.isAllowedText("OP=READ.PROFILE.FIELD;SLOT=07;FIELD=FPLMN;"));
        assertTrue(ReadOnlyMgmtQuery.isAllowedText("OP=READ.PRESET.FIELD;R1R5=20132F495B;FIELD=AD;"));
        assertFalse(ReadOnlyMgmtQuery.isAllowedText("OP=READ.PROFILE;SLOT=17;"));
        assertFalse(ReadOnlyMgmtQuery.isAllowedText("OP=READ.PRESET.FIELD;R1R5=4000204060;FIELD=BIP_HOST;"));
        assertFalse(ReadOnlyMgmtQuery.isAllowedApdu(Hex.decode("80E200000A4F503D524541442E534E")));
        assertArrayEquals(LabManagementApdu.build("OP=READ.SN;"), ReadOnlyMgmtQuery.build("OP=READ.SN;"));
        try { ReadOnlyMgmtQuery.build("OP=ACTION.PROFILE.DELETE;SLOT=1;"); fail(); } catch (SecurityException expected) { }
        // Slot 0 is not a valid target for the per-slot profile query.
        try { ReadOnlyMgmtQuery.profile(0); fail(); } catch (IllegalArgumentException expected) { }
        // A non-9000 status word is turned into an error that names the status word.
        try { ReadOnlyMgmtQuery.parseResponse(Hex.decode("6982")); fail(); }
        catch (IllegalArgumentException e) { assertEquals("COS 管理查询失败 SW=6982", e.getMessage()); }
    }

    @Test public void versionInfoParsing() {
        // A command API of 002 still parses, but it is reported as an unknown version. The bad
        // cases are API 0, a version missing its leading V, and an extra field.
        CosVersionInfo info = CosVersionInfo.parse(reply("COS=V2.10.3;CMD_API=002;"));
        assertEquals("V2.10.3", info.cosVersion);
        assertTrue(info.displayText().endsWith("未知命令 API 版本；请先进行只读兼容性测试。"));
        for (String bad : new String[] {"COS=V1.0.0;CMD_API=0;", "COS=1.0.0;CMD_API=1;", "COS=V1.0.0;CMD_API=1;X=1;"}) {
            try { CosVersionInfo.parse(reply(bad)); fail(bad); } catch (IllegalArgumentException expected) { }
        }
    }

    /**
     * Wraps the text's bytes as a card reply by appending status 9000.
     */
    private static byte[] reply(String text) { return Hex.decode(Hex.encode(text.getBytes()) + "9000"); }
}

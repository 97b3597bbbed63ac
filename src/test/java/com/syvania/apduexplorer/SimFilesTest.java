/*
 * Exercises SIM file reading end to end and in pieces. A UI journey provisions a profile on the
 * local COS and reads EF.ICCID, EF.IMSI and EF.SMSP, then switches to OMAPI. Unit checks cover
 * FcpParser, SimFileDecoder, SimFileReader's GET RESPONSE handling and UstStandard. The UI journey
 * depends on order: the profile must be added and its slot activated before connecting. Sensitive
 * values stay masked until the show-sensitive-data box is checked. The reader test feeds a queue
 * of scripted replies through a lambda Exchange and records each command, so both requests and
 * replies can be asserted.
 */
package com.syvania.apduexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syvania.apduexplorer.stubs.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SimFilesTest {
    /** J9: ICCID and IMSI read from the local COS's active profile, masked then revealed, and from OMAPI SIM1. */
    @Test public void readsFilesLocallyAndOnOmapi() {
        AppHost host = AppHost.launch();
        host.type("COS 指令 OP=...;", "OP=WRITE.PROFILE.ADD;SLOT=1;TAG_UTF8HEX=4C6162;ICCID=89860012345678901234;"
                + "IMSI=460011234567890;KI=00112233445566778899AABBCCDDEEFF;OPC=00112233445566778899AABBCCDDEEFF;SMSP=8613800138000;");
        host.tap("发送指令");
        host.answer("确认");
        host.waitFor("结果：添加 Profile 成功", 5000);
        host.type("COS 指令 OP=...;", "OP=ACTION.PROFILE.ACTIVATE;SLOT=1;");
        host.tap("发送指令");
        host.answer("确认");
        host.waitFor("结果：切换活动卡槽成功", 5000);
        host.connect("本地 COS");
        host.tap("读取文件");
        // The first read is masked: only the last four ICCID digits and the digit count appear,
        // and raw bytes are withheld.
        host.waitFor("MF / EF.ICCID 卡识别号\n文件 ID：2FE2\n结构：透明文件\nFCP 大小：10 字节\n已读取：10 字节\nICCID=••••1234（共 20 位）\n原始字节已隐藏", 5000);
        host.check("显示敏感数据");
        // Once revealed, the raw bytes show the stored nibble-swapped form, where 98 68 … reads
        // back as 8986….
        host.waitFor("ICCID=89860012345678901234\n原始字节：98 68 00 21 43 65 87 09 21 43", 1000);
        host.pick("MF / EF.ICCID 卡识别号", "ADF.USIM / EF.IMSI 用户识别码");
        host.tap("读取文件");
        host.waitFor("IMSI=460011234567890", 5000);
        host.pick("ADF.USIM / EF.IMSI 用户识别码", "ADF.USIM / EF.SMSP 短信参数");
        host.tap("读取文件");
        // The SMSC typed as 8613800138000 comes back with a leading + and TOA 91, from a single
        // 28-byte record.
        host.waitFor("记录长度：28 字节 · 记录数：1\n已读取：28 字节\n短信中心号码=+8613800138000（TOA=91）", 5000);
        // OMAPI reaches a different card, so the expected IMSI differs from the one just
        // provisioned locally.
        host.connect("OMAPI");
        host.pick("ADF.USIM / EF.SMSP 短信参数", "ADF.USIM / EF.IMSI 用户识别码");
        host.tap("读取文件");
        host.waitFor("IMSI=460001234567890", 5000);
        host.pick("ADF.USIM / EF.IMSI 用户识别码", "ADF.USIM / EF.SPN 运营商名称");
        host.tap("读取文件");
        host.waitFor("显示条件=01\n运营商名称=LAB SIM1", 5000);
    }

    @Test public void fcpParsing() throws Exception {
        // Descriptor 82 05 42 21 0020 05 supplies record length 32 and count 5, tag 83 the file
        // ID, tag 80 the size 0x00A0 = 160, and 8A the life cycle 5.
        FcpParser.FileInfo ef = FcpParser.parse(Hex.decode("6212820542210020058302 6F42 8002 00A0 8A0105".replace(" ", "")));
        assertEquals(0x6F42, ef.fileId);
        assertEquals(160, ef.size);
        assertTrue(ef.isLinearFixed());
        assertEquals(32, ef.recordLength);
        assertEquals(5, ef.recordCount);
        assertEquals(5, ef.lifeCycle);
        // An ADF template carries its AID in tag 84; with no tag 80 the size stays -1.
        FcpParser.FileInfo adf = FcpParser.parse(Hex.decode("620B8202782184034A4B4CC100"));
        assertEquals("4A4B4C", Hex.encode(adf.aid));
        assertFalse(adf.isTransparent());
        assertEquals(-1, adf.size);
        // Each string must raise IOException, for example a wrong outer tag, a declared length
        // running past the data, or bytes left after the template.
        for (String bad : new String[] {"6F00", "62038302", "6204830212340000", "6203817F00", "62049F010100", "620483031234"}) {
            try { FcpParser.parse(Hex.decode(bad)); fail(bad); } catch (IOException expected) { }
        }
    }

    @Test public void decoders() {
        // ICCID bytes are nibble-swapped: 98 → 89, 68 → 86, and so on.
        assertEquals("89860012345678901234", SimFileDecoder.iccid(Hex.decode("98680021436587092143")));
        // Length byte 08 is followed by swapped nibbles; the first nibble read (9) is dropped and
        // 4, 6, 0, 0… follow. A length of 09 with only two bytes after it yields an empty string,
        // not an exception.
        assertEquals("460011234567890", SimFileDecoder.imsi(Hex.decode("084906102143658709")));
        assertEquals("", SimFileDecoder.imsi(Hex.decode("094906")));
        // SPN text uses the GSM default alphabet with 1B escapes (00 → @, 1B28 → {, 1B29 → }) and
        // stops at FF padding. An 80 prefix switches to UCS-2, and an escape not mapped here
        // yields an empty name.
        assertEquals("显示条件=01\n运营商名称=Lab@{x}", SimFileDecoder.spn(Hex.decode("014C6162001B28781B29FFFF")));
        assertEquals("显示条件=00\n运营商名称=实验", SimFileDecoder.spn(Hex.decode("00805B9E9A8CFFFF")));
        assertEquals("显示条件=00\n运营商名称=", SimFileDecoder.spn(Hex.decode("00411B11")));
        // The 28-byte record holds 13 FF bytes, then address length 05, TOA 81 and digits 21 43 65
        // F7. These are read swapped as 1234567, with the F filler dropped.
        byte[] record = Hex.decode("FF".repeat(13) + "0581" + "214365F7" + "FF".repeat(9));
        assertEquals("短信中心号码=1234567（TOA=81）", SimFileDecoder.smsp(record));
        // A 3-byte alpha tag in front decodes the same, so the fixed fields are found from the
        // record's end; one byte short yields an empty string.
        assertEquals("短信中心号码=1234567（TOA=81）", SimFileDecoder.smsp(Hex.decode("4C6162" + Hex.encode(record))));
        assertEquals("", SimFileDecoder.smsp(Arrays.copyOf(record, 27)));
        assertEquals("••••7890（共 15 位）", SimFileDecoder.mask("460011234567890"));
        // 0x05 sets bits 0 and 2, giving services 1 and 3; 0x80 in the second byte sets bit 7,
        // giving service 16.
        assertEquals("[1, 3, 16]", SimFileDecoder.ustEnabledServices(Hex.decode("0580")).toString());
    }

    /** A SELECT answered 61xx, a GET RESPONSE answered 6Cxx, then the exact Le. */
    @Test public void getResponseChain() throws Exception {
        // Tag 83 in this FCP holds 26E2, not the 2FE2 being selected, so the read must stop at the
        // file ID check.
        byte[] fcp = Hex.decode("620F82024121830226E2800200058A0105");
        // The replies come in order: MF select OK, EF select 61 14, GET RESPONSE answered 6C 11,
        // then the FCP. The last reply is never consumed.
        ArrayDeque<String> replies = new ArrayDeque<>(List.of("9000", "6114", "6C11", Hex.encode(fcp) + "9000", "0102030405" + "9000"));
        List<String> sent = new ArrayList<>();
        SimFileReader.Exchange card = command -> { sent.add(Hex.encode(command)); return Hex.decode(replies.remove()); };
        try { SimFileReader.read(card, SimFileReader.ICCID, false); fail(); }
        catch (IOException e) { assertEquals("FCP 文件 ID 与所选文件不一致", e.getMessage()); }
        // SELECT uses P2=04 to request the FCP. The first GET RESPONSE takes Le 14 from 6114, and
        // the retry takes the exact 11 from 6C11.
        assertEquals(List.of("00A40004023F00", "00A40004022FE2", "00C0000014", "00C0000011"), sent);
        replies.clear();
        // With endless 6100 replies, the chain limit must trip before the queue empties; otherwise
        // remove() would throw NoSuchElementException instead of IOException.
        replies.addAll(List.of("9000", "6100", "6100", "6100", "6100", "6100"));
        try { SimFileReader.read(card, SimFileReader.ICCID, false); fail(); }
        catch (IOException e) { assertEquals("GET RESPONSE 链过长", e.getMessage()); }
        replies.clear();
        // A failing SELECT reports its status word in the exception message.
        replies.addAll(List.of("6A82"));
        try { SimFileReader.read(card, SimFileReader.IMSI, false); fail(); }
        catch (IOException e) { assertEquals("SELECT 失败，SW=6A82", e.getMessage()); }
    }

    @Test public void serviceTable() {
        // Eight bytes give 64 service bits, with 01 first and 80 last enabling services 1 and 64.
        // true marks a confirmed USIM context, so no notice is added.
        String ust = UstStandard.decode(Hex.decode("0100000000000080"), true);
        assertTrue(ust.contains("已启用 2 项（共 64 个服务位）"));
        assertTrue(ust.contains("服务 1 · Local Phone Book"));
        assertTrue(ust.contains("服务 64 · 此服务未在当前内置字典映射"));
        assertFalse(ust.contains("注意"));
        assertTrue(UstStandard.decode(new byte[] {4}, false).contains("注意：该文件不是在已确认的 USIM 上下文中读取"));
    }
}

/*
 * Tests the VSIM private V1 frame format. A UI journey builds PROFILE_ADD, GLOBAL_UPDATE and
 * PROFILE_QUERY frames and sends them to the local COS. Unit tests cover the VsimPrivateV1
 * encoders and refusals, VsimEnvelopeApdu wrapping, and query reply parsing. Every expected frame
 * has an 8-byte header (three fixed bytes, then flags, opcode, slot and a 16-bit TLV length)
 * before TLVs with one-byte tags and lengths. For example, frame(0x14, 3, 1, field 03) yields …01
 * 14 03 0006, then 03 04 0512345F.
 */
package com.syvania.apduexplorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syvania.apduexplorer.stubs.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class V1Test {
    /** J11: an encrypted PROFILE_ADD listed by the COS, a GLOBAL_UPDATE of FPLMN inherited by that slot. */
    @Test public void addUpdateGlobalAndQuery() {
        AppHost host = AppHost.launch();
        host.connect("本地 COS");
        host.type("TAG / 名称", "V1卡");
        host.tap("随机 ICCID");
        host.tap("随机 IMSI");
        host.tap("随机 Ki/OPc");
        host.type("VKEY（32 HEX）", "00112233445566778899AABBCCDDEEFF");
        host.check("VKEY 标志（Ki/OPc 用 VKEY 加密）");
        host.type("卡槽（0–16）", "3");
        host.tap("发送 V1");
        // LEN=74B is 8 header bytes plus TLVs of 2+5, 2+10, 2+9, 2+16 and 2+16. The UTF-8 tag V1卡
        // takes 5 bytes, and the two keys are not shown.
        host.waitFor("VSIM V1 | Opcode=0x10 | SLOT=3 | FLAGS=0x01 | LEN=74B\nTLV: 01(5B) 02(10B) 03(9B) 04(16B)[不显示内容] 05(16B)[不显示内容] ", 5000);
        host.waitFor("回复：9000 (成功)", 5000);
        host.pick("选择常用指令（仅填入文本框）", "LIST · 卡槽列表");
        host.tap("发送指令");
        // The added profile appears in slot 03 with its tag and a random ICCID starting 8986.
        host.waitFor("SLOT=03;TAG=V1卡;ICCID=8986", 5000);
        host.pick("R1R5", "FPLMN");
        host.type("网络字段值 HEX / DEFAULT", "64F00064F01064F020FFFFFF");
        host.pick("PROFILE_ADD", "GLOBAL_UPDATE");
        host.tap("发送 V1");
        // GLOBAL_UPDATE targets slot 0, and 8 + 2 + 12 gives LEN=22B.
        host.waitFor("SLOT=0 | FLAGS=0x01 | LEN=22B\nTLV: 0F(12B) ", 5000);
        host.pick("GLOBAL_UPDATE", "PROFILE_QUERY");
        host.tap("发送 V1");
        // Slot 3 has no override, so the query reports the global FPLMN as inherited.
        host.waitFor("FPLMN = 64F00064F01064F020FFFFFF（继承全局值，非卡槽覆盖）", 5000);
        host.pick("FPLMN", "PLMNWACT");
        // 27 entries of 5 bytes make 135 bytes, and 8 + 2 + 135 = 145 exceeds the 140-byte SMS
        // payload, so generation is refused.
        host.type("网络字段值 HEX / DEFAULT", "64F0004080".repeat(27));
        host.pick("PROFILE_QUERY", "GLOBAL_UPDATE");
        host.tap("生成 V1");
        host.waitFor("无法生成：8-bit SMS TP-UD 不得超过 140 字节", 1000);
    }

    @Test public void fieldsAndFrames() throws Exception {
        assertEquals("565302011403000603040512345F", Hex.encode(VsimPrivateV1.frame(0x14, 3, 1,
                new VsimPrivateV1.Field(0x03, Hex.decode("0512345F")))));
        // Digits pack two per byte in written order, padded with F.
        assertArrayEquals(Hex.decode("12345F"), VsimPrivateV1.digitsBcd("12345"));
        assertEquals("460011234567890", VsimPrivateV1.normalizeImsi15("084906102143658709"));
        // The 18-digit form wraps the 15 digits in F on both sides.
        assertEquals("0F460011234567890F", Hex.encode(VsimPrivateV1.imsi15or18("460011234567890").value));
        // Tags that are blank, contain ';', '=' or a newline, or are over-long are all refused.
        String[] badTags = {" ", "a;b", "a=b", "a\nb", "十一个字符的名称就是三十"};
        for (String tag : badTags) {
            try { VsimPrivateV1.profileTag(tag); fail(tag); } catch (IllegalArgumentException expected) { }
        }
        // The refusals cover slot 17, flags 2, an IMSI length byte of 18, a 4-digit ICCID, and
        // network tag and size pairs the encoder rejects. They also cover key tag 06, a dash in
        // the SMSC address, and non-digit or non-hex random prefixes.
        Runnable[] refusals = {
            () -> VsimPrivateV1.frame(0x10, 17, 0), () -> VsimPrivateV1.frame(0x10, 1, 2),
            () -> VsimPrivateV1.normalizeImsi15("184906102143658709"), () -> VsimPrivateV1.iccid("8986"),
            () -> VsimPrivateV1.network(0x0F, "64F000"), () -> VsimPrivateV1.network(0x0B, "64F000408011"),
            () -> VsimPrivateV1.network(0x0E, "64F0"), () -> VsimPrivateV1.network(0x11, "00"),
            () -> VsimPrivateV1.encryptedKey(0x06, "00".repeat(16)), () -> VsimPrivateV1.smspAddress("+86-138"),
            () -> VsimPrivateV1.randomDigits("12a", 5), () -> VsimPrivateV1.randomHex("GG", 4)};
        for (Runnable refusal : refusals) {
            try { refusal.run(); fail(); } catch (IllegalArgumentException expected) { }
        }
        assertTrue(VsimPrivateV1.randomDigits("460", 15).matches("460[0-9]{12}"));
        // Spaces are removed and hex is upper-cased before random hex fills the value out to 32
        // characters.
        assertTrue(VsimPrivateV1.randomHex("ab c", 32).matches("ABC[0-9A-F]{29}"));
        byte[] frame = VsimPrivateV1.frame(0x10, 1, 0, VsimPrivateV1.encryptedKey(0x04, "00".repeat(16)), VsimPrivateV1.smspText("+86"));
        // 31 bytes = 8 + (2+16) + (2+3). Passing true makes describe hide the 07 content as well.
        assertEquals("VSIM V1 | Opcode=0x10 | SLOT=1 | FLAGS=0x00 | LEN=31B\nTLV: 04(16B)[不显示内容] 07(3B) ",
                VsimPrivateV1.describe(frame, false));
        assertTrue(VsimPrivateV1.describe(frame, true).endsWith("07(3B)[不显示内容] "));
    }

    @Test public void envelopeWrapAndUnwrap() {
        byte[] frame = VsimPrivateV1.frame(0x14, 2, 0, new VsimPrivateV1.Field(0x0F, new byte[0]));
        // A 10-byte frame wraps into 53 bytes: a 5-byte ENVELOPE header with Lc 0x30 = 48, then
        // the body starting D1.
        byte[] apdu = VsimEnvelopeApdu.wrap(frame);
        assertEquals(53, apdu.length);
        assertEquals("80C2000030D12E82028381", Hex.encode(apdu).substring(0, 22));
        assertArrayEquals(frame, VsimEnvelopeApdu.unwrap(apdu));
        assertArrayEquals(apdu, VsimEnvelopeApdu.wrapHex(Hex.encode(frame)));
        // 8 + 2 + 131 = 141 bytes, one over the 140-byte limit named in the error.
        byte[] big = VsimPrivateV1.frame(0x20, 0, 0, new VsimPrivateV1.Field(0x0B, new byte[131]));
        try { VsimEnvelopeApdu.wrap(big); fail(); } catch (IllegalArgumentException e) { assertTrue(e.getMessage().contains("140")); }
        // Flipping bit 0x40 at any of these offsets must make unwrap refuse the APDU.
        for (int at : new int[] {5, 8, 30, apdu.length - 9}) {
            byte[] tampered = apdu.clone();
            tampered[at] ^= 0x40;
            try { VsimEnvelopeApdu.unwrap(tampered); fail("byte " + at); } catch (IllegalArgumentException expected) { }
        }
        // Both declare a TLV length longer than the bytes that follow.
        try { VsimEnvelopeApdu.validateFrame(Hex.decode("5653020000110001")); fail(); } catch (IllegalArgumentException expected) { }
        try { VsimEnvelopeApdu.validateFrame(Hex.decode("565302000001000301")); fail(); } catch (IllegalArgumentException expected) { }
    }

    @Test public void queryReplies() {
        // Reply for opcode 14, slot 02: TLV 0F holds 64F000, TLV 26 holds 01 to mark a slot
        // override, then SW 9000.
        byte[] own = Hex.decode("56530200140200080F0364F000260101" + "9000");
        VsimPrivateV1.NetworkReply reply = VsimPrivateV1.parseNetworkQueryReply(own, 0x0F, 2);
        assertEquals("64F000", Hex.encode(reply.value));
        assertTrue(reply.isOverride);
        assertFalse(VsimPrivateV1.parseNetworkQueryReply(Hex.decode("56530200140200080F0364F000260100" + "9000"), 0x0F, 2).isOverride);
        // A global reply uses slot 00; its 9000 status is split across the two literals.
        assertEquals("01", Hex.encode(VsimPrivateV1.parseNetworkQueryReply(Hex.decode("565302002100000310010190" + "00"), 0x10, 0).value));
        // Each differs from the good reply in one place: SW 6A82, slot 03, override byte 02,
        // length 09, or tag 0E instead of 0F.
        String[] bad = {"56530200140200080F0364F000260101" + "6A82", "56530200140300080F0364F000260101" + "9000",
                "56530200140200080F0364F000260102" + "9000", "56530200140200090F0364F000260101" + "9000",
                "56530200140200080E0364F000260101" + "9000"};
        for (String hex : bad) {
            try { VsimPrivateV1.parseNetworkQueryReply(Hex.decode(hex), 0x0F, 2); fail(hex); } catch (IllegalArgumentException expected) { }
        }
        // Global replies with a wrong length or a non-zero slot are refused.
        for (String hex : new String[] {"56530200210000041001019000", "5653020021010003100101" + "9000"}) {
            try { VsimPrivateV1.parseGlobalQueryReply(Hex.decode(hex), 0x10); fail(hex); } catch (IllegalArgumentException expected) { }
        }
    }
}

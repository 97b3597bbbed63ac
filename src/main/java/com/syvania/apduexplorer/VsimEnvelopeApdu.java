/*
 * Packs a VSIM V2 frame into a fixed ENVELOPE APDU and extracts it again. The layers are a fixed
 * SMS TPDU prefix plus a one-byte TP-UDL around the frame, a D1 container holding DEVICE, ADDRESS
 * and tag 8B, and finally the 80C20000 header with a one-byte Lc. wrap validates the frame first.
 * unwrap checks every fixed byte and length, then validates the extracted frame the same way, so
 * the two methods round-trip.
 */
package com.syvania.apduexplorer;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** Builds/parses only the fixed-template ENVELOPE SMS-PP downlink. */
public final class VsimEnvelopeApdu {
    private static final byte[] DEVICE = Hex.decode("82028381");
    private static final byte[] ADDRESS = Hex.decode("060891683110304105F0");
    private static final byte[] TPDU_PREFIX = Hex.decode("040D91688116668120F37FF661608191108223");

    private VsimEnvelopeApdu() {}

    private static void add(ByteArrayOutputStream stream, byte[] bytes) {
        stream.write(bytes, 0, bytes.length);
    }

    /**
     * Produces short-form BER for values below 0x80 and the two-byte 81 form up to 0xFF. For
     * example, 0x7F becomes 7F and 0x90 becomes 81 90.
     */
    private static byte[] berLength(int length) {
        if (length < 0 || length > 0xFF) throw new IllegalArgumentException("ENVELOPE 内层 BER 长度超限");
        return length < 0x80 ? new byte[] {(byte) length}
                : new byte[] {(byte) 0x81, (byte) length};
    }

    public static void validateFrame(byte[] frame) {
        // The header is 8 bytes: 'V', 'S', version 0x02, a flags byte where only bit 0 may be set,
        // byte 4 (which is not checked), a slot no greater than 16, and a big-endian payload
        // length.
        if (frame == null || frame.length < 8 || frame[0] != 'V' || frame[1] != 'S' || frame[2] != 0x02)
            throw new IllegalArgumentException("不是 VSIM V2 帧");
        if ((frame[3] & 0xFE) != 0 || (frame[5] & 0xFF) > 16)
            throw new IllegalArgumentException("V1 FLAGS/SLOT 无效");
        int payloadLength = ((frame[6] & 0xFF) << 8) | (frame[7] & 0xFF);
        // The declared payload length must equal the bytes after the header exactly, so trailing
        // bytes are rejected too.
        if (payloadLength != frame.length - 8)
            throw new IllegalArgumentException("V1 PAYLOAD_LEN 不匹配");
        int offset = 8;
        // The TLVs use a one-byte tag and a one-byte length and must tile the payload exactly. For
        // example, payload 02 01 AA ends at offset 11 when the frame length is 11. A zero tag, or
        // a length that runs past the end, throws.
        while (offset < frame.length) {
            if (offset + 2 > frame.length) throw new IllegalArgumentException("TLV 头截断");
            int tag = frame[offset] & 0xFF;
            int length = frame[offset + 1] & 0xFF;
            if (tag == 0 || offset + 2 + length > frame.length) throw new IllegalArgumentException("TLV 字段无效");
            offset += 2 + length;
        }
    }

    public static byte[] wrap(byte[] frame) {
        validateFrame(frame);
        ByteArrayOutputStream tpduBuilder = new ByteArrayOutputStream();
        add(tpduBuilder, TPDU_PREFIX);
        // Each frame byte becomes one TP-UD byte, so the 140-byte SMS limit applies directly to
        // the frame length. Longer frames are refused instead of being split.
        if (frame.length > 140) {
            throw new IllegalArgumentException("8-bit SMS TP-UD 不得超过 140 字节，禁止无定义的自动分段");
        }
        tpduBuilder.write(frame.length);
        add(tpduBuilder, frame);
        byte[] tpdu = tpduBuilder.toByteArray();

        ByteArrayOutputStream d1Builder = new ByteArrayOutputStream();
        add(d1Builder, DEVICE); add(d1Builder, ADDRESS); d1Builder.write(0x8B);
        // Worked size for an 8-byte frame: the TPDU is 19 prefix bytes, plus 1 UDL byte, plus 8
        // frame bytes, giving 28. D1 is 4+10+1+1+28, giving 44. The envelope is 1+1+44, giving 46.
        // The full APDU is 4+1+46, giving 51 bytes.
        add(d1Builder, berLength(tpdu.length)); add(d1Builder, tpdu);
        byte[] d1 = d1Builder.toByteArray();

        ByteArrayOutputStream apduBuilder = new ByteArrayOutputStream();
        apduBuilder.write(0xD1); add(apduBuilder, berLength(d1.length)); add(apduBuilder, d1);
        byte[] envelope = apduBuilder.toByteArray();
        if (envelope.length > 255) throw new IllegalArgumentException(
                "V1 帧过长，不能放入短 ENVELOPE APDU；须由 COS 定义分段协议");

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The envelope length becomes the one-byte Lc, which is why it is capped at 255 above.
        add(output, Hex.decode("80C20000")); output.write(envelope.length); add(output, envelope);
        return output.toByteArray();
    }

    public static byte[] wrapHex(String frameHex) {
        return wrap(Hex.decode(frameHex));
    }

    public static byte[] unwrap(byte[] apdu) {
        // This is a quick size and header filter. Lc must equal the number of bytes after the
        // 5-byte header, and the stricter per-field checks follow below.
        if (apdu == null || apdu.length < 5 + 38
                || apdu[0] != (byte) 0x80 || apdu[1] != (byte) 0xC2
                || apdu[2] != 0 || apdu[3] != 0 || (apdu[4] & 0xFF) != apdu.length - 5)
            throw new IllegalArgumentException("ENVELOPE APDU 格式错误");
        if (apdu[5] != (byte) 0xD1) throw new IllegalArgumentException("缺少 D1");
        // readLength returns {length, offset after the length bytes}. The D1 content must end
        // exactly at the end of the APDU.
        int[] d1Info = readLength(apdu, 6); int d1At = d1Info[1];
        if (d1Info[0] + d1At != apdu.length) throw new IllegalArgumentException("D1 长度错误");
        d1At = require(apdu, d1At, DEVICE); d1At = require(apdu, d1At, ADDRESS);
        if (apdu[d1At++] != (byte) 0x8B) throw new IllegalArgumentException("缺少 8B");
        int[] tpduInfo = readLength(apdu, d1At); d1At = tpduInfo[1];
        // The 8B TPDU must also run to the end of the APDU, so no bytes may follow it.
        if (tpduInfo[0] + d1At != apdu.length) throw new IllegalArgumentException("8B 长度错误");
        d1At = require(apdu, d1At, TPDU_PREFIX);
        if (d1At >= apdu.length) throw new IllegalArgumentException("SMS-DELIVER 缺少 TP-UDL");
        int udl = apdu[d1At++] & 0xFF;
        // The UDL must lie between 8 (a bare frame header) and 140, and must equal the bytes that
        // remain. The frame is then checked again as a V2 frame.
        if (udl < 8 || udl > 140 || udl != apdu.length - d1At)
            throw new IllegalArgumentException("SMS TP-UDL 与实际 V1 数据长度不符");
        byte[] frame = Arrays.copyOfRange(apdu, d1At, apdu.length);
        validateFrame(frame);
        return frame;
    }

    /**
     * Compares a fixed byte sequence at offset and returns the offset just past it. A short buffer
     * and a mismatch throw different messages.
     */
    private static int require(byte[] data, int offset, byte[] expected) {
        if (offset + expected.length > data.length) throw new IllegalArgumentException("ENVELOPE 已截断");
        for (int i = 0; i < expected.length; i++)
            if (data[offset + i] != expected[i]) throw new IllegalArgumentException("ENVELOPE 固定字段不匹配");
        return offset + expected.length;
    }

    private static int[] readLength(byte[] data, int offset) {
        if (offset >= data.length) throw new IllegalArgumentException("BER 长度缺失");
        int first = data[offset++] & 0xFF;
        if (first < 0x80) return new int[] {first, offset};
        // Only short form, or 81 followed by a value of at least 0x80, is accepted. This matches
        // berLength exactly, so a non-minimal 81 7F and longer forms are rejected.
        if (first == 0x81 && offset < data.length && (data[offset] & 0xFF) >= 0x80) {
            return new int[] {data[offset] & 0xFF, offset + 1};
        }
        throw new IllegalArgumentException("BER 长度编码错误");
    }
}

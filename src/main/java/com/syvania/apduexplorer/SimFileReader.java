/*
 * Reads one file from a fixed list of SIM elementary files through a caller-supplied Exchange and
 * packages the bytes for display. read selects the MF or, if asked, the USIM application, then
 * selects the EF by file ID. It parses the returned FCP with FcpParser and checks its ID, type and
 * size before issuing READ BINARY or READ RECORD. Every command goes through send, which runs
 * Apdu.validate before transmitting. Result renders a summary that decodes the content and hides
 * raw bytes of sensitive files unless they are revealed.
 */
package com.syvania.apduexplorer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/** Fixed-allowlist read-only SIM file procedure over an injected transport. */
public final class SimFileReader {
    /**
     * Sends one complete command APDU and returns the full response, including the trailing SW1
     * SW2.
     */
    public interface Exchange { byte[] transmit(byte[] command) throws Exception; }
    public enum Location { MF, USIM }
    public enum Kind { TRANSPARENT, RECORD }

    public static final class Spec {
        public final String title;
        public final int fid;
        public final Location location;
        public final Kind kind;
        /**
         * Marks files whose raw bytes a summary hides unless revealSensitive is set.
         */
        public final boolean sensitive;
        public Spec(String title, int fid, Location location, Kind kind, boolean sensitive) {
            this.title = title; this.fid = fid; this.location = location; this.kind = kind; this.sensitive = sensitive;
        }
        @Override public String toString() {
            return (location == Location.MF ? "MF" : "ADF.USIM") + " / " + title;
        }
    }

    public static final Spec ICCID = new Spec("EF.ICCID 卡识别号", 0x2FE2, Location.MF, Kind.TRANSPARENT, true);
    public static final Spec IMSI = new Spec("EF.IMSI 用户识别码", 0x6F07, Location.USIM, Kind.TRANSPARENT, true);
    public static final Spec UST = new Spec("EF.UST 服务表", 0x6F38, Location.USIM, Kind.TRANSPARENT, false);
    public static final Spec SPN = new Spec("EF.SPN 运营商名称", 0x6F46, Location.USIM, Kind.TRANSPARENT, false);
    public static final Spec SMSP = new Spec("EF.SMSP 短信参数", 0x6F42, Location.USIM, Kind.RECORD, true);
    public static final Spec[] FILES = { ICCID, IMSI, UST, SPN, SMSP };

    /**
     * Upper bound on a transparent file's FCP size; it also keeps READ BINARY offsets well within
     * the two-byte P1-P2 field.
     */
    private static final int MAX_FILE_BYTES = 512;
    private static final byte[] USIM_AID_SELECT = Hex.decode("00A4040407A0000000871002");
    private static final byte[] SELECT_MF = Hex.decode("00A40004023F00");

    private SimFileReader() {}

    /**
     * SW1 SW2 are the last two response bytes, rendered as four uppercase hex digits such as 9000;
     * shorter responses throw IOException.
     */
    private static String statusWord(byte[] response) throws IOException {
        if (response == null || response.length < 2) throw new IOException("响应缺少 SW1/SW2");
        return String.format("%02X%02X", response[response.length - 2] & 0xFF, response[response.length - 1] & 0xFF);
    }

    private static byte[] body(byte[] response) { return Arrays.copyOf(response, response.length - 2); }

    private static byte[] send(Exchange exchange, byte[] command) throws Exception {
        Apdu.validate(Hex.encode(command), false, true);
        return exchange.transmit(command);
    }

    private static byte[] select(Exchange exchange, byte[] command) throws Exception {
        byte[] response = send(exchange, command);
        String sw = statusWord(response);
        // 61xx means more data is waiting. Each GET RESPONSE uses SW2 as Le, so 6125 asks for 0x25
        // bytes, and all bodies are concatenated into the FCP.
        if (sw.startsWith("61")) {
            ByteArrayOutputStream fcp = new ByteArrayOutputStream();
            fcp.write(body(response));
            int rounds = 0;
            while (sw.startsWith("61")) {
                rounds++;
                // Four rounds and 1024 collected bytes bound the chain if the card keeps answering
                // 61xx.
                if (rounds > 4) throw new IOException("GET RESPONSE 链过长");
                response = send(exchange, new byte[] {0x00, (byte) 0xc0, 0x00, 0x00, response[response.length - 1]});
                sw = statusWord(response);
                // 6Cxx reports a wrong Le, so the same GET RESPONSE is resent once with the length
                // given in SW2.
                if (sw.startsWith("6C")) {
                    response = send(exchange, new byte[] {0x00, (byte) 0xc0, 0x00, 0x00, response[response.length - 1]});
                    sw = statusWord(response);
                }
                fcp.write(body(response));
                if (fcp.size() > 1024) throw new IOException("FCP 超过大小上限");
            }
            if (!"9000".equals(sw)) throw new IOException("GET RESPONSE 失败，SW=" + sw);
            return fcp.toByteArray();
        }
        if (!"9000".equals(sw)) throw new IOException("SELECT 失败，SW=" + sw);
        return body(response);
    }

    private static byte[] selectEf(Exchange exchange, int fid) throws Exception {
        // SELECT by file ID with P2 0x04 requesting the FCP; the ID goes big-endian into the data
        // field, so 0x6F07 becomes 6F 07.
        return select(exchange, new byte[] {0x00, (byte) 0xa4, 0x00, 0x04, 0x02, (byte) (fid >> 8), (byte) fid});
    }

    public static Result read(Exchange exchange, Spec spec, boolean usimRuntimeRequired) throws Exception {
        if (exchange == null || spec == null) throw new IllegalArgumentException("缺少文件选择参数");
        // When usimRuntimeRequired is false for a USIM file, neither the application nor the MF is
        // selected before the EF select.
        if (spec.location == Location.USIM) {
            if (usimRuntimeRequired) select(exchange, USIM_AID_SELECT);
        } else {
            select(exchange, SELECT_MF);
        }
        byte[] fcp = selectEf(exchange, spec.fid);
        FcpParser.FileInfo info = FcpParser.parse(fcp);
        // Rejects an FCP that describes a different file than the one requested.
        if (info.fileId != spec.fid) throw new IOException("FCP 文件 ID 与所选文件不一致");

        byte[] content;
        if (spec.kind == Kind.TRANSPARENT) {
            if (!info.isTransparent()) throw new IOException("文件不是透明 EF，拒绝 READ BINARY");
            if (info.size < 1 || info.size > MAX_FILE_BYTES) throw new IOException("FCP 大小超出自动读取限制（1–512 字节）");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int offset = 0; offset < info.size; ) {
                // Reads chunks of up to 255 bytes, with the offset split into P1 high and P2 low.
                // A 300-byte file reads 255 bytes at offset 0, then 45 bytes at offset 0x00FF.
                int length = Math.min(255, info.size - offset);
                byte[] response = send(exchange, new byte[] {0x00, (byte) 0xb0, (byte) (offset >> 8), (byte) offset, (byte) length});
                String sw = statusWord(response);
                if (!"9000".equals(sw)) throw new IOException("READ BINARY 失败，SW=" + sw);
                byte[] chunk = body(response);
                // Without this check, a short chunk would still advance the offset past bytes
                // never received.
                if (chunk.length != length) throw new IOException("READ BINARY 返回长度与 FCP 不一致");
                out.write(chunk);
                offset += length;
            }
            content = out.toByteArray();
        } else {
            if (!info.isLinearFixed()) throw new IOException("文件不是线性定长 EF，拒绝 READ RECORD");
            if (info.recordLength < 1 || info.recordLength > 255 || info.recordCount < 1) {
                throw new IOException("FCP 不含有效记录长度/记录数量");
            }
            // Reads only record 1 (P1 0x01, P2 0x04 for an absolute record number), with Le equal
            // to the FCP record length.
            byte[] response = send(exchange, new byte[] {0x00, (byte) 0xb2, 0x01, 0x04, (byte) info.recordLength});
            if (!"9000".equals(statusWord(response))) throw new IOException("READ RECORD 失败，SW=" + statusWord(response));
            content = body(response);
            if (content.length != info.recordLength) throw new IOException("READ RECORD 返回长度与 FCP 记录长度不一致");
        }
        return new Result(spec, info, fcp, content);
    }

    public static final class Result {
        public final Spec spec;
        public final FcpParser.FileInfo info;
        public final byte[] fcp;
        public final byte[] content;
        Result(Spec spec, FcpParser.FileInfo info, byte[] fcp, byte[] content) {
            // The passed arrays are cloned, so the caller changing them later does not alter this
            // result.
            this.spec = spec; this.info = info; this.fcp = fcp.clone(); this.content = content.clone();
        }
        /**
         * Defaults contextMatches to true, which is passed through only to UstStandard.decode.
         */
        public String summary(boolean revealSensitive) { return summary(revealSensitive, true); }
        public String summary(boolean revealSensitive, boolean contextMatches) {
            StringBuilder out = new StringBuilder();
            out.append(spec).append("\n");
            out.append(String.format("文件 ID：%04X", info.fileId));
            out.append("\n结构：").append(spec.kind == Kind.RECORD ? "线性定长记录" : "透明文件");
            out.append("\nFCP 大小：").append(info.size >= 0 ? info.size + " 字节" : "未提供");
            if (info.recordLength >= 0) {
                out.append("\n记录长度：").append(info.recordLength).append(" 字节 · 记录数：").append(info.recordCount);
            }
            out.append("\n已读取：").append(content.length).append(" 字节");
            // Decoders are chosen by reference identity with the shared constants, so a Spec built
            // elsewhere gets no decoded line. Only the ICCID and IMSI values go through mask.
            if (spec == ICCID) {
                String value = SimFileDecoder.iccid(content);
                out.append("\nICCID=").append(revealSensitive ? value : SimFileDecoder.mask(value));
            } else if (spec == IMSI) {
                String value = SimFileDecoder.imsi(content);
                out.append("\nIMSI=").append(revealSensitive ? value : SimFileDecoder.mask(value));
            } else if (spec == UST) {
                out.append("\n").append(UstStandard.decode(content, contextMatches));
            } else if (spec == SPN) {
                out.append("\n").append(SimFileDecoder.spn(content));
            } else if (spec == SMSP) {
                out.append("\n").append(SimFileDecoder.smsp(content));
            }
            // Raw bytes appear when revealed or when the spec is not sensitive; otherwise only a
            // hidden notice is added.
            if (revealSensitive) out.append("\n原始字节：").append(Hex.spaced(content));
            else if (spec.sensitive) out.append("\n原始字节已隐藏");
            else out.append("\n原始字节：").append(Hex.spaced(content));
            return out.toString();
        }
        public String safeAudit() {
            // Carries only the title, file ID and byte count, never the content bytes.
            return String.format("FILE=%s FID=%04X LEN=%d", spec.title, spec.fid, content.length);
        }
    }
}

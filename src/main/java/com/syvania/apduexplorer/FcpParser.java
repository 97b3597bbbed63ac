/*
 * Parses an ISO 7816-4 FCP template: a 0x62 tag whose length must cover the rest of the buffer
 * exactly, followed by one-byte-tag TLVs. It collects file ID, size, descriptor with record
 * geometry, AID and life-cycle byte into FileInfo. Unknown tags are skipped. Fields that never
 * appear stay -1, and the AID stays empty. Every malformed length, truncation or multi-byte tag
 * raises IOException.
 */
package com.syvania.apduexplorer;

import java.io.IOException;
import java.util.Arrays;

/** Minimal ISO 7816-4 FCP template parser. */
public final class FcpParser {
    private FcpParser() {}
    public static final class FileInfo {
        public final int fileId, size, descriptor, recordLength, recordCount, lifeCycle;
        public final byte[] aid;
        private FileInfo(int id, int size, int descriptor, int record, int count,
                         byte[] aid, int lifeCycle) {
            this.fileId = id; this.size = size; this.descriptor = descriptor;
            this.recordLength = record; this.recordCount = count;
            this.aid = aid; this.lifeCycle = lifeCycle;
        }
        /**
         * Uses the low three descriptor bits. An absent descriptor (-1) gives 7, so both checks
         * return false.
         */
        public boolean isTransparent() { return (descriptor & 0x07) == 0x01; }
        public boolean isLinearFixed() { return (descriptor & 0x07) == 0x02; }
    }

    /**
     * Returns {length, offset after the length field}. Only minimal BER forms are accepted: 81 90
     * gives 144, but 81 7F must be written as 7F and is rejected. A truncated long form also falls
     * through to the exception.
     */
    private static int[] length(byte[] data, int offset, int limit)
            throws IOException {
        if (offset >= limit) throw new IOException("FCP 长度字段缺失");
        int first = data[offset] & 0xFF;
        if (first < 0x80) return new int[]{first, offset + 1};
        if (first == 0x81 && offset + 1 < limit
                && (data[offset + 1] & 0xFF) >= 0x80)
            return new int[]{data[offset + 1] & 0xFF, offset + 2};
        if (first == 0x82 && offset + 2 < limit) {
            int value = ((data[offset + 1] & 0xFF) << 8)
                    | (data[offset + 2] & 0xFF);
            if (value >= 0x100) return new int[]{value, offset + 3};
        }
        throw new IOException("不支持或不规范的 FCP BER 长度");
    }

    public static FileInfo parse(byte[] data) throws IOException {
        if (data == null || data.length < 2 || (data[0] & 0xFF) != 0x62) {
            throw new IOException("FCP 缺少 62 模板");
        }
        int[] lengthInfo = length(data, 1, data.length);
        int offset = lengthInfo[1], end = offset + lengthInfo[0];
        // Trailing bytes after the template, or a template that claims more than is present, are
        // both rejected.
        if (end != data.length) throw new IOException("FCP 模板长度不匹配");
        int id = -1, size = -1, descriptor = -1, record = -1, count = -1, life = -1;
        byte[] aid = new byte[0];
        while (offset < data.length) {
            int tag = data[offset++] & 0xFF;
            // This parser intentionally implements one-byte tags only.
            if ((tag & 0x1F) == 0x1F) {
                throw new IOException("不支持的多字节 FCP 标签");
            }
            int[] info = length(data, offset, data.length);
            offset = info[1]; int valueLength = info[0], valueEnd = offset + valueLength;
            // Prevents reading past the buffer, including a wrapped sum.
            if (valueEnd < offset || valueEnd > data.length)
                throw new IOException("FCP TLV 截断");
            // A file ID is taken only from a two-byte 83 value; 83 02 12 34 gives 0x1234.
            if (tag == 0x83 && valueLength == 2) {
                id = ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
            } else if ((tag == 0x80 || tag == 0x81)
                    && valueLength >= 1 && valueLength <= 4) {
                // Big-endian accumulation over 1 to 4 bytes. Tags 80 and 81 both set size, and
                // whichever comes later wins.
                long value = 0;
                for (int i = offset; i < valueEnd; i++) {
                    value = (value << 8) | (data[i] & 0xFF);
                }
                // Sizes above Integer.MAX_VALUE are left unset rather than downcast.
                if (value <= Integer.MAX_VALUE) size = (int) value;
            } else if (tag == 0x82 && valueLength >= 1) {
                descriptor = data[offset] & 0xFF;
                // Record length and count are read only for a linear-fixed descriptor of at least
                // five bytes. For example, 82 05 42 21 00 1A 0A gives descriptor 0x42, record
                // length 26 and count 10.
                if (valueLength >= 5 && (descriptor & 0x07) == 0x02) {
                    record = ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
                    count = data[offset + 4] & 0xFF;
                }
            } else if (tag == 0x84) {
                // Copied at any length, including zero.
                aid = Arrays.copyOfRange(data, offset, valueEnd);
            } else if (tag == 0x8A && valueLength == 1) {
                life = data[offset] & 0xFF;
            }
            // Every value is skipped by its declared length whether used or not. A repeated tag
            // overwrites the earlier result.
            offset = valueEnd;
        }
        return new FileInfo(id, size, descriptor, record, count, aid, life);
    }
}

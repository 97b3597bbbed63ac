/*
 * Keeps a bounded, process-wide on-screen log of traced APDU fragments and reassembles them by
 * session, APDU number and direction. accept() takes each frame: it reports sequence and
 * APDU-number gaps and adds fragments to a Part held in PENDING until the byte count or the
 * last-fragment flag completes it. show() then renders one line per part and hides data for
 * commands that sensitive() flags. All state is static and every public method is synchronized on
 * the class. start() resets everything, finish() reports parts still open, and pollers compare
 * revision() before calling snapshot().
 */
package com.syvania.apduexplorer;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class SimtraceV2LiveLog {
    /**
     * Screen buffer cap: once 600 lines are held, line() drops the oldest and counts it in
     * removedLines so snapshot() can say that history was cut.
     */
    private static final int MAX_LINES = 600;
    /**
     * Only the first 256 bytes of each reassembled part are kept for display; later bytes only
     * advance the offset and set truncated.
     */
    private static final int MAX_PREVIEW_BYTES = 256;
    /**
     * Limit on open reassemblies; beyond it accept() evicts the oldest-inserted one.
     */
    private static final int MAX_PENDING = 24;
    private static final ArrayDeque<String> LINES = new ArrayDeque<>();
    private static final LinkedHashMap<String, Part> PENDING = new LinkedHashMap<>();
    /**
     * End offset of the last completed part per key, so a new part that starts exactly where the
     * previous one ended is treated as a continuation rather than a loss.
     */
    private static final LinkedHashMap<String, Integer> ENDS = new LinkedHashMap<>();
    /**
     * INS byte of each completed command, keyed by APDU number, used to decide whether the
     * matching response may be shown; capped at 100 entries, oldest first.
     */
    private static final LinkedHashMap<Integer, Integer> INS = new LinkedHashMap<>();
    /**
     * APDU numbers that lost data in any direction, so a later status word can be flagged; capped
     * at 100.
     */
    private static final LinkedHashMap<Integer, Boolean> INCOMPLETE_APDU = new LinkedHashMap<>();
    private static int lastSeq, lastApdu, removedLines;
    /**
     * Bumped on every change so pollers can skip unchanged snapshots.
     */
    private static long revision;

    private SimtraceV2LiveLog() {}

    private static String time() {
        return new SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT).format(new Date());
    }

    private static void line(String s) {
        if (LINES.size() >= MAX_LINES) {
            LINES.removeFirst();
            removedLines++;
        }
        LINES.addLast(time() + "  " + s);
        revision++;
    }

    /**
     * Setting lastSeq and lastApdu to 0 means a first frame with seq 1 and apdu 1 reports no loss.
     */
    public static synchronized void start(int session) {
        LINES.clear();
        PENDING.clear();
        ENDS.clear();
        INS.clear();
        INCOMPLETE_APDU.clear();
        lastSeq = 0;
        lastApdu = 0;
        removedLines = 0;
        revision++;
        line("会话 " + session + " 已启动；等待真实 APDU …");
    }

    /**
     * A part is reported if it never reached its total or lost data on the way. ENDS is cleared so
     * later fragments cannot continue from old end offsets; INS and INCOMPLETE_APDU are kept.
     */
    public static synchronized void finish() {
        for (Map.Entry<String, Part> e : PENDING.entrySet()) {
            Part p = e.getValue();
            if (p.next != p.total || p.incomplete) {
                line("[INCOMPLETE] " + e.getKey() + " 在录制结束时仍缺少数据；不能视为完整 APDU");
            }
        }
        PENDING.clear();
        ENDS.clear();
    }

    /**
     * Only the display buffer is reset; reassembly and gap tracking carry on.
     */
    public static synchronized void clearDisplay() {
        LINES.clear();
        removedLines = 0;
        revision++;
        line("屏幕显示已清空（录制和 CSV 不受影响）");
    }

    public static synchronized void note(String message) {
        line(message);
    }

    public static synchronized long revision() {
        return revision;
    }

    /**
     * Before start() has ever run the buffer is empty and a placeholder is returned.
     */
    public static synchronized String snapshot() {
        StringBuilder b = new StringBuilder();
        if (removedLines > 0) b.append("[HISTORY] 早期 ").append(removedLines)
                .append(" 行已从屏幕缓存移除；请查看原始 CSV（仍需核对丢片）。\n");
        for (String s : LINES) b.append(s).append('\n');
        return b.length() == 0 ? "等待 APDU 数据…" : b.toString();
    }

    public static synchronized void accept(SimtraceV2Frame frame) {
        // Example: lastSeq 4 and seq 8 logs SEQ 5–7 as lost; seq 6 logs SEQ 5 alone.
        if (frame.seq > lastSeq + 1) {
            line("[LOSS] SEQ " + (lastSeq + 1)
                    + (frame.seq - 1 > lastSeq + 1 ? "–" + (frame.seq - 1) : "")
                    + " 缺失（COS 生成过，但 APK 未收到；内容无法还原）");
        }
        // A repeated or older seq is logged and dropped without touching any reassembly state.
        if (frame.seq <= lastSeq) {
            line("[NOTICE] 收到非递增 SEQ=" + frame.seq + "；该片未重复展示");
            return;
        }
        lastSeq = frame.seq;
        // lastApdu only grows, so an older APDU number that arrives late is not reported as a gap.
        if (frame.apdu > lastApdu + 1) {
            line("[LOSS] APDU #" + (lastApdu + 1)
                    + (frame.apdu - 1 > lastApdu + 1 ? "–#" + (frame.apdu - 1) : "")
                    + " 没有任何已保存分片；无法判断具体指令");
        }
        if (frame.apdu > lastApdu) lastApdu = frame.apdu;

        // Command, response and status word of the same APDU number are assembled under separate
        // keys.
        String key = frame.session + ":" + frame.apdu + ":" + frame.direction;
        Part p = PENDING.get(key);
        // A fresh part starts when none exists, when offset 0 arrives after data was already
        // taken, or when the announced total changed. An unfinished old part is logged before it
        // is replaced.
        if (p == null || (frame.offset == 0 && p.next > 0) || p.total != frame.total) {
            if (p != null && p.next < p.total) {
                line("[INCOMPLETE] #" + frame.apdu + " " + direction(frame.direction) + " 上一段未完成，后续重启组包");
            }
            p = new Part(frame.total);
            PENDING.put(key, p);
            // The first fragment of a new part at a non-zero offset counts as continuing only if
            // ENDS shows a part under this key ended exactly there. Otherwise bytes 0 to offset-1
            // are counted missing; e.g. offset 200 with no ENDS entry gives missing 200 and next
            // 200.
            if (frame.offset > 0) {
                Integer end = ENDS.get(key);
                if (end != null && end == frame.offset) p.next = frame.offset;
                else {
                    p.incomplete = true;
                    markIncomplete(frame.apdu);
                    p.missing += frame.offset;
                    p.next = frame.offset;
                    line("[LOSS] #" + frame.apdu + " " + direction(frame.direction)
                            + " 缺失偏移 0–" + (frame.offset - 1) + "（收到后续片，标记 INCOMPLETE）");
                }
            }
            // If a command's first fragment is shorter than its total, an early line names the
            // command by its INS (byte 1) and the bytes still due; e.g. total 260 with 64 bytes
            // gives 196.
            if (frame.offset == 0 && frame.direction == 1
                    && frame.data.length >= 5 && frame.total > frame.data.length) {
                int ins = frame.data[1] & 0xff;
                line("#" + frame.apdu + " C-APDU 开始 " + command(ins)
                        + " (等待剩余 " + (frame.total - frame.data.length) + " 字节)");
            }
        }
        // Offsets below next are duplicates and are dropped. Higher offsets add the skipped range
        // to missing and assembly resumes there, so later fragments still line up; e.g. next 100
        // and offset 160 adds 60.
        if (frame.offset != p.next) {
            if (frame.offset < p.next) {
                line("[NOTICE] #" + frame.apdu + " " + direction(frame.direction)
                        + " 重复/倒退偏移 " + frame.offset);
                return;
            }
            p.incomplete = true;
            markIncomplete(frame.apdu);
            p.missing += frame.offset - p.next;
            line("[LOSS] #" + frame.apdu + " " + direction(frame.direction)
                    + " 缺失偏移 " + p.next + "–" + (frame.offset - 1) + "（INCOMPLETE）");
            p.next = frame.offset;
        }
        // The fragment must end within total; e.g. offset 250 with 20 bytes against total 256 is
        // rejected, and the whole pending part is discarded; an APDU whose part held data is marked
        // incomplete.
        if (frame.total == 0 || (frame.total != 65535 && frame.offset + frame.data.length > frame.total)
                || (frame.total == 65535 && frame.offset + frame.data.length > 65535)) {
            line("[INVALID] #" + frame.apdu + " 长度或偏移非法");
            if (p.next > 0) markIncomplete(frame.apdu);
            PENDING.remove(key);
            return;
        }
        // Example: with 240 bytes kept and a 32-byte fragment, only 16 are stored and truncated is
        // set, yet next still advances by 32.
        int remaining = Math.max(0, MAX_PREVIEW_BYTES - p.bytes.size());
        if (frame.data.length > remaining) p.truncated = true;
        p.bytes.write(frame.data, 0, Math.min(frame.data.length, remaining));
        p.next += frame.data.length;
        // With an open length (65535), bit 0 of the flags marks the last fragment.
        boolean complete = frame.total == 65535
                ? (frame.flags & 1) != 0 : p.next == p.total;
        // On completion the part is rendered, its end offset is recorded for continuation, and its
        // PENDING entry is removed.
        if (complete) {
            show(frame.apdu, frame.direction, p.bytes.toByteArray(), p.truncated,
                    p.total, p.incomplete, p.missing, frame.offset);
            ENDS.put(key, p.next);
            // Keep only the 100 most recent end offsets.
            while (ENDS.size() > 100) ENDS.remove(ENDS.keySet().iterator().next());
            PENDING.remove(key);
        }
        // Eviction takes the oldest-inserted key; re-putting an existing key on restart does not
        // move it in a LinkedHashMap's insertion order.
        while (PENDING.size() > MAX_PENDING) {
            Iterator<Map.Entry<String, Part>> i = PENDING.entrySet().iterator();
            Map.Entry<String, Part> old = i.next();
            i.remove();
            line("[INCOMPLETE] " + old.getKey() + " 等待超限，屏幕组包缓存已淘汰");
        }
    }

    private static void markIncomplete(int apdu) {
        INCOMPLETE_APDU.put(apdu, Boolean.TRUE);
        while (INCOMPLETE_APDU.size() > 100) {
            INCOMPLETE_APDU.remove(INCOMPLETE_APDU.keySet().iterator().next());
        }
    }

    /**
     * Direction 1 is a command and 2 a response; any other value is treated as a status word.
     */
    private static String direction(int d) {
        return d == 1 ? "C-APDU" : d == 2 ? "R-APDU" : "SW";
    }

    /**
     * Names for common INS values; others are shown as two hex digits, e.g. 0x12 becomes INS=12.
     */
    private static String command(int ins) {
        switch (ins) {
            case 0xa4: return "SELECT";
            case 0xb0: return "READ BINARY";
            case 0xb2: return "READ RECORD";
            case 0xc0: return "GET RESPONSE";
            case 0xd6: return "UPDATE BINARY";
            case 0xdc: return "UPDATE RECORD";
            case 0x20: return "VERIFY PIN";
            case 0x24: return "CHANGE PIN";
            case 0x26: return "DISABLE PIN";
            case 0x28: return "ENABLE PIN";
            case 0x2c: return "UNBLOCK PIN";
            case 0x70: return "MANAGE CHANNEL";
            case 0x88: return "AUTHENTICATE";
            case 0xe2: return "PRIVATE MGMT";
            default: return "INS=" + String.format(Locale.ROOT, "%02X", ins);
        }
    }

    /**
     * Commands that lost data show only the missing byte count. Otherwise the INS is stored so the
     * response with the same APDU number can be judged, and sensitive commands show only their
     * first five bytes. Responses are shown only when their command's INS is known and not
     * sensitive. Status words are always shown, and are marked if any part of that APDU lost data.
     */
    private static void show(int apdu, int direction, byte[] data, boolean truncated,
            int total, boolean incomplete, int missing, int moreOffset) {
        String suffix = incomplete ? " [INCOMPLETE]" : "";
        String prefix = "#" + apdu + " " + direction(direction) + suffix + " ";
        if (direction == 1) {
            if (incomplete) {
                line(prefix + "缺失 " + missing + " 字节；内容已遮蔽，不能还原完整命令");
                return;
            }
            // -1 marks a command of at most one byte, which has no INS and is printed without a
            // name.
            int ins = data.length > 1 ? (data[1] & 0xff) : -1;
            if (ins >= 0) {
                INS.put(apdu, ins);
                while (INS.size() > 100) INS.remove(INS.keySet().iterator().next());
            }
            String header = Hex.encode(Arrays.copyOf(data, Math.min(data.length, 5)));
            if (sensitive(ins)) {
                line(prefix + command(ins) + " " + header + " [敏感数据已隐藏]");
            } else {
                line(prefix + (ins < 0 ? "" : command(ins) + " ") + Hex.encode(data)
                        + (truncated ? " … [显示截断，原长度 " + total + "]" : ""));
            }
        } else if (direction == 2) {
            Integer ins = INS.get(apdu);
            if (ins == null || sensitive(ins)) {
                line(prefix + (ins == null ? "[响应数据已遮蔽，命令未知]" : "[敏感响应数据已隐藏]")
                        + " len=" + total + (incomplete ? " 缺失=" + missing : ""));
            } else {
                line(prefix + (incomplete ? "缺失 " + missing + "B，已收片段：" : "")
                        + Hex.encode(data) + (truncated ? " … [显示截断]" : ""));
            }
        } else {
            line(prefix + (data.length == 2 ? "SW=" : "SW 数据=") + Hex.encode(data)
                    + (truncated ? " [截断]" : "")
                    + (INCOMPLETE_APDU.containsKey(apdu) ? " [APDU INCOMPLETE：SW 不代表完整抓取]" : ""));
        }
    }

    /**
     * INS values whose command data and responses are hidden: the PIN, authenticate and update
     * commands, plus 0xE2.
     */
    private static boolean sensitive(int ins) {
        return ins == 0x20 || ins == 0x24 || ins == 0x26 || ins == 0x28
                || ins == 0x2c || ins == 0x88 || ins == 0xe2
                || ins == 0xd6 || ins == 0xdc;
    }

    /**
     * next is the expected offset, bytes holds at most MAX_PREVIEW_BYTES, missing counts skipped
     * bytes, and incomplete records any loss.
     */
    private static final class Part {
        final int total;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int next, missing;
        boolean truncated, incomplete;
        Part(int total) { this.total = total; }
    }
}

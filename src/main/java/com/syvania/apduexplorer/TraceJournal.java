/*
 * Keeps a crash-recoverable CSV journal of trace frames, one row per frame, plus a properties
 * marker in dir that names the open CSV with its route, reader, aid and session. create or resume
 * opens a journal, scan rebuilds the last sequence, last row and count from disk, append writes
 * and syncs each new row, and complete removes the marker before close. While the marker exists no
 * new recording may start and no completed log may be deleted.
 */
package com.syvania.apduexplorer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;

final class TraceJournal implements Closeable {
    static final String HEADER =
        "session,seq,apdu,dir,flags,offset,total,len,data_hex,payload_state\n";
    /**
     * Per-file cap of 8 MiB, checked when a journal is opened and before every row is written.
     */
    static final long MAX_FILE = 8L * 1024L * 1024L;
    static final long MAX_TOTAL = 32L * 1024L * 1024L;
    private static final String MARKER = "simtrace_v56_pending.properties";

    final File csv;
    final String route, reader, aid;
    final int session;
    private final File marker;
    private final RandomAccessFile file;
    private int lastSeq;
    /**
     * Holds the last row with its newline, in the same form row() produces, so a resent frame can
     * be recognised.
     */
    private String lastRow = "";
    private int count;
    // Write and sync durations (ns) of the last append().
    long writeNs, syncNs;

    private TraceJournal(File marker, File csv, String route, String reader,
            String aid, int session) throws IOException {
        this.marker = marker; this.csv = csv; this.route = route;
        this.reader = reader; this.aid = aid; this.session = session;
        file = new RandomAccessFile(csv, "rw");
        try { scan(); } catch (IOException | RuntimeException failure) { file.close(); throw failure; }
    }

    static File marker(File dir) { return new File(dir, MARKER); }
    static boolean pending(File dir) { return marker(dir).isFile(); }
    static boolean owns(File file) {
        return file.getName().matches(
            "SIMTRACE_V2_SAFE_[0-9]+_[0-9]+\\.(csv|perf\\.txt)");
    }
    static long total(File directory) throws IOException {
        File[] children = directory.listFiles();
        if (children == null) throw new IOException("日志目录不可读");
        long sum = 0L;
        for (File child : children) if (child.isFile() && owns(child)) sum += child.length();
        return sum;
    }
    static void abandon(File dir) throws IOException {
        // Only the marker goes; the CSV stays and, no longer pending, can then be removed by
        // deleteCompleted.
        Files.deleteIfExists(marker(dir).toPath());
    }
    static int deleteCompleted(File dir, File logs) throws IOException {
        if (pending(dir)) throw new IOException("存在待恢复会话，请先恢复或明确放弃本地恢复记录");
        File[] children = logs.listFiles();
        if (children == null) throw new IOException("日志目录不可读");
        int deleted = 0;
        for (File child : children)
            if (child.isFile() && owns(child)) { Files.delete(child.toPath()); deleted++; }
        return deleted;
    }
    static TraceJournal create(File dir, File logs, String route, String reader,
            String aid, int session) throws IOException {
        if (pending(dir)) throw new IOException("有待恢复会话，禁止开始新录制");
        // Requires room for one full file: with 25 MiB already used, 25 > 32 − 8 = 24 and
        // recording is refused.
        if (total(logs) > MAX_TOTAL - MAX_FILE)
            throw new IOException("日志容量不足，请先清理已完成的 V56 日志");
        File csv = new File(logs, "SIMTRACE_V2_SAFE_" + System.currentTimeMillis()
            + "_" + session + ".csv");
        if (!csv.createNewFile()) throw new IOException("日志文件已存在");
        // The header is written and synced before the marker names this file, so the file already
        // holds the header that scan expects.
        try (FileOutputStream out = new FileOutputStream(csv)) {
            out.write(HEADER.getBytes(StandardCharsets.US_ASCII)); out.getFD().sync();
        }
        Properties properties = new Properties();
        properties.setProperty("route", route); properties.setProperty("reader", reader);
        properties.setProperty("aid", aid);
        properties.setProperty("session", Integer.toString(session));
        properties.setProperty("file", csv.getName());
        // The temporary file sits in dir so the atomic move stays in one directory; the finally
        // removal only matters when writing or moving failed.
        File temp = File.createTempFile("trace_pending_", ".tmp", dir);
        try {
            try (FileOutputStream out = new FileOutputStream(temp)) {
                properties.store(out, "VSIM trace recovery (no credential)");
                out.getFD().sync();
            }
            Files.move(temp.toPath(), marker(dir).toPath(), StandardCopyOption.ATOMIC_MOVE);
        } finally { Files.deleteIfExists(temp.toPath()); }
        return new TraceJournal(marker(dir), csv, route, reader, aid, session);
    }
    static TraceJournal resume(File dir, File logs, String route, String reader,
            String aid) throws IOException {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(marker(dir))) { properties.load(in); }
        if (!route.equals(properties.getProperty("route"))
                || !reader.equals(properties.getProperty("reader"))
                || !aid.equals(properties.getProperty("aid")))
            throw new IOException("恢复目标不匹配：请连接原卡与原通道");
        String name = properties.getProperty("file", "");
        // Comparing the stored name with csv.getName() rejects names carrying a path separator,
        // and the canonical parent test rejects a file reached through a link outside logs.
        File csv = new File(logs, name);
        // Only an app-created trace CSV directly inside the log directory may be resumed.
        if (!name.equals(csv.getName())
                || !name.matches("SIMTRACE_V2_SAFE_[0-9]+_[0-9]+\\.csv")
                || !csv.isFile() || !csv.getCanonicalFile().getParentFile()
                    .equals(logs.getCanonicalFile())) {
            throw new IOException("恢复文件不存在或路径错误");
        }
        int sessionId;
        try { sessionId = Integer.parseInt(properties.getProperty("session")); }
        catch (RuntimeException rejected) { throw new IOException("恢复会话号无效"); }
        if (sessionId < 1 || sessionId > 0xffff) throw new IOException("恢复会话号无效");
        return new TraceJournal(marker(dir), csv, route, reader, aid, sessionId);
    }
    private void scan() throws IOException {
        if (file.length() > MAX_FILE) throw new IOException("日志超限");
        // The first line must equal the header without its newline; an empty file reads null and
        // is rejected.
        if (!HEADER.trim().equals(file.readLine())) throw new IOException("日志头不匹配");
        long start = file.getFilePointer();
        while (start < file.length()) {
            String line = file.readLine(); long end = file.getFilePointer();
            // readLine also returns a line cut off by end of file, so the byte just before the new
            // position shows whether the row ended with a newline.
            file.seek(end - 1L);
            boolean terminated = file.read() == '\n'; file.seek(end);
            // An unfinished last row is cut off and the cut synced, keeping every complete row
            // before it.
            if (!terminated) { file.setLength(start); file.getFD().sync(); break; }
            String[] f = line.split(",", -1); int seq;
            try {
                int row = Integer.parseInt(f[0]); seq = Integer.parseInt(f[1]);
                // A row needs ten fields, this journal's session, and a sequence above the
                // previous one and at most 0xffff: starting from 0, sequences 1, 2, 5 pass and a
                // repeated 5 fails. Rows with under two fields throw on indexing and are reported
                // alike.
                if (f.length != 10 || row != session || seq <= lastSeq
                    || seq > 0xffff) throw new IllegalArgumentException();
                lastSeq = seq;
            } catch (RuntimeException rejected) {
                throw new IOException("完整日志行损坏，禁止 ACK");
            }
            lastRow = line + "\n"; count++; start = end;
        }
        // Leaves the pointer at the end so append adds after the last complete row.
        file.seek(file.length());
    }
    static String row(SimtraceV2Frame frame) {
        String data = "", state = "OMITTED";
        // A direction-1 frame at offset 0 with 20 bytes keeps only its first 5 bytes as
        // HEADER_ONLY with len 20, a direction-3 frame at offset 0 with exactly 2 bytes keeps both
        // as STATUS_ONLY, and any other frame records only its length as OMITTED.
        if (frame.direction == 1 && frame.offset == 0 && frame.data.length >= 5) {
            data = Hex.encode(Arrays.copyOf(frame.data, 5)); state = "HEADER_ONLY";
        } else if (frame.direction == 3 && frame.offset == 0 && frame.data.length == 2) {
            data = Hex.encode(frame.data); state = "STATUS_ONLY";
        }
        return String.format(Locale.ROOT, "%d,%d,%d,%d,%d,%d,%d,%d,%s,%s\n",
            frame.session, frame.seq, frame.apdu, frame.direction, frame.flags,
            frame.offset, frame.total, frame.data.length, data, state);
    }
    boolean append(SimtraceV2Frame frame) throws IOException {
        if (frame.session != session) throw new IOException("Session mismatch, refusing ACK");
        String row = row(frame);
        writeNs = 0L; syncNs = 0L;
        // A resend of the last frame giving an identical row writes nothing, only syncs again and
        // returns false, leaving writeNs at 0.
        if (frame.seq == lastSeq && row.equals(lastRow)) {
            long sy = System.nanoTime(); file.getFD().sync(); syncNs = System.nanoTime() - sy;
            return false;
        }
        // Any other sequence at or below the last one, including the same sequence with a
        // different row, is refused.
        if (frame.seq <= lastSeq) throw new IOException("序号倒退或重复内容不一致，禁止 ACK");
        byte[] bytes = row.getBytes(StandardCharsets.US_ASCII);
        if (file.length() + bytes.length > MAX_FILE) throw new IOException("日志达到容量限制，禁止 ACK");
        long w = System.nanoTime(); file.write(bytes); writeNs = System.nanoTime() - w;
        long sy = System.nanoTime(); file.getFD().sync(); syncNs = System.nanoTime() - sy;
        lastSeq = frame.seq; lastRow = row; count++; return true;
    }
    int count() { return count; }
    int lastSeq() { return lastSeq; }
    /**
     * Syncing before deleting the marker lets the marker disappear only once the rows are on disk;
     * Files.delete throws if the marker is already gone.
     */
    void complete() throws IOException { file.getFD().sync(); Files.delete(marker.toPath()); }
    @Override public void close() throws IOException { file.close(); }
}

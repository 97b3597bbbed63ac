/*
 * Collects per-session capture counters and latency statistics and renders them as a short UI
 * summary or a key=value report. The capture loop feeds timings through the *Ns methods, frames
 * through saved() and acked(), and card status text through cardStats(), which pulls the COUNT,
 * SEQ, DROPPED and APDU fields out of a semicolon-separated string. resume() may seed the frame
 * counters once, before any frame is saved.
 */
package com.syvania.apduexplorer;

import java.util.Locale;

public final class SimtraceV2Metrics {
    /**
     * Sync interval reported in fast write mode; strict mode reports 1.
     */
    public static final int FAST_SYNC_EVERY = 16;
    private final boolean fastWrite;
    private final int emptyPollMs;
    /**
     * Start time for elapsed_ms and the save rate, taken when the object is built.
     */
    private final long startNs = System.nanoTime();
    private final Latency read = new Latency(), write = new Latency(),
            sync = new Latency(), ack = new Latency(), stats = new Latency();
    private long emptyPolls;
    private int saved, acked, missingSeq, lastSeq;
    private boolean stopRequested, drained;
    private String failure = "none";
    private String cardStats = "未读取";
    /**
     * -1 means the field was absent or unparsable in the last card stats string.
     */
    private int cardSeq = -1, cardDropped = -1, cardApdu = -1, cardCount = -1;

    public SimtraceV2Metrics(boolean fastWrite, int emptyPollMs) {
        this.fastWrite = fastWrite;
        this.emptyPollMs = emptyPollMs;
    }

    public void readNs(long ns) { read.add(ns); }
    public void writeNs(long ns) { write.add(ns); }
    public void syncNs(long ns) { sync.add(ns); }
    public void ackNs(long ns) { ack.add(ns); }
    public void statsNs(long ns) { stats.add(ns); }
    public void empty() { emptyPolls++; }

    /**
     * Sequence numbers must rise strictly, and a jump adds the skipped numbers to missingSeq.
     * Example: lastSeq 5 then seq 9 adds 3; a first seq of 4 adds 3 for seqs 1–3.
     */
    public void saved(int seq) {
        if (seq <= lastSeq) throw new IllegalArgumentException("Non-increasing TRACE seq");
        missingSeq += lastSeq == 0 ? seq - 1 : seq - lastSeq - 1;
        lastSeq = seq;
        saved++;
    }

    /**
     * Restores counters only on a fresh instance. Every sequence number up to lastSeq that was not
     * saved counts as missing; e.g. saved 90 and lastSeq 100 gives missingSeq 10.
     */
    public void resume(int saved, int lastSeq) {
        if (this.saved != 0 || this.lastSeq != 0 || saved < 0 || lastSeq < saved)
            throw new IllegalArgumentException("invalid recovery counters");
        this.saved = saved;
        this.lastSeq = lastSeq;
        missingSeq = lastSeq - saved;
    }

    public void acked() { acked++; }
    public void requestStop() { stopRequested = true; }
    public void drained() { drained = true; }
    /**
     * Line breaks are replaced so the message stays on one report line.
     */
    public void fail(String message) {
        failure = message == null ? "unknown" : message.replace('\n', ' ').replace('\r', ' ');
    }

    public void cardStats(String value) {
        cardStats = value == null ? "none" : value;
        cardCount = parseField(cardStats, "COUNT");
        cardSeq = parseField(cardStats, "SEQ");
        cardDropped = parseField(cardStats, "DROPPED");
        cardApdu = parseField(cardStats, "APDU");
    }

    /**
     * The key must begin the string or follow ';'. Example: "COUNT=3;SEQ=41" gives 41 for SEQ; a
     * missing key or a non-integer value gives -1.
     */
    private static int parseField(String s, String key) {
        String k = key + "=";
        int start = s.indexOf(k);
        while (start > 0 && s.charAt(start - 1) != ';') start = s.indexOf(k, start + 1);
        if (start < 0) return -1;
        start += k.length();
        int end = s.indexOf(';', start);
        if (end < 0) end = s.length();
        try { return Integer.parseInt(s.substring(start, end)); }
        catch (RuntimeException e) { return -1; }
    }

    private long elapsedMs() { return Math.max(0, (System.nanoTime() - startNs) / 1_000_000L); }
    private static String fmt(double v) { return String.format(Locale.ROOT, "%.2f", v); }
    /**
     * Share of a in a+b, e.g. dropped 5 and saved 95 gives 5.00%. Unknown (negative) inputs or a
     * zero sum give N/A.
     */
    private static String pct(int a, int b) {
        if (a < 0 || b < 0 || a + b == 0) return "N/A";
        return fmt(a * 100.0 / (a + b)) + "%";
    }

    public String ui() {
        return "保存=" + saved + " | ACK次数=" + acked + " | 序号缺口=" + missingSeq
                + " | COS丢片=" + (cardDropped < 0 ? "待读取" : cardDropped)
                + " | RAM待传=" + (cardCount < 0 ? "未知" : cardCount)
                + "\n耗时均值/峰值(ms)：FRAME " + read.brief()
                + "；写入 " + write.brief() + "；sync " + sync.brief()
                + "；ACK " + ack.brief()
                + "\n空轮询=" + emptyPolls + " | 模式=" + (fastWrite ? "高速定期sync" : "严格每片sync")
                + " | 空闲间隔=" + emptyPollMs + "ms";
    }

    public String report(int session, String csv) {
        StringBuilder b = new StringBuilder();
        b.append("format=VSIM_SIMTRACE_V54_PERF_V1\n");
        add(b, "session", session); add(b, "csv_file", csv);
        add(b, "write_mode", fastWrite ? "FAST_PERIODIC_SYNC" : "STRICT_EACH_FRAME_SYNC");
        add(b, "fast_sync_interval", fastWrite ? FAST_SYNC_EVERY : 1);
        add(b, "empty_poll_interval_ms", emptyPollMs);
        add(b, "elapsed_ms", elapsedMs());
        add(b, "saved_frames", saved); add(b, "acked_frames", acked);
        add(b, "missing_seq_gaps", missingSeq); add(b, "last_saved_seq", lastSeq);
        add(b, "empty_polls", emptyPolls); add(b, "stop_requested", stopRequested);
        add(b, "queue_drained_at_stop", drained);
        add(b, "card_seq", cardSeq); add(b, "card_dropped", cardDropped);
        add(b, "card_apdu", cardApdu); add(b, "card_remaining", cardCount);
        add(b, "card_drop_rate", pct(cardDropped, saved));
        add(b, "saved_per_second", elapsedMs() == 0 ? "0.00"
                : fmt(saved * 1000.0 / elapsedMs()));
        add(b, "frame_read", read.report()); add(b, "csv_write", write.report());
        add(b, "file_sync", sync.report()); add(b, "frame_ack", ack.report());
        add(b, "cos_stats", stats.report()); add(b, "failure", failure);
        return b.toString();
    }

    private static void add(StringBuilder b, String k, Object v) {
        b.append(k).append('=').append(v).append('\n');
    }

    private static final class Latency {
        /**
         * Bucket upper bounds in ms; hist has one extra bucket for anything above 1000 ms.
         */
        private static final double[] LIMITS_MS = {1, 2, 5, 10, 20, 50, 100, 250, 500, 1000};
        long count, totalNs, maxNs;
        final long[] hist = new long[LIMITS_MS.length + 1];
        /**
         * Negative durations count as 0. A value goes into the first bucket whose bound it does
         * not exceed; e.g. 3.2 ms lands in the 5 ms bucket (index 2).
         */
        void add(long ns) {
            long v = Math.max(0, ns); count++; totalNs += v;
            if (v > maxNs) maxNs = v;
            int i = 0;
            while (i < LIMITS_MS.length && v > LIMITS_MS[i] * 1_000_000d) i++;
            hist[i]++;
        }
        private double avg() { return count == 0 ? 0 : totalNs / (double) count / 1e6; }
        private double max() { return maxNs / 1e6; }
        /**
         * Returns the bound of the bucket where the running count reaches 95%, not an exact
         * percentile. Example: 20 samples need 19; if 18 fall at or below 5 ms and the next falls
         * in the 10 ms bucket, the result is 10.
         */
        private String p95Bound() {
            if (count == 0) return "N/A";
            long target = (long) Math.ceil(count * 0.95), seen = 0;
            for (int i = 0; i < hist.length; i++) {
                seen += hist[i];
                if (seen >= target) return i == LIMITS_MS.length
                        ? ">1000" : String.valueOf((int) LIMITS_MS[i]);
            }
            return "N/A";
        }
        String brief() { return fmt(avg()) + "/" + fmt(max()); }
        String report() {
            return "count:" + count + ",avg_ms:" + fmt(avg())
                    + ",max_ms:" + fmt(max()) + ",p95_upper_ms:" + p95Bound();
        }
    }
}

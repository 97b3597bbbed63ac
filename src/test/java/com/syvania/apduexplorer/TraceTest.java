/*
 * Tests SIM trace capture over OMAPI. The UI flows save a VKEY, start recording, send an APDU, and
 * then stop or recover. Unit tests cover SimtraceV2Service refusals, TraceJournal append and
 * resume rules, SimtraceV2LiveLog loss and masking, SimtraceV2Metrics and SimtraceV2Frame
 * decoding. SimtraceV2Service keeps static status and busy state, so each test starts released
 * with an empty status. Each test ends by sending ACTION_STOP and waiting until the service is no
 * longer busy. Frames for the unit tests come from frameHex, which builds a 40-byte VT v2 frame
 * with a valid CRC so that decode accepts it.
 */
package com.syvania.apduexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.syvania.apduexplorer.stubs.AppHost;
import com.syvania.apduexplorer.stubs.PhoneApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TraceTest {
    /**
     * The card accepts this VKEY for verification; serviceRefusals shows a different key being
     * rejected.
     */
    private static final String VKEY = "00112233445566778899AABBCCDDEEFF";
    private final PhoneApplication app = (PhoneApplication) RuntimeEnvironment.getApplication();
    private final Context context = app;

    /**
     * Static service state would otherwise carry over from one test into the next.
     */
    @Before public void idleService() { SimtraceV2Service.release(); SimtraceV2Service.status = ""; }
    @After public void stopCapture() {
        // Stop only a capture that is still running, then wait up to 30 s so the next test finds
        // the service idle.
        if (SimtraceV2Service.isBusy()) context.startService(new Intent(context, SimtraceV2Service.class).setAction(SimtraceV2Service.ACTION_STOP));
        AppHost.until(() -> !SimtraceV2Service.isBusy(), 30_000);
    }

    /**
     * Saves the VKEY, connects OMAPI and starts recording. The save must be confirmed before
     * connecting, and self-test adds the EF.UST select that becomes APDU #1.
     */
    private AppHost recordingOnSim1(boolean selfTest) {
        AppHost host = AppHost.launch();
        host.type("VKEY（32 HEX）", VKEY);
        host.tap("保存 VKEY");
        host.waitFor("已保存 VKEY（AndroidKeyStore 加密）", 10_000);
        host.connect("OMAPI");
        if (selfTest) host.check("自检");
        host.tap("开始");
        host.waitFor("OMAPI · 录制中", 15_000);
        return host;
    }

    /** J10: a capture with self-test, an APDU meanwhile, a stop that drains the card, then the logs deleted. */
    @Test public void captureStopDrainDelete() throws Exception {
        AppHost host = recordingOnSim1(true);
        // Self-test issues SELECT 00A4000C026F38 as the first traced C-APDU.
        host.waitFor("SELECT EF.UST SW=9000", 10_000);
        host.waitFor("#1 C-APDU SELECT 00A4000C026F38\n", 10_000);
        host.type("HEX APDU", "00A4000C023F00");
        host.tap("发送 APDU");
        // The manually sent SELECT MF is traced as APDU #2.
        host.waitFor("#2 SW SW=9000", 10_000);
        host.tap("停止");
        // Stopping drains the card's RAM buffer; 4 fragments are saved in total.
        host.waitFor("状态：已停止：保存 4 个分片；RAM 排空成功", 30_000);
        // After draining, the card reports tracing off with nothing buffered or in flight, and no
        // journal is left pending.
        assertTrue(app.card.command("OP=READ.TRACE.STATUS;", false).startsWith("TRACE=OFF;COUNT=0;INFLIGHT=0;"));
        assertFalse(TraceJournal.pending(context.getFilesDir()));
        // TraceJournal.owns selects the capture's files; two remain, and one of them is the CSV.
        File[] logs = context.getExternalFilesDir(null).listFiles((dir, name) -> TraceJournal.owns(new File(name)));
        assertEquals(2, logs.length);
        File csv = logs[0].getName().endsWith(".csv") ? logs[0] : logs[1];
        List<String> rows = Files.readAllLines(csv.toPath());
        // The CSV holds a header plus 4 fragment rows. Row 1 is the self-test command with only
        // its 5 header bytes and HEADER_ONLY, while both length columns still read 7. Row 4 is the
        // 9000 status of APDU 2, with direction 3 and STATUS_ONLY.
        assertEquals(5, rows.size());
        assertTrue(rows.get(1).matches("[0-9]+,1,1,1,1,0,7,7,00A4000C02,HEADER_ONLY"));
        assertTrue(rows.get(4).matches("[0-9]+,4,2,3,1,0,2,2,9000,STATUS_ONLY"));
        host.tap("删除日志");
        host.waitFor("已删除 2 个已完成日志文件", 1000);
    }

    /** A capture killed mid-way leaves its journal pending; 恢复 drains the card into it. */
    @Test public void recoversAnInterruptedCapture() {
        AppHost host = recordingOnSim1(false);
        host.type("HEX APDU", "00A4000C023F00");
        host.tap("发送 APDU");
        host.waitFor("已保存 2 个分片", 10_000);
        // Removing the service from the app's registry and destroying it ends the capture
        // abruptly; the journal must stay pending.
        app.services.remove(SimtraceV2Service.class.getName()).destroy();
        AppHost.until(() -> !SimtraceV2Service.isBusy(), 20_000);
        assertTrue(SimtraceV2Service.status.startsWith("停止（异常）"));
        assertTrue(TraceJournal.pending(context.getFilesDir()));
        // Starting again ends in a connection IOException here. 恢复 (recover) then drains the card
        // into the pending journal and completes it.
        host.tap("开始");
        host.waitFor("状态：停止（异常）：连接 / IOException", 15_000);
        host.tap("恢复");
        host.waitFor("状态：已停止：保存 2 个分片；RAM 排空成功", 30_000);
        assertFalse(TraceJournal.pending(context.getFilesDir()));
    }

    @Test public void serviceRefusals() throws Exception {
        // Without a prior reserveFor, the service refuses at once with a parameter error.
        Intent start = new Intent(context, SimtraceV2Service.class).setAction(SimtraceV2Service.ACTION_START)
                .putExtra("route", "OMAPI").putExtra("reader", "SIM1").putExtra("aid", "A0000000871002");
        context.startForegroundService(start);
        assertEquals("参数错误：请先连接 USIM", SimtraceV2Service.status);
        // A reservation does not make the service accept a different AID; it never becomes busy.
        assertTrue(SimtraceV2Service.reserveFor("OMAPI", "SIM1"));
        context.startForegroundService(new Intent(start).putExtra("aid", "A0000000871004"));
        assertFalse(SimtraceV2Service.isBusy());
        // The loop runs first with no saved VKEY, then with a wrong one. Both times the start must
        // fail at VKEY authentication and leave no pending journal.
        for (String saved : new String[] {null, "FFEEDDCCBBAA99887766554433221100"}) {
            if (saved != null) TraceVkeyStore.save(context, saved);
            SimtraceV2Service.status = "";
            assertTrue(SimtraceV2Service.reserveFor("OMAPI", "SIM1"));
            context.startForegroundService(start);
            AppHost.until(() -> !SimtraceV2Service.isBusy(), 20_000);
            assertEquals("停止（异常）：VKEY 认证 / IOException；检查待恢复记录", SimtraceV2Service.status);
            assertFalse(TraceJournal.pending(context.getFilesDir()));
        }
        OmapiTransport card = new OmapiTransport(context);
        // Runs anything the OmapiTransport constructor posted to the main looper before open is
        // called.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        card.open("SIM1", "A0000000871002");
        // The card rejects the wrong key; the right one sets AUTH=1 in the trace status.
        try { TraceVkeyVerifier.verify(card, "FFEEDDCCBBAA99887766554433221100"); fail(); }
        catch (IOException e) { assertEquals("VKEY 验证失败：结果：VKEY 验证失败", e.getMessage()); }
        TraceVkeyVerifier.verify(card, VKEY);
        assertEquals("1", TraceWire.field(TraceWire.send(card, "OP=READ.TRACE.STATUS;"), "AUTH"));
        card.shutdown();
    }

    @Test public void journalCutRowResendAndBackwardsSeq() throws Exception {
        File dir = context.getFilesDir(), logs = context.getExternalFilesDir(null);
        // Journal for session 7. append returns true when a frame is written, false for an exact
        // duplicate, and throws on any conflict.
        TraceJournal journal = TraceJournal.create(dir, logs, "OMAPI", "SIM1", "A0000000871002", 7);
        assertTrue(journal.append(frame(7, 1, 1, 1, "00A4000C023F00")));
        assertTrue(journal.append(frame(7, 2, 1, 3, "9000")));
        assertFalse(journal.append(frame(7, 2, 1, 3, "9000")));
        // The same seq with different data, a seq going back, or another session number are
        // errors.
        try { journal.append(frame(7, 2, 1, 3, "6A82")); fail(); } catch (IOException expected) { }
        try { journal.append(frame(7, 1, 2, 1, "00B0000001")); fail(); } catch (IOException expected) { }
        try { journal.append(frame(8, 3, 2, 1, "00B0000001")); fail(); } catch (IOException expected) { }
        journal.close();
        // Appends a truncated row with no newline, as an interrupted write would leave it.
        try (FileOutputStream out = new FileOutputStream(journal.csv, true)) { out.write("7,3,2,1,1,0,5,5,00B00".getBytes(StandardCharsets.US_ASCII)); }
        // While this journal is pending, a new one cannot be created and nothing can be deleted.
        // Resume must also match route, reader and AID.
        try { TraceJournal.create(dir, logs, "OMAPI", "SIM1", "A0000000871002", 9); fail(); } catch (IOException expected) { }
        try { TraceJournal.deleteCompleted(dir, logs); fail(); } catch (IOException expected) { }
        try { TraceJournal.resume(dir, logs, "OMAPI", "SIM2", "A0000000871002"); fail(); } catch (IOException expected) { }
        // Resume keeps only the 2 complete rows, so seq 3 can follow; the file then holds a header
        // plus 3 rows, 4 lines in all.
        TraceJournal resumed = TraceJournal.resume(dir, logs, "OMAPI", "SIM1", "A0000000871002");
        assertEquals(2, resumed.count());
        assertEquals(2, resumed.lastSeq());
        assertTrue(resumed.append(frame(7, 3, 2, 1, "00B0000001")));
        resumed.complete();
        resumed.close();
        assertEquals(4, Files.readAllLines(journal.csv.toPath()).size());
        assertEquals(1, TraceJournal.deleteCompleted(dir, logs));
    }

    @Test public void liveLogLossAndMasking() {
        // In this session, APDU 1 is VERIFY PIN and seqs 3–4 never arrive. APDU 2 gets no
        // fragments, and seq 5 arrives twice.
        SimtraceV2LiveLog.start(7);
        SimtraceV2LiveLog.accept(frame(7, 1, 1, 1, "0020000104 31323334"));
        SimtraceV2LiveLog.accept(frame(7, 2, 1, 2, "AABB"));
        SimtraceV2LiveLog.accept(frame(7, 5, 3, 1, "00B0000002"));
        SimtraceV2LiveLog.accept(frame(7, 5, 3, 2, "CCDD"));
        String log = SimtraceV2LiveLog.snapshot();
        assertTrue(log.contains("#1 C-APDU VERIFY PIN 0020000104 [敏感数据已隐藏]"));
        assertTrue(log.contains("#1 R-APDU [敏感响应数据已隐藏] len=2"));
        assertFalse(log.contains("31323334") || log.contains("AABB"));
        assertTrue(log.contains("[LOSS] SEQ 3–4 缺失"));
        assertTrue(log.contains("[LOSS] APDU #2 没有任何已保存分片"));
        assertTrue(log.contains("#3 C-APDU READ BINARY 00B0000002"));
        assertTrue(log.contains("[NOTICE] 收到非递增 SEQ=5"));
    }

    @Test public void metricsAndFrames() {
        // Saving seqs 2 and 6 leaves seq 1 and seqs 3–5 missing, 4 gaps; repeating 6 is rejected.
        SimtraceV2Metrics metrics = new SimtraceV2Metrics(false, 25);
        metrics.saved(2);
        metrics.saved(6);
        try { metrics.saved(6); fail(); } catch (IllegalArgumentException expected) { }
        metrics.cardStats("COUNT=0;SEQ=6;DROPPED=2;APDU=3;");
        // 3 200 000 ns reads as 3.20 ms for the average and the max of a single sample.
        metrics.readNs(3_200_000);
        String report = metrics.report(7, "x.csv");
        assertTrue(report.contains("missing_seq_gaps=4\n"));
        assertTrue(report.contains("card_drop_rate=50.00%\n"));
        assertTrue(report.contains("frame_read=count:1,avg_ms:3.20,max_ms:3.20,p95_upper_ms:5\n"));
        SimtraceV2Metrics resumed = new SimtraceV2Metrics(true, 120);
        // Resuming with 90 saved up to seq 100 gives a gap of 10, with COS drops still to be read.
        resumed.resume(90, 100);
        assertTrue(resumed.ui().startsWith("保存=90 | ACK次数=0 | 序号缺口=10 | COS丢片=待读取"));
        try { resumed.resume(1, 1); fail(); } catch (IllegalArgumentException expected) { }
        String hex = Hex.encode(frame(7, 2, 1, 1, "00A4000C023F00").data);
        assertEquals("00A4000C023F00", hex);
        // The CSV row lists session, seq, APDU and direction, then the raw header values at
        // offsets 11 to 16 in the order frameHex writes them, then the data hex.
        assertEquals("7,2,1,1,1,0,7,7,00A4000C023F00", frame(7, 2, 1, 1, "00A4000C023F00").csv());
        byte[] raw = Hex.decode(frameHex(7, 2, 1, 1, "9000"));
        // This flips a bit in the zero padding, which still lies inside the CRC range, so decode
        // must reject it; seq 0 is refused as well.
        raw[20] ^= 1;
        try { SimtraceV2Frame.decode(Hex.encode(raw)); fail(); } catch (IllegalArgumentException expected) { }
        try { SimtraceV2Frame.decode(frameHex(7, 0, 1, 1, "9000")); fail(); } catch (IllegalArgumentException expected) { }
    }

    private static SimtraceV2Frame frame(int session, int seq, int apdu, int direction, String data) {
        return SimtraceV2Frame.decode(frameHex(session, seq, apdu, direction, data));
    }

    /** A 40-byte VT v2 frame holding data whole, with its CRC-16/CCITT over the first 38 bytes. */
    private static String frameHex(int session, int seq, int apdu, int direction, String data) {
        byte[] d = Hex.decode(data), f = new byte[40];
        // Session, seq and APDU are 16-bit little-endian values, then direction; the data length
        // goes both in the 16-bit field at 14–15 and the byte at 16. Data starts at 17 and must
        // fit in 21 bytes to stay clear of the CRC.
        int[] header = {'V', 'T', 2, 40, session, session >> 8, seq, seq >> 8, apdu, apdu >> 8, direction, 1, 0, 0, d.length, 0, d.length};
        for (int i = 0; i < header.length; i++) f[i] = (byte) header[i];
        System.arraycopy(d, 0, f, 17, d.length);
        // Init FFFF, polynomial 1021, MSB first, over bytes 0–37; the result is stored low byte
        // first.
        int c = 0xFFFF;
        for (int i = 0; i < 38; i++) {
            c ^= (f[i] & 0xFF) << 8;
            for (int j = 0; j < 8; j++) c = ((c & 0x8000) != 0 ? (c << 1) ^ 0x1021 : c << 1) & 0xFFFF;
        }
        f[38] = (byte) c;
        f[39] = (byte) (c >> 8);
        return Hex.encode(f);
    }
}

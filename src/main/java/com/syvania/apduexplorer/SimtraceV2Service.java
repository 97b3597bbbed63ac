/*
 * Runs a foreground service that records card-side trace frames over an OMAPI or Telephony
 * transport into a local journal, and drains the card's buffer when stopped. A static reservation
 * (busy flag, route, reader) must be taken before ACTION_START. The start handler checks it and
 * releases it on any rejection, and the capture thread releases it when it ends. The worker thread
 * opens the transport, checks card and local state, authenticates with a stored VKEY, and starts
 * or resumes a session. It then loops reading frames and journals each one before acknowledging
 * it. Progress is published through the static status and performance strings, and all card
 * traffic is serialized on CARD_IO.
 */
package com.syvania.apduexplorer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

public final class SimtraceV2Service extends Service {
    public static final String ACTION_START = "com.syvania.apduexplorer.SIMTRACE_START";
    public static final String ACTION_STOP = "com.syvania.apduexplorer.SIMTRACE_STOP";
    /**
     * Volatile so a read on another thread sees the latest text the capture thread wrote; both
     * strings are replaced wholesale, never edited in place.
     */
    public static volatile String status = "未开始（如有待恢复会话，请选择恢复）";
    public static volatile String performance = "尚无性能数据";
    private static final String CHANNEL_ID = "vsim_trace_v2";
    private static final int NOTIFICATION_ID = 4202;
    /**
     * 20 s, counted from the moment the stop is sent; if the card has not drained by then, the run
     * ends as failed and the journal stays pending.
     */
    private static final long STOP_DRAIN_LIMIT_NS = 20_000_000_000L;
    /**
     * While recording, an empty frame read triggers a card status and stats query at most once per
     * 3 s; while stopping, every empty read does.
     */
    private static final long STATS_IDLE_INTERVAL_NS = 3_000_000_000L;
    private static boolean busy;
    private static String reservedRoute = "";
    private static String reservedReader = "";
    /**
     * Every card exchange in this class takes this lock; it is package-visible rather than
     * private.
     */
    static final Object CARD_IO = new Object();
    private volatile boolean stopRequested;
    private volatile Thread thread;
    private ApduTransport transport;

    public static synchronized boolean isBusy(){return busy;}
    /**
     * Takes the reservation without binding a route or reader, so allowsRoute and allowsConnection
     * then match only the empty strings.
     */
    public static boolean reserve(){synchronized(SimtraceV2Service.class){if(busy)return false;busy=true;return true;}}
    public static synchronized boolean reserveFor(String route,String reader){
        // Fails with no side effects when already busy, when the route is not one of the two
        // supported names, or when the reader is missing.
        if(busy||(!"OMAPI".equals(route)&&!"Telephony".equals(route))||reader==null||reader.isEmpty())return false;
        busy=true;reservedRoute=route;reservedReader=reader;return true;
    }
    /**
     * With no reservation every route passes; once reserved, only the recorded route does, e.g. a
     * reservation for OMAPI rejects Telephony.
     */
    public static synchronized boolean allowsRoute(String route){return !busy||reservedRoute.equals(route);}
    public static synchronized boolean allowsConnection(String route,String reader){
        return !busy||reservedRoute.equals(route)&&reservedReader.equals(reader);
    }
    public static synchronized String activeRoute(){return reservedRoute;}
    public static synchronized void release(){busy=false;reservedRoute="";reservedReader="";}
    private Notification notification(String text){return new Notification.Builder(this,CHANNEL_ID).setContentTitle("VSIM SIMTRACE V2").setContentText(text).setSmallIcon(R.mipmap.ic_launcher).setOngoing(true).build();}
    private void foreground(String route){getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL_ID,"SIMTRACE 实时采集",NotificationManager.IMPORTANCE_LOW));startForeground(NOTIFICATION_ID,notification(route+" · TRACE 实验室诊断"));}

    @Override public int onStartCommand(Intent intent,int flags,int id){
        if(intent==null)return START_NOT_STICKY;
        // A stop with no running thread ends the service directly; otherwise the capture loop
        // picks up the flag, stops the card trace and drains before exiting.
        if(ACTION_STOP.equals(intent.getAction())){stopRequested=true;if(thread==null)stopSelf();return START_NOT_STICKY;}
        // A second start while a capture thread exists is ignored, so only one capture runs per
        // service instance.
        if(!ACTION_START.equals(intent.getAction())||thread!=null)return START_NOT_STICKY;
        String route=intent.getStringExtra("route"),reader=intent.getStringExtra("reader"),aid=intent.getStringExtra("aid");
        boolean recover=intent.getBooleanExtra("recover",false),selfTest=intent.getBooleanExtra("self_test",false);
        // Poll delay after an empty read: 25 ms unless the extra is explicitly false, in which
        // case it is 120 ms.
        int pollMs=intent.getBooleanExtra("low_latency_poll",true)?25:120;
        // The caller must already hold a reservation for this exact route and reader and pass the
        // one accepted AID; any mismatch releases the reservation and stops the service.
        if(!isBusy()||!allowsConnection(route,reader)||(!"OMAPI".equals(route)&&!"Telephony".equals(route))||reader==null||reader.isEmpty()||!"A0000000871002".equals(aid)){status="参数错误：请先连接 USIM";release();stopSelf();return START_NOT_STICKY;}
        stopRequested=false;
        // The foreground state is entered before the thread starts; a runtime failure here undoes
        // the reservation so later starts are not blocked.
        try{foreground(route);thread=new Thread(()->runCapture(route,reader,aid,recover,selfTest,pollMs),"VSIM-TRACE-V56");thread.start();}
        catch(RuntimeException ex){status="前台服务启动失败";thread=null;release();stopSelf();}
        return START_NOT_STICKY;
    }

    private String send(String command)throws Exception{synchronized(CARD_IO){return TraceWire.send(transport,command);}}
    private void action(String command)throws Exception{if(!"RESULT=OK;PERSISTED=0;".equals(send(command)))throw new IOException("COS 未确认操作");}
    /**
     * Re-reads card status and fails unless the APK channel still holds authorization for this
     * exact session; it runs before every STOP and in each drain check.
     */
    private String matching(int session)throws Exception{String status=send("OP=READ.TRACE.STATUS;");if(!"APK".equals(TraceWire.field(status,"CHANNEL"))||!"1".equals(TraceWire.field(status,"AUTH"))||!Integer.toString(session).equals(TraceWire.field(status,"SESSION")))throw new IOException("卡侧会话已变化或撤权，停止操作");return status;}
    private void runCapture(String route,String reader,String aid,boolean recover,boolean selfTest,int pollMs){
        boolean started=false,stopping=false,failed=false,failedStopped=false;
        // stage is updated as the run progresses and becomes the prefix of the error text if an
        // exception ends it.
        int session=0;int count=0;TraceJournal journal=null;File csv=null;String stage="连接";String error="";
        SimtraceV2Metrics metrics=new SimtraceV2Metrics(false,pollMs);
        try{transport=route.equals("Telephony")?new TelephonyTransport(this):new OmapiTransport(this);synchronized(CARD_IO){transport.open(reader,aid);}
            File external=getExternalFilesDir(null);if(external==null)throw new IOException("应用专属日志目录不可用");
            // Recovery reuses the journal's session and file; a fresh run refuses to start while
            // any local journal is still pending.
            if(recover){journal=TraceJournal.resume(getFilesDir(),external,route,reader,aid);session=journal.session;csv=journal.csv;}else{
                if(TraceJournal.pending(getFilesDir()))throw new IOException("有待恢复记录，不能清空旧会话");}
            stage="会话检查";String cardStatus=send("OP=READ.TRACE.STATUS;");
            if(recover&&(!Integer.toString(session).equals(TraceWire.field(cardStatus,"SESSION"))||!"APK".equals(TraceWire.field(cardStatus,"CHANNEL"))))throw new IOException("原会话不存在或不匹配；保留本地记录，未修改卡");
            // A fresh session starts only on an idle card: trace off, nothing counted and nothing
            // in flight, so CLEAR never discards undrained frames.
            if(!recover&&(!"OFF".equals(TraceWire.field(cardStatus,"TRACE"))||!"0".equals(TraceWire.field(cardStatus,"COUNT"))||!"0".equals(TraceWire.field(cardStatus,"INFLIGHT"))))
                throw new IOException("卡有未结束会话或待传数据，拒绝自动清空");
            stage="VKEY 认证";String material=TraceVkeyStore.load(this);if(material==null)throw new IOException("请先验证并保存 VKEY，不继承旧授权");
            synchronized(CARD_IO){TraceVkeyVerifier.verify(transport,material);}
            // A recovered session is only stopped and drained, never recorded further.
            stage="建立或恢复会话";if(recover){matching(session);started=true;stopRequested=true;count=journal.count();metrics.resume(count,journal.lastSeq());}
            else{session=new SecureRandom().nextInt(65535)+1;journal=TraceJournal.create(getFilesDir(),external,route,reader,aid,session);csv=journal.csv;
                // The journal exists before the card is cleared, configured and started, so every
                // frame the new session produces has a place to land.
                action("OP=ACTION.TRACE.CLEAR;CONFIRM=YES;");action("OP=WRITE.TRACE.CONFIG;MODE=APK_ONLY;");
                action("OP=ACTION.TRACE.START;SESSION="+session+";");matching(session);started=true;}
            SimtraceV2LiveLog.start(session);
            status=route+" · "+(recover?"恢复排空":"录制中")+"；文件："+csv.getName();
            // The self-test sends one standard APDU and logs its last two bytes as a status word,
            // e.g. a reply ending 0x90 0x00 logs SW=9000.
            if(selfTest&&!recover){byte[]response;synchronized(CARD_IO){response=transport.transmit(new byte[]{0,(byte)0xA4,0,0x0C,2,0x6F,0x38});}
                if(response==null||response.length<2)throw new IOException("标准 APDU 自检无状态字");
                SimtraceV2LiveLog.note(String.format(Locale.ROOT,"SELECT EF.UST SW=%02X%02X",response[response.length-2]&0xFF,response[response.length-1]&0xFF));}
            long drainDeadline=0,lastStatsNanos=0,lastPerformanceNanos=0;
            while(true){stage="采集/排空";
                if(Thread.currentThread().isInterrupted())throw new IOException("线程中断，保留待恢复记录");
                // The stop is issued only once, because stopping latches true; the 20 s drain
                // deadline starts here.
                if(stopRequested&&!stopping){metrics.requestStop();matching(session);action("OP=ACTION.TRACE.STOP;");stopping=true;drainDeadline=System.nanoTime()+STOP_DRAIN_LIMIT_NS;status="正在停止并排空 RAM…";}
                if(stopping&&System.nanoTime()>drainDeadline)throw new IOException("排空超时，保留待恢复记录");
                long readStarted=System.nanoTime();
                String response=send("OP=READ.TRACE.FRAME;");metrics.readNs(System.nanoTime()-readStarted);
                if("EMPTY=1;".equals(response)){metrics.empty();
                    long idleNow=System.nanoTime();
                    if(stopping||idleNow-lastStatsNanos>=STATS_IDLE_INTERVAL_NS){
                        String drainStatus=matching(session);
                        // This is the only normal loop exit: trace off, with nothing counted or in
                        // flight. While recording, it also ends the run if the card stopped
                        // tracing on its own with an empty buffer.
                        if("OFF".equals(TraceWire.field(drainStatus,"TRACE"))&&"0".equals(TraceWire.field(drainStatus,"COUNT"))&&"0".equals(TraceWire.field(drainStatus,"INFLIGHT"))){stopping=true;metrics.drained();break;}
                        long statsStarted=System.nanoTime();metrics.cardStats(send("OP=READ.TRACE.STATS;"));metrics.statsNs(System.nanoTime()-statsStarted);lastStatsNanos=System.nanoTime();
                    }
                    performance=metrics.ui();
                    // An interrupt during this sleep throws InterruptedException, which the catch
                    // below treats as a failure.
                    Thread.sleep(pollMs);continue;}
                if(!response.startsWith("FRAMEHEX=")||!response.endsWith(";"))throw new IOException("不认识的 V2 帧响应");
                // Strips the 9-character FRAMEHEX= prefix and the trailing semicolon before
                // decoding.
                SimtraceV2Frame frame=SimtraceV2Frame.decode(response.substring(9,response.length()-1));
                // The ACK follows the journal append, so the card releases a frame only after it
                // is journaled. append returns false for a frame already held, such as one re-sent
                // after recovery; such frames are acknowledged but not counted again.
                boolean fresh=journal.append(frame);metrics.writeNs(journal.writeNs);metrics.syncNs(journal.syncNs);
                if(fresh){metrics.saved(frame.seq);count++;SimtraceV2LiveLog.accept(frame);}
                long ackStarted=System.nanoTime();action("OP=ACTION.TRACE.ACK;SEQ="+frame.seq+";");metrics.ackNs(System.nanoTime()-ackStarted);metrics.acked();
                if(!stopping)status=route+" · 录制中：已保存 "+count+" 个分片";
                // Refreshes the performance text at most every 500 ms while frames are flowing.
                if(System.nanoTime()-lastPerformanceNanos>=500_000_000L){performance=metrics.ui();lastPerformanceNanos=System.nanoTime();}
            }
            // Reached only after a full drain; any exception skips this call and leaves the
            // journal pending for recovery.
            journal.complete();
        }catch(Exception ex){failed=true;error=stage+" / "+ex.getClass().getSimpleName();metrics.fail(error);SimtraceV2LiveLog.note("录制异常，保留本地恢复记录："+error);
        }finally{
            // If an error ended recording before a stop was sent, the card trace is stopped here.
            // Final stats are read whenever a session was started, each after a session match.
            try{if(started&&!stopping){matching(session);action("OP=ACTION.TRACE.STOP;");}if(started){matching(session);metrics.cardStats(send("OP=READ.TRACE.STATS;"));}}
            catch(Exception ex){failedStopped=true;error="COS 停止/统计未确认";metrics.fail(error);}
            if(journal!=null){try{journal.close();}catch(IOException ex){failedStopped=true;error="日志关闭失败";}}
            // Shutdown errors are swallowed so the report, status and release steps below still
            // run.
            try{synchronized(CARD_IO){if(transport!=null)transport.shutdown();}}catch(RuntimeException ignored){}
            performance=metrics.ui();
            // The report sits beside the CSV, e.g. trace.csv gives trace.perf.txt; replace changes
            // every occurrence of .csv in the name.
            if(csv!=null){File perf=new File(csv.getParentFile(),csv.getName().replace(".csv",".perf.txt"));
                try(FileOutputStream output=new FileOutputStream(perf,false)){output.write(metrics.report(session,csv.getName()).getBytes(StandardCharsets.US_ASCII));output.getFD().sync();}
                catch(IOException ex){performance=performance+"\n性能报告保存失败";}}
            status=failed||failedStopped?"停止（异常）："+error+"；检查待恢复记录":"已停止：保存 "+count+" 个分片；RAM 排空成功";
            // The thread is cleared and the reservation released last, after the service has left
            // the foreground.
            SimtraceV2LiveLog.finish();stopForeground(true);stopSelf();thread=null;release();}
    }
    /**
     * The interrupt makes the loop fail rather than drain, so the journal stays pending for a
     * later recovery.
     */
    @Override public void onDestroy(){stopRequested=true;if(thread!=null)thread.interrupt();super.onDestroy();}
    @Override public IBinder onBind(Intent intent){return null;}
}

/*
 * Runs a foreground Android service that hosts the native COS engine and sends every native call
 * through one single-thread executor, so calls into NativeCos never overlap. onCreate posts the
 * ongoing notification, goes foreground and queues native initialization as the first task, so
 * every later task sees its outcome. Bound callers reach the service through LocalBinder. They
 * either wait on a blocking method from a non-main thread with a timeout, or use submit and get
 * the reply on the main looper. The initialization string is the shared gate: unless it starts
 * with "READY", work is refused before reaching native code.
 */
package com.syvania.apduexplorer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

/**
 * Foreground service owning the serialized native COS lifecycle.
 */
public final class CosService extends Service {
    private static final String CHANNEL = "vsim_cos_development";
    /**
     * Being single-threaded is what serializes the COS. A task that overruns its timeout keeps the
     * worker busy, and every later request waits behind it.
     */
    private final ExecutorService queue = Executors.newSingleThreadExecutor();
    /**
     * Used only by submit, to hand results back on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final LocalBinder binder = new LocalBinder();
    /**
     * Replaced by the result of NativeCos.init or by an "ERROR: ..." text. It is read and written
     * only on the worker thread, and the init task runs first, so no request sees "STARTING".
     */
    private String initialization = "STARTING";
    private AndroidStkRelayServer stkRelay;

    @Override public void onCreate() {
        super.onCreate();
        // The channel must exist before the notification that names it is posted by
        // startForeground. Recreating an existing channel with the same ID does not fail.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "VSIM COS Lab", NotificationManager.IMPORTANCE_LOW));
        // Tapping the notification reopens MainActivity. The immutable flag keeps other apps from
        // altering the wrapped intent.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, CHANNEL)
                .setContentTitle("VSIM COS lab running")
                .setContentText("Local FIX02 simulator — no real mobile network")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentIntent(open).setOngoing(true).build();
        startForeground(301, notification);
        // Queued after startForeground, so the service is already in the foreground while the
        // native flash file is opened.
        queue.execute(() -> {
            try {
                initialization = NativeCos.init(
                        new File(getNoBackupFilesDir(), "vsim_fix02_lab.flash").getAbsolutePath());
            } catch (Throwable throwable) {
                initialization = "ERROR: Native initialization failed: "
                        + throwable.getClass().getSimpleName();
            }
        });
    }

    @Override public IBinder onBind(Intent intent) { return binder; }

    /**
     * Runs only on the worker. Every outcome comes back as a string: the stored status when not
     * READY, the native reply, or "ERROR: <simple class name>" for an unknown operation or any
     * thrown Throwable. Only COMMAND passes the confirmed flag on.
     */
    private String invoke(String operation, String data, boolean confirmed) {
        try {
            // For example, if init failed with a link error, an "APDU" request returns "ERROR:
            // Native initialization failed: UnsatisfiedLinkError" unchanged.
            if (!initialization.startsWith("READY")) return initialization;
            switch (operation) {
                case "APDU": return NativeCos.apdu(data);
            case "STATUS": return NativeCos.status();
                case "RESET": return NativeCos.reset();
                case "COMMAND": return NativeCos.command(data, confirmed);
                case "ENVELOPE": return NativeCos.envelope(data);
                case "FETCH": return NativeCos.fetch();
                case "TP": return NativeCos.terminalProfile(data);
                case "TR": return NativeCos.terminalResponse(data);
                default: return "ERROR: Unknown operation";
            }
        } catch (Throwable throwable) {
            return "ERROR: " + throwable.getClass().getSimpleName();
        }
    }

    /** Runs one operation on the serialized COS worker and waits for its result. */
    public String executeBlocking(String operation, String data, boolean confirmed) throws Exception {
        // Waiting up to 15 seconds on the main looper would freeze the UI, so the call fails fast
        // there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Never wait for COS on Android main thread");
        }
        Future<String> request = queue.submit(() -> invoke(operation, data, confirmed));
        // invoke already turns failures into strings, so normally only the timeout escapes.
        // cancel(false) does not interrupt a native call that is running; it only stops a task
        // that has not started.
        try { return request.get(15, TimeUnit.SECONDS); }
        catch (TimeoutException exception) { request.cancel(false); throw exception; }
    }

    /** Serializes one vault profile installation on the COS worker. */
    public String installVaultProfileBlocking(VaultProfile profile, int slot) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Never wait for COS on Android main thread");
        }
        // The readiness check throws inside the task, so it reaches the caller as the unwrapped
        // IOException below.
        Future<String> request = queue.submit(() -> {
            if (!initialization.startsWith("READY")) throw new IOException("COS 尚未完成初始化");
            // The installer gets an adapter that exposes only command and reset; no other native
            // entry point is reachable from it.
            return VaultActivation.apply(profile, slot, new VaultActivation.Core() {
                @Override public String command(String text, boolean confirmed) {
                    return NativeCos.command(text, confirmed);
                }
                @Override public String reset() { return NativeCos.reset(); }
            });
        });
        // Given 45 seconds, longer than other requests. On timeout the task is not cancelled and
        // may still finish, which is why the message says the final state is unknown and asks for
        // a slot query first.
        try { return request.get(45, TimeUnit.SECONDS); }
        catch (ExecutionException exception) {
            Throwable cause = exception.getCause();
            // Checked exceptions such as the IOException above are rethrown as they are. Errors
            // are wrapped in an IOException.
            if (cause instanceof Exception) throw (Exception) cause;
            throw new IOException("COS 写号执行异常", cause);
        } catch (TimeoutException exception) {
            throw new IOException("COS 写号超时，最终状态不明确；请查询工作槽状态再决定下一步", exception);
        }
    }

    /**
     * Reads one slot snapshot on the serialized COS worker.
     *
     * <p>The query is given {@link NativeCos#command} only, always unconfirmed.
     */
    public SlotInspector.Snapshot inspectSlotBlocking(int slot) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Never wait for COS on Android main thread");
        }
        Future<SlotInspector.Snapshot> request = queue.submit(() -> {
            if (!initialization.startsWith("READY")) throw new IOException("COS 尚未完成初始化");
            return SlotInspector.query(text -> NativeCos.command(text, false), slot);
        });
        // Uses the same unwrapping as installation. On timeout the read is also left running, and
        // the caller is told the slot state could not be confirmed.
        try { return request.get(15, TimeUnit.SECONDS); }
        catch (ExecutionException exception) {
            Throwable cause = exception.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            throw new IOException("COS 读取异常", cause);
        } catch (TimeoutException exception) {
            throw new IOException("COS 读取超时，无法确认当前卡槽状态", exception);
        }
    }

    /**
     * Has no timeout and no main-thread check, because nothing waits. After onDestroy has shut the
     * queue down, execute throws RejectedExecutionException.
     */
    public void submit(String operation, String data, boolean confirmed, Consumer<String> callback) {
        queue.execute(() -> {
            String response = invoke(operation, data, confirmed);
            // The callback runs on the main thread, so it may touch views. It can still run after
            // the service is destroyed if the task was already queued.
            main.post(() -> callback.accept(response));
        });
    }

    @Override public void onDestroy() {
        // The relay is closed before the queue shuts down.
        if (stkRelay != null) { stkRelay.close(); stkRelay = null; }
        // shutdown lets queued tasks, including native calls, finish, but accepts no new ones.
        queue.shutdown();
        super.onDestroy();
    }

    /**
     * Works only for in-process binding: it returns the service object itself, so callers invoke
     * its methods directly.
     */
    public final class LocalBinder extends Binder {
        public CosService service() { return CosService.this; }
    }
}

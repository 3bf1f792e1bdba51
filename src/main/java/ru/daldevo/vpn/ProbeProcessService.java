/*
 * Starts a local SOCKS endpoint through the native runtime on a worker thread, on request from a
 * client bound through a Messenger. Messages arrive on the main looper: START copies the request
 * bundle and posts the slow start to the worker, and STOP posts a stop. Every incoming message
 * bumps a shared generation, so a later message or onDestroy makes pending work stale. The worker
 * answers with READY, carrying port and credentials, or with FAILED, and each reply echoes the
 * request's sequence so the client can match it.
 */
package ru.daldevo.vpn;

import android.content.Intent;
import android.net.Network;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicLong;

public final class ProbeProcessService extends VpnService {
    static final int START = 1, STOP = 2, READY = 3, FAILED = 4;
    private Messenger messenger;
    private HandlerThread thread;
    private final AtomicLong generation = new AtomicLong();

    @Override public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("NerloProbeCore");
        thread.start();
        Handler worker = new Handler(thread.getLooper());
        messenger = new Messenger(new Handler(getMainLooper(), message -> {
            // Taken before dispatch, so any message, even an unknown one, makes every earlier
            // queued START stale.
            long ticket = generation.incrementAndGet();
            if (message.what == STOP) { worker.post(NativeXrayRuntime::stop); return true; }
            if (message.what != START) return false;
            // Copied because the Message and its data are recycled once handleMessage returns; the
            // class loader lets the Network parcelable be read on the worker.
            final Bundle data = new Bundle(message.getData());
            data.setClassLoader(Network.class.getClassLoader());
            final Messenger replyTo = message.replyTo;
            // A missing deadline reads as 0, so elapsedRealtime is already past it and the start
            // is skipped.
            final long deadline = data.getLong("deadlineElapsed", 0L);
            worker.post(() -> {
                try {
                    // Bails out without any reply if another message arrived since, or if the
                    // deadline passed while the task waited in the queue.
                    if (ticket != generation.get() || SystemClock.elapsedRealtime() >= deadline) return;
                    Network network = data.getParcelable("network");
                    VpnDiagnostics.emit(VpnDiagnostics.Code.PROBE_CORE_BEGIN);
                    // Hands the same staleness and deadline test to the runtime as a callback.
                    final NativeXrayRuntime.Socks socks = NativeXrayRuntime.startSocks(
                            ProbeProcessService.this,
                            network,
                            data.getString("dns"),
                            data.getString("outbound"),
                            () -> ticket != generation.get() || SystemClock.elapsedRealtime() >= deadline);
                    // Rechecked after the possibly long start; a stale or late result is torn down
                    // instead of being reported.
                    if (ticket != generation.get() || SystemClock.elapsedRealtime() >= deadline) {
                        NativeXrayRuntime.stop();
                        return;
                    }
                    VpnDiagnostics.emit(VpnDiagnostics.Code.PROBE_CORE_READY);
                    Message reply = Message.obtain(null, READY);
                    Bundle out = new Bundle();
                    // The echoed sequence is the only link between a reply and its request; a
                    // missing key echoes 0.
                    out.putLong("sequence", data.getLong("sequence"));
                    out.putInt("port", socks.port);
                    out.putString("user", socks.user);
                    out.putString("password", socks.password);
                    reply.setData(out);
                    replyTo.send(reply);
                } catch (Throwable error) {
                    VpnDiagnostics.emit(VpnDiagnostics.Code.PROBE_CORE_FAILED);
                    VpnDiagnostics.reason(error);
                    NativeXrayRuntime.stop();
                    try {
                        Message reply = Message.obtain(null, FAILED);
                        Bundle out = new Bundle();
                        out.putLong("sequence", data.getLong("sequence"));
                        reply.setData(out);
                        replyTo.send(reply);
                    } catch (Exception ignored) {
                        VpnDiagnostics.emit(VpnDiagnostics.Code.PROBE_IPC_FAILED);
                    }
                }
            });
            return true;
        }));
    }
    @Override public IBinder onBind(Intent intent) { return messenger.getBinder(); }
    @Override public void onDestroy() {
        // Invalidates queued STARTs first; the stop and quitSafely run on the worker after any
        // task already queued there.
        generation.incrementAndGet();
        new Handler(thread.getLooper()).post(() -> { NativeXrayRuntime.stop(); thread.quitSafely(); });
        super.onDestroy();
    }
}

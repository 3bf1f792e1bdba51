/*
 * Reduces connection events to a fixed enum and writes only the enum name to the Android log under
 * one tag, so no messages, hosts or exception text are logged. reason picks one failure code from
 * a Throwable's type, and probeEvent maps each listed HttpsProbe code to a matching HTTPS code.
 * Both pass through emit, which asks a single process-wide RateLimiter before logging.
 */
package ru.daldevo.vpn;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;

import javax.net.ssl.SSLException;

import ru.daldevo.vpn.core.HttpsProbe;

/**
 * Fixed taxonomy and process-local rate limiter. Only {@link Code#name()} is emitted.
 */
final class VpnDiagnostics {
    static final String TAG = "NerloVpnDiag";
    /**
     * Shared by all callers in the process; its state lives only in memory and resets on restart.
     */
    private static final RateLimiter LIMITER = new RateLimiter();

    private VpnDiagnostics() {
    }

    enum Code {
        PREFLIGHT_BEGIN,
        PREFLIGHT_OK,
        PREFLIGHT_FAILED,
        ENDPOINT_DNS_BEGIN,
        ENDPOINT_DNS_OK,
        ENDPOINT_DNS_FAILED,
        SOCKET_PROTECT_OK,
        SOCKET_PROTECT_FAILED,
        SOCKET_BIND_FAILED,
        CORE_TEST_BEGIN,
        CORE_TEST_OK,
        CORE_TEST_FAILED,
        CORE_RUN_BEGIN,
        CORE_RUN_OK,
        CORE_RUN_FAILED,
        CORE_NOT_RUNNING,
        CANDIDATE_BEGIN,
        CANDIDATE_TIMEOUT,
        PROBE_PROCESS_CONNECTED,
        PROBE_PROCESS_DISCONNECTED,
        PROBE_CORE_BEGIN,
        PROBE_CORE_READY,
        PROBE_CORE_FAILED,
        PROBE_IPC_FAILED,
        TUN_CREATED,
        SERVICE_SETUP_FAILED,
        TUN_ACTIVATE_BEGIN,
        TUN_ACTIVATE_OK,
        TUN_ACTIVATE_FAILED,
        AUTO_RESTORE_BEGIN,
        AUTO_RESTORE_OS_DEFERRED,
        AUTO_DISABLED,
        SETUP_RETRY_SCHEDULED,
        SERVICE_DESTROYED,
        VPN_PERMISSION_REVOKED,
        CANDIDATE_HTTPS_BEGIN,
        TUN_HTTPS_BEGIN,
        HTTPS_CONNECT_BEGIN,
        HTTPS_TLS_BEGIN,
        HTTPS_HTTP_BEGIN,
        HTTPS_TARGET_OK,
        HTTPS_CONNECT_FAILED,
        HTTPS_TLS_FAILED,
        HTTPS_HTTP_FAILED,
        HTTPS_STATUS_MISMATCH,
        HTTPS_BODY_MISMATCH,
        HTTPS_TIMEOUT,
        HTTPS_CANCELLED,
        HTTPS_WORKER_FAILED,
        QUORUM_ZERO,
        QUORUM_ONE,
        QUORUM_TWO_OR_MORE,
        EVIDENCE_INCOMPLETE,
        DNS_FAILURE,
        TIMEOUT_FAILURE,
        TLS_FAILURE,
        OS_DENIED,
        NATIVE_LIBRARY_FAILURE,
        PLATFORM_API_FAILURE,
        IO_FAILURE,
        OTHER_FAILURE
    }

    /**
     * Uses elapsedRealtime, which does not jump when the wall clock is changed, so the time
     * windows stay consistent.
     */
    static void emit(Code code) {
        if (!LIMITER.allow(code, SystemClock.elapsedRealtime())) {
            return;
        }
        try {
            Log.i(TAG, code.name());
        } catch (RuntimeException | LinkageError ignored) {
            // Diagnostics must never affect the connection path.
        }
    }

    /**
     * Order matters. UnknownHostException, both timeout types and SSLException are IOExceptions,
     * and UnsatisfiedLinkError is a LinkageError, so the specific checks must come before the
     * general ones. A null failure matches nothing and logs OTHER_FAILURE.
     */
    static void reason(Throwable failure) {
        if (failure instanceof UnknownHostException) {
            emit(Code.DNS_FAILURE);
        } else if (failure instanceof SocketTimeoutException
                || failure instanceof InterruptedIOException) {
            emit(Code.TIMEOUT_FAILURE);
        } else if (failure instanceof SSLException) {
            emit(Code.TLS_FAILURE);
        } else if (failure instanceof SecurityException) {
            emit(Code.OS_DENIED);
        } else if (failure instanceof UnsatisfiedLinkError) {
            emit(Code.NATIVE_LIBRARY_FAILURE);
        } else if (failure instanceof LinkageError) {
            emit(Code.PLATFORM_API_FAILURE);
        } else if (failure instanceof IOException) {
            emit(Code.IO_FAILURE);
        } else {
            emit(Code.OTHER_FAILURE);
        }
    }

    /**
     * A null code is ignored. Codes without a case fall to default and log nothing.
     */
    static void probeEvent(HttpsProbe.DiagnosticCode code) {
        if (code == null) {
            return;
        }
        switch (code) {
            case CONNECT_BEGIN:
                emit(Code.HTTPS_CONNECT_BEGIN);
                break;
            case TLS_BEGIN:
                emit(Code.HTTPS_TLS_BEGIN);
                break;
            case HTTP_BEGIN:
                emit(Code.HTTPS_HTTP_BEGIN);
                break;
            case TARGET_OK:
                emit(Code.HTTPS_TARGET_OK);
                break;
            case CONNECT_FAILED:
                emit(Code.HTTPS_CONNECT_FAILED);
                break;
            case TLS_FAILED:
                emit(Code.HTTPS_TLS_FAILED);
                break;
            case HTTP_FAILED:
                emit(Code.HTTPS_HTTP_FAILED);
                break;
            case STATUS_MISMATCH:
                emit(Code.HTTPS_STATUS_MISMATCH);
                break;
            case BODY_MISMATCH:
                emit(Code.HTTPS_BODY_MISMATCH);
                break;
            case TIMEOUT:
                emit(Code.HTTPS_TIMEOUT);
                break;
            case CANCELLED:
                emit(Code.HTTPS_CANCELLED);
                break;
            case WORKER_FAILED:
                emit(Code.HTTPS_WORKER_FAILED);
                break;
            default:
                break;
        }
    }

    /**
     * Allows at most 60 emits per 60-second window, and at most one per code per second. A
     * rejected call changes no state.
     */
    static final class RateLimiter {
        private static final long WINDOW_MS = 60L * 1000L;
        private static final long SAME_CODE_MS = 1000L;
        private static final int MAX_PER_WINDOW = 60;
        /**
         * Last allowed time for each code, indexed by ordinal; -1 means never.
         */
        private final long[] last = new long[Code.values().length];
        private long windowStart = -1L;
        private int emitted;

        RateLimiter() {
            Arrays.fill(last, -1L);
        }

        synchronized boolean allow(Code code, long nowElapsedMs) {
            // A negative time is rejected outright, so it can neither start a window nor count
            // toward one.
            if (code == null || nowElapsedMs < 0L) {
                return false;
            }
            // Starts a new window on the first call, when the clock reads earlier than the window
            // start, or after 60 s. A window starting at 10000 resets at 70000, because 70000 -
            // 10000 = 60000 is not below WINDOW_MS.
            if (windowStart < 0L || nowElapsedMs < windowStart
                    || nowElapsedMs - windowStart >= WINDOW_MS) {
                windowStart = nowElapsedMs;
                emitted = 0;
            }
            long previous = last[code.ordinal()];
            // With the same code allowed at 5000, it is dropped at 5999 and allowed at 6000. A
            // time earlier than the previous one skips the per-code check. Once 60 codes are
            // emitted, everything is dropped until the window resets.
            if (emitted >= MAX_PER_WINDOW
                    || (previous >= 0L && nowElapsedMs >= previous
                    && nowElapsedMs - previous < SAME_CODE_MS)) {
                return false;
            }
            last[code.ordinal()] = nowElapsedMs;
            emitted++;
            return true;
        }
    }
}

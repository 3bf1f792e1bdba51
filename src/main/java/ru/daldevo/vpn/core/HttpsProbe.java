/*
 * Decides whether HTTPS reaches the internet through a caller-supplied socket route by fetching
 * several default or profile-supplied targets in parallel with a small TLS and HTTP/1.1 client.
 * run creates a child Cancellation scope per call and per target and submits checkTarget for each
 * target to a shared bounded worker pool. It collects results until evidence built from them
 * satisfies ConnectionPolicy, all targets answer, or the budget ends; a scheduled task cancels the
 * run scope at the budget, which closes every registered socket. checkTarget opens a socket
 * through the route, layers TLS with host-name verification, sends one GET and parses the reply
 * with readReply, line and read, each of which re-checks cancellation and recomputes the socket
 * timeout from the shared deadline. socks5 supplies a route that tunnels through a loopback proxy.
 */
package ru.daldevo.vpn.core;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.IDN;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Checks HTTPS connectivity by fetching a set of probe targets with a minimal
 * TLS/HTTP/1.1 client.
 */
public final class HttpsProbe {
    /**
     * Passed into every Evidence and to provesInternet, so results are judged against this probe
     * set identifier.
     */
    public static final String PROBE_SET_VERSION = "gans-probe-v1";
    /**
     * Expected body of the third default target; checkTarget compares it with the reply body after
     * trimming surrounding whitespace.
     */
    private static final String APPLE_BODY =
            "<HTML><HEAD><TITLE>Success</TITLE></HEAD><BODY>Success</BODY></HTML>";
    /**
     * Cap in bytes on the status line, header lines and chunk-size lines of one reply combined,
     * counting their CR and LF bytes.
     */
    private static final int MAX_HEADERS = 16 * 1024;
    /**
     * Cap on body bytes for every framing; a longer reply fails with body_too_large.
     */
    private static final int MAX_BODY = 1024;
    /**
     * Sink that ignores every event, used when the caller passes no sink or null.
     */
    private static final DiagnosticSink NO_DIAGNOSTICS = code -> {
    };
    /**
     * Single daemon thread shared by all probes that fires each run's budget cancellation; as a
     * daemon it does not keep the JVM alive.
     */
    private static final ScheduledExecutorService DEADLINES =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "GANS VPN-probe-deadline");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Shared pool of eight daemon threads with a queue of sixteen; with AbortPolicy a submit
     * beyond those is rejected, which run reports as WORKER_FAILED. Core and maximum sizes are
     * equal, so the keep-alive time does not shrink the pool.
     */
    private static final ThreadPoolExecutor TARGET_WORKERS = new ThreadPoolExecutor(
            8, 8, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(16), runnable -> {
                Thread thread = new Thread(runnable, "GANS VPN-https-target");
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.AbortPolicy());
    /**
     * Default targets: two expect an empty 204 and one expects 200 with a fixed body. They are
     * built directly as Target, so only Target's checks apply to them.
     */
    private static final List<Target> TARGETS = Collections.unmodifiableList(Arrays.asList(
            new Target("https://www.google.com/generate_204", 204, ""),
            new Target("https://cp.cloudflare.com/generate_204", 204, ""),
            new Target("https://www.apple.com/library/test/success.html", 200, APPLE_BODY)));

    /** Opens a raw socket to the target host and port; TLS is layered on by the probe. */
    public interface SocketRoute {
        /**
         * Must return a connected socket to host:port within timeoutMs. checkTarget registers the
         * returned socket itself, so a route that also registers it (as socks5 does) is harmless
         * because the socket set ignores duplicates.
         */
        Socket open(String host, int port, int timeoutMs, Cancellation cancellation)
                throws IOException;
    }

    /** Progress and failure stages reported to a {@link DiagnosticSink}. */
    public enum DiagnosticCode {
        /**
         * The BEGIN codes mark a stage as it starts; checkTarget emits one outcome code when it
         * ends normally or with an I/O or argument failure, while run emits CANCELLED or
         * WORKER_FAILED for the whole run.
         */
        CONNECT_BEGIN, TLS_BEGIN, HTTP_BEGIN, TARGET_OK, CONNECT_FAILED, TLS_FAILED,
        HTTP_FAILED, STATUS_MISMATCH, BODY_MISMATCH, TIMEOUT, CANCELLED, WORKER_FAILED
    }

    /**
     * Called synchronously on worker threads, possibly from several targets at once; any
     * RuntimeException it throws is swallowed by diagnostic.
     */
    public interface DiagnosticSink { void event(DiagnosticCode code); }

    /** One HTTPS probe target.  Construction rejects unsafe URLs. */
    public static final class ProbeTarget {
        /**
         * Normalised ASCII form of the URI, which resolveTargets hands to Target to be parsed
         * again.
         */
        public final String url;
        public final int expectedStatus;
        public final String expectedBody;
        /**
         * Lowercased host, used only to reject duplicate hosts in resolveTargets.
         */
        private final String host;

        /**
         * Validation runs in three passes, each throwing unsafe_target: sizes and status/body
         * consistency, then URI shape, then host-name rules.
         */
        public ProbeTarget(String url, int expectedStatus, String expectedBody) {
            // Only 200 and 204 are allowed, a 204 must expect an empty body, and the expected body
            // is capped at 128 UTF-8 bytes; for example (url, 204, "ok") fails here.
            if (url == null || url.length() > 512 || expectedBody == null
                    || expectedBody.getBytes(StandardCharsets.UTF_8).length > 128
                    || (expectedStatus != 200 && expectedStatus != 204)
                    || (expectedStatus == 204 && !expectedBody.isEmpty())) {
                throw new IllegalArgumentException("unsafe_target");
            }
            URI uri;
            try {
                // URI syntax errors are rethrown with the same unsafe_target message, so callers
                // see one error code for every rejection.
                uri = URI.create(url);
            } catch (IllegalArgumentException ignored) {
                throw new IllegalArgumentException("unsafe_target");
            }
            String host = uri.getHost();
            // Requires https with a host, no user info or fragment, no port or port 443, and
            // bounded path and query lengths; a backslash anywhere in the raw text is rejected
            // outright.
            if (!"https".equals(uri.getScheme()) || host == null || uri.getUserInfo() != null
                    || uri.getFragment() != null || (uri.getPort() != -1 && uri.getPort() != 443)
                    || uri.getRawAuthority() == null || url.indexOf('\\') >= 0
                    || (uri.getRawPath() != null && uri.getRawPath().length() > 384)
                    || (uri.getRawQuery() != null && uri.getRawQuery().length() > 128)) {
                throw new IllegalArgumentException("unsafe_target");
            }
            String lowerHost = host.toLowerCase(Locale.ROOT);
            if (lowerHost.endsWith(".") || lowerHost.indexOf(':') >= 0
                    || lowerHost.matches("[0-9.]+") || lowerHost.endsWith(".local")
                    || lowerHost.endsWith(".localhost") || lowerHost.endsWith(".internal")
                    || lowerHost.endsWith(".home") || lowerHost.endsWith(".lan")
                    || lowerHost.endsWith(".arpa") || lowerHost.endsWith(".onion")
                    || lowerHost.endsWith(".test") || lowerHost.endsWith(".invalid")
                    || lowerHost.endsWith(".example")) {
                throw new IllegalArgumentException("unsafe_target");
            }
            // The limit of -1 keeps empty labels, so a host such as a..b yields an empty label
            // that the length check below rejects.
            String[] labels = lowerHost.split("\\.", -1);
            // At least two labels are needed, so a bare name such as localhost fails.
            if (labels.length < 2) throw new IllegalArgumentException("unsafe_target");
            for (String label : labels) {
                if (label.length() < 1 || label.length() > 63 || label.startsWith("-")
                        || label.endsWith("-") || !label.matches("[a-z0-9-]+")) {
                    throw new IllegalArgumentException("unsafe_target");
                }
            }
            this.url = uri.toASCIIString();
            this.expectedStatus = expectedStatus;
            this.expectedBody = expectedBody;
            this.host = lowerHost;
        }
    }

    /** Cancellation scope that closes its registered sockets and cancels its child scopes. */
    public static final class Cancellation {
        /**
         * Once true it stays true; it and both sets are guarded by the instance lock.
         */
        private boolean cancelled;
        private final Set<Socket> sockets = new LinkedHashSet<>();
        private final Set<Cancellation> children = new LinkedHashSet<>();

        /**
         * After cancellation a newly registered socket is closed at once and the caller gets
         * InterruptedIOException, so no socket registered here stays open past a cancel.
         */
        public synchronized void register(Socket socket) throws IOException {
            Objects.requireNonNull(socket);
            if (cancelled) {
                close(socket);
                throw new InterruptedIOException("cancelled");
            }
            sockets.add(socket);
        }

        /**
         * Closes the socket whether or not it was registered.
         */
        public synchronized void release(Socket socket) {
            sockets.remove(socket);
            close(socket);
        }

        public synchronized boolean isCancelled() { return cancelled; }

        /** Closing the sockets unblocks any reads or writes still pending on them. */
        public synchronized void cancel() {
            // Each child is cancelled while this lock is held, so locks are taken from parent to
            // child in turn.
            cancelled = true;
            for (Cancellation child : children) child.cancel();
            children.clear();
            for (Socket socket : sockets) close(socket);
            sockets.clear();
        }

        /**
         * A child created after cancel starts out cancelled, so late work sees the cancellation
         * immediately.
         */
        synchronized Cancellation child() {
            Cancellation child = new Cancellation();
            if (cancelled) child.cancel(); else children.add(child);
            return child;
        }

        /**
         * Detaches and cancels the child, closing its sockets when a run or target ends.
         */
        synchronized void release(Cancellation child) {
            children.remove(child);
            child.cancel();
        }

        /**
         * Also throws when the thread is interrupted, so Future.cancel(true) stops a worker at its
         * next read even while its scope is live; the interrupt flag is left set.
         */
        void check() throws IOException {
            if (isCancelled() || Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("cancelled");
            }
        }

        /**
         * Close errors are ignored because the socket is being abandoned either way.
         */
        private static void close(Socket socket) {
            try { socket.close(); } catch (IOException ignored) { }
        }
    }

    private final SocketRoute route;
    private final SSLSocketFactory tls;
    /**
     * Immutable copy whose size sets how many completed results Evidence expects.
     */
    private final List<Target> targets;
    private final DiagnosticSink diagnostics;

    /**
     * Uses the default targets and the platform's default TLS socket factory.
     */
    public HttpsProbe(SocketRoute route) {
        this(route, (SSLSocketFactory) SSLSocketFactory.getDefault(), TARGETS);
    }

    /**
     * A null target list falls back to the default targets through resolveTargets.
     */
    public HttpsProbe(SocketRoute route, List<ProbeTarget> targets) {
        this(route, (SSLSocketFactory) SSLSocketFactory.getDefault(), resolveTargets(targets));
    }

    public HttpsProbe(SocketRoute route, List<ProbeTarget> targets, DiagnosticSink diagnostics) {
        this(route, (SSLSocketFactory) SSLSocketFactory.getDefault(), resolveTargets(targets),
                diagnostics);
    }

    /** Validates a profile target list and returns an unmodifiable copy of it. */
    public static List<ProbeTarget> validatedProfileTargets(List<ProbeTarget> targets) {
        // Unlike resolveTargets, a null list is an error here.
        if (targets == null) throw new IllegalArgumentException("missing_targets");
        // Called only for its checks; the converted list is discarded and the ProbeTarget list
        // itself is copied.
        resolveTargets(targets);
        return Collections.unmodifiableList(new ArrayList<>(targets));
    }

    /**
     * Converts ProbeTargets into Targets, requiring two to eight entries with distinct hosts; for
     * example three targets where two share a host fail at the second of those two.
     */
    private static List<Target> resolveTargets(List<ProbeTarget> targets) {
        if (targets == null) return TARGETS;
        if (targets.size() < 2 || targets.size() > 8) {
            throw new IllegalArgumentException("invalid_target_count");
        }
        List<Target> resolved = new ArrayList<>();
        Set<String> hosts = new HashSet<String>();
        for (ProbeTarget target : targets) {
            // A null entry is rejected with the same duplicate_target_host message.
            if (target == null || !hosts.add(target.host)) {
                throw new IllegalArgumentException("duplicate_target_host");
            }
            resolved.add(new Target(target.url, target.expectedStatus, target.expectedBody));
        }
        return resolved;
    }

    /**
     * Package-level constructor that accepts a custom TLS socket factory, with diagnostics off.
     */
    HttpsProbe(SocketRoute route, SSLSocketFactory tls, List<Target> targets) {
        this(route, tls, targets, NO_DIAGNOSTICS);
    }

    private HttpsProbe(SocketRoute route, SSLSocketFactory tls, List<Target> targets,
            DiagnosticSink diagnostics) {
        this.route = Objects.requireNonNull(route);
        this.tls = Objects.requireNonNull(tls);
        // The empty check below only matters for callers of the package-level constructor, since
        // resolveTargets never returns an empty list.
        this.targets = Collections.unmodifiableList(new ArrayList<>(targets));
        this.diagnostics = diagnostics == null ? NO_DIAGNOSTICS : diagnostics;
        if (targets.isEmpty()) throw new IllegalArgumentException("no_targets");
    }

    /**
     * Wraps the sink so a failing sink cannot change the outcome of a probe.
     */
    private void diagnostic(DiagnosticCode code) {
        try {
            diagnostics.event(code);
        } catch (RuntimeException ignored) {
            // A failing sink must not affect the probe.
        }
    }

    /**
     * Returns as soon as the collected results satisfy provesInternet before the deadline;
     * otherwise returns the completed results gathered once every target reports, the deadline
     * passes, or a scope is cancelled. The budget must be 1 to 18000 ms.
     */
    public ConnectionPolicy.Evidence run(Cancellation cancellation, long budgetMs) {
        Objects.requireNonNull(cancellation);
        if (budgetMs < 1 || budgetMs > 18_000) {
            throw new IllegalArgumentException("invalid_budget");
        }
        // Shared absolute deadline in System.nanoTime units; the per-target budgets are derived
        // from it.
        long deadline = System.nanoTime() + budgetMs * 1_000_000L;
        List<ConnectionPolicy.TargetResult> results = new ArrayList<>();
        List<Cancellation> childScopes = new ArrayList<>();
        List<Future<ConnectionPolicy.TargetResult>> pending = new ArrayList<>();
        CompletionService<ConnectionPolicy.TargetResult> completion =
                new ExecutorCompletionService<>(TARGET_WORKERS);
        // All target scopes hang off this run scope, so the deadline task cancels only this run's
        // sockets and never the caller's scope.
        Cancellation childScope = cancellation.child();
        ScheduledFuture<?> deadlineCancellation =
                DEADLINES.schedule(childScope::cancel, budgetMs, TimeUnit.MILLISECONDS);
        try {
            // A caller already cancelled or interrupted gets empty cancelled evidence without any
            // work being submitted.
            if (cancellation.isCancelled() || Thread.currentThread().isInterrupted()) {
                return evidence(results, true);
            }
            for (Target target : targets) {
                Cancellation targetScope = childScope.child();
                childScopes.add(targetScope);
                // Each worker gets the time left when it actually starts, clamped to 1 through
                // 6000 ms; for example with a 10000 ms budget and a task that waits 2000 ms in the
                // queue, it gets min(6000, 8000) = 6000 ms.
                pending.add(completion.submit(() -> checkTarget(target, targetScope,
                        (int) Math.max(1, Math.min(6_000, (deadline - System.nanoTime()) / 1_000_000L)))));
            }
            int seen = 0;
            // Collect results until every target answered, the scope is cancelled or the deadline passes.
            while (seen < targets.size()
                    && !childScope.isCancelled() && !Thread.currentThread().isInterrupted()) {
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) break;
                // Polls in slices of at most 100 ms so cancellation and interrupts are noticed
                // without waiting for a worker.
                Future<ConnectionPolicy.TargetResult> future =
                        completion.poll(Math.min(remaining, 100_000_000L), TimeUnit.NANOSECONDS);
                if (future == null) continue;
                seen++;
                // get does not block because the future came from the completion queue; an
                // unexpected worker exception surfaces as ExecutionException.
                ConnectionPolicy.TargetResult result = future.get();
                // Only targets whose TLS handshake finished are kept, so the first Evidence
                // argument is true only when every target got that far.
                if (result.completed) results.add(result);
                ConnectionPolicy.Evidence evidence =
                        evidence(results, cancellation.isCancelled());
                // Early success also requires the caller's scope to be uncancelled; cancellation
                // of the run scope alone ends the loop instead.
                if (evidence.provesInternet(PROBE_SET_VERSION) && !cancellation.isCancelled()) {
                    long successNs = System.nanoTime();
                    // Rechecked so a result arriving at or after the deadline is not returned as
                    // an early success.
                    if (successNs < deadline) {
                        return evidence;
                    }
                }
            }
            boolean cancelled = cancellation.isCancelled() || Thread.currentThread().isInterrupted();
            return evidence(results, cancelled);
        } catch (InterruptedException ignored) {
            // poll was interrupted; the interrupt flag is restored for the caller after the event
            // is reported.
            diagnostic(DiagnosticCode.CANCELLED);
            Thread.currentThread().interrupt();
            return evidence(results, true);
        } catch (ExecutionException | RejectedExecutionException ignored) {
            diagnostic(DiagnosticCode.WORKER_FAILED);
            boolean cancelledNow = cancellation.isCancelled() || Thread.currentThread().isInterrupted();
            return evidence(results, cancelledNow);
        } finally {
            // Stops the deadline timer, cancels and detaches each target scope and then the run
            // scope so open sockets close, interrupts unfinished workers, and purges cancelled
            // tasks so they stop occupying the shared queue's 16 slots.
            deadlineCancellation.cancel(false);
            for (Cancellation scope : childScopes) childScope.release(scope);
            cancellation.release(childScope);
            for (Future<ConnectionPolicy.TargetResult> future : pending) future.cancel(true);
            TARGET_WORKERS.purge();
        }
    }

    private ConnectionPolicy.Evidence evidence(
            List<ConnectionPolicy.TargetResult> results, boolean cancelled) {
        // Evidence carries whether every target completed, the probe set identifier, the kept
        // results, the target count and the cancellation flag.
        return new ConnectionPolicy.Evidence(results.size() == targets.size(), PROBE_SET_VERSION,
                results, targets.size(), cancelled);
    }

    /**
     * Runs on a pool thread; I/O and argument failures never escape but are folded into the
     * returned result and a single diagnostic.
     */
    private ConnectionPolicy.TargetResult checkTarget(
            Target t, Cancellation cancellation, int budgetMs) {
        // Per-target deadline measured from when the worker starts, independent of the run
        // deadline.
        long deadline = System.nanoTime() + budgetMs * 1_000_000L;
        Socket socket = null;
        SSLSocket tlsSocket = null;
        int status = 0;
        boolean exact = false;
        boolean redirect = false;
        boolean completed = false;
        // Tracks the last stage begun so the catch can tell connect, TLS and HTTP failures apart.
        DiagnosticCode failureStage = DiagnosticCode.CONNECT_BEGIN;
        try {
            cancellation.check();
            diagnostic(failureStage);
            // Host and port come from the parsed URI, with 443 when the URI has no port.
            socket = route.open(t.url.getHost(), t.port(), budgetMs, cancellation);
            // Registering here as well ensures cancel closes the socket whatever the route did
            // with it.
            cancellation.register(socket);
            cancellation.check();
            // remaining throws SocketTimeoutException when the budget is already spent, which maps
            // to TIMEOUT.
            socket.setSoTimeout(remaining(deadline));
            failureStage = DiagnosticCode.TLS_BEGIN;
            diagnostic(failureStage);
            // autoClose is true, so closing the TLS socket also closes the underlying one; both
            // are still registered and released separately.
            tlsSocket = (SSLSocket) tls.createSocket(socket, t.url.getHost(), t.port(), true);
            cancellation.register(tlsSocket);
            SSLParameters parameters = tlsSocket.getSSLParameters();
            // Turns on certificate host-name checking, which an SSLSocket does not perform unless
            // an identification algorithm is set.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            tlsSocket.setSSLParameters(parameters);
            List<String> protocols = new ArrayList<>();
            // Keeps only TLS 1.2 and 1.3 from what the socket supports.
            for (String protocol : tlsSocket.getSupportedProtocols()) {
                if ("TLSv1.2".equals(protocol) || "TLSv1.3".equals(protocol)) protocols.add(protocol);
            }
            // Surfaces as TLS_FAILED through the SSLException branch of the catch.
            if (protocols.isEmpty()) throw new SSLException("tls12_required");
            tlsSocket.setEnabledProtocols(protocols.toArray(new String[0]));
            tlsSocket.setSoTimeout(remaining(deadline));
            tlsSocket.startHandshake();
            // Once the handshake succeeded the target counts as completed, even if HTTP fails.
            completed = true;

            failureStage = DiagnosticCode.HTTP_BEGIN;
            diagnostic(failureStage);
            // Builds the request target from the raw path and query; for example path /a with
            // query b=1 yields GET /a?b=1, and an empty path becomes /.
            String path = t.url.getRawPath();
            if (path == null || path.isEmpty()) path = "/";
            if (t.url.getRawQuery() != null) path += "?" + t.url.getRawQuery();
            // Connection: close lets readReply treat end of stream as the end of an unframed body,
            // and identity encoding matches readReply's refusal of any other Content-Encoding.
            String request = "GET " + path + " HTTP/1.1\r\nHost: " + t.url.getHost()
                    + (t.port() == 443 ? "" : ":" + t.port())
                    + "\r\nUser-Agent: GANS VPN-Connectivity/1\r\nAccept: */*\r\n"
                    + "Accept-Encoding: identity\r\nCache-Control: no-cache, no-store\r\n"
                    + "Pragma: no-cache\r\nConnection: close\r\n\r\n";
            cancellation.check();
            tlsSocket.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
            tlsSocket.getOutputStream().flush();
            // The head-only flag is set for targets that expect 200 with no body, so their body is
            // never read.
            Reply reply = readReply(tlsSocket, deadline, cancellation,
                    t.status == 200 && t.expectedBody.isEmpty());
            status = reply.status;
            // Recorded separately because readReply returns 3xx replies without a body.
            redirect = status >= 300 && status < 400;
            // A 200 target with an empty expected body always counts as exact; for others the
            // UTF-8 decoded, trimmed body must equal the expected text, which for 204 targets is
            // the empty body readReply returns.
            exact = (t.status == 200 && t.expectedBody.isEmpty())
                    || t.expectedBody.equals(
                            new String(reply.body, StandardCharsets.UTF_8).trim());
            // A status mismatch is reported before a body mismatch, and TARGET_OK only when both
            // match.
            diagnostic(status != t.status ? DiagnosticCode.STATUS_MISMATCH
                    : !exact ? DiagnosticCode.BODY_MISMATCH : DiagnosticCode.TARGET_OK);
        } catch (IOException | IllegalArgumentException failure) {
            // Cancellation is tested first, because a socket closed by cancel fails with a plain
            // IOException that would otherwise be blamed on the current stage.
            boolean cancelledFailure = cancellation.isCancelled()
                    || Thread.currentThread().isInterrupted();
            // SocketTimeoutException is itself an InterruptedIOException, so timeouts from the
            // socket, from remaining and from check all map to TIMEOUT; a handshake failure
            // without SSLException still maps to TLS_FAILED through the stage.
            diagnostic(cancelledFailure ? DiagnosticCode.CANCELLED
                    : failure instanceof SocketTimeoutException
                    || failure instanceof InterruptedIOException ? DiagnosticCode.TIMEOUT
                    : failure instanceof SSLException || failureStage == DiagnosticCode.TLS_BEGIN
                    ? DiagnosticCode.TLS_FAILED
                    : failureStage == DiagnosticCode.CONNECT_BEGIN
                    ? DiagnosticCode.CONNECT_FAILED : DiagnosticCode.HTTP_FAILED);
        } finally {
            // Releasing closes each socket and removes it from the scope, on success as well as
            // failure.
            if (socket != null) cancellation.release(socket);
            if (tlsSocket != null) cancellation.release(tlsSocket);
        }
        // The same flag fills the last two result fields and is false when the target was
        // cancelled or its worker interrupted.
        boolean live = !cancellation.isCancelled() && !Thread.currentThread().isInterrupted();
        return new ConnectionPolicy.TargetResult(t.origin(), status, t.status, completed,
                exact, live, redirect, live);
    }

    /** Dials a domain target through an authenticated SOCKS5 proxy; TLS stays end to end. */
    public static SocketRoute socks5(int port, String username, String password) {
        // Only non-privileged ports from 1024 to 65535 are accepted for the proxy.
        if (port < 1024 || port > 65_535) throw new IllegalArgumentException("invalid_proxy_port");
        // Credentials are encoded and checked once, when the route is built, not on every
        // connection.
        final byte[] user = credential(username);
        final byte[] pass = credential(password);
        return (host, targetPort, budgetMs, cancellation) -> {
            // NO_PROXY keeps any JVM-wide proxy setting from wrapping this connection.
            Socket socket = new Socket(Proxy.NO_PROXY);
            // Registered before connecting so a cancel during connect or the handshake closes the
            // socket and aborts the wait.
            cancellation.register(socket);
            long deadline = System.nanoTime() + budgetMs * 1_000_000L;
            try {
                // The proxy is always reached on the IPv4 loopback address.
                socket.connect(new InetSocketAddress(
                        InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port), remaining(deadline));
                socket.setSoTimeout(remaining(deadline));
                InputStream input = socket.getInputStream();
                OutputStream output = socket.getOutputStream();
                // The greeting offers only method 2, username and password, and the proxy must
                // choose it.
                output.write(new byte[]{5, 1, 2});
                output.flush();
                byte[] greeting = read(socket, input, 2, deadline, cancellation);
                if (greeting[0] != 5 || greeting[1] != 2) throw new IOException("proxy_auth_required");
                // Username/password subnegotiation version 1 with length-prefixed fields;
                // credential limits each field to 1 to 255 bytes so one length byte suffices.
                output.write(1);
                output.write(user.length);
                output.write(user);
                output.write(pass.length);
                output.write(pass);
                output.flush();
                byte[] auth = read(socket, input, 2, deadline, cancellation);
                if (auth[0] != 1 || auth[1] != 0) throw new IOException("proxy_auth_failed");
        // With STD3 rules the conversion rejects hosts containing characters other than letters,
        // digits and hyphens by throwing IllegalArgumentException, which the catch below handles
        // as a RuntimeException.
        byte[] target = IDN.toASCII(host, IDN.USE_STD3_ASCII_RULES)
                .getBytes(StandardCharsets.US_ASCII);
        if (target.length < 1 || target.length > 253 || targetPort < 1 || targetPort > 65_535) {
            throw new IOException("invalid_target");
        }
        // CONNECT request with address type 3, a domain name, so the proxy resolves the host; the
        // port is written big-endian, for example 443 is sent as bytes 1 and 187.
        output.write(new byte[]{5, 1, 0, 3});
        output.write(target.length);
        output.write(target);
        output.write((targetPort >>> 8) & 0xff);
        output.write(targetPort & 0xff);
        output.flush();
                // Reply header: version 5, status 0 for success, reserved 0, then the bound
                // address type.
                byte[] response = read(socket, input, 4, deadline, cancellation);
                if (response[0] != 5 || response[1] != 0 || response[2] != 0) {
                    throw new IOException("proxy_connect_failed");
                }
                // Bound address length is 4 for IPv4, 16 for IPv6 or a length byte for a domain,
                // and any other type fails; the address and its two port bytes are then read and
                // discarded.
                int addressLength = (response[3] & 0xff) == 1 ? 4
                        : (response[3] & 0xff) == 4 ? 16
                        : (response[3] & 0xff) == 3
                        ? (read(socket, input, 1, deadline, cancellation)[0] & 0xff) : -1;
                if (addressLength < 1) throw new IOException("invalid_proxy_response");
                read(socket, input, 2 + addressLength, deadline, cancellation);
                return socket;
            } catch (IOException | RuntimeException ex) {
                cancellation.release(socket);
                throw ex;
            }
        };
    }

    /**
     * Rejects null, empty or over-255-byte UTF-8 values, matching the one-byte length fields of
     * the subnegotiation.
     */
    private static byte[] credential(String value) {
        if (value == null) throw new IllegalArgumentException("proxy_credentials_required");
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length < 1 || bytes.length > 255) {
            throw new IllegalArgumentException("invalid_proxy_credential");
        }
        return bytes;
    }

    /**
     * Resolved target that checks only scheme, host, user info, fragment and a 2xx status, so the
     * default targets skip the stricter ProbeTarget rules.
     */
    static final class Target {
        final URI url;
        final int status;
        final String expectedBody;

        Target(String url, int status, String expectedBody) {
            this.url = URI.create(url);
            this.status = status;
            this.expectedBody = expectedBody;
            if (!"https".equals(this.url.getScheme()) || this.url.getHost() == null
                    || this.url.getUserInfo() != null || this.url.getFragment() != null
                    || status < 200 || status >= 300) {
                throw new IllegalArgumentException("unsafe_target");
            }
        }

        /**
         * Falls back to 443 when the URI has no explicit port.
         */
        int port() { return url.getPort() < 0 ? 443 : url.getPort(); }
        /**
         * Origin reported in results, without path, query or port.
         */
        String origin() { return "https://" + url.getHost(); }
    }

    static final class Reply {
        final int status;
        final byte[] body;

        Reply(int status, byte[] body) { this.status = status; this.body = body; }
    }

    /**
     * Package-level entry point that always reads the body of 200 replies.
     */
    static Reply readReply(Socket socket, long deadline, Cancellation cancellation)
            throws IOException {
        return readReply(socket, deadline, cancellation, false);
    }

    /**
     * Reads one response, rejecting anything outside a strict subset of HTTP/1.1, and returns the
     * status with a body that is empty unless a 2xx body was read.
     */
    private static Reply readReply(Socket socket, long deadline, Cancellation cancellation,
            boolean allowHeadOnlyBody) throws IOException {
        InputStream input = socket.getInputStream();
        // A one-element array lets line add to one byte count across calls covering the status
        // line, headers and chunk lines.
        int[] headerBytes = new int[] { 0 };
        String statusLine = line(socket, input, deadline, cancellation, headerBytes);
        // Accepts only HTTP/1.0 or 1.1 with a three-digit status from 100 to 599, so characters 9
        // to 11 are always the digits; for example HTTP/1.1 204 No Content gives 204.
        if (!statusLine.matches("HTTP/1\\.[01] [1-5][0-9]{2}( .*)?")) {
            throw new IOException("invalid_http_status");
        }
        int status = Integer.parseInt(statusLine.substring(9, 12));
        Map<String, String> headers = new HashMap<>();
        while (true) {
            String header = line(socket, input, deadline, cancellation, headerBytes);
            if (header.isEmpty()) break;
            int colon = header.indexOf(':');
            // The header name must be non-empty and made only of token characters.
            if (colon < 1 || !header.substring(0, colon).matches("[!#$%&'*+.^_`|~0-9A-Za-z-]+")) {
                throw new IOException("invalid_header");
            }
            String name = header.substring(0, colon).toLowerCase(Locale.ROOT);
            String value = header.substring(colon + 1).trim();
            // A repeated Content-Length or Transfer-Encoding is rejected; other repeated headers
            // keep their last value.
            if (headers.containsKey(name) && ("content-length".equals(name)
                    || "transfer-encoding".equals(name))) {
                throw new IOException("ambiguous_framing");
            }
            headers.put(name, value);
            // At most 64 distinct header names are allowed.
            if (headers.size() > 64) throw new IOException("too_many_headers");
        }

        if (headers.containsKey("content-encoding")
                && !"identity".equalsIgnoreCase(headers.get("content-encoding"))) {
            throw new IOException("unexpected_encoding");
        }
        // Both framing headers together would leave the body length ambiguous.
        if (headers.containsKey("transfer-encoding") && headers.containsKey("content-length")) {
            throw new IOException("ambiguous_framing");
        }
        // A 204 may carry no Transfer-Encoding and only Content-Length 0; its body is never read.
        if (status == 204) {
            if (headers.containsKey("transfer-encoding") || headers.containsKey("content-length")
                    && !"0".equals(headers.get("content-length"))) {
                throw new IOException("unexpected_body");
            }
            return new Reply(status, new byte[0]);
        }
        // When only a 200 status is expected, the body is not read.
        if (allowHeadOnlyBody && status == 200) return new Reply(status, new byte[0]);
        // Non-2xx replies, including redirects and errors, return without reading a body because
        // checkTarget only needs their status.
        if (status < 200 || status >= 300) return new Reply(status, new byte[0]);

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (headers.containsKey("transfer-encoding")) {
            if (!"chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
                throw new IOException("unsupported_framing");
            }
            while (true) {
                String size = line(socket, input, deadline, cancellation, headerBytes);
                // A chunk size must be 1 to 8 hex digits with no extensions.
                if (!size.matches("[0-9a-fA-F]{1,8}")) throw new IOException("invalid_chunk");
                long len = Long.parseLong(size, 16);
                // Checked before reading against the space left; for example with 1000 bytes
                // already read, a chunk of 0x20 = 32 bytes fails because only 24 remain.
                if (len > MAX_BODY - body.size()) throw new IOException("body_too_large");
                if (len == 0) break;
                body.write(read(socket, input, (int) len, deadline, cancellation));
                if (!line(socket, input, deadline, cancellation, headerBytes).isEmpty()) {
                    throw new IOException("invalid_chunk_end");
                }
            }
            // After the last chunk only an empty line is accepted, so any trailer fails.
            if (!line(socket, input, deadline, cancellation, headerBytes).isEmpty()) {
                throw new IOException("unexpected_trailer");
            }
        } else if (headers.containsKey("content-length")) {
            String value = headers.get("content-length");
            // At most eight digits keeps parseInt within int range.
            if (!value.matches("[0-9]{1,8}")) throw new IOException("invalid_length");
            int length = Integer.parseInt(value);
            if (length > MAX_BODY) throw new IOException("body_too_large");
            body.write(read(socket, input, length, deadline, cancellation));
        } else {
            // Without framing the body runs to end of stream, which the Connection: close request
            // asks the server to send.
            while (true) {
                cancellation.check();
                socket.setSoTimeout(remaining(deadline));
                int next = input.read();
                if (next < 0) break;
                // Checked before writing, so exactly 1024 bytes are accepted and a 1025th byte
                // fails.
                if (body.size() >= MAX_BODY) throw new IOException("body_too_large");
                body.write(next);
            }
        }
        return new Reply(status, body.toByteArray());
    }

    /**
     * Reads one CRLF-terminated line of printable ASCII byte by byte and returns it without the
     * CRLF; a bare LF, a CR not followed by LF, or any control or non-ASCII byte fails.
     */
    private static String line(Socket socket, InputStream input, long deadline,
            Cancellation cancellation, int[] totalHeaderBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
            byte b = read(socket, input, 1, deadline, cancellation)[0];
            // Every byte, including the CR and LF, counts toward the shared MAX_HEADERS limit.
            totalHeaderBytes[0]++;
            if (totalHeaderBytes[0] > MAX_HEADERS) throw new IOException("headers_too_large");
            if (b == '\r') {
                if (read(socket, input, 1, deadline, cancellation)[0] != '\n'
                        || ++totalHeaderBytes[0] > MAX_HEADERS) throw new IOException("invalid_line");
                return new String(out.toByteArray(), StandardCharsets.US_ASCII);
            }
            if (b == '\n' || (b & 0xff) < 0x20 || (b & 0xff) > 0x7e) {
                throw new IOException("invalid_header_character");
            }
            out.write(b);
        }
    }

    /**
     * Fills exactly length bytes, resetting the socket timeout from the deadline before each read
     * so one slow peer cannot outlast the overall budget; an early end of stream fails with
     * EOFException.
     */
    private static byte[] read(Socket socket, InputStream input, int length, long deadline,
            Cancellation cancellation) throws IOException {
        byte[] data = new byte[length];
        int offset = 0;
        while (offset < length) {
            cancellation.check();
            socket.setSoTimeout(remaining(deadline));
            int count = input.read(data, offset, length - offset);
            if (count < 0) throw new EOFException("truncated_response");
            offset += count;
        }
        return data;
    }

    /**
     * Converts time left into a socket timeout of at least 1 ms, since 0 would mean no timeout;
     * for example 0.4 ms left gives 1, and a passed deadline throws SocketTimeoutException.
     */
    private static int remaining(long deadline) throws SocketTimeoutException {
        long ns = deadline - System.nanoTime();
        if (ns <= 0) throw new SocketTimeoutException("probe_deadline");
        return (int) Math.max(1, Math.min(Integer.MAX_VALUE, ns / 1_000_000L));
    }
}

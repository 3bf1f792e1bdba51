/*
 * Talks JSON over HTTPS to one fixed origin for account, subscription, commerce, chat, call and
 * media features. Public methods validate their arguments and build a path or body. Account and
 * profile calls then pass through queuedRequest, which waits on a fair lock inside a per-thread
 * RequestLifetime. Chat and call calls take their own monitor and go straight to requestInternal,
 * which whitelists the path and method, takes a session ticket, sends the request and turns the
 * bounded response into JSON or a typed exception. Media, avatar and video downloads follow the
 * same pattern with independent tickets and scheduled deadlines. Each in-flight connection is
 * recorded under the instance monitor so clearSession and cancelPendingRequests can disconnect it
 * from another thread.
 */
package ru.daldevo.vpn;

import android.content.Context;
import android.net.Network;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NerloApiClient {
    public static final String ORIGIN = "https://service.example";
    /**
     * 2 MiB, i.e. 2,097,152 bytes: the cap for JSON responses and avatar images, doubled to 4 MiB
     * for profile responses.
     */
    private static final int MAX_BODY = 2 * 1024 * 1024;
    /**
     * Consulted by requestInternal only when the caller passed no Network and
     * RecoveryRoutePolicy.permits(path) is true; if it returns null, the default route is used.
     */
    public interface RecoveryNetworkProvider {
        Network network();
    }

    /**
     * Two daemon threads run the lifetime-expiry timers and the disconnects of JSON requests, so a
     * hung request never keeps the process alive.
     */
    private static final ScheduledExecutorService REQUEST_DEADLINES = Executors.newScheduledThreadPool(2, r -> {
        Thread thread = new Thread(r, "gans-request-deadline");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Runs the 20 s and 60 s timers that disconnect avatar and media connections or cancel a video
     * transfer; one thread is enough because each task only flips state or closes a socket.
     */
    private static final ScheduledExecutorService MEDIA_DEADLINE = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "gans-media-deadline");
        thread.setDaemon(true);
        return thread;
    });

    private final SessionResponseGuard session;
    /**
     * Fair, so threads waiting in queuedRequest get the lock roughly in arrival order; chat and
     * call requests never take it and use the monitors below instead.
     */
    private final ReentrantLock requestQueue = new ReentrantLock(true);
    /**
     * Lifetime bound to the current thread, either by withRequestLifetime or for one call by
     * queuedRequest; requestInternal reuses it, so timeouts and deadlines come from the same
     * budget as the time spent queuing.
     */
    private final ThreadLocal<RequestLifetime> callerLifetime = new ThreadLocal<>();
    /**
     * Serialises chat and media requests; kept apart from callQueue so a call poll and a chat
     * request can run at the same time.
     */
    private final Object communityQueue = new Object();
    private final Object callQueue = new Object();
    /**
     * These slots are guarded by this, set when a request starts and cleared in its finally block
     * only if they still hold that same object, so a finished request never clears a newer one;
     * activeCommunityConnection is shared by JSON chat requests and mediaRequest.
     */
    private HttpsURLConnection activeConnection;
    private HttpsURLConnection activeCommunityConnection;
    private HttpsURLConnection activeCallConnection;
    private HttpsURLConnection activeAvatarConnection;
    private VideoTransfer activeVideoTransfer;
    /**
     * Volatile because it can be set from any thread; requestInternal reads it once into a local.
     */
    private volatile RecoveryNetworkProvider recoveryNetworkProvider;

    public void setRecoveryNetworkProvider(RecoveryNetworkProvider provider) {
        recoveryNetworkProvider = provider;
    }

    public NerloApiClient() {
        session = new SessionResponseGuard();
    }

    public NerloApiClient(Context context) {
        this.session = new SessionResponseGuard(new EncryptedSessionVault(context));
    }

    /**
     * All slots are swapped out under the monitor and disconnected after it is released, so
     * disconnecting never blocks threads that are registering new requests; it differs from
     * cancelPendingRequests only by calling session.clear instead of session.cancel.
     */
    public void clearSession() {
        HttpsURLConnection connection;
        HttpsURLConnection community;
        HttpsURLConnection call;
        HttpsURLConnection avatar;
        VideoTransfer video;
        synchronized (this) {
            session.clear();
            connection = activeConnection;
            activeConnection = null;
            community = activeCommunityConnection;
            activeCommunityConnection = null;
            call = activeCallConnection;
            activeCallConnection = null;
            avatar = activeAvatarConnection;
            activeAvatarConnection = null;
            video = activeVideoTransfer;
            activeVideoTransfer = null;
        }
        if (connection != null) connection.disconnect();
        if (community != null) community.disconnect();
        if (call != null) call.disconnect();
        if (avatar != null) avatar.disconnect();
        if (video != null) video.cancel();
    }

    public boolean hasSession() {
        return session.present();
    }

    public boolean isSessionPersisted() {
        return session.isPersisted();
    }

    /**
     * Nesting is rejected, because an already bound lifetime would be replaced and then removed
     * too early. The lifetime is checked before binding. Every request made on this thread inside
     * the callable shares it, and queuedRequest neither creates nor closes its own. The binding is
     * removed even when the callable throws, but the lifetime itself is not closed here; it stays
     * with the caller.
     */
    public <T> T withRequestLifetime(RequestLifetime lifetime, Callable<T> callable) throws Exception {
        if (lifetime == null || callable == null || callerLifetime.get() != null) {
            throw new IllegalArgumentException("Invalid request lifetime");
        }
        lifetime.check();
        callerLifetime.set(lifetime);
        try {
            return callable.call();
        } finally {
            callerLifetime.remove();
        }
    }

    /**
     * False on any thread with no bound lifetime, and false once the thread is interrupted.
     */
    public boolean currentRequestActive() {
        RequestLifetime lifetime = callerLifetime.get();
        return lifetime != null && lifetime.active() && !Thread.currentThread().isInterrupted();
    }

    /**
     * Same sweep as clearSession, but session.cancel is called, so the stored session is kept
     * while every in-flight connection and video transfer is dropped.
     */
    public void cancelPendingRequests() {
        HttpsURLConnection connection;
        HttpsURLConnection community;
        HttpsURLConnection call;
        HttpsURLConnection avatar;
        VideoTransfer video;
        synchronized (this) {
            session.cancel();
            connection = activeConnection;
            activeConnection = null;
            community = activeCommunityConnection;
            activeCommunityConnection = null;
            call = activeCallConnection;
            activeCallConnection = null;
            avatar = activeAvatarConnection;
            activeAvatarConnection = null;
            video = activeVideoTransfer;
            activeVideoTransfer = null;
        }
        if (connection != null) connection.disconnect();
        if (community != null) community.disconnect();
        if (call != null) call.disconnect();
        if (avatar != null) avatar.disconnect();
        if (video != null) video.cancel();
    }

    public JSONObject getBootstrap() throws Exception {
        return request("/api/bootstrap", null);
    }

    public JSONObject getChallenge() throws Exception {
        return request("/api/challenge", null);
    }

    public JSONObject getAccount() throws Exception {
        return request("/api/mobile/v1/account", null);
    }

    /**
     * The device object must carry an id; it is wrapped with schemaVersion 1, and the non-null
     * body turns the call into a POST.
     */
    public JSONObject getAccount(JSONObject device) throws Exception {
        if (device == null || !device.has("id")) throw new IOException("Не удалось определить это устройство");
        return request("/api/mobile/v1/account", new JSONObject().put("schemaVersion", 1).put("device", device));
    }

    /**
     * The offset must be a multiple of 100 from 0 to 10,000: 200 passes, while 150 and 10,100 are
     * rejected, which allows at most 101 pages.
     */
    public JSONObject getAccountPage(JSONObject device, int offset) throws Exception {
        if (device == null || !device.has("id") || offset < 0 || offset > 10_000 || offset % 100 != 0) {
            throw new IOException("Недопустимая страница подписок");
        }
        return request("/api/mobile/v1/account", new JSONObject().put("schemaVersion", 1)
                .put("device", device).put("offset", offset));
    }

    public JSONObject getCommerce() throws Exception {
        return request("/api/mobile/v1/commerce", null);
    }

    /**
     * The regex allows only letters, digits, underscore and hyphen, so the id needs no URL
     * encoding and matches the orderId pattern that requestInternal whitelists.
     */
    public JSONObject getCommerceOrder(String orderId) throws Exception {
        if (orderId == null || !orderId.matches("[A-Za-z0-9_-]{1,128}")) {
            throw new IOException("Недопустимый номер заказа");
        }
        return request("/api/mobile/v1/commerce?orderId=" + orderId, null);
    }

    public JSONObject createCommerceOrder(JSONObject body) throws Exception {
        return request("/api/mobile/v1/commerce", body);
    }

    /**
     * Only two actions map to a path; any other value, including a missing action, which optString
     * reads as empty, is rejected before anything is sent.
     */
    public JSONObject auth(JSONObject body) throws Exception {
        String path = "";
        String action = body.optString("action");
        if ("activate_subscription".equals(action)) path = "/api/mobile/v1/auth/activate";
        else if ("logout".equals(action)) path = "/api/mobile/v1/logout";
        if (path.isEmpty()) throw new IOException("В GANS используется ключ или открытие подписки");
        return request(path, body);
    }

    /**
     * canApply is evaluated once, before the request is queued, and a null supplier counts as a
     * refusal.
     */
    public JSONObject auth(JSONObject body, BooleanSupplier canApply) throws Exception {
        if (canApply == null || !canApply.getAsBoolean()) throw new IOException("Запрос отменён");
        return auth(body);
    }

    /**
     * The mode is one of nine fixed words, so it is inserted unencoded; peer and query are
     * URL-encoded, so "a b" becomes "a+b". Null peer or query becomes empty, and the length and
     * page limits are checked after that substitution.
     */
    public JSONObject getCommunity(String mode, String peer, String query, int page) throws Exception {
        if (mode == null || !Arrays.asList("access","global","direct","directs","people","unread","privacy",
                "friend_requests","call_requests").contains(mode)) {
            throw new IOException("Недопустимый раздел чата");
        }
        if (peer == null) peer = "";
        if (query == null) query = "";
        if (peer.length() > 128 || query.length() > 60 || page < 0 || page > 1000) {
            throw new IOException("Недопустимый запрос чата");
        }
        String path = "/api/community?mode=" + mode + "&peer=" + URLEncoder.encode(peer, "UTF-8")
                + "&q=" + URLEncoder.encode(query, "UTF-8") + "&page=" + page;
        // The monitor is held for the whole request, and no lifetime wait happens here, so
        // requestInternal makes a 15 s lifetime unless the caller bound one.
        synchronized (communityQueue) { return requestInternal(path, null, null); }
    }

    /**
     * Used from push handling; these two helpers call requestInternal without taking
     * communityQueue or callQueue.
     */
    JSONObject getUnreadForPush() throws Exception {
        return requestInternal("/api/community?mode=unread&peer=&q=&page=0", null, null);
    }

    JSONObject getIncomingCallsForPush() throws Exception {
        return requestInternal("/api/community/calls", null, null);
    }

    public JSONObject postCommunity(JSONObject body) throws Exception {
        // The size limit counts UTF-8 bytes of the serialised body, 65,536 at most, so roughly
        // 32,000 Cyrillic characters at two bytes each.
        if (body == null || body.toString().getBytes(StandardCharsets.UTF_8).length > 64 * 1024) {
            throw new IOException("Сообщение слишком большое");
        }
        // An unknown or missing action is rejected before any connection is opened.
        if (!Arrays.asList("send","read_channel","ack_delivery","privacy","add_contact","respond_friend_request",
                "request_admin_call","respond_admin_call","join","delete_own_message","admin_delete_message",
                "delete_for_me","clear_for_me").contains(body.optString("action"))) {
            throw new IOException("Недопустимое действие чата");
        }
        synchronized (communityQueue) { return requestInternal("/api/community", body, null); }
    }

    /**
     * Only the first 50 entries are looked at, entries that fail the id pattern are dropped
     * without error, and nothing is posted when none survive; ["a1", "bad id", "x"] sends ["a1",
     * "x"].
     */
    public void acknowledgeCommunityDelivery(JSONObject incoming) throws Exception {
        if (incoming == null) return;
        JSONArray ids = incoming.optJSONArray("deliveryIds");
        if (ids == null || ids.length() == 0) return;
        JSONArray valid = new JSONArray();
        for (int i = 0; i < Math.min(50, ids.length()); i++) {
            String id = ids.optString(i, "");
            if (id.matches("[A-Za-z0-9_-]{1,128}")) valid.put(id);
        }
        if (valid.length() == 0) return;
        postCommunity(new JSONObject().put("action", "ack_delivery").put("messageIds", valid));
    }

    /**
     * callQueue makes call polls, ICE lookups and call posts run one at a time.
     */
    public JSONObject getIncomingCommunityCalls() throws Exception {
        synchronized (callQueue) { return requestInternal("/api/community/calls", null, null); }
    }

    public JSONObject getCommunityIce() throws Exception {
        synchronized (callQueue) { return requestInternal("/api/community/calls?ice=1", null, null); }
    }

    /**
     * 9,007,199,254,740,991 is 2^53 − 1, the largest integer a JSON number holds exactly as a
     * double; it has 16 digits, which fits the after=[0-9]{1,16} part of the call path pattern in
     * requestInternal.
     */
    public JSONObject getCommunityCall(String id, long after) throws Exception {
        if (id == null || !id.matches("[A-Za-z0-9_-]{1,128}") || after < 0 || after > 9_007_199_254_740_991L) {
            throw new IOException("Недопустимый запрос звонка");
        }
        synchronized (callQueue) {
            return requestInternal("/api/community/calls?id=" + id + "&after=" + after, null, null);
        }
    }

    public JSONObject postCommunityCall(JSONObject body) throws Exception {
        return postCommunityCall(body, null);
    }

    /**
     * The body is capped at 74,000 UTF-8 bytes and limited to four actions; canApply is forwarded
     * to session.beginRequest rather than checked here.
     */
    public JSONObject postCommunityCall(JSONObject body, BooleanSupplier canApply) throws Exception {
        if (body == null || body.toString().getBytes(StandardCharsets.UTF_8).length > 74_000
                || !Arrays.asList("start","accept","leave","signal").contains(body.optString("action"))) {
            throw new IOException("Недопустимый запрос звонка");
        }
        synchronized (callQueue) { return requestInternal("/api/community/calls", body, null, canApply); }
    }

    /**
     * The returned ChatMediaData owns the downloaded bytes; mediaRequest does not wipe them.
     */
    public ChatMediaData downloadCommunityMedia(String id) throws Exception {
        if (id == null || !id.matches("[A-Za-z0-9_-]{1,128}")) throw new IOException("Недопустимое вложение");
        synchronized (communityQueue) { return mediaRequest(id, null); }
    }

    /**
     * Streams a chat video to a temporary file instead of memory. The transfer is registered as
     * activeVideoTransfer under the same monitor as the ticket, so clearSession can cancel it.
     * attach throws if a cancel came in meanwhile, and after 60 s the deadline cancels the
     * transfer, which disconnects the connection.
     */
    public File downloadCommunityVideoToCache(String id, File cacheDir, VideoTransfer transfer) throws Exception {
        if (id == null || !id.matches("[A-Za-z0-9_-]{1,128}") || cacheDir == null || !cacheDir.isDirectory()
                || transfer == null) throw new IOException("Недопустимое видео");
        transfer.check();
        HttpsURLConnection connection = (HttpsURLConnection) new URL(ORIGIN + "/api/community/media?id=" + id)
                .openConnection();
        ScheduledFuture<?> deadline = null;
        File part = null;
        boolean completed = false;
        try {
            SessionResponseGuard.Ticket ticket;
            synchronized (this) {
                transfer.check();
                ticket = session.beginIndependent();
                activeVideoTransfer = transfer;
            }
            transfer.attach(connection);
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(20_000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-store");
            connection.setRequestProperty("User-Agent", "GansAndroid/1.0.0");
            if (!ticket.cookieHeader.isEmpty()) connection.setRequestProperty("Cookie", ticket.cookieHeader);
            deadline = MEDIA_DEADLINE.schedule(transfer::cancel, 60, TimeUnit.SECONDS);
            // Stays -1 if getResponseCode never returned; the catch block also sends a 403 to fail
            // as -1.
            int status = -1;
            try {
                transfer.check();
                // The session check is repeated before and after each blocking step, so anything
                // the guard notices while the request is waiting stops the download before more
                // data is used.
                session.requireCurrent(ticket.generation);
                status = connection.getResponseCode();
                transfer.check();
                session.requireCurrent(ticket.generation);
                // Redirects are not followed, so a 3xx arrives here as a status and fails the
                // download.
                if (status >= 300 && status < 400) throw new IOException("Перенаправление вложения отклонено");
                if (status != 200) throw new IOException("Не удалось загрузить видео");
                String type = connection.getContentType();
                // Parameters are dropped and case is folded, so "Video/MP4; codecs=avc1" becomes
                // "video/mp4".
                String mime = type == null ? "" : type.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
                if (!Arrays.asList("video/mp4", "video/quicktime", "video/webm").contains(mime)) {
                    throw new IOException("Сервер вернул не видео");
                }
                // An unknown length reads as -1 and passes this check; the copy below still
                // enforces the same 20 MiB limit on the bytes actually received.
                if (connection.getContentLengthLong() > 20 * 1024 * 1024) {
                    throw new IOException("Видео слишком большое");
                }
                File directory = new File(cacheDir, "chat-news-video");
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("Не удалось подготовить видео");
                }
                // The suffix follows the MIME type: QuickTime gets .mov, WebM gets .webm, and MP4
                // gets .mp4.
                part = File.createTempFile("gans-news-", "video/quicktime".equals(mime)
                        ? ".mov" : "video/webm".equals(mime) ? ".webm" : ".mp4", directory);
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(part)) {
                    // The callback runs the cancellation and session checks again while the copy
                    // is in progress, so a cancel or session change stops the write part-way.
                    NewsVideoTransfer.copy(input, output, 20 * 1024 * 1024, () -> {
                        transfer.check();
                        session.requireCurrent(ticket.generation);
                    });
                }
                transfer.check();
                session.requireCurrent(ticket.generation);
                // The session takes the response headers only after the whole file is on disk and
                // the final checks pass.
                session.accept(ticket.generation, connection.getHeaderFields());
            } catch (Exception error) {
                // fail() always throws
                session.fail(ticket.generation, status == 403 ? -1 : status, error);
                throw new AssertionError("Unreachable");
            }
            completed = true;
            return part;
        } finally {
            // The deadline is cancelled first so it cannot fire against a transfer that has
            // already ended.
            if (deadline != null) deadline.cancel(false);
            // A partly written file is removed unless the download completed
            if (!completed && part != null && part.isFile()) part.delete();
            // The slot is cleared only if it still holds this transfer, since a later download may
            // have replaced it.
            transfer.detach(connection); synchronized (this) { if (activeVideoTransfer == transfer) activeVideoTransfer = null; }
            connection.disconnect();
        }
    }

    /**
     * Reads one avatar into memory. The id is limited to 100 characters, a 404 returns null, and a
     * 20 s deadline disconnects the connection, which makes a blocked read throw.
     */
    public byte[] downloadCommunityAvatar(String id) throws Exception {
        if (id == null || !id.matches("[A-Za-z0-9_-]{1,100}")) {
            throw new IOException("Недопустимый участник");
        }
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
                ORIGIN + "/api/community/avatar?id=" + id).openConnection();
        SessionResponseGuard.Ticket ticket;
        synchronized (this) {
            ticket = session.beginIndependent();
            activeAvatarConnection = connection;
        }
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(10_000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-store");
        connection.setRequestProperty("User-Agent", "GansAndroid/1.0.0");
        if (!ticket.cookieHeader.isEmpty()) connection.setRequestProperty("Cookie", ticket.cookieHeader);
        ScheduledFuture<?> deadline = MEDIA_DEADLINE.schedule(connection::disconnect, 20, TimeUnit.SECONDS);
        int status = -1;
        try {
            session.requireCurrent(ticket.generation);
            status = connection.getResponseCode();
            session.requireCurrent(ticket.generation);
            // A 404 returns before session.accept runs; the finally block still cancels the
            // deadline and disconnects.
            if (status == 404) return null;
            if (status != 200) throw new IOException("Аватарка недоступна");
            String type = connection.getContentType();
            String mime = type == null ? "" : type.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
            if (!Arrays.asList("image/jpeg", "image/png", "image/webp", "image/gif").contains(mime)) {
                throw new IOException("Сервер вернул не изображение");
            }
            // Both the declared length and the bytes actually read are capped at MAX_BODY:
            // 2,097,152 bytes pass, and one byte more fails.
            if (connection.getContentLengthLong() > MAX_BODY) {
                throw new IOException("Изображение слишком большое");
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    session.requireCurrent(ticket.generation);
                    if (output.size() + read > MAX_BODY) {
                        throw new IOException("Изображение слишком большое");
                    }
                    output.write(buffer, 0, read);
                }
                session.accept(ticket.generation, connection.getHeaderFields());
                return output.toByteArray();
            }
        } catch (Exception error) {
            // Unlike the media and video paths, a 403 reaches fail with its real status.
            session.fail(ticket.generation, status, error);
            throw new AssertionError("Unreachable");
        } finally {
            deadline.cancel(false);
            synchronized (this) {
                if (activeAvatarConnection == connection) activeAvatarConnection = null;
            }
            connection.disconnect();
        }
    }

    /**
     * The media is validated before the queue is taken, and the reply bytes are erased in finally
     * even when JSON parsing throws.
     */
    public JSONObject uploadCommunityMedia(ChatMediaData media) throws Exception {
        if (media == null) throw new IOException("Выберите вложение");
        media.validate();
        synchronized (communityQueue) {
            ChatMediaData result = mediaRequest(null, media);
            try {
                return new JSONObject(new String(result.bytes, StandardCharsets.UTF_8));
            } finally {
                result.erase();
            }
        }
    }

    /**
     * A null id means an upload, sent as a multipart POST; a non-null id means a GET download.
     * Callers hold communityQueue, and the connection sits in activeCommunityConnection so a
     * session cancel can drop it.
     */
    private ChatMediaData mediaRequest(String id, ChatMediaData upload) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
                ORIGIN + "/api/community/media" + (id == null ? "" : "?id=" + id)).openConnection();
        SessionResponseGuard.Ticket ticket;
        synchronized (this) {
            ticket = session.beginIndependent();
            activeCommunityConnection = connection;
        }
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(20_000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-store");
        connection.setRequestProperty("User-Agent", "GansAndroid/1.0.0");
        if (!ticket.cookieHeader.isEmpty()) connection.setRequestProperty("Cookie", ticket.cookieHeader);
        ScheduledFuture<?> deadline = MEDIA_DEADLINE.schedule(connection::disconnect, 60, TimeUnit.SECONDS);
        byte[] body = null;
        int status = -1;
        try {
            session.requireCurrent(ticket.generation);
            if (upload != null) {
                // A random UUID boundary makes a collision with the file bytes unlikely; the part
                // header and tail are encoded as ASCII.
                String boundary = "gans-" + UUID.randomUUID();
                byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; "
                        + "filename=\"" + upload.uploadName() + "\"\r\nContent-Type: "
                        + upload.mime + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Origin", ORIGIN);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                connection.setDoOutput(true);
                // The exact length is declared so the body streams without buffering. The tail is
                // always 49 bytes (4 + 41 + 4), so a 150-byte head and a 1,000-byte file give
                // 1,199.
                connection.setFixedLengthStreamingMode(
                        (long) head.length + upload.bytes.length + tail.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(head);
                    output.write(upload.bytes);
                    output.write(tail);
                }
            }
            status = connection.getResponseCode();
            session.requireCurrent(ticket.generation);
            if (status >= 300 && status < 400) throw new IOException("Перенаправление вложения отклонено");
            String rawType = connection.getContentType();
            String mime = rawType == null ? "" : rawType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
            boolean json = "application/json".equals(mime);
            // Error replies and upload confirmations may be at most 64 KiB; downloads may be up to
            // 20 MiB (20,971,520 bytes).
            int limit = status >= 400 || upload != null ? 64 * 1024 : 20 * 1024 * 1024;
            if (connection.getContentLengthLong() > limit) {
                throw new IOException("Вложение слишком большое");
            }
            // For statuses of 400 and above the error stream is read, and it can be null, which is
            // reported as an IOException.
            InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (input == null) throw new IOException("Сервер не прислал вложение");
            try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = source.read(buffer)) != -1) {
                    session.requireCurrent(ticket.generation);
                    if (output.size() + read > limit) throw new IOException("Вложение слишком большое");
                    output.write(buffer, 0, read);
                }
                body = output.toByteArray();
            }
            session.requireCurrent(ticket.generation);
            // A JSON error body provides its "error" text through safeMessage; a non-JSON or
            // unparseable body keeps the default message.
            if (status >= 400) {
                String message = "Не удалось открыть вложение";
                if (json) {
                    try {
                        message = safeMessage(new JSONObject(new String(body, StandardCharsets.UTF_8))
                                .optString("error", message));
                    } catch (JSONException ignored) {}
                }
                throw new IOException(message);
            }
            // An upload succeeds only with a JSON reply that has no error and carries
            // attachment.id. The raw JSON bytes are returned as application/json, and
            // uploadCommunityMedia parses them again.
            if (upload != null) {
                if (!json) throw new IOException("Сервер не подтвердил загрузку");
                JSONObject response = new JSONObject(new String(body, StandardCharsets.UTF_8));
                if (response.has("error")) throw new IOException(safeMessage(response.optString("error")));
                JSONObject attachment = response.optJSONObject("attachment");
                if (attachment == null || attachment.optString("id").isEmpty()) {
                    throw new IOException("Сервер не вернул номер вложения");
                }
            } else if (!ChatMediaData.supported(mime)) {
                throw new IOException("Этот формат вложения не поддерживается");
            }
            session.accept(ticket.generation, connection.getHeaderFields());
            ChatMediaData result = new ChatMediaData(body, mime, "Вложение");
            // The returned media owns the buffer, so it is not wiped below
            body = null;
            return result;
        } catch (Exception error) {
            session.fail(ticket.generation, status == 403 ? -1 : status, error);
            throw new AssertionError("Unreachable");
        } finally {
            deadline.cancel(false);
            // Only a buffer not handed to a ChatMediaData is still set here, as on every failure
            // after the read, and it is zeroed.
            if (body != null) Arrays.fill(body, (byte) 0);
            synchronized (this) {
                if (activeCommunityConnection == connection) activeCommunityConnection = null;
            }
            connection.disconnect();
        }
    }

    /**
     * The profile path is one of the two paths allowed an explicit Network, and queuedRequest
     * gives it 35 s instead of 20 s when no lifetime is bound.
     */
    public JSONObject getProfile(
            String subscriptionId, JSONObject device, Network network) throws Exception {
        return queuedRequest("/api/mobile/v1/profile", new JSONObject()
                .put("subscriptionId", subscriptionId).put("device", device), network, null);
    }

    /**
     * Same endpoint and budget as getProfile; only the added mode field differs.
     */
    public JSONObject getProfilePrefetch(
            String subscriptionId, JSONObject device, Network network) throws Exception {
        return queuedRequest("/api/mobile/v1/profile", new JSONObject()
                .put("subscriptionId", subscriptionId)
                .put("device", device)
                .put("mode", "prefetch"), network, null);
    }

    public JSONObject transferSubscription(
            String subscriptionId, JSONObject device, Network network) throws Exception {
        return transferSubscription(subscriptionId, device, network, null);
    }

    /**
     * Delegates with an empty replaceDeviceId, which the body carries as an empty string.
     */
    public JSONObject transferSubscription(
            String subscriptionId, JSONObject device, Network network, BooleanSupplier canApply)
            throws Exception {
        return transferSubscription(subscriptionId, "", device, network, canApply);
    }

    /**
     * The transfer path is the other path allowed an explicit Network; canApply is passed on to
     * session.beginRequest.
     */
    public JSONObject transferSubscription(String subscriptionId, String replaceDeviceId,
            JSONObject device, Network network, BooleanSupplier canApply) throws Exception {
        return queuedRequest("/api/mobile/v1/transfer", new JSONObject()
                .put("schemaVersion", 1)
                .put("subscriptionId", subscriptionId)
                .put("replaceDeviceId", replaceDeviceId)
                .put("device", device), network, canApply);
    }

    /**
     * Always uses the default or recovery route, because requestInternal refuses an explicit
     * Network for this path.
     */
    public JSONObject removeSubscriptionDevice(
            String subscriptionId, String replaceDeviceId, JSONObject device) throws Exception {
        return queuedRequest("/api/mobile/v1/devices/remove", new JSONObject()
                .put("subscriptionId", subscriptionId)
                .put("replaceDeviceId", replaceDeviceId)
                .put("device", device), null, null);
    }

    /**
     * Queued GET when body is null, otherwise POST, with no Network and no canApply.
     */
    private JSONObject request(String path, JSONObject body) throws Exception {
        return queuedRequest(path, body, null, null);
    }

    private JSONObject queuedRequest(
            String path, JSONObject body, Network network,
            BooleanSupplier canApply) throws Exception {
        String method = body == null ? "GET" : "POST";
        return queuedRequest(path, body, network, canApply, method);
    }

    /**
     * When the thread has no lifetime, this method creates one and binds it for the call. It then
     * polls the fair lock in slices of at most 200 ms, checking the lifetime before each slice, so
     * a cancel or expiry ends the wait. A 20,000 ms budget is enough for up to 100 slices.
     */
    private JSONObject queuedRequest(
            String path, JSONObject body, Network network,
            BooleanSupplier canApply, String method) throws Exception {
        RequestLifetime supplied = callerLifetime.get();
        RequestLifetime owned = supplied == null
                ? new RequestLifetime(path.equals("/api/mobile/v1/profile") ? 35_000 : 20_000)
                : supplied;
        if (supplied == null) callerLifetime.set(owned);
        boolean locked = false;
        try {
            while (!locked) {
                owned.check();
                locked = requestQueue.tryLock(Math.min(200, owned.remainingMillis()),
                        TimeUnit.MILLISECONDS);
            }
            owned.check();
            return requestInternal(path, body, network, canApply, method);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Запрос отменён");
        } finally {
            if (locked) requestQueue.unlock();
            // Only a lifetime created here is unbound and closed; one supplied through
            // withRequestLifetime stays with its owner.
            if (supplied == null) {
                callerLifetime.remove();
                owned.close();
            }
        }
    }

    private JSONObject requestInternal(String path, JSONObject body, Network network) throws Exception {
        return requestInternal(path, body, network, null);
    }

    private JSONObject requestInternal(
            String path, JSONObject body, Network network,
            BooleanSupplier canApply) throws Exception {
        String method = body == null ? "GET" : "POST";
        return requestInternal(path, body, network, canApply, method);
    }

    /**
     * Every JSON request ends here. It rejects methods and paths outside the whitelist, picks a
     * route, sends the request under a session ticket and lifetime deadline, and then maps
     * redirects, 404s, call errors, wrong content types, oversized bodies and JSON error replies
     * to distinct exceptions. Only a clean response is passed to session.accept.
     */
    private JSONObject requestInternal(
            String path, JSONObject body, Network network,
            BooleanSupplier canApply, String method) throws Exception {
        // Only GET, POST and DELETE are allowed; DELETE only on the push path, and GET never with
        // a body.
        if (!"GET".equals(method) && !"POST".equals(method) && !"DELETE".equals(method)) {
            throw new IOException("Недопустимый метод запроса");
        }
        if ("DELETE".equals(method) && !"/api/mobile/v1/push".equals(path)) {
            throw new IOException("Недопустимый метод запроса");
        }
        if ("GET".equals(method) && body != null) {
            throw new IOException("Недопустимый метод запроса");
        }
        // Three exact shapes count as call paths: bare, ?ice=1, or ?id=…&after=… with parameters
        // in that order; "/api/community/calls?id=abc&after=42" matches, and "?after=42&id=abc"
        // does not.
        boolean callRequest = path.matches("/api/community/calls(?:\\?ice=1|\\?id=[A-Za-z0-9_-]{1,128}&after=[0-9]{1,16})?");
        boolean communityRequest = path.equals("/api/community") || callRequest
                || path.startsWith("/api/community?mode=");
        // Any path outside this list is rejected before a connection is opened.
        if (!path.equals("/api/bootstrap") && !path.equals("/api/mobile/v1/auth/activate")
                && !path.equals("/api/mobile/v1/logout") && !path.equals("/api/mobile/v1/account")
                && !path.equals("/api/mobile/v1/profile") && !path.equals("/api/mobile/v1/transfer")
                && !path.equals("/api/mobile/v1/devices/remove")
                && !path.equals("/api/mobile/v1/commerce") && !path.equals("/api/mobile/v1/push")
                && !path.matches("/api/mobile/v1/commerce\\?orderId=[A-Za-z0-9_-]{1,128}")
                && !communityRequest) {
            throw new IOException("Недопустимый запрос");
        }
        // Only profile and transfer may use an explicit Network.
        if (network != null && !path.equals("/api/mobile/v1/profile")
                && !path.equals("/api/mobile/v1/transfer")) {
            throw new IOException("Недопустимый запрос управления");
        }
        // The recovery route is tried only when no Network was given and the route policy permits
        // the path.
        RecoveryNetworkProvider recoveryProvider = this.recoveryNetworkProvider;
        if (network == null && recoveryProvider != null
                && RecoveryRoutePolicy.permits(path)) {
            network = recoveryProvider.network();
        }
        URL url = new URL(ORIGIN + path);
        HttpsURLConnection connection = (HttpsURLConnection) (network == null
                ? url.openConnection() : network.openConnection(url));
        RequestLifetime supplied = callerLifetime.get();
        // When no lifetime is bound, which happens only for direct calls since queuedRequest
        // always binds one, chat and call requests get 15 s and the rest 20 s.
        RequestLifetime owned = supplied == null
                ? new RequestLifetime(communityRequest ? 15_000 : 20_000) : supplied;
        owned.check();
        ScheduledFuture<?> deadline = null;
        SessionResponseGuard.Ticket ticket;
        int status = -1;
        // Taking the ticket and registering the connection under one monitor keeps them atomic
        // with respect to clearSession and cancelPendingRequests; the connection goes into the
        // call, chat or general slot.
        synchronized (this) {
            owned.check();
            ticket = session.beginRequest(path, canApply);
            if (callRequest) activeCallConnection = connection;
            else if (communityRequest) activeCommunityConnection = connection;
            else activeConnection = connection;
        }
        try {
            connection.setInstanceFollowRedirects(false);
            // Both timeouts are capped by the remaining budget: with 4,000 ms left both are 4,000,
            // and with 30,000 ms left they are 10,000 and 15,000.
            connection.setConnectTimeout((int) Math.min(10_000, owned.remainingMillis()));
            connection.setReadTimeout((int) Math.min(15_000, owned.remainingMillis()));
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-store");
            connection.setRequestProperty("User-Agent", "GansAndroid/1.0.0");
            String cookie = ticket.cookieHeader;
            if (!cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
            // The disconnect handed to the lifetime runs on REQUEST_DEADLINES, not on the calling
            // thread; owned.expire is scheduled for when the remaining budget runs out.
            owned.attach(() -> REQUEST_DEADLINES.execute(connection::disconnect));
            deadline = REQUEST_DEADLINES.schedule(owned::expire,
                    owned.remainingMillis(), TimeUnit.MILLISECONDS);
            owned.check();
            session.requireCurrent(ticket.generation);

            // The method is set only when a body is sent; without a body the connection stays a
            // GET. The body bytes are zeroed once written, even if writing fails.
            if (body != null) {
                connection.setRequestMethod(method);
                connection.setRequestProperty("Origin", ORIGIN);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
                finally {
                    Arrays.fill(bytes, (byte) 0);
                }
            }

            status = connection.getResponseCode();
            owned.check();
            session.requireCurrent(ticket.generation);
            if (status >= 300 && status < 400) {
                throw new IOException("Сервер предложил перенаправление. Запрос остановлен");
            }
            // A 404 under the mobile API becomes a MobileApiException with NOT_FOUND for profile
            // and account, and a plain IOException for the other mobile paths.
            if (status == 404 && path.startsWith("/api/mobile/v1/")) {
                if (path.equals("/api/mobile/v1/profile") || path.equals("/api/mobile/v1/account")) {
                    throw new MobileApiException("NOT_FOUND", "Мобильное подключение ещё не доступно на сервере. Это не ошибка входа", status);
                }
                throw new IOException("Мобильное подключение ещё не доступно на сервере. Это не ошибка входа");
            }
            // For call paths these four statuses are reported as CallHttpException before the
            // content type is looked at.
            if (callRequest && (status == 401 || status == 403 || status == 404 || status == 410)) {
                throw new CallHttpException(status, "Звонок недоступен или завершён");
            }
            String mime = connection.getContentType();
            // The check is a case-insensitive substring match, so "Application/JSON;
            // charset=utf-8" passes.
            if (mime == null || !mime.toLowerCase(Locale.ROOT).contains("application/json")) {
                if ((path.equals("/api/mobile/v1/profile") || path.equals("/api/mobile/v1/account")) && status >= 400) {
                    throw new MobileApiException("INVALID_RESPONSE", "Сервер вернул неподдерживаемый ответ", status);
                }
                throw new IOException("Сервер вернул неподдерживаемый ответ");
            }
            InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (input == null) throw new IOException("Сервер не прислал ответ");
            JSONObject json;
            try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = source.read(buffer)) != -1) {
                    owned.check();
                    // The size is checked before each write, so the buffer never holds more than 4
                    // MiB for profile or 2 MiB for any other path.
                    if (output.size() + read > (path.equals("/api/mobile/v1/profile") ? 2 * MAX_BODY : MAX_BODY)) {
                        throw new IOException("Ответ сервера слишком большой");
                    }
                    output.write(buffer, 0, read);
                }
                json = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
            // A 200 reply that contains "error" is also a failure. The code is taken from "code",
            // then "errorCode", then "error", or is empty. The text comes from
            // MobileErrorMessages, falling back to the cleaned "message", then "error", then a
            // default.
            if (status >= 400 || json.has("error")) {
                String code = json.optString("code", json.optString("errorCode",
                        json.optString("error")));
                String message = MobileErrorMessages.forCode(code);
                if (message.isEmpty()) {
                    message = safeMessage(json.optString("message", json.optString("error",
                            "Не удалось выполнить запрос")));
                }
                // The exception type depends on the path: CallHttpException for call paths,
                // MobileApiException with code and status for profile, transfer and account, and
                // plain IOException otherwise.
                if (callRequest) throw new CallHttpException(status, message);
                if (path.equals("/api/mobile/v1/profile")
                        || path.equals("/api/mobile/v1/transfer")
                        || path.equals("/api/mobile/v1/account")) {
                    throw new MobileApiException(code, message, status);
                }
                throw new IOException(message);
            }
            owned.check();
            session.accept(ticket.generation, connection.getHeaderFields());
            return json;
        } catch (Exception error) {
            // owned.check runs first, and if it throws, that exception propagates instead of
            // reaching fail. A 403 on a chat or call path reaches fail as -1; other paths pass the
            // real status, or -1 if none was read.
            owned.check();
            session.fail(ticket.generation, communityRequest && status == 403 ? -1 : status, error);
            throw new AssertionError("SessionResponseGuard.fail must always throw");
        } finally {
            // Cleanup: the deadline is cancelled, the lifetime detached, and only a lifetime
            // created here is closed. Whichever slot still holds this connection is cleared, and
            // the connection is disconnected.
            if (deadline != null) deadline.cancel(false);
            owned.detach();
            if (supplied == null) owned.close();
            synchronized (this) {
                if (activeConnection == connection) activeConnection = null;
                if (activeCommunityConnection == connection) activeCommunityConnection = null;
                if (activeCallConnection == connection) activeCallConnection = null;
            }
            connection.disconnect();
        }
    }

    /**
     * Null or blank text gives the default message. Control characters and the bidi embedding,
     * override and isolate marks (U+202A–U+202E, U+2066–U+2069) become spaces before trimming, so
     * "Bad\nthing" becomes "Bad thing". Text still longer than 240 characters is replaced by a
     * generic retry message.
     */
    static String safeMessage(String value) {
        if (value == null || value.trim().isEmpty()) return "Не удалось выполнить запрос";
        String clean = value.replaceAll("[\\p{Cntrl}\\u202A-\\u202E\\u2066-\\u2069]", " ").trim();
        if (clean.length() > 240) return "Не удалось выполнить запрос. Повторите позже";
        return clean;
    }

    /**
     * Lets another thread, such as the 60 s deadline or clearSession, stop one video download.
     * cancelled is sticky: once set, every check throws, so an instance cannot be reused.
     */
    public static final class VideoTransfer {
        private HttpsURLConnection connection;
        private volatile boolean cancelled;

        /**
         * The connection is read under the monitor but disconnected after it is released, so the
         * download thread is not blocked while the socket closes.
         */
        public void cancel() {
            HttpsURLConnection current;
            synchronized (this) {
                cancelled = true;
                current = connection;
            }
            if (current != null) current.disconnect();
        }

        /**
         * Checking under the same monitor that cancel uses means a cancel either sees this
         * connection or makes attach throw.
         */
        synchronized void attach(HttpsURLConnection current) throws IOException {
            check(); connection = current;
        }

        /**
         * The slot is cleared only if it still holds this connection.
         */
        synchronized void detach(HttpsURLConnection current) {
            if (connection == current) connection = null;
        }

        void check() throws IOException {
            if (cancelled) throw new IOException("Загрузка видео отменена");
        }
    }

    /**
     * Carries the server's error code, which can be empty, and the HTTP status, alongside the
     * display message.
     */
    static final class MobileApiException extends IOException {
        final String code;
        final int status;

        MobileApiException(String code, String message, int status) {
            super(message);
            this.code = code;
            this.status = status;
        }
    }
}

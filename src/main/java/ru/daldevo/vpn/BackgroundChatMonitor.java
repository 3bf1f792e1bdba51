/*
 * Polls the server in the background for unread chat messages, incoming calls and pending friend
 * requests, and posts a notification for each. start() posts three runnables on the main looper,
 * and each one reschedules itself. Each loop hands its fetch to its own single-thread executor and
 * posts the result back to the main handler, where the poll state is read and updated. start and
 * stop both bump a generation counter, so a result from an earlier run is dropped when it arrives.
 * destroy() is final: it stops the loops, shuts down the executors and makes later start() calls
 * do nothing.
 */
package ru.daldevo.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackgroundChatMonitor {
    /**
     * Channel IDs: message and request notifications go to MESSAGES, incoming-call notifications
     * go to CALLS.
     */
    static final String MESSAGES = "nerlo_chat_messages_v1";
    static final String CALLS = "nerlo_chat_calls_v1";
    /**
     * Fixed notification IDs let each kind replace or cancel its own previous notification;
     * CALL_ID and the two request IDs are also used as PendingIntent request codes.
     */
    private static final int MESSAGE_ID = 39221;
    private static final int CALL_ID = 39222;
    private static final int FRIEND_REQUEST_ID = 39223;
    private static final int CALL_REQUEST_ID = 39224;

    private final Context context;
    private final NerloApiClient api;
    /**
     * The poll runnables and all result handling run through this main-looper handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Each poll kind has its own executor, so a slow message fetch cannot hold up call polling.
     */
    private final ExecutorService worker =
            Executors.newSingleThreadExecutor();
    private final ExecutorService callWorker =
            Executors.newSingleThreadExecutor();
    private final ExecutorService requestWorker =
            Executors.newSingleThreadExecutor();
    private final NotificationManager notifications;
    private final ChatAlertState state = new ChatAlertState();
    /**
     * IDs of the pending incoming friend requests seen on the previous poll; each new poll is
     * compared against this set to find new requests.
     */
    private final Set<String> knownFriendRequests = new HashSet<>();
    /**
     * ID of the request the friend-request notification currently points to; empty when there is
     * none.
     */
    private String notifiedFriendRequestId = "";
    private boolean running;
    private boolean destroyed;
    /**
     * Each flag is set when its fetch is dispatched and cleared when the result is handled, so
     * each loop has at most one fetch in flight.
     */
    private boolean loading;
    private boolean callLoading;
    private boolean requestLoading;
    /**
     * A fetch captures this value, and its result is ignored if the value has changed, for example
     * after stop() and start() while the fetch was still out.
     */
    private long generation;
    /**
     * Counts of consecutive failed fetches, updated through ChatPollFetch.nextFailures and passed
     * to nextDelayMs to pick the next poll delay.
     */
    private int failures;
    private int callFailures;
    /**
     * Static and volatile so a write through setForegroundChat from any thread is seen by the poll
     * handling; while true, message and friend-request alerts are suppressed.
     */
    private static volatile boolean foregroundChat;

    public BackgroundChatMonitor(Context context, NerloApiClient api) {
        // Keeps the application context; start() casts it to NerloApplication.
        this.context = context.getApplicationContext();
        this.api = api;
        notifications = (NotificationManager) this.context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The channels are created up front so later notify calls always find them.
        ensureChannels(this.context);
    }

    public static void setForegroundChat(boolean foreground) {
        foregroundChat = foreground;
    }

    static boolean isForegroundChat() {
        return foregroundChat;
    }

    /**
     * Defaults to true, so chat notifications stay on until the user turns them off.
     */
    public static boolean isEnabled(Context context) {
        return context.getSharedPreferences("nerlo_preferences", Context.MODE_PRIVATE)
                .getBoolean("chat_notifications", true);
    }

    public static void setEnabled(Context context, boolean enabled) {
        context.getSharedPreferences("nerlo_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("chat_notifications", enabled).apply();
    }

    public void start() {
        // Does nothing once destroyed, while already running, or when the application has
        // community features off.
        if (destroyed || running || !((NerloApplication) context).communityEnabled) return;
        running = true;
        generation += 1;
        // After the reset the first unread poll only records a baseline and cannot alert.
        state.reset();
        if (notifications != null) notifications.cancel(CALL_REQUEST_ID);
        main.post(poll);
        main.post(callPoll);
        main.post(requestPoll);
    }

    /**
     * The executors are kept; a fetch in flight still finishes, but the generation bump makes its
     * result be ignored. requestLoading is left alone here because the request result handler
     * clears it before checking the generation.
     */
    public void stop() {
        running = false;
        generation += 1;
        loading = false;
        callLoading = false;
        main.removeCallbacks(poll);
        main.removeCallbacks(callPoll);
        main.removeCallbacks(requestPoll);
        knownFriendRequests.clear();
        notifiedFriendRequestId = "";
        state.reset();
        if (notifications != null) {
            notifications.cancel(FRIEND_REQUEST_ID);
            notifications.cancel(CALL_REQUEST_ID);
        }
    }

    /**
     * Idempotent. After this, start() returns immediately and shutdownNow interrupts any running
     * fetch.
     */
    public void destroy() {
        if (destroyed) return;
        stop();
        destroyed = true;
        worker.shutdownNow();
        callWorker.shutdownNow();
        requestWorker.shutdownNow();
    }

    private final Runnable poll = this::refresh;

    /**
     * The message loop ends when stopped, stops the whole monitor when the session is lost,
     * rechecks every 10 s while notifications are off, and retries after 1 s while a fetch is
     * still out.
     */
    private void refresh() {
        if (!running || destroyed) return;
        if (!api.hasSession()) {
            stop();
            return;
        }
        if (!isEnabled(context)) {
            main.postDelayed(poll, 10_000);
            return;
        }
        if (loading) {
            main.postDelayed(poll, 1_000);
            return;
        }
        long expected = generation;
        loading = true;
        // Runs the unread query on worker; the callback treats a null response as a failed fetch.
        ChatPollFetch.dispatch(
                worker,
                () -> api.getCommunity("unread", "", "", 0),
                response -> {
                    main.post(() -> {
                        // A stale result returns without touching loading, because stop() already
                        // cleared it and any new run owns the flag.
                        if (!running || destroyed || generation != expected) return;
                        loading = false;
                        if (!api.hasSession()) {
                            stop();
                            return;
                        }
                        failures = ChatPollFetch.nextFailures(response != null, failures);
                        if (response != null) {
                            boolean foreground = foregroundChat;
                            // Negative counts are clamped to zero, then the sum is capped to the
                            // int range: channel 3 and direct -1 give 3.
                            long rawChannel = Math.max(0, response.optLong("channel"));
                            long rawDirect = Math.max(0, response.optLong("direct"));
                            long rawUnread = rawChannel + rawDirect;
                            JSONObject latest = response.optJSONObject("latestUnread");
                            String latestKey = "";
                            if (latest != null) {
                                String kind = latest.optString("kind");
                                String id = latest.optString("id");
                                // Only direct or news items whose ID is 1 to 128 letters, digits,
                                // '_' or '-' form a key such as "direct:abc"; otherwise the key
                                // stays empty and ChatAlertState falls back to comparing counts.
                                if (("direct".equals(kind) || "news".equals(kind))
                                        && id.matches("[A-Za-z0-9_-]{1,128}")) {
                                    latestKey = kind + ":" + id;
                                }
                            }
                            if (state.unread(
                                    (int) Math.min(Integer.MAX_VALUE, rawUnread),
                                    latestKey,
                                    foreground
                            ) && mayNotify()) {
                                notifyMessage(latest);
                            }
                        }
                        // The loop reschedules after failures too, with the delay taken from the
                        // updated failure count.
                        main.postDelayed(
                                poll,
                                ChatPollFetch.nextDelayMs(response != null, failures)
                        );
                    });
                    // The acknowledgement runs on the callback's own thread after the handling is
                    // posted, even for a result that will be ignored as stale; any exception is
                    // swallowed.
                    if (response != null) {
                        try {
                            api.acknowledgeCommunityDelivery(response);
                        } catch (Exception e) { }
                    }
                }
        );
    }

    private final Runnable callPoll = this::refreshCalls;

    /**
     * The call loop follows the same stop, disabled and busy rules as the message loop, with its
     * own flag and failure count.
     */
    private void refreshCalls() {
        if (!running || destroyed) return;
        if (!api.hasSession()) {
            stop();
            return;
        }
        if (!isEnabled(context)) {
            main.postDelayed(callPoll, 10_000);
            return;
        }
        if (callLoading) {
            main.postDelayed(callPoll, 1_000);
            return;
        }
        long expected = generation;
        callLoading = true;
        ChatPollFetch.dispatch(
                callWorker,
                api::getIncomingCommunityCalls,
                response -> main.post(() -> {
                    if (!running || destroyed || generation != expected) return;
                    callLoading = false;
                    if (!api.hasSession()) {
                        stop();
                        return;
                    }
                    callFailures = ChatPollFetch.nextFailures(response != null, callFailures);
                    if (response != null) {
                    // Only the first 10 entries are read, and entries with a missing or malformed
                    // ID are skipped.
                    JSONArray incomingCalls = response.optJSONArray("incoming");
                    Set<String> current = new HashSet<>();
                    if (incomingCalls != null) {
                        for (int index = 0; index < Math.min(incomingCalls.length(), 10); index++) {
                            JSONObject candidate = incomingCalls.optJSONObject(index);
                            if (candidate == null) continue;
                            String id = candidate.optString("id");
                            if (!id.matches("[A-Za-z0-9_-]{1,128}")) continue;
                            current.add(id);
                        }
                    }
                    // fresh holds the IDs not seen on the previous poll; it is empty when the
                    // native call UI handles the foreground.
                    Set<String> fresh = state.calls(
                            current,
                            NativeCallController.handlesForeground()
                    );
                    // With no incoming calls the call notification is withdrawn. Otherwise only
                    // the first fresh call in array order is announced. fresh can only be
                    // non-empty when incomingCalls was present, so the loop can index it.
                    if (current.isEmpty() && notifications != null) {
                        notifications.cancel(CALL_ID);
                    } else if (!fresh.isEmpty() && mayNotify()) {
                        for (int index = 0; index < incomingCalls.length(); index++) {
                            JSONObject candidate = incomingCalls.optJSONObject(index);
                            if (candidate != null && fresh.contains(candidate.optString("id"))) {
                                notifyCall(candidate);
                                break;
                            }
                        }
                    }
                    }
                    main.postDelayed(
                            callPoll,
                            ChatPollFetch.nextDelayMs(response != null, callFailures)
                    );
                })
        );
    }

    /**
     * True only when the manager exists, the app's notifications are enabled and, from Android 13
     * on, POST_NOTIFICATIONS has been granted.
     */
    private boolean mayNotify() {
        return notifications != null
                && notifications.areNotificationsEnabled()
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == android.content.pm.PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Looks through this app's active notifications for the given ID; callers check mayNotify
     * first, so notifications is not null here.
     */
    private boolean showing(int id) {
        for (android.service.notification.StatusBarNotification shown : notifications.getActiveNotifications())
            if (shown.getId() == id) return true;
        return false;
    }

    private final Runnable requestPoll = this::refreshRequests;

    /**
     * Friend requests are polled every 20 s on a fixed interval (5 s while busy). A thrown fetch
     * gives a null result, which skips notification handling but still reschedules.
     */
    private void refreshRequests() {
        if (!running || destroyed) return;
        if (!api.hasSession()) {
            stop();
            return;
        }
        if (!isEnabled(context)) {
            main.postDelayed(requestPoll, 20_000);
            return;
        }
        if (requestLoading) {
            main.postDelayed(requestPoll, 5_000);
            return;
        }
        long expected = generation;
        requestLoading = true;
        requestWorker.execute(() -> {
            JSONObject response = null;
            try {
                response = api.getCommunity("friend_requests", "", "", 0);
            } catch (Exception e) { }
            JSONObject value = response;
            main.post(() -> {
                // Cleared before the generation check so a fetch that outlives stop() and start()
                // does not leave the new run stuck in its busy retry.
                requestLoading = false;
                if (!running || destroyed || generation != expected) return;
                if (value != null) {
                    notifyNewRequests(
                            value.optJSONArray("requests"),
                            knownFriendRequests,
                            "friend_requests"
                    );
                }
                main.postDelayed(requestPoll, 20_000);
            });
        });
    }

    /**
     * Reads up to 100 entries and keeps pending incoming requests with a valid ID. newId is the
     * last of these not seen before, and firstIncoming is the first. The known set is then
     * replaced with current. On the first poll after start the set is empty, so every pending
     * request counts as new and the last one is announced. Example: known {a,b}, notified b, poll
     * returns [a]; newId is empty and b is gone, so the notification is silently repointed to a if
     * it is still showing.
     */
    private void notifyNewRequests(JSONArray requests, Set<String> known, String mode) {
        if (requests == null) return;
        Set<String> current = new HashSet<>();
        String newId = "";
        String firstIncoming = "";
        for (int index = 0; index < Math.min(requests.length(), 100); index++) {
            JSONObject request = requests.optJSONObject(index);
            if (request == null
                    || !"pending".equals(request.optString("state"))
                    || !"incoming".equals(request.optString("direction"))) {
                continue;
            }
            String id = request.optString("id");
            if (!id.matches("[A-Za-z0-9_-]{1,128}")) continue;
            current.add(id);
            if (firstIncoming.isEmpty()) firstIncoming = id;
            if (!known.contains(id)) newId = id;
        }
        known.clear();
        known.addAll(current);
        boolean friends = "friend_requests".equals(mode);
        // Captured before the branches below overwrite the field.
        String previouslyNotified = notifiedFriendRequestId;
        if (current.isEmpty()) {
            if (notifications != null) {
                notifications.cancel(friends ? FRIEND_REQUEST_ID : CALL_REQUEST_ID);
            }
            notifiedFriendRequestId = "";
        } else if (!newId.isEmpty() && !foregroundChat && mayNotify()) {
            notifyRequest(mode, newId, false);
            notifiedFriendRequestId = newId;
        } else if (!previouslyNotified.isEmpty()
                && !current.contains(previouslyNotified)
                && mayNotify() && showing(friends ? FRIEND_REQUEST_ID : CALL_REQUEST_ID)) {
            // The notified request is gone. Update the visible notification
            // silently to point at the next pending request. Alert-once holds
            // only while it shows, so a tapped or dismissed one is left alone.
            notifyRequest(mode, firstIncoming, true);
            notifiedFriendRequestId = firstIncoming;
        }
    }

    /**
     * Both channels use high importance, private lock-screen visibility, vibration and the default
     * notification sound tagged as instant communication.
     */
    static void ensureChannels(Context context) {
        NotificationManager manager = (NotificationManager) context.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT).build();
        NotificationChannel messages = new NotificationChannel(
                MESSAGES,
                "Сообщения GANS VPN",
                NotificationManager.IMPORTANCE_HIGH
        );
        messages.setDescription("Уведомления чата GANS VPN");
        messages.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        messages.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), attrs);
        messages.enableVibration(true);
        manager.createNotificationChannel(messages);
        NotificationChannel callAlerts = new NotificationChannel(
                CALLS,
                "Вызовы в чате GANS VPN",
                NotificationManager.IMPORTANCE_HIGH
        );
        callAlerts.setDescription("Входящие вызовы GANS VPN");
        callAlerts.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        callAlerts.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), attrs);
        callAlerts.enableVibration(true);
        manager.createNotificationChannel(callAlerts);
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward. Kind extras are added
     * only when ChatMessageRoute.kind gives a non-empty kind, and a peer ID only for direct
     * messages. Because the request code is fixed and FLAG_UPDATE_CURRENT is set, the newest
     * message's extras replace the earlier ones.
     */
    private PendingIntent openChat(JSONObject message) {
        Intent intent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("nerlo_open_chat", true);
        String messageKind = message == null
                ? ""
                : ChatMessageRoute.kind(message.optString("kind"), message.optString("peerId"));
        if (!messageKind.isEmpty()) {
            intent.putExtra("nerlo_chat_message_kind", messageKind);
            if ("direct".equals(messageKind)) {
                intent.putExtra("nerlo_chat_message_peer_id", message.optString("peerId"));
            }
        }
        return PendingIntent.getActivity(
                context,
                39220,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Carries the call ID so the activity can open that call; the request code matches the call
     * notification ID.
     */
    private PendingIntent openIncomingCall(String callId) {
        Intent intent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("nerlo_open_chat", true);
        intent.putExtra("nerlo_incoming_call_id", callId);
        return PendingIntent.getActivity(
                context,
                CALL_ID,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Each mode has its own request code, so a friend-request intent never overwrites a
     * call-request intent.
     */
    private PendingIntent openRequest(String mode, String requestId) {
        Intent intent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("nerlo_open_chat", true);
        intent.putExtra("nerlo_chat_request_mode", mode);
        intent.putExtra("nerlo_chat_request_id", requestId);
        return PendingIntent.getActivity(
                context,
                "friend_requests".equals(mode) ? FRIEND_REQUEST_ID : CALL_REQUEST_ID,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * The text is generic and carries no message content; runtime exceptions from notify are
     * ignored.
     */
    private void notifyMessage(JSONObject message) {
        String messageId = message == null ? "" : message.optString("id");
        try {
            notifications.notify(MESSAGE_ID, new Notification.Builder(context, MESSAGES)
                    .setSmallIcon(R.drawable.ic_chat)
                    .setContentTitle("Новое сообщение GANS VPN")
                    .setContentText("Откройте чат, чтобы прочитать сообщение")
                    .setContentIntent(openChat(message))
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setAutoCancel(true)
                    .build());
        } catch (RuntimeException e) {
        }
    }

    /**
     * The ID is checked again through IncomingCallTapPolicy.validId. The title depends on whether
     * the kind is video, and the notification withdraws itself after 45 s if nobody responds.
     */
    private void notifyCall(JSONObject call) {
        String id = call.optString("id");
        if (!IncomingCallTapPolicy.validId(id)) return;
        boolean video = "video".equals(call.optString("kind"));
        try {
            notifications.notify(CALL_ID, new Notification.Builder(context, CALLS)
                    .setSmallIcon(R.drawable.ic_chat)
                    .setContentTitle(video ? "Входящий видеозвонок GANS VPN" : "Входящий аудиозвонок GANS VPN")
                    .setContentText("Нажмите, чтобы ответить")
                    .setContentIntent(openIncomingCall(id))
                    .setCategory(Notification.CATEGORY_CALL)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setAutoCancel(true)
                    .setTimeoutAfter(45_000)
                    .build());
        } catch (RuntimeException e) {
        }
    }

    /**
     * Request notifications use the MESSAGES channel; only SecurityException from notify is caught
     * here.
     */
    private void notifyRequest(String mode, String requestId, boolean silent) {
        boolean friends = "friend_requests".equals(mode);
        try {
            notifications.notify(friends ? FRIEND_REQUEST_ID : CALL_REQUEST_ID,
                    new Notification.Builder(context, MESSAGES)
                    .setSmallIcon(R.drawable.ic_chat)
                    .setContentTitle(friends ? "Новая заявка в контакты" : "Новая заявка на звонок")
                    .setContentText("Откройте заявку, чтобы ответить")
                    .setContentIntent(openRequest(mode, requestId))
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setOnlyAlertOnce(silent)
                    .setAutoCancel(true)
                    .build());
        } catch (SecurityException e) {
        }
    }
}

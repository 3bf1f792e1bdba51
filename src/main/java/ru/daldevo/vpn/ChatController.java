/*
 * Builds and drives an in-app community chat for one Android activity, constructing every view in
 * code: a news channel, a list of direct conversations, a contact search and a one-to-one dialog.
 * Network calls run on single-thread executors through the Transport seam, and their results are
 * posted back to a main-thread Handler, which does all view and field updates. A generation
 * counter in ChatSessionState lets each callback drop results that belong to a screen the user has
 * already left. A self-rescheduling poll keeps the current screen fresh. Attachments come from the
 * document picker, the camera or a voice recorder, and news videos and avatars load lazily by
 * visibility. The host activity must call resume, pause and destroy and forward back presses,
 * permission results and activity results.
 */
package ru.daldevo.vpn;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apart from the bodies of worker tasks, every method here is meant to run on the main thread.
 * Worker tasks only call the Transport or the news cache, then post their results back to the main
 * handler.
 */
public final class ChatController {
    /**
     * Called by expire after the controller has paused, erased its attachment, emptied its lists
     * and removed its views, so the host can replace this screen.
     */
    public interface Listener { void onSessionExpired(); }
    /**
     * Network boundary used by the controller. The fetch and upload methods are called from the
     * executors, while hasSession is also checked on the main thread. The default methods make
     * video downloads fail with an IOException, make avatars come back as null (which the avatar
     * loader records as unavailable) and make delivery acknowledgement do nothing.
     */
    interface Transport {
        JSONObject getCommunity(String type, String peerId,
                String query, int page) throws Exception;
        JSONObject postCommunity(JSONObject payload) throws Exception;
        JSONObject uploadCommunityMedia(ChatMediaData media) throws Exception;
        ChatMediaData downloadCommunityMedia(String id) throws Exception;
        default File downloadCommunityVideoToCache(String id, File directory,
                NerloApiClient.VideoTransfer progress) throws Exception {
            throw new IOException("Видео недоступно");
        }
        default byte[] downloadCommunityAvatar(String id) throws Exception { return null; }
        default void acknowledgeCommunityDelivery(JSONObject response) throws Exception {}
        boolean hasSession();
    }

    /**
     * Request codes that the host activity must pass back unchanged to onActivityResult and
     * onRequestPermissionsResult. They must not clash with other codes the host uses, because
     * those methods decide ownership by code alone.
     */
    public static final int PICK_MEDIA = 720;
    public static final int RECORD_PERMISSION = 721;
    public static final int CAMERA_PERMISSION = 723;

    private static final int INK = Color.rgb(8, 20, 45);
    private static final int MUTED = Color.rgb(104, 118, 138);
    private static final int TEAL = Color.rgb(14, 98, 106);
    private static final int MINT = Color.rgb(226, 248, 239);
    private static final int LINE = Color.rgb(230, 235, 240);
    private static final int RED = Color.rgb(160, 48, 44);

    private final Activity activity;
    private final Transport api;
    private final Listener listener;
    private final String userId;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * There are three separate single-thread queues, so a long video download or a burst of avatar
     * fetches cannot delay polls, posts or attachment reads. Within each queue, tasks run strictly
     * in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService videoWorker = Executors.newSingleThreadExecutor();
    private final ExecutorService avatarWorker = Executors.newSingleThreadExecutor();
    private final NewsCache newsCache;
    /**
     * Holds the current screen, the peer, the per-conversation drafts, the selected message ids,
     * the active flag and the generation counter that async callbacks compare against.
     */
    private final ChatSessionState state = new ChatSessionState();
    /**
     * Inline players for the current news list. They are closed and cleared before every full
     * redraw so that no player outlives its view.
     */
    private final ArrayList<NewsInlineVideo> newsVideos = new ArrayList<>();
    private final Runnable videoVisibilityCheck = this::updateNewsVideoVisibility;
    private final ArrayList<AvatarTarget> avatarViews = new ArrayList<>();
    /**
     * An access-ordered LinkedHashMap whose removeEldestEntry override makes it an LRU cache of at
     * most 64 avatar bitmaps. Inserting a 65th id drops the entry that was read least recently.
     */
    private final Map<String, Bitmap> avatarCache = new LinkedHashMap<String, Bitmap>(64, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Bitmap> entry) {
            return size() > 64;
        }
    };
    /**
     * Image views waiting for each avatar id, filled during the visibility pass. avatarLoading
     * ensures that only one download per id is queued at a time.
     */
    private final Map<String, ArrayList<ImageView>> avatarWaiters = new HashMap<>();
    private final HashSet<String> avatarLoading = new HashSet<>();
    /**
     * Records when each avatar id was last found missing or undecodable, so that id is not
     * requested again for five minutes. It is an LRU map capped at 256 ids.
     */
    private final Map<String, Long> avatarUnavailable = new LinkedHashMap<String, Long>(256, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Long> entry) {
            return size() > 256;
        }
    };
    private final Runnable avatarVisibilityCheck = this::updateAvatarVisibility;
    private final LinearLayout root;
    private final ChatInlineVoicePlayer inlineVoice;
    private LinearLayout list;
    private ScrollView scroll;
    private LinearLayout composer;
    private LinearLayout selectionBar;
    private EditText input;
    private Button send;
    private TextView statusLabel;
    private JSONArray messages = new JSONArray();
    private JSONArray peers = new JSONArray();
    private JSONArray people = new JSONArray();
    private String query = "";
    private int page;
    private boolean contactsMore;
    private String lastRendered = "";
    private String pickerTarget = "";
    private String voiceTarget = "";
    private String cameraTarget = "";
    private String lastRead = "";
    private String status = "";
    private ChatMediaData attachment;
    private ChatCameraCapture cameraCapture;
    private ChatVoiceRecorder recorder;
    private TextView recordingTime;
    private TextView recordingDot;
    private ChatMediaViewer mediaViewer;
    private NativeChatSounds sounds;
    /**
     * operation is true while a single user action (post, attachment read or media download) is in
     * flight, and it blocks buttons and new actions. loading is true while a refresh request is in
     * flight. destroyed is set once and makes late callbacks bail out.
     */
    private boolean operation, loading, destroyed;
    private boolean startVoiceOnResume;
    private boolean startCameraOnResume;
    private boolean accessKnown, allowed, canJoin, canPublish;
    private boolean administrator;
    private JSONArray cachedNewsMessages;
    private long lastNewsFetchAt;
    /**
     * These peer flags start out false and are filled only from the peer object in a dialog
     * response. Until then, the dialog screen shows neither a composer nor call buttons.
     */
    private boolean peerAccessKnown, canMessage = false, canCall = false;
    private boolean discoverable = true, showAvatar = true, privacyKnown;
    private boolean shareEmailWithFriends;
    private NativeCallController calls;
    private int unreadNews, unreadDirect;
    private String friendStatus = "none";
    private String peerRole = "";
    private String pendingRequestMode = "";
    private String pendingRequestId = "";
    private String accessMessage = "";
    /**
     * Runs every 250 ms while recording. For example, 75,400 ms elapsed gives 75 seconds and the
     * text "1:15 / 5:00". The dot is at full alpha when elapsedRealtime divided by 500 is even, so
     * it blinks every half second, and it stays dimmed while paused. At 300,000 ms the recording
     * is finished into an attachment without being sent.
     */
    private final Runnable recordTick = new Runnable() {
        @Override public void run() {
            if (recorder == null || destroyed) return;
            long seconds = recorder.elapsed() / 1000;
            if (recordingTime != null) recordingTime.setText(String.format(Locale.ROOT,
                    "%d:%02d / 5:00", seconds / 60, seconds % 60));
            if (recordingDot != null)
                recordingDot.setAlpha(!recorder.paused() &&
                        SystemClock.elapsedRealtime() / 500 % 2 == 0 ? 1f : .35f);
            if (recorder.elapsed() >= 300_000L) {
                finishRecording(false);
            } else main.postDelayed(this, 250);
        }
    };
    /**
     * The poll runnable that refresh, its callbacks and post all schedule and cancel. At most one
     * pending copy is kept meaningful, because refresh removes it first.
     */
    private final Runnable poll = () -> refresh();

    /**
     * Builds the root view and the voice player and renders the initial screen. Calls and sounds
     * are not set up here, so in this constructor alone the header never shows call buttons.
     */
    ChatController(Activity activity, Transport transport, String userId,
            Listener listener) {
        this.activity = activity;
        api = transport;
        this.userId = userId;
        this.listener = listener;
        newsCache = new NewsCache(activity, userId);
        root = column();
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(dp(18), dp(10), dp(18), 0);
        inlineVoice = new ChatInlineVoicePlayer(activity, transport);
        render();
        // Loads the persisted news snapshot off the main thread. It is applied only if no fresher
        // news has arrived yet (cachedNewsMessages still null). It replaces the visible list only
        // when the news screen is showing nothing, so it never overwrites live data.
        worker.execute(() -> {
            NewsCache.Snapshot cached = newsCache.read();
            if (cached == null) return;
            main.post(() -> {
                if (destroyed || cachedNewsMessages != null) return;
                cachedNewsMessages = cached.messages;
                lastNewsFetchAt = cached.fetchedAt;
                if ("news".equals(state.screen) && messages.length() == 0) {
                    messages = cachedNewsMessages;
                    drawMessages(false);
                    showStatus("", false);
                }
                prefetchNewsVideos(cached.messages);
            });
        });
        // Warms the news cache shortly after start-up. prefetchNews returns early if the user is
        // already on the news screen.
        main.postDelayed(this::prefetchNews, 2200);
    }

    /**
     * Public entry point that adapts the API client to Transport and adds sounds and calls. The
     * call controller's callback finishes any recording into an attachment, stops inline voice
     * playback and closes the media viewer.
     */
    public ChatController(Activity activity, NerloApiClient api, String userId,
            boolean administrator, Listener listener) {
        this(activity, new Transport() {
            @Override public JSONObject getCommunity(String type, String peerId,
                    String query, int page) throws Exception {
                return api.getCommunity(type, peerId, query, page);
            }
            @Override public JSONObject postCommunity(JSONObject payload) throws Exception {
                return api.postCommunity(payload);
            }
            @Override public JSONObject uploadCommunityMedia(ChatMediaData media) throws Exception {
                return api.uploadCommunityMedia(media);
            }
            @Override public ChatMediaData downloadCommunityMedia(String id) throws Exception {
                return api.downloadCommunityMedia(id);
            }
            @Override public File downloadCommunityVideoToCache(String id, File directory,
                    NerloApiClient.VideoTransfer progress) throws Exception {
                return api.downloadCommunityVideoToCache(id, directory, progress);
            }
            @Override public byte[] downloadCommunityAvatar(String id) throws Exception {
                return api.downloadCommunityAvatar(id);
            }
            @Override public void acknowledgeCommunityDelivery(JSONObject body) throws Exception {
                api.acknowledgeCommunityDelivery(body);
            }
            @Override public boolean hasSession() {
                return api.hasSession();
            }
        }, userId, listener);
        this.administrator = administrator;
        sounds = new NativeChatSounds(activity);
        calls = new NativeCallController(activity, api, userId, () -> {
            if (recorder != null) finishRecording(false);
            inlineVoice.stop();
            if (mediaViewer != null) { mediaViewer.close(); mediaViewer = null; }
        });
        // Renders a second time because the first render, inside this(...), ran while calls was
        // still null and so could not add call buttons.
        render();
    }

    public View view() { return root; }

    public void openNews() {
        if (!destroyed && !"news".equals(state.screen)) navigate("news", "", "");
    }

    /**
     * Switches to the conversation list only from the news screen. On any other chat screen it
     * does nothing.
     */
    public void openChat() {
        if (!destroyed && "news".equals(state.screen)) navigate("dialogs", "", "");
    }

    public void openIncomingCallFromNotification(String callId) {
        if (!destroyed && calls != null) calls.acceptFromNotification(callId);
    }

    /**
     * The notification peer id must be 1 to 128 characters from A-Z, a-z, 0-9, underscore or
     * hyphen, or the tap is ignored. If that screen is already open, refresh is used instead of
     * navigate, which would erase attachments and reset paging. Types other than news and direct
     * are ignored.
     */
    public void openMessageFromNotification(String type, String peerId) {
        if (destroyed) return;
        if ("news".equals(type)) {
            if ("news".equals(state.screen)) refresh();
            else navigate("news", "", "");
        } else if ("direct".equals(type) && peerId != null
                && peerId.matches("[A-Za-z0-9_-]{1,128}")) {
            if ("dialog".equals(state.screen) && peerId.equals(state.peerId)) refresh();
            else navigate("dialog", peerId, "Собеседник");
        }
    }

    /**
     * state.resume must come first, because refresh returns early while inactive. Deferred work
     * then runs: a request list saved by openRequestFromNotification, and voice or camera starts
     * that were granted while paused. The voice and camera starts happen only if the same
     * conversation draft is still open.
     */
    public void resume() {
        if (destroyed) return;
        state.resume();
        main.removeCallbacks(poll);
        refresh();
        scheduleNewsVideoCheck();
        if (!pendingRequestMode.isEmpty()) {
            String mode = pendingRequestMode;
            String id = pendingRequestId;
            pendingRequestMode = "";
            pendingRequestId = "";
            navigate("dialogs", "", "");
            showRequests(mode, id);
        }
        if (startVoiceOnResume) {
            startVoiceOnResume = false;
            if (voiceTarget.equals(state.draftKey())) startRecording();
        }
        if (startCameraOnResume) {
            startCameraOnResume = false;
            if (cameraTarget.equals(state.draftKey())) startCamera();
        }
    }

    /**
     * A recording in progress is finished into an attachment rather than discarded, so leaving the
     * app keeps it. Camera capture, playback, polling and the visibility checks are stopped, and
     * every inline video is told it is hidden.
     */
    public void pause() {
        if (recorder != null) finishRecording(false);
        if (cameraCapture != null) {
            cameraCapture.close();
            cameraCapture = null;
        }
        inlineVoice.stop();
        state.pause();
        main.removeCallbacks(poll);
        main.removeCallbacks(videoVisibilityCheck);
        main.removeCallbacks(avatarVisibilityCheck);
        for (NewsInlineVideo video : newsVideos) video.onHidden();
        if (mediaViewer != null) { mediaViewer.close(); mediaViewer = null; }
    }

    /**
     * Idempotent. removeCallbacksAndMessages(null) drops all pending main-thread work, and
     * shutdownNow interrupts the executors. Any result that a worker still posts sees destroyed
     * and bails, and a posted avatar bitmap is recycled there. Cached avatars are recycled after
     * the map is no longer read.
     */
    public void destroy() {
        if (destroyed) return;
        destroyed = true;
        if (calls != null) calls.close();
        if (sounds != null) sounds.stop();
        if (recorder != null) { recorder.cancel(); recorder = null; }
        if (cameraCapture != null) { cameraCapture.close(); cameraCapture = null; }
        inlineVoice.close();
        state.destroy();
        main.removeCallbacksAndMessages(null);
        clearNewsVideos();
        worker.shutdownNow();
        videoWorker.shutdownNow();
        avatarWorker.shutdownNow();
        if (mediaViewer != null) mediaViewer.close();
        if (attachment != null) { attachment.erase(); attachment = null; }
        messages = new JSONArray();
        peers = new JSONArray();
        people = new JSONArray();
        root.removeAllViews();
        avatarViews.clear();
        avatarWaiters.clear();
        for (Bitmap avatar : avatarCache.values()) avatar.recycle();
        avatarCache.clear();
    }

    /**
     * Returns true when the press was used. The order of checks is: call UI, then an active
     * recording (saved as an attachment), then message selection, then leaving a dialog or contact
     * search for the list. The news and list screens let the host handle the press.
     */
    public boolean onBackPressed() {
        if (calls != null && calls.onBackPressed()) return true;
        if (recorder != null) { finishRecording(false); return true; }
        if (!state.selected.isEmpty()) {
            state.selected.clear();
            drawMessages(false);
            return true;
        }
        if ("dialog".equals(state.screen) || "contacts".equals(state.screen)) {
            navigate("dialogs", "", "");
            return true;
        }
        return false;
    }

    /**
     * Only friend_requests with an id of 1 to 128 safe characters are handled. While inactive, the
     * request is stored for resume, and a newer notification replaces an older pending one.
     */
    public void openRequestFromNotification(String type, String requestId) {
        if (destroyed || !"friend_requests".equals(type)) return;
        if (requestId == null || !requestId.matches("[A-Za-z0-9_-]{1,128}")) return;
        if (!state.active()) {
            pendingRequestMode = type;
            pendingRequestId = requestId;
            return;
        }
        navigate("dialogs", "", "");
        showRequests(type, requestId);
    }

    /**
     * Changing screens discards in-progress media: unlike pause, a recording is cancelled, not
     * kept. It also resets the per-screen fields so that nothing from the previous peer leaks into
     * the new screen. News reuses cached messages for an instant first paint, then render and
     * refresh load live data.
     */
    private void navigate(String screen, String id, String name) {
        clearNewsVideos();
        inlineVoice.stop();
        if (cameraCapture != null) { cameraCapture.close(); cameraCapture = null; }
        startCameraOnResume = false;
        if (recorder != null) { recorder.cancel(); recorder = null; main.removeCallbacks(recordTick); }
        startVoiceOnResume = false;
        if (attachment != null) { attachment.erase(); attachment = null; }
        state.navigate(screen, id, name);
        messages = "news".equals(screen) && cachedNewsMessages != null ? cachedNewsMessages
                : new JSONArray();
        people = new JSONArray();
        page = 0;
        query = "";
        lastRendered = "";
        canMessage = false;
        canCall = false;
        peerAccessKnown = false;
        friendStatus = "none";
        peerRole = "";
        status = "";
        render();
        refresh();
    }

    /**
     * Central poll loop. It checks whether a request is possible, snapshots the screen, fetches
     * access plus the screen's data on the worker, then applies the result on the main thread and
     * schedules the next poll. Every path out of it either schedules a new poll, expires the
     * session or stops because the controller is inactive or destroyed.
     */
    public void refresh() {
        main.removeCallbacks(poll);
        if (destroyed || !state.active()) return;
        // While another refresh or a user action is in flight, this one is retried after one
        // second instead of running two requests at once.
        if (loading || operation) { main.postDelayed(poll, 1000); return; }
        if (!api.hasSession()) { expire(); return; }
        // Once access is known, news is fetched at most once per 60 s. For example, data fetched
        // 45 s ago means no request now and the next poll in 15 s.
        if ("news".equals(state.screen) && cachedNewsMessages != null && accessKnown) {
            long retry = NewsCache.REFRESH_INTERVAL_MS - (System.currentTimeMillis() - lastNewsFetchAt);
            if (retry > 0) {
                if (messages != cachedNewsMessages) {
                    messages = cachedNewsMessages;
                    drawMessages(false);
                }
                main.postDelayed(poll, retry);
                return;
            }
        }
        // Captures the generation and request inputs on the main thread so the worker never reads
        // changing fields and the callback can tell when the user has since navigated.
        long generation = state.generation();
        String screen = state.screen;
        String peerId = state.peerId;
        String search = query;
        int requestedPage = page;
        loading = true;
        // The connecting message appears only when nothing is shown yet. Otherwise the current
        // status is kept, so a refresh does not hide an earlier error.
        showStatus(messages.length() == 0 && peers.length() == 0
                ? "Подключаемся к чату…" : status, false);

        worker.execute(() -> {
            Exception error = null;
            JSONObject access = null;
            JSONObject load = null;
            JSONObject privacyLoad = null;
            JSONObject unreadLoad = null;
            try {
                // Access is always fetched first. The screen is mapped to a request type: news
                // gives global, dialog gives direct, contacts gives people, and anything else
                // gives directs. The type is fetched only when access allows it.
                access = api.getCommunity("access", "", "", 0);
                if (access.optBoolean("allowed")) {
                    String type = "news".equals(screen) ? "global"
                            : "dialog".equals(screen) ? "direct"
                            : "contacts".equals(screen) ? "people" : "directs";
                    load = api.getCommunity(type, peerId, search, requestedPage);
                    // Unread counters are skipped inside a dialog.
                    if (!"dialog".equals(screen)) {
                        unreadLoad = api.getCommunity("unread", "", "", 0);
                        try {
                            api.acknowledgeCommunityDelivery(unreadLoad);
                        } catch (Exception ignored) {
                            // Delivery acknowledgement is best effort and does not fail the refresh.
                        }
                    }
                    // Privacy settings are fetched on the conversation list only until they are
                    // known once.
                    if ("dialogs".equals(screen) && !privacyKnown)
                        privacyLoad = api.getCommunity("privacy", "", "", 0);
                }
            } catch (Exception caught) { error = caught; }
            // The news cache is written on the worker thread, before the main-thread callback, so
            // the disk copy is updated even if that callback later drops the result as stale.
            if (error == null && "news".equals(screen) && access != null
                    && access.optBoolean("allowed") && load != null) {
                JSONArray fresh = load.optJSONArray("messages");
                if (fresh != null) newsCache.write(fresh);
            }
            Exception finalError = error;
            JSONObject finalAccess = access;
            JSONObject finalLoad = load;
            JSONObject finalUnreadLoad = unreadLoad;
            JSONObject finalPrivacyLoad = privacyLoad;
            main.post(() -> {
                loading = false;
                // The result belongs to an earlier screen or the controller is gone. If the
                // controller is still active, a poll is posted immediately so the screen now shown
                // gets its own refresh.
                if (!state.current(generation) || destroyed) {
                    if (state.active()) main.post(poll);
                    return;
                }
                if (!api.hasSession()) { expire(); return; }
                // On failure, the content already on screen is kept and a retry is scheduled with
                // the error delay from the session state.
                if (finalError != null) {
                    showStatus("Связь с чатом прервалась. Повторяем " +
                            "подключение; полученные сообщения сохранены на экране.", true);
                    main.postDelayed(poll, state.pollDelay(false));
                    return;
                }
                // An access change only counts once access was known before. A change in allowed
                // or canPublish forces a full render, because the header, the composer and the
                // restricted-access view depend on them.
                boolean accessChanged = accessKnown && (allowed !=
                        finalAccess.optBoolean("allowed") || canPublish !=
                        finalAccess.optBoolean("canPublish"));
                accessKnown = true;
                allowed = finalAccess.optBoolean("allowed");
                canJoin = finalAccess.optBoolean("canJoin");
                accessMessage = safe(finalAccess.optString("message"), 240);
                canPublish = finalAccess.optBoolean("canPublish");
                if (finalUnreadLoad != null) {
                    // Negative counts from the server are clamped to zero.
                    unreadNews = Math.max(0, finalUnreadLoad.optInt("channel"));
                    unreadDirect = Math.max(0, finalUnreadLoad.optInt("direct"));
                }
                if (finalPrivacyLoad != null) {
                    discoverable = finalPrivacyLoad.optBoolean("discoverable", true);
                    showAvatar = finalPrivacyLoad.optBoolean("showAvatar", true);
                    shareEmailWithFriends = finalPrivacyLoad.optBoolean("shareEmailWithFriends", false);
                    privacyKnown = true;
                }
                // Without access, all lists are emptied and render shows the access message and,
                // when joining is possible, a join button.
                if (!allowed) {
                    messages = new JSONArray();
                    peers = new JSONArray();
                    people = new JSONArray();
                    render();
                } else if ("news".equals(screen) || "dialog".equals(screen)) {
                    JSONArray previousMessages = messages;
                    messages = finalLoad.optJSONArray("messages");
                    if (messages == null) messages = new JSONArray();
                    if ("news".equals(screen)) {
                        cachedNewsMessages = messages;
                        lastNewsFetchAt = System.currentTimeMillis();
                        prefetchNewsVideos(messages);
                    }
                    // Plays at most one sound per refresh, when some message not sent by this user
                    // has an id absent from the previous list. For example, previous ids a and b
                    // with new ids a, b and c (c from the peer) play the sound once. The first
                    // load is silent, because the previous list is empty.
                    if (sounds != null && previousMessages.length() > 0) {
                        HashSet<String> previousIds = new HashSet<>();
                        for (int index = 0; index < previousMessages.length(); index++) {
                            JSONObject previous = previousMessages.optJSONObject(index);
                            if (previous != null) previousIds.add(previous.optString("id"));
                        }
                        for (int index = 0; index < messages.length(); index++) {
                            JSONObject incoming = messages.optJSONObject(index);
                            if (incoming != null && !userId.equals(incoming.optString("sender_id"))
                                    && !previousIds.contains(incoming.optString("id"))) {
                                sounds.play(R.raw.chat_message);
                                break;
                            }
                        }
                    }
                    boolean accessStateChanged = false;
                    // Missing peer fields default to being allowed to message and call, with
                    // friendStatus not_required. The first peer object after navigation always
                    // counts as a change, so the header and composer are rebuilt once.
                    if ("dialog".equals(screen) && finalLoad.optJSONObject("peer") != null) {
                        JSONObject peer = finalLoad.optJSONObject("peer");
                        state.peerName = safe(peer.optString("name", state.peerName), 80);
                        boolean nextCanMessage = peer.has("canMessage") ? peer.optBoolean("canMessage") : true;
                        boolean nextCanCall = peer.has("canCall") ? peer.optBoolean("canCall") : true;
                        String nextFriend = peer.optString("friendStatus", "not_required");
                        String nextRole = peer.optString("role", "");
                        accessStateChanged = canMessage != nextCanMessage || canCall != nextCanCall
                                || !friendStatus.equals(nextFriend) || !peerRole.equals(nextRole);
                        if (!peerAccessKnown) accessStateChanged = true;
                        peerAccessKnown = true;
                        canMessage = nextCanMessage;
                        canCall = nextCanCall;
                        friendStatus = nextFriend;
                        peerRole = nextRole;
                    }
                    // A full render happens only when access changed, or when a composer is now
                    // due but missing. Otherwise drawMessages redraws the list, and it does
                    // nothing when the content signature is unchanged.
                    if (accessChanged || accessStateChanged || (composer == null && ("dialog".equals(screen) && canMessage
                            || "news".equals(screen) && canPublish))) render();
                    drawMessages(false);
                } else if ("contacts".equals(screen)) {
                    people = finalLoad.optJSONArray("people");
                    if (people == null) people = new JSONArray();
                    contactsMore = finalLoad.optBoolean("hasMore");
                    // Contact and conversation results redraw only their list unless access
                    // changed, which keeps the search field text the user is typing.
                    if (accessChanged) render(); else drawPeople();
                } else {
                    peers = finalLoad.optJSONArray("peers");
                    if (peers == null) peers = new JSONArray();
                    if (accessChanged) render(); else drawPeers();
                }
                showStatus("", false);
                // Success schedules the next poll with the session state's normal delay.
                main.postDelayed(poll, state.pollDelay(true));
            });
        });
    }

    /**
     * Silently fills the news cache in the background when the news screen is not active. It skips
     * the work if the cache is younger than the refresh interval or if access is denied. All
     * errors are ignored. When the news screen becomes active before the result arrives, the
     * result is shown straight away.
     */
    private void prefetchNews() {
        if (destroyed || !api.hasSession() || state.active()
                && "news".equals(state.screen)) return;
        if (cachedNewsMessages != null && System.currentTimeMillis()
                - lastNewsFetchAt < NewsCache.REFRESH_INTERVAL_MS) return;
        worker.execute(() -> {
            JSONArray fetched;
            try {
                if (!api.hasSession()) return;
                if (!api.getCommunity("access", "", "", 0).optBoolean("allowed")) return;
                fetched = api.getCommunity("global", "", "", 0).optJSONArray("messages");
                if (fetched != null) newsCache.write(fetched);
            } catch (Exception ignored) { return; }
            if (fetched == null) return;
            main.post(() -> {
                if (destroyed || !api.hasSession()) return;
                cachedNewsMessages = fetched;
                lastNewsFetchAt = System.currentTimeMillis();
                if ("news".equals(state.screen) && state.active()) {
                    messages = fetched;
                    drawMessages(false);
                    showStatus("", false);
                }
                prefetchNewsVideos(fetched);
            });
        });
    }

    /**
     * Scans from the end of the array backwards and collects up to three distinct valid video
     * attachment ids. It then downloads each missing one on the video queue. retainVideo moves the
     * file into the managed cache, and any file that ends up outside it is deleted, both on
     * success and on failure. Ids already cached are skipped.
     */
    private void prefetchNewsVideos(JSONArray source) {
        if (source == null || destroyed || !api.hasSession()) return;
        final ArrayList<String> ids = new ArrayList<>();
        for (int index = source.length() - 1; index >= 0 && ids.size() < 3; index--) {
            JSONObject message = source.optJSONObject(index);
            if (message == null || !message.optString("attachment_mime").startsWith("video/")) continue;
            String id = message.optString("attachment_id");
            if (id.matches("[A-Za-z0-9_-]{1,128}") && !ids.contains(id)) ids.add(id);
        }
        if (ids.isEmpty()) return;
        videoWorker.execute(() -> {
            for (String id : ids) {
                if (destroyed || !api.hasSession()) return;
                if (newsCache.videoFile(id) != null) continue;
                NerloApiClient.VideoTransfer progress = new NerloApiClient.VideoTransfer();
                File file = null;
                try {
                    file = api.downloadCommunityVideoToCache(id,
                            activity.getCacheDir(), progress);
                    File retained = newsCache.retainVideo(id, file);
                    if (!newsCache.isManagedVideo(retained)) retained.delete();
                } catch (Exception ignored) {
                    if (file != null && !newsCache.isManagedVideo(file)) file.delete();
                }
            }
        });
    }

    /**
     * Rebuilds the whole screen from the fields. It drops players, avatar targets and composer
     * references first, so that nothing refers to removed views. Then it adds the header, the
     * status, the access notice or the screen body, and the composer where the user may write.
     */
    private void render() {
        clearNewsVideos();
        main.removeCallbacks(avatarVisibilityCheck);
        avatarViews.clear();
        avatarWaiters.clear();
        boolean news = "news".equals(state.screen);
        // The news screen uses a dark translucent background and no side padding, so videos span
        // the full width.
        root.setBackgroundColor(news ? Color.argb(218, 11, 24, 49) : Color.WHITE);
        root.setPadding(news ? 0 : dp(18), dp(10), news ? 0 : dp(18), 0);
        root.removeAllViews();
        composer = null;
        input = null;
        send = null;
        selectionBar = null;
        lastRendered = "";

        LinearLayout header = row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        if ("dialog".equals(state.screen) || "contacts".equals(state.screen))
            header.addView(icon("‹", "Назад в чат",
                    () -> navigate("dialogs", "", "")),
                    new LinearLayout.LayoutParams(dp(44), dp(48)));
        TextView title = text("dialog".equals(state.screen) ? state.peerName
                : "contacts".equals(state.screen) ? "Добавить контакт"
                : news ? "Новости GANS VPN" : "Чат GANS VPN", 23,
                news ? Color.WHITE : INK, true);
        if (news) title.setPadding(dp(18), 0, 0, 0);
        title.setMaxLines(2);
        header.addView(title, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Two buttons are created, audio first and then video. Each finishes a recording and
        // closes the viewer before starting the call, so the microphone and the screen are free.
        if ("dialog".equals(state.screen) && calls != null) {
            if (canCall) {
                for (boolean video : new boolean[]{false, true}) {
                    ImageButton callButton = new ImageButton(activity);
                    callButton.setImageDrawable(new ChatCallIconDrawable(video, TEAL));
                    callButton.setBackgroundColor(Color.TRANSPARENT);
                    callButton.setPadding(dp(9), dp(9), dp(9), dp(9));
                    callButton.setContentDescription(video ? "Видеозвонок" : "Аудиозвонок");
                    callButton.setOnClickListener(view -> {
                        if (recorder != null) finishRecording(false);
                        if (mediaViewer != null) { mediaViewer.close(); mediaViewer = null; }
                        calls.start(state.peerId, state.peerName, video);
                    });
                    header.addView(callButton, new LinearLayout.LayoutParams(dp(42), dp(46)));
                }
            }
        }
        // The header is only shown where the menu is available.
        if (!news || canPublish) {
            header.addView(icon("⋮", "Меню чата", this::chatMenu),
                    new LinearLayout.LayoutParams(dp(44), dp(48)));
            root.addView(header);
        }

        // The label is rebuilt from the status field, so a message set before a render (or while
        // no label existed) stays visible afterwards.
        statusLabel = text(status, 13, news ? Color.rgb(189, 207, 226) : MUTED, false);
        statusLabel.setPadding(dp(news ? 18 : 2), dp(4), dp(2), dp(8));
        statusLabel.setVisibility(status.isEmpty() ? View.GONE : View.VISIBLE);
        root.addView(statusLabel);

        // Restricted access ends the render here: no list or composer is built. Joining clears
        // accessKnown so the next refresh re-reads access and does not count the change as an
        // access change.
        if (accessKnown && !allowed) {
            root.addView(text(accessMessage.isEmpty() ? "Доступ к чату ограничен"
                    : accessMessage, 16, INK, false));
            if (canJoin) root.addView(button("Присоединиться к чату", () ->
                    post(payload("join"), () -> {
                        accessKnown = false;
                        render();
                        refresh();
                    })));
            return;
        }

        // The query is applied only when the search button is pressed, and it resets paging to the
        // first page. The field is capped at 60 characters.
        if ("contacts".equals(state.screen)) {
            LinearLayout search = row();
            EditText field = new EditText(activity);
            field.setSingleLine(true);
            field.setHint("Имя участника");
            field.setText(query);
            field.setTextColor(INK);
            field.setHintTextColor(MUTED);
            field.setTextSize(16);
            field.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(60)});
            search.addView(field, new LinearLayout.LayoutParams(0, dp(52), 1));
            search.addView(button("Найти", () -> {
                query = field.getText().toString().trim();
                page = 0;
                refresh();
            }));
            root.addView(search);
        }

        if ("dialogs".equals(state.screen)) {
            root.addView(button("+ Добавить контакт",
                    () -> navigate("contacts", "", "")));
            root.addView(button("Заявки в контакты",
                    () -> showRequests("friend_requests")));
        }
        // When messaging is closed, the notice depends on friendStatus. A contact request button
        // appears only for none, and a review button only for incoming.
        if ("dialog".equals(state.screen) && peerAccessKnown && !canMessage) {
            String notice = "incoming".equals(friendStatus)
                    ? "Этот человек предложил добавить его в контакты."
                    : "outgoing".equals(friendStatus)
                    ? "Заявка отправлена. Переписка и звонки откроются после подтверждения."
                    : "Для переписки сначала добавьте друг друга в контакты.";
            root.addView(note(notice));
            if ("none".equals(friendStatus))
                root.addView(button("Отправить заявку в контакты", () ->
                        addContact(state.peerId, state.peerName)));
            if ("incoming".equals(friendStatus))
                root.addView(button("Рассмотреть заявку",
                        () -> showRequests("friend_requests")));
        }
        // Offers a contact request to non-administrators who may message an administrator peer but
        // may not call them.
        if ("dialog".equals(state.screen) && peerAccessKnown && canMessage && !canCall
                && "admin".equals(peerRole) && !administrator)
            root.addView(button("Добавить администратора в контакты для звонка",
                    () -> addContact(state.peerId, state.peerName)));

        // The scroll view takes the remaining height. Each scroll triggers the read marker and the
        // debounced video and avatar checks.
        scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        list = column();
        list.setPadding(0, news ? 0 : dp(6), 0, news ? 0 : dp(8));
        scroll.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            markNewsRead();
            scheduleNewsVideoCheck();
            scheduleAvatarCheck();
        });

        // The selection bar sits between the list and the composer. The first drawMessages forces
        // a jump to the bottom.
        if ("dialog".equals(state.screen) || "news".equals(state.screen)) {
            selectionBar = row();
            root.addView(selectionBar);
            drawMessages(true);
            if ("dialog".equals(state.screen) && canMessage ||
                    "news".equals(state.screen) && canPublish) buildComposer();
        } else if ("contacts".equals(state.screen)) drawPeople();
        else drawPeers();
    }

    /**
     * Builds either the recording controls or the normal composer. An attachment row shows the
     * file size in MB to one decimal place, for example 1,572,864 bytes gives 1.5. Send is enabled
     * only when no action is running and there is an attachment or a non-blank draft.
     */
    private void buildComposer() {
        composer = column();
        composer.setPadding(0, dp(8), 0, dp(12));
        if (recorder != null) {
            buildRecordingComposer();
            root.addView(composer);
            return;
        }
        if (attachment != null) {
            LinearLayout attachedRow = row();
            attachedRow.addView(text(attachment.name + " · " +
                    String.format(Locale.ROOT, "%.1f", attachment.bytes.length /
                            1024d / 1024d) + " МБ", 13, TEAL, true),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            attachedRow.addView(icon("×", "Убрать вложение", () -> {
                attachment.erase();
                attachment = null;
                rebuildComposer();
            }));
            composer.addView(attachedRow);
        }

        LinearLayout row = row();
        row.setGravity(Gravity.BOTTOM);
        row.addView(icon("+", "Прикрепить фото, видео или аудио", this::chooseMedia),
                new LinearLayout.LayoutParams(dp(40), dp(52)));
        input = new EditText(activity);
        input.setTextSize(16);
        input.setTextColor(INK);
        input.setHintTextColor(MUTED);
        input.setHint(canPublish && "news".equals(state.screen)
                ? "Напишите новость…" : "Сообщение…");
        input.setMinLines(1);
        input.setMaxLines(6);
        input.setGravity(Gravity.TOP | Gravity.START);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT |
                android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(3000)});
        input.setBackground(round(Color.rgb(244, 247, 249), 20));
        input.setPadding(dp(14), dp(12), dp(14), dp(12));
        // The draft comes from the session state keyed by conversation, and every edit is saved
        // back immediately, so drafts survive re-renders and navigation. The length filter caps
        // input at 3000 characters.
        input.setText(state.draft());
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                state.saveDraft(s.toString());
                if (send != null) send.setEnabled(!operation && (attachment != null
                        || s.toString().trim().length() > 0));
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        row.addView(input, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageButton voice = new ImageButton(activity);
        voice.setImageDrawable(new ChatMicrophoneDrawable(TEAL));
        voice.setBackgroundColor(Color.TRANSPARENT);
        voice.setPadding(dp(12), dp(12), dp(12), dp(12));
        voice.setContentDescription("Записать голосовое сообщение");
        voice.setEnabled(!operation);
        voice.setOnClickListener(view -> requestRecording());
        row.addView(voice, new LinearLayout.LayoutParams(dp(48), dp(52)));
        send = icon("↑", "Отправить сообщение", this::sendMessage);
        send.setTextSize(32);
        send.setEnabled(!operation && (attachment != null ||
                !state.draft().trim().isEmpty()));
        row.addView(send, new LinearLayout.LayoutParams(dp(48), dp(52)));
        composer.addView(row);
        root.addView(composer);
    }

    /**
     * Clears input, so sendMessage cannot send while the recorder view is showing. Pausing
     * rebuilds the composer to swap the play or pause icon. Cancelling discards the audio.
     */
    private void buildRecordingComposer() {
        input = null;
        LinearLayout recordRow = row();
        recordRow.setGravity(Gravity.CENTER_VERTICAL);
        recordingDot = text("●", 21, TEAL, true);
        recordingDot.setContentDescription("Идёт запись голосового сообщения");
        recordRow.addView(recordingDot, new LinearLayout.LayoutParams(dp(26), dp(44)));
        recordingTime = text("0:00 / 5:00", 15, INK, true);
        recordRow.addView(recordingTime, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        recordRow.addView(icon(recorder.paused() ? "▶" : "Ⅱ",
                recorder.paused() ? "Продолжить запись" : "Приостановить запись", () -> {
            if (recorder == null) return;
            try {
                recorder.togglePause();
                rebuildComposer();
            } catch (IOException error) { showStatus(error.getMessage(), true); }
        }), new LinearLayout.LayoutParams(dp(44), dp(48)));
        recordRow.addView(icon("×", "Отменить запись", () -> {
            if (recorder != null) { recorder.cancel(); recorder = null; }
            main.removeCallbacks(recordTick);
            rebuildComposer();
            showStatus("Запись отменена", false);
        }), new LinearLayout.LayoutParams(dp(44), dp(48)));
        send = icon("↑", "Отправить голосовое сообщение", () -> finishRecording(true));
        send.setTextSize(32);
        recordRow.addView(send, new LinearLayout.LayoutParams(dp(48), dp(48)));
        composer.addView(recordRow);
    }

    /**
     * Remembers the draft key so that a permission result arriving after the user switched
     * conversation is ignored. Recording is refused while an attachment is pending, because the
     * recording would replace it.
     */
    private void requestRecording() {
        if (operation || recorder != null || !allowed) return;
        if (attachment != null) {
            showStatus("Сначала отправьте или уберите выбранное вложение", true);
            return;
        }
        voiceTarget = state.draftKey();
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED)
            activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                    RECORD_PERMISSION);
        else startRecording();
    }

    /**
     * The call controller gets first claim on the result. For camera and microphone codes, the
     * permission is checked again rather than read from the results array. If the controller is
     * paused, the start is deferred to resume. Returns false only for codes this controller does
     * not own.
     */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] results) {
        if (calls != null && calls.onRequestPermissionsResult(requestCode,
                permissions, results)) return true;
        if (requestCode == CAMERA_PERMISSION) {
            if (destroyed || !cameraTarget.equals(state.draftKey())) return true;
            if (activity.checkSelfPermission(Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED) {
                showStatus("Для снимка разрешите камеру в настройках приложения", true);
                return true;
            }
            if (state.active()) startCamera();
            else startCameraOnResume = true;
            return true;
        }
        if (requestCode != RECORD_PERMISSION) return false;
        if (destroyed || !voiceTarget.equals(state.draftKey())) return true;
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            showStatus("Для голосового сообщения разрешите микрофон в настройках приложения", true);
            return true;
        }
        if (state.active()) startRecording();
        else startVoiceOnResume = true;
        return true;
    }

    /**
     * Starts only for the conversation that asked, and never during an active call, which needs
     * the microphone. The recorder callbacks are posted to the main thread before they touch
     * fields or views.
     */
    private void startRecording() {
        if (destroyed || operation || recorder != null ||
                !state.active() || !voiceTarget.equals(state.draftKey())) return;
        if (NativeCallEngine.hasActiveCall()) {
            showStatus("Во время звонка микрофон используется для разговора. " +
                    "Завершите звонок перед голосовой записью.", true);
            return;
        }
        try {
            recorder = new ChatVoiceRecorder(activity, new ChatVoiceRecorder.Listener() {
                @Override public void onLimit() { main.post(() -> finishRecording(false)); }
                @Override public void onFailure() { main.post(() -> {
                    if (recorder != null) { recorder.cancel(); recorder = null; }
                    main.removeCallbacks(recordTick);
                    rebuildComposer();
                    showStatus("Запись прервалась. Проверьте доступ " +
                            "к микрофону.", true);
                }); }
            });
            rebuildComposer();
            showStatus("", false);
            main.post(recordTick);
        } catch (Exception error) {
            recorder = null;
            showStatus(safe(error.getMessage(), 220), true);
        }
    }

    /**
     * Clearing recorder first makes re-entrant calls (from the tick, the limit callback or a back
     * press) return at once. The audio replaces any attachment. When sending, the composer is
     * rebuilt first, because sendMessage needs a non-null input, which the recording view does not
     * have.
     */
    private void finishRecording(boolean sendAfter) {
        if (recorder == null) return;
        ChatVoiceRecorder active = recorder;
        recorder = null;
        main.removeCallbacks(recordTick);
        try {
            ChatMediaData record = active.finish();
            if (attachment != null) attachment.erase();
            attachment = record;
            rebuildComposer();
            if (sendAfter && state.active()) sendMessage();
            else showStatus("Запись готова. Нажмите стрелку, чтобы отправить.", false);
        } catch (Exception error) {
            active.cancel();
            rebuildComposer();
            showStatus(safe(error.getMessage(), 220), true);
        }
    }

    /**
     * Only the composer is swapped, in place, so the list and its scroll position stay untouched.
     */
    private void rebuildComposer() {
        if (composer != null) root.removeView(composer);
        composer = null;
        if ("dialog".equals(state.screen) && canMessage || canPublish &&
                "news".equals(state.screen)) buildComposer();
    }

    /**
     * Choice 0 opens images, 1 videos and 2 audio through the system document picker, and choice 3
     * takes a photo instead. The draft key is stored so a result for another conversation is
     * dropped.
     */
    private void chooseMedia() {
        if (operation) return;
        new AlertDialog.Builder(activity)
                .setTitle("Прикрепить")
                .setItems(new String[]{"Фото", "Видео", "Аудиофайл", "Снять фото"},
                        (dialog, which) -> {
                    if (which == 3) {
                        requestCamera();
                        return;
                    }
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType(which == 0 ? "image/*"
                            : which == 1 ? "video/*" : "audio/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    pickerTarget = state.draftKey();
                    try { activity.startActivityForResult(intent, PICK_MEDIA);
                    } catch (ActivityNotFoundException error) {
                        pickerTarget = "";
                        showStatus("На устройстве нет приложения " +
                                "выбора файлов", true);
                    }
                }).show();
    }

    private void requestCamera() {
        if (destroyed || operation || recorder != null || !state.active()) return;
        cameraTarget = state.draftKey();
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED)
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA},
                    CAMERA_PERMISSION);
        else startCamera();
    }

    /**
     * The target is captured per capture. A photo that arrives after destruction, pausing or a
     * conversation switch is erased instead of attached.
     */
    private void startCamera() {
        if (destroyed || operation || !state.active() ||
                !cameraTarget.equals(state.draftKey())) return;
        if (cameraCapture != null) cameraCapture.close();
        final String target = cameraTarget;
        cameraCapture = new ChatCameraCapture(activity, new ChatCameraCapture.Listener() {
            @Override public void onPhoto(ChatMediaData photo) {
                cameraCapture = null;
                if (destroyed || !state.active() || !target.equals(state.draftKey())) {
                    photo.erase();
                    return;
                }
                if (attachment != null) attachment.erase();
                attachment = photo;
                rebuildComposer();
                showStatus("Фото готово. Нажмите стрелку, чтобы отправить.", false);
            }
            @Override public void onError(String message) {
                cameraCapture = null;
                if (!destroyed && target.equals(state.draftKey()))
                    showStatus(message, true);
            }
        });
        cameraCapture.show();
    }

    /**
     * pickerTarget is consumed once. Every PICK_MEDIA result returns true, even when it is
     * ignored. Only content URIs are accepted, and a result arriving while another action runs is
     * dropped. The file is read on the worker and attached only if the same conversation is still
     * open.
     */
    public boolean onActivityResult(int requestCode, int result, Intent data) {
        if (requestCode != PICK_MEDIA) return false;
        String target = pickerTarget;
        pickerTarget = "";
        if (result != Activity.RESULT_OK || data == null || data.getData() == null ||
                destroyed || !target.equals(state.draftKey())) return true;
        final Uri uri = data.getData();
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            showStatus("Выберите файл через системный список", true);
            return true;
        }
        if (operation) return true;
        operation = true;
        worker.execute(() -> {
            ChatMediaData readAttachment = null;
            Exception error = null;
            try { readAttachment = readMedia(uri); } catch (Exception caught) { error = caught; }
            ChatMediaData finalAttachment = readAttachment;
            Exception finalError = error;
            main.post(() -> {
                operation = false;
                if (destroyed || !target.equals(state.draftKey())) {
                    if (finalAttachment != null) finalAttachment.erase();
                    return;
                }
                if (finalError != null) {
                    showStatus(safe(finalError.getMessage(), 220), true);
                    return;
                }
                if (attachment != null) attachment.erase();
                attachment = finalAttachment;
                rebuildComposer();
                showStatus("Вложение готово. Нажмите стрелку, чтобы отправить.", false);
            });
        });
        return true;
    }

    /**
     * Maps audio/x-m4a to audio/mp4 before the support check. The limit is 10 MiB for images and
     * 20 MiB for everything else. A declared size over the limit fails early, and the limit is
     * enforced again while reading in 8192-byte chunks. For example, with 20,971,000 bytes already
     * read, a full chunk would exceed 20,971,520 and throws. Media that fails validation is erased
     * before the error is rethrown.
     */
    private ChatMediaData readMedia(Uri uri) throws Exception {
        ContentResolver resolver = activity.getContentResolver();
        String raw = resolver.getType(uri);
        String normalizedMime = (raw == null ? "" : raw).toLowerCase(Locale.ROOT);
        if (normalizedMime.equals("audio/x-m4a")) normalizedMime = "audio/mp4";
        if (!ChatMediaData.supported(normalizedMime)) throw new IOException("Этот формат не " +
                "поддерживается. Выберите фото, видео MP4 или аудиофайл MP3/M4A/OGG.");
        final String mime = normalizedMime;
        final int maximum = mime.startsWith("image/") ? 10 * 1024 * 1024 : 20 * 1024 * 1024;
        String name = "Вложение";
        try (Cursor cursor = resolver.query(uri, new String[]{
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (nameColumn >= 0) name = safe(cursor.getString(nameColumn), 120);
                if (sizeColumn >= 0 && !cursor.isNull(sizeColumn) &&
                        cursor.getLong(sizeColumn) > maximum)
                    throw new IOException("Фото — до 10 МБ, аудио и видео — до 20 МБ");
            }
        }
        byte[] bytes;
        try (InputStream input = resolver.openInputStream(uri);
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (input == null) throw new IOException("Не удалось прочитать файл");
            byte[] chunk = new byte[8192];
            int read;
            while ((read = input.read(chunk)) != -1) {
                if (output.size() + read > maximum)
                    throw new IOException("Фото — до 10 МБ, аудио и видео — до 20 МБ");
                output.write(chunk, 0, read);
            }
            bytes = output.toByteArray();
        }
        ChatMediaData media = new ChatMediaData(bytes, mime, name);
        try { media.validate(); } catch (Exception error) { media.erase(); throw error; }
        return media;
    }

    /**
     * Downloads the attachment on the worker and opens it in a fresh viewer. The media is erased
     * in the finally block once the viewer has been shown. Results for a stale generation or an
     * expired session are erased without being shown.
     */
    private void openMedia(JSONObject message) {
        if (operation) return;
        final String id = message.optString("attachment_id");
        final String name = safe(message.optString("attachment_name", "Вложение"), 120);
        if (id.isEmpty()) return;
        final long generation = state.generation();
        operation = true;
        showStatus("Загружаем вложение…", false);
        worker.execute(() -> {
            ChatMediaData downloadedMedia = null;
            Exception error = null;
            try { downloadedMedia = api.downloadCommunityMedia(id); }
            catch (Exception caught) { error = caught; }
            ChatMediaData finalMedia = downloadedMedia;
            Exception finalError = error;
            main.post(() -> {
                operation = false;
                if (destroyed || !state.current(generation)) {
                    if (finalMedia != null) finalMedia.erase();
                    return;
                }
                if (!api.hasSession()) {
                    if (finalMedia != null) finalMedia.erase();
                    expire();
                    return;
                }
                if (finalError != null) {
                    showStatus("Не удалось загрузить вложение. " +
                            "Проверьте соединение и повторите.", true);
                    return;
                }
                try {
                    if (mediaViewer != null) mediaViewer.close();
                    mediaViewer = new ChatMediaViewer(activity);
                    mediaViewer.show(finalMedia, name);
                    showStatus("", false);
                } catch (Exception viewerError) {
                    if (mediaViewer != null) mediaViewer.close();
                    mediaViewer = null;
                    showStatus(safe(viewerError.getMessage(), 220), true);
                } finally {
                    finalMedia.erase();
                }
            });
        });
    }

    /**
     * Entries with an empty id or this user's own id are skipped. Unread counts above 99 show as
     * "99+", for example 140 gives "99+".
     */
    private void drawPeers() {
        if (list == null) return;
        clearAvatarTargets();
        list.removeAllViews();
        if (peers.length() == 0) list.addView(note("Здесь появятся ваши переписки. " +
                "Нажмите «Добавить контакт», чтобы начать."));
        for (int index = 0; index < peers.length(); index++) {
            JSONObject peer = peers.optJSONObject(index);
            if (peer == null) continue;
            String peerId = peer.optString("id");
            String peerName = safe(peer.optString("name", "Участник GANS " +
                    "VPN"), 80);
            if (peerId.isEmpty() || peerId.equals(userId)) continue;
            LinearLayout card = row();
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setPadding(dp(14), dp(16), dp(10), dp(16));
            card.setBackground(round(Color.rgb(245, 248, 250), 14));
            card.addView(avatarView(peerId, peerName, 40));
            TextView name = text(peerName, 17, INK, true);
            card.addView(name, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            int unreadCount = peer.optInt("unread");
            if (unreadCount > 0) {
                TextView unreadBadge = text(unreadCount > 99 ? "99+"
                        : String.valueOf(unreadCount), 13, Color.WHITE, true);
                unreadBadge.setGravity(Gravity.CENTER);
                unreadBadge.setMinWidth(dp(28));
                unreadBadge.setPadding(dp(7), dp(4), dp(7), dp(4));
                unreadBadge.setBackground(round(TEAL, 20));
                card.addView(unreadBadge);
            }
            card.setContentDescription(peerName + (unreadCount > 0
                    ? ", непрочитанных сообщений: " + unreadCount : ""));
            card.setOnClickListener(v -> navigate("dialog", peerId, peerName));
            addCard(card);
        }
        scheduleAvatarCheck();
    }

    /**
     * The action is chosen in this order: message if allowed or already friends, waiting if
     * outgoing, answer if incoming, otherwise add. The waiting button is always disabled. The
     * pager shows back only after the first page and next only when the server reports more.
     */
    private void drawPeople() {
        if (list == null) return;
        clearAvatarTargets();
        list.removeAllViews();
        if (people.length() == 0) list.addView(note(query.isEmpty()
                ? "Пока нет доступных участников" : "Участники не найдены"));
        for (int index = 0; index < people.length(); index++) {
            JSONObject person = people.optJSONObject(index);
            if (person == null) continue;
            String personId = person.optString("id");
            String personName = safe(person.optString("name", "Участник GANS VPN"), 80);
            if (personId.isEmpty() || personId.equals(userId)) continue;
            LinearLayout card = row();
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setPadding(dp(10), dp(8), dp(2), dp(8));
            card.addView(avatarView(personId, personName, 40));
            card.addView(text(personName, 16, INK, true), new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            String relation = person.optString("friendStatus", "none");
            Button action;
            if (person.optBoolean("canMessage", false) || "accepted".equals(relation)
                    || "not_required".equals(relation))
                action = button("Написать", () -> navigate("dialog", personId, personName));
            else if ("outgoing".equals(relation))
                action = button("Ожидает ответа", () -> {});
            else if ("incoming".equals(relation))
                action = button("Ответить", () -> showRequests("friend_requests"));
            else action = button("Добавить в контакты", () -> addContact(personId, personName));
            action.setEnabled(!operation && !"outgoing".equals(relation));
            card.addView(action);
            addCard(card);
        }
        LinearLayout pager = row();
        if (page > 0) pager.addView(button("Назад", () -> {
            page--;
            refresh();
        }));
        if (contactsMore) pager.addView(button("Далее", () -> {
            page++;
            refresh();
        }));
        list.addView(pager);
        scheduleAvatarCheck();
    }

    /**
     * On success the new dialog opens, and its refresh reports whether messaging is already open.
     */
    private void addContact(String recipientId, String recipientName) {
        if (operation || recipientId == null || recipientId.isEmpty()) return;
        JSONObject payload = payload("add_contact");
        put(payload, "recipientId", recipientId);
        post(payload, () -> navigate("dialog", recipientId, recipientName));
    }

    private void showRequests(String type) { showRequests(type, ""); }

    /**
     * Loads the requests and shows them in a dialog. The dialog object is kept in a one-element
     * array because the accept and decline buttons are created before the dialog exists. A missing
     * direction defaults to incoming for administrators and outgoing otherwise. The row whose id
     * matches the highlight gets the mint background and is scrolled into view.
     */
    private void showRequests(String type, String requestedHighlight) {
        if (destroyed || operation || !api.hasSession()) return;
        final long generation = state.generation();
        showStatus("Загружаем заявки…", false);
        worker.execute(() -> {
            JSONObject response = null;
            Exception error = null;
            try { response = api.getCommunity(type, "", "", 0); }
            catch (Exception caught) { error = caught; }
            Exception finalError = error;
            JSONObject finalResponse = response;
            main.post(() -> {
                if (destroyed || !state.current(generation)) return;
                if (finalError != null) {
                    showStatus("Не удалось загрузить заявки. Проверьте соединение.", true);
                    return;
                }
                showStatus("", false);
                JSONArray requests = finalResponse.optJSONArray("requests");
                if (requests == null || requests.length() == 0) {
                    new AlertDialog.Builder(activity)
                            .setTitle("friend_requests".equals(type)
                                    ? "Заявки в контакты" : "Заявки на звонок")
                            .setMessage("Пока нет заявок.")
                            .setPositiveButton("Понятно", null).show();
                    return;
                }

                final LinearLayout box = column();
                box.setPadding(dp(16), dp(8), dp(16), dp(8));
                final AlertDialog[] holder = new AlertDialog[1];
                final View[] highlight = {null};
                for (int index = 0; index < requests.length(); index++) {
                    JSONObject request = requests.optJSONObject(index);
                    if (request == null) continue;
                    String requestId = request.optString("id");
                    String status = request.optString("state", "pending");
                    String direction = request.optString("direction",
                            administrator ? "incoming" : "outgoing");
                    JSONObject person = request.optJSONObject("peer");
                    String name = person == null ? "Участник GANS VPN"
                            : safe(person.optString("name", "Участник GANS VPN"), 80);
                    LinearLayout row = column();
                    row.setPadding(dp(10), dp(9), dp(10), dp(9));
                    row.setBackground(round(Color.rgb(245, 248, 250), 12));
                    if (requestId.equals(requestedHighlight)) {
                        row.setBackground(round(MINT, 12));
                        highlight[0] = row;
                    }
                    row.addView(text(name, 16, INK, true));
                    // Labels: pending is split by direction, approved and accepted both mean
                    // accepted, used is a call already made, and any other state is shown as
                    // declined.
                    row.addView(text("pending".equals(status)
                            ? "incoming".equals(direction) ? "Ожидает вашего решения"
                            : "Ожидает ответа"
                            : "approved".equals(status) || "accepted".equals(status)
                            ? "Принято" : "used".equals(status)
                            ? "Разрешённый звонок состоялся" : "Отклонено",
                            13, MUTED, false));
                    if ("pending".equals(status) && "incoming".equals(direction)
                            && !requestId.isEmpty()) {
                        LinearLayout actions = row();
                        boolean call = "call_requests".equals(type);
                        actions.addView(button(call ? "Разрешить звонок" : "Принять",
                                () -> respondRequest(type, requestId,
                                        call ? "approve" : "accept", holder[0])),
                                new LinearLayout.LayoutParams(0, dp(48), 1));
                        actions.addView(button("Отклонить",
                                () -> respondRequest(type, requestId, "decline", holder[0])),
                                new LinearLayout.LayoutParams(0, dp(48), 1));
                        row.addView(actions);
                    }
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.bottomMargin = dp(8);
                    box.addView(row, params);
                }
                final View selected = highlight[0];
                ScrollView requestScroll = new ScrollView(activity);
                requestScroll.addView(box);
                holder[0] = new AlertDialog.Builder(activity)
                        .setTitle("friend_requests".equals(type)
                                ? "Заявки в контакты" : "Заявки на звонок")
                        .setView(requestScroll).setNegativeButton("Закрыть", null).create();
                holder[0].show();
                // Scrolling is posted so it runs after layout, when the row's top offset is known.
                if (selected != null) requestScroll.post(() ->
                        requestScroll.smoothScrollTo(0, selected.getTop()));
            });
        });
    }

    /**
     * The list dialog is dismissed before posting. Call requests use the admin call action, and
     * all other types use the friend request action.
     */
    private void respondRequest(String type, String id, String decision,
            AlertDialog parent) {
        if (parent != null) parent.dismiss();
        JSONObject payload = payload("call_requests".equals(type)
                ? "respond_admin_call" : "respond_friend_request");
        put(payload, "requestId", id);
        put(payload, "decision", decision);
        post(payload, () -> {
            showStatus("Решение сохранено.", false);
            refresh();
        });
    }

    /**
     * The signature of the messages plus the selection skips redraws when nothing changed. The
     * near-bottom test runs before the views are cleared. For example, a list of 2000 px, a
     * viewport of 800 px and scrollY 1150 leave 50 px, which is under 64 dp at density 1, so the
     * view stays pinned to the bottom. Otherwise the old offset is restored.
     */
    private void drawMessages(boolean forceScroll) {
        if (list == null ||
                !("dialog".equals(state.screen) || "news".equals(state.screen))) return;
        String signature = messages.toString() + state.selected.toString();
        if (!forceScroll && signature.equals(lastRendered)) return;
        lastRendered = signature;
        boolean nearBottom = list.getHeight() - scroll.getHeight() -
                scroll.getScrollY() < dp(64);
        int restoredScroll = scroll.getScrollY();
        clearNewsVideos();
        clearAvatarTargets();
        inlineVoice.stop();
        list.removeAllViews();
        if (messages.length() == 0)
            list.addView(note("news".equals(state.screen)
                    ? "Здесь публикуются новости GANS VPN"
                    : "Напишите первое сообщение. Собеседник получит " +
                    "его, когда откроет чат."));

        for (int index = 0; index < messages.length(); index++) {
            JSONObject message = messages.optJSONObject(index);
            if (message == null) continue;
            String id = message.optString("id");
            if (id.isEmpty()) continue;
            // On news, a video attachment gets a full-width dark card with an inline player
            // instead of a bubble. Its text is hidden when the body policy judges it redundant.
            if ("news".equals(state.screen) &&
                    message.optString("attachment_mime").startsWith("video/") &&
                    !message.optString("attachment_id").isEmpty()) {
                LinearLayout videoCard = column();
                videoCard.setBackgroundColor(Color.rgb(11, 24, 49));
                NewsInlineVideo video = new NewsInlineVideo(activity, videoWorker,
                        api::downloadCommunityVideoToCache, newsCache,
                        message.optString("attachment_id"));
                newsVideos.add(video);
                videoCard.addView(video.view(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                String body = safe(message.optString("message"), 3000);
                if (!body.isEmpty() && !ChatNewsBodyPolicy.hideRedundantConnectLink(
                        body, message.optString("attachment_mime"))) {
                    TextView news = text(body, 16, Color.WHITE, false);
                    news.setPadding(dp(18), dp(12), dp(18), dp(16));
                    videoCard.addView(news);
                }
                if (canPublish) video.setManageAction(() -> messageMenu(message));
                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The first card has no top margin, so the news feed starts flush at the top.
                cardParams.topMargin = index == 0 ? 0 : dp(10);
                list.addView(videoCard, cardParams);
                continue;
            }
            boolean own = userId.equals(message.optString("sender_id"));
            LinearLayout bubble = column();
            bubble.setPadding(dp(14), dp(10), dp(12), dp(10));
            bubble.setBackground(round(state.selected.contains(id) ? Color.rgb(186, 226, 219)
                    : own ? MINT : Color.rgb(242, 245, 249), 17));
            LinearLayout author = row();
            author.setGravity(Gravity.CENTER_VERTICAL);
            String senderName = own ? "Вы" : safe(message.optString("sender_name",
                    "Участник GANS VPN"), 80);
            author.addView(avatarView(message.optString("sender_id"),
                    senderName, 26));
            TextView sender = text(senderName, 12, TEAL, true);
            author.addView(sender, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // The action menu is shown on every dialog message and, on news, only to publishers.
            if ("dialog".equals(state.screen) || canPublish) author.addView(icon("⋮",
                    "Действия с сообщением", () -> messageMenu(message)),
                    new LinearLayout.LayoutParams(dp(42), dp(36)));
            bubble.addView(author);
            String text = safe(message.optString("message"), 3000);
            if (!text.isEmpty() && !("news".equals(state.screen) &&
                    ChatNewsBodyPolicy.hideRedundantConnectLink(text,
                            message.optString("attachment_mime")))) {
                TextView body = text(text, 16, INK, false);
                body.setTextIsSelectable(true);
                bubble.addView(body);
            }
            // Audio attachments play inline. Every other type opens through a download button.
            if (!message.optString("attachment_id").isEmpty()) {
                if (ChatInlineVoicePolicy.isAudio(message.optString("attachment_mime")))
                    bubble.addView(inlineVoice.view(message.optString("attachment_id")));
                else {
                    Button attachment = button("▧ " + safe(message.optString(
                            "attachment_name", "Вложение"), 120), () -> openMedia(message));
                    attachment.setContentDescription("Открыть вложение: " +
                            safe(message.optString("attachment_name", "Вложение"), 120));
                    attachment.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    bubble.addView(attachment);
                }
            }
            // Timestamps are epoch milliseconds formatted in Russian locale. A missing or zero
            // value shows no time.
            long created = message.optLong("created_at");
            String timeText = created > 0 ? new SimpleDateFormat("d MMM, HH:mm",
                    new Locale("ru", "RU")).format(new Date(created)) : "";
            LinearLayout footer = row();
            footer.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            footer.setPadding(0, dp(5), 0, 0);
            footer.addView(text(timeText, 11, MUTED, false));
            // Receipts appear only on this user's messages in a dialog. Read takes priority over
            // delivered, and read is drawn green. The content description names all three states.
            if (own && "dialog".equals(state.screen)) {
                boolean read = message.optLong("read_at") > 0;
                boolean delivered = message.optLong("delivered_at") > 0;
                TextView receipt = text(read ? "  ✓✓"
                        : delivered ? "  ✓✓" : "  ✓", 13,
                        read ? Color.rgb(17, 139, 80) : MUTED, true);
                receipt.setContentDescription(read ? "Прочитано"
                        : delivered ? "Доставлено" : "Отправлено на сервер");
                footer.addView(receipt);
            }
            bubble.addView(footer);
            // Long press starts selection only in a dialog. A plain tap toggles selection only
            // while some message is already selected.
            bubble.setOnLongClickListener(view -> {
                if (!"dialog".equals(state.screen)) return false;
                toggleSelection(id);
                return true;
            });
            bubble.setOnClickListener(view -> {
                if (!state.selected.isEmpty()) toggleSelection(id);
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(7);
            // Own messages are inset 25 dp from the left, and others 25 dp from the right.
            params.leftMargin = own ? dp(25) : 0;
            params.rightMargin = own ? 0 : dp(25);
            list.addView(bubble, params);
        }

        if (selectionBar != null) {
            selectionBar.removeAllViews();
            if (!state.selected.isEmpty()) {
                selectionBar.addView(text("Выбрано: " + state.selected.size(), 14, INK, true),
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                selectionBar.addView(button("Удалить у меня", this::deleteSelected));
                selectionBar.addView(icon("×", "Отменить выделение", () -> {
                    state.selected.clear();
                    drawMessages(true);
                }));
            }
        }
        // Scroll restoration waits for layout, and the marker and visibility checks run after it
        // so they measure the new positions.
        scroll.post(() -> {
            if (!state.active()) return;
            if (forceScroll || nearBottom) scroll.fullScroll(View.FOCUS_DOWN);
            else scroll.scrollTo(0, restoredScroll);
            markNewsRead();
            scheduleNewsVideoCheck();
            scheduleAvatarCheck();
        });
    }

    private void clearNewsVideos() {
        main.removeCallbacks(videoVisibilityCheck);
        for (NewsInlineVideo video : newsVideos) video.close();
        newsVideos.clear();
    }

    /**
     * Called before a list is rebuilt, so visibility passes never touch views that have been
     * removed.
     */
    private void clearAvatarTargets() {
        main.removeCallbacks(avatarVisibilityCheck);
        avatarViews.clear();
        avatarWaiters.clear();
    }

    /**
     * Builds a circle with the uppercased first letter, or "?" when the name is empty, and an
     * image layer hidden until a bitmap arrives. Only keys of 1 to 100 safe characters can load an
     * avatar. A cached bitmap is shown at once, and otherwise the view is registered for the
     * visibility pass.
     */
    private View avatarView(String userKey, String displayName, int sizeDp) {
        FrameLayout frame = new FrameLayout(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                dp(sizeDp), dp(sizeDp));
        params.rightMargin = dp(8);
        frame.setLayoutParams(params);

        GradientDrawable initialBackground = new GradientDrawable();
        initialBackground.setShape(GradientDrawable.OVAL);
        initialBackground.setColor(TEAL);
        TextView initial = text(displayName.isEmpty() ? "?"
                : displayName.substring(0, 1).toUpperCase(new Locale("ru", "RU")),
                Math.max(12, sizeDp / 2), Color.WHITE, true);
        initial.setGravity(Gravity.CENTER);
        initial.setBackground(initialBackground);
        frame.addView(initial, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        GradientDrawable imageBackground = new GradientDrawable();
        imageBackground.setShape(GradientDrawable.OVAL);
        imageBackground.setColor(TEAL);
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackground(imageBackground);
        image.setClipToOutline(true);
        image.setVisibility(View.GONE);
        image.setContentDescription("Аватарка участника " + safe(displayName, 80));
        frame.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (userKey != null && userKey.matches("[A-Za-z0-9_-]{1,100}")) {
            Bitmap cached = avatarCache.get(userKey);
            if (cached != null) {
                image.setImageBitmap(cached);
                image.setVisibility(View.VISIBLE);
            }
            else avatarViews.add(new AvatarTarget(userKey, frame, image));
        }
        return frame;
    }

    /**
     * Debounces visibility passes to one, 180 ms after the last trigger.
     */
    private void scheduleAvatarCheck() {
        if (destroyed || !state.active() || avatarViews.isEmpty()) return;
        main.removeCallbacks(avatarVisibilityCheck);
        main.postDelayed(avatarVisibilityCheck, 180);
    }

    /**
     * For each registered avatar, this uses a cached bitmap if there is one. Otherwise it skips
     * ids found missing within five minutes and views showing less than 8 dp inside the scroll
     * area, records the view as a waiter, and queues at most one download per id.
     */
    private void updateAvatarVisibility() {
        if (destroyed || !state.active() || scroll == null || !api.hasSession()) return;
        android.graphics.Rect parent = new android.graphics.Rect();
        if (!scroll.getGlobalVisibleRect(parent)) return;
        for (AvatarTarget target : avatarViews) {
            Bitmap cached = avatarCache.get(target.id);
            if (cached != null) {
                target.image.setImageBitmap(cached);
                target.image.setVisibility(View.VISIBLE);
                continue;
            }
            Long missingAt = avatarUnavailable.get(target.id);
            if (missingAt != null && System.currentTimeMillis() - missingAt < 5 * 60_000L)
                continue;
            android.graphics.Rect visible = new android.graphics.Rect();
            if (!target.container.getGlobalVisibleRect(visible) ||
                    !visible.intersect(parent) || visible.height() < dp(8)) continue;
            ArrayList<ImageView> waiting = avatarWaiters.get(target.id);
            if (waiting == null) {
                waiting = new ArrayList<>();
                avatarWaiters.put(target.id, waiting);
            }
            if (!waiting.contains(target.image)) waiting.add(target.image);
            // The waiter was recorded before this check, so a second view for an id already
            // loading still receives the bitmap.
            if (!avatarLoading.add(target.id)) continue;
            final String id = target.id;
            avatarWorker.execute(() -> {
                Bitmap decoded = null;
                boolean missing = false;
                byte[] encoded = null;
                try {
                    encoded = api.downloadCommunityAvatar(id);
                    // A missing or undecodable avatar is remembered as unavailable for a while.
                    missing = true;
                    if (encoded != null) {
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        bounds.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(encoded, 0, encoded.length, bounds);
                        // Images are rejected when either side is 0 or over 8192 pixels, or when
                        // the area exceeds 100 million pixels. Only the bounds are decoded for
                        // this check.
                        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 ||
                                bounds.outWidth > 8192 || bounds.outHeight > 8192 ||
                                (long) bounds.outWidth * bounds.outHeight > 100_000_000L) {}
                        else {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = 1;
                            // Doubles the sample size until both sides fit in 128 px. For example,
                            // 1000×600 goes through 2, 4 and 8, giving 125×75.
                            while (bounds.outWidth / options.inSampleSize > 128 ||
                                    bounds.outHeight / options.inSampleSize > 128)
                                options.inSampleSize *= 2;
                            decoded = BitmapFactory.decodeByteArray(encoded, 0,
                                    encoded.length, options);
                        }
                    }
                    // A null or undecodable image is marked unavailable for the backoff window,
                    // but an exception is not, so network errors are retried on the next pass.
                    if (decoded != null) missing = false;
                } catch (Exception ignored) { missing = false; }
                finally { if (encoded != null) Arrays.fill(encoded, (byte) 0); }
                final Bitmap finalAvatar = decoded;
                final boolean permanentlyUnavailable = missing;
                // Bitmaps decoded after destruction are recycled. Waiters are removed in every
                // case, and only views still attached to a window receive the bitmap.
                main.post(() -> {
                    avatarLoading.remove(id);
                    if (destroyed) {
                        if (finalAvatar != null) finalAvatar.recycle();
                        return;
                    }
                    if (finalAvatar != null) {
                        avatarCache.put(id, finalAvatar);
                        avatarUnavailable.remove(id);
                    } else if (permanentlyUnavailable)
                        avatarUnavailable.put(id, System.currentTimeMillis());
                    ArrayList<ImageView> targets = avatarWaiters.remove(id);
                    if (finalAvatar == null || targets == null) return;
                    for (ImageView image : targets)
                        if (image.isAttachedToWindow()) {
                            image.setImageBitmap(finalAvatar);
                            image.setVisibility(View.VISIBLE);
                        }
                });
            });
        }
    }

    private void scheduleNewsVideoCheck() {
        if (destroyed || !state.active() || !"news".equals(state.screen) ||
                newsVideos.isEmpty()) return;
        main.removeCallbacks(videoVisibilityCheck);
        main.postDelayed(videoVisibilityCheck, 250);
    }

    /**
     * At most one video plays: the one with the most visible pixels inside the scroll area, with
     * ties going to the later video. Every other video is told it is hidden.
     */
    private void updateNewsVideoVisibility() {
        if (destroyed || !state.active() || !"news".equals(state.screen) ||
                scroll == null) return;
        android.graphics.Rect parent = new android.graphics.Rect();
        if (!scroll.getGlobalVisibleRect(parent)) return;
        NewsInlineVideo active = null;
        int best = 0;
        for (NewsInlineVideo video : newsVideos) {
            int visible = video.visiblePixels(parent);
            if (visible >= best && visible > 0) {
                active = video;
                best = visible;
            }
        }
        for (NewsInlineVideo video : newsVideos) {
            if (video == active) video.onVisible();
            else video.onHidden();
        }
    }

    /**
     * Removes the id if it was selected, and otherwise adds it while fewer than 100 are selected.
     */
    private void toggleSelection(String id) {
        if (!state.selected.remove(id) && state.selected.size() < 100)
            state.selected.add(id);
        drawMessages(false);
    }

    private void deleteSelected() {
        JSONArray ids = new JSONArray();
        for (String id : state.selected) ids.put(id);
        JSONObject payload = payload("delete_for_me");
        put(payload, "messageIds", ids);
        post(payload, () -> {
            state.selected.clear();
            refresh();
        });
    }

    /**
     * Dialogs offer delete-for-me and select. Delete-for-everyone appears on news for publishers
     * and in a dialog for the sender's own messages, and it uses the admin action on news.
     */
    private void messageMenu(JSONObject message) {
        final String id = message.optString("id");
        if (id.isEmpty()) return;
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();
        if ("dialog".equals(state.screen)) {
            labels.add("Удалить у меня");
            actions.add(() -> {
                JSONObject payload = payload("delete_for_me");
                put(payload, "messageIds", new JSONArray().put(id));
                post(payload, this::refresh);
            });
            labels.add("Выделить сообщение");
            actions.add(() -> toggleSelection(id));
        }
        if (canPublish && "news".equals(state.screen) ||
                "dialog".equals(state.screen) && userId.equals(message.optString("sender_id"))) {
            labels.add("Удалить у всех");
            actions.add(() -> {
                JSONObject payload = payload("news".equals(state.screen)
                        ? "admin_delete_message" : "delete_own_message");
                put(payload, "messageId", id);
                post(payload, () -> {
                    // A deleted post makes the fetched news stale, so the refresh loads them again.
                    lastNewsFetchAt = 0;
                    refresh();
                });
            });
        }
        if (labels.isEmpty()) return;
        new AlertDialog.Builder(activity)
                .setItems(labels.toArray(new String[0]),
                        (dialog, which) -> actions.get(which).run())
                .show();
    }

    /**
     * Refresh is always first. In a dialog there is a confirmed clear-for-me. Elsewhere there are
     * privacy settings, friend requests and a share of a fixed invitation text through the system
     * chooser.
     */
    private void chatMenu() {
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();
        labels.add("Обновить");
        actions.add(this::refresh);
        if ("dialog".equals(state.screen)) {
            labels.add("Очистить чат у меня");
            actions.add(() -> new AlertDialog.Builder(activity)
                    .setTitle("Очистить переписку у вас?")
                    .setMessage("У собеседника сообщения останутся.")
                    .setNegativeButton("Отмена", null)
                    .setPositiveButton("Очистить", (dialog, which) -> {
                        JSONObject payload = payload("clear_for_me");
                        put(payload, "recipientId", state.peerId);
                        post(payload, this::refresh);
                    }).show());
        } else {
            labels.add("Конфиденциальность чата");
            actions.add(this::privacyDialog);
            labels.add("Заявки в контакты");
            actions.add(() -> showRequests("friend_requests"));
            labels.add("Пригласить в чат");
            actions.add(() -> {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, "Присоединяйтесь к чату " +
                        "GANS VPN: https://vpn.example/cabinet/community");
                activity.startActivity(Intent.createChooser(intent,
                        "Пригласить в чат"));
            });
        }
        new AlertDialog.Builder(activity)
                .setItems(labels.toArray(new String[0]),
                        (dialog, which) -> actions.get(which).run()).show();
    }

    /**
     * If the settings are not known yet, they are fetched first and this method calls itself once
     * they are set. The local flags change only after the server accepts the save.
     */
    private void privacyDialog() {
        if (!privacyKnown) {
            showStatus("Загружаем настройки конфиденциальности…", false);
            final long generation = state.generation();
            worker.execute(() -> {
                JSONObject response = null;
                Exception error = null;
                try { response = api.getCommunity("privacy", "", "", 0); }
                catch (Exception caught) { error = caught; }
                Exception finalError = error;
                JSONObject finalResponse = response;
                main.post(() -> {
                    if (destroyed || !state.current(generation)) return;
                    if (finalError != null) {
                        showStatus("Не удалось загрузить настройки. Повторите попытку.", true);
                        return;
                    }
                    discoverable = finalResponse.optBoolean("discoverable", true);
                    showAvatar = finalResponse.optBoolean("showAvatar", true);
                    shareEmailWithFriends = finalResponse.optBoolean("shareEmailWithFriends", false);
                    privacyKnown = true;
                    showStatus("", false);
                    privacyDialog();
                });
            });
            return;
        }
        LinearLayout box = column();
        box.setPadding(dp(22), dp(12), dp(22), dp(12));
        Switch search = privacySwitch("Показывать меня в поиске контактов",
                discoverable);
        Switch avatar = privacySwitch("Показывать мою аватарку участникам", showAvatar);
        Switch email = privacySwitch("Показывать мою почту только принятым друзьям",
                shareEmailWithFriends);
        box.addView(search);
        box.addView(note("Если выключить, новые люди не найдут вас в поиске. " +
                "Администратор по-прежнему сможет помочь вам."));
        box.addView(avatar);
        box.addView(email);
        box.addView(note("По умолчанию почта скрыта. Администратор видит её для поддержки аккаунта."));
        new AlertDialog.Builder(activity)
                .setTitle("Конфиденциальность чата").setView(box)
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Сохранить", (dialog, which) -> {
                    boolean newDiscoverable = search.isChecked();
                    boolean newShowAvatar = avatar.isChecked();
                    boolean newShareEmail = email.isChecked();
                    JSONObject payload = payload("privacy");
                    put(payload, "discoverable", newDiscoverable);
                    put(payload, "showAvatar", newShowAvatar);
                    put(payload, "shareEmailWithFriends", newShareEmail);
                    post(payload, () -> {
                        discoverable = newDiscoverable;
                        showAvatar = newShowAvatar;
                        shareEmailWithFriends = newShareEmail;
                        privacyKnown = true;
                        refresh();
                    });
                }).show();
    }

    void openPrivacySettings() { if (!destroyed && state.active()) privacyDialog(); }

    /**
     * The thumb is white in both states. The track is green when checked and light grey otherwise.
     */
    private Switch privacySwitch(String label, boolean checked) {
        Switch control = new Switch(activity);
        control.setText(label);
        control.setTextColor(INK);
        control.setChecked(checked);
        control.setPadding(0, dp(7), 0, dp(7));
        control.setThumbTintList(new android.content.res.ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{Color.WHITE, Color.WHITE}));
        control.setTrackTintList(new android.content.res.ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{Color.rgb(28, 160, 100), Color.LTGRAY}));
        return control;
    }

    /**
     * In news, only publishers may post, and a dialog post needs messaging rights and a recipient.
     * The draft key and text are captured up front. The accepted step runs once the server took
     * the post, even after navigating away, and hands the session state that key and text. It
     * erases the sent attachment and clears the field only if it still holds that object.
     */
    private void sendMessage() {
        if (operation || input == null || !allowed ||
                "dialog".equals(state.screen) && !canMessage) return;
        final String text = input.getText().toString().trim();
        if (text.isEmpty() && attachment == null) return;
        final String draftKey = state.draftKey();
        final String originalDraft = state.draft();
        JSONObject payload = payload("send");
        put(payload, "message", text);
        if ("dialog".equals(state.screen)) put(payload, "recipientId", state.peerId);
        else if (!canPublish) return;
        final ChatMediaData outgoing = attachment;
        post(payload, () -> {
            if (input != null && state.draftKey().equals(draftKey))
                input.setText(state.draft());
            rebuildComposer();
            // A sent post makes the fetched news stale, so the refresh loads them again.
            lastNewsFetchAt = 0;
            refresh();
        }, () -> {
            state.acknowledgeDraft(draftKey, originalDraft);
            if (outgoing != null) {
                if (attachment == outgoing) attachment = null;
                outgoing.erase();
            }
        }, outgoing);
    }

    /**
     * Marks the last news message read once the list is within 35 dp of the bottom. lastRead
     * prevents repeat posts for the same id. On failure, lastRead is reset for the same
     * generation, so the next scroll retries.
     */
    private void markNewsRead() {
        if (!state.active() || !"news".equals(state.screen) || messages.length() == 0 ||
                scroll == null || operation || !allowed) return;
        if (list.getHeight() - scroll.getHeight() - scroll.getScrollY() > dp(35)) return;
        JSONObject last = messages.optJSONObject(messages.length() - 1);
        if (last == null) return;
        final String id = last.optString("id");
        if (id.isEmpty() || id.equals(lastRead)) return;
        final long generation = state.generation();
        lastRead = id;
        worker.execute(() -> {
            try {
                JSONObject payload = payload("read_channel");
                put(payload, "messageId", id);
                api.postCommunity(payload);
            } catch (Exception error) {
                main.post(() -> {
                    if (state.current(generation)) lastRead = "";
                });
            }
        });
    }

    private void post(JSONObject payload, Runnable success) {
        post(payload, success, () -> {});
    }

    private void post(JSONObject payload, Runnable success, Runnable accepted) {
        post(payload, success, accepted, null);
    }

    /**
     * Runs a single mutating request. It uploads the media first, at most once, because uploadedId
     * is kept across retries. The accepted step and the sounds run on any server success, but the
     * success step runs only if the generation is unchanged. A stale generation refreshes the new
     * screen instead. Failures show a status, with a duplicate warning for sends, and poll again
     * after 4 s.
     */
    private void post(JSONObject payload, Runnable success, Runnable accepted, ChatMediaData media) {
        if (destroyed || operation || !state.active()) return;
        if (!api.hasSession()) { expire(); return; }
        final long generation = state.generation();
        operation = true;
        main.removeCallbacks(poll);
        if (send != null) send.setEnabled(false);
        showStatus("send".equals(payload.optString("action"))
                ? "Отправляем…" : "Сохраняем…", false);
        worker.execute(() -> {
            Exception error = null;
            try {
                if (media != null) {
                    if (media.uploadedId.isEmpty())
                        media.uploadedId = api.uploadCommunityMedia(media)
                                .getJSONObject("attachment").getString("id");
                    put(payload, "attachmentId", media.uploadedId);
                }
                api.postCommunity(payload);
            } catch (Exception caught) { error = caught; }
            Exception finalError = error;
            main.post(() -> {
                operation = false;
                if (destroyed) return;
                if (!api.hasSession()) { expire(); return; }
                if (finalError == null) {
                    accepted.run();
                    if (sounds != null) {
                        String action = payload.optString("action");
                        if (action.equals("send")) sounds.play(R.raw.chat_sent);
                        else if (action.startsWith("delete_") || action.equals("clear_for_me")
                                || action.equals("admin_delete_message"))
                            sounds.play(R.raw.chat_deleted);
                    }
                }
                if (!state.current(generation)) {
                    if (state.active()) refresh();
                    return;
                }
                if (finalError == null) {
                    showStatus("", false);
                    success.run();
                } else {
                    String detail = safe(finalError.getMessage(), 220);
                    if (detail.isEmpty()) detail = "Не удалось выполнить действие";
                    showStatus("send".equals(payload.optString("action")) ? detail +
                            ". Проверьте переписку перед повторной отправкой: " +
                            "ответ сервера мог потеряться." : detail, true);
                    main.postDelayed(poll, 4000);
                }
                if (send != null) send.setEnabled(attachment != null ||
                        !state.draft().trim().isEmpty());
            });
        });
    }

    /**
     * Tears the controller down without setting destroyed, then notifies the host. Views are
     * removed and lists emptied so no chat content stays on screen.
     */
    private void expire() {
        pause();
        if (attachment != null) {
            attachment.erase();
            attachment = null;
        }
        messages = new JSONArray();
        peers = new JSONArray();
        people = new JSONArray();
        state.destroy();
        root.removeAllViews();
        if (listener != null) listener.onSessionExpired();
    }

    /**
     * The text is stored even when no label exists, so the next render shows it. The error colour
     * overrides the screen colour.
     */
    private void showStatus(String text, boolean error) {
        status = text;
        if (statusLabel == null) return;
        statusLabel.setText(text);
        statusLabel.setTextColor(error ? RED : "news".equals(state.screen)
                ? Color.rgb(189, 207, 226) : MUTED);
        statusLabel.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private static JSONObject payload(String action) {
        JSONObject value = new JSONObject();
        put(value, "action", action);
        return value;
    }

    /**
     * Wraps the checked JSONException in an unchecked exception so payload building needs no try
     * blocks.
     */
    private static void put(JSONObject json, String key, Object value) {
        try { json.put(key, value); }
        catch (JSONException error) { throw new IllegalArgumentException(
                "Invalid chat payload", error); }
    }

    private static String safe(String value, int maximum) {
        return ChatSessionState.text(value, maximum);
    }

    /**
     * Formats a counter suffix. For example, 0 gives an empty string, 7 gives " · 7" and 150 gives
     * " · 99+".
     */
    private String badge(int count) {
        return count > 0 ? " · " + (count > 99 ? "99+" : count) : "";
    }
    /**
     * Converts dp to pixels with rounding. For example, density 2.75 turns 18 into 49.5, which
     * rounds to 50.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
    private LinearLayout column() { LinearLayout v = new LinearLayout(activity);
        v.setOrientation(LinearLayout.VERTICAL); return v; }
    private LinearLayout row() { LinearLayout v = new LinearLayout(activity);
        v.setOrientation(LinearLayout.HORIZONTAL); return v; }
    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }
    private TextView note(String value) {
        TextView view = text(value, 14, "news".equals(state.screen)
                ? Color.rgb(189, 207, 226) : MUTED, false);
        view.setPadding(dp(6), dp(14), dp(6), dp(14));
        return view;
    }
    /**
     * Every button built here, icons included, ignores clicks while an action is in flight.
     */
    private Button button(String value, Runnable action) {
        Button view = new Button(activity);
        view.setAllCaps(false);
        view.setText(value);
        view.setTextSize(14);
        view.setTextColor("news".equals(state.screen)
                ? Color.rgb(172, 240, 219) : TEAL);
        view.setMinWidth(0);
        view.setMinimumWidth(0);
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setOnClickListener(v -> { if (!operation) action.run(); });
        return view;
    }
    private Button icon(String value, String description, Runnable action) {
        Button view = button(value, action);
        view.setTextSize(25);
        view.setPadding(0, 0, 0, 0);
        view.setMinHeight(0);
        view.setMinimumHeight(0);
        view.setContentDescription(description);
        return view;
    }
    private GradientDrawable round(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }
    private void addCard(View card) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(9);
        list.addView(card, params);
    }

    /**
     * Links an avatar id to its frame, used for the visibility measurement, and the image layer
     * that shows the bitmap.
     */
    private static final class AvatarTarget {
        final String id;
        final View container;
        final ImageView image;

        AvatarTarget(String id, View container, ImageView image) {
            this.id = id;
            this.container = container;
            this.image = image;
        }
    }
}

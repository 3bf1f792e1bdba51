/*
 * Runs voice and video calls for one activity. It polls the server for incoming call invites and
 * shows an answer or decline dialog. It requests microphone and camera permission and checks that
 * an accepted invite is still open. It then hands the call to a NativeCallEngine and draws the
 * engine's state in a full-screen or minimized dialog. Server requests run on a single worker
 * thread, and their results are posted back through the main Handler, where generation counters
 * drop stale replies. Activity lifecycle callbacks switch a foreground flag that gates polling,
 * dialogs and sounds, and close() unregisters them and stops the worker.
 */
package ru.daldevo.vpn;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

final class NativeCallController {
    /**
     * Request code for the permission prompt; onRequestPermissionsResult returns false for any
     * other code so the activity can route that result elsewhere.
     */
    static final int CALL_PERMISSIONS = 722;

    private final Activity activity;
    private final NerloApiClient api;
    private final String userId;
    private final Runnable beforeCall;
    /**
     * Worker results come back through this handler, and removeCallbacks(poll) only works because
     * every schedule of poll goes through this same instance.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs server requests one at a time in submit order; close() calls
     * shutdownNow on it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final NativeChatSounds sounds;
    private final NativeCallEngine engine;
    /**
     * Invite ids the user already answered or declined, so polling does not reopen their dialog;
     * each successful poll trims it to ids still listed.
     */
    private final Set<String> dismissed = new HashSet<>();
    /**
     * Starts true because the controller is built while its activity is shown; the lifecycle
     * callbacks keep it current afterwards.
     */
    private boolean foreground = true;
    private boolean closed;
    /**
     * Only close() bumps this, so a poll reply that arrives after close is ignored.
     */
    private long generation;

    /**
     * The call waiting for permission or server confirmation; an empty pendingPeer means none, and
     * an empty pendingInvite means an outgoing call rather than an accepted invite.
     */
    private String pendingPeer = "", pendingName = "", pendingInvite = "";
    private boolean pendingVideo;
    /**
     * Set when permission or invite confirmation completes while paused; onActivityResumed then
     * reruns beginPermitted.
     */
    private boolean permissionPending;

    /**
     * Each new start, accept, denial or close bumps this so an in-flight invite confirmation is
     * discarded; acceptanceLoading stops a second confirmation from starting while one runs.
     */
    private long acceptanceGeneration;
    private boolean acceptanceLoading;

    private Dialog call;
    private boolean minimized;
    private LinearLayout controls;
    private FrameLayout videoFrame;
    private TextView title, status, placeholder;
    private Button microphone, speaker, camera;
    private SurfaceViewRenderer local, remote;

    /**
     * Invite id from a notification tap, held until the next poll reply looks it up in the server
     * list.
     */
    private String notificationInviteId = "";

    NativeCallController(Activity activity, NerloApiClient api, String userId, Runnable beforeCall) {
        this.activity = activity; this.api = api; this.userId = userId; this.beforeCall = beforeCall;
        sounds = new NativeChatSounds(activity);
        NativeCallEngine active = NativeCallEngine.active();
        // An engine already running for the same user is reused, so an ongoing call survives a new
        // controller; otherwise a fresh engine is created.
        engine = active != null && userId.equals(active.userId) ? active : new NativeCallEngine(activity, api, userId);
        engine.observe(listener);
        // The callbacks receive events for every activity in the app, so each handler ignores
        // activities other than this one.
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycle);
        foregroundController = this;
        main.post(poll);
    }

    /**
     * Starts an outgoing call. It does nothing when closed or in the background, and only reopens
     * the call dialog if the engine already has an active call. Bumping acceptanceGeneration keeps
     * an older invite confirmation from starting a different call.
     */
    void start(String peer, String name, boolean video) {
        if (closed || !foreground) return;
        if (engine.snapshot().active) {
            showCall();
            return;
        }
        acceptanceGeneration++;
        acceptanceLoading = false;
        notificationInviteId = "";
        pendingPeer = peer; pendingName = name; pendingVideo = video; pendingInvite = "";
        requestPermissions();
    }

    /**
     * Only records the id; the poll reply accepts the invite or reports that it has ended.
     * Reposting poll skips the 2 to 5 second wait. If a poll is already in flight, the reposted
     * one returns early, but the in-flight reply reads notificationInviteId when it arrives, so
     * the tap is still handled.
     */
    void acceptFromNotification(String id) {
        if (closed || !IncomingCallTapPolicy.validId(id) || dismissed.contains(id)) return;
        if (engine.snapshot().active) {
            if (foreground) showCall();
            return;
        }
        notificationInviteId = id;
        if (foreground) {
            main.removeCallbacks(poll);
            main.post(poll);
        }
    }

    /**
     * Asks only for permissions not yet granted, and asks for the camera only for video. For
     * example, an audio call with the microphone already allowed goes straight to beginPermitted.
     */
    private void requestPermissions() {
        ArrayList<String> permissions = new ArrayList<>();
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) permissions.add(Manifest.permission.RECORD_AUDIO);
        if (pendingVideo && activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) permissions.add(Manifest.permission.CAMERA);
        if (!permissions.isEmpty()) activity.requestPermissions(permissions.toArray(new String[0]), CALL_PERMISSIONS);
        else beginPermitted();
    }

    /**
     * Grant state is read back from the system rather than from the results array. A video call
     * that gets the microphone but not the camera therefore counts as denied. On denial an
     * accepted invite is declined on the server and the pending call is cleared.
     */
    boolean onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        if (request != CALL_PERMISSIONS) return false;
        if (closed) return true;
        boolean granted = activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                (!pendingVideo || activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        if (granted) {
            if (foreground) beginPermitted(); else permissionPending = true;
        } else {
            Toast.makeText(activity, "Разрешите микрофон" + (pendingVideo ? " и камеру" : "") + " в настройках приложения, чтобы позвонить", Toast.LENGTH_LONG).show();
            if (!pendingInvite.isEmpty()) reject(pendingInvite);
            acceptanceGeneration++;
            acceptanceLoading = false;
            pendingPeer = ""; pendingInvite = "";
        }
        return true;
    }

    /**
     * An outgoing call starts at once. An incoming invite is first checked against the server list
     * on the worker, with the pending values copied so the check cannot see later changes. The
     * posted reply is dropped if the generation moved or the pending call changed, and is deferred
     * if the activity is paused.
     */
    private void beginPermitted() {
        if (closed || !foreground || pendingPeer.isEmpty()) return;
        if (pendingInvite.isEmpty()) { beginEngine(); return; }
        if (acceptanceLoading) return;
        String expectedInvite = pendingInvite;
        String expectedPeer = pendingPeer;
        boolean expectedVideo = pendingVideo;
        long requestGeneration = ++acceptanceGeneration;
        acceptanceLoading = true;
        // Make sure the invite is still pending on the server before joining it.
        worker.execute(() -> {
            boolean accepted = false;
            try {
                JSONObject calls = api.getIncomingCommunityCalls();
                JSONArray incoming = calls.optJSONArray("incoming");
                if (incoming != null) {
                    for (int i = 0; i < incoming.length(); i++) {
                        JSONObject invite = incoming.optJSONObject(i);
                        if (invite != null && IncomingCallTapPolicy.matches(expectedInvite, expectedPeer,
                                expectedVideo, invite.optString("id"), invite.optString("caller"),
                                "video".equals(invite.optString("kind")))) {
                            accepted = true;
                            break;
                        }
                    }
                }
            } catch (Exception ignored) {}
            boolean confirmed = accepted;
            main.post(() -> {
                if (closed || requestGeneration != acceptanceGeneration) return;
                acceptanceLoading = false;
                // While paused, the loading flag is cleared and permissionPending set, so resume
                // reruns beginPermitted and sends a fresh check.
                if (!foreground) { permissionPending = true; return; }
                if (!expectedInvite.equals(pendingInvite) || !expectedPeer.equals(pendingPeer)) return;
                if (!confirmed) {
                    pendingPeer = ""; pendingInvite = "";
                    sounds.stop();
                    Toast.makeText(activity, "Вызов уже завершён или недоступен. Откройте чат и попробуйте снова.", Toast.LENGTH_LONG).show();
                    return;
                }
                beginEngine();
            });
        });
    }

    /**
     * Pending fields are cleared before engine.begin so the same call cannot be started twice. If
     * beforeCall or begin throws, the message is shown cut to 200 characters and the pending call
     * stays cleared.
     */
    private void beginEngine() {
        if (closed || !foreground || pendingPeer.isEmpty()) return;
        sounds.stop();
        String peer = pendingPeer, name = pendingName, invite = pendingInvite; boolean video = pendingVideo;
        pendingPeer = ""; pendingInvite = "";
        try {
            beforeCall.run();
            engine.begin(peer, name, video, invite);
            showCall();
        } catch (Exception e) { Toast.makeText(activity, ChatSessionState.text(e.getMessage(), 200), Toast.LENGTH_LONG).show(); }
    }

    /**
     * Kept in fields because each method reference creates a new object; removeCallbacks and
     * unobserve need the same instance that was posted or observed.
     */
    private final Runnable poll = this::pollInvitations;
    private final NativeCallEngine.Listener listener = this::onState;

    /**
     * The loading flag keeps at most one request in flight. During an active call the server is
     * not contacted and the check repeats every 2.5 s. After a reply the next poll runs in 2 s, or
     * in 5 s when the request failed.
     */
    private void pollInvitations() {
        if (closed || !foreground || loading || !api.hasSession()) return;
        if (engine.snapshot().active) { main.postDelayed(poll, 2500); return; }
        long pollGeneration = generation;
        loading = true;
        worker.execute(() -> {
            JSONObject response = null;
            try { response = api.getIncomingCommunityCalls(); } catch (Exception ignored) {}
            JSONObject result = response;
            main.post(() -> {
                loading = false;
                // Returns without rescheduling when paused or closed; onActivityResumed posts poll
                // again.
                if (closed || !foreground || pollGeneration != generation) return;
                JSONObject notifiedInvite = null;
                JSONObject firstFreshInvite = null;
                if (result != null) {
                    JSONArray incoming = result.optJSONArray("incoming");
                    Set<String> activeIds = new HashSet<>();
                    if (incoming != null) {
                        // Only the first 20 entries are read. Entries whose id or caller is not 1
                        // to 128 letters, digits, underscores or hyphens are skipped and do not
                        // count as active.
                        for (int i = 0, visible = Math.min(incoming.length(), 20); i < visible; i++) {
                            JSONObject invite = incoming.optJSONObject(i);
                            if (invite == null) continue;
                            String id = invite.optString("id");
                            String caller = invite.optString("caller");
                            if (!id.matches("[A-Za-z0-9_-]{1,128}") || !caller.matches("[A-Za-z0-9_-]{1,128}")) continue;
                            activeIds.add(id);
                            if (id.equals(notificationInviteId)) notifiedInvite = invite;
                            // The first listed invite the user has not yet acted on becomes the
                            // candidate for the normal dialog.
                            if (firstFreshInvite == null && !dismissed.contains(id)) firstFreshInvite = invite;
                        }
                    }
                    // Dismissed ids that the server no longer lists are dropped, so the set cannot
                    // grow past the scanned entries.
                    dismissed.retainAll(activeIds);
                    // Closes the open dialog when its invite disappears from the list, for example
                    // after the caller hangs up.
                    if (!invitationId.isEmpty() && !activeIds.contains(invitationId)) dismissInvitation();
                    // A notification tap is consumed once. It either accepts that invite directly,
                    // with no dialog, or shows an ended message and falls back to the normal
                    // candidate.
                    if (!notificationInviteId.isEmpty()) {
                        notificationInviteId = "";
                        if (notifiedInvite != null && !engine.snapshot().active) {
                            acceptIncoming(notifiedInvite);
                            notifiedInvite = null;
                        } else {
                            Toast.makeText(activity, "Этот вызов уже завершён", Toast.LENGTH_SHORT).show();
                            notifiedInvite = firstFreshInvite;
                        }
                    } else {
                        notifiedInvite = firstFreshInvite;
                    }
                }
                // A dialog opens only with no active call, no dialog already open and no pending
                // call. For example, while the permission prompt for an accepted invite is up,
                // pendingPeer is set and no second dialog appears.
                if (notifiedInvite != null && !engine.snapshot().active && invitation == null && pendingPeer.isEmpty()) showInvitation(notifiedInvite);
                main.postDelayed(poll, result == null ? 5000 : 2000);
            });
        });
    }

    private AlertDialog invitation;
    private String invitationId = "";

    /**
     * Cancelling the dialog with back or an outside tap counts as declining. The id is marked
     * dismissed so later polls do not reopen it, and a leave request is sent. Answering goes
     * through acceptIncoming with the invite object captured here.
     */
    private void showInvitation(JSONObject call) {
        invitationId = call.optString("id");
        // dismissInvitation() clears the field, so the handlers keep their own copy.
        String inviteId = invitationId;
        // Uses a default name when the invite has none, and cuts the name to 80 characters.
        String caller = ChatSessionState.text(call.optString("name", "Участник GANS VPN"), 80);
        boolean video = "video".equals(call.optString("kind"));
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(20), dp(8), dp(20), dp(20));
        TextView callerView = text(caller, 18, Color.rgb(20, 35, 48));
        callerView.setGravity(Gravity.CENTER);
        callerView.setMaxLines(2);
        panel.addView(callerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout actions = new LinearLayout(activity);
        actions.setGravity(Gravity.CENTER);
        actions.setPadding(0, dp(20), 0, 0);
        LinearLayout accept = invitationAction("Ответить", video, false, () -> acceptIncoming(call));
        LinearLayout reject = invitationAction("Отклонить", video, true, () -> {
            dismissed.add(inviteId);
            dismissInvitation();
            reject(inviteId);
        });
        actions.addView(accept, new LinearLayout.LayoutParams(dp(100), ViewGroup.LayoutParams.WRAP_CONTENT));
        actions.addView(reject, new LinearLayout.LayoutParams(dp(100), ViewGroup.LayoutParams.WRAP_CONTENT));
        panel.addView(actions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        invitation = new AlertDialog.Builder(activity)
                .setTitle(video ? "Входящий видеозвонок" : "Входящий аудиозвонок")
                .setView(panel)
                .setOnCancelListener(d -> {
                    dismissed.add(inviteId);
                    dismissInvitation();
                    reject(inviteId);
                })
                .create();
        invitation.show();
        // Ringing runs until dismissInvitation or a call state change stops it.
        sounds.ring(false);
    }

    /**
     * Builds one round icon button with a label under it. The decline variant is red with the icon
     * rotated 135 degrees; the answer variant is green.
     */
    private LinearLayout invitationAction(String label, boolean video, boolean decline, Runnable action) {
        LinearLayout item = new LinearLayout(activity);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);
        ImageButton button = new ImageButton(activity);
        button.setImageDrawable(new ChatCallIconDrawable(false, Color.WHITE));
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button.setPadding(dp(16), dp(16), dp(16), dp(16));
        button.setMinimumWidth(0);
        button.setMinimumHeight(0);
        GradientDrawable fill = new GradientDrawable();
        fill.setShape(GradientDrawable.OVAL);
        fill.setColor(decline ? Color.rgb(195, 44, 62) : Color.rgb(19, 133, 81));
        fill.setStroke(dp(2), Color.WHITE);
        button.setBackground(fill);
        button.setElevation(dp(4));
        if (decline) button.setRotation(135);
        button.setContentDescription((decline ? "Отклонить " : "Ответить на ") +
                (video ? "видеозвонок" : "аудиозвонок"));
        button.setOnClickListener(v -> action.run());
        item.addView(button, new LinearLayout.LayoutParams(dp(68), dp(68)));
        TextView labelView = text(label, 14, Color.rgb(20, 35, 48));
        labelView.setGravity(Gravity.CENTER);
        labelView.setPadding(0, dp(8), 0, 0);
        item.addView(labelView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return item;
    }

    /**
     * Ids are checked again because both the dialog and the notification path call this. Setting
     * pendingInvite makes beginPermitted check the invite with the server before joining.
     */
    private void acceptIncoming(JSONObject call) {
        String id = call.optString("id");
        String caller = call.optString("caller");
        if (!IncomingCallTapPolicy.validId(id) || !IncomingCallTapPolicy.validId(caller)) return;
        acceptanceGeneration++;
        acceptanceLoading = false;
        dismissed.add(id); dismissInvitation();
        pendingPeer = caller;
        pendingName = ChatSessionState.text(call.optString("name", "Участник GANS VPN"), 80);
        pendingVideo = "video".equals(call.optString("kind")); pendingInvite = id;
        requestPermissions();
    }

    /**
     * With no dialog open this only clears invitationId; the sound is stopped only when a dialog
     * was showing.
     */
    private void dismissInvitation() {
        if (invitation != null) { invitation.setOnCancelListener(null); invitation.dismiss(); invitation = null; sounds.stop(); }
        invitationId = "";
    }

    /**
     * Sends the leave request on the worker and ignores any failure, so declining never blocks the
     * UI.
     */
    private void reject(String id) {
        worker.execute(() -> {
            try { api.postCommunityCall(new JSONObject().put("action", "leave").put("id", id)); }
            catch (Exception ignored) {}
        });
    }

    /**
     * Engine listener. An active state closes any invite dialog, shows or refreshes the call UI,
     * and rings only while the status reports waiting for an answer in the foreground. An ended
     * state tears down the call UI, shows its final status and restarts polling at once.
     */
    private void onState(NativeCallEngine.Snapshot state) {
        if (closed) return;
        if (state.active) {
            dismissInvitation();
            if (foreground) showCall();
            updateCall(state);
            if (foreground && state.status.startsWith("Ожидаем ответа")) sounds.ring(true); else sounds.stop();
        } else {
            sounds.stop();
            dismissCall();
            if (!state.status.isEmpty() && foreground) Toast.makeText(activity, state.status, Toast.LENGTH_LONG).show();
            main.removeCallbacks(poll); main.post(poll);
        }
    }

    /**
     * onState calls this on every change, so the call != null guard keeps it to one dialog. The
     * video frame takes the remaining height. Camera controls are added only if the call is video
     * when the dialog is built.
     */
    private void showCall() {
        if (closed || !foreground || !engine.snapshot().active || call != null) return;
        minimized = false;
        call = new Dialog(activity);
        call.requestWindowFeature(Window.FEATURE_NO_TITLE);
        call.setCanceledOnTouchOutside(false);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(9, 23, 37));
        root.setPadding(dp(16), dp(14), dp(16), dp(16));
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        title = text("", 20, Color.WHITE);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(button("▢", "Развернуть или уменьшить окно звонка", () -> setMinimized(!minimized)), new LinearLayout.LayoutParams(dp(48), dp(48)));
        root.addView(header);
        status = text("", 14, Color.rgb(181, 202, 217)); status.setPadding(0, 0, 0, dp(10));
        root.addView(status);
        videoFrame = new FrameLayout(activity);
        placeholder = text("Соединяемся с собеседником…", 18, Color.WHITE);
        placeholder.setGravity(Gravity.CENTER);
        videoFrame.addView(placeholder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(videoFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        controls = new LinearLayout(activity); controls.setGravity(Gravity.CENTER);
        microphone = button("Микрофон", "Выключить микрофон", engine::toggleMicrophone);
        speaker = button("Динамик", "Переключить динамик", engine::toggleSpeaker);
        controls.addView(microphone, new LinearLayout.LayoutParams(0, dp(54), 1));
        if (engine.snapshot().video) {
            camera = button("Камера", "Выключить камеру", engine::toggleCamera);
            controls.addView(camera, new LinearLayout.LayoutParams(0, dp(54), 1));
            controls.addView(button("↻", "Переключить камеру", engine::switchCamera), new LinearLayout.LayoutParams(dp(44), dp(54)));
        }
        controls.addView(speaker, new LinearLayout.LayoutParams(0, dp(54), 1));
        root.addView(controls);
        Button end = button("Завершить звонок", "Завершить разговор", () -> engine.hangUp("Разговор завершён"));
        colorAction(end, Color.rgb(192, 55, 58));
        root.addView(end, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));
        call.setContentView(root);
        // Back on key-up minimizes the dialog instead of closing it, so the call goes on.
        call.setOnKeyListener((d, code, event) -> { if (code == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) { setMinimized(true); return true; } return false; });
        // Every dismissal path releases the renderers; dismissCall has already cleared call before
        // calling dismiss.
        call.setOnDismissListener(d -> { releaseRenderers(); call = null; });
        call.show();
        Window window = call.getWindow();
        // Window size and flags are set after show(); keep-screen-on holds for as long as the
        // dialog is up.
        if (window != null) { window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); }
        updateCall(engine.snapshot());
    }

    /**
     * Renderers are created once, when the call is video, media is ready and the engine has an EGL
     * context. The remote view goes in at index 0, under the placeholder and the local preview,
     * and the placeholder is hidden on the first remote frame.
     */
    private void updateCall(NativeCallEngine.Snapshot state) {
        if (call == null) return;
        title.setText(state.peerName); status.setText(state.status);
        microphone.setText(state.muted ? "Микр. выкл." : "Микрофон");
        microphone.setTextColor(state.muted ? Color.rgb(255, 154, 150) : Color.WHITE);
        speaker.setText(state.speaker ? "Динамик вкл." : "Динамик");
        if (camera != null) camera.setText(state.camera ? "Камера" : "Камера выкл.");
        if (state.video && state.mediaReady && remote == null && engine.eglContext() != null) {
            remote = new SurfaceViewRenderer(activity);
            remote.init(engine.eglContext(), new RendererCommon.RendererEvents() {
                // The frame callback posts to the main thread, and placeholder may already be null
                // there after releaseRenderers.
                @Override public void onFirstFrameRendered() { main.post(() -> { if (placeholder != null) placeholder.setVisibility(View.GONE); }); }
                @Override public void onFrameResolutionChanged(int width, int height, int rotation) {}
            });
            remote.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            videoFrame.addView(remote, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            local = new SurfaceViewRenderer(activity); local.init(engine.eglContext(), null);
            // The local preview is mirrored and drawn as a media overlay so it stays above the
            // remote surface.
            local.setMirror(true); local.setZOrderMediaOverlay(true);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(100), dp(140), Gravity.END | Gravity.TOP);
            lp.topMargin = dp(8); lp.rightMargin = dp(8); videoFrame.addView(local, lp);
            engine.bindVideo(local, remote);
        }
        // For audio calls the placeholder is the only call view and shows whether the peer is
        // connected.
        if (!state.video) placeholder.setText(state.connected ? "Аудиозвонок" : "Соединяемся с собеседником…");
        // INVISIBLE keeps the preview's space while the camera is off.
        if (local != null) local.setVisibility(state.camera ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Minimized, the window moves to the top-right corner and stops being focusable and
     * touch-modal, so touches reach the activity beneath it. It is 300 dp tall with width min(330
     * dp, screen minus 20 dp); at density 2 on a 720 px screen that is min(660, 680) = 660 px.
     * Controls are hidden, but the end button stays.
     */
    private void setMinimized(boolean value) {
        if (call == null) return; minimized = value; Window window = call.getWindow(); if (window == null) return;
        controls.setVisibility(value ? View.GONE : View.VISIBLE);
        if (value) {
            window.setDimAmount(0f); window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            window.setGravity(Gravity.TOP | Gravity.END); int width = Math.min(dp(330), activity.getResources().getDisplayMetrics().widthPixels - dp(20)); window.setLayout(width, dp(300));
        } else { window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL); window.setGravity(Gravity.CENTER); window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); }
    }

    /**
     * Returns true when the press was used to minimize an open call.
     */
    boolean onBackPressed() { if (call == null) return false; setMinimized(true); return true; }

    /**
     * The engine is unbound before the renderers are released so it stops sending frames to them
     * first.
     */
    private void releaseRenderers() {
        engine.bindVideo(null, null);
        if (local != null) { local.release(); local = null; }
        if (remote != null) { remote.release(); remote = null; }
        camera = null; placeholder = null;
    }

    /**
     * With no dialog, releases the renderers directly, since no dismiss listener will run.
     */
    private void dismissCall() { if (call != null) { Dialog old = call; call = null; old.dismiss(); } else releaseRenderers(); }

    /**
     * Repeat calls do nothing. Pending messages are cancelled and the listener is removed before
     * the UI is torn down, so no callback reaches released views. The call is hung up only when
     * the session has ended; otherwise closeIfIdle is used, and a new controller for the same user
     * can take the engine over through active().
     */
    void close() {
        if (closed) return; closed = true; generation++;
        acceptanceGeneration++;
        main.removeCallbacksAndMessages(null);
        activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycle);
        if (foregroundController == this) foregroundController = null;
        engine.unobserve(listener); dismissInvitation(); dismissCall(); sounds.stop();
        if (!api.hasSession()) engine.hangUp("Вы вышли из аккаунта"); engine.closeIfIdle(); worker.shutdownNow();
    }

    /**
     * Converts dp to pixels, rounded; for example 20 dp at density 2.75 gives 55.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    /**
     * True while a poll request is in flight; cleared when its reply is handled.
     */
    private boolean loading;
    private final Application.ActivityLifecycleCallbacks lifecycle = new Application.ActivityLifecycleCallbacks() {
        // Runs a start deferred while paused, reopens the call dialog and restarts polling at
        // once.
        @Override public void onActivityResumed(Activity resumed) {
            if (resumed != activity || closed) return;
            foreground = true; foregroundController = NativeCallController.this;
            engine.setUiVisible(true);
            if (permissionPending) { permissionPending = false; beginPermitted(); }
            if (engine.snapshot().active) showCall(); main.removeCallbacks(poll); main.post(poll);
        }
        // Stops polling and ringing; poll replies that arrive later are dropped by their
        // foreground check.
        @Override public void onActivityPaused(Activity paused) {
            if (paused != activity || closed) return; foreground = false;
            if (foregroundController == NativeCallController.this) foregroundController = null;
            main.removeCallbacks(poll); sounds.stop(); engine.setUiVisible(false);
        }
        @Override public void onActivityCreated(Activity created, Bundle state) {}
        @Override public void onActivityStarted(Activity started) {}
        @Override public void onActivityStopped(Activity stopped) {}
        @Override public void onActivitySaveInstanceState(Activity saved, Bundle state) {}
        @Override public void onActivityDestroyed(Activity destroyed) {}
    };

    private TextView text(String value, int size, int color) { TextView view = new TextView(activity); view.setText(value); view.setTextColor(color); view.setTextSize(size); return view; }

    private Button button(String value, String description, Runnable action) {
        Button button = new Button(activity); button.setText(value); button.setAllCaps(false); button.setTextColor(Color.WHITE); button.setTextSize(13);
        button.setMinWidth(0); button.setMinimumWidth(0); button.setBackgroundColor(Color.TRANSPARENT); button.setContentDescription(description); button.setOnClickListener(v -> action.run()); return button;
    }

    private void colorAction(Button button, int color) { if (button == null) return; GradientDrawable fill = new GradientDrawable(); fill.setColor(color); fill.setCornerRadius(dp(12)); button.setBackground(fill); button.setTextColor(Color.WHITE); button.setAllCaps(false); button.setTextSize(15); button.setPadding(dp(12), dp(8), dp(12), dp(8)); }

    /**
     * volatile lets handlesForeground on another thread see the latest controller set by the
     * lifecycle callbacks.
     */
    private static volatile NativeCallController foregroundController;

    /**
     * Reads the field once into a local variable so a concurrent reset to null cannot happen
     * between the checks.
     */
    static boolean handlesForeground() { NativeCallController controller = foregroundController; return controller != null && controller.foreground && !controller.closed; }
}

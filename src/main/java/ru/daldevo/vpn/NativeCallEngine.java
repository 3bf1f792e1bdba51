/*
 * Runs one peer-to-peer audio or video call at a time over WebRTC, using the app's HTTP API both
 * to start or accept a call and to relay offers, answers and ICE candidates, which it fetches by
 * polling. begin checks its input, publishes an active snapshot and starts a foreground service.
 * When the service calls foregroundReady, the ICE server settings are fetched, local media and the
 * peer connection are built, and the call is registered with the server. Work runs on three
 * threads: a single-thread executor that owns the WebRTC objects and call state, a single-thread
 * executor for blocking network calls, and the main looper for timers and listener callbacks. Each
 * call attempt is tagged with an epoch value, and queued tasks check it through current() so they
 * drop themselves once their call has ended or been replaced.
 */
package ru.daldevo.vpn;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * The static active field points at whichever engine holds the running call, so begin on any
 * instance refuses while another instance still has a call.
 */
public final class NativeCallEngine {
    /**
     * Both observe and publish post this callback to the main looper, so listeners always run on
     * the main thread.
     */
    public interface Listener { void onChange(Snapshot snapshot); }

    /**
     * Immutable view of the call that publish replaces whole. Here mediaReady means a peer
     * connection exists, and camera is true only while capture is actually running, not merely
     * when it is wanted.
     */
    public static final class Snapshot {
        public final boolean active, video, connected, muted, camera, speaker, mediaReady;
        public final String peerName, status;
        public final long connectedAt;
        Snapshot(boolean active,boolean video,boolean connected,boolean muted,boolean camera,boolean speaker,
                boolean mediaReady,String peerName,String status,long connectedAt) {
            this.active=active; this.video=video; this.connected=connected; this.muted=muted;
            this.camera=camera; this.speaker=speaker; this.mediaReady=mediaReady;
            this.peerName=peerName; this.status=status; this.connectedAt=connectedAt;
        }
    }

    /**
     * Set in begin and cleared in end, or in begin when the foreground service cannot be started.
     */
    private static volatile NativeCallEngine active;
    /**
     * Guarded by the class lock in prepareMedia, because PeerConnectionFactory.initialize must run
     * once per process, not once per engine.
     */
    private static boolean nativeInitialized;
    private final Context context;
    private final NerloApiClient api;
    public final String userId;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Both executors have one thread and an unbounded queue, so tasks run in submission order.
     * DiscardPolicy only takes effect after closeIfIdle shuts them down, and from then on new
     * tasks are silently dropped.
     */
    private final ExecutorService rtc = executor("gans-webrtc");
    private final ExecutorService network = executor("gans-call-signaling");
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private volatile Snapshot snapshot = new Snapshot(false,false,false,false,false,false,false,"","",0);
    private volatile boolean closed;
    /**
     * Combined with cameraWanted in updateCamera, so a hidden UI stops capture without forgetting
     * that the user wants the camera on.
     */
    private volatile boolean uiVisible = true;

    /**
     * Per-call identity and text. begin sets them, end clears callId, and otherwise they are only
     * read or written on the rtc thread.
     */
    private String callId = "", peerId = "", peerName = "", inviteId = "", kind = "audio", status = "";
    /**
     * Incremented by begin, hangUp and end. Tasks capture it when created, and current() treats
     * any mismatch as a stale task.
     */
    private volatile long epoch;
    /**
     * cursor is the highest signal sequence already handled, so signals at or below it are
     * skipped. lastIceRenewal is an elapsedRealtime timestamp that the eight-minute ICE refresh is
     * measured from.
     */
    private long cursor, lastIceRenewal;
    /**
     * caller is true when no invite id was given. offered and makingOffer keep the caller from
     * sending overlapping offers, and polling keeps a second poll request from starting while one
     * is in flight.
     */
    private boolean caller, prepared, offered, makingOffer, connected, muted, cameraWanted, speaker, capturing, polling;
    /**
     * The audio mode and speakerphone state from before the call, which end puts back.
     */
    private boolean oldSpeaker;
    private int oldAudioMode;
    /**
     * connectedAt stays 0 until the first CONNECTED state. disconnectedAt marks the start of the
     * current outage and is compared against by the delayed recovery tasks.
     */
    private long connectedAt, disconnectedAt;
    /**
     * -1 means the negotiation deadline has not been armed yet for this call.
     */
    private long negotiationStartedAt = -1;
    /**
     * Remote candidates that arrive before any remote description exists. The queue is capped at
     * 128 and drained in arrival order once a description is applied.
     */
    private final ArrayDeque<IceCandidate> pendingIce = new ArrayDeque<>();
    private EglBase egl;
    private PeerConnectionFactory factory;
    private JavaAudioDeviceModule audioModule;
    private PeerConnection connection;
    private AudioSource audioSource;
    private AudioTrack audioTrack;
    private VideoSource videoSource;
    private VideoTrack localVideo, remoteVideo;
    private CameraVideoCapturer capturer;
    private SurfaceTextureHelper texture;
    private AudioManager audio;
    private AudioFocusRequest focus;
    /**
     * A single Runnable instance, so schedulePoll and end can cancel a pending poll with
     * removeCallbacks.
     */
    private final Runnable pollTask = this::poll;

    public static NativeCallEngine active(){return active;}
    /**
     * Reads the volatile fields once, so a concurrent end cannot null the engine between the check
     * and the snapshot read.
     */
    public static boolean hasActiveCall(){NativeCallEngine value=active;return value!=null&&value.snapshot.active;}
    public NativeCallEngine(Context context,NerloApiClient api,String userId){this.context=context.getApplicationContext();this.api=api;this.userId=userId;}
    /**
     * Keep-alive is 0 but the core size is 1, so the single thread stays alive until shutdown.
     */
    private static ExecutorService executor(String name){return new ThreadPoolExecutor(1,1,0,TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(),r->new Thread(r,name),new ThreadPoolExecutor.DiscardPolicy());}
    public Snapshot snapshot(){return snapshot;}
    long callGeneration(){return epoch;}
    /**
     * Returns null before the first prepareMedia and after closeIfIdle has released EGL.
     */
    public EglBase.Context eglContext(){return egl==null?null:egl.getEglBaseContext();}
    /**
     * addIfAbsent stops a listener that registers twice from being notified twice. The current
     * snapshot is posted at once so a new observer does not wait for the next change.
     */
    public void observe(Listener listener){listeners.addIfAbsent(listener);main.post(()->listener.onChange(snapshot));}
    public void unobserve(Listener listener){listeners.remove(listener);}
    /**
     * closeIfIdle itself does nothing while a call is active, so this only frees resources for an
     * idle engine.
     */
    void releaseIfUnobserved(){if(listeners.isEmpty())closeIfIdle();}

    /**
     * Runs on the caller's thread under the instance lock and throws IOException carrying a
     * message meant for the user. A non-null, non-empty invite means this side is answering an
     * existing call, while an empty invite makes this side the caller.
     */
    public synchronized void begin(String recipient,String label,boolean video,String invite) throws IOException {
        if (closed || snapshot.active || hasActiveCall()) throw new IOException("Сначала завершите текущий звонок");
        if (!api.hasSession()) throw new IOException("Войдите в аккаунт");
        // The recipient must be 1 to 128 letters, digits, underscores or hyphens, and must not be
        // the user's own id. For example "ab_1" passes, while "" or a 129-character id fails.
        if (recipient == null || !recipient.matches("[A-Za-z0-9_-]{1,128}") || recipient.equals(userId)) throw new IOException("Выберите собеседника");
        peerId=recipient; peerName=ChatSessionState.text(label,80); kind=video?"video":"audio";
        inviteId=invite==null?"":invite; caller=inviteId.isEmpty();
        if (!inviteId.isEmpty() && !inviteId.matches("[A-Za-z0-9_-]{1,128}")) throw new IOException("Недопустимое приглашение");
        // Every per-call flag is reset and the epoch is bumped before publishing, so no queued
        // task from an earlier call still counts as current.
        epoch++; prepared=offered=makingOffer=polling=connected=false; cursor=0; connectedAt=disconnectedAt=0; negotiationStartedAt=-1; muted=false; cameraWanted=video; uiVisible=true;
        // active is set before the service starts so that hasActiveCall is already true when the
        // service checks it.
        status="Подготавливаем звонок…"; active=this; publish(true);
        try {
            context.startForegroundService(new Intent(context,NativeCallService.class).setAction("ru.daldevo.vpn.CALL_START"));
        } catch (RuntimeException e) { active=null; publish(false); throw new IOException("Android не разрешил звонок из фона. Откройте приложение и повторите.",e); }

        // Captured after the increment above, so the timer belongs to this attempt only.
        long session=epoch;
        // The foreground service must report readiness before this deadline
        main.postDelayed(()->{if(current(session)&&!prepared)hangUp("Не удалось запустить службу звонка");},15_000);
    }

    /**
     * Goes from the rtc thread to the network thread for the blocking ICE fetch, then back to rtc
     * to build media. Setting prepared on the rtc thread makes a repeated call return early, and
     * each hop checks the session again.
     */
    void foregroundReady() {
        long session=epoch;
        rtc.execute(()->{
            if(!current(session)||prepared)return;
            prepared=true;
            network.execute(()->{
                try {
                    JSONObject ice=api.getCommunityIce();
                    rtc.execute(()->{
                        if(!current(session))return;
                        // Catching Throwable also covers errors thrown from the native media code.
                        // The server call is started only after local media and the connection
                        // exist, so incoming signals always find a connection.
                        try { prepareMedia(ice,session); startServerCall(session); }
                        catch (Throwable t) { fail("Не удалось открыть камеру или микрофон. Проверьте разрешения и повторите.",session); }
                    });
                } catch (Exception e) {
                    fail("Не удалось получить настройки соединения. Проверьте доступ к чату.",session);
                }
            });
        });
    }

    /**
     * All four must hold: the engine is not closed, the epoch is unchanged, the snapshot is active
     * and this engine is still the static active one.
     */
    private boolean current(long session){return !closed&&epoch==session&&snapshot.active&&active==this;}

    /**
     * Runs on the rtc thread. Any exception here reaches foregroundReady, which ends the call with
     * a camera or microphone message.
     */
    private void prepareMedia(JSONObject ice,long session) throws Exception {
        synchronized (NativeCallEngine.class) {
            if(!nativeInitialized){
                PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                        .builder(context).setEnableInternalTracer(false)
                        .setInjectableLogger((m,s,t)->{},Logging.Severity.LS_VERBOSE)
                        .createInitializationOptions());
                nativeInitialized=true;
            }
        }
        // EGL, the audio module and the factory are created once per engine and kept across calls.
        // end does not release them; only closeIfIdle does.
        if(factory==null){
            egl=EglBase.create();
            audioModule=JavaAudioDeviceModule.builder(context)
                    .setUseHardwareAcousticEchoCanceler(true).setUseHardwareNoiseSuppressor(true)
                    .setEnableVolumeLogger(false).createAudioDeviceModule();
            PeerConnectionFactory.Options options=new PeerConnectionFactory.Options();
            options.disableNetworkMonitor=true;
            factory=PeerConnectionFactory.builder().setOptions(options).setAudioDeviceModule(audioModule)
                    .setVideoEncoderFactory(new DefaultVideoEncoderFactory(egl.getEglBaseContext(),true,false))
                    .setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext())).createPeerConnectionFactory();
        }
        // Runs before the connection is created, so denied audio focus ends the attempt before any
        // network state is set up.
        prepareAudioRoute(session);
        PeerConnection.RTCConfiguration configuration=configuration(ice);
        // The observer is bound to this session, so callbacks from a connection that was torn down
        // are ignored.
        connection=factory.createPeerConnection(configuration,new Observer(session));
        if(connection==null) throw new IOException("Could not create peer connection");
        audioSource=factory.createAudioSource(new MediaConstraints());
        audioTrack=factory.createAudioTrack("gans-audio",audioSource);
        connection.addTrack(audioTrack,Collections.singletonList("GANS VPN"));
        if("video".equals(kind)) {
            CameraEnumerator enumerator=Camera2Enumerator.isSupported(context)?new Camera2Enumerator(context):new Camera1Enumerator(true);
            // Prefer the front camera, otherwise fall back to the first one
            String name=null;
            // Picks the first front-facing device. If none exists, the first listed device is
            // used, and having no devices at all ends the call.
            for(String camera:enumerator.getDeviceNames()) if(enumerator.isFrontFacing(camera)){name=camera;break;}
            if(name==null&&enumerator.getDeviceNames().length>0)name=enumerator.getDeviceNames()[0];
            if(name==null)throw new IOException("No camera");
            capturer=enumerator.createCapturer(name,null);
            if(capturer==null)throw new IOException("No camera capturer");
            videoSource=factory.createVideoSource(false);
            texture=SurfaceTextureHelper.create("gans-camera",egl.getEglBaseContext());
            capturer.initialize(texture,context,videoSource.getCapturerObserver());
            localVideo=factory.createVideoTrack("gans-video",videoSource);
            connection.addTrack(localVideo,Collections.singletonList("GANS VPN"));
            // Starts capture only when cameraWanted, set from the video flag in begin, and
            // uiVisible are both true.
            updateCamera();
            // bindVideo may have stored a local sink before this track existed, so it is attached
            // here.
            if(localSink!=null)localVideo.addSink(localSink);
        }
        // The ICE renewal interval counts from the moment media is ready.
        lastIceRenewal=SystemClock.elapsedRealtime(); publish(true);
    }

    /**
     * Builds the peer connection configuration from the server's ICE JSON and rejects it unless
     * all these hold: iceServers is present with at most 10 entries, every URL is exactly one of
     * the allowed strings, and username and credential are each at most 512 characters. An entry
     * whose "urls" is a single string is wrapped into a one-element array, and an entry left with
     * no URLs is skipped. If no server remains, the configuration is rejected.
     */
    static PeerConnection.RTCConfiguration configuration(JSONObject ice) throws Exception {
        JSONArray servers=ice.optJSONArray("iceServers");
        if(servers==null||servers.length()>10)throw new IOException("Invalid relay configuration");
        List<PeerConnection.IceServer> webRtcServers=new ArrayList<>();
        // Only these relay endpoints are accepted from the server
        List<String> allowed=Arrays.asList(
                "stun:relay.example:3478",
                "turn:relay.example:3478?transport=udp",
                "turn:relay.example:3478?transport=tcp",
                "turns:relay.example:5349?transport=tcp");
        for(int i=0;i<servers.length();i++){
            JSONObject item=servers.getJSONObject(i);
            Object rawUrls=item.opt("urls");
            JSONArray urls=rawUrls instanceof JSONArray?(JSONArray)rawUrls:new JSONArray().put(rawUrls);
            ArrayList<String> safeUrls=new ArrayList<>();
            for(int j=0;j<urls.length();j++){
                String url=urls.optString(j);
                if(!allowed.contains(url))throw new IOException("Unexpected relay endpoint");
                safeUrls.add(url);
            }
            String user=item.optString("username"), password=item.optString("credential");
            if(user.length()>512||password.length()>512)throw new IOException("Invalid relay credentials");
            if(!safeUrls.isEmpty())webRtcServers.add(PeerConnection.IceServer.builder(safeUrls).setUsername(user).setPassword(password).createIceServer());
        }
        if(webRtcServers.isEmpty())throw new IOException("No relay configuration");
        PeerConnection.RTCConfiguration result=new PeerConnection.RTCConfiguration(webRtcServers);
        // Continual gathering keeps collecting candidates after the network changes. Implicit
        // rollback lets an incoming offer be applied while a local offer is still pending, by
        // rolling the local one back.
        result.sdpSemantics=PeerConnection.SdpSemantics.UNIFIED_PLAN;
        result.continualGatheringPolicy=PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        result.bundlePolicy=PeerConnection.BundlePolicy.MAXBUNDLE;
        result.enableImplicitRollback=true;
        return result;
    }

    /**
     * Saves the previous mode and speakerphone state before changing them so end can restore them.
     * The speaker starts on for video calls and off for audio calls.
     */
    private void prepareAudioRoute(long session) throws IOException {
        audio=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        oldAudioMode=audio.getMode(); oldSpeaker=audio.isSpeakerphoneOn();
        speaker="video".equals(kind);
        focus=new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setOnAudioFocusChangeListener(focusChange->{
                    // A permanent or transient loss of focus ends this session's call. The
                    // listener runs on the main handler, and fail moves the work to the rtc
                    // thread.
                    if(focusChange==AudioManager.AUDIOFOCUS_LOSS||focusChange==AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
                        fail("Разговор прерван другим звонком или приложением",session);
                },main).build();
        if(audio.requestAudioFocus(focus)!=AudioManager.AUDIOFOCUS_REQUEST_GRANTED)throw new IOException("Audio focus denied");
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION); audio.setSpeakerphoneOn(speaker);
    }

    /**
     * The caller sends action "start" with the peer and kind, and the answering side sends
     * "accept" with the invite id. The returned id must match the same 1 to 128 character pattern.
     * If the call became stale while the request was in flight, the server is told to leave that
     * id so the call is not left open there.
     */
    private void startServerCall(long session) {
        network.execute(()->{
            try {
                if(!current(session))return;
                JSONObject request=new JSONObject().put("action",caller?"start":"accept");
                if(caller)request.put("peer",peerId).put("kind",kind); else request.put("id",inviteId);
                JSONObject response=api.postCommunityCall(request,()->current(session));
                String id=response.optString("id");
                if(!id.matches("[A-Za-z0-9_-]{1,128}"))throw new IOException("Invalid call response");
                rtc.execute(()->{
                    if(!current(session)){leaveServer(id);return;}
                    callId=id; status=caller?"Ожидаем ответа…":"Соединяемся…";
                    // The answering side arms the negotiation deadline now. The caller arms it in
                    // poll, once the peer appears among the participants.
                    if(!caller)markNegotiationStarted(session);
                    publish(true); schedulePoll(0);
                    // A 65-second overall deadline: if the connection has never reached CONNECTED
                    // by then, the call ends and the server is told to leave.
                    main.postDelayed(()->rtc.execute(()->{if(current(session)&&connectedAt==0)end("Не удалось установить связь. Собеседник не ответил или сеть недоступна.",true);}),65_000);
                });
            } catch (Exception e) { fail("Не удалось начать звонок. Проверьте, что контакт добавлен и собеседник не занят.",session); }
        });
    }

    /**
     * Arms at most once per call, because begin resets negotiationStartedAt to -1. The delayed
     * check also compares the stored start time, and CallConnectionDeadline.expired decides
     * whether the deadline has passed.
     */
    private void markNegotiationStarted(long session){
        if(negotiationStartedAt>=0)return;
        long started=negotiationStartedAt=SystemClock.elapsedRealtime();
        main.postDelayed(()->rtc.execute(()->{
            if(current(session)&&negotiationStartedAt==started&&
                    CallConnectionDeadline.expired(started,connectedAt,SystemClock.elapsedRealtime())){
                end("Не удалось установить звонок. Повторите вызов позже.",true);
            }
        }),CallConnectionDeadline.TIMEOUT_MS);
    }

    /**
     * Removing the pending callback first means at most one poll is ever queued on the main
     * looper.
     */
    private void schedulePoll(long delay){main.removeCallbacks(pollTask);main.postDelayed(pollTask,delay);}

    /**
     * Starts on the main looper, moves to rtc to check state, then to network for the request,
     * then back to rtc to handle the result. polling is set before the request and cleared either
     * when signal processing reaches the end or when the request fails.
     */
    private void poll() {
        if(!snapshot.active||closed)return;
        long session=epoch;
        rtc.execute(()->{
            if(!current(session)||polling||callId.isEmpty())return;
            if(!api.hasSession()){end("Сессия завершилась. Войдите снова",true);return;}
            // callId and cursor are copied so the network thread never reads fields owned by the
            // rtc thread.
            polling=true; String id=callId; long sequence=cursor;
            network.execute(()->{
                try {
                    JSONObject result=api.getCommunityCall(id,sequence);
                    rtc.execute(()->{
                        if(!current(session))return;
                        JSONArray participants=result.optJSONArray("participants");
                        boolean peerParticipant=false;
                        if(participants!=null)for(int i=0;i<participants.length();i++)if(peerId.equals(participants.optString(i)))peerParticipant=true;
                        // The caller makes its first offer only after the server lists the peer as
                        // a participant, which means the other side has accepted.
                        if(caller&&peerParticipant&&!offered&&!makingOffer){markNegotiationStarted(session);createOffer(session,false);}
                        JSONArray signals=result.optJSONArray("signals");
                        // If the response has no "sequence", the previous cursor is used, so the
                        // cursor never moves backwards.
                        processSignals(signals==null?new JSONArray():signals,0,result.optLong("sequence",sequence),session);
                    });
                } catch (Exception e) {
                    rtc.execute(()->{
                        if(!current(session))return;
                        polling=false;
                        // CallTerminationPolicy decides whether the error means the call is over.
                        // If so, the call ends without a leave request; otherwise polling is
                        // retried after 2.5 seconds.
                        if(CallTerminationPolicy.pollEnded(e)){end("Собеседник завершил звонок или не ответил",false);return;}
                        status=connected?"Разговор продолжается. Восстанавливаем связь с сервером…":
                                "Восстанавливаем соединение…";
                        publish(true);
                        schedulePoll(2_500);
                    });
                }
            });
        });
    }

    /**
     * Handles the signals one by one through recursion, and only moves to the next after the
     * current one's asynchronous work has finished through next. Signals from anyone but the peer,
     * and signals at or below the cursor, are skipped. For example, with cursor 5 and sequences 4,
     * 6 and 7, the 4 is skipped, 6 and 7 are applied, and the cursor ends at 7.
     */
    private void processSignals(JSONArray signals,int index,long highest,long session) {
        if(!current(session)||connection==null)return;
        if(index>=signals.length()){
            cursor=Math.max(cursor,highest);
            polling=false;
            // 480,000 ms is eight minutes. Relay settings are fetched again only on a connected
            // call that has gone that long since the last renewal.
            if(connected&&SystemClock.elapsedRealtime()-lastIceRenewal>480_000)renewIce(session);
            schedulePoll(1_200);
            return;
        }
        JSONObject signal=signals.optJSONObject(index);
        if(signal==null||!peerId.equals(signal.optString("from"))||signal.optLong("sequence")<=cursor){
            processSignals(signals,index+1,highest,session);
            return;
        }
        try {
            String type=signal.optString("type");
            String payload=signal.optString("payload");
            // The raw payload is capped at 65,536 characters before parsing. Any failure in this
            // block ends the call and tells the server to leave.
            if(payload.length()>65_536)throw new IOException("Signal size");
            JSONObject data=new JSONObject(payload);
            Runnable next=()->{cursor=Math.max(cursor,signal.optLong("sequence"));processSignals(signals,index+1,highest,session);};
            if(type.equals("ice")){
                String candidate=data.optString("candidate");
                if(candidate.length()>4_096)throw new IOException("Candidate size");
                // A JSON null sdpMid becomes a Java null, and a missing sdpMLineIndex defaults to
                // 0.
                IceCandidate peerCandidate=new IceCandidate(data.isNull("sdpMid")?null:data.optString("sdpMid"),data.optInt("sdpMLineIndex",0),candidate);
                // Candidates arriving before the remote description are queued
                if(connection.getRemoteDescription()!=null){connection.addIceCandidate(peerCandidate);next.run();}
                else { if(pendingIce.size()>=128)throw new IOException("Candidate limit"); pendingIce.add(peerCandidate); next.run(); }
                return;
            }
            if(!type.equals("offer")&&!type.equals("answer"))throw new IOException("Signal type");
            String sdpText=data.optString("sdp");
            // The SDP must be non-empty, at most 65,000 characters long, and its inner type must
            // equal the signal type.
            if(sdpText.isEmpty()||sdpText.length()>65_000||!type.equals(data.optString("type")))throw new IOException("Invalid SDP");
            SessionDescription current=connection.getRemoteDescription();
            // Queued candidates are applied first, because they need a remote description. An
            // offer then leads to an answer, which calls next only after it has been sent.
            Runnable remoteReady=()->{
                while(!pendingIce.isEmpty())connection.addIceCandidate(pendingIce.remove());
                if(type.equals("offer"))createAnswer(session,next); else next.run();
            };
            // If the same remote SDP is already applied, for example a resent offer, it is not
            // applied again, but the answer path still runs so the answer is sent again.
            if(current!=null&&current.description.equals(sdpText)){remoteReady.run();return;}
            // WebRTC reports the result on its own thread, so the follow-up is moved back to rtc
            // and checked against the session.
            connection.setRemoteDescription(new Sdp(){@Override public void onSetSuccess(){rtc.execute(()->{if(current(session))remoteReady.run();});}
                @Override public void onSetFailure(String error){fail("Не удалось согласовать защищённое соединение",session);}},
                new SessionDescription(type.equals("offer")?SessionDescription.Type.OFFER:SessionDescription.Type.ANSWER,sdpText));
        } catch (Exception e) { end("Получены некорректные данные звонка",true); }
    }

    /**
     * Makes an offer only in the STABLE state and only when no offer is already in progress. The
     * chain is create, then set local, then send. offered is set only after the local description
     * is applied. With iceRestart set, the IceRestart constraint asks for new ICE credentials.
     */
    private void createOffer(long session,boolean iceRestart){
        if(!current(session)||connection==null||makingOffer||connection.signalingState()!=PeerConnection.SignalingState.STABLE)return;
        makingOffer=true;
        MediaConstraints constraints=new MediaConstraints();
        if(iceRestart)constraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart","true"));
        connection.createOffer(new Sdp(){@Override public void onCreateSuccess(SessionDescription sdp){
            rtc.execute(()->{if(!current(session))return;connection.setLocalDescription(new Sdp(){@Override public void onSetSuccess(){
                rtc.execute(()->{if(current(session)){makingOffer=false;offered=true;sendSignal("offer",sdpJson(sdp),session,null);}});
            }@Override public void onSetFailure(String ignored){fail("Не удалось подготовить предложение звонка",session);}},sdp);});
        }@Override public void onCreateFailure(String ignored){fail("Не удалось создать соединение",session);}},constraints);
    }

    /**
     * afterSend resumes processSignals, so no later signal is handled until the answer has been
     * delivered.
     */
    private void createAnswer(long session,Runnable afterSend){
        if(!current(session)||connection==null)return;
        SessionDescription existing=connection.getLocalDescription();
        // An answer already applied locally is just sent again
        if(connection.signalingState()==PeerConnection.SignalingState.STABLE&&existing!=null&&existing.type==SessionDescription.Type.ANSWER){
            sendSignal("answer",sdpJson(existing),session,afterSend); return;
        }
        connection.createAnswer(new Sdp(){@Override public void onCreateSuccess(SessionDescription sdp){
            rtc.execute(()->{if(!current(session))return;connection.setLocalDescription(new Sdp(){@Override public void onSetSuccess(){
                rtc.execute(()->{if(current(session))sendSignal("answer",sdpJson(sdp),session,afterSend);});
            }@Override public void onSetFailure(String ignored){fail("Не удалось подготовить ответ на звонок",session);}},sdp);});
        }@Override public void onCreateFailure(String ignored){fail("Не удалось ответить на звонок",session);}},new MediaConstraints());
    }

    /**
     * canonicalForm yields "offer" or "answer", which is what processSignals checks against the
     * inner "type". JSON errors are rethrown unchecked.
     */
    private static JSONObject sdpJson(SessionDescription sdp){try{return new JSONObject().put("type",sdp.type.canonicalForm()).put("sdp",sdp.description);}catch(Exception e){throw new IllegalStateException(e);}}

    private void sendSignal(String type,JSONObject payload,long session,Runnable afterSent){sendSignal(type,payload,session,afterSent,0);}
    /**
     * Tries up to four sends: after a non-terminal failure on attempts 0, 1 and 2 it waits 1,000,
     * 2,000 and 3,000 ms before the next try. If attempt 3 also fails, an offer or answer ends the
     * call, while a lost ICE candidate is dropped without ending it. afterSent runs on the rtc
     * thread and only after a successful send.
     */
    private void sendSignal(String type,JSONObject payload,long session,Runnable afterSent,int attempt){
        if(!current(session)||callId.isEmpty())return;
        String id=callId,recipient=peerId;
        network.execute(()->{try{
            if(!current(session))return;
            api.postCommunityCall(new JSONObject().put("action","signal").put("id",id).put("to",recipient).put("type",type).put("payload",payload.toString()),()->current(session));
            rtc.execute(()->{if(current(session)&&afterSent!=null)afterSent.run();});
        }catch(Exception e){
            boolean ended=CallTerminationPolicy.signalEnded(e);
            // For some errors CallTerminationPolicy asks for a check first; a poll from sequence 0
            // then decides whether the call is already over.
            if(!ended&&current(session)&&CallTerminationPolicy.needsPollConfirmation(e)){
                try{api.getCommunityCall(id,0);}catch(Exception poll){ended=CallTerminationPolicy.pollEnded(poll);}
            }
            // An effectively final copy so the lambda below can read the result.
            boolean terminal=ended;
            rtc.execute(()->{
                if(!current(session))return;
                if(terminal){end("Звонок завершён",false);return;}
                if(!api.hasSession()){end("Сессия завершилась. Войдите снова",false);return;}
                if(attempt>=3){
                    if(!type.equals("ice"))end("Не удалось передать настройки звонка. Повторите вызов.",true);
                    return;
                }
                status="Восстанавливаем сигнал соединения…";
                publish(true);
                main.postDelayed(()->rtc.execute(()->{
                    if(current(session))sendSignal(type,payload,session,afterSent,attempt+1);
                }),1_000L*(attempt+1));
            });
        }});
    }

    /**
     * Fetches the ICE servers again and applies them to the live connection, and the caller also
     * sends an ICE-restart offer. The timestamp is updated before the fetch, so a failed renewal
     * still waits a full interval before the next try.
     */
    private void renewIce(long session){lastIceRenewal=SystemClock.elapsedRealtime();network.execute(()->{try{JSONObject ice=api.getCommunityIce();rtc.execute(()->{if(current(session)&&connection!=null)try{connection.setConfiguration(configuration(ice));if(caller)createOffer(session,true);}catch(Exception ignored){}});}catch(Exception ignored){}});}

    /**
     * The volatile flag is written at once on the calling thread, and the camera change is applied
     * on rtc. Hiding the UI stops capture but keeps cameraWanted.
     */
    public void setUiVisible(boolean visible){uiVisible=visible;rtc.execute(()->{if(snapshot.active)try{updateCamera();publish(true);}catch(Exception e){fail("Не удалось восстановить камеру");}});}
    /**
     * Mute both disables the local track and stops recording from the audio device.
     */
    public void toggleMicrophone(){rtc.execute(()->{if(connection==null)return;muted=!muted;if(audioTrack!=null)audioTrack.setEnabled(!muted);connection.setAudioRecording(!muted);publish(true);});}
    public void toggleCamera(){rtc.execute(()->{if(capturer==null)return;cameraWanted=!cameraWanted;try{updateCamera();publish(true);}catch(Exception e){fail("Не удалось переключить камеру");}});}
    /**
     * capturing records the real capture state, so startCapture and stopCapture are never called
     * twice in a row. Capture runs at 640x480 and 24 fps.
     */
    private void updateCamera() throws Exception {
        if(capturer==null)return;
        boolean on=cameraWanted&&uiVisible;
        if(on&&!capturing){capturer.startCapture(640,480,24);capturing=true;}
        else if(!on&&capturing){capturer.stopCapture();capturing=false;}
        if(localVideo!=null)localVideo.setEnabled(on);
    }
    public void switchCamera(){rtc.execute(()->{if(capturer!=null)capturer.switchCamera(null);});}
    /**
     * Does nothing before the audio route is prepared or after end has cleared audio.
     */
    public void toggleSpeaker(){rtc.execute(()->{if(audio!=null){speaker=!speaker;audio.setSpeakerphoneOn(speaker);publish(true);}});}

    /**
     * The sinks are kept even while no tracks exist, and prepareMedia or attachRemote attach them
     * later.
     */
    private VideoSink localSink,remoteSink;
    /**
     * Removes the old sinks before storing the new ones; passing null unbinds that side.
     */
    public void bindVideo(VideoSink local,VideoSink remote){rtc.execute(()->{if(localVideo!=null&&localSink!=null)localVideo.removeSink(localSink);if(remoteVideo!=null&&remoteSink!=null)remoteVideo.removeSink(remoteSink);localSink=local;remoteSink=remote;if(localVideo!=null&&local!=null)localVideo.addSink(local);if(remoteVideo!=null&&remote!=null)remoteVideo.addSink(remote);});}

    /**
     * Bumps the epoch at once on the caller's thread, so every task already in flight becomes
     * stale. end then runs only if no newer epoch appeared in the meantime, and it tells the
     * server to leave.
     */
    public void hangUp(String reason){long session=++epoch;rtc.execute(()->{if(epoch==session)end(reason,true);});}
    /**
     * Without a session to check, this ends whatever call is active when the task runs.
     */
    private void fail(String message){rtc.execute(()->{if(snapshot.active)end(message,true);});}
    private void fail(String message,long session){rtc.execute(()->{if(current(session))end(message,true);});}

    /**
     * Calling it again does nothing, because the first call published an inactive snapshot. The
     * capturer is stopped before the connection is closed, and the connection is closed and
     * disposed before the local tracks and sources it used. The server is told to leave only when
     * notify is set and a call id was known.
     */
    private void end(String message,boolean notify){
        if(!snapshot.active)return; epoch++; main.removeCallbacks(pollTask);
        String id=callId; callId=""; polling=false; status=message; connected=false; connectedAt=0;
        // stopCapture can throw InterruptedException, so the interrupt flag is set again before
        // disposal continues.
        if(capturer!=null){try{if(capturing)capturer.stopCapture();}catch(InterruptedException e){Thread.currentThread().interrupt();}capturer.dispose();capturer=null;capturing=false;}
        if(localVideo!=null&&localSink!=null)localVideo.removeSink(localSink);
        if(remoteVideo!=null&&remoteSink!=null)remoteVideo.removeSink(remoteSink);
        // Only the reference is cleared. The remote track came from the connection's receiver and
        // is not disposed here.
        remoteVideo=null;
        if(connection!=null){connection.close();connection.dispose();connection=null;}
        if(localVideo!=null){localVideo.dispose();localVideo=null;}
        if(videoSource!=null){videoSource.dispose();videoSource=null;}
        if(texture!=null){texture.dispose();texture=null;}
        if(audioTrack!=null){audioTrack.dispose();audioTrack=null;}
        if(audioSource!=null){audioSource.dispose();audioSource=null;}
        pendingIce.clear();
        // Audio is restored in the reverse order of prepareAudioRoute: speaker, then mode, then
        // focus is released.
        if(audio!=null){audio.setSpeakerphoneOn(oldSpeaker);audio.setMode(oldAudioMode);if(focus!=null)audio.abandonAudioFocusRequest(focus);audio=null;focus=null;}
        boolean release=active==this;if(release)active=null;publish(false);
        if(notify&&!id.isEmpty())leaveServer(id);
        // The check runs on main when the post executes, so a call begun since then keeps the
        // service running.
        if(release)main.post(()->{if(!hasActiveCall())context.stopService(new Intent(context,NativeCallService.class));});
    }

    /**
     * A best-effort leave: failures are ignored because the local call is already over.
     */
    private void leaveServer(String id){network.execute(()->{try{api.postCommunityCall(new JSONObject().put("action","leave").put("id",id));}catch(Exception ignored){}});}
    /**
     * Runs only when no call is active. Setting closed makes begin refuse and current() fail from
     * then on. The shared factory, audio module and EGL are released, and both executors are shut
     * down, so the task running now finishes but later submissions are discarded.
     */
    public void closeIfIdle(){rtc.execute(()->{if(snapshot.active||closed)return;closed=true;main.removeCallbacks(pollTask);if(factory!=null){factory.dispose();factory=null;}if(audioModule!=null){audioModule.release();audioModule=null;}if(egl!=null){egl.release();egl=null;}network.shutdown();rtc.shutdown();});}

    /**
     * The volatile snapshot is written before posting, so snapshot() already returns the new state
     * while listeners still wait for their callback with this same object.
     */
    private void publish(boolean active) {
        Snapshot next=new Snapshot(active,"video".equals(kind),connected,muted,cameraWanted&&capturing,speaker,connection!=null,peerName,status,connectedAt);
        snapshot=next; main.post(()->{for(Listener listener:listeners)listener.onChange(next);});
    }

    /**
     * onAddStream, onAddTrack and onTrack can all report the same track, so a track that is
     * already attached is ignored. Otherwise the remote sink moves to the new track.
     */
    private void attachRemote(VideoTrack track,long session){rtc.execute(()->{if(!current(session)||remoteVideo==track)return;if(remoteVideo!=null&&remoteSink!=null)remoteVideo.removeSink(remoteSink);remoteVideo=track;if(remoteSink!=null)track.addSink(remoteSink);publish(true);});}

    /**
     * Bound to one session, so events from an old connection cannot change a newer call. Only
     * candidates, incoming tracks and connection state are acted on.
     */
    private final class Observer implements PeerConnection.Observer {
        final long session;Observer(long session){this.session=session;}
        @Override public void onSignalingChange(PeerConnection.SignalingState state){}
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state){}
        @Override public void onIceConnectionReceivingChange(boolean receiving){}
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state){}
        @Override public void onIceCandidate(IceCandidate candidate){rtc.execute(()->{if(!current(session))return;try{sendSignal("ice",new JSONObject().put("candidate",candidate.sdp).put("sdpMid",candidate.sdpMid).put("sdpMLineIndex",candidate.sdpMLineIndex),session,null);}catch(Exception e){fail("Не удалось передать сетевые настройки звонка");}});}
        @Override public void onIceCandidatesRemoved(IceCandidate[] candidates){}
        @Override public void onAddStream(MediaStream stream){if(!stream.videoTracks.isEmpty())attachRemote(stream.videoTracks.get(0),session);}
        @Override public void onRemoveStream(MediaStream stream){}
        @Override public void onDataChannel(DataChannel channel){}
        @Override public void onRenegotiationNeeded(){}
        @Override public void onAddTrack(RtpReceiver receiver,MediaStream[] streams){if(receiver.track() instanceof VideoTrack)attachRemote((VideoTrack)receiver.track(),session);}
        @Override public void onTrack(RtpTransceiver transceiver){if(transceiver.getReceiver().track() instanceof VideoTrack)attachRemote((VideoTrack)transceiver.getReceiver().track(),session);}
        /**
         * CONNECTED records the first connection time and clears any outage. FAILED or
         * DISCONNECTED starts one outage: after 3 s the caller sends an ICE-restart offer, and
         * after 25 s the call ends if that outage is still the current one. For example, an outage
         * starting at 100,000 ms that reconnects at 102,000 ms resets disconnectedAt to 0, so both
         * timers find no match and do nothing. CLOSED ends the call without a leave request.
         */
        @Override public void onConnectionChange(PeerConnection.PeerConnectionState state){rtc.execute(()->{if(!current(session))return;
            if(state==PeerConnection.PeerConnectionState.CONNECTED){connected=true;disconnectedAt=0;if(connectedAt==0)connectedAt=SystemClock.elapsedRealtime();status="Соединение установлено";}
            else if(state==PeerConnection.PeerConnectionState.FAILED||state==PeerConnection.PeerConnectionState.DISCONNECTED){connected=false;status=connectedAt==0?"Не удалось соединиться. Повторяем попытку…":"Связь прервалась. Восстанавливаем…";if(disconnectedAt==0){disconnectedAt=SystemClock.elapsedRealtime();long marker=disconnectedAt;main.postDelayed(()->rtc.execute(()->{if(current(session)&&disconnectedAt==marker&&caller)createOffer(session,true);}),3_000);main.postDelayed(()->rtc.execute(()->{if(current(session)&&disconnectedAt==marker)end(connectedAt==0?"Не удалось установить звонок. Повторите вызов позже.":"Не удалось восстановить связь. Позвоните ещё раз.",true);}),25_000);}}
            else if(state==PeerConnection.PeerConnectionState.CLOSED){end("Разговор завершён",false);return;}else status="Соединяемся…";
            publish(true);});}
    }

    /**
     * No-op base class, so the anonymous observers above override only the callbacks they need.
     */
    private static class Sdp implements SdpObserver { public void onCreateSuccess(SessionDescription sdp){} public void onSetSuccess(){} public void onCreateFailure(String error){} public void onSetFailure(String error){} }
}

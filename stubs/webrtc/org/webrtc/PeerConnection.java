// Stand-in for WebRTC's Android package (org.webrtc): no media, no native code.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the offer/answer exchange in memory. describe builds a text SDP from the added tracks, and
 * apply moves the signaling state, invents one local host candidate, a remote video track and a
 * CONNECTED state, where WebRTC gathers candidates and connects over the network.
 */
public final class PeerConnection {
    public enum SdpSemantics { UNIFIED_PLAN }
    public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }
    public enum BundlePolicy { MAXBUNDLE }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    public enum IceConnectionState {}
    public enum IceGatheringState {}
    public enum PeerConnectionState { NEW, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public interface Observer {
        void onSignalingChange(SignalingState state);
        void onIceConnectionChange(IceConnectionState state);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState state);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel channel);
        void onRenegotiationNeeded();
        void onAddTrack(RtpReceiver receiver, MediaStream[] streams);
        void onTrack(RtpTransceiver transceiver);
        void onConnectionChange(PeerConnectionState state);
    }

    public static final class IceServer {
        public final List<String> urls;
        public final String username, password;

        IceServer(List<String> urls, String username, String password) { this.urls = urls; this.username = username; this.password = password; }

        public static Builder builder(List<String> urls) { return new Builder(urls); }

        public static final class Builder {
            private final List<String> urls;
            private String username = "", password = "";

            Builder(List<String> urls) { this.urls = urls; }

            public Builder setUsername(String value) { username = value; return this; }

            public Builder setPassword(String value) { password = value; return this; }

            public IceServer createIceServer() { return new IceServer(urls, username, password); }
        }
    }

    public static final class RTCConfiguration {
        public final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public BundlePolicy bundlePolicy;
        public boolean enableImplicitRollback;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    private final Observer observer;
    private RTCConfiguration configuration;
    private final List<MediaStreamTrack> tracks = new ArrayList<>();
    private SessionDescription local, remote;
    private SignalingState state = SignalingState.STABLE;
    private PeerConnectionState connection = PeerConnectionState.NEW;
    private int version;
    private VideoTrack remoteVideo;

    PeerConnection(RTCConfiguration configuration, Observer observer) { this.configuration = configuration; this.observer = observer; }

    public void addTrack(MediaStreamTrack track, List<String> streamIds) { tracks.add(track); }

    public SessionDescription getLocalDescription() { return local; }

    public SessionDescription getRemoteDescription() { return remote; }

    public SignalingState signalingState() { return state; }

    /**
     * The result comes at once on the calling thread, unlike WebRTC, which reports it later from
     * its own thread.
     */
    public void createOffer(SdpObserver observer, MediaConstraints constraints) { observer.onCreateSuccess(describe(SessionDescription.Type.OFFER)); }

    public void createAnswer(SdpObserver observer, MediaConstraints constraints) {
        if (state != SignalingState.HAVE_REMOTE_OFFER) observer.onCreateFailure("No remote offer to answer");
        else observer.onCreateSuccess(describe(SessionDescription.Type.ANSWER));
    }

    public void setLocalDescription(SdpObserver observer, SessionDescription sdp) { apply(observer, sdp, true); }

    public void setRemoteDescription(SdpObserver observer, SessionDescription sdp) { apply(observer, sdp, false); }

    public boolean addIceCandidate(IceCandidate candidate) { return remote != null; }

    public boolean setConfiguration(RTCConfiguration configuration) { this.configuration = configuration; return true; }

    public void setAudioRecording(boolean recording) {}

    /**
     * No observer is told here, and this stub never calls onSignalingChange, though WebRTC reports
     * each signaling change to it.
     */
    public void close() { state = SignalingState.CLOSED; connection = PeerConnectionState.CLOSED; }

    /**
     * Does nothing here; WebRTC frees the native connection.
     */
    public void dispose() {}

    /** One m-section per own track, with a new session version each time. */
    private SessionDescription describe(SessionDescription.Type type) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + hashCode() + " " + ++version + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (int i = 0; i < tracks.size(); i++) {
            MediaStreamTrack track = tracks.get(i);
            sdp.append("m=").append(track instanceof VideoTrack ? "video" : "audio").append(" 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:").append(i)
                    .append("\r\na=sendrecv\r\na=msid:- ").append(track.id).append("\r\n");
        }
        return new SessionDescription(type, sdp.toString());
    }

    /** The offer/answer state machine; a remote offer rolls back a pending local one when the configuration allows. */
    private void apply(SdpObserver callback, SessionDescription sdp, boolean own) {
        SignalingState offered = own ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        SignalingState answered = own ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        boolean offer = sdp.type == SessionDescription.Type.OFFER;
        boolean allowed = offer ? state == SignalingState.STABLE || state == offered || !own && state == answered && configuration.enableImplicitRollback
                : state == answered;
        if (!allowed) { callback.onSetFailure("Called in wrong state: " + state); return; }
        if (own) local = sdp; else remote = sdp;
        state = offer ? offered : SignalingState.STABLE;
        callback.onSetSuccess();
        if (own) observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
        else if (remoteVideo == null && sdp.description.contains("m=video")) {
            remoteVideo = new VideoTrack("remote-video");
            observer.onTrack(new RtpTransceiver(new RtpReceiver(remoteVideo)));
        }
        if (state == SignalingState.STABLE && local != null && remote != null && connection != PeerConnectionState.CONNECTED) {
            connection = PeerConnectionState.CONNECTED;
            observer.onConnectionChange(connection);
        }
        if (connection == PeerConnectionState.CONNECTED && remoteVideo != null) remoteVideo.play();
    }
}

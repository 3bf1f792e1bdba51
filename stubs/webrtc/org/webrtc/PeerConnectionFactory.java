// Stand-in for WebRTC's Android package (org.webrtc): no media, no native code.
package org.webrtc;

import android.content.Context;

import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Hands out the in-memory PeerConnection and tracks; the builder setters ignore their arguments,
 * which the WebRTC builder keeps.
 */
public final class PeerConnectionFactory {
    private static volatile boolean initialized;

    public static final class InitializationOptions {
        public static Builder builder(Context context) { return new Builder(); }

        public static final class Builder {
            public Builder setEnableInternalTracer(boolean enable) { return this; }

            public Builder setInjectableLogger(Loggable logger, Logging.Severity severity) { return this; }

            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }

    public static final class Options {
        public boolean disableNetworkMonitor;
    }

    public static final class Builder {
        public Builder setOptions(Options options) { return this; }

        public Builder setAudioDeviceModule(JavaAudioDeviceModule module) { return this; }

        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory factory) { return this; }

        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) { return this; }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
            return new PeerConnectionFactory();
        }
    }

    /**
     * Only sets the flag that createPeerConnectionFactory checks; WebRTC also loads its native
     * library here.
     */
    public static void initialize(InitializationOptions options) { initialized = true; }

    public static Builder builder() { return new Builder(); }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        return new PeerConnection(configuration, observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }

    public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }

    public VideoSource createVideoSource(boolean screencast) { return new VideoSource(); }

    public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id); }

    public void dispose() {}
}

// Stand-in for WebRTC's Android package (org.webrtc): no media, no native code.
package org.webrtc.audio;

import android.content.Context;

public final class JavaAudioDeviceModule {
    public static Builder builder(Context context) { return new Builder(); }

    public static final class Builder {
        /**
         * These setters ignore their flags, which WebRTC's builder applies to the created module.
         */
        public Builder setUseHardwareAcousticEchoCanceler(boolean enable) { return this; }

        public Builder setUseHardwareNoiseSuppressor(boolean enable) { return this; }

        public Builder setEnableVolumeLogger(boolean enable) { return this; }

        public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(); }
    }

    public void release() {}
}

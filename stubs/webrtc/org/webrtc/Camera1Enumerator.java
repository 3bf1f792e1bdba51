// Stand-in for WebRTC's Android package (org.webrtc): no media, no native code.
package org.webrtc;

public final class Camera1Enumerator implements CameraEnumerator {
    public Camera1Enumerator(boolean captureToTexture) {}
}

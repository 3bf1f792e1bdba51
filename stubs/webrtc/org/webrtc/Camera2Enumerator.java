// Stand-in for WebRTC's Android package (org.webrtc): no media, no native code.
package org.webrtc;

import android.content.Context;

public final class Camera2Enumerator implements CameraEnumerator {
    public Camera2Enumerator(Context context) {}

    public static boolean isSupported(Context context) { return context.getSystemService(Context.CAMERA_SERVICE) != null; }
}

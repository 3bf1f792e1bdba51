// Stand-in for WebRTC's Android package (org.webrtc): no media, no native code.
package org.webrtc;

public interface CameraEnumerator {
    default String[] getDeviceNames() { return new String[] {"Camera 0, Facing back", "Camera 1, Facing front"}; }

    default boolean isFrontFacing(String name) { return name.endsWith("front"); }

    default CameraVideoCapturer createCapturer(String name, CameraVideoCapturer.CameraEventsHandler events) { return new CameraVideoCapturer(); }
}

// Stand-in for WebRTC's Android package (org.webrtc): no media, no native code.
package org.webrtc;

public interface Loggable {
    void onLogMessage(String message, Logging.Severity severity, String tag);
}

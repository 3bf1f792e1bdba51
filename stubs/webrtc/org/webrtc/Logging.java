// Stand-in for WebRTC's Android package (org.webrtc): no media, no native code.
package org.webrtc;

public final class Logging {
    public enum Severity { LS_VERBOSE }
}

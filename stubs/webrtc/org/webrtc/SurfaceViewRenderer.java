// Stand-in for WebRTC's Android package (org.webrtc): no media, no native code.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public SurfaceViewRenderer(Context context) { super(context); }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {}

    public void setScalingType(RendererCommon.ScalingType type) {}

    public void setMirror(boolean mirror) { setScaleX(mirror ? -1 : 1); }

    public void release() {}
}

// Stand-in for the WebRTC library's SurfaceViewRenderer: a SurfaceView that a VideoTrack feeds. It
// keeps its state (the GL context it was initialized with until released, scaling, mirroring) and
// draws nothing.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private EglBase.Context eglContext;
    private RendererCommon.ScalingType scalingType;
    private boolean mirror;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    /**
     * Only records the context, where WebRTC starts rendering and reports to rendererEvents.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        eglContext = sharedContext;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void release() {
        eglContext = null;
    }
}

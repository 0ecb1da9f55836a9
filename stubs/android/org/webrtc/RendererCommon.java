// Stand-in for the WebRTC library's RendererCommon (org.webrtc is a native media engine that no
// registry serves): the scaling type the call screen fills its view with, and the renderer events
// type that SurfaceViewRenderer.init takes.
package org.webrtc;

public class RendererCommon {

    /** How a video frame is fitted into its view. */
    public enum ScalingType {
        /**
         * Only FILL exists; WebRTC also has FIT and BALANCED.
         */
        SCALE_ASPECT_FILL
    }

    public interface RendererEvents {
    }

    private RendererCommon() {
    }
}

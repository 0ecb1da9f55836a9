// Stand-in for the WebRTC library's RendererCommon (org.webrtc is a native media engine that no
// registry serves). Only the scaling types the call screen chooses between.
package org.webrtc;

public class RendererCommon {

    /** How a video frame is fitted into its view. */
    public enum ScalingType {
        SCALE_ASPECT_FIT,
        SCALE_ASPECT_FILL,
        SCALE_ASPECT_BALANCED
    }

    private RendererCommon() {
    }
}

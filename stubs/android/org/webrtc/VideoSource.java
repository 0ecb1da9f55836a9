// Stand-in for the WebRTC library's VideoSource: where a capturer would deliver its frames.
package org.webrtc;

public class VideoSource {
    private final CapturerObserver capturerObserver = new CapturerObserver() {
    };

    VideoSource() {
    }

    public CapturerObserver getCapturerObserver() {
        // This observer gets nothing, where WebRTC's pushes captured frames into the source.
        return capturerObserver;
    }

    public void dispose() {
    }
}

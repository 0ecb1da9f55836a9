// Stand-in for the WebRTC library's MediaStreamTrack: a track's id and its enabled flag. No media
// goes through it.
package org.webrtc;

public class MediaStreamTrack {
    final String id;
    private boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    /**
     * Returns nothing, while WebRTC's returns whether the change succeeded.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

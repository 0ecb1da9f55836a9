// Stand-in for the WebRTC library's AudioTrack: a track with no sound.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}

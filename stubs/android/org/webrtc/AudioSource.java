// Stand-in for the WebRTC library's AudioSource: the microphone's source; it records nothing.
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }

    public void dispose() {
    }
}

// Stand-in for the WebRTC library's SdpObserver: the outcome of creating or setting a session
// description. The stand-in PeerConnection calls it on the caller's thread, before returning.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}

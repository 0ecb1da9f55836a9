// Stand-in for the WebRTC library's PeerConnection (org.webrtc is a native media engine that no
// registry serves). It moves no media. A description it creates names each track added to it, one
// "m=<kind> <id>" line a track; setting the partner's description hands the observer one remote
// track for each such line. Setting the local description gives one local candidate, and once both
// descriptions are set and a remote candidate is added the state goes to CONNECTED. Every callback
// runs on the caller's thread before the call returns.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class PeerConnection {

    public enum PeerConnectionState {
        CONNECTED
    }

    /** Told about local candidates, connection state changes and the partner's tracks. */
    public interface Observer {
        /**
         * Only these three callbacks exist. WebRTC's Observer also declares signaling, ICE state,
         * data channel and renegotiation callbacks.
         */
        void onIceCandidate(IceCandidate candidate);

        default void onConnectionChange(PeerConnectionState newState) {
        }

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    public static class IceServer {
        public static Builder builder(String uri) {
            // The uri is ignored and the builder's setters keep nothing, while WebRTC's IceServer
            // carries the urls and credentials.
            return new Builder();
        }

        public static class Builder {
            public Builder setUsername(String username) {
                return this;
            }

            public Builder setPassword(String password) {
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer();
            }
        }
    }

    public static class RTCConfiguration {
        /**
         * The servers are ignored, so no ICE server is ever contacted.
         */
        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    private final Observer observer;
    private final List<MediaStreamTrack> tracks = new ArrayList<>();
    private boolean localSet;
    private boolean remoteSet;
    private boolean remoteCandidateAdded;
    private boolean connected;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public void addTrack(MediaStreamTrack track, List<String> streamIds) {
        tracks.add(track);
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp()));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp()));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localSet = true;
        sdpObserver.onSetSuccess();
        observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 1 host"));
        connectIfReady();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteSet = true;
        sdpObserver.onSetSuccess();
        for (String line : sdp.description.split("\r\n")) {
            if (line.startsWith("m=")) {
                String id = line.substring("m=video ".length());
                MediaStreamTrack track = line.startsWith("m=video ") ? new VideoTrack(id) : new AudioTrack(id);
                observer.onAddTrack(new RtpReceiver(track), new MediaStream[0]);
            }
        }
        connectIfReady();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        remoteCandidateAdded = true;
        connectIfReady();
        // Always true, and the candidate itself is dropped, where WebRTC hands it to ICE and may
        // report failure.
        return true;
    }

    public void dispose() {
        tracks.clear();
    }

    private void connectIfReady() {
        if (!connected && localSet && remoteSet && remoteCandidateAdded) {
            connected = true;
            observer.onConnectionChange(PeerConnectionState.CONNECTED);
        }
    }

    private String sdp() {
        StringBuilder sdp = new StringBuilder("v=0\r\n");
        for (MediaStreamTrack track : tracks) {
            sdp.append(track instanceof VideoTrack ? "m=video " : "m=audio ").append(track.id).append("\r\n");
        }
        return sdp.toString();
    }
}

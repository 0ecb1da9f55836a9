// Stand-in for the WebRTC library's PeerConnection (org.webrtc is a native media engine that no
// registry serves). It moves no media but keeps the negotiation's books: createOffer/createAnswer
// write an SDP text with their own session id and ICE credentials; a description may only be set
// in offer/answer order; setting the local one gathers one host candidate (an mDNS name, reported
// through Observer.onIceCandidate); a remote candidate is accepted only after the remote
// description and only with its ICE username fragment; once both descriptions are set and a remote
// candidate is added, the state goes to CONNECTED. Every callback runs on the caller's thread
// before the call returns.
package org.webrtc;

import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PeerConnection {

    public enum PeerConnectionState {
        NEW,
        CONNECTED,
        CLOSED
    }

    /** Told about local candidates and connection state changes. */
    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        default void onConnectionChange(PeerConnectionState newState) {
        }
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(Collections.singletonList(uri));
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final Pattern UFRAG = Pattern.compile("a=ice-ufrag:(\\S+)");

    private final Observer observer;
    private final Random random = new Random();
    private final long sessionId = random.nextLong() & Long.MAX_VALUE;
    private final String localUfrag = Long.toHexString(random.nextLong());
    private final String localPassword = UUID.randomUUID().toString().replace("-", "");
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private String remoteUfrag;
    private boolean remoteCandidateAdded;
    private PeerConnectionState state = PeerConnectionState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (state == PeerConnectionState.CLOSED) {
            sdpObserver.onCreateFailure("CreateOffer called when the PeerConnection is closed.");
        } else {
            sdpObserver.onCreateSuccess(new SessionDescription(
                    SessionDescription.Type.OFFER, sdp("actpass")));
        }
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (state == PeerConnectionState.CLOSED) {
            sdpObserver.onCreateFailure("CreateAnswer called when the PeerConnection is closed.");
        } else if (remoteDescription == null
                || remoteDescription.type != SessionDescription.Type.OFFER
                || localDescription != null) {
            sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription"
                    + " with an offer.");
        } else {
            sdpObserver.onCreateSuccess(new SessionDescription(
                    SessionDescription.Type.ANSWER, sdp("active")));
        }
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        String error = orderError(sdp, localDescription, remoteDescription);
        if (error != null) {
            sdpObserver.onSetFailure("Failed to set local " + sdp.type.canonicalForm() + ": " + error);
            return;
        }
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        // Gathering: this host's one candidate, named by an mDNS name as browsers do.
        observer.onIceCandidate(new IceCandidate("0", 0, "candidate:" + (random.nextInt() & 0x7fffffff)
                + " 1 udp 2122260223 " + UUID.randomUUID() + ".local " + (49152 + random.nextInt(16384))
                + " typ host generation 0 ufrag " + localUfrag));
        connectIfReady();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        String error = orderError(sdp, remoteDescription, localDescription);
        Matcher ufrag = UFRAG.matcher(sdp.description);
        if (error == null && !ufrag.find()) {
            error = "no a=ice-ufrag line";
        }
        if (error != null) {
            sdpObserver.onSetFailure("Failed to set remote " + sdp.type.canonicalForm() + ": " + error);
            return;
        }
        remoteDescription = sdp;
        remoteUfrag = ufrag.group(1);
        sdpObserver.onSetSuccess();
        connectIfReady();
    }

    /** False when there is no remote description yet or the candidate is not the remote side's. */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (state == PeerConnectionState.CLOSED || remoteDescription == null
                || !candidate.sdp.startsWith("candidate:")
                || !candidate.sdp.contains(" ufrag " + remoteUfrag)) {
            return false;
        }
        remoteCandidateAdded = true;
        connectIfReady();
        return true;
    }

    public void close() {
        if (state != PeerConnectionState.CLOSED) {
            state = PeerConnectionState.CLOSED;
            observer.onConnectionChange(state);
        }
    }

    /** Null when the description may be set now: the offer comes first, then the other side's answer. */
    private String orderError(SessionDescription sdp, SessionDescription sameSide,
                              SessionDescription otherSide) {
        if (state == PeerConnectionState.CLOSED) {
            return "the PeerConnection is closed";
        }
        if (sameSide != null) {
            return "a description is already set";
        }
        if (sdp.type == SessionDescription.Type.OFFER ? otherSide != null
                : otherSide == null || otherSide.type != SessionDescription.Type.OFFER) {
            return "called in wrong state";
        }
        return null;
    }

    private void connectIfReady() {
        if (state == PeerConnectionState.NEW && localDescription != null
                && remoteDescription != null && remoteCandidateAdded) {
            state = PeerConnectionState.CONNECTED;
            observer.onConnectionChange(state);
        }
    }

    private String sdp(String setupRole) {
        return "v=0\r\n"
                + "o=- " + sessionId + " 2 IN IP4 localhost\r\n"
                + "s=-\r\n"
                + "t=0 0\r\n"
                + "a=group:BUNDLE 0 1\r\n"
                + "a=ice-ufrag:" + localUfrag + "\r\n"
                + "a=ice-pwd:" + localPassword + "\r\n"
                + "a=setup:" + setupRole + "\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
                + "a=mid:0\r\n"
                + "a=sendrecv\r\n"
                + "a=rtpmap:111 opus/48000/2\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n"
                + "a=mid:1\r\n"
                + "a=sendrecv\r\n"
                + "a=rtpmap:96 VP8/90000\r\n";
    }
}

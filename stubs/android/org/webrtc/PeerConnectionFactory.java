// Stand-in for the WebRTC library's PeerConnectionFactory (org.webrtc is a native media engine that
// no registry serves). It keeps the library's rules: initialize() before builder(), and a
// configuration whose ICE servers are not valid STUN/TURN entries gives no PeerConnection (null).
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
    private static Context applicationContext;

    private PeerConnectionFactory() {
    }

    public static void initialize(InitializationOptions options) {
        applicationContext = options.applicationContext;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Returns null, as the library does, when an ICE server entry is not usable. */
    public PeerConnection createPeerConnection(
            PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        for (PeerConnection.IceServer server : rtcConfig.iceServers) {
            for (String url : server.urls) {
                boolean turn = url.startsWith("turn:") || url.startsWith("turns:");
                boolean stun = url.startsWith("stun:") || url.startsWith("stuns:");
                if ((!turn && !stun) || (turn && (server.username.isEmpty() || server.password.isEmpty()))) {
                    return null;
                }
            }
        }
        return new PeerConnection(observer);
    }

    public static class InitializationOptions {
        final Context applicationContext;

        private InitializationOptions(Context applicationContext) {
            this.applicationContext = applicationContext;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext);
            }
        }
    }

    public static class Builder {
        Builder() {
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (applicationContext == null) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called"
                        + " before creating a PeerConnectionFactory.");
            }
            return new PeerConnectionFactory();
        }
    }
}

// Stand-in for the WebRTC library's SessionDescription: an SDP offer or answer and its text.
package org.webrtc;

import java.util.Locale;

public class SessionDescription {

    public enum Type {
        OFFER,
        /**
         * There is no PRANSWER or ROLLBACK, unlike WebRTC's Type.
         */
        ANSWER;

        /** The lower-case name used on the wire: "offer" or "answer". */
        public String canonicalForm() {
            return name().toLowerCase(Locale.US);
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}

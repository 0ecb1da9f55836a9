// Stand-in for the WebRTC library's MediaConstraints, passed to createOffer and createAnswer. The
// stand-in negotiates one fixed audio and video session, so no constraint changes anything.
package org.webrtc;

public class MediaConstraints {
}

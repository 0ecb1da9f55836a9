// Stand-in for the WebRTC library's MediaConstraints, passed to createOffer, createAnswer and
// createAudioSource. The stand-in moves no media, so no constraint changes anything.
package org.webrtc;

/**
 * Holds no constraint lists, unlike WebRTC's mandatory and optional ones.
 */
public class MediaConstraints {
}

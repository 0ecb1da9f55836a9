// Stand-in for the WebRTC library's MediaStream, the type of onAddTrack's second argument.
package org.webrtc;

/**
 * Holds no tracks, unlike WebRTC's audioTracks and videoTracks lists.
 */
public class MediaStream {
}

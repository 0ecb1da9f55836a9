// Stand-in for the WebRTC library's VideoSink: what a VideoTrack feeds. The stand-in has no frames.
package org.webrtc;

/**
 * Lacks WebRTC's onFrame method.
 */
public interface VideoSink {
}

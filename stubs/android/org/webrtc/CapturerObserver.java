// Stand-in for the WebRTC library's CapturerObserver: the receiver of a capturer's frames, handed
// from a VideoSource to the capturer. No frames are captured.
package org.webrtc;

/**
 * Declares no methods, unlike WebRTC's capture start, stop and frame callbacks.
 */
public interface CapturerObserver {
}

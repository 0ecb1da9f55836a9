// Stand-in for the WebRTC library's DefaultVideoEncoderFactory: the video codecs a factory sends
// with. The stand-in encodes nothing.
package org.webrtc;

public class DefaultVideoEncoderFactory {
    /**
     * All arguments are ignored; WebRTC uses them to choose hardware encoders.
     */
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
                                      boolean enableH264HighProfile) {
    }
}

// Stand-in for the WebRTC library's DefaultVideoDecoderFactory: the video codecs a factory
// receives with. The stand-in decodes nothing.
package org.webrtc;

public class DefaultVideoDecoderFactory {
    /**
     * The context is ignored; WebRTC uses it for hardware decoding.
     */
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}

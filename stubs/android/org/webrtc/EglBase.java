// Stand-in for the WebRTC library's EglBase: the shared GL context that capture and renderers use.
// The stand-in draws nothing, so its context is only a token.
package org.webrtc;

public class EglBase {

    public interface Context {
    }

    private final Context context = new Context() {
    };

    private EglBase() {
    }

    /**
     * Makes no EGL context, unlike WebRTC, which creates one.
     */
    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
    }
}

// Stand-in for the WebRTC library's CameraVideoCapturer: keeps its state (the camera it uses,
// whether it is capturing or disposed) and captures nothing. switchCamera moves to the
// enumerator's next camera.
package org.webrtc;

import android.content.Context;

import java.util.Arrays;

public class CameraVideoCapturer {

    public interface CameraEventsHandler {
    }

    public interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    private final Camera1Enumerator enumerator;
    private String cameraName;
    private boolean capturing;
    private boolean disposed;

    CameraVideoCapturer(Camera1Enumerator enumerator, String cameraName) {
        this.enumerator = enumerator;
        this.cameraName = cameraName;
    }

    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                           CapturerObserver capturerObserver) {
    }

    /**
     * Only sets a flag, where WebRTC opens the camera and starts delivering frames.
     */
    public void startCapture(int width, int height, int framerate) {
        capturing = true;
    }

    public void stopCapture() throws InterruptedException {
        capturing = false;
    }

    public void switchCamera(CameraSwitchHandler switchHandler) {
        String[] names = enumerator.getDeviceNames();
        if (names.length < 2) {
            switchHandler.onCameraSwitchError("one camera only");
            return;
        }
        cameraName = names[(Arrays.asList(names).indexOf(cameraName) + 1) % names.length];
        // Reported at once, where WebRTC reports after switching on its camera thread.
        switchHandler.onCameraSwitchDone(enumerator.isFrontFacing(cameraName));
    }

    public void dispose() {
        disposed = true;
    }
}

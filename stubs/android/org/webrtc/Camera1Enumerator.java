// Stand-in for the WebRTC library's Camera1Enumerator: the device's cameras as android.hardware.Camera
// lists them, named "Camera <index>", and a capturer for one of them.
package org.webrtc;

import android.hardware.Camera;

public class Camera1Enumerator {

    public Camera1Enumerator(boolean captureToTexture) {
    }

    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) {
            names[i] = "Camera " + i;
        }
        return names;
    }

    public boolean isFrontFacing(String deviceName) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(Integer.parseInt(deviceName.substring("Camera ".length())), info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public CameraVideoCapturer createCapturer(String deviceName,
                                              CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // The events handler is ignored here, unlike WebRTC, whose capturer reports camera events
        // to it.
        return new CameraVideoCapturer(this, deviceName);
    }
}

/*
 * Ties the camera preview to the surface's lifecycle: surfaceCreated and setCamera both go through
 * startPreview, which binds the camera to the holder and starts it, and surfaceChanged stops the
 * preview and starts it again. A null camera turns every path into a no-op. Preview errors are
 * logged, never thrown, so a failed camera leaves the view blank instead of crashing the screen.
 */
package com.norsavex.livechatvideo.videochat;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Local camera preview: shows the given camera's preview on this view's surface. The camera may
 * be null (no front camera opened); setCamera hands over a newly opened one.
 */
public class EB_VMI_Video extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "EB_VMI_Video";
    private Camera camera;

    public EB_VMI_Video(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        getHolder().addCallback(this);
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
        // If the surface is not ready yet, nothing starts here; surfaceCreated starts the preview
        // later with the camera stored above.
        if (getHolder().getSurface() != null && getHolder().getSurface().isValid()) {
            startPreview(getHolder());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera == null) {
            return;
        }
        // The preview is restarted so it picks up the new surface size.
        try {
            // A failing stopPreview is caught on its own, so the restart below is still tried.
            camera.stopPreview();
        } catch (Exception e) {
            Log.e(TAG, "stopPreview failed", e);
        }
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The activity stops and releases the camera itself.
    }

    private void startPreview(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Camera preview failed", e);
        }
    }
}

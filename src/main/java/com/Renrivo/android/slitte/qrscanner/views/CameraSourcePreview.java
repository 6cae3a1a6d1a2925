/*
 * Starts whichever camera source it was given once its surface is ready. Both start() overloads
 * store the source, and startIfReady() runs from start() and from surfaceCreated, so either of the
 * two can come first. When the surface is destroyed, stop() stops both sources and forgets them,
 * so a new surface needs a new start() call.
 */
package com.Renrivo.android.slitte.qrscanner.views;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.Renrivo.android.slitte.qrscanner.camerasource.Camera2Source;
import com.Renrivo.android.slitte.qrscanner.camerasource.CameraSource;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.google.android.gms.common.images.Size;
import com.renrivo.utilities.logger.Log;

/**
 * Shows a camera source's preview on a SurfaceView that fills this view. The source starts once the surface exists;
 * a hidden camera starts at once without it (its frames still reach the detector).
 */
public class CameraSourcePreview extends FrameLayout implements SurfaceHolder.Callback {
    private static final String TAG = "CameraSourcePreview";

    private final SurfaceView surfaceView;
    /**
     * Set and cleared by the holder's surfaceCreated and surfaceDestroyed callbacks.
     */
    private boolean surfaceAvailable;
    private CameraSource cameraSource;
    private Camera2Source camera2Source;
    private IValueCallback<Float> ratioCallback;
    /**
     * When true, the CameraSource starts without waiting for the surface and draws to an offscreen
     * texture.
     */
    private boolean hidden;

    public CameraSourcePreview(Context context) {
        super(context);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Starts the camera; ratioCallback gets the preview's long side over its short side once it runs. */
    public void start(CameraSource cameraSource, IValueCallback<Float> ratioCallback, boolean hidden) {
        this.cameraSource = cameraSource;
        this.ratioCallback = ratioCallback;
        this.hidden = hidden;
        startIfReady();
    }

    public void start(Camera2Source camera2Source) {
        this.camera2Source = camera2Source;
        startIfReady();
    }

    private void startIfReady() {
        try {
            // Only one branch runs: while a CameraSource is set, a Camera2Source is not started,
            // even if the CameraSource is still waiting for its surface.
            if (cameraSource != null && (surfaceAvailable || hidden)) {
                cameraSource.start(hidden ? null : surfaceView.getHolder());
                Size size = cameraSource.getPreviewSize();
                if (ratioCallback != null) {
                    // The ratio does not depend on orientation. Example: a 1280x720 preview gives
                    // 1280 / 720 ≈ 1.78.
                    ratioCallback.callback(Math.max(size.getWidth(), size.getHeight()) / (float) Math.min(size.getWidth(), size.getHeight()));
                }
            } else if (camera2Source != null && surfaceAvailable) {
                camera2Source.start(surfaceView.getHolder());
            }
        } catch (Exception e) {
            // Errors are only logged; the source stays set and is tried again at the next
            // surfaceCreated.
            Log.e(TAG, e, "Could not start the camera");
        }
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
        if (camera2Source != null) {
            camera2Source.stop();
        }
        // With both nulled, a later surfaceCreated starts nothing until start() is called again.
        cameraSource = null;
        camera2Source = null;
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        surfaceAvailable = true;
        startIfReady();
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        surfaceAvailable = false;
        // This also stops a hidden CameraSource, which never needed the surface.
        stop();
    }
}

/*
 * Runs a detector on the preview frames of the android.hardware.Camera API. start() picks the
 * first camera with the builder's facing, chooses a preview size near 1280x720 and an fps range
 * near requestedFps, sets the focus mode and display orientation, and then hands the camera two
 * callback buffers. onPreviewFrame sends one frame at a time to TaskExecutor, gated by the
 * volatile detecting flag, and every buffer goes back to the camera after use. Methods that touch
 * the camera synchronize on the instance, and the same lock guards the worker's buffer return
 * against a concurrent stop().
 */
package com.Renrivo.android.slitte.qrscanner.camerasource;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.renrivo.utilities.logger.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * The camera (android.hardware.Camera) as a source of frames for a detector: opens the camera of the requested
 * facing, shows its preview on a surface and hands each preview frame to the detector off the UI thread (a frame
 * that arrives while the last one is still being detected is dropped). Flash and zoom are the camera's parameters.
 */
public class CameraSource {
    private static final String TAG = "CameraSource";
    private static final int WANTED_WIDTH = 1280;
    private static final int WANTED_HEIGHT = 720;

    private final Context context;
    private final Detector<?> detector;
    /**
     * Compared with CameraInfo.facing in start(), which throws IOException when no camera matches.
     */
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Applied only when the camera lists it among its supported focus modes; null keeps the
     * camera's default.
     */
    private String focusMode;
    /**
     * Frames per second; start() compares it with the maximum of each fps range, which the camera
     * gives multiplied by 1000.
     */
    private float requestedFps = 30f;
    private Camera camera;
    /**
     * Filled in start() and not cleared by stop(), so getPreviewSize still answers after the
     * camera stops.
     */
    private CameraSizePair sizePair;
    /**
     * Used as the preview target only when start() gets no holder; released in stop().
     */
    private SurfaceTexture dummySurfaceTexture;
    private volatile boolean detecting;
    /**
     * Kept so that start() can attach it to each camera it opens later.
     */
    private IValueCallback<Boolean> autoFocusMoveCallback;
    // Firebase ML detections; this build's frames go to the Mobile Vision detector only
    private Callback<FirebaseVisionBarcode> fbDetectorCallback;

    private CameraSource(Context context, Detector<?> detector) {
        this.context = context;
        this.detector = detector;
    }

    public void setFbDetectorCallback(Callback<FirebaseVisionBarcode> fbDetectorCallback) {
        this.fbDetectorCallback = fbDetectorCallback;
    }

    public synchronized void setAutoFocusMoveCallback(IValueCallback<Boolean> callback) {
        autoFocusMoveCallback = callback;
        if (camera != null) {
            // Attaches the listener to the current camera only; start() reattaches it to every new
            // camera.
            camera.setAutoFocusMoveCallback((start, c) -> callback.callback(start));
        }
    }

    /**
     * Opens the camera and starts its preview on the holder's surface; without a holder (a hidden camera) the
     * preview goes to an offscreen texture, and the frames still reach the detector.
     */
    public synchronized CameraSource start(SurfaceHolder holder) throws IOException {
        // A running camera is kept as it is; stop() must come first to restart with another
        // holder.
        if (camera != null) {
            return this;
        }
        int id = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The loop ends at the first match because id stays -1 until a camera matches, so info
        // still holds that camera's data for the orientation step below.
        for (int i = 0; i < Camera.getNumberOfCameras() && id < 0; i++) {
            Camera.getCameraInfo(i, info);
            id = info.facing == facing ? i : -1;
        }
        if (id < 0) {
            throw new IOException("no camera facing " + facing);
        }
        camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size best = null;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        for (Camera.Size size : sizes) {
            // Chooses the preview size whose area is nearest 1280x720; the comparison is strict,
            // so the first size wins a tie.
            if (best == null || Math.abs(size.width * size.height - WANTED_WIDTH * WANTED_HEIGHT) < Math.abs(best.width * best.height - WANTED_WIDTH * WANTED_HEIGHT)) {
                best = size;
            }
        }
        sizePair = new CameraSizePair(best, null);
        parameters.setPreviewSize(best.width, best.height);
        parameters.setPreviewFormat(ImageFormat.NV21);
        List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();
        if (fpsRanges != null && !fpsRanges.isEmpty()) {
            int[] range = fpsRanges.get(0);
            for (int[] r : fpsRanges) {
                // Compares each range's maximum with requestedFps in the camera's fps*1000 units.
                // Example: 30 fps targets 30000, so [15000, 30000] beats [7500, 24000].
                if (Math.abs(r[1] - requestedFps * 1000) < Math.abs(range[1] - requestedFps * 1000)) {
                    range = r;
                }
            }
            parameters.setPreviewFpsRange(range[0], range[1]);
        }
        if (focusMode != null && parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes().contains(focusMode)) {
            parameters.setFocusMode(focusMode);
        }
        camera.setParameters(parameters);
        // getRotation() gives 0 to 3 quarter turns, so degrees is 0, 90, 180 or 270.
        int degrees = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() * 90;
        // The front camera is mirrored, hence the subtraction from 360. Example: a back sensor at
        // 90 with the display at 90 gives (90 - 90 + 360) % 360 = 0; a front sensor at 270 with
        // the display at 0 gives (360 - 270) % 360 = 90.
        camera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - (info.orientation + degrees) % 360) % 360 : (info.orientation - degrees + 360) % 360);
        if (autoFocusMoveCallback != null) {
            setAutoFocusMoveCallback(autoFocusMoveCallback);
        }
        camera.setPreviewCallbackWithBuffer(this::onPreviewFrame);
        // The camera delivers frames only into buffers it has been given, and NV21 uses 12 bits
        // per pixel. Example: 1280x720 needs 1280 * 720 * 12 / 8 = 1382400 bytes per buffer.
        for (int i = 0; i < 2; i++) {
            camera.addCallbackBuffer(new byte[best.width * best.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8]);
        }
        if (holder != null) {
            camera.setPreviewDisplay(holder);
        } else {
            dummySurfaceTexture = new SurfaceTexture(0);
            camera.setPreviewTexture(dummySurfaceTexture);
        }
        camera.startPreview();
        return this;
    }

    private void onPreviewFrame(byte[] data, Camera frameCamera) {
        // While a frame is being detected, a new frame goes straight back to the camera unread.
        if (detecting) {
            frameCamera.addCallbackBuffer(data);
            return;
        }
        detecting = true;
        Size size = sizePair.preview;
        TaskExecutor.executeAsynchronous(() -> {
            try {
                detector.receiveFrame(new Frame.Builder().setImageData(ByteBuffer.wrap(data), size.getWidth(), size.getHeight(), ImageFormat.NV21).build());
            } catch (RuntimeException e) {
                Log.w(TAG, e, "Detection failed");
            } finally {
                // The flag drops first; the buffer then goes back under the instance lock, and
                // only if the camera that filled it is still the current one, so after stop() or a
                // restart the buffer is dropped.
                detecting = false;
                synchronized (CameraSource.this) {
                    if (camera == frameCamera) {
                        frameCamera.addCallbackBuffer(data);
                    }
                }
            }
        });
    }

    public synchronized void stop() {
        if (camera != null) {
            camera.stopPreview();
            // The frame callback is removed before release, so no frame reaches a released camera.
            camera.setPreviewCallbackWithBuffer(null);
            camera.release();
            camera = null;
        }
        if (dummySurfaceTexture != null) {
            dummySurfaceTexture.release();
            dummySurfaceTexture = null;
        }
    }

    public Size getPreviewSize() {
        // null until the first start().
        return sizePair == null ? null : sizePair.preview;
    }

    public synchronized boolean isFlashSupported() {
        // Torch support needs an open camera; without one the answer is false.
        List<String> modes = camera == null ? null : camera.getParameters().getSupportedFlashModes();
        return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public boolean activateFlash() {
        return setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public boolean deactivateFlash() {
        return setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    private synchronized boolean setFlashMode(String mode) {
        // This also returns false when the camera is not running.
        if (!isFlashSupported()) {
            return false;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(mode);
        camera.setParameters(parameters);
        return true;
    }

    public synchronized int getZoom() {
        return camera == null ? 0 : camera.getParameters().getZoom();
    }

    public synchronized int getMaxZoom() {
        // 0 both when no camera is open and when the camera cannot zoom.
        return camera == null || !camera.getParameters().isZoomSupported() ? 0 : camera.getParameters().getMaxZoom();
    }

    /** Sets the zoom, held within 0 and the maximum; false when the camera can't zoom. */
    public synchronized boolean setZoom(int zoom) {
        int max = getMaxZoom();
        if (max <= 0) {
            return false;
        }
        Camera.Parameters parameters = camera.getParameters();
        // Zoom is in the camera's own steps, from 0 up to getMaxZoom().
        parameters.setZoom(Math.max(0, Math.min(zoom, max)));
        camera.setParameters(parameters);
        return true;
    }

    /** Zooms to the seek bar's progress in percent of the maximum zoom. */
    public void seekBarZoom(int progress) {
        // Example: progress 50 with a maximum zoom of 60 sets step 30.
        setZoom(Math.round(progress * getMaxZoom() / 100f));
    }

    /** The zoom as progress on a seek bar that runs from 0 to seekBarMax. */
    public int getSeekBarProgress(int seekBarMax) {
        int max = getMaxZoom();
        // Example: zoom 30 of 60 on a bar whose maximum is 100 gives progress 50.
        return max <= 0 ? 0 : Math.round(getZoom() * seekBarMax / (float) max);
    }

    public static class Builder {
        private final CameraSource cameraSource;

        public Builder(Context context, Detector<?> detector) {
            cameraSource = new CameraSource(context, detector);
        }

        public Builder setFacing(int facing) {
            cameraSource.facing = facing;
            return this;
        }

        public Builder setFocusMode(String focusMode) {
            cameraSource.focusMode = focusMode;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            cameraSource.requestedFps = fps;
            return this;
        }

        public CameraSource build() {
            // No camera is chosen here; start() looks it up each time.
            return cameraSource;
        }
    }
}

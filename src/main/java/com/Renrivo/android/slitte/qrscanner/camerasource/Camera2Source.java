/*
 * Drives a camera2 device for scanning. The Builder stores facing, focus mode and flash mode, and
 * build() picks the first camera whose lens facing matches and caches its characteristics. start()
 * opens that device and builds one preview request that targets both the caller's surface and an
 * ImageReader; once the capture session is configured, repeat() makes that request repeating.
 * Focus, torch and zoom all change fields of the same shared request builder and call repeat()
 * again, so they act only while a session exists. Camera and image callbacks run on a main-looper
 * handler, while detection runs on TaskExecutor, gated by the volatile detecting flag.
 */
package com.Renrivo.android.slitte.qrscanner.camerasource;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;

import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.renrivo.utilities.logger.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The camera as a camera2 device: preview on a surface, frames from an ImageReader (the luminance plane) handed to
 * the detector off the UI thread, flash as torch mode, zoom as a crop of the sensor, tap-to-focus as an autofocus
 * trigger on the tapped region. Facing 0 is the back camera, 1 the front one; focus and flash modes are the
 * CONTROL_AF_MODE and CONTROL_AE_MODE values.
 */
public class Camera2Source {
    private static final String TAG = "Camera2Source";

    private final CameraManager manager;
    private final Detector<?> detector;
    /**
     * Device, session and ImageReader callbacks are all delivered here, so onOpened, onConfigured
     * and onImageAvailable run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * 1 selects the front lens; 0 and any other value select the back lens, since selectCamera
     * only tests for 1.
     */
    private int facing;
    /**
     * Read only in onOpened, so this and flashMode must be set through the Builder before start()
     * to take effect.
     */
    private int focusMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
    private int flashMode = CaptureRequest.CONTROL_AE_MODE_ON;
    /**
     * Both stay null when no lens matches or the camera list fails; start() then does nothing, and
     * isCamera2Native and isFlashSupported return false.
     */
    private String cameraId;
    private CameraCharacteristics characteristics;
    private CameraDevice device;
    private CameraCaptureSession session;
    /**
     * repeat() builds each request from this builder, so a field set here stays in every later
     * request until it is overwritten.
     */
    private CaptureRequest.Builder request;
    private ImageReader reader;
    /**
     * Set on the handler thread when a frame is handed off and cleared on the worker thread, hence
     * volatile; while it is set, new images are closed unread.
     */
    private volatile boolean detecting;
    /**
     * The last step accepted by setZoom, from 0 up to the camera's step count; stop() does not
     * reset it.
     */
    private int zoom;

    private Camera2Source(Context context, Detector<?> detector) {
        manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        this.detector = detector;
    }

    /**
     * Takes the first id in the manager's list whose LENS_FACING matches; a camera without that
     * key is skipped, and on CameraAccessException cameraId stays null.
     */
    private void selectCamera() {
        try {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics c = manager.getCameraCharacteristics(id);
                Integer lensFacing = c.get(CameraCharacteristics.LENS_FACING);
                if (lensFacing != null && lensFacing == (facing == 1 ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK)) {
                    cameraId = id;
                    characteristics = c;
                    return;
                }
            }
        } catch (CameraAccessException e) {
            Log.w(TAG, e, "No camera list");
        }
    }

    /** True when the camera is a real camera2 device, not a legacy camera behind the camera2 interface. */
    public boolean isCamera2Native() {
        // A missing characteristics object or a missing level both count as not native.
        Integer level = characteristics == null ? null : characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        return level != null && level != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
    }

    @SuppressLint("MissingPermission")
    public void start(SurfaceHolder holder) throws CameraAccessException {
        // Returns without effect when no camera was selected or a device is already open.
        if (cameraId == null || device != null) {
            return;
        }
        Size[] sizes = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(ImageFormat.YUV_420_888);
        Size size = sizes[0];
        for (Size s : sizes) {
            // Picks the YUV size whose pixel count is closest to 1280x720 = 921600; the comparison
            // is strict, so the earlier size wins a tie. Example: 1024x768 (786432, off by 135168)
            // beats 1280x960 (1228800, off by 307200).
            if (Math.abs(s.getWidth() * s.getHeight() - 1280 * 720) < Math.abs(size.getWidth() * size.getHeight() - 1280 * 720)) {
                size = s;
            }
        }
        // At most 2 images can be held at once; onImageAvailable closes every image it acquires,
        // so the reader keeps getting buffers back.
        reader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888, 2);
        reader.setOnImageAvailableListener(this::onImageAvailable, handler);
        // The open completes asynchronously on handler, so everything that needs the device
        // happens in onOpened.
        manager.openCamera(cameraId, new CameraDevice.StateCallback() {
            @Override
            public void onOpened(@NonNull CameraDevice camera) {
                device = camera;
                try {
                    request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                    // Each request target must also be one of the session's output surfaces, which
                    // are listed in createCaptureSession below.
                    request.addTarget(holder.getSurface());
                    request.addTarget(reader.getSurface());
                    // focusMode and flashMode are read here, once for each open.
                    request.set(CaptureRequest.CONTROL_AF_MODE, focusMode);
                    request.set(CaptureRequest.CONTROL_AE_MODE, flashMode);
                    camera.createCaptureSession(Arrays.asList(holder.getSurface(), reader.getSurface()), new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession captureSession) {
                            session = captureSession;
                            // The preview starts only here; until now repeat() does nothing
                            // because session is still null.
                            repeat();
                        }

                        @Override
                        public void onConfigureFailed(@NonNull CameraCaptureSession captureSession) {
                            Log.w(TAG, "Capture session failed");
                        }
                    }, handler);
                } catch (CameraAccessException e) {
                    Log.w(TAG, e, "Preview failed");
                }
            }

            @Override
            public void onDisconnected(@NonNull CameraDevice camera) {
                // stop() closes and nulls the session, device and reader, so a later start() can
                // open the camera again.
                stop();
            }

            @Override
            public void onError(@NonNull CameraDevice camera, int error) {
                Log.w(TAG, "Camera error " + error);
                stop();
            }
        }, handler);
    }

    private void onImageAvailable(ImageReader imageReader) {
        // acquireLatestImage returns the newest image, dropping older ones, and can return null
        // when none is ready.
        Image image = imageReader.acquireLatestImage();
        if (image == null) {
            return;
        }
        // A frame that arrives while the detector is busy is closed at once, which returns its
        // buffer to the reader.
        if (detecting) {
            image.close();
            return;
        }
        detecting = true;
        // the luminance plane, row by row without the row padding
        Image.Plane plane = image.getPlanes()[0];
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] luminance = new byte[width * height];
        ByteBuffer buffer = plane.getBuffer();
        // Copies width bytes from the start of each row because the row stride can exceed the
        // width. Example: width 1280 with stride 1344 reads bytes 0-1279 and then 1344-2623 into
        // luminance 0-1279 and 1280-2559.
        for (int row = 0; row < height; row++) {
            buffer.position(row * plane.getRowStride());
            buffer.get(luminance, row * width, width);
        }
        // Only the copied array goes to the worker, so the image can be closed before the
        // hand-off.
        image.close();
        TaskExecutor.executeAsynchronous(() -> {
            try {
                detector.receiveFrame(new Frame.Builder().setImageData(ByteBuffer.wrap(luminance), width, height, ImageFormat.YUV_420_888).build());
            } finally {
                // The flag is cleared even when receiveFrame throws, so detection cannot stay
                // blocked.
                detecting = false;
            }
        });
    }

    /**
     * Builds a request from the shared builder and replaces the session's repeating request;
     * IllegalStateException covers a session that is already closed.
     */
    private void repeat() {
        try {
            if (session != null) {
                session.setRepeatingRequest(request.build(), null, handler);
            }
        } catch (CameraAccessException | IllegalStateException e) {
            Log.w(TAG, e, "Request failed");
        }
    }

    /**
     * Closes the session, then the device, then the reader, nulling each one, so a second call
     * does nothing.
     */
    public void stop() {
        if (session != null) {
            session.close();
            session = null;
        }
        if (device != null) {
            device.close();
            device = null;
        }
        if (reader != null) {
            reader.close();
            reader = null;
        }
    }

    /** Focuses on the tapped point of a preview of the given size; the callback gets whether a focus was asked. */
    public void autoFocus(IValueCallback<Boolean> callback, MotionEvent event, int viewWidth, int viewHeight) {
        // A zero or negative view size would break the proportional mapping below.
        if (session == null || viewWidth <= 0 || viewHeight <= 0) {
            callback.callback(false);
            return;
        }
        Rect sensor = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // Maps the tap proportionally onto the sensor's active array and focuses on a square whose
        // side is a tenth of the array's width. Example: on a 4000x3000 array, a tap at (540, 960)
        // in a 1080x1920 view gives x 2000, y 1500 and half 200, so the region starts at (1800,
        // 1300) and measures 400x400.
        int x = (int) (event.getX() / viewWidth * sensor.width());
        int y = (int) (event.getY() / viewHeight * sensor.height());
        int half = sensor.width() / 20;
        // Near the left or top edge the corner is clamped to 0 while the side stays 2*half.
        request.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{new MeteringRectangle(
                Math.max(x - half, 0), Math.max(y - half, 0), 2 * half, 2 * half, MeteringRectangle.METERING_WEIGHT_MAX)});
        // The builder keeps AUTO afterwards; nothing here sets the continuous focus mode back.
        request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        request.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        repeat();
        // IDLE is set in the builder only, so it reaches the camera with the next repeat() from
        // any control.
        request.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        // true means the focus request was sent, not that focus was reached.
        callback.callback(true);
    }

    public boolean isFlashSupported() {
        // Boolean.TRUE.equals treats a missing key as no flash.
        return characteristics != null && Boolean.TRUE.equals(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
    }

    public boolean activateFlash() {
        return setTorch(CaptureRequest.FLASH_MODE_TORCH);
    }

    public boolean deactivateFlash() {
        return setTorch(CaptureRequest.FLASH_MODE_OFF);
    }

    /**
     * FLASH_MODE stays in the shared request, so the torch keeps its state through later repeats
     * until it is set again.
     */
    private boolean setTorch(int mode) {
        if (session == null || !isFlashSupported()) {
            return false;
        }
        request.set(CaptureRequest.FLASH_MODE, mode);
        repeat();
        return true;
    }

    public int getZoom() {
        return zoom;
    }

    /** Zooms in steps of one percent of the sensor up to its maximum digital zoom; false when not running. */
    public boolean setZoom(int zoom) {
        if (session == null) {
            return false;
        }
        Float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        Rect sensor = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // Steps are hundredths of magnification above 1x; a missing maximum gives 0 steps, which
        // keeps the full sensor. Example: a maximum of 4.0 gives 300 steps, and setZoom(150) gives
        // factor 2.5, so a 4000x3000 array crops to 1600x1200 at (1200, 900).
        int steps = maxZoom == null ? 0 : (int) ((maxZoom - 1) * 100);
        this.zoom = Math.max(0, Math.min(zoom, steps));
        float factor = 1 + this.zoom / 100f;
        int cropWidth = (int) (sensor.width() / factor);
        int cropHeight = (int) (sensor.height() / factor);
        // Centers the crop on the active array, whose coordinates SCALER_CROP_REGION uses.
        int left = (sensor.width() - cropWidth) / 2;
        int top = (sensor.height() - cropHeight) / 2;
        request.set(CaptureRequest.SCALER_CROP_REGION, new Rect(left, top, left + cropWidth, top + cropHeight));
        repeat();
        return true;
    }

    /**
     * build() picks the camera, so facing must be set before build() is called.
     */
    public static class Builder {
        private final Camera2Source cameraSource;

        public Builder(Context context, Detector<?> detector) {
            cameraSource = new Camera2Source(context, detector);
        }

        public Builder setFocusMode(int focusMode) {
            cameraSource.focusMode = focusMode;
            return this;
        }

        public Builder setFlashMode(int flashMode) {
            cameraSource.flashMode = flashMode;
            return this;
        }

        public Builder setFacing(int facing) {
            cameraSource.facing = facing;
            return this;
        }

        public Camera2Source build() {
            cameraSource.selectCamera();
            return cameraSource;
        }
    }
}

/*
 * Holds a camera preview size plus an optional picture size as immutable Size values. One
 * constructor converts Camera.Size objects, and the other stores ready-made Size objects as given.
 */
package com.Renrivo.android.slitte.qrscanner.camerasource;

import android.hardware.Camera;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.images.Size;

/** Helper class wrapping camera's preview and picture sizes. */
public class CameraSizePair {

    public final Size preview;
    @Nullable
    public final Size picture;

    public CameraSizePair(@NonNull Camera.Size previewSize, @Nullable Camera.Size pictureSize) {
        preview = new Size(previewSize.width, previewSize.height);
        // A missing picture size stays null instead of failing, so only the preview is required.
        picture = pictureSize != null ? new Size(pictureSize.width, pictureSize.height) : null;
    }

    public CameraSizePair(Size previewSize, @Nullable Size pictureSize) {
        preview = previewSize;
        picture = pictureSize;
    }
}

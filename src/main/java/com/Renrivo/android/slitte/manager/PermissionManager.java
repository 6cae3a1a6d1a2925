/*
 * Static helpers check a permission group and request any missing permissions, using the group's
 * ordinal as request code and parking the callback in a map under that code.
 * onRequestPermissionsResult removes the parked callbacks and tells them whether every result was
 * granted. One map holds boolean callbacks and the other PermissionStatus callbacks.
 */
package com.Renrivo.android.slitte.manager;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks for runtime permissions; the activity hands the answer on through onRequestPermissionsResult.
 */
public class PermissionManager {

    /**
     * The ordinal doubles as request code (LOCATION 0, PHOTO 1), so reordering the constants
     * changes the codes.
     */
    public enum PERMISSIONS {
        LOCATION(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
        PHOTO(Manifest.permission.CAMERA);

        private final String[] permissions;

        PERMISSIONS(String... permissions) {
            this.permissions = permissions;
        }
    }

    public enum PermissionStatus {
        ASKED, GRANTED, DENIED
    }

    private static final Map<Integer, IValueCallback<Boolean>> pending = new HashMap<>();
    private static final Map<Integer, IValueCallback<PermissionStatus>> customCallbacks = new HashMap<>();

    /**
     * True only when every permission of the group is granted; LOCATION needs both fine and
     * coarse.
     */
    public static boolean isGranted(Activity activity, PERMISSIONS permission) {
        for (String p : permission.permissions) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void checkPermission(Activity activity, PERMISSIONS permission, IValueCallback<Boolean> callback) {
        if (isGranted(activity, permission)) {
            // Already granted: answered synchronously, and nothing is parked.
            callback.callback(true);
            return;
        }
        // A pending callback for the same group is replaced.
        pending.put(permission.ordinal(), callback);
        ActivityCompat.requestPermissions(activity, permission.permissions, permission.ordinal());
    }

    public static void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        // Both entries are removed, so each parked callback hears at most one answer.
        IValueCallback<Boolean> callback = pending.remove(requestCode);
        IValueCallback<PermissionStatus> customCallback = customCallbacks.remove(requestCode);
        // An empty result array, as after an interrupted request, counts as denied; results
        // [GRANTED, DENIED] also give false.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (callback != null) {
            callback.callback(granted);
        }
        if (customCallback != null) {
            customCallback.callback(granted ? PermissionStatus.GRANTED : PermissionStatus.DENIED);
        }
    }

    /**
     * Calls back GRANTED at once when the permission is there; else asks for it, calls back ASKED, and once the
     * user has answered GRANTED or DENIED.
     */
    public static void checkCustomPermission(Activity activity, PERMISSIONS permission, IValueCallback<PermissionStatus> callback) {
        if (isGranted(activity, permission)) {
            callback.callback(PermissionStatus.GRANTED);
            return;
        }
        putCustomCallback(permission, callback);
        ActivityCompat.requestPermissions(activity, permission.permissions, permission.ordinal());
        // ASKED arrives right after the request starts, before the user has answered.
        callback.callback(PermissionStatus.ASKED);
    }

    /** The callback gets the answer to the next request for the permission. */
    public static void putCustomCallback(PERMISSIONS permission, IValueCallback<PermissionStatus> callback) {
        // Overwrites any earlier callback for the group.
        customCallbacks.put(permission.ordinal(), callback);
    }
}

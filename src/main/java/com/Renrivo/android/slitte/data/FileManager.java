package com.Renrivo.android.slitte.data;

import android.content.Context;

import java.io.File;

/**
 * The app's image files, one folder per kind under the app's files folder.
 */
public class FileManager {

    public enum eImageTypes {
        chaynsUserImage
    }

    public static String getImagePath(Context context, eImageTypes type, String name) {
        // Example: name "a.png" gives <files dir>/chaynsUserImage/a.png. The folder is not created
        // here.
        return new File(new File(context.getFilesDir(), type.name()), name).getPath();
    }

    /**
     * True when the file is gone (also when there was none).
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        // A missing file returns true without any delete call. Otherwise the result of delete is
        // returned.
        return !file.exists() || file.delete();
    }
}

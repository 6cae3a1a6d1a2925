package com.Renrivo.android.helpers;

import android.content.Context;
import android.content.pm.PackageManager;

public class StaticMethods {

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * A JWT without its signature (header and payload only), so that it can be logged; null stays null.
     */
    public static String CutTokenSignature(String token) {
        return token == null || token.lastIndexOf('.') < 0 ? token : token.substring(0, token.lastIndexOf('.'));
    }
}

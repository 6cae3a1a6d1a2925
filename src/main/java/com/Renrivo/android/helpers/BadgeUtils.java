package com.Renrivo.android.helpers;

import android.app.NotificationManager;
import android.content.Context;

/**
 * clearBadge removes every notification of the app, not just the badge.
 */
public class BadgeUtils {

    /**
     * The launcher badge counts the app's notifications: removing them clears it.
     */
    public static void clearBadge(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
}

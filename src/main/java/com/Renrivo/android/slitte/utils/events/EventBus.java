package com.Renrivo.android.slitte.utils.events;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app's event bus (Otto). Events are posted from network and login callbacks as well as from the
 * main thread, so the bus does not enforce a thread.
 */
public class EventBus {

    /**
     * With ANY, subscribers run on the posting thread, so view code must switch threads itself.
     */
    private static final Bus INSTANCE = new Bus(ThreadEnforcer.ANY);

    public static Bus getInstance() {
        return INSTANCE;
    }

    /**
     * Separate bus: events posted here never reach subscribers of INSTANCE.
     */
    private static final Bus NOTIFICATION_INSTANCE = new Bus(ThreadEnforcer.ANY, "notification");

    /**
     * The bus for events about notifications.
     */
    public static Bus getNotificationInstance() {
        return NOTIFICATION_INSTANCE;
    }
}

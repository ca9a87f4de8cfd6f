/*
 * Value holder pairing an id and a label with a PendingIntent. The private fields are set only in
 * the constructor and are read through getters.
 */
package com.talsatix.event;

import android.app.PendingIntent;

public final class NotificationAction {
    private int               id;
    private String            label;
    private PendingIntent     intent;

    public NotificationAction(int id, String label, PendingIntent intent) {
        this.id = id;
        this.label = label;
        this.intent = intent;
    }

    public final int getId() {
        return id;
    }

    public final String getLabel() {
        return label;
    }

    public final PendingIntent getIntent() {
        return intent;
    }
}

/*
 * Holds, in plain fields with accessors, the texts, timing, priority, icon, sound, intents and
 * actions needed to post one notification, along with the event it came from. Setters store values
 * as given with no checks. Each field stays null or zero until its setter runs.
 */
package com.talsatix.event;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.net.Uri;

public final class NotificationData {

    /**
     * Both count and priority default to 0 until they are set.
     */
    private int count;
    private int priority;

    /**
     * This class does not convert the timestamp, so its unit and clock are whatever the caller
     * supplies.
     */
    private long when;

    private CharSequence ticker;
    private CharSequence summary;
    private CharSequence title;

    private Bitmap largeIcon;

    /**
     * These follow Android's Notification fields of the same names: the content intent fires when
     * the notification is opened, and the delete intent when it is dismissed.
     */
    private PendingIntent contentIntent;
    private PendingIntent deleteIntent;

    private String tag;

    private Uri sound;

    private BaseEvent event;
    /**
     * The actions are kept by reference, and this holder neither copies nor invokes them.
     */
    private NotificationAction dismissAction;
    private NotificationAction clickAction;

    public final String getTag() {
        return tag;
    }

    public final void setTag(String tag) {
        this.tag = tag;
    }

    public final int getCount() {
        return count;
    }

    public final void setCount(int count) {
        this.count = count;
    }

    public final void setEvent(BaseEvent event) {
        this.event = event;
    }

    public final void setClickAction(NotificationAction clickAction) {
        this.clickAction = clickAction;
    }

    public final void setDismissAction(NotificationAction dismissAction) {
        this.dismissAction = dismissAction;
    }

    public final NotificationAction getDismissAction() {
        return dismissAction;
    }

    public final NotificationAction getClickAction() {
        return clickAction;
    }

    public final int getPriority() {
        return priority;
    }

    public final void setPriority(int priority) {
        this.priority = priority;
    }

    public final PendingIntent getContentIntent() {
        return contentIntent;
    }

    public final void setContentIntent(PendingIntent intent) {
        contentIntent = intent;
    }

    public final Bitmap getLargeIcon() {
        return largeIcon;
    }

    public final void setLargeIcon(Bitmap largeIcon) {
        this.largeIcon = largeIcon;
    }

    public final CharSequence getTitle() {
        return title;
    }

    public final void setTitle(CharSequence title) {
        this.title = title;
    }

    public final long getWhen() {
        return when;
    }

    public final void setWhen(long when) {
        this.when = when;
    }

    public final Uri getSound() {
        return sound;
    }

    public final void setSound(Uri sound) {
        this.sound = sound;
    }

    public final CharSequence getSummary() {
        return summary;
    }

    public final void setSummary(CharSequence summary) {
        this.summary = summary;
    }


    public final CharSequence getTicker() {
        return ticker;
    }

    public final void setTicker(CharSequence ticker) {
        this.ticker = ticker;
    }

    public final PendingIntent getDeleteIntent() {
        return deleteIntent;
    }

    public final void setDeleteIntent(PendingIntent deleteIntent) {
        this.deleteIntent = deleteIntent;
    }

}

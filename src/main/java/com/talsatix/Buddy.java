/*
 * Contract for a contact entry, covering its id, names, number, presence, status, mood, photos and
 * blocked flag, plus calls that set presence, update from another Buddy and register a
 * BuddyListener.
 */
package com.talsatix;

import android.graphics.Bitmap;

public interface Buddy {

    // adding listener for possible changes on buddy
    public void addListener(BuddyListener listener);

    public void setPresence(int presence);

    public void update(Buddy buddy);

    public UserId getUserId();

    public String getName();

    public boolean isOnline();

    public int getVersion();

    public String getNumber();

    public String getStatus();

    public Bitmap getPhoto();

    public PresenceStatus getSender();

    public String getMood();

    public int getPresence();

    public boolean isBlocked();

    public Bitmap getSmallImage();

    public String getDisplayName();
}

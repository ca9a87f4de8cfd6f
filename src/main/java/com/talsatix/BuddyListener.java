/*
 * Callback interface whose single method receives the updated Buddy.
 */
package com.talsatix;

public interface BuddyListener {

    void onBuddyUpdated(Buddy buddy);

}

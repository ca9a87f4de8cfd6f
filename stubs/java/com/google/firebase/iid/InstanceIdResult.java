package com.google.firebase.iid;

/*
 * Stand-in for Firebase Instance ID, which no registry serves for this build. Only the members the app calls are
 * present.
 */
public interface InstanceIdResult {
    String getToken();
}

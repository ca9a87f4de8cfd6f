package com.google.android.gms.tasks;

/*
 * Stand-in for Play services Tasks, which no registry serves for this build. Only the members the app calls are
 * present.
 */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}

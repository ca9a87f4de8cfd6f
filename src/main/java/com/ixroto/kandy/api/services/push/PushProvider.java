package com.ixroto.kandy.api.services.push;

/**
 * FCM is the only constant, so every push provider value is FCM.
 */
public enum PushProvider {

    /**
     * Push notification provider Firebase Cloud Messaging
     */
    FCM;

}

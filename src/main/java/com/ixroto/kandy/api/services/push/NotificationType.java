/*
 * Lists the push notification types; FCM is its one constant.
 */
package com.ixroto.kandy.api.services.push;

public enum NotificationType {
    FCM
}

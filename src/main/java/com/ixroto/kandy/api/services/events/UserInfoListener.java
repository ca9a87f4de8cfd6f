package com.ixroto.kandy.api.services.events;

/** Receives the provision info of a phone number. */
public abstract class UserInfoListener extends UserProvisionInfoCallback {
}

package com.ixroto.kandy.api.services.events;

/** Receives the provision info of a user of a domain. */
public abstract class DomainUserProvisionInfoCallback extends UserProvisionInfoCallback {
}

package com.talsatix.ui.listeners;

/**
 * Marker interface without members.
 */
public interface ListenerMarker {};

/*
 * Supplies a count alongside the result passed to ResultHandler.onResult.
 */
package com.ixroto.kandy.api.services.events2;

public interface EventCounter {
    int count();
}

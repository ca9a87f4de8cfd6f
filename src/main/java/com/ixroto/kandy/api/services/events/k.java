/*
 * Front- and back-facing constants, each carrying an int: FACING_FRONT is 1 and FACING_BACK is 0,
 * and toValue returns it.
 */
package com.ixroto.kandy.api.services.events;

public enum k {
    FACING_FRONT(1), FACING_BACK(0);

    private final int value;

    k(int value) {
        this.value = value;
    }

    public int toValue() {
        return value;
    }
}

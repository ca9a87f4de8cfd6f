/*
 * Enum k has two constants, FACING_FRONT and FACING_BACK, with no values or behaviour.
 */
package com.ixroto.kandy.api.services.d;

public enum k {
    FACING_FRONT, FACING_BACK
}

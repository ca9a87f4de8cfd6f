/*
 * Declares three channel constants: SMS, CALL and EMAIL, nothing else.
 */
package com.ixroto.kandy.api.call;

public enum ValidationChannel {
    SMS, CALL, EMAIL
}

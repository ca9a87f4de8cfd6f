/*
 * Empty interface; implementers take on no methods.
 */
package com.ixroto.kandy.api.services.calls;

public interface CallSettings {

}

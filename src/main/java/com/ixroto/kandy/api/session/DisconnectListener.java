/*
 * An empty listener type that declares no methods to implement.
 */
package com.ixroto.kandy.api.session;

public interface DisconnectListener {

}

/*
 * An empty marker type that declares no methods of its own.
 */
package com.ixroto.kandy.api.services.push;

public interface PushServiceFacade {

}

/*
 * Interface k declares no methods, constants or nested types.
 */
package com.ixroto.kandy.api.services.f;

public interface k {

}

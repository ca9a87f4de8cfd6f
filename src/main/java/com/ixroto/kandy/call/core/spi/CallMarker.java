/*
 * Method-free marker interface; AbstractCall types its callRecord field with it.
 */
package com.ixroto.kandy.call.core.spi;

public interface CallMarker {
}

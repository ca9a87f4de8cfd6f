/*
 * Interface g declares one method, e, which returns a UUID.
 */
package com.ixroto.kandy.api.services.j;

public interface g {
    java.util.UUID e();
}

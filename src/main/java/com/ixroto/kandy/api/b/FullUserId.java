/*
 * A single string, returned by HeaderEnhancementInfo.d().
 */
package com.ixroto.kandy.api.b;

public interface FullUserId {
    String a();
}

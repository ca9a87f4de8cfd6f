/*
 * Delivered on success: two flags, three strings and a FullUserId.
 */
package com.ixroto.kandy.api.b;

public interface HeaderEnhancementInfo {
    boolean a();
    boolean b();
    String c();
    com.ixroto.kandy.api.b.FullUserId d();
    String e();
    String f();
}

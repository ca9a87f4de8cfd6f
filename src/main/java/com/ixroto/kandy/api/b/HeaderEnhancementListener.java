/*
 * CallsApi forwards the success info to the first method and errors to the second.
 */
package com.ixroto.kandy.api.b;

public interface HeaderEnhancementListener {
    void a(com.ixroto.kandy.api.b.HeaderEnhancementInfo callInfo);
    void a(int code, String text);
}

/*
 * CallsApi fills it: user id, password, domain, access token, from a to d.
 */
package com.ixroto.kandy.api.call;

public interface AccountInfo {
    String a();
    String b();
    String c();
    String d();
}

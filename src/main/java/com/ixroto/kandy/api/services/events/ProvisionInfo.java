/*
 * Provision info, read through two ints, two booleans and a JSON object.
 */
package com.ixroto.kandy.api.services.events;

public interface ProvisionInfo {
    int a();
    int b();
    boolean c();
    boolean d();
    org.json.JSONObject e();
}

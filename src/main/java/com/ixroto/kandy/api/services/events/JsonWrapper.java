/*
 * Carries one public, mutable JSONObject, created empty with each instance.
 */
package com.ixroto.kandy.api.services.events;

import org.json.JSONObject;

public final class JsonWrapper
{
    public JSONObject json = new JSONObject();
}

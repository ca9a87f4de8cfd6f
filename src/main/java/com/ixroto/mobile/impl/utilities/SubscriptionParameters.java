/*
 * Holds a subscription's expiry time and services, and builds either the full subscribe body or
 * the renewal body. The full body also reads Config and Globals when it is built, so changes to
 * them after a call only affect later calls.
 */
package com.ixroto.mobile.impl.utilities;

import com.ixroto.mobile.api.utilities.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Body of the gateway subscription request:
 * {"subscribeRequest":{"expires":3600,"service":["call","IM"],"notificationType":"WebSocket",
 * "localization":"English_US","clientCorrelator":"…","supported":["RingingFeedback"]}}.
 * A renewal sends only {"subscribeRequest":{"expires":3600}}.
 */
public class SubscriptionParameters {

    private static final String REQUEST_KEY = "subscribeRequest";

    /**
     * In seconds, matching the 3600 example above; both request bodies send this value.
     */
    private int expireTime = 3600;
    private List<Constants.SubscribeServices> services = new ArrayList<Constants.SubscribeServices>();

    public int getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(int expireTime) {
        this.expireTime = expireTime;
    }

    public void setServices(Constants.SubscribeServices[] services) {
        // The array is copied into a new list, so later changes to the caller's array do not
        // affect the request. A null array gives an empty list, which is sent as "service":[].
        this.services = services == null ? new ArrayList<Constants.SubscribeServices>()
                : new ArrayList<Constants.SubscribeServices>(Arrays.asList(services));
    }

    public Constants.SubscribeServices[] getServicesAsArray() {
        // The array is sized to the list, so toArray fills it and returns it as is.
        return services.toArray(new Constants.SubscribeServices[services.size()]);
    }

    public JSONObject getJsonObject() throws JSONException, com.ixroto.mobile.api.utilities.exception.MobileException {
        JSONObject request = new JSONObject();
        request.put("expires", expireTime);
        JSONArray serviceArray = new JSONArray();
        for (Constants.SubscribeServices service : services) {
            // Each service is sent under its enum toString, in the order setServices received
            // them.
            serviceArray.put(service.toString());
        }
        request.put("service", serviceArray);
        request.put("notificationType", Config.notificationType.toString());
        request.put("localization", "English_US");
        // When either the application context or the user name is missing, the clientCorrelator
        // key is left out entirely.
        if (Globals.applicationContext != null && Config.userName != null) {
            request.put("clientCorrelator", Globals.getClientCorrelator(Config.userName));
        }
        // SupportedFeatures puts only RingingFeedback in the register list, so "supported" is
        // either absent or ["RingingFeedback"].
        if (!Config.supportedFeatures.getRegisterFeatures().isEmpty()) {
            request.put("supported", new JSONArray(Config.supportedFeatures.getRegisterFeatures()));
        }
        return new JSONObject().put(REQUEST_KEY, request);
    }

    /**
     * The renewal body reads no Config or Globals state, so it carries only the expiry and cannot
     * throw MobileException.
     */
    public JSONObject getJsonObjectForReSubscribeRequest() throws JSONException {
        JSONObject request = new JSONObject();
        request.put("expires", expireTime);
        return new JSONObject().put(REQUEST_KEY, request);
    }
}

/*
 * Static entry points that each build a request object, choose an HTTP method and path, and pass
 * them to sendRequest. sendRequest first checks that a service URL is configured. It then runs the
 * HTTP call in an AsyncTask and delivers the outcome in onPostExecute, through the handler's
 * handleSuccess or reportError. statusCode and errorMessage live on the task, carrying the result
 * from the background call to the delivery step.
 */
package com.talsatix.contacts.profile;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.talsatix.KandyApplication;
import com.talsatix.comm.HttpClientWrapper;
import com.talsatix.comm.JsonWebServiceBaseParams;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.AlienContactDevice;
import com.talsatix.log.LogManager;
import com.talsatix.util.AppConfig;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProfileApi
{
    /**
     * Sends the caller-built update as a POST; the update's setters, setDevice above all, must
     * already have been applied.
     */
    public static void updateFullProfile(@NonNull FullProfileUpdateRequest update, ResponseHandler handler)
    {
        sendRequest("POST", "devices/profile/full", update, handler);
    }

    /**
     * Reads the profile of the current app user; FullProfileCallback caches and parses the reply.
     */
    public static void getFullProfile(FullProfileCallback callback)
    {
        FullProfileRequest request = new FullProfileRequest(KandyApplication.getAppTypeId());
        request.setDeviceId(KandyApplication.getInstance().getUsername());
        sendRequest("GET", "devices/profile/full", request, callback);
    }

    /**
     * Only the ids and the primary flag are set on the device, so the device name sent is whatever
     * a fresh AlienContactDevice holds.
     */
    public static void updateDeviceProfile(String deviceId, String contactId, boolean primary, ResponseHandler handler)
    {
        AlienContactDevice deviceDTO = new AlienContactDevice();
        deviceDTO.setContactId(contactId);
        deviceDTO.setDeviceId(deviceId);
        deviceDTO.setPrimary(primary);
        sendRequest("POST", "devices/profile", new DeviceProfileRequest(KandyApplication.getAppTypeId(), deviceDTO), handler);
    }

    /**
     * Sends one independent request per map entry, with keys used as contact ids and values as
     * device ids. The same handler is called once per request, in no set order. An empty map sends
     * nothing and never calls the handler.
     */
    public static void updateDeviceProfiles(@NonNull HashMap<String, String> deviceIds, boolean primary, ResponseHandler handler)
    {
        for (String nativeId : deviceIds.keySet())
        {
            updateDeviceProfile(deviceIds.get(nativeId), nativeId, primary, handler);
        }
    }

    /**
     * Sent as a POST; the caller's username becomes the source user through setSessionToken.
     */
    public static void updateGroupAdmin(String groupId, String adminUserId, ResponseHandler handler)
    {
        GroupAdminRequest request = new GroupAdminRequest(KandyApplication.getAppTypeId());
        request.setGroupId(groupId);
        request.setSessionToken(KandyApplication.getInstance().getUsername());
        request.setUserId(adminUserId);
        sendRequest("POST", "groups/admin", request, handler);
    }

    /**
     * Sends a DELETE whose parameters use the admin credential keys from RemoveGroupAdminRequest;
     * RemoveAdminCallback reports success through an EmptyCallback.
     */
    public static void removeGroupAdmin(String deviceId, String contactId, RemoveAdminCallback removeAdminCallback)
    {
        AlienContactDevice deviceDTO = new AlienContactDevice();
        deviceDTO.setDeviceId(deviceId);
        deviceDTO.setContactId(contactId);
        sendRequest("DELETE", "groups/admin", new RemoveGroupAdminRequest(KandyApplication.getAppTypeId(), deviceDTO), removeAdminCallback);
    }

    private static void sendRequest(String method, @Nullable String path, @NonNull JsonWebServiceBaseParams jsonWebServiceBaseParams, @Nullable ResponseHandler responseHandler)
    {
        // With no service URL configured nothing is sent, and a non-null handler gets error 501 at
        // once, on the calling thread.
        if (TextUtils.isEmpty(FeatureConfig.getString("url_fring_services")))
        {
            LogManager.logger.error(new StringBuilder("BillingServiceProvider:post").append("failed to send request cause missing URL").toString());
            if (responseHandler != null)
            {
                responseHandler.reportError(501, "failed to send request cause missing URL");
            }
        }
        else
        {
            AsyncTask task = new AsyncTask()
            {
                // Parameters are always sent in the query string, never as a JSON body
                private final boolean useQuery = true;
                // Written by doRequest on the background thread and read in onPostExecute on the
                // main thread; AsyncTask orders these two steps.
                private int statusCode;
                private String errorMessage;

                @Override
                @Nullable
                protected final Object doInBackground(Object[] objArr)
                {
                    return doRequest();
                }

                @Override
                protected final void onPostExecute(@Nullable Object obj)
                {
                    JSONObject response = (JSONObject) obj;
                    if (responseHandler != null)
                    {
                        // A null response still counts as success when the status is 200, so such
                        // a reply reaches handleSuccess(null).
                        if (response != null || statusCode == 200)
                        {
                            responseHandler.handleSuccess(response);
                        }
                        else
                        {
                            responseHandler.reportError(statusCode, errorMessage);
                        }
                    }
                }

                @Nullable
                private JSONObject doRequest()
                {
                    String queryString;
                    if ("GET".equals(method) || useQuery)
                    {
                        queryString = path + "?" + JsonWebServiceBaseParams.toQueryString(jsonWebServiceBaseParams.getParams());
                    }
                    else
                    {
                        queryString = path;
                    }
                    HttpClientWrapper httpClientWrapper = new HttpClientWrapper(FeatureConfig.getString("url_fring_services"), queryString);
                    if ("POST".equals(method) && !useQuery)
                    {
                        httpClientWrapper.addHeader("accept", "application/json");
                        httpClientWrapper.addHeader("Content-Type", "application/json");
                        httpClientWrapper.setRequestBody(jsonWebServiceBaseParams.getParams().toString());
                    }
                    httpClientWrapper.setMethod(method);
                    JSONObject response = null;
                    try
                    {
                        // Only IllegalArgumentException is caught. The status code and reason
                        // phrase are recorded whatever the status, so a non-200 reply reaches
                        // reportError with the server's code.
                        httpClientWrapper.executeWifiChecked();
                        statusCode = httpClientWrapper.getStatusCode();
                        errorMessage = httpClientWrapper.getReasonPhrase();
                        if (statusCode == 200)
                        {
                            String responseBody = httpClientWrapper.getResponseBody();
                            if (responseBody != null)
                            {
                                try
                                {
                                    response = new JSONObject(responseBody);
                                }
                                catch (JSONException e)
                                {
                                    // Only a GET turns a 200 body that is not JSON into a 501
                                    // error. For other methods statusCode stays 200, and the
                                    // caller sees success with a null response.
                                    if ("GET".equals(method))
                                    {
                                        statusCode = 501;
                                        errorMessage = "failed create json from response " + e.getLocalizedMessage();
                                        LogManager.logger.error("FringLocationManager:sendLocation" + errorMessage);
                                    }
                                }
                            }
                        }
                    }
                    catch (IllegalArgumentException iae)
                    {
                        // An execution failure maps to 501 with a null response, so onPostExecute
                        // calls reportError.
                        statusCode = 501;
                        errorMessage = "http execution failed " + iae.getLocalizedMessage();
                        LogManager.logger.error("BillingServiceProvider:post execution failed" + iae);
                    }
                    return response;
                }
            };
            // THREAD_POOL_EXECUTOR lets requests run in parallel; plain execute uses AsyncTask's
            // default executor, which runs tasks one at a time on recent Android versions.
            if (AppConfig.useThreadPoolExecutor)
            {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
            else
            {
                task.execute(new Void[0]);
            }
        }
    }
}

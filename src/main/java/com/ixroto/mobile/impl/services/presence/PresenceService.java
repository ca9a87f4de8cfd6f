package com.ixroto.mobile.impl.services.presence;

import com.ixroto.mobile.api.services.presence.PresenceApplicationListener;
import com.ixroto.mobile.api.services.presence.PresenceServiceInterface;
import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.api.utilities.exception.MobileException;
import com.ixroto.mobile.core.restmanager.RestManager;
import com.ixroto.mobile.core.restmanager.RestPostRequest;
import com.ixroto.mobile.core.restmanager.RestResponse;
import com.ixroto.mobile.core.restmanager.RestResponseHandler;
import com.ixroto.mobile.impl.utilities.Config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used by the Application to get Presence Service's Object.
 */
public class PresenceService implements PresenceServiceInterface {

	private static final String TAG = "PresenceService";

	public enum RESPONSE_MODE { update, retrieve };

        private PresenceApplicationListener presenceApplicationListener;

        private PresenceServiceThreadDispatcher threadDispatcher;

        /**
         * Created by field initialization, so it exists before the constructor subscribes it.
         */
        private Presence_MessageReceiver presenceMessageReceiver = new Presence_MessageReceiver("spidr_presence");

        private static PresenceService instance;

        /**
         * These values are compared with the notification's activity. "open" is matched against
         * status instead.
         */
        private static final String unknownActivityString = "unknown";
	private static final String awayActivityString = "away";
	private static final String lunchActivityString = "lunch";
	private static final String onThePhoneActivityString = "on-the-phone";
	private static final String vacationActivityString = "vacation";
	private static final String busyActivityString = "busy";
	private static final String openActivityString = "open";

        /**
         * Because of this subscription, presence notifications are received only after the first
         * getInstance call.
         */
        private PresenceService() {
            presenceMessageReceiver.subscribe();
            threadDispatcher = PresenceServiceThreadDispatcher.getInstance();
        }

	/**
	 * Method to create JSon object based on the status and activity
	 * 
	 * @param eNewPresenceState {@link Constants.PresenceStates} based on which activity and status strings are set
	 * @return created JSon object
	 * @throws JSONException
	 */
	private JSONObject createJsonObject( final Constants.PresenceStates eNewPresenceState ) throws JSONException
	{
            // Example shape: {"presenceRequest":{"status":...,"activity":...,"note":...}}. "note"
            // is omitted when the state holds no note.
            JSONObject newPresenceJsonObject    = new JSONObject();
            JSONObject presenceObj              = new JSONObject();

            presenceObj.put("status", eNewPresenceState.getStatus());
            presenceObj.put("activity", eNewPresenceState.getActivity());

            if(eNewPresenceState.getNote() != null) {
                presenceObj.put("note", eNewPresenceState.getNote());
            }
            newPresenceJsonObject.put("presenceRequest", presenceObj);

            return newPresenceJsonObject;
	}

	/**
	 * Method to get the instance of Presence Service
	 * 
	 * @return instance of PresenceService
	 */
	public static PresenceService getInstance(){
            // The first call builds the service and subscribes its receiver. Later calls return
            // the same instance.
            if(instance == null) {
                instance = new PresenceService();
                LogManager.log(Constants.LogLevel.INFO, TAG, "service is initialized");
            }
            return instance;
        }
        
        /**
         * Runs on the callback dispatcher and reads the listener at run time, not at call time.
         */
        private void retrieveFailed(final MobileError error) {
            threadDispatcher.dispatchCallback(new Runnable() {
                public void run() { if( presenceApplicationListener != null ) presenceApplicationListener.retrieveFailed(error); }});
        }

	/**
	 * Method will be called when we want to chage the user's Presence
	 * 
	 * @param eNewPresenceState : new state which will replace the existing one,
	 * @param note : optinal note
	 */
	@Override
	public void changePresenceStatus(final Constants.PresenceStates eNewPresenceState, final String note) throws MobileException {
            // Returns at once, and the outcome is only logged. onFinish ignores the reply and
            // onFail logs the error, so the application listener is never told.
            threadDispatcher.dispatchTask(new Runnable() {
            public void run() {
	        String urlString = Config.getUrlPrefix() + Config.getBaseUrl() + "/rest/version/1/user/" + Config.userName + "/presence/";

                RestResponseHandler handler = new RestResponseHandler(
                            "presenceResponse",
                            "PresenceResponseHandler")
                    {
                        @Override
                        public void onFail(MobileError error) {
                            LogManager.log(Constants.LogLevel.ERROR,
                                    TAG,
                                    "changePresenceStatus() :: Failed to change presence ::" +
                                    error.getErrorCode() + " - " + error.getErrorMessage());
                        }

                        @Override
                        public void onFinish(RestResponse response) { }
                    };
	
		// setNote changes the shared PresenceStates constant, so each call sets it anew: a null
		// or empty note clears any earlier one, and no note is sent.
		eNewPresenceState.setNote( note != null && note.length() != 0 ? note : null );

                try {
                    // Building the JSON inside the try means a JSONException is logged just like a
                    // request error.
                    RestPostRequest postRequest = new RestPostRequest((createJsonObject(eNewPresenceState)), urlString);
                    getRestManager().execute(postRequest, handler);
                }
                catch (Exception e){
                    LogManager.log(Constants.LogLevel.ERROR, TAG, "Failed to change presence. " + e.getMessage());
                }
            }});
	}
        
        protected PresenceApplicationListener getPresenceApplicationListener() { return presenceApplicationListener; }

        public RestManager getRestManager() { return RestManager.getInstance(); }

	/**
	 * Builds the presence watcher {@link RestPostRequest}
	 * 
	 * @param userNameCgUids : users whose presence is requested
	 * @param responseMode : action sent in the watcher request
	 * @return {@link RestPostRequest} : rest request to retrieve presence, or null if the request could not be built
	 */
	protected RestPostRequest getRestPostRequestForPresence(List<String> userNameCgUids, String responseMode) {	

            // Example body for ["a","b"] with action "get":
            // {"presenceWatcherRequest":{"action":"get","userList":["a","b"]}}. An empty list
            // yields an empty userList.
            JSONObject postObj = new JSONObject();
            JSONObject jsonRequestObj = new JSONObject();
            JSONArray usersArray = new JSONArray();

            for( String userCgUid : userNameCgUids ) {
		usersArray.put(userCgUid);
            }

            try {
                jsonRequestObj.put("action", responseMode);
                jsonRequestObj.put("userList", usersArray);

                postObj.put("presenceWatcherRequest", jsonRequestObj);	

            } catch (JSONException e) {
                // A null return makes retrievePresence send nothing and call no listener.
                return null;
            }

            String urlString = Config.getUrlPrefix() + Config.getBaseUrl() + "/rest/version/1/user/" + Config.userName + "/presenceWatcher";
            RestPostRequest postRequest = new RestPostRequest(postObj, urlString);

            return postRequest;
	}

	/**
	 * Based on the activity and status in presence notification, this method will return enum instance
	 * 
	 * @activity : activity string retreived from presence notification
	 * @status : status string retreived from presence notification
	 * @note : optional string retreived from presence notification 
	 * @return {@link Constants.PresenceStates} : returns the presence state.
	 */
	protected Constants.PresenceStates getStateByActivityAndStatusAndNote( String activity, String status, String note ) {
            // A status of "open" selects the online variant of the activity; any other status,
            // null included, selects the offline one. An unknown or null activity falls back to
            // CONNECTED or UNAVAILABLE. Example: status "open" with activity "busy" gives
            // BUSY_ONLINE, while any other status with "busy" gives BUSY. Comparing from the
            // constant side keeps null inputs from throwing.
            Constants.PresenceStates state = null;

            if( openActivityString.equals(status) ) {
                if( unknownActivityString.equals(activity) )
                    state = Constants.PresenceStates.CONNECTED;
                else if( awayActivityString.equals(activity) )
                    state = Constants.PresenceStates.AWAY;
                else if( lunchActivityString.equals(activity) )
                    state = Constants.PresenceStates.OUT_TO_LUNCH;
                else if( onThePhoneActivityString.equals(activity) )
                    state = Constants.PresenceStates.ON_THE_PHONE;
                else if( vacationActivityString.equals(activity) )
                    state = Constants.PresenceStates.ON_VACATION_ONLINE;
                else if( busyActivityString.equals(activity) )
                    state = Constants.PresenceStates.BUSY_ONLINE;
                else
                    state = Constants.PresenceStates.CONNECTED;
            }
            else {
                if( unknownActivityString.equals(activity) )
                    state = Constants.PresenceStates.UNAVAILABLE;
                else if( awayActivityString.equals(activity) )
                    state = Constants.PresenceStates.AWAY_OFFLINE;
                else if( lunchActivityString.equals(activity) )
                    state = Constants.PresenceStates.OUT_TO_LUNCH_OFFLINE;
                else if( onThePhoneActivityString.equals(activity) )
                    state = Constants.PresenceStates.ON_THE_PHONE_OFFLINE;
                else if( vacationActivityString.equals(activity) )
                    state = Constants.PresenceStates.ON_VACATION;
                else if( busyActivityString.equals(activity) )
                    state = Constants.PresenceStates.BUSY;
                else
                    state = Constants.PresenceStates.UNAVAILABLE;
            }

            // state is never null here. The note is set on the shared constant and replaces any
            // earlier note, a null note included.
            state.setNote( note );

            return state;
	}

	/**
	 * This method is used to retrieve a single user's presence
	 * 
	 * @param userNameCgUid : user whose presence needs to be retreived.
	 */
	@Override
	public void retrievePresence(String userNameCgUid) {
            // Wraps the single user so both overloads share one request path.
            List<String> userNameCgUids = new ArrayList<>();
            userNameCgUids.add(userNameCgUid);
            retrievePresence(userNameCgUids);
	}

	/**
	 * This method is used to retrieve the user's precense
	 * 
	 * @param userNameCgUids : users whose presence needs to be retreived.
	 */
	@Override
	public void retrievePresence(List<String> userNameCgUids) {
            final List<String> userNameCgUidList = userNameCgUids;

            threadDispatcher.dispatchTask(new Runnable() {
            public void run() {
		RestResponseHandler restResponseHandler = new RestResponseHandler(
                    "presenceWatcherResponse",
                    "PresenceWatcherResponseHandler")
		{
                    @Override
                    public void onFail(MobileError error) {
                        retrieveFailed(error);
                    }

                    @Override
                    public void onFinish(RestResponse restResponse) {
                        // With no listener, the reply is discarded after logging.
                        if( presenceApplicationListener == null ) {
			    LogManager.log(Constants.LogLevel.ERROR, TAG, "Presence application Listener is null", new NullPointerException());
                        }
                        else {
                            JSONObject fullPresenceObj;
                            try {
                                fullPresenceObj = new JSONObject(restResponse.getResponseBody());
                                JSONObject presenceWatcherResponseObj = fullPresenceObj.getJSONObject("presenceWatcherResponse");
                                int statusCode = presenceWatcherResponseObj.getInt("statusCode");					
						
                                // retrieveSucceeded carries no data. Presence states reach the
                                // listener through onPresenceStateChanged in
                                // Presence_MessageReceiver.
                                if( statusCode == 0 ) {
                                    threadDispatcher.dispatchCallback(new Runnable() {
                                    public void run() {
                                        presenceApplicationListener.retrieveSucceeded(); } });						
                                }
                                else {
				    retrieveFailed(new MobileError(Constants.ErrorCodes.INTERNAL_SERVER_FAILURE, "Retrieve presence failed"));
                                }
                            }
                            catch( JSONException jsonExc ) {
				retrieveFailed(new MobileError(Constants.ErrorCodes.INTERNAL_SERVER_FAILURE, "Retrieve presence failed :: " + jsonExc.getMessage()));
                            }
                        }
                    }};

                RestPostRequest postRequest = getRestPostRequestForPresence(userNameCgUidList, "get");
                if( postRequest != null ) { 
                    try {
                        getRestManager().execute(postRequest, restResponseHandler);
                    }
                    catch (Exception e) {
                        // Execute failures are reported only when a listener is set.
                        if( presenceApplicationListener == null ) {
			    LogManager.log(Constants.LogLevel.ERROR, TAG, "Presence application Listener is null", new NullPointerException());
                        }
                        else {
                            retrieveFailed(new MobileError(Constants.ErrorCodes.INTERNAL_SERVER_FAILURE, "Retrieve presence failed :: " + e.getMessage()));
                        }
                    }
                }
            }});               
            
	} // end of retrievePresence

	/**
	 * This method is used to register application listerner. The same will be invoked when notification arrives
	 * 
	 * @param listener : instance of the class which implements {@link PresenceApplicationListener}
	 */
	@Override
	public void setPresenceApplicationListener(PresenceApplicationListener listener) {
            presenceApplicationListener = listener;
	}

	/**
	 * This method is used to start watching for user's(whose usernames are passed) presence notification.
	 * 
	 * @param userNameCgUids : users whose presence notification are required
	 */
	@Override
	public void startWatch(final List<String> userNameCgUids) {
            // The message is only built here, and success is reported once it builds. A later
            // start failure arrives as a "startFailed" notification handled by
            // Presence_MessageReceiver.
            threadDispatcher.dispatchTask(new Runnable() {
            public void run() {
                JSONObject jsonObj = new JSONObject();
                JSONObject notifMessageObj = new JSONObject();

                try {
                    notifMessageObj.put("eventType", "renewalServiceBinder");
                    notifMessageObj.put("eventData", "startPresence");
                    notifMessageObj.put("eventDataList", new JSONArray());

                    for( String userCgUid : userNameCgUids ) {
			    JSONObject dataList = new JSONObject();
                            // Each user becomes {"eventKey": id}; for example, ["a"] gives
                            // eventDataList [{"eventKey":"a"}].
                            dataList.put("eventKey", userCgUid);
			    notifMessageObj.getJSONArray("eventDataList").put(dataList);
                    }

                    jsonObj.put("notificationMessage", notifMessageObj);

                    threadDispatcher.dispatchCallback(new Runnable() {
                    public void run() {
                        presenceApplicationListener.startWatchSucceeded(userNameCgUids); }});
                }
                catch( JSONException jsonExc ) {
                    threadDispatcher.dispatchCallback(new Runnable() {
                    public void run() {
                    presenceApplicationListener.startWatchFailed(new MobileError(Constants.ErrorCodes.MESSAGE_PARSE_FAILURE, jsonExc.getMessage()), userNameCgUids); }});
                }
            }});
	}

	/**
	 * This method is used to stop watching for user's(whose usernames are passed) presence notification.
	 * 
	 * @param userNameCgUids : users whose presence notification are required to stop
	 */
	@Override
	public void stopWatch(final List<String> userNameCgUids) {
            // No success callback is made. Failures come only from a JSONException here or from a
            // later "stopFailed" notification.
            threadDispatcher.dispatchTask(new Runnable() {
            public void run() {
                JSONObject jsonObj = new JSONObject();
                JSONObject notifMessageObj = new JSONObject();
                try {
                    notifMessageObj.put("eventType", "renewalServiceBinder");
                    notifMessageObj.put("eventData", "stopPresence");
                    notifMessageObj.put("eventDataList", new JSONArray());

                    for( String userCgUid : userNameCgUids ) {
                        // Unlike startWatch, users are added as plain strings; for example, ["a"]
                        // stays ["a"].
                        notifMessageObj.getJSONArray("eventDataList").put(userCgUid);
                    }

                    // The message is built but not dispatched anywhere.
                    jsonObj.put("notificationMessage", notifMessageObj);

                }catch(JSONException jsonExc){
                    threadDispatcher.dispatchCallback(new Runnable() {
                    public void run() {
		        presenceApplicationListener.stopWatchFailed(new MobileError(Constants.ErrorCodes.MESSAGE_PARSE_FAILURE, jsonExc.getMessage()), userNameCgUids); }});
                }
            }});
	}
}

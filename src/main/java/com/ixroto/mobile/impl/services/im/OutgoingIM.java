/*
 * Builds an outgoing instant message, posts it to the user's instantmessage REST resource and
 * reports the outcome to the IM application listener. send queues all its work on the IM
 * dispatcher's task path: it builds the JSON body with createJSONRequest, posts it through
 * RestManager and parses the reply in an anonymous handler. Failures from JSON building, the
 * transport, a nonzero status or an unparsable reply each end in sendFailure, which queues
 * listener.sendFailure on the callback path. On a good reply, the message either reports success
 * at once, when its id is already in the service's sent-message list, or records the id and adds
 * itself to that list to wait for the IMResponse notification.
 */
package com.ixroto.mobile.impl.services.im;

import com.ixroto.mobile.api.services.im.OutgoingImInterface;
import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.core.restmanager.RestManager;
import com.ixroto.mobile.core.restmanager.RestPostRequest;
import com.ixroto.mobile.core.restmanager.RestResponse;
import com.ixroto.mobile.core.restmanager.RestResponseHandler;
import com.ixroto.mobile.impl.utilities.Config;

import org.json.JSONException;
import org.json.JSONObject;

public class OutgoingIM extends IMEntity implements OutgoingImInterface {
	private static final String TAG = "OutgoingIM";
	
	/**
	 * Server-assigned message id; stays null until a successful REST reply supplies messageId.
	 */
	private String id;
        private final String imCreationError = "Outgoing IM creation error";
	private final String imResponseError = "Invalid response for outgoing IM";
        private IMServiceThreadDispatcher threadDispatcher;
	
	/**
	 * Creates a reply IM to the given incoming IM: addresses are swapped and
	 * char set, client type and IM Application listener are copied from it.
	 */
	public OutgoingIM(IncomingIM incomingIM, String message) {
		setFromAddress(incomingIM.getToAddress());
		setToAddress(incomingIM.getFromAddress());
		setCharSet(incomingIM.getCharSet());
		setMessage(message);
		setClientType(incomingIM.getClientType());
		// Copying the listener lets send report results to the same listener that received the
		// incoming IM.
		setImApplicationListener(incomingIM.getImApplicationListener());
                threadDispatcher = IMServiceThreadDispatcher.getInstance();
	}

	/**
	 * Creates an out of dialog IM with the message and to CGuid fields set, with everything else
	 * default or empty
	 * 
	 * @param toAddress CGuid address to send the IM to
	 * @param message The content of the IM to send
	 */
	public OutgoingIM(String toAddress, String message) {
		setToAddress(toAddress);
                setMessage(message);
                threadDispatcher = IMServiceThreadDispatcher.getInstance();
	}
	
	/**
	 * Generates a JSONObject to post to OutOfDialog IM Service
	 * 
	 * @return the JSONObject containing the required parameters
	 */
	public JSONObject createJSONRequest() {
                JSONObject outgoingIMRequest = new JSONObject();
		JSONObject imRequest = new JSONObject();

		try {
			// Runs before any put, so an override that throws JSONException drives the failure
			// path with nothing filled in.
			dummyExceptionTester();
                        
                        imRequest.put("toUrl", getToAddress());
			imRequest.put("type", getClientType());
			imRequest.put("message", getMessage());
			imRequest.put("charset", getCharSet());

			outgoingIMRequest.put("imRequest", imRequest);
		}
		catch (JSONException jsonException) {
                        // The failure callback is queued, yet the method still returns the outer
                        // object, which stays empty here because imRequest is attached only after
                        // all four puts succeed; send then posts that empty body.
                        sendFailure(new MobileError(Constants.ErrorCodes.SYSTEM_FAILURE, imCreationError));
			LogManager.log(Constants.LogLevel.ERROR, TAG, "JsonException");
		}

		return outgoingIMRequest;
	}
	
	// This is used for testing purpose (worst case).
	public void dummyExceptionTester() throws JSONException {
	}

	@Override
	public String getId() {
		return id;
	}
        
        public RestManager getRestManager() {
            return RestManager.getInstance();
        }

	@Override
	public void send() {
                threadDispatcher.dispatchTask(new Runnable() {
                public void run() {
                    // The URL is read from Config on the task thread when the task runs, not when
                    // send is called.
                    String urlString = Config.getUrlPrefix() + Config.getBaseUrl() + "/rest/version/1/user/" + Config.userName + "/instantmessage/";
		
                    final RestPostRequest restRequest = new RestPostRequest(createJSONRequest(), urlString);
		
                    RestResponseHandler restResponseHandler = new RestResponseHandler("imResponse", "IMSendResponseHandler")
                    {

                        @Override
                        public void onFail(MobileError error) {
                            // Transport-level failures reach the listener unchanged.
                            sendFailure(error);
                        }

                        @Override
                        public void onFinish(RestResponse restResponse) {
                            try {
                                JSONObject json = new JSONObject(restResponse.getResponseBody());
                                JSONObject responseJson = json.getJSONObject("imResponse");	
                                String messageId = responseJson.getString("messageId");
                                int statusCode = responseJson.getInt("statusCode");
					 
                                // Status 0 with a messageId is the only success; for example,
                                // statusCode 3 reports SYSTEM_FAILURE with the invalid-response
                                // text.
                                if( statusCode != 0 || messageId == null) {
                                    LogManager.log(Constants.LogLevel.ERROR, TAG, "send(IMApplicationListener listener) :: Message failed to send");
                                        sendFailure(new MobileError(Constants.ErrorCodes.SYSTEM_FAILURE, imResponseError));						
                                }
                                else {
                                    // An entry here was put by IM_MessageReceiver when the
                                    // IMResponse notification arrived first, so success is
                                    // reported now; otherwise the id is stored and the receiver
                                    // reports success when the notification comes.
                                    if( IMService.getInstance().isIMinSentMessageList(messageId) ) {
                                        LogManager.log(Constants.LogLevel.INFO, TAG, "send(IMApplicationListener listener) :: Message was sent");
                                        threadDispatcher.dispatchCallback(new Runnable() {
                                        public void run() {
                                            getImApplicationListener().sendSucceeded(OutgoingIM.this);
                                        } });
                                    }
                                    else { 
                                        setId(messageId);
                                        IMService.getInstance().addIMtoList(OutgoingIM.this);
                                    }
                                }
                            }
                            catch( JSONException jsonExc ) {
                                LogManager.log(Constants.LogLevel.ERROR, TAG, "send(IMApplicationListener listener) :: Message failed to send with exception ");
                                sendFailure(new MobileError(Constants.ErrorCodes.MESSAGE_PARSE_FAILURE, "Response cannot be parsed."));
                            }
                        }};
				
                         try {
                            getRestManager().execute(restRequest, restResponseHandler);
                        } catch (Exception e) {
                            sendFailure(new MobileError(Constants.ErrorCodes.INTERNAL_SERVER_FAILURE, e.getMessage()));
                            LogManager.log(Constants.LogLevel.ERROR, TAG, "Internal Server Error : " + e.getLocalizedMessage());
                        }}
                });
	}
	
	/**
	 * Shared by createJSONRequest and the REST handler; the listener call goes through the
	 * dispatcher's callback path rather than running directly on the caller's thread.
	 */
	public void sendFailure(final MobileError error) {
            threadDispatcher.dispatchCallback(new Runnable() {
                    public void run() {
                        getImApplicationListener().sendFailure(OutgoingIM.this, error);
        }}); 
        }
	
	/**
	 * Called from the REST reply handler with the server's messageId.
	 */
	public void setId(String messageId) {
		id = messageId;
	}
} // end of class

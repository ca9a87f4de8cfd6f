package com.ixroto.mobile;

import com.ixroto.mobile.adapter.RequestAdapterFactory;
import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.Constants.LogLevel;
import com.ixroto.mobile.api.utilities.Constants.LoginType;
import com.ixroto.mobile.api.utilities.Constants.SubscribeServices;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.core.restmanager.RestResponse;
import com.ixroto.mobile.core.restmanager.RestResponseHandler;
import com.ixroto.mobile.impl.utilities.Config;
import com.ixroto.mobile.impl.utilities.Helpers;
import com.ixroto.mobile.impl.utilities.SubscriptionParameters;
import com.ixroto.mobile.impl.utilities.concurency.ThreadManager;

import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the registration service
 */
public class RegistrationService {
	
	private static final String TAG = "RegistrationService";
	  	
	private int expirationTime;
	private long registrationTimeInMilliSeconds;
	
	private RegistrationApplicationListener registrationApplicationListener; 
	private NotificationEngine notificationEngine; 
	private Timer registrationTimeoutTimer;
	private SubscriptionParameters parameters;
	private RegistrationMessageReceiver registrationMessageReceiver = null;
	private NotificationStates notificationState = NotificationStates.DISCONNECTED;
	private RegistrationStates registrationState = RegistrationStates.UNREGISTERED;
	
	private OnCompletionListener registrationCompletionListener;
	
	/**
	 * Anonymous login types also get a receiver for anonymous registration events.
	 */
	RegistrationService() {
		notificationEngine = NotificationEngine.getInstance();
		if (Config.loginType == LoginType.REGULAR_ANONYMOUS
				|| Config.loginType == LoginType.TOKEN_BASED_ANONYMOUS) {
			new AnonymousRegistrationReceiver(this).subscribe();
		}
	}

	// State of unsubscription which is controlled internally
	private enum InternalState {
		INTERNAL_REGISTERING, 
		INTERNAL_REGISTERED, 
		INTERNAL_UNREGISTERED
	}
	
	private InternalState internalState = InternalState.INTERNAL_UNREGISTERED;
		
	/**
	 * The listener is called only on an actual change, and always on the application thread.
	 */
	private void setRegistrationState(final RegistrationStates newState) {
		if (registrationState == newState) {
			return;
		}
		registrationState = newState;
		ThreadManager.getInstance().dispatchToApp(new Runnable() {
			@Override
			public void run() {
				if (registrationApplicationListener != null) {
					registrationApplicationListener.registrationStateChanged(newState);
				}
			}
		});
	}

	
	// Subscribes for receiver class 
	private void subscribeReceivers() {
		if (registrationMessageReceiver == null) {
			registrationMessageReceiver = new RegistrationMessageReceiver(this);
			registrationMessageReceiver.subscribe();			
		}	
	}
	
	/**
	 * The pending completion listener is cleared before dispatching, so a stored listener fires at
	 * most once. A null error means success.
	 */
	private void triggerWithError(final MobileError error, final OnCompletionListener listener) {
		if (listener == registrationCompletionListener) {
			registrationCompletionListener = null;
		}
	    if (listener != null) {
            ThreadManager.getInstance().dispatchToApp(new Runnable() {
               	@Override
				public void run() {
               		if (error == null) {
               			listener.onSuccess();
               		}
               		else {
               			listener.onFail(error);
               		}
            	}
            });
        }
	}

	// Unsubscribes the unsubscription-receiver  
	private void unsubscribeReceivers(){

		if (registrationMessageReceiver != null) {
			registrationMessageReceiver.unsubscribe();
		}
		registrationMessageReceiver = null;
	}

	void checkRegistrationTime() {
		LogManager.log(LogLevel.INFO, TAG, "Checking registration");
		// Elapsed time in seconds. For example, with expirationTime 3600 a check at 1801 s renews
		// and a check at 3601 s re-registers. Below 1800 s nothing happens. The half uses integer
		// division, so 3601 gives 1800.
		long diff = (System.currentTimeMillis() - registrationTimeInMilliSeconds) / 1000;
		if (diff > expirationTime) {
			processGoneNotification();
		}
		else if (diff > expirationTime / 2) {
			renewRegistration();
		}
	}

	/**
	 * Gets expireTime.
	 * @return expireTime
	 */
	public int getExpirationTime() {
		return expirationTime;
	}

	/**
	 * Gets NotificationState.
	 * @return
	 */
	public NotificationStates getNotificationState() {
		return notificationState;
	}

	/**
	 * Gets RegistrationState.
	 * @return
	 */
	public RegistrationStates getRegistrationState() {
		return registrationState;
	}

	
	/**
	 * Reports an internal error to the application listener.
	 * @param error the error received from a request
	 */
	void internalErrorReceivedFromRequest(final MobileError error) {
		ThreadManager.getInstance().dispatchToApp(new Runnable() {
			@Override
			public void run() {
				if (registrationApplicationListener != null) {
					registrationApplicationListener.onInternalError(error);
				}
			}
		});
	}

	/**
	 * States are reset to unregistered first so that registerToServer's guard lets the new
	 * registration through. This reuses the services and expire time from the last registration,
	 * so parameters must already be set.
	 */
	void processGoneNotification() {
		LogManager.log(LogLevel.INFO, TAG, "Re-Registering client");
		this.setNotificationState(NotificationStates.DISCONNECTED);
		internalState = InternalState.INTERNAL_UNREGISTERED;
		this.setRegistrationState(RegistrationStates.UNREGISTERED);
		
		notificationEngine.stop();
		this.registerToServer(parameters.getServicesAsArray(), parameters.getExpireTime(), new OnCompletionListener() {
			@Override
			public void onSuccess() {
			}
			
			@Override
			public void onFail(MobileError error) {
				LogManager.log(LogLevel.ERROR, TAG, "Gone Notification, error:" + error.getErrorMessage());
				internalErrorReceivedFromRequest(Helpers.addComponentTagToMobileError(error,"GoneNotificationRequest"));
			}
		});
	}
	
	/**
	 * This method registers to the server by sending a subscription request,
	 * subscribe notification service with expire time and listens to receiver event.
	 * All events like subscription and unsubscription are processed here. 
	 * 
	 * <p>
	 * <b>Note:</b> After calling register, the user must wait for registration callback.
	 * <p>It is an asynchronous method, so code written after it will be executed immediately before callbacks may be called.
	 * 
	 * @param serviceTypes The different service options that a user can avail in address of record
	 * @param expireTime time for which the notification service should be active
	 * @param listener notified when the registration completes or fails
	 */
	public void registerToServer(final SubscribeServices[] serviceTypes, final int expireTime, final OnCompletionListener listener) {
		
		ThreadManager.getInstance().dispatch(new Runnable() {
			
			@Override
			public void run() {
				LogManager.log(LogLevel.INFO, TAG, "Registering to server");
				
				// Check on state of registration and/or unregistration
				if (internalState != InternalState.INTERNAL_UNREGISTERED) {
					// Error 4016 covers both a registration in flight and an existing
					// registration.
					String msg =  String.format("Service is already %s.", (internalState == InternalState.INTERNAL_REGISTERING ? "registering" : "registered"));
					LogManager.log(LogLevel.ERROR, TAG, msg);
					MobileError error = new MobileError(Constants.ErrorCodes.INVALID_STATE, msg);
					triggerWithError(error, listener);
					return;
				}
				
				// Check number of subscribedServices
				if ((serviceTypes == null) || serviceTypes.length == 0) {
					LogManager.log(LogLevel.ERROR, TAG, "Service Types array is empty or nil");
					MobileError error = new MobileError(Constants.ErrorCodes.NULL_POINTER_FAILURE, "Service Types array is empty or nil");
					triggerWithError(error, listener);
					return;
				}
							
				// Set before the request is sent, so a second call made while this one is in
				// flight gets 4016.
				internalState = InternalState.INTERNAL_REGISTERING;

				parameters = new SubscriptionParameters();
				parameters.setExpireTime(expireTime);
				parameters.setServices(serviceTypes);
				
				RequestAdapterFactory.createRequestAdapter().sendSubscriptionRequest(parameters, new RestResponseHandler("subscribeResponse","RegistrationResponseHandler") {
					@Override
					public void onFail(final MobileError error) {
						internalState = InternalState.INTERNAL_UNREGISTERED;
						if (listener != null) {
				            ThreadManager.getInstance().dispatchToApp(new Runnable() {
				               	@Override
								public void run() {
				            		listener.onFail(error);
				            	}
				            });
				        }
					}

					@Override
					public void onFinish(RestResponse response) {
						try {
							JSONObject restResponseObject  = new JSONObject(response.getResponseBody());
							JSONObject receivedObject = restResponseObject.getJSONObject("subscribeResponse");
		
							JSONObject subscriptionParamsJSON = receivedObject.getJSONObject("subscriptionParams");
							Config.notificationChannelID = subscriptionParamsJSON.getString("notificationChannel");
							
							// Keeps only the text after the last '/', so "/a/b/xyz" becomes "xyz".
							// A value without '/' is kept whole. The subscription id below is
							// trimmed the same way.
							Config.notificationChannelID = Config.notificationChannelID.substring(subscriptionParamsJSON.getString("notificationChannel").lastIndexOf('/') + 1);
		
							Config.subscriptionID = receivedObject.getString("subscription");
							Config.subscriptionID = Config.subscriptionID.substring(receivedObject.getString("subscription").lastIndexOf('/') + 1);

							// This overload takes the lifetime from the server's "expires" value,
							// not from the caller's expireTime.
							expirationTime = subscriptionParamsJSON.getInt("expires");
							// Cleared on every registration so credentials from an earlier one do
							// not carry over. They are set only when both username and password
							// are present.
							Config.defaultICEPassword = "";
							Config.defaultICEUsername = "";
							
							if (subscriptionParamsJSON.has("turnCredentials")) {
								JSONObject turnServerJSON = subscriptionParamsJSON.getJSONObject("turnCredentials");
								if (turnServerJSON.has("username")
										&& turnServerJSON.has("password")) {
									Config.defaultICEUsername = turnServerJSON.getString("username");
									Config.defaultICEPassword = turnServerJSON.getString("password");
									
								} else {
									LogManager.log(LogLevel.INFO, TAG,"SPiDR does not provide username and password for TURN server");
								}
							}

							internalState = InternalState.INTERNAL_REGISTERED;
							setRegistrationState(RegistrationStates.REGISTERED);
							registrationTimeInMilliSeconds = System.currentTimeMillis();
							

							// Success is not reported here. The listener is stored and fired by
							// setNotificationState once the notification state becomes CONNECTED.
							registrationCompletionListener = listener;
							
							subscribeReceivers();
							notificationEngine.start();
							return;
						} catch (JSONException e) {
							e.printStackTrace();
							internalState = InternalState.INTERNAL_UNREGISTERED;
							triggerWithError(new MobileError(Constants.ErrorCodes.MESSAGE_PARSE_FAILURE, e.getMessage()), listener);
						}
						return;					
					}
				});
			}
		});
	}
	
	/**
	 * This method is used to register using already set subscription and notification channel id.
	 * <p>
	 * <b>Note:</b> After calling register, the user must wait for registration callback.
	 * <p>It is an asynchronous method, so code written after it will be executed immediately before callbacks may be called.
	 * 
	 * @param serviceTypes The different service options that a user can avail in address of record
	 * @param expireTime time for which the notification service should be active
   	 * @param subscriptionId subscribe Id of subscription 
	 * @param channelId Notification channel identifier provided by the server
	 * @param listener notified when the registration completes or fails
	 */
	public void registerToServer(final SubscribeServices[] serviceTypes, final int expireTime, final String subscriptionId, final String channelId, final OnCompletionListener listener) {
		
		ThreadManager.getInstance().dispatch(new Runnable() {			
			@Override
			public void run() {
				LogManager.log(LogLevel.INFO, TAG, "Registering to server");
				
				// Check on state of registration and/or unregistration
				if (internalState != InternalState.INTERNAL_UNREGISTERED) {
					String msg =  String.format("Service is already %s.", (internalState == InternalState.INTERNAL_REGISTERING ? "registering" : "registered"));
					LogManager.log(LogLevel.ERROR, TAG, msg);
					MobileError error = new MobileError(Constants.ErrorCodes.INVALID_STATE, msg);
					triggerWithError(error, listener);
					return;
				}
				
				// Check number of subscribedServices
				if ((serviceTypes == null) || serviceTypes.length == 0) {
					LogManager.log(LogLevel.ERROR, TAG, "Service Types array is empty or nil");
					MobileError error = new MobileError(Constants.ErrorCodes.NULL_POINTER_FAILURE, "Service Types array is empty or nil");
					triggerWithError(error, listener);
					return;
				}
				
				// Check subscription and channel Id
				else if ((subscriptionId == null) || (channelId == null)) {
					LogManager.log(LogLevel.ERROR, TAG, "Subscription id or notification channel id can not be null");
					MobileError error = new MobileError(Constants.ErrorCodes.NULL_POINTER_FAILURE, "Subscription id or notification channel id can not be null");
					triggerWithError(error, listener);
					return;
				}
				
				// This overload sends no subscription request. It uses the given ids and
				// expireTime directly and restarts the renewal clock.
				internalState = InternalState.INTERNAL_REGISTERING;

				parameters = new SubscriptionParameters();
				parameters.setExpireTime(expireTime);
				parameters.setServices(serviceTypes);
					
				// Set the configuration parameters
				Config.notificationChannelID = channelId;
				Config.subscriptionID = subscriptionId;
				expirationTime = expireTime;

				internalState = InternalState.INTERNAL_REGISTERED;
				setRegistrationState(RegistrationStates.REGISTERED);
				registrationTimeInMilliSeconds = System.currentTimeMillis();
				
				registrationCompletionListener = listener;
				
				subscribeReceivers();
				notificationEngine.start();
				
			}
		});
	}

	/**
	 * Renews the current subscription. If the subscription is no longer known to the server,
	 * the client registers again.
	 */
	void renewRegistration() {
		LogManager.log(LogLevel.INFO, TAG, "Renewing registration");
		ThreadManager.getInstance().dispatch(new Runnable() {			
			@Override
			public void run() {
				// Renewal reuses the stored parameters. Success only restarts the renewal clock.
				// Error code 39 leads to a full re-registration.
				RequestAdapterFactory.createRequestAdapter().sendReSubscriptionRequest(parameters, new RestResponseHandler("subscribeResponse","RenewRegistrationResponseHandler") {
	
					@Override
					public void onFinish(RestResponse response) {
						registrationTimeInMilliSeconds = System.currentTimeMillis();
						LogManager.log(LogLevel.INFO, TAG, "Renew succeeded");
					}
					
					@Override
					public void onFail(MobileError error) {
						LogManager.log(LogLevel.ERROR, TAG, "Renew Registration Request, error:" + error.getErrorMessage());
						internalErrorReceivedFromRequest(Helpers.addComponentTagToMobileError(error,"RenewRegistrationRequest"));
						if (error.getErrorCode() == 39) {
							processGoneNotification();
						}
					}
				});
			}
		});
	}

	/**
	 * set the notification state to the application
	 * 
	 * @param newState the new notification state
	 */
	void setNotificationState(final NotificationStates newState) {
		LogManager.log(LogLevel.INFO, TAG, "Setting notification state " + newState);
		
		if (notificationState == newState) {
			return;
		}
		notificationState = newState;

		// Any state change cancels the registration timeout timer.
		if (registrationTimeoutTimer != null) {
			registrationTimeoutTimer.cancel();
			registrationTimeoutTimer = null;
		}
		ThreadManager.getInstance().dispatchToApp(new Runnable() {
			@Override
			public void run() {
				if (registrationApplicationListener != null){
					registrationApplicationListener.notificationStateChanged(newState);
				}
			}
		});
		
		// Fires the completion stored by registerToServer. triggerWithError clears it, so later
		// CONNECTED transitions do not report success again.
		if (newState == NotificationStates.CONNECTED) {
			triggerWithError(null, registrationCompletionListener);
		}
	}

	public void setRegistrationApplicationListener(RegistrationApplicationListener registrationApplicationListener) {
		this.registrationApplicationListener = registrationApplicationListener;
	}

	public void unregisterFromServer(final OnCompletionListener listener){
		
		ThreadManager.getInstance().dispatch(new Runnable() {			
			@Override
			public void run() {
				LogManager.log(LogLevel.TRACE, TAG, "Unregistering from server");
				
				// Local state is torn down before the request is sent, so the application sees
				// unregistered even if the request later fails.
				internalState = InternalState.INTERNAL_UNREGISTERED;
				setNotificationState(NotificationStates.DISCONNECTED);
				setRegistrationState(RegistrationStates.UNREGISTERED);
				//Turn off Notification service
				notificationEngine.stop();
		
				//Calling Notification Request from request Adapter
				RequestAdapterFactory.createRequestAdapter().sendUnSubscriptionRequest(new RestResponseHandler("subscribeResponse",
						"RegistrationResponseHandler") {					
					@Override
					public void onFinish(RestResponse response) {
						// If a new registration started while this request was pending, the
						// unregistration is reported as interrupted with 4016 and the receivers
						// are kept.
						if (internalState != InternalState.INTERNAL_UNREGISTERED) {					
							LogManager.log(LogLevel.ERROR, TAG, "Unregistration is interrupted.");
							MobileError error = new MobileError(Constants.ErrorCodes.INVALID_STATE, "Unregistration is interrupted.");
							triggerWithError(error, listener);
							return;
						}						
						triggerWithError(null, listener);
						// Receivers are removed only after the server replies, whether the request
						// succeeds or fails.
						unsubscribeReceivers();	
					}

					@Override
					public void onFail(final MobileError error) {
						triggerWithError(error, listener);
						unsubscribeReceivers();	
					}	
				});
				LogManager.log(LogLevel.INFO, TAG, "Client unregistered.");
			}
		});
	}
}

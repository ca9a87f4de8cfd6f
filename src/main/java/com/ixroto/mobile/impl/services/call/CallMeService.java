/*
 * Runs anonymous calls for the REGULAR_ANONYMOUS and TOKEN_BASED_ANONYMOUS login types as a lazily
 * built singleton. The createOutgoingCall overloads write the login settings into the global
 * Config. Then, on the dispatcher's task thread, they build an AnonymousCall, store it as
 * activeCall, add it to the inherited active list, and hand it back on the Looper of the thread
 * that asked. Each call gets a listener from createCallListener that relays its events to the
 * application listener registered through setCallApplication. When a call is seen ended, or ending
 * it fails, an unregisterAnonym notification is published; unregisterSucceeded and
 * unregisterFailed then report the end of activeCall to the application.
 */
package com.ixroto.mobile.impl.services.call;

import android.content.Context;
import android.os.Looper;

import com.ixroto.mobile.NotificationData;
import com.ixroto.mobile.NotificationEngine;
import com.ixroto.mobile.TopicMapper;
import com.ixroto.mobile.api.services.call.CallApplicationListener;
import com.ixroto.mobile.api.services.call.CallInterface;
import com.ixroto.mobile.api.services.call.IncomingCallInterface;
import com.ixroto.mobile.api.services.call.OutgoingCallCreateInterface;
import com.ixroto.mobile.api.services.call.OutgoingCallInterface;
import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.api.utilities.exception.MobileException;
import com.ixroto.mobile.impl.utilities.Config;
import com.ixroto.mobile.impl.utilities.Globals;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits the active call list, the application listener and threadDispatcher from
 * CallServiceBase; all posting here goes through that inherited dispatcher.
 */
public class CallMeService extends CallServiceBase {
    private static final String TAG = "CallMeService";
    /**
     * Built on the first getInstance call. reset clears it and setInstance replaces it, so code
     * still holding an older reference keeps using the old object.
     */
    private static CallMeService instance;
    /**
     * Listener handed to the most recently built AnonymousCall; each creation task overwrites it
     * with a fresh one from createCallListener.
     */
    private CallApplicationListener callListener;
    /**
     * When true, the next notificationAndroidServiceBinded sends the registration broadcast and
     * clears the flag; it starts out false.
     */
    private boolean awaitingNotificationService = false;
    /**
     * Most recently created call in either anonymous mode. The unregistration results are reported
     * against it, so it stays null until the first creation task has run.
     */
    private AnonymousCall activeCall;

    /**
     * Private constructor to avoid further instantiation of this class
     */
    private CallMeService() {
    }

    /**
     * CallMeService is a singleton class. This function will always return the same instance of it.
     *
     * @return one and only instance of CallMeService
     */
    public static CallMeService getInstance() {
        // Building the instance runs the CallServiceBase constructor, which creates and subscribes
        // the registration, call and application message receivers and fetches the shared
        // dispatcher.
        if (instance == null) {
            instance = new CallMeService();
            LogManager.log(Constants.LogLevel.INFO, TAG, "Call Service initialized");
        }
        return instance;
    }


    /**
     * Drops the singleton so the next getInstance builds a new service with an empty call list and
     * fresh receiver subscriptions; the old object itself is left as it was.
     */
    public static void reset() {
        instance = null;
    }

    /**
     * Installs a given object as the singleton; getInstance then returns it without building
     * another.
     */
    public static void setInstance(CallMeService callService) {
        instance = callService;
    }

    /**
     * Builds the per-call relaying listener. Each forwarding method captures its arguments in a
     * Runnable and posts it through threadDispatcher: state, media, info and progress changes go
     * through dispatchNotification, and operation results go through dispatchCallback. The
     * Runnable then calls the same method on getCallApplicationInterface(), so the application
     * listener is read when the Runnable runs, not when the event arrives. Methods with empty
     * bodies, such as the incoming, accept, reject, join, transfer and error events, drop the
     * event so it never reaches the application.
     */
    public CallApplicationListener createCallListener() {
        return new CallApplicationListener() {
            @Override
            public void incomingCall(final IncomingCallInterface callInterface) {
            }

            @Override
            public void callStatusChanged(final CallInterface ci, final CallState callStatus) {
                // Tests the call's current state rather than the callStatus argument. Once that
                // state reads ENDED, the unregistration task is queued before the status change
                // itself is posted to the application.
                if (ci.getCallState().getType() == CallState.Type.ENDED) {
                    startUnregistrationProcess();

                }
                threadDispatcher.dispatchNotification(
                        new Runnable() {
                            @Override
                            public void run() {
                                getCallApplicationInterface().callStatusChanged(ci, callStatus);
                            }
                        }
                );
            }

            @Override
            public void callAdditionalInfoChanged(
                    final CallInterface ci,
                    final Map<String, String> additionalInfo) {
                threadDispatcher.dispatchNotification(new Runnable() {
                    @Override
                    public void run() {
                        getCallApplicationInterface().callAdditionalInfoChanged(ci, additionalInfo);
                    }
                });
            }

            @Override
            public void mediaAttributesChanged(final CallInterface ci, final MediaAttributes mediaAttributes) {
                threadDispatcher.dispatchNotification(
                        new Runnable() {
                            @Override
                            public void run() {
                                getCallApplicationInterface().mediaAttributesChanged(
                                        ci, mediaAttributes);
                            }
                        }
                );

            }

            @Override
            public void videoStopFailed(final CallInterface callObj, final MobileError error) {
                threadDispatcher.dispatchCallback(
                        new Runnable() {
                            @Override
                            public void run() {
                                getCallApplicationInterface().videoStopFailed(callObj, error);
                            }
                        }
                );
            }

            @Override
            public void establishCallFailed(
                    final OutgoingCallInterface ci,
                    final MobileError mobileError) {
                threadDispatcher.dispatchCallback(
                        new Runnable() {
                            @Override
                            public void run() {
                                getCallApplicationInterface().establishCallFailed(ci, mobileError);
                            }
                        }
                );
            }

            @Override
            public void establishCallSucceeded(final OutgoingCallInterface ci) {
                threadDispatcher.dispatchCallback(
                        new Runnable() {
                            @Override
                            public void run() {
                                getCallApplicationInterface().establishCallSucceeded(ci);
                            }
                        }
                );
            }

            // Error events are not relayed to the application by this listener.
            @Override
            public void errorReceived(MobileError error) {
            }

            @Override
            public void errorReceived(CallInterface ci, MobileError error) {
            }

            @Override
            public void ignoreSucceed(IncomingCallInterface callInterface) {
            }

            @Override
            public void ignoreFailed(IncomingCallInterface callInterface, MobileError error) {
            }

            @Override
            public void acceptCallSucceed(IncomingCallInterface ci) {
            }

            @Override
            public void acceptCallFailed(IncomingCallInterface ci, MobileError error) {
            }

            @Override
            public void ringingFeedbackSucceeded(IncomingCallInterface callInterface) {
            }

            @Override
            public void ringingFeedbackFailed(IncomingCallInterface callInterface, MobileError error) {
            }

            @Override
            public void transferCallSucceed(CallInterface call) {
            }

            @Override
            public void muteCallSucceed(final CallInterface callObj) {
                threadDispatcher.dispatchCallback(
                        new Runnable() {
                            @Override
                            public void run() {
                                getCallApplicationInterface().muteCallSucceed(callObj);
                            }
                        }
                );
            }

            @Override
            public void unMuteCallSucceed(final CallInterface callObj) {
                threadDispatcher.dispatchCallback(
                        new Runnable() {
                            @Override
                            public void run() {
                                getCallApplicationInterface().unMuteCallSucceed(callObj);
                            }
                        }
                );
            }

            @Override
            public void holdCallSucceed(final CallInterface call) {
                threadDispatcher.dispatchCallback(
                        new Runnable() {
                            @Override
                            public void run() {
                                getCallApplicationInterface().holdCallSucceed(call);
                            }
                        }
                );
            }

            @Override
            public void unHoldCallSucceed(final CallInterface call) {
                threadDispatcher.dispatchCallback(
                        new Runnable() {
                            @Override
                            public void run() {
                                getCallApplicationInterface().unHoldCallSucceed(call);
                            }
                        }
                );
            }

            @Override
            public void muteCallFailed(final CallInterface call, final MobileError error) {
                threadDispatcher.dispatchCallback(
                        new Runnable() {
                            @Override
                            public void run() {
                                getCallApplicationInterface().muteCallFailed(call, error);
                            }
                        }
                );
            }

            @Override
            public void unMuteCallFailed(final CallInterface call, final MobileError error) {
                threadDispatcher.dispatchCallback(
                        new Runnable() {
                            @Override
                            public void run() {
                                getCallApplicationInterface().unMuteCallFailed(call, error);
                            }
                        }
                );
            }

            @Override
            public void transferCallFailed(CallInterface call, MobileError error) {
            }

            @Override
            public void holdCallFailed(final CallInterface call, final MobileError error) {
                threadDispatcher.dispatchCallback(
                        new Runnable() {
                            @Override
                            public void run() {
                                getCallApplicationInterface().holdCallFailed(call, error);
                            }
                        }
                );
            }

            @Override
            public void unHoldCallFailed(final CallInterface call, final MobileError error) {
                threadDispatcher.dispatchCallback(
                        new Runnable() {
                            @Override
                            public void run() {
                                getCallApplicationInterface().unHoldCallFailed(call, error);
                            }
                        }
                );
            }

            @Override
            public void videoStopSucceed(final CallInterface callObj) {
                threadDispatcher.dispatchCallback(
                        new Runnable() {
                            @Override
                            public void run() {
                                getCallApplicationInterface().videoStopSucceed(callObj);
                            }
                        }
                );
            }

            @Override
            public void videoStartFailed(final CallInterface callObj, final MobileError error) {
                threadDispatcher.dispatchCallback(
                        new Runnable() {
                            @Override
                            public void run() {
                                getCallApplicationInterface().videoStartFailed(callObj, error);
                            }
                        }
                );
            }

            @Override
            public void videoStartSucceed(final CallInterface callObj) {
                threadDispatcher.dispatchCallback(
                        new Runnable() {
                            @Override
                            public void run() {
                                getCallApplicationInterface().videoStartSucceed(callObj);
                            }
                        }
                );
            }

            @Override
            public void endCallFailed(final CallInterface callObj, final MobileError error) {
                threadDispatcher.dispatchCallback(
                        new Runnable() {
                            @Override
                            public void run() {
                                getCallApplicationInterface().endCallFailed(callObj, error);
                            }
                        }
                );
                // Unregistration is started even though ending failed, after the failure callback
                // has already been queued.
                startUnregistrationProcess();
            }

            // Left empty; in this class the application's endCallSucceeded is invoked only from
            // unregisterSucceeded.
            @Override
            public void endCallSucceeded(CallInterface call) {
            }

            @Override
            public void sendCustomParametersSuccess(final CallInterface call) {
                threadDispatcher.dispatchCallback(
                        new Runnable() {
                            @Override
                            public void run() {
                                getCallApplicationInterface().sendCustomParametersSuccess(call);
                            }
                        }
                );
            }

            @Override
            public void sendCustomParametersFail(final CallInterface call, final MobileError error) {
                threadDispatcher.dispatchCallback(
                        new Runnable() {
                            @Override
                            public void run() {
                                getCallApplicationInterface().sendCustomParametersFail(call, error);
                            }
                        }
                );
            }

            @Override
            public void joinSucceeded(CallInterface call) {
            }

            @Override
            public void joinFailed(CallInterface call, MobileError error) {
            }

            @Override
            public void rejectCallSuccedded(IncomingCallInterface ci) {
            }

            @Override
            public void rejectCallFailed(IncomingCallInterface ci, MobileError error) {
            }

            @Override
            public void notifyCallProgressChange(final CallInterface call) {
                threadDispatcher.dispatchNotification(
                        new Runnable() {
                            @Override
                            public void run() {
                                getCallApplicationInterface().notifyCallProgressChange(call);
                            }
                        }
                );
            }
        };
    }

    /**
     * Create out going call for Anonymous Call
     *
     * @param originator    String originator name
     * @param listener      CallApplicationListener
     * @param occi          OutgoingCallCreateInterface
     */
    void createOutgoingCall(final String originator, CallApplicationListener listener, OutgoingCallCreateInterface occi) {

        // Uses the originator as both display name and callee address, with a fixed literal as the
        // caller address, and then runs the regular anonymous path.
        this.createOutgoingCall(originator, "anonymous@invalid.net", originator, listener, occi);
    }




    /**
     * Create out going call
     *
     * @param originator        String originatorName Display name
     * @param callerAddress     String calling Address
     * @param calleeAddress     String call destination
     * @param listener          call Application Listener
     * @param occi              call creation interface
     */
    public void createOutgoingCall(
            final String originator,
            final String callerAddress,
            final String calleeAddress,
            CallApplicationListener listener,
            final OutgoingCallCreateInterface occi) {
        // Without a creation interface there is nowhere to report success or failure, so the
        // request is dropped without any notice.
        if (occi == null)
            return;

        // The global login type and realm are written before the arguments are checked, so even a
        // rejected request switches Config to REGULAR_ANONYMOUS with no realm.
        // CallService.getServiceTypeName and CallServiceProvider both read these values.
        Config.loginType = Constants.LoginType.REGULAR_ANONYMOUS;
        Config.tokenRealm = null;

        // Any null argument is reported at once on the calling thread through callCreationFailed
        // with NULL_POINTER_FAILURE, and no call is created.
        if (originator == null || callerAddress == null || calleeAddress == null || listener == null) {
            occi.callCreationFailed(new MobileError(Constants.ErrorCodes.NULL_POINTER_FAILURE,
                    "Orginator, terminator and callApplicationListener parameters can not be null"));
            return;
        }

        // Captured on the calling thread so callCreated can be posted back to it from the task
        // thread; Looper.myLooper() gives null on a thread that has no Looper.
        final Looper looper = Looper.myLooper();
        threadDispatcher.dispatchTask(new Runnable() {
            @Override
            public void run() {
                // Every created call gets a new listener, and the field now points at the newest
                // one.
                callListener = CallMeService.this.createCallListener();

                // The ICE credentials held in the global Config are emptied before each anonymous
                // call is built.
                Config.defaultICEUsername = "";
                Config.defaultICEPassword = "";

                final AnonymousCall call = new AnonymousCall(
                        originator, callerAddress, calleeAddress, callListener);
                call.setCallerAddress(callerAddress);
                call.setCalleeAddress(calleeAddress);
                call.setVoiceEnabled(true);
                // Set before addCall, so unregistration results refer to this newest call. An
                // earlier call stays in the active list but is no longer activeCall.
                activeCall = call;
                CallMeService.this.addCall(call);
                // callCreated runs on the requester's Looper, and only after the call is already
                // in the active list.
                threadDispatcher.dispatchToThisLooper(looper, new Runnable() {
                    @Override
                    public void run() {
                        occi.callCreated(call);
                    }
                });
            }
        });
    }


    /**
     * Create out going call for Anonymous Call.
     *
     * @param userName          userName Anonymous User Name
     * @param callerAddress     calling address
     * @param calleeAddress     call destination
     * @param tokenRealm        Anonymous Login Token Realm
     * @param listener          CallApplicationListener
     * @param occi              OutgoingCallCreateInterface
     */
    public void createOutgoingCall(
            final String userName,
            final String callerAddress,
            final String calleeAddress,
            final String tokenRealm,
            CallApplicationListener listener,
            final OutgoingCallCreateInterface occi) {
        // As on the regular path, a missing creation interface ends the request with no report.
        if (occi == null)
            return;

        // tokenRealm may be null here; only the user name, both addresses and the listener are
        // checked.
        if (userName == null || callerAddress == null || calleeAddress == null || listener == null) {
            occi.callCreationFailed(new MobileError(Constants.ErrorCodes.NULL_POINTER_FAILURE,
                    "Originator, terminator and callApplicationListener parameters can not be null"));
            return;
        }

        // Unlike the regular path, Config is updated only after validation passes, and the
        // anonymous user name is recorded alongside the token realm.
        Config.loginType = Constants.LoginType.TOKEN_BASED_ANONYMOUS;
        Config.tokenRealm = tokenRealm;
        Config.userName = userName;

        final Looper looper = Looper.myLooper();
        threadDispatcher.dispatchTask(new Runnable() {
            @Override
            public void run() {
                callListener = CallMeService.this.createCallListener();

                Config.defaultICEUsername = "";
                Config.defaultICEPassword = "";

                // This constructor takes no originator; the user name is kept in Config.userName
                // rather than passed here.
                final AnonymousCall call = new AnonymousCall(callerAddress, calleeAddress, callListener);
                call.setCallerAddress(callerAddress);
                call.setCalleeAddress(calleeAddress);
                call.setVoiceEnabled(true);
                activeCall = call;
                CallMeService.this.addCall(call);
                threadDispatcher.dispatchToThisLooper(looper, new Runnable() {
                    @Override
                    public void run() {
                        occi.callCreated(call);
                    }
                });
            }
        });
    }

    /**
     * Returns the newest call created by this service, or null before the first creation task has
     * run; each read is logged at INFO.
     */
    protected AnonymousCall getActiveCall() {
        LogManager.log(Constants.LogLevel.INFO, TAG, "Active Call returned for anonymous Call");
        return activeCall;
    }

    /**
     * Gives the application-wide context held in Globals.
     */
    public Context getContext() {
        return Globals.applicationContext;
    }

    @Override
    public void notificationAndroidServiceBinded() {

        // Registration waits for the Android notification service binding only when the flag was
        // raised. The flag is cleared before sending, so a repeated bind does not send a second
        // broadcast.
        if (awaitingNotificationService) {
            LogManager.log(Constants.LogLevel.INFO, TAG, "NotificationServiceBinder is started..");
            awaitingNotificationService = false;
            sendRegistrationBroadcast();
        }
    }

    /**
     * Publishes the anonymous registration event on the task thread. The payload is
     * {"notificationMessage":{"eventType":"registerAnonym"}}, and the topic comes from TopicMapper
     * for that event type.
     */
    protected void sendRegistrationBroadcast() {
        threadDispatcher.dispatchTask(new Runnable() {
            @Override
            public void run() {
                final JSONObject rootJSON = new JSONObject();
                final JSONObject messageJSON = new JSONObject();
                try {
                    String eventType = "registerAnonym";
                    messageJSON.put("eventType", eventType);
                    rootJSON.put("notificationMessage", messageJSON);
                    NotificationEngine.getInstance().publishMessage(TopicMapper.getInstance().getTopicNameForEventType(eventType),
                            new NotificationData(rootJSON));
                } catch (JSONException e) {
                    // A JSON error is printed and swallowed, so nothing is published and no caller
                    // is told.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the registration broadcast directly, with no flag or binding check.
     */
    protected void startRegistrationProcess() {
        sendRegistrationBroadcast();
    }

    /**
     * Same shape as the registration broadcast but with eventType unregisterAnonym, also posted to
     * the task thread. The relaying listener calls it when a call reads ENDED or when endCall
     * fails.
     */
    public void startUnregistrationProcess() {
        threadDispatcher.dispatchTask(new Runnable() {
            @Override
            public void run() {
                final JSONObject rootJSON = new JSONObject();
                final JSONObject messageJSON = new JSONObject();
                try {
                    String eventType = "unregisterAnonym";
                    messageJSON.put("eventType", eventType);
                    rootJSON.put("notificationMessage", messageJSON);
                    NotificationEngine.getInstance().publishMessage(TopicMapper.getInstance().getTopicNameForEventType(eventType),
                            new NotificationData(rootJSON));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    @Override
    public void unregisterFailed() {
        // The failure is built as a MobileException with INTERNAL_SERVER_FAILURE, wrapped in a
        // MobileError, and reported as endCallFailed for activeCall as it stands when the callback
        // runs.
        final MobileException me = new MobileException(Constants.ErrorCodes.INTERNAL_SERVER_FAILURE, "Unable to end call");
        threadDispatcher.dispatchCallback(
                new Runnable() {
                    @Override
                    public void run() {
                        getCallApplicationInterface().endCallFailed(getActiveCall(), new MobileError(me));
                    }
                }
        );
    }

    /**
     * Success is reported as endCallSucceeded on activeCall; the call is not removed from the
     * active list here.
     */
    @Override
    public void unregisterSucceeded() {
        threadDispatcher.dispatchCallback(
                new Runnable() {
                    @Override
                    public void run() {
                        getCallApplicationInterface().endCallSucceeded(getActiveCall());
                    }
                }
        );
    }

}

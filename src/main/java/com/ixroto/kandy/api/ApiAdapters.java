/*
 * Static helpers that translate between the app's types and the SDK services' types, with no
 * instances and no state beyond two listener caches. UserAddress records and UserUri addresses
 * convert in both directions. The list forms keep size and order, and leave null where a single
 * conversion fails. App listeners are wrapped into SDK callback types whose methods forward each
 * event to the app listener's a-named methods. session and callEvents keep one adapter per app
 * listener in weak maps, so asking twice with the same listener gives the same object for as long
 * as that adapter is still held somewhere.
 */
package com.ixroto.kandy.api;

import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.AddressType;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.calls.UserAddress;
import com.ixroto.kandy.api.services.calls.UserAddressType;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.api.session.ConnectionListener;
import com.ixroto.kandy.api.session.ConnectionState;
import com.ixroto.kandy.api.session.RegistrationState;
import com.ixroto.kandy.api.session.SessionListener;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Converts between the types the app passes to {@link KandySdk} and the types of the SDK services
 * behind it.
 */
public final class ApiAdapters {

    /** The session listener made for each app listener, so that it can be removed again. */
    private static final Map<com.ixroto.kandy.api.a.ConnectionStatusListener, WeakReference<SessionListener>> SESSION_LISTENERS =
            new WeakHashMap<>();

    /** The call event listener made for each app listener, so that it can be removed again. */
    private static final Map<com.ixroto.kandy.api.services.calls.CallServiceListener,
            WeakReference<com.ixroto.kandy.api.services.calls.CallEventListener>> CALL_LISTENERS = new WeakHashMap<>();

    /**
     * No instances; every member is static.
     */
    private ApiAdapters() {
    }

    /** The SDK address of a record; a bare name gets the session's domain. */
    public static UserUri uri(UserAddress record) {
        // A null record gives null, and uris keeps that null as an element.
        if (record == null) {
            return null;
        }
        // Any type other than GROUP, including a null one, becomes CONTACT.
        AddressType type = record.d() == UserAddressType.GROUP ? AddressType.GROUP : AddressType.CONTACT;
        String address = record.c() != null ? record.a()
                : record.b() + "@" + KandySdk.getSession().b().c();
        // If the UserUri constructor throws KandyGeneralException, the error is logged as a
        // warning under the tag "ApiAdapters" and null is returned, so callers never see the
        // exception.
        try {
            return new UserUri(address, type);
        } catch (KandyGeneralException e) {
            KandyLog.logWarn("ApiAdapters", "uri: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Null input gives an empty list, and each record goes through uri, so a null or rejected
     * record leaves a null element: [r1, null] gives [uri(r1), null].
     */
    public static List<UserUri> uris(List<UserAddress> records) {
        // The list is new on each call, so the caller may change it freely.
        List<UserUri> uris = new ArrayList<>();
        if (records != null) {
            for (UserAddress record : records) {
                uris.add(uri(record));
            }
        }
        return uris;
    }

    /** The app record of an SDK address. */
    public static UserAddress record(UserUri uri) {
        // The reverse of uri: GROUP stays GROUP, any other type becomes CONTACT, and getUri() is
        // used as the whole address.
        if (uri == null) {
            return null;
        }
        try {
            return new UserAddress(uri.getUri(), uri.getType() == AddressType.GROUP ? UserAddressType.GROUP : UserAddressType.CONTACT);
        } catch (com.ixroto.kandy.api.d.SdkException e) {
            KandyLog.logWarn("ApiAdapters", "record: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns an ArrayList rather than a List because the KandySdk interfaces, such as Presence.a
     * and the AddressBook block methods, take ArrayList.
     */
    public static ArrayList<UserAddress> records(List<UserUri> uris) {
        ArrayList<UserAddress> records = new ArrayList<>();
        if (uris != null) {
            for (UserUri uri : uris) {
                records.add(record(uri));
            }
        }
        return records;
    }

    /**
     * A null listener is accepted; both methods then do nothing, so the results are dropped.
     */
    public static ConnectionListener connection(final com.ixroto.kandy.api.session.LoginListener listener) {
        return new ConnectionListener() {
            @Override
            public void onConnectionResult() {
                if (listener != null) {
                    listener.a();
                }
            }

            @Override
            public void handleEvent(int eventId, String json) {
                if (listener != null) {
                    listener.a(eventId, json);
                }
            }
        };
    }

    /** A void result reported to an app listener; a null listener ignores it. */
    public static VoidCallback voidCallback(final com.ixroto.kandy.api.services.events.OperationCallback listener) {
        return new VoidCallback() {
            @Override
            public void onResult() {
                if (listener != null) {
                    listener.a();
                }
            }

            @Override
            public void handleEvent(int eventId, String json) {
                if (listener != null) {
                    listener.a(eventId, json);
                }
            }
        };
    }

    /**
     * Same wrapping as the OperationCallback overload, for listeners of type v.
     */
    public static VoidCallback voidCallback(final com.ixroto.kandy.api.services.d.v listener) {
        return new VoidCallback() {
            @Override
            public void onResult() {
                if (listener != null) {
                    listener.a();
                }
            }

            @Override
            public void handleEvent(int eventId, String json) {
                if (listener != null) {
                    listener.a(eventId, json);
                }
            }
        };
    }

    /** The session listener that reports to the given app listener (the same one each time). */
    public static synchronized SessionListener session(final com.ixroto.kandy.api.a.ConnectionStatusListener listener) {
        // Two cases lead to a new adapter: the listener has no entry yet, or its WeakReference has
        // been cleared. The value must be weak because the adapter holds the app listener
        // strongly. A strong value would keep the WeakHashMap key reachable, and the entry would
        // never go away.
        WeakReference<SessionListener> sessionRef = SESSION_LISTENERS.get(listener);
        SessionListener sessionListener = sessionRef != null ? sessionRef.get() : null;
        // Once nothing else holds the previous adapter, it may be collected. A new one is then
        // made, so identity is only kept while the old adapter is still in use.
        if (sessionListener == null) {
            sessionListener = new SessionListener() {
                @Override
                public void onConnectionStateChanged(ConnectionState state) {
                    // Every state other than CONNECTED is reported as DISCONNECTED.
                    listener.a(state == ConnectionState.CONNECTED
                            ? com.ixroto.kandy.api.session.ConnectionStatus.CONNECTED : com.ixroto.kandy.api.session.ConnectionStatus.DISCONNECTED);
                }

                @Override
                public void onRegistrationStateChanged(RegistrationState state) {
                    // Every state other than REGISTERED is reported as UNREGISTERED;
                    // REGISTRATION_FAILED is never sent from here.
                    listener.a(state == RegistrationState.REGISTERED
                            ? com.ixroto.kandy.api.a.RegistrationStatus.REGISTERED : com.ixroto.kandy.api.a.RegistrationStatus.UNREGISTERED);
                }

                @Override
                public void onError(String message) {
                    listener.a(message);
                }

                @Override
                public void onEvent(JSONObject event) {
                    listener.a(event);
                }

                @Override
                public void onRegistered(String message) {
                    // onRegistered and onAuthFailed both forward their message to b.
                    listener.b(message);
                }

                @Override
                public void onUnregistered(String message) {
                    listener.c(message);
                }

                @Override
                public void onAuthFailed(String message) {
                    listener.b(message);
                }
            };
            // Replaces any cleared entry. The method is synchronized on the class, so two threads
            // can't create two adapters for one listener, and the WeakHashMap, which is not
            // thread-safe itself, is only touched under that lock.
            SESSION_LISTENERS.put(listener, new WeakReference<>(sessionListener));
        }
        return sessionListener;
    }

    /** The call event listener that reports to the given app listener (the same one each time). */
    public static synchronized com.ixroto.kandy.api.services.calls.CallEventListener callEvents(
            final com.ixroto.kandy.api.services.calls.CallServiceListener listener) {
        // Same caching as session, kept in CALL_LISTENERS.
        WeakReference<com.ixroto.kandy.api.services.calls.CallEventListener> callRef = CALL_LISTENERS.get(listener);
        com.ixroto.kandy.api.services.calls.CallEventListener callListener = callRef != null ? callRef.get() : null;
        if (callListener == null) {
            callListener = new com.ixroto.kandy.api.services.calls.CallEventListener() {
                @Override
                public void onIncomingCall(com.ixroto.kandy.api.services.calls.HoldableCall call) {
                    listener.onIncomingCall(call);
                }

                @Override
                public void onMissedCall(com.ixroto.kandy.api.services.events.MissedCall missedCall) {
                    listener.onMissedCall(missedCall);
                }

                @Override
                public void onCallStateChanged(com.ixroto.kandy.api.services.calls.CallState state,
                        com.ixroto.kandy.api.services.calls.Call call) {
                    // Call.state turns the SDK CallState into the type the app listener takes.
                    listener.onCallStateChanged(com.ixroto.kandy.api.services.calls.Call.state(state), call);
                }

                @Override
                public void onMediaStateChanged(com.ixroto.kandy.api.services.calls.Call call,
                        com.ixroto.kandy.api.services.events.MediaState state) {
                    // A null state passes through as null. Otherwise the constant is matched by
                    // name through Enum.valueOf, which throws IllegalArgumentException if
                    // MediaConnectionState has no constant of that name.
                    listener.onMediaStateChanged(call,
                            state == null ? null : com.ixroto.kandy.api.services.d.MediaConnectionState.valueOf(state.name()));
                }

                @Override
                public void onVideoStateChanged(com.ixroto.kandy.api.services.calls.Call call, boolean receiving,
                        boolean sending) {
                    listener.onVideoStateChanged(call, receiving, sending);
                }

                @Override
                public void onWaitingVoiceMailCall(com.ixroto.kandy.api.services.events.VoiceMailStatus status) {
                    listener.onWaitingVoiceMailCall(status);
                }

                @Override
                public void onGSMCallIncoming(com.ixroto.kandy.api.services.calls.Call call, String phoneNumber) {
                    listener.onGSMCallIncoming(call, phoneNumber);
                }

                @Override
                public void onGSMCallConnected(com.ixroto.kandy.api.services.calls.Call call, String phoneNumber) {
                    listener.onGSMCallConnected(call, phoneNumber);
                }

                @Override
                public void onGSMCallDisconnected(com.ixroto.kandy.api.services.calls.Call call, String phoneNumber) {
                    listener.onGSMCallDisconnected(call, phoneNumber);
                }
            };
            CALL_LISTENERS.put(listener, new WeakReference<>(callListener));
        }
        return callListener;
    }
}

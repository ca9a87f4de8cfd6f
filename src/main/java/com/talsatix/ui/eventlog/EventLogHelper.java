/*
 * Loads event-log entries of chosen types from the EventsTable database table. getEventsForTypes
 * fills in fixed defaults and delegates to getEvents. When asked, getEvents first remaps an
 * EfringOut user id before querying, and it can fold consecutive events into conversation groups
 * with TimelineEvent.mergeEvent. getLogEvents instead reads the latest chat events, and
 * getCallTypes builds the default call-type list.
 */
package com.talsatix.ui.eventlog;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.ixroto.kandy.api.services.calls.UserAddress;
import com.talsatix.KandyApplication;
import com.talsatix.GsmContact;
import com.talsatix.UserId;
import com.talsatix.TServiceId;
import com.talsatix.contacts.ContactsCache;
import com.talsatix.contacts.ContactsManager;
import com.talsatix.contacts.db.phones.EventsTable;
import com.talsatix.event.BaseEvent;
import com.talsatix.event.EventType;
import com.talsatix.event.TimelineEvent;
import com.talsatix.log.LogManager;

import java.util.ArrayList;
import java.util.Vector;

public class EventLogHelper {
    /**
     * Used as the prefix of this class's log messages.
     */
    private static final String TAG = "c";

    public static final Uri CONVERSATIONS_URI = Uri.parse("content://mms-sms/conversations");
    public static final Uri SMS_URI = Uri.parse("content://sms");

    public static ArrayList<BaseEvent> getEvents(String filter, @NonNull Vector<EventType> types, boolean showAllEvents,
            long date, boolean showConversations, @NonNull UserId userId, boolean filterByRecentCalls,
            String recipientId) {
        LogManager.logger.debug("EventLogHelper: getEvents: UserId: " + userId + " didIn: " + recipientId + " " + types);

        /** The data to be filtered and displayed*/
        ArrayList<BaseEvent> nativeEvents = new ArrayList<>();
        ArrayList<BaseEvent> events;

        events = new ArrayList<>();
        if (!events.isEmpty()) {
            if (!nativeEvents.isEmpty()) {
                nativeEvents = TimelineEvent.mergeWithFilter(events, nativeEvents, filter, showAllEvents, false);
            }
            else {
                nativeEvents.addAll(events);
            }
        }

        // A null or empty type list skips the database and returns nativeEvents, which is empty at
        // this point.
        if (types == null || types.size() == 0) {
            return nativeEvents;
        } else {
            EventsTable table = (EventsTable) KandyApplication.getInstance().getDataBase().getTable(EventsTable.eventsTable);

            UserId searchUserId = userId;
            // Only an EfringOut id is remapped. A null userId, as passed by getEventsForTypes,
            // skips this block.
            if(searchUserId != null && searchUserId.getServiceId() == TServiceId.EfringOut) {
                String name = searchUserId.getName();
                LogManager.logger.debug("UserIdHelper: fromPhoneNumber:" +  name);
                GsmContact contact = ContactsManager.getCachedContact(name);
                UserId finalId = null;
                // With no cached contact, the normalized name becomes an EANServiceId id.
                if(contact == null) {
                    String key = ContactsCache.normalizeKey(name);
                    finalId = new UserId(key, TServiceId.EANServiceId);
                }
                else {
                    String key = ContactsCache.normalizeKey(name);
                    // The normalized key is passed through UserAddress.a to form the EOFServiceId
                    // candidate.
                    String eofKey = UserAddress.a(key);
                    UserId eofId = new UserId(eofKey, TServiceId.EOFServiceId);
                    // The contact's own id is used when its name equals the EOF candidate's name.
                    if(contact.hasUserId() && contact.getUserId().getName().equals(eofId.getName())) {
                        finalId = contact.getUserId();
                    }
                    else {
                        // Otherwise the EOF candidate is used when it is among the fringer ids or
                        // is a key of the alien contacts map.
                        if(KandyApplication.getInstance().getFringerIds().contains(eofId) || KandyApplication.getInstance().getAlienContactsHash().containsKey(eofId.getName())) {
                            finalId = eofId;
                        }
                        else {
                            long contactId = contact.getContactId();
                            String address = ContactsCache.normalizeKey(name);
                            // Failing that, a contact id above 0 gives an EPBServiceId id and any
                            // other value gives an EANServiceId id.
                            if(contactId > 0) {
                                finalId = new UserId(address, TServiceId.EPBServiceId);
                            }
                            else {
                                finalId = new UserId(address, TServiceId.EANServiceId);
                            }
                        }
                    }
                }
                // Only an EOF result replaces the search id. For example, an EPB or EAN result
                // leaves the query using the original EfringOut userId.
                searchUserId = finalId.getServiceId() == TServiceId.EOFServiceId ? finalId : userId;
            }
            ArrayList<BaseEvent> chatEvents = table.loadEvents(types,
                    showAllEvents, date, searchUserId, filter, filterByRecentCalls, recipientId, 0);

            if (showConversations) {

                ArrayList<BaseEvent> result = new ArrayList<>();
                TimelineEvent groupedEvent = null;
                // mergeEvent takes each event, the running group and the result list, and returns
                // the group to carry forward.
                for (BaseEvent ev : chatEvents) {
                    TimelineEvent event = (TimelineEvent) ev;
                    groupedEvent = TimelineEvent.mergeEvent(event, groupedEvent, result);
                }
                // The group still open after the last event has not been added yet, so it is
                // appended here. An empty query result leaves the list empty.
                if (groupedEvent != null) {
                    result.add(groupedEvent);
                }
                chatEvents = result;
            }

            return chatEvents;
        }
    }


    /**
     * Retrieves the needed events according to the types filter
     *
     * @return The events to show in the log
     */
    public static ArrayList<BaseEvent> getLogEvents(String filter, @NonNull Vector<EventType> types) {
        LogManager.logger.debug(TAG + " getLogEventsGET EV START");
        String userIdToSearch = null;

        LogManager.logger.debug(TAG + " getLogEvents userIdToSearch: " + userIdToSearch);

        /** The data to be filtered and displayed*/
        ArrayList<BaseEvent> nativeEvents = new ArrayList<>();
        ArrayList<BaseEvent> events;

        LogManager.logger.info(TAG + " getEvents: GET EV START MERGE SMS & NATIVE CALLS");
        events = new ArrayList<>();
        // Both lists are new and empty when merged, with showAllEvents and the last flag both
        // true.
        nativeEvents = TimelineEvent.mergeWithFilter(events, nativeEvents, filter, true, true);

        LogManager.logger.info(TAG + " getEvents: GET EV FINISH MERGE SMS & NATIVE CALLS");

        // Returns the merged list when there are no types or no database.
        if (types == null || types.size() == 0 || KandyApplication.getInstance().getDataBase() == null) {
            return nativeEvents;
        } else {
            LogManager.logger.info(TAG + " getEvents: GET EV START GET CHATS");
            EventsTable table = (EventsTable) KandyApplication.getInstance().getDataBase().getTable(EventsTable.eventsTable);
            // The chat events from the database are returned on their own, without the merged
            // list.
            ArrayList<BaseEvent> chatEvents = table.loadLastChatEvents(types, filter);
            LogManager.logger.info(TAG + " getEvents: GET EV FINISH GET CHATS");
            LogManager.logger.info(TAG + " getEvents: GET EV START MERGE CHATS & NATIVE");

            LogManager.logger.debug(TAG + " getChatEvents finished");
            return chatEvents;
        }
    }

    /**
     * Retrieves the default call types list
     *
     * @return The default calls filter
     */
    @NonNull
    public static ArrayList<EventType> getCallTypes() {

        // Holds the same 27 types as EventLogAdapter.CALL_LOG_TYPES in a different order, so both
        // lists must be changed together. The list grows past its initial capacity of 16.
        ArrayList<EventType> callTypes = new ArrayList<>(16);
        callTypes.add(EventType.INCOMING_VOICE_CALL);
        callTypes.add(EventType.OUTGOING_VOICE_CALL);
        callTypes.add(EventType.INCOMING_VIDEO_CALL);
        callTypes.add(EventType.OUTGOING_VIDEO_CALL);
        callTypes.add(EventType.INCOMING_VIDEO_CONFERENCE_CALL);
        callTypes.add(EventType.OUTGOING_VOICE_CONFERENCE_CALL);
        callTypes.add(EventType.INCOMING_VOICE_CONFERENCE_CALL);
        callTypes.add(EventType.MISSED_CONFERENCE_CALL);
        callTypes.add(EventType.MISSED_VIDEO_CALL);
        callTypes.add(EventType.MISSED_VOICE_CALL);
        callTypes.add(EventType.OUTGOING_VIDEO_CONFERENCE_CALL);
        callTypes.add(EventType.FRINGOUT_CALL);
        callTypes.add(EventType.MVAS_CALL);
        callTypes.add(EventType.SIP_OUT_CALL);
        callTypes.add(EventType.FRINGIN_CALL);
        callTypes.add(EventType.MISSED_FRINGIN_CALL);
        callTypes.add(EventType.UNANSWERED_FRING_IN_CALL);
        callTypes.add(EventType.UNANSWERED_FRING_OUT_CALL);
        callTypes.add(EventType.UNANSWERED_INCOMING_VIDEO_CALL);
        callTypes.add(EventType.UNANSWERED_OUTGOING_VIDEO_CALL);
        callTypes.add(EventType.UNANSWERED_INCOMING_VOICE_CALL);
        callTypes.add(EventType.UNANSWERED_OUTGOING_VOICE_CALL);
        callTypes.add(EventType.ANSWERED_ON_OTHER_DEVICE);
        callTypes.add(EventType.CALL_FAILED);
        callTypes.add(EventType.MISSED_HUNT_GROUP_CALL);
        callTypes.add(EventType.INCOMING_HUNT_GROUP_CALL);
        callTypes.add(EventType.UNANSWERED_HUNT_GROUP_CALL);
        return callTypes;
    }

    /**
     * Retrieves the events of the given types
     *
     * @param filter           The events text filter
     * @param callTypesFilters The types of calls to show in the log
     * @param showConversations Flag that indicates whether consecutive events are merged
     * @return The events to show in the log
     */
    public static ArrayList<BaseEvent> getEventsForTypes(String filter, @NonNull Vector<EventType> callTypesFilters,
            boolean showConversations) {
        // Defaults are fixed: all events are shown, the date is -1, there is no user or recipient,
        // and filtering by recent calls is on.
        return getEvents(filter, callTypesFilters, true, -1, showConversations, null, true ,null);
    }
}

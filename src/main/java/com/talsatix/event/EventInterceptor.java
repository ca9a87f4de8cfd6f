/*
 * Listens for new events and, for chat events and incoming, missed or unanswered call events,
 * makes sure the remote user has a row in the contacts table. It adds a row only when none exists
 * there and the user is not found in the native contacts. For group services the second user of
 * the event is used instead. For each such event it builds a ContactDTO, with or without a phone
 * number and online state, adds it or updates the source of the existing row, then requests the
 * user's profile image. The alien-contacts hash is reloaded after the loop, and also from the
 * profile callback when the last event's profile reports a change.
 */
package com.talsatix.event;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.ProfileManager;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.UserProfile;
import com.talsatix.contacts.ContactsActionsHelper;
import com.talsatix.db.FringContactsTable;
import com.talsatix.db.GroupsTable;
import com.talsatix.dto.ContactDTO;
import com.talsatix.helpers.CallHelper;
import com.talsatix.log.LogManager;
import com.ixroto.kandy.api.services.calls.UserUri;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Subscribes to incoming events to generate alien's contacts it they are no exist
 */
public final class EventInterceptor implements EventNotifier.EventListener {

    @Override
    public final void onEventDeleted(EventNotifier notifier) {
    }

    /**
     * Each event is handled on its own. An event is skipped when the database is absent or its
     * type is not in the list below. It is also skipped when its user's service id is EPBServiceId
     * or EfringOut, or when it is a group event without a second user.
     */
    @Override
    public final void onNewEvent(EventNotifier notifier, @NonNull ArrayList<? extends BaseEvent> events) {
        int size = events.size();
        for (int i = 0; i < size; i++) {
            BaseEvent event = events.get(i);

            // Only these eleven types lead to contact handling: chats in both directions and
            // incoming, missed or unanswered voice, video and hunt-group calls. CALL_FAILED, for
            // one, is not among them.
            boolean shouldRefreshAvatar =
                    event.getEventType() == EventType.CHAT_INCOMING
                            || event.getEventType() == EventType.CHAT_OUT_GOING
                            || event.getEventType() == EventType.INCOMING_VOICE_CALL
                            || event.getEventType() == EventType.INCOMING_VIDEO_CALL
                            || event.getEventType() == EventType.INCOMING_HUNT_GROUP_CALL
                            || event.getEventType() == EventType.MISSED_HUNT_GROUP_CALL
                            || event.getEventType() == EventType.UNANSWERED_HUNT_GROUP_CALL
                            || event.getEventType() == EventType.MISSED_VIDEO_CALL
                            || event.getEventType() == EventType.MISSED_VOICE_CALL
                            || event.getEventType() == EventType.UNANSWERED_INCOMING_VOICE_CALL
                            || event.getEventType() == EventType.UNANSWERED_INCOMING_VIDEO_CALL;


            // Created once per event, so it only carries the modified flag across repeated
            // callbacks for this event's profile, not across the batch.
            final AtomicBoolean wasModifiedAime = new AtomicBoolean(false);
            if (KandyApplication.getInstance().getDataBase() != null
                    && shouldRefreshAvatar) {
                final FringContactsTable fringTable
                        = (FringContactsTable) KandyApplication.getInstance().getDataBase().getTable("Fring_Contacts_Table");

                UserId userId = event.getUserId();
                final boolean isTlEvent = (event instanceof TimelineEvent);

                // Users on these two services never get a contact here; continue moves straight to
                // the next event.
                if (TServiceId.EPBServiceId == userId.getServiceId() || TServiceId.EfringOut == userId.getServiceId()) {
                    continue;
                }

                // For group services the contact is made for the event's second user. When there
                // is no second user, the event is treated as group management and skipped.
                if(GroupsTable.isGroupService(userId.getServiceId())) {
                    final UserId finalRecipient = ((TimelineEvent) event).getUserId2();
                    if (finalRecipient == null) {
                        LogManager.logger.debug("EventIntercepter:onNewEvent: group management event alien contact should not be created");
                        continue;
                    }
                    if (finalRecipient != null) {
                        userId = finalRecipient;
                    }
                }

                LogManager.logger.debug("EventIntercepter:onNewEvent: " + userId);
                String number = userId.getName();
                // Decided from the raw name, before the rewrite below. A name whose normalized
                // form is all digits therefore gets a number-based DTO.
                final boolean isContactSpecificNumber = TextUtils.isDigitsOnly(GsmContact.normalizeNumber(number));

                // When the name converts to a record, the number given to the DTO becomes the
                // record's user name with a leading plus. userId itself is unchanged, and it is
                // what the table lookups and the profile request use.
                final UserUri kandyRecord = ContactsActionsHelper.toKandyRecord(number);
                if (kandyRecord != null) {
                    LogManager.logger.debug("EventIntercepter:onNewEvent: KandyRecord"  + kandyRecord.getUserName());
                    number = CallHelper.addLeadingPlus(kandyRecord.getUserName());
                }

                boolean shouldCreateAlienContact = shouldCreateNewAlienContactInDB(fringTable, userId);
                if (shouldCreateAlienContact) {

                    final ContactDTO dto;
                    // There are four DTO shapes: with or without the number, and carrying the
                    // buddy's online state only when the event is a TimelineEvent.
                    if (isContactSpecificNumber) {
                        LogManager.logger.debug("EventIntercepter:onNewEvent: number " + number);
                        if (isTlEvent) {
                            dto = new ContactDTO(number, userId, ((TimelineEvent)event).buddy.isOnline());
                        } else {
                            dto = new ContactDTO(number, userId);
                        }
                    } else {
                        LogManager.logger.debug("EventIntercepter:onNewEvent: Event has no phone number");
                        if (isTlEvent) {
                            dto = new ContactDTO(userId, ((TimelineEvent)event).buddy.isOnline());
                        } else {
                            dto = new ContactDTO(userId);
                        }
                    }
                    dto.displayName = event.getDisplayName();

                    // When addContactIfAbsent returns false, the existing row's source is set to
                    // INCOMING_EVENT instead.
                    if (!fringTable.addContactIfAbsent(dto)) {
                        fringTable.updateSource(userId, ContactDTO.ContactSource.INCOMING_EVENT);
                    }
                    // True only for the final index of the batch. Only that event's callback can
                    // trigger the reload inside the callback, and only when it reports a change.
                    final boolean lastEvent = i == events.size() - 1;

                    LogManager.logger.debug("EventIntercepter:onNewEvent: get Profile: "
                            + userId + " - " + event.getLabel());

                    final ProfileManager.ProfileCallback profileCallback = new ProfileManager.ProfileCallback() {
                        @Override
                        public final void onProfileLoadedWithChange(UserProfile profile, boolean wasModified) {
                            super.onProfileLoadedWithChange(profile, wasModified);
                            // Once any callback for this event has seen a change, the flag stays
                            // true.
                            wasModifiedAime.set(wasModifiedAime.get() ? true : wasModified);
                            if (lastEvent && wasModifiedAime.get() ) {
                                KandyApplication.getInstance().loadAlienContactsHash(true);
                            }

                        }

                        @Override
                        public final void onFailure(int statusCode, String responseString) {
                            LogManager.logger.error("EventIntercepter:onRequestFailed: ");
                        }
                    };

                    ProfileManager.getInstance().loadUserProfileImage(userId, profileCallback);
                }
            }
        }

        // Runs once per batch, however many events were skipped, so the hash is reloaded even when
        // no profile callback reports a change.
        KandyApplication.getInstance().loadAlienContactsHash(true);
    }

    /**
     * Returns true only when the table has no alien contact for userId and the same name, paired
     * with EOFServiceId, is not in the native contacts. Either hit returns false.
     */
    private boolean shouldCreateNewAlienContactInDB(@NonNull FringContactsTable fringTable, UserId userId) {
        if (fringTable.hasAlienContact(userId)) {
            LogManager.logger.verbose("EventIntercepter:shouldCreateNewAlienContactInDB:  userExistsInTable " + userId);
            return false;
        }

        // The native lookup ignores userId's own service and always pairs the name with
        // EOFServiceId.
        final String eofIdString = new UserId(userId.getName(), TServiceId.EOFServiceId).toString();
        if (!GsmContact.isFringUserInNativeDb(eofIdString)) {
            LogManager.logger.verbose("EventIntercepter:shouldCreateNewAlienContactInDB: return true " + userId);
            return true;
        }

        LogManager.logger.verbose("EventIntercepter:shouldCreateNewAlienContactInDB:  FringUserInNativeDB " + userId);
        return false;
    }

}

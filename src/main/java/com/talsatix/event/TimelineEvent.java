/*
 * Base for events shown in the timeline and call history. It adds a resolved contact (buddy),
 * sender and group fields, and static helpers that build displayed lists. The contact comes from
 * setBuddy, from resolution in setUserId or readFromCursor, or is created lazily by getBuddy, and
 * setBuddy keeps userId in step with it. mergeWithFilter combines two event lists into one ordered
 * list. It can fold events of the same number together and keep only events whose title matches a
 * filter; addDateHeaders can then insert day separators. setGroupType, setUserId2 and
 * setDisplayName2 mirror their values into the values map, and most display getters return neutral
 * defaults for subclasses to override.
 */
package com.talsatix.event;

import android.content.Intent;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.talsatix.Buddy;
import com.talsatix.ContactFactory;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.chat.feed.StorylineItem;
import com.talsatix.chat2.ChatMessageType;
import com.talsatix.comm.answer.CallException;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.ContactsManager;
import com.talsatix.contacts.db.phones.EventsTable;
import com.talsatix.helpers.DateFormats;
import com.talsatix.log.LogManager;
import com.tortanor.ui.BaseKandyActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public abstract class TimelineEvent extends BaseEvent {


    protected Buddy buddy;

    public int displayMode = 1;

    /**
     * getAttachments returns this list itself; CallEvent treats a non-empty list as the cue to
     * open the dialer.
     */
    private   ArrayList<com.ixroto.kandy.api.services.f.k> attachments  = new ArrayList<com.ixroto.kandy.api.services.f.k>();
    private   UserId                     userId2;
    private   String                     displayName2;
    private   ChatMessageType            groupType;
    /**
     * The device date format, built on the first getFormattedDate call and shared by every event
     * afterwards.
     */
    private   static DateFormat          dateFormat;


    public TimelineEvent() {
    }
    /**
     * Built lazily and cached. A contact stored in the alien contacts hash under this user's name
     * is reused; otherwise a new GsmContact is made from userId and recordId. userId must be
     * non-null on the first call.
     */
    public Buddy getBuddy() {
        if (buddy == null) {
            final UserId userId    = this.userId;
            final long   contactId = recordId;
            buddy = (KandyApplication.getInstance().getAlienContactsHash()
                                             .containsKey(userId.getName()) ? KandyApplication.getInstance().getAlienContactsHash()
                                                                                                                   .get(userId.getName())
                                                                            : new GsmContact(userId,
                                                                                             contactId));
        }
        return buddy;
    }

    /**
     * userId is taken from the buddy, so the two match after this call; the cast requires a
     * GsmContact.
     */
    public final void setBuddy(@NonNull Buddy buddy) {
        this.buddy = buddy;
        userId = buddy.getUserId();
        applyContact(((GsmContact) buddy));
    }


    @Override
    public void setUserId(UserId userId) {
        super.setUserId(userId);
        // Resolves a contact again only when there is none or it belongs to another user, so
        // setting the same id again keeps the current contact.
        if (buddy == null || !buddy.getUserId().equals(userId)) {
            setBuddy(ContactFactory.resolveContact(userId, null));
        }
    }

    /**
     * An event whose buddy is on EOFEchoServiceId is not written and -1 is returned. Events
     * without a buddy or user id are inserted.
     */
    @Override
    public long store(@NonNull EventsTable table) {
        if (buddy != null) {
            UserId        userId        = buddy.getUserId();
            if (userId != null) {
                TServiceId    serviceId = userId.getServiceId();
                if ((serviceId != null) && (serviceId == TServiceId.EOFEchoServiceId)) { return -1; }
            }
        }
        return table.insert(this);
    }
    @Override
    @Nullable public String getTitle() {
        return displayName;
    }


    @Override
    @Nullable public String getDetail() {
        return getTitle();
    }

    /**
     * Merge two lists of events.
     * When equal just leave one.
     * @param inListA list of events.
     * @param inListB list of events.
     * @param filter filter string
     * @param isReversOrder indication if the order should be ascending or desending
     * @param groupByUserId indication if we should merge similar userId events.     
     * @return the merged list.
     */
    @Nullable public static ArrayList<BaseEvent> mergeWithFilter(@NonNull ArrayList<BaseEvent> inListA,
                                                                 @NonNull ArrayList<BaseEvent> inListB,
                                                                 String                        filter,
                                                                 boolean                     isReversOrder,
                                                                 boolean                     groupByUserId) {
        LogManager.logger.c("BuddyRelatedEvent MergeWithFilter: GET EV START MERGE");

        Pattern pattern = null;
        LogManager.logger.c("BuddyRelatedEvent MergeWithFilter: filter " +filter);
        LogManager.logger.c("BuddyRelatedEvent MergeWithFilter: groupByUserId " +groupByUserId);


        if (TextUtils.isEmpty(filter) == false) {
            try {
                // The filter is used as a case-insensitive regex placed after a word boundary:
                // "an" matches "Lee Anna" but not "Dan". An invalid regex is logged and leaves
                // pattern null, which turns filtering off.
                pattern = Pattern.compile("\\b"+filter, Pattern.CASE_INSENSITIVE);
            } catch (PatternSyntaxException exception){
                LogManager.logger.d("BuddyRelatedEvent::MergeWithFilter failed to compile pattern "+filter);
            }
        }

        ArrayList<BaseEvent> out           = new ArrayList<BaseEvent>(inListA.size() + inListB.size());
        CopyOnWriteArrayList<BaseEvent>      tmp0      = new CopyOnWriteArrayList<BaseEvent>();
        CopyOnWriteArrayList<BaseEvent> tmp1 = new CopyOnWriteArrayList<BaseEvent>();

        // The copies keep the caller's lists unchanged by the removals below, but setUnread still
        // changes the shared event objects.
        tmp0.addAll(inListA);
        tmp1.addAll(inListB);

        // 1. Merge events of the same user into one, summing their unread counts.
        if (groupByUserId && !tmp0.isEmpty() && !tmp1.isEmpty()) {
            for (int i0 = 0; i0 < tmp0.size(); i0++) {
                for (int i1 = 0; i1 < tmp1.size(); i1++) {
                    UserId userId0 = null;
                    UserId userId1 = null;
                    boolean   equals  = false;
                    String    nameA   = null;
                    String    nameB   = null;

                    // Every event reaching this point needs a non-null user id and timestamp.
                    // Names are compared only after keeping only their digits.
                    userId0 = tmp0.get(i0).getUserId();
                    userId1 = tmp1.get(i1).getUserId();
                    nameA   = userId0.getName();
                    nameB   = userId1.getName();

                    // Example: "(12) 345" becomes "12345". A name with no digits becomes empty and
                    // never matches, so ids without digits are never grouped.
                    nameA = com.google.i18n.phonenumbers.PhoneNumberUtil.normalizeDigitsOnly(nameA);
                    nameB = com.google.i18n.phonenumbers.PhoneNumberUtil.normalizeDigitsOnly(nameB);
                    if(!TextUtils.isEmpty(nameB) && !TextUtils.isEmpty(nameA)){
                        equals = nameA.equals(nameB);
                    }


                    if (equals == true) {
                        Date date0 = tmp0.get(i0).getTimestamp();
                        Date date1 = tmp1.get(i1).getTimestamp();
                        boolean isItem0Older = false;

                        // With isReversOrder false, the A event is dropped when it is later than
                        // the B event; with true, when it is earlier. Equal timestamps always drop
                        // the B event.
                        if(isReversOrder)
                        {
                            isItem0Older = date0.before(date1);
                        }
                        else
                        {
                            isItem0Older = date0.after(date1);
                        }

                        int  unreadCount = tmp0.get(i0).getUnread() + tmp1.get(i1).getUnread();

                        // Dropping A gives the sum to B and breaks out; i0-- makes the outer loop
                        // revisit the same index, which now holds the next A event. Dropping B
                        // keeps scanning, so several B matches all fold into one A event.
                        if (isItem0Older) {
                            tmp1.get(i1).setUnread(unreadCount);
                            tmp0.remove(i0);
                            i0--;
                            break;
                        } else {
                            tmp0.get(i0).setUnread(unreadCount);
                            tmp1.remove(i1);
                            i1--;
                        }
                    }
                }
            }
        }

        // As long as both lists have items fill the new list by date added
        int i0 = tmp0.size()-1;
        int i1 = tmp1.size()-1;
        // Both lists are walked from their last element, and each pick is inserted at index 0 of
        // out, so the output keeps the inputs' order. Example with isReversOrder false and
        // ascending inputs A=[t1,t3], B=[t2]: t3 is taken, then t2, then leftover t1, giving
        // [t1,t2,t3]. With isReversOrder true the earlier item is taken first, which gives the
        // same kind of result for inputs sorted newest first.
        while ((i0 >= 0) && (i0 < tmp0.size()) && (i1 >= 0) && (i1 < tmp1.size())) {
            Date date0 = tmp0.get(i0).getTimestamp();
            Date date1 = tmp1.get(i1).getTimestamp();

            // Events with equal timestamps count as one: only the A event is kept and the B event
            // is skipped, even if the two are unrelated.
            if (date0.equals(date1)) {
                addIfMatches(tmp0.get(i0--), out, pattern);
                i1--;
            } else {

                if(isReversOrder)
                {
                    if (date1.after(date0)) {
                        addIfMatches(tmp0.get(i0--), out, pattern);
                    } else {
                        addIfMatches(tmp1.get(i1--), out, pattern);
                    }
                }
                else
                {
                    if(date0.after(date1)) {
                        addIfMatches(tmp0.get(i0--), out, pattern);
                    } else {
                        addIfMatches(tmp1.get(i1--), out, pattern);
                    }
                }
            }
        }
        // there are some items from list zero left so let's copy them to out
        while (i0 >= 0) {
            addIfMatches(tmp0.get(i0--), out, pattern);
        }
        // same with list one
        while (i1 >= 0) {
            addIfMatches(tmp1.get(i1--), out, pattern);
        }




        LogManager.logger.c("BuddyRelatedEventgetEvents: GET EV FINISH MERGE");

        // isTimeline is false here, so addDateHeaders returns out unchanged.
        out = addDateHeaders(out, false);

        return out;
    }

    /**
     * With a pattern set, items must be TimelineEvents and an event with a null title is dropped;
     * a match may occur anywhere in the title. Filtering runs after grouping, so a summed unread
     * count can include events that are then filtered out.
     */
    private static boolean addIfMatches(BaseEvent item, @NonNull ArrayList<BaseEvent> out, @Nullable Pattern pattern) {
        if (pattern != null) {
            String title = ((TimelineEvent) item).getTitle();
            if (title == null || !pattern.matcher(title).find()) {
                return false;
            }
        }
        out.add(0, item);
        return true;
    }


    /**
     * Adds a date header before the first chat event of each day.
     * Other events that start a new day are marked merged instead.
     *
     * @param      in          list of events.
     * @param      isTimeline  whether headers should be added at all.
     *
     * @return     the list with headers, or {@code in} when nothing is added.
     */
    @Nullable public static ArrayList<BaseEvent> addDateHeaders(@Nullable ArrayList<BaseEvent> in, boolean isTimeline) {
        if (!isTimeline || in == null || in.size() == 0) {
            return in;
        }

        ArrayList<BaseEvent>      out         = new ArrayList<BaseEvent>();
        Date                      lastDate    = null;
        BaseEvent                 event       = null;

        // Days are compared as formatted date strings in the default time zone.
        DateFormat                dateFormat = new SimpleDateFormat("yyyy/M/dd", Locale.ENGLISH);

        // go through each item in temporary list
        for (BaseEvent item : in) {
            // lastDate is updated for every item, so a day whose first item is not a chat event
            // gets no header, even if chat events follow on that day.
            if ((lastDate == null) || !dateFormat.format(lastDate).equals(dateFormat.format(item.getTimestamp()))) {
                if (item.getEventType() == EventType.CHAT_INCOMING
                    || item.getEventType() == EventType.CHAT_OUT_GOING
                    || item.getEventType() == EventType.GROUP_CHAT) {
                    Date itemDate = item.getTimestamp();
                    // The header is itself marked merged, carries the item's timestamp and is
                    // placed directly before that item.
                    event = new StorylineItem(EventType.TIME_LINE_DATE);
                    event.markMerged();
                    event.setTimestamp(itemDate);
                    out.add(event);
                } else {
                    item.markMerged();
                }
            }

            lastDate = item.getTimestamp();
            out.add(item);
        }

        return out;
    }

    @Override
    public void readFromCursor(@NonNull Cursor c) throws CallException {
        super.readFromCursor(c);
        // If the lookup returns null, displayName stays as read, and a later getBuddy builds a
        // contact lazily.
        buddy = ContactsManager.getContactByUserId(userId, ContactsManager.ContactBuildMode.NONE);

        if ((this instanceof FixedNameEvent) || (this instanceof IncomingHuntGroupCallEvent)) {
            // These events keep their own display name.
        } else {
            if (buddy != null) {
                String name = buddy.getName();
                if (!TextUtils.isEmpty(name)) {
                    displayName = buddy.getName();
                }
            }
        }
    }

    /**
     * Performs only the base read, without the contact lookup or the display name override.
     */
    @Deprecated
    public final void restoreFromCursor(@NonNull final Cursor c) throws CallException { super.readFromCursor(c); }

    /**
     * Folds a run of events. A new event matching the previous one is absorbed by it, and the
     * previous one is returned. Otherwise the previous one is flushed to log and the new one
     * becomes current. With no previous event, log is left unchanged.
     */
    @Nullable public static TimelineEvent mergeEvent(@NonNull  TimelineEvent newEv,
                                                     @Nullable TimelineEvent oldEv,
                                                     @NonNull  ArrayList<BaseEvent> log) {
        if (oldEv != null) {
            if (newEv.isSameEvent(oldEv)) {
                oldEv.mergeWith(newEv);
                newEv = oldEv;
            } else {
                log.add(oldEv);
            }
        }
        return newEv;
    }



    public   final ArrayList<com.ixroto.kandy.api.services.f.k> getAttachments() { return attachments; }



    @Nullable
    public static com.ixroto.kandy.api.services.f.k openDialer() {
        if (KandyApplication.getInstance().getUserSession() != null) {
            KandyApplication.getInstance().getUserSession().getSelfRecord().getUserId();
        } else {
            final String username = KandyApplication.getInstance().getUsername();
            if (username != null) {
                new UserId(username, TServiceId.EOFServiceId);
            }
        }

        return null;
    }


    /**
     * Returns false without a user id; otherwise the result is userId.isRestricted().
     */
    public boolean isValidUser() {
        if (userId == null)
        {
            return false;
        }
        else
        {
            return userId.isRestricted();
        }
    }


    public abstract int getTitleRes();

    
    public abstract  int getLayoutRes2();
    
    public abstract int getSubtitleRes();

    public static boolean isHuntGroupCall(TimelineEvent item) {
        if(item.getEventType() ==  EventType.MISSED_HUNT_GROUP_CALL
           || item.getEventType() == EventType.INCOMING_HUNT_GROUP_CALL
           || item.getEventType() == EventType.UNANSWERED_HUNT_GROUP_CALL)
        {
            return true;
        }
        return false;
    }

    /**
     * @return The proper formatted date. If the event was on the current date we return its time, otherwise we return the date.
     */
    public final String getFormattedDate() {

        // Date format from the device settings.
        if (dateFormat == null) {
            // Built once from the app context and then reused for all events.
            dateFormat = android.text.format.DateFormat.getDateFormat(KandyApplication.getInstance().getAppContext());
        }

        // If the timestamp formats the same as today, we show the time, otherwise we show the date.
        if (dateFormat.format(timestamp).equals(dateFormat.format(System.currentTimeMillis()))) {
            return DateFormats.createTimeFormat().format(timestamp);
        } else {
            String  defaultLanguage = FeatureConfig.getString("default_app_language");
            String  appLanguage     = KandyApplication.getInstance().getStartPreferences().getString("USER_SELECTED_LANGUAGE",
                                                                                             defaultLanguage);

            // Without a custom pattern the device date format is used. With one, the locale is the
            // device's when the stored language is "automatic", and otherwise one built from the
            // stored code. For example, pattern "d MMM" with "fr" gives "5 mars" for 5 March.
            String fromJSON = FeatureConfig.getString("feature_custom_date_format");
            if (TextUtils.isEmpty(fromJSON)) {
                return dateFormat.format(timestamp);
            } else {
                if (appLanguage.equals("automatic")) {
                    return new SimpleDateFormat(fromJSON, KandyApplication.getInstance().getAppContext().getResources().getConfiguration().locale).format(timestamp);
                } else {
                    return new SimpleDateFormat(fromJSON, new Locale(appLanguage)).format(timestamp);
                }
            }
        }
    }

    @Override
    public boolean isSameEvent(@NonNull BaseEvent otherEvent) {
        if(otherEvent.userId == null){
            return false;
        }
        return otherEvent.userId.equals(userId) && otherEvent.getEventType() == this.getEventType();
    }

    public final UserId getUserId2() { return userId2; }


    /**
     * Each of these setters writes its value into values under a fixed key (group_type, sender_id,
     * display_name) as well as into the field.
     */
    public final void setGroupType(@NonNull ChatMessageType messageGroupType) {
        groupType = messageGroupType;
        values.put("group_type", Integer.valueOf(messageGroupType.getValue()));
    }

    public final void setUserId2(@NonNull UserId userId2) {
        this.userId2 = userId2;
        values.put("sender_id", userId2.getName());
    }

    /**
     * Precedence: a non-empty displayName2, then the userId2 name, then getDisplayName().
     */
    public final String getDisplayName3() {
        if (TextUtils.isEmpty(displayName2)) {
            if (userId2 == null) {
                return getDisplayName();
            } else {
                return userId2.getName();
            }
        } else {
            return displayName2;
        }
    }

    public final void setDisplayName2(String displayName2) {
        this.displayName2 = displayName2;
        values.put("display_name", displayName2);
    }

    public int getDescriptionColor() { return R.color.history_list_item_description_color; }

    public int getTextColor() { return R.color.call_log_call_type_color; }

    public int getCallTypeColor() { return R.color.call_log_call_type_color; }

    @Override
    public void startAction(BaseKandyActivity context) {}

    @Override
    public boolean isIncoming() { return false; }

    /**
     * Null by default, so isHuntGroupCall and the chat checks in addDateHeaders treat the event as
     * none of their types.
     */
    @Override
    @Nullable public EventType getEventType() { return null; }

    @Nullable public static String getDefaultTitle() { return null; }

    @Override
    public int getIconRes() { return 0; }

    @Override
    @Nullable public CharSequence getLabel() { return null; }

    @Override
    public int getColorRes() { return 0; }

    @Override
    @Nullable public String getSubtitle() { return null; }

    @Override
    @Nullable public String getContactName() { return null; }

    @Override
    @Nullable public String getTag() { return null; }

    @Override
    @Nullable public Intent getIntent() { return null; }

    public int getCategory() { return 0; }


    /**
     * CallEvent's constructor passes this value to getStringResource, so CallEvent subclasses need
     * to return a string resource id here instead of -1.
     */
    public int getSortOrder2()
    {
        return -1;
    }

}

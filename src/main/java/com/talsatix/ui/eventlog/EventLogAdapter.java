/*
 * Feeds an ExpandableListView with call-log events: each group is one TimelineEvent and its
 * children are that event's attachments. loadEvents replaces the whole event list with the result
 * of EventLogHelper.getEventsForTypes, with consecutive events merged. getGroupView binds a row on
 * each call. The MultiSelectManager from SelectionCallbacks decides whether the checkbox, arrow
 * and time are shown and what clicks do. Scroll state from onScrollStateChanged is passed into
 * avatar loading, and onSelectionChanged rebinds every row so the checkboxes match the manager's
 * selection.
 */
package com.talsatix.ui.eventlog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixroto.kandy.api.services.f.k;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.ContactFactory;
import com.talsatix.R;
import com.talsatix.TimelineAdapter;
import com.talsatix.UserId;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.ContactsActionsHelper;
import com.talsatix.event.BaseEvent;
import com.talsatix.event.EventType;
import com.talsatix.event.GroupContactEvent;
import com.talsatix.event.TimelineEvent;
import com.talsatix.log.LogManager;
import com.talsatix.ui.AvatarView;
import com.talsatix.ui.ColorStyle;
import com.talsatix.ui.CustomSelectorLinearLayout;
import com.talsatix.ui.MultiSelectManager;
import com.talsatix.ui.addressbook.ImageDownloader;
import com.tortanor.ui.BaseKandyActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.MissingFormatArgumentException;
import java.util.Vector;

/**
 * Event log adapter
 */
public final class EventLogAdapter extends BaseExpandableListAdapter implements AbsListView.OnScrollListener,
        MultiSelectManager.ListCallback<BaseEvent> {

    /**
     * The default data to be filtered and displayed
     */
    public static final EventType CALL_LOG_TYPES[] = {
            EventType.INCOMING_VOICE_CALL,
            EventType.OUTGOING_VOICE_CALL,
            EventType.INCOMING_VIDEO_CALL,
            EventType.OUTGOING_VIDEO_CALL,
            EventType.INCOMING_VIDEO_CONFERENCE_CALL,
            EventType.ANSWERED_ON_OTHER_DEVICE,
            EventType.OUTGOING_VOICE_CONFERENCE_CALL,
            EventType.INCOMING_VOICE_CONFERENCE_CALL,
            EventType.MISSED_CONFERENCE_CALL,
            EventType.MISSED_VIDEO_CALL,
            EventType.MISSED_VOICE_CALL,
            EventType.OUTGOING_VIDEO_CONFERENCE_CALL,
            EventType.FRINGOUT_CALL,
            EventType.MVAS_CALL,
            EventType.SIP_OUT_CALL,
            EventType.FRINGIN_CALL,
            EventType.MISSED_FRINGIN_CALL,
            EventType.UNANSWERED_FRING_OUT_CALL,
            EventType.UNANSWERED_FRING_IN_CALL,
            EventType.UNANSWERED_INCOMING_VIDEO_CALL,
            EventType.UNANSWERED_INCOMING_VOICE_CALL,
            EventType.UNANSWERED_OUTGOING_VIDEO_CALL,
            EventType.UNANSWERED_OUTGOING_VOICE_CALL,
            EventType.CALL_FAILED,
            EventType.MISSED_HUNT_GROUP_CALL,
            EventType.INCOMING_HUNT_GROUP_CALL,
            EventType.UNANSWERED_HUNT_GROUP_CALL
    };

    /**
     * Caches a row's child views so findViewById runs only when a row is inflated. The holder is
     * stored as the row's tag, and event holds the event last bound to it, which the row click
     * listeners read.
     */
    public static final class ViewHolder {
        public TextView timeView;
        public TextView nameView;
        public TextView callTypeView;
        public TextView destinationView;
        public ImageView callTypeIconView;
        public TextView missedCountView;
        public TimelineEvent event;
        public ImageView arrowView;
        public LinearLayout callTypeLayout;
        public LinearLayout groupCallTypeLayout;
        public ImageView groupCallTypeIcon;
        public TextView groupCallTypeView;

        public CheckBox selectionCheckBox;

        public CustomSelectorLinearLayout rowLayout;
        public AvatarView avatarView;
    }

    /**
     * The host supplies the MultiSelectManager, which is queried on every bind and every click, so
     * it must be available from construction onward.
     */
    public interface SelectionCallbacks {
        public MultiSelectManager<BaseEvent> multiSelecteManager();
        public void setRegularSelectListeners();
        public void activateEvent(BaseEvent event);
    }

    /**
     * Group positions index directly into this list. getAll hands out this same reference, so
     * replacing it in loadEvents is what the multi-select manager sees next.
     */
    ArrayList<BaseEvent> events = new ArrayList<>();
    /**
     * Rebuilt from CALL_LOG_TYPES by resetCallTypes and passed as the type filter to the database
     * query.
     */
    Vector<EventType> callTypes;

    BaseKandyActivity activity;

    private LayoutInflater inflater;
    private Typeface lightFont;

    private Typeface normalFont;

    /**
     * True while the list is touch-scrolling or flinging. It is passed to updateAvatarView on each
     * bind.
     */
    private boolean scrolling;

    final SelectionCallbacks listener;

    public ImageDownloader addressBook;

    /**
     * Calls adapter constructor
     */
    public EventLogAdapter(BaseKandyActivity activity, SelectionCallbacks listener) {
        addressBook = KandyApplication.getInstance().getSharedConfig();

        inflater = (LayoutInflater) KandyApplication.getInstance().getAppContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        callTypes = new Vector<>();
        // Must follow the creation of the Vector on the line above, or resetCallTypes would
        // dereference null.
        resetCallTypes();
        normalFont = KandyApplication.getInstance().getFont(R.string.font_base_normal);
        this.activity = activity;
        lightFont = KandyApplication.getInstance().getFont(R.string.font_base_light);

        this.listener = listener;
        // The listener is used right away, so it must be non-null and its manager ready. The
        // regular listeners are installed only when the action bar mode is off.
        if(!listener.multiSelecteManager().isActionBarEnabled()) {
            listener.setRegularSelectListeners();
        }
    }

    /**
     * Clearing before adding restores exactly the 27 CALL_LOG_TYPES entries, with no duplicates,
     * whatever callTypes held before.
     */
    private void resetCallTypes() {
        callTypes.clear();
        for (EventType eventType : CALL_LOG_TYPES) {
            callTypes.add(eventType);
        }
    }

    /**
     * Applies a new filter, reloading all data
     *
     * @param filter the text filter
     */
    public final void applyFilter(String filter) {
        // Types are reset before loading, so the query always uses the full default type list.
        // loading runs on the calling thread, and nothing here calls notifyDataSetChanged, so the
        // caller must do that.
        resetCallTypes();
        loadEvents(filter);
    }

    public final void loadEvents(String filter) {
        // The final true merges consecutive events into conversation groups. A null filter passes
        // straight through to the query.
        events = com.talsatix.ui.eventlog.EventLogHelper.getEventsForTypes(filter, callTypes, true);

        // Each element is cast to TimelineEvent, so the list must contain only TimelineEvents.
        // getAttachments is called for each one and its result discarded.
        for(BaseEvent e : events) {
            TimelineEvent te = (TimelineEvent) e;
            te.getAttachments();
        }
    }

    @Override
    @Nullable
    public final Object getChild(int groupPosition, int childPosition) {
        // Returns null when the event has no attachment list. Otherwise childPosition must be
        // below the list size, which getChildrenCount guarantees for the widget.
        ArrayList<k> attachments = ((TimelineEvent) events.get(groupPosition)).getAttachments();
        return attachments != null ? attachments.get(childPosition) : null;
    }

    @Override
    public final long getChildId(int groupPosition, int childPosition) {
        return 1;
    }

    @Override
    public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        return convertView;
    }

    @Override
    public final int getChildrenCount(int groupPosition) {
        // A null attachment list counts as 0 children, so such a group expands to nothing.
        ArrayList<k> attachments = ((TimelineEvent) events.get(groupPosition)).getAttachments();
        return attachments != null ? attachments.size() : 0;
    }

    @Override
    public final Object getGroup(int groupPosition) {
        return events.get(groupPosition);
    }

    @Override
    public final int getGroupCount() {
        return events.size();
    }

    @Override
    public final long getGroupId(int groupPosition) {
        return 1;
    }

    @Override
    public final View getGroupView(final int groupPosition, boolean isExpanded, @Nullable View convertView,
            @NonNull ViewGroup parent) {
        // Binds one group row. Everything that varies between rows is set or reset here, because
        // rows are recycled and still carry the previous event's state.
        ViewHolder holder;

        int callTypeTxtRes;
        // A fresh row is inflated without a parent, its views are looked up once into the holder,
        // and the holder is stored as the tag for later reuse.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.call_log_list_item, null);

            holder.nameView = (TextView) convertView.findViewById(R.id.txtContactName);
            holder.missedCountView = (TextView) convertView.findViewById(R.id.txtNumOfMissedCalls);
            holder.callTypeView = (TextView) convertView.findViewById(R.id.txtCallType);
            holder.callTypeIconView = (ImageView) convertView.findViewById(R.id.imgCallType);
            holder.destinationView = (TextView) convertView.findViewById(R.id.txtCallDestination);
            holder.timeView = (TextView) convertView.findViewById(R.id.txtTimePassed);
            holder.rowLayout = (CustomSelectorLinearLayout) convertView.findViewById(R.id.layRow);
            holder.arrowView = (ImageView)convertView.findViewById(R.id.callLogArrow);

            holder.groupCallTypeLayout = (LinearLayout) convertView.findViewById(R.id.layGroupCallType);
            holder.callTypeLayout = (LinearLayout) convertView.findViewById(R.id.layCallType);
            holder.groupCallTypeIcon = (ImageView) convertView.findViewById(R.id.imgGroupCallType);
            holder.groupCallTypeView = (TextView) convertView.findViewById(R.id.txtGroupCallType);
            holder.selectionCheckBox = (CheckBox) convertView.findViewById(R.id.multiselection_check);
            holder.avatarView = (AvatarView) convertView.findViewById(R.id.callerAvatar);

            // The avatar click listener is attached only when the row is inflated, so the feature
            // flag is read at inflation time. The position it needs comes from the tag that is set
            // on every bind.
            if(FeatureConfig.getBoolean2("featureEnable_open_contact_info_from_contact_avatar_in_buddy_list")) {
                holder.avatarView.setOnClickListener(new ContactAvatarClickListener());
            }

            CustomSelectorLinearLayout selectorLayout = holder.rowLayout;
            TextView rowName = holder.nameView;
            TextView rowMissedCounter = holder.missedCountView;
            TextView rowContext = holder.timeView;

            // Registers the name, missed-count and time text views, each with its color resource,
            // on the row's selector layout.
            ColorStyle nameColorStyle = new ColorStyle(rowName, R.color.text_color);
            ColorStyle countColorStyle = new ColorStyle(rowMissedCounter, R.color.text_color);
            ColorStyle contextColorStyle = new ColorStyle(rowContext, R.color.call_log_time_color);

            ArrayList<ColorStyle> items = new ArrayList<>();
            items.add(nameColorStyle);
            items.add(countColorStyle);
            items.add(contextColorStyle);
            selectorLayout.setItems(items);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Rewritten on every bind because a recycled row may now show a different position.
        // ContactAvatarClickListener reads this tag.
        holder.avatarView.setTag(groupPosition);

        // Set font
        holder.missedCountView.setTypeface(lightFont);
        holder.callTypeView.setTypeface(lightFont);
        holder.timeView.setTypeface(normalFont);
        holder.destinationView.setTypeface(lightFont);
        holder.nameView.setTypeface(lightFont);

        // Set data
        holder.event = (TimelineEvent) events.get(groupPosition);
        // The value is used as a string resource id, and -1 means there is no text. Both branches
        // below check for -1.
        callTypeTxtRes = holder.event.getSortOrder2();

        holder.callTypeView.setTextColor(KandyApplication.getInstance().getAppContext().getResources().getColor(holder
                .event.getTextColor()));

        int consecutiveCount = holder.event.getConsecutiveCount();
        // Shown only for runs of more than one. For example, a count of 3 displays " (3)". The
        // else branch must hide it because the view may be recycled.
        if (consecutiveCount > 1) {
            holder.missedCountView.setVisibility(View.VISIBLE);
            holder.missedCountView.setText(" (" + holder.event.getConsecutiveCount() + ")");
        }
        else {
            holder.missedCountView.setVisibility(View.GONE);
        }

        // The contact is resolved on every bind and gets the event's record id. The arrow click
        // listeners below capture it.
        final GsmContact contact = ContactFactory.resolveContact(holder.event.getUserId(), null);
        contact.setContactId(holder.event.getRecordId());

        String displayName;

        // Group events show their own title. All other events show the resolved contact name.
        if(holder.event instanceof GroupContactEvent) {
            GroupContactEvent e = (GroupContactEvent) holder.event;
            displayName = e.getTitle();
        }
        else {
            displayName = contact.getName();
        }

        setNameText(holder, displayName);

        final ArrayList<k> attachments = holder.event.getAttachments();
        if(attachments != null) {
            // A valid user with two or more attachments gets the group layout and hides the
            // single-call layout and destination. With zero or one attachment, the single-call
            // layout is shown instead, plus the destination when a cached phone type exists.
            if (holder.event.isValidUser() && attachments.size() > 1) {
                holder.groupCallTypeLayout.setVisibility(View.VISIBLE);
                holder.groupCallTypeIcon.setImageResource(holder.event.getIconRes());
                if (callTypeTxtRes != -1) {
                    holder.groupCallTypeView.setText(KandyApplication.getInstance().getStringResource(callTypeTxtRes));
                } else {
                    holder.groupCallTypeView.setText("");
                }
                holder.callTypeLayout.setVisibility(View.GONE);
                holder.destinationView.setVisibility(View.GONE);
            } else {
                if (callTypeTxtRes != -1) {
                    holder.callTypeView.setVisibility(View.VISIBLE);
                    holder.callTypeView.setText(KandyApplication.getInstance().getStringResource(callTypeTxtRes));
                } else {
                    // A missing text resource is only logged; the call-type text is hidden rather
                    // than left blank.
                    LogManager.logger.warn("CallLogAdapter::getView failed to get log text for event type " +
                            holder.event.getEventType());
                    holder.callTypeView.setVisibility(View.GONE);
                }
                holder.callTypeLayout.setVisibility(View.VISIBLE);
                holder.callTypeIconView.setImageResource(holder.event.getIconRes());
                holder.groupCallTypeLayout.setVisibility(View.GONE);
                GsmContact.PhoneType phoneType = holder.event.getCachedPhoneType();
                if (phoneType != null) {
                    holder.destinationView.setVisibility(View.VISIBLE);
                    holder.destinationView.setText(phoneType.toString());
                } else {
                    holder.destinationView.setVisibility(View.GONE);
                }
            }
        }

        // The arrow is green only when the group is expanded, the user is valid, and the event has
        // a non-empty attachment list. Otherwise it uses the normal call-log arrow.
        if(!listener.multiSelecteManager().isMultiSelecting()) {
            holder.arrowView.setVisibility(View.VISIBLE);
            if(isExpanded && holder.event.isValidUser() && holder.event.getAttachments() != null && !holder.event.getAttachments().isEmpty()) {
                holder.arrowView.setImageResource(R.drawable.group_green_arrow);
            } else {
                holder.arrowView.setImageResource(R.drawable.call_log_arrow);
            }
            // For an invalid user, a tap on the arrow opens the calls-only timeline when the
            // timeline section is visible, or else the profile when that flag is on. Otherwise the
            // arrow is hidden. For valid users, any old listener is removed, because a recycled
            // row may carry one and expansion is handled by the row click.
            if(holder.event.isValidUser() == false) {
                if(FeatureConfig.isTimelineSectionVisible()) {  // Timeline section is visible
                    holder.arrowView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ContactsActionsHelper.startTimelineForContact(contact, activity, TimelineAdapter.TimelineFilter.CALLS_ONLY);
                        }
                    });
                }
                else if(FeatureConfig.getBoolean2("featureShow_arrow_contact_info_in_call_log")) {    // Open contact info by click on arrow
                    holder.arrowView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ContactsActionsHelper.openProfile(contact, activity);

                        }
                    });
                }
                else {      // Hide arrow
                    holder.arrowView.setVisibility(View.GONE);
                }
            } else {
                holder.arrowView.setOnClickListener(null);
                holder.arrowView.setClickable(false);
            }
        }
        else {
            // INVISIBLE keeps the arrow's space while multi-selecting, so rows do not reflow when
            // the mode toggles.
            holder.arrowView.setVisibility(View.INVISIBLE);
        }

        holder.avatarView.updateAvatarView(
                FeatureConfig.getBoolean2("featureShow_call_log_caller_icon"),
                contact,
                scrolling
        );

        // Both the checkbox visibility and its checked state are reapplied on every bind, so a
        // recycled row never shows a stale selection.
        holder.selectionCheckBox.setVisibility(listener.multiSelecteManager().isMultiSelecting() ?
                View.VISIBLE : View.GONE);
        holder.selectionCheckBox.setChecked(listener.multiSelecteManager().isSelected(holder.event));

        // The time is hidden in multi-select mode. If formatting throws a missing-argument or
        // missing-resource exception, the raw timestamp's toString is shown instead.
        if(listener.multiSelecteManager().isMultiSelecting()) {
            holder.timeView.setVisibility(View.INVISIBLE);
        }
        else {
            try {
                holder.timeView.setText(holder.event.getFormattedDate());
                holder.timeView.setVisibility(View.VISIBLE);
            }
            catch (MissingFormatArgumentException | Resources.NotFoundException ex) {
                holder.timeView.setText(holder.event.getTimestamp().toString());
                holder.timeView.setVisibility(View.VISIBLE);
            }
        }

        // The cast requires this adapter to be attached to an ExpandableListView. A different
        // parent would throw ClassCastException.
        final ExpandableListView expandableList = (ExpandableListView)parent;
        // Row listeners are installed only in action-bar mode. A long press starts multi-selection
        // with the current group count, and a tap either toggles selection, starts the event's
        // action for an invalid user, or expands and collapses the group for a valid user.
        if(listener.multiSelecteManager().isActionBarEnabled()) {
            holder.rowLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    listener.multiSelecteManager().startMultiSelection(getGroupCount(), holder.event);
                    return true;
                }
            });
            holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        TimelineEvent event = holder.event;
                    if ( listener.multiSelecteManager().isMultiSelecting()) {
                        listener.multiSelecteManager().toggleItem(event);
                        holder.selectionCheckBox.setChecked(listener.multiSelecteManager().isSelected(event));
                    }
                    else {
                        if(!holder.event.isValidUser()) {
                            LogManager.logger.verbose("CallLogAdapter 1 item clicked event : " + holder.event);
                            holder.event.startAction(activity);
                        }
                        else {
                            if (! expandableList.isGroupExpanded(groupPosition)){
                                expandableList.expandGroup(groupPosition);
                            }else {
                                expandableList.collapseGroup(groupPosition);
                            }
                        }
                    }
                }
            });
        }

        // A group expanded before multi-selection began is collapsed on its next bind, so no
        // children are shown while selecting.
        if(listener.multiSelecteManager().isMultiSelecting() && isExpanded) {
            expandableList.collapseGroup(groupPosition);
        }

        return convertView;
    }

    private static void setNameText(@NonNull ViewHolder holder, String displayName) {
        holder.nameView.setText(displayName);
    }

    /**
     * With 3 attachments the result is the default title plus " + 2", and with exactly 1 it is the
     * default title alone. With none or a null list, the event's own title is kept.
     */
    public static String getDisplayName(@NonNull TimelineEvent event) {
        final ArrayList<k> attachments = event.getAttachments();

        String displayName = event.getTitle();

        if(attachments != null) {
            if (attachments.size() > 1) {
                displayName = TimelineEvent.getDefaultTitle()
                        + " + " + (attachments.size() - 1);
            }
            else if(attachments.size() > 0) {
                displayName = TimelineEvent.getDefaultTitle();
            }
        }
        return displayName;
    }

    @Override
    public final boolean hasStableIds() {
        // Both id methods return the constant 1, so the ids cannot identify rows across data
        // changes.
        return false;
    }

    @Override
    public final boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public List<BaseEvent> getAll() {
        // Returns the live list, not a copy, so the manager sees the same objects that the rows
        // bind.
        return events;
    }

    @Override
    public void onSelectionChanged() {
        // Rebinds every visible row so the checkboxes and arrows follow the new selection.
        this.notifyDataSetChanged();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 1 and 2 are AbsListView's touch-scroll and fling states. Any other value leaves the flag
        // unchanged.
        if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            scrolling = false;
        }
        else if (scrollState == 2 || scrollState == 1) {
            scrolling = true;
        }
    }

    /**
     * Opens the profile for the row whose position is in the avatar's tag. The contact is resolved
     * again from the event's user id, so the record id set during binding is not applied here.
     */
    private final class ContactAvatarClickListener implements View.OnClickListener {

        @Override
        public final void onClick(@NonNull View v) {
            // The tag is the Integer set in getGroupView. It indexes the current events list, so
            // it assumes the list has not been replaced since that bind.
            int position = (int) v.getTag();
            TimelineEvent event = (TimelineEvent) events.get(position);
            UserId userId = event.getUserId();
            GsmContact contact = ContactFactory.resolveContact(userId, null);
            ContactsActionsHelper.openProfile(contact, activity);
        }
    }
}

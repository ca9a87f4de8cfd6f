package com.talsatix.ui.eventlog;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talsatix.ContactFactory;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.chat.TypingManager;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.ContactsActionsHelper;
import com.talsatix.db.GroupsTable;
import com.talsatix.event.BaseEvent;
import com.talsatix.event.ChatMessage;
import com.talsatix.event.EventType;
import com.talsatix.event.TimelineEvent;
import com.talsatix.log.LogManager;
import com.talsatix.ui.AvatarView;
import com.talsatix.ui.CounterView;
import com.talsatix.ui.MultiSelectManager;
import com.talsatix.util.ExpiringCache;
import com.tortanor.ui.GroupDetailsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.MissingFormatArgumentException;
import java.util.Vector;

/**
 * Adapter over the message log rows. items stays null until filter() runs, and every row must be a
 * TimelineEvent because getView and the avatar listener cast to it.
 */
public final class MessageLogAdapter extends BaseAdapter implements MultiSelectManager.ListCallback<BaseEvent> {

    private final boolean showAvatarIcon;

    private LayoutInflater inflater;

    private ArrayList<BaseEvent> items;

    private boolean avatarsEnabled;

    final MessageLogHost host;

    private Context context;

    private ExpiringCache<BaseEvent> selectedContacts;

    private Vector<EventType> allowedTypes;

    private final int previewMaxLines = 20;
    /**
     * Previews of 45 or more characters are cut to the first 44 plus "...". For example, a
     * 50-character message shows as 47 characters.
     */
    private final int previewMaxChars = 45;
    private Typeface normalFont;
    private Typeface lightFont;

    /**
     * The filter uses allowedTypes, which is built separately in the constructor and does not
     * include GROUP_CHAT.
     */
    public final static EventType[] DISPLAY_TYPES = {
            EventType.CHAT_INCOMING,
            EventType.CHAT_OUT_GOING,
            EventType.CHAT,
            EventType.GROUP_CHAT,
            EventType.INVITE,
            EventType.INVITE_BY_CALL
    };

    public MessageLogAdapter(MessageLogHost host, Context context) {
        this.showAvatarIcon = FeatureConfig.getBoolean2("featureShow_messages_log_icon");
        // context is replaced by the caller's context below, and the inflater is fetched again
        // from it, so rows inflate with the caller's context.
        this.context =    KandyApplication.getInstance().getAppContext();
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.context = context;
        this.host = host;

        allowedTypes = new Vector<EventType>();
        allowedTypes.add(EventType.CHAT_INCOMING);
        allowedTypes.add(EventType.CHAT_OUT_GOING);
        allowedTypes.add(EventType.CHAT);
        allowedTypes.add(EventType.INVITE);
        allowedTypes.add(EventType.INVITE_BY_CALL);


        selectedContacts = new ExpiringCache<BaseEvent>();
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        normalFont = KandyApplication.getInstance().getFont(R.string.font_base_normal);
        lightFont = KandyApplication.getInstance().getFont(R.string.font_base_light);

        // host may be null here, but getView dereferences it without a check, so rows can only be
        // shown with a non-null host.
        if (this.host != null && !this.host.multiSelectManager().isActionBarEnabled()) {
            this.host.setupRegularSelectListeners();
        }
    }

    /**
     * Returns 0 until filter() has assigned items.
     */
    public final int getCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    /**
     * Null before filter(). A position outside the list throws IndexOutOfBoundsException.
     */
    @Nullable
    public final Object getItem(int position) {
        if (items == null) {
            return null;
        }
        return items.get(position);
    }

    /**
     * The id is the position, so ids change whenever the list is filtered again.
     */
    public final long getItemId(int position) {
        return position;
    }

    @Nullable
    public final View getView(final int position, @Nullable View convertView, final ViewGroup parent) {
        final ViewHolder holder;

        View view;

        if (convertView == null) {

            holder = new ViewHolder();
            view = inflater.inflate(R.layout.message_log_list_item, parent, false);

            holder.rootView = view.findViewById(R.id.rootLayout);
            holder.nameText = (TextView) view.findViewById(R.id.name);
            holder.messageText = (TextView) view.findViewById(R.id.chat_text);
            holder.dateText = (TextView) view.findViewById(R.id.chat_date);
            holder.countView = (CounterView) view.findViewById(R.id.txtCount);
            holder.typingText = (TextView) view.findViewById(R.id.is_typing_text);
            holder.destinationTypeText = (TextView) view.findViewById(R.id.txtMessageDestinationType);

            holder.checkBox = (CheckBox) view.findViewById(R.id.multiselection_check);

            holder.avatar = (AvatarView) view.findViewById(R.id.userAvatar);

            if (FeatureConfig.getBoolean2("featureEnable_open_contact_info_from_contact_avatar_in_buddy_list")) {
                holder.avatar.setOnClickListener(new ContactAvatarClickListener());
            }

            view.setTag(holder);

        } else {
            view = convertView;
            holder = (ViewHolder) convertView.getTag();
        }
        // The avatar click listener reads the row position from this tag and looks the event up in
        // items at click time.
        holder.avatar.setTag(position);

        holder.event = (TimelineEvent) items.get(position);

        // Forwards each touch to the child views so their pressed states follow the row. Returning
        // false leaves click and long-click handling to the row.
        holder.rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                holder.nameText.onTouchEvent(event);
                holder.messageText.onTouchEvent(event);
                holder.dateText.onTouchEvent(event);
                holder.checkBox.onTouchEvent(event);
                return false;
            }
        });

        // Click handlers are set only when multi-select uses the action bar. Otherwise the host's
        // regular listeners from the constructor apply.
        if (this.host.multiSelectManager().isActionBarEnabled()) {

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Starts multi-selection with this row's event. Returning true consumes the
                    // long press, so no click follows.
                    MessageLogAdapter.this.host.multiSelectManager().startMultiSelection(getCount(), holder.event);
                    return true;
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the holder's current event at click time, so a recycled row acts on
                    // the event bound last.
                    final TimelineEvent event = holder.event;
                    if (MessageLogAdapter.this.host.multiSelectManager().isMultiSelecting()) {
                        MessageLogAdapter.this.host.multiSelectManager().toggleItem(event);
                        holder.checkBox.setChecked(MessageLogAdapter.this.host.multiSelectManager().isSelected(event));

                    } else {
                        MessageLogAdapter.this.host.openTimeline(event);
                    }
                }
            });
        }

        holder.nameText.setTypeface(lightFont);
        holder.messageText.setTypeface(lightFont);
        holder.dateText.setTypeface(normalFont);
        holder.destinationTypeText.setTypeface(lightFont);
        holder.typingText.setTypeface(lightFont);

        //handle unread count
        if (!this.host.multiSelectManager().isMultiSelecting() && holder.event.getUnread() > 0) {
            holder.countView.setVisibility(View.VISIBLE);
            holder.countView.setCount(holder.event.getUnread());
        } else {
            holder.countView.setVisibility(View.INVISIBLE);
        }

        if (holder.event.getCachedPhoneType() != null) {
            holder.destinationTypeText.setVisibility(View.VISIBLE);
            // Shows the phone type followed by a colon, e.g. "Mobile:".
            holder.destinationTypeText.setText(holder.event.getCachedPhoneType().toString() + ":");
        } else {
            holder.destinationTypeText.setVisibility(View.GONE);
        }

        String title = holder.event.getTitle();

        holder.nameText.setText(title);
        final Resources res = context.getResources();
        if (holder.event.getUnread() > 0) {
            holder.nameText.setTextColor(res.getColor(R.color.messages_log_unread_color));
        } else {
            holder.nameText.setTextColor(res.getColor(R.color.message_log_contact_name_text_color_selector));
        }

        final TimelineEvent item = holder.event;
        final AvatarView avatarView = holder.avatar;

        GsmContact contact = null;
        // A contact is resolved only when avatar icons are enabled; otherwise null is passed to
        // the avatar view.
        if (showAvatarIcon) {
            contact = ContactFactory.resolveContact(item.getUserId(), null);
            contact.setContactId(item.getRecordId());
        }
        avatarView.updateAvatarView(showAvatarIcon, contact, avatarsEnabled);

        String typingText = TypingManager.getInstance().createTypingText(item.getUserId());
        // The typing line replaces the preview only when the typing text is non-empty and the user
        // is still typing.
        if (!TextUtils.isEmpty(typingText) && TypingManager.getInstance().isUserTyping(item.getUserId())) {
            holder.typingText.setVisibility(View.VISIBLE);
            holder.messageText.setVisibility(View.GONE);
            holder.typingText.setTextColor(context.getResources().getColor(R.color.indication_blue));
            holder.typingText.setText(typingText);
        } else {
            holder.messageText.setMaxLines(1);
            holder.messageText.setVisibility(View.VISIBLE);
            holder.typingText.setVisibility(View.GONE);

            LogManager.logger.debug("MessageLogAdapter:updateChatPreviewView:  isGroupManagment " + "" );

            String message;
            // Prefixes the preview with the sender: the display name when incoming, the "me"
            // string otherwise. This branch requires the event to be a ChatMessage.
            if (holder.event.isValidUser() && !GroupsTable.isGroupManagementService(holder.event.getUserId().getServiceId())
                    && holder.event.getUserId2() != null) {
                message = String.format("%s: %s", ((ChatMessage)holder.event).isIncoming2() ? holder.event.getDisplayName3() : context.getString(R.string.message_log_me), holder.event.getLabel());
            } else {
                message = holder.event.getLabel().toString();
            }

            if (message.length() < previewMaxChars) {
                holder.messageText.setText(message);
            } else {
                String trimmedText = message.substring(0, previewMaxChars-1) + "...";
                holder.messageText.setText(trimmedText);
            }
        }

        if (this.host.multiSelectManager().isMultiSelecting()) {
            holder.dateText.setVisibility(View.INVISIBLE);
        } else {
            holder.dateText.setVisibility(View.VISIBLE);
            // If formatting fails on a missing format argument or resource, the raw timestamp
            // string is shown instead.
            try {
                holder.dateText.setText(holder.event.getFormattedDate());
            } catch (MissingFormatArgumentException | Resources.NotFoundException e) {
                holder.dateText.setText(holder.event.getTimestamp().toString());
            }
        }
        // The checkbox only appears during multi-select, but its checked state is refreshed on
        // every bind.
        holder.checkBox.setVisibility(this.host.multiSelectManager().isMultiSelecting() ? View.VISIBLE : View.INVISIBLE);
        holder.checkBox.setChecked(this.host.multiSelectManager().isSelected(holder.event));

        return view;
    }

    /**
     * Stored as the row view's tag. event holds the event bound last and is read by the row's
     * listeners.
     */
    public static final class ViewHolder {
        public TimelineEvent event;
        public TextView nameText;
        public CounterView countView;
        public TextView typingText;
        public TextView messageText;
        public TextView destinationTypeText;
        public TextView dateText;
        public View rootView;

        public CheckBox checkBox;

        public AvatarView avatar;
    }

    // thread access attention
    public synchronized void filter(String filter) {
        items = EventLogHelper.getLogEvents(filter, allowedTypes);
    }

    /**
     * Returns the live vector, so changes to it affect the next filter() call.
     */
    public Vector<EventType> getAllowedTypes() {
        return allowedTypes;
    }

    // thread access attention
    public synchronized ArrayList<BaseEvent> getItems() {
        return items;
    }

    /**
     * Selections are keyed by user name, so two events from the same user share one entry, and the
     * later put replaces the earlier.
     */
    public synchronized void selectContact(@NonNull BaseEvent contact) {
        selectedContacts.put(contact.getUserId().getName(), contact);
    }

    public synchronized void deselectContact(@NonNull BaseEvent contact) {
        selectedContacts.remove(contact.getUserId().getName());
    }

    /**
     * A null contact or a contact without a user id counts as not selected.
     */
    public synchronized boolean isContactSelected(@Nullable BaseEvent contact) {
        if (contact != null && contact.getUserId() != null) {
            return selectedContacts.removeIfPresent(contact.getUserId().getName());
        }
        return false;
    }

    public void clearSelection() {
        selectedContacts.clear();
    }

    @Override
    public List<BaseEvent> getAll() {
        return items;
    }

    @Override
    public void onSelectionChanged() {
        notifyDataSetChanged();
    }

    public interface MessageLogHost {
        void openTimeline(TimelineEvent event);

        MultiSelectManager<BaseEvent> multiSelectManager();

        void setupRegularSelectListeners();
    }

    /**
     * A valid user opens group details with the user name as the group id; any other row opens the
     * contact profile.
     */
    private final class ContactAvatarClickListener implements View.OnClickListener {

        private ContactAvatarClickListener() { }

        @Override
        public void onClick(@NonNull final View v) {
            int position = (Integer) v.getTag();
            final TimelineEvent item = (TimelineEvent) items.get(position);

            if (item.isValidUser()) {
                Intent intent = new Intent(context, GroupDetailsActivity.class);
                intent.putExtra(GroupDetailsActivity.GROUP_ID, item.getUserId().getName());
                context.startActivity(intent);
            } else {
                final GsmContact sc = ContactFactory.resolveContact(item.getUserId(), null);
                ContactsActionsHelper.openProfile(sc, context);
            }
        }
    }
}

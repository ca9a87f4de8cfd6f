/*
 * Holds one timeline event both as typed fields and as a ContentValues map of pending column
 * writes, and rebuilds events from database rows. The static create factory picks a concrete
 * subclass for a stored EventType, and readFromCursor then fills it from one row. Column setters
 * update a field and the matching column in values, and toContentValues exposes that map as the
 * row to write. Record state and values are linked: setState(Normal) empties the map, and several
 * setters move a Normal record to Modified. Subclasses supply the type, texts, icons, layout,
 * colour and click action.
 */
package com.talsatix.event;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.PhoneContactDetail;
import com.talsatix.R;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.chat.core.utils.StringUtils;
import com.talsatix.chat.ChatMessageItem.MediaType;
import com.talsatix.comm.answer.CallException;
import com.talsatix.contacts.ContactsManager;
import com.talsatix.db.BaseRecord;
import com.talsatix.db.DbRecord;
import com.talsatix.db.DbTable;
import com.talsatix.db.RecordState;
import com.talsatix.contacts.db.phones.EventsTable;
import com.talsatix.log.LogManager;
import com.talsatix.chat2.ChatMessageType;
import com.talsatix.ui.addressbook.ContactListAdapter;
import com.tortanor.ui.BaseKandyActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * common Event record. Purpose of the class is to create /convert DB content into unified format, which will be displayed by
 * timeline script
 */
public abstract class BaseEvent extends BaseRecord
{
	/**
	 * Event types treated as coming in to the user, read only by isIncomingType. Besides incoming
	 * calls and chats, it counts missed, unanswered and failed calls, invites and calls answered
	 * on another device. It is separate from the abstract isIncoming, which each subclass answers
	 * on its own.
	 */
	private static final Set<EventType> INCOMING_TYPES = new HashSet<EventType>(Arrays.asList(EventType.INCOMING_VIDEO_CALL,
			EventType.INCOMING_VIDEO_CONFERENCE_CALL, EventType.INCOMING_VOICE_CALL, EventType.INCOMING_VOICE_CONFERENCE_CALL,
			EventType.CHAT_INCOMING_AUDIO, EventType.CHAT_INCOMING_AUDIO_THUMBNAIL, EventType.CHAT_INCOMING_IMAGE,
			EventType.CHAT_INCOMING_LOCATION, EventType.CHAT_INCOMING_STICKER, EventType.CHAT_INCOMING_VCF,
			EventType.CHAT_INCOMING_VIDEO, EventType.CHAT_INCOMING, EventType.UNANSWERED_INCOMING_VIDEO_CALL,
			EventType.UNANSWERED_INCOMING_VOICE_CALL, EventType.MISSED_FRINGIN_CALL, EventType.MISSED_CONFERENCE_CALL,
			EventType.MISSED_VIDEO_CALL, EventType.MISSED_VOICE_CALL, EventType.MISSED_VIDEO_ROOM_CALL, EventType.INVITE,
			EventType.INVITE_BY_CALL, EventType.UNANSWERED_FRING_IN_CALL, EventType.ANSWERED_ON_OTHER_DEVICE,
			EventType.CHAT_INCOMING_FILE, EventType.CHAT_INCOMING_FILE_THUMBNAIL, EventType.CALL_FAILED,
			EventType.MISSED_HUNT_GROUP_CALL, EventType.INCOMING_HUNT_GROUP_CALL, EventType.UNANSWERED_HUNT_GROUP_CALL));

	/**
	 * ID of the event in the UI timeline, -1 by default
	 */
	protected long recordId = -1;

	/**
	 * Column-name-to-value map of changes not yet written. Column setters add to it and
	 * setState(RecordState.Normal) clears it, so after that it holds only what changed later.
	 */
	@NonNull
	protected ContentValues values = new ContentValues();

	/**
	 * flag indicating whatever the event is unread by user
	 */
	protected int unread;

	/**
	 * Event Time
	 */
	protected Date timestamp;

	/**
	 * Peer of the event. readFromCursor rebuilds it from the UserId, ServiceId and isGroup
	 * columns, and applyContact needs it set beforehand.
	 */
	protected UserId userId;

	/**
	 * number of consecutive events merged to this one
	 */
	protected int consecutiveCount = 1;

	protected CharSequence label;

	/**
	 * Payload kept in the data column; equals and hashCode both use it.
	 */
	protected String data;

	/**
	 * ids of the events which were merged into this event
	 */
	private ArrayList<Long> mergedRecordIds;

	/**
	 * true if the event is merged
	 */
	protected boolean merged = false;

	/**
	 * mime type of message
	 */
	private MediaType mimeType;

	protected int data1;

	/**
	 * Kept in the didIn column; setDidIn also moves a Normal record to Modified.
	 */
	protected String didIn;

	/**
	 * contact display name
	 */
	protected String displayName;

	/**
	 * flag marking whatever events was notified to user
	 */
	protected boolean notified = false;

	/**
	 * flag indicating whatever this event is active
	 */
	protected boolean active = false;

	/**
	 * contact phone type
	 */
	protected GsmContact.PhoneType cachedPhoneType;

	/**
	 * event uuid, null if not set
	 */
	@Nullable
	protected String uuid = null;

	/**
	 * Application resources fetched once in the constructor and available to subclasses.
	 */
	protected Resources resources;

	protected String additionalText;

	protected String text;

	/**
	 * Kept in extra_data. equals compares it but hashCode does not, which still keeps equal events
	 * hashing alike.
	 */
	protected String extraData;

	/**
	 * Invite event status
	 */
	protected int inviteStatus;
	protected int smsType;

	/**
	 * Every new event starts unread, stamped with the current time and in state New, with its type
	 * column already filled. getEventType runs here, before subclass field initializers, so
	 * subclasses must answer it without relying on their own fields.
	 */
	public BaseEvent()
	{
		values.put("type", getEventType().toInt());
		setUnreadFlag(true);
		setTimestamp(new Date());
		resources = KandyApplication.getInstance().getAppContext().getResources();
		// Set last, so it overrides whatever state the setters above left. Because only Normal
		// clears values, the type, isUnread and timestamp columns stay pending for the first
		// write.
		setState(RecordState.New);
	}

	/**
	 * Maps a stored EventType to a fresh, empty instance of the matching subclass. mediaType only
	 * matters for the three chat types, which ChatMessage.createEmptyMessage builds. Any type
	 * without a case is logged and yields null, so callers must handle a null result.
	 */
	public static BaseEvent create(@NonNull EventType eventType, @NonNull MediaType mediaType)
	{
		switch (eventType)
		{
			case FRING_RUNNING:
				return new FringRunningNotification();
			case IN_CALL:
				return new InCallEvent();
			case MISSED_VOICE_CALL:
				return new MissedVoiceCallEvent();
			case MISSED_VIDEO_CALL:
				return new MissedVideoCallEvent();
			case CHAT:
			case CHAT_INCOMING:
			case CHAT_OUT_GOING:
				return ChatMessage.createEmptyMessage(mediaType);
			case INVITE:
				return new ChatInviteEvent();
			case INVITE_BY_CALL:
				return new ChatInviteByCallEvent();
			case INCOMING_VOICE_CALL:
				return new IncomingVoiceCallEvent();
			case INCOMING_HUNT_GROUP_CALL:
				return new IncomingHuntGroupCallEvent();
			case ANSWERED_ON_OTHER_DEVICE:
				return new AnsweredOnOtherDeviceEvent();
			case CALL_FAILED:
				return new CallFailedLegacyEvent();
			case INCOMING_VIDEO_CALL:
				return new IncomingVideoCallEvent();
			case OUTGOING_VOICE_CALL:
				return new OutgoingVoiceCallEvent();
			case OUTGOING_VIDEO_CALL:
				return new OutgoingVideoCallEvent();
			case FRINGOUT_CALL:
				return new FringOutCallEvent();
			case FRIEND_WAS_ADDED:
				return new NewFriendNotification();
			case AUTO_HINT_NEW_FRIEND:
				return new AutoHintNewFriendNotification();
			case MISSED_CONFERENCE_CALL:
				return new MissedConferenceCallEvent();
			case INCOMING_VIDEO_CONFERENCE_CALL:
				return new IncomingVideoConferenceCallEvent();
			case OUTGOING_VIDEO_CONFERENCE_CALL:
				return new OutgoingVideoConferenceCallEvent();
			case INCOMING_VOICE_CONFERENCE_CALL:
				return new IncomingVoiceConferenceCallEvent();
			case OUTGOING_VOICE_CONFERENCE_CALL:
				return new GroupCallEvent();
			case SIP_OUT_CALL:
				return new SipOutCallEvent();
			case FRINGIN_CALL:
				return new FringInCallEvent();
			case MISSED_FRINGIN_CALL:
				return new MissedFringInCallEvent();
			case MISSED_HUNT_GROUP_CALL:
				return new MissedHuntGroupCallEvent();
			case MVAS_CALL:
				return new MvasCallEvent();
			case GROUP_CHAT:
				return new GroupChatEvent();
			case WAITING_VOICE_MAIL:
				return new WaitingVoiceMailEvent();
			case UNANSWERED_FRING_IN_CALL:
				return new UnansweredCallEvent();
			case UNANSWERED_FRING_OUT_CALL:
				return new UnansweredFringOutCallEvent();
			case UNANSWERED_INCOMING_VIDEO_CALL:
				return new UnansweredIncomingVideoCallEvent();
			case UNANSWERED_INCOMING_VOICE_CALL:
				return new UnansweredIncomingVoiceCallEvent();
			case UNANSWERED_OUTGOING_VIDEO_CALL:
				return new UnansweredOutgoingVideoCallEvent();
			case UNANSWERED_OUTGOING_VOICE_CALL:
				return new UnansweredOutgoingVoiceCallEvent();
			case UNANSWERED_HUNT_GROUP_CALL:
				return new UnansweredHuntGroupCallEvent();
			default:
				LogManager.logger.e("FringEvent:createNotification " + eventType + " is not supported!");
				return null;
		}
	}

	public final UserId getUserId()
	{
		return userId;
	}

	public void setUserId(UserId userId)
	{
		this.userId = userId;
	}

	/**
	 * Copies identity and contact details into the pending columns: UserId, ServiceId as the byte
	 * value in text form, isGroup from the restricted flag, cached_display_name, and
	 * cached_phone_type when one is found. userId must already be set. A displayName that is
	 * already present is kept rather than replaced by the contact's name.
	 */
	public final void applyContact(@Nullable GsmContact contact)
	{
		boolean phoneTypeFound = false;

		// without a contact, look it up by the user id
		if (contact == null)
		{
			// With no contact passed, the contact is resolved from userId, building it only if it
			// is not built yet. The phone type is first taken from GsmContact.getPhoneTypeForUser.
			contact = ContactsManager.getContactByUserId(userId, ContactsManager.ContactBuildMode.IF_NOT_BUILT);
			GsmContact.PhoneType phoneType = GsmContact.getPhoneTypeForUser(contact.getUserId());
			if (phoneType != null)
			{
				values.put("cached_phone_type", phoneType.toInt());
				phoneTypeFound = true;
			}
		}

		if (displayName == null)
		{
			displayName = contact.getDisplayName2();
		}

		values.put("UserId", userId.getName());
		values.put("ServiceId", String.valueOf(userId.getServiceId().toByte()));
		values.put("isGroup", userId.isRestricted());
		values.put("cached_display_name", displayName);

		CopyOnWriteArrayList<PhoneContactDetail> phones = contact.getPhoneEntries();
		// Fallback when no phone type was found above, which is always the case for a passed-in
		// contact. The first phone entry whose number equals the user name, or whose user id
		// equals userId, supplies the type. If none matches, cached_phone_type is left unset.
		if (!phoneTypeFound)
		{
			for (PhoneContactDetail detail : phones)
			{
				if (detail.number.equals(userId.getName()) || detail.getUserId().equals(userId))
				{
					values.put("cached_phone_type", detail.type.toInt());
					break;
				}
			}
		}
		LogManager.logger.debug("FringEvent:setUserId to :" + userId);
	}

	public final int getUnread()
	{
		return unread;
	}

	public ContactListAdapter.DisplayMode getAddressBookFilter()
	{
		return ContactListAdapter.DisplayMode.NONE;
	}

	public final String getData()
	{
		return data;
	}

	/**
	 * Writes the additional_text column but leaves the record state as it is. setText, setData1,
	 * setExtraData, setInviteStatus, setSmsType, setDisplayName, setMimeType and setUuid behave
	 * the same way.
	 */
	public final void setAdditionalText(String additionalText)
	{
		this.additionalText = additionalText;
		values.put("additional_text", this.additionalText);
	}

	public final void setText(String text)
	{
		this.text = text;
		values.put("text", this.text);
	}

	public final String getText()
	{
		return text;
	}

	public final int getData1()
	{
		return data1;
	}

	public final void setData1(int data1)
	{
		this.data1 = data1;
		values.put("data_1", this.data1);
	}

	public final String getAdditionalText()
	{
		return additionalText;
	}

	/**
	 * Besides writing the data column, moves a Normal record to Modified; a record in New or
	 * Modified keeps its state.
	 */
	public void setData(String data)
	{
		this.data = data;
		values.put("data", this.data);
		if (getState() == RecordState.Normal)
			setState(RecordState.Modified);
	}

	/**
	 * Updates both the unread field, as 1 or 0, and the isUnread column. setUnread alone changes
	 * only the field and the state.
	 */
	public final void setUnreadFlag(boolean unreadFlag)
	{
		setUnread(unreadFlag ? 1 : 0);
		values.put("isUnread", unreadFlag ? 1 : 0);
	}

	public final void setUnread(int unread)
	{
		this.unread = unread;
		if (getState() == RecordState.Normal)
			setState(RecordState.Modified);
	}

	public final Date getTimestamp()
	{
		return timestamp;
	}

	public boolean isActive()
	{
		return active;
	}

	/**
	 * timestamp must be non-null, since its epoch milliseconds are written to the timestamp
	 * column.
	 */
	public final void setTimestamp(Date timestamp)
	{
		this.timestamp = timestamp;
		values.put("timestamp", this.timestamp.getTime());
		if (getState() == RecordState.Normal)
			setState(RecordState.Modified);
	}

	/**
	 * {@inheritDoc}
	 */
	@Nullable
	@Override
	public final DbTable getTable()
	{
		// Resolved from the application database on each call rather than cached.
		return KandyApplication.getInstance().getDataBase().getTable(EventsTable.eventsTable);
	}

	/**
	 * {@inheritDoc}
	 */
	@NonNull
	@Override
	public final ContentValues toContentValues()
	{
		// Returns the live values map, not a copy, so a caller's changes to it change what this
		// event holds pending.
		return values;
	}

	/**
	 * Rebuilds the event from one Events row. timestamp and data go through their setters, so they
	 * also land in values and, on a Normal record, switch it to Modified. The other columns are
	 * assigned straight to fields and stay out of values. Columns read behind an isNull check keep
	 * the field's current value when the row holds NULL.
	 */
	public void readFromCursor(@NonNull Cursor cursor) throws CallException
	{
		long dateMs = cursor.getLong(cursor.getColumnIndex("timestamp"));
		setTimestamp(new Date(dateMs));
		String name = cursor.getString(cursor.getColumnIndex("UserId"));
		int serviceId = cursor.getInt(cursor.getColumnIndex("ServiceId"));
		// The ServiceId column holds the byte written by applyContact, so narrowing the int back
		// to byte returns that same value, negative ones included.
		userId = new UserId(name, TServiceId.fromByte((byte) serviceId));
		int index = cursor.getColumnIndex("isGroup");
		if (!cursor.isNull(index))
		{
			// A non-null isGroup counts as a group only when it equals
			// ChatMessageType.GROUP_CHAT's value; any other number clears the restricted flag.
			boolean isGroup = cursor.getInt(index) == ChatMessageType.GROUP_CHAT.getValue();
			userId.setRestricted(isGroup);
		}
		setId(cursor.getInt(cursor.getColumnIndex("_id")));
		setDisplayName(cursor.getString(cursor.getColumnIndex("cached_display_name")));

		index = cursor.getColumnIndex("additional_text");
		if (!cursor.isNull(index))
		{
			additionalText = cursor.getString(index);
		}

		index = cursor.getColumnIndex("cached_phone_type");
		if (!cursor.isNull(index))
		{
			// The phone type is read as text and parsed. A value that fails to parse, or any
			// exception from fromInt, is logged and leaves cachedPhoneType unchanged.
			try
			{
				cachedPhoneType = GsmContact.PhoneType.fromInt(Integer.parseInt(cursor.getString(index)));
			} catch (Exception e)
			{
				LogManager.logger.e("FringEvent:parseFromCursor failed to read mCahcedPhoneType " + e);
			}
		}
		index = cursor.getColumnIndex("extra_data");
		if (!cursor.isNull(index))
		{
			try
			{
				extraData = cursor.getString(index);
			} catch (Exception e)
			{
				LogManager.logger.e("FringEvent:parseFromCursor failed to read mExtraData " + e);
			}
		}

		index = cursor.getColumnIndex("invite_status");
		if (!cursor.isNull(index))
		{
			try
			{
				inviteStatus = cursor.getInt(index);
			} catch (Exception e)
			{
				LogManager.logger.e("FringEvent:parseFromCursor failed to read inviteStatus " + e);
			}
		}

		index = cursor.getColumnIndex("sms_type");
		if (!cursor.isNull(index))
		{
			try
			{
				smsType = cursor.getInt(index);
			} catch (Exception e)
			{
				LogManager.logger.e("FringEvent:parseFromCursor failed to read smsType " + e);
			}
		}

		index = cursor.getColumnIndex("didIn");
		if (!cursor.isNull(index))
		{
			try
			{
				didIn = cursor.getString(index);
			} catch (Exception e)
			{
				LogManager.logger.e("FringEvent:parseFromCursor failed to read didin " + e);
			}
		}

		index = cursor.getColumnIndex("text");
		if (!cursor.isNull(index))
		{
			text = cursor.getString(index);
		}

		index = cursor.getColumnIndex("data_1");
		if (!cursor.isNull(index))
		{
			data1 = cursor.getInt(index);
		}

		setData(cursor.getString(cursor.getColumnIndex("data")));
	}

	public final String getDisplayName()
	{
		return displayName;
	}

	public final GsmContact.PhoneType getCachedPhoneType()
	{
		return cachedPhoneType;
	}

	public final void setDisplayName(String displayName)
	{
		this.displayName = displayName;
		values.put("cached_display_name", displayName);
	}

	@Override
	@NonNull
	public String toString()
	{
		return getEventType() + " " + timestamp.toString() + " " + userId + " " + unread;
	}

	/**
	 * Built from data, unread, timestamp and userId only, a subset of what equals compares, so
	 * equal events always hash equal. unread adds 1231 when zero and 1237 otherwise, so any two
	 * non-zero values hash alike.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((data == null) ? 0 : data.hashCode());
		result = prime * result + ((unread == 0) ? 1231 : 1237);
		result = prime * result + ((timestamp == null) ? 0 : timestamp.hashCode());
		result = prime * result + ((userId == null) ? 0 : userId.hashCode());
		return result;
	}

	/**
	 * Two events are equal when they share event type, data, unread value, timestamp, userId and
	 * extraData, with null matching only null. recordId, record state and display fields are not
	 * compared.
	 */
	@Override
	public boolean equals(@Nullable Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof BaseEvent))
			return false;
		BaseEvent other = (BaseEvent) obj;
		if (!getEventType().equals(other.getEventType()))
			return false;
		if (data == null)
		{
			if (other.data != null)
				return false;
		} else if (!data.equals(other.data))
			return false;
		if (unread != other.unread)
			return false;
		if (timestamp == null)
		{
			if (other.timestamp != null)
				return false;
		} else if (!timestamp.equals(other.timestamp))
			return false;
		if (userId == null)
		{
			if (other.userId != null)
				return false;
		} else if (!userId.equals(other.userId))
			return false;
		if (extraData == null)
		{
			if (other.extraData != null)
				return false;
		} else if (!extraData.equals(other.extraData))
			return false;
		return true;
	}

	/**
	 * Inserts this event as a new row through the given table and returns that table's insert
	 * result.
	 */
	public long store(@NonNull EventsTable table)
	{
		return table.insert((DbRecord) this);
	}

	public boolean isNotified()
	{
		return notified;
	}

	public final void setNotified(boolean notified)
	{
		this.notified = notified;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void setState(RecordState state)
	{
		super.setState(state);
		// Entering Normal empties the pending column map, so afterwards values holds only changes
		// made later; every other state keeps the map.
		if (state == RecordState.Normal)
		{
			values.clear();
		}
	}

	public EventType getType()
	{
		return getEventType();
	}

	@Nullable
	public String getDetail()
	{
		return getTitle();
	}

	/**
	 * return true if input event is the same one identified by unique key.
	 */
	public boolean isSameEvent(@NonNull final BaseEvent event)
	{
		// Matches on recordId and event type. An event that has not been given a record id carries
		// -1, so two such events of one type count as the same.
		return (event.recordId == recordId && event.getEventType() == getEventType());
	}

	/**
	 * Events can be bulked as single event.
	 */
	public static boolean isMergeable()
	{
		return true;
	}

	public final int getConsecutiveCount()
	{
		return consecutiveCount;
	}

	public boolean canMerge()
	{
		return true;
	}

	public final long getRecordId()
	{
		return recordId;
	}

	/**
	 * Registers the given event as merged into this one
	 * 
	 * @param event
	 *            the event merged into the current one.
	 */
	public final void mergeWith(@NonNull BaseEvent event)
	{
		// Counts the event and records its row id; the merged event itself is not changed.
		// consecutiveCount starts at 1, so after two events are merged into a fresh one it is 3
		// and mergedRecordIds holds their two row ids in merge order.
		++consecutiveCount;
		LogManager.logger.debug("FringEvent:updateDataOnMerge:  adding event id to the consecutive event record ids list event RecordID: " + event.getRowId());
		// The list is created on the first merge, so getMergedRecordIds returns null until then.
		if (null == mergedRecordIds)
			mergedRecordIds = new ArrayList<Long>();

		mergedRecordIds.add(event.getRowId());
	}

	public final void markMerged()
	{
		// Only sets the flag. mergeWith does not set it, and this does not touch the count or the
		// id list.
		merged = true;
	}

	public final String getExtraData()
	{
		return extraData;
	}

	public final void setExtraData(String extraData)
	{
		this.extraData = extraData;
		values.put("extra_data", this.extraData);
	}

	public final int getInviteStatus()
	{
		return inviteStatus;
	}

	public final void setInviteStatus(int inviteStatus)
	{
		this.inviteStatus = inviteStatus;
		values.put("invite_status", this.inviteStatus);
	}

	public final int getSmsType()
	{
		return smsType;
	}

	public final void setSmsType(int smsType)
	{
		this.smsType = smsType;
		values.put("sms_type", this.smsType);
	}

	public final String getDidIn()
	{
		return didIn;
	}

	public final void setDidIn(String didIn)
	{
		this.didIn = didIn;
		values.put("didIn", didIn);
		if (getState() == RecordState.Normal)
			setState(RecordState.Modified);
	}

	public final boolean isMerged()
	{
		return merged;
	}

	public final ArrayList<Long> getMergedRecordIds()
	{
		return mergedRecordIds;
	}

	public final void setMimeType(@NonNull final MediaType mimeType)
	{
		this.mimeType = mimeType;
		// The column stores the enum constant's name; readFromCursor does not read mime_type back
		// into this field.
		values.put("mime_type", this.mimeType.name());
	}

	@Nullable
	public final String getUuid()
	{
		return uuid;
	}

	public void setUuid(String uuid)
	{
		this.uuid = uuid;

		// The field always takes the given value, but the uuid column is written only when
		// StringUtils.isEmpty reports it not empty, so clearing the uuid adds nothing to values.
		if (!StringUtils.isEmpty(uuid))
			values.put("uuid", this.uuid);
	}

	public boolean isEditable()
	{
		return false;
	}

	public abstract boolean isIncoming();

	public abstract EventType getEventType();

	@Nullable
	public abstract String getSubtitle();

	public abstract int getIconRes();

	@Nullable
	public abstract String getTitle();

	@Nullable
	public abstract CharSequence getLabel();

	public int getBackgroundRes() { return 0; }

	public abstract void startAction(BaseKandyActivity baseKandyActivity);

	@Nullable
	public abstract String getContactName();

	@Nullable
	public abstract String getTag();

	@Nullable
	public abstract Intent getIntent();

	public abstract int getLayoutRes();

	public boolean isStandalone()
	{
		return false;
	}

	public boolean isClickable()
	{
		return true;
	}

	public final boolean isIncomingType()
	{
		return INCOMING_TYPES.contains(getEventType());
	}

	public static int getDefaultLayout()
	{
		return R.layout.time_line_default_event;
	}

	public String getSubText()
	{
		return "";
	}

	public static int getInitialCount()
	{
		return 0;
	}

	public int getSortOrder()
	{
		return -1;
	}

	public void refresh()
	{
	}

	/** An event opened from its notification counts as read. */
	public void reset()
	{
		// Goes through setUnreadFlag so both the unread field and the isUnread column change.
		setUnreadFlag(false);
	}

	public abstract int getColorRes();
}

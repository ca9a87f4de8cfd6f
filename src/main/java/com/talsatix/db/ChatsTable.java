/*
 * Reads every stored chat row into the caller's list of events, oldest first. loadChats walks a
 * cursor ordered newest first and parses each row's content into a ChatMessageItem. It picks an
 * event class from that item's media type, or falls back to a group or plain chat event. It then
 * copies the row's columns into the event's content values under new keys and appends the event.
 * The table definition and upgrade columns describe the rows this reader expects.
 */
package com.talsatix.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.chat.ChatMessageItem;
import com.talsatix.chat.ChatMessageItem.MediaType;
import com.talsatix.event.BaseEvent;
import com.talsatix.event.ChatAudioEvent;
import com.talsatix.event.ChatFileMessage;
import com.talsatix.event.ChatImageMessage;
import com.talsatix.event.ChatInviteEvent;
import com.talsatix.event.ChatLocationEvent;
import com.talsatix.event.ChatMessage;
import com.talsatix.event.ChatStickerEvent;
import com.talsatix.event.ChatVcfEvent;
import com.talsatix.event.ChatVideoEvent;
import com.talsatix.event.GroupChatEvent;
import com.talsatix.log.LogManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

/**
 * This class is used to store chat messages.
 */
@Deprecated
public final class ChatsTable extends BaseTable {
	private final int retentionMillis = 604800000;

	public ChatsTable() {
		// Binds to the application-wide database rather than a helper passed in, so the
		// application instance must exist before this table is built.
		super(KandyApplication.getInstance().getDataBase());
	}

	@Override
	@NonNull
	protected final String getTableColumns() {
		// Date holds epoch milliseconds and IsIncoming is 1 for received messages; loadChats reads
		// data_1 and data_3 as integers and data_2 and data_4 as text.
		return "UserServiceId INTEGER, UserId TEXT, Content TEXT, Date UNSIGNED BIG INT , IsIncoming INTEGER, MsgStatus INTEGER, data_1 TEXT, data_2 TEXT, data_3 TEXT, data_4 TEXT, MsgUniqueIdentifier TEXT";
	}

	@Override
	@NonNull
	protected final String[] getUpgradeColumns(int oldVersion) {
		// The version argument is not consulted, so the same six additions are offered for any old
		// version; rows that predate MsgStatus get status 3.
		return new String[] { " ADD COLUMN MsgStatus INTEGER DEFAULT 3", 
				" ADD COLUMN MsgUniqueIdentifier text",
				" ADD COLUMN data_1 text",
				" ADD COLUMN data_2 text",
				" ADD COLUMN data_3 text",
				" ADD COLUMN data_4 text"};
	}
	
	@Override
	@NonNull
	public final String getTableName() {
		return "Chats_Table";
	}

	/**
	 * Appends to chats rather than replacing its contents; theDb lets a caller reuse an open
	 * database, and null falls back to the readable one.
	 */
	public final void loadChats(@NonNull ArrayList<BaseEvent> chats,
			@Nullable SQLiteDatabase theDb) {
		ChatMessage item;
		SQLiteDatabase db = theDb;
		if (db == null) {
			db = getReadableDatabase();
		}
		Cursor cursor = null;
		long timestamp = System.currentTimeMillis();
		try {
			// There is no filter, so all rows of all conversations load, newest Date first; the
			// order is flipped at the end.
			cursor = db.query(getTableName(), null, null, null,
					null, null, "Date DESC", null);			
			String sql = "";
			sql += "UserServiceId = ? AND UserId = ? COLLATE NOCASE";			
			LogManager.logger.debug("ChatsTable:loadChatsForBuddy sql= " + sql);
			while (cursor.moveToNext()) {
				// Each row has its own try, so a row that throws, for example on an identifier
				// UUID.fromString cannot parse, is logged and skipped while the rest still load.
				try {					
					String content = cursor.getString(cursor.getColumnIndex("Content")); 					
					Date timestamp2 = new Date(cursor.getLong(cursor.getColumnIndex("Date")));
					boolean incoming = cursor.getInt(cursor.getColumnIndex("IsIncoming")) == 1;
					long id = cursor.getInt(cursor.getColumnIndex("_id"));
					int status = cursor.getInt(cursor.getColumnIndex("MsgStatus"));
					String uuid = cursor.getString(cursor.getColumnIndex("MsgUniqueIdentifier"));
					int ordinal = cursor.getInt(cursor.getColumnIndex("UserServiceId"));
					TServiceId serviceIdEnum = TServiceId.fromByte((byte) ordinal);
					String userId = cursor.getString(cursor.getColumnIndex("UserId"));
					UserId userIdObj = new UserId(userId, TServiceId.fromByte((byte)ordinal));
					GsmContact contact = new GsmContact(userIdObj);
										
					ChatMessageItem chat = null;
															
					// Content that fromJson cannot turn into an item is treated as plain text,
					// keeping the stored identifier when there is one; a parsed item takes the
					// stored identifier as its uuid.
					chat = ChatMessageItem.fromJson(content);
					if (chat == null) {
						if (!TextUtils.isEmpty(uuid))
							chat = new ChatMessageItem(content, "text/plain", UUID.fromString(uuid));
						else
							chat = new ChatMessageItem(content, "text/plain");
					} else
						chat.uuid = UUID.fromString(uuid);
					
					if(chat != null){
						MediaType messageType = chat.getMimeTypeGroup();
						// Only the listed media types pick a specialised event; any other group,
						// plain text included, leaves item null for the fallback below.
						switch (messageType) {
							case VIDEO:
								item = new ChatVideoEvent(contact, content, timestamp2, incoming, status, uuid, serviceIdEnum);
								break;
								
							case AUDIO:
								item = new ChatAudioEvent(contact, content, timestamp2, incoming, status, uuid, serviceIdEnum);
								break;
								
							case IMAGE:
								item = new ChatImageMessage(contact, content, timestamp2, incoming, status, uuid, serviceIdEnum);
								break;
								
							case FILE:
								item = new ChatFileMessage(contact, content, timestamp2, incoming, status, uuid, serviceIdEnum);
								break;
								
							case LOCATION:
								item = new ChatLocationEvent(contact, content, timestamp2, incoming, status, uuid, serviceIdEnum);
								break;
							
							case VCF:
								item = new ChatVcfEvent(contact, content, timestamp2, incoming, status, uuid, serviceIdEnum);
								break;

							case STICKER:
								item = new ChatStickerEvent(contact, content, timestamp2, incoming, status, uuid, serviceIdEnum);
								break;
								
							case INVITE:
								item = new ChatInviteEvent(contact, content, timestamp2, incoming, status, uuid, serviceIdEnum);
								break;									
							default:
								item = null;
								break;
							}
						
					} else {
						item = null;
					}
					
					// Rows of the group management service become a GroupChatEvent built from
					// content and date only, without contact, direction, status or identifier;
					// every other unmatched row becomes a plain ChatMessage.
					if(item == null)
					{
						if (TServiceId.EfringGroupManagment.equals(serviceIdEnum)){
							item = new GroupChatEvent(content, timestamp2);
						}
						else {
							item = new ChatMessage(contact, content, timestamp2, incoming, status, uuid, serviceIdEnum);
						}
					}
					
					// Loaded messages are marked read whatever was stored, and isUnread below is
					// written as 0 to match.
					item.setContent(chat);
					item.setId(id);
					item.setUnreadFlag(false);
					  // For group chat rows, data_2 holds the sender's id, attached as a second
					  // user on the EOF service, and data_4 holds the display name.
					  if (TServiceId.EfringGroup.equals(serviceIdEnum)) {
						  String senderId = cursor.getString(cursor.getColumnIndex("data_2")); 
						  if(senderId != null){							
							  UserId senderUserId = new UserId(senderId, TServiceId.EOFServiceId);
							  item.setUserId2(senderUserId);
						  }
						  item.setDisplayName(cursor.getString(cursor.getColumnIndex("data_4")));
					  }					
					
					// The row is read again by index so its columns can be copied into the event's
					// content values under other key names: MsgUniqueIdentifier to uuid, Date to
					// timestamp, Content to data, data_1 to content_download_state, data_2 to
					// sender_id, data_4 to display_name.
					int colIndexUserServiceId = cursor.getColumnIndex("UserServiceId");
					int colIndexUserId = cursor.getColumnIndex("UserId");
					int colIndexContent = cursor.getColumnIndex("Content");
					int colIndexDate = cursor.getColumnIndex("Date");
					int colIndexIsIncoming = cursor.getColumnIndex("IsIncoming");
					int colIndexMsgStatus = cursor.getColumnIndex("MsgStatus");
					int colIndexMsgUniqueIdentifier = cursor.getColumnIndex("MsgUniqueIdentifier");
					int colIndexDdata1 = cursor.getColumnIndex("data_1");
					int colIndexDdata2 = cursor.getColumnIndex("data_2");
					int colIndexDdata3 = cursor.getColumnIndex("data_3");
					int colIndexDdata4 = cursor.getColumnIndex("data_4");
					
					int userServiceId = cursor.getInt(colIndexUserServiceId);
					String rowUserId = cursor.getString(colIndexUserId);	
					String messageContent = cursor.getString(colIndexContent); 
					long msgDateLong = cursor.getLong(colIndexDate);
					boolean incomingMsg = (cursor.getInt(colIndexIsIncoming) == 1);
					int msgStatus = cursor.getInt(colIndexMsgStatus);
					String clientTransactionId = cursor.getString(colIndexMsgUniqueIdentifier);
					int ddata1 = cursor.getInt(colIndexDdata1);
					String ddata2 = cursor.getString(colIndexDdata2);
					int ddata3 = cursor.getInt(colIndexDdata3);
					String ddata4 = cursor.getString(colIndexDdata4);
					
					item.toContentValues().clear();
					item.toContentValues().put("uuid", clientTransactionId);	
					item.toContentValues().put("type", item.getEventType().toInt());
					// mime_type falls back to TEXT when no content item is attached.
					if (item.getContent() != null)
						item.toContentValues().put("mime_type", item.getContent().getMimeTypeGroup().name());
					else {
						item.toContentValues().put("mime_type", MediaType.TEXT.name());
					}
					item.toContentValues().put("UserId", rowUserId);	
					item.toContentValues().put("ServiceId", userServiceId);					
					item.toContentValues().put("IsIncoming", item.isIncoming2());
					item.toContentValues().put("isUnread",  0);
					item.toContentValues().put("timestamp", msgDateLong);
					item.toContentValues().put("data", messageContent);
					item.toContentValues().put("content_download_state", ddata1);
					item.toContentValues().put("MsgStatus", msgStatus);
					item.toContentValues().put("sender_id", ddata2);
					item.toContentValues().put("isGroup", item.isValidUser());	
					item.toContentValues().put("display_name", ddata4);	
						
					chats.add(item);
					LogManager.logger.debug("ChatMessage - ChatsTable:loadChatsForBuddy - add to array, UUID = " + item.getUuid());
					
				} catch (Exception e) {
					e.printStackTrace();
					LogManager.logger.error("ChatsTable:loadChatsForBuddy error while reading chats from the DB UserId=");
				}
			}
			// Rows arrived newest first, so reversing yields oldest first: dates 3, 2, 1 become 1,
			// 2, 3. The whole list is reversed, so entries already in chats before the call end up
			// after the loaded rows, in reverse order.
			Collections.reverse(chats);
		} catch (Exception e) {
			e.printStackTrace();
			LogManager.logger.error("ChatsTable:loadChatsForBuddy error while reading chats from the DB UserId=");
		} finally {
			// The cursor is closed on every path, and the time since the start of the call is
			// logged.
			if (cursor != null) {
				cursor.close();
			}
			long afterTime = System.currentTimeMillis();
			LogManager.logger.debug("ChatsTable:loadChatsForBuddy loading time " + (afterTime - timestamp) + " ms.");
		}
	}

}

package com.talsatix.contacts.db.phones;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.talsatix.ChatManager;
import com.talsatix.GroupParticipant;
import com.talsatix.GroupRecord;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.ProfileManager;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.chat.ChatAckStatus;
import com.talsatix.chat.ChatEventListener;
import com.talsatix.chat.ChatMessageItem;
import com.talsatix.chat.core.utils.PhoneNumberValidator;
import com.talsatix.comm.answer.CallException;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.GroupContact;
import com.talsatix.db.BaseTable;
import com.talsatix.db.ContactsTable;
import com.talsatix.db.DatabaseHelper;
import com.talsatix.db.DbRecord;
import com.talsatix.db.GroupsTable;
import com.talsatix.db.RecordState;
import com.talsatix.db.SqlBuffer;
import com.talsatix.dto.MediaDTO;
import com.talsatix.event.BaseEvent;
import com.talsatix.event.ChatMessage;
import com.talsatix.event.EventType;
import com.talsatix.event.GroupChatEvent;
import com.talsatix.event.TimelineEvent;
import com.talsatix.helpers.CallHelper;
import com.talsatix.log.LogManager;
import com.talsatix.ui.eventlog.EventLogHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EventsTable extends BaseTable implements ProfileManager.ProfileChangeListener {
    @NonNull
    public static String unReadNumAlias = "un_read_num";

    private static final String logTag = "a";
    @NonNull
    public static String eventsTable = "all_events_table";
    /** The table name, also its key in the database helper. */
    public static final String TABLE_NAME = "all_events_table";
    public static final String TABLE_KEY = TABLE_NAME;

    private final int retentionMillis = 1000 * 60 * 60 * 24 * 7; // one week
    @NonNull
    CopyOnWriteArrayList<ChatEventListener> listeners = new CopyOnWriteArrayList<ChatEventListener>();


    public EventsTable(DatabaseHelper dataBase) {
        super(dataBase);
        ProfileManager.getInstance().addListener(this);
    }


    @Override
    @NonNull
    protected final String getTableColumns() {
        return "uuid TEXT, type INTEGER, mime_type SMALLINT, UserId TEXT, ServiceId INTEGER," +
                " contactId LONG,domainID TEXT, IsIncoming INTEGER, isUnread INTEGER, timestamp UNSIGNED BIG INT, " +
                "cached_display_name TEXT, cached_phone_type INTEGER, " +
                "text TEXT, data TEXT, content_download_state INT, additional_text TEXT, " +
                "MsgStatus INTEGER, data_1 TEXT, sender_id TEXT, isGroup INTEGER, group_type INTEGER, " +
                "display_name TEXT, data_2 TEXT, data_3 TEXT, extra_data TEXT," +
                "didIn TEXT," +
                "invite_status TEXT," +
                "sms_type TEXT";
    }

    @NonNull
    @Override
    public final String getTableName() {
        return eventsTable;
    }

    @NonNull
    @Override
    protected final String[] getUpgradeColumns(int oldVersion) {

        String[] strings = new String[]{};
        if (oldVersion < 25) {
            strings = new String[]{" ADD COLUMN didIn TEXT",
                    " ADD COLUMN invite_status TEXT",
                    " ADD COLUMN sms_type TEXT"
            };
        } else if (oldVersion < 26) {
            strings = new String[]{
                    " ADD COLUMN invite_status TEXT",
                    " ADD COLUMN sms_type TEXT"
            };
        }
        return strings;

    }


    @NonNull
    public static Vector<MediaDTO> getSharedMedia(@NonNull UserId curruserId) {
        Vector<MediaDTO> mediaList = new Vector<MediaDTO>();
        String whereClause = "UserId=? AND mime_type IN ('" + ChatMessageItem.MediaType.IMAGE.name() + "','" + ChatMessageItem.MediaType.VIDEO.name() + "')";

        Cursor cursor = null;
        try {
            cursor = KandyApplication.getInstance().getDataBase().getReadableDatabase().query(eventsTable, new String[]{"data", "mime_type", "timestamp", "uuid"}, whereClause, new String[]{curruserId.getName()}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String dataJson = cursor.getString(cursor.getColumnIndex("data"));
                    String mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
                    boolean isVideo = ChatMessageItem.MediaType.VIDEO.name().equals(mimeType);
                    ChatMessageItem chatMessageItem = ChatMessageItem.fromJson(dataJson);

                    MediaDTO mediaDTO = new MediaDTO();
                    mediaDTO.id = isVideo ? "video/*" : "image/*";
                    mediaDTO.dateAdded = cursor.getLong(cursor.getColumnIndex("timestamp"));
                    mediaDTO.displayName = chatMessageItem.thumbNailUri;
                    String uuidStr = cursor.getString(cursor.getColumnIndex("uuid"));
                    chatMessageItem.uuid = UUID.fromString(uuidStr);
                    mediaDTO.albumName = uuidStr;
                    Uri localFile = chatMessageItem.localFile;
                    mediaDTO.uri = localFile;
                    mediaDTO.description = chatMessageItem.getData();
                    if (localFile != null) {
                        if (ContentResolver.SCHEME_CONTENT.equals(ChatManager.getUriScheme(localFile))) {
                            String id = localFile.getLastPathSegment();
                            try {
                                mediaDTO.mediaType = Integer.parseInt(id);
                            } catch (Exception ignore) {
                                LogManager.logger.warn("EventsTable:obtainSharedMediaList cannot obtain thumbnail id from uri : " + localFile);
                            }
                        }
                        mediaList.add(mediaDTO);
                    }
                }
            }
        } catch (Exception e) {
            LogManager.logger.warn("EventsTable:obtainSharedMediaList error reading DB : " + e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return mediaList;
    }

    public static BaseEvent getEventByUuid(String uuid) {
        Cursor query = null;
        BaseEvent baseEvent = null;
        try {
            query = KandyApplication.getInstance().getDataBase().getReadableDatabase().query(eventsTable, null, "uuid=?", new String[]{uuid}, null, null, null);
            if (query != null && query.moveToFirst()) {
                EventType type = EventType.fromInt(query.getInt(query.getColumnIndex("type")));
                String mimeType = query.getString(query.getColumnIndex("mime_type"));
                ChatMessageItem.MediaType mediaType2 = TextUtils.isEmpty(mimeType) ? ChatMessageItem.MediaType.UNKNOWN : ChatMessageItem.MediaType.valueOf(mimeType);
                baseEvent = BaseEvent.create(type, mediaType2);
                baseEvent.readFromCursor(query);
            }
        } catch (Exception e) {
            LogManager.logger.warn("EventsTable:obtainSharedMediaList error reading DB : " + e);
        } finally {
            if (query != null && !query.isClosed()) {
                query.close();
            }
        }
        return baseEvent;
    }

    public final boolean containsEvent(String uuid) {
        return getEventByUuid(uuid) != null;
    }

    public static List<BaseEvent> getChatInviteByCallEvents() {
        String sql = "Select * from all_events_table where type=" + EventType.INVITE_BY_CALL.toInt();
        List<BaseEvent> events = new ArrayList<BaseEvent>();
        Cursor query = null;
        BaseEvent baseEvent = null;
        try {
            query = KandyApplication.getInstance().getDataBase().getReadableDatabase().rawQuery(sql, null);
            if (query != null && query.moveToFirst()) {
                do {
                    EventType type = EventType.fromInt(query.getInt(query.getColumnIndex("type")));
                    String mimeType = query.getString(query.getColumnIndex("mime_type"));
                    ChatMessageItem.MediaType mediaType2 = TextUtils.isEmpty(mimeType) ? ChatMessageItem.MediaType.UNKNOWN : ChatMessageItem.MediaType.valueOf(mimeType);
                    baseEvent = BaseEvent.create(type, mediaType2);
                    baseEvent.readFromCursor(query);
                    events.add(baseEvent);
                } while (query.moveToNext());
            }
        } catch (Exception e) {
            LogManager.logger.warn("EventsTable:getChatInviteByCallEvents error reading DB : " + e);
        } finally {
            if (query != null && !query.isClosed()) {
                query.close();
            }
        }
        return events;
    }

    /**
     * splits the given uuids into those that are already in the events table and those that are not
     *
     * @return true if the query was performed successfully
     */
    private boolean filterExistingUuids(@NonNull Set<String> uuidSet, @NonNull Set<String> fullyFilledUuids, @NonNull Set<String> needSyncUuids) {

        needSyncUuids.clear();
        needSyncUuids.addAll(uuidSet);
        boolean result = false;
        StringBuilder list = new StringBuilder();
        Iterator<String> iterator = uuidSet.iterator();
        while (iterator.hasNext()) {
            list.append("'").append(iterator.next()).append("',");
        }
        if (list.length() > 0) {
            list.deleteCharAt(list.length() - 1);
        }
        String whereClause = "uuid IN (" + list + ")";

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(eventsTable, null, whereClause, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
                    needSyncUuids.remove(uuid);
                    fullyFilledUuids.add(uuid);
                }
                result = true;
            }
        } catch (SQLException e) {
            LogManager.logException(logTag + ":getIsAlreadyInDbMap", e);
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return result;
    }

    /**
     * inserts the event to DB
     *
     * @return the row id, or -1 if the insert failed
     */
    @Override
    public final long insert(DbRecord event) throws SQLException, IllegalStateException {
        long id = -1;
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            id = super.insertRow(db, event);
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (SQLException ignore) {
            db.endTransaction();
            LogManager.logger.debug("FringEvent:insert Row inserted. failed");
        }
        return id;
    }

    @NonNull
    public final ArrayList<BaseEvent> loadEvents(Vector<EventType> eventTypes, boolean ASC,
                                                 long time, @NonNull UserId userId, final String clue,
                                                 boolean isPagination, String didIn, int limit) {
        LogManager.logger.debug("EventsTable:loadEvents stated curruserId: " + userId + " didIn: " + didIn);
        ArrayList<BaseEvent> events = new ArrayList<BaseEvent>();

        SQLiteDatabase db = getReadableDatabase();
        long ts = System.currentTimeMillis();

        Cursor cursor = null;
        try {
            String sql = buildSelectQuery(eventTypes, ASC, time, userId, clue, limit, isPagination, didIn);
            cursor = db.rawQuery(sql, null);
            final int idx = cursor.getColumnIndex("_id");
            final int cached_display_name = cursor.getColumnIndex("cached_display_name");
            final int user_id = cursor.getColumnIndex("user_Id");
            long rowId = -1;
            LogManager.logger.verbose("EventsTable:loadEvents Rows: " + cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    final int type_idx = cursor.getColumnIndex("type");
                    int id = cursor.getInt(idx);
                    // the join yields one row per event contact; only the first row of an event is used
                    if (id != rowId) {
                        rowId = id;
                        EventType type = EventType.fromInt(cursor.getInt(type_idx));
                        String mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
                        ChatMessageItem.MediaType mediaType2 = TextUtils.isEmpty(mimeType) ? ChatMessageItem.MediaType.UNKNOWN : ChatMessageItem.MediaType.valueOf(mimeType);
                        TimelineEvent event2add = null;
                        switch (type) {
                            case CHAT:
                            case GROUP_CHAT:
                            case CHAT_INCOMING:
                            case CHAT_OUT_GOING:
                                final ChatMessage eventAsChatMessage3;
                                final TServiceId serviceId = TServiceId.fromByte((byte) cursor.getInt(cursor.getColumnIndex("ServiceId")));
                                if (TServiceId.EfringGroupManagment.equals(serviceId)) {
                                    eventAsChatMessage3 = new GroupChatEvent();
                                } else {
                                    eventAsChatMessage3 = ChatMessage.createEmptyMessage(mediaType2);
                                }
                                event2add = eventAsChatMessage3;
                                eventAsChatMessage3.readFromCursor(cursor);
                                if (TServiceId.EfringGroup.equals(serviceId)) {
                                    String senderId = cursor.getString(cursor.getColumnIndex("sender_id"));
                                    if (null != senderId) {
                                        eventAsChatMessage3.setUserId2(new UserId(senderId, TServiceId.EOFServiceId));
                                    }
                                    eventAsChatMessage3.setDisplayName2(cursor.getString(cursor.getColumnIndex("display_name")));
                                }

                                ChatMessageItem content = eventAsChatMessage3.getContent();
                                //recover thumbnails
                                if (content != null) {
                                    if (content.thumbNailUri == null && eventAsChatMessage3.isActive()) {
                                        final ChatMessageItem itemFinal = content;
                                        new Thread(new Runnable() {

                                            @Override
                                            public void run() {
                                                itemFinal.downloadThumbnail(userId);
                                                notifyMessageUpdated(userId.getName(), itemFinal);
                                            }
                                        }
                                        );
                                    }
                                    content.uuid = UUID.fromString(eventAsChatMessage3.getUuid());
                                    eventAsChatMessage3.setContent(content);
                                } else {
                                    String msg = cursor.getString(cursor.getColumnIndex("data"));
                                    eventAsChatMessage3.setContent(new ChatMessageItem(msg, "text/plain"));
                                }
                                break;
                            default:
                                event2add = (TimelineEvent) BaseEvent.create(type, mediaType2);
                                event2add.readFromCursor(cursor);
                                event2add.setState(RecordState.Normal);
                        }
                        events.add(event2add);
                    }
                    String id2 = cursor.getString(user_id);
                    if (!TextUtils.isEmpty(id2) && TextUtils.isEmpty(cursor.getString(cached_display_name))) {
                        ContactsTable contactsTable = (ContactsTable) KandyApplication.getInstance().getDataBase().getTable("Contacts_Table_v1");
                        contactsTable.getDisplayName(new UserId(id2));
                    }
                }
                while (cursor.moveToNext());
            }

        } catch (Exception e) {
            LogManager.logException(logTag, e);
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            long deltaMsgProcessingTime2 = System.currentTimeMillis() - ts;
            if (deltaMsgProcessingTime2 > 2000) {
                LogManager.logger.warn("loadEvents took " + deltaMsgProcessingTime2 + " ms.");
            }
        }

        return events;
    }

    /**
     * The newest {@code limit} events of a conversation older than {@code before} (all times when
     * it is not positive), oldest first as the timeline shows them.
     */
    @NonNull
    public final ArrayList<BaseEvent> getConversation(@NonNull UserId userId, Vector<EventType> eventTypes, long before, int limit) {
        ArrayList<BaseEvent> events = loadEvents(eventTypes, true, before, userId, null, true, null, limit);
        Collections.reverse(events);
        return events;
    }

    @NonNull
    private static String buildSelectQuery(@Nullable Vector<EventType> eventTypes, boolean ASC, long time, @Nullable UserId userId, final String clue, int limit, boolean isPagination, String didINarg) {
        String sql = "SELECT   b.cached_display_name,b.user_Id,a._id,a.uuid,a.type,a.mime_type,a.UserId,a.ServiceId,a.contactId,a.cached_display_name," +
                "a.cached_phone_type,a.IsIncoming,a.isUnread,a.data,a.timestamp,a.additional_text,a.MsgStatus,a.domainID,a.content_download_state," +
                "a.text,a.data_1,a.sender_id,a.isGroup,a.group_type,a.display_name,a.extra_data,a.didIn,a.invite_status,a.sms_type" +
                " FROM " + eventsTable + " AS a LEFT JOIN Event_Contacts_Table AS b ON a._id=b.event_id";

        if (eventTypes != null && eventTypes.size() > 0) {
            StringBuilder sb = new StringBuilder(sql);
            String typeClause = buildTypeClause(eventTypes);
            sb.append(" WHERE ").append(typeClause);

            if (didINarg != null) {
                sb.append(" AND (").append("didIn").append(" LIKE '%").append(didINarg).append("%')");
            } else {
                sb.append(" AND (").append("didIn").append(" IS NULL)");
            }
            if (userId != null) {
                sb.append(" AND (").append("UserId").append(" LIKE '%").append(userId.isRestricted() ? userId.getName() : getCommonKey(userId.getName())).append("%'");
                sb.append(" OR a._id").append(" IN " + " (SELECT event_id FROM Event_Contacts_Table WHERE  user_Id LIKE '" + userId.getName() + "%'))");
            }
            if (!TextUtils.isEmpty(clue)) {
                String clueOfKriminalo = clue.replace("'", "''").replace("%", "\\%").replace("_", "\\_");
                sb.append(" AND (").append("a.").append("cached_display_name").append(" LIKE '").append(clueOfKriminalo).append("%'");
                sb.append(" OR ").append("a.").append("cached_display_name").append(" LIKE '% ").append(clueOfKriminalo).append("%'");
                String clueDigits = PhoneNumberValidator.getDigits(clueOfKriminalo);
                if (clueDigits != null) {
                    sb.append(" OR ").append("a.").append("UserId").append(" LIKE '+___").append(clueDigits).append("%'");
                    sb.append(" OR ").append("a.").append("UserId").append(" LIKE '+__").append(clueDigits).append("%'");
                    sb.append(" OR ").append("a.").append("UserId").append(" LIKE '+_").append(clueDigits).append("%'");
                    sb.append(" OR ").append("a.").append("UserId").append(" LIKE '").append(clueDigits).append("%')");
                } else {
                    sb.append(")");
                }
            }
            if (time > 0) {
                sb.append(" AND ")
                        .append("timestamp")
                        .append(isPagination ? " < " : ">=")
                        .append(time);
            }
            sql = sb.toString();
        }
        sql += " ORDER BY " + "timestamp" + (ASC ? " DESC" : " ASC");
        if (limit > 0) {
            sql += " LIMIT " + limit;
        }

        LogManager.logger.debug("EventsTable:prepareSelection prepared sql query: " + sql);
        return sql;
    }

    @Nullable
    private static String buildTypeClause(@Nullable Vector<EventType> eventTypes) {
        if (eventTypes == null || eventTypes.size() == 0) {
            return null;
        }
        StringBuilder typeClause = new StringBuilder();
        typeClause.append("type" + " IN (");
        for (EventType type : eventTypes) {
            typeClause.append(type.toInt()).append(',');
        }
        typeClause.deleteCharAt(typeClause.length() - 1);
        typeClause.append(')');
        return typeClause.toString();
    }


    /**
     * loads the number of unread events for events with eventTypes
     *
     * @return num unread events
     */
    public final int getTotalUnreadCount(Vector<EventType> eventTypes) {
        Map<String, Integer> counts = countUnreadEvents(eventTypes, null);
        if (counts.get("ALL") == null) {
            return 0;
        }
        return counts.get("ALL");
    }


    @NonNull
    public final Map<String, Integer> getUnreadCountsByUser(Vector<EventType> eventTypes) {
        return countUnreadEvents(eventTypes, "UserId");
    }

    @NonNull
    public final Map<String, Integer> getUnreadCountsByDidIn(Vector<EventType> eventTypes) {
        return countUnreadEvents(eventTypes, "didIn");
    }


    @NonNull
    private Map<String, Integer> countUnreadEvents(@Nullable Vector<EventType> eventTypes, @Nullable String separateCountsBy) {
        LogManager.logger.debug("EventsTable:getNumberOfUnreadEventsForBuddys:   called:  ");
        SQLiteDatabase db = getReadableDatabase();
        String[] projection;
        if (separateCountsBy != null)
            projection = new String[]{"UserId", "COUNT(*) AS " + unReadNumAlias};
        else
            projection = new String[]{"COUNT(*) AS " + unReadNumAlias};

        Map<String, Integer> unreadCounts = new HashMap<String, Integer>();
        StringBuilder whereClause = new StringBuilder("isUnread" + " = 1");
        if (eventTypes != null && eventTypes.size() > 0) {
            whereClause.append(" AND type IN (");
            for (int i = 0; i < eventTypes.size() - 1; i++) {
                whereClause.append(eventTypes.get(i).toInt() + ", ");
            }
            whereClause.append(eventTypes.get(eventTypes.size() - 1).toInt());
            whereClause.append(")");
        }
        if (separateCountsBy != null) {
            if (separateCountsBy.equals("UserId")) {
                whereClause.append(" AND " + "didIn" + " is NULL");
            } else if (separateCountsBy.equals("didIn")) {
                whereClause.append(" AND " + "didIn" + " is NOT NULL");
            }
        }

        LogManager.logger.debug(whereClause.toString());
        Cursor cursor = null;
        try {
            cursor = db.query(eventsTable, projection, whereClause.toString(), null, separateCountsBy, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    final int uncolumn = cursor.getColumnIndex(unReadNumAlias);
                    // counts are keyed by user id, also when grouped by didIn
                    if (separateCountsBy != null)
                        unreadCounts.put(cursor.getString(cursor.getColumnIndex("UserId")), cursor.getInt(uncolumn));
                    else
                        unreadCounts.put("ALL", cursor.getInt(uncolumn));
                }
            }
        } catch (Exception e) {
            LogManager.logger.error("EventsTable:getNumberOfUnreadEventsForBuddys:   exception:  " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return unreadCounts;

    }


    public final int deleteByTypes(Vector<EventType> eventTypes) {

        String whereQuery = buildTypeClause(eventTypes);
        return deleteById(whereQuery);
    }


    @Override
    public final int deleteById(String whereQuery) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        int returnResult = 0;

        Cursor query = null;
        try {
            query = db.query(eventsTable, null, whereQuery, null, null, null, null);
            int idx = query.getColumnIndex("_id");
            while (query.moveToNext()) {
                BaseTable table = (BaseTable) KandyApplication.getInstance().getDataBase().getTable("Event_Contacts_Table");
                table.deleteWhere(db, "event_id=" + query.getInt(idx));
            }
        } catch (Exception e) {
            LogManager.logger.error("FringEventTAble:delete failed to delete record from EventContactsTable where=" + whereQuery);
        }
        if (query != null) {
            query.close();
        }
        try {
            returnResult = delete2(db, whereQuery, null);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            LogManager.logException("Error deleting from Table " + eventsTable + " Where= " + whereQuery, e);
        }
        db.endTransaction();
        return returnResult;
    }


    public final void markEventAsRead(@Nullable Vector<EventType> eventTypes, String userId, String didIn) {
        LogManager.logger.debug(eventsTable + ":markEventAsRead userId: " + userId + " didIn: " + didIn);
        StringBuilder whereClause = new StringBuilder("UserId" + " = '" + userId + "'");
        if (didIn != null) {
            whereClause.append(" AND ").append("didIn").append(" = '").append(didIn).append("'");
        } else {
            whereClause.append(" AND ").append("didIn").append(" is NULL");
        }
        if (eventTypes != null) {
            whereClause.append(" AND ").append("type").append(" IN (");
            for (int i = 0; i < eventTypes.size() - 1; i++) {
                whereClause.append(eventTypes.get(i).toInt() + ",");
            }
            whereClause.append(eventTypes.get(eventTypes.size() - 1).toInt() + ")");
        }

        LogManager.logger.debug(eventsTable + ":markEventAsRead whereClause: " + whereClause);


        ContentValues cv = new ContentValues();
        cv.put("isUnread", 0);
        SQLiteDatabase db = getDatabase();
        try {
            int res = db.update(eventsTable, cv, whereClause.toString(), null);
            LogManager.logger.debug(eventsTable + "Effected row number: " + res);
        } catch (SQLException e) {
            LogManager.logException("Error updating Table " + eventsTable + " Where= " + whereClause.toString(), e);
        }
    }


    /**
     * this method gets the latest events for each buddy
     *
     * @param clue if supplied, we allow only users whose display name or user id starts with this clue. we also match leading + digits of phone numbers.
     * @return array list of last buddy events
     */
    @NonNull
    public final ArrayList<BaseEvent> loadLastChatEvents(@Nullable Vector<EventType> eventTypes, String clue) {
        Cursor cursor = null;
        ArrayList<BaseEvent> events = new ArrayList<BaseEvent>();
        Set<String> commonKeys = new HashSet<String>();
        StringBuilder typeClause = new StringBuilder();
        if (eventTypes != null && !eventTypes.isEmpty()) {
            //adding only the relevant types
            for (EventType type : eventTypes) {
                typeClause.append(type.toInt() + ",");
            }
            typeClause.deleteCharAt(typeClause.length() - 1);
        } else {
            //adding all types
            for (EventType type : EventType.values()) {
                typeClause.append(type.toInt() + ",");
            }
            typeClause.deleteCharAt(typeClause.length() - 1);
        }

        String where = "type" + " IN (" + typeClause.toString() + " )";
        StringBuilder clueClause = new StringBuilder();
        if (!TextUtils.isEmpty(clue)) {
            final String escapedClue = clue.replace("'", "''");
            clueClause.append(" AND ");
            clueClause.append("(" + "cached_display_name" + " LIKE '" + escapedClue + "%'");
            clueClause.append(" OR " + "cached_display_name" + " LIKE '% " + escapedClue + "'");
            final String clueDigits = PhoneNumberValidator.getDigits(escapedClue);
            if (!TextUtils.isEmpty(clueDigits) && !clueDigits.equals("%")) {
                clueClause.append(" OR " + "UserId" + " LIKE '___" + clueDigits + "%'");
                clueClause.append(" OR " + "UserId" + " LIKE '__" + clueDigits + "%'");
                clueClause.append(" OR " + "UserId" + " LIKE '_" + clueDigits + "%'");
                clueClause.append(" OR " + "UserId" + " LIKE '" + clueDigits + "%'");
                clueClause.append(" OR " + "UserId" + " LIKE '+___" + clueDigits + "%'");
                clueClause.append(" OR " + "UserId" + " LIKE '+__" + clueDigits + "%'");
                clueClause.append(" OR " + "UserId" + " LIKE '+_" + clueDigits + "%'");
                clueClause.append(" OR " + "UserId" + " LIKE '+" + clueDigits + "%')");
            } else {
                clueClause.append(")");
            }
        }
        if (!TextUtils.isEmpty(clueClause.toString())) {
            where += clueClause.toString();
        }

        long ts = System.currentTimeMillis();
        getReadableDatabase();
        LogManager.logger.debug(logTag + ": loadLastChatEvents: Execute query [" + where + "]");
        try {
            HashMap<UserId, GroupRecord> groupsMap = new HashMap<UserId, GroupRecord>();
            GroupsTable groupsTable = (GroupsTable) KandyApplication.getInstance().getDataBase().getTable("Groups_Table");
            groupsTable.loadGroups(groupsMap, null, null, -1, false);
            String rawQuery = "SELECT *, MAX(" + "timestamp" + ") FROM " + eventsTable + "  WHERE " +
                    where + " and " + "didIn" + " IS NULL " +
                    "GROUP BY " + "UserId"
                    + " UNION ALL " +
                    "SELECT *, MAX(" + "timestamp" + ") FROM " + eventsTable + " WHERE " +
                    where + " and " + "didIn" + " NOT NULL" +
                    " GROUP BY " + "didIn" + "," + "UserId"
                    + " " +
                    "ORDER BY " + "timestamp" + " DESC ";
            LogManager.logger.debug(logTag + " loadLastEvents: Statement: " + rawQuery);
            cursor = getReadableDatabase().rawQuery(rawQuery, null);

            if (cursor != null) {
                Vector<EventType> event_types = eventTypes;
                if (eventTypes == null || eventTypes.isEmpty()) {
                    event_types = new Vector<EventType>();
                    event_types.add(EventType.CHAT_INCOMING);
                    event_types.add(EventType.CHAT_OUT_GOING);
                    event_types.add(EventType.CHAT);
                    event_types.add(EventType.INVITE);
                    event_types.add(EventType.INVITE_BY_CALL);
                    event_types.addAll(EventLogHelper.getCallTypes());
                }
                Map<String, Integer> totalCounts = countUnreadEvents(event_types, "UserId");
                Map<String, Integer> totalCountsWithDidIn = countUnreadEvents(event_types, "didIn");
                cursor.getCount();
                LogManager.logger.debug(logTag + " cursor count " + cursor.getCount());
                HashMap<UserId, ArrayList<GroupParticipant>> groupParticipants = null;

                while (cursor.moveToNext()) {
                    EventType type = EventType.fromInt(cursor.getInt(cursor.getColumnIndex("type")));
                    String mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
                    String id = getCommonKey(cursor.getString(cursor.getColumnIndex("UserId")));
                    ChatMessageItem.MediaType mediaType2 = TextUtils.isEmpty(mimeType) ? ChatMessageItem.MediaType.UNKNOWN : ChatMessageItem.MediaType.valueOf(mimeType);
                    try {
                        BaseEvent event2add = BaseEvent.create(type, mediaType2);
                        event2add.readFromCursor(cursor);
                        // only one event without didIn per common user key
                        if (commonKeys.contains(id) && event2add.getDidIn() == null) {
                            continue;
                        }

                        if (event2add.getDidIn() == null)
                            commonKeys.add(id);

                        LogManager.logger.verbose("loadEvents event= " + event2add.getUserId());
                        if (event2add instanceof ChatMessage) {
                            final ChatMessage chatMessage = (ChatMessage) event2add;
                            if (TServiceId.EfringGroupManagment.equals(chatMessage.getServiceId())) {
                                event2add = new GroupChatEvent();
                                event2add.readFromCursor(cursor);
                            }
                            if (chatMessage.getBuddy().isBlocked()) {
                                GroupRecord groupRecord = groupsMap.get(new UserId(chatMessage.getBuddy().getUserId().getName(), TServiceId.EfringGroup));
                                String groupName = groupRecord != null ? groupRecord.getName() : null;
                                if (groupName == null && groupRecord != null) {
                                    if (groupParticipants == null) {
                                        groupParticipants = GroupsTable.getGroupChatParticipants();
                                    }
                                    List<GroupParticipant> participants = groupParticipants.get(groupRecord.getUserId());
                                    if (participants != null) {
                                        groupName = GroupContact.joinParticipantNames(participants);
                                    } else {
                                        LogManager.logger.warn("EventsTable: loadLastEvents - no participants for group " + groupRecord.getUserId());
                                    }
                                }
                                event2add.setDisplayName(groupName);
                                LogManager.logger.verbose("loadEvents group name= " + groupName);
                            } else {
                                LogManager.logger.verbose("loadEvents not group  " + chatMessage.getBuddy().getUserId());

                            }

                        }
                        Integer totalUnreadCount = 0;
                        String curUserId = event2add.getUserId().getName();
                        if (event2add.getDidIn() != null) {
                            if (!totalCountsWithDidIn.isEmpty() && totalCountsWithDidIn.get(curUserId) != null) {
                                totalUnreadCount = totalCountsWithDidIn.get(curUserId);
                            }
                        } else {
                            if (!totalCounts.isEmpty() && totalCounts.get(curUserId) != null) {
                                totalUnreadCount = totalCounts.get(curUserId);
                            }
                        }

                        event2add.setUnread(totalUnreadCount);
                        events.add(event2add);
                    } catch (CallException ce) {
                        LogManager.logger.error(logTag + ": loadLastChatEvents: " + ce.getLocalizedMessage());
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            long deltaMsgProcessingTime2 = System.currentTimeMillis() - ts;
            if (deltaMsgProcessingTime2 > 2000) {
                LogManager.logger.warn("loadEvents took " + deltaMsgProcessingTime2 + " ms.");
            } else {
                LogManager.logger.debug("loadEvents took " + deltaMsgProcessingTime2 + " ms.");

            }
        }

        return events;
    }

    private static String getCommonKey(String svalue) {
        LogManager.logger.debug("EventsTable:getCommonKey svalue: " + svalue);
        svalue = CallHelper.addLeadingPlus(svalue);
        if (svalue.contains("@")) {
            svalue = svalue.split("@")[0];
        } else {
            svalue = CallHelper.formatNational(svalue);
        }
        svalue = CallHelper.stripLeadingPlus(svalue);
        LogManager.logger.debug("EventsTable:getCommonKey parsed svalue: " + svalue);
        return svalue;
    }


    public final int deleteByUserIds(@Nullable ArrayList<String> userIdsList) {
        StringBuilder whereClause = new StringBuilder();
        if (userIdsList != null && userIdsList.size() > 0) {
            whereClause.append("UserId" + " IN" + " (");
            for (int i = 0; i < userIdsList.size() - 1; i++) {
                whereClause.append("'");
                whereClause.append(userIdsList.get(i));
                whereClause.append("',");
            }
            whereClause.append("'");
            whereClause.append(userIdsList.get(userIdsList.size() - 1));
            whereClause.append("')");
        }

        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        int returnResult = 0;

        String whereQuery = TextUtils.isEmpty(whereClause.toString()) ? null : whereClause.toString();
        Cursor query = null;
        try {
            query = db.query(eventsTable, null, whereQuery, null, null, null, null);
            int idx = query.getColumnIndex("_id");
            while (query.moveToNext()) {
                BaseTable table = (BaseTable) KandyApplication.getInstance().getDataBase().getTable("Event_Contacts_Table");
                table.deleteWhere(db, "event_id=" + query.getInt(idx));
            }
        } catch (Exception e) {
            if (whereQuery == null) {
                whereQuery = "";
            }
            LogManager.logger.error("FringEventTAble:delete failed to delete record from EventContactsTable where=" + whereQuery);
        }
        if (query != null) {
            query.close();
        }
        try {
            returnResult = delete2(db, whereQuery, null);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            LogManager.logException("Error deleting from Table " + eventsTable + " Where= " + whereQuery, e);
        }
        db.endTransaction();
        return returnResult;
    }

    public final int deleteEvent(@NonNull BaseEvent baseEvent) {
        long rowId = baseEvent.getRowId();
        SQLiteDatabase db = getDatabase();
        String whereClause = "_id" + " = ?";
        String whereArgs[] = {String.valueOf(rowId)};
        try {
            return db.delete(eventsTable, whereClause, whereArgs);
        } catch (SQLException e) {
            LogManager.logException("Error deleting from Table " + eventsTable + " Where= _id = " + rowId, e);
        }
        return 0;
    }

    /**
     * Loads all the unread events
     *
     * @return list of new event items
     */
    @NonNull
    public final ArrayList<BaseEvent> loadNewEvents() {
        LogManager.logger.verbose("EventsTable:loadNewEvents");
        ArrayList<BaseEvent> events = new ArrayList<BaseEvent>();
        Cursor cursor = null;
        SQLiteDatabase db = getReadableDatabase();
        long ts = System.currentTimeMillis();
        try {
            String selectionString = "isUnread" + " = 1";
            try {
                cursor = db.query(eventsTable, null, selectionString, null, null, null, "timestamp DESC");
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            int type = cursor.getInt(cursor.getColumnIndex("type"));
                            String mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
                            ChatMessageItem.MediaType mediaType2 = TextUtils.isEmpty(mimeType) ? ChatMessageItem.MediaType.UNKNOWN : ChatMessageItem.MediaType.valueOf(mimeType);
                            BaseEvent event2add = BaseEvent.create(EventType.fromInt(type), mediaType2);
                            if (event2add != null) {
                                event2add.readFromCursor(cursor);
                                event2add.setState(RecordState.Normal);
                            }
                            events.add(event2add);
                        } while (cursor.moveToNext());
                    }
                }
            } catch (Exception ex) {
                LogManager.logger.error("EventsTable:loadNewEvents Error while loading new notifications from DB.");
                ex.printStackTrace();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            long deltaMsgProcessingTime2 = System.currentTimeMillis() - ts;
            if (deltaMsgProcessingTime2 > 2000) {
                LogManager.logger.warn("loadNewEvents took " + deltaMsgProcessingTime2 + " ms.");
            }
        }

        return events;
    }

    /**
     * Verifies whether the event with given userid and timestamp exists
     *
     * @return true if event with given userid and timestamp exists
     */
    public final synchronized boolean existsEvent(long timestamp, @NonNull UserId userId) {
        String where = "timestamp" + " = " + timestamp;
        where += " AND " + "UserId" + " = '" + userId.getName() + "'";
        return existsWhere(where);
    }

    private synchronized boolean existsWhere(String where) {

        boolean ret = false;
        Cursor cursor = null;
        SQLiteDatabase db = getReadableDatabase();
        try {
            cursor = db.query(eventsTable, null, where, null, null, null, null);
            if (cursor != null) {
                ret = cursor.moveToFirst();
            }
        } catch (Exception e) {
            LogManager.logger.error("EventsTable:resetEventsException while updating the notifications table. " + e.toString());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * updates the message status in the events table
     *
     * @param ackStatus error that happened during the sending of the message
     * @return true if a row was updated
     */
    public final synchronized boolean updateSingleMsgStatus(String uuid, @NonNull ChatMessage.MessageStatus status, ChatAckStatus ackStatus) {
        SQLiteDatabase db = getDatabase();
        int effected = 0;
        LogManager.logger.debug("ChatMessage - ChatsTable:updateSingleMsgStatus  UUID = " + uuid + ", NewStatus = " + status);
        try {
            // Get the user associated to this chat message (if any)
            Cursor userIdColumCursor = query(eventsTable, new String[]{"UserId"}, "uuid" + "= '" + uuid + "'", null, null);
            String userId = null;

            if (userIdColumCursor == null) {
                LogManager.logger.error("ChatMessage - message status updated. received NULL cursor");
                return false;
            } else if (userIdColumCursor.getCount() != 1) {
                userIdColumCursor.close();
                LogManager.logger.warn("ChatMessage - message status updated. Tried to update a non existing UUID = " + uuid);
                return false;
            }

            userIdColumCursor.moveToNext();
            int userIdColumnIndex = userIdColumCursor.getColumnIndex("UserId");
            if (userIdColumnIndex == -1) {
                LogManager.logger.error("ChatMessage - ChatsTable:updateSingleMsgStatus. User ID column for UUID = " + uuid + ", could not be found");
            } else {
                userId = userIdColumCursor.getString(userIdColumnIndex);
                LogManager.logger.debug("ChatMessage - ChatsTable:updateSingleMsgStatus. User ID: " + userId + ", found for UUID = " + uuid);
            }

            userIdColumCursor.close();


            ContentValues cv = new ContentValues();
            cv.put("MsgStatus", status.toInt());
            String where = "uuid" + " = '" + uuid + "'" +
                    " AND " + "MsgStatus" + "!=" + ChatMessage.MessageStatus.READ.toInt();
            int res = db.update(eventsTable, cv, where, null);

            // report to listeners message status was updated
            if (res > 0) {
                HashSet<String> uuidSet = new HashSet<String>();
                uuidSet.add(uuid);
                notifyStatusChanged(userId, uuidSet, status.toInt(), ackStatus);
                LogManager.logger.debug("ChatMessage - message status updated. UUID = " + uuid + ", newStatus: " + status.toString());
            } else {
                LogManager.logger.warn("ChatMessage - message status is not updated. No such element in DB where : " + where);
            }

            effected += res;
            return effected > 0;

        } catch (Exception se) {
            se.printStackTrace();
        }
        return false;
    }

    public final synchronized boolean updateSmsType(String uuid, int smsType) {
        SQLiteDatabase db = getDatabase();
        int effected = 0;
        LogManager.logger.debug("ChatMessage - ChatsTable:updateSMSType  UUID = " + uuid);
        try {
            // Get the user associated to this chat message (if any)
            Cursor userIdColumCursor = query(eventsTable, new String[]{"UserId"}, "uuid" + "= '" + uuid + "'", null, null);
            String userId = null;

            if (userIdColumCursor == null) {
                LogManager.logger.error("ChatMessage - sms type updated. received NULL cursor");
                return false;
            } else if (userIdColumCursor.getCount() != 1) {
                userIdColumCursor.close();
                LogManager.logger.warn("ChatMessage - sms type updated. Tried to update a non existing UUID = " + uuid);
                return false;
            }

            userIdColumCursor.moveToNext();
            int userIdColumnIndex = userIdColumCursor.getColumnIndex("UserId");
            if (userIdColumnIndex == -1) {
                LogManager.logger.error("ChatMessage - ChatsTable:updateSMSType. User ID column for UUID = " + uuid + ", could not be found");
            } else {
                userId = userIdColumCursor.getString(userIdColumnIndex);
                LogManager.logger.debug("ChatMessage - ChatsTable:updateSMSType. User ID: " + userId + ", found for UUID = " + uuid);
            }

            userIdColumCursor.close();


            ContentValues cv = new ContentValues();
            cv.put("sms_type", smsType);
            String where = "uuid" + " = '" + uuid + "'" +
                    " AND " + "MsgStatus" + "!=" + ChatMessage.MessageStatus.READ.toInt();
            int res = db.update(eventsTable, cv, where, null);

            effected += res;
            return effected > 0;

        } catch (Exception se) {
            se.printStackTrace();
        }
        return false;
    }

    /**
     * inserts or updates uuid list in DB with given status; ackStatus is reported to the listeners.
     *
     * @param msgIds    ids of the messages to update. if there is no such id, a record with this id will be created with the given status
     * @param newStatus status for update / insert
     * @param ackStatus ack status to report
     * @return true if any row was updated or inserted
     */
    public final synchronized boolean updateMessagesStatus(@Nullable Set<String> msgIds, @NonNull ChatMessage.MessageStatus newStatus, ChatAckStatus ackStatus) {
        if (msgIds == null || msgIds.isEmpty()) return false;

        Set<String> foundMessages = new HashSet<String>();
        Set<String> notFoundMessages = new HashSet<String>();
        if (!filterExistingUuids(msgIds, foundMessages, notFoundMessages)) {
            foundMessages = new HashSet<String>(msgIds);
            notFoundMessages.clear();
        }

        SQLiteDatabase db = getDatabase();
        db.beginTransaction();

        int effected = 0;
        LogManager.logger.debug("EventsTable:updateMessagesStatus NewStatus = " + newStatus);
        try {
            ContentValues cv = new ContentValues();
            cv.put("MsgStatus", newStatus.toInt());
            SqlBuffer.ConditionBuilder whereClause = new SqlBuffer.ConditionBuilder();
            whereClause.append("uuid").appendIn(foundMessages).and()
                    .appendClause(new SqlBuffer.ConditionBuilder()
                            .append("MsgStatus").isNull().or()
                            .append("MsgStatus").notEqual().appendIfNotEmpty(String.valueOf(ChatMessage.MessageStatus.READ.toInt())).and()
                            .append("MsgStatus").notEqual().appendIfNotEmpty(String.valueOf(ChatMessage.MessageStatus.RECEIVED_BY_SMS.toInt()))
                            .getBuffer());

            String where = whereClause.getBuffer().getText();
            LogManager.logger.debug("EventsTable:updateMessagesStatus where : " + where);
            int res = db.update(eventsTable, cv, where, null);
            // insert records for the uuids that are not in the table yet
            try {

                ContentValues insertCV = new ContentValues();
                for (String uuid : notFoundMessages) {
                    insertCV.put("uuid", uuid);
                    insertCV.put("MsgStatus", newStatus.toInt());
                    res |= db.insert(eventsTable, null, insertCV);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            effected += res;
            if (effected > 0) {
                notifyStatusChanged(null, msgIds, newStatus.toInt(), ackStatus);
                LogManager.logger.debug("EventsTable:updateMessagesStatus status updated count: " + effected + ", newStatus: " + newStatus.toString());
            } else {
                LogManager.logger.warn("EventsTable:updateMessagesStatus message status is not updated. No such elements in DB where : " + where);
            }
            return effected > 0;
        } catch (Exception se) {
            LogManager.logger.error("EventsTable:updateMessagesStatus exception: " + se.getLocalizedMessage());
        }
        return false;
    }

    public final synchronized int updateCachedMessage(String uuid, String data) {
        int effected = -1;
        SQLiteDatabase db = getDatabase();
        String newData2 = mergeJsonData(uuid, data);
        try {
            ContentValues cv = new ContentValues();
            cv.put("data", newData2);

            String where = "uuid" + " = '" + uuid + "'";
            int result = db.update(eventsTable, cv, where, null);
            LogManager.logger.debug("ChatMessage - updateMessage = " + uuid + ", Result= " + result + ", text: " + newData2);
            effected = result;
        } catch (Exception se) {
            se.printStackTrace();
        }
        return effected;
    }

    private String mergeJsonData(String uuid, String data) {
        SQLiteDatabase db = getReadableDatabase();

        String where = "uuid" + " = '" + uuid + "'";

        Cursor query = null;
        String iterval = null;
        try {
            query = db.query(eventsTable, null, where, null, null, null, null);
            if (query != null && query.moveToFirst()) {
                iterval = query.getString(query.getColumnIndex("data"));
            }
        } catch (SQLException e) {
            LogManager.logger.error("EventsTable:mergeJsonData: " + e.getLocalizedMessage());
        } finally {
            query.close();
        }
        String newData2 = data;
        try {
            if (!TextUtils.isEmpty(iterval)) {
                JSONObject oldJSON = new JSONObject(iterval);
                JSONObject fileJO = new JSONObject(data);
                Iterator<String> iter = fileJO.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    //we do not override content file or url if we have one already
                    if (!key.equals("data") && !key.equals("localFile") || TextUtils.isEmpty(oldJSON.getString(key))) {
                        oldJSON.put(key, fileJO.get(key));
                    }
                }
                newData2 = oldJSON.toString();

            }
        } catch (JSONException e) {
            LogManager.logger.error("EventsTable:mergeJsonData: " + e.getLocalizedMessage());
        }
        return newData2;
    }


    /**
     * notifies the registered listeners that the status of messages with the given uuids was changed
     *
     * @param ackStatus error that occurred while processing outgoing message (if not OK).
     */
    private void notifyStatusChanged(String userId, Set<String> items, int newStatus, ChatAckStatus ackStatus) {
        if (listeners == null) return;

        for (ChatEventListener listener : listeners) {
            listener.updateItemStatus(userId, items, newStatus);
        }
        // report ack statuses
        if (ackStatus != ChatAckStatus.OK) {
            ChatManager.reportAckStatus(ackStatus);
        }
    }

    /**
     * notifies the listeners after a certain message with uuid was deleted from DB
     */
    public final void notifyMessageDeleted(String uuid) {
        if (listeners == null) return;
        for (ChatEventListener listener : listeners) {
            listener.removeItem(uuid);
        }


    }

    /**
     * updates listeners that the message with the current uuid was added / updated
     */
    public final void notifyMessageUpdated(String st, ChatMessageItem msgItem) {
        if (listeners == null) return;
        for (ChatEventListener listener : listeners) {
            listener.addItem(st, msgItem);
        }
    }

    /**
     * adds a chat event listener
     */
    public final void addListener(ChatEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * removes the chat list listeners
     */
    public final void removeListener(ChatEventListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    public final boolean isMessageAlreadyInDB(String msgId) {
        String where = "uuid" + " = '" + msgId + "' and " + "data" + "<>" + "''";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(eventsTable, null, where, null, null, null, null);
            boolean result = cursor != null && cursor.getCount() > 0;
            if (cursor != null) {
                cursor.close();
            }
            return result;
        } catch (SQLException e) {
            LogManager.logException(logTag + ":isMessageAlreadyInDB", e);
        }
        return false;
    }

    /**
     * marks old pending messages as expired and loads the remaining pending messages into the given list
     *
     * @return number of loaded messages, or -1 on failure
     */
    public final int loadChatsToSend(@NonNull ArrayList<ChatMessage> retMsgList) {
        SQLiteDatabase db = getDatabase();
        Cursor cursor = null;
        int numRecordsRead = -1;

        long ts = System.currentTimeMillis();
        try {
            // marking old messages as expired
            long currentMillis = ts;
            String expiryTime = Long.toString(currentMillis - FeatureConfig.getInt("chatSendFailure_retryTimeoutSeconds"));
            String whereExp = "MsgStatus" + " = ?" + " AND " + "timestamp" + " < ?";

            ContentValues cv = new ContentValues();
            cv.put("MsgStatus", ChatMessage.MessageStatus.EXPIRED.toInt());
            int expired = db.update(eventsTable, cv, whereExp, new String[]{Integer.toString(ChatMessage.MessageStatus.PENDING.toInt()), expiryTime});
            LogManager.logger.debug("ChatMessage, ChatsTable:loadChatsToSend - " + expired + " messages updated to status EXPIRED");

            // loading non-sent messages
            cursor = query(eventsTable, null, "MsgStatus" + " = ?", new String[]{Integer.toString(ChatMessage.MessageStatus.PENDING.toInt())}, null);

            if (cursor != null) {
                LogManager.logger.debug("ChatsTable:loadChatsToSend - " + cursor.getCount() + " messages to be sent now");
                int loaded = 0;
                while (cursor.moveToNext()) {
                    ChatMessage obj = new ChatMessage();
                    obj.readFromCursor(cursor);
                    retMsgList.add(obj);
                    loaded++;
                }
                numRecordsRead = loaded;
            } else {
                LogManager.logger.debug("ChatsTable:loadChatsToSend failed to load from cursor");
            }
        } catch (Exception ex) {
            LogManager.logger.error("ChatsTable:loadChatsToSend error");
            ex.printStackTrace();
        } finally {
            //ensure cursor closed properly
            if (cursor != null) {
                cursor.close();
            }
            long deltaMsgProcessingTime2 = System.currentTimeMillis() - ts;
            LogManager.logger.debug("ChatsTable:loadChatsToSend loading time " + deltaMsgProcessingTime2 + " ms.");
        }

        return numRecordsRead;
    }

    public final boolean updateCachedDisplayName(String dname, @NonNull UserId id) {
        LogManager.logger.debug("EventsTable: updateChachedDisplayName(): name: " + dname + " userId: " + id.getName());
        boolean result = false;

        //update display name of messages sent by this user
        ContentValues cv2 = new ContentValues();
        cv2.put("display_name", dname);
        result |= getDatabase().update(eventsTable, cv2, "sender_id" + " LIKE ?", new String[]{id.getName()}) > 0;

        final ContentValues cv3 = new ContentValues();

        cv3.put("cached_display_name", dname);
        cv3.put("display_name", dname);

        result |= getDatabase().update(eventsTable, cv3, "UserId" + " LIKE ?", new String[]{id.getName()}) > 0;
        return result;

    }

    public final boolean updateInviteStatus(String uuid, int inviteStatus) {

        ContentValues cv = new ContentValues();
        cv.put("invite_status", inviteStatus);
        return getDatabase().update(eventsTable, cv, "uuid" + "=?", new String[]{uuid}) > 0;

    }

    public final boolean updateContactId(long contactId, String phone) {

        contactId = contactId < 0 ? contactId - 1 : contactId; // negative ids are shifted down by one
        ContentValues cv = new ContentValues();
        cv.put("contactId", contactId);
        try {
            int update = getDatabase().update(eventsTable, cv, "UserId" + " LIKE ? ", new String[]{phone + "%"});
            LogManager.logger.verbose("EventsTable:updateContactID " + update + " updated..");
            return true;
        } catch (Exception e) {
            LogManager.logger.error("EventsTable:updateContactID " + e.toString());
            return false;
        }
    }


    public final boolean hasMoreEvents(Vector<EventType> eventTypes, UserId userId, long timestamp) {
        boolean hasMore = false;
        Cursor cursor = null;
        LogManager.logger.debug("EventsTable:hasMoreEvents started userId: " + userId);

        SQLiteDatabase db = getReadableDatabase();
        try {
            String sql = buildSelectQuery(eventTypes, false, timestamp, userId, "", 1, true, null);
            cursor = db.rawQuery(sql, null);
            hasMore = cursor.moveToFirst();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return hasMore;
    }

    public final int deleteConversations(@NonNull List<UserId> userId, @Nullable EventType[] eventTypes) {
        StringBuilder whereClause = new StringBuilder();

        whereClause.append("UserId" + " IN" + " (");
        for (int i = 0; i < userId.size(); i++) {
            UserId id = userId.get(i);
            whereClause.append("'").append(id.getName()).append("'");
            if (i < userId.size() - 1) {
                whereClause.append(" , ");
            }
        }
        whereClause.append(")");

        if (eventTypes != null && eventTypes.length > 0) {
            whereClause.append(" AND ");

            whereClause.append("type" + " IN" + " (");
            for (int i = 0; i < eventTypes.length; i++) {
                EventType eventType = eventTypes[i];
                whereClause.append(eventType.toInt());
                if (i < eventTypes.length - 1) {
                    whereClause.append(" , ");
                }
            }
            whereClause.append(")");

        }
        String where = whereClause.toString();

        LogManager.logger.debug("IMManager:onConversationsDeleted:  " + where);

        int res = deleteById(where);
        KandyApplication.getInstance().getSettingsManager().notifyEventsDeleted();
        return res;

    }

    public final int deleteHistoryEvents(@Nullable List<String> eventId) {
        int res = 0;
        if (eventId != null && eventId.size() > 0) {
            StringBuilder whereClause = new StringBuilder();
            whereClause.append("uuid" + " IN" + " (");
            for (int i = 0; i < eventId.size(); i++) {
                String id = eventId.get(i);
                whereClause.append("'").append(id).append("'");
                if (i < eventId.size() - 1) {
                    whereClause.append(" , ");
                }
            }
            whereClause.append(")");

            String where = whereClause.toString();

            LogManager.logger.debug("IMManager:onHistoryEventsDeleted:  " + where);
            res = deleteById(where);

            KandyApplication.getInstance().getSettingsManager().notifyEventsDeleted();
        }
        return res;
    }


    @Override
    public final void onProfileUpdated() {

    }

    @Override
    public final void onProfileChanged(@NonNull UserId userId) {
        if (KandyApplication.getInstance().getAlienContactsHash().containsKey(userId.getName())) {
            GsmContact contact = new GsmContact(userId);
            contact.refreshFringRecord();
            updateCachedDisplayName(contact.getDisplayName(), userId);
        }
    }


}

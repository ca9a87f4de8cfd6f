/*
 * Keeps a local groups table and the chat history in step with a remote group service. Outgoing
 * requests (create, add or remove participants, rename, set or delete the image, leave, fetch) go
 * to the SDK's groups API, and their callbacks write GroupRecord rows to groupsTable and report to
 * a StatusListener or OperationCallback. Incoming group and participant events arrive through the
 * overridden on… callbacks: when the group row is missing it is fetched with getGroupById and
 * stored first, then the table is changed, a management ChatMessage is built and handed to the
 * ChatManager through insertEvent, and the registry keys hear of it through notifyListeners. Image
 * changes also refresh the VolleyManager bitmap cache and tell the GroupListener set, and
 * handleMyGroups merges a whole server list into the table. One instance, made by getInstance,
 * holds all of this state.
 */
package com.talsatix;

import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ixroto.kandy.api.KandySdk;
import com.ixroto.kandy.api.error.KandyBaseException;
import com.ixroto.kandy.api.services.chats.KandyMessageType;
import com.ixroto.kandy.api.services.calls.UserAddress;
import com.ixroto.kandy.api.services.events.GroupUpdateProgressCallback;
import com.ixroto.kandy.api.services.events.OperationCallback;
import com.ixroto.kandy.api.services.group.ParticipantsJoined;
import com.ixroto.kandy.api.services.group.GroupsApi;
import com.ixroto.kandy.api.services.group.GroupInfo;
import com.ixroto.kandy.api.services.group.NewGroupParams;
import com.ixroto.kandy.api.services.group.GroupUpdateCallback;
import com.ixroto.kandy.api.services.group.m;
import com.talsatix.chat.ChatMessageItem;
import com.talsatix.chat.wallpaper.VolleyManager;
import com.talsatix.contacts.ContactsManager;
import com.talsatix.contacts.GroupContact;
import com.talsatix.db.DbRecord;
import com.talsatix.db.GroupsTable;
import com.talsatix.contacts.db.phones.EventsTable;
import com.talsatix.chat2.ChatMessageType;
import com.talsatix.event.BaseEvent;
import com.talsatix.event.ChatHistoryRecord;
import com.talsatix.event.EventType;
import com.talsatix.event.GroupChatEvent;
import com.talsatix.helpers.FileHelper;
import com.talsatix.helpers.UiHelper;
import com.talsatix.log.LogManager;
import com.talsatix.ui.addressbook.ImageDownloader;
import com.talsatix.util.BitmapUtil;
import com.talsatix.util.ServiceMessage;
import com.talsatix.util.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * Extends KeyedRegistry<m>: notifyListeners walks the inherited keys and checks isEnabled, and the
 * two screen callbacks run the super versions before their own work.
 */
public class GroupManager extends KeyedRegistry<m> implements ChatServiceListener
{
    /**
     * Shared with GroupsListLoader, which uses it as the prefix for its own log lines.
     */
    protected static final String LOG_TAG = "ab";
    /**
     * Set once by getInstance while holding the class lock, and never cleared.
     */
    private static GroupManager instance;
    
    /**
     * Looked up by the name "Groups_Table" in the constructor. The request and event callbacks
     * call it without a null check, so the table must already exist in the app database when the
     * manager is built.
     */
    @Nullable
    GroupsTable groupsTable;

    /**
     * Read only in insertGroupManagementEvent, where a participant event whose uuid this table
     * already holds is skipped, so no event is built for it.
     */
    @Nullable
    private EventsTable markedEvents;
    
    /**
     * GroupListener set. It stays null until the first addGroupListener or onScreenHidden, which
     * is why every notify method tests it for null. onScreenHidden replaces it with an empty set
     * and onScreenShown clears it.
     */
    private HashSet<GroupListener>  listeners;
    
    /** Indicates when user select new image. Set it true immediately! */
    private boolean imageUpdateInProgress;
    
    /**
     * Looks the contact up with ContactBuildMode.NONE and returns its resolved display name, or
     * null when no contact matches the id. handleHistoryEventsDeleted and createEventFromKick fall
     * back to the contact's primary phone number when this result is empty.
     */
    @Nullable
    public static String getContactName(@NonNull UserId groupId)
    {
        GsmContact gsmContact = ContactsManager.getContactByUserId(groupId, ContactsManager.ContactBuildMode.NONE);
        if(gsmContact != null)
        {
            return gsmContact.resolveDisplayName(false, true, false);
        }
        
        return null;
    }
    
    /**
     * Private, so it runs only through getInstance. It fetches both tables by name and only then
     * passes the finished manager to the groups service's a(...). Any callback can therefore count
     * on both fields having been set.
     */
    private GroupManager()
    {
    	groupsTable = (GroupsTable) KandyApplication.getInstance().getDataBase().getTable("Groups_Table");
    	markedEvents = ((EventsTable) KandyApplication.getInstance().getDataBase().getTable(EventsTable.eventsTable));
        KandySdk.getServices().getGroups().a(this);
    }
    
    /**
     * Lazy singleton guarded by the class lock, so the constructor and its KandySdk.getServices().getGroups().a(this)
     * call run once per process.
     */
    public synchronized static GroupManager getInstance()
    {
        if(instance == null)
        {
            instance = new GroupManager();
        }
        
        return instance;
    }
    
    /**
     * Creates a group on the server from an empty NewGroupParams. A failure passes the service's
     * code and text straight to statusListener. On success the path depends on participantsId: a
     * non-empty list goes on to addParticipants, while null or empty writes the row and a created
     * event here.
     */
    public final void createGroup(@Nullable final List<UserId> participantsId, @Nullable final StatusListener statusListener)
    {
        NewGroupParams groupMediaItem = new NewGroupParams();
        KandySdk.getServices().getGroups().a(groupMediaItem, new GroupUpdateCallback() {

            @Override
            public void a(int code, String err) 
            {
                LogManager.logger.warn(LOG_TAG + ":createGroup:onRequestFailed: " + err + " code: " + code);
                if(statusListener != null)
                    statusListener.onErrorMessage(code, err);
            }

            @Override
            public void a(@NonNull GroupInfo group) 
            {
                LogManager.logger.debug(LOG_TAG + ":createGroup:onRequestSucceded: groupId: " + group.a());
                // With participants, no created event is built in this branch. addParticipants
                // stores the returned group through updateGroupTable, and that call inserts the
                // row together with a GROUP_MANAGEMENT_CREATED event when the group is not in the
                // table yet.
                if(participantsId != null && !participantsId.isEmpty())
                {
                    List<GroupParticipant> participantsList = new ArrayList<>();
                    // The new group's id is converted with KandyMessageType.CHAT, the same
                    // conversion the incoming-event handlers use for group ids.
                    UserId groupId = UserIdConverter.fromKandyRecord(group.a(), KandyMessageType.CHAT);
                    for (UserId participantId : participantsId)
                    {
                        participantsList.add(new GroupParticipant(groupId, participantId));
                    }

                    addParticipants(groupId, participantsList, statusListener);
                }
                else 
                {
                    LogManager.logger.debug(LOG_TAG + ":createGroup:onRequestSucceded: group created woithout participants");
                    // With no participants the row is written directly with insertGroup, without
                    // the groupExists check that updateGroupTable makes.
                    GroupRecord groupRecord = toFringGroup(group);
                    groupsTable.insertGroup(groupRecord);

                    // The event date comes from the record's creation date. readed is false, so
                    // buildManagementEvent leaves the event unread, and isHistory is false.
                    ChatMessage fringImEvent = insertGroupManagementEvent(EventType.GROUP_MANAGEMENT_CREATED, null,
                            groupRecord, TimeUtils.toDate(groupRecord.getCreationDate().getTime()), null, false, false);

                    insertEvent(fringImEvent);
                    if(statusListener != null)
                        statusListener.onUpdate(groupRecord);
                }
            }
        });
    }
    
    /**
     * Passes a management event to the app's ChatManager. A null event, which the builders return
     * for unsupported types, skipped duplicates or missing message data, or a missing ChatManager
     * is only logged and nothing is thrown, so callers can pass builder results straight in.
     */
    public static void insertEvent(@Nullable ChatMessage fringImEvent)
    {
        ChatManager imManager = KandyApplication.getInstance().getImManager();
        if(fringImEvent != null && imManager != null)
        {
            imManager.addEvent(fringImEvent);
        }
        else 
        {
            LogManager.logger.warn("FringGroupManager:insertEvent: cannot insert new group managment event imInfo :" + fringImEvent + " imManager: " +  imManager);
        }
    }
    
    /**
     * Converts the group id and each participant's user id to UserAddress values and sends them in
     * a single request. On success the returned group is stored through updateGroupTable, which
     * updates an existing row or inserts a new one together with its created event, and then the
     * image cache is checked.
     */
    public final void  addParticipants(@NonNull final UserId groupId, @NonNull final List<GroupParticipant> groupParticipantsToAdd, @Nullable final StatusListener statusListener)
    {
        UserAddress groupUri = UserIdConverter.toKandyRecord(groupId);
        List<UserAddress> participantsId = new ArrayList<>();
        for (GroupParticipant gp : groupParticipantsToAdd)
        {
            participantsId.add(UserIdConverter.toKandyRecord(gp.getUserId()));
        }
        
        KandySdk.getServices().getGroups().a(groupUri, participantsId, wrapListener(new GroupUpdateCallback() {
        
            @Override
            public void a(int code, String err) 
            {
                LogManager.logger.warn(LOG_TAG + ":createGroup:addParticipants:onRequestFailed: " + err + " code: " + code);
                if(statusListener != null)
                    statusListener.onErrorMessage(code, err);
            }
        
            @Override
            public void a(@NonNull GroupInfo group) 
            {
                // operationId holds the outcome: 1 when the row was stored, -1 when
                // updateGroupTable returned false, -2 for an SQLException and -3 for an
                // IllegalStateException. Any negative value goes to onErrorMessage, cast to int.
                long operationId = -1;
                String err = "Failed to insert into the DB the participants: ";
                try
                {
                    GroupRecord groupRecord = toFringGroup(group);
                    boolean isUpdated = updateGroupTable(groupRecord, false, false);
                    // Example: an existing row where updateGroup changes 0 rows gives isUpdated
                    // false and operationId -1. The listener then gets code -1 and the prefix text
                    // with nothing appended, because only the catch blocks add a message.
                    operationId = isUpdated ? 1L : -1L;
                    // Runs only when updateGroupTable threw nothing. clearGroupImageCache acts
                    // only if the stored row has neither an image uri nor image data.
                    clearGroupImageCache(groupRecord.getUserId());
                }
                catch(SQLException e)
                {
                    err += e.getMessage();
                    operationId = -2L;
                }
                catch(IllegalStateException e)
                {
                    err += e.getMessage();
                    operationId = -3L;
                }
                
                LogManager.logger.debug(LOG_TAG + ":createGroup:onRequestSucceded:addParticipants:onRequestSucceded: groupId: " + group.a() + " added: " + groupParticipantsToAdd.size() + " pareticipants");
                if(statusListener != null)
                {
                    if(operationId < 0)
                    {
                        LogManager.logger.warn(LOG_TAG + ":createGroup:addParticipants:onRequestSucceded: " + err + " code: " + operationId);
                        statusListener.onErrorMessage((int) operationId, err);
                    }
                    else
                    {
                        // The record is built again from the response because the one made inside
                        // the try block is out of scope here.
                        GroupRecord groupRecord = toFringGroup(group);
                        statusListener.onUpdate(groupRecord);
                    }
                }
            }
        }));
    }
    
    /**
     * Removes participants on the server through the service's b(...). The addresses come from
     * each participant's getStatus().getRecord(), not from its user id as in addParticipants. On
     * success the same GroupParticipant list is deleted from the local table.
     */
    public final void removeParticipants(@NonNull final UserId groupId, @NonNull final List<GroupParticipant> gpParticipantsToRemove, @Nullable final StatusListener statusListener)
    {
        final UserAddress groupUri = UserIdConverter.toKandyRecord(groupId);
        List<UserAddress> participantsToRemoveUris = new ArrayList<>(gpParticipantsToRemove.size());
        for (GroupParticipant gp : gpParticipantsToRemove)
        {
            participantsToRemoveUris.add(gp.getStatus().getRecord());
        }
        KandySdk.getServices().getGroups().b(groupUri, participantsToRemoveUris, wrapListener(new GroupUpdateCallback() {
        
            @Override
            public void a(int code, String err) 
            {
                LogManager.logger.error(LOG_TAG + ":removeParticipants:onRequestFailed: "+err+" response code: "+code);
                if(statusListener != null)
                    statusListener.onErrorMessage(code, err);
            }
        
            @Override
            public void a(@NonNull GroupInfo group) 
            {
                LogManager.logger.debug(LOG_TAG + ":removeParticipants:onRequestSucceded");
                // A server success with zero or fewer local rows deleted is still reported to
                // statusListener as error code 1000000, and no record is passed on in that case.
                if(groupsTable.deleteParticipants(groupId, gpParticipantsToRemove) <= 0)
                {
                    if(statusListener != null)
                        statusListener.onErrorMessage(1000000, "User hasn't been deleted");
                }
                else
                {
                    if(statusListener != null)
                    {
                        // The record handed to the listener is built from the response, with
                        // refreshParticipants called on it, rather than read back from the table.
                        GroupRecord groupRecord = new GroupRecord(group);
                        groupRecord.refreshParticipants();
                        statusListener.onUpdate(groupRecord);
                    }
                }
            }
        }));
    }
    
    /**
     * Renames the group on the server. On success the returned group is written with updateGroup.
     * No changed row gives error code 12212112, and the listener does not get the record.
     * notifyGroupNameChanged is not called from this method.
     */
    public final void updateGroupName(@NonNull final UserId groupId, final String groupName, @Nullable final StatusListener statusListener)
    {
        UserAddress groupUri = UserIdConverter.toKandyRecord(groupId);
        KandySdk.getServices().getGroups().a(groupUri, groupName, wrapListener(new GroupUpdateCallback() {
        
            @Override
            public void a(int code, String err) 
            {
                LogManager.logger.warn("FringGroupManager:updateGroupName:onRequestFailed() error: " + err + " errCode: " + code);
                if(statusListener != null)
                    statusListener.onErrorMessage(code, err);
            }
        
            @Override
            public void a(@NonNull GroupInfo group)
            {
                LogManager.logger.debug("FringGroupManager:updateGroupName: onRequestSucceded()");
                GroupRecord groupRecord = toFringGroup(group);
                if(groupsTable.updateGroup(groupRecord) <= 0)
                {
                    LogManager.logger.warn("FringGroupManager:updateGroupName:onRequestSucceded() Can't update group name");
                    if(statusListener != null)
                        statusListener.onErrorMessage(12212112, "Can't update group name");
                    return;
                }
                if(statusListener != null)
                    statusListener.onUpdate(groupRecord);
            }
        }));
    }
    
    /**
     * Uploads uri as the group's image. imageUpdateInProgress goes true before the request and
     * back to false at the start of both the failure and the success callback, so isImageUpdating
     * reports true while the upload is pending. Progress events are forwarded to
     * statusListener.onServiceEvent. The callback is wrapped in CallEventListenerWrapper together
     * with this manager.
     */
    public final void updateGroupImage(@NonNull final UserId groupId, final Uri uri, @Nullable final ServiceListener statusListener)
    {
        imageUpdateInProgress = true;
        final UserAddress groupUri = UserIdConverter.toKandyRecord(groupId);
        
        final GroupsApi presenceService = KandySdk.getServices().getGroups();
        GroupUpdateProgressCallback imListener = new GroupUpdateProgressCallback()
        {
            @Override
            public void a(int code, final String errMessage)
            {
                LogManager.logger.error("FringGroupManager:updateGroupImage:onRequestFailed() Can't update group image: " + errMessage);
                imageUpdateInProgress = false;
                if(statusListener != null)
                    statusListener.onErrorMessage(code, errMessage);
            }
            @Override
            public void a(@NonNull GroupInfo group)
            {
                imageUpdateInProgress = false;

                GroupRecord groupRecord = toFringGroup(group);
                try
                {

                    // If setImage throws, the exception is only printed. The record keeps what
                    // toFringGroup gave it, and the table write below still runs.
                    groupRecord.setImage(uri);
                }
                catch (KandyBaseException ex)
                {
                    ex.printStackTrace();
                }
                // With no changed row the method stops here: no cache refresh, no GroupListener
                // notice and no onUpdate, only error 12212112.
                if(groupsTable.updateGroup(groupRecord) <= 0)
                {
                    if(statusListener!=null)
                        statusListener.onErrorMessage(12212112, "Can't update group image");
                    return;
                }
                
                KandyApplication.getInstance().notifyImagesChanged();
                // The downloader's cached bitmap for the group is evicted before VolleyManager
                // gets the new bitmap under the group id's name, so both caches move to the new
                // file.
                ImageDownloader.evictCachedBitmap(groupRecord.getUserId());
                // With no recent activity there is no screen to measure, so the file is decoded
                // whole with BitmapFactory. With an activity, decodeSampledBitmap gets the screen
                // width and height as its target size.
                if (KandyApplication.getInstance().getRecentActivity() == null) 
                {
                    VolleyManager.getInstance().putBitmap(groupRecord.getUserId().getName(), BitmapFactory.decodeFile(groupRecord.getImageUri().getPath()));
                }
                else 
                {
                    Point size = UiHelper.getScreenSize(KandyApplication.getInstance().getRecentActivity());
                    Bitmap bitmap = BitmapUtil.decodeSampledBitmap(groupRecord.getImageUri().getPath(), size.x, size.y);
                    VolleyManager.getInstance().putBitmap(groupRecord.getUserId().getName(), bitmap);
                }
                // image listeners are told once the row and the cache hold the new image, as in downloadImage
                notifyGroupImageChanged(groupRecord.getUserId());
                
                if(statusListener != null)
                    statusListener.onUpdate(groupRecord);
            }
            
            @Override
            public void a(com.ixroto.kandy.api.services.c.TransferProgress event) 
            {
                if(statusListener != null)
                    statusListener.onServiceEvent(event);
            }
        };
        
        presenceService.a(groupUri, uri, new CallEventListenerWrapper(this, imListener));

    }
    
    /**
     * Asks the service's b(...) to drop the group's image. The in-progress flag is handled as in
     * updateGroupImage. On success removeImage is called on the returned record and
     * removeGroupImage on the table. Zero rows gives error 12212112, and in that case the caches
     * are left unchanged.
     */
    public final void deleteGroupImage(@NonNull final UserId groupId, @Nullable final StatusListener statusListener)
    {
    	imageUpdateInProgress = true;
    	final UserAddress groupUri = UserIdConverter.toKandyRecord(groupId);
    	KandySdk.getServices().getGroups().b(groupUri, new GroupUpdateCallback() {
    		
    		@Override
    		public void a(int code, String err)
    		{
    			imageUpdateInProgress = false;
    			if(statusListener != null)
    				statusListener.onErrorMessage(code, err);
    		}
    		
    		@Override
    		public void a(@NonNull GroupInfo group)
    		{
    			imageUpdateInProgress = false;

    			GroupRecord groupRecord = toFringGroup(group);
    			groupRecord.removeImage();
    			
    			if(groupsTable.removeGroupImage(groupRecord) <= 0)
    			{
    				if(statusListener != null)
    					statusListener.onErrorMessage(12212112, "Can't update group image");
    				return;
    			}
    			
    			KandyApplication.getInstance().notifyImagesChanged();
                ImageDownloader.evictCachedBitmap(groupRecord.getUserId());
                
                // A null bitmap is stored under the group's name key, the same way
                // clearGroupImageCache marks a group that has no image.
                VolleyManager.getInstance().putBitmap(groupRecord.getUserId().getName(), null);
    			
    			if(statusListener != null)
    				statusListener.onUpdate(groupRecord);
    		}
    	});
    }
    
    /**
     * Leaves the group on the server. On success the current user is deleted from the group's
     * local participants. When no row was deleted and a callback exists, it gets error 1000000 and
     * the method stops. With a null callback there is no early return, so clearGroupImageCache
     * still runs.
     */
    public final void leaveGroup(@NonNull final UserId groupId, @Nullable final OperationCallback callback)
    {
        UserAddress groupUri = UserIdConverter.toKandyRecord(groupId);
        KandySdk.getServices().getGroups().a(groupUri, wrapListener(new OperationCallback() {
        
            @Override
            public void a(int code, String err) 
            {
                LogManager.logger.debug("FringGroupManager:leaveGroup:onRequestFailed groupId: " + groupId.getName() + " error: " + err);
                if(callback != null)
                    callback.a(code, err);
            }
        
            @Override
            public void a() 
            {
                
                LogManager.logger.debug("FringGroupManager:leaveGroup:onRequestSucceded groupId: " + groupId.getName());
                String myUserName = KandyApplication.getInstance().getUsername();
                List<GroupParticipant> groupParticipantsToRemove = new ArrayList<>();
                // The current user is written as a UserId in GroupsTable.getGroupServiceId(), the
                // same form handleMyGroups uses for myId.
                UserId myGroupId = new UserId(myUserName, GroupsTable.getGroupServiceId());
                groupParticipantsToRemove.add(new GroupParticipant(groupId, myGroupId));
                GroupRecord groupRecord = new GroupRecord(groupId);
                groupRecord.setParticipants(groupParticipantsToRemove);
                if(groupsTable.deleteParticipants(groupId, groupParticipantsToRemove) <= 0 && callback != null)
                {
                    callback.a(1000000, "User hasn't been deleted");
                    return;
                }
                clearGroupImageCache(groupId);
                if(callback != null)
                {
                    callback.a();
                }
            }
        }));
    }
    
    /**
     * Copies a GroupChatEvent's message, text, additional text and data1 into a ServiceMessage and
     * wraps it in a ChatMessage for the group's contact. A null uuid gets a random one, so callers
     * without a server uuid produce a new id on every call. The returned event is marked
     * delivered, is unread exactly when readed is false, and carries a text message made from the
     * body.
     */
    @Nullable
	static ChatMessage buildManagementEvent(@NonNull GroupChatEvent imInfo, @Nullable UUID uuid, UserId groupId, Date date, boolean readed)
    {
    	if(uuid == null)
		{
			uuid = UUID.randomUUID();
		}
        ServiceMessage fringMessage = new ServiceMessage(uuid.toString());
        fringMessage.date = date;
        // setServiceId is called on the UserId the caller passed, so that object carries the
        // group-management service id once this line has run.
        groupId.setServiceId(GroupsTable.getGroupManagementServiceId());
        fringMessage.peerId = groupId;
        fringMessage.additionalText = imInfo.getAdditionalText();
        fringMessage.text = imInfo.getText();
        fringMessage.data1 = imInfo.getData1();
        fringMessage.body = imInfo.getMessage();
        GsmContact group = ContactFactory.resolveContact(groupId, null);
        group.buildFromUserId(groupId); // the group's name, as a group text's notification has it
        ChatMessage fringImEvent = new ChatMessage(group, fringMessage);

        fringImEvent.setUnread(!readed);
        fringImEvent.markDelivered();
        fringImEvent.setKandyMessage(new com.ixroto.kandy.api.services.chats.NewChatMessage(null, com.ixroto.kandy.api.services.chats.MessageFactory.createTextMessage(fringMessage.body)));
        return fringImEvent;
    }
    /**
     * Builds a management ChatMessage for eventType but does not store it; callers pass the result
     * to insertEvent. Each supported case fills a GROUP_CHAT text event, sets data1 to
     * eventType.toInt() and the additional text to the triggering participant's name, then calls
     * buildManagementEvent. It returns null for unsupported types and for skipped duplicates.
     */
    @Nullable
    private ChatMessage insertGroupManagementEvent(@NonNull EventType eventType, @Nullable UUID uuid, @NonNull GroupRecord group, Date date, String triggeredParticipantDisplayName, boolean readed, boolean isHistory)
    {
        GroupChatEvent imInfo = (GroupChatEvent) BaseEvent.create(EventType.GROUP_CHAT, ChatMessageItem.MediaType.TEXT);
        LogManager.logger.warn("FringGroupManager:insertGroupManagementEvent:  EVENT_TYPE = " + eventType + " = isHISTORY =   " + isHistory);
        ChatMessage fringImEvent = null;
        switch(eventType)
        {
            case GROUP_MANAGEMENT_CREATED :
            {
                // For a created group the text is the formatted creation date. Only this case sets
                // showNotification to false.
                String textMessage = GroupChatEvent.formatDate(date);
                imInfo.updateMessage(eventType, textMessage, triggeredParticipantDisplayName);
                imInfo.setData1(eventType.toInt());
                imInfo.setAdditionalText(triggeredParticipantDisplayName);
                imInfo.setText(textMessage);
                fringImEvent = buildManagementEvent(imInfo, uuid, group.getUserId(), date, readed);
                fringImEvent.showNotification = (false);
                fringImEvent.isHistory = (isHistory);
                break;
            }
            case GROUP_MANAGEMENT_PARTICIPANT_ADDED :
            case GROUP_MANAGEMENT_PARTICIPANT_LEFT :
            case GROUP_MANAGEMENT_PARTICIPANT_REMOVED : 
            case GROUP_MANAGEMENT_PARTICIPANT_ADD_FAILED :
            {
                // An event whose uuid markedEvents already contains leaves fringImEvent null, so a
                // repeated participant event with the same uuid adds nothing. A null uuid skips
                // this check.
                if(uuid != null && markedEvents.containsEvent(uuid.toString()))
                {
                    break;
                }
                // Joins the participants into one text, with ", " placed only between entries.
                // Example: the current user "u1" and another participant with display name "D2"
                // give "u1, D2". The current user is shown by raw user name, and others by display
                // name, falling back to the normalized user name when the display name is null.
                List<GroupParticipant> participants = group.getParticipants();
                StringBuilder sb = new StringBuilder();
                for(int i = 0; i < participants.size(); ++i)
                {
                    GroupParticipant participant = participants.get(i);
                    String name;
                    if(participant.getUserId().getName().equals(KandyApplication.getInstance().getUsername()))
                        name = participant.getUserId().getName();
                    else
                    {
                        name = participant.getDisplayName();
                        if(name == null)
                        {
                            if(participant.getUserId() != null)
                                name = GsmContact.normalizeNumber(participant.getUserId().getName());
                        }
                    }
                    sb.append(name);
                    if(i < participants.size() - 1) sb.append(", ");
                }

                imInfo.updateMessage(eventType, sb.toString(), triggeredParticipantDisplayName);
                imInfo.setData1(eventType.toInt());
                imInfo.setAdditionalText(triggeredParticipantDisplayName);
                imInfo.setText(sb.toString());
                // Participant events are read or unread as the caller passes.
                fringImEvent = buildManagementEvent(imInfo, uuid, group.getUserId(), date, readed);
                fringImEvent.isHistory = (isHistory); 
                break;
            }
            case GROUP_MANAGEMENT_NAME_CHANGED :
            {
                // The group's new name becomes both the message argument and the text, so a record
                // with a null name yields a null text.
                imInfo.updateMessage(eventType, group.getName(), triggeredParticipantDisplayName);
                imInfo.setData1(eventType.toInt());
                imInfo.setAdditionalText(triggeredParticipantDisplayName);
                imInfo.setText(group.getName());
                fringImEvent = buildManagementEvent(imInfo, uuid, group.getUserId(), date, readed);
                fringImEvent.isHistory = (isHistory);
                break;
            }
            case GROUP_MANAGEMENT_IMAGE_CHANGED :
            {
                // The image case passes an empty message argument and never calls setText, so the
                // event carries no text of its own.
                imInfo.updateMessage(eventType, "", triggeredParticipantDisplayName);
                imInfo.setData1(eventType.toInt());
                imInfo.setAdditionalText(triggeredParticipantDisplayName);
                fringImEvent = buildManagementEvent(imInfo, uuid, group.getUserId(), date, readed);
                fringImEvent.isHistory = (isHistory);
                break;
            }
            default:
            {
                // Any other event type falls through with fringImEvent still null, and insertEvent
                // then only logs it.
                LogManager.logger.warn("insertGroupManagementEvent for event " + eventType.name() + " is NOT SUPPORTED");
                break;
            }
        }

        return fringImEvent;
    }

    /**
     * Destruction changes nothing in the table. When message.e() is false the message only goes to
     * the registry keys; otherwise it is dropped after the log lines.
     */
    @Override
    public void onGroupDestroyed(@NonNull com.ixroto.kandy.api.services.f.GroupDestroyed message)
    {
        LogManager.logger.debug("FringGroupManager:onGroupDestroyed");
        LogManager.logger.debug("FringGroupManager:TTESTT:onGroupDestroyed start");
        if(!message.e())
        {
            notifyListeners(message);
        }
        LogManager.logger.debug("FringGroupManager:TTESTT:onGroupDestroyed end");
    }
    
    /**
     * Dispatches message to each registry key by its runtime type: destroyed, updated, joined,
     * kicked or left. A null message or a disabled registry skips each key with a warning instead
     * of ending the loop. A message of any other type reaches none of the callbacks. With keys
     * null, nothing happens.
     */
    public final void notifyListeners(com.ixroto.kandy.api.services.f.GroupEventInfo message) 
    {
        if (keys !=null) {
            for (m groupEventListener : keys) {
                if(message == null || !isEnabled())
                {
                    LogManager.logger.warn("FringGroupManager:notifyListenerFork: return without handling. message = " + message + "isActive() = " + isEnabled());
                    continue;
                }
                else if(message instanceof com.ixroto.kandy.api.services.f.GroupDestroyed)
                { 
                    groupEventListener.onGroupDestroyed((com.ixroto.kandy.api.services.f.GroupDestroyed) message);
                }
                else if(message instanceof com.ixroto.kandy.api.services.f.GroupUpdated)
                {
                    groupEventListener.onGroupUpdated((com.ixroto.kandy.api.services.f.GroupUpdated) message);
                }
                else if(message instanceof ParticipantsJoined)
                {
                    groupEventListener.onParticipantJoined((ParticipantsJoined) message);
                }
                else if(message instanceof com.ixroto.kandy.api.services.f.ParticipantsKicked)
                {
                    groupEventListener.onParticipantKicked((com.ixroto.kandy.api.services.f.ParticipantsKicked) message);
                }
                else if(message instanceof com.ixroto.kandy.api.services.f.ParticipantsLeft)
                {
                    groupEventListener.onParticipantLeft((com.ixroto.kandy.api.services.f.ParticipantsLeft) message);
                }
            }

        }

    }
    /**
     * When event.e() is true, only a management event is built from the change and inserted; the
     * table, event.a(...) and the listeners are left alone. Otherwise event.a(...) is called with
     * a callback that only logs, and then the change is applied. An existing row is handled at
     * once; a missing one is first fetched and stored with event.g() and event.e() as readed and
     * isHistory.
     */
    @Override
    public void onGroupUpdated(@NonNull final com.ixroto.kandy.api.services.f.GroupUpdated event)
    {
        LogManager.logger.debug("FringGroupManager:onGroupUpdated");
        LogManager.logger.debug("FringGroupManager:TTESTT:onGroupUpdated start");

        if(event.e())
        {
            ChatMessage imEvent = handleHistoryEventsDeleted(event);
            insertEvent(imEvent);
            return;
        }
        event.a(wrapListener(new OperationCallback() {
            
            @Override
            public void a() 
            {
                LogManager.logger.info("onGroupUpdated:markAsReceived:onRequestSucceded: " + event.b());
            }
            
            @Override
            public void a(int errCode, String errMessage) 
            {
                LogManager.logger.info("onGroupUpdated:markAsReceived:onRequestFailed: " + errMessage + " msg uuid: " + event.b());
            }
        }));
        final UserId groupId = UserIdConverter.fromKandyRecord(event.h(), KandyMessageType.CHAT);
        // The table is keyed by the id's name. A missing group makes handleGroupUpdate wait for
        // getGroupById, and a failed fetch only logs, so the update is then not applied.
        if(groupsTable.groupExists(groupId.getName()))
        {
            handleGroupUpdate(event, groupId);
        }
        else 
        {
            getGroupById(groupId, wrapListener(new StatusListener() {
                
                @Override
                public void onUpdate(@NonNull GroupRecord group) 
                {
                    LogManager.logger.debug("FringGroupManager.onGroupUpdated(...).new FringGroupResponseListener() {...}:onRequestSucceded:  ");
                    updateGroupTable(group, event.g(), event.e());
                    handleGroupUpdate(event, group.getUserId());
                }
                
                @Override
                public void onErrorMessage(int responseCode, String err) 
                {
                    LogManager.logger.error("FringGroupManager.onGroupUpdated(...).new FringGroupResponseListener() {...}:onRequestFailed:  responseCode = " + responseCode + ", err = " + err + " msg uuid: " + event.b());
                }
            }));
        }
        LogManager.logger.debug("FringGroupManager:TTESTT:onGroupUpdated end");
    }
    
    /**
     * Builds, without storing, the event for a GroupUpdated. When groupInfo.a() is non-null, its
     * value becomes the record's name and a name-changed event is built. Otherwise, if
     * groupInfo.c() or groupInfo.b() is non-null, an image-changed event is built. If neither
     * holds, the result is null. Both events use readed true, event.b() as the uuid and event.e()
     * as isHistory.
     */
    @Nullable
    private ChatMessage handleHistoryEventsDeleted(@NonNull com.ixroto.kandy.api.services.f.GroupUpdated event)
    {
        ChatMessage ret = null;
        UserId groupId = UserIdConverter.fromKandyRecord(event.h(), KandyMessageType.CHAT);
        com.ixroto.kandy.api.services.f.GroupChange groupInfo = event.i();
        GroupRecord groupRecord = new GroupRecord(groupId);
        // Stays empty when event.j() is null, so the event's additional text is then "".
        String inviterDisplayName = "";
        if(event.j() != null)
        {
            UserId inviterId = UserIdConverter.fromKandyRecord(event.j(), KandyMessageType.CHAT);
            // The current user is shown with the group_details_you string. Anyone else gets the
            // contact name, or the resolved contact's primary phone number when that name is
            // empty.
            if(inviterId.getName().equals(KandyApplication.getInstance().getUsername()))
            {
                inviterDisplayName = KandyApplication.getInstance().getStringResource(R.string.group_details_you);
            }
            else 
            {
                inviterDisplayName = getContactName(inviterId);
                if(TextUtils.isEmpty(inviterDisplayName))
                {
                    GsmContact contact = ContactFactory.resolveContact(inviterId, null);
                    contact.setUserId(inviterId);
                    inviterDisplayName = contact.getPrimaryPhoneNumber();
                }
            }
        }
        
        if(groupInfo.a() != null)
        {
            groupRecord.setName(groupInfo.a());
        	ret = insertGroupManagementEvent(EventType.GROUP_MANAGEMENT_NAME_CHANGED,
                                        event.b(),
                                        groupRecord,
                                        TimeUtils.toDate(event.c()), inviterDisplayName, true, event.e());
            
        }
        else if(groupInfo.c() != null || groupInfo.b() != null)
        {
        	ret =  insertGroupManagementEvent(EventType.GROUP_MANAGEMENT_IMAGE_CHANGED, event.b(), groupRecord, TimeUtils.toDate(event.c()), inviterDisplayName, true, event.e());
        }
        return ret;
    }
    /**
     * Builds a participant-added event for a join message. The record from toFringGroupFromJoin
     * lists every joined participant, so the event text names all of them, while invitee here is
     * only the first, for the log. The additional text is message.i().b() with no contact lookup.
     * Returns null when message.j() is null.
     */
    private ChatMessage createEventFromJoin(@NonNull ParticipantsJoined message) 
    {
        String invitee = "No Invitees";
        if(message.j() != null && !message.j().isEmpty()) 
        {
            invitee = message.j().get(0).toString();
        }
        LogManager.logger.debug("FringGroupManager:onParticipantJoined: groupId: " + message.h().a()
                + " inviter: " + message.i() 
                + "invitee: " + invitee);

        GroupRecord fringGroup = toFringGroupFromJoin(message);
        if(fringGroup == null)
        {
            LogManager.logger.error("FringGroupManager:onParticipantJoined: group is null");
            return null;
        }
        return insertGroupManagementEvent(EventType.GROUP_MANAGEMENT_PARTICIPANT_ADDED,
                                            message.b(),
                                            fringGroup,
                                            TimeUtils.toDate(message.c()),
                                            message.i().b(), true, message.e());
    }
    
    /**
     * Builds a participant-removed event whose text lists only the kicked participants, since the
     * record holds nothing else. It returns null when the message, message.i() or message.j() is
     * null.
     */
    private ChatMessage createEventFromKick(@Nullable com.ixroto.kandy.api.services.f.ParticipantsKicked message) 
    {

        if(message == null || message.i() == null || message.j() == null)
        {
            LogManager.logger.error("FringGroupManager:onParticipantKicked message == null || message.getBooter() == null || message.getBooted() == null");
            return null; 
        }

        UserId groupId = UserIdConverter.fromKandyRecord(message.h(), KandyMessageType.CHAT);
        
        List<UserAddress> kickedParticipants = message.j();
        List<GroupParticipant> gpKickedParticipants = new ArrayList<>();
        for (UserAddress userUri : kickedParticipants)
        {
            gpKickedParticipants.add(new GroupParticipant(groupId, UserIdConverter.fromKandyRecord(userUri, KandyMessageType.CHAT)));
        }
        GroupRecord group = new GroupRecord(groupId);
        group.setParticipants(gpKickedParticipants);

        UserId initiatorId = UserIdConverter.fromKandyRecord(message.i(), KandyMessageType.CHAT);
        
        String displayNameBooter;
        // The initiator who is the current user keeps the raw user name here, where
        // handleHistoryEventsDeleted uses the group_details_you string. Others get the contact
        // name, then the primary phone number.
        if(initiatorId.getName().equals(KandyApplication.getInstance().getUsername()))
        {
            displayNameBooter = initiatorId.getName();
        }
        else
        {
        	displayNameBooter = getContactName(initiatorId);
            
            if(TextUtils.isEmpty(displayNameBooter))
            {
                GsmContact contact = ContactFactory.resolveContact(initiatorId, null);
                contact.setUserId(initiatorId);
                displayNameBooter = contact.getPrimaryPhoneNumber();
            }
        }

        return insertGroupManagementEvent(EventType.GROUP_MANAGEMENT_PARTICIPANT_REMOVED, message.b(), group, TimeUtils.toDate(message.c()), displayNameBooter, true, message.e());
    }

    /**
     * Builds a participant-left event for a record holding only the leaving participant. The
     * additional text is null, so no triggering name goes with it.
     */
    @Nullable
    private ChatMessage createEventFromLeft(@NonNull final com.ixroto.kandy.api.services.f.ParticipantsLeft message)
    {

        UserId groupId = UserIdConverter.fromKandyRecord(message.h(), KandyMessageType.CHAT);
        final GroupParticipant leftParticipant = new GroupParticipant(groupId, UserIdConverter.fromKandyRecord(message.i(), KandyMessageType.CHAT));
        GroupRecord group = new GroupRecord(groupId);
        group.setParticipants(new ArrayList<GroupParticipant>()
        {{
            add(leftParticipant);
        }});
        return insertGroupManagementEvent(EventType.GROUP_MANAGEMENT_PARTICIPANT_LEFT, message.b(), group, TimeUtils.toDate(message.c()), null, true, message.e());
    }
    
    /**
     * Applies a GroupUpdated to a row that already exists. A new name is written, its event
     * inserted and the listeners told at once. groupInfo.c() equal to EMPTY_URI means delete; any
     * other non-null c(), or a non-null b(), means download.
     */
    private void handleGroupUpdate(@NonNull final com.ixroto.kandy.api.services.f.GroupUpdated message, final UserId groupId)
    {
        com.ixroto.kandy.api.services.f.GroupChange groupInfo = message.i();
        final GroupRecord groupRecord = new GroupRecord(groupId);
        if(groupInfo.a() != null)
        {
            groupRecord.setName(groupInfo.a());
            groupsTable.updateGroup(groupRecord);
            ChatMessage fringImEvent = handleHistoryEventsDeleted(message);
            insertEvent(fringImEvent);
            notifyListeners(message);
        }
        final boolean needDeleteImage = com.ixroto.kandy.response.ServiceRequest.EMPTY_URI.equals(groupInfo.c());
        // Worked cases: c()=EMPTY_URI with b()=null takes the delete branch. c()=EMPTY_URI with
        // b() non-null downloads, because the else-if is then skipped. c()=null with b()=null does
        // neither, so a name-only update notifies listeners just once. A name plus image change
        // notifies them twice.
        boolean needDowntoadImage = groupInfo.c() == null || needDeleteImage ? false : true;
        needDowntoadImage = needDowntoadImage || groupInfo.b() != null;
        if(needDowntoadImage)
        {
            // This callback runs on the thread started in downloadGroupImage, so this table write
            // and notifyListeners happen off the caller's thread.
            downloadGroupImage(groupRecord, wrapListener(new StatusListener() {
                
                @Override
                public void onUpdate(@NonNull final GroupRecord group) 
                {
                    LogManager.logger.info("FringGroupManager.onGroupUpdate:onGroupUpdated():onRequestSucceded");
                    // The image event and cache eviction follow only a changed row, but listeners
                    // are told whether or not the write changed anything.
                    if(groupsTable.updateGroup(group) > 0)
                    {
                        handleGroupImageUpdate(message, group.getUserId(), group.getImageUri());
                    }
                    notifyListeners(message);
                }
                
                @Override
                public void onErrorMessage(int responseCode, String err) 
                {
                    LogManager.logger.info("FringGroupManager.onGroupUpdate:onGroupUpdated():onRequestFailed: err: " + err);
                }
            }));
        }
        else if(needDeleteImage)
        {
            // The image-changed event and cache eviction run only when a row lost its image. The
            // listeners are notified either way.
            if(groupsTable.removeGroupImage(groupRecord) > 0)
            {
                handleGroupImageUpdate(message, groupRecord.getUserId(), null);
            }
            notifyListeners(message);
        }
    }

    private void handleGroupImageUpdate(final com.ixroto.kandy.api.services.f.GroupUpdated event,
            UserId userId, Uri imageUri)
    {
        // Builds the event through handleHistoryEventsDeleted. When the name is set too, that
        // gives a name-changed event, so an image-changed event is built here instead.
        ChatMessage fringImEvent = handleHistoryEventsDeleted(event);
        // This replacement happens only when a name-changed event was built. When
        // handleHistoryEventsDeleted returned null, the null goes to insertEvent, which only logs
        // it.
        if(event.i().a() != null && fringImEvent != null)
        {
            // A null uuid gives the image event a fresh random id. It reuses the name event's
            // additional text as its triggering name.
            fringImEvent = insertGroupManagementEvent(EventType.GROUP_MANAGEMENT_IMAGE_CHANGED, null,
                    new GroupRecord(UserIdConverter.fromKandyRecord(event.h(), KandyMessageType.CHAT)),
                    TimeUtils.toDate(event.c()), fringImEvent.getDetails().additionalText, true, event.e());
        }
        insertEvent(fringImEvent);
        try
        {
            // imageUri is null on the delete path. A KandyBaseException is only logged, and the
            // image-change notice and eviction below still run.
            event.i().a(imageUri);
        }
        catch (KandyBaseException ex)
        {
            LogManager.logger.error("FringGroupManager.onGroupUpdate:onGroupUpdated():KandyIllegalArgumentException" + ex.getMessage());
            ex.printStackTrace();
        }
        KandyApplication.getInstance().notifyImagesChanged();
        ImageDownloader.evictCachedBitmap(userId);
    }
    
    /**
     * Requests the group's image file. On success a new Thread sets it on the given record and
     * then reports, so the caller's record object is the one that gets changed. setImage failing
     * with KandyBaseException or IllegalArgumentException is reported as code 545454545 with the
     * exception message. Progress events are ignored.
     */
    private void downloadGroupImage(@NonNull final GroupRecord group, @Nullable final StatusListener statusListener)
    {
        UserAddress groupUri = UserIdConverter.toKandyRecord(group.getUserId());
        KandySdk.getServices().getGroups().a(groupUri, wrapListener(new com.ixroto.kandy.api.services.d.TransferCallback() {
        
            @Override
            public void a(int errCode, String errMessage) 
            {
                LogManager.logger.error("FringGroupManager:downloadGrouipImage:onRequestFailed:error: " + errMessage);
                if(statusListener != null)
                    statusListener.onErrorMessage(errCode, errMessage);
            }
        
            @Override
            public void a(@NonNull final Uri imageUri) 
            {
                new Thread(new Runnable() {
                
                    @Override
                    public void run()
                    {
                        try
                        {
                            group.setImage(imageUri);
                            LogManager.logger.info("FringGroupManager:downloadGrouipImage:onRequestSucceded: " + imageUri.toString());
                            if(statusListener != null)
                                statusListener.onUpdate(group);
                        }
                        catch(KandyBaseException | IllegalArgumentException ex)
                        {
                            LogManager.logger.error("FringGroupManager:downloadGrouipImage:onRequestSucceded with error: " + ex.getStackTrace());
                            if(statusListener != null)
                                statusListener.onErrorMessage(545454545, ex.getMessage());
                        }
                    }
                }).start();
            }
            
            @Override
            public void a(@NonNull com.ixroto.kandy.api.services.c.TransferProgress event) { }
        }));
    }
    /**
     * Update-or-insert by the user id's name. For an existing row it returns true only when
     * updateGroup changed at least one row. Otherwise it inserts the row, and only after a
     * successful insert builds a GROUP_MANAGEMENT_CREATED event dated at the creation date, with
     * the given readed and isHistory, and passes it to insertEvent. A failed insert returns false
     * and builds no event.
     */
    public final boolean updateGroupTable(@NonNull GroupRecord groupRecord, boolean readed, boolean isHistory) 
    {
        LogManager.logger.debug("FringGroupManager:updateGroupTable:  groupName = " + groupRecord.getName() + " " + groupRecord.getParticipants() + " isHistory = " +  isHistory + ", groupId = " + groupRecord.getUserId());
        if(groupsTable.groupExists(groupRecord.getUserId().getName())) 
        {
            return groupsTable.updateGroup(groupRecord) > 0;
        }

        if(groupsTable.insertGroup(groupRecord))
        {
            Date date = TimeUtils.toDate(groupRecord.getCreationDate().getTime());
            ChatMessage fringImEvent = insertGroupManagementEvent(EventType.GROUP_MANAGEMENT_CREATED,
                            null,
                            groupRecord,
                            date,
                            null, readed, isHistory);
            
            insertEvent(fringImEvent);
            return true;
        }
        return false;
    }
    
    /**
     * Fetches one group from the server and hands the listener a fresh record with
     * refreshParticipants already called. The record is not written to the table here; the event
     * handlers do that through updateGroupTable.
     */
    public final void getGroupById(@NonNull final UserId groupId, @Nullable final StatusListener statusListener)
    {
        UserAddress groupUri = UserIdConverter.toKandyRecord(groupId);
        KandySdk.getServices().getGroups().a(groupUri, wrapListener(new GroupUpdateCallback() {
            
            @Override
            public void a(int code, String err) 
            {
                LogManager.logger.error("FringGroupManager:getGroupById:onRequestFailed: " + err + " code: " + code);
                if(statusListener != null)
                    statusListener.onErrorMessage(code, err);
            }
            
            @Override
            public void a(@NonNull GroupInfo group) 
            {
                GroupRecord fringGroup = new GroupRecord(group);
                fringGroup.refreshParticipants();
                LogManager.logger.debug("FringGroupManager:getGroupById:onRequestSucceded:groupId: " + fringGroup.getUserId().getName());
                // With image data present, downloadImage starts alongside and does not delay
                // onUpdate, so the listener may get the record before its image arrives.
                if(fringGroup.getImageData() != null)
                {
                    downloadImage(fringGroup);
                }
                
                if(statusListener != null)
                    statusListener.onUpdate(fringGroup);
            }
        }));
    }
    
    /**
     * When message.e() is true, only the added event is built and inserted. Otherwise a known
     * group is handled directly and its image cache checked. An unknown group is fetched first and
     * handled with the fetched record, so updateGroupTable inserts the full group; that path does
     * not check the cache.
     */
    @Override
    public void onParticipantJoined(@NonNull final ParticipantsJoined message)
    {
        LogManager.logger.debug("FringGroupManager:TTESTT:onParticipantJoined start");
        if(message.e())
        {
            ChatMessage imEvent = createEventFromJoin(message);
            insertEvent(imEvent);
            return;
        }
        
        String invitee = "No Invitees";
        if(message.j() != null && !message.j().isEmpty()) 
        {
            invitee = message.j().get(0).toString();
        }
        LogManager.logger.debug("FringGroupManager:onParticipantJoined: groupId: " + message.h().a()
                + " inviter: " + message.i() 
                + "invitee: " + invitee);

        GroupRecord fringGroup = toFringGroupFromJoin(message);
        if(fringGroup == null)
        {
            LogManager.logger.error("FringGroupManager:onParticipantJoined: group is null");
            return;
        }
        
        final UserId groupId = fringGroup.getUserId();
        if(!groupsTable.groupExists(groupId.getName()))
        {
            getGroupById(fringGroup.getUserId(), wrapListener(new StatusListener() {
                
                @Override
                public void onUpdate(@NonNull GroupRecord group) {
                    LogManager.logger.debug("FringGroupManager:onParticipantJoined:getGroupById:onRequestSucceded:groupId: " + group.getUserId().getName());

                    handleParticipantJoined(group, message);
                    
                }
                
                @Override
                public void onErrorMessage(int errCode, String errMessage) 
                {
                    LogManager.logger.error("FringGroupManager:onParticipantJoined:getGroupById:onRequestFailed: " + errMessage + " code: " + errCode);
                }
            }));
        }
        else
        {
            handleParticipantJoined(fringGroup, message);
            clearGroupImageCache(fringGroup.getUserId());
        }
        LogManager.logger.debug("FringGroupManager:TTESTT:onParticipantJoined end");
    }

    /**
     * Order: store the record, insert the added event, call message.a(...) with a callback that
     * only logs, then notify the registry keys. The table is therefore written before any key
     * hears of the join.
     */
    private void handleParticipantJoined(@NonNull final GroupRecord fringGroup,
            @NonNull final ParticipantsJoined message)
    {
        updateGroupTable(fringGroup, message.g(), message.e());

        ChatMessage fringImEvent = createEventFromJoin(message);
        insertEvent(fringImEvent);
        message.a(wrapListener(new OperationCallback() {
            
            @Override
            public void a() 
            {
                LogManager.logger.info("handleOnParticipantJoined:markAsReceived:onRequestSucceded: " + message.b());
            }
            
            @Override
            public void a(int errCode, String errMessage) 
            {
                LogManager.logger.info("handleOnParticipantJoined:markAsReceived:onRequestFailed: " + errMessage + " msg uuid: " + message.b());
            }
        }));
        notifyListeners(message);
    }

    /**
     * Follows the join pattern: when message.e() is true, only the removed event is built and
     * inserted. A known group is handled at once and its cache checked. An unknown one is fetched
     * and stored first, with g() and e() as readed and isHistory, and the kicked participants are
     * then deleted from that stored row.
     */
    @Override
    public void onParticipantKicked(@NonNull final com.ixroto.kandy.api.services.f.ParticipantsKicked message)
    {
        LogManager.logger.debug("FringGroupManager:TTESTT:onParticipantKicked start");
        if(message.e())
        {
            ChatMessage imEvent = createEventFromKick(message);
            insertEvent(imEvent);
            return;
        }
        LogManager.logger.debug("FringGroupManager:onParticipantKicked");
        UserId groupId = UserIdConverter.fromKandyRecord(message.h(), KandyMessageType.CHAT);
        
        if(groupsTable.groupExists(groupId.getName()))
        {
            handleParticipantKicked(message, groupId);
            clearGroupImageCache(groupId);
        }
        else 
        {
            getGroupById(groupId, wrapListener(new StatusListener() {
                
                @Override
                public void onUpdate(@NonNull GroupRecord group) 
                {
                    LogManager.logger.debug("FringGroupManager.onParticipantKicked(...).new FringGroupResponseListener() {...}:onRequestSucceded:  ");
                    
                    updateGroupTable(group, message.g(), message.e());
                    
                    handleParticipantKicked(message, group.getUserId());
                }
                
                @Override
                public void onErrorMessage(int responseCode, String err)
                {
                    LogManager.logger.error("FringGroupManager.onParticipantKicked(...).new FringGroupResponseListener() {...}:onRequestFailed:  responseCode = " + responseCode + ", err = " + err + " msg uuid: " + message.b());
                }
            }));
        }
        LogManager.logger.debug("FringGroupManager:TTESTT:onParticipantKicked end");
    }
    
    /**
     * Deletes the kicked participants from the table, and the deleted count is not checked. It
     * then builds and inserts the removed event, calls message.a(...) with a logging callback and
     * notifies the keys. createEventFromKick repeats the null checks and builds the participant
     * list again on its own.
     */
    private void handleParticipantKicked(
            @Nullable final com.ixroto.kandy.api.services.f.ParticipantsKicked message, @NonNull final UserId groupId)
    {
        if(message == null || message.i() == null || message.j() == null)
        {
            LogManager.logger.error("FringGroupManager:onParticipantKicked message == null || message.getBooter() == null || message.getBooted() == null. Group Id : " + groupId);
            return; 
        }
        
        List<UserAddress> kickedParticipants = message.j();
        List<GroupParticipant> gpKickedParticipants = new ArrayList<>();
        for (UserAddress userUri : kickedParticipants)
        {
            gpKickedParticipants.add(new GroupParticipant(groupId, UserIdConverter.fromKandyRecord(userUri, KandyMessageType.CHAT)));
        }
        
        groupsTable.deleteParticipants(groupId, gpKickedParticipants);

        ChatMessage kickEvent = createEventFromKick(message);
        insertEvent(kickEvent);
        
        LogManager.logger.debug("FringGroupManager:onParticipantKicked");
        message.a(wrapListener(new OperationCallback() {
            
            @Override
            public void a() 
            {
                LogManager.logger.info("onParticipantKicked:markAsReceived:onRequestSucceded: " + message.b());
            }
            
            @Override
            public void a(int errCode, String errMessage) 
            {
                LogManager.logger.info("onParticipantKicked:markAsReceived:onRequestFailed: " + errMessage + " msg uuid: " + message.b());
            }
        }));
        
        notifyListeners(message);
    }

    /**
     * Same pattern as onParticipantKicked for a member who left. When message.e() is true, only
     * the left event is inserted. An unknown group is fetched and stored first, and the leaving
     * member is then deleted from it.
     */
    @Override
    public void onParticipantLeft(@NonNull final com.ixroto.kandy.api.services.f.ParticipantsLeft message)
    {
        LogManager.logger.debug("FringGroupManager:TTESTT:onParticipantLeft start");
        LogManager.logger.debug("FringGroupManager:onParticipantLeft");
        if(message.e())
        {
            ChatMessage imEvent = createEventFromLeft(message);
            insertEvent(imEvent);
            return;
        }
        UserId groupId = UserIdConverter.fromKandyRecord(message.h(), KandyMessageType.CHAT);
        
        if(groupsTable.groupExists(groupId.getName()))
        {
            handleParticipantLeft(message, groupId);
            clearGroupImageCache(groupId);
        }
        else 
        {
            getGroupById(groupId, wrapListener(new StatusListener() {
                
                @Override
                public void onUpdate(@NonNull GroupRecord group)
                {
                    LogManager.logger.debug("FringGroupManager.onParticipantLeft(...).new FringGroupResponseListener() {...}:onRequestSucceded:  ");
                    
                    updateGroupTable(group, message.g(), message.e());
                    
                    handleParticipantLeft(message, group.getUserId());
                }
                
                @Override
                public void onErrorMessage(int responseCode, String err)
                {
                    LogManager.logger.error("FringGroupManager.onParticipantLeft(...).new FringGroupResponseListener() {...}:onRequestFailed:  responseCode = " + responseCode + ", err = " + err);
                }
            }));
        }
        LogManager.logger.debug("FringGroupManager:TTESTT:onParticipantLeft end");

    }

    /**
     * Deletes the member who left and inserts the left event. When message.j() is non-null, each
     * of its addresses is written through updateGroup as an admin participant, in a record holding
     * only those entries. Here the keys are notified before message.a(...), the reverse of the
     * join and kick handlers.
     */
    private void handleParticipantLeft(@NonNull final com.ixroto.kandy.api.services.f.ParticipantsLeft message,
            @NonNull final UserId groupId)
    {
        UserId leftParticipantId = UserIdConverter.fromKandyRecord(message.i(), KandyMessageType.CHAT);
        final GroupParticipant leftParticipant = new GroupParticipant(groupId, leftParticipantId);

        groupsTable.deleteParticipants(groupId, new ArrayList<GroupParticipant>()
        {{
            add(leftParticipant);
        }});
        ChatMessage leftEvent = createEventFromLeft(message);
        insertEvent(leftEvent);
        List<UserAddress> admins = message.j();
        if(admins != null)
        {
            ArrayList<GroupParticipant> gpAdmins = new ArrayList<GroupParticipant>();
            for (UserAddress admin : admins)
            {
                GroupParticipant gp = new GroupParticipant(groupId, UserIdConverter.fromKandyRecord(admin, KandyMessageType.CHAT));
                gp.setAdmin(true);
                gpAdmins.add(gp);
            }
            GroupRecord fringGroup = new GroupRecord(groupId);
            fringGroup.setParticipants(gpAdmins);
            groupsTable.updateGroup(fringGroup);
        }
        
        notifyListeners(message);
        message.a(wrapListener(new OperationCallback() {
            
            @Override
            public void a() 
            {
                LogManager.logger.info("onParticipantLeft:markAsReceived:onRequestSucceded: " + message.b());
            }
            
            @Override
            public void a(int errCode, String errMessage) 
            {
                LogManager.logger.info("onParticipantLeft:markAsReceived:onRequestFailed: " + errMessage + " msg uuid: " + message.b());
            }
        }));
    }
    
    /**
     * A one-line wrapper around the GroupRecord(GroupInfo) constructor.
     */
    @NonNull
	private static GroupRecord toFringGroup(@NonNull GroupInfo group)
    {
        GroupRecord fringGroup = new GroupRecord(group);
        return fringGroup;
    }
    
    /**
     * Builds a record holding only the joined participants. A null message or a null message.j()
     * gives null. An empty j() gives a record with an empty participant list, not null.
     */
    @Nullable
    private static GroupRecord toFringGroupFromJoin(@Nullable final ParticipantsJoined message)
    {
    	if(message == null) return null;
        List<UserAddress> userUriParticipants = message.j();
        
        if(userUriParticipants == null)
        {
            LogManager.logger.error("FringGroupManager:convertToFringGroup: no invitees were found for join in IKandyGroupParticipantJoined");
            return null;
        }

        UserId groupId = UserIdConverter.fromKandyRecord(message.h(), KandyMessageType.CHAT);
        GroupRecord fringGroup = new GroupRecord(groupId);
        
        List<GroupParticipant> gpParticipants = new ArrayList<>();
        
        for (UserAddress participant : userUriParticipants)
        {
            UserId participantId = UserIdConverter.fromKandyRecord(participant, KandyMessageType.CHAT);
            gpParticipants.add(new GroupParticipant(groupId, participantId));
        }
        
        fringGroup.setParticipants(gpParticipants);
        return fringGroup;
    }
    
    /**
     * Gives the jpg file for id in the GROUP_PROFILE folder. Uri.EMPTY comes back when FileHelper
     * returns no file, so callers must not treat the result as a path without checking.
     */
    public static Uri getGroupProfileUri(@NonNull String id) 
    {
        final File file = FileHelper.createMediaFileByExtension(
                FileHelper.FolderType.GROUP_PROFILE, 
                id, 
                FileHelper.FileExtensionType.jpg);
        
        if(file == null) 
        {
            LogManager.logger.error("Failed to create group profile file");
            return Uri.EMPTY;
        }
        
        // The photo's folder is made with its parents (the app's main folder too, on a fresh install).
        // Existing directories just make mkdirs return false.
        file.getParentFile().mkdirs();
        return Uri.fromFile(file);
    }
    
    /**
     * Notices for UI code: notifyGroupNameChanged, notifyGroupImageChanged and
     * notifyGroupsListChanged each call one method on every registered listener.
     */
    public static interface GroupListener 
    {
    	void onGroupNameChanged(String newGroupName, UserId ownerId);
    	
    	void onGroupImageChanged(UserId ownerId);
    	
    	void onGroupsListChanged();
    }
    
    /**
     * Holds the same instance lock the notify methods take for their snapshots. The HashSet keeps
     * a listener added twice only once.
     */
    public final synchronized void addGroupListener(GroupListener groupListener) 
    {
    	if(listeners == null) 
    	{
    		listeners = new HashSet<GroupListener>();
    	}
    	listeners.add(groupListener);
    }
    
    public final synchronized void removeGroupListener(GroupListener groupListener) 
    {
    	if(listeners != null) 
    	{
    		listeners.remove(groupListener);
    	}
    }
    
    /**
     * Iterates the live set, not a snapshot as the other two notify methods do. A listener must
     * therefore not add or remove listeners from within onGroupNameChanged, since changing a
     * HashSet during iteration throws ConcurrentModificationException.
     */
    public final void notifyGroupNameChanged(String groupName, UserId ownerId) 
    {
    	if(listeners != null) 
    	{
    		for (GroupListener groupListener : listeners) 
    		{
				groupListener.onGroupNameChanged(groupName, ownerId);
			}
    	}
    }
    
    /**
     * Copies the set under the lock and calls the listeners outside it. A callback may register or
     * unregister listeners, and one removed mid-loop still gets this call.
     */
    public final void notifyGroupImageChanged(UserId ownerId) 
    {
    	if(listeners != null) 
    	{
    		List<GroupListener> snapshot;
    		synchronized (this)
    		{
    			snapshot = new ArrayList<>(listeners);
    		}
    		for (GroupListener groupListener : snapshot) 
    		{
				groupListener.onGroupImageChanged(ownerId);
			}
    	}
    }
    
    /**
     * Notify registerd to <code>GroupManager.GroupListener</code> listeners about changes in groups list. 
     */
    final void notifyGroupsListChanged() 
    {
    	LogManager.logger.debug(LOG_TAG + ":handleMyGroups():notifyGroupRefresh");
    	// Same snapshot pattern as notifyGroupImageChanged. Reached from handleMyGroups on
    	// GroupsListLoader's worker thread and from downloadImage on the download thread, so
    	// listeners are not called on the main thread there.
    	if(listeners != null) 
    	{
    		List<GroupListener> snapshot;
    		synchronized (this)
    		{
    			snapshot = new ArrayList<>(listeners);
    		}
    		for (GroupListener groupListener : snapshot) 
    		{
    			groupListener.onGroupsListChanged();
    		}
    	}
    }
    
    /**
     * Drops every registered GroupListener by putting a new empty set in place, then passes this
     * manager to the groups service's a(...), the same call the constructor makes.
     */
    @Override
    public final void onScreenHidden()
    {
    	super.onScreenHidden();
    	
    	this.listeners = new HashSet<>();
    	KandySdk.getServices().getGroups().a(this);
    }
    
    /**
     * Clears the GroupListener set if it exists, then passes this manager to the groups service's
     * b(...).
     */
    @Override
    public final void onScreenShown()
    {
    	super.onScreenShown();
    	
    	if(this.listeners != null)
    	{
    		this.listeners.clear();
    	}
    	KandySdk.getServices().getGroups().b(this);
    }
    
    /**
     * Downloads and stores a group's image. On success it runs on the thread downloadGroupImage
     * starts: it writes the row, caches the bitmap (full decode with no recent activity, otherwise
     * sampled to the screen size), then tells list and image listeners. Failures are only logged.
     */
    public final void downloadImage(@NonNull final GroupRecord fringGroup)
    {
    	LogManager.logger.info("FringGroupManager:downloadImage: group: downlaod img for group" + fringGroup.getUserId().getName() + " groups started");
        downloadGroupImage(fringGroup, wrapListener(new StatusListener() {
            
            @Override
            public void onUpdate(@NonNull GroupRecord group) 
            {
                String fileUri = group.getImageUri().toString();
                LogManager.logger.debug(LOG_TAG + ":handleMyGroups():downloadGroupImage():onRequestSucceded img - " + fileUri + group.getImageUri().toString() + " for group: " + group.getName());
                groupsTable.updateGroup(group);
                if (KandyApplication.getInstance().getRecentActivity() == null) 
                {
                    VolleyManager.getInstance().putBitmap(group.getUserId().getName(), BitmapFactory.decodeFile(group.getImageUri().getPath()));
                }
                else 
                {
                    Point size = UiHelper.getScreenSize(KandyApplication.getInstance().getRecentActivity());
                    Bitmap bitmap = BitmapUtil.decodeSampledBitmap(group.getImageUri().getPath(), size.x, size.y);
                    VolleyManager.getInstance().putBitmap(group.getUserId().getName(), bitmap);
                }
                notifyGroupsListChanged();
                notifyGroupImageChanged(group.getUserId());
                LogManager.logger.info("FringGroupManager:downloadImage: group: downlaod img for group" + fringGroup.getUserId().getName() + " groups finished succesfully");
            }
            
            @Override
            public void onErrorMessage(int responseCode, String err) 
            {
            	LogManager.logger.warn(LOG_TAG + ":handleMyGroups():downloadGroupImage:onRequestFailed() no img: - " + err);
            	LogManager.logger.info("FringGroupManager:downloadImage: group: downlaod img for group" + fringGroup.getUserId().getName() + " groups finished failed");
            }
        }));
    }
    
    /**
     * Reads the stored row (second argument false). Only when that row has neither an image uri
     * nor image data does it store a null bitmap under the group's name and tell image listeners.
     * A null id, a missing row or a row with any image does nothing.
     */
    public void clearGroupImageCache(@Nullable UserId groupId)
    {
        if(groupId == null) return;

    	GroupRecord groupRecord = groupsTable.getGroupById(groupId.getName(), false);
    	
    	if(groupRecord == null)
    	{
    		return;
    	}
    	
    	if(groupRecord.getImageUri() == null && groupRecord.getImageData() == null)
    	{
    		LogManager.logger.debug("FringGroupManager:tryClearGroupImageCacheAndNotify: groupId = " + groupId +" ImageUri " + groupRecord.getImageUri() + " ImageItem  = " + groupRecord.getImageData());
    		VolleyManager.getInstance().putBitmap(groupRecord.getUserId().getName(), null);
    		notifyGroupImageChanged(groupRecord.getUserId());
    	}
    }
    
    public final boolean isImageUpdating()
    {
    	// True from the start of updateGroupImage or deleteGroupImage until either of their
    	// callbacks runs.
    	return imageUpdateInProgress;
    }

    /**
     * Merges the groups list received from the server into the local groups table:
     * updates known groups, removes the current user from groups that are no longer listed
     * and inserts new groups together with their "created" events.
     */
    void handleMyGroups(@NonNull List<GroupInfo> groups)
    {
        LogManager.logger.debug(LOG_TAG + ":getMyGroups:onRequestSucceded started");
        String myUserName = KandyApplication.getInstance().getUsername();
        UserId myId = new UserId(myUserName, GroupsTable.getGroupServiceId());
        LogManager.logger.debug("GroupsTable:getLocalGroups: loadParticipents=false");
        HashMap<UserId, GroupRecord> localGroups = new HashMap<>();
        // Loads the local groups, keyed by UserId, with false as the last argument. An empty map
        // is then replaced by null, and later steps test for null instead of emptiness.
        groupsTable.loadGroups(localGroups, null, null, -1, false);
        if(localGroups.isEmpty())
        {
            localGroups = null;
        }
        else
        {
            LogManager.logger.debug("GroupsTable:getLocalGroups: not loading participents");
        }
        ArrayList<GroupRecord> groupsToInsert = new ArrayList<>();
        ArrayList<GroupRecord> comonGroups = new ArrayList<>();
        ArrayList<GroupRecord> leftGroups = new ArrayList<>();
        List<GroupRecord> ret = new ArrayList<>(groups.size());
        // Splits the server list: a group already in the local map goes to comonGroups and is
        // removed from the map, and any other goes to groupsToInsert. After the loop the map holds
        // only the local groups the server no longer lists.
        for(GroupInfo group : groups)
        {
            boolean imageEqual = true;
            GroupRecord fringGroup = toFringGroup(group);
            if(localGroups != null && localGroups.get(fringGroup.getUserId()) != null)
            {
                comonGroups.add(fringGroup);
                // Images are compared only when the server record has image data. Worked cases:
                // old path "p1" with new "p2" is not equal and downloads; old null with new "p2"
                // gives "p2".equals(null), false, and downloads; both null stay equal and skip the
                // download.
                if(fringGroup.getImageData() != null)
                {
                    com.ixroto.kandy.api.services.c.ImageContent oldImage = localGroups.get(fringGroup.getUserId()).getImageData();
                    com.ixroto.kandy.api.services.c.ImageContent newImage = fringGroup.getImageData();
                    String oldImagePath = oldImage != null ? oldImage.h().toString() : null;
                    String newImagePath = newImage != null ? newImage.h().toString() : null;
                    if(oldImagePath != null)
                    {
                        imageEqual = oldImagePath.equals(newImagePath);
                    }
                    else if(newImagePath != null)
                    {
                        imageEqual = newImagePath.equals(oldImagePath);
                    }
                    if(!imageEqual)
                    {
                        downloadImage(fringGroup);
                    }
                }
                localGroups.remove(fringGroup.getUserId());
            }
            else
            {
                groupsToInsert.add(fringGroup);
            }
            ret.add(fringGroup);
        }
        if(!comonGroups.isEmpty())
        {
            // Known groups are written in one batch through updateGroups rather than row by row.
            groupsTable.updateGroups(comonGroups);
            LogManager.logger.info("FringGroupManager:handleMyGroups: update groups finished");
        }
        LogManager.logger.info("FringGroupManager:handleMyGroups: sort leave groups started");
        if(localGroups != null && !localGroups.isEmpty())
        {
            for(UserId groupKey : localGroups.keySet())
            {
                GroupRecord temp = localGroups.get(groupKey);
                if(temp != null)
                {
                    leftGroups.add(temp);
                }
            }
        }
        LogManager.logger.info("FringGroupManager:handleMyGroups: sort leave groups finished");
        LogManager.logger.info("FringGroupManager:handleMyGroups: leave groups started");
        // For each group the server dropped, the current user is deleted from its participants.
        // Only when rows were deleted is the row rewritten with the remaining participants, whose
        // names are compared with myId's name alone.
        for(GroupRecord groupRecord : leftGroups)
        {
            List<GroupParticipant> listParticipants = new ArrayList<>();
            listParticipants.add(new GroupParticipant(groupRecord.getUserId(), myId));
            if(groupsTable.deleteParticipants(groupRecord.getUserId(), listParticipants) > 0)
            {
                List<GroupParticipant> tempListParticipants = new ArrayList<>();
                for(GroupParticipant groupParticipant : groupRecord.getParticipants())
                {
                    if(!groupParticipant.getUserId().getName().equals(myId.getName()))
                    {
                        tempListParticipants.add(groupParticipant);
                    }
                }
                groupRecord.setParticipants(tempListParticipants);
                groupsTable.updateGroup(groupRecord);
            }
        }
        LogManager.logger.info("FringGroupManager:handleMyGroups: leave groups finished");
        List<DbRecord> groupEventRecords = new ArrayList<>(groups.size());
        if(!groupsToInsert.isEmpty())
        {
            LogManager.logger.info("FringGroupManager:handleMyGroups: insert groups started ");
            // The loop below walks the list insertGroups returns, not the list passed in, so only
            // the records in that returned list get created events.
            groupsToInsert = groupsTable.insertGroups(groupsToInsert);
            LogManager.logger.info("FringGroupManager:handleMyGroups: insert groups finished ");
        }
        for(GroupRecord fringGroup : groupsToInsert)
        {
            if(fringGroup.getImageData() != null)
            {
                downloadImage(fringGroup);
            }
            // Builds the same created event that insertGroupManagementEvent makes, with a random
            // uuid and readed false. It is not passed to insertEvent; its details go into a
            // ChatHistoryRecord for one batch save.
            Date creationDate = TimeUtils.toDate(fringGroup.getCreationDate().getTime());
            GroupChatEvent imInfo = (GroupChatEvent) BaseEvent.create(EventType.GROUP_CHAT, ChatMessageItem.MediaType.TEXT);
            String textMessage = GroupChatEvent.formatDate(creationDate);
            imInfo.updateMessage(EventType.GROUP_MANAGEMENT_CREATED, textMessage, null);
            imInfo.setData1(EventType.GROUP_MANAGEMENT_CREATED.toInt());
            imInfo.setAdditionalText(null);
            imInfo.setText(textMessage);
            ChatMessage fringImEvent = buildManagementEvent(imInfo, null, fringGroup.getUserId(), creationDate, false);

            String eventText;
            // The history row is titled with the group name, or the joined participant names when
            // the group has no name.
            if(fringGroup.getName() != null)
            {
                eventText = fringGroup.getName();
            }
            else 
            {
                eventText = GroupContact.joinParticipantNames(fringGroup.getParticipants());
            }

            LogManager.logger.info("FringGroupManager:handleMyGroups: insert groups name= " + eventText + " isGRoupname=" + (fringGroup.getName() != null));
            ChatHistoryRecord dbRec = new ChatHistoryRecord(fringGroup.getUserId(), eventText);
            
            dbRec.setLastMessage(fringImEvent.getDetails().body);
            dbRec.setData1(fringImEvent.getDetails().data1);
            dbRec.setText(fringImEvent.getDetails().text);
            dbRec.setType(ChatMessageType.CHAT);
            dbRec.setStatus(fringImEvent.getDetails().status);
            // Each new group's history row is saved unread and unmuted, as a CHAT type with the
            // event's status and direction.
            dbRec.setRead(false);
            dbRec.setMuted(false);
            dbRec.setDirection(fringImEvent.getDirection());
            
            groupEventRecords.add(dbRec);
        }
        try
        {
            // All history rows are saved in one saveItems call, which also runs with an empty
            // list. A failure is only printed, and notifyGroupsListChanged still runs after it.
            KandyApplication.getInstance().getDataBase().getTable(EventsTable.eventsTable).saveItems(groupEventRecords);
            LogManager.logger.info("FringGroupManager:handleMyGroups: 5");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        LogManager.logger.debug(LOG_TAG + ":getMyGroups:onRequestSucceded finished");
        notifyGroupsListChanged();
    }

}

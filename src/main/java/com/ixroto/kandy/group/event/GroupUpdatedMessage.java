/*
 * Parses a group-update event into a GroupMediaItem holding the new name and thumbnail, plus the
 * URI of the user who made the change. The name, image and updater are each read in their own try
 * block, so any one can be missing while the others are still set; missing keys log warnings,
 * while image or URI failures log errors.
 */
package com.ixroto.kandy.group.event;

import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.chats.ImageMessage;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.group.GroupMediaItem;
import com.ixroto.kandy.api.services.group.GroupUpdatedEvent;
import com.ixroto.kandy.chat.message.content.GroupImage;
import com.ixroto.kandy.events.model.EventType;
import com.ixroto.kandy.response.ServiceRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class GroupUpdatedMessage extends GroupMessage implements GroupUpdatedEvent {

    private UserUri updater;
    private GroupMediaItem update;

    @Override
    public final void fromJson(JSONObject json) {
        super.fromJson(json);

        // Created before any key is read, so getGroup returns an item even when none of the fields
        // could be parsed.
        update = new GroupMediaItem();

        try {
            update.setName(json.getString("group_name"));
        } catch (JSONException e) {
            KandyLog.logWarn("KandyGroupUpdated", "initFromJson:  " + e.getLocalizedMessage());
        }

        try {
            // A missing "group_image" key throws here and leaves the thumbnail as the new item had
            // it.
            JSONObject img = json.getJSONObject("group_image");

            // An empty "group_image" object has no names, which is read as the image being
            // removed: the item is pointed at the empty URI and its thumbnail cleared.
            if (img.names() != null) {
                GroupImage media = new GroupImage();
                media.fromJson(img);
                update.setThumbnail(media);
            } else {
                update.loadFromUri(ServiceRequest.EMPTY_URI);
                update.setThumbnail((ImageMessage) null);
            }
        } catch (JSONException e) {
            KandyLog.logWarn("KandyGroupUpdated", "initFromJson:  " + e.getLocalizedMessage());
        } catch (KandyGeneralException e) {
            KandyLog.logError("KandyGroupUpdated", "initFromJson:  " + e.getLocalizedMessage(), e);
        }

        try {
            String updaterUri = json.getString("updater");
            updater = new UserUri(updaterUri);
        } catch (JSONException e) {
            KandyLog.logWarn("KandyGroupUpdated", "initFromJson:  " + e.getLocalizedMessage());
        } catch (KandyGeneralException e) {
            KandyLog.logError("KandyGroupUpdated", "initFromJson:  " + e.getLocalizedMessage());
        }

    }

    @Override
    public final EventType getEventType() {
        return EventType.GROUP_CHAT_GROUP_UPDATE_MESSAGE;
    }

    @Override
    public final GroupMediaItem getGroup() {
        return update;
    }

    @Override
    public final UserUri getUpdater() {
        return updater;
    }
}

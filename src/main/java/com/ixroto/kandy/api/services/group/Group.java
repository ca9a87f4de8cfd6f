/*
 * Mutable holder for a group's id, name, image, creation date, mute flag, participant limit and
 * participants. The named getters and setters store and return the fields directly. The
 * single-letter GroupInfo methods delegate to them, converting the id between UserUri and
 * UserAddress through ApiAdapters on the way in and out.
 */
package com.ixroto.kandy.api.services.group;

import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.chats.ImageMessage;

import java.util.Date;
import java.util.List;

public final class Group implements GroupInfo {
    private Date creationDate;
    private UserUri groupId;
    private ImageMessage image;
    private boolean isGroupMuted;
    private int maxParticipants;
    private String name;
    /**
     * Stored as given, so the caller's list and getParticipants share one list.
     */
    private List<GroupParticipant> participants;

    public final UserUri getGroupId() {
        return this.groupId;
    }

    public final void setMaxParticipants(int maxParticipants) {
        this.maxParticipants = maxParticipants;
    }

    public final void setImage(ImageMessage image) {
        this.image = image;
    }

    public final void setGroupId(UserUri groupId) {
        this.groupId = groupId;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public final void setParticipants(List<GroupParticipant> participants) {
        this.participants = participants;
    }

    public final void setMuted(boolean isMuted) {
        this.isGroupMuted = isMuted;
    }

    public final Date getCreationDate() {
        return this.creationDate;
    }

    public final boolean isGroupMuted() {
        return this.isGroupMuted;
    }

    public final String getName() {
        return this.name;
    }

    public final ImageMessage getImage() {
        return this.image;
    }

    public final List<GroupParticipant> getParticipants() {
        return this.participants;
    }

    @Override
    public final String toString() {
        return "KandyGroup [mGroupParticipants=" + this.participants + ", mGroupId=" + this.groupId + ", mGroupImageData=" + this.image + ", mGroupName=" + this.name + ", mGroupCreationDate=" + this.creationDate + ", isGroupMuted=" + this.isGroupMuted + ", mGroupMaxParticipants=" + this.maxParticipants + "]";
    }

    /**
     * Each call converts the stored UserUri anew with ApiAdapters.record, and a null id is handed
     * to the adapter as is.
     */
    @Override
    public final com.ixroto.kandy.api.services.calls.UserAddress a() {
        return com.ixroto.kandy.api.ApiAdapters.record(getGroupId());
    }

    @Override
    public final Date b() {
        return getCreationDate();
    }

    @Override
    public final boolean c() {
        return isGroupMuted();
    }

    @Override
    public final String d() {
        return getName();
    }

    @Override
    public final com.ixroto.kandy.api.services.chats.h e() {
        return getImage();
    }

    @Override
    public final List<GroupParticipantInfo> f() {
        // Copies into a new list typed to GroupParticipantInfo, so changing the result leaves the
        // group's own list intact; a null list stays null.
        return getParticipants() == null ? null : new java.util.ArrayList<GroupParticipantInfo>(getParticipants());
    }

    @Override
    public final void a(com.ixroto.kandy.api.services.calls.UserAddress id) {
        // Stores the UserUri that ApiAdapters.uri derives from the address, not the address
        // itself.
        setGroupId(com.ixroto.kandy.api.ApiAdapters.uri(id));
    }

    @Override
    public final void a(Date date) {
        setCreationDate(date);
    }

    @Override
    public final void a(boolean muted) {
        setMuted(muted);
    }

    @Override
    public final void a(String name) {
        setName(name);
    }

    @Override
    public final void a(com.ixroto.kandy.api.services.chats.h image) {
        // The argument must be an ImageMessage or null, otherwise the cast throws
        // ClassCastException.
        setImage((ImageMessage) image);
    }
}

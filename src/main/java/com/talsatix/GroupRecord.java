/*
 * Adapts an SDK GroupInfo into a database record for the table named Groups_Table. It keeps the
 * group's identifier as a UserId and holds a separate list of GroupParticipant wrappers. Most
 * setters write into the wrapped group, and toContentValues reads it back to build the row,
 * skipping optional columns that are absent. Both constructors go through setUserId, which also
 * creates an empty participant list and marks the record New.
 */
package com.talsatix;

import android.content.ContentValues;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ixroto.kandy.api.error.KandyBaseException;
import com.ixroto.kandy.api.services.chats.h;
import com.ixroto.kandy.api.services.chats.KandyMessageType;
import com.ixroto.kandy.api.services.group.GroupInfo;
import com.ixroto.kandy.api.services.group.NewGroupParams;
import com.ixroto.kandy.api.services.group.GroupParticipantInfo;
import com.talsatix.db.BaseRecord;
import com.talsatix.db.DbTable;
import com.talsatix.db.RecordState;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/*
* This class contains a group with specific details.
 */

public final class GroupRecord extends BaseRecord {
    /*
    * This group's name and adding date, parcipitants, name, message, id data records.
     */
    private GroupInfo group;

    /**
     * Kept apart from the wrapped group. It is filled from the group's participants only in the
     * GroupInfo constructor and afterwards only changes through setParticipants.
     */
    private List<GroupParticipant> participants;
    private UserId userId;

    public GroupRecord(@NonNull UserId userId) {
        // Starts from a newly constructed SDK group object, so the setters always have a target.
        group = new com.ixroto.kandy.api.services.group.Group();

        setUserId(userId);
    }

    public GroupRecord(@NonNull GroupInfo group) {
        this.group = group;

        // The identifier is converted once and shared by every participant wrapper built below.
        final UserId id = UserIdConverter.fromKandyRecord(group.a(), KandyMessageType.CHAT);
        // Must run before the loop because it creates the participants list that the loop adds to.
        setUserId(id);

        // A null or empty participant collection leaves the list empty.
        if (group.f() != null && !group.f().isEmpty()) {
            for (GroupParticipantInfo participant : group.f()) {
                participants.add(new GroupParticipant(id, participant));
            }
        }
    }

    public final void refreshParticipants() {
        for (GroupParticipant participant : participants) {
            participant.refreshName();
        }
    }

    /**
     * Replaces the participant list with a new empty one and sets the record state to New. Any
     * list present before the call is dropped.
     */
    private void setUserId(@NonNull UserId userId) {
        this.userId = userId;

        group.a(UserIdConverter.toKandyRecord(userId));
        participants = new ArrayList<GroupParticipant>();
        super.setState(RecordState.New);
    }

    public final void setName(String name) {
        group.a(name);
    }

    public final void setCreationDate(Date creationDate) {
        group.a(creationDate);
    }

    /**
     * The Uri goes through a NewGroupParams object, and the value obtained from it is stored on
     * the group. A KandyBaseException from that step reaches the caller.
     */
    public final void setImage(Uri uri) throws KandyBaseException {
        NewGroupParams item = new NewGroupParams();
        item.a(uri);

        group.a(item.b());
    }

    public final void removeImage() {
        group.a((h) null);
    }

    public final void setMuted(boolean muted) {
        group.a(muted);
    }

    /**
     * Keeps the caller's list object itself, so later changes to that list show through
     * getParticipants and refreshParticipants.
     */
    public final void setParticipants(List<GroupParticipant> participants) {
        this.participants = participants;
    }

    public final UserId getUserId() {
        return userId;
    }

    public final String getName() {
        return group.d();
    }

    public final Date getCreationDate() {
        return group.b();
    }

    @Nullable
    public final Uri getImageUri() {
        final h image = group.e();

        if (image != null) {
            return image.d();
        } else {
            return null;
        }
    }

    public final h getImageData() {
        return group.e();
    }

    public final List<GroupParticipant> getParticipants() {
        return participants;
    }

    @Override
    @Nullable
    public final DbTable getTable() {
        // Looks the table up by name on every call instead of caching it.
        return KandyApplication.getInstance().getDataBase().getTable("Groups_Table");
    }

    @Override
    @NonNull
    public final ContentValues toContentValues() {
        final ContentValues contentValues = new ContentValues();

        // group_id is always written from the UserId name. Name, date and image are added only
        // when present, and muted is always written.
        contentValues.put("group_id", userId.getName());

        if (group.d() != null && !TextUtils.isEmpty(group.d())) {
            contentValues.put("group_name", group.d());
        }

        if (group.b() != null) {
            // Stored as epoch milliseconds from Date.getTime.
            contentValues.put("creation_date", group.b().getTime());
        }

        if (group.e() != null && group.e().d() != null) {
            // Only the Uri's path is stored, so its scheme and authority are not kept.
            contentValues.put("group_image", group.e().d().getPath());
        }

        // Stored as integer 1 or 0.
        contentValues.put("group_muted", group.c() ? 1 : 0);

        return contentValues;
    }

    @Override
    @NonNull
    public final String toString() {
        final StringBuilder desc = new StringBuilder();

        desc.append("[GroupID: " + group.a().b() + "\n");

        desc.append("Group Name: " + group.d() + "\n");

        // The participant count comes first, followed by one line per participant in list order.
        desc.append("Participants: " + participants.size());
        for (GroupParticipant participant : participants) {
            desc.append("\nparticipant: " + participant.toString());
        }

        desc.append("]");

        return desc.toString();

    }

}

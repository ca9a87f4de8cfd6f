/*
 * Models group-call timeline events that carry optional conference room details. The details are
 * stored as JSON in the event's extra data and parsed back when the event is read from a cursor or
 * started. Starting the event calls the stored conference room through MultiPartyConferenceManager
 * and adds its invitees and participants. The class also renders a group avatar on a square twice
 * groupAvatarSize wide: it picks a background by participant count, draws up to four cached,
 * center-cropped participant avatars in halves or quarters, and adds white dividers. With no room
 * details or no cached avatars it falls back to a shared default image; participant names come
 * from getParticipants, which is empty here and can be overridden.
 */
package com.talsatix.event;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixroto.kandy.api.services.conference.ConferenceRoomDetails;
import com.talsatix.Buddy;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.camera.CallType;
import com.talsatix.chat.wallpaper.VolleyManager;
import com.talsatix.comm.answer.CallException;
import com.talsatix.conference.MultiPartyConferenceManager;
import com.talsatix.helpers.CallHelper;
import com.talsatix.log.LogManager;
import com.tortanor.ui.BaseKandyActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class GroupContactEvent extends CallEvent {

    /**
     * Half the edge of the composed avatar, read once in the static block from the group_avatar
     * dimension.
     */
    protected static final int groupAvatarSize;
    protected static final int bigAvatarSize;
    @Nullable
    ConferenceRoomDetails roomDetails;
    /**
     * Shared anti-aliased paint for participant bitmaps; the divider lines use their own paint.
     */
    @NonNull
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    static {
        // Read when the class is loaded, so KandyApplication and its context must be available by
        // then.
        groupAvatarSize = KandyApplication.getInstance().getAppContext().getResources().getDimensionPixelOffset(R.dimen.group_avatar);
        bigAvatarSize = KandyApplication.getInstance().getAppContext().getResources().getDimensionPixelOffset(R.dimen.buddy_list_item_big_avatar);
    }

    /**
     * Starts with empty room details and does not write extra data.
     */
    public GroupContactEvent() {
        this.roomDetails = new ConferenceRoomDetails();
    }

    /**
     * A non-null value is serialized to JSON into the extra data, so readFromCursor and
     * startAction can parse it back. Null leaves the extra data as it was.
     */
    public GroupContactEvent(ConferenceRoomDetails roomDetails) {
        this.roomDetails = roomDetails;
        if (this.roomDetails != null) {
            setExtraData(this.roomDetails.toJson().toString());
        }
    }

    @Override
    @NonNull
    protected final CallType getCallType() {
        return CallType.GROUP_CALL;
    }

    @Override
    public final boolean isValidUser() {
        return false;
    }

    /**
     * Returns null here; the method is not final, so subclasses can report a type.
     */
    @Nullable
    @Override
    public EventType getEventType() {
        return null;
    }

    @Override
    public final int getIconRes() {
        return R.drawable.call_log_group;
    }

    @Override
    public final int getLayoutRes2() {
        return R.string.time_line_event_type_group;
    }

    @Override
    public final int getSubtitleRes() {
        return R.drawable.storyline_group_selector;
    }

    @Override
    public final int getSortOrder2() {
        return R.string.log_call_group_callt;
    }

    @Override
    public final String getTitle() {
        return displayName;
    }

    /**
     * Built from userId on the first call and kept in buddy, so later calls return the same
     * object.
     */
    @Override
    public final Buddy getBuddy() {
        if (buddy == null) {
            buddy = new GsmContact(userId);
        }
        return buddy;
    }

    /**
     * After the base read, roomDetails is rebuilt from extraData, and displayName, which getTitle
     * returns, is built from the participant names.
     */
    @Override
    public final void readFromCursor(Cursor cursor) throws CallException {
        super.readFromCursor(cursor);
        this.roomDetails = MultiPartyConferenceManager.parseRoomDetails(extraData);
        displayName = MultiPartyConferenceManager.getInstance().buildGroupTitle(getParticipants());
    }

    @Nullable
    public final ConferenceRoomDetails getRoomDetails() {
        return roomDetails;
    }

    /**
     * Empty here, so in this class createGroupAvatar always returns the default image: zero names
     * means no bitmaps, and the loader returns null.
     */
    public List<String> getParticipants() {
        return new ArrayList<>();
    }

    /**
     * Parses extraData again instead of using the field, and only logs when parsing fails or no
     * conference room is set. Invitees and participants are added to the manager's own room
     * details after callConferenceRoom, not to this event's details.
     */
    @Override
    public final void startAction(BaseKandyActivity activity) {
        boolean isSucceedLoadRoomDetails;
        roomDetails = MultiPartyConferenceManager.parseRoomDetails(extraData);
        isSucceedLoadRoomDetails = roomDetails != null;
        if (isSucceedLoadRoomDetails && roomDetails.getConferenceRoom() != null) {
            LogManager.logger.debug("OutgoingVideoConferenceCallEvent:activate:  roomDetails = " + roomDetails);
            MultiPartyConferenceManager.getInstance().callConferenceRoom(roomDetails.getConferenceRoom());
            MultiPartyConferenceManager.getInstance().getRoomDetails().addUsers(roomDetails.getInvitees());
            MultiPartyConferenceManager.getInstance().getRoomDetails().addUsers(roomDetails.getParticipants());
        } else {
            LogManager.logger.debug("OutgoingVideoConferenceCallEvent:activate:  isSucceedLoadRoomDetails = false");
        }
    }

    //GroupContact block
    public final Bitmap createGroupAvatar() {
        // The result is a square 2*size wide. The participant count picks the background and
        // layout, but only cached bitmaps are drawn, in list order. A participant without a cached
        // avatar therefore shifts the later ones forward, and the last slots keep showing the
        // background.
        final int size = groupAvatarSize;
        // Checked before the participant names, so an event without parsed room details shows the
        // default image even when getParticipants has names.
        if (roomDetails == null) {
            return getDefaultGroupAvatar();
        }
        final List<String> participants = getParticipants();
        final int participantsCount = participants.size();
        LogManager.logger.debug("GroupContact:getDefaultGroupImage:  participants size = " + Integer.valueOf(participantsCount));
        final List<Bitmap> participantBitmaps = loadParticipantBitmaps(participants);
        if (participantBitmaps == null) {
            return getDefaultGroupAvatar();
        }

        // Counts of 1 and of 4 or more keep the four-participant background. With one participant
        // it is fully covered by the single avatar.
        int fullImageResId = R.drawable.group_avatar_four_participants;

        switch (participantsCount) {

            case 2:
                fullImageResId = R.drawable.group_avatar_two_participants;
                break;
            case 3:
                fullImageResId = R.drawable.group_avatar_three_participants;
                break;
            default:
                break;
        }

        final Bitmap fullImageTmp = BitmapFactory.decodeResource(KandyApplication.getInstance().getAppContext().getResources(),
                fullImageResId);

        // Scales the background to the 2*size square that all slot offsets below assume. For
        // example, size 40 gives an 80x80 image with slots starting at 0 and 40.
        final Bitmap fullImage = Bitmap.createScaledBitmap(fullImageTmp, 2 * size, 2 * size, false);
        final Canvas canvas = new Canvas(fullImage);

        // Two participants fill the left and right halves, each size by 2*size. With three, the
        // first fills the left half, the second the top-right quarter and the third the
        // bottom-right quarter. The size checks cover having fewer cached bitmaps than
        // participants.
        switch (participantsCount) {
            case 1:
                if (participantBitmaps.size() > 0) {
                    canvas.drawBitmap(
                            scaleCenterCrop(
                                    participantBitmaps.get(0),
                                    2 * size, 2 * size
                            ), 0, 0, paint);
                }
                break;
            case 2:

                if (participantBitmaps.size() > 0) {
                    canvas.drawBitmap(
                            scaleCenterCrop(
                                    participantBitmaps.get(0),
                                    size, 2 * size
                            ), 0, 0, paint);
                }
                if (participantBitmaps.size() > 1) {
                    canvas.drawBitmap(scaleCenterCrop(participantBitmaps.get(1), size, 2 * size), size, 0, paint);
                }

                break;

            case 3:
                if (participantBitmaps.size() > 0) {
                    canvas.drawBitmap(
                            scaleCenterCrop(
                                    participantBitmaps.get(0),
                                    size, 2 * size
                            ), 0, 0, paint);
                }
                if (participantBitmaps.size() > 1) {
                    canvas.drawBitmap(
                            scaleCenterCrop(
                                    participantBitmaps.get(1),
                                    size, size
                            ), size, 0, paint
                    );
                }
                if (participantBitmaps.size() > 2) {
                    canvas.drawBitmap(
                            scaleCenterCrop(participantBitmaps.get(2),
                                    size, size
                            ), size, size, paint
                    );
                }
                break;
            default:
                // Four or more participants: there are at most four bitmaps, since the loader
                // stops after four names.
                drawAvatarGrid(canvas, participantBitmaps, size);
                break;
        }


        // The dividers are drawn last so they lie on top of the avatars.
        drawHorizontalLine(participantsCount, canvas);
        return fullImage;
    }

    /**
     * Fills a 2x2 grid row by row: bitmap 0 at (0,0), 1 at (size,0), 2 at (0,size), 3 at
     * (size,size). With fewer bitmaps, the remaining quarters keep the background.
     */
    private void drawAvatarGrid(@NonNull Canvas drawerCanvas, @NonNull List<Bitmap> participantBitmaps, int size) {
        final int count = participantBitmaps.size();

        int drawedParticipants = 0;

        for (int j = 0; j < 2; j++) {
            for (int i = 0; i < 2 && drawedParticipants < participantBitmaps.size(); i++, drawedParticipants++) {
                drawerCanvas.drawBitmap(
                        scaleCenterCrop(
                                participantBitmaps.get(drawedParticipants),
                                size,
                                size
                        ), i * size, j * size, paint
                );
            }
        }
    }

    /**
     * Lines are white and one pixel wide. Fewer than two participants get no line, two get only
     * the vertical centre line, three add a horizontal line across the right half, and four or
     * more a full-width one. Both lines sit at half the canvas edge, which is the centre because
     * the canvas is square.
     */
    private void drawHorizontalLine(int participantsCount, Canvas canvas) {
        if (participantsCount < 2) {
            LogManager.logger.debug("GroupContact:drawHorizontalLine:  count of participants is less then two ");
            return;
        }
        final Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(1);
        if (participantsCount > 2) {
            int startX = 0;
            if (participantsCount == 3) {
                final int width = canvas.getWidth();
                startX = width / 2;
            }
            final int height = canvas.getWidth() / 2;
            canvas.drawLine(startX, height, canvas.getWidth(), height, paint);
        }
        final int width1 = canvas.getHeight() / 2;
        canvas.drawLine(width1, 0, width1, canvas.getHeight(), paint);
    }

    /**
     * Decodes the default drawable once and caches it in VolleyManager under
     * "group_default_avatar"; later calls return the cached bitmap.
     */
    public static Bitmap getDefaultGroupAvatar() {
        Bitmap result = VolleyManager.getInstance().getBitmap("group_default_avatar");
        if (result == null) {
            result = BitmapFactory.decodeResource(KandyApplication.getInstance().getAppContext().getResources(), R.drawable.group_avatar_default);
            VolleyManager.getInstance().putBitmap("group_default_avatar", result);
        }
        return result;
    }

    /**
     * Crops the largest centred region of source that has the target's aspect ratio, then scales
     * it to newWidth x newHeight. Example: for a 48x96 target from a 100x100 source, the ratio is
     * 96/100 = 0.96, so the region is 50x100 starting at (25,0), then scaled to 48x96.
     */
    private static Bitmap scaleCenterCrop(@NonNull Bitmap source, int newWidth, int newHeight) {
        int scaledBitmapWidth, scaledBitmapHeight, startX, startY;
        if (newHeight >  newWidth) {
            float scaleRatio = newHeight / (float) source.getHeight();
            scaledBitmapHeight = (int) (newHeight / scaleRatio);
            scaledBitmapWidth = (int) (newWidth / scaleRatio);
            // If the region is wider than the source, both sides shrink by the same factor.
            // Example: a 40x200 source with a 48x96 target gives a 100x200 region, which becomes
            // 40x80 (factor 2.5) starting at (0,60).
            if (scaledBitmapWidth > source.getWidth()) {
                float scaleRatio1 = scaledBitmapWidth / (float) source.getWidth();
                scaledBitmapHeight = (int) (scaledBitmapHeight / scaleRatio1);
                scaledBitmapWidth = (int) (scaledBitmapWidth / scaleRatio1);
            }
        } else {
            // Square or wide targets are fitted to the source width first. For example, 64x64 from
            // a 100x200 source gives ratio 0.64 and a 100x100 region at (0,50).
            float scaleRatio = newWidth / (float) source.getWidth();
            scaledBitmapHeight = (int) (newHeight / scaleRatio);
            scaledBitmapWidth = (int) (newWidth / scaleRatio);
            if (scaledBitmapHeight > source.getHeight()) {
                float scaleRatio1 = scaledBitmapHeight / (float) source.getHeight();
                scaledBitmapHeight = (int) (scaledBitmapHeight / scaleRatio1);
                scaledBitmapWidth = (int) (scaledBitmapWidth / scaleRatio1);
            }
        }
        startX = (int) ((source.getWidth() - scaledBitmapWidth) / 2f);
        startY = (int) ((source.getHeight() - scaledBitmapHeight) / 2f);
        Bitmap dest = Bitmap.createBitmap(
                source,
                startX,
                startY,
                scaledBitmapWidth,
                scaledBitmapHeight
        );

        return Bitmap.createScaledBitmap(dest, newWidth, newHeight, false);
    }

    /**
     * Returns null for null names, or when no avatar is cached for any of the first four names.
     * Either way createGroupAvatar falls back to the default image.
     */
    @Nullable
    private static List<Bitmap> loadParticipantBitmaps(@Nullable List<String> participants) {
        if (participants == null) {
            return null;
        }

        final List<Bitmap> participantBitmaps = new ArrayList<>();
        for (int i = 0; i < participants.size() && i < 4; i++) {
            // A name containing "@" is used as is with EOFServiceId. Any other name is normalized
            // as a phone number and used with EfringIn. The cache lookup uses only the resulting
            // name.
            final UserId userId = participants.get(i).contains("@")
                    ? new UserId(participants.get(i), TServiceId.EOFServiceId)
                    : new UserId(CallHelper.normalizePstnNumber(participants.get(i)), TServiceId.EfringIn);
            final Bitmap avatar = KandyApplication.getInstance().getSharedConfig().getCachedBitmap(userId.getName());
            if (avatar != null) {
                participantBitmaps.add(avatar);
            }
        }

        LogManager.logger.verbose("GroupContact:getBitmapsForParticipants: bitmaps size" + (participantBitmaps.size() == 0 ? "null" : participantBitmaps.size()));
        if (participantBitmaps.size() == 0) {
            return null;
        }
        return participantBitmaps;
    }
}

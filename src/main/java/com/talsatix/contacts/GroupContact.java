/*
 * Represents a chat group as a contact whose name and picture come from the group record rather
 * than the native address book. buildFromUserId reads the record from the Groups_Table once, sets
 * displayName from the group name or its participants' names, and caches the group's own image, or
 * null, in VolleyManager under the group id. getFullPhoto and getThumbnail read that cache. On a
 * miss they build a composite from up to four participant avatars laid over a background drawable
 * and divided by white lines, or they fall back to a shared default avatar; the result is then
 * cached. groupData, filled by buildFromUserId, is the state getFullPhoto depends on.
 */
package com.talsatix.contacts;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.talsatix.GroupParticipant;
import com.talsatix.GroupRecord;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.UserId;
import com.talsatix.chat.wallpaper.VolleyManager;
import com.talsatix.db.GroupsTable;
import com.talsatix.log.LogManager;
import com.talsatix.util.BitmapUtil;

import java.util.ArrayList;
import java.util.List;

public final class GroupContact extends GsmContact {
    /**
     * Tile side in pixels, read once when the class loads, so the application context must already
     * exist by then; a composite is two tiles wide and two tiles high.
     */
    private static final int groupAvatarSize = KandyApplication.instance().getContext().getResources().getDimensionPixelOffset(R.dimen.group_avatar);
    private static final int bigAvatarSize = KandyApplication.instance().getContext().getResources().getDimensionPixelOffset(R.dimen.buddy_list_item_big_avatar);

    /**
     * Set only by buildFromUserId when the Groups_Table lookup succeeds; stays null when the
     * database is missing or the group is unknown, and getFullPhoto then uses the default avatar.
     */
    @Nullable
    private GroupRecord             groupData;

    /**
     * One anti-aliased paint shared by every tile drawn onto a composite.
     */
    @NonNull
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GroupContact(UserId userId) { super(userId); }

    /**
     * A group has no native address-book entry, so there is no native name for any number.
     */
    @Override
    @Nullable
    protected final String getNativeNameForNumber(String cleanMSISDN) { return null; }

    /**
     * Every filter matches, so a group is never dropped by a name search.
     */
    @Override
    public final boolean matchesUser(String filter) { return true; }

    /**
     * Returns the displayName field that buildFromUserId fills from the group record.
     */
    @Override
    public final String getName() { return displayName; }

    /**
     * Loads the group record once, sets displayName and caches the group's own image, if any,
     * under the group id. Always returns true, so callers cannot tell a missing group from a
     * loaded one.
     */
    @Override
    public final boolean buildFromUserId(@NonNull UserId uid)
    {
        // Once built is set, repeat calls return without reading the record again.
        if (built)
        {
            LogManager.logger.debug("GroupContact: buildFromDB " + uid + " already built");
            return true;
        }
        LogManager.logger.debug("GroupContact:buildFromDB");
        if (KandyApplication.instance().getDataBase() != null)
        {
            if ((groupData = ((GroupsTable) KandyApplication.instance().getDataBase().getTable("Groups_Table")).getGroupById(uid.getName(), true)) != null)
            {
                displayName = groupData.getName();
                // An unnamed group is labelled with its participants, e.g. "Ann, Bob"; a group
                // with neither a name nor participants gets the empty_group_name string.
                if (TextUtils.isEmpty(displayName))
                {
                    List<GroupParticipant> participantList = groupData.getParticipants();
                    if (participantList != null && !participantList.isEmpty())
                    {
                        displayName = joinParticipantNames(participantList);
                    }
                    else
                    {
                        // Returning here skips the image step and leaves built false, so the next
                        // call queries the database again.
                        displayName = KandyApplication.instance().getContext().getString(R.string.empty_group_name);
                        return true;
                    }
                }

                // The group's own image is decoded down to the group_avatar size when that
                // dimension is not -1, otherwise at full size.
                if (groupData.getImageUri() != null)
                {
                    Bitmap bitmap;
                    int size = KandyApplication.instance().getContext().getResources().getDimensionPixelOffset(R.dimen.group_avatar);
                    if (size != -1 && size != -1)
                        bitmap = BitmapUtil.decodeSampledBitmap(groupData.getImageUri().getPath(), size, size);
                     else
                        bitmap = BitmapFactory.decodeFile(groupData.getImageUri().getPath());

                    // Caching under the group id is what lets getFullPhoto return this image
                    // directly; a null entry is stored when the group has no image.
                    VolleyManager.getInstance().putBitmap(getUserId().getName(), bitmap);
                }
                else
                    VolleyManager.getInstance().putBitmap(getUserId().getName(), null);
            }
            else
                LogManager.logger.warn("GroupContact:buildFromDB: group not found grouId =" + uid.getName());
        }
        else
            LogManager.logger.warn("GroupContact:buildFromDB:  Application.instance().getDataBase() = null");

        // built is set even when the database or the record was missing, so later calls do not
        // retry the lookup.
        built = true;
        return true;
    }

    @Override
    public final boolean isOnline() { return true; }

    @Override
    public final boolean isBlocked() { return true; }
    /**
     * Joins the names of the group participants, separated by ", ".
     * The local user is listed as "you" only when the group has at most two participants,
     * otherwise the local user is left out.
     *
     * @param participantList List of all participants in group
     * @return String representing all the group participants
     */

    public static String joinParticipantNames(@NonNull List<GroupParticipant> participantList) {
        StringBuilder strBuf = new StringBuilder();
        // The local user is recognised by comparing user names.
        String me =KandyApplication.instance().getMyUserName();
        int participantCount = participantList.size();

        for (GroupParticipant participant : participantList) {
            if (me.equals(participant.getUserId().getName()))
            {
                // With two or fewer participants the local user is shown as "you"; larger groups
                // leave them out.
                if (participantCount <= 2)
                {
                    strBuf.append(KandyApplication.instance().getContext().getString(R.string.group_details_you));
                    strBuf.append(",").append(" ");
                }
            }
            else
            {
                GsmContact contact;
                // Known contacts are named through resolveDisplayName(false, true, false). Unknown
                // ones fall back to the participant's own display name.
                if (null != (contact = ContactsManager.getContactByUserId(participant.getUserId(), ContactsManager.ContactBuildMode.IF_NOT_BUILT)))
                {
                    strBuf.append(contact.resolveDisplayName(false, true, false));
                    strBuf.append(",").append(" ");
                }
                else
                {
                    strBuf.append(participant.getDisplayName()).append(",").append(" ");
                }
            }
        }

        // Every name is followed by ", ", so the last two characters are dropped: "Ann, Bob, " (10
        // chars) becomes "Ann, Bob". A buffer shorter than two characters only occurs when nothing
        // was appended, as for an empty list.
        if (strBuf.length() >= 2)
            return strBuf.substring(0, strBuf.length() - 2); // return the substring without the trailing comma and space
        else
            return strBuf.toString();
    }


    @Override
    public final Bitmap getThumbnail() {
        return getFullPhoto();
    }

    /**
     * Returns the cached bitmap for the group id if there is one. Otherwise it builds the record
     * if needed, composes an avatar from up to four participant pictures or takes the default
     * avatar, and caches the result under the group id.
     */
    @Override
    public final Bitmap getFullPhoto()
    {
        Bitmap bitmap = VolleyManager.getInstance().getBitmap(this.getUserId().getName());
        if (bitmap == null)
        {
            // Building may cache the group's own image, so the cache is read again before a
            // composite is made.
            if (groupData == null)
            {
                buildFromUserId(getUserId());

                Bitmap buffer = VolleyManager.getInstance().getBitmap(this.getUserId().getName());
                if (buffer != null)
                    return buffer;
            }

            if (groupData != null)
            {
                // The tile side in pixels. For example, a 48 px tile
                // gives a 96×96 canvas.
                int tileSize = groupAvatarSize;

                if (groupData == null)
                {
                    bitmap = loadDefaultAvatar();
                }
                else
                {
                    final List<GroupParticipant> participantList = groupData.getParticipants();
                    LogManager.logger.debug("GroupContact:getDefaultGroupImage:  participants size = " + (participantList != null ? participantList.size() : "-1"));

                    // A composite needs at least two participants; fewer gives the default avatar.
                    if (participantList != null && participantList.size() >= 2)
                    {
                        // Null here means none of the first four participants has a picture.
                        final List<Bitmap> bitmaps = getParticipantBitmaps(participantList);
                        if (bitmaps == null)
                        {
                            bitmap = loadDefaultAvatar();
                        }
                        else
                        {
                            // The background drawable is chosen by participant count; four or more
                            // participants share one drawable.
                            int resId = R.drawable.group_avatar_two_participants;
                            switch (participantList.size())
                            {
                                case 2:
                                    resId = R.drawable.group_avatar_two_participants;
                                    break;
                                case 3:
                                    resId = R.drawable.group_avatar_three_participants;
                                    break;
                                default:
                                    resId = R.drawable.group_avatar_four_participants;
                                    break;

                            }
                            bitmap = BitmapFactory.decodeResource(KandyApplication.instance().getContext().getResources(), resId);

                            // The background is scaled to a 2·tileSize square and the canvas draws
                            // onto that copy, so any tile left unfilled shows the background.
                            bitmap = Bitmap.createScaledBitmap(bitmap, 2 * tileSize, 2 * tileSize, false);
                            final Canvas canvas = new Canvas(bitmap);

                            // Tile layouts: two participants get two tileSize×2·tileSize halves;
                            // three get one tall left half and two stacked squares on the right;
                            // four or more get a 2×2 grid. bitmaps can hold fewer entries than
                            // there are participants because participants without a picture are
                            // skipped, so each draw is guarded by the list size.
                            switch (participantList.size()) {
                                case 2:
                                    if (bitmaps.size() > 0)
                                    {
                                        final Bitmap bitmap1 = cropAndScale(bitmaps.get(0), tileSize, 2 * tileSize);
                                        canvas.drawBitmap(bitmap1, 0, 0, paint);
                                    }
                                    if (bitmaps.size() > 1)
                                    {
                                        final Bitmap bitmap2 = cropAndScale(bitmaps.get(1), tileSize, 2 * tileSize);
                                        canvas.drawBitmap(bitmap2, tileSize, 0, paint);
                                    }
                                    break;
                                case 3:
                                    if (bitmaps.size() > 0)
                                    {
                                        final Bitmap bitmap1 = cropAndScale(bitmaps.get(0), tileSize, 2 * tileSize);
                                        canvas.drawBitmap(bitmap1, 0, 0, paint);
                                    }
                                    if (bitmaps.size() > 1)
                                    {
                                        final Bitmap bitmap2 = cropAndScale(bitmaps.get(1), tileSize, tileSize);
                                        canvas.drawBitmap(bitmap2, tileSize, 0, paint);
                                    }
                                    if (bitmaps.size() > 2)
                                    {
                                        final Bitmap bitmap3 = cropAndScale(bitmaps.get(2), tileSize, tileSize);
                                        canvas.drawBitmap(bitmap3, tileSize, tileSize, paint);
                                    }
                                    break;
                                default:
                                    drawGrid(canvas, bitmaps, tileSize);
                                    break;
                            }

                            // Dividers are drawn last so they sit over the tiles.
                            drawHorizontalLine(canvas, participantList.size());
                        }
                    }
                    else
                    {
                        bitmap = loadDefaultAvatar();
                    }
                }
                // Caching the composite, or the default, under the group id lets later calls skip
                // composing.
                VolleyManager.getInstance().putBitmap(this.getUserId().getName(), bitmap);
            }
            else
                bitmap = loadDefaultAvatar();
        }
        return bitmap;
    }

    /**
     * Fills a 2×2 grid row by row, with j as the running bitmap index. With three bitmaps the
     * tiles land at (0,0), (tileSize,0) and (0,tileSize), and the last cell keeps the background.
     */
    private void drawGrid(@NonNull Canvas canvas, @NonNull List<Bitmap> bitmaps, int tileSize) {
        main_loop:
        {
            int j = 0;
            for (int raw = 0; raw < 2; raw++)
                for (int column = 0; column < 2; column++, j++)
                {
                    // The labelled break leaves both loops once the bitmaps run out.
                    if (j >= bitmaps.size())
                        break main_loop;

                    final Bitmap bitmap = cropAndScale(bitmaps.get(j), tileSize, tileSize);
                    canvas.drawBitmap(bitmap, column * tileSize, raw * tileSize, paint);
                }
        }
    }

    /**
     * Draws a vertical white divider down the middle for two or more participants, plus a
     * horizontal one for more than two. With three participants the horizontal line spans only the
     * right half, matching the stacked tiles there.
     */
    private void drawHorizontalLine(@NonNull Canvas canvas, int participantCount) {
        if (participantCount < 2)
        {
            LogManager.logger.debug("GroupContact:drawHorizontalLine:  count of participants is less then two ");
        }
        else
        {
            Paint linePaint = new Paint();
            linePaint.setColor(Color.WHITE);
            linePaint.setStrokeWidth(1);

            if (participantCount > 2)
            {
                int width;
                width = canvas.getWidth();
                // Example on a 96 px canvas: three participants give a line from (48,48) to
                // (96,48), and four give one from (0,48) to (96,48).
                canvas.drawLine(participantCount == 3 ? width / 2 : 0,
                        width / 2,
                        width,
                        width / 2,
                        linePaint);
            }
            int height = canvas.getHeight();
            // The canvas is square, so height/2 is also the horizontal centre: a line from (48,0)
            // to (48,96) on a 96 px canvas.
            canvas.drawLine(height / 2, 0, height / 2, height, linePaint);
        }
    }

    /**
     * The default avatar is decoded once and then shared through the cache under a fixed key.
     */
    private static Bitmap loadDefaultAvatar() {
        Bitmap bitmap = VolleyManager.getInstance().getBitmap("group_default_avatar");
        if (bitmap == null)
        {
            bitmap = BitmapFactory.decodeResource(KandyApplication.instance().getContext().getResources(), R.drawable.group_avatar_default);
            VolleyManager.getInstance().putBitmap("group_default_avatar", bitmap);
        }
        return bitmap;
    }


    /**
     * Centre-crops the source to the output's aspect ratio, then scales the crop to
     * outWidth×outHeight.
     */
    private static Bitmap cropAndScale(@NonNull final Bitmap bitmap, int outWidth, int outHeight) {
        int rectWidth = -1;
        int rectHeight = -1;
        // For tall outputs the crop is sized from the source height. For example, a 200×200 source
        // and a 50×100 output give scale 0.5 and a 100×200 crop taken from x=50.
        if (outHeight > outWidth)
        {
            float scale = ((float) (outHeight)) / ((float) bitmap.getHeight());
            rectHeight = (int) (outHeight / scale);
            rectWidth = (int) (outWidth / scale);

            // A source narrower than the output ratio would need a crop wider than itself, so the
            // crop is shrunk to the source width. A 50×200 source for a 50×100 output gives a
            // 100×200 crop, which is divided by 2 to 50×100 and taken from y=50.
            if (rectWidth > bitmap.getWidth())
            {
                float scale2 = ((float) (rectWidth)) / ((float) bitmap.getWidth());
                rectHeight = (int) (rectHeight / scale2);
                rectWidth = (int) (rectWidth / scale2);
            }
        } else
        {
            // For wide or square outputs the crop is sized from the source width. A 200×100 source
            // for a 50×50 output first gives a 200×200 crop, which the check below shrinks to
            // 100×100 taken from x=50.
            float scale = ((float) (outWidth)) / ((float) bitmap.getWidth());
            rectHeight = (int) (outHeight / scale);
            rectWidth = (int) (outWidth / scale);

            if (rectHeight > bitmap.getHeight())
            {
                float scale2 = ((float) (rectHeight)) / ((float) bitmap.getHeight());
                rectHeight = (int) (rectHeight / scale2);
                rectWidth = (int) (rectWidth / scale2);
            }
        }

        // The crop is centred on the source in both directions.
        int startX = (int) ((bitmap.getWidth() - rectWidth) / 2.0f);
        int startY = (int) ((bitmap.getHeight() - rectHeight) / 2.0f);
        Bitmap outputBitmap = Bitmap.createBitmap(bitmap, startX, startY, rectWidth, rectHeight);
        outputBitmap = Bitmap.createScaledBitmap(outputBitmap, outWidth, outHeight, false);
        return outputBitmap;
    }

    /**
     * Collects avatars for the first four participants only. Participants without a picture are
     * skipped, so the list can be shorter and later pictures move up. Returns null for a null list
     * or when no picture was found.
     */
    @Nullable
    private static List<Bitmap> getParticipantBitmaps(@Nullable List<GroupParticipant> participantList)
    {
        if (participantList == null)
        {
            return null;
        }
        final List<Bitmap> bitmaps = new ArrayList<Bitmap>();

        for (int i = 0; (i < participantList.size()) && (i < 4); i++)
        {
            Bitmap contactBitmap = KandyApplication.instance().getAvatarProvider().getContactBitmap(participantList.get(i).getUserId());
            if (contactBitmap != null)
                bitmaps.add(contactBitmap);
        }
        LogManager.logger.verbose("GroupContact:getBitmapsForParticipants: bitmaps size" + (bitmaps.size() == 0 ? "null": bitmaps.size()));
        if(bitmaps.size() == 0)
            return null;

        return bitmaps;
    }
    /**
     * Null until buildFromUserId finds the group record.
     */
    @Nullable
    public final GroupRecord getGroupData() { return groupData; }
}

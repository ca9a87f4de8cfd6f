/*
 * Models a cached user profile row that holds avatar bitmaps, country text, version, mood,
 * presence status and nickname, backed by a LegacyContactsTable. Setters stage column values in
 * values, and each change is recorded as a TaggedPair through recordChange. Outside a batch each
 * recorded change saves immediately; between beginBatch and endBatch one save happens at endBatch
 * if anything changed. saveToDatabase updates the row by _id when known, and otherwise by service
 * and user name, inserting when that update does not hit exactly one row. After each save,
 * listeners are notified and the recorded changes are dropped; equality and hashing use only the
 * user ID.
 */
package com.talsatix;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.db.BaseRecord;
import com.talsatix.db.DbTable;
import com.talsatix.db.LegacyContactsTable;
import com.talsatix.db.RecordState;
import com.talsatix.log.LogManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class UserProfileRecord extends BaseRecord implements Buddy {
    /**
     * Profiles whose user name matches this tag, ignoring case, get bundled images and version 1
     * in the constructor.
     */
    public static final String testUserId = Constants.getTestCallTag();
    @NonNull
    protected ContentValues values = new ContentValues();
    private LegacyContactsTable cacheStore;
    private UserId userId;
    @Nullable
    private Bitmap smallImage;
    @Nullable
    private Bitmap largeImage;
    @Nullable
    private String country;
    /**
     * -1 means not yet loaded from the cache; avatar updates apply only with a version above this.
     */
    private int version = -1;
    private int revision;
    /**
     * Advanced by getNumber only when more than 90 000 ms have passed since it was last set.
     */
    private long lastFetchTime = 0;
    private String mood;
    private PresenceStatus status;
    private String nickname;
    private String searchNickname;
    @NonNull
    private ArrayList<BuddyListener> listeners2 = new ArrayList<>();
    private boolean batching = false;
    /**
     * Set when a change is recorded during a batch, and read by endBatch to decide whether to
     * save.
     */
    private boolean dirty = false;
    @Nullable
    private ArrayList<TaggedPair> pendingChanges;

    private UserProfileRecord(final UserId userId) {
        revision = 0;
        this.userId = userId;
        if (this.userId.getName().equalsIgnoreCase(testUserId)) {
            // If decoding fails the error is logged and the images stay null, leaving version at
            // -1.
            try {
                largeImage = BitmapFactory.decodeResource(KandyApplication.getInstance().getAppContext().getResources(), R.drawable.user_profile_fring_testcall);
                smallImage = BitmapFactory.decodeResource(KandyApplication.getInstance().getAppContext().getResources(), R.drawable.list_fring_call_xx);
                version = 1;
                LogManager.logger.info("acme-test-call image is ok");
            } catch (Exception e) {
                LogManager.logException("Error", e);
            }
        }
    }

    /**
     * cacheStore may be null; saveToDatabase then skips the database but still notifies listeners.
     */
    public UserProfileRecord(final LegacyContactsTable cacheStore, final UserId userId) {
        this(userId);
        this.cacheStore = cacheStore;
    }

    @Override
    public final boolean equals(@Nullable final Object o) {
        if (o == null) return false;
        if (!(o instanceof UserProfileRecord)) return false;
        final UserProfileRecord userProfileRecord = (UserProfileRecord) o;
        final UserId userId1 = this.userId;
        final UserId userId2 = userProfileRecord.userId;
        return userId1.equals(userId2);
    }

    @Override
    public final int hashCode() {
        return this.userId.hashCode();
    }

    @Override
    public final DbTable getTable() {
        return this.cacheStore;
    }

    @Override
    @NonNull
    public final ContentValues toContentValues() {
        return this.values;
    }

    @Override
    public final void setState(final RecordState recordState) {
        // Only Normal clears the staged values; every other state leaves them for the next write.
        if (recordState == RecordState.Normal) this.values.clear();
    }

    /**
     * @return the version
     */
    @Override
    public final int getVersion() {
        return this.version;
    }

    /**
     * @return the number
     */
    @Override
    @Nullable
    public final String getNumber() {
        // On first use the cache store is asked to fill this record. If version is still -1
        // afterwards, it becomes 0, so the load is not retried.
        if (this.version == -1 && (this.cacheStore != null)) this.cacheStore.loadContact(this);
        if (this.version == -1) this.version = 0;
        // Version cannot be -1 here, so only elapsed time matters: set at 0 s, a call at 60 s
        // keeps it and a call at 100 s moves it to 100 s.
        boolean flag = (version == -1) || (System.currentTimeMillis() - lastFetchTime) > 90000L;

        if (flag) lastFetchTime = System.currentTimeMillis();
        // Returns country, which updateAvatar sets from its number argument.
        return this.country;
    }

    @Override
    @Nullable
    public final Bitmap getSmallImage() {
        return this.smallImage;
    }

    @Override
    @Nullable
    public final Bitmap getPhoto() {
        return this.largeImage;
    }

    @Override
    public final String getMood() {
        return this.mood;
    }

    @Deprecated
    @Override
    public final String getStatus() {
        // Returns the nickname; update copies another buddy's getStatus into this field, so the
        // value passes between records.
        return this.nickname;
    }

    @Override
    public final String getDisplayName() {
        return null;
    }

    @Override
    public final boolean isOnline() {
        return true;
    }

    @Override
    public final boolean isBlocked() {
        return false;
    }

    @Override
    public final String getName() {
        // A blank or whitespace-only nickname falls back to the user name; otherwise the untrimmed
        // nickname is returned, so "  Bo " stays "  Bo ".
        String display = this.nickname == null ? null : this.nickname.trim();
        if (display != null && display.length() > 0) return nickname;
        return this.userId.getName();
    }

    @Override
    public final PresenceStatus getSender() {
        return this.status;
    }

    @Override
    @NonNull
    public final String toString() {
        return this.userId.toString();
    }

    @Override
    public final void addListener(final BuddyListener buddyListener) {
        if (!listeners2.contains(buddyListener)) listeners2.add(buddyListener);
    }

    /*
     * Applies the new avatar data only when its version is newer than the current one.
     */
    public final void updateAvatar(@Nullable final Bitmap largeBitmap, @Nullable final Bitmap smallBitmap, @Nullable final String number, final int version) {
        // Stale and equal versions are ignored: with current 3, incoming 3 does nothing.
        if (version <= this.version) return;

        this.values.put("Version", version);

        if (number != null) this.values.put("Country", number);
        else this.values.putNull("Country");

        // A null bitmap is staged as SQL NULL, and its format column is left untouched.
        if (largeBitmap == null) this.values.putNull("LImage");
        else {
            // Stores raw pixels, not a compressed image: height times rowBytes, so 80x80 at 4
            // bytes per pixel needs 25 600 bytes. The config name is saved so the bytes can be
            // read back, and it is skipped when getConfig is null.
            ByteBuffer byteBuffer = ByteBuffer.allocate(largeBitmap.getHeight() * largeBitmap.getRowBytes());
            largeBitmap.copyPixelsToBuffer(byteBuffer);
            this.values.put("LImage", byteBuffer.array());
            if (largeBitmap.getConfig() != null) this.values.put("LImageFormat", largeBitmap.getConfig().toString());
        }

        if (smallBitmap == null) this.values.putNull("SImage");
        else {
            ByteBuffer byteBuffer = ByteBuffer.allocate(smallBitmap.getHeight() * smallBitmap.getRowBytes());
            smallBitmap.copyPixelsToBuffer(byteBuffer);
            this.values.put("SImage", byteBuffer.array());
            if (smallBitmap.getConfig() != null) this.values.put("SImageFormat", smallBitmap.getConfig().toString());
        }
        // Marks the record Modified only when it was Normal; any other state is kept.
        if (getState() == RecordState.Normal) this.setState(RecordState.Modified);

        // Changes are recorded before the fields are assigned, so each change holds the old value.
        // Outside a batch, the call makes its own, so it saves and notifies once, after the fields
        // are assigned.
        final boolean inBatch = this.batching;
        if (!inBatch) beginBatch();
        recordChange("Country", this.country, number);
        recordChange("Version", this.version, version);
        recordChange("LImage", this.largeImage, largeBitmap);
        recordChange("SImage", this.smallImage, smallBitmap);

        this.country = number;
        this.version = version;
        this.largeImage = largeBitmap;
        this.smallImage = smallBitmap;
        if (!inBatch) endBatch();
    }

    /*
     * Scales the given bitmap to the large (80x80) and small (50x50) avatar sizes unless it already has one of them.
     */
    public final void setScaledAvatar(@Nullable final Bitmap someBitmap, final String number, final int version) {
        // The same version guard as updateAvatar, checked first so that no scaling is done for a
        // stale update.
        if (version <= this.version) return;

        // A null bitmap clears both images through updateAvatar.
        if (someBitmap == null) {
            updateAvatar(null, null, number, version);
            return;
        }

        Bitmap aLargeBitmap = null;
        Bitmap aSmallBitmap = null;
        // An exact 80x80 input is reused as the large image and 50x50 as the small one. Other
        // sizes are scaled without filtering: a 120x120 input is scaled to both sizes.
        if ((someBitmap.getHeight() == 80) && (someBitmap.getWidth() == 80)) aLargeBitmap = someBitmap;
        if ((someBitmap.getHeight() == 50) && (someBitmap.getWidth() == 50)) aSmallBitmap = someBitmap;

        if (aSmallBitmap == null) aSmallBitmap = Bitmap.createScaledBitmap(someBitmap, 50, 50, false);
        if (aLargeBitmap == null) aLargeBitmap = Bitmap.createScaledBitmap(someBitmap, 80, 80, false);

        updateAvatar(aLargeBitmap, aSmallBitmap, number, version);
    }

    public final void setMood(final String en) {
        final String cur = this.mood;
        this.mood = en;
        // Mood is staged as a column value; setStatus below only records the change, so status
        // reaches listeners but is not staged for the database.
        this.values.put("Mood", this.mood);
        recordChange("Mood", cur, this.mood);
    }

    public final void setStatus(final PresenceStatus en) {
        final PresenceStatus cur = this.status;
        this.status = en;
        recordChange("UserStatus", cur, this.status);
    }

    @Override
    public final UserId getUserId() {
        return this.userId;
    }

    @Override
    public final void update(@NonNull final Buddy other) {
        // Wraps every change in one batch so the record saves and notifies once. updateAvatar sees
        // batching already set and leaves ending the batch to this method.
        beginBatch();
        // Applies only when the other buddy has a positive version, and updateAvatar still
        // requires it to exceed this record's version.
        if (other.getVersion() > 0) updateAvatar(other.getPhoto(), other.getSmallImage(), other.getNumber(), other.getVersion());
        if (other.getStatus() != null) {
            final String cur = this.nickname;
            this.nickname = other.getStatus();
            // Lower-cased copy of the nickname, made with the default locale.
            this.searchNickname = this.nickname.toLowerCase();
            this.values.put("Nickname", this.nickname);
            recordChange("Nickname", cur, this.nickname);
        }
        if (other.getSender() != null) setStatus(other.getSender());
        if (other.getMood() != null) setMood(other.getMood());
        endBatch();
    }

    /*
     * Changes recorded between beginBatch() and endBatch() are saved once, in endBatch().
     */
    public final void beginBatch() {
        this.batching = true;
        // Resets dirty, so only changes recorded after this call trigger the save in endBatch.
        this.dirty = false;
    }

    public final void endBatch() {
        // Saves only when a batch is open and a change was recorded. Calls do not nest, so the
        // first endBatch closes the batch.
        if (this.batching) if (this.dirty) saveToDatabase();
        this.batching = false;
        this.dirty = false;
    }

    @Override
    public final int getPresence() {
        return this.revision;
    }

    @Override
    public final void setPresence(final int en) {
        this.revision = en;
    }

    private void saveToDatabase() {
        if (this.cacheStore != null) {
            LegacyContactsTable cs = this.cacheStore;
            System.currentTimeMillis();
            ContentValues contentValues = this.values;
            if (contentValues.size() > 0) {
                SQLiteDatabase database = cs.getDatabase();
                long recordId = getRowId();
                // This row ID is treated as no known row, so the row is found by service and user
                // name instead.
                if (recordId == -99L) {
                    try {
                        // The user name match ignores case, in line with the test-user check in
                        // the constructor.
                        int rowsAffected = database.update(cs.getTableName(),
                            contentValues,
                            "Service = ? AND UserId = ? COLLATE NOCASE",
                            new String[]{
                              String.valueOf(this.userId.getServiceId().toByte()),
                              this.userId.getName()});

                        // Zero or several matching rows lead to an insert with the key columns
                        // added; insertOrThrow throws on failure and the catch below logs it.
                        if (rowsAffected != 1) {
                            contentValues.put("Service", this.userId.getServiceId().toByte());
                            contentValues.put("UserId", this.userId.getName());
                            long recordIdNew = database.insertOrThrow(cs.getTableName(), null, contentValues);
                            if (recordIdNew == -1L) {
                                LogManager.logger.error("Inserting record failed!(" + this.toString() + ")");
                            } else {
                                // The new row ID is kept so later saves update by _id.
                                this.setId(recordIdNew);
                                setState(RecordState.Normal);
                            }
                        } else setState(RecordState.Normal);
                    } catch (Exception ex) {
                        LogManager.logger.error("Error while updating cache " + this.toString() + (" Exception=" + ex.toString()));
                    }
                } else try {
                    if (database.update(cs.getTableName(),
                        contentValues,
                        "_id = ?",
                        new String[]{String.valueOf(recordId)})
                       != 1) {
                        // On failure the state is not reset, so the staged values remain and are
                        // sent again with the next save.
                        LogManager.logger.error("Failed to update " + "record(" + this.toString() + ") RecordId=" + recordId);
                    } else setState(RecordState.Normal);
                } catch (Exception ex) {
                    LogManager.logger.error("Error while updating cache " + this.toString() + (" Exception=" + ex.toString()));
                }
            }
            System.currentTimeMillis();
        }
        // Listeners are notified whether or not the write succeeded, and also when there is no
        // cache store.
        notifyListeners();
    }

    private void notifyListeners() {
        for (int i = 0; i < listeners2.size(); i++)
            listeners2.get(i).onBuddyUpdated(this);
        // Recorded changes are dropped after the listeners run, so the next change starts a new
        // list.
        pendingChanges.clear();
        pendingChanges = null;
    }

    private void recordChange(String key, Object before, Object after) {
        // A list with initial capacity 3 is created on the first change after a save.
        if (this.pendingChanges == null) this.pendingChanges = new ArrayList<>(3);
        this.pendingChanges.add(new TaggedPair(key, before, after));
        // Inside a batch this only marks dirty; outside one, setMood for example writes and
        // notifies at once.
        if (this.batching) this.dirty = true;
        else saveToDatabase();
    }
}

// Stands in for the phone's media store (authority media, MediaStore), which Robolectric does not
// have: it indexes the pictures and videos in the phone's storage and the phone's own sounds (their
// kind from the phone's MIME types, lengths and sizes from the files) and answers the app's queries
// on the images, video, audio and files URIs, and the camera's insert of a new picture. Test code
// only; AppHost registers it on the phone.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One table of the media files, as the store's files view: _id, the volume (external: the storage;
 * internal: the phone's own sounds), _data (the path), the name, mime_type, media_type (1 picture,
 * 2 sound, 3 video), size, the dates, the bucket (its folder), orientation, a picture's description
 * and place (empty here), a video's or sound's duration, a video's width and height (from the file:
 * a WAV's format, an MP4's movie header and video track, an AMR's frames), and a sound's kind (ringtone,
 * notification, alarm: its folder). Before each query the table follows the storage: files that
 * came are added (with a new id), files that went are dropped; a file keeps its id while it stays.
 */
public class MediaIndex extends ContentProvider {
    private static final int PICTURE = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
    private static final int VIDEO = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
    private static final int SOUND = MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
    /** The phone's own sounds (its system media folder: ringtones, notifications, alarms). */
    public static File sounds;

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT NOT NULL DEFAULT 'external', _data TEXT UNIQUE,"
                + " _display_name TEXT, title TEXT, mime_type TEXT, media_type INTEGER, _size INTEGER, date_added INTEGER, date_modified INTEGER,"
                + " datetaken INTEGER, bucket_id INTEGER, bucket_display_name TEXT, orientation INTEGER NOT NULL DEFAULT 0, duration INTEGER,"
                + " width INTEGER, height INTEGER, description TEXT, latitude REAL, longitude REAL, is_ringtone INTEGER NOT NULL DEFAULT 0,"
                + " is_notification INTEGER NOT NULL DEFAULT 0, is_alarm INTEGER NOT NULL DEFAULT 0, is_music INTEGER NOT NULL DEFAULT 0)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        scan();
        Cursor c = db.query("files", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * The rows a URI names (images/media, video/media, audio/media or file of a volume, with an id
     * or not; no rows for other kinds) that match the selection; the volume is the first argument
     * and the id the second (see args).
     */
    private static String where(Uri uri, String selection) {
        List<String> path = uri.getPathSegments();
        String kind = path.size() >= 2 ? path.get(1) : "";
        String where = "images".equals(kind) ? "media_type = " + PICTURE : "video".equals(kind) ? "media_type = " + VIDEO
                : "audio".equals(kind) ? "media_type = " + SOUND : "file".equals(kind) ? "media_type IN (" + PICTURE + ", " + VIDEO + ", " + SOUND + ")" : "0";
        return where + " AND volume = ?" + (id(uri) != null ? " AND _id = ?" : "") + (selection == null ? "" : " AND (" + selection + ")");
    }

    private static String id(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("[0-9]+") ? last : null;
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        args.add(uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0));
        if (id(uri) != null) {
            args.add(id(uri));
        }
        if (selectionArgs != null) {
            args.addAll(java.util.Arrays.asList(selectionArgs));
        }
        return args.toArray(new String[0]);
    }

    /** The pictures and videos in the phone's storage (its public folders lie in its root), and the phone's own sounds. */
    private void scan() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            scan(Environment.getExternalStorageDirectory(), "external");
        }
        scan(sounds, "internal");
        try (Cursor c = db.rawQuery("SELECT _id, _data FROM files", null)) {
            while (c.moveToNext()) {
                if (!new File(c.getString(1)).exists()) {
                    db.delete("files", "_id = ?", new String[]{c.getString(0)});
                }
            }
        }
    }

    private void scan(File dir, String volume) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null || new File(dir, ".nomedia").exists()) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                scan(f, volume);
                continue;
            }
            String mime = mimeType(f);
            int type = mime == null ? 0 : mime.startsWith("image/") ? PICTURE : mime.startsWith("video/") ? VIDEO
                    : mime.startsWith("audio/") && "internal".equals(volume) ? SOUND : 0;
            if (type == 0) {
                continue;
            }
            ContentValues v = new ContentValues();
            v.put("volume", volume);
            v.put("_data", f.getPath());
            v.put("_display_name", f.getName());
            v.put("title", f.getName().replaceFirst("\\.[^.]*$", ""));
            v.put("mime_type", mime);
            v.put("media_type", type);
            v.put("_size", f.length());
            v.put("date_added", f.lastModified() / 1000);
            v.put("date_modified", f.lastModified() / 1000);
            v.put("datetaken", f.lastModified());
            v.put("bucket_id", dir.getPath().toLowerCase(Locale.ROOT).hashCode());
            v.put("bucket_display_name", dir.getName());
            if (type != PICTURE) {
                long[] length = measure(f);
                v.put("duration", length[0] < 0 ? null : length[0]);
                v.put("width", length[1] <= 0 ? null : length[1]);
                v.put("height", length[2] <= 0 ? null : length[2]);
            }
            v.put("is_ringtone", "ringtones".equals(dir.getName()) ? 1 : 0);
            v.put("is_notification", "notifications".equals(dir.getName()) ? 1 : 0);
            v.put("is_alarm", "alarms".equals(dir.getName()) ? 1 : 0);
            if (db.update("files", v, "_data = ?", new String[]{f.getPath()}) == 0) {
                db.insertOrThrow("files", null, v);
            }
        }
    }

    /** The length of a sound or video in milliseconds (-1 when the file does not tell). */
    public static long duration(File f) {
        return measure(f)[0];
    }

    /**
     * A media file's length (ms) and a video's width and height, read from the file: a WAV's by
     * the JDK's sound API, an MP4's by metadata-extractor (its movie header, its video track), an
     * AMR's by counting its frames (20 ms each; no package here reads AMR).
     */
    private static long[] measure(File f) {
        long[] found = {-1, 0, 0};
        try (javax.sound.sampled.AudioInputStream wav = javax.sound.sampled.AudioSystem.getAudioInputStream(f)) {
            found[0] = (long) (wav.getFrameLength() * 1000 / wav.getFormat().getFrameRate());
            return found;
        } catch (javax.sound.sampled.UnsupportedAudioFileException | IOException notWav) {
            // another kind of file
        }
        byte[] b;
        try {
            b = java.nio.file.Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            return found;
        }
        if (new String(b, 0, Math.min(6, b.length), java.nio.charset.StandardCharsets.ISO_8859_1).equals("#!AMR\n")) {
            int[] sizes = {13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1};
            int frames = 0;
            for (int at = 6; at < b.length; at += sizes[(b[at] >> 3) & 0x0f]) {
                frames++;
            }
            found[0] = frames * 20L;
            return found;
        }
        try {
            com.drew.metadata.Metadata mp4 = com.drew.imaging.mp4.Mp4MetadataReader.readMetadata(f);
            com.drew.metadata.mp4.Mp4Directory movie = mp4.getFirstDirectoryOfType(com.drew.metadata.mp4.Mp4Directory.class);
            if (movie != null && movie.containsTag(com.drew.metadata.mp4.Mp4Directory.TAG_DURATION_SECONDS)) {
                found[0] = (long) (movie.getRational(com.drew.metadata.mp4.Mp4Directory.TAG_DURATION_SECONDS).doubleValue() * 1000);
            }
            com.drew.metadata.mp4.media.Mp4VideoDirectory video = mp4.getFirstDirectoryOfType(com.drew.metadata.mp4.media.Mp4VideoDirectory.class);
            if (video != null && video.containsTag(com.drew.metadata.mp4.media.Mp4VideoDirectory.TAG_WIDTH)) {
                found[1] = video.getInt(com.drew.metadata.mp4.media.Mp4VideoDirectory.TAG_WIDTH);
                found[2] = video.getInt(com.drew.metadata.mp4.media.Mp4VideoDirectory.TAG_HEIGHT);
            }
        } catch (Exception notMp4) {
            // a file that tells nothing
        }
        return found;
    }

    private static String mimeType(File f) {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    /**
     * A new picture or video (the camera's output): a file of its own in the storage's DCIM/Camera
     * folder, which the one who inserted it writes through openFile.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        boolean video = uri.getPathSegments().contains("video");
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        folder.mkdirs();
        String name = values != null && values.getAsString("_display_name") != null ? values.getAsString("_display_name")
                : (video ? "VID_" : "IMG_") + System.currentTimeMillis() + (video ? ".mp4" : ".jpg");
        File file = new File(folder, name);
        try {
            file.createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        scan();
        ContentValues v = new ContentValues();
        v.put("_data", file.getPath());
        v.put("_display_name", name);
        v.put("mime_type", video ? "video/mp4" : "image/jpeg");
        v.put("media_type", video ? VIDEO : PICTURE);
        v.put("bucket_id", folder.getPath().toLowerCase(Locale.ROOT).hashCode());
        v.put("bucket_display_name", folder.getName());
        if (db.update("files", v, "_data = ?", new String[]{file.getPath()}) == 0) {
            db.insertOrThrow("files", null, v);
        }
        try (Cursor c = db.rawQuery("SELECT _id FROM files WHERE _data = ?", new String[]{file.getPath()})) {
            c.moveToFirst();
            return ContentUris.withAppendedId(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
        }
    }

    /** The file of a row, to read or write. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = db.query("files", new String[]{"_data"}, where(uri, null), args(uri, null), null, null, null)) {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        scan();
        return db.update("files", values, where(uri, selection), args(uri, selectionArgs));
    }

    /** Deletes the rows and their files, as the store does. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        scan();
        try (Cursor c = db.query("files", new String[]{"_data"}, where(uri, selection), args(uri, selectionArgs), null, null, null)) {
            while (c.moveToNext()) {
                new File(c.getString(0)).delete();
            }
        }
        return db.delete("files", where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor c = db.query("files", new String[]{"mime_type"}, where(uri, null), args(uri, null), null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}

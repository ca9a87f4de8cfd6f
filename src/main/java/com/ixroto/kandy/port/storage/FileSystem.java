/*
 * Static helpers for locating, naming, creating and writing files, plus a singleton accessor.
 * getStorageRoot picks external storage or the app files directory. The two path builders compose
 * nested folders and create them before returning the target File. saveFile writes a byte array
 * and returns a file URI, and getRealPathFromUri maps content and document URIs to file URIs where
 * the provider exposes a data path. The path builders and saveFile log null arguments or I/O
 * failures and return null instead of throwing.
 */
package com.ixroto.kandy.port.storage;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.ixroto.kandy.api.Kandy;
import com.ixroto.kandy.api.error.KandyLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileSystem
{
    private static FileSystem mInstance;

    private FileSystem()
    {
        KandyLog.logDebug("KandyFileSystem", "initialize KandyFileSystem");
    }

    /**
     * The instance holds no fields; every helper is static and works without it.
     */
    public static synchronized FileSystem getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new FileSystem();
        }
        return mInstance;
    }

    /**
     * Uses only the path part of the URI, which suits file URIs; for a content URI the result is
     * the provider path, not a location on disk.
     */
    public static File getFileFromUri(Uri uri)
    {
        return new File(uri.getPath());
    }

    /**
     * External storage counts as usable when it is mounted read-write or read-only. Otherwise the
     * app's internal files directory is used if a context is set, and null is returned when
     * neither is available.
     */
    private static File getStorageRoot()
    {
        String state = Environment.getExternalStorageState();

        boolean externalStorageAvailable = false;
        if (Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
            // external storage is mounted, readable at least
            externalStorageAvailable = true;
        }

        if (externalStorageAvailable)
        {
            return Environment.getExternalStorageDirectory();
        }
        else if (Kandy.getContext() != null)
        {
            return Kandy.getContext().getFilesDir();
        }

        return null;
    }

    public static File getStorageFile(String fileName)
    {
        // Null when there is no storage root, for example when no external storage is mounted and
        // no context is set yet.
        if(getStorageRoot() != null)
        {
            return new File(getStorageRoot(), fileName);
        }

        return null;
    }

    /**
     * Build local absolute path for uploading(including filename)
     * structure: <basePath>/upload/<mediaType>/<fileName>. create directory for
     * upload
     * 
     * @param basePath
     * @param mediaType
     * @param filenName
     * @return the file, or null if an argument is null
     */

    public static File createDefaultUploadPath(String basePath, String mediaType, String filenName)
    {
        if (basePath == null)
        {
            KandyLog.logWarn("KandyFileSystem", "createDefaultUploadPath: basePath is null");
            return null;
        }
        if (mediaType == null)
        {
            KandyLog.logWarn("KandyFileSystem", "createDefaultUploadPath: mediaType is null");
            return null;
        }
        if (filenName == null)
        {
            KandyLog.logWarn("KandyFileSystem", "createDefaultUploadPath: fil;ename is null");
            return null;
        }

        // Example: basePath /data/cache, mediaType contact and file a.vcf give
        // /data/cache/upload/contact/a.vcf. Only the folders are created here; the caller writes
        // the file, and a failed mkdirs is not reported.
        File base = new File(basePath);
        File upload = new File(base, "upload");
        File typedir = new File(upload, mediaType);
        typedir.mkdirs();
        File file = new File(typedir, filenName);

        return file;
    }

    /**
     * Build store folder with structure:
     * 
     * <prefix>/<user_name>/<type>/<filename> For: File and image.
     * 
     * <prefix>/<user_name>/<type>/thumbnail/<file_name> For: Thumbnail image.
     * 
     * 
     */
    public static File createDefaultDownloadPath(String prefix, String userName, String type,
            boolean isImageType, String filenName)
    {
        if (prefix == null)
        {
            KandyLog.logWarn("KandyFileSystem", "createDefaultDownloadPath: basePath is null");
            return null;
        }
        if (type == null)
        {
            KandyLog.logWarn("KandyFileSystem", "createDefaultDownloadPath: mediaType is null");
            return null;
        }
        if (userName == null)
        {
            KandyLog.logWarn("KandyFileSystem", "createDefaultDownloadPath: username is null");
            return null;
        }
        if (filenName == null)
        {
            KandyLog.logWarn("KandyFileSystem", "createDefaultDownloadPath: filename is null");
            return null;
        }

        // Example: prefix /sdcard/app, user u1, type image, isImageType true and x.jpg give
        // /sdcard/app/u1/image/thumbnail/x.jpg; with isImageType false the thumbnail folder is
        // left out.
        File base = new File(prefix);
        File downloadFolder = new File(base, userName);
        File targetFolder = new File(downloadFolder, type);

        if (isImageType)
        {
            // make storage path $userName/$type/thumbnail/fileanme
            targetFolder = new File(targetFolder, "thumbnail");
        }

        targetFolder.mkdirs();

        File file = new File(targetFolder, filenName);

        return file;
    }

    public static void makeParentDirs(File file)
    {
        if (file == null)
        {
            KandyLog.logWarn("KandyFileSystem", "makeDirsInPath: path is null");
            return;
        }

        // getParent is null for a bare file name, so the parent is taken from the absolute path.
        File dirFile = file.getAbsoluteFile().getParentFile();
        // mkdirs returns false both when the folders already exist and when creating them fails,
        // so the logged result cannot tell the two apart.
        boolean result = dirFile.mkdirs();
        KandyLog.logDebug("KandyFileSystem", "makeDirsInPath result: " + result + "already exists or failed?");
    }

    public static Uri saveFile(File file, byte[] fileData)
    {
        if (file == null)
        {
            KandyLog.logWarn("KandyFileSystem", "saveFile:  file is null");
            return null;
        }
        
        try
        {
            // Opening without append mode replaces any existing file of that name.
            FileOutputStream fos = new FileOutputStream(file);

            try
            {
                fos.write(fileData);
                fos.flush();
            }
            finally
            {
                // Closing in finally releases the stream even when write or flush throws; the
                // exception still reaches the catch blocks below and the method returns null.
                fos.close();
            }
            // The returned URI has the file scheme and points at the written path.
            return Uri.fromFile(file);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            KandyLog.logError("KandyFileSystem", "saveFile:  " + e.getLocalizedMessage(), e);
        }
        catch (IOException e)
        {
            KandyLog.logError("KandyFileSystem", "saveFile:  " + e.getLocalizedMessage(), e);
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns a file URI when the content provider exposes a data path for the item. Otherwise it
     * returns the URI it ended with, which may be a rewritten provider URI rather than the
     * argument. A null or non-content scheme comes back unchanged.
     */
    public static Uri getRealPathFromUri(Uri contentUri)
    {
        Context context = Kandy.getContext();
        // try to get path from uri; uris without a content scheme are returned as is
        String scheme = contentUri.getScheme();
        String result = null;
        if (scheme != null)
        {
            if ("content".equalsIgnoreCase(scheme))
            {
                // Document URIs exist from KitKat (API 19); for these the document id is parsed
                // according to the provider authority before the lookup below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, contentUri))
                {
                    if ("com.android.externalstorage.documents".equals(contentUri.getAuthority()))
                    {
                        final String docId = DocumentsContract.getDocumentId(contentUri);
                        // Document ids are split at the colon, and the part before it picks the
                        // branch.
                        final String[] split = docId.split(":");
                        final String type = split[0];

                        KandyLog.logDebug("KandyFileSystem","getRealPathFromURI: isExternalStorageDocument(contentUri): TRUE, contentUri is " + contentUri);

                        if ("primary".equalsIgnoreCase(type))
                        {
                            final String path = Environment.getExternalStorageDirectory() + "/" + split[1];
                            KandyLog.logDebug("KandyFileSystem", "getRealPathFromURI:  type primary:  " + path);
                        }
                    }
                    else if ("com.android.providers.downloads.documents".equals(contentUri.getAuthority()))
                    {
                        final String id = DocumentsContract.getDocumentId(contentUri);
                        try
                        {
                            contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                        }
                        catch (NumberFormatException e)
                        {
                            KandyLog.logWarn("KandyFileSystem", "getRealPathFromURI: download id is not numeric: " + id);
                        }
                    }
                    else if ("com.android.providers.media.documents".equals(contentUri.getAuthority()))
                    {
                        final String docId = DocumentsContract.getDocumentId(contentUri);
                        final String[] split = docId.split(":");
                        final String type = split[0];

                        // For example, image:42 becomes the Images external content URI with id
                        // 42. Video and audio work the same way, and any other type leaves the URI
                        // as it was.
                        if ("image".equals(type))
                        {
                            // The id after the colon selects the single item in the collection.
                            contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(split[1]));
                        }
                        else if ("video".equals(type))
                        {
                            contentUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Long.parseLong(split[1]));
                        }
                        else if ("audio".equals(type))
                        {
                            contentUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.parseLong(split[1]));
                        }
                    }

                }
                // try to get from database
                Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
                // A null cursor or one with no rows leaves contentUri as it was.
                if (cursor != null)
                {
                    if (cursor.getCount() > 0)
                    {
                        cursor.moveToFirst();
                        // The DATA column holds a filesystem path on providers that expose one; a
                        // missing column gives -1 and is skipped.
                        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);

                        if (idx != -1)
                        {
                            result = cursor.getString(idx);
                        }

                        if (result != null)
                        {
                            contentUri = Uri.fromFile(new File(result));
                        }
                    }
                    cursor.close();
                }
            }
        }
        return contentUri;
    }
}

package com.talsatix.helpers;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;

import com.ixroto.kandy.api.services.chats.ContentType;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.ChatManager;
import com.talsatix.chat.core.utils.StringUtils;
import com.talsatix.log.LogManager;
import com.talsatix.ui.widget.BaseAlertDialogFragment;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Static helpers for the app's storage folder layout, copying, zipping and deletion. Most methods
 * log and return null or false on failure instead of throwing, so callers must check the result.
 */
public final class FileHelper {

    /**
     * Set once the storage-unavailable dialog is posted, and cleared whenever storage is
     * mounted again. The dialog therefore appears at most once per period without storage.
     */
    private static boolean storageWarningShown = false;

    /**
     * Zip file at given path
     *
     * @param sourceFilePath File path of the file to be zipped
     * @param destZipFolder  Folder where the zip file is to be created
     * @param zipFileName    Name of the newly created zip file
     * @return Zipped file's path
     */
    @NonNull
    public static String zipFile(@NonNull String sourceFilePath, String destZipFolder, String zipFileName) {
        // The result path is "<destZipFolder>/<zipFileName>.zip". For example, folder "/a" and
        // name "log" give "/a/log.zip".
        String zipPath = destZipFolder + "/" + zipFileName + ".zip";
        // Open the source file and the zip output stream
        FileInputStream inputStream = null;
        ZipOutputStream outputStream = null;
        // index holds the bytes actually skipped. previousIndex is the source offset reached while
        // copying.
        long index = 0;
        long previousIndex = 0;

        final File file = new File(sourceFilePath);
        try {
            final File zipFile = new File(zipPath);
            inputStream = new FileInputStream(file);
            outputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
            outputStream.setLevel(Deflater.BEST_COMPRESSION);
            outputStream.setMethod(ZipOutputStream.DEFLATED);
            // A single entry, named after the source file without its folder.
            outputStream.putNextEntry(new ZipEntry(file.getName()));

            // Limit log file size to 15 MB
            long sizeToSkip = file.length() - 15728640L;

            // Skip the beginning of the stream to retain only the latest 15 MB
            index = Math.max(0, sizeToSkip);
            // Example: a 20 MB file gives a sizeToSkip of 5242880, so only its last 15 MB are
            // zipped. Files of 15 MB or less are zipped whole.
            if (index > 0) {
                // skip may skip fewer bytes than asked, so index keeps the real count.
                index = inputStream.skip(sizeToSkip);
            }
            previousIndex = index;

            byte[] buf = new byte[1024];
            int len;

            // Reading input stream and writing to the zipped file's output stream
            while ((len = inputStream.read(buf)) != -1) {
                // file.length() is queried on every pass. The check runs before the current chunk
                // is counted, so that chunk is still written.
                if (previousIndex > file.length()) {
                    // Stop once more bytes than the file length have been read
                    break;
                } else {
                    previousIndex += len;
                }
                outputStream.write(buf, 0, len);

            }
            outputStream.flush();

            // closeEntry ends the single entry and finish writes the zip's central directory. Both
            // must happen before close.
            outputStream.closeEntry();
            outputStream.finish();
            return zipPath;
        } catch (IOException e) {
            e.printStackTrace();
            LogManager.error("FileHelper error compressing log file " + e.toString());
        } finally {
            // Each close has its own try, so a failure closing the zip stream still closes the
            // input.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return zipPath;
    }

    /**
     * Check if permission to write to external storage is available
     * @return true if the permission is granted
     */
    public static boolean hasStoragePermission() {
        // Covers both the calling process and the app itself. It returns true only for
        // PERMISSION_GRANTED.
        return KandyApplication.getInstance().getAppContext().checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Save bitmap to file and returns its absolute path
     *
     * @param bitmap - bitmap
     * @return the absolute path of saved file or null if error occured
     */
    public static String saveBitmapAsPng(@NonNull Bitmap bitmap, @NonNull String fileName) {
        try {
            File appMainFolder = getAppMainFolder();
            if (appMainFolder == null) {
                LogManager.warn("FileHelper:saveBitmapToFile error saving bitmap to file");
                return null;
            }
            // Written under the app main folder with fileName as given, the folder made first if
            // it is missing. An existing file is overwritten.
            appMainFolder.mkdirs();
            File targetFile = new File(appMainFolder.toString(), fileName);

            FileOutputStream out = new FileOutputStream(targetFile);
            // PNG is lossless, so the quality value 90 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
            return targetFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Save bitmap to file and returns its absolute path
     *
     * @param bitmap - bitmap
     * @return the absolute path of saved file or null if error occured
     */
    public static String saveBitmapAsJpeg(@NonNull Bitmap bitmap, @NonNull String destination) {
        try {
            File appMainFolder = getAppMainFolder();
            if (appMainFolder == null) {
                LogManager.warn("FileHelper:saveBitmapToFile error saving bitmap to file");
                return null;
            }
            // The main folder is only checked for availability. The file goes to destination as
            // given, and null is returned when storage is unavailable, whatever destination is.
            File targetFile = new File(destination);
            if (targetFile.exists()) {
                targetFile.delete();
            }

            // The whole JPEG is encoded in memory at quality 100 before the file is opened.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            targetFile.createNewFile();
            FileOutputStream out = new FileOutputStream(targetFile);
            try {
                out.write(stream.toByteArray());
            } finally {
                out.close();
            }
            stream.close();
            return targetFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Checks whether a file exists at the given path
     *
     * @param filePath
     * @return file is exists
     */

    public static boolean fileExists(@NonNull String filePath) {
        LogManager.debug("FileHelper:isFileExist path=" + filePath);
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * Create file under media folder
     * <p/>
     * The created file will have provided media folder type as folder name.
     * Alternatively if the fileExtension is provided at then it will be added at end of
     * file name.
     *
     * @param mediaFolderType - media folder type
     * @param fileName -  file name
     * @param fileExtension -  file extension
     * @return pointer to created file or null if failed
     */
    @Nullable
    public static File createMediaFileByExtension(@NonNull FolderType mediaFolderType,
                                                  @NonNull String fileName, @NonNull FileExtensionType fileExtension) {
        // The extension comes from the enum's type string. For example, jpg gives "jpg", which
        // createMediaFileInFolder turns into ".jpg".
        return createMediaFileInFolder(mediaFolderType, SubFolderType.UNKNOWN, fileName, (fileExtension.toString()));
    }

    /**
     * Create file under media folder
     * <p/>
     * The created file will have provided media folder type as folder name.
     * Alternatively if the fileExtension is provided at then it will be added at end of
     * file name.
     *
     * @param mediaFolderType - media folder type
     * @param fileName        - file name
     * @param fileExtension   -  file extension
     * @return pointer to created file or null if failed
     */
    @Nullable
    public static File createMediaFile(@NonNull FolderType mediaFolderType,
                                       @NonNull String fileName, String fileExtension) {
        return createMediaFileInFolder(mediaFolderType, SubFolderType.UNKNOWN, fileName, fileExtension);
    }


    /**
     * Create file under media folder
     * <p/>
     * The created file will have provided media folder type as folder name.
     *
     * @param mediaFolderType - media folder type
     * @param fileName        -  file name
     * @return pointer to created file or null if failed
     */
    @Nullable
    public static File createMediaFileDefault(@NonNull FolderType mediaFolderType,
                                              @NonNull String fileName) {
        // An empty extension keeps fileName unchanged, including any dot it contains.
        return createMediaFileInFolder(mediaFolderType, SubFolderType.UNKNOWN, fileName, "");
    }

    /**
     * Create file under media folder
     * <p/>
     * The created file will have provided media folder type as folder name.
     * Alternatively if the fileExtension is provided at then it will be added at end of
     * file name.
     *
     * @param mediaFolderType    The media folder type.
     * @param mediaSubFolderType The media subfolder type.
     * @param fileName           The file name.
     * @param fileExtension      The file extension.
     * @return Pointer to created file or null if failed.
     */
    public static File createMediaFileInFolder(@NonNull FolderType mediaFolderType,
                                               @NonNull SubFolderType mediaSubFolderType,
                                               @NonNull String fileName, String fileExtension) {

        // Check input parameters
        if (StringUtils.isEmpty(fileName)) {
            // Only a File path is built here; nothing is created on disk. openFile creates the
            // parent folders.
            LogManager.error("FileHelper:createMediaFile:  fileName is empty");
            return null;
        }

        // Getting the file extension
        if (StringUtils.isEmpty(fileExtension)) {
            LogManager.warn("FileHelper:createMediaFile:  fileExtension is empty");
            fileExtension = "";
        } else {
            String oldFileName = fileName;
            // Only the last extension is stripped, and only when the dot is not the first
            // character. For example, "photo.tmp.jpeg" becomes "photo.tmp", and ".nomedia" stays
            // as is.
            if (oldFileName.lastIndexOf(".") > 0) {
                fileName = oldFileName.substring(0, oldFileName.lastIndexOf("."));
            }
            LogManager.verbose("FileHelper:createMediaFile:  after remove extension = " + fileName);

            // A missing leading dot is added, so "png" and ".png" both give ".png".
            if (fileExtension.indexOf(".") != 0) {
                fileExtension = "." + fileExtension;
            }
        }

        // Getting folder
        File mediaFolder;
        // FolderType.UNKNOWN has an empty type, so it always leads to a null result.
        if (StringUtils.isEmpty(mediaFolderType.getType())) {
            LogManager.error("FileHelper:getMediaFolder:  mediaFolderType is empty");
            mediaFolder = null;
        } else {
            File appMainFolder = getAppMainFolder();
            if (appMainFolder != null) {
                String mediaSubFolderPath = "";
                if (mediaSubFolderType != null && mediaSubFolderType.getType() != null) {
                    // UNKNOWN adds no subfolder. Other subfolders become hidden by a dot prefix;
                    // for example, SENT gives "/.Sent".
                    if (!SubFolderType.UNKNOWN.toString().equals(mediaSubFolderType.getType())) {
                        mediaSubFolderPath = File.separator + "." + mediaSubFolderType.getType();
                    }
                } else {
                    LogManager.debug("FileHelper:getMediaFolderSubTypePath:  mediaSubFolderType = "
                            + mediaSubFolderType);
                }
                LogManager.verbose("FileHelper:getMediaFolder:  mediaSubFolderType = " + mediaSubFolderType
                        + " mediaSubFolderPath = " + mediaSubFolderPath);

                // PROFILE and IMAGES thumbnails use the internal files directory as the parent of
                // folderPath. All other types use folderPath directly.
                if (mediaFolderType.equals(FolderType.PROFILE) || (mediaFolderType.equals(FolderType.IMAGES) && mediaSubFolderType.equals(SubFolderType.THUMBNAILS))) {
                    // Example: IMAGES with THUMBNAILS gives "<main>/Media/exampleapp
                    // Images/.Thumbnails".
                    String folderPath = appMainFolder + File.separator + "Media"
                            + File.separator + "exampleapp" + " " + mediaFolderType.getType() + mediaSubFolderPath;
                    mediaFolder = new File(KandyApplication.getInstance().getAppContext().getFilesDir(), folderPath);
                } else {
                    String folderPath = appMainFolder + File.separator + "Media"
                            + File.separator + "exampleapp" + " " + mediaFolderType.getType() + mediaSubFolderPath;
                    LogManager.verbose("FileHelper:getMediaFolder:  folderPath = " + folderPath);
                    mediaFolder = new File(folderPath);

                    LogManager.verbose("FileHelper:getMediaFolder: " + mediaFolder);
                }
            } else {
                LogManager.error("FileHelper:getMediaFolder:  appMainFolder isn't available ");
                mediaFolder = null;
            }
        }
        if (mediaFolder == null) {
            LogManager.error("FileHelper:createMediaFile:  mediaFolder isn't available ");
            return null;
        }

        // Creating file instance
        File fileResult = new File(mediaFolder, fileName + fileExtension);
        LogManager.verbose("FileHelper:createMediaFile: " + fileResult.getPath());
        return fileResult;
    }

    /**
     * Get application main folder
     * <p/>
     * Main folder is located in the external storage directory
     *
     * @return Main folder or null in case of failure
     */
    public static File getAppMainFolder() {
        File extrnalStorageDirectory;
        // Getting external storage path
        String state = Environment.MEDIA_MOUNTED;

        // Only MEDIA_MOUNTED counts as available; read-only media yields null. The returned
        // "<external storage>/exampleapp" folder is not created here.
        if (state.equals(Environment.getExternalStorageState())) {
            storageWarningShown = false;
            extrnalStorageDirectory = Environment.getExternalStorageDirectory();
        } else {
            extrnalStorageDirectory = null;
            // Nothing is shown when there is no recent activity, and the flag stays false so a
            // later call tries again.
            if (!storageWarningShown) {
                // Only shown once if external storage is not available
                final BaseAlertDialogFragment fragment = BaseAlertDialogFragment.createWithTitle(R.string.storage_not_available_dialog_title);
                fragment.setMessageResId(R.string.storage_not_available_dialog_body);
                BaseAlertDialogFragment.setListener(new BaseAlertDialogFragment.DialogActionListener() {
                    @Override
                    public final void onPositive() {

                    }

                    @Override
                    public final void onNegative() {

                    }

                    // Only the neutral button dismisses the dialog; cancel is hidden below.
                    @Override
                    public final void onNeutral() {
                        fragment.dismiss();
                    }

                });
                fragment.setShowCancel(false);
                if (KandyApplication.getInstance().getRecentActivity() != null) {
                    // Set before posting, so later calls do not queue another dialog.
                    storageWarningShown = true;
                    try {
                        KandyApplication.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                FragmentTransaction ft = KandyApplication.getInstance().getRecentActivity().getSupportFragmentManager().beginTransaction();
                                ft.add(fragment, null);
                                // commitAllowingStateLoss lets the dialog be added even after the
                                // activity has saved its state, where commit would throw.
                                ft.commitAllowingStateLoss();
                            }
                        });
                    } catch (Exception ex) {
                        storageWarningShown = false;
                        LogManager.debug("FileHelper:showStorageNotAvailableDialog failed to show dialog " + ex);
                    }
                }

            }
        }
        if (extrnalStorageDirectory == null) {
            LogManager.error("FileHelper:getAppMainFolder:  extrnalStorageDirectory isn't available ");
            return null;
        }
        // Constructing main folder under the external storage directory
        File fileResult = new File(extrnalStorageDirectory + File.separator + "exampleapp");
        LogManager.verbose("FileHelper:getAppMainFolder: " + fileResult);
        return fileResult;
    }

    /**
     * Open sent file
     *
     * @param mediaFolderType The media folder type.
     * @param fileName        The file name.
     * @return Pointer to opened file or null in case of failure.
     */
    @Nullable
    public static File openSentFile(@NonNull FolderType mediaFolderType, @NonNull String fileName,
                                    @NonNull FileExtensionType fileExtension) {
        // Resolves into the hidden Sent subfolder of the media folder.
        return openFile(mediaFolderType, SubFolderType.SENT, fileName, fileExtension.toString());
    }

    /**
     * Open file
     *
     * @param mediaFolderType The media folder type.
     * @param fileName        The file name.
     * @param fileExtension   The file extension.
     * @return Pointer to opened file or null in case of failure.
     */
    public static File openFile(@NonNull FolderType mediaFolderType,
                                @NonNull SubFolderType mediaSubFolderType, @NonNull String fileName,
                                String fileExtension) {
        LogManager.debug("FileHelper:openFile: mediaFolderType: " + mediaFolderType
                + " mediaSubFolderType: " + mediaSubFolderType + " fileName: " + fileName
                + " fileExtension: " + fileExtension);
        // Creating file of given type, name and extension
        File fileResult = createMediaFileInFolder(mediaFolderType, mediaSubFolderType, fileName,
                fileExtension);
        if (fileResult == null) {
            LogManager.error("FileHelper:openFile Failed to create file ");
            return null;
        }
        // Creating parent directory if does not exist yet
        File parentFolder = fileResult.getParentFile();
        if (!parentFolder.exists()) {
            parentFolder.mkdirs();
        }
        return fileResult;
    }

    /**
     * Boolean
     *
     * @param sourceFile
     * @param destinationFile
     * @return boolean
     */
    public static boolean copyFile(@NonNull final File sourceFile, @NonNull final File destinationFile) {
        FileInputStream sourceFileInputStream = null;
        try {
            // The source stream is closed both by copyStreamToFile and here. The second close of a
            // FileInputStream has no effect.
            sourceFileInputStream = new FileInputStream(sourceFile);
            return copyStreamToFile(sourceFileInputStream, destinationFile);
        } catch (IOException e) {
            LogManager.error("FileHelper:copyAndClose, failed with error: " + e.getLocalizedMessage());
            return false;
        } finally {
            FileHelper.closeQuietly(sourceFileInputStream);
        }
    }

    /**
     * Boolean
     *
     * @param sourceStream
     * @param destinationFile
     * @return boolean
     */
    public static boolean copyStreamToFile(final InputStream sourceStream, final File destinationFile) {
        // Closes sourceStream even though the caller passed it in, so callers must not reuse it.
        // The destination is overwritten, not appended to, and is left partly written if copying
        // fails.
        FileOutputStream destinationFileOutputStream = null;
        try {
            destinationFileOutputStream = new FileOutputStream(destinationFile);
            FileHelper.copyStream(sourceStream, destinationFileOutputStream);
        } catch (IOException e) {
            LogManager.error("FileHelper:copyAndClose, failed with error: " + e.getLocalizedMessage());
            return false;
        } finally {
            FileHelper.closeQuietly(sourceStream);
            FileHelper.closeQuietly(destinationFileOutputStream);
        }
        return true;
    }

    /**
     * Copy byte stream from source to destination without closing either stream
     *
     * @param sourceStream - stream to read
     * @param writeTo      - stream to write to
     */
    public static void copyStream(@NonNull InputStream sourceStream, @NonNull OutputStream writeTo) throws IOException {
        // Neither stream is closed, and writeTo is not flushed.
        byte[] dataBuffer = new byte[1024];
        int length = 0;
        while ((length = sourceStream.read(dataBuffer)) > 0) {
            writeTo.write(dataBuffer, 0, length);
        }
    }

    /**
     * A plain file is deleted whatever the other arguments are. excludePattern is a regex matched
     * against the whole file name at every depth, and excluded folders are skipped entirely.
     * deleteFilesInRoot applies to every folder, not just the root: when false, folders are
     * emptied but kept.
     */
    public static void deleteRecursively(@NonNull File rootFolder, @Nullable String excludePattern, boolean deleteFilesInRoot) {
        if (!rootFolder.isDirectory()) {
            rootFolder.delete();
            return;
        }

        // listFiles returns null on an I/O error, and then only the root step below runs.
        final File[] files = rootFolder.listFiles();
        if (files != null) {
            for (File subFile : files) {
                if (excludePattern != null && subFile.getName().matches(excludePattern)) {
                    // file excluded from delete
                    continue;
                }
                if (subFile.isDirectory()) {
                    deleteRecursively(subFile, excludePattern, deleteFilesInRoot);
                } else {
                    subFile.delete();
                }
            }
        }

        if (deleteFilesInRoot) {
            // .nomedia survives the loop only when excludePattern matches it. Removing it here
            // lets the now-empty folder be deleted. The folder stays if any other excluded entry
            // remains.
            File noMediaFile = new File(rootFolder + "/.nomedia");
            if (noMediaFile.exists()) {
                noMediaFile.delete();
            }

            rootFolder.delete();
        }
    }

    /**
     * Delete a file, or the content of a folder recursively
     *
     * @param fileToDelete
     */
    public static void deleteFile(@NonNull File fileToDelete) {
        // A folder and its subfolders are emptied but not removed.
        deleteRecursively(fileToDelete, null, false);
    }

    /**
     * Read all string form stream.
     *
     * @param stream - stream to read
     * @return string
     * @throws IOException - in case of error happened
     */
    public static String readStreamToString(@NonNull InputStream stream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // All bytes are decoded at once with the platform default charset. The stream is not closed.
        byte[] buf = new byte[1028];
        int length;
        while ((length = stream.read(buf)) != -1) {
            bytes.write(buf, 0, length);
        }
        return new String(bytes.toByteArray());
    }

    /**
     * Close stream without throwing exception
     *
     * @param toCloseStream - stream to close
     */
    public static void closeQuietly(@Nullable Closeable toCloseStream) {
        // Null is ignored, and any exception from close is swallowed.
        if (toCloseStream != null) {
            try {
                toCloseStream.close();
            } catch (Exception e) {
                // Do nothing
            }
        }
    }

    /**
     * Re create file - if file already exists, it will be deleted, then
     * create new one
     *
     * @param fileToRecreate - reference to file to recreate
     * @throws IOException - in case of error happened during file creation
     */
    public static void recreateFile(@NonNull File fileToRecreate) throws IOException {
        // A folder at this path is only emptied, not removed, so createNewFile then creates
        // nothing.
        if (fileToRecreate.exists()) {
            // Deleting the file
            deleteRecursively(fileToRecreate, null, false);
        }
        // Re-create the file
        fileToRecreate.createNewFile();
    }

    /**
     * Make folder and all content of this folder be invisible for media scanner.
     * <p/>
     * Function creates empty file '.nomedia' in give folder which below to hide this folder and
     * all sub folder and files from media scanner, but function will create it only if file is not
     * exist
     *
     * @param folder - folder to hide
     */
    public static void makeFolderInvisibleForMedia(@NonNull File folder) {

        LogManager.debug("FileHelper:makeFolderInvisibleForMediaIfNew: file: " + folder.getPath());
        // File(parent, child) drops the leading slash, so the result is "<folder>/.nomedia". The
        // folder must already exist; otherwise creation fails and is only logged.
        File file = new File(folder, "/" + ".nomedia");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                LogManager.error("FileHelper:makeFolderInvisibleForMediaIfNew:  filed to create .nomedia " +
                        "file Exception = " + e.getLocalizedMessage());
            }
        } else {
            LogManager.warn("FileHelper:makeFolderInvisibleForMediaIfNew:  .nomedia file exist");
        }
    }

    @NonNull
    public static FolderType mapMediaTypeToFolder(@NonNull ContentType mediaType) {
        // VOICEMAIL and AUDIO share the Recordings folder. Any value not listed falls to OTHERS,
        // and a null mediaType throws.
        switch (mediaType) {
            case IMAGE:
                return FolderType.IMAGES;
            case VIDEO:
                return FolderType.VIDEOS;
            case VOICEMAIL:
            case AUDIO:
                return FolderType.RECORDING;
            case CONTACT:
                return FolderType.CONTACTS;
            case FILE:
                return FolderType.FILES;
            case UNKNOWN:
            case CUSTOM:
            case TEXT:
            case LOCATION:
            default:
                return FolderType.OTHERS;

        }
    }

    public static String getFileExtension(String fileName, String fileExtension) {
        LogManager.debug("FileHelper:getFileExtension:  fileName = " + fileName + " fileExtension = " + fileExtension);
        // A non-empty fileExtension is returned unchanged, without dot normalization.
        if (StringUtils.isEmpty(fileExtension)) {
            return com.ixroto.kandy.message.file.ContentTypeResolver.getFileExtension(fileName);
        } else {
            return fileExtension;
        }
    }

    // thumbnails

    public static boolean isThumbnailExist(String mediaUrl, String fileName) {
        String thumbnailPath = getThumbnailPath(mediaUrl, fileName);
        File file = new File(thumbnailPath);
        boolean result = file.exists();
        LogManager.error("FileHelper:isThumbnailExist: " + thumbnailPath + " " + result);
        return result;
    }

    public static String getThumbnailPath(String mediaUrl, String fileName) {
        return ChatManager.getThumbnailFile(fileName, ChatManager.getThumbnailFolder(mediaUrl)).getAbsolutePath();
    }
    
    public static Uri toFileProviderUri(File file) {
        // The authority must match a FileProvider declared in the manifest, and the file must lie
        // within its configured paths, or getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(KandyApplication.getInstance().getAppContext(), "com.rbbn.optus.smb.fileprovider", file);
    }
    
    public static Uri toFileProviderUri(Uri fileUri) {
        // Only the Uri's path is used; the scheme is ignored.
        return toFileProviderUri(new File(fileUri.getPath()));
    }

    /**
     * Enum of file extension types in media folder
     */
    public enum FileExtensionType {

        jpg("jpg"),
        png("png"),
        vcf("vcf"),
        amr("amr"),
        json("json");

        // Static members
        private static final String TAG = "FileExtensionType";

        // Members
        private final String type;

        // Methods

        FileExtensionType(String type) {
            this.type = type;
        }

        public final String getType() {
            return type;
        }

        @Nullable
        public static FileExtensionType byType(@Nullable String extensionType) {
            if (extensionType == null) {
                return null;
            }

            for (FileExtensionType type : FileExtensionType.values()) {
                // Matching is case-insensitive, so "JPG" gives jpg. Unmatched values give null,
                // unlike the other enums.
                if (type.type.equalsIgnoreCase(extensionType)) {
                    return type;
                }
            }

            return null;
        }

        @Override
        public final String toString() {
            return type;
        }
    }

    /**
     * Enum of file sub types in media folder
     */
    public enum SubFolderType {

        /**
         * The empty type of UNKNOWN means "no subfolder" in createMediaFileInFolder.
         */
        UNKNOWN(""),
        SENT("Sent"),
        THUMBNAILS("Thumbnails");



        // Static members
        private static final String TAG = "MediaFolderType";

        // Members
        private final String type;

        // Methods

        SubFolderType(String type) {
            this.type = type;
        }

        public final String getType() {
            return type;
        }

        @NonNull
        public static SubFolderType byType(@Nullable String extensionType) {
            if (extensionType != null) {
                for (SubFolderType type : SubFolderType.values()) {
                    // Case-insensitive. Null or unmatched input gives UNKNOWN, and so does "".
                    if (type.type.equalsIgnoreCase(extensionType)) {
                        return type;
                    }
                }
            }

            return UNKNOWN;
        }

        @Override
        public final String toString() {
            return type;
        }

    }

    /**
     * Enum of file folder type
     */
    public enum FolderType {

        /**
         * Type strings are used as folder names; for example, GROUP_PROFILE gives "exampleapp
         * Group profile". The empty type of UNKNOWN makes createMediaFileInFolder return null.
         */
        UNKNOWN(""),
        RECORDING("Recordings"),
        IMAGES("Images"),
        GROUP_PROFILE("Group profile"),
        PROFILE("Profile"),
        VIDEOS("Videos"),
        CONTACTS("Contacts"),
        WALLPAPERS("Wallpapers"),
        FILES("Files"),
        SETTINGS("Settings"),
        OTHERS("Others");


        // Static members
        private static final String TAG = "MediaFolderType";

        // Members
        private final String type;

        // Methods

        FolderType(String type) {
            this.type = type;
        }

        public final String getType() {
            return type;
        }

        @NonNull
        public static FolderType byType(@Nullable String folderType) {
            if (folderType != null) {
                for (FolderType type : FolderType.values()) {
                    // Case-insensitive, so "images" gives IMAGES. Null or unmatched input gives
                    // UNKNOWN.
                    if (type.type.equalsIgnoreCase(folderType)) {
                        return type;
                    }
                }
            }

            return UNKNOWN;
        }

        @Override
        public final String toString() {
            return type;
        }

    }
}

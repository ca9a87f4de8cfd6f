/*
 * Turns contact content URIs into a local vCard file or a photo URI, and needs Kandy.getContext()
 * to be set. saveContactVcard reads the contact row and opens that contact's vCard through the
 * contacts provider by lookup key. It then writes the bytes into the chat sender's cache under
 * upload/contact via FileSystem. getContactPhotoUri queries the contact's photo subdirectory for
 * its photo URI.
 */
package com.ixroto.kandy.port.device;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.ixroto.kandy.api.Kandy;
import com.ixroto.kandy.api.services.chats.ContentType;
import com.ixroto.kandy.core.KandyCore;
import com.ixroto.kandy.port.storage.FileSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

public final class ContactUtils
{
    /**
     * Saves contacts as .vcf vcard file.
     * 
     * @param contact Uri of contact
     * @param fileName file name used when the contact has no display name
     * @return Uri of the saved vcard file, or null
     */
    public static Uri saveContactVcard(Uri contact, String fileName)
    {
        ContentResolver cr = Kandy.getContext().getContentResolver();
        String lookupKey = null;
        String contactName = null;
        Cursor c = cr.query(contact, null, null, null, null);
        Uri fileUri = null;
        if (c != null)
        {
            try
            {
                if (c.moveToFirst())
                {
                    // Rows are tried in order until one vCard is opened and read. The break after
                    // saving ends the loop even when saveFile returned null, so only a
                    // FileNotFoundException or IOException moves on to the next row.
                    do
                    {
                        lookupKey = c.getString(c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                        contactName = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        Uri mUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
                        try (AssetFileDescriptor fd = Kandy.getContext().getContentResolver().openAssetFileDescriptor(mUri, "r");
                             FileInputStream fis = fd.createInputStream())
                        {
                            // The buffer is sized from the asset's declared length, and one read
                            // call fills it.
                            byte[] buf = new byte[(int) fd.getDeclaredLength()];
                            fis.read(buf);
                            String fname;
                            // The display name becomes the file name, so a contact named Ann Lee
                            // ends up as .../upload/contact/Ann Lee.vcf; fileName is used only
                            // when the row has no display name.
                            if(contactName!= null) {
                                fname = contactName;
                            } else fname =fileName;
                            String path = KandyCore.getInstance().getComponents().getChatService()
                                    .getSender().getCacheFile().getAbsolutePath();
                            // Lowercasing with Locale.ENGLISH gives the folder name contact
                            // whatever the device locale is.
                            File vcardFile = FileSystem.createDefaultUploadPath(path, ContentType.CONTACT.name().toLowerCase(Locale.ENGLISH), fname + ".vcf");
                            fileUri = FileSystem.saveFile(vcardFile, buf);
                            break;
                        }
                        catch (FileNotFoundException e)
                        {
                            e.printStackTrace();
                        }
                        catch (IOException e)
                        {
                        	e.printStackTrace();
                        }
                    }
                    while(c.moveToNext());
                }
            }
            finally
            {
                // Closing in finally releases the cursor even when a row throws something other
                // than the two caught exceptions.
                c.close();
            }
        }
        return fileUri;
    }
    
    public static Uri getContactPhotoUri(Uri contact) {
        ContentResolver cr = Kandy.getContext().getContentResolver();
        String[] projection = new String[] {
                ContactsContract.Contacts.PHOTO_URI
         };
        // The photo subdirectory is appended to the contact URI, and only the PHOTO_URI column is
        // requested.
        Uri photoUri = Uri.withAppendedPath(contact, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        Cursor c = cr.query(photoUri, projection, null, null, null);
        Uri result = null;
        try {
            if (c != null && c.moveToFirst()) {
                c.moveToFirst();
                result = Uri.parse(c.getString(0));
            }
            
        } finally {
            if(c != null)
                c.close();
        }
        // Null when the cursor is null or has no rows.
        return result;
    }
}

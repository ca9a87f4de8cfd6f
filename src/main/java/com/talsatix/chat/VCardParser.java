/*
 * Handles contact cards shared into chat. A card is copied from a content Uri into a local file.
 * The file is then read back as UTF-8 text, and VCardTextParser with VCardHandler splits it into
 * entries. Each entry is turned into a VCard holder, and the holders are used to collect phone
 * numbers or to save the first entry's Base64 photo as a JPEG file.
 */
package com.talsatix.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.KandyApplication;
import com.talsatix.chat.core.utils.StringUtils;
import com.talsatix.chat.lib.vcard.model.VCardEntry;
import com.talsatix.chat.lib.vcard.model.VCardHandler;
import com.talsatix.chat.lib.vcard.model.VCardProperty;
import com.talsatix.chat.lib.vcard.model.parser.VCardException;
import com.talsatix.chat.lib.vcard.model.parser.VCardTextParser;
import com.talsatix.log.LogManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

public final class VCardParser
{
    /**
     * Copies vcard from Uri to a File.
     */
    public static String copyUriToFile(@NonNull File file, @NonNull Uri uri)
    {
        // Opens the Uri read-only, and try-with-resources closes the stream. Any exception,
        // including a null descriptor causing a NullPointerException, is caught below and turns
        // into a null result.
        try (final FileInputStream inStream = KandyApplication.getInstance().getAppContext().getContentResolver()
                                                     .openAssetFileDescriptor(uri, "r").createInputStream())
        {
            // The whole content is buffered in memory in 1024-byte chunks, so the file is then
            // written in a single call.
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            int len;
            while ((len = inStream.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            byte[] b = bos.toByteArray();
            inStream.read(b);
            // Append mode is false, so an existing file at this path is overwritten from the
            // start.
            try (FileOutputStream fos = new FileOutputStream(file.getAbsolutePath(), false))
            {
                fos.write(b);
            }
            return file.getAbsolutePath();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Extract phone numbers from VCard.
     */
    @NonNull
    public static List<String> extractPhoneNumbers(@NonNull String vcardPath) throws Exception
    {
        @NonNull final List<String> phones = new ArrayList<>();
        // Each entry adds all of its TEL values in order. For example, two cards holding 2 and 1
        // numbers give a list of 3. Parsing exceptions propagate to the caller rather than being
        // caught here.
        for (final VCardEntry entry : parseVCards(vcardPath))
        {
            final VCard vcard = parseContact(entry);
            @NonNull final ArrayList<TypedValue> phoneNumbers = vcard.phones;

            for (int i = 0; i < phoneNumbers.size(); i++) {
                phones.add(phoneNumbers.get(i).value);
            }
        }

        return phones;
    }

    /**
     * Saves first vCard image into {@param imagePath}
     */
    public static boolean extractVCardImage(@NonNull String vcardPath, @NonNull String imagePath)
    {
        try
        {
            // Only the first entry is considered. Photos in later cards are ignored.
            final Iterator<VCardEntry> iterator = parseVCards(vcardPath).iterator();
            if (false == iterator.hasNext()) {
                return false;
            }
            final VCard vCard = parseContact(iterator.next());
            // Returns false when the card has no PHOTO property or its value is empty.
            if (StringUtils.isEmpty(vCard.photo)) {
                return false;
            }
            final byte[] decode = Base64.decodeBase64(vCard.photo.getBytes());

            // decodeByteArray returns null when the bytes are not an image. compress then throws a
            // NullPointerException, which the catch below logs, leading to false.
            @Nullable Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
            @Nullable FileOutputStream out = null;
            try
            {
                // prepare folders and file.
                new File(imagePath).getParentFile().mkdirs();

                // The parent folders were created just above, so the stream can open a path inside
                // a directory that did not exist yet.
                out = new FileOutputStream(imagePath);
                // The image is always written as JPEG at quality 100, whatever format the photo
                // had.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                return true;
            }
            catch (Exception e)
            {
                LogManager.error("VCardLogics:extractVCardImage save failed: " + e.getLocalizedMessage());
            }
            finally
            {
                // If flush or close throws here, that exception replaces the pending true result
                // and reaches the outer catch, so the method returns false.
                if (null != out)
                {
                    out.flush();
                    out.close();
                }
            }
        }
        catch (Exception e)
        {
            LogManager.error("VCardLogics:extractVCardImage failed: " + e.getLocalizedMessage());
        }
        return false;
    }

    @NonNull
    private static List<VCardEntry> parseVCards(@NonNull String vcardPath) throws UnsupportedEncodingException, FileNotFoundException, IOException, VCardException
    {
        // The handler accumulates one VCardEntry per card in the text, and handler.entries is
        // returned after parsing.
        final VCardTextParser parser = new VCardTextParser();
        final VCardHandler handler = new VCardHandler();

        final BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(vcardPath), "UTF-8"));

        // Rebuilds the file as one string, with each line ending in a single "\n" whatever line
        // endings the file used.
        String line;
        String text = "";
        while ((line = br.readLine()) != null) {
            text += line + "\n";
        }
        br.close();

        parser.parse(text, "UTF-8", handler);

        return handler.entries;
    }

    /**
     * Convert a vCardEntry into a {@link VCard}.
     * A vCard entry is a single contact value, while the contact itself may contain multiple vCards.
     */
    @NonNull
    private static VCard parseContact(@NonNull VCardEntry vCardEntry)
    {
        // Property names are compared case-sensitively, and names not listed are skipped. For
        // single-valued fields such as FN, PHOTO, NOTE and BDAY, a later occurrence overwrites an
        // earlier one.
        final VCard vcard = new VCard();
        for (VCardProperty property : vCardEntry.properties)
        {
            if ("FN".equals(property.name))
            {
                vcard.name = property.value;
            }
            else if ("TEL".equals(property.name))
            {
                final TypedValue value = new TypedValue();
                value.value = property.value;
                // Only the first type parameter is used. A property without types passes null,
                // which getCode treats as "" and maps to 1.
                final String type = firstOrNull(property.types);
                int typeInt = VCardTypes.PhoneType.getCode(type);
                if (typeInt == 0) //unknown
                {
                    firstOrNull(property.types);
                }
                value.type = typeInt;
                vcard.phones.add(value);
            }
            else if ("EMAIL".equals(property.name))
            {
                final TypedValue value = new TypedValue();
                value.value = property.value;
                final String type = firstOrNull(property.types);
                int typeInt = VCardTypes.EmailType.getCode(type);
                if (typeInt == 0) //unknown
                {
                    firstOrNull(property.types);
                }
                value.type = typeInt;
                vcard.emails.add(value);
            }
            else if ("PHOTO".equals(property.name))
            {
                vcard.photo = property.value;
            }
            else if ("ADR".equals(property.name))
            {
                final TypedValue value = new TypedValue();
                value.value = property.value;
                final String type = firstOrNull(property.types);
                // Address types are looked up in the EmailType table, so for example "work" gives
                // 2.
                int typeInt = VCardTypes.EmailType.getCode(type);
                if (typeInt == 0) //unknown
                {
                    firstOrNull(property.types);
                }
                value.type = typeInt;
                vcard.addresses.add(value);
            }
            else if ("NOTE".equals(property.name))
            {
                vcard.note = property.value;
            }
            else if ("BDAY".equals(property.name))
            {
                vcard.birthday = property.value;
            }
        }
        return vcard;
    }

    /**
     * Extracts first element from collection. If collection is empty returns null.
     */
    @Nullable
    private static <T> T firstOrNull(@NonNull Collection<T> collection)
    {
        // Takes the collection's first element in iteration order, or null when the collection is
        // empty.
        return false == collection.isEmpty() ? collection.iterator().next() : null;
    }

    /**
     * Plain old java object to store a vCard inside VCardParser.
     */
    private final static class VCard
    {
        /**
         * Formatted name, taken from FN.
         */
        @Nullable String name;
        /**
         * Raw Base64 text of the PHOTO property; extractVCardImage decodes it.
         */
        @Nullable String photo;
        @NonNull ArrayList<TypedValue> phones = new ArrayList<TypedValue>();
        @Nullable String note;
        @Nullable String birthday;
        @NonNull ArrayList<TypedValue> emails = new ArrayList<TypedValue>();
        @NonNull ArrayList<TypedValue> addresses = new ArrayList<TypedValue>();
    }

    /**
     * Pairs a property value with the numeric type code from VCardTypes.
     */
    private final static class TypedValue
    {
        @Nullable String value;
        int type;
    }
}

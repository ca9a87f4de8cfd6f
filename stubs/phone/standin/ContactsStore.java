// Stands in for the phone's contacts provider (authority com.android.contacts, ContactsContract),
// which Robolectric does not have: an in-memory SQLite store of raw contacts and their data rows,
// with the contacts, data, phones, e-mails, postal addresses, phone lookup, settings, photo and
// vCard URIs the app uses. Raw contacts of the same person are joined into one contact, as the
// provider's aggregator joins them. Test code only.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/**
 * Tables raw_contacts and data hold what is written; the views contacts_v and data_v give each row
 * the columns the provider's contract names (contact_id, display_name, account_type, lookup,
 * has_phone_number, ...). The display name of a raw contact is worked out after each change of its
 * data rows, from its name row, else its first number or e-mail address, as the real provider does.
 * Then the raw contact joins the contact of another raw contact with the same name, or, where
 * either has no name row, with a number in common (the provider's automatic aggregation); else it
 * is a contact of its own. A contact takes its name from its raw contact with the best name (a
 * name row first, then the oldest).
 */
public class ContactsStore extends ContentProvider {
    private static final String[] DATA_COLUMNS = {"data1", "data2", "data3", "data4", "data5", "data6", "data7", "data8",
            "data9", "data10", "data11", "data12", "data13", "data14", "data15"};

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT,"
                + " account_type TEXT, sourceid TEXT, version INTEGER NOT NULL DEFAULT 1, dirty INTEGER NOT NULL DEFAULT 1,"
                + " deleted INTEGER NOT NULL DEFAULT 0, starred INTEGER NOT NULL DEFAULT 0, custom_ringtone TEXT,"
                + " send_to_voicemail INTEGER NOT NULL DEFAULT 0, times_contacted INTEGER NOT NULL DEFAULT 0,"
                + " last_time_contacted INTEGER, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT,"
                + " display_name TEXT, display_name_alt TEXT, display_name_source INTEGER NOT NULL DEFAULT 0, phonetic_name TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
                + " is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0,"
                + " data_version INTEGER NOT NULL DEFAULT 0, " + TextUtils.join(" TEXT, ", DATA_COLUMNS) + " TEXT,"
                + " data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT)");
        db.execSQL("CREATE TABLE settings (account_name TEXT, account_type TEXT, ungrouped_visible INTEGER NOT NULL DEFAULT 0,"
                + " should_sync INTEGER NOT NULL DEFAULT 1, UNIQUE (account_name, account_type) ON CONFLICT REPLACE)");
        // The lookup key here is just the contact id as text, so it follows the contact_id of
        // whichever raw contact names the contact. The real provider's lookup keys are encoded
        // strings, not bare ids. in_visible_group is fixed at 1, while the real provider works out
        // group visibility.
        String contactColumns = "r.display_name AS display_name, r.display_name_alt AS display_name_alt,"
                + " r.display_name AS sort_key, r.display_name_alt AS sort_key_alt, r.phonetic_name AS phonetic_name,"
                + " CAST(r.contact_id AS TEXT) AS lookup, r.starred AS starred, r.custom_ringtone AS custom_ringtone,"
                + " r.send_to_voicemail AS send_to_voicemail, r.times_contacted AS times_contacted,"
                + " r.last_time_contacted AS last_time_contacted, 1 AS in_visible_group, NULL AS photo_id, NULL AS photo_uri,"
                + " NULL AS photo_thumb_uri, 0 AS contact_presence, 0 AS contact_status,"
                // an INTEGER column, as the provider's: has_phone_number = '1' matches as = 1 does
                + " CAST(EXISTS (SELECT 1 FROM data p JOIN raw_contacts pr ON p.raw_contact_id = pr._id WHERE pr.contact_id = r.contact_id"
                + " AND p.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS INTEGER) AS has_phone_number";
        db.execSQL("CREATE VIEW contacts_v AS SELECT r.contact_id AS _id, r._id AS name_raw_contact_id, " + contactColumns
                + " FROM raw_contacts r WHERE r.deleted = 0 AND r._id = (SELECT n._id FROM raw_contacts n WHERE n.contact_id = r.contact_id"
                + " AND n.deleted = 0 ORDER BY n.display_name_source DESC, n._id LIMIT 1)");
        // a data row shows its contact's columns (name, lookup, ...), whichever raw contact it belongs to
        StringBuilder ofContact = new StringBuilder();
        for (String column : new String[]{"display_name", "display_name_alt", "sort_key", "sort_key_alt", "phonetic_name", "lookup",
                "starred", "custom_ringtone", "send_to_voicemail", "times_contacted", "last_time_contacted", "in_visible_group", "photo_id",
                "photo_uri", "photo_thumb_uri", "contact_presence", "contact_status", "has_phone_number"}) {
            ofContact.append(", c.").append(column).append(" AS ").append(column);
        }
        db.execSQL("CREATE VIEW data_v AS SELECT d.*, r.contact_id AS contact_id, r.account_name AS account_name,"
                + " r.account_type AS account_type, r.sourceid AS sourceid, r.version AS version" + ofContact
                + " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id JOIN contacts_v c ON c._id = r.contact_id WHERE r.deleted = 0");
        return true;
    }

    // ---- queries ----

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        String first = path.isEmpty() ? "" : path.get(0);
        SQLiteQueryBuilder q = new SQLiteQueryBuilder();
        switch (first) {
            case "contacts":
                if (path.size() >= 3 && "photo".equals(path.get(2))) {
                    return new MatrixCursor(projection != null ? projection : new String[]{"_id", "data15", "photo_uri"}); // no photos
                }
                q.setTables("contacts_v");
                if (path.size() >= 3 && "lookup".equals(path.get(1))) {
                    q.appendWhere("lookup = " + android.database.DatabaseUtils.sqlEscapeString(path.get(2)));
                } else if (path.size() == 2) {
                    q.appendWhere("_id = " + Long.parseLong(path.get(1)));
                }
                break;
            case "raw_contacts":
                q.setTables("raw_contacts");
                q.appendWhere("deleted = 0");
                if (path.size() == 2) q.appendWhere(" AND _id = " + Long.parseLong(path.get(1)));
                break;
            case "data":
                q.setTables("data_v");
                String kind = path.size() >= 2 ? path.get(1) : "";
                String mime = "phones".equals(kind) ? Phone.CONTENT_ITEM_TYPE : "emails".equals(kind) ? Email.CONTENT_ITEM_TYPE
                        : "postals".equals(kind) ? StructuredPostal.CONTENT_ITEM_TYPE : null;
                if (mime != null) {
                    q.appendWhere("mimetype = '" + mime + "'");
                    if (path.size() == 3) q.appendWhere(" AND _id = " + Long.parseLong(path.get(2)));
                } else if (path.size() == 2) {
                    q.appendWhere("_id = " + Long.parseLong(path.get(1)));
                }
                break;
            case "phone_lookup":
                return phoneLookup(path.size() >= 2 ? path.get(1) : "", projection);
            case "settings":
                q.setTables("settings");
                break;
            default:
                throw new IllegalArgumentException("unknown contacts URI " + uri);
        }
        Cursor c = q.query(db, projection, sql(selection), selectionArgs, null, null, sql(sortOrder));
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /** Contacts with a number that matches the given one, as PhoneNumberUtils compares numbers. */
    private Cursor phoneLookup(String number, String[] projection) {
        String[] columns = projection != null ? projection : new String[]{"_id", "lookup", "display_name", "number", "type",
                "label", "normalized_number", "has_phone_number", "in_visible_group", "photo_id", "photo_uri", "starred", "contact_id"};
        MatrixCursor out = new MatrixCursor(columns);
        try (Cursor c = db.rawQuery("SELECT * FROM data_v WHERE mimetype = ?", new String[]{Phone.CONTENT_ITEM_TYPE})) {
            while (c.moveToNext()) {
                String n = c.getString(c.getColumnIndexOrThrow("data1"));
                if (n == null || !PhoneNumberUtils.compare(n, number)) continue;
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    String col = columns[i];
                    String from = "_id".equals(col) ? "contact_id" : "number".equals(col) ? "data1" : "type".equals(col) ? "data2"
                            : "label".equals(col) ? "data3" : "normalized_number".equals(col) ? "data4" : col;
                    int at = c.getColumnIndex(from);
                    row[i] = at < 0 ? null : c.getString(at);
                }
                out.addRow(row);
            }
        }
        return out;
    }

    /** The real provider's SQLite knows the LOCALIZED collation; plain SQLite here sorts without case. */
    private static String sql(String clause) {
        return clause == null ? null : clause.replaceAll("(?i)COLLATE\\s+LOCALIZED", "COLLATE NOCASE");
    }

    // ---- writes ----

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<String> path = uri.getPathSegments();
        String first = path.isEmpty() ? "" : path.get(0);
        ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
        Uri inserted;
        switch (first) {
            case "raw_contacts": {
                long id = db.insertOrThrow("raw_contacts", null, v);
                ContentValues own = new ContentValues();
                own.put("contact_id", id);
                db.update("raw_contacts", own, "_id = " + id, null);
                inserted = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
                break;
            }
            case "data": {
                if (!v.containsKey("raw_contact_id")) throw new IllegalArgumentException("raw_contact_id is required");
                if ("phones".equals(path.size() > 1 ? path.get(1) : "")) v.put("mimetype", Phone.CONTENT_ITEM_TYPE);
                normalize(v);
                long id = db.insertOrThrow("data", null, v);
                nameRawContact(v.getAsLong("raw_contact_id"));
                inserted = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
                break;
            }
            case "settings":
                db.insertOrThrow("settings", null, v);
                inserted = ContactsContract.Settings.CONTENT_URI;
                break;
            default:
                throw new IllegalArgumentException("cannot insert into " + uri);
        }
        changed();
        return inserted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> path = uri.getPathSegments();
        String first = path.isEmpty() ? "" : path.get(0);
        String where = where(path, selection);
        int n;
        switch (first) {
            case "raw_contacts":
                // Only the given columns change here, so version and dirty stay as they are. The
                // real provider raises the version and sets dirty whenever a caller that is not a
                // sync adapter updates a raw contact. Here only data changes do that, through
                // nameRawContact.
                n = db.update("raw_contacts", values, where, selectionArgs);
                break;
            case "contacts": // starred, ringtone, ... belong to the contact's raw contact
                n = db.update("raw_contacts", values, "contact_id IN (SELECT _id FROM contacts_v WHERE " + where + ")", selectionArgs);
                break;
            case "data": {
                ContentValues v = new ContentValues(values);
                normalize(v);
                String ids = "_id IN (SELECT _id FROM data_v WHERE " + where + ")";
                List<Long> raws = rawContactsOf("SELECT DISTINCT raw_contact_id FROM data WHERE " + ids, selectionArgs);
                n = db.update("data", v, ids, selectionArgs);
                for (long raw : raws) nameRawContact(raw);
                break;
            }
            case "settings":
                n = db.update("settings", values, where, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("cannot update " + uri);
        }
        if (n > 0) changed();
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> path = uri.getPathSegments();
        String first = path.isEmpty() ? "" : path.get(0);
        String where = where(path, selection);
        int n;
        switch (first) {
            case "raw_contacts":
                n = deleteRawContacts("SELECT _id FROM raw_contacts WHERE " + where, selectionArgs);
                break;
            case "contacts":
                n = deleteRawContacts("SELECT _id FROM raw_contacts WHERE contact_id IN (SELECT _id FROM contacts_v WHERE " + where + ")", selectionArgs);
                break;
            case "data": {
                String ids = "_id IN (SELECT _id FROM data_v WHERE " + where + ")";
                List<Long> raws = rawContactsOf("SELECT DISTINCT raw_contact_id FROM data WHERE " + ids, selectionArgs);
                n = db.delete("data", ids, selectionArgs);
                for (long raw : raws) nameRawContact(raw);
                break;
            }
            case "settings":
                n = db.delete("settings", where, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("cannot delete " + uri);
        }
        if (n > 0) changed();
        return n;
    }

    /** The selection, narrowed to the row an id at the end of the path names (contacts/7, data/phones/3, ...). */
    private static String where(List<String> path, String selection) {
        String last = path.isEmpty() ? "" : path.get(path.size() - 1);
        String clause = selection == null || selection.trim().isEmpty() ? "1" : "(" + sql(selection) + ")";
        return TextUtils.isDigitsOnly(last) && !last.isEmpty() ? clause + " AND _id = " + last : clause;
    }

    /**
     * Each matching raw contact and its data rows are removed at once. The real provider, unless
     * the caller is a sync adapter, only sets deleted = 1 and keeps the row for the sync adapter
     * to remove.
     */
    private int deleteRawContacts(String idsQuery, String[] args) {
        List<Long> ids = rawContactsOf(idsQuery, args);
        for (long id : ids) {
            db.delete("data", "raw_contact_id = " + id, null);
            db.delete("raw_contacts", "_id = " + id, null);
        }
        return ids.size();
    }

    private List<Long> rawContactsOf(String query, String[] args) {
        List<Long> ids = new java.util.ArrayList<>();
        try (Cursor c = db.rawQuery(query, args)) {
            while (c.moveToNext()) ids.add(c.getLong(0));
        }
        return ids;
    }

    /** A phone row keeps its number in E.164 form too (data4), as the real provider stores it. */
    private static void normalize(ContentValues v) {
        if (Phone.CONTENT_ITEM_TYPE.equals(v.getAsString("mimetype")) && v.getAsString("data1") != null && !v.containsKey("data4")) {
            String e164 = PhoneNumberUtils.formatNumberToE164(v.getAsString("data1"), Locale.getDefault().getCountry());
            v.put("data4", e164 != null ? e164 : PhoneNumberUtils.normalizeNumber(v.getAsString("data1")));
        }
    }

    /**
     * Works out the raw contact's display names from its name row, else its first number or e-mail
     * address, and joins it to its contact.
     */
    private void nameRawContact(long raw) {
        String name = null, alt = null, phonetic = null;
        int source = 0;
        try (Cursor c = db.rawQuery("SELECT mimetype, data1, data2, data3, data7, data9 FROM data WHERE raw_contact_id = ? ORDER BY _id",
                new String[]{String.valueOf(raw)})) {
            String number = null, email = null;
            while (c.moveToNext()) {
                String mime = c.getString(0);
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mime) && name == null) {
                    String given = c.getString(2), family = c.getString(3);
                    String both = TextUtils.join(" ", nonEmpty(given, family));
                    name = !TextUtils.isEmpty(c.getString(1)) ? c.getString(1) : both;
                    alt = TextUtils.isEmpty(family) ? name : TextUtils.join(", ", nonEmpty(family, given));
                    String ph = TextUtils.join(" ", nonEmpty(c.getString(4), c.getString(5)));
                    phonetic = ph.isEmpty() ? null : ph;
                    source = ContactsContract.DisplayNameSources.STRUCTURED_NAME;
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mime) && number == null) {
                    number = c.getString(1);
                } else if (Email.CONTENT_ITEM_TYPE.equals(mime) && email == null) {
                    email = c.getString(1);
                }
            }
            if (TextUtils.isEmpty(name)) {
                name = number != null ? number : email;
                alt = name;
                source = number != null ? ContactsContract.DisplayNameSources.PHONE : email != null ? ContactsContract.DisplayNameSources.EMAIL : 0;
            }
        }
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        v.put("display_name_alt", alt);
        v.put("display_name_source", source);
        v.put("phonetic_name", phonetic);
        db.update("raw_contacts", v, "_id = " + raw, null);
        // a raw contact's version goes up with each change, as sync adapters read it
        db.execSQL("UPDATE raw_contacts SET version = version + 1, dirty = 1 WHERE _id = " + raw);
        aggregate(raw);
    }

    /**
     * Joins the raw contact to the contact of the oldest other raw contact with the same name or,
     * where either of them has no name row, with a number in common (compared in E.164 form);
     * without one it is a contact of its own.
     */
    private void aggregate(long raw) {
        long contact = raw;
        String named = String.valueOf(ContactsContract.DisplayNameSources.STRUCTURED_NAME);
        try (Cursor c = db.rawQuery("SELECT o.contact_id FROM raw_contacts r JOIN raw_contacts o ON o._id <> r._id AND o.deleted = 0"
                + " WHERE r._id = ? AND ((r.display_name_source = ? AND o.display_name_source = ? AND o.display_name = r.display_name COLLATE NOCASE)"
                + " OR ((r.display_name_source < ? OR o.display_name_source < ?) AND EXISTS (SELECT 1 FROM data a JOIN data b ON a.data4 = b.data4"
                + " WHERE a.raw_contact_id = r._id AND b.raw_contact_id = o._id AND a.mimetype = ? AND b.mimetype = ?))) ORDER BY o._id LIMIT 1",
                new String[]{String.valueOf(raw), named, named, named, named, Phone.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE})) {
            if (c.moveToFirst()) contact = c.getLong(0);
        }
        db.execSQL("UPDATE raw_contacts SET contact_id = ? WHERE _id = ?", new Object[]{contact, raw});
    }

    private static List<String> nonEmpty(String... parts) {
        List<String> out = new java.util.ArrayList<>();
        for (String p : parts) if (!TextUtils.isEmpty(p)) out.add(p);
        return out;
    }

    private void changed() {
        android.content.ContentResolver resolver = getContext().getContentResolver();
        resolver.notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        resolver.notifyChange(ContactsContract.RawContacts.CONTENT_URI, null);
        resolver.notifyChange(ContactsContract.Data.CONTENT_URI, null);
    }

    // ---- files: the contact as a vCard; no contact has a photo ----

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> path = uri.getPathSegments();
        if (path.size() < 3 || !"as_vcard".equals(path.get(1))) throw new FileNotFoundException("no file at " + uri);
        String lookup = path.get(2);
        // Only the contact's name, phone and e-mail rows reach this card. The provider's own vCard
        // export also carries postal addresses and other data kinds.
        StringBuilder card = new StringBuilder("BEGIN:VCARD\r\nVERSION:3.0\r\n");
        java.util.Set<String> lines = new java.util.LinkedHashSet<>(); // the contact's raw contacts may repeat a name or number
        boolean found = false;
        try (Cursor c = db.rawQuery("SELECT display_name, mimetype, data1, data2, data3 FROM data_v WHERE lookup = ? ORDER BY _id",
                new String[]{lookup})) {
            while (c.moveToNext()) {
                if (!found) card.append("FN:").append(nonNull(c.getString(0))).append("\r\n");
                found = true;
                String mime = c.getString(1);
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
                    lines.add("N:" + nonNull(c.getString(4)) + ';' + nonNull(c.getString(3)) + ";;;\r\n");
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mime)) {
                    lines.add("TEL;TYPE=" + phoneType(c.getString(3)) + ':' + nonNull(c.getString(2)) + "\r\n");
                } else if (Email.CONTENT_ITEM_TYPE.equals(mime)) {
                    lines.add("EMAIL:" + nonNull(c.getString(2)) + "\r\n");
                }
            }
        }
        for (String line : lines) card.append(line);
        if (!found) throw new FileNotFoundException("no contact " + lookup);
        card.append("END:VCARD\r\n");
        try {
            File file = File.createTempFile("contact", ".vcf", getContext().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(card.toString().getBytes(StandardCharsets.UTF_8));
            }
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    private static String phoneType(String type) {
        int t = type == null || !TextUtils.isDigitsOnly(type) || type.isEmpty() ? Phone.TYPE_OTHER : Integer.parseInt(type);
        return t == Phone.TYPE_MOBILE ? "CELL" : t == Phone.TYPE_HOME ? "HOME" : t == Phone.TYPE_WORK ? "WORK" : "VOICE";
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    @Override
    public String getType(Uri uri) {
        List<String> path = uri.getPathSegments();
        String first = path.isEmpty() ? "" : path.get(0);
        boolean one = !path.isEmpty() && TextUtils.isDigitsOnly(path.get(path.size() - 1));
        switch (first) {
            case "contacts":
                return one ? ContactsContract.Contacts.CONTENT_ITEM_TYPE : ContactsContract.Contacts.CONTENT_TYPE;
            case "raw_contacts":
                return one ? ContactsContract.RawContacts.CONTENT_ITEM_TYPE : ContactsContract.RawContacts.CONTENT_TYPE;
            case "data":
                if (!one) return ContactsContract.Data.CONTENT_TYPE;
                try (Cursor c = db.rawQuery("SELECT mimetype FROM data WHERE _id = ?", new String[]{path.get(path.size() - 1)})) {
                    return c.moveToFirst() ? c.getString(0) : null;
                }
            // Settings and phone-lookup URIs give null here, whereas the real provider returns
            // their MIME types.
            default:
                return null;
        }
    }
}

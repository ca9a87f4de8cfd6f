/*
 * Holds a contact's display name, two labeled lists, a string map keyed by type and a server
 * identifier, and converts them to and from org.json objects. fromJson fills the fields from a
 * flat object. Each section sits in its own try, so a missing or malformed part is logged and
 * skipped while the rest still loads. toJson writes the same keys back, nested under a "contact"
 * key, and emits each optional section only when it has content. Both directions use the two
 * server identifier helpers, so the contact itself and every list entry share one nested
 * identifier layout. The lists and the map are created lazily on first add.
 */
package com.ixroto.kandy.events.model;

import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.addressbook.ContactInfo;
import com.ixroto.kandy.api.services.addressbook.LabeledAddress;
import com.ixroto.kandy.api.services.addressbook.LabeledPhoneNumber;
import com.ixroto.kandy.api.services.addressbook.PhoneNumberType;
import com.ixroto.kandy.api.services.calls.AddressType;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.profile.UserProfileParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactRecord implements ContactInfo, JsonSerializable {
    private static final String TAG = "KandyContact";
    private static final String DISPLAY_NAME = "display_name";
    private static final String ADDRESSES_LIST = "addresses_list";

    private static final String PHONES_LIST = "phones_list";
    private static final String MAILS_LIST = "mails_list";
    /**
     * Keys shared by phone and mail entries: the entry's string and its type descriptor, which
     * PhoneNumberType converts to and from text.
     */
    private static final String PHONE_TYPE = "value_descriptor";
    private static final String PHONE_LABEL = "value";
    /**
     * Key of the nested identifier object, used both at contact level and inside each phone or
     * mail entry.
     */
    private static final String SERVER_IDENTIFIER_KEY = "server_identifier";
    private static final String RECORD_DATA_BY_TYPE = "data_by_type";

    /**
     * Wrapper key that toJson puts around the whole record; fromJson reads its keys from the top
     * level and does not look for this wrapper.
     */
    private static final String CONTACT = "contact";


    /**
     * Taken from display_name, then overwritten in fromJson whenever data_by_type carries a first
     * or last name.
     */
    private String displayName;

    /**
     * Null until the first addPhone call, so getNumbers returns null for a contact with no phones.
     */
    private List<LabeledAddress> phones;

    /**
     * Filled only by fromJson, which creates it on the first parsed mail; no public method adds to
     * it.
     */
    private List<LabeledPhoneNumber> mails;
    /**
     * Created by putData on first use; a repeated key replaces the earlier value.
     */
    private HashMap<String, String> dataByType;
    private UserProfileParams provider;
    /**
     * Contact-level identifier; list entries carry their own through setPhoneNumber.
     */
    private UserUri serverIdentifier;


    public ContactRecord() {
        super();

    }

    /**
     * Any key left absent keeps the field's current value, and the lists and map are appended to.
     * Calling this on a populated record therefore merges into it rather than resetting it.
     */
    @Override
    public void fromJson(JSONObject obj) {

        try {
            this.displayName = obj.getString(DISPLAY_NAME);

        } catch (JSONException e) {
            KandyLog.logWarn(TAG, "conversion from JSON failed: " + e
                    .getLocalizedMessage());
        }

        try {
            JSONArray arr = obj.getJSONArray(ADDRESSES_LIST);
            if (arr != null) {
                arr.length();
            }
        } catch (JSONException e) {
            KandyLog.logWarn(TAG, "conversion from JSON failed: " + e
                    .getLocalizedMessage());
        }



        try {
            JSONArray arr = obj.getJSONArray(PHONES_LIST);
            if (arr != null) {
                int length = arr.length();
                if (length > 0) {
                    JSONObject jsonObject;


                    for (int i = 0; i < arr.length(); i++) {

                        // Each element has its own try, so one malformed entry is logged and
                        // skipped while later entries still load.
                        try {
                            jsonObject = arr.getJSONObject(i);

                            String phone_number = jsonObject.getString(PHONE_LABEL);
                            PhoneNumberType phoneType = PhoneNumberType.fromString(jsonObject.getString(PHONE_TYPE));


                            LabeledAddress address = new LabeledAddress(phone_number, phoneType);

                            // A missing or bad identifier only loses the identifier: the phone is
                            // still added below without it.
                            try {
                                UserUri userUri = readServerIdentifier(jsonObject);
                                if (userUri != null) {
                                    address.setPhoneNumber(userUri);
                                }

                            } catch (JSONException e) {
                                KandyLog.logWarn(TAG, "conversion from JSON failed: " + e
                                        .getLocalizedMessage());
                            } catch (KandyGeneralException e) {
                                KandyLog.logWarn(TAG, "conversion from JSON failed: " + e
                                        .getLocalizedMessage());
                            }

                            addPhone(address);
                        } catch (JSONException e) {
                            KandyLog.logWarn(TAG, "conversion from JSON failed: " + e
                                    .getLocalizedMessage());
                        }
                    }


                }


            }
        } catch (JSONException e) {
            KandyLog.logWarn(TAG, "conversion from JSON failed: " + e
                    .getLocalizedMessage());
        }
        try {
            JSONArray arr = obj.getJSONArray(MAILS_LIST);

            if (arr != null) {
                int length = arr.length();
                if (length > 0) {
                    JSONObject jsonObject;


                    for (int i = 0; i < arr.length(); i++) {

                        try {
                            jsonObject = arr.getJSONObject(i);

                            String phone_number = jsonObject.getString(PHONE_LABEL);
                            PhoneNumberType mailType = PhoneNumberType.fromString(jsonObject.getString(PHONE_TYPE));


                            LabeledPhoneNumber mail = new LabeledPhoneNumber(phone_number, mailType);

                            try {

                                // If readServerIdentifier throws, setPhoneNumber is never reached,
                                // and the mail keeps no identifier but is still added.
                                mail.setPhoneNumber(readServerIdentifier(jsonObject));

                            } catch (JSONException e) {
                                KandyLog.logWarn(TAG, "conversion from JSON failed: " + e
                                        .getLocalizedMessage());
                            } catch (KandyGeneralException e) {
                                KandyLog.logWarn(TAG, "conversion from JSON failed: " + e
                                        .getLocalizedMessage());
                            }
                            if (mails == null) {
                                mails = new ArrayList<LabeledPhoneNumber>();
                            }


                            mails.add(mail);
                        } catch (JSONException e) {
                            KandyLog.logWarn(TAG, "conversion from JSON failed: " + e
                                    .getLocalizedMessage());
                        }
                    }


                }
            }
        } catch (JSONException e) {
            KandyLog.logWarn(TAG, "conversion from JSON failed: " + e
                    .getLocalizedMessage());
        }
        // Every entry of data_by_type is stored as a string through putData, and first_name and
        // last_name are also kept aside to rebuild the display name. A value that cannot be read
        // as a string is logged and skipped.
        try {
            JSONObject jobj = obj.getJSONObject(RECORD_DATA_BY_TYPE);

            Iterator keys = jobj.keys();
            String name = null, lastName = null, firstName = null;
            while (keys.hasNext()) {
                String key = (String) keys.next();
                try {
                    String value = jobj.getString(key);
                    this.putData(key, value);
                    if (key.equals("first_name")) {
                        firstName = value;
                    }
                    if (key.equals("last_name")) {
                        lastName = value;
                    }
                } catch (JSONException e) {
                    KandyLog.logWarn(TAG, "parseMessages:  " + e.getLocalizedMessage());
                }
            }

            // Joins the parts with one space: first_name "X" and last_name "Y" give "X Y", only a
            // last name gives "Y", and neither leaves the display_name value in place.
            name = firstName;
            if (lastName != null) {
                if (name != null) {
                    name = name + " " + lastName;
                } else {
                    name = lastName;
                }

            }
            if (name != null) {
                this.displayName = name;
            }

        } catch (JSONException e) {
            KandyLog.logWarn(TAG, "conversion from JSON failed: " + e
                    .getLocalizedMessage());
        }
        // Reads the contact-level identifier. If the key is absent, org.json throws, and the field
        // keeps its previous value.
        try {
            this.serverIdentifier = readServerIdentifier(obj);
        } catch (JSONException e) {
            KandyLog.logWarn(TAG, "conversion from JSON failed: " + e
                    .getLocalizedMessage());
        } catch (KandyGeneralException e) {
            KandyLog.logWarn(TAG, "conversion from JSON failed: " + e
                    .getLocalizedMessage());
        }

    }

    /**
     * Builds the nested identifier object and attaches it to jsonObject only as the last step, so
     * a failure part-way leaves jsonObject without the key. record_association_type is always 1,
     * and full_user_id joins user and domain with "@": user "u" and domain "d" give "u@d".
     */
    private static void writeServerIdentifier(JSONObject jsonObject, UserUri serverIdentifier) {

        JSONObject serverId = new JSONObject();
        try {
            String DOMAIN_NAME = serverIdentifier.getDomain();
            serverId.put("domain_name", DOMAIN_NAME);
            String USER_NAME = serverIdentifier.getUserName();
            serverId.put("user_id", USER_NAME);

            serverId.put("record_type", AddressType.toInt(serverIdentifier.getType()));
            serverId.put("record_association_type", 1);

            serverId.put("full_user_id", USER_NAME + "@" + DOMAIN_NAME);
            jsonObject.put(SERVER_IDENTIFIER_KEY, serverId);
        } catch (JSONException e) {
            KandyLog.logWarn(TAG, "conversion to JSON failed: " + e
                    .getLocalizedMessage());
        }


    }

    /**
     * Reads back domain_name, user_id and record_type from what writeServerIdentifier writes;
     * full_user_id and record_association_type are not read. A missing key raises JSONException,
     * which each caller in this class catches and logs along with KandyGeneralException.
     */
    private static UserUri readServerIdentifier(JSONObject jsonObject) throws JSONException, KandyGeneralException {
        JSONObject serverId = jsonObject.getJSONObject(SERVER_IDENTIFIER_KEY);
        if (serverId != null) {
            String DOMAIN_NAME = serverId.getString("domain_name");

            String USER_NAME = serverId.getString("user_id");
            AddressType addressType = AddressType.fromInt(serverId.getInt("record_type"));


            return new UserUri(USER_NAME, DOMAIN_NAME, addressType);


        }
        return null;
    }

    ////ContactInfo interface

    @Override
    public final String f() {
        // Returns the data_by_type value stored under "devices", or null when no data has been
        // put.
        return dataByType == null ? null : dataByType.get("devices");
    }
    @Override
    public final UserUri getPhoneNumber() {
        // This is the contact-level server identifier, not one of the identifiers on the phones
        // list.
        return serverIdentifier;
    }


    public final void addPhone(LabeledAddress phone) {
        if (phones == null) {
            phones = new ArrayList<LabeledAddress>();
        }
        phones.add(phone);
    }


    public final void setServerIdentifier(UserUri param) {
        this.serverIdentifier = param;
    }


    public final void setProvider(UserProfileParams param) {
        this.provider = param;
    }

    public final void setDisplayName(String param) {
        this.displayName = param;

    }


    /**
     * The second argument is stored unchanged under the given key, whatever kind of value it is.
     */
    public final void putData(String name, String phoneNumber) {
        if (dataByType == null) {
            dataByType = new HashMap<String, String>();
        }
        this.dataByType.put(name, phoneNumber);
    }

    ////ContactInfo interface

    @Override
    public final String getLabel() {
        return this.displayName;
    }


    @Override
    public final List<LabeledAddress> getNumbers() {
        // Returns the record's own list, or null when no phone has been added.
        return this.phones;
    }


    /**
     * Every put sits in its own try, so a failing section is logged and left out while the rest is
     * still written.
     */
    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        JSONObject jsonObjectContact = new JSONObject();

        try {
            jsonObjectContact.put(DISPLAY_NAME, displayName);
        } catch (JSONException e) {
            KandyLog.logWarn(TAG, "conversion to JSON failed: " + e
                    .getLocalizedMessage());
        }

        // The map is written as a nested object only when it holds at least one entry.
        if (dataByType != null && !dataByType.isEmpty()) {
            JSONObject jsonDataByTypeArray = new JSONObject(dataByType);

            try {
                jsonObjectContact.put(RECORD_DATA_BY_TYPE, jsonDataByTypeArray);
            } catch (JSONException e) {
                KandyLog.logWarn(TAG, "conversion to JSON failed: " + e
                        .getLocalizedMessage());
            }
        }

        if (serverIdentifier != null) {
            writeServerIdentifier(jsonObjectContact, serverIdentifier);
        }

        // Mails and phones are written in the entry shape fromJson reads: value, value_descriptor
        // and, when set, server_identifier.
        if (mails != null && !mails.isEmpty()) {
            LabeledPhoneNumber mail;
            JSONArray jsonObjectArray = new JSONArray();
            for (int i = 0; i < mails.size(); i++) {
                JSONObject jsonObjectEmail = new JSONObject();
                mail = mails.get(i);

                try {
                    jsonObjectEmail.put(PHONE_LABEL, mail.getName());
                    jsonObjectEmail.put(PHONE_TYPE, mail.getType().toString());
                    if (mail.getPhoneNumber() != null) {
                        writeServerIdentifier(jsonObjectEmail, mail.getPhoneNumber());
                    }
                } catch (JSONException e) {
                    KandyLog.logWarn(TAG, "conversion to JSON failed: " + e
                            .getLocalizedMessage());
                }

                // The entry is appended even if a put above failed, so it may be partial.
                jsonObjectArray.put(jsonObjectEmail);
            }
            try {
                jsonObjectContact.put(MAILS_LIST, jsonObjectArray);
            } catch (JSONException e) {
                KandyLog.logWarn(TAG, "conversion to JSON failed: " + e
                        .getLocalizedMessage());
            }
        }

        if (phones != null && !phones.isEmpty()) {
            LabeledAddress phone;
            JSONArray jsonObjectArray = new JSONArray();
            for (int i = 0; i < phones.size(); i++) {
                JSONObject jsonObjectPhone = new JSONObject();
                phone = phones.get(i);

                try {
                    jsonObjectPhone.put(PHONE_LABEL, phone.getName());
                    jsonObjectPhone.put(PHONE_TYPE, phone.getType().toString());

                    if (phone.getPhoneNumber() != null) {
                        writeServerIdentifier(jsonObjectPhone, phone.getPhoneNumber());
                    }
                } catch (JSONException e) {
                    KandyLog.logWarn(TAG, "conversion to JSON failed: " + e
                            .getLocalizedMessage());
                }

                jsonObjectArray.put(jsonObjectPhone);
            }

            try {
                jsonObjectContact.put(PHONES_LIST, jsonObjectArray);
            } catch (JSONException e) {
                KandyLog.logWarn(TAG, "conversion to JSON failed: " + e
                        .getLocalizedMessage());
            }
        }

        try {
            jsonObject.put(CONTACT, jsonObjectContact);
        } catch (JSONException e) {
            KandyLog.logWarn(TAG, "conversion to JSON failed: " + e
                    .getLocalizedMessage());
        }
        // Logs the inner contact object, not the wrapper that is returned.
        KandyLog.logDebug(TAG, "conversion to JSON: " + jsonObjectContact);


        return jsonObject;
    }

    @Override
    public String toString() {
        // Null lists or a null map print as empty strings, while a null display name prints as
        // "null".
        return
                displayName + " " + (phones != null ? phones : "") +
                        " " + (mails != null ? mails : "") +
                        " " + (dataByType != null ? dataByType : ""
                );
    }
}

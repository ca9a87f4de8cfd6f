package com.talsatix.comm.subscription;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixroto.kandy.api.KandySdk;
import com.ixroto.kandy.api.services.calls.UserAddress;
import com.ixroto.kandy.api.services.calls.UserAddressType;
import com.ixroto.kandy.api.services.events.JsonWrapper;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.config.FeatureConfig;
import com.talsatix.db.ContactDidTable;
import com.talsatix.db.DidTable;
import com.talsatix.dto.ContactRowDTO;
import com.talsatix.dto.DidDTO;
import com.talsatix.helpers.CallHelper;
import com.talsatix.log.LogManager;
import com.talsatix.ui.addressbook.NumberListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Singleton class for handling DID list related operations.
 */
public class CommLookup {

    /**
     * Callback for notifying a result of DID lookup
     */
    public interface ContactCallback {
        /**
         * Notify the result of the DID lookup process.
         *
         * @param did the DID that was selected.
         */
        void onDidSelected(DidDTO did);
    }

    /**
     * Pointer to the singleton instance
     */
    static CommLookup instance;

    private static final String TAG = "h";

    /**
     * A contact whose native id equals this marker is not indexed by native id.
     */
    public final static Long UNSET_NATIVE_ID = Long.MIN_VALUE;

    /**
     * Keyed by contact row. Where findContact finds an indexed row, that row is the key, so
     * assign, unassign and lookup all agree on one key per contact.
     */
    @NonNull
    HashMap<ContactRowDTO, DidDTO> contactDids = new HashMap<>();
    /**
     * Map that holds the list of DIDs, keyed by remote ids
     */
    @NonNull
    HashMap<String, DidDTO> dids = new HashMap<>();
    /**
     * Every key carries a type prefix, so native ids, lookup keys, user ids and phone numbers
     * share one map without clashing: native id 42 is stored as "CONTACT_ID_KEY_PREFIX42".
     */
    @NonNull
    HashMap<String, ContactRowDTO> contactIndex = new HashMap<>();

    /**
     * Keys in dids are stored without a leading plus, so the argument is stripped the same way
     * before the lookup; "+123" and "123" find the same entry. A null id returns null without
     * touching the map.
     */
    @Nullable
    public final DidDTO findDid(@Nullable String remoteId) {
        if (remoteId == null) {
            return null;
        }
        //sanity - strip leading "+"
        remoteId = CallHelper.stripLeadingPlus(remoteId);
        return dids.get(remoteId);
    }

    /**
     * Returns false when there is no username or user_data.user_did cannot be read. On success the
     * DID is only added to the in-memory map under its stripped form, not written to the table, so
     * load() drops it.
     */
    public final boolean parseFromKandyProvisionData(JsonWrapper provisionData) {
        if (KandyApplication.getInstance().getUsername() != null) {
            UserId userId = new UserId(KandyApplication.getInstance().getUsername(), TServiceId.EOFServiceId);
            try {
                String userDid = provisionData.json.getJSONObject("user_data").getString("user_did");
                DidDTO did = new DidDTO(userId, CallHelper.stripLeadingPlus(userDid), null);
                dids.put(CallHelper.stripLeadingPlus(userDid), did);
                return true;
            } catch (JSONException e) {
                LogManager.logger.error("DIDManager:parseFromKandyProvisionData:onRequestSucceded: error parsing userData : "
                        + e.getLocalizedMessage());
                return false;
            }
        }
        return false;
    }

    /**
     * Fields that are null or unset are skipped. A later contact with the same key value replaces
     * the earlier one in the index.
     */
    public final void indexContact(@NonNull ContactRowDTO c) {
        //index by native id
        if (c.nativeId != UNSET_NATIVE_ID) {
            contactIndex.put("CONTACT_ID_KEY_PREFIX" + c.nativeId, c);
        }

        //index by lookup key
        if (c.lookupKey != null) {
            contactIndex.put("CONTACT_LOOKUP_KEY_PREFIX" + c.lookupKey, c);
        }

        //index by kandy userid
        if (c.userId != null) {
            contactIndex.put("CONTACT_USERID_KEY_PREFIX" + c.userId, c);
        }

        //index phone numbers
        if (c.phoneNumber != null) {
            contactIndex.put("CONTACT_PHONENUMBER_KEY_PREFIX" + c.phoneNumber, c);
        }

    }

    /**
     * Find the contact row for the given contact
     * <p/>
     * Note this is in fact a more "expensive" search as it will have to match not only nativeId but potentially
     * phone numbers and kandy userid as well.
     */
    @Nullable
    private ContactRowDTO findContact(@NonNull ContactRowDTO row) {
        //first index phone numbers
        ContactRowDTO c = contactIndex
                .get("CONTACT_PHONENUMBER_KEY_PREFIX" + row.phoneNumber);
        // First hit wins, in the order phone number, native id, user id, lookup key. A field that
        // indexContact skipped builds a key that was never stored, so that step simply misses.
        if (c == null) {
            //then native id
            c = contactIndex
                    .get("CONTACT_ID_KEY_PREFIX" + row.nativeId);
            if (c == null) {
                //then kandy userid
                c = contactIndex
                        .get("CONTACT_USERID_KEY_PREFIX" + row.userId);
                if (c == null) {
                    //then lookup key
                    c = contactIndex.get("CONTACT_LOOKUP_KEY_PREFIX" + row.lookupKey);
                }
            }
        }

        return c;
    }

    /**
     * Gets the singleton instance.
     *
     * @return the singleton instance
     */
    @NonNull
    public static CommLookup getInstance() {
        // The first call creates the instance and fills both maps from the database; later calls
        // return the same object.
        if (instance == null) {
            instance = new CommLookup();
            instance.load();
        }

        return instance;
    }

    /**
     * Create a new instance
     */
    private CommLookup() {
    }

    /**
     * Both maps are replaced wholesale with the table contents, discarding entries that were only
     * added in memory. contactIndex is left as it is.
     */
    public final void load() {
        dids = ((DidTable) KandyApplication.getInstance().getDataBase()
                .getTable("Did_Table"))
                .getDidMap();
        contactDids = ((ContactDidTable) KandyApplication.getInstance().getDataBase()
                .getTable("Contact_Did_Table"))
                .getContactDidMap();
    }

    /**
     * Returns the live map, so changes made by the caller change this object's state.
     */
    @NonNull
    public final HashMap<String, DidDTO> getDidsByNumber() {
        return dids;
    }

    /**
     * Memory is updated at once and the table write runs on a separate thread so the caller does
     * not block. Until that thread finishes, reads here already show the new DID while the table
     * does not. The row saved is the given contact, not the indexed one.
     */
    public final void assignDid(@NonNull ContactRowDTO contact, @NonNull final DidDTO did) {
        dids.put(did.did, did);

        ContactRowDTO c = findContact(contact);
        if (c == null) {
            //add contact to index
            //"c" must be included into indexing here
            //in order to correctly handle assignments to the new contact without reloading the page
            indexContact(contact);
            c = contact;
        }

        contactDids.put(c, did);

        new Thread() {
            @Override
            public final void run() {
                ((ContactDidTable) KandyApplication.getInstance().getDataBase()
                        .getTable("Contact_Did_Table"))
                        .saveDid(contact, did);
            }
        }.start();

    }

    /**
     * Falls back to the given row as the key when it is not indexed. The table delete always uses
     * the given row.
     */
    public final void unassignDid(@NonNull final ContactRowDTO contact) {

        ContactRowDTO c = findContact(contact);
        c = (c == null) ? contact : c;

        contactDids.remove(c);

        new Thread() {
            @Override
            public final void run() {
                ((ContactDidTable) KandyApplication.getInstance().getDataBase()
                        .getTable("Contact_Did_Table"))
                        .deleteDid(contact);
            }
        }.start();

    }

    public final DidDTO getDidForContact(GsmContact contact) {
        return findDidForContact(ContactRowDTO.fromContact(contact));
    }

    /**
     * When no indexed row matches, the given row itself is used as the key, which depends on
     * ContactRowDTO equality.
     */
    public final DidDTO findDidForContact(@NonNull ContactRowDTO contact) {

        ContactRowDTO c = findContact(contact);
        if (c == null) {
            return contactDids.get(contact);
        }

        return contactDids.get(c);
    }

    /**
     * The returned DID is marked default and given a fully transparent ARGB colour; it is not
     * added to dids or the table.
     */
    @Nullable
    public static DidDTO createDefaultDid() {
        DidDTO did;

        UserId userId = new UserId(KandyApplication.getInstance().getUsername(), TServiceId.EOFServiceId);
        String userNumber = resolveUserNumber();

        did = new DidDTO(userId, userNumber, null);
        did.isDefault = true;
        did.label = DidDTO.DEFAULT_LABEL;
        did.color = "#00000000";

        return did;
    }

    /**
     * The value from KandySdk.getSession().a().f() is used when non-empty. Otherwise p is built from the
     * username with q.CONTACT and given a leading plus; if that throws,
     * CallHelper.getInternationalNumber on the username is used instead.
     */
    public static String resolveUserNumber() {
        UserId userId = new UserId(KandyApplication.getInstance().getUsername(), TServiceId.EOFServiceId);
        String userNumber = KandySdk.getSession().a().f();
        if (TextUtils.isEmpty(userNumber)) {
            try {
                UserAddress userUri = new UserAddress(userId.getName(), UserAddressType.CONTACT);
                userNumber = CallHelper.addLeadingPlus(userUri.b());
            } catch (com.ixroto.kandy.api.d.SdkException ex) {
                userNumber = CallHelper.getInternationalNumber(userId.getName());
                LogManager.logger.debug("ContactInfoFragment:initContactInfoDetailsView:  " + ex.
                        getLocalizedMessage());
            }
        }
        return userNumber;
    }

    /**
     * Get the default DID (selected by user)
     *
     * @return the default DID or null
     */
    @Nullable
    public final DidDTO getDefaultDid() {
        // With DIDs in memory this returns the one marked default; if none is marked, whichever
        // entry HashMap iteration yields first, which follows hash order rather than insertion
        // order. The table is asked only when the map is empty.
        if (dids.size() > 0) {
            for (DidDTO did : dids.values()) {
                if (did.isDefault) {
                    return did;
                }
            }
            return dids.values().iterator().next();
        } else {
            return ((DidTable) KandyApplication.getInstance().getDataBase()
                    .getTable("Did_Table")).
                    getUserDefaultDid();
        }
    }

    /**
     * The DIDs come with the credits; when that request fails, the stored DIDs stay in use (read
     * from the table if none are held yet).
     */
    public final void onCreditRequestFailed() {
        if (dids.isEmpty()) {
            load();
        }
        LogManager.logger.warning(TAG + ":onCreditRequestFailed keeping " + dids.size() + " stored DIDs");
    }

    /**
     * The in-memory map is cleared even when the table delete fails; the result is only logged.
     */
    final void clearDids() {
        boolean isSuccess = ((DidTable) KandyApplication.getInstance().getDataBase()
                .getTable("Did_Table")).deleteAllDids();
        dids.clear();
        LogManager.logger.warning(TAG + ":clearDids deleted all DIDs in Did_Table isSuccess: " + isSuccess);
    }

    /**
     * DIDs are read from the table on every call, not from the in-memory map, and each is given a
     * leading plus before display. So the DID handed to the callback is in plus form, unlike the
     * stripped keys in dids.
     */
    public static void showDidDialog(@NonNull Activity parent, DidDTO defaultDid,
                                     @Nullable String cust,
                                     @NonNull final NumberListAdapter.ListMode mode,
                                     @NonNull final ContactCallback callback) {
        ArrayList<DidDTO> didsList = new ArrayList<>();
        didsList.addAll(((DidTable) KandyApplication.getInstance().getDataBase()
                .getTable("Did_Table"))
                .getDids());
        for (DidDTO did : didsList) {
            did.did = CallHelper.addLeadingPlus(did.did);
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(parent);
        final View view = ((LayoutInflater) parent
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.did_dialog_layout, null);

        if (cust != null) {
            TextView header = (TextView) view.findViewById(R.id.header);
            header.setText(cust);
        }

        final ListView listView = (ListView) view.findViewById(R.id.did_list_view);
        final NumberListAdapter adapter = new NumberListAdapter(parent, defaultDid, didsList, mode);
        listView.setAdapter(adapter);
        builder.setView(view);
        // Back and outside taps do not close the dialog. It closes only on a list pick, the
        // layout's cancel button, or the negative button in CONTACT_INFO mode.
        builder.setCancelable(false);

        // AlertDialog dismisses itself on a button click, so the empty listener is enough to close
        // it.
        if (NumberListAdapter.ListMode.CONTACT_INFO.equals(mode)) {
            builder.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
        }
        final AlertDialog dialog = builder.create();
        // The window background is made transparent so only the inflated layout's own background
        // shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The callback runs before the dialog is dismissed.
                DidDTO did = (DidDTO) adapter.getItem(position);
                callback.onDidSelected(did);
                dialog.dismiss();
            }

        });


        // Closing through this button never calls the callback.
        Button btnDidDialogCancel = (Button) view.findViewById(R.id.btnDidDialogCancel);
        btnDidDialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /* feature-specific */
    public static boolean isFeatureEnabled() {
        return FeatureConfig.getBoolean2("featureEnable_assign_did_to_contact");
    }


    /**
     * Look up for dids existence
     */
    public static boolean hasDids() {
        // Returns false without touching the database when the feature flag is off; otherwise it
        // counts table rows, not the in-memory map.
        if (isFeatureEnabled()) {
            ArrayList<DidDTO> didsList = new ArrayList<>();
            didsList.addAll(((DidTable) KandyApplication.getInstance().getDataBase()
                    .getTable("Did_Table"))
                    .getDids());

            return didsList.size() > 0;
        }

        return false;
    }

}

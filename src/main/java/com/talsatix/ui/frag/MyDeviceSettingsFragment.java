/*
 * Shows and manages one user's devices: either the signed-in user's own devices or, in admin mode,
 * another user's devices passed in the arguments. onCreate builds deviceSettings from the
 * arguments or the stored profile JSON. onCreateView binds its list to a DeviceListAdapter and
 * sets the top bar title, and onResume picks between the list and the empty text. Block,
 * deactivate and set-admin actions call ProfileApi, and their listeners update the list, refetch
 * the profile and address book, and may leave the screen. Package-private fields are shared with
 * those listener and adapter classes.
 */
package com.talsatix.ui.frag;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatix.AlienContact;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.addressbook.AddressBookUpdater;
import com.talsatix.config.ConfigKeys;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.AlienContactDevice;
import com.talsatix.contacts.ContactAttribute;
import com.talsatix.contacts.ContactDeviceList;
import com.talsatix.contacts.ContactInfo;
import com.talsatix.contacts.profile.EmptyCallback;
import com.talsatix.contacts.profile.FullProfileCallback;
import com.talsatix.contacts.profile.ProfileApi;
import com.talsatix.contacts.profile.ProfileParser;
import com.talsatix.contacts.profile.RemoveAdminCallback;
import com.talsatix.contacts.profile.ResponseHandler;
import com.talsatix.db.FringContactsTable;
import com.talsatix.dto.ContactDTO;
import com.talsatix.log.LogManager;
import com.talsatix.ui.topbar.MenuTopFragment;

import java.util.ArrayList;

public class MyDeviceSettingsFragment extends Fragment {

    /**
     * Log prefix, also used by the listener classes in this package.
     */
    static final String TAG = "MyDeviceSettingsFragment";
    /**
     * Set from the IS_ADMIN argument. It selects where devices are loaded from and which popup
     * menus are shown.
     */
    boolean isAdmin = false;
    /**
     * Key is the user name shown as the title, and value is the user id sent to ProfileApi. It is
     * built in onCreate, and the other methods use it without null checks.
     */
    @Nullable
    ContactDeviceList deviceSettings;
    /**
     * Value of the first profile attribute whose type matches deviceKey. It is sent as the first
     * argument of updateGroupAdmin.
     */
    private String deviceId;
    /**
     * The list the adapter reads, taken from deviceSettings in onCreateView.
     */
    ArrayList<AlienContactDevice> devices;
    /**
     * Created in onCreateView; the listeners call notifyDataSetChanged on it.
     */
    @Nullable
    BaseAdapter deviceAdapter;
    private TextView noDevicesText;
    private ListView deviceListView;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null root; the fragment manager attaches the returned view.
        View resultView = inflater.inflate(R.layout.profile_device_settings_fragment, null, false);
        devices = new ArrayList<>();
        devices = deviceSettings.getDevices();
        String title = deviceSettings.getKey();

        // Expects the host activity to hold a MenuTopFragment with id menu_top_id. Its custom view
        // is set to null before the title is set.
        MenuTopFragment menuTopFragment = (MenuTopFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.menu_top_id);
        menuTopFragment.setCustomView(null);
        menuTopFragment.setTitle(title);

        deviceAdapter = new DeviceListAdapter(this);

        noDevicesText = (TextView) resultView.findViewById(R.id.no_devices_text);
        deviceListView = (ListView) resultView.findViewById(R.id.profile_device_activity_device_listview);
        deviceListView.setAdapter(deviceAdapter);
        // Lets focusable children in the rows, such as the options icon, take focus.
        deviceListView.setItemsCanFocus(true);
        return resultView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        Bundle bundle = getArguments();
        // Without arguments, the fragment always runs in user mode.
        if (bundle == null) {
            isAdmin = false;
        } else {

            isAdmin = bundle.getBoolean("IS_ADMIN");
        }
        SharedPreferences prefs = KandyApplication.getInstance().getStartPreferences();
        String profileJsonRAW = prefs.getString("profile_json_data_key", "");
        ContactInfo localProfile = ProfileParser.parseJson(profileJsonRAW);
        // Admin mode reads username, user_id and devices_json from the same bundle, so these must
        // be supplied along with IS_ADMIN.
        if (isAdmin) {
            String username = bundle.getString("username");
            String userId = bundle.getString("user_id");
            String deviceJson = bundle.getString("devices_json");
            ArrayList<AlienContactDevice> parseDevices = AlienContactDevice.parseDevices(deviceJson);
            deviceSettings = new ContactDeviceList(username, userId);
            deviceSettings.addDevices(parseDevices);
        } else {

            // In user mode, the list is named from the stored profile's user type and filled with
            // its entries.
            deviceSettings = new ContactDeviceList(localProfile.getUserType().displayName, localProfile.getUserType().userId);
            deviceSettings.addDevices(localProfile.getEntries());
        }
        // Keeps only the first attribute whose type matches deviceKey, ignoring case.
        // deviceId stays null when none matches, and it is later sent to updateGroupAdmin.
        for (ContactAttribute entry : localProfile.getAttributes()) {

            if (entry.getType().equalsIgnoreCase(ConfigKeys.deviceKey)) {
                deviceId = entry.getValue();
                break;
            }
        }
    }

    @Override
    public void onResume() {
        // In user mode, exactly one device shows the empty text instead of the list; admins see
        // the list even with one device.
        if (!(isAdmin) && deviceSettings.getDevices().size() == 1) {
            deviceListView.setVisibility(View.GONE);
            noDevicesText.setVisibility(View.VISIBLE);

        } else {
            deviceListView.setVisibility(View.VISIBLE);
            noDevicesText.setVisibility(View.GONE);

        }
        super.onResume();
    }


    /**
     * Rebuilds deviceSettings in place but does not notify the adapter; callers call
     * notifyDataSetChanged afterwards. In admin mode it scans remote address book contacts for the
     * first whose user id name equals the list value, and leaves the list unchanged if none
     * matches. In user mode it re-reads the stored profile.
     */
    public final void reloadDevices() {
        if (isAdmin) {

            FringContactsTable contactsTable =
                    (FringContactsTable) KandyApplication.getInstance().getDataBase().getTable("Fring_Contacts_Table");

            for (GsmContact contact : contactsTable.getContactsByType("", ContactDTO.ContactSource.list(ContactDTO.ContactSource.REMOTE_AB))) {
                if (contact != null && contact.getUserId().getName().equals(deviceSettings.getValue())) {
                    deviceSettings.clearDevices();
                    // The key becomes the contact id as a string, so later dialog titles and menu
                    // labels use it instead of the user name.
                    deviceSettings.setKey(String.valueOf(contact.getContactId()));
                    // Casts to AlienContact, so REMOTE_AB contacts here must be AlienContact
                    // instances.
                    deviceSettings.addDevices(AlienContactDevice.parseDevices(((AlienContact) contact).getData()));
                    break;
                }
            }
        } else {
            SharedPreferences prefs = KandyApplication.getInstance().getStartPreferences();
            String profileJsonRAW = prefs.getString("profile_json_data_key", "");
            ContactInfo localProfile = ProfileParser.parseJson(profileJsonRAW);
            deviceSettings.clearDevices();
            deviceSettings.addDevices(localProfile.getEntries());
        }
    }

    /**
     * Result of updateDeviceProfile for one device. blocked holds blockDevice's argument, false to
     * block and true to unblock. On success it becomes the device's primary flag, which hides or
     * shows the row's blocked label.
     */
    private final class BlockDeviceListener extends EmptyCallback {

        AlienContactDevice device;
        boolean blocked;

        public BlockDeviceListener(AlienContactDevice device, boolean block) {
            this.device = device;
            blocked = block;
        }

        @Override
        public final void onSuccess() {
            LogManager.instance.log(TAG + "BlockUserDeviceListener" + ":: " + "blockDevice(): " + "SUCCEED:");
            device.setPrimary(blocked);
            deviceAdapter.notifyDataSetChanged();

            LogManager.instance.log((TAG) + "sendRequestGetFullProfile" + " " + "getMyFullProfile");
            // Same follow-up as the other listeners: the profile is refetched unless the flag is
            // set, then the address book is updated.
            if (!(FeatureConfig.getBoolean2("should_profile_settings_use_connection_to_miniserver"))) {

                ProfileApi.getFullProfile(new FullProfileCallback(new FullProfileListener(MyDeviceSettingsFragment.this)));

            }

            AddressBookUpdater.sendUpdateRequest(ContactDTO.ContactSource.REMOTE_AB,
                    new AddressBookUpdateListener(MyDeviceSettingsFragment.this));
            String deviceBlock = String.format(KandyApplication.getInstance().getAppContext().getString(R.string.device_settings_activity_block_device_succeed), device.getDeviceName());
            // A false value (a block request) appends the blocked label. The error path tests the
            // flag the other way round but picks the same label for each request.
            deviceBlock += " " + KandyApplication.getInstance().getAppContext().getString(!blocked ? R.string.admin_settings_activity_device_blocked_label
                    : R.string.admin_settings_activity_device_unblocked_label);
            Toast.makeText(KandyApplication.getInstance().getAppContext(), deviceBlock, Toast.LENGTH_SHORT).show();
        }

        @Override
        public final void onError(int error, String text) {
            LogManager.instance.log(TAG + "BlockUserDeviceListener::" + "blockDevice(): " + "FAILED" + " " + "error" + ": " + text + " "
                    + "error code" + ": " + error);
            String deviceBlock = String.format(KandyApplication.getInstance().getAppContext().getString(R.string.device_settings_activity_block_device_failed), device.getDeviceName());
            deviceBlock += " " + KandyApplication.getInstance().getAppContext().getString(blocked ? R.string.admin_settings_activity_device_unblocked_label
                    : R.string.admin_settings_activity_device_blocked_label);
            Toast.makeText(KandyApplication.getInstance().getAppContext(), deviceBlock, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Sends the list's user id, the device's contact id and the flag. The result arrives in
     * BlockDeviceListener.
     */
    final void blockDevice(@NonNull AlienContactDevice device, boolean block) {
        LogManager.instance.log(TAG + "blockDevice(): " + "Called for device: " + device.getDeviceName());
        ProfileApi.updateDeviceProfile(deviceSettings.getValue(), device.getContactId(), block, new ResponseHandler(new BlockDeviceListener(device, block)));
    }

    /**
     * Pops all back stack entries in FragmentManager
     */
    static void popAllBackStackEntries(@NonNull FragmentManager fm) {
        for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
            fm.popBackStack();
        }
    }

    /**
     * OK acts only for device_menu_admin or device_menu_deactivate; for any other action the
     * dialog just closes. Set-admin ignores device and sends deviceId with the list value.
     * Deactivate uses the device's own id and contact id.
     */
    final void showConfirmDialog(final int action, String title, String text, @NonNull final AlienContactDevice device) {
        // Use the Builder class for convenient dialog
        // construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(title);
        builder.setMessage(text);
        builder.setPositiveButton(getString(R.string.ok_label), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                if (action == R.id.device_menu_admin) {
                    LogManager.instance.log((TAG) + "setUserAsAdmin(): " + "Called for user: " + deviceSettings.getKey());
                    // deviceId may be null when no profile attribute matched deviceKey in
                    // onCreate.
                    ProfileApi.updateGroupAdmin(deviceId, deviceSettings.getValue(),
                            new ResponseHandler(new SetAdminListener(MyDeviceSettingsFragment.this)));
                } else if (action == R.id.device_menu_deactivate) {
                    LogManager.instance.log((TAG) + "deactivateDevice(): " + "Called for device: " + device.getDeviceName());
                    // Deactivation is requested through removeGroupAdmin. Its result reaches
                    // DeactivateDeviceListener through RemoveAdminCallback.
                    ProfileApi.removeGroupAdmin(device.getDeviceId(), device.getContactId(),
                            new RemoveAdminCallback(new DeactivateDeviceListener(MyDeviceSettingsFragment.this, device)));
                }
            }
        });
        builder.setNeutralButton(getString(R.string.cancel_label), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(@NonNull DialogInterface dialog, int which) {
                dialog.cancel();
            }

        });

        builder.create();
        builder.show();
    }

    /**
     * Holder for List items
     */
    final static class DeviceViewHolder {
        /**
         * Shows the device name; blockedView shows the blocked label.
         */
        TextView titleView;
        TextView blockedView;
    }
}

/*
 * Shows an admin list of remote address-book users, each with their parsed devices, and lets the
 * admin block or unblock every device at once from a top-bar popup or the options menu.
 * onCreateView puts a menu button in the top bar, fills the shared users list through loadContacts
 * and binds an adapter that reads that list directly. Tapping a row replaces this screen with the
 * device-settings fragment for that user. A block or unblock action sends one profile update for
 * all devices; on success the local flags are flipped, the list redrawn, and a remote address-book
 * update is requested that reloads the list on the UI thread.
 */
package com.talsatix.ui.frag;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixroto.kandy.api.services.events.OperationCallback;
import com.talsatix.AlienContact;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.addressbook.AddressBookUpdater;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.AlienContactDevice;
import com.talsatix.contacts.ContactDeviceList;
import com.talsatix.contacts.ContactInfo;
import com.talsatix.contacts.profile.EmptyCallback;
import com.talsatix.contacts.profile.FullProfileCallback;
import com.talsatix.contacts.profile.ProfileApi;
import com.talsatix.contacts.profile.ProfileCallback;
import com.talsatix.contacts.profile.ResponseHandler;
import com.talsatix.db.FringContactsTable;
import com.talsatix.dto.ContactDTO;
import com.talsatix.log.LogManager;
import com.talsatix.ui.topbar.MenuTopFragment;
import com.tortanor.ui.MyProfileActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class MyAdminSettingsFragment extends Fragment {

    /**
     * Prefix for this class's log lines.
     */
    final static String TAG = MyAdminSettingsFragment.class.getSimpleName();

    /**
     * One entry per remote contact, holding its name as key, user id as value, raw device data as
     * status and the parsed devices; the adapter, both menus and the device map all read this same
     * list.
     */
    @NonNull
    ArrayList<ContactDeviceList> users = new ArrayList<>();
    /**
     * Stays null until onCreateView builds it; the success paths of setAllUsersBlocked and
     * refreshAdminData call notifyDataSetChanged on it.
     */
    @Nullable
    BaseAdapter adapter;

    private TextView noMembersText;
    private ListView usersListView;
    private ImageButton menuButton;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LogManager.logger.debug("MyAdminSettingsFragment:: onCreateView");
        View view = inflater.inflate(R.layout.profile_admin_settings_fragment, null, false);

        // The top bar is found by id in the hosting activity and is expected to exist; a missing
        // fragment would throw at setActionButton.
        final MenuTopFragment menuTopFragment = (MenuTopFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.menu_top_id);

        // Inflated without a parent so it is a standalone button that the top bar takes over as
        // its action button.
        menuButton = (ImageButton) LayoutInflater.from(getActivity()).inflate(R.layout.ab_image_button, null);
        menuButton.setImageResource(R.drawable.menu_button_selector);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createAdminMenu(v).show();
            }
        });

        menuTopFragment.setActionButton(menuButton);

        menuTopFragment.setTitle(R.string.admin_settings_activity_menu_title);

        // Contacts are loaded before the adapter and list exist, so getCount and onResume's
        // single-device check already see data on first display.
        loadContacts();

        adapter = new BaseAdapter() {

            @Override
            public Object getItem(int position) {
                return getDeviceList(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Nullable
            @Override
            public View getView(int position, @Nullable View convertView, ViewGroup parent) {

                // Rows are looked up by position straight from users, so the list must be redrawn
                // whenever users changes.
                ContactDeviceList dev = getDeviceList(position);

                MyDeviceSettingsFragment.DeviceViewHolder holder;
                // A recycled row keeps its holder in the tag; only new rows are inflated and have
                // their description, options and expand icons set once.
                if (convertView == null) {
                    convertView = LayoutInflater.from(MyAdminSettingsFragment.this.getActivity()).inflate(R.layout.settings_item, null);
                    ((TextView)convertView.findViewById(R.id.tvSettingDesc)).setVisibility(View.VISIBLE);
                    ((ImageView)convertView.findViewById(R.id.ivOptions)).setVisibility(View.GONE);
                    ((ImageView)convertView.findViewById(R.id.ivExpand)).setVisibility(View.VISIBLE);

                    holder = new MyDeviceSettingsFragment.DeviceViewHolder();
                    holder.titleView = (TextView) convertView.findViewById(R.id.tvSettingTitle);
                    convertView.setTag(holder);
                } else {
                    holder = (MyDeviceSettingsFragment.DeviceViewHolder) convertView.getTag();
                }

                // Show the "blocked" label when any device of this user is blocked
                ((TextView)convertView.findViewById(R.id.tvBlocked)).setVisibility(View.GONE);
                // A device counts as blocked when isPrimary() is false, matching
                // setAllUsersBlocked, which sets primary to the unblock flag.
                for(AlienContactDevice d : dev.getDevices()) {
                    if(!d.isPrimary()) {
                        ((TextView)convertView.findViewById(R.id.tvBlocked)).setVisibility(View.VISIBLE);
                        break;
                    }
                }

                if (dev != null) {

                    // The user's name is both shown and stored as the title view's tag.
                    String key = dev.getKey();
                    if (holder.titleView != null) {
                        holder.titleView.setText(key);
                    }
                    holder.titleView.setTag(key);
                }

                return convertView;
            }

            @Override
            public int getCount() {
                return users.size();
            }

            private ContactDeviceList getDeviceList(int position) {
                return users.get(position);
            }
        };

        noMembersText = (TextView)view.findViewById(R.id.no_members_text);
        usersListView = (ListView) view.findViewById(R.id.profile_admin_activity_users_listview);
        usersListView.setAdapter(adapter);
        usersListView.setItemsCanFocus(true);
        usersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull AdapterView<?> parent, View view, int position, long id) {

                Bundle arguments = new Bundle();
                // The device screen gets the admin flag plus the user's name, user id and raw
                // device data, the latter taken from the status field set in loadContacts.
                arguments.putBoolean("IS_ADMIN", true);

                ContactDeviceList deviceList = (ContactDeviceList) parent.getAdapter().getItem(position);
                arguments.putString("username", deviceList.getKey());
                arguments.putString("user_id", deviceList.getValue());
                arguments.putString("devices_json", deviceList.getStatus());

                // The host must be MyProfileActivity; the same device fragment instance it holds
                // is reused, so its arguments are replaced on each tap.
                MyDeviceSettingsFragment mDevieFragment = ((MyProfileActivity) getActivity()).getDevieFragment();
                mDevieFragment.setArguments(arguments);

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.rootProfileLayout, mDevieFragment);
                // Adding to the back stack lets Back return to this user list.
                transaction.addToBackStack(null).commit();
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        MenuTopFragment menuTopFragment = (MenuTopFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.menu_top_id);

        // With exactly one user owning exactly one device, the list and the menu button are hidden
        // and the no-members text is shown instead.
        if(hasSingleDevice()) {
            usersListView.setVisibility(View.GONE);
            noMembersText.setVisibility(View.VISIBLE);
            menuTopFragment.setActionButtonVisible(false);
        } else {
            usersListView.setVisibility(View.VISIBLE);
            noMembersText.setVisibility(View.GONE);
            menuTopFragment.setActionButtonVisible(true);
        }

        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {
        // The options menu gets the block/unblock items only when there is more than the
        // single-device case.
        if(!hasSingleDevice()) {
            inflater.inflate(R.menu.admin_settings_menu, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Every item is reported as handled, even ids that handleMenuAction ignores.
        handleMenuAction(item.getItemId());
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Reads remote address-book contacts with an empty first argument, skips nulls and anything
     * that is not an AlienContact, and keeps the raw data both as status and as parsed devices.
     */
    final void loadContacts() {

        FringContactsTable fringContactsTable = (FringContactsTable) KandyApplication.getInstance().getDataBase().getTable("Fring_Contacts_Table");
        ArrayList<GsmContact> remoteList = fringContactsTable.getContactsByType("", ContactDTO.ContactSource.list(ContactDTO.ContactSource.REMOTE_AB));
        // Clearing first keeps repeated loads, such as the one after a refresh, from duplicating
        // users.
        users.clear();
        for(GsmContact c : remoteList) {
            if(c != null && c instanceof AlienContact) {
                ContactDeviceList deviceList = new ContactDeviceList(c.getName(), c.getUserId().getName());
                AlienContact alienContact = (AlienContact) c;
                deviceList.setStatus(alienContact.getData());
                deviceList.addDevices(AlienContactDevice.parseDevices(alienContact.getData()));

                users.add(deviceList);
            }
        }
    }

    private void handleMenuAction(int action) {
        // The flag passed is "unblock": block-all sends false and unblock-all sends true.
        if(action == R.id.admin_menu_block_all) {
            setAllUsersBlocked(false);
        } else if(action == R.id.admin_menu_unblock_all) {
            setAllUsersBlocked(true);
        }
    }

    @NonNull
    private HashMap<String, String> getDeviceUserMap() {
        // Maps each device's contact id to its owner's user id; if two users list the same contact
        // id, the later user in the list wins.
        HashMap<String, String> deviceMap = new HashMap<>();
        for(ContactDeviceList dev : users) {
            for(AlienContactDevice d : dev.getDevices()) {
                deviceMap.put(d.getContactId(), dev.getValue());
            }
        }
        return deviceMap;
    }

    private void setAllUsersBlocked(final boolean unblock) {
        LogManager.logger.debug(TAG + " blockAllUsers() " + (unblock ? "Unlock" : "Block") + " all users called");

        // One request covers every device of every loaded user; local device flags change only in
        // onSuccess, so a failure leaves the list as it was and just shows a toast.
        ProfileApi.updateDeviceProfiles(getDeviceUserMap(), unblock, new ResponseHandler(new EmptyCallback() {
            @Override
            public void onError(int errorCode, String description) {
                LogManager.logger.debug(TAG + " blockAllUsers() " + (unblock ? "Unlock" : "Block") + " is Failed with error: " + description + " errorCode: " + errorCode);
                Toast.makeText(
                        KandyApplication.getInstance().getAppContext(),
                        KandyApplication.getInstance().getAppContext().getString(R.string.admin_settings_activity_block_users_failed),
                        Toast.LENGTH_SHORT
                ).show();
            }

            @Override
            public void onSuccess() {
                LogManager.logger.debug(TAG + " blockAllUsers() " + (unblock ? "Unlock" : "Block") + " isSucceded");

                // Mirrors the new state locally before the server data comes back: primary becomes
                // true after unblock and false after block.
                for(ContactDeviceList dev : users) {
                    for(AlienContactDevice d : dev.getDevices()) {
                        d.setPrimary(unblock);
                    }
                }

                // Redraws rows so their blocked labels follow the flags just set.
                adapter.notifyDataSetChanged();

                // The success text is filled with the blocked or unblocked label from
                // getBlockStatusLabel.
                String message = String.format(
                        KandyApplication.getInstance().getAppContext().getString(R.string.admin_settings_activity_block_users_succeed),
                        getBlockStatusLabel(unblock)
                );
                Toast.makeText(
                        KandyApplication.getInstance().getAppContext(),
                        message,
                        Toast.LENGTH_SHORT
                ).show();

                // Fetches fresh remote data so the list then reflects the server rather than only
                // the local flag change.
                refreshAdminData();
            }
        }));
    }

    private boolean hasSingleDevice() {
        // One user with one device gives true; one user with two devices, two users, or an empty
        // list give false.
        return  (users.size() == 1 && users.get(0).getDevices().size() == 1);
    }

    private PopupMenu createAdminMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), v);
        popupMenu.getMenuInflater().inflate(R.menu.admin_settings_menu, popupMenu.getMenu());

        // Disable the block-all item if every device is already blocked
        final MenuItem block = popupMenu.getMenu().findItem(R.id.admin_menu_block_all);
        // Starts true and turns false at the first unblocked device; the break leaves only the
        // inner loop, but later users cannot set the flag back. With no users it stays true, so
        // block-all is disabled.
        boolean allBlocked = true;
        for(ContactDeviceList dev : users) {
            for(AlienContactDevice d : dev.getDevices()) {
                if(d.isPrimary()) {
                    allBlocked = false;
                    break;
                }
            }
        }
        block.setEnabled(!allBlocked);

        // Disable the unblock-all item if every device is already unblocked
        final MenuItem unblock = popupMenu.getMenu().findItem(R.id.admin_menu_unblock_all);
        // Same scan for blocked devices; an empty list also disables unblock-all.
        boolean allUnblocked = true;
        for(ContactDeviceList dev : users) {
            for(AlienContactDevice d : dev.getDevices()) {
                if(!d.isPrimary()) {
                    allUnblocked = false;
                    break;
                }
            }
        }
        unblock.setEnabled(!allUnblocked);

        // Popup choices go through the same handler as options-menu items.
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(@NonNull MenuItem item) {
                handleMenuAction(item.getItemId());
                return true;
            }
        });

        return popupMenu;
    }

    private String getBlockStatusLabel(boolean unblock) {
        // Picks the label that fits the action just finished, for the success message.
        return KandyApplication.getInstance().getAppContext().getString(
                unblock ?
                        R.string.admin_settings_activity_device_unblocked_label :
                        R.string.admin_settings_activity_device_blocked_label
        );
    }

    private void refreshAdminData() {
        // Runs asynchronously; the two-argument a is the failure callback and is only logged, the
        // no-argument a is success.
        AddressBookUpdater.sendUpdateRequest(ContactDTO.ContactSource.REMOTE_AB, new OperationCallback() {
            @Override
            public void a(int errorCode, String description) {
                LogManager.logger.debug("sendRequestGetRemoteAddressBook():sendUpdateRequest():onRequestFailed error: " + description + " responseCode: " + errorCode);
            }

            @Override
            public void a() {
                final Activity activity = getActivity();
                // The fragment may be detached or its activity closing by the time the response
                // arrives; then the reload is skipped and only logged.
                if(activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LogManager.logger.debug(TAG + "sendRequestGetAddressBookTask finish");
                            loadContacts();
                            adapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    LogManager.logger.debug("sendRequestGetRemoteAddressBook():sendUpdateRequest():onRequestSucceded(): activity == null or activity is finishing");
                }
            }
        });

        LogManager.logger.debug(TAG + "sendRequestGetFullProfile getMyFullProfile : start");

        // The full profile is requested only when this feature flag is off, and its result is only
        // logged.
        if(!FeatureConfig.getBoolean2("should_profile_settings_use_connection_to_miniserver")) {
            ProfileApi.getFullProfile(new FullProfileCallback(new ProfileCallback() {
                @Override
                public void onError(int errorCode, String description) {
                    LogManager.logger.debug(TAG + "sendRequestGetFullProfile getMyFullProfile onRequstFailed getDeviceFullProfile if failed with error code " + errorCode + " " + description);
                }

                @Override
                public void onProfileLoaded(ContactInfo userProfile) {
                    LogManager.logger.debug(TAG + "sendRequestGetFullProfile getMyFullProfile onRequstSucceded");
                }
            }));
        }
    }
}

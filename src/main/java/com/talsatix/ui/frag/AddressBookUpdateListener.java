/*
 * Handles the outcome of an address book update request made for a MyDeviceSettingsFragment. On
 * success it first checks that the host activity exists and is not finishing, then works on the UI
 * thread. Only in admin mode does it reload the device list from the contacts table. If that list
 * is then empty, it pops the back stack and shows a MyProfileActivity fragment; otherwise it
 * redraws the rows. On failure it only logs the response code and text.
 */
package com.talsatix.ui.frag;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ixroto.kandy.api.services.events.OperationCallback;
import com.talsatix.log.LogManager;
import com.tortanor.ui.MyProfileActivity;

/**
 * Receives the result of AddressBookUpdater.sendUpdateRequest for the device screen.
 */
final class AddressBookUpdateListener extends OperationCallback {
    /**
     * The fragment whose device list, adapter and admin flag the success path reads and updates.
     */
    final MyDeviceSettingsFragment fragment;

    AddressBookUpdateListener(MyDeviceSettingsFragment myDeviceSettingsFragment) {
        fragment = myDeviceSettingsFragment;
    }

    /**
     * Success callback. The activity check comes before posting, so no UI work is queued for a
     * screen that is gone.
     */
    @Override
    public final void a() {
        final Activity activity = fragment.getActivity();
        if ((activity == null) || (activity.isFinishing())) {
            LogManager.instance.log("MyDeviceSettingsFragment:sendRequestGetAddressBook():onRequestSucceded(): activity == null or activity is finishing");
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    LogManager.instance.log("MyDeviceSettingsFragment::sendRequestGetAddressBook():sendUpdateRequest():onRequestSucceded()");
                    LogManager.instance.log((MyDeviceSettingsFragment.TAG) + "sendRequestGetAddressBookTask" + " " + "finish");
                    // In user mode nothing is reloaded here; FullProfileListener refreshes those
                    // lists instead.
                    if (fragment.isAdmin) {
                        fragment.reloadDevices();
                        // An empty list leaves nothing to manage, so the screen is left instead of
                        // redrawn.
                        if (fragment.deviceSettings.getDevices().size() == 0) {
                            FragmentManager fm = fragment.getActivity().getSupportFragmentManager();
                            MyDeviceSettingsFragment.popAllBackStackEntries(fm);
                            FragmentTransaction ft = fm.beginTransaction();
                            // The outer check already required isAdmin to be true, so unless it
                            // changes in between, the admin fragment is the one shown.
                            if (fragment.isAdmin) {
                                ft.show(((MyProfileActivity) fragment.getActivity()).getAdminFragment()).commit();
                            } else {
                                ft.show(((MyProfileActivity) fragment.getActivity()).getMyProfileFragment()).commit();
                            }

                        } else {
                            fragment.deviceAdapter.notifyDataSetChanged();
                        }


                    }

                }
            });

        }
    }

    /**
     * Failure callback. It only logs, so the list and UI keep their current state.
     */
    @Override
    public final void a(int responseCode, String errorText) {
        LogManager.instance.log(
                "MyDeviceSettingsFragment" + ":" + "sendRequestGetAddressBook()" + ":" + "sendUpdateRequest()" + ":" + "onRequestFailed" + " " + "error" + ": " + errorText + " " + "responseCode" + ": " + responseCode);

    }
}

/*
 * Receives the full profile fetched after a block, deactivate or set-admin action. Outside admin
 * mode it rebuilds the device list from the stored profile JSON and redraws the rows. In admin
 * mode it only logs, leaving the refresh to AddressBookUpdateListener. Errors are only logged.
 */
package com.talsatix.ui.frag;

import com.talsatix.log.LogManager;
import com.talsatix.contacts.ContactInfo;
import com.talsatix.contacts.profile.ProfileCallback;

final class FullProfileListener extends ProfileCallback {

    final MyDeviceSettingsFragment fragment;

    FullProfileListener(MyDeviceSettingsFragment myDeviceSettingsFragment) {
        fragment = myDeviceSettingsFragment;
    }

    @Override
    public final void onError(int errorCode, String error) {
        LogManager.instance.log((MyDeviceSettingsFragment.TAG) + "sendRequestGetFullProfile" + " " + "getMyFullProfile" + ": " + "onRequstFailed" + " " + "getDeviceFullProfile if failed with error code" + " " + errorCode + " " + error);

    }

    @Override
    public final void onProfileLoaded(ContactInfo info) {
        LogManager.instance.log((MyDeviceSettingsFragment.TAG) + "sendRequestGetFullProfile" + " " + "getMyFullProfile"
                + " " + "onRequstSucceded");
        // Admin lists come from the contacts table, so this path leaves them alone.
        if (!(fragment.isAdmin)) {
            fragment.reloadDevices();
            fragment.deviceAdapter.notifyDataSetChanged();
        }
    }
}

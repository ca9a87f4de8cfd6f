/*
 * Handles the result of ProfileApi.updateGroupAdmin, started from the set-admin confirm dialog. On
 * success it requests the full profile unless the miniserver flag is set, and always requests a
 * remote address book update. Then, if the fragment is still attached, it pops the back stack,
 * shows MyProfileActivity's profile fragment and shows a success toast. On failure it logs and
 * shows a failure toast.
 */
package com.talsatix.ui.frag;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.addressbook.AddressBookUpdater;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.profile.EmptyCallback;
import com.talsatix.contacts.profile.FullProfileCallback;
import com.talsatix.contacts.profile.ProfileApi;
import com.talsatix.dto.ContactDTO;
import com.talsatix.log.LogManager;
import com.tortanor.ui.MyProfileActivity;

final class SetAdminListener extends EmptyCallback {

    /**
     * Passed on to the refresh listeners; its activity is used to leave the screen.
     */
    final MyDeviceSettingsFragment fragment;

    SetAdminListener(MyDeviceSettingsFragment myDeviceSettingsFragment) {
        fragment = myDeviceSettingsFragment;
    }

    @Override
    public final void onSuccess() {
        LogManager.instance.log(MyDeviceSettingsFragment.TAG + "setUserAsAdmin(): " + "Succeed");
        LogManager.instance.log(MyDeviceSettingsFragment.TAG + "sendRequestGetFullProfile" + " " + "getMyFullProfile");
        if (!FeatureConfig.getBoolean2("should_profile_settings_use_connection_to_miniserver")) {
            ProfileApi.getFullProfile(new FullProfileCallback(new FullProfileListener(fragment)));
        }
        // Update address book
        AddressBookUpdater.sendUpdateRequest(ContactDTO.ContactSource.REMOTE_AB, new AddressBookUpdateListener(fragment));
        // The refresh requests above are sent even when the fragment is detached. This check
        // guards only the steps that need its activity and resources.
        if (!fragment.isAdded()) {
            return;
        }
        FragmentManager fragmentManager = fragment.getActivity().getSupportFragmentManager();
        MyDeviceSettingsFragment.popAllBackStackEntries(fragmentManager);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The profile fragment is shown whatever isAdmin holds; the admin fragment is never shown
        // here.
        fragmentTransaction.show(((MyProfileActivity) fragment.getActivity()).getMyProfileFragment()).commit();
        Toast.makeText(KandyApplication.getInstance().getAppContext(), fragment.getString(R.string.device_settings_activity_set_admin_succeed), Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void onError(int error, String text) {
        LogManager.instance.log(MyDeviceSettingsFragment.TAG + "setUserAsAdmin(): " + "Failed with error" + ": " + text + " " + "error code" + ": " + error);
        // Uses the application context, so the failure toast does not depend on the fragment being
        // attached.
        Toast.makeText(KandyApplication.getInstance().getAppContext(),
                KandyApplication.getInstance().getAppContext().getString(R.string.device_settings_activity_set_admin_failed), Toast.LENGTH_SHORT).show();
    }
}

/*
 * Sends a choice from a device's popup menu to the fragment. The device is read back from the
 * options icon's tag, which DeviceListAdapter sets for each row. Block and unblock call
 * blockDevice directly. Admin and deactivate first open a confirm dialog, passing the menu id that
 * its OK button checks.
 */
package com.talsatix.ui.frag;

import android.support.annotation.NonNull;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;

import com.talsatix.R;
import com.talsatix.contacts.AlienContactDevice;

final class DeviceMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

    final MyDeviceSettingsFragment fragment;
    /**
     * The clicked options icon; its tag holds the row's AlienContactDevice.
     */
    final View view;

    DeviceMenuItemClickListener(MyDeviceSettingsFragment myDeviceSettingsFragment, View view) {
        fragment = myDeviceSettingsFragment;
        this.view = view;
    }

    @Override
    public final boolean onMenuItemClick(@NonNull MenuItem item) {
        AlienContactDevice device = (AlienContactDevice) view.getTag();
        switch (item.getItemId()) {
            case R.id.device_menu_admin:
                // Both the title and the text are formatted with the list key as their only
                // argument.
                fragment.showConfirmDialog(R.id.device_menu_admin, String.format(fragment.getString(R.string.admin_settings_set_user_as_admin_alert_title), new Object[]{fragment.deviceSettings.getKey()}), String.format(fragment.getString(R.string.admin_settings_set_user_as_admin_alert_text), new Object[]{fragment.deviceSettings.getKey()}), device);
                break;
            case R.id.device_menu_block:
                // Passing false blocks and true unblocks; BlockDeviceListener later stores this
                // value as the device's primary flag.
                fragment.blockDevice(device, false);
                break;

            case R.id.device_menu_unblock:
                fragment.blockDevice(device, true);
                break;

            case R.id.device_menu_deactivate:
                // The title uses the list key, while the text gets the app name as both format
                // arguments.
                fragment.showConfirmDialog(R.id.device_menu_deactivate, String.format(fragment.getString(R.string.admin_settings_deactivate_device_alert_title), new Object[]{fragment.deviceSettings.getKey()}), String.format(fragment.getString(R.string.admin_settings_deactivate_device_alert_text), new Object[]{fragment.getString(R.string.app_name), fragment.getString(R.string.app_name)}), device);
                break;

        }
        // Returns false, reporting the click as not consumed; the action has already started
        // above.
        return false;
    }
}

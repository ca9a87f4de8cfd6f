/*
 * Opens a popup menu for one device row. The menu resource depends on the fragment's admin mode
 * and the device's primary flag, giving four possible menus. In admin mode, the first item's title
 * is built from the list key. That item is disabled when the device id equals the current
 * username. Menu clicks go to DeviceMenuItemClickListener together with the same view.
 */
package com.talsatix.ui.frag;

import android.support.annotation.NonNull;
import android.support.v7.widget.PopupMenu;
import android.view.MenuInflater;
import android.view.View;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.contacts.AlienContactDevice;

final class DeviceOptionsClickListener implements View.OnClickListener {

    /**
     * Reaches the fragment through the adapter for its activity, admin flag and device list.
     */
    final DeviceListAdapter adapter;
    final AlienContactDevice device;

    DeviceOptionsClickListener(DeviceListAdapter deviceListAdapter, AlienContactDevice device) {
        adapter = deviceListAdapter;
        this.device = device;
    }

    @Override
    public final void onClick(@NonNull View view) {
        PopupMenu popupMenu = new PopupMenu(
                adapter.fragment.getActivity(), view);
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        boolean isAdmin = adapter.fragment.isAdmin;

        int menuResId;
        boolean isPrimary = device.isPrimary();

        // Admin and not primary uses unblock_admin, admin and primary uses block_admin, not admin
        // and not primary uses unblock, and everything else uses block.
        if ((isAdmin) && (!isPrimary)) {
            menuResId = R.menu.device_settings_unblock_admin;
        } else if ((isAdmin) && (isPrimary)) {
            menuResId = R.menu.device_settings_block_admin;
        } else if ((!isAdmin) && (!isPrimary)) {
            menuResId = R.menu.device_settings_unblock;
        } else {
            menuResId = R.menu.device_settings_block;
        }
        menuInflater.inflate(menuResId, popupMenu.getMenu());
        if (isAdmin) {
            String menuLabel = String.format(adapter.fragment.getString(R.string.device_settings_activity_menu_admin), adapter.fragment.deviceSettings.getKey());
            // getItem(0) relies on the admin menus listing the item to retitle first.
            popupMenu.getMenu().getItem(0).setTitle(menuLabel);
            // getDeviceId must be non-null here, since equals is called on it.
            if (device.getDeviceId().equals(KandyApplication.getInstance().getUsername()))
                popupMenu.getMenu().getItem(0).setEnabled(false);
        }
        popupMenu.setOnMenuItemClickListener(new DeviceMenuItemClickListener(adapter.fragment, view));
        popupMenu.show();
    }
}

/*
 * Supplies the fragment's devices list to the device ListView. Each row shows the device name, a
 * blocked label that is hidden for primary devices, and an options icon. Clicking the icon opens
 * that device's popup menu through DeviceOptionsClickListener. Rows are recycled, with a
 * DeviceViewHolder stored as each row's tag.
 */
package com.talsatix.ui.frag;

import android.annotation.SuppressLint;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsatix.R;
import com.talsatix.contacts.AlienContactDevice;

final class DeviceListAdapter extends BaseAdapter {

    /**
     * Every call reads fragment.devices. onCreateView must assign that list before the ListView
     * asks for rows, and later changes show only after notifyDataSetChanged.
     */
    final MyDeviceSettingsFragment fragment;

    DeviceListAdapter(MyDeviceSettingsFragment myDeviceSettingsFragment) {
        fragment = myDeviceSettingsFragment;
    }

    @Override
    public final Object getItem(int position) {
        return getDevice(position);
    }

    @Override
    public final int getCount() {
        return fragment.devices.size();
    }

    /**
     * There is no bounds check; the position comes from the ListView and must be below getCount.
     */
    private AlienContactDevice getDevice(int position) {
        return fragment.devices.get(position);
    }

    @Override
    @SuppressLint("InflateParams")
    @Nullable
    public final View getView(final int position, @Nullable View convertView, ViewGroup parent) {
        AlienContactDevice device = getDevice(position);
        MyDeviceSettingsFragment.DeviceViewHolder holder;
        // The icon's tag and click listener are bound to this position's device on every call, so
        // a recycled row acts on the device it now shows.
        if (convertView == null) {
            // The row is inflated with a null parent, hence the lint suppression, so layout params
            // from the XML root are not applied.
            convertView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.settings_item, null);
            ((ImageView) convertView.findViewById(R.id.ivOptions)).setVisibility(View.VISIBLE);
            ((TextView) convertView.findViewById(R.id.tvSettingDesc)).setVisibility(View.VISIBLE);
            holder = new MyDeviceSettingsFragment.DeviceViewHolder();
            holder.titleView = ((TextView) convertView.findViewById(R.id.tvSettingTitle));
            holder.blockedView = ((TextView) convertView.findViewById(R.id.tvBlocked));
            convertView.setTag(holder);
        } else {
            // A recycled row reuses the holder created at inflation instead of looking its views
            // up again.
            holder = (MyDeviceSettingsFragment.DeviceViewHolder) convertView.getTag();
        }
        ((ImageView) convertView.findViewById(R.id.ivOptions)).setTag(device);
        ((ImageView) convertView.findViewById(R.id.ivOptions)).setOnClickListener(new DeviceOptionsClickListener(this, device));
        // A null entry returns the row unchanged, still showing the title and label it had before.
        if (device != null) {
            String deviceName = device.getDeviceName();
            if (holder.titleView != null) {
                holder.titleView.setText(deviceName);
                holder.titleView.setTag(device.getContactId());
            }
            if (holder.blockedView != null) {
                // The blocked label is hidden for primary
                // devices.
                holder.blockedView.setVisibility(device.isPrimary() ? View.GONE : View.VISIBLE);
            }
        }
        return convertView;
    }

    @Override
    public final long getItemId(int position) {
        // The id is the position, so an item's id shifts when earlier items are removed.
        return position;
    }
}

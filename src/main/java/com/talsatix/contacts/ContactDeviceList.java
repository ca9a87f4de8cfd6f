/*
 * Groups the devices of one contact under a key and display value, with a free-form status string.
 * Devices accumulate through addDevices until clearDevices empties them. getDevices returns the
 * same list object, so changes a caller makes to it show up here.
 */
package com.talsatix.contacts;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;

public final class ContactDeviceList {

    private String key;
    private String value;
    private String status;
    private ArrayList<AlienContactDevice> devices;


    public ContactDeviceList(String id, String name) {
        this.key = id;
        this.value = name;
        devices = new ArrayList<AlienContactDevice>();
    }

    public final void setStatus(String status) {
        this.status = status;
    }

    public final String getStatus() {
        return status;
    }

    /**
     * Appends in iteration order with no duplicate check, so adding the same list twice stores
     * each device twice.
     */
    public final void addDevices(@NonNull ArrayList<AlienContactDevice> contactDevices) {
        Iterator<AlienContactDevice> iter = contactDevices.iterator();
        AlienContactDevice device;
        while (iter.hasNext()) {
            device = iter.next();
            devices.add(device);
        }
    }

    public final void clearDevices() {
        devices.clear();

    }

    public final ArrayList<AlienContactDevice> getDevices() {
        return devices;
    }

    public final String getKey() {
        return this.key;
    }

    public final String getValue() {
        return this.value;
    }

    public final void setKey(String newKey) {
        this.key = newKey;
    }
}

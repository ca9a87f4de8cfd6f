/*
 * Keeps the newest device location in lastLocation for one GoogleMap. start fills it from the
 * providers' last known fixes and registers this object for GPS and network updates on the main
 * looper. onLocationChanged then replaces it as fixes arrive. The first known location animates
 * the camera once. createCameraUpdate, getLastLocationCopy and shareLocationWithContacts all read
 * that shared field, so they return nothing useful until start or an update has set it. stop
 * unregisters the listener.
 */
package com.talsatix.ui;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.talsatix.ContactFactory;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.chat.ChatLocationMessageItem;
import com.talsatix.chat.ChatMessageItem;
import com.talsatix.contacts.Contact;
import com.talsatix.log.LogManager;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Follows the device location for a map (GPS and network providers) between start and stop,
 * moves the map camera to it, and shares it as a location message.
 */
public class MapViewHelper implements LocationListener {

    /** Zoom of the camera moved to the device location. */
    private static final float LOCATION_ZOOM = 15f;
    /**
     * Passed to requestLocationUpdates as the minimum time (5000 ms) and distance (10 m) between
     * updates.
     */
    private static final long MIN_UPDATE_TIME_MS = 5000;
    private static final float MIN_UPDATE_DISTANCE_M = 10f;

    private final GoogleMap googleMap;
    /**
     * getSystemService may return null, so start and stop each check it before use.
     */
    @Nullable
    private final LocationManager locationManager;
    @Nullable
    private Location lastLocation;
    /**
     * Set after the first animateCamera and never reset, so later fixes, or a second start, do not
     * move the camera again.
     */
    private boolean cameraMoved;

    public MapViewHelper(@NonNull Context context, @NonNull GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The static map image of a point, e.g. for a location message's thumbnail.
     */
    @NonNull
    public static String buildThumbnailUrl(int zoomLevel, double latitude, double longitude) {
        // Locale.US keeps a dot as the decimal separator, e.g. latitude 51.5 and longitude -0.1
        // give "51.500000,-0.100000". A locale that uses a decimal comma would put extra commas
        // into the point.
        String point = String.format(Locale.US, "%f,%f", latitude, longitude);
        return "https://maps.googleapis.com/maps/api/staticmap?center=" + point + "&zoom=" + zoomLevel
                + "&size=400x300&markers=" + point;
    }

    /**
     * Starts following the location; the best last known location is used at once.
     */
    public void start() {
        if (locationManager == null) {
            return;
        }
        try {
            // GPS is checked before network, and disabled providers are skipped entirely.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.isProviderEnabled(provider)) {
                    Location known = locationManager.getLastKnownLocation(provider);
                    // The newest fix by getTime wins, including against a location already held.
                    // For example, GPS at time 1000 and network at 2000 leaves the network fix.
                    if (known != null && (lastLocation == null || known.getTime() > lastLocation.getTime())) {
                        lastLocation = known;
                    }
                    // Updates are delivered on the main looper, so the callbacks touch
                    // lastLocation and cameraMoved on the main thread.
                    locationManager.requestLocationUpdates(provider, MIN_UPDATE_TIME_MS, MIN_UPDATE_DISTANCE_M, this, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            // A missing permission ends the loop at the failing call. Any fix found before that
            // point is still used for the camera below.
            LogManager.logger.warn("MapViewHelper:start3 no location permission " + e);
        }
        // Moves the camera at once if a last known fix was found; otherwise the first
        // onLocationChanged does it.
        moveCameraOnce();
    }

    public void stop() {
        if (locationManager != null) {
            // Unregisters from every provider. lastLocation and cameraMoved keep their values, so
            // a later start will not move the camera again.
            locationManager.removeUpdates(this);
        }
    }

    /**
     * A camera move to the device location, or null while it is unknown.
     */
    @Nullable
    public CameraUpdate createCameraUpdate() {
        if (lastLocation == null) {
            return null;
        }
        return CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), LOCATION_ZOOM);
    }

    @Nullable
    public Location getLastLocationCopy() {
        // A copy, so changes made by the caller do not reach the held location.
        return lastLocation == null ? null : new Location(lastLocation);
    }

    /**
     * Sends the device location as a location message to each contact. False when the location
     * is unknown or no contact was given.
     */
    public boolean shareLocationWithContacts(@Nullable ArrayList<Contact> contacts) {
        // An empty list is treated like a null one and returns false without sending anything.
        if (lastLocation == null || contacts == null || contacts.isEmpty()) {
            LogManager.logger.warn("MapViewHelper:shareLocationWithContacts nothing to share, location=" + lastLocation);
            return false;
        }
        for (Contact contact : contacts) {
            // A contact with a userId is resolved by id and name; any other contact is resolved by
            // its phone number.
            GsmContact session = contact.userId != null
                    ? ContactFactory.resolveContact(contact.userId, contact.name)
                    : ContactFactory.resolveContact(contact.phone);
            // Unresolved contacts are logged and skipped. The method still returns true even if
            // every contact was skipped.
            if (session == null) {
                LogManager.logger.error("MapViewHelper:shareLocationWithContacts no contact for " + contact.describe());
                continue;
            }
            // Each recipient gets its own list holding one location item built from the current
            // fix.
            ArrayList<ChatMessageItem> items = new ArrayList<>();
            items.add(new ChatLocationMessageItem(lastLocation.getLongitude(), lastLocation.getLatitude()));
            KandyApplication.getInstance().getImManager().sendMessage(null, session, items, null);
        }
        return true;
    }

    private void moveCameraOnce() {
        CameraUpdate update = createCameraUpdate();
        if (!cameraMoved && update != null) {
            googleMap.animateCamera(update);
            cameraMoved = true;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix replaces the held location, whatever its provider or accuracy.
        lastLocation = location;
        moveCameraOnce();
    }

    /**
     * Provider status and enable or disable callbacks are ignored; only onLocationChanged changes
     * this object's state.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}

package com.talsatix.ui.register;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.Nullable;

import com.talsatix.KandyApplication;
import com.talsatix.comm.country.Country;
import com.talsatix.comm.country.CountryCodeResolver;
import com.talsatix.log.LogManager;

import java.util.Locale;

/**
 * Finds the user's country from the last known location before registration and stores its
 * two-letter code as COUNTRY_TWO_LETTER_CODE, which the registration screens preselect. A code the
 * user already chose is kept.
 */
public final class CountryCodeTask {

    public void requestCountryCode() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Location location = getLastKnownLocation();
                if (location == null) {
                    LogManager.logger.info("CountryCodeTask:requestCountryCode no location known");
                    return;
                }
                Country country = new CountryCodeResolver(location.getLatitude(), location.getLongitude()).resolveCountry();
                if (country == null || country.getShortName() == null) {
                    return;
                }
                SharedPreferences prefs = KandyApplication.getInstance().getStartPreferences();
                if (!prefs.contains("COUNTRY_TWO_LETTER_CODE")) {
                    String code = country.getShortName().toUpperCase(Locale.US);
                    LogManager.logger.info("CountryCodeTask:requestCountryCode country " + code);
                    prefs.edit().putString("COUNTRY_TWO_LETTER_CODE", code).apply();
                }
            }
        }, "CountryCodeTask").start();
    }

    @Nullable
    private static Location getLastKnownLocation() {
        LocationManager manager = (LocationManager) KandyApplication.getInstance().getAppContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                LogManager.logger.warn("CountryCodeTask:getLastKnownLocation no permission for " + provider);
            }
        }
        return best;
    }
}

/*
 * Resolves the country for one pair of coordinates, which are fixed when the object is built.
 * resolveCountry first asks the Android Geocoder for a single address. Only if that yields null
 * does it request a JSON geocoding response from a URL template read from FeatureConfig, then
 * scans it for an address component typed "country". Each failure is logged and turned into a null
 * result rather than a thrown exception, so callers must handle a null Country. Both lookups make
 * blocking calls on the calling thread.
 */
package com.talsatix.comm.country;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.support.annotation.Nullable;

import com.talsatix.KandyApplication;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Country info resolver.<br>
 * Fetch country code considering some conditions.
 *
 */
public final class CountryCodeResolver {

    /**
     * Set once in the constructor and never changed; both lookup paths read the same pair.
     */
    private double latitude;
    private double longitude;
    /**
     * Built with Locale.US, so the country names the Geocoder returns are in that locale rather
     * than the device's.
     */
    private Geocoder geocoder;

    /**
     * Constructor
     *
     * @param latitude
     * @param longitude
     */
    public CountryCodeResolver(double latitude, double longitude) {
        // The context comes from the application singleton, not from the caller, so no Context
        // parameter is needed.
        Context context = KandyApplication.getInstance().getAppContext();
        geocoder = new Geocoder(context, Locale.US);
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Resolving country by coordinates latitude and longitude
     *
     * @return {@link Country} as result of function
     */
    @Nullable
    public final Country resolveCountry() {
        Country country = null;
        // An exact 0.0 in either coordinate counts as "no location" and returns null before any
        // lookup runs. For example, (51.5, 0.0) yields null.
        if (latitude == 0.0 || longitude == 0.0) {
            LogManager.logger.info("CountryCodeTask:execute return no latitude | longtitude availble");
            return null;
        }
        LogManager.logger.info("CountryCodeTask:execute try to get country code from Geocoder ...");
        // The web lookup runs only when the Geocoder path returns null. A Country whose fields are
        // null is still non-null, so it does not trigger the fallback.
        country = fetchCountryFromGeocoder();
        if (country == null) {
            LogManager.logger.info("CountryCodeTask:execute try to get country code from web server ...");
            country = fetchCountryFromWebServer();
        }
        return country;
    }

    /**
     * Get country code from WEB server by coordinates
     *
     * @return {@link Country} as result of function
     */
    private Country fetchCountryFromWebServer() {
        // Only the web path range-checks the coordinates. The Geocoder path instead relies on
        // catching IllegalArgumentException.
        boolean isValidCoordinates = true;
        if (latitude < -90 || latitude > 90) {
            LogManager.logger.error("CountryCodeTask:isValidCoordinates" + "latitude=" + latitude + " latitude is less than -90 or greater than 90");
            isValidCoordinates = false;
        } else if (longitude < -180 || longitude > 180) {
            LogManager.logger.info("CountryCodeTask:isValidCoordinates" + "longitude=" + longitude + " longitude is less than -180 or greater than 180");
            isValidCoordinates = false;
        }
        if (!isValidCoordinates) {
            return null;
        }
        // The configured template must take two format arguments, in latitude then longitude
        // order.
        String url = String.format(FeatureConfig.getString("get_external_service_location_url"), latitude, longitude);
        URLConnection connection;
        BufferedInputStream bufferedInputStream = null;
        String jsonString = null;
        Country country = null;


        try {
            // Reads the whole response line by line and drops the line breaks, which the JSON
            // parser tolerates.
            connection = new URL(url).openConnection();
            bufferedInputStream = new BufferedInputStream(connection.getInputStream());
            BufferedReader br = new BufferedReader(new InputStreamReader(bufferedInputStream));
            StringBuffer sb = new StringBuffer();
            String data;
            while ((data = br.readLine()) != null) {
                sb.append(data);
            }
            jsonString = sb.toString();
            if (jsonString == null) {
                LogManager.logger.error("CountryCodeTask:getCountryCodeFromWebServer: failed to get server response");
            }
            try {
                // JSON errors are caught here. They are logged, and the method goes on to return
                // whatever country was found before the error, or null.
                JSONObject jsonObject = new JSONObject(jsonString);
                LogManager.logger.info("CountryCodeTask:getCountryCodeFromWebServer jsonObject:" + jsonObject.toString(1));
                String status = jsonObject.getString("status");
                // Any status other than "OK" returns null at once; the finally block still closes
                // the stream.
                if (!"OK".equals(status)) {
                    LogManager.logger.error("CountryCodeTask:getCountryCodeFromWebServer failed to parse responce from Google GeoCode Response " + "status=" + status);
                    return null;
                }
                JSONArray results = jsonObject.getJSONArray("results");
                // Every result and every component is scanned with no early exit, so the last
                // component typed "country" wins. For example, two results that both list a
                // country give the Country built from the second.
                for (int i = 0; i < results.length(); i++) {
                    JSONObject obj = results.getJSONObject(i);
                    JSONArray address_components = obj.getJSONArray("address_components");
                    for (int j = 0; j < address_components.length(); j++) {
                        JSONObject component = address_components.getJSONObject(j);
                        JSONArray types = component.getJSONArray("types");
                        String longname = null;
                        String shortName = null;
                        // The break ends only the scan of this component's types. The outer loops
                        // keep going.
                        for (int k = 0; k < types.length(); k++) {
                            String type = types.getString(k);
                            if (type.equalsIgnoreCase("country")) {
                                longname = component.getString("long_name");
                                shortName = component.getString("short_name");
                                break;
                            }
                        }
                        // long_name and short_name are read together, and getString throws if
                        // either is missing, so both are set whenever longname is non-null.
                        if (longname != null) {
                            country = new Country(shortName, longname);
                        }
                    }
                }
            } catch (JSONException e) {
                LogManager.logger.error("CountryCodeTask:getCountryCodeFromWebServer: " + e.getStackTrace().toString());
            }

            LogManager.logger.info("CountryCodeTask:getCountryCodeFromWebServer country = " + country);
            // The reader is closed only on this success path. On exceptions, the finally block
            // closes the underlying stream instead.
            br.close();
            return country;
        } catch (MalformedURLException e) {
            LogManager.logger.error("CountryCodeTask:getCountryCodeFromWebServer: " + e.getLocalizedMessage() + " " + e.getStackTrace().toString());
        } catch (IOException e) {
            LogManager.logger.error("CountryCodeTask:getCountryCodeFromWebServer: "
                    + e.getLocalizedMessage() + " "
                    + e.getStackTrace().toString());
        } finally {
            // The stream is null when openConnection or getInputStream failed, so there is nothing
            // to close then.
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    LogManager.logger.error("CountryCodeTask:getCountryCodeFromWebServer: " + e.getLocalizedMessage());
                }
            }
        }
        return country;
    }

    /**
     * Get country code by coordinates
     *
     * @return {@link Country} as result of function
     */
    private Country fetchCountryFromGeocoder() {
        Country country = null;
        try {
            // Requests at most one address. The list can come back empty, which is handled just
            // below.
            List<Address> geoAddresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (geoAddresses == null || geoAddresses.size() <= 0) {
                LogManager.logger.info("CountryCodeTask:getcountryCodeFromGeocoder failed to get counry code from geocoder; " + "no address found");
                return null;
            }

            Address address = geoAddresses.get(0);
            LogManager.logger.info("CountryCodeTask:getcountryCodeFromGeocoder found address=" + address);

            // Address getters can return null, and Country accepts them as they are, so a non-null
            // Country with null fields is possible.
            String codec = address.getCountryCode();
            String countryName = address.getCountryName();
            country = new Country(codec, countryName);
        } catch (IOException e) {
            LogManager.logger.error("CountryCodeTask:getcountryCodeFromGeocoder: " + e.getLocalizedMessage());
        } catch (IllegalArgumentException e) {
            LogManager.logger.error("CountryCodeTask:getcountryCodeFromGeocoder: " + e.getLocalizedMessage());
        }
        return country;
    }
}

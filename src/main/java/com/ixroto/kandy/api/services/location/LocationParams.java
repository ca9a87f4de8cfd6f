/*
 * Holds a location, a presence status and two country codes, all fixed at construction, and turns
 * them into a JSON request body. The getters only return the stored values. toJson writes
 * coordinates only when a location is present. Each remaining field is put in its own try, so one
 * failed put is logged without stopping the rest.
 */
package com.ixroto.kandy.api.services.location;

import android.location.Location;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.response.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link LocationParams} represents location parameters.
 */
public final class LocationParams extends RequestParams {
  private Location location;

  private PresenceStatus status;

  private String countryShortCode;

  private String countryLongCode;

  /**
   * Creates location params
   * 
   * @param location
   * @param status
   * @param countryShortCode
   * @param countryLongCode
   */
  public LocationParams(Location location, PresenceStatus status, String countryShortCode,
      String countryLongCode) {
    super();
    this.location = location;
    this.status = status;
    this.countryShortCode = countryShortCode;
    this.countryLongCode = countryLongCode;
  }

  /**
   * @return the location
   */
  public final Location getLocation() {
    return location;
  }

  /**
   * @return the status
   */
  public final PresenceStatus getStatus() {
    return status;
  }

  /**
   * @return the countryShortCode
   */
  public final String getCountryShortCode() {
    return countryShortCode;
  }

  /**
   * @return the countryLongCode
   */
  public final String getCountryLongCode() {
    return countryLongCode;
  }

  public final JSONObject toJson() {
    JSONObject jsonObject = new JSONObject();
    // Without a location, no latitude, longitude or accuracy keys are written at all.
    if (location != null) {
      try {
        // All three coordinates share one try, so a failure on one, such as a NaN latitude
        // rejected by put, skips the keys after it.
        jsonObject.put("latitude", location.getLatitude());
        jsonObject.put("longitude", location.getLongitude());
        jsonObject.put("accuracy_meters", location.getAccuracy());
      } catch (JSONException e) {
        KandyLog.logError("KandyLocationParams",
            "toJSON:  " + e.getLocalizedMessage(), e);
      }
    }
    try {
      // The status is stored as the enum itself. A null status, like a null country code, makes
      // JSONObject.put remove the key rather than add it.
      jsonObject.put("location_status", status);
    } catch (JSONException e) {
      KandyLog.logError("KandyLocationParams",
          "toJSON:  " + e.getLocalizedMessage(), e);
    }
    try {
      jsonObject.put("country_short_code", countryShortCode);
    } catch (JSONException e) {
      KandyLog.logError("KandyLocationParams",
          "toJSON:  " + e.getLocalizedMessage(), e);
    }
    try {
      jsonObject.put("country_long_code", countryLongCode);
    } catch (JSONException e) {
      KandyLog.logError("KandyLocationParams",
          "toJSON:  " + e.getLocalizedMessage(), e);
    }
    return jsonObject;
  }
}

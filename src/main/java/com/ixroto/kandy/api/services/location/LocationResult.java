package com.ixroto.kandy.api.services.location;

import com.ixroto.kandy.api.services.events.EventHandler;

/**
 * An abstract definition of a LocationResult to be handled in the context of a
 * LocationCallback.
 * <p>
 * The developer can override this LocationResult to receive the country codes.
 */
public abstract class LocationResult extends EventHandler {

  /**
   * Receives the country codes of the current user. Implement it to consume the result of
   * onLocationStatus.
   */
  public abstract void handleCountry(CountryCodes countryCodes);
}

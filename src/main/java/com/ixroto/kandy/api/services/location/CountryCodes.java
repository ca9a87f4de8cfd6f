package com.ixroto.kandy.api.services.location;

/**
 * The short and long representation of a country code.
 */
public interface CountryCodes {
  /**
   * Returns the short representation of a country code
   * 
   * @return The short country code
   */
  public String getShortCode();

  /**
   * Returns the long representation of a country code
   * 
   * @return The long country code
   */
  public String getLongCode();
}

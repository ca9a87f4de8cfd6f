/*
 * Holds a user's registration and provisioning state, parsed from a JSON reply with
 * registration_data and provision_data sections. loadFromJson sets each field from its own key
 * inside its own try. A missing or mistyped key is logged, that field keeps its earlier value, and
 * the rest still load; a missing section skips all of its keys. Only the device counts, the
 * allow-registration flag, the provisioned flag and the nested provision object can be read back.
 * The single-letter methods return those same values for ProvisionInfo.
 */
package com.ixroto.kandy.api.services.events;

import com.ixroto.kandy.api.error.KandyLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Information about user provisioning
 */
public final class UserProvisionInfo implements ProvisionInfo
{
	/**
	 * Read from provision_data.user_id; null until loaded.
	 */
	private String userId;
	/**
	 * Read from registration_data.number_of_registered_devices; stays 0 when absent.
	 */
	private int registeredDeviceCount = 0;
	/**
	 * Read from registration_data.maximum_allowed_registered_devices.
	 */
	private int maxRegisteredDevices = 0;
	/**
	 * Read from registration_data.is_registered. It is separate from isProvisionRegistered, which
	 * reads a key of the same name inside provision_data.
	 */
	private boolean isRegistered = false;
	/**
	 * Kept as the raw string sent by the server, with no parsing.
	 */
	private String registrationTimestamp;
	/**
	 * Read from registration_data.allow_registration; false when absent.
	 */
	private boolean allowRegistration = false;
	/**
	 * Read from provision_data.is_provisioned.
	 */
	private boolean isProvisioned = false;
	private boolean isProvisionRegistered = false;
	/**
	 * Raw timestamp strings. Their millisecond forms come from separate keys and are not derived
	 * from these.
	 */
	private String provisionTimestamp;
	private String modifyProvisionTimestamp;
	private String deprovisionTimestamp;
	/**
	 * Read with getLong from the matching _millis keys; stays 0 when absent.
	 */
	private long provisionTimestampMillis;
	private long modifyProvisionTimestampMillis;
	private long deprovisionTimestampMillis;
	/**
	 * Raw string from provision_data.first_registration_timestamp.
	 */
	private String firstRegistrationTimestamp;
	/**
	 * Raw string from provision_data.deactivate_timestamp.
	 */
	private String deactivateTimestamp;
	private long firstRegistrationTimestampMillis;
	private long deactivateTimestampMillis;
	/**
	 * Read from provision_data.last_registered_device_name.
	 */
	private String lastRegisteredDeviceName;
    /**
     * The user_data object inside provision_data, kept as the same instance and not copied.
     */
    private JSONObject userJson;
    /**
     * The provision_data object nested inside the outer provision_data section, not the section
     * itself; getProvisionData returns it.
     */
    private JSONObject provisionJson;


	/**
	 * Constructor
	 */
	public UserProvisionInfo() {}
	
	
	/**
	 * Gets the count of registered devices
	 * @return count of registered devices
	 */
	public final int getRegisteredDeviceCount()
	{
		return this.registeredDeviceCount;
	}
	
	
	/**
	 * Loads data from JsonObject
	 * @param json source json object
	 */
    public final void loadFromJson(JSONObject json)
    {
        // The whole input object is written to the debug log before parsing.
        KandyLog.logDebug("KandyUserProvisionInfo","fromJSON: json: " +json);
        UserProvisionInfo info = this;
        JSONObject registrationData = null;

        try
            {
                 // getJSONObject throws when the key is missing or not an object. That leaves
                 // registrationData null, so the entire registration block is skipped.
                 registrationData = json.getJSONObject("registration_data");
            }
		      catch (JSONException e)
                {
                      KandyLog.logWarn("KandyUserProvisionInfo","fromJSON:  " + e.getLocalizedMessage(),e);
                }

        if (registrationData != null)
        {
        	try
	            {
                    // getBoolean accepts a boolean or the strings true and false. Anything else
                    // throws, is logged, and leaves the earlier value.
                    info.isRegistered = registrationData.getBoolean("is_registered");
	                
	            }
               catch (JSONException e)
                    {
                     KandyLog.logWarn("KandyUserProvisionInfo","fromJSON:  " + e.getLocalizedMessage(),e);
                    }

           try
                {
                    // A missing key throws and is logged, and the field stays as it was (null on a
                    // new object).
                    info.registrationTimestamp = registrationData.getString("registration_timestamp");

                }
               catch (JSONException e)
                {
                    KandyLog.logWarn("KandyUserProvisionInfo","fromJSON:  " + e.getLocalizedMessage(),e);
                }


        	try
        	    {
        	    // getInt also accepts a numeric string; a missing key keeps the earlier count.
        	    info.registeredDeviceCount = registrationData.getInt("number_of_registered_devices");

	            }
               catch (JSONException e)
                {

                    KandyLog.logWarn("KandyUserProvisionInfo","fromJSON:  " + e.getLocalizedMessage(),e);
                }
        	try
        	    {
        	    // Same rule as the registered count; a missing key keeps the earlier maximum.
        	    info.maxRegisteredDevices = registrationData.getInt("maximum_allowed_registered_devices");

	            }
                catch (JSONException e)
                {
                    KandyLog.logWarn("KandyUserProvisionInfo","fromJSON:  " + e.getLocalizedMessage(),e);
                }

        	try
        	    {
        	        // The last registration key; a failure here leaves the other registration
        	        // fields already set.
        	        info.allowRegistration = registrationData.getBoolean("allow_registration");
	            }
                catch(JSONException e)
                {
                    KandyLog.logWarn("KandyUserProvisionInfo","fromJSON:  " + e.getLocalizedMessage(),e);
                }
            }

        JSONObject provisionData = null;

        try
            {
                // This section is read whether or not registration_data was present. When it is
                // missing, every provisioning field stays unchanged.
                provisionData = json.getJSONObject("provision_data");
            }
        catch (JSONException e)
            {
                KandyLog.logWarn("KandyUserProvisionInfo","fromJSON:  " + e.getLocalizedMessage(),e);
                }

        if (provisionData != null)
        {
        	try
	            {
        		// Each key below is read on its own, so a missing user_id does not stop the
        		// timestamps from loading.
        		info.userId = provisionData.getString("user_id");
	                
	            }
               catch (JSONException e)
                    {
                    KandyLog.logWarn("KandyUserProvisionInfo","fromJSON:  " + e.getLocalizedMessage(),e);
                    }

        	try
                {
                    info.isProvisioned = provisionData.getBoolean("is_provisioned");

                }
               catch (JSONException e)
                {
                    KandyLog.logWarn("KandyUserProvisionInfo","fromJSON:  " + e.getLocalizedMessage(),e);
                }

        	try
                {
                    info.provisionTimestamp = provisionData.getString("provision_timestamp");

                }
               catch (JSONException e)
                    {
                    KandyLog.logWarn("KandyUserProvisionInfo","fromJSON:  " + e.getLocalizedMessage(),e);
                    }

        	try
	            {
	               info.modifyProvisionTimestamp = provisionData.getString("modify_provision_timestamp");
	                
	            }
               catch (JSONException e)
                    {
                    KandyLog.logWarn("KandyUserProvisionInfo","fromJSON:  " + e.getLocalizedMessage(),e);
                    }
        	
        	try
	            {
    	           info.deprovisionTimestamp = provisionData.getString("deprovision_timestamp");
	                
	            }
               catch(JSONException e)
                    {
                    KandyLog.logWarn("KandyUserProvisionInfo","fromJSON:  " + e.getLocalizedMessage(),e);
                    }
        	

        	try
                {
                    // getLong reads a number or a numeric string. The value is stored as sent,
                    // with no check against the string timestamp.
                    info.provisionTimestampMillis = provisionData.getLong("provision_timestamp_millis");

                }
               catch (JSONException e)
                    {
                    KandyLog.logWarn("KandyUserProvisionInfo","fromJSON:  " + e.getLocalizedMessage(),e);
                    }

        	try
                {
                    info.modifyProvisionTimestampMillis = provisionData.getLong("modify_provision_timestamp_millis");

                }
               catch (JSONException e)
                    {
                    KandyLog.logWarn("KandyUserProvisionInfo","fromJSON:  " + e.getLocalizedMessage(),e);
                    }

        	try
	            {
    	           info.deprovisionTimestampMillis = provisionData.getLong("deprovision_timestamp_millis");
	                
	            }
               catch(JSONException e)
                    {
                    KandyLog.logWarn("KandyUserProvisionInfo","fromJSON:  " + e.getLocalizedMessage(),e);
                    }

        	try
	            {
    	           // The same key name as in the registration block, but read from provision_data
    	           // into a different field.
    	           info.isProvisionRegistered = provisionData.getBoolean("is_registered");
	                
	            }
               catch(JSONException e)
                    {
                    KandyLog.logWarn("KandyUserProvisionInfo","fromJSON:  " + e.getLocalizedMessage(),e);
                    }

        	try
	            {
    	           info.firstRegistrationTimestamp = provisionData.getString("first_registration_timestamp");

	            }
               catch(JSONException e)
                    {
                    KandyLog.logWarn("KandyUserProvisionInfo","fromJSON:  " + e.getLocalizedMessage(),e);
                    }

        	try
	            {
    	           info.firstRegistrationTimestampMillis = provisionData.getLong("first_registration_timestamp_millis");

	            }
               catch(JSONException e)
                    {
                    KandyLog.logWarn("KandyUserProvisionInfo","fromJSON:  " + e.getLocalizedMessage(),e);
                    }

        	try
                {
                    info.deactivateTimestamp = provisionData.getString("deactivate_timestamp");

                }
               catch (JSONException e)
                    {
                    KandyLog.logWarn("KandyUserProvisionInfo","fromJSON:  " + e.getLocalizedMessage(),e);
                    }

        	try
                {
                    info.deactivateTimestampMillis = provisionData.getLong("deactivate_timestamp_millis");

                }
               catch (JSONException e)
                    {
                    KandyLog.logWarn("KandyUserProvisionInfo","fromJSON:  " + e.getLocalizedMessage(),e);
                    }

        	try
	            {
    	           info.lastRegisteredDeviceName = provisionData.getString("last_registered_device_name");
	                
	            }
               catch(JSONException e)
                    {
                    KandyLog.logWarn("KandyUserProvisionInfo","fromJSON:  " + e.getLocalizedMessage(),e);
                    }

        	try
                {
                    // A missing or non-object user_data keeps the earlier object reference.
                    info.userJson = provisionData.getJSONObject("user_data");

                }
               catch (JSONException e)
                    {
                    KandyLog.logWarn("KandyUserProvisionInfo","fromJSON:  " + e.getLocalizedMessage(),e);
                    }

            try
            {
                // The key provision_data is read again inside the section of the same name. The
                // JSON must nest it two levels deep for getProvisionData to return non-null.
                info.provisionJson = provisionData.getJSONObject("provision_data");
            }
            catch (JSONException e)
            {
                KandyLog.logWarn("KandyUserProvisionInfo", "fromJSON:  " + e.getLocalizedMessage(), e);
            }
        }    
    }


	/**
	 * Gets the max number of registered devices
	 * @return max number of registered devices
	 */
	public final int getMaxRegisteredDevices()
	{
		return this.maxRegisteredDevices;
	}


	/**
	 * Gets whether the registration is allowed or not
	 * @return true if allowed, false otherwise
	 */
	public final boolean isAllowRegistration()
	{
		return this.allowRegistration;
	}


	/**
	 * Gets whether user is provisioned or not
	 * @return true if provisioned, false otherwise
	 */
	public final boolean isProvisioned()
	{
		return this.isProvisioned;
	}


	/**
	 * Gets provision data
	 * @return provision data as json object
	 */
	public final JSONObject getProvisionData()
    {
        // Returns the stored object itself, or null when it was never loaded. Changes made to it
        // show up through this instance.
        return this.provisionJson;
    }

	/**
	 * The single-letter methods delegate in order to the count, maximum, allow flag, provisioned
	 * flag and provision data getters.
	 */
	@Override
	public final int a() {
		return getRegisteredDeviceCount();
	}

	@Override
	public final int b() {
		return getMaxRegisteredDevices();
	}

	@Override
	public final boolean c() {
		return isAllowRegistration();
	}

	@Override
	public final boolean d() {
		return isProvisioned();
	}

	@Override
	public final JSONObject e() {
		return getProvisionData();
	}
}

/*
 * Gives location callbacks one lazily created receiver that routes each event to the location
 * manager obtained from KandyCore. A status result goes to getCountryCode. An update goes, with
 * its parameters and VoidCallback, to getCountryCodeByRequest.
 */
package com.ixroto.kandy.location;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.api.services.location.LocationCallback;
import com.ixroto.kandy.api.services.location.LocationParams;
import com.ixroto.kandy.api.services.location.LocationResult;
import com.ixroto.kandy.core.KandyCore;

public final class LocationService implements LocationCallback {

	private static LocationService instance;

	/**
	 * initialize the component in lazy mode
	 */
	private LocationService() {
		KandyLog.logDebug("KandyLocationService", "initialize KandyLocationService");
	}
	
	/**
	 * Creates the singleton instance of KandyLocationService
	 */
	public synchronized static LocationService getInstance() {
		if(instance  == null){
			instance 	= new LocationService();
		}
		return instance;
	}
	
	@Override
	public final void onLocationStatus(LocationResult result) {
		// The result object is the only argument; nothing here inspects it or guards against null
		// before forwarding.
		KandyCore.getInstance().getComponents().getLocationManager().getCountryCode(result);

	}

	@Override
	public final void onLocationUpdated(LocationParams params,VoidCallback callback) {
		KandyCore.getInstance().getComponents().getLocationManager().getCountryCodeByRequest(params,callback);
	}
}

package com.ixroto.kandy.api.services.location;

import com.ixroto.kandy.api.services.events.VoidCallback;

/**
 * Location operations of the current user.
 */
public interface LocationCallback extends com.ixroto.kandy.api.KandySdk.Location {
  /**
   * Passes the location params of the user.
   * 
   * @param params The LocationParams of the user.
   * @param callback The callback that receives the result of the operation.
   */
  void onLocationUpdated(LocationParams params, VoidCallback callback);

  /**
   * Requests the country codes of the current user.
   * 
   * @param result The LocationResult that receives the country codes.
   */
  void onLocationStatus(LocationResult result);

  /** Reports the device's location. */
  @Override
  default void a(LocationParams params, com.ixroto.kandy.api.services.events.OperationCallback listener) {
    onLocationUpdated(params, com.ixroto.kandy.api.ApiAdapters.voidCallback(listener));
  }
}

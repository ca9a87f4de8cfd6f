/*
 * A message whose body is an Android Location.
 */
package com.ixroto.kandy.api.services.chats;

import android.location.Location;

public interface LocationMessage extends MessageBase, com.ixroto.kandy.api.services.c.LocationContent {
    Location getLocation();
}

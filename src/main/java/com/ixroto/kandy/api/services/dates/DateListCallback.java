/*
 * An abstract event handler whose subclasses receive a list of DateProvider results through
 * onDatesReceived.
 */
package com.ixroto.kandy.api.services.dates;

import com.ixroto.kandy.api.services.events.EventHandler;

import java.util.ArrayList;

public abstract class DateListCallback extends EventHandler{
    public abstract void onDatesReceived(ArrayList<DateProvider> dates);
}

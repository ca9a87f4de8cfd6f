package com.talsatix;

import com.talsatix.event.EventNotifier;

/**
 * The settings manager that the application class supplies: the screens to open, the managers to
 * create and the ids of the installed package.
 */
public interface ChatHost {

    public Class getActivityClass(int screen);

    public CallManager createCallManager();

    public EventNotifier createEventNotifier();

    public String getApplicationPackageName();

    public String getApplicationId();

    public String getPackageName();

    public String getMarketUrl();

}

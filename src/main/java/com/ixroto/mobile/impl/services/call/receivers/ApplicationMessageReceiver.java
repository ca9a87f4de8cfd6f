/*
 * Reacts to application lifecycle notifications for the call service by reading the eventType
 * field. Going to background pauses every active call, and returning to foreground resumes every
 * active call. When the notification Android service starts, the call service is told it has been
 * bound. Any other event type is ignored without a log entry, unlike the call receiver.
 */
package com.ixroto.mobile.impl.services.call.receivers;

import com.ixroto.mobile.MessageReceiver;
import com.ixroto.mobile.NotificationData;
import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.impl.services.call.Call;
import com.ixroto.mobile.impl.services.call.CallServiceBase;
import com.ixroto.mobile.impl.services.call.CallServiceProvider;

import java.util.Iterator;

public class ApplicationMessageReceiver extends MessageReceiver {

    private final static String TAG = "Application_MessageReceiver";


    public ApplicationMessageReceiver(String serviceID) {
        super(serviceID);
    }

    /**
     * A fresh lookup through the provider is made for each notification; because the method is
     * protected, a subclass can override it to supply another service.
     */
    protected CallServiceBase createCallService() {
        return CallServiceProvider.createCallService();
    }


    @Override
    public void handleNotification(NotificationData notification) {
        CallServiceBase service = createCallService();
        LogManager.log(Constants.LogLevel.TRACE, TAG, "started handleNotification");
        String eventType = notification.getDataString("eventType");
        LogManager.log(Constants.LogLevel.INFO, TAG, "Event Type is " + eventType);

        // Each branch returns after handling, so at most one event type is acted on per
        // notification.
        if("enteredBackGround".equals(eventType)) {
            LogManager.log(Constants.LogLevel.TRACE, TAG, "background !!!");
            //Get All active calls
            Iterator<Call> iterator = service.getActiveCalls().listIterator();
            while (iterator.hasNext()) {
                Call call = iterator.next();
                call.paused();
            }
            return;
        }
        if("comesForeGround".equals(eventType)) {
            LogManager.log(Constants.LogLevel.TRACE, TAG, "foreground !!!");
            //Get All active calls
            Iterator<Call> iterator = service.getActiveCalls().listIterator();
            while (iterator.hasNext()) {
                Call call = iterator.next();
                call.resumed();
            }
            return;
        }

        if("notificationServiceStarted".equals(eventType)) {
            LogManager.log(Constants.LogLevel.TRACE, TAG, "notification Android service started");
            service.notificationAndroidServiceBinded();

            return;
        }

    }

}

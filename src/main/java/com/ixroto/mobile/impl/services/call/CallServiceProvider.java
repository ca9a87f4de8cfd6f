/*
 * Picks the call service singleton from the global Config.loginType. Either anonymous type yields
 * CallMeService, and NORMAL or KANDY yields CallService. Any other value, null included, logs an
 * error and returns null, so loginType must be set before calling.
 */
package com.ixroto.mobile.impl.services.call;

import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.impl.utilities.Config;

public class CallServiceProvider {
    private final static String TAG = "CallServiceFactory";

    public static CallServiceBase createCallService() {
        CallServiceBase callService = null;

        if (Config.loginType == Constants.LoginType.REGULAR_ANONYMOUS
            || Config.loginType == Constants.LoginType.TOKEN_BASED_ANONYMOUS)
            callService = CallMeService.getInstance();
        else if (Config.loginType == Constants.LoginType.NORMAL || Config.loginType == Constants.LoginType.KANDY )
            callService =  CallService.getInstance();
        else {
            LogManager.log(Constants.LogLevel.ERROR, TAG, "Unsupported LoginType");
        }
        return callService;
    }



}

/*
 * Sends a login request built from AuthenticationServiceParams to the account authenticate
 * endpoint and reports the outcome through the params' callback: a plain result means success,
 * while a keyed result becomes a failure description.
 */
package com.talsatix.auth;

import com.talsatix.comm.BaseWebServiceProvider;
import com.talsatix.comm.JsonResponseListener;

import org.json.JSONObject;

/**
 * A service provider used for login operations.
 *
 */
public class AuthenticationService extends BaseWebServiceProvider {

    public AuthenticationService() {
        super(AuthenticationService.class.getSimpleName());
    }

    public final void authenticate(final AuthenticationServiceParams params) {
        post("registrations/account/authenticate", params.getParams(), new JsonResponseListener() {

            @Override
            public final void onResult(JSONObject jsonObject) {
                params.getCallback().onSuccess();
            }

            @Override
            public final void onResultWithKey(JSONObject jsonObject, String key) {
                // The readable message decoded from the response body comes first; the listener's
                // key is used only when getError finds nothing.
                String desc = AuthenticationServiceParams.getError(jsonObject);
                if (desc == null) {
                    desc = key;
                }
                params.getCallback().onFail(desc);
            }

        });
    }
}

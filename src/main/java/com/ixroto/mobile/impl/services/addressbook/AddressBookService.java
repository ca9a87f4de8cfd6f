package com.ixroto.mobile.impl.services.addressbook;

import com.ixroto.mobile.NotificationProcessCallback;
import com.ixroto.mobile.api.services.addressbook.AddressBookServiceInterface;
import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.core.restmanager.RestGetRequest;
import com.ixroto.mobile.core.restmanager.RestManager;
import com.ixroto.mobile.core.restmanager.RestRequestHttpParameters;
import com.ixroto.mobile.core.restmanager.RestResponse;
import com.ixroto.mobile.core.restmanager.RestResponseHandler;
import com.ixroto.mobile.impl.utilities.Config;
import com.ixroto.mobile.impl.utilities.concurency.ThreadDispatcher;

/**
 * Reads the user's network address book from the gateway: GET …/rest/version/1/user/&lt;user&gt;/addressbook, reply
 * wrapped in "addressBookResponse". The caller gets the reply body on the main thread.
 */
public class AddressBookService implements AddressBookServiceInterface {

    private static final String TAG = "AddressBookService";

    private static AddressBookService instance;

    private final ThreadDispatcher threadDispatcher = new ThreadDispatcher();

    private AddressBookService() {
    }

    public static synchronized AddressBookService getInstance() {
        if (instance == null) {
            instance = new AddressBookService();
        }
        return instance;
    }

    @Override
    public void retrieveAddressBook(final NotificationProcessCallback callback) {
        threadDispatcher.dispatchTask(new Runnable() {
            @Override
            public void run() {
                String url = Config.getUrlPrefix() + Config.getBaseUrl() + "/rest/version/1/user/" + Config.userName + "/addressbook";
                RestResponseHandler handler = new RestResponseHandler("addressBookResponse", TAG) {
                    @Override
                    public void onFinish(final RestResponse restResponse) {
                        threadDispatcher.dispatchCallback(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(restResponse.getResponseBody());
                            }
                        });
                    }

                    @Override
                    public void onFail(final MobileError error) {
                        LogManager.log(Constants.LogLevel.ERROR, TAG, "Request failed: " + error.getErrorMessage());
                        threadDispatcher.dispatchCallback(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFail(error);
                            }
                        });
                    }
                };
                try {
                    RestManager.getInstance().execute(new RestGetRequest(new RestRequestHttpParameters(), url), handler);
                } catch (Exception e) {
                    handler.onFail(new MobileError(4004, e.getMessage()));
                }
            }
        });
    }
}

/*
 * Wraps the device address book, directory, personal address book and block-list REST calls behind
 * one lazily created instance. Each request method first reads an access token from
 * HttpQueryBuilder. When a check fails, it normally reports a code and message to the callback, if
 * one is given, and returns before any network work. Otherwise it starts an asynchronous request
 * against KandyGlobalSettings' apiBaseUrl and hands the reply to a parser handler chosen for that
 * call, which later drives the same callback. Paths come either from the fixed strings below,
 * built on SdkConfig.sdkVersion, or from UrlBuilder for the personal book and blocked-contact
 * resources.
 */
package com.ixroto.kandy.chat.service;

import android.database.ContentObserver;
import android.text.TextUtils;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.addressbook.CallLogCallback;
import com.ixroto.kandy.api.services.addressbook.ContactListCallback;
import com.ixroto.kandy.api.services.addressbook.ContactQueryRequest;
import com.ixroto.kandy.api.services.addressbook.ContactSearchCallback;
import com.ixroto.kandy.api.services.addressbook.ContactsCallback;
import com.ixroto.kandy.api.services.addressbook.DuplicateContactsCallback;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.communication.HttpQueryBuilder;
import com.ixroto.kandy.communication.HttpRequestHelper;
import com.ixroto.kandy.communication.QueryParams;
import com.ixroto.kandy.config.SdkConfig;
import com.ixroto.kandy.core.KandyCore;
import com.ixroto.kandy.events.handlers.contact.ContactHandlerBase;
import com.ixroto.kandy.handlers.contact.parsers.BlockActionResponseHandler;
import com.ixroto.kandy.handlers.contact.parsers.BlockContactListResponseHandler;
import com.ixroto.kandy.handlers.contact.parsers.ContactResponseHandler;
import com.ixroto.kandy.handlers.contact.parsers.DomainAddressBookResponseHandler;
import com.ixroto.kandy.handlers.contact.parsers.HintsCallback;
import com.ixroto.kandy.handlers.contact.parsers.DomainHintsResponseHandler;
import com.ixroto.kandy.handlers.contact.parsers.PersonalAddressBookResponseHandler;
import com.ixroto.kandy.addressbook.contact.AddressBookUploadPersonalParams;
import com.ixroto.kandy.response.DefaultResponseHandler;
import com.ixroto.kandy.response.ResponseHandler;
import com.ixroto.kandy.response.UrlBuilder;
import com.ixroto.kandy.settings.KandyGlobalSettings;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton: the constructor is private, so getInstance is the only way to obtain this service.
 */
public final class KandyAddressBookService extends ContactHandlerBase {

    /**
     * Set once by getInstance under the class lock and never reset in this class.
     */
    private static KandyAddressBookService instance;

    //*************URLs*************
    private static final String deviceAddressBookUrl =
            SdkConfig.sdkVersion + "/devices/addressbooks";
    /**
     * Like the one above, these paths are relative; HttpRequestHelper receives apiBaseUrl
     * separately as the host part of each request.
     */
    private static final String deviceHintsUrl =
            SdkConfig.sdkVersion + "/devices/addressbooks/hints";
    private static final String domainDirectoryUrl =
            SdkConfig.sdkVersion + "/domains/directories/native";
    private static final String userDirectoryUrl =
            SdkConfig.sdkVersion + "/users/directories/native";
    private static final String domainDirectorySearchUrl =
            SdkConfig.sdkVersion + "/domains/directories/native/search";
    private static final String phoneNumberSearchUrl =
            SdkConfig.sdkVersion + "/domains/directories/native/searches/phone_number";
    private static final String nameSearchUrl =
            SdkConfig.sdkVersion + "/domains/directories/native/searches/name";
    private static final String userIdSearchUrl =
            SdkConfig.sdkVersion + "/domains/directories/native/searches/user_id";
    //******************************

    // Refreshes the contacts whenever the observed content changes
    private ContentObserver contentObserver = new ContentObserver(null) {
        // The constructor gets a null handler, so Android calls this on its own binder thread, not
        // the main thread. It calls the base class refresh through super, so an override
        // in this class would not be used.
        @Override
        public final void onChange(boolean selfChange) {
            super.onChange(selfChange);
            KandyAddressBookService.super.refresh();
        }
    };

    @Override
    public final void uploadDeviceAddressBook(AddressBookUploadPersonalParams params,
            VoidCallback callback) {
        KandyLog.logDebug("KandyAddressBookCoreService", "uploadDeviceAddressBook: params: "
                + params);
        // Writes every frame of the current thread's stack to the debug log, so the log shows
        // which caller triggered the upload. This runs before any check and costs a stack walk on
        // every call.
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : stackTraceElements) {
            KandyLog.logDebug("KandyAddressBookCoreService", "    " + element.getClassName() + "::"
                    + element.getMethodName() + "(" + element.getFileName() + ","
                    + element.getLineNumber() + ")");
        }

        // The token is checked before the device ID, so when both are missing the caller sees
        // 10510, not 10501.
        String accessToken = HttpQueryBuilder
                .getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (accessToken == null) {
            KandyLog.logError("KandyAddressBookCoreService", "uploadDeviceAddressBook: "
                    + " invalid accessToken");
            if (callback != null) {
                callback.handleEvent(10510,
                        "invalid access token");
            }
            return;
        }

        // The device ID is read through KandyCore's state manager; an upload without one is
        // refused with 10501.
        if (KandyCore.getInstance().getStateManager().getDeviceInfo().getDeviceId() == null) {
            KandyLog.logError("KandyAddressBookCoreService", "uploadDeviceAddressBook: "
                    + " invalid device ID");
            if (callback != null) {
                callback.handleEvent(10501, "invalid device ID");
            }
            return;
        }
        QueryParams queryParams = HttpQueryBuilder.withKey(accessToken);

        // params must be non-null: it is first dereferenced here, after both checks have passed.
        HttpRequestHelper.postAsync(KandyGlobalSettings.getInstance().apiBaseUrl,
                deviceAddressBookUrl, queryParams, params.toJSON(),
                new ResponseHandler(callback) {
                    // Only the success path is overridden, and it ignores the response body; all
                    // other outcomes are left to ResponseHandler, which was given the same
                    // callback.
                    @Override
                    public final void onSuccess(JSONObject response) {
                        if (callback != null) {
                            callback.onResult();
                        }
                    }
                });
    }

    /**
     * Reads the device address book hints and applies the same token and device ID checks as the
     * upload, in the same order.
     */
    @Override
    public final void getDeviceAddressBook(final HintsCallback callback) {
        String accessToken = HttpQueryBuilder
                .getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (accessToken == null) {
            KandyLog.logError("KandyAddressBookCoreService", "getDeviceAddressBook: "
                    + " invalid accessToken");
            if (callback != null) {
                callback.handleEvent(10510,
                        "invalid access token");
            }
            return;
        }

        if (KandyCore.getInstance().getStateManager().getDeviceInfo().getDeviceId() == null) {
            KandyLog.logError("KandyAddressBookCoreService", "uploadDeviceAddressBook: "
                    + " invalid device ID");
            if (callback != null) {
                callback.handleEvent(10501, "invalid device ID");
            }
            return;
        }
        QueryParams queryParams = HttpQueryBuilder.withKey(accessToken);
        // The extra include_profiles=true query parameter travels alongside the key in the query
        // string.
        queryParams.put("include_profiles", "true");

        // DomainHintsResponseHandler parses the reply and reports it to the HintsCallback.
        HttpRequestHelper.getAsync(KandyGlobalSettings.getInstance().apiBaseUrl,
                deviceHintsUrl, queryParams, new DomainHintsResponseHandler(callback));
    }

    @Override
    public final void getDomainContacts(final ContactListCallback callback) {
        KandyLog.logDebug("KandyAddressBookCoreService", "getDomainContacts: ");
        // The domain token is read first, but the user token wins when present. With user token
        // "u" and domain token "d", the request uses "u" against userDirectoryUrl. With a null or
        // empty user token and domain token "d", it uses "d" against domainDirectoryUrl.
        String token = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.DOMAIN);
        String url = null;

        // Decide if to use user/domain endpoint
        String userToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (userToken != null && !TextUtils.isEmpty(userToken)) {
            // Use user endpoint
            token = userToken;
            url = userDirectoryUrl;
        } else if (token != null && !TextUtils.isEmpty(token)) {
            // Use domain endpoint
            url = domainDirectoryUrl;
        } else {
            // invalid token
            if (callback != null) {
                callback.handleEvent(10510,
                        "invalid access token");
                return;
            }
            token = null;
        }

        // The key is whichever token the branch above selected, so the endpoint and credential
        // always match.
        QueryParams queryParams = HttpQueryBuilder.withKey(token);

        HttpRequestHelper.getAsync(KandyGlobalSettings.getInstance().apiBaseUrl,
                url, queryParams, new DomainAddressBookResponseHandler(callback));
    }

    @Override
    public final void getPersonalAddressBook(final ContactsCallback callback) {
        // Fetches the whole personal address book with a GET; PersonalAddressBookResponseHandler
        // parses it into the ContactsCallback.
        String accessToken = HttpQueryBuilder
                .getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (accessToken == null) {
            KandyLog.logError("KandyAddressBookCoreService", "getPersonalAddressBook: "
                    + " invalid accessToken");
            if (callback != null) {
                callback.handleEvent(10510,
                        "invalid access token");
            }
            return;
        }

        QueryParams queryParams = HttpQueryBuilder.withKey(accessToken);

        HttpRequestHelper.getAsync(KandyGlobalSettings.getInstance().apiBaseUrl,
                getPersonalAddressBookUrl(), queryParams, new PersonalAddressBookResponseHandler(callback));
    }

    /**
     * Same personal address book URL, but sent as a POST with the query's JSON as body. query must
     * be non-null. Replies go to ContactResponseHandler.
     */
    @Override
    public final void getPersonalAddressBook(final ContactQueryRequest query,
            final ContactSearchCallback callback) {
        String accessToken = HttpQueryBuilder
                .getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (accessToken == null) {
            KandyLog.logError("KandyAddressBookCoreService", "getPersonalAddressBook: "
                    + " invalid accessToken");
            if (callback != null) {
                callback.handleEvent(10510,
                        "invalid access token");
            }
            return;
        }

        QueryParams queryParams = HttpQueryBuilder.withKey(accessToken);
        HttpRequestHelper.postAsync(KandyGlobalSettings.getInstance().apiBaseUrl,
                getPersonalAddressBookUrl(), queryParams, query.toJson(),
                new ContactResponseHandler(callback));
    }

    /**
     * Issues a DELETE on the personal address book path and names the contact through the
     * contact_id query parameter. DefaultResponseHandler reports the outcome to the VoidCallback.
     */
    @Override
    public final void getPersonalContact(String contactId, VoidCallback callback) {
        String accessToken = HttpQueryBuilder
                .getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (accessToken == null) {
            KandyLog.logError("KandyAddressBookCoreService", "getPersonalAddressBook: "
                    + " invalid accessToken");
            if (callback != null) {
                callback.handleEvent(10510,
                        "invalid access token");
            }
            return;
        }

        QueryParams queryParams = HttpQueryBuilder.withKey(accessToken);
        // contactId is put in unchecked; this method does no null or empty test on it.
        queryParams.put("contact_id", contactId);

        HttpRequestHelper.deleteAsync(KandyGlobalSettings.getInstance().apiBaseUrl,
                getPersonalAddressBookUrl(), queryParams, new DefaultResponseHandler(callback));
    }

    @Override
    public final void blockContacts(List<UserUri> contacts, VoidCallback callback) {
        // Blocking goes through three gates in order: the token, then a null or empty list, then
        // an empty converted array. Each failure returns before any request is made.
        String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (accessToken == null) {
            KandyLog.logDebug("KandyAddressBookCoreService", "blockContact: "
                    + " invalid accessToken");
            if (callback != null) {
                callback.handleEvent(10510,
                        "invalid access token");
            }
            return;
        }

        if (contacts == null || contacts.isEmpty()) {
            KandyLog.logDebug("KandyAddressBookCoreService", "blockContact: "
                    + " invalid contacts");
            if (callback != null) {
                callback.handleEvent(2002,
                        "invalid contacts");
            }
            return;
        }

        QueryParams queryParams = HttpQueryBuilder.withKey(accessToken);
        JSONObject requestBody = new JSONObject();
        JSONArray array = UserUri.toJsonArray(contacts);
        // Catches lists that are non-empty but convert to nothing. For example, a one-item list
        // whose entry UserUri.toJsonArray leaves out still ends with 2002.
        if (array.length() == 0) {
            KandyLog.logDebug("KandyAddressBookCoreService", "blockContact: "
                    + " invalid contacts");
            if (callback != null) {
                callback.handleEvent(2002,
                        "invalid contacts");
            }
            return;
        }
        // JSONObject.put declares JSONException. If it is thrown, the message is logged and
        // reported with code 10501.
        try {
            requestBody.put("contacts", array);
        } catch (JSONException e) {
            KandyLog.logError("KandyAddressBookCoreService", " " + e.getLocalizedMessage(), e);
            callback.handleEvent(10501,
                    e.getLocalizedMessage());
            return;
        }
        // Sends a PUT whose body is {"contacts": [...]} to the blocked-contacts path shared with
        // the unblock and list calls.
        HttpRequestHelper.putAsync(KandyGlobalSettings.getInstance().apiBaseUrl,
                getBlockedContactsUrl(), queryParams, requestBody,
                new DefaultResponseHandler(callback));
    }

    @Override
    public final void unblockContacts(List<UserUri> contacts, DuplicateContactsCallback callback) {
        // Runs the same three gates as blockContacts, but the reply goes to a
        // DuplicateContactsCallback through BlockActionResponseHandler.
        String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (accessToken == null) {
            KandyLog.logDebug("KandyAddressBookCoreService", "unblockContact: "
                    + " invalid accessToken");
            if (callback != null) {
                callback.handleEvent(10510,
                        "invalid access token");
            }
            return;
        }

        if (contacts == null || contacts.isEmpty()) {
            KandyLog.logDebug("KandyAddressBookCoreService", "unblockContact: "
                    + " invalid contacts");
            if (callback != null) {
                callback.handleEvent(2002,
                        "invalid contacts");
            }
            return;
        }

        QueryParams queryParams = HttpQueryBuilder.withKey(accessToken);

        JSONArray array = UserUri.toJsonArray(contacts);
        if (array.length() == 0) {
            KandyLog.logDebug("KandyAddressBookCoreService", "unblockContact: "
                    + " invalid contacts");
            if (callback != null) {
                callback.handleEvent(2002,
                        "invalid contacts");
            }
            return;
        }

        // This DELETE carries no body, so the array travels as its JSON text in the contacts query
        // parameter.
        queryParams.put("contacts", array.toString());

        HttpRequestHelper.deleteAsync(KandyGlobalSettings.getInstance().apiBaseUrl,
                getBlockedContactsUrl(), queryParams, new BlockActionResponseHandler(callback));
    }

    @Override
    public final void getBlockContactList(CallLogCallback callback) {
        // Reads the current block list with a GET on the same blocked path;
        // BlockContactListResponseHandler parses the reply into the CallLogCallback.
        String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (accessToken == null) {
            KandyLog.logDebug("KandyAddressBookCoreService", "getBlockContactList: "
                    + " invalid accessToken");
            if (callback != null) {
                callback.handleEvent(10510,
                        "invalid access token");
            }
            return;
        }

        QueryParams queryParams = HttpQueryBuilder.withKey(accessToken);
        HttpRequestHelper.getAsync(KandyGlobalSettings.getInstance().apiBaseUrl,
                getBlockedContactsUrl(), queryParams, new BlockContactListResponseHandler(callback));
    }

    private KandyAddressBookService() {
        KandyLog.logDebug("KandyAddressBookCoreService", "initialize KandyAddressBookCoreService");
    }

    /**
     * Synchronized lazy creation: concurrent first calls still produce a single instance, and
     * later calls return it unchanged.
     */
    public static synchronized KandyAddressBookService getInstance() {
        if (instance == null) {
            instance = new KandyAddressBookService();
        }
        return instance;
    }


    /**
     * Built fresh on each call rather than cached; the GET, the POST query and the DELETE above
     * all target this same path.
     */
    private static String getPersonalAddressBookUrl() {
        UrlBuilder urlBuilder = new UrlBuilder();
        urlBuilder.appendRoot().users().addressBooks().personal();
        return urlBuilder.build();
    }

    /**
     * Shared by the block PUT, the unblock DELETE and the list GET, so all three address one
     * resource.
     */
    private static String getBlockedContactsUrl() {
        UrlBuilder urlBuilder = new UrlBuilder();
        urlBuilder.appendRoot().users().contacts().blocked();
        return urlBuilder.build();
    }
}

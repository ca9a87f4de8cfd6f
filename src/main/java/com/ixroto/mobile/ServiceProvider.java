package com.ixroto.mobile;

import android.content.Context;

import com.ixroto.mobile.api.ServiceProviderInterface;
import com.ixroto.mobile.api.services.addressbook.AddressBookServiceInterface;
import com.ixroto.mobile.api.services.call.CallServiceInterface;
import com.ixroto.mobile.api.services.calllog.CallLogServiceInterface;
import com.ixroto.mobile.api.services.im.ImServiceInterface;
import com.ixroto.mobile.api.services.presence.PresenceServiceInterface;
import com.ixroto.mobile.api.services.push.PushServiceInterface;
import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.impl.services.addressbook.AddressBookService;
import com.ixroto.mobile.impl.services.call.CallService;
import com.ixroto.mobile.impl.services.call.CallServiceWrapper;
import com.ixroto.mobile.impl.services.calllog.CallLogService;
import com.ixroto.mobile.impl.services.im.IMService;
import com.ixroto.mobile.impl.services.presence.PresenceService;
import com.ixroto.mobile.impl.services.push.PushService;
import com.ixroto.mobile.impl.services.sdkmanager.SdkManager;
import com.ixroto.mobile.impl.utilities.Config;
import com.ixroto.mobile.impl.utilities.Globals;
import com.ixroto.mobile.impl.utilities.Helpers;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * ServiceProvider class is main entry point of the Mobile SDK. This class is responsible
 * for initialization and provide corresponding service or manager object defined by the request.
 * This is a singleton class.
 * From the RegistrationService registration to the SDK is done.
 * CallService, IMService, AddressBook are the primary services.
 */

public class ServiceProvider implements ServiceProviderInterface
{
    /**
     * Log tag used for every message from this class.
     */
    private static final String TAG = "ServiceProvider";

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static ServiceProvider instance;

    private RegistrationService registrationService;
    private SdkManager sdkManager;

    /**
     * Private constructor, to avoid direct instantiation.
     */
    private ServiceProvider(Context context)
    {
        // Stored before anything else so that code reading Globals.applicationContext, such as
        // NetworkWatcher, finds it set.
        Globals.applicationContext = context;
        sdkManager = SdkManager.getInstance();
    }

    /**
     * Main entry point to the SDK. It is mandatory to call this method before using other services/managers to
     * initialize the SDK.
     *
     * @param context Application context from which the SDK will be initialized
     * @return Main service provider interface
     */
    public static ServiceProvider getInstance(Context context)
    {
        // Only the first call does any work. Later calls ignore the context argument, return the
        // same instance and skip the library check.
        if (instance == null) {
            instance = new ServiceProvider(context);
            LogManager.log(Constants.LogLevel.INFO, TAG, "initialized service provider ver:" + instance.getVersion());
            String calculatedMD5Value = "";
            LogManager.log(Constants.LogLevel.TRACE, TAG, "NativeLibraryDir : " + context.getApplicationInfo().nativeLibraryDir);
            try {
                // Hashes the native peer connection library in the app's native library directory.
                // Both failure kinds are turned into an unchecked RuntimeException, so getInstance
                // throws instead of returning.
                calculatedMD5Value = Helpers.calculateMD5Hash(context.getApplicationInfo().nativeLibraryDir + "/libjingle_peerconnection_so.so");
            }
            catch (IOException e) {
                LogManager.log(Constants.LogLevel.ERROR, TAG, "Can't locate or read native library file!", e);
                throw new RuntimeException("Can't locate or read native library file!");
            }
            catch (NoSuchAlgorithmException e) {
                LogManager.log(Constants.LogLevel.ERROR, TAG, "MD5 digest calculation failed!", e);
                throw new RuntimeException("MD5 digest calculation failed!");
            }

            LogManager.log(Constants.LogLevel.TRACE, TAG, "MD5 value for \"" + context.getApplicationInfo().nativeLibraryDir +
                    "/libjingle_peerconnection_so.so file : " + calculatedMD5Value);

            LogManager.log(Constants.LogLevel.TRACE, TAG, "Must match one of these : " + Arrays.toString(Config.nativeLibraryHashes.toArray(new String[3])));
            // Only the computed hash is lowercased, so entries in Config.nativeLibraryHashes must
            // be lowercase to match. Any mismatch stops initialization with a RuntimeException.
            if (!Config.nativeLibraryHashes.contains(calculatedMD5Value.toLowerCase())) {
                throw new RuntimeException("so file is not matched. Please be sure that you are using the correct and unmodified file.");
            }
        }

        return instance;
    }


    /**
     * It returns AddressBookServiceService instance
     *
     * @return AddressBookService instance singleton object
     */
    @Override
    public AddressBookServiceInterface getAddressBookServiceService()
    {
        LogManager.log(Constants.LogLevel.TRACE, TAG, "getAddressBookServiceService");
        AddressBookServiceInterface addressBookServiceInterface = AddressBookService.getInstance();
        return addressBookServiceInterface;
    }


    /**
     * It returns CallLogService instance
     *
     * @return it returns call log service
     */
    @Override
    public CallLogServiceInterface getCallLogService()
    {
        LogManager.log(Constants.LogLevel.TRACE, TAG, "getCallLogService");
        CallLogServiceInterface callLogServiceInterface = CallLogService.getInstance();
        return callLogServiceInterface;
    }

    /**
     * Gets the CallService object.
     *
     * @return CallService service singleton
     */
    @Override
    public CallServiceInterface getCallService()
    {
        LogManager.log(Constants.LogLevel.TRACE, TAG, "getCallService");
        // Callers receive the object returned by CallServiceWrapper.wrap, not the CallService
        // singleton itself.
        return CallServiceWrapper.wrap(CallService.getInstance());
    }

    /**
     * Gets IMService object.
     *
     * @return returns IMService singleton object
     */
    @Override
    public ImServiceInterface getIMService()
    {
        LogManager.log(Constants.LogLevel.TRACE, TAG, "getIMService");
        return IMService.getInstance();
    }

    /**
     * Gets the presence service object
     *
     * @return PresenceService singleton object
     */
    @Override
    public PresenceServiceInterface getPresenceService() {
        LogManager.log(Constants.LogLevel.TRACE, TAG, "getPresenceService");
        return PresenceService.getInstance();
    }

    /**
     * It returns PushService instance
     *
     * @return PushService instance singleton object
     */
    @Override
    public PushServiceInterface getPushService() {
        LogManager.log(Constants.LogLevel.TRACE, TAG, "getPushService");
        return PushService.getInstance();
    }

    /**
     * Gets the Registration object. Only one Registration object can be opened at a time.
     * Consequent invocations of the method will return the same object.
     *
     * @return RegistrationService service singleton
     */
    @Override
    public RegistrationService getRegistrationService()
    {
        LogManager.log(Constants.LogLevel.TRACE, TAG, "getRegistrationService");
        // Created on first request and reused afterwards, so all callers of this ServiceProvider
        // share one RegistrationService.
        if (null == registrationService) {
            registrationService = new RegistrationService();
        }
        return registrationService;
    }


    /**
     * Get SDK version.
     *
     * @return The SDK version in the format a.b.c.d
     */
    @Override
    public String getVersion()
    {
        // Hard-coded value. It is also written to the log when the provider is first initialized.
        return "4.6.1.1";
    }

}

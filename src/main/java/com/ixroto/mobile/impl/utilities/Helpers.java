package com.ixroto.mobile.impl.utilities;

import com.ixroto.mobile.api.utilities.MobileError;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains some useful static methods
 */
public class Helpers {

    /**
     * Calculate MD5 Hash of designated file
     * @param fileName - name of file
     * @return MD5 Hash
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    public static String calculateMD5Hash(String fileName) throws IOException, NoSuchAlgorithmException {
        InputStream stream = null;
        try {
            stream = new FileInputStream(fileName);
            byte[] buffer = new byte[1024];
            MessageDigest complete = MessageDigest.getInstance("MD5");
            int numRead = 0;
            // Reads in 1024-byte chunks until read returns -1. Reads that return zero bytes add
            // nothing to the digest.
            do {
                numRead = stream.read(buffer);
                if (numRead > 0) {
                    complete.update(buffer, 0, numRead);
                }
            } while (numRead != -1);

            return convertHashToString(complete.digest());
        }
        finally {
            // Close errors are swallowed, so they never replace the returned hash or an earlier
            // exception.
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (Exception e) {
                }
            }
        }
    }

    private static String convertHashToString(byte[] md5Bytes) {
        String returnVal = "";
        for (int i = 0; i < md5Bytes.length; i++) {
            // Adding 0x100 forces three hex digits, and substring(1) drops the first one, keeping
            // the zero pad. For example, byte 0x0A becomes 0x10A, then "10a", then "0a". An MD5
            // digest gives 32 characters.
            returnVal += Integer.toString((md5Bytes[i] & 0xff) + 0x100, 16).substring(1);
        }
        return returnVal.toUpperCase();
    }

    /**
     * Copy {@code Mobile Error} and adds component tag
     * @param error
     * @param component
     * @return a new copy of {@code Mobile Error} appended with component information
     */
    public static MobileError addComponentTagToMobileError(MobileError error, String component) {
        String errorMessage = error.getErrorMessage();
        errorMessage += ", component:" + component;
        // The new error keeps the code and retryAfter. The original error's message is left
        // unchanged.
        MobileError newError = new MobileError(error.getErrorCode(), errorMessage);
        newError.retryAfter = error.retryAfter;
        return newError;
    }

    /**
     * Function will return json like this:
     * {
     *      "notificationMessage": {
     *           "eventType": "internalError",
     *            "internalErrorMobileError": {
     *                "errorCode": 4142,
     *                "errorMessage": "ClientError_RESOURCE_RETRY_RATE_EXCEEDED"
     *           }
     *      }
     * }
     *
     * @param component Locator of component where error occurred
     * @param error Actual error
     * @return Formatted JSONObject with included information about error details
     * @throws JSONException
     */
    public static JSONObject createInternalErrorJson(String component, MobileError error) throws JSONException {
        JSONObject object = new JSONObject();
        JSONObject notificationMessage = new JSONObject();

        // The component is appended to the message as ", component:<name>".
        MobileError augmentedError = addComponentTagToMobileError(error, component);

        notificationMessage.put("eventType", "internalError");
        notificationMessage.put("internalErrorMobileError", augmentedError);

        object.put("notificationMessage", notificationMessage);
        return object;
    }
}

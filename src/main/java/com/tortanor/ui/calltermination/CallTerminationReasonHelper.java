/*
 * Turns a termination reason from the call API into one of the app's two enums.
 * getReducedTerminationReason yields a CallTerminationCode, and getFullTerminationReason yields a
 * CallEndReason. Both read an int from terminationReason.a() and first pass it through the call
 * manager's conflictTerminationMap, a one-step substitution table. getConflictTerminationCodeMap
 * builds that table from a JSON feature-config string. A null map simply skips the substitution,
 * so both mappers work before any table is stored.
 */
package com.tortanor.ui.calltermination;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.ixroto.kandy.api.services.calls.TerminationReason;
import com.talsatix.KandyApplication;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CallTerminationReasonHelper {

    /**
     * Checked only after the explicit switch. Codes that are also switch cases, such as 403 and
     * 487, never reach it. A code like 500 lands here and gives ctServiceTemporarilyUnavailable
     * instead of the 5xx range result.
     */
    public static final List<Integer> transientErrorCodes
            = Arrays.asList(400, 403, 405, 406, 410, 420,
                            422, 423, 481, 482, 483, 487,
                            488, 500, 501, 502, 503, 504,
                            513, 580, 600, 604);

    @NonNull
    public static CallTerminationCode getReducedTerminationReason(@Nullable TerminationReason terminationReason) {
        if (terminationReason == null) {
            LogManager.logger.d("KandyCallTerminationReasonHelper getReducedTerminationReason terminationReason == null");
            return CallTerminationCode.ctUnknownError;
        }

        // With this flag on, every non-null reason becomes ctTerminationReasonError before any
        // code is read or remapped.
        boolean useCallTermIxrotoErrorCode = FeatureConfig.getBoolean2("feature_show_call_termination_reason_from_server");
        if (useCallTermIxrotoErrorCode) {
            return CallTerminationCode.ctTerminationReasonError;
        }

        int code = terminationReason.a();
        LogManager.logger.info("KandyCallTerminationReasonHelper TerminationReason code = " + code);
        ArrayMap<Integer, Integer> conflictTerminationMap = KandyApplication.getInstance().getCallManager().conflictTerminationMap;
        LogManager.logger.info("KandyCallTerminationReasonHelper conflict termination map = " + conflictTerminationMap);
        // Remap codes listed in the configured conflict map
        if (conflictTerminationMap != null && conflictTerminationMap.containsKey(code)) {
            code = conflictTerminationMap.get(code);
        }

        // Precedence runs from this switch, to the transient list, to the 500 and 600 ranges, to
        // the final default. For example, 603 stops here, 599 reaches the range check and gives
        // ctUnableToCallDestination, and 700 falls through to ctDontShowError.
        switch (code) {
            case 402: return CallTerminationCode.ctNoCredits;
            case 403: return CallTerminationCode.ctDestinationIsBusy;
            case 404: return CallTerminationCode.ctUserNotExistsOnEXP;
            case 408: return CallTerminationCode.ctCallTimedout;
            case 424: return CallTerminationCode.ctUserLocationNotAllowed;
            case 425: return CallTerminationCode.stCallUserLocationUnknown;
            case 426: return CallTerminationCode.ctCallUserLocationBlocked;
            case 442: return CallTerminationCode.ctUpgradeIsNeeded;
            case 480: return CallTerminationCode.ctUserNotRegisteredToSPiDR;
            case 484: return CallTerminationCode.ctUserNotExistsOnEXP;
            case 486: return CallTerminationCode.ctDestinationIsBusy;
            case 487: return CallTerminationCode.ctCallTimedout;
            case 495: return CallTerminationCode.ctBlockedNumber;
            case 603: return CallTerminationCode.ctDestinationIsBusy;
            case 606: return CallTerminationCode.ctOtherUserOnACall;
            case 8408: return CallTerminationCode.ctServiceTemporarilyUnavailable;
            case 8487: return CallTerminationCode.ctServiceTemporarilyUnavailable;
            case 8603: return CallTerminationCode.ctDestinationNotAllowed;
            case 9901: return CallTerminationCode.ctSelfHangup;
            case 9902: return CallTerminationCode.ctDontShowError;
            case 9903: return CallTerminationCode.ctDontShowError;
            case 9904: return CallTerminationCode.ctOtherUserHandleThisCall;
            case 9905: return CallTerminationCode.ctTransferCall;
        }

        if(transientErrorCodes.contains(code)) {
            return CallTerminationCode.ctServiceTemporarilyUnavailable;
        }

        // Covers 500–599 and 600–699. The larger values such as 8408 and 9901 were already handled
        // by the switch.
        if(isCodeInRange(code, 500) || isCodeInRange(code, 600)) {
            return CallTerminationCode.ctUnableToCallDestination;
        }

        // Everything else ends here, including 0, 9900 and unlisted codes such as 401. That
        // differs from getFullTerminationReason, which treats 0 and 9900 as RemoteHangup.
        return CallTerminationCode.ctDontShowError;
    }

    /**
     * Expects a JSON array of objects whose keys are integer strings and whose values are ints.
     * For example, [{"486":403},{"480":408}] becomes {486→403, 480→408}, and a key repeated in a
     * later object overwrites the earlier one. A missing or empty string returns null. Any parse
     * failure, such as a non-object element, a non-int value or a non-numeric key, discards the
     * whole map and returns null rather than a partial one.
     */
    public static ArrayMap<Integer, Integer> getConflictTerminationCodeMap() {
        String jsonString = FeatureConfig.getString("conflict_call_termination_error_code");
        ArrayMap<Integer, Integer> result = null;

        try {
            if (TextUtils.isEmpty(jsonString)) return result;
            JSONArray jsonArray = new JSONArray(jsonString);
            // The array length is only a capacity hint, since one object may contribute several
            // keys.
            result = new ArrayMap<>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                List<String> jsonKeys = getJsonKeys(jsonObject);
                for (int j = 0; j < jsonKeys.size(); j++) {
                    String key = jsonKeys.get(j);
                    int value = jsonObject.getInt(key);
                    result.put(Integer.parseInt(key), value);
                }
            }
            // An input of "[]" returns an empty non-null map, which behaves like no remapping.
            return result;
        } catch (JSONException e) {
            LogManager.logger.e("KandyCallTerminationReasonHelper getConflictTerminationCodeMap JSONException = " + e);
        } catch (NumberFormatException e) {
            LogManager.logger.e("KandyCallTerminationReasonHelper getConflictTerminationCodeMap NumberFormatException = " + e);
        }

        return null;
    }

    @NonNull
    private static List<String> getJsonKeys(@NonNull JSONObject jsonObject) {
        Iterator<String> keysIter = jsonObject.keys();
        List<String> keys = new ArrayList<>();
        while (keysIter.hasNext()) {
            keys.add(keysIter.next());
        }
        return keys;
    }

    @NonNull
    public static CallEndReason getFullTerminationReason(@Nullable TerminationReason terminationReason) {
        if (terminationReason == null) {
            LogManager.logger.d("KandyCallTerminationReasonHelper getFullTerminationReason terminationReason == null");
            return CallEndReason.Unknown;
        }

        int code = terminationReason.a();
        ArrayMap<Integer, Integer> conflictTerminationMap = KandyApplication.getInstance().getCallManager().conflictTerminationMap;
        LogManager.logger.info("KandyCallTerminationReasonHelper conflict termination map = " + conflictTerminationMap);

        if (conflictTerminationMap != null && conflictTerminationMap.containsKey(code)) {
            code = conflictTerminationMap.get(code);
        }

        switch (code) {
            case 0: return CallEndReason.RemoteHangup;
            case 403: return CallEndReason.CalleeRejectCall;
            case 408: return CallEndReason.CalleeNoAnswer;
            case 442: return CallEndReason.ProvisionUpgradeIsNeeded;
            case 480: return CallEndReason.CalleeNotRegisteredToSpidr;
            case 486: return CallEndReason.CalleeBusy;
            case 487: return CallEndReason.CalleeNoAnswer;
            case 603: return CallEndReason.CalleeBusy;
            case 9900: return CallEndReason.RemoteHangup;
            case 9901: return CallEndReason.SelfHangup;
            case 9904: return CallEndReason.RemoteHangup;
        }

        return CallEndReason.Unknown;
    }

    /**
     * A half-open range: a start of 500 accepts 500 through 599 and rejects 600.
     */
    private static boolean isCodeInRange(int targetCode, int rangeStart) {
        return targetCode >= rangeStart && targetCode < rangeStart + 100;
    }
}

package com.ixroto.kandy.port.telephony;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.ixroto.kandy.api.Kandy;
import com.ixroto.kandy.api.error.KandyLog;

/**
 * KandyTelephonyManager.java
 * <p/>
 * The goal of the KandyTelephonyManager is to allow the SDK to
 * retrieve information in conjunction with the Telephony Stack
 * without the app being direct to it.
 */
public final class TelephonyInfo {
    private static final String TAG = "KandyTelephonyManager";
    private static TelephonyInfo instance;
    private TelephonyManager telephonyManager;

    /**
     * Get TelephonyManager
     */
    private TelephonyInfo() {
        // get the telephony manager
        this.telephonyManager = (TelephonyManager) Kandy.getContext().getSystemService(
                Context.TELEPHONY_SERVICE);
    }

    /**
     * Get instance of Telephony Info
     *
     * @return - instance of Telephony Info
     */
    public static synchronized TelephonyInfo getInstance() {
        // Synchronized so concurrent first calls build only one instance; the TelephonyManager is
        // fetched once, from Kandy's context, at that point.
        if (instance == null) {
            instance = new TelephonyInfo();
        }

        return instance;
    }

    /**
     * Get the current GSM cell location
     *
     * @return - GSM cell location, or null if the cell location is not a GSM one
     */
    private GsmCellLocation getGsmCellLocation() {
        CellLocation cl = telephonyManager.getCellLocation();
        // Only a GSM location carries a cid and lac; any other kind, or null, yields null.
        if (cl instanceof GsmCellLocation) {
            return (GsmCellLocation) cl;
        } else
            return null;
    }

    /**
     * Check if has at least one current call
     */
    public final boolean isInCall() {
        int state = telephonyManager.getCallState();

        // Both an active call (off-hook) and an incoming ringing call count as in a call; any
        // other state, such as idle, gives false.
        if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
            return true;
        } else if (state == TelephonyManager.CALL_STATE_RINGING) {
            return true;
        }
        return false;
    }

    /**
     * Get cell id
     *
     * @return - cell id
     */
    public final int getCellId() {
        GsmCellLocation gcl = getGsmCellLocation();

        // Keeps only the low 16 bits of the cell id, e.g. 0x1A2B3C becomes 0x2B3C (11068). The
        // masked value is never negative, so -1 clearly means no GSM location.
        return (gcl != null) ? gcl.getCid() & 0xffff : -1;
    }

    /**
     * Get location area code of the cell
     *
     * @return - location area code, or -1
     */
    public final int getLac() {
        GsmCellLocation gcl = getGsmCellLocation();

        // Returned unmasked, unlike the cell id; -1 when there is no GSM location.
        return (gcl != null) ? gcl.getLac() : -1;
    }

    /**
     * Get subscriber id (usually from sim card)
     *
     * @return - subscriber id (usually from sim card)
     */
    public final String getSubscriberId() {
        return telephonyManager.getSubscriberId();
    }

    /**
     * Gets the Mobile Country Code (MCC) of current registered network operator
     *
     * @return - The Mobile Country Code (MCC) of the current registered network, or null.
     */
    public final String getMcc() {
        String result = null;

        String networkOperator = telephonyManager.getNetworkOperator();

        // The operator string is MCC followed by MNC, e.g. "310260" splits into "310" and "260".
        if ((networkOperator != null) && (!TextUtils.isEmpty(networkOperator))) {

            try {
                // A string shorter than three characters throws here; the error is logged and null
                // is returned.
                result = networkOperator.substring(0, 3);
            } catch (StringIndexOutOfBoundsException ex) {
                KandyLog.logError(TAG, "getMCC:  " + ex.getLocalizedMessage(), ex);
            }
        }
        return result;
    }

    /**
     * Gets the Mobile Network Code (MNC) of current registered network operator
     *
     * @return - The Mobile Network Code (MNC) of the current registered network, or null
     */
    public final String getMnc() {
        String result = null;

        String networkOperator = telephonyManager.getNetworkOperator();

        if ((networkOperator != null) && (!TextUtils.isEmpty(networkOperator))) {

            try {
                // Everything after the first three characters, so a two- or three-digit MNC both
                // work. Exactly three characters yields an empty string.
                result = networkOperator.substring(3);
            } catch (StringIndexOutOfBoundsException ex) {
                KandyLog.logError(TAG, "getMNC:  " + ex.getLocalizedMessage(), ex);
            }
        }
        return result;
    }
}

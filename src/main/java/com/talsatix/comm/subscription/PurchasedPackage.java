/*
 * Builds one purchased package from a server JSON object and derives the values shown for it:
 * balance, days left, expiry text and status. parseFields reads every field with opt getters, so a
 * missing key gives a default (0, "", false, or NaN for credit) instead of an exception. fromJson
 * then copies the display name from the first PackageInfo whose id matches. Status codes and type
 * names map to enums that fall back to UNDEFINED on unknown values. Expiry is held as epoch
 * milliseconds and compared with the current clock on every read, so the same object can turn
 * expired later.
 */
package com.talsatix.comm.subscription;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.AndroidApplication;
import com.talsatix.R;
import com.talsatix.log.LogManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public final class PurchasedPackage {

    /**
     * Specifies the names of the fields that has its values extracted from the JSON object
     */
    @NonNull
    private static String KEY_ID = "id",
            KEY_ACCOUNT_ID = "accountid",
            KEY_PACKAGE_ID = "packageId",
            KEY_INNER_STATUS = "innerStatus",
            KEY_AUTORENEW = "autorenew",
            KEY_PACKAGE_STATUS = "packageStatus",
            KEY_CREDIT = "credit",
            KEY_CURRENCY = "currency",
            KEY_EXPIRATION_DATE = "expirationDate",
            KEY_CALL_MINUTES = "callMinutes",
            KEY_SMS_MESSAGES = "smsMessages",
            KEY_SHOW_EXPIRY_NOTIFICATION = "showExpiryNotification",
            KEY_FRING_IN_NUMBER = "fringInNumber",
            KEY_PACKAGE_TYPE = "packageType",
            KEY_PACKAGE_TYPE_NAME = "packageTypeName",
            KEY_PACKAGE_SUBTYPE = "packageSubtype",
            KEY_POINTS = "points",
            KEY_CALL_MINUTES_FOR_POINTS = "callMinutesForPoints",
            KEY_SMS_FOR_POINTS = "smsForPoints",
            KEY_USED_POINTS = "usedPoints";

    /**
     * Day without padding, then two-digit month and two-digit year.
     */
    private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("d/MM/yy");


    /**
     * Cast from optDouble, so it is NaN when the key is missing.
     */
    private float credit;
    private int packageTypeId;
    private int packageSubtype;
    private int points;
    /**
     * A negative count means no limit, as isUnlimited reads it.
     */
    private int callMinutes;
    private int smsMessages;
    private int callMinutesForPoints;
    private int smsForPoints;
    private int usedPoints;

    /**
     * Epoch milliseconds; 0 when the key is missing, which reads as long expired.
     */
    private long expirationDate;
    private boolean showExpiryNotification;

    /**
     * Stays null unless fromJson finds a PackageInfo with the same packageId.
     */
    private String name;
    private String accountId;
    private String packageId;
    private String currency;
    private String fringInNumber;
    private String innerStatus;
    private String autoRenew;
    private PackageStatus status;
    private PackageType packageType;

    @NonNull
    private static PurchasedPackage parseFields(@NonNull JSONObject json) {
        final PurchasedPackage pkg = new PurchasedPackage();
        // Any exception keeps the fields already set, leaves defaults in the rest and still
        // returns the package.
        try {
            pkg.packageId = json.optString(KEY_PACKAGE_ID);
            pkg.status = PackageStatus.fromInt(json.optInt(KEY_PACKAGE_STATUS));
            pkg.credit = (float) json.optDouble(KEY_CREDIT);
            pkg.currency = json.optString(KEY_CURRENCY);
            pkg.expirationDate = json.optLong(KEY_EXPIRATION_DATE);
            pkg.callMinutes = json.optInt(KEY_CALL_MINUTES);
            pkg.smsMessages = json.optInt(KEY_SMS_MESSAGES);
            pkg.points = json.optInt(KEY_POINTS);
            pkg.callMinutesForPoints = json.optInt(KEY_CALL_MINUTES_FOR_POINTS);
            pkg.smsForPoints = json.optInt(KEY_SMS_FOR_POINTS);
            pkg.usedPoints = json.optInt(KEY_USED_POINTS);
            pkg.showExpiryNotification = json.optBoolean(KEY_SHOW_EXPIRY_NOTIFICATION);
            pkg.fringInNumber = json.optString(KEY_FRING_IN_NUMBER);
            pkg.accountId = json.optString(KEY_ACCOUNT_ID);
            pkg.innerStatus = json.optString(KEY_INNER_STATUS);
            pkg.autoRenew = json.optString(KEY_AUTORENEW);
            pkg.packageTypeId = json.optInt(KEY_PACKAGE_TYPE);
            // Matched case-sensitively against "credit" and "points"; a missing key yields "" and
            // so UNDEFINED.
            pkg.packageType = PackageType.fromString(json.optString(KEY_PACKAGE_TYPE_NAME));
            pkg.packageSubtype = json.optInt(KEY_PACKAGE_SUBTYPE);
        } catch (Exception ex) {
            LogManager.logger.warning("initFromJson Exception = " + ex);
        }
        return pkg;
    }

    @NonNull
    public static PurchasedPackage fromJson(@NonNull JSONObject json,
                                            @NonNull List<PurchasedPackages.PackageInfo> packageNames) {
        PurchasedPackage purchasedPackage = parseFields(json);
        // The first match wins. A package with no packageId ("") also matches an info entry whose
        // id is still "".
        for (PurchasedPackages.PackageInfo packageName : packageNames) {
            if (packageName.packageId.equals(purchasedPackage.packageId)) {
                purchasedPackage.name = packageName.name;
                break;
            }
        }
        return purchasedPackage;
    }

    public final PackageStatus getStatus() {
        return status;
    }

    public final int getPackageTypeId() {
        return packageTypeId;
    }

    public final PackageType getPackageType() {
        return packageType;
    }

    public final float getCredit() {
        return credit;
    }

    public final void setCredit(float credit) {
        this.credit = credit;
    }

    public final String getFringInNumber() {
        return fringInNumber;
    }

    public final String getName() {
        return name;
    }

    public final int getCallMinutes() {
        return callMinutes;
    }

    public final int getCallMinutesForPoints() {
        return callMinutesForPoints;
    }

    public final int getSmsForPoints() {
        return smsForPoints;
    }

    /** The package's sub type, which the menu calls its category. */
    public final int getCategory() {
        return packageSubtype;
    }

    /** A negative minute count stands for no limit. */
    public final boolean isUnlimited() {
        return callMinutes < 0;
    }

    /** The credit with its currency for a credit package, else the call minutes left. */
    @NonNull
    public final String getBalance() {
        // For example, credit 12.5 with currency "USD" gives "12.5 USD"; any other type gives the
        // minute count, such as "30".
        if (packageType == PackageType.CREDIT) {
            return credit + " " + currency;
        }
        return String.valueOf(callMinutes);
    }

    public final int getUsedPoints() {
        return usedPoints;
    }

    public final int getTotalPoints() {
        return points;
    }

    /** Days until the expiration date, 0 once it is past. */
    public final float getDaysLeft() {
        // Float division by the milliseconds in a day: an expiry 36 hours ahead gives 129600000 /
        // 86400000 = 1.5; past dates clamp to 0.
        return Math.max(0f, (expirationDate - System.currentTimeMillis()) / 86400000f);
    }

    @NonNull
    public final String getExpirationText() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(expirationDate);
        String result = "";
        // An expired package gets a fixed string; otherwise the date is formatted into the
        // resource text.
        if (isExpired()) {
            result = AndroidApplication.instance.getString(R.string.more_user_expired);
        } else {
            result = AndroidApplication.instance.getString(R.string.more_user_exp,
                    DATE_FORMAT.format(c.getTime()));
        }
        return result;
    }

    public final long getExpirationDate() {
        return this.expirationDate;
    }

    public final void setExpirationDate(long expirationDate) {
        this.expirationDate = expirationDate;
    }

    /**
     * True only when now is strictly after the expiry instant; the exact same millisecond still
     * counts as not expired.
     */
    public final boolean isExpired() {
        Calendar exp = Calendar.getInstance();
        exp.setTimeInMillis(this.expirationDate);
        Calendar now = Calendar.getInstance();
        return now.after(exp);
    }

    public enum PackageStatus {
        UNDEFINED(0),
        ACTIVE(1),
        EXPIRED(2),
        FREEZE(3),
        CANCELED(4),
        REFUNDED(5),
        SUSPENDED(6);

        private int id;

        PackageStatus(int id) {
            this.id = id;
        }

        /**
         * Linear scan over the values; an unknown id is logged and returns UNDEFINED, the same
         * result as code 0.
         */
        @NonNull
        public static PackageStatus fromInt(int id) {
            for (PackageStatus packageStatus : PackageStatus.values()) {
                if (packageStatus.id == id) {
                    return packageStatus;
                }
            }
            LogManager.logger.warning("PackagesStatus.TPackageStatus:fromInt did not fing id=" + id);
            return UNDEFINED;
        }

        public final int getId() {
            return id;
        }
    }

    public enum PackageType {
        UNDEFINED("UNDEFINED"),
        CREDIT("credit"),
        POINTS("points");

        private String type;

        PackageType(String type) {
            this.type = type;
        }

        public final String getType() {
            return type;
        }

        /**
         * Exact, case-sensitive match on the lowercase type string; null gives false.
         */
        public final boolean equalsName(@Nullable String otherName) {
            return (otherName == null) ? false : type.equals(otherName);
        }

        @Override
        public final String toString() {
            return this.type;
        }

        /**
         * Exact, case-sensitive match, so "Credit" or null returns UNDEFINED after logging.
         */
        @NonNull
        public static PackageType fromString(String type) {
            for (PackageType packageType : PackageType.values()) {
                if (packageType.type.equals(type)) {
                    return packageType;
                }
            }
            LogManager.logger.warning("packageType.TPackageType:fromInt did not fing type=" + type);
            return UNDEFINED;
        }
    }

}

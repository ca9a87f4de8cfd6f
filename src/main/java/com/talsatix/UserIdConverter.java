/*
 * Converts between the app's UserId and the SDK's UserAddress, and derives a display phone number
 * from a UserId. Going out, the service id decides between a GROUP and a CONTACT address. Coming
 * in, the address type and the message type together decide the service id, and the group case is
 * delegated to GroupsTable. The overloads without a message type assume chat.
 */
package com.talsatix;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ixroto.kandy.api.error.KandyBaseException;
import com.ixroto.kandy.api.services.chats.KandyMessageType;
import com.ixroto.kandy.api.services.calls.UserAddress;
import com.ixroto.kandy.api.services.calls.UserAddressType;
import com.talsatix.db.GroupsTable;
import com.talsatix.helpers.CallHelper;
import com.talsatix.log.LogManager;

/**
 * TUserIdConverter is a helper class that handles any kind of conversion needed
 * for the TServiceId, TUserId, and KandyRecord classes.
 */
public final class UserIdConverter {
    /**
     * Converts TUserId into KandyRecord
     *
     * @param userId
     * @return KandyRecord
     */
    public static UserAddress toKandyRecord(@NonNull final UserId userId) {
        // Only the two group services map to GROUP; every other service id becomes a contact
        // address.
        final UserAddressType type;
        switch (userId.getServiceId()) {
            case EfringGroup:
            case EfringGroupManagment:
                type = UserAddressType.GROUP;
                break;
            default:
                type = UserAddressType.CONTACT;
                break;
        }
        try {
            return new UserAddress(userId.getName(), type);
        } catch (KandyBaseException ex) {
            // A construction failure is logged and null is returned, so callers must handle a null
            // result.
            LogManager.logger.error("UserId:toKandyRecord:  " + ex.getLocalizedMessage());
            return null;
        }
    }


    /**
     * Converts KandyRecord to TUserId
     *
     * @param from
     * @return TUserId
     */
    public static UserId fromKandyRecord(@NonNull final UserAddress from) {
        return fromKandyRecord(from, KandyMessageType.CHAT);
    }

    /**
     * Converts KandyRecord to TUserId
     *
     * @param from
     * @return TUserId
     */
    @NonNull
    public static UserId fromKandyRecord(@NonNull final UserAddress from, final KandyMessageType messageType) {
        // The string from a() loses any leading plus before it becomes the UserId name.
        final String number = CallHelper.stripLeadingPlus(from.a());
        final TServiceId sId = serviceIdOf(from.d(), messageType);
        return new UserId(number, sId);
    }

    /**
     * method that returns serviceId as per addressType
     *
     * @param addressType
     * @return serviceId
     */
    @NonNull
    public static TServiceId serviceIdOf(@NonNull final UserAddressType addressType) {
        return serviceIdOf(addressType, KandyMessageType.CHAT);
    }

    /**
     * @param addressType
     * @return
     */
    @NonNull
    private static TServiceId serviceIdOf(@NonNull final UserAddressType addressType, final KandyMessageType messageType) {
        TServiceId serviceId;
        switch (addressType) {
            case CONTACT:
                // A contact reached by SMS maps to EfringOut; any other message type, chat
                // included, maps to EOFServiceId.
                switch (messageType) {
                    case SMS:
                        serviceId = TServiceId.EfringOut;
                        break;
                    default:
                        serviceId = TServiceId.EOFServiceId;
                        break;
                }
                break;
            case GROUP:
                // The group service id is whatever GroupsTable reports at call time, not a fixed
                // constant.
                serviceId = GroupsTable.getGroupServiceId();
                break;
            default:
                // Address types other than CONTACT and GROUP give EServiceIdUnknown rather than
                // null.
                serviceId = TServiceId.EServiceIdUnknown;
                break;
        }
        return serviceId;
    }

    public static String toPhoneNumber(@NonNull final UserId userId) {
        // Only EfringIn, EfringOut and EOFServiceId can yield a number; every other service id
        // returns null.
        switch (userId.getServiceId()) {
            case EfringIn:
            case EfringOut:
                return CallHelper.getDisplayNumber(userId.getName());
            case EOFServiceId: {
                // An EOFServiceId name may carry a domain after '@', and only the part before the
                // first '@' is checked. A name whose leading part is all digits is formatted as a
                // display number, while one with letters there, such as a user name, returns null.
                final String[] parts = userId.getName().split("@");
                final String number = parts[0];
                if (TextUtils.isDigitsOnly(number)) {
                    return CallHelper.getDisplayNumber(number);
                }
                return null;
            }
            case EPBServiceId:
                return null;   //TODO: return phone number for pb contacts
        }
        return null;
    }

}

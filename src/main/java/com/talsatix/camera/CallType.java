package com.talsatix.camera;

import android.support.annotation.NonNull;

import com.talsatix.R;
import com.talsatix.KandyApplication;

/**
 * Type of a call, stored as a byte value.
 * 
 */
public enum CallType {
    /** Call type is invalid **/
    INVALID(0),

    /** Video chat call type **/
    VIDEO_CHAT(1),

    /** Audio call type **/
    AUDIO(2),

    /** Video call type **/
    VIDEO(3),

    /** Group call type **/
    GROUP_CALL(4),

    /** Room call type **/
    ROOM_CALL(5);


    /**
     * Constructor
     * 
     * @param value
     *            byte value of type
     */
    private CallType(int value) {
        this.value = value;
    }

    /**
     * Creation from byteValue value
     * 
     * @param byteValue
     *            - byte value for creation
     * @return enum <code>CallType</code>
     */
    public static @NonNull
    CallType fromByte(byte byteValue) {
        // Starts as INVALID so an unknown byte never yields null, which keeps the @NonNull
        // contract.
        CallType type = INVALID;

        for (CallType t : CallType.values()) {
            if (t.toByte() == byteValue) {
                type = t;
                break;
            }

        }

        return type;
    }

    public byte toByte() {
        // The narrowing cast keeps the low 8 bits. Every value 0 to 5 fits, so fromByte(toByte())
        // returns the same constant.
        return (byte) value;
    }

    private int value;

    /**
     * Cast to String
     * 
     * @return converted String value
     */
    @Override
    public String toString() {
        String typeStr = "Error";

        // The switch is on the raw value. A constant added without a case here prints "Error".
        switch (value) {
        case 0:
            typeStr = "Invalid Call";
            break;
        case 1:
            // Labels other than value 0 come from the application's resources, so they follow the
            // device locale.
            typeStr = KandyApplication.getInstance().getAppContext().getResources()
                    .getString(R.string.fring_group_call);
            break;
        case 2:
            typeStr = KandyApplication.getInstance().getAppContext().getResources()
                    .getString(R.string.fring_call);
            break;
        case 3:
            typeStr = KandyApplication.getInstance().getAppContext().getResources()
                    .getString(R.string.fring_video_call);
            break;
        case 4:
            typeStr = KandyApplication.getInstance().getAppContext().getResources()
                    .getString(R.string.fring_group_call);
            break;
        case 5:
            typeStr = KandyApplication.getInstance().getAppContext().getResources()
                    .getString(R.string.fring_group_call);
            break;
        }

        return typeStr;
    }
}

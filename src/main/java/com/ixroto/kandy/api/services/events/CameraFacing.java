package com.ixroto.kandy.api.services.events;

/**
 * Enum for Front/Back camera
 */
public enum CameraFacing {

	/**
	 * Facing unknown
	 */
	UNKNOWN(-1),

    /**
     * Camera back.
     */
    FACING_BACK(android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK),

    /**
     * Camera front.
     */
    FACING_FRONT(android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);


    /**
     * Holds the platform camera constant. UNKNOWN uses -1, which is neither platform value.
     */
    private int mValue = -1;
    
    /**
     * Constructs with the given camera facing value
     * @param value camera facing value
     */
    CameraFacing(final int value) {
        this.mValue = value;
    }

    /**
     * Get {@link CameraFacing} by facing value
     */
	public static CameraFacing fromInt(final int value) {
        for (CameraFacing status : values()) {
            if (status.toValue() == value) {
                return status;
            }
        }
        // Returns null, not UNKNOWN, when nothing matches. Only -1 maps to UNKNOWN.
        return null;
    }

    /**
     * Gets the camera facing value.
     * 
     * @return int containing the camera facing value.
     */
    public final int toValue() {
        return mValue;
    }
}

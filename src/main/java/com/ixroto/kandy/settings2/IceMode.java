/*
 * Maps the configuration names "vanilla" and "trickle" to ICEOptions values, matching the name
 * without regard to case.
 */
package com.ixroto.kandy.settings2;

import com.ixroto.mobile.api.utilities.ICEOptions;

/*
 * ICE collection modes, looked up by their configuration name
 */
public enum IceMode {

    ICE_VANILLA("vanilla", ICEOptions.ICE_VANILLA), ICE_TRICKLE("trickle", ICEOptions.ICE_TRICKLE);

    private String name;
    private ICEOptions option;

    IceMode(String name, ICEOptions option) {
        this.name = name;
        this.option = option;
    }

    public static IceMode fromString(String name) {
        // A null or unknown name gives ICE_VANILLA, while "TRICKLE" gives ICE_TRICKLE.
        if (name != null) {
            for (IceMode collectionMode : IceMode.values()) {
                if (collectionMode.name.equalsIgnoreCase(name)) {
                    return collectionMode;
                }
            }
        }
        return ICE_VANILLA;
    }

    public final ICEOptions getOptions() {
        return option;
    }
}

/*
 * Defines two integer mode constants, FIRST_MODE and SECOND_MODE.
 */
package com.talsatix.camera;

public final class RouteFlags {
    public static final int FIRST_MODE = 1;
    public static final int SECOND_MODE = 2;


    private static final int[] MODE_VALUES = {FIRST_MODE, SECOND_MODE};
}

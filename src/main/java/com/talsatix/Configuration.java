/*
 * Holds a single global flag shared through a static field.
 */
package com.talsatix;

public class Configuration {
    public static boolean enabled;
}

/*
 * ManagerCache uses the returned name as the item's key within its group.
 */
package com.talsatix.framework;

/**
 * @hide
 */
public interface NamedItem {
    String getName();
}

/*
 * Identifies a row layout, and ItemAdapter uses uniqueId for recycling and for view types.
 */
package com.talsatix.ui.list;

public interface ViewType {
    int uniqueId();
}

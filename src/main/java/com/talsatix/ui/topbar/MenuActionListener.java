package com.talsatix.ui.topbar;

/**
 * Declares no methods.
 */
public interface MenuActionListener
{
}

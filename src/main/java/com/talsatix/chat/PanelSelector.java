package com.talsatix.chat;

import android.support.annotation.Nullable;

/**
 * Describes class which has ability to select panel.
 */
public interface PanelSelector
{
    /**
     * @param panel
     *   panel to select / deselect
     */
	void selectPanel(@Nullable ChatStateListener panel);
	
	/**
	 * Reports whether panel is the one currently selected.
	 */
	boolean isPanelSelected(@Nullable ChatStateListener panel);
}

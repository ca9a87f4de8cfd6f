/*
 * Base for spinner screens that multi-select contacts; the getter returns whatever
 * mMultiSelectManager holds, which stays null until something assigns it.
 */
package com.tortanor.ui;

import com.talsatix.GsmContact;
import com.talsatix.ui.MultiSelectManager;
import com.talsatix.ui.menu.SpinnerActivity;

public abstract class MultiSelectionActivity extends SpinnerActivity {

    protected MultiSelectManager<GsmContact> mMultiSelectManager;

    /**
     * Return selection manager to handle multi select functionality
     */
    public MultiSelectManager<GsmContact> getMultiSelectManager() {
        return mMultiSelectManager;
    }
}

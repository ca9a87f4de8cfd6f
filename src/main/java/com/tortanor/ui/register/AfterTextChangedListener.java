/*
 * Declares one no-argument callback, onAfterTextChanged, for implementers to receive.
 */
package com.tortanor.ui.register;

public interface AfterTextChangedListener {

    public void onAfterTextChanged();
}

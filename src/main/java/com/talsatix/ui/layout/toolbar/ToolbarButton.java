/*
 * Ties a view id to a toolbar item and a listener. bind looks up the Button, applies the current
 * toolbar mode's verdict for that item, and wires clicks to the listener.
 */
package com.talsatix.ui.layout.toolbar;

import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;

import com.talsatix.ui.layout.ContactToolbarLayout;

public final class ToolbarButton {
    private int buttonId = -1;
    private ContactToolbarMode.ToolbarItem item = ContactToolbarMode.ToolbarItem.UNKNOWN;
    @Nullable private ActionListener listener = null;

    public ToolbarButton(int buttonId, ContactToolbarMode.ToolbarItem item, ActionListener listener) {
        this.buttonId = buttonId;
        this.item = item;
        this.listener = listener;
    }

    public final int getButtonId() {
        return buttonId;
    }

    public final ContactToolbarMode.ToolbarItem getItem() {
        return item;
    }

    @Nullable
    public final ActionListener getListener() {
        return listener;
    }

    @Nullable
    public final Button bind(@Nullable ContactToolbarLayout layout) {
        if (layout == null) return null;
        final Button button = (Button) layout.findViewById(buttonId);
        if (button == null) return null;
        boolean setListener = false;
        // With no toolbar mode set, the button is left as it is and gets no click listener.
        if (layout.getToolbar() != null)
            switch (layout.getToolbar().getItemVisibility(item)) {
                // UNKNOWN keeps the layout's own visibility and enabled state, and wires the click
                // only if the button is already enabled.
                case UNKNOWN: setListener = button.isEnabled(); break;
                case GONE:
                    button.setEnabled(false);
                    button.setVisibility(View.GONE);
                    break;
                case DISABLE:
                    button.setVisibility(View.VISIBLE);
                    button.setEnabled(false);
                    break;
                case ENABLE:
                    button.setVisibility(View.VISIBLE);
                    // This both enables the button and marks that a click listener is needed, in
                    // one step.
                    button.setEnabled(setListener = true);
                    break;
            }

        if (setListener) {
            // Clicks go back to the listener with this ToolbarButton, so one listener can tell
            // several items apart.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    getListener().onAction(ToolbarButton.this);
                }
            });
        }
        return button;
    }
}

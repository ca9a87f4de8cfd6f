/*
 * Toolbar mode that create returns when the fring toolbar is requested. It inflates a layout
 * chosen by contact type and, on top of the base rules, enables the text and audio items, with
 * location and video calling depending on feature flags.
 */
package com.talsatix.ui.layout.toolbar;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;

import com.talsatix.GsmContact;
import com.talsatix.R;
import com.talsatix.config.FeatureConfig;
import com.talsatix.ui.layout.ContactToolbarLayout;

public final class FringerToolbar extends ContactToolbarMode {

    public FringerToolbar(
        @Nullable GsmContact contact,
        @Nullable String address,
        boolean fringer,
        @NonNull ContactToolbarMode.ContactType contactType
    ) {
        super(contact, address, fringer, contactType);
    }

    @Override
    public final boolean isFringerToolbar() {
        return true;
    }

    @Override
    public final void populate(@NonNull ContactToolbarLayout layout) {
        LayoutInflater inflater = LayoutInflater.from(layout.getContext());
        // CONTACT_INFO gets its own layout, and BUDDY_LIST uses the quick-contact one.
        int layoutId = ContactToolbarMode.ContactType.CONTACT_INFO.equals(contactType)
                ? R.layout.contact_info_fringer_toolbar
                : R.layout.ab_quick_contact_fring;
        // Clearing the layout first stops repeated populate calls from stacking several toolbars
        // in it.
        layout.removeAllViews();
        inflater.inflate(layoutId, layout, true);
    }

    @Override
    public final ItemState getItemVisibility(@NonNull ToolbarItem item) {
        ItemState state = super.getItemVisibility(item);
        // Only items that the base class left UNKNOWN are decided here, so INVITE falls through
        // and stays UNKNOWN.
        if (ItemState.UNKNOWN.equals(state))
            switch (item) {
                case LOCATION: return FeatureConfig.getBoolean("featureEnable_locationService") ? ItemState.ENABLE : ItemState.GONE;
                case TEXT_FRING: return ItemState.ENABLE;
                case AUDIO_CALL: return ItemState.ENABLE;
                // Unlike location, video calling that is not available stays visible but disabled.
                case VIDEO_CALL: return (FeatureConfig.getBoolean("featureEnable_videoCalls") ? ItemState.ENABLE : ItemState.DISABLE);
                default: break;
            }

        return state;
    }
}

/*
 * Toolbar mode used when neither the fring toolbar nor the native action mode applies. Items left
 * UNKNOWN by the base class are resolved here. Location, text, audio and video items are shown
 * disabled, and on CONTACT_INFO the two call items can be hidden by config flags. The invite item
 * depends on the invite visibility mode and the fringer flag.
 */
package com.talsatix.ui.layout.toolbar;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;

import com.talsatix.GsmContact;
import com.talsatix.R;
import com.talsatix.config.FeatureConfig;
import com.talsatix.ui.layout.ContactToolbarLayout;

public final class NonFringerToolbar extends ContactToolbarMode {

    public NonFringerToolbar(
        @Nullable GsmContact contact,
        @Nullable String address,
        boolean fringer,
        @NonNull ContactToolbarMode.ContactType contactType
    ) {
        super(contact, address, fringer, contactType);
    }

    @Override
    public final boolean isFringerToolbar() {
        return false;
    }

    @Override
    public final void populate( ContactToolbarLayout layout) {
        LayoutInflater inflater = LayoutInflater.from(layout.getContext());
        int layoutId = ContactToolbarMode.ContactType.CONTACT_INFO.equals(contactType)
                ? R.layout.contact_info_nonfringer_toolbar
                : R.layout.ab_quick_contact_old_fring_and_non_fring;
        layout.removeAllViews();
        inflater.inflate(layoutId, layout, true);
    }

    @Override
    public final ItemState getItemVisibility( ToolbarItem item) {
        final boolean isContactInfo = ContactToolbarMode.ContactType.CONTACT_INFO.equals(contactType);
        ItemState state = super.getItemVisibility(item);
        if (ItemState.UNKNOWN.equals(state)) {
            // This matches the base class condition, because isFringerToolbar is false here, and
            // it is used to hide INVITE.
            final boolean contactInfoForSingleFringOutCallButton = ContactToolbarMode.ContactType.CONTACT_INFO.equals(contactType) && FeatureConfig.getBoolean("featureShow_single_fringout_call_button");
            switch (item) {
                case LOCATION:  return ItemState.DISABLE;
                case TEXT_FRING: return ItemState.DISABLE;
                case AUDIO_CALL:
                    // The item is hidden only on CONTACT_INFO with the hide flag on, and otherwise
                    // it is shown but disabled.
                    return isContactInfo && FeatureConfig.getBoolean("quick_action_contact_info_hide_fring_call_for_non_fringer")
                        ? ItemState.GONE
                        : ItemState.DISABLE;

                case VIDEO_CALL:
                    return isContactInfo && FeatureConfig.getBoolean("quick_action_contact_info_hide_video_call_for_non_fringer")
                        ? ItemState.GONE
                        : ItemState.DISABLE;

                case INVITE:
                    // No invite is offered when the single call button is shown or when the
                    // address is only an email.
                    if(contactInfoForSingleFringOutCallButton || hasEmailOnly()) {
                        return ItemState.GONE;
                    }
                    else {
                        String mode = FeatureConfig.getString("featureShow_invite_UIVisabilityMode");
                        // For example, mode "DISABLE" with fringer false gives DISABLE and "SHOW"
                        // gives GONE. A fringer gets ENABLE for every mode except "HIDE".
                        switch (mode){
                            case "DISABLE":
                                return isFringer() ? ItemState.ENABLE : ItemState.DISABLE;
                            case "SHOW":
                                return isFringer() ? ItemState.ENABLE : ItemState.GONE;
                            case "HIDE":
                                return ItemState.GONE;
                            default:
                                return isFringer() ? ItemState.ENABLE : ItemState.GONE;
                        }
                    }
                default:
                    break;
            }
        }

        // Items not handled here, such as ToolbarItem.UNKNOWN, return the base result unchanged.
        return state;
    }
}

/*
 * Decides, for one contact and address, which toolbar layout to inflate and whether each toolbar
 * item is hidden, disabled or enabled. create picks one of three concrete modes from
 * showFringToolbar and the contacts_actionMode feature string, and each mode inflates its own
 * layout in populate. getItemVisibility settles MAIL, TEXT_OUT, CALL_OUT and INFO from feature
 * flags and the contact data. It returns UNKNOWN for the other items so that subclasses can decide
 * them.
 */
package com.talsatix.ui.layout.toolbar;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.GsmContact;
import com.talsatix.config.FeatureConfig;
import com.talsatix.ui.layout.ContactToolbarLayout;

public abstract class ContactToolbarMode {
    @Nullable  protected ContactType contactType = null;
    @Nullable protected GsmContact contact = null;
    @Nullable protected String address = null;
    protected boolean fringer = false;
    public enum ContactType {CONTACT_INFO, BUDDY_LIST};
    /**
     * UNKNOWN means no mode decided the item, and ToolbarButton.bind then leaves the button's
     * state as the layout set it.
     */
    public enum ItemState {UNKNOWN, GONE, DISABLE, ENABLE};
    public enum ToolbarItem {UNKNOWN, INVITE, INFO, CALL_OUT, TEXT_OUT, LOCATION, AUDIO_CALL, TEXT_FRING, VIDEO_CALL, MAIL};

    public ContactToolbarMode(
        @Nullable GsmContact contact,
        @Nullable String address,
        boolean fringer,
        @NonNull ContactToolbarMode.ContactType contactType
    ) {
        this.contactType = contactType;
        this.fringer = fringer;
        this.address = address;
        this.contact = contact;
    }

    public abstract boolean isFringerToolbar();

    public final boolean isFringer() {
        return this.fringer;
    }

    public abstract void populate(@NonNull ContactToolbarLayout layout);

    /**
     * For example, address "a@b" with no matching phone entry gives true, "555" gives false, and a
     * BUDDY_LIST toolbar always gives false.
     */
    public final boolean hasEmailOnly() {
        if (ContactType.CONTACT_INFO.equals(contactType)) {
            if (address == null) return false;
            return address.indexOf('@') >= 0 && (contact == null || contact.findPhoneEntry(address) == null);
        }
        return false;
    }

    /**
     * On CONTACT_INFO an address without '@' is itself a target, and one with '@' counts only if
     * it matches a phone entry. Otherwise the contact needs at least one phone entry, and a null
     * contact gives false.
     */
    public final boolean hasTarget() {
        if(address != null &&  ContactType.CONTACT_INFO.equals(contactType)){
            return(address.indexOf('@') < 0 || contact != null && contact.findPhoneEntry(address) != null 
                    || contact != null && contact.findPhoneEntry(address) != null);
        }
        return (contact != null && contact.getPhoneEntries().size() > 0);
    }

    @Nullable
    public static ContactToolbarMode create(
        @Nullable GsmContact contact,
        @Nullable String address,
        boolean showFringToolbar,
        boolean fringer,
        @NonNull ContactToolbarMode.ContactType contactType
    ) {
        // showFringToolbar takes precedence, and only the exact value "native" selects
        // NativeToolbar.
        return
            showFringToolbar
                ? new FringerToolbar(contact, address, fringer, contactType)
                : (FeatureConfig.getString("contacts_actionMode").equals("native")
                        ? new NativeToolbar(contact, address, fringer, contactType)
                        : new NonFringerToolbar(contact, address, fringer, contactType))
            ;

    }

    public ItemState getItemVisibility(@NonNull ToolbarItem item) {
        // When this is true, MAIL and INFO are hidden and TEXT_OUT cannot be enabled.
        boolean contactInfoForSingleFringOutCallButton = !isFringerToolbar() && ContactType.CONTACT_INFO.equals(contactType) && FeatureConfig.getBoolean("featureShow_single_fringout_call_button");
        switch (item) {
            case MAIL:
                return contactInfoForSingleFringOutCallButton || !hasEmailOnly() ? ItemState.GONE : ItemState.ENABLE;
            case TEXT_OUT:
                boolean enabled = ((!contactInfoForSingleFringOutCallButton && FeatureConfig.getBoolean("featureEnable_SMSText")) || FeatureConfig.getBoolean("featureEnable_SMSOutFromCompanyName"));
                // Applying the flag again means the company-name SMS flag cannot enable text-out
                // while the single call button is shown.
                enabled = enabled && !contactInfoForSingleFringOutCallButton;
                if (isFringerToolbar()) {enabled = enabled && FeatureConfig.getBoolean("featureEnable_SMSTextForFringers");}
                enabled = (enabled && hasTarget());
                if (enabled) return ItemState.ENABLE;
                    // A text-out item that cannot be used is either greyed out or hidden,
                    // depending on this flag.
                    return FeatureConfig.getBoolean("featureShow_SMSTextOut_OperationUIVisabilityMode") ? ItemState.DISABLE : ItemState.GONE;

            case CALL_OUT:
                // Fringer toolbars need an extra flag on top of the general fringout flag, and
                // both also need a target.
                boolean isFringOutCallEnabled = (isFringerToolbar() ? FeatureConfig.getBoolean("featureEnable_fringOut_forFringers") : true) &&
                        FeatureConfig.getBoolean("featureEnable_fringoutCall");
                if (isFringOutCallEnabled && hasTarget()) return ItemState.ENABLE;

                // Only the exact string "DISABLE" keeps an unusable call button visible, and any
                // other value hides it.
                if (FeatureConfig.getString("featureShow_FringOutCall_OperationUIVisabilityMode").equals("DISABLE"))
                    return ItemState.DISABLE;

                return ItemState.GONE;

            case INFO:
                // INFO appears only when contactType is not CONTACT_INFO and its feature flag is
                // on.
                if (contactInfoForSingleFringOutCallButton ||
                    ContactType.CONTACT_INFO.equals(contactType) ||
                    !FeatureConfig.getBoolean("featureShow_contactInfoButtonInContactToolbar")
                )  {
                    return ItemState.GONE;
                }

                return ItemState.ENABLE;
            default:
                // the remaining items are decided by the subclasses
                break;
        }

        // NativeToolbar does not override this method, so its remaining items stay UNKNOWN.
        return ItemState.UNKNOWN;
    }
}

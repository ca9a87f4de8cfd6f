/*
 * Drives the quick-action toolbar for one chosen detail of a contact, held in contactAddress,
 * rather than for the contact as a whole. setupContactInfoToolbar stores that detail and
 * allowCalls, then hands off to the base initContact and computeToolbarPosition. When the base
 * load finishes, the overridden buildToolbar reruns a country check on the background handler,
 * overwriting the contactsReady value set by the load, and only then builds the toolbar on the UI
 * thread. The action overrides then aim each action at contactAddress: they resolve a user id from
 * it, mail it, dial it, or invite a contact made from it alone.
 */
package com.talsatix.ui.layout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.TServiceId;
import com.talsatix.TimelineAdapter;
import com.talsatix.UserId;
import com.talsatix.camera.DialPlanFactory;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.ContactsActionsHelper;
import com.talsatix.helpers.CallHelper;
import com.talsatix.helpers.ContactLookupHelper;
import com.talsatix.helpers.EmailHelper;
import com.talsatix.log.LogManager;
import com.talsatix.ui.layout.toolbar.ContactToolbarMode;
import com.talsatix.ui.layout.toolbar.ToolbarButton;
import com.talsatix.ui.widget.CustomDialogFragment;

import java.util.HashMap;

public class ContactInfoContactToolbarLayout extends ContactToolbarLayout implements CustomDialogFragment.ItemClickListener {

    /**
     * The detail, a number or an address, that every action targets; it is null until
     * setupContactInfoToolbar runs, and openMail does nothing while it is null.
     */
    @Nullable
    private String contactAddress = null;

    /**
     * Passed to ContactToolbarMode.create as the allow-calls flag; only setupContactInfoToolbar
     * sets it.
     */
    private boolean allowCalls = false;

    public ContactInfoContactToolbarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ContactInfoContactToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactInfoContactToolbarLayout(Context context) {
        super(context);
    }

    /**
     * Returns what computeToolbarPosition returns: the position the caller should keep as
     * selected, or -1 when the already selected row was tapped again and the toolbar is not kept
     * visible.
     */
    public static int setupContactInfoToolbar(FragmentManager manager, @NonNull final GsmContact contact, String contactDetail, boolean allowCalls, @NonNull final ContactInfoContactToolbarLayout layout, int items, int selectedItem, @NonNull final ListView l, @NonNull final View view, @NonNull final Activity activity, boolean keepVisible, final Fragment fragment) {
        // Both fields are set before initContact starts the load chain, which ends with
        // buildToolbar and createToolbar reading them.
        layout.contactAddress = contactDetail;
        layout.allowCalls = allowCalls;
        layout.initContact(contact, activity, manager, fragment);
        LogManager.logger.info("contactDetail=" + contactDetail);
        // keepVisible is read by computeToolbarPosition and by its pending animation, so it must
        // be set before that call.
        layout.setKeepVisible(keepVisible);
        return computeToolbarPosition(layout, items, selectedItem, l, view, activity, contact);
    }

    @Override
    protected final void setNonFringUserElements() {
        super.setNonFringUserElements();
        quickButtons.add(new ToolbarButton(R.id.ab_quick_fring_mail, ContactToolbarMode.ToolbarItem.MAIL, this));
    }

    @Override
    protected final boolean applyButtonStates() {
        boolean atLeastOne = super.applyButtonStates();
        // Applies only to non-fringer toolbars with the single fring-out feature on: the CALL_OUT
        // button is restyled as one wide button whose icon and title follow the kind of number in
        // contactAddress.
        if (!toolbar.isFringerToolbar() && FeatureConfig.getBoolean2("featureShow_single_fringout_call_button")) {
            for (ToolbarButton quickButton : quickButtons) {
                Button button = (Button)findViewById(quickButton.getButtonId());
                if (quickButton.getItem().equals(ContactToolbarMode.ToolbarItem.CALL_OUT)) {
                    button.setBackgroundResource(R.drawable.single_fringout_call_button);
                    float width = getResources().getDimension(R.dimen.contact_info_btn_width);
                    button.getLayoutParams().width = (int) width;
                    Drawable drawable;
                    // The number type comes from the dial plan for contactAddress. Only
                    // INTERNATIONAL changes the result, giving the international icon and title;
                    // every other type keeps the out icon and the default title.
                    DialPlanFactory.NumberType callType = DialPlanFactory.createNumber(contactAddress).getCallback();
                    String callTitle = getResources().getString(R.string.contact_quick_fringout);
                    switch (callType) {
                        case DEFAULT:
                            drawable = getResources().getDrawable(R.drawable.all_contacts_icon_out_normal);
                            break;
                        case LANDLINE:
                            drawable = getResources().getDrawable(R.drawable.all_contacts_icon_out_normal);
                            break;
                        case MOBILE:
                            drawable = getResources().getDrawable(R.drawable.all_contacts_icon_out_normal);
                            break;
                        case INTERNATIONAL:
                            drawable = getResources().getDrawable(R.drawable.all_contacts_icon_intl_normal);
                            callTitle = getResources().getString(R.string.contact_quick_intl);
                            break;
                        default:
                            drawable = getResources().getDrawable(R.drawable.all_contacts_icon_out_normal);
                            break;
                    }
                    // setCompoundDrawables draws the drawable at its current bounds, so the bounds
                    // are first set to its intrinsic size; with empty bounds the icon would not be
                    // drawn.
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    button.setCompoundDrawables(null, drawable, null, null);
                    button.setCompoundDrawablePadding((int)getResources().getDimension(R.dimen.button_drawabletop_padding));
                    button.setText(callTitle);
                }
            }
        }
        return atLeastOne;
    }

    @Override
    protected final void buildToolbar() {
        // super.buildToolbar is wrapped in a Runnable so it can be posted to the UI handler after
        // the background step.
        final Runnable superMethod = new Runnable() {
            public final void run() {
                ContactInfoContactToolbarLayout.super.buildToolbar();
            }
        };
        KandyApplication.getInstance().getBackgroundHandler().post(new Runnable() {
                public final void run() {
                    // The country check runs on the background handler and overwrites
                    // contactsReady from LoadContactsFromDB, which held the invitable flag, so
                    // createToolbar sees the country result. The base build is then posted back to
                    // the UI thread because it touches views.
                    ContactInfoContactToolbarLayout.this.contactsReady = GsmContact.isCountryAllowed(contactAddress);
                    KandyApplication.getInstance().getUiHandler().post(superMethod);
                }
        });
    }

    @Override
    protected final void createToolbar() {
        // Unlike the buddy-list toolbar, this passes the chosen detail and the allowCalls value
        // given to setupContactInfoToolbar.
        this.toolbar = ContactToolbarMode.create(this.contact, this.contactAddress, this.allowCalls, this.contactsReady, ContactToolbarMode.ContactType.CONTACT_INFO);
    }

    @Override // text out from quick toolbar
    protected final void openTextOut(GsmContact contact) {
        // The parameter is not used: the chat timeline opens for contactAddress in international
        // form and is titled with this layout's contact name.
        LogManager.logger.info("mSelectedContactDetail=" + contactAddress);
        ContactsActionsHelper.startTimelineForNumber(CallHelper.getInternationalNumber(contactAddress), activity, TimelineAdapter.TimelineFilter.CHATS_ONLY, this.contact.getDisplayName());
    }

    @Override
    protected final void textFring(@NonNull GsmContact contact, boolean shouldEnqueue) {
        // Gives the contact the user id that matches the chosen detail before the chat starts.
        // shouldEnqueue is forced to false whatever the caller passed, and audioCall and videoCall
        // do the same.
        contact.setUserId(ContactLookupHelper.getUserIdFromContactDetail(contact, contactAddress));
        super.textFring(contact, false);
    }

    @Override
    protected final void audioCall(@NonNull GsmContact contact, boolean shouldEnqueue) {
        contact.setUserId(ContactLookupHelper.getUserIdFromContactDetail(contact, contactAddress));
        super.audioCall(contact, false);
    }

    @Override
    protected final void videoCall(@NonNull GsmContact contact, boolean shouldEnqueue) {
        contact.setUserId(ContactLookupHelper.getUserIdFromContactDetail(contact, contactAddress));
        super.videoCall(contact, false);
    }

    @Override
    protected final void openMail() {
        // With no detail the mail button does nothing; otherwise the email intent gets
        // contactAddress as its only recipient.
        if (contactAddress != null) {
            String[] emailAddresses = {contactAddress};
            Intent intent = EmailHelper.createEmailIntent(emailAddresses, null, null);
            activity.startActivity(intent);
        }
    }

    @Override
    protected final void openCallOut(GsmContact contact, @NonNull FragmentManager fragmentManager) {
        // Option ids map to actions in onOptionSelected. Id 0 is the fring-out call, titled by
        // CallHelper for this number, and id 2 is the regular call.
        final HashMap<Integer, String> resolveOptions = new HashMap<>();
        int ResId1 = CallHelper.getCallLogTitleRes(contactAddress, R.string.contact_info_fringout_call);
        String fringOut = getResources().getString(ResId1);
        TServiceId serviceId = TServiceId.EfringOut;
        resolveOptions.put(0, fringOut);

        // With regular calls enabled, let the user pick the call method.
        if ( FeatureConfig.getBoolean2("featureEnable_gsmCall") ) {
            // The picker reports the chosen id back to onOptionSelected on this layout.
            resolveOptions.put(2, getResources().getString(R.string.contact_info_regular_call));
            CustomDialogFragment pickerFragment = CustomDialogFragment.createForListener(resolveOptions, 0, this,
                    getResources().getString(R.string.buddy_select_method));
            pickerFragment.show(fragmentManager, null);
        } else {
            // Without regular calls there is nothing to pick, so the number is called at once
            // through the fring-out service.
            ContactsActionsHelper.callNumber(this.contact, serviceId, activity, contactAddress, this.fragmentManager);
        }
    }

    @Override
    protected final void inviteContact(GsmContact contact) {
        // Invites a fresh contact that carries only the user id for the chosen detail and that
        // detail, so the invite goes to this one number or address instead of to every entry of
        // the contact.
        UserId userId = ContactLookupHelper.getUserIdFromContactDetail(contact, contactAddress);
        GsmContact copy = new GsmContact();
        copy.setUserId(userId);

        // Invite by the selected detail: as a phone number when there is a target,
        // otherwise as an address.
        if (toolbar.hasTarget()) {
            copy.addPhoneNumber(this.contactAddress, GsmContact.PhoneType.HOME, toolbar.isFringerToolbar(), userId);
        }
        else if (toolbar.hasEmailOnly()) {
            copy.addPhoneNumberWithType(this.contactAddress, GsmContact.AddressType.HOME);
        }

        super.inviteContact(copy);
    }

    /**
     * Handles the call method picked in the selection dialog.
     */
    @Override
    public final void onOptionSelected(int itemId, int index) {
        // Acts only when index is 0. itemId then picks the route: 0 calls through the fring-out
        // service, 1 calls through the SIP service, and 2 passes contactAddress to
        // CallHelper.callNumberDefault.
        if (index == 0) {
            switch (itemId) {
                case 1:
                    ContactsActionsHelper.callNumber(contact, TServiceId.ESIPServiceId, activity, contactAddress, fragmentManager);
                    break;
                case 0:
                    ContactsActionsHelper.callNumber(contact, TServiceId.EfringOut, activity, contactAddress, fragmentManager);
                    break;
                case 2:
                    CallHelper.callNumberDefault(contactAddress, activity);
                    break;
            }
        }
    }

    @Override
    protected final boolean hasContactPhones() {
        // Decides in buildToolbar whether the pending toolbar animation is posted. It is false
        // with no contact and true when the phone list is null; otherwise it is true only for a
        // non-empty list, so a contact with zero phones leaves pendingRunnable waiting.
        if (contact == null) {
            return false;
        }

        if( (contact != null) && (contact.getPhoneEntries() == null)) {
            return true;
        }

        return contact.getPhoneEntries().size() > 0;
    }

}

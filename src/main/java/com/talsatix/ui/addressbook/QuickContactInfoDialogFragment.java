/*
 * Shows one contact's phone numbers in a dialog titled with the contact's display name. Each row
 * shows the formatted number and its type and flags numbers the invalid-number filter rejects.
 * When the gsm-call feature is on and the dialog is not in text-out mode, a row also has a switch
 * between a plain GSM call and the EfringOut service, saved per number in the contact call service
 * table. Tapping a row opens a chat timeline in text-out mode or places a call. For an invalid
 * number it instead shows a second dialog offering to edit the contact and sets a pending refresh
 * that onResume handles. Without setContact, the contact is rebuilt from ids in the saved state.
 */
package com.talsatix.ui.addressbook;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talsatix.ContactFactory;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.PhoneContactDetail;
import com.talsatix.R;
import com.talsatix.TServiceId;
import com.talsatix.TimelineAdapter;
import com.talsatix.UserId;
import com.talsatix.comm.answer.CallException;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.ContactsActionsHelper;
import com.talsatix.db.ContactCallServiceTable;
import com.talsatix.db.ContactCallServiceTable.CallServiceEntry;
import com.talsatix.helpers.CallHelper;
import com.talsatix.helpers.InvalidNumberFilter;
import com.talsatix.log.LogManager;
import com.talsatix.util.PermissionUtils;

import java.util.HashMap;

public class QuickContactInfoDialogFragment extends DialogFragment {
    ContactInfoAdapter mAdapter;
    @Nullable
    private GsmContact mContact;
    private TextView mHeaderText;
    private ListView mListView;

    private LayoutInflater inflater;
    /**
     * Set when the edit-invalid-number prompt is shown. Cleared by that prompt's cancel button, or
     * by onResume after it reloads the contact.
     */
    private boolean pendingRefresh;
    /**
     * When true, tapping a number opens a chat timeline instead of calling, and the call switch is
     * hidden.
     */
    private boolean isTextOut;

    /**
     * On a fresh start this supplies the contact, because onCreateDialog reads the saved ids only
     * when mContact is null.
     */
    public final void setContact(GsmContact contact, boolean isTextOut) {
        mContact = contact;
        this.isTextOut = isTextOut;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // A restored flag overrides the value passed to setContact.
        if (savedInstanceState != null) {
            isTextOut = savedInstanceState.getBoolean("isTextOut");
        }
        if (mContact == null) {
            String userId = savedInstanceState.getString("USER_ID");
            // getLong returns 0 when the key is missing, so a missing device id falls through to
            // the user id branch.
            Long contactId = savedInstanceState.getLong("DEVICE_CONTACT_ID");
            LogManager.logger.debug("QuickContactInfoDialogFragment:load contact from db by userId: " + userId
                    + "device contact Id: " + contactId);
            // A positive device contact id takes priority. Otherwise the contact is resolved from
            // the user id and then built from its own user id.
            if (contactId > 0) {
                mContact = ContactFactory.createContact(contactId);
                mContact.buildFromDatabase(contactId);
            } else if (userId != null) {
                try {
                    mContact = ContactFactory.resolveContact(new UserId(userId), null);
                    mContact.buildFromUserId(mContact.getUserId());
                } catch (CallException e) {
                    LogManager.logger.error("QuickContactInfoDialogFragment:onCreateView failed to get user id from bundle" + e);
                }
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The custom title view is inflated without a parent; the dialog attaches it as its title.
        View view = inflater.inflate(R.layout.base_dialog_title, null);
        TextView header = (TextView) view.findViewById(R.id.header);
        header.setText(mContact.getDisplayName());
        mHeaderText = header;
        builder.setCustomTitle(view);
        mAdapter = new ContactInfoAdapter();
        // No click listener is given here, because each row sets its own click handling in
        // getView.
        builder.setAdapter(mAdapter, null);
        AlertDialog dialog = builder.create();
        // The list view is kept so onResume can invalidate its rows.
        mListView = dialog.getListView();
        return dialog;
    }

    @Override
    public void onResume() {
        // Both sides of the id comparison read mContact's id, so the reload branch runs. The
        // contact is rebuilt from the database so changes made in the system editor show up.
        if (pendingRefresh) {
            long contactId = mContact.getContactId();
            if (contactId != mContact.getContactId()) {
                LogManager.logger.warning("ContactInfoFragment:: onContactChanged diffrent contact chnaged:"
                        + contactId + " - this contct: " + mContact.getContactId());
            } else {
                LogManager.logger.debug("QuickContactInfoDialogFragment onContactChanged: " + contactId);
                mContact.markUnbuilt();
                mContact.buildFromDatabase(mContact.getContactId());
                mHeaderText.setText(mContact.getDisplayName());
                // Phone entries are reread through getCount and getItem. callStates was loaded
                // once in the adapter constructor and is not reloaded here.
                mAdapter.notifyDataSetChanged();
                mListView.invalidateViews();
            }
            pendingRefresh = false;
        }
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The row adapter inflates its rows with this inflater, taken from the attached activity.
        inflater = LayoutInflater.from(activity);
    }

    /**
     * The user id is saved only when the contact has one. The device contact id and the text-out
     * flag are always saved, so a device-only contact is restored by its contact id.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        if (mContact != null) {
            UserId userId = mContact.getUserId();
            if (userId != null) {
                outState.putString("USER_ID", userId.toString());
            }
            outState.putLong("DEVICE_CONTACT_ID", mContact.getContactId());
            outState.putBoolean("isTextOut", isTextOut);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Offers to open the system contact editor for a number flagged as invalid. Its target
     * fragment is the QuickContactInfoDialogFragment whose contact it edits.
     */
    public static class EditInvalidNumberDialog extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.number_valid_format_alert_title);
            builder.setMessage(R.string.number_valid_format_alert_message);
            builder.setPositiveButton(R.string.edit_title, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // Without WRITE_CONTACTS, a warning is logged and the editor is not opened.
                    // pendingRefresh stays set, so onResume still reloads.
                    if (!PermissionUtils.hasPermission(Manifest.permission.WRITE_CONTACTS)) {
                        LogManager.logger.warning("QuickContactInfoDialogFragment:EditInvalidNumberDialog " +
                                "no WRITE_CONTACTS permission");
                        return;
                    }
                    Intent intent = new Intent(Intent.ACTION_EDIT);
                    // The target fragment is set by the row click through setTargetFragment; it
                    // must be a QuickContactInfoDialogFragment for this cast.
                    intent.setData(((QuickContactInfoDialogFragment) getTargetFragment()).mContact.getContactUri());
                    // Request code 1000 is delivered to the hosting activity's onActivityResult,
                    // not to this fragment.
                    getActivity().startActivityForResult(intent, 1000);
                }
            });
            // Cancel clears the pending refresh, so onResume skips the reload.
            builder.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(@NonNull DialogInterface dialog, int id) {
                    ((QuickContactInfoDialogFragment) getTargetFragment()).pendingRefresh = false;
                    dialog.cancel();
                }
            });
            return builder.create();
        }
    }

    /**
     * Row adapter over mContact's phone entries. It reads the outer fragment's contact, inflater
     * and text-out flag, so it is built only after mContact is set.
     */
    private final class ContactInfoAdapter extends BaseAdapter {
        @NonNull
        private String gsmCallText;
        @NonNull
        private String fringCallText;
        private int lowCostColor;
        private int gsmCallColor;

        @Nullable
        private ContactCallServiceTable callService;
        /**
         * Maps each phone number to its saved call service for this contact, loaded once in the
         * constructor. A number with no entry is treated as an EfringOut call.
         */
        private HashMap<String, ContactCallServiceTable.CallServiceEntry> callStates;

        public ContactInfoAdapter() {
            super();
            gsmCallText = getResources().getString(R.string.quick_contact_gsm_call_text);
            fringCallText = getResources().getString(R.string.quick_contact_fring_call_text);
            lowCostColor = getResources().getColor(R.color.low_cost_green);
            gsmCallColor = getResources().getColor(R.color.gsm_call_blue);
            callService = (ContactCallServiceTable) KandyApplication.getInstance()
                    .getDataBase().getTable("CONTACT_CALL_SERVICE");
            callStates = callService.getContactServices(mContact.getContactId());
        }

        @Override
        public final int getCount() {
            // The count is read live from the contact, so a reloaded contact shows its new
            // entries.
            return mContact.getPhoneEntries().size();
        }

        @Nullable
        @Override
        public final Object getItem(int position) {
            return getCount() == 0 ? null : mContact.getPhoneEntries().get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(final int position, View view, ViewGroup parent) {
            // Every row is inflated fresh and the recycled view is ignored, so listeners and
            // switch state never carry over between rows.
            view = inflater.inflate(R.layout.ab_quick_contact_info_list_item, null);
            final PhoneContactDetail detail = (PhoneContactDetail) getItem(position);
            TextView number = (TextView) view.findViewById(R.id.quic_contact_info_number);
            number.setText(PhoneNumberUtils.formatNumber(detail.number));
            TextView numberType = (TextView) view.findViewById(R.id.quic_contact_info_number_type);
            numberType.setText(detail.type.toString());
            ImageView invalidImage = (ImageView) view.findViewById(R.id.quic_contact_info_invalid_image);
            if (InvalidNumberFilter.shouldAlertInvalidNumber(detail.number)) {
                invalidImage.setVisibility(View.VISIBLE);
            } else {
                invalidImage.setVisibility(View.GONE);
            }
            final CompoundButton callSwitch = (CompoundButton) view.findViewById(R.id.quicc_contact_call_switch);
            final TServiceId fringOutService = TServiceId.EfringOut;
            final TextView description = (TextView) view.findViewById(R.id.quic_contact_info_number_description);
            // Hidden when config disables gsm calls or in text-out mode. The switch state is still
            // bound and is read on click.
            if (!FeatureConfig.getBoolean2("featureEnable_gsmCall") || isTextOut) {
                description.setVisibility(View.GONE);
                callSwitch.setVisibility(View.GONE);
            } else {
                description.setVisibility(View.VISIBLE);
                callSwitch.setVisibility(View.VISIBLE);
            }
            //check if this is a gsm call or fring out call
            CallServiceEntry entry = callStates.get(detail.number);
            // No saved entry shows the EfringOut text with the switch on. A saved
            // EServiceIdUnknown means GSM: GSM text, switch off. Any other saved service shows the
            // EfringOut text with the switch on. So checked always means EfringOut.
            boolean gsmCall = true;
            if (entry == null) {
                bindDescription(false, description);
            } else {
                gsmCall = entry.serviceType == TServiceId.EServiceIdUnknown;
                bindDescription(gsmCall, description);
                gsmCall = !gsmCall;
            }
            // setChecked runs before any listener exists on this fresh view, so the initial bind
            // saves nothing.
            callSwitch.setChecked(gsmCall);
            callSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Unchecked is saved as EServiceIdUnknown (GSM), checked as EfringOut. Each
                    // toggle writes to the table at once.
                    boolean gsmCall = !isChecked;
                    bindDescription(gsmCall, description);
                    if (gsmCall) {
                        callService.saveContactService(new CallServiceEntry(mContact.getContactId(), detail.number,
                                TServiceId.EServiceIdUnknown));
                    } else {
                        callService.saveContactService(new CallServiceEntry(mContact.getContactId(),
                                detail.number, fringOutService));
                    }
                }
            });
            View call = view.findViewById(R.id.quick_contact_info_number_layout);
            call.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // An invalid number is never dialled. Instead the edit prompt is shown with
                    // this fragment as target, and a refresh is marked for onResume.
                    if (InvalidNumberFilter.shouldAlertInvalidNumber(detail.number)) {
                        EditInvalidNumberDialog prompt = new EditInvalidNumberDialog();
                        prompt.setTargetFragment(QuickContactInfoDialogFragment.this, 0);
                        prompt.show(getFragmentManager(), "dialog");
                        pendingRefresh = true;
                        return;
                    }
                    // The service is read from the switch at click time.
                    TServiceId serviceId = callSwitch.isChecked() ? fringOutService : TServiceId.EServiceIdUnknown;
                    // Text-out opens a chat-only timeline for the number in international form and
                    // closes this dialog; a call leaves the dialog open.
                    if (isTextOut) {
                        ContactsActionsHelper.startTimelineForUser(new UserId(CallHelper.getInternationalNumber(detail.number.toString()),
                                        TServiceId.EServiceIdUnknown), getActivity(), TimelineAdapter.TimelineFilter.CHATS_ONLY,
                                mContact.getDisplayName());
                        dismiss();
                    } else
                        ContactsActionsHelper.callNumber(mContact, serviceId, getActivity(), detail.number, getFragmentManager());
                }
            });
            return view;
        }

        /**
         * GSM shows the GSM text in the blue color resource; otherwise the EfringOut text is shown
         * in the green color resource.
         */
        public final void bindDescription(boolean gsmCall, @NonNull TextView description) {
            if (gsmCall) {
                description.setText(gsmCallText);
                description.setTextColor(gsmCallColor);
            } else {
                description.setText(fringCallText);
                description.setTextColor(lowCostColor);
            }
        }
    }
}

/*
 * Shows call history as one HistoryCallsFragment page whose call filter (all, missed, outgoing,
 * incoming) is chosen in the toolbar spinner. The chosen filter index is saved to start
 * preferences and restored both into the fragment's arguments and into the spinner selection, so
 * the screen reopens on the last filter. The floating button's icon and action depend on feature
 * flags, and tapping a row starts the event's own action.
 */
package com.talsatix.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;

import com.talsatix.ContactFactory;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.TimelineAdapter;
import com.talsatix.collaboration.CollaborationInviter;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.ContactsActionsHelper;
import com.talsatix.conference.MultiPartyConferenceManager;
import com.talsatix.log.LogManager;
import com.talsatix.event.BaseEvent;
import com.talsatix.ui.history.HistoryCallsFragment;
import com.talsatix.ui.history.HistoryFragment;
import com.talsatix.ui.menu.SpinnerActivity;
import com.talsatix.ui.topbar.NavigationMenuFragment;
import com.talsatix.ui.widget.BaseAlertDialogFragment;
import com.talsatix.ui.widget.FabActionProvider;
import com.tortanor.ui.TimeLineActivity;

import java.util.ArrayList;

public class HistoryCallsActivity extends HistoryActivity {

    /**
     * Preference key whose value is a filter index from 0 to 3, in CallFilter order.
     */
    private static final String SPINNER_PREF_KEY = "HISTORY_CALLS_SPINNER_POS";
    /**
     * Last filter index applied from the spinner, reported by getCurrentNavigationPosition.
     */
    private int mCurrentFilterIndex;

    /**
     * The timeline flag takes priority and opens the contact's timeline limited to calls;
     * otherwise the profile opens only if its flag is set, and with neither flag nothing happens.
     */
    @Override
    public void onActionClicked(View view, @NonNull BaseEvent event) {
        //noinspection ConstantConditions
        GsmContact gsmContact = ContactFactory.resolveContact(event.getUserId(), null);
        if (FeatureConfig.isTimelineSectionVisible()) {
            ContactsActionsHelper.startTimelineForContact(gsmContact, this, TimelineAdapter.TimelineFilter.CALLS_ONLY);
        } else if (FeatureConfig.getBoolean2("featureShow_arrow_contact_info_in_call_log")) {
            ContactsActionsHelper.openProfile(gsmContact, this);
        }
    }

    @Override
    public void onItemClick(@NonNull BaseEvent event) {
        event.startAction(this);
    }

    @NonNull
    @Override
    protected FabActionProvider createListner() {
        // Icon priority matches the multi-party and group chat branches of executeTheardAction:
        // multi-party call, then group message, then -1 when the add-contact button is disabled,
        // else the new-contact icon.
        return new FabActionProvider("recents", this) {
            @Override
            public int getTheardActionIconResourceId() {
                if (FeatureConfig.getBoolean2("feature_enable_multi_party_video_call")) {
                    return R.drawable.ic_new_group_call;
                }
                if (FeatureConfig.getBoolean2("featureEnable_groupChat")) {
                    return R.drawable.ic_new_group_message;
                }
                return FeatureConfig.getBoolean2("featureDisable_add_contact_floating_button") ? -1 : R.drawable.ic_new_contact;
            }

            @Override
            public void executeTheardAction() {
                // With collaboration enabled the button only shows a dialog whose positive button
                // opens the invite link and neutral button sends an email; a failure while
                // building it is logged and swallowed, and the return skips every other branch.
                if(FeatureConfig.getBoolean2("featureEnable_collaboration")){
                    CollaborationInviter inviter = new CollaborationInviter();
                    BaseAlertDialogFragment dialogFragment = BaseAlertDialogFragment.createWithMessage("");
                    try {
                        dialogFragment.setShowCancel(false);
                        dialogFragment.setMessage(HistoryCallsActivity.this.getString(R.string.collaboration_actions_dialog));
                        dialogFragment.setNeutralButtonText(R.string.collaboration_actions_dialog_invite);
                        dialogFragment.setPositiveButtonText(R.string.collaboration_actions_dialog_start);
                        // The listener is registered through the static setter on
                        // BaseAlertDialogFragment before the dialog is shown.
                        BaseAlertDialogFragment.setListener(new BaseAlertDialogFragment.DialogActionListener() {
                            @Override
                            public void onPositive() {
                                inviter.openLink(HistoryCallsActivity.this);
                            }

                            @Override
                            public void onNeutral() {
                                inviter.sendEmail(HistoryCallsActivity.this);
                            }

                            @Override
                            public void onNegative() {

                            }
                        });
                        dialogFragment.show(HistoryCallsActivity.this.getSupportFragmentManager(), "collaboration");
                    } catch (Exception e) {
                        LogManager.error("FringConnectionManager:showPSTNEndDialog:  " + e.getLocalizedMessage());
                    }
                    return;
                }
                // Otherwise follows the same priority as the icon: multi-party call contact
                // selection, then a new group chat in TimeLineActivity with its contact selector
                // open, then the platform's insert-contact screen.
                if (FeatureConfig.getBoolean2("feature_enable_multi_party_video_call")) {
                    MultiPartyConferenceManager.getInstance().openContactSelectionScreenToCreateMPVCall();
                } else if (FeatureConfig.getBoolean2("featureEnable_groupChat")) {
                    Intent intent = new Intent(HistoryCallsActivity.this, TimeLineActivity.class);
                    intent.putExtra("new_group_chat", true);
                    intent.putExtra("new_group_chat_open_contacts_selector", true);
                    HistoryCallsActivity.this.startActivity(intent);
                } else {
                    Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
                    intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                    HistoryCallsActivity.this.startActivity(intent);
                }
            }
        };
    }

    /**
     * Only one page is added, and its "frag_arg_type" argument carries the saved filter index, so
     * the fragment starts on the last chosen filter.
     */
    @Override
    protected void setupViewPager(@NonNull ViewPager viewPager) {
        FragmentTabAdapter adapter = new FragmentTabAdapter(getSupportFragmentManager());
        HistoryFragment callsFragment;

        Bundle historyBundle = new Bundle();
        callsFragment = new HistoryCallsFragment();
        historyBundle.putInt("frag_arg_type", restoreLastPagerPosition());
        callsFragment.setArguments(historyBundle);
        adapter.addFragment(callsFragment, CALLS);
        viewPager.setAdapter(adapter);
    }

    /**
     * One entry per CallFilter in enum order, so a spinner position equals the filter's ordinal,
     * which onItemSelected relies on.
     */
    @Override
    protected void initSpinnerAdapterItems() {
        mSpinnerAdapterList = new ArrayList<>();
        for (CallFilter filter: CallFilter.values()) {
            mSpinnerAdapterList.add(new SpinnerActivity.SpinnerEntry(filter, filter.toString()));
        }
    }

    /**
     * During selection the multi-select menu is shown; otherwise the navigation menu with the
     * call-log item highlighted when that flag is on, and returning false shows no menu at all.
     */
    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (mMultiSelectManager.isMultiSelecting()) {
            inflater.inflate(R.menu.multi_select_menu, menu);
        } else {
            if (FeatureConfig.getBoolean2("featureEnable_actionBar_navigation_buttons")) {
                inflater.inflate(R.menu.navigation_menu, menu);
                updateToolbarMenu(menu, R.id.call_log_navigation, R.drawable.call_icon_pressed);
            } else {
                return false;
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Maps the picked filter to fragment type and saved index 0 to 3. For example, picking MISSED
     * at position 1 sets type 1 and stores 1, so restoreLastPagerPosition returns 1 on the next
     * launch. Nothing is applied or saved when the pager or entry is missing.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        CallFilter currentItem = (CallFilter) mSpinnerAdapter.getItem(position);

        if (mViewPager != null && currentItem != null) {
            switch (currentItem) {
                case ALL:
                    getCurrentFragment().setFragmentType(0);
                    mCurrentFilterIndex = 0;
                    break;
                case MISSED:
                    getCurrentFragment().setFragmentType(1);
                    mCurrentFilterIndex = 1;
                    break;
                case OUT:
                    getCurrentFragment().setFragmentType(2);
                    mCurrentFilterIndex = 2;
                    break;
                case IN:
                    getCurrentFragment().setFragmentType(3);
                    mCurrentFilterIndex = 3;
                    break;
                default:
                    break;
            }
            saveLastPagerPosition(mCurrentFilterIndex);
        }
    }

    @Override
    protected int getCurrentNavigationPosition() {
        return mCurrentFilterIndex;
    }

    /**
     * The base method hides the spinner that selection had taken over; initSpinner rebuilds it
     * with the filter entries and the menu is rebuilt for normal mode.
     */
    @Override
    public void onMultiSelectFinished() {
        super.onMultiSelectFinished();
        initSpinner();
        supportInvalidateOptionsMenu();
    }

    /**
     * The connectivity indicator is started before the base onStart and stopped before the base
     * onStop.
     */
    @Override
    protected void onStart() {
        startConnectivityIndicatorIfNeeded(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        stopConnectivityIndicatorIfNeeded();
        super.onStop();
    }

    /**
     * The stored value is the filter index, not a pager page; commit writes it synchronously.
     */
    @Override
    protected void saveLastPagerPosition(int currentPosition) {
        KandyApplication context = KandyApplication.getInstance();
        SharedPreferences sharedPreferences = context.getStartPreferences();
        sharedPreferences.edit().putInt(SPINNER_PREF_KEY, currentPosition).commit();
    }

    /**
     * Returns 0, the ALL filter, when nothing has been saved.
     */
    @Override
    protected int restoreLastPagerPosition() {
        KandyApplication context = KandyApplication.getInstance();
        SharedPreferences sharedPreferences = context.getStartPreferences();
        return sharedPreferences.getInt(SPINNER_PREF_KEY, 0);
    }

    /**
     * After the base sets up the action bar, the spinner is moved to the saved filter.
     */
    @Override
    protected void setActionBar() {
        super.setActionBar();
        mSpinner.setSelection(restoreLastPagerPosition());
    }

    @Nullable
    @Override
    protected NavigationMenuFragment.MenuSection getSectionName() {
        // No navigation-menu section is highlighted for this screen.
        return null;
    }

    @Override
    protected boolean isShowSpinner() {
        // This screen uses the filter spinner, unlike HistoryLogsActivity.
        return true;
    }

    /**
     * Declaration order fixes both the spinner positions and the stored indices 0 to 3 used in
     * onItemSelected.
     */
    private enum CallFilter {

        ALL(R.string.call_log_spinner_filters_all),
        MISSED(R.string.call_log_spinner_filters_missed),
        OUT(R.string.call_log_spinner_filters_out),
        IN(R.string.call_log_spinner_filters_in);

        int stringId;

        CallFilter(int id) {
            stringId = id;
        }

        /**
         * The spinner entries show this localized label, looked up from the string id on each
         * call.
         */
        @Override
        @NonNull
        public final String toString() {
            return KandyApplication.getInstance().getStringResource(stringId);
        }
    }
}

/*
 * Drives the side navigation menu. Eight rows, each tagged with its MenuSection, open their screen
 * when the touch is released, mostly logging an analytics event, and then become the one
 * highlighted row. The static selectedSection holds the current section across instances, and
 * selectSection, resetAllRows and highlightRow redraw the rows from it. onCreateView binds the
 * views and hides rows by feature flag. onActivityCreated then attaches the touch listeners and
 * registers with the event notifier, whose new or deleted events reload the message and call
 * badges through refreshCounts. onDestroyView unregisters.
 */
package com.talsatix.ui.topbar;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.analytics.CallEvent;
import com.talsatix.analytics.GoogleAnalyticsManager;
import com.talsatix.analytics.ReportCategory;
import com.talsatix.config.FeatureConfig;
import com.talsatix.event.BaseEvent;
import com.talsatix.event.EventNotifier;
import com.talsatix.helpers.ActivityIntentHelper;
import com.talsatix.log.LogManager;
import com.talsatix.util.AppConfig;
import com.talsatix.ui.CounterView;
import com.tortanor.ui.MessageLogActivity;
import com.talsatix.ui.menu.CounterUpdateTask;
import com.talsatix.ui.menu.MenuActivity;
import com.tortanor.ui.BuddyListActivity;
import com.tortanor.ui.CallLogActivity;
import com.tortanor.ui.DialerActivity;
import com.tortanor.ui.MainSettingsActivity;
import com.tortanor.ui.MyProfileActivity;

import java.util.ArrayList;

public class NavigationMenuFragment extends Fragment implements EventNotifier.EventListener {

	// Row sections defined by the icon and text
    RelativeLayout contactsRow, textsRow, callsRow, dialerRow, myAccountRow, settingsRow, infoRow, profileRow;

    /**
     * settingsIcon serves all four rows of the more group, so highlighting any of them sets the
     * same image.
     */
    ImageView contactsIcon, textsIcon, callsIcon, dialerIcon, settingsIcon;
    private ScrollView scrollView;
    /**
     * An indicator is VISIBLE only on the highlighted or pressed row and GONE otherwise.
     */
    ImageView contactsIndicator, textsIndicator, callsIndicator, dialerIndicator;
    ImageView myAccountIndicator, settingsIndicator, infoIndicator, profileIndicator;
    private TextView contactsText, textsText, callsText, dialerText,
    				 myAccountText, settingsText, infoText, moreProfileText;
    private TextView mainTabText, moreTabText, balanceText;
    /**
     * Badges that CounterUpdateTask fills with the message and call counts.
     */
    private CounterView messageCounter, callCounter;
    
    /**
     * The last started counter task; it is null until the first refreshCounts and is replaced only
     * once the previous task has FINISHED.
     */
    @Nullable private CounterUpdateTask counterTask;

    /**
     * Static, so it is shared by all instances and kept when the view is rebuilt. It is null until
     * a section is selected, and each row's tag is compared with it.
     */
    static MenuSection selectedSection;

    /**
     * Only CONTACTS, DIALER, TEXTS, CALLS, MORE_MY_ACCOUNT, MORE_SETTINGS, MORE_INFO and
     * MORE_PROFILE are tied to rows here; any other value can be stored as the section but
     * highlights nothing.
     */
    public enum MenuSection {
        CONTACTS,
        DIALER,
        TEXTS,
        CALLS,
        MORE_MY_ACCOUNT,
        MORE_SETTINGS,
        MORE_INFO,
        NOTE,
        REC,
        ABOUT,
        SIP_SETTINGS,
        MESSAGE_SETTINGS,
        CHAT,
        NEW_TEXT,
        CONTACT_INFO,
        SUB_SECTION,             // The menu has launched a sub section
        SELECT_LANGUAGE,
        NOTIFICATION_SETTINGS,
        CUSTOM_ACCOUNT,
        MORE_PROFILE,
        CALLER_MESSAGE_SETTINGS,
        WEB_SESSIONS,
        VOICEMAIL_GREETING
    }

    // Show the selected menu item (highlight)
    public void selectSection(MenuSection menuSection) {

        // Stored even when no row matches. For example, SUB_SECTION is kept but no branch runs, so
        // the rows keep their current look, and a later tap on any row is no longer a repeat of
        // the current section, so it navigates.
        selectedSection = menuSection;

        // A null section redraws nothing.
        if (selectedSection != null) {
            if (selectedSection.equals(MenuSection.CALLS)) {
                // Each branch clears every row first, so only the chosen row ends up highlighted.
                resetAllRows();
                highlightRow(callsRow, callsIcon, R.drawable.menu_calls_active, callsIndicator);
            } else if (selectedSection.equals(MenuSection.TEXTS)) {
                resetAllRows();
                highlightRow(textsRow, textsIcon, R.drawable.menu_texts_active, textsIndicator);
            } else if (selectedSection.equals(MenuSection.DIALER)) {
                resetAllRows();
                highlightRow(dialerRow, dialerIcon, R.drawable.menu_keypad_active, dialerIndicator);
            } else if (selectedSection.equals(MenuSection.CONTACTS)) {
                resetAllRows();
                highlightRow(contactsRow, contactsIcon, R.drawable.menu_contacts_active, contactsIndicator);
            } else if (selectedSection.equals(MenuSection.MORE_MY_ACCOUNT)) {
                resetAllRows();
                // The more rows pass their shared settingsIcon together with the menu_more_active
                // drawable.
                highlightRow(myAccountRow, settingsIcon, R.drawable.menu_more_active, myAccountIndicator);
            } else if (selectedSection.equals(MenuSection.MORE_SETTINGS)) {
                resetAllRows();
                highlightRow(settingsRow, settingsIcon, R.drawable.menu_more_active, settingsIndicator);

            } else if (selectedSection.equals(MenuSection.MORE_INFO)) {
                resetAllRows();
                highlightRow(infoRow, settingsIcon, R.drawable.menu_more_active, infoIndicator);
            } else if (selectedSection.equals(MenuSection.MORE_PROFILE)) {
                resetAllRows();
                highlightRow(profileRow, settingsIcon, R.drawable.menu_more_active, profileIndicator);
            } 
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.main_menu, container, false);

        // Top menu items
        mainTabText = (TextView) view.findViewById(R.id.menu_tab_main_text);
        moreTabText = (TextView) view.findViewById(R.id.menu_tab_more_text);
        messageCounter = (CounterView) view.findViewById(R.id.message_count);
        callCounter = (CounterView) view.findViewById(R.id.call_count);
        balanceText = (TextView) view.findViewById(R.id.menu_more_my_account_balance);

        contactsRow = (RelativeLayout) view.findViewById(R.id.menu_contacts);
        // Each row's tag is its section: the touch listener reads it to choose the screen and
        // compares it with selectedSection to detect a repeat tap.
        contactsRow.setTag(MenuSection.CONTACTS);
        textsRow = (RelativeLayout) view.findViewById(R.id.menu_texts);
        textsRow.setTag(MenuSection.TEXTS);
        callsRow = (RelativeLayout) view.findViewById(R.id.menu_calls);
        callsRow.setTag(MenuSection.CALLS);
        dialerRow = (RelativeLayout) view.findViewById(R.id.menu_dialer);
        dialerRow.setTag(MenuSection.DIALER);
        myAccountRow = (RelativeLayout) view.findViewById(R.id.menu_more_my_account);
        myAccountRow.setTag(MenuSection.MORE_MY_ACCOUNT);
        settingsRow = (RelativeLayout) view.findViewById(R.id.menu_more_settings);
        settingsRow.setTag(MenuSection.MORE_SETTINGS);
        infoRow = (RelativeLayout) view.findViewById(R.id.menu_more_info);
        infoRow.setTag(MenuSection.MORE_INFO);
        profileRow = (RelativeLayout) view.findViewById(R.id.menu_more_profile);
        profileRow.setTag(MenuSection.MORE_PROFILE);

        contactsIcon = (ImageView) view.findViewById(R.id.menu_contacts_icon);
        textsIcon = (ImageView) view.findViewById(R.id.menu_texts_icon);
        callsIcon = (ImageView) view.findViewById(R.id.menu_calls_icon);
        dialerIcon = (ImageView) view.findViewById(R.id.menu_dialer_icon);
        settingsIcon = (ImageView) view.findViewById(R.id.menu_settings_icon);

        contactsText = (TextView) view.findViewById(R.id.menu_contacts_text);
        textsText = (TextView) view.findViewById(R.id.menu_texts_text);
        callsText = (TextView) view.findViewById(R.id.menu_calls_text);
        dialerText = (TextView) view.findViewById(R.id.menu_dialer_text);
        myAccountText = (TextView) view.findViewById(R.id.menu_more_my_account_text);
        settingsText = (TextView) view.findViewById(R.id.menu_more_settings_text);
        infoText = (TextView) view.findViewById(R.id.menu_more_info_text);
        moreProfileText = (TextView) view.findViewById(R.id.menu_more_profile_text);

        contactsIndicator = (ImageView) view.findViewById(R.id.menu_contacts_indicator);
        textsIndicator = (ImageView) view.findViewById(R.id.menu_texts_indicator);
        callsIndicator = (ImageView) view.findViewById(R.id.menu_calls_indicator);
        dialerIndicator = (ImageView) view.findViewById(R.id.menu_dialer_indicator);
        myAccountIndicator = (ImageView) view.findViewById(R.id.menu_more_my_account_indicator);
        settingsIndicator = (ImageView) view.findViewById(R.id.menu_more_settings_indicator);
        infoIndicator = (ImageView) view.findViewById(R.id.menu_more_info_indicator);
        profileIndicator = (ImageView) view.findViewById(R.id.menu_more_profile_indicator);
        
        // TODO REFACTOR THIS
        if (FeatureConfig.getBoolean2("featureEnable_calls") == false) {
        	// With calls disabled, the calls, dialer and my-account rows are hidden; the account
        	// row is looked up again by id, which is the same view as myAccountRow.
        	callsRow.setVisibility(View.GONE);
        	dialerRow.setVisibility(View.GONE);
        	view.findViewById(R.id.menu_more_my_account).setVisibility(View.GONE);
        }
        // Unlike the block above, this flag also sets the profile row back to VISIBLE when it is
        // on.
        if(FeatureConfig.getBoolean2("featureShow_my_profile") == false){
            profileRow.setVisibility(View.GONE);
        }else{
            profileRow.setVisibility(View.VISIBLE);
        }

        scrollView = (ScrollView) view.findViewById(R.id.menuScroll);
        scrollView.setVerticalScrollBarEnabled(false);
        
        // The tab headers use the bold base font; the rows, the balance text and both badges use
        // the light one.
        Typeface boldTypeface = KandyApplication.getInstance().getTypeface(R.string.font_base_bold);
        mainTabText.setTypeface(boldTypeface);
        moreTabText.setTypeface(boldTypeface);

        Typeface lightTypeface = KandyApplication.getInstance().getTypeface(R.string.font_base_light);
        contactsText.setTypeface(lightTypeface);
        textsText.setTypeface(lightTypeface);
        callsText.setTypeface(lightTypeface);
        dialerText.setTypeface(lightTypeface);
        myAccountText.setTypeface(lightTypeface);
        settingsText.setTypeface(lightTypeface);
        infoText.setTypeface(lightTypeface);
        moreProfileText.setTypeface(lightTypeface);
        balanceText.setTypeface(lightTypeface);
        
        messageCounter.setTypeface(lightTypeface);
        callCounter.setTypeface(lightTypeface);
        
        return view;
    }

    /**
     * Gets the message and call lists counts and updates the menu message and call count badges accordingly
     */

    public final void refreshCounts() {    	
    	// A task still PENDING or RUNNING blocks a new one, so events that arrive in the meantime
    	// start no second task and are only logged.
    	if (counterTask != null && counterTask.getStatus() != AsyncTask.Status.FINISHED) {
    		LogManager.logger.log("NavigationMenuFragment::refreshMessageAndCallCountGetMessageAndCallCount do not execute the task becuase Status = " + counterTask.getStatus());
    		return;
    	}
		// A new task is built on each call, since an AsyncTask instance can run only once; it
		// updates the two badge views it is given.
		counterTask = new CounterUpdateTask(messageCounter, callCounter, null);
		// The flag chooses AsyncTask's shared thread pool, which lets the count run alongside
		// other tasks; execute() uses the default executor instead.
		if (AppConfig.useThreadPoolExecutor) {
			counterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			counterTask.execute();
		}
    }

    // TODO REFACTOR THIS
    public final void updateMyAccountRow() {
        // The row is hidden when both fring flags are off or the my-account flag is off; for
        // example, fringOut true, fringIn false and myAccount true keeps it. This method never
        // makes the row visible again, and it skips a null row, as before onCreateView.
        boolean fringOutEnable = FeatureConfig.getBoolean2("featureEnable_fringoutCall");
        boolean fringInEnable = FeatureConfig.getBoolean2("featureShow_fringIn");
        boolean myAccountEnable = FeatureConfig.getBoolean2("featureShow_myAccount");
        if (((!fringOutEnable && !fringInEnable) || !myAccountEnable) && (myAccountRow != null)) {
            myAccountRow.setVisibility(View.GONE);
        }
    }

    /**
     * Every caller passes the same drawable as both resetIcon and pressedIcon, so a press changes
     * only the background and the indicator.
     */
    private void attachTouchListener(@NonNull final RelativeLayout layout,
                                     @NonNull final ImageView icon,
                                     final int resetIcon,
                                     final int pressedIcon,
                                     @NonNull final ImageView indicator) {
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View theView, @NonNull MotionEvent motionEvent) {
            	
            	// On press, every row is reset and this one is drawn as selected, which gives
            	// touch feedback before any navigation happens.
            	if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
            		resetAllRows();
            		layout.setBackgroundResource(R.drawable.menu_line_selected);
                	icon.setImageResource(pressedIcon);
                	indicator.setVisibility(View.VISIBLE);    
            	}
            	
            	else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            		// On release, a row that is not the current section drops its pressed look;
            		// the current row stays highlighted.
            		if (!layout.getTag().equals(selectedSection)) {
            			layout.setBackgroundResource(R.drawable.menu_line_highlight);
                    	icon.setImageResource(resetIcon);
                    	indicator.setVisibility(View.GONE);
                    }
            		
                    // The tag is always a MenuSection, set in onCreateView.
                    MenuSection menu = (MenuSection) layout.getTag();
                    
                    // TODO: use a switch here, string of if else if, kinda ugly
                    // Just close the menu
                    if (menu.equals(selectedSection)) {
                        ((MenuActivity) getActivity()).closeMenu();
                        // TODO: add GA (opened menu, closed menu...)
                    } else if (menu.equals(MenuSection.CALLS)) {
                         // send the event 'TAP_ON_RECENT_TAB'
                        GoogleAnalyticsManager.trackScreenViewByType(CallEvent.TAP_ON_RECENT_TAB, ReportCategory.SCREEN_VIEWS);
                        // Each navigation branch starts the screen, clears all rows, records the
                        // new section and then highlights the row. Recording the section makes the
                        // next tap on this row only close the menu, which casts the host activity
                        // to MenuActivity.
                        startActivity(new Intent(getActivity(), CallLogActivity.class));
                        resetAllRows();
                        selectedSection = MenuSection.CALLS;
                        highlightRow(callsRow, callsIcon, R.drawable.menu_calls_active, callsIndicator);
                    } else if (menu.equals(MenuSection.TEXTS)) {
                    	// send the event 'TAP_ON_MESSAGE_TAB'
                    	GoogleAnalyticsManager.trackScreenViewByType(CallEvent.TAP_ON_MESSAGE_TAB, ReportCategory.SCREEN_VIEWS);
                    	startActivity(new Intent(getActivity(), MessageLogActivity.class));
                        resetAllRows();
                        selectedSection = MenuSection.TEXTS;
                        highlightRow(textsRow, textsIcon, R.drawable.menu_texts_active, textsIndicator);
                    } else if (menu.equals(MenuSection.DIALER)) {
                    	// send the event 'TAP_ON_KEYPAD_TAB'
                    	GoogleAnalyticsManager.trackScreenViewByType(CallEvent.TAP_ON_KEYPAD_TAB, ReportCategory.SCREEN_VIEWS);
                        startActivity(new Intent(getActivity(), DialerActivity.class));                       
                        resetAllRows();
                        selectedSection = MenuSection.DIALER;
                        highlightRow(dialerRow, dialerIcon, R.drawable.menu_keypad_active, dialerIndicator);

                    } else if (menu.equals(MenuSection.CONTACTS)) {
                    	// send the event 'TAP_ON_CONTACTS_TAB'
                    	GoogleAnalyticsManager.trackScreenViewByType(CallEvent.TAP_ON_CONTACTS_TAB, ReportCategory.SCREEN_VIEWS);
                        Intent intent = new Intent(getActivity(), BuddyListActivity.class);
                        // The contacts screen is started with open_dialer set to false.
                        intent.putExtra("open_dialer", false);
                        startActivity(intent);
                        resetAllRows();
                        selectedSection = MenuSection.CONTACTS;
                        highlightRow(contactsRow, contactsIcon, R.drawable.menu_contacts_active, contactsIndicator);

                    } else if (menu.equals(MenuSection.MORE_MY_ACCOUNT)) {
                        // The account screen is opened through ActivityIntentHelper rather than a
                        // direct intent.
                        ActivityIntentHelper.openMyAccount(getActivity());
                        resetAllRows();
                        selectedSection = MenuSection.MORE_MY_ACCOUNT;
                        highlightRow(myAccountRow, settingsIcon, R.drawable.menu_more_active, myAccountIndicator);

                        // Unlike the other rows, this row's analytics event is sent only when the
                        // application's analytics manager exists.
                        GoogleAnalyticsManager manager= KandyApplication.getInstance().getAnalyticsManager();
                        if(manager!=null)
                        {
                            //send the event 'TAP_ON_ACCOUNT_TAB'
                            manager.sendEventByType(ReportCategory.SCREEN_VIEWS, CallEvent.TAP_ON_ACCOUNT_TAB, null,0);
                        }

                    } else if (menu.equals(MenuSection.MORE_SETTINGS)) {
                        Intent intent = new Intent(getActivity(), MainSettingsActivity.class);
                        // Settings and info both open MainSettingsActivity, and the
                        // more_settings_section extra selects which item it shows. This is the
                        // only row that logs no analytics event.
                        intent.putExtra("IsLoggingOut", false);
                        intent.putExtra("more_settings_section", "more_settings_item");
                        startActivity(intent);
                        resetAllRows();
                        selectedSection = MenuSection.MORE_SETTINGS;
                        highlightRow(settingsRow, settingsIcon, R.drawable.menu_more_active, settingsIndicator);   
                    } else if (menu.equals(MenuSection.MORE_INFO)) {
                    	// send the event 'TAP_ON_INFO_TAB'
                    	GoogleAnalyticsManager.trackScreenViewByType(CallEvent.TAP_ON_INFO_TAB, ReportCategory.SCREEN_VIEWS);
                    	// The same activity as the settings row, opened at the info item.
                    	Intent intent = new Intent(getActivity(), MainSettingsActivity.class);
                    	intent.putExtra("IsLoggingOut", false);
                        intent.putExtra("more_settings_section", "more_info_item");
                        startActivity(intent);
                        resetAllRows();
                        selectedSection = MenuSection.MORE_INFO;
                        highlightRow(infoRow, settingsIcon, R.drawable.menu_more_active, infoIndicator);
                    } else if (menu.equals(MenuSection.MORE_PROFILE)) {
                        // send the event 'TAP_ON_PROFILE_TAB'
                        GoogleAnalyticsManager.trackScreenViewByType(CallEvent.TAP_ON_PROFILE_TAB, ReportCategory.SCREEN_VIEWS);
                        startActivity(new Intent(getActivity(), MyProfileActivity.class));
                        resetAllRows();
                        selectedSection = MenuSection.MORE_PROFILE;
                        highlightRow(profileRow, settingsIcon, R.drawable.menu_more_active, profileIndicator);
                    }
            	}
            	
            	else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    // A cancelled gesture, for example when the scroll view takes over, clears the
                    // press look and restores the current section's highlight; with no section,
                    // all rows stay reset.
                    resetAllRows();
                    selectSection(selectedSection);
            	}
                // Consuming every event, ACTION_DOWN included, keeps the UP or CANCEL of the same
                // gesture coming to this listener.
                return true;
            }
        });
    }

    // Takes a row that is selected and highlights it
    static void highlightRow(@NonNull RelativeLayout rowLayout, @NonNull ImageView icon, int activeIcon, @NonNull ImageView indicator){
    	rowLayout.setBackgroundResource(R.drawable.menu_line_selected);
    	icon.setImageResource(activeIcon);
    	indicator.setVisibility(View.VISIBLE);                         
    }
    
    // Resets a row to an unselected state
    private static void resetRow(@NonNull RelativeLayout rowLayout, int notActiveBg, @NonNull ImageView icon, int notActiveIcon, @NonNull ImageView indicator) {
    	rowLayout.setBackgroundResource(notActiveBg);
    	icon.setImageResource(notActiveIcon);
    	indicator.setVisibility(View.GONE);                    	
    }
    
    /**
     * The four main rows reset to menu_line_reg and the four more rows to menu_line_highlight.
     * Each icon is set to the same drawable used when highlighting, so a reset changes only the
     * background and the indicator. It needs the views that onCreateView binds.
     */
    public final void resetAllRows(){
    	resetRow(callsRow, R.drawable.menu_line_reg, callsIcon, R.drawable.menu_calls_active, callsIndicator);
    	resetRow(textsRow, R.drawable.menu_line_reg, textsIcon, R.drawable.menu_texts_active, textsIndicator);
    	resetRow(dialerRow, R.drawable.menu_line_reg, dialerIcon, R.drawable.menu_keypad_active, dialerIndicator);
    	resetRow(contactsRow, R.drawable.menu_line_reg, contactsIcon, R.drawable.menu_contacts_active, contactsIndicator);
    	resetRow(myAccountRow, R.drawable.menu_line_highlight, settingsIcon, R.drawable.menu_more_active, myAccountIndicator);
    	resetRow(settingsRow, R.drawable.menu_line_highlight, settingsIcon, R.drawable.menu_more_active, settingsIndicator);
    	resetRow(infoRow, R.drawable.menu_line_highlight, settingsIcon, R.drawable.menu_more_active, infoIndicator);
        resetRow(profileRow, R.drawable.menu_line_highlight, settingsIcon, R.drawable.menu_more_active, profileIndicator);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	// Listeners are attached here, after onCreateView has bound every row, icon and indicator
    	// they capture.
    	attachTouchListener(contactsRow, contactsIcon, R.drawable.menu_contacts_active, R.drawable.menu_contacts_active, contactsIndicator);
        attachTouchListener(textsRow, textsIcon, R.drawable.menu_texts_active, R.drawable.menu_texts_active, textsIndicator);
        attachTouchListener(callsRow, callsIcon, R.drawable.menu_calls_active, R.drawable.menu_calls_active, callsIndicator);
        attachTouchListener(dialerRow, dialerIcon, R.drawable.menu_keypad_active, R.drawable.menu_keypad_active, dialerIndicator);
        attachTouchListener(myAccountRow, settingsIcon, R.drawable.menu_more_active, R.drawable.menu_more_active, myAccountIndicator);
        attachTouchListener(settingsRow, settingsIcon, R.drawable.menu_more_active, R.drawable.menu_more_active, settingsIndicator);
        attachTouchListener(infoRow, settingsIcon, R.drawable.menu_more_active, R.drawable.menu_more_active, infoIndicator);
        attachTouchListener(profileRow, settingsIcon, R.drawable.menu_more_active, R.drawable.menu_more_active, profileIndicator);
        
        // Applies the account-related flags on top of the calls flag that onCreateView already
        // handled.
        updateMyAccountRow();    
    	// Registers for notifier events, so the badge counts follow new and deleted events.
    	KandyApplication.getInstance().getEventNotifier().addKey(this);
    }
    
    @Override
    public void onDestroyView() {
        // A NullPointerException from unregistering is logged and swallowed, so
        // super.onDestroyView still runs.
        try {
        	KandyApplication.getInstance().getEventNotifier().unregister(this);
        	
        } catch (NullPointerException e) {
        	LogManager.logger.log("NavigationMenuFragment:onDestroyView NullPointerException");
        	e.printStackTrace();
        }
        
    	super.onDestroyView();
    }
    
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onNewEvent(EventNotifier notifier, ArrayList<? extends BaseEvent> events) {
		// Both notifier callbacks only reload the badges; refreshCounts drops the call while a
		// count task is still running.
		refreshCounts();
	}

	@Override
	public void onEventDeleted(EventNotifier notifier) {
		refreshCounts();
	}
}

/*
 * Hosts the dial pad screen. It builds the toolbar and a credit status bar that opens
 * SelfCareWebActivity when tapped. When the featureShow_chooseCountryButton_inDialer flag is on,
 * it also adds a country spinner to the action bar that stays in step with the dial pad fragment.
 * The spinner and its adapter are created in setActionBar, while onCreate wires the dial pad's
 * CountryCodeListener to them: codes reported by the pad select a spinner row, and a spinner pick
 * is pushed back to the pad. Contacts permission is requested at the end of onCreate with code
 * 5551, and onRequestPermissionsResult answers it by refreshing the pad's suggestions.
 */
package com.tortanor.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.analytics.CallEvent;
import com.talsatix.analytics.GoogleAnalyticsManager;
import com.talsatix.analytics.ReportCategory;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.ContactsManager;
import com.talsatix.db.CountryTable;
import com.talsatix.log.LogManager;
import com.talsatix.ui.CountriesSpinnerAdapter;
import com.talsatix.ui.CountryAdapter;
import com.talsatix.ui.menu.MenuActivity;
import com.talsatix.ui.topbar.NavigationMenuFragment;
import com.talsatix.util.ActionBarNavigationUtil;
import com.tortanor.ui.dialer.DialerPadFragment;

public class DialerActivity extends MenuActivity
{
    /**
     * Dial pad fragment taken from the layout; it receives country picks from the spinner and
     * suggestion refreshes after the permission result.
     */
    DialerPadFragment mDialPadFragment;
    /**
     * Credit status bar added to the title fragment; tapping it logs an analytics event and opens
     * the self-care web screen.
     */
    LinearLayout mFringoutStateLayout;
    TextView mFringoutCreditLeft;
    private Spinner mSpinner;
    private CountriesSpinnerAdapter mCountriesAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialer);


        //  Set up the navigation drawer.
        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null)
        {
            setupDrawerContent(navigationView);
        }

        setupToolbar(true);


        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // Without the country button the title fragment shows the dialer title; with it,
        // setActionBar puts the spinner in place of the title.
        if (!FeatureConfig.getBoolean2("featureShow_chooseCountryButton_inDialer"))
        {
            mTitleFragment.setTitleText(getResources().getString(
                    R.string.dialer_title));
        }

        // Inflated with a null parent, so no container layout params apply until addTitleView
        // attaches it.
        mFringoutStateLayout = (LinearLayout) inflater.inflate(
                R.layout.fring_out_status_bar, null);
        mFringoutCreditLeft = (TextView) mFringoutStateLayout
                .findViewById(R.id.dialer_fringout_credit);

        mFringoutStateLayout.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                GoogleAnalyticsManager.trackEvent(
                        ReportCategory.NAVIGATION,
                        CallEvent.FRINGOUT_BUTTON_CLICKED,
                        getLocalClassName(),
                        0);
                Intent intent = new Intent(DialerActivity.this,
                        SelfCareWebActivity.class);
                startActivity(intent);
            }
        });

        mTitleFragment.addTitleView((View) mFringoutStateLayout);

        // Looked up after setContentView, since the fragment is declared in the dialer layout; the
        // listener below assumes it is non-null when the flag is on.
        mDialPadFragment = (DialerPadFragment) getSupportFragmentManager()
                .findFragmentById(R.id.dialerFragment);

        if (FeatureConfig.getBoolean2("featureShow_chooseCountryButton_inDialer"))
        {
            mDialPadFragment.setListener(new DialerPadFragment.CountryCodeListener()
            {
                @Override
                public void setCountryCode(String countryCode)
                {
                    // mSpinner and mCountriesAdapter are only set in setActionBar under the same
                    // flag, so this check skips the update while either is still null.
                    if (mSpinner != null && mCountriesAdapter != null)
                    {
                        // Position 0 is treated as no match here and in isKnownCountryCode. For
                        // example, a non-empty code matching no row yields 0, so the spinner keeps
                        // its row, while an empty code yielding 0 selects row 0.
                        int countryPosition = mCountriesAdapter.findPositionByPrefix(countryCode);
                        LogManager.logger.debug("DialerActivity:COUNTRY_CODE:set country position for "
                                + countryCode + " to " + countryPosition);
                        if (countryPosition == 0 && !TextUtils.isEmpty(countryCode))
                        {
                            // unknown prefix: keep the current selection
                        }
                        else
                        {
                            mSpinner.setSelection(countryPosition);
                        }


                    }
                }

                @Override
                public boolean isKnownCountryCode(String countryCode)
                {
                    if (mCountriesAdapter != null)
                    {
                        int countryPosition = mCountriesAdapter.findPositionByPrefix(countryCode);
                        // A code is known only when it maps to a row other than 0; with no adapter
                        // yet the answer is false.
                        boolean isFound = (countryPosition != 0);
                        LogManager.logger.debug("DialerActivity:COUNTRY_CODE:is found " + isFound);
                        return isFound;
                    }
                    return false;
                }
            });
        }
        ContactsManager.requestContactsPermissions(this, 5551);
    }

    @Override
    protected void setActionBar()
    {
        super.setActionBar();
        // When the dialer is one of the action bar navigation buttons, the Up arrow is hidden;
        // otherwise it is shown.
        boolean inActionBar = dialerInActionBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(!inActionBar);

        if (FeatureConfig.getBoolean2("featureShow_chooseCountryButton_inDialer"))
        {
            // The spinner is built here, so mSpinner and mCountriesAdapter exist only after this
            // runs with the flag on; the custom view replaces the title.
            View v = LayoutInflater.from(this).inflate(R.layout.dialpad_country_selection_layout, null);
            mSpinner = (Spinner) v.findViewById(R.id.dialpad_country_selection_spinner);

            initSpinner(mSpinner);

            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setCustomView(v);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
        }
        else
        {
            getSupportActionBar().setTitle(R.string.dialer_title);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu)
    {
        boolean inActionBar = dialerInActionBar();
        // Only when the dialer is an action bar button is the navigation menu inflated, with the
        // dialer item given its pressed icon to mark the current screen.
        if (inActionBar)
        {
            getMenuInflater().inflate(R.menu.navigation_menu, menu);
            updateToolbarMenu(menu, R.id.dialer_navigation,
                    R.drawable.dialer_icon_pressed);
            return super.onCreateOptionsMenu(menu);
        }
        else return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        // handleNavigation is tried only when the navigation buttons flag is on; if the flag is
        // off or handleNavigation returns false, the item goes to the superclass.
        return (FeatureConfig.getBoolean2("featureEnable_actionBar_navigation_buttons")
                && ActionBarNavigationUtil.handleNavigation(item.getItemId(), this))
                || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the navigation buttons flag is on and the configured button list contains
     * "dialer". For example, a list of "contacts" and "dialer" gives true, while the flag off
     * gives false whatever the list holds.
     */
    private boolean dialerInActionBar()
    {
        if (!FeatureConfig.getBoolean2("featureEnable_actionBar_navigation_buttons"))
        {
            return false;
        }

        return FeatureConfig.getStringList(
                "actionBar_navigation_buttons_array").contains("dialer");
    }

    private void setFringOutCreditButton(boolean on)
    {
        // INVISIBLE rather than GONE keeps the bar's space in the title, so hiding it does not
        // shift other title views.
        mFringoutStateLayout.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
    }

    @NonNull
    @Override
    protected NavigationMenuFragment.MenuSection getSectionName()
    {
        return NavigationMenuFragment.MenuSection.DIALER;
    }

    private void initSpinner(@NonNull Spinner spinner)
    {
        // Countries come from the COUNTRY table queried with an empty search string. The stored
        // start preference COUNTRY_PHONE_PREFIX, defaulting to empty, picks the first selected
        // row.
        Cursor cursor = ((CountryTable) KandyApplication.getInstance().getDataBase().getTable
                ("COUNTRY"))
                .searchCountries("");
        String defaultCountryPrefix = KandyApplication.getInstance().getStartPreferences().getString(
                "COUNTRY_PHONE_PREFIX", "");
        mCountriesAdapter = new CountriesSpinnerAdapter(cursor, DialerActivity.this);
        cursor.close(); // the adapter has already read the rows

        // The default row is chosen by the same prefix lookup the dial pad listener uses, before
        // the selection listener is attached below.
        int defaultPosition = mCountriesAdapter.findPositionByPrefix(defaultCountryPrefix);

        spinner.setAdapter(mCountriesAdapter);
        spinner.setSelection(defaultPosition);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
            {
                // Each pick hands the adapter's CountryItem at that position to the dial pad, the
                // reverse of the path in setCountryCode.
                mDialPadFragment.onCountryPicked((CountryAdapter.CountryItem) mCountriesAdapter
                        .getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            case 5551:
            {
                // Only request code 5551, the one sent from onCreate, is handled; the callback
                // refreshes suggestions only if the fragment exists.
                ContactsManager.handlePermissionResult(DialerActivity.this, permissions, grantResults, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (mDialPadFragment != null)
                        {
                            mDialPadFragment.refreshSuggestions();
                        }
                    }
                });
                break;
            }
        }
    }
}

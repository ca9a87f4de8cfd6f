/*
 * Builds the phone-number registration screen and decides, from feature flags, which registration
 * activity the app launches. onCreate closes at once if the user is already validated. Otherwise
 * it loads the country from start preferences, wires the id field so Continue is enabled only when
 * the parent's check accepts the text, and applies the flag-driven pieces of the UI. The selected
 * country lives in mCountryTwoLetersCode and mCountryPrefixCode and in start preferences. A pick
 * from the country dialog writes both keys, and the preference listener registered in onCreate
 * (and removed in onDestroy) copies the saved code back into the fields. Subclasses draw the flag
 * through setCountryFlagAndCode and may hook finishChangeCountry.
 */
package com.tortanor.ui.register;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixroto.kandy.api.Kandy;
import com.talsatix.DebugCommands;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.analytics.CallEvent;
import com.talsatix.analytics.GoogleAnalyticsManager;
import com.talsatix.analytics.ReportCategory;
import com.talsatix.comm.country.VerificationMethods;
import com.talsatix.config.FeatureConfig;
import com.talsatix.db.CountryTable;
import com.talsatix.helpers.ActivityIntentHelper;
import com.talsatix.log.LogManager;
import com.talsatix.ui.CountryAdapter;
import com.tortanor.AdminSettingsActivity;

public abstract class BaseUserRegistrationActivity extends BaseUserRegistrationDialogActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener, AfterTextChangedListener {


    /**
     * Dialog id passed to showDialog by the flag listener and matched in onCreateDialog to build
     * the country picker.
     */
    private final int COUNTRIES_DIALOG = 2017;

    @Nullable
    EditText mUserIdEditText;

    @Nullable
    ImageView mBtnCountryCodeBg;

    @Nullable
    ImageView mBtnCountryCode;


    @Nullable
    Button mBtnContinue;

    @Nullable
    TextView mUserCodeHintText;

    /**
     * Opens the country picker unless registration_lockCountryFlag is set, in which case a tap
     * does nothing. Before opening, it reports an analytics event that depends on the stored
     * invalid-number counter.
     */
    final class CountryFlagClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!FeatureConfig.getBoolean2("registration_lockCountryFlag")) {
                // A counter above zero selects the reselect event; zero or an absent value
                // (default 0) selects the first-time select event.
                if (KandyApplication.getInstance().getStartPreferences().getInt("invalid_registration_number_counter", 0)> 0 ){
                    reportEvent(ReportCategory.USER_ACTIONS_V1, CallEvent.RESELECT_COUNTRY);
                } else {
                    reportEvent(ReportCategory.USER_ACTIONS_V1, CallEvent.SELECT_COUNTRY);
                }
                BaseUserRegistrationActivity.this.showDialog(COUNTRIES_DIALOG);
             }
        }
    }

    /**
     * Picks the registration screen from feature flags, in fixed precedence: facade,
     * user/password, landline+mobile, web page (url_registration), email, and otherwise SMS. The
     * facade screen is loaded by name, so if that class is not present the stack trace is printed
     * and the later flags decide.
     */
    @NonNull
    public static Class getRegisterClass() {
        if (FeatureConfig.getBoolean2("featureEnable_loginWithFacade")) {
            try {
                return Class.forName("com.immmr.facade.ui.SplashActivity");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (FeatureConfig.getBoolean2("featureEnable_kandyLoginWithUserPassword")) {
            return KandyLoginWithUserPasswordActivity.class;
        }
        if (FeatureConfig.getBoolean2("registration_flowWithLandlineAndMobile")) {
            return LandlineSMSRegistrationActivity.class;
        }
        // A configured registration page means the user registers on that page.
        if (!TextUtils.isEmpty(FeatureConfig.getString("url_registration"))) {
            return UserWebViewRegistrationActivity.class;
        }
        if (FeatureConfig.getBoolean2("registration_with_email")) {
            return UserEmailRegistrationActivity.class;
        }
        return UserSMSRegistrationActivity.class;
    }

    /**
     * called by UI layer (onCreate)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        // The parent's onCreate runs before the layout is set, so inherited state is ready before
        // any view lookup here.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.register);

        final SharedPreferences settings = KandyApplication.getInstance().getStartPreferences();
        //
        // Close the activity if we are already register
        //
        if (settings.getBoolean("USER_VALIDATED", false)) {
            // Returning right after finish() skips all view wiring, so every @Nullable view field
            // stays null and no preference listener is registered for this instance.
            finish();
            LogManager.logger.info("BaseUserRegistrationActivity:onCreate closing since we are already registerd");
            return;
        }

        hideActionbarActions();


        TextView registerInfoTextView = (TextView) findViewById(R.id.registerInfoTextView);
        registerInfoTextView.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_light));

        TextView logLevelTextView = (TextView) findViewById(R.id.logWarningTextView);
        logLevelTextView.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));

        TextView continueTextView = (TextView) findViewById(R.id.continueTextView);
        continueTextView.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));

        TextView validationText = (TextView) findViewById(R.id.validationText);
        validationText.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));

        TextView validationWarninigText = (TextView) findViewById(R.id.validationWarninigText);
        validationWarninigText.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));

        // A saved two-letter code wins. Only when none is stored does the
        // registration_defaultCountry config value seed the country.
        mCountryTwoLetersCode = settings.getString("COUNTRY_TWO_LETTER_CODE", FeatureConfig.getString("registration_defaultCountry"));
        // The phone prefix is always derived from the two-letter code here, not read from
        // preferences, so a stale saved prefix is replaced on each creation.
        mCountryPrefixCode = CountryTable.lookupPhonePrefix(mCountryTwoLetersCode);
        // Writes only the derived prefix under COUNTRY_PHONE_PREFIX. It runs before the listener
        // is registered on the next line, so this write never reaches onSharedPreferenceChanged
        // for this activity.
        saveDefaultCountryTwoLetterCode();

        settings.registerOnSharedPreferenceChangeListener(this);

        setCountryFlagAndCode(mCountryPrefixCode, mCountryTwoLetersCode);
        mBtnCountryCodeBg = (ImageView) findViewById(R.id.btnCountryCodeBg);
        mBtnCountryCode = (ImageView) findViewById(R.id.btnCountryCode);

        // Both country-button views are shown or hidden together, and only this flag decides. The
        // debug-command path in the Continue handler can later make the foreground one visible
        // regardless.
        if (FeatureConfig.getBoolean2("featureShow_chooseCountryButton_inRegistration")) {
            mBtnCountryCodeBg.setVisibility(View.VISIBLE);
            mBtnCountryCode.setVisibility(View.VISIBLE);
        } else {
            mBtnCountryCodeBg.setVisibility(View.GONE);
            mBtnCountryCode.setVisibility(View.GONE);
        }

        //
        // Login button
        //
        mBtnContinue = (Button) findViewById(R.id.btnContinue);
        mBtnContinue.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_light));
        // Clearing the transformation method makes the label show exactly as written, instead of
        // being transformed (for example upper-cased) by the button style.
        mBtnContinue.setTransformationMethod(null);
        //
        // Disable it initially
        //
        mBtnContinue.setEnabled(false);
        mBtnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same counter rule as the flag listener: a value above zero reports a
                // resubmission, otherwise a first submission.
                if (KandyApplication.getInstance().getStartPreferences().getInt("invalid_registration_number_counter", 0) > 0) {
                    reportEvent(ReportCategory.USER_ACTIONS_V1, CallEvent.RESUBMITTED_VALID_NUMBER);
                } else {
                    reportEvent(ReportCategory.USER_ACTIONS_V1, CallEvent.SUBMITTED_NUMBER);
                }

                // Provision flow. The typed id is stored in mUserId, a debug command
                // short-circuits, and otherwise the SMS wait dialog is shown before requesting
                // provision info for the current two-letter code and id. The result is delivered
                // to the inherited mProvosionInfoListener.
                if (FeatureConfig.getBoolean2("feature_enable_get_user_provision_on_registration")) {
                    LogManager.logger.debug("BaseUserRegistrationActivity:mBtnContinue:onCLick:FEATURE_GET_USER_PROVISION_ON_REGISTRATION:enabled");
                    final String userId = mUserIdEditText.getText().toString();
                    mUserId = userId;
                    KandyApplication.getInstance().getInCallManager();
                    if (DebugCommands.isDebugCommand(userId)) {
                        // A recognized debug command reveals the country button and sends nothing,
                        // so no wait dialog appears.
                        mBtnCountryCode.setVisibility(View.VISIBLE);
                        LogManager.logger.debug("BaseUserRegistrationActivity:mBtnContinue activated cheat mode");
                        return;
                    }
                    showWaitForValidationCodeDialog(VerificationMethods.VerificationMethod.SMS);
                    LogManager.logger.debug("PROVISION_FLOW:request provision info started...");
                    Kandy.getCallService().requestProvisionInfo(mCountryTwoLetersCode, userId, mProvosionInfoListener);
                } else {
                    // Without the provision flag, the connection is reconnected first. The request
                    // then goes through this class's override, which copies the field text into
                    // mUserId before the parent sends it.
                    KandyApplication.getInstance().getConnectionManager().reconnect();
                    BaseUserRegistrationActivity.this.sendRegistrationRequest();
                }
            }
        });

        //
        // Phone code hint text
        //
        mUserCodeHintText = (TextView) findViewById(R.id.countryCodeText);
        //
        // Username edit text
        //
        mUserIdEditText = (EditText) findViewById(R.id.txtUserId);
        mUserIdEditText.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));
        //
        // Check if the OK/Enter button in the keyboard was pressed
        //
        mUserIdEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          @Nullable KeyEvent event) {
                // Handles both a hardware Enter key (event non-null) and the IME Done action,
                // where event may be null.
                if (((event != null) && (event
                        .getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    //
                    // Send the request only if the entered id is acceptable
                    //
                    if (shouldEnableContinueButton()) {
                        sendRegistrationRequest();
                    }
                }
                // Returning false leaves the event unconsumed, so the editor's default action
                // handling still runs after the request.
                return false;
            }
        });
        //
        // Check each key press, to check if we can allow login button to be clicked
        //
        mUserIdEditText.addTextChangedListener(new TextWatcher() {

            // Each edit goes through onAfterTextChanged, which re-evaluates the Continue button
            // state.
            public void afterTextChanged(Editable s) {
                onAfterTextChanged();
            }

            // Captured once when the watcher is created, which is before any typing, so it holds
            // the hint's original color to restore later.
            private int textColor = mUserCodeHintText.getCurrentTextColor();

            @Override
            public void onTextChanged(@NonNull CharSequence s, int start,
                                      int before, int count) {
                // While the field has text, the prefix hint adopts the field's text color; once
                // the field is cleared, the original hint color returns.
                if (s.length() > 0) {
                    mUserCodeHintText.setTextColor(mUserIdEditText.getCurrentTextColor());
                } else {
                    mUserCodeHintText.setTextColor(textColor);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
        });

        // Only in debug mode does the logo become a shortcut to the admin settings screen.
        if (FeatureConfig.isDebugMode()) {
            //
            // The developer logo
            //
            ImageView devLogo = (ImageView) findViewById(R.id.fringIconTitleBar);

            devLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    //
                    // Open the admin settings screen
                    //
                    Intent adminScreenIntent = new Intent(BaseUserRegistrationActivity.this, AdminSettingsActivity.class);
                    startActivity(adminScreenIntent);
                }
            });
        }

        if (FeatureConfig.getBoolean2("featureShow_settingsButtonInRegistration")) {
            final ImageView settingsImage = (ImageView) findViewById(R.id.registration_settings);

            // The view is looked up only under this flag; a null lookup leaves the settings entry
            // hidden instead of failing.
            if (settingsImage != null) {
                settingsImage.setVisibility(View.VISIBLE);

                settingsImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        onRegistrationSettingsClicked();
                    }
                });
            }
        }

        if (FeatureConfig.getBoolean2("feature_show_register_with_portal_page")) { // different UI on registration screen
            final TextView mRegisterFirstMessage = (TextView) findViewById(R.id.mRegisterFirstMessage);
            final TextView mRegisterSecondMessage = (TextView) findViewById(R.id.mRegisterSecondMessage);
            mRegisterFirstMessage.setVisibility(View.VISIBLE);
            mRegisterSecondMessage.setVisibility(View.VISIBLE);
            mRegisterFirstMessage.setText(getString(R.string.register_first_message));


            // The app name is substituted into the second message before the clickable region is
            // located.
            String newText = String.format(getString(R.string.register_second_message), getString(R.string.app_name));

            mRegisterSecondMessage.setText(newText);

            SpannableString ss = new SpannableString(newText);

            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    ActivityIntentHelper.openUrl(BaseUserRegistrationActivity.this, "url_buy_portal");
                }
            };

            String clickablePart = getString(R.string.register_second_message_clickable);

            // The clickable text is assumed to be the tail of the formatted message. Example: if
            // newText has 40 characters and clickablePart has 12, the span covers indexes 28 to
            // 40. This is only correct when the message ends with that string.
            int startSpan = newText.length() - clickablePart.length();

            ss.setSpan(clickableSpan, startSpan, newText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A LinkMovementMethod is required for the ClickableSpan to receive taps.
            mRegisterSecondMessage.setMovementMethod(LinkMovementMethod.getInstance());
            mRegisterSecondMessage.setText(ss);
        }

        //
        // Set the state of the application to waiting for user credentials
        //
        if(isApplicationReady){
            KandyApplication.getInstance().setStatus(KandyApplication.ApplicationState.WAITING_FOR_CREDENTIALS);
        }

        GoogleAnalyticsManager.trackScreenViewByType(CallEvent.VIEW_REGISTRATION_SCREEN, ReportCategory.SCREEN_VIEWS);
    }


    /**
     * onKeyDown will be called by the Android framework when the user
     * preforms any key press.
     * This method just track for the BACK key press and will move the app
     * task to the background
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        //
        // handle back button
        //
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //
            // Run as background
            //
            moveTaskToBack(true);
            // Consuming Back stops the default handling, so this screen is not finished and stays
            // ready when the task returns.
            return true;
        }
        //
        // Call super class handling for the key
        //
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void sendRegistrationRequest() {
        // The field text is copied into mUserId before delegating, because the parent request
        // reads the id from that field.
        mUserIdEditText.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));
        mUserId = mUserIdEditText.getText().toString();
        super.sendRegistrationRequest();
    }

    @Override
    public void onSharedPreferenceChanged(@NonNull SharedPreferences sharedPreferences, @NonNull String key) {
        // Only a change of the two-letter code triggers an update. The prefix is then read from
        // preferences, keeping the current value if the prefix key is absent. For example, a pick
        // that commits both keys refreshes the fields and redraws the flag here.
        if ("COUNTRY_TWO_LETTER_CODE".equalsIgnoreCase(key)) {
            mCountryTwoLetersCode = sharedPreferences.getString("COUNTRY_TWO_LETTER_CODE", FeatureConfig.getString("registration_defaultCountry"));
            mCountryPrefixCode = sharedPreferences.getString("COUNTRY_PHONE_PREFIX", mCountryPrefixCode);
            setCountryFlagAndCode(mCountryPrefixCode, mCountryTwoLetersCode);
        }
    }

    /**
     * Receives the phone prefix first and the two-letter ISO code second; subclasses use these to
     * draw the country control.
     */
    abstract void setCountryFlagAndCode(String code, String iso);

    @Override
    protected void onResume() {
        super.onResume();
        // After validation the status is left alone, so resuming this screen does not send a
        // validated app back to waiting for credentials.
        if(isApplicationReady && !KandyApplication.isUserValidated()) {
            KandyApplication.getInstance().setStatus(KandyApplication.ApplicationState.WAITING_FOR_CREDENTIALS);
        }

        setTransision();
    }

    @Override
    protected void onDestroy() {
        // Unregistering pairs with the registration in onCreate, so the application-wide
        // preferences do not keep calling into a destroyed activity.
        KandyApplication.getInstance().getStartPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onAfterTextChanged() {
        // Runs on each text change, so the button always reflects the current field content.
        if (shouldEnableContinueButton()) {
            mBtnContinue.setEnabled(true);
        } else {
            mBtnContinue.setEnabled(false);
        }
    }


    @Nullable
    @Override
    protected Dialog onCreateDialog(final int id) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (id) {
            case COUNTRIES_DIALOG:
                builder.setTitle(getString(R.string.pick_a_country));
                // When the country table is missing, the database reloads it and it is fetched
                // again. The code then assumes the reload made the table available.
                CountryTable table = (CountryTable) KandyApplication.getInstance().getDataBase().getTable("COUNTRY");
                if (table == null) {
                    KandyApplication.getInstance().getDataBase().reloadCountriesTable();
                    table = (CountryTable) KandyApplication.getInstance().getDataBase().getTable("COUNTRY");
                }

                final Cursor cursor = table.searchCountries("");
                // The adapter wraps the cursor from the query above. Because the framework keeps a
                // managed dialog after its first creation, this query runs once per dialog
                // instance.
                final CountryAdapter adapter = new CountryAdapter(cursor, this, false);

                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int item) {
                        // The tapped position maps to a country item, which is applied and
                        // persisted before the finishChangeCountry hook runs.
                        CountryAdapter.CountryItem countryItem = (CountryAdapter.CountryItem) adapter.getItem(item);
                        onCountryPicked(countryItem.phonePrefix, countryItem.twoLetterCode);
                        finishChangeCountry();
                    }
                });
                return builder.create();
        }
        return super.onCreateDialog(id);
    }

    protected void onCountryPicked(final String countryPrefixCode, String twoLetterCode) {
        // Only the prefix field is set here. mCountryTwoLetersCode is updated when the commit
        // below notifies the preference listener.
        mCountryPrefixCode = countryPrefixCode;
        setCountryFlagAndCode(countryPrefixCode, twoLetterCode);
        final SharedPreferences settings = KandyApplication.getInstance().getStartPreferences();
        final SharedPreferences.Editor editor = settings.edit();
        editor.putString("COUNTRY_PHONE_PREFIX", mCountryPrefixCode);
        editor.putString("COUNTRY_TWO_LETTER_CODE", twoLetterCode);
        // commit writes both keys together, so the listener sees a prefix that matches the new
        // two-letter code.
        editor.commit();
    }

    protected void saveDefaultCountryTwoLetterCode() {
        final SharedPreferences settings = KandyApplication.getInstance().getStartPreferences();
        final SharedPreferences.Editor editor = settings.edit();
        editor.putString("COUNTRY_PHONE_PREFIX", mCountryPrefixCode);
        editor.commit();
    }

    /**
     * Empty hook that subclasses can override; it runs after each country pick from the dialog.
     */
    protected void finishChangeCountry() {
    }

    public boolean shouldEnableContinueButton() {
        // Passes the current field text to the parent's acceptance check; the result drives both
        // the Continue button and the Enter key.
        return super.shouldEnableContinueButton(mUserIdEditText.getText().toString());
    }
}

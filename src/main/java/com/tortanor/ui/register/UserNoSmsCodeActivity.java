/*
 * Shows the screen for a user whose SMS code did not arrive. From here the user can edit the
 * number, choose a country from a dialog, resend, or ask for the secondary method named in
 * FeatureConfig. The screen's state is the inherited fields mUserId, mUserPhoneNumber,
 * mCountryPrefixCode and mCountryTwoLetersCode, and a country choice is also saved to the start
 * preferences. When registration_flowWithLandlineAndMobile is set, refreshUI labels the resend
 * button from the number validation state, and sendRegistrationRequest later reads that label back
 * to choose SMS or CALL. onCreate must look up every view before it calls setCountryFlagAndCode
 * and refreshUI, which use those views.
 */
package com.tortanor.ui.register;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixroto.kandy.api.KandySdk;
import com.talsatix.KandyApplication;
import com.talsatix.NumberValidationState;
import com.talsatix.R;
import com.talsatix.analytics.CallEvent;
import com.talsatix.analytics.ReportCategory;
import com.talsatix.chat.ui.input.PhoneNumberLengthLimiter;
import com.talsatix.comm.country.VerificationMethods;
import com.talsatix.config.FeatureConfig;
import com.talsatix.db.CountryTable;
import com.talsatix.log.LogManager;
import com.talsatix.ui.CountryAdapter;

public class UserNoSmsCodeActivity extends BaseUserNoCodeActivity implements AfterTextChangedListener
{
  @Nullable
  EditText mPhoneNumberTxt;
  @Nullable
  TextView mCountryCodeTxt;
  @Nullable
  ImageView mFlagImg;
  @Nullable
  Button mResendSmsBtn;
  @Nullable
  Button mSecondaryActivationBtn;
  @Nullable
  TextView mSupportLinkTextView;
  /**
   * Same value that the flag click handler passes to showDialog and that onCreateDialog matches
   * for the country picker.
   */
  private static final int COUNTRIES_DIALOG = 2017;

  @Nullable
  LinearLayout mCallMeLayout;

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.user_no_code_sms_screen);

    if (FeatureConfig.getBoolean("registration_ActionBarBackNavigation"))
    {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    LinearLayout hearYouCode = (LinearLayout)findViewById(R.id.LinearLayoutHearYouCode);
    // When the primary method is "call" the block stays
    // hidden; otherwise the enable-by-call flag decides.
    int visibilityEnumValue = View.GONE;
    if (!"call".equals(FeatureConfig.getString("registration_activation_code_methoud"))) {
      if (FeatureConfig.getBoolean("registration_enable_activation_code_by_call")) {
        visibilityEnumValue = View.VISIBLE;
      } else {
        visibilityEnumValue = View.GONE;
      }
    }
    hearYouCode.setVisibility(visibilityEnumValue);

    hideActionbarActions();

    Intent intent = getIntent();
    // The number from the intent serves as both the user id and the phone number until the user
    // edits the field.
    this.mUserPhoneNumber = intent.getStringExtra("USER_PHONE_NMBER");
    this.mUserId = this.mUserPhoneNumber;
    this.mCountryPrefixCode = intent.getStringExtra("COUNTRY_CODE");
    this.mDeviceName = intent.getExtras().getString("DEVICE_NAME");


    TextView title = (TextView)findViewById(R.id.title);
    if (title != null) {
      title.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));
    }
    this.mPhoneNumberTxt = ((EditText)findViewById(R.id.editTextPhoneNumber));
    this.mPhoneNumberTxt.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));
    this.mPhoneNumberTxt.setText(this.mUserPhoneNumber);
    // The phone keypad is used only when registration by email is off; otherwise the field keeps
    // its layout input type.
    if (!FeatureConfig.getBoolean("registration_with_email")) {
        this.mPhoneNumberTxt.setInputType(InputType.TYPE_CLASS_PHONE);
    }
    this.mFlagImg = ((ImageView)findViewById(R.id.flag));

    SharedPreferences preferences = KandyApplication.getInstance().getStartPreferences();

    this.mCountryCodeTxt = ((TextView)findViewById(R.id.textViewPhoneNumberIntPrefix));

    // The country code comes from the stored preference, or from the configured default country;
    // when the intent gave no prefix, it is looked up from that code.
    this.mCountryTwoLetersCode = preferences.getString("COUNTRY_TWO_LETTER_CODE", FeatureConfig.getString("registration_defaultCountry"));
    if (TextUtils.isEmpty(this.mCountryPrefixCode))
    {
      this.mCountryPrefixCode = CountryTable.lookupPhonePrefix(this.mCountryTwoLetersCode);
    }
    if (FeatureConfig.getBoolean("registration_flowWithLandlineAndMobile"))
    {
      TextView phoneNumberMaxLengthText = (TextView)findViewById(R.id.phoneNumberMaxLengthText);
      // The prefix length is subtracted from the configured maximum, so a limit of 15 with prefix
      // "972" leaves 12 digits, and this activity is passed as the AfterTextChangedListener.
      int maxDigits = FeatureConfig.getInt("registration_max_phone_number_length");
      maxDigits -= this.mCountryPrefixCode.length();
      PhoneNumberLengthLimiter.apply(this.mPhoneNumberTxt, phoneNumberMaxLengthText, maxDigits, this);
    }

    // Runs only after mCountryCodeTxt and mFlagImg are assigned, because it writes to both views.
    setCountryFlagAndCode(this.mCountryPrefixCode, this.mCountryTwoLetersCode);

    this.mFlagImg.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {

        // With the country locked, taps on the flag do nothing; otherwise a positive
        // invalid-number counter reports the tap as a reselect rather than a first select.
        if (!FeatureConfig.getBoolean("registration_lockCountryFlag")) {
          if (KandyApplication.getInstance().getStartPreferences().getInt("invalid_registration_number_counter", 0) > 0) {
            UserNoSmsCodeActivity.this.reportEvent(ReportCategory.USER_ACTIONS_V1, CallEvent.RESELECT_COUNTRY);
          } else {
            UserNoSmsCodeActivity.this.reportEvent(ReportCategory.USER_ACTIONS_V1, CallEvent.SELECT_COUNTRY);
          }
          UserNoSmsCodeActivity.this.showDialog(2017);
        }
      }
    });

    this.mResendSmsBtn = ((Button)findViewById(R.id.btnResendActivationCode));
    this.mResendSmsBtn.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_light));

    this.mResendSmsBtn.setTransformationMethod(null);
    this.mResendSmsBtn.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // Resend either requests provisioning info for the edited number and the current country,
        // or falls back to this class's sendRegistrationRequest.
        UserNoSmsCodeActivity.this.mResending = true;
        UserNoSmsCodeActivity.this.reportEvent(ReportCategory.USER_ACTIONS_V1, CallEvent.TAP_ON_RESEND);

        if (FeatureConfig.getBoolean("feature_enable_get_user_provision_on_registration"))
        {
          UserNoSmsCodeActivity.this.updatePhoneNumber(UserNoSmsCodeActivity.this.mPhoneNumberTxt.getText().toString());
          KandySdk.getSignup().a(UserNoSmsCodeActivity.this.mCountryTwoLetersCode, UserNoSmsCodeActivity.this.mUserPhoneNumber, UserNoSmsCodeActivity.this.mProvosionInfoListener);
        }
        else
        {
          UserNoSmsCodeActivity.this.sendRegistrationRequest();
        }
      }
    });
    this.mSecondaryActivationBtn = ((Button)findViewById(R.id.btnHearYourCode));

    // The SMS texts are the defaults, so "email", and any unknown or missing value, keep the SMS
    // wording. Only "call" replaces it. The method becomes OTHER unless the value is "sms", "call"
    // or "email".
    final String secondaryActivationCodeMethoud = FeatureConfig.getString("registration_secondary_activation_code_methoud");

    final VerificationMethods.VerificationMethod verificationMethod;
    String description = this.getString(R.string.registration_secondary_activation_code_sms_description);
    String titleText = this.getString(R.string.registration_secondary_activation_code_sms_title);
    String buttonLabel = this.getString(R.string.registration_secondary_activation_code_sms_button_label);
    if ("sms".equals(secondaryActivationCodeMethoud))
    {
      verificationMethod = VerificationMethods.VerificationMethod.SMS;
      description = this.getString(R.string.registration_secondary_activation_code_sms_description);
      titleText = this.getString(R.string.registration_secondary_activation_code_sms_title);
      buttonLabel = this.getString(R.string.registration_secondary_activation_code_sms_button_label);
    }
    else if ("call".equals(secondaryActivationCodeMethoud))
    {
      verificationMethod = VerificationMethods.VerificationMethod.CALL;
      description = this.getString(R.string.registration_secondary_activation_code_call_description);
      titleText = this.getString(R.string.registration_secondary_activation_code_call_title);
      buttonLabel = this.getString(R.string.registration_secondary_activation_code_call_button_label);
    }
    else if ("email".equals(secondaryActivationCodeMethoud))
    {
      verificationMethod = VerificationMethods.VerificationMethod.EMAIL;
    }
    else
    {
      verificationMethod = VerificationMethods.VerificationMethod.OTHER;
    }
    TextView descriptionTxt = (TextView)findViewById(R.id.txtHearYourCode);
    if (descriptionTxt != null) {
      descriptionTxt.setText(description);
    }

    TextView titleTxt = (TextView)findViewById(R.id.textViewCantREciveSMS);
    if (titleTxt != null) {
      titleTxt.setText(titleText);
    }
    this.mSecondaryActivationBtn.setText(buttonLabel);
    this.mSecondaryActivationBtn.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        UserNoSmsCodeActivity.this.reportEvent(ReportCategory.USER_ACTIONS_V1, CallEvent.TAP_ON_CALL_ME);
        // In the landline-and-mobile flow this button always resends by CALL; otherwise it sends
        // with the method chosen above, after taking the edited number.
        if (FeatureConfig.getBoolean("registration_flowWithLandlineAndMobile")) {
          UserNoSmsCodeActivity.this.resendRegistrationRequest(VerificationMethods.VerificationMethod.CALL);
        } else {
          UserNoSmsCodeActivity.this.updatePhoneNumber(UserNoSmsCodeActivity.this.mPhoneNumberTxt.getText().toString());
          UserNoSmsCodeActivity.this.sendRegistrationRequest(verificationMethod);
        }
      }
    });
    // A null transformation method shows the button labels exactly as set, with no case change.
    this.mResendSmsBtn.setTransformationMethod(null);
    this.mSecondaryActivationBtn.setTransformationMethod(null);

    this.mCallMeLayout = ((LinearLayout)findViewById(R.id.callMeLayout));

    // Runs after mCallMeLayout is assigned, because refreshUI shows or hides it.
    refreshUI();

    setTransision();

    if (!FeatureConfig.getBoolean("registration_show_action_bar")) {
      this.getSupportActionBar().hide();
    }
    this.mSupportLinkTextView = ((TextView)findViewById(R.id.txtValidationSupportLink));
    // With no configured URL the support link is hidden; otherwise the label becomes an HTML
    // anchor, and LinkMovementMethod makes tapping it follow the link.
    String supportLink = FeatureConfig.getString("feature_support_link_url");
    if (null != this.mSupportLinkTextView) {
      if (TextUtils.isEmpty(supportLink)) {
        this.mSupportLinkTextView.setVisibility(View.GONE);
      } else {
        String label = getString(R.string.user_validation_screen_support_link_label);
        this.mSupportLinkTextView.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_light));
        this.mSupportLinkTextView.setText(Html.fromHtml("<a href=\"" + supportLink + "\">" + label + "</a>"));
        this.mSupportLinkTextView.setClickable(true);
        this.mSupportLinkTextView.setMovementMethod(LinkMovementMethod.getInstance());
        this.mSupportLinkTextView.setVisibility(View.VISIBLE);
      }
    }
  }

  protected Dialog onCreateDialog(int id)
  {
    Dialog result = null;

    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    switch (id)
    {
      // Id 2 builds the failed-call notice, whose OK button only cancels it; id 2017 builds the
      // country picker; any other id goes to the base class.
      case 2:
        dialog.setTitle(getString(R.string.failed_make_call_title));
        dialog.setPositiveButton(getString(R.string.ok_label), new DialogInterface.OnClickListener()
        {
          public void onClick(@NonNull DialogInterface dialog, int which)
          {
            dialog.cancel();
          }
        });
        result = dialog.create();
        break;
      case 2017:
        dialog.setTitle(getString(R.string.pick_a_country));

        CountryTable countryTable = (CountryTable)KandyApplication.getInstance().getDataBase().getTable("COUNTRY");
        // When the country table is not loaded, it is reloaded once and fetched again before the
        // cursor is queried.
        if (null == countryTable)
        {
          KandyApplication.getInstance().getDataBase().reloadCountriesTable();
          countryTable = (CountryTable)KandyApplication.getInstance().getDataBase().getTable("COUNTRY");
        }
        Cursor cursor = countryTable.searchCountries("");
        final CountryAdapter adapter = new CountryAdapter(cursor, this, false);
        dialog.setAdapter(adapter, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            // The chosen row's prefix and two-letter code go to onCountryPicked, which updates the
            // screen and the preferences.
            CountryAdapter.CountryItem countryItem = (CountryAdapter.CountryItem)adapter.getItem(which);
            UserNoSmsCodeActivity.this.onCountryPicked(countryItem.phonePrefix, countryItem.twoLetterCode);
          }
        });
        result = dialog.create();
        break;
      default:
        result = super.onCreateDialog(id);
    }

    return result;
  }


  private void refreshUI()
  {
    // Outside the landline-and-mobile flow the UI is left as laid out. Inside it, an unvalidated
    // mobile number is checked first and wins: the call-me block is shown with the resend label.
    // An unvalidated landline hides the block and uses the call-again label.
    if (FeatureConfig.getBoolean("registration_flowWithLandlineAndMobile"))
    {
      NumberValidationState numberValidationState = KandyApplication.getInstance().getWakeLockHolder().getNumberState();
      if (numberValidationState.isMobileUnvalidated())
      {
        this.mCallMeLayout.setVisibility(View.VISIBLE);
        this.mResendSmsBtn.setText(R.string.resend_activate_button);
        return;
      }
      if (numberValidationState.isLandlineUnvalidated())
      {
        this.mCallMeLayout.setVisibility(View.GONE);
        this.mResendSmsBtn.setText(R.string.call_me_again_activate_button);
      }
      else
      {
        LogManager.logger.error("UserNoSmsCodeActivity refreshUI: this case is not supported " + numberValidationState);
      }
    }
  }

  protected void sendRegistrationRequest()
  {
    // In the landline-and-mobile flow the button label set by refreshUI selects the method: the
    // resend label means SMS and the call-again label means CALL. Any other label is logged and
    // nothing is sent.
    if (FeatureConfig.getBoolean("registration_flowWithLandlineAndMobile"))
    {
      String sendButtonText = this.mResendSmsBtn.getText().toString();
      if (sendButtonText.equals(getString(R.string.resend_activate_button)))
      {
        resendRegistrationRequest(VerificationMethods.VerificationMethod.SMS);
        return;
      }
      if (sendButtonText.equals(getString(R.string.call_me_again_activate_button)))
      {
        resendRegistrationRequest(VerificationMethods.VerificationMethod.CALL);
        return;
      }
      LogManager.logger.error("UserNoSmsCodeActivity sendRegistrationRequest: the sendButtonText is not the expected text sendButtonText: " + sendButtonText);

      return;
    }
    // Outside that flow, the edited number replaces the stored one before the base request runs.
    updatePhoneNumber(this.mPhoneNumberTxt.getText().toString());
    super.sendRegistrationRequest();
  }

  public void resendRegistrationRequest(VerificationMethods.VerificationMethod verificationMethod)
  {
    // Does nothing outside the landline-and-mobile flow; inside it, the previous number is cleared
    // before the edited number is sent with the given method.
    if (FeatureConfig.getBoolean("registration_flowWithLandlineAndMobile"))
    {
      deleteLastRegistrationNumberInLandlineProcess();
      this.mUserId = this.mPhoneNumberTxt.getText().toString();
      this.mUserPhoneNumber = this.mUserId;

      sendRegistrationRequest(verificationMethod);
    }
  }

  private void deleteLastRegistrationNumberInLandlineProcess()
  {
    NumberValidationState numberValidationState = KandyApplication.getInstance().getWakeLockHolder().getNumberState();
    // With a first number present, only the landline number is cleared, even if a second one
    // exists; with only a second number, the mobile one is cleared; with neither, both are
    // cleared.
    if ((numberValidationState.hasSecondNumber()) || (numberValidationState.hasFirstNumber()))
    {
      if (numberValidationState.hasFirstNumber()) {
        numberValidationState.clearLandlineNumber();
      } else if (numberValidationState.hasSecondNumber()) {
        numberValidationState.clearMobileNumber();
      } else {
        LogManager.logger.error("UserNoSmsCodeActivity deleteLastRegistrationNumberInLandlineProcess: this case is not supported " + numberValidationState);
      }
    }
    else
    {
      numberValidationState.clearLandlineNumber();
      numberValidationState.clearMobileNumber();
    }
  }

  public boolean shouldEnableContinueButton()
  {
    // The base check runs on the current contents of the phone field, not on the stored mUserId.
    return super.shouldEnableContinueButton(this.mPhoneNumberTxt.getText().toString());
  }

  public void onAfterTextChanged()
  {
    // Both action buttons are always enabled or disabled together, so neither can send a number
    // that fails the base check.
    if (shouldEnableContinueButton())
    {
      this.mResendSmsBtn.setEnabled(true);
      this.mSecondaryActivationBtn.setEnabled(true);
    }
    else
    {
      this.mResendSmsBtn.setEnabled(false);
      this.mSecondaryActivationBtn.setEnabled(false);
    }
  }

  public boolean onOptionsItemSelected(@NonNull MenuItem item)
  {
    boolean result = true;

    switch (item.getItemId())
    {
      // The action-bar home arrow behaves like the back button.
      case android.R.id.home:
        onBackPressed();
        break;
      default:
        result = super.onOptionsItemSelected(item);
    }

    return result;
  }

  public boolean isAfterCallMeAgain()
  {
    return true;
  }

  private void updatePhoneNumber(String phoneNumber)
  {
    // Every number update first clears the stored validation number, so a resend never keeps the
    // number it replaces.
    deleteLastRegistrationNumberInLandlineProcess();
    this.mUserId = phoneNumber;
    this.mUserPhoneNumber = this.mUserId;
  }

  protected void onCountryPicked(String phonePrefix, String twoLetterCode)
  {
    // Updates both the fields and the views, and also saves the prefix and code so that a later
    // onCreate reads the new country.
    this.mCountryPrefixCode = phonePrefix;
    this.mCountryTwoLetersCode = twoLetterCode;
    setCountryFlagAndCode(phonePrefix, twoLetterCode);
    SharedPreferences preferences = KandyApplication.getInstance().getStartPreferences();
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString("COUNTRY_PHONE_PREFIX", this.mCountryPrefixCode);
    editor.putString("COUNTRY_TWO_LETTER_CODE", twoLetterCode);
    editor.commit();
  }

  protected void setCountryFlagAndCode(String phonePrefix, @Nullable String twoLetterCode)
  {
    this.mCountryCodeTxt.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));
    if (!TextUtils.isEmpty(phonePrefix))
    {
      // A prefix "44" is shown as "(+44)"; an empty prefix leaves the previous text in place.
      this.mCountryCodeTxt.setText("(+" + phonePrefix + ")");
    }
    else
    {
      LogManager.logger.debug("UserSMSRegistrationActivity:setCountryFlagAndCode phonePrefix is empty");
    }
    int resId = 0;
    if (twoLetterCode != null) {
      try
      {
        // The flag drawable is looked up by the lowercased code, so "GB" looks for "gb". A null
        // code, or an unknown name that yields 0, falls back to default_flag.
        resId = getResources().getIdentifier(twoLetterCode.toLowerCase(), "drawable", getPackageName());
      }
      catch (Resources.NotFoundException nfe)
      {
        LogManager.logger.error("UserSMSRegistrationActivity::setCountryFlagAndCode reource not found:" + phonePrefix + "," + twoLetterCode);
      }
    }
    this.mFlagImg.setImageResource(resId == 0 ? R.drawable.default_flag : resId);
  }
}

/*
 * Lets the user type or paste a Kandy API key, plus a secret unless NO_SECRET_KEY is set, and
 * verify them through the Kandy SDK. A successful check stores the returned domain in the start
 * preferences and then either returns it to the caller or shows a welcome page. onCreate leaves at
 * once if the user is already validated; otherwise it wires the views and enters ENTER_NEW_DOMAIN.
 * A verify click moves to VERIFY_PRESSED, checks the network and calls checkKandyKey. Its SDK
 * listener drives updateState to VALID_KEY or INVALID_KEY. All screen changes go through
 * updateState and the shared mState, and delayed UI work is posted on mHandler.
 */
package com.tortanor.ui.register;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixroto.kandy.api.Kandy;
import com.ixroto.kandy.providers.ProviderType;
import com.ixroto.kandy.core.KandyCore;
import com.ixroto.kandy.settings2.ServiceListener;
import com.talsatix.R;
import com.talsatix.KandyApplication;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;
import com.tortanor.ui.BaseKandyActivity;

/**
 * Screen where the user enters a Kandy API key (and, unless disabled, an API
 * secret) and verifies them. On success the domain name returned by the Kandy
 * SDK is stored in the start preferences.
 */
public class KandyChangeDomainActivity extends BaseKandyActivity implements View.OnClickListener {
  public static final String KEY_KANDY_DOMAIN = "KandyDomainName";
  public static final String KEY_KANDY_DOMAIN_CHANGED_MANUALLY = "KandyDomainChangedManually";
  /**
   * Read once when the class loads. When true, the secret field and its paste button are hidden,
   * the key alone enables verify, and checkKandyKey jumps straight to VALID_KEY without waiting
   * for an SDK callback.
   */
  private static final boolean NO_SECRET_KEY = FeatureConfig.getBoolean("featureEnable_noSecretKey");
  /**
   * Created in onCreate on the UI thread, so posted runnables run on that thread's looper.
   */
  private Handler mHandler;
  private Runnable mLastStateRunnable;
  private Runnable mFirstStateRunnable;
  /**
   * Holds the latest posted failure-message runnable so that cancel and back can remove it before
   * it runs; both failure paths overwrite this one field.
   */
  private Runnable mInvalidRunnable;
  private Runnable mValidRunnable;
  @NonNull
  private DomainState mState = DomainState.LOADING;
  @Nullable
  private TextView mWelcome;
  @Nullable
  private ProgressBar mProgressBarOnVerify;

  @Nullable
  private TextView mVerificationFailed;
  @Nullable
  private Button mVerifyBtn;
  @Nullable
  private EditText mYourkandyAPIKeyText;
  @Nullable
  private EditText mYourkandyAPISecretKeyText;


  @Nullable
  private ImageView mPasteButton2;
  @Nullable
  private ImageView mPasteButton;

  @Override
  protected void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // When USER_VALIDATED is already set, the screen finishes with RESULT_CANCELED before
    // setContentView. The return is required because the code after it dereferences view fields
    // that would still be null.
    boolean domainNameChanged = KandyApplication.getInstance().getStartPreferences().getBoolean("USER_VALIDATED", false);
    if (domainNameChanged) {
      setResult(RESULT_CANCELED, new Intent());
      finish();
      LogManager.logger.info("KandyChangeDomainActivity:onCreate closing since we are already did signup");
      return;
    }

    setContentView(R.layout.kandy_change_domain_activity);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    mHandler = new Handler();
    // initView must run first, since initListeners and setFonts dereference the fields it assigns.
    initView();
    initListeners();
    setFonts();
    // Clears both inputs and shows the verification controls; with both fields empty, the verify
    // button starts disabled.
    updateState(DomainState.ENTER_NEW_DOMAIN);
    if (!FeatureConfig.getBoolean("registration_show_action_bar")) {
      getSupportActionBar().hide();
    }

  }

  private void initListeners()
  {
    mYourkandyAPIKeyText.setOnClickListener(this);
    mPasteButton.setOnClickListener(this);
    mPasteButton2.setOnClickListener(this);
    // One watcher is shared by both fields. After every edit, including setText from paste or from
    // the ENTER_NEW_DOMAIN reset, it recomputes whether verify is enabled.
    TextWatcher txtWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
      {

      }

      @Override
      public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
      {

      }

      @Override
      public void afterTextChanged(final Editable s)
      {
        tryEnableVerifyBtn();
      }

    };
    mYourkandyAPIKeyText.addTextChangedListener(txtWatcher);
    mYourkandyAPISecretKeyText.addTextChangedListener(txtWatcher);

  }

  private void setFonts()
  {
    mYourkandyAPIKeyText.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));
    mYourkandyAPISecretKeyText.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));
    mWelcome.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));
    mVerificationFailed.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));
    mVerifyBtn.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_light));
  }

  private void initView()
  {
    // Welcome
    mWelcome = (TextView)findViewById(R.id.welcome_txt);
    // Verification part
    mProgressBarOnVerify = (ProgressBar)findViewById(R.id.verify_progressbar);
    mVerificationFailed = (TextView)findViewById(R.id.verification_failed_txt);
    mVerifyBtn = (Button)findViewById(R.id.verify_btn);
    mVerifyBtn.setOnClickListener(this);
    mYourkandyAPIKeyText = (EditText)findViewById(R.id.your_kandy_api_key_txt);
    mYourkandyAPISecretKeyText = (EditText)findViewById(R.id.your_secret_kandy_api_key_txt);
    mPasteButton = (ImageView)findViewById(R.id.paste_btn);
    mPasteButton2 = (ImageView)findViewById(R.id.paste2_btn);

  }

  /**
   * Update the screen state according to the given DomainState
   * 
   * @param state current screen state
   */
  @SuppressLint("InlinedApi")
  private void updateState(@NonNull final DomainState state)
  {
    // VERIFY_ENABLED and CONTINUE_TO_NEXT_PAGE do not assign mState here: showVerificationPage
    // sets VERIFY_ENABLED itself, and CONTINUE_TO_NEXT_PAGE leaves the state unchanged.
    switch (state) {
      case ENTER_NEW_DOMAIN:
        mState = DomainState.ENTER_NEW_DOMAIN;
        mYourkandyAPIKeyText.setText("");
        mYourkandyAPISecretKeyText.setText("");
        showVerificationPage();
        break;
      case VERIFY_ENABLED:
        showVerificationPage();
        break;
      case VERIFY_PRESSED:
        mState = DomainState.VERIFY_PRESSED;
        mProgressBarOnVerify.setVisibility(View.VISIBLE);
        mVerificationFailed.setVisibility(View.INVISIBLE);
        // Unless NO_SECRET_KEY is set, the button label changes to cancel; onClick compares this
        // label to decide whether the next click cancels or verifies.
        if (!NO_SECRET_KEY) {
          mVerifyBtn.setText(getResources().getString(R.string.kandy_register_cancel));
        }
        break;
      case VALID_KEY:
        mState = DomainState.VALID_KEY;
        // In change-domain mode, the stored domain is returned to the caller and the screen
        // finishes. On the NO_SECRET_KEY path nothing is stored first, so this is whatever value
        // was saved earlier, or "" if none was.
        if (FeatureConfig.getBoolean("registration_change_domain")) {
          String domainName = KandyApplication.getInstance().getStartPreferences()
              .getString(KEY_KANDY_DOMAIN, "");
          Intent data = new Intent();
          data.putExtra(KEY_KANDY_DOMAIN, domainName);
          setResult(RESULT_OK, data);
          finish();

        }
        else {
          // Otherwise the inputs are hidden and, 2000 ms later, LAST_STATE shows the welcome text.
          showVerificationSuccessMessage();

        }
        break;
      case INVALID_KEY:
        mState = DomainState.INVALID_KEY;
        verificationFaildInvalidKey();
        break;
      case CONNECTION_ERR:
        mState = DomainState.CONNECTION_ERR;
        verificationFaildTryAgain();
        break;
      case BACK_TO_WELCOME:
        mState = DomainState.BACK_TO_WELCOME;
        showWelcomePage();
        break;
      case LAST_STATE:
        mState = DomainState.LAST_STATE;
        showWelcomePage();

        break;
      case CONTINUE_TO_NEXT_PAGE:
        // Starts either the user/password login screen or the registration class from
        // BaseUserRegistrationActivity; this screen is not finished.
        if (FeatureConfig.getBoolean("featureEnable_kandyLoginWithUserPassword")) {
          Intent intent = new Intent(this, KandyLoginWithUserPasswordActivity.class);
          startActivity(intent);
        }
        else {
          Intent intent = new Intent(this, BaseUserRegistrationActivity.getRegisterClass());
          startActivity(intent);
        }
        break;
      case WELCOME:
        mState = DomainState.WELCOME;
        showWelcomePage();
        break;
      default:
        break;
    }
  }

  protected boolean isDomainChanged()
  {
    // True once onServiceMessage has stored a domain, which makes the welcome page show that
    // domain.
    return KandyApplication.getInstance().getStartPreferences().getBoolean(KEY_KANDY_DOMAIN_CHANGED_MANUALLY, false);
  }

  private void setDefaultWellcom()
  {
    // Without a manually changed domain, the welcome text is simply hidden.
    mWelcome.setVisibility(View.INVISIBLE);
    mWelcome.setVisibility(View.INVISIBLE);

  }

  private void setDomainWellcom()
  {
    mWelcome.setVisibility(View.VISIBLE);
    String domainName = KandyApplication.getInstance().getStartPreferences().getString(KEY_KANDY_DOMAIN,
                                                                                      "");
    mWelcome.setVisibility(View.VISIBLE);
    // The welcome format string is filled with the stored domain, or with "" when none is stored.
    mWelcome.setText(String.format(getResources().getString(R.string.kandy_register_welcome_to_domain), domainName));
  }

  private void verificationFaildInvalidKey()
  {
    // The message is posted rather than shown directly, so a cancel or back press can still remove
    // it while it is pending.
    mInvalidRunnable = new Runnable() {
      @Override
      public void run()
      {
        showVerificationFailedMessage(getResources().getString(R.string.kandy_register_verification_failed_invalid_key));
      }

    };
    mHandler.post(mInvalidRunnable);
  }

  private void verificationFaildTryAgain()
  {
    mInvalidRunnable = new Runnable() {
      @Override
      public void run()
      {
        showVerificationFailedMessage(getResources().getString(R.string.kandy_register_verification_failed_try_again));
      }

    };
    mHandler.post(mInvalidRunnable);
  }

  private void showWelcomePage()
  {
    if (isDomainChanged()) {
      setDomainWellcom();
    }
    else {
      setDefaultWellcom();
    }
  }

  private void showVerificationPage()
  {
    // Always sets VERIFY_ENABLED, whatever state the caller passed in, so ENTER_NEW_DOMAIN also
    // ends as VERIFY_ENABLED.
    mState = DomainState.VERIFY_ENABLED;
    tryEnableVerifyBtn();
    mYourkandyAPIKeyText.setVisibility(View.VISIBLE);
    mYourkandyAPISecretKeyText.setVisibility(NO_SECRET_KEY ? View.GONE : View.VISIBLE);
    mPasteButton.setVisibility(View.VISIBLE);
    mPasteButton2.setVisibility((NO_SECRET_KEY) ? View.GONE : View.VISIBLE);
    mVerificationFailed.setVisibility(View.GONE);
    mProgressBarOnVerify.setVisibility(View.GONE);
    tryEnableVerifyBtn();
  }

  private void showVerificationSuccessMessage()
  {
    // The hiding runs as a posted task, and the switch to LAST_STATE is chained 2000 ms after it.
    mHandler.post(new Runnable() {

      @Override
      public void run()
      {
        mYourkandyAPIKeyText.setVisibility(View.GONE);
        mYourkandyAPISecretKeyText.setVisibility(View.GONE);
        mPasteButton.setVisibility(View.GONE);
        mPasteButton2.setVisibility(View.GONE);
        mProgressBarOnVerify.setVisibility(View.GONE);
        mVerificationFailed.setVisibility(View.GONE);
        mHandler.postDelayed(new Runnable() {
          @Override
          public void run()
          {
            updateState(DomainState.LAST_STATE);
          }
        }, 2000);

      }
    });

  }

  private void showVerificationFailedMessage(final String message)
  {
    // Setting the label to retry means the next click starts a fresh verification instead of being
    // taken as a cancel.
    mVerifyBtn.setText(getResources().getString(R.string.kandy_register_retry));
    mVerificationFailed.setText(message);
    mVerificationFailed.setVisibility(View.VISIBLE);
    mProgressBarOnVerify.setVisibility(View.GONE);
  }

  @Override
  public void onBackPressed()
  {
    // Outside change-domain mode, a back press during entry, verification or a result goes back to
    // the welcome display rather than leaving. For example, from INVALID_KEY the first press moves
    // to BACK_TO_WELCOME and the second one finishes. Pending callbacks are cleared on both paths.
    if (!FeatureConfig.getBoolean("registration_change_domain")
        && !(mState == DomainState.WELCOME || mState == DomainState.LOADING || mState == DomainState.BACK_TO_WELCOME || mState == DomainState.LAST_STATE)) {
      removeCallBacks();
      updateState(DomainState.BACK_TO_WELCOME);
    }
    else {
      removeCallBacks();
      super.onBackPressed();

    }
  }

  private void removeCallBacks()
  {
    mHandler.removeCallbacks(mFirstStateRunnable);
    mHandler.removeCallbacks(mInvalidRunnable);
    mHandler.removeCallbacks(mValidRunnable);
    mHandler.removeCallbacks(mLastStateRunnable);

  }

  /**
   * Initialize the Kandy SDK with the entered API key and secret and try to retrieve the Kandy configuration
   */
  private void checkKandyKey()
  {

    // Kandy.initialize is called again on every verify, using the current text of both fields;
    // with NO_SECRET_KEY the hidden secret field is normally empty.
    final String key = mYourkandyAPIKeyText.getText().toString();
    final String secret = mYourkandyAPISecretKeyText.getText().toString();
    Kandy.initialize(this, key, secret);
    if (NO_SECRET_KEY) {
      updateState(DomainState.VALID_KEY);
      return;
    }
    KandyCore.getInstance();
    // Results arrive through this listener, and each callback does nothing unless mState is still
    // VERIFY_PRESSED. A reply that comes after cancel (VERIFY_ENABLED) or back (BACK_TO_WELCOME)
    // is therefore dropped.
    KandyCore.getComponent(ProviderType.CALL_SERVICE).getCallHandlers()
        .setServiceListener(new ServiceListener() {

          @Override
          public void onServiceMessage(final String domainName)
          {
            if (mState != DomainState.VERIFY_PRESSED) {
              return;
            }
            LogManager.logger.debug("CallService.requestKandyConfiguration():onRequestSuccess: domainName: " + domainName);
            // Four separate synchronous commits store the domain, key, secret and manual-change
            // flag; the flag is what makes the welcome page show the domain.
            KandyApplication.getInstance().getStartPreferences().edit()
                .putString(KEY_KANDY_DOMAIN, domainName).commit();
            KandyApplication.getInstance().getStartPreferences().edit()
                .putString("kandy_domain_api_key", key).commit();
            KandyApplication.getInstance().getStartPreferences().edit()
                .putString("kandy_domain_api_secret", secret).commit();
            KandyApplication.getInstance().getStartPreferences().edit()
                .putBoolean(KEY_KANDY_DOMAIN_CHANGED_MANUALLY, true).commit();
            updateState(DomainState.VALID_KEY);

          }

          @Override
          public void handleEvent(final int responseCode, final String err)
          {
            if (mState != DomainState.VERIFY_PRESSED) {
              return;
            }
            LogManager.logger.debug("CallService.requestKandyConfiguration():onRequestFailed: responseCode: " + responseCode
                         + " err: " + err);

            // Every failure is shown as an invalid key; the response code and error text are only
            // logged.
            updateState(DomainState.INVALID_KEY);
          }

        });

  }

  /**
   * LOADING is only the initial value of mState. The rest are inputs to updateState, and some are
   * also stored in mState.
   */
  private enum DomainState {
    LOADING, WELCOME, CONTINUE_TO_NEXT_PAGE,
    ENTER_NEW_DOMAIN,
    BACK_TO_WELCOME, // Back to the welcome page by Android back btn
    VERIFY_ENABLED, // When API key or secret key is filled. Or when the verification status is not done yet
    VERIFY_PRESSED, // When we are in the middle of verifying
    VALID_KEY, INVALID_KEY, LAST_STATE, CONNECTION_ERR;
  }

  /**
   * Handle click on the button
   * 
   * @param v the clicked view
   */
  @Override
  public void onClick(@NonNull final View v)
  {

    if (v.getId() == R.id.verify_btn) {
      // A cancel is detected by comparing the visible label with the cancel string. It removes
      // pending result posts, resets the label to retry, and moves to VERIFY_ENABLED so that late
      // SDK callbacks are ignored.
      if (mVerifyBtn.getText().equals(getResources().getString(R.string.kandy_register_cancel))) {
        mHandler.removeCallbacks(mValidRunnable);
        mHandler.removeCallbacks(mInvalidRunnable);
        mVerifyBtn.setText(getResources().getString(R.string.kandy_register_retry));
        updateState(DomainState.VERIFY_ENABLED);
      }
      else {
        // VERIFY_PRESSED must be set before checkKandyKey, or the listener guard would discard the
        // reply. With no network, CONNECTION_ERR posts the try-again message instead.
        updateState(DomainState.VERIFY_PRESSED);
        if (isNetworkAvailable()) {
          checkKandyKey();
        }
        else {
          updateState(DomainState.CONNECTION_ERR);
        }

      }
    }
    else if (v.getId() == R.id.paste_btn) {
      pasteKeyInTextBox(mYourkandyAPIKeyText);
    }
    else if (v.getId() == R.id.paste2_btn) {
      pasteKeyInTextBox(mYourkandyAPISecretKeyText);
    }
  }

  private void tryEnableVerifyBtn()
  {
    final String key = mYourkandyAPIKeyText.getText()
        .toString();
    final String secret = mYourkandyAPISecretKeyText.getText()
        .toString();

    // For example, key "abc" with secret "" enables the button only when NO_SECRET_KEY is set.
    // Whitespace counts as non-empty.
    boolean validKeys = !("".equals(key)) && (!("".equals(secret)) || NO_SECRET_KEY);
    mVerifyBtn.setEnabled(validKeys);
  }

  private void getKeyFromWeb()
  {
    // Opens the registration home URL from resources with an ACTION_VIEW intent, leaving the
    // choice of handler to the system.
    String url = getResources().getString(R.string.kandy_register_home_url);
    Intent i = new Intent(Intent.ACTION_VIEW);
    i.setData(Uri.parse(url));
    startActivity(i);

  }

  /**
   * Paste the key from the clipboard
   * 
   * @param editText the text box that receives the clipboard text
   */
  @SuppressLint("NewApi")
  @SuppressWarnings("deprecation")
  private void pasteKeyInTextBox(@NonNull final EditText editText)
  {

    // Uses the older text-only clipboard API. The whole field is replaced with the clipboard text,
    // and the shared text watcher then re-checks the verify button.
    ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
    CharSequence text = clipboard.getText();

    editText.setText(text);
  }

  @Override
  protected void onResume()
  {
    // Applies the configured transition before super.onResume on every resume.
    setTransision();
    super.onResume();
  }

  private boolean isNetworkAvailable()
  {
    ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    // True only when an active network is present and connected; it says nothing about whether the
    // Kandy service itself can be reached.
    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
  }

  @Override
  protected void setTransision()
  {
    String transitionType = FeatureConfig.getString("activity_transition_type");
    // Only "fade" is handled; any other value keeps the default activity animation.
    if ("fade".equals(transitionType)) {
      this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
  }

}

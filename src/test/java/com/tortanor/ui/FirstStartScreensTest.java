package com.tortanor.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.webkit.WebView;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.config.ConfigSyncState;
import com.talsatix.framework.ConfigStore;
import com.tortanor.AppHost;
import com.tortanor.ui.register.BaseUserRegistrationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: welcome screen, legal terms and tutorial, as the configuration turns them on before registration. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartScreensTest {

    private static SharedPreferences.Editor bundledConfig() {
        ConfigStore.getManager(ConfigSyncState.FIRST_STATE).reloadAllStatic();
        return KandyApplication.getInstance().getStartPreferences().edit();
    }

    @Test
    public void welcomeThenAcceptedTermsLeadToRegistration() {
        bundledConfig().putBoolean("featureShow_welcomeScreen", true)
                .putBoolean("registration_show_terms_before_registration", true)
                .putBoolean("featureShow_legal_screen", true)
                .putString("url_legalTerms", AppHost.backend().url() + "/terms").commit();
        AppHost host = AppHost.launch(1000);
        WelcomeScreen welcome = host.waitFor(WelcomeScreen.class, 10000);
        welcome.findViewById(R.id.continueBtn).performClick();
        LegalScreen legal = host.waitFor(LegalScreen.class, 10000);
        WebView page = (WebView) legal.findViewById(R.id.legalWebview);
        shadowOf(page).getWebViewClient().onPageFinished(page, AppHost.backend().url() + "/terms");
        legal.findViewById(R.id.acceptButton).performClick();
        host.waitFor(BaseUserRegistrationActivity.getRegisterClass(), 10000);
        assertTrue(KandyApplication.getInstance().getStartPreferences().getBoolean("user_accepted_legal_terms", false));
    }

    @Test
    public void tutorialBeforeRegistrationIsSkippedToRegistration() {
        bundledConfig().putBoolean("feature_enable_tutorial_before_registration", true).commit();
        AppHost host = AppHost.launch(1000);
        TutorialActivity tutorial = host.waitFor(TutorialActivity.class, 10000);
        tutorial.findViewById(R.id.tutorial_skip_button).performClick();
        host.waitFor(BaseUserRegistrationActivity.getRegisterClass(), 10000);
    }
}

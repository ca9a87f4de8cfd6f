/*
 * Runs the app's screens before registration: each test sets server configuration flags, launches
 * the app, waits for each screen in turn, taps through it, and checks what is shown and what the
 * start preferences hold afterwards. Welcome and legal terms lead to registration, as does the
 * tutorial with its configured page count. From the registration screen the tests also change the
 * domain, with a wrong key first, and pick a language that must be confirmed. The after-test step
 * resets a static exit flag on the base header activity, because a static field outlives the
 * test's activities.
 */
package com.tortanor.ui;

import static com.tortanor.ui.register.OnboardingSteps.assertShown;
import static com.tortanor.ui.register.OnboardingSteps.tap;
import static com.tortanor.ui.register.OnboardingSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.tortanor.AppHost;
import com.tortanor.ui.register.KandyChangeDomainActivity;
import com.tortanor.ui.register.OnboardingSteps;
import com.tortanor.ui.register.UserSMSRegistrationActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Before registration: welcome, legal terms and tutorial as the configuration
 * turns them on; changing the domain and the language from the registration screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstStartScreensTest {

    @After
    public void clearExit() {
        // JUnit runs this after every test, even a failed one, so the static flag is false for the
        // next test's launch.
        BaseHeaderActivity.shouldExitApplication = false;
    }

    /** 2: welcome, then the terms page accepted, lead to registration. */
    @Test
    public void welcomeThenAcceptedTermsLeadToRegistration() {
        // The terms live on the backend's own URL, so the web view's last loaded address can be
        // compared to it exactly.
        String terms = AppHost.backend().url() + "/terms";
        OnboardingSteps.config("featureShow_welcomeScreen", true, "registration_show_terms_before_registration", true,
                "featureShow_legal_screen", true, "url_legalTerms", terms);
        AppHost host = AppHost.launch(1000);
        WelcomeScreen welcome = host.waitFor(WelcomeScreen.class, 10000);
        assertShown(welcome.findViewById(R.id.textWelcomToFring));
        tap(host, welcome, R.id.continueBtn);

        LegalScreen legal = host.waitFor(LegalScreen.class, 10000);
        WebView page = (WebView) legal.findViewById(R.id.legalWebview);
        assertEquals(terms, shadowOf(page).getLastLoadedUrl());
        assertShown(legal.findViewById(R.id.declineButton)); // Accept is enabled once the page is shown
        assertTrue(legal.findViewById(R.id.acceptButton).isEnabled());
        // A hidden spinner means the terms page finished loading, which is also when Accept
        // becomes usable.
        assertFalse("the spinner over the loaded terms", legal.findViewById(R.id.progressBarWebView).isShown());
        tap(host, legal, R.id.acceptButton);
        host.waitFor(UserSMSRegistrationActivity.class, 10000);
        // Accepting is recorded in the start preferences under this key, defaulting to false if
        // never written.
        assertTrue(KandyApplication.getInstance().getStartPreferences().getBoolean("user_accepted_legal_terms", false));
    }

    /** 2: the tutorial before registration shows tutorial_numberOfPages pages, then registration. */
    @Test
    public void tutorialShowsTheConfiguredPagesThenRegistration() {
        // Two pages are configured, so the pager's adapter count must be exactly 2.
        OnboardingSteps.config("feature_enable_tutorial_before_registration", true, "tutorial_numberOfPages", 2);
        AppHost host = AppHost.launch(1000);
        TutorialActivity tutorial = host.waitFor(TutorialActivity.class, 10000);
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.tutorial_view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertShown(tutorial.findViewById(R.id.tutorial_skip_button));
        assertPageShown(pager);
        // One tap on Next on page 0 moves the pager to page 1, the last one.
        tap(host, tutorial, R.id.tutorial_next_button);
        assertEquals(1, pager.getCurrentItem());
        assertPageShown(pager);
        // On the last page the Next button reads the done text, and tapping it leaves the tutorial
        // for registration.
        assertEquals(tutorial.getString(R.string.tutorial_done), ((android.widget.Button) tutorial.findViewById(R.id.tutorial_next_button)).getText().toString());
        tap(host, tutorial, R.id.tutorial_next_button);
        host.waitFor(UserSMSRegistrationActivity.class, 10000);
        // Finishing the tutorial marks it read in the start preferences.
        assertTrue(KandyApplication.getInstance().getStartPreferences().getBoolean("read_tutorial", false));
    }

    /** The current page shows its picture, its title and its body. */
    private static void assertPageShown(ViewPager pager) {
        View page = null;
        // The pager lays its pages side by side, each offset by its index times the pager's width.
        // With width 480 and current item 1, the page whose left edge is 480 is the one shown. If
        // none matches, page stays null and the lookups below fail the test.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                page = pager.getChildAt(i);
            }
        }
        View picture = page.findViewById(R.id.layPage), title = page.findViewById(R.id.txtTitle), body = page.findViewById(R.id.txtBody);
        assertShown(picture);
        assertShown(title);
        assertShown(body);
    }

    /** 11: the domain screen refuses an unknown key, then stores the domain's name and keeps the key and secret typed. */
    @Test
    public void changedDomainKeepsItsNameKeyAndSecret() {
        // The flag makes the registration screen offer the change-domain entry that is tapped
        // below.
        OnboardingSteps.config("registration_change_domain", true);
        AppHost host = AppHost.launch(1000);
        UserSMSRegistrationActivity register = host.waitFor(UserSMSRegistrationActivity.class, 10000);
        tap(host, register, R.id.register_change_domain);
        KandyChangeDomainActivity domain = host.waitFor(KandyChangeDomainActivity.class, 10000);
        // With no key or secret typed, Verify starts disabled.
        assertFalse(domain.findViewById(R.id.verify_btn).isEnabled());
        assertShown(domain.findViewById(R.id.paste_btn));
        // a key the backend does not know is refused, with a message
        type(domain, R.id.your_kandy_api_key_txt, "unknown-" + AppHost.DOMAIN_API_KEY);
        type(domain, R.id.your_secret_kandy_api_key_txt, "secret");
        tap(host, domain, R.id.verify_btn);
        // A refused key shows the failure text and leaves the domain screen open rather than
        // finishing it.
        host.waitUntil(() -> domain.findViewById(R.id.verification_failed_txt).isShown(), 10000, "the refused key");
        assertShown(domain.findViewById(R.id.verification_failed_txt));
        assertFalse(domain.isFinishing());
        type(domain, R.id.your_kandy_api_key_txt, AppHost.DOMAIN_API_KEY);
        type(domain, R.id.your_secret_kandy_api_key_txt, AppHost.backend().domainSecret);
        tap(host, domain, R.id.verify_btn);
        // Finishing is the sign of acceptance. The result code, the result intent's domain and the
        // stored preference are then all checked against the backend's domain.
        host.waitUntil(domain::isFinishing, 10000, "the verified domain");
        assertEquals(Activity.RESULT_OK, shadowOf(domain).getResultCode());
        SharedPreferences prefs = KandyApplication.getInstance().getStartPreferences();
        assertEquals(AppHost.backend().domain, prefs.getString(KandyChangeDomainActivity.KEY_KANDY_DOMAIN, null));
        assertEquals(AppHost.backend().domain, shadowOf(domain).getResultIntent().getStringExtra(KandyChangeDomainActivity.KEY_KANDY_DOMAIN));
        // Settling lets the registration screen take the returned result before its domain label
        // is read.
        host.settle(500);
        assertEquals(AppHost.backend().domain, ((android.widget.TextView) register.findViewById(R.id.register_domain_name)).getText().toString());
        // The key and secret are stored exactly as typed for the verified domain.
        assertEquals(AppHost.DOMAIN_API_KEY, prefs.getString("kandy_domain_api_key", null));
        assertEquals(AppHost.backend().domainSecret, prefs.getString("kandy_domain_api_secret", null));
    }

    /** 12: a language picked from the registration screen and confirmed is stored. */
    @Test
    public void languagePickedOnRegistrationIsStored() {
        OnboardingSteps.config("featureShow_languageSelectionOnRegistration", true);
        AppHost host = AppHost.launch(1000);
        UserSMSRegistrationActivity register = host.waitFor(UserSMSRegistrationActivity.class, 10000);
        tap(host, register, R.id.register_change_language);
        LanguageSelectActivity languages = host.waitFor(LanguageSelectActivity.class, 10000);
        ListView list = (ListView) languages.findViewById(R.id.listView);
        // The language in use sits in the first row and Automatic in the last. Only the first row
        // carries the marker icon.
        View last = list.getChildAt(list.getChildCount() - 1);
        // the language in use (the configuration's English) is marked, Automatic is not
        assertShown(list.getChildAt(0).findViewById(R.id.languageIcon));
        assertFalse(last.findViewById(R.id.languageIcon).isShown());
        // The last row must be laid out and visible, so that the item click acts on a real row.
        assertTrue("the last language in sight", last.isShown() && last.getHeight() > 0);
        list.performItemClick(last, list.getCount() - 1, 0);
        host.settle(300);
        // Picking a language opens a confirmation dialog. Only its positive button stores the
        // choice, here "automatic".
        tap(host, ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        host.settle(300);
        assertEquals("automatic", KandyApplication.getInstance().getStartPreferences().getString("USER_SELECTED_LANGUAGE", null));
    }
}

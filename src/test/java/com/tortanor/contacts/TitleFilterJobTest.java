package com.tortanor.contacts;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talsatix.R;
import com.tortanor.AppHost;
import com.tortanor.ui.BuddyListActivity;
import com.tortanor.ui.register.OnboardingSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * For a registered user whose server configuration shows the app's own top bar (not the action
 * bar): the contacts title opens the list of contact views.
 */
@RunWith(RobolectricTestRunner.class)
public class TitleFilterJobTest {

    @Test
    public void theTitleListsTheContactViewsInTheirTextSize() {
        AppHost host = ContactSteps.home(ContactSteps.newPhone(), "use_action_bar", false);
        BuddyListActivity home = (BuddyListActivity) host.top();

        // the bar's title opens the list of views: its rows in 12sp, as the bar's subtitle
        OnboardingSteps.tap(host, home, R.id.menu_top_title_layout);
        DialogFragment filter = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("menu_top_filter");
        TextView row = (TextView) ((ViewGroup) filter.getView().findViewById(R.id.itemsLayout)).getChildAt(0);
        assertEquals(12 * home.getResources().getDisplayMetrics().scaledDensity, row.getTextSize(), 0.5f);
    }
}

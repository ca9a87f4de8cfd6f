package com.tortanor.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.tortanor.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 12: picking another language and confirming stores it (then the app exits). */
@RunWith(RobolectricTestRunner.class)
public class LanguageSelectTest {

    @After
    public void clearExit() {
        BaseHeaderActivity.shouldExitApplication = false;
    }

    @Test
    public void confirmedLanguageIsStored() {
        AppHost host = AppHost.launch(1500);
        Intent intent = new Intent(host.top(), LanguageSelectActivity.class)
                .putExtra(LanguageSelectActivity.IS_OPEN_LAUNGUAGE_FROM_REGISTRATION_FLOW, true);
        LanguageSelectActivity screen = Robolectric.buildActivity(LanguageSelectActivity.class, intent).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.listView);
        list.performItemClick(null, list.getCount() - 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("automatic", KandyApplication.getInstance().getStartPreferences().getString("USER_SELECTED_LANGUAGE", null));
    }
}

package com.tortanor.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.tortanor.AppHost;
import com.tortanor.ui.register.UserWebViewRegistrationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 7: the web registration screen loads its configured page (job 58: SystemJobsTest). */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    @Test
    public void screensLoadTheirPages() {
        String base = AppHost.backend().url();
        AppHost host = AppHost.launch(1000);
        KandyApplication.getInstance().getStartPreferences().edit()
                .putString("url_registration", base + "/register").commit();

        assertTrue(loaded(host, new Intent(host.top(), UserWebViewRegistrationActivity.class), R.id.register_webview)
                .startsWith(base + "/register?device_native_id="));
    }

    private static String loaded(AppHost host, Intent intent, int webViewId) {
        Activity screen = Robolectric.buildActivity(classOf(intent), intent).setup().get();
        WebView page = (WebView) screen.findViewById(webViewId);
        host.waitUntil(() -> shadowOf(page).getLastLoadedUrl() != null, 5000, "a page in " + screen.getClass().getSimpleName());
        return shadowOf(page).getLastLoadedUrl();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Screen showing account and app details: domain, version with config version, login light, site
 * link and disclaimer, and legal links. Most parts are shown or hidden by FeatureConfig flags. The
 * screen is built only when the application is ready. Later application-state changes are moved
 * onto the UI thread, where they turn the login light green or red, and non-session states are
 * passed on to MenuActivity.
 */
package com.tortanor.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.comm.FringConnectionManager;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;
import com.talsatix.ui.menu.MenuActivity;
import com.talsatix.ui.topbar.NavigationMenuFragment;
import com.talsatix.util.PayloadRunnable;

public class AboutActivity extends MenuActivity {
    private final String TAG = "AboutActivity";
    /**
     * Set only when onCreate builds the screen, so the state handler checks it for null before
     * updating the light.
     */
    @Nullable
    ImageView mLoginInd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the application is not ready, no layout is inflated and onApplicationNotReady
        // handles the screen instead.
        if (isApplicationReady) {
            setContentView(R.layout.about);
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            if (navigationView != null) {
                setupDrawerContent(navigationView);
            }
            setTitle(getString(R.string.more_about_caption));
            mTitleFragment.setTitleText(getString(R.string.more_about_caption));

            TextView domain = (TextView) findViewById(R.id.more_about_domain);
            // An empty string is shown when no domain has been stored.
            domain.setText( KandyApplication.getInstance().getStartPreferences().getString("KandyDomainName", ""));

            TextView version = (TextView) findViewById(R.id.more_about_version);
            mLoginInd = (ImageView) findViewById(R.id.more_about_login_status);
            KandyApplication.getInstance().getConnectionManager();
            // The starting color comes from the static connection state. Green means CONNECTED,
            // and any other state shows red until a state change arrives.
            if (FringConnectionManager.getConnectionState() == FringConnectionManager.ConnectionState.CONNECTED) {
                mLoginInd.setImageResource(R.drawable.more_green_light);
            } else {
                mLoginInd.setImageResource(R.drawable.more_red_light);
            }
            // Starts empty, so a failed package lookup still produces a version line, only without
            // the version name.
            String getVersion = "";
            try {
                getVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                LogManager.logger.warning("AboutActivity:onCreate failed to get version name");
                e.printStackTrace();
            }
            // The text is the caption, a space, the version name, " - ", and the configVersion
            // number. With caption "Version", version name "5.1" and config version 12, it reads
            // "Version 5.1 - 12".
            version.setText(getString(R.string.more_about_version) + " " + getVersion + " - " + FeatureConfig.getInt("configVersion"));

            TextView disclaimer = (TextView) findViewById(R.id.more_about_disclaimer);
            TextView fringLink = (TextView) findViewById(R.id.more_about_fring_link);
            boolean showFringLink = FeatureConfig.getBoolean2("feature_show_more_about_fring_link");
            // With the link flag on, the disclaimer is visible. If url_mainSite is empty, the link
            // row is hidden and the disclaimer shrinks to 8sp. With the flag off, the disclaimer
            // is hidden.
            if (showFringLink) {

                String siteTitle = FeatureConfig.getString("url_mainSite");

                boolean displaySiteTitle = !TextUtils.isEmpty(siteTitle);
                if (displaySiteTitle) {
                    fringLink.setClickable(true);
                    fringLink.setText(FeatureConfig.getString("url_mainSite"));
                    fringLink.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            try {
                                // The URL is read again from FeatureConfig at tap time rather than
                                // reusing siteTitle.
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(FeatureConfig.getString("url_mainSite")));
                                startActivity(browserIntent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    fringLink.setVisibility(View.GONE);
                    disclaimer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                }

                if (disclaimer != null) {
                    disclaimer.setVisibility(View.VISIBLE);
                }
            } else {
                disclaimer.setVisibility(View.GONE);
            }

            if (!FeatureConfig.getBoolean2("featureShow_poweredByFring")) {
                findViewById(R.id.powered_by_fring_logo).setVisibility(View.GONE);
            }

            boolean isDebugMode = FeatureConfig.isDebugMode();
            if (isDebugMode) {
                findViewById(R.id.more_about_internal_push_layout).setVisibility(View.GONE);
            }

            final View legalLinkContainer = findViewById(R.id.legal_link_container);
            // The secondary privacy link is set up only when its URL is non-empty. The main
            // privacy link always goes through setLinkText, which hides it when its URL is empty.
            if (FeatureConfig.getBoolean2("featureShow_privacy_terms_links_in_about")) {
                legalLinkContainer.setVisibility(View.VISIBLE);
                String privacyLink = FeatureConfig.getString("url_secondary_privacy_policy");
                boolean showPrivacyNoticeLink = !TextUtils.isEmpty(privacyLink);
                if (showPrivacyNoticeLink) {
                    setLinkText((TextView) findViewById(R.id.secondary_privacy_notice),FeatureConfig.getString("url_secondary_privacy_policy"),getResources().getString(R.string.secondary_privacy_statement));
                }
                setLinkText((TextView) findViewById(R.id.privacy_policy), FeatureConfig.getString("url_privacy"),getResources().getString(R.string.privacy_statement));

            } else {
                legalLinkContainer.setVisibility(View.GONE);
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            onApplicationNotReady();
        }
    }

    /**
     * A null or empty address hides the view. Otherwise the view shows linkText underlined and
     * opens linkAddress with ACTION_VIEW when tapped.
     */
    private void setLinkText(@NonNull final TextView textView, final String linkAddress, String linkText) {
        if (TextUtils.isEmpty(linkAddress)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(linkText);
            // The underline flag is ORed in, so paint flags already on the view are kept.
            textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkAddress));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void updateInternalPushStatues(FringConnectionManager.ConnectionState state) {
        LogManager.logger.info("AboutActivity::updateInternalPushStatues state:"+state);
        ImageView statusView = (ImageView) findViewById(R.id.more_about_internal_push_status);
        if (state==FringConnectionManager.ConnectionState.CONNECTED) {
            if (statusView != null) {
                statusView.setImageResource(R.drawable.more_green_light);
            }
        }else{
            if (statusView != null) {
                statusView.setImageResource(R.drawable.more_red_light);
            }
        }
    }

    /**
     * Every state change goes through handleApplicationState so the views are touched only on the
     * UI thread.
     */
    @Override
    public void onApplicationStateChanged(@NonNull KandyApplication.ApplicationState state) {
        handleApplicationState(state);
    }

    private void handleApplicationState(@NonNull final KandyApplication.ApplicationState state) {
        LogManager.logger.info("AboutActivity:: ApplicationState ="+state.toString());
        // The state travels as the PayloadRunnable payload, so run() reads the value that was
        // passed in when it was posted.
        runOnUiThread(new PayloadRunnable<KandyApplication.ApplicationState>(state){
            @Override
            public final void run() {
                LogManager.logger.info("AboutActivity:: UIThread ApplicationState ="+payload.toString());
                switch (payload) {
                    // SESSION_CREATED only turns the light green and is not passed on to
                    // MenuActivity.
                    case SESSION_CREATED:
                        if(mLoginInd!=null){
                            LogManager.logger.info("AboutActivity: Socket status change to GREEN");
                            mLoginInd.setImageResource(R.drawable.more_green_light);
                        }
                        break;

                    default:
                        if(mLoginInd!=null){
                            LogManager.logger.info("AboutActivity: Socket status change to RED");
                            mLoginInd.setImageResource(R.drawable.more_red_light);
                        }
                        // The qualified super call runs MenuActivity's handler rather than this
                        // class's override, which would post the same state again.
                        AboutActivity.super.onApplicationStateChanged(state);
                        break;
                }
            }
        });
    }

    @Override
    @NonNull
    protected NavigationMenuFragment.MenuSection getSectionName() {
        return NavigationMenuFragment.MenuSection.ABOUT;
    }

    @Override
    protected void setActionBar() {
        super.setActionBar();
        // Enables the up button whenever the action bar is set up, in addition to the same call at
        // the end of onCreate.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}

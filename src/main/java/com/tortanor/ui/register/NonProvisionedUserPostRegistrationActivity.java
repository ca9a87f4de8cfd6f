/*
 * Hosts the post-registration flow for users without provisioning: NonProvisionedFragment first,
 * then CongratsFragment after skip. Join opens a configured web page, skip swaps in the congrats
 * screen, and that screen's finish callback starts the provision type's start screen and closes
 * this activity.
 */
package com.tortanor.ui.register;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;
import com.tortanor.ui.BaseKandyActivity;

public class NonProvisionedUserPostRegistrationActivity extends BaseKandyActivity implements CongratsFragment.RegistrationFinishedListener, NonProvisionedFragment.NonProvisionedListener {

    private Fragment mPostRegistrationFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_registration_activity);
        final FragmentManager fragmentManager = getSupportFragmentManager();

        // A fragment restored in the holder is reused. Otherwise a new one is created.
        mPostRegistrationFragment = fragmentManager.findFragmentById(R.id.fragment_holder_frame_layout);
        if (mPostRegistrationFragment == null) {
            mPostRegistrationFragment = new NonProvisionedFragment();
            fragmentManager.beginTransaction().replace(R.id.fragment_holder_frame_layout, mPostRegistrationFragment).commit();
        }
    }

    @Override
    public void onJoinClicked() {
        // Join does nothing more when the helper has just shown a no-network dialog.
        final boolean showDialogIfNeeded = showNoNetworkDialogIfNeeded();
        if (!showDialogIfNeeded) {
            final String joinLink = FeatureConfig.getString("url_join");
            // With no configured URL the tap is silently ignored.
            if (TextUtils.isEmpty(joinLink)) {
                return;
            }
            try {
                startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(joinLink)));
            } catch (ActivityNotFoundException e) {
                LogManager.logger.error("NonProvisionedUserPostRegistrationActivity:onJoinClicked " + e);
            }
        }
    }

    @Override
    public void onSkipClicked() {
        CongratsFragment congratsFragment = CongratsFragment.newInstance(getString(R.string.registration_congrats_non_provisioned_description));
        // Replaces the holder's fragment without a back stack entry.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder_frame_layout, congratsFragment).commit();
    }

    @Override
    public void onRegistrationFinished() {
        startActivity(KandyApplication.getInstance().getProvisionType().createStartIntent(this));
        finish();
    }

    @Override
    public void onBackPressed() {
    }
}

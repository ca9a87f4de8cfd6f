/*
 * Hosts the post-registration flow for provisioned users. On first creation it shows
 * ProvisionedFragment when the provision type asks for an SMS option, otherwise CongratsFragment
 * at once; continue swaps in the congrats screen. Each SMS choice is saved to start preferences,
 * and finishing registration starts the provision type's start screen and closes this activity.
 */
package com.tortanor.ui.register;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.tortanor.ui.BaseKandyActivity;

public class ProvisionedUserPostRegistrationActivity extends BaseKandyActivity implements CongratsFragment.RegistrationFinishedListener, ProvisionedFragment.ProvisionedListener {

    private Fragment mPostRegistrationFragment;
    private Fragment mCongratsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_registration_activity);

        // A new congrats fragment is built on every creation, also after a restore, when the
        // instance in the holder is the one the fragment manager put back.
        mCongratsFragment = CongratsFragment.newInstance(getString(R.string.registration_congrats_provisioned_description));

        final FragmentManager fragmentManager = getSupportFragmentManager();
        mPostRegistrationFragment = fragmentManager.findFragmentByTag(ProvisionedFragment.fragmentTag);
        if (mPostRegistrationFragment == null) {
            mPostRegistrationFragment = new ProvisionedFragment();
        }

        // Only a fresh start adds a fragment; after a restore the fragment manager has already put
        // back the one that was shown.
        if (savedInstanceState == null && KandyApplication.getInstance().getProvisionType().shouldAskSmsOption()) {
            fragmentManager.beginTransaction().replace(R.id.fragment_holder_frame_layout, mPostRegistrationFragment).commit();
        } else if (savedInstanceState == null) {
            fragmentManager.beginTransaction().replace(R.id.fragment_holder_frame_layout, mCongratsFragment).commit();
        }
    }

    @Override
    public void onContinueClicked() {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder_frame_layout, mCongratsFragment).commit();
    }

    @Override
    public void onOptionSelected(@NonNull ProvisionedFragment.SmsOption option) {
        // commit writes synchronously, so the choice is stored before this returns; e.g.
        // ASK_BEFOR_SEND is saved as 2 under SEND_SMS_OPTION.
        KandyApplication.getInstance().getStartPreferences()
                .edit()
                .putInt("SEND_SMS_OPTION", option.getValue())
                .commit();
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

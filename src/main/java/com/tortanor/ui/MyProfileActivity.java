/*
 * Hosts the profile screen: places a profile fragment in the root layout and passes
 * picture-related activity and permission results on to it. Lazy getters hand out profile, admin
 * and device settings fragments, creating each one on first request and returning the same
 * instance afterwards. When the application isn't ready, onCreate stops early and sets up no
 * layout or fragment.
 */
package com.tortanor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.R;
import com.talsatix.ui.frag.MyAdminSettingsFragment;
import com.talsatix.ui.frag.MyDeviceSettingsFragment;
import com.talsatix.ui.frag.MyProfileFragment;
import com.talsatix.ui.menu.MenuActivity;
import com.talsatix.ui.topbar.NavigationMenuFragment;

/**
 * Container for the "My Profile" menu.
 * <p/>
 * Contains MyProfileFragment as a primary content.
 */
public class MyProfileActivity extends MenuActivity {

    @Nullable
    protected MyProfileFragment mProfileFragment = null;

    @Nullable
    protected MyAdminSettingsFragment mAdminSettingsFragment = null;

    @Nullable
    protected MyDeviceSettingsFragment mDeviceSettingsFragment = null;

    @Nullable
    public MyProfileFragment getMyProfileFragment() {
        if (mProfileFragment == null) {
            mProfileFragment = new MyProfileFragment();
        }
        return mProfileFragment;
    }

    @Nullable
    public MyAdminSettingsFragment getAdminFragment() {
        if (mAdminSettingsFragment == null) {
            mAdminSettingsFragment = new MyAdminSettingsFragment();
        }
        return mAdminSettingsFragment;
    }

    @Nullable
    public MyDeviceSettingsFragment getDevieFragment() {
        if (mDeviceSettingsFragment == null) {
            mDeviceSettingsFragment = new MyDeviceSettingsFragment();
        }
        return mDeviceSettingsFragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before the layout is set, so mProfileFragment stays null unless a getter has
        // already created it.
        if (!isApplicationReady) {
            onApplicationNotReady();
            return;
        }


        setContentView(R.layout.activity_profile);

        // Reuse the fragment the fragment manager restored; otherwise a new instance, replacing any
        // fragment the lazy getter may have created earlier.
        if (getSupportFragmentManager().findFragmentById(R.id.rootProfileLayout) instanceof MyProfileFragment) {
            mProfileFragment = (MyProfileFragment) getSupportFragmentManager().findFragmentById(R.id.rootProfileLayout);
            // Returning here skips the add, since the restored fragment is already attached.
            return;
        }
        mProfileFragment = new MyProfileFragment();
        Bundle bundle = new Bundle();
        // The new fragment gets an empty argument bundle.
        mProfileFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.rootProfileLayout, mProfileFragment)
                .commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first for every result; the fragment is sent only its own two request codes.
        super.onActivityResult(requestCode, resultCode, data);
        // the profile fragment takes (1) and chooses (2) its picture through this activity
        if (mProfileFragment != null && (requestCode == 1 || requestCode == 2)) {
            mProfileFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // the profile fragment asks for the camera to take its picture (1) through this activity
        if (mProfileFragment != null && requestCode == 1) {
            mProfileFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void handleFirstDrawerMovement() {
        // Needs mProfileFragment to be set, which holds once onCreate has passed the readiness
        // check or a getter has run.
        mProfileFragment.hideKeyboard();
        super.handleFirstDrawerMovement();
    }


    @NonNull
    @Override
    protected NavigationMenuFragment.MenuSection getSectionName() {
        return NavigationMenuFragment.MenuSection.MORE_PROFILE;
    }

    @Override
    protected void setTopMenu() {
        super.setTopMenu();
        // Runs after super.setTopMenu, so the base top menu is in place before the title is
        // changed.
        mTitleFragment.setTitle(getString(R.string.my_profile_title));
    }
}

package com.tortanor.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.talsatix.R;
import com.talsatix.ui.FringersLocationActivity;
import com.talsatix.ui.topbar.UserMenuFragment;

/**
 * The user's own profile and account menu (UserMenuFragment). Results of the pickers and of the
 * edit screen that the fragment starts through this activity go back to the fragment.
 */
public class UserInfoActivity extends BaseKandyActivity {

    private UserMenuFragment mUserMenuFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isApplicationReady) {
            onApplicationNotReady();
            return;
        }
        setContentView(R.layout.user_info_activity);
        mUserMenuFragment = (UserMenuFragment) getSupportFragmentManager().findFragmentById(R.id.user_info_fragment_container);
        if (mUserMenuFragment == null) {
            mUserMenuFragment = new UserMenuFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.user_info_fragment_container, mUserMenuFragment).commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The fragment's view exists from here on; its toolbar carries its Edit, Done and Cancel actions.
        setSupportActionBar((Toolbar) findViewById(R.id.top_toolbar));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (mUserMenuFragment == null || !mUserMenuFragment.handleActivityResult(requestCode, resultCode, intent)) {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Offers the map with the locations of the user's contacts.
     */
    public void showQuickLocationDialog() {
        if (showNoNetworkDialogIfNeeded()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.contact_quick_location)
                .setMessage(R.string.quick_location_message)
                .setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(UserInfoActivity.this, FringersLocationActivity.class));
                    }
                })
                .setNegativeButton(R.string.cancel_label, null)
                .show();
    }
}

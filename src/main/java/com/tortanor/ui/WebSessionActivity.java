/*
 * Screen that lists the user's active web sessions and offers a single action to log all of them
 * out. Both getDevices and logoutFromAllWebDevices first switch the views to a loading state
 * through prepareViews. They then call the profile service with deviceType and hand the result to
 * small runnables posted with runOnUiThread. Those runnables update the screen through
 * showDeviceList or showEmptyView. The refresh menu item runs getDevices again.
 */
package com.tortanor.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixroto.kandy.api.services.events.OperationCallback;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.log.LogManager;
import com.talsatix.ui.menu.MenuActivity;
import com.talsatix.ui.topbar.NavigationMenuFragment;

import java.util.ArrayList;

public class WebSessionActivity extends MenuActivity {

    private final String TAG = WebSessionActivity.class.getSimpleName();
    private RecyclerView list;
    private TextView emptyView;
    private TextView logoutText;
    /**
     * Passed as the device type in both profile requests, so only sessions of this type are listed
     * or logged out.
     */
    private String deviceType = "web";
    ProgressBar progressBar;

    @Override
    public void onApplicationStateChanged(@NonNull KandyApplication.ApplicationState applicationState) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before setContentView, so none of the view fields get assigned on this path.
        if (!isApplicationReady) {
            onApplicationNotReady();
            return;
        }
        setContentView(R.layout.activity_web_session);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null) {
            setupDrawerContent(navigationView);
        }
        setTitle(getString(R.string.more_web_sessions));
        mTitleFragment.setTitleText(getString(R.string.more_web_sessions));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        list = (RecyclerView) findViewById(R.id.rv_web_session_list);
        list.setHasFixedSize(true);
        list.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(linearLayoutManager);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        emptyView = (TextView) findViewById(R.id.tv_empty_view);
        logoutText = (TextView) findViewById(R.id.tv_logout_all);
        logoutText.setOnClickListener(view -> logoutFromAllWebDevices());
        // Loads the list as soon as the views exist. Any later reload happens only through the
        // refresh menu item.
        getDevices();
    }

    /**
     * Delete device profile
     */
    private void logoutFromAllWebDevices() {
        LogManager.logger.debug(TAG + ":logoutFromAllWebDevices: logout all active web sessions ");
        prepareViews();
        // The callback may arrive on a non-UI thread, so both outcomes post a runnable rather than
        // touching views here.
        com.ixroto.kandy.api.KandySdk.getServices().getProfile().a(deviceType, new OperationCallback() {
            @Override
            public void a() {
                LogManager.logger.debug(TAG + ":onRequestSucceded: All web device profiles are deleted.");
                // On success, the screen goes to the empty state because every web session has
                // been removed.
                runOnUiThread(new WebSessionEmptyRunnable(WebSessionActivity.this));
            }

            @Override
            public void a(int responseCode, String error) {
                LogManager.logger.warn(TAG + ":onRequestFailed: Failed to delete device profiles");
                runOnUiThread(new WebSessionLogoutFailedRunnable(WebSessionActivity.this));
            }
        });
    }

    /**
     * show progress bar while loading device profiles
     */
    private void prepareViews() {
        // The logout text stays unclickable from here until showDeviceList enables it again, so
        // the user cannot start another logout while a request is pending.
        progressBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        list.setVisibility(View.GONE);
        logoutText.setClickable(false);
    }

    /**
     * get list of all the active web devices
     */
    private void getDevices() {
        LogManager.logger.debug(TAG + ":getDevices: get all web sessions");
        prepareViews();
        // Same service and device type as the logout call, but with a callback that receives the
        // session list.
        com.ixroto.kandy.api.KandySdk.getServices().getProfile().a(deviceType, new com.ixroto.kandy.api.services.j.WebSessionsCallback() {
            @Override
            public void a(ArrayList<com.ixroto.kandy.api.services.j.WebSessionInfo> webProfiles) {
                // Logs the number of sessions. The list is handed to WebSessionDeviceListRunnable,
                // which runs on the UI thread.
                LogManager.logger.debug(TAG + ":getDevices: onRequestSuccess device size " + webProfiles.size());
                runOnUiThread(new WebSessionDeviceListRunnable(WebSessionActivity.this, webProfiles));
            }

            @Override
            public void a(int responseCode, String error) {
                LogManager.logger.warn(TAG + ":getDevices: onRequestFailed error " + error);
                runOnUiThread(new WebSessionLoadFailedRunnable(WebSessionActivity.this));
            }
        });
    }

    final void showEmptyView() {
        list.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        // With nothing to log out, the logout action is hidden entirely rather than just disabled.
        logoutText.setVisibility(View.GONE);
    }

    final void showDeviceList(ArrayList<com.ixroto.kandy.api.services.j.WebSessionInfo> webProfiles) {
        // A new adapter is built on every load, so a refresh replaces the whole list instead of
        // merging into it.
        WebSessionAdapter adapter = new WebSessionAdapter(this, webProfiles);
        list.setAdapter(adapter);
        emptyView.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);
        logoutText.setVisibility(View.VISIBLE);
        // Restores the active colour and clickability for logout, undoing the locked state that
        // prepareViews set.
        logoutText.setTextColor(getColor(R.color.blue_500));
        logoutText.setClickable(true);
    }


    @NonNull
    @Override
    protected NavigationMenuFragment.MenuSection getSectionName() {
        // Tells the navigation menu which section this screen belongs to.
        return NavigationMenuFragment.MenuSection.WEB_SESSIONS;
    }

    @Override
    protected void setActionBar() {
        super.setActionBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        getMenuInflater().inflate(R.menu.web_session_menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        // Only the refresh item is handled here. Every item still goes to the superclass, whose
        // result is returned.
        switch (menuItem.getItemId()) {
            case R.id.web_session_refresh:
                getDevices();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}

/*
 * Shows the message log as one HistoryLogsFragment page with no spinner and no saved position.
 * After the base setup it sets the toolbar title and colour; tapping a group contact event runs
 * that event's action, and any other event opens its conversation timeline.
 */
package com.talsatix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.config.FeatureConfig;
import com.talsatix.event.BaseEvent;
import com.talsatix.event.GroupContactEvent;
import com.talsatix.ui.history.HistoryFragment;
import com.talsatix.ui.history.HistoryLogsFragment;
import com.talsatix.ui.topbar.NavigationMenuFragment;
import com.tortanor.ui.TimeLineActivity;

public class HistoryLogsActivity extends HistoryActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate returns early without a layout when the app isn't ready, so the check
        // is repeated here before touching the toolbar.
        super.onCreate(savedInstanceState);
        if (!isApplicationReady)
        {
            onApplicationNotReady();
            return;
        }
        Toolbar toolbar = findViewById(R.id.top_toolbar);
        toolbar.setTitle(getString(R.string.message_log_title));
        final KandyApplication instance = KandyApplication.getInstance();
        toolbar.setTitleTextColor(instance.getColor2(R.color.menu_text_color));
    }


    @Override
    public void onItemClick(BaseEvent event)
    {
        // Non-group events open TimeLineActivity with the buddy's user id string, its DID-in value
        // and display name as extras.
        if (event instanceof GroupContactEvent) {
            event.startAction(this);
        } else {
            Intent _intent = new Intent(this, TimeLineActivity.class);
            _intent.putExtra("buddyUserId", getEventUserId(event).toString());
            _intent.putExtra("buddyUserDidIn", event.getDidIn());
            _intent.putExtra("DisplayNameKey", event.getDisplayName());
            startActivity(_intent);
        }
    }

    /**
     * The action arrow has no effect in the message log.
     */
    @Override
    public void onActionClicked(View view, BaseEvent event)
    {
        // do nothing
    }

    @Override
    protected void setupViewPager(@NonNull ViewPager viewPager) {
        FragmentTabAdapter adapter = new FragmentTabAdapter(getSupportFragmentManager());
        HistoryFragment logsFragment;

        Bundle historyBundle = new Bundle();
        logsFragment = new HistoryLogsFragment();
        // The page gets an empty argument bundle, so no filter type is passed.
        logsFragment.setArguments(historyBundle);
        adapter.addFragment(logsFragment, CHATS);
        viewPager.setAdapter(adapter);
    }

    /**
     * Unlike the calls screen, when the navigation drawer flag is on the base menu is still built
     * even without navigation buttons; false is returned only when both flags are off.
     */
    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (mMultiSelectManager.isMultiSelecting()) {
            inflater.inflate(R.menu.multi_select_menu, menu);
        } else if (FeatureConfig.getBoolean2("featureEnable_actionBar_navigation_buttons")){
            inflater.inflate(R.menu.navigation_menu, menu);
            updateToolbarMenu(menu, R.id.messages_navigation, R.drawable.conversations_icon_pressed);
        } else if (!FeatureConfig.getBoolean2("featureEnable_navigation_drawer")) {
            return false;
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected boolean isShowSpinner() {
        return false;
    }

    @Nullable
    @Override
    protected NavigationMenuFragment.MenuSection getSectionName() {
        return null;
    }

    /**
     * The message log keeps no position, so nothing is saved and restore always gives 0.
     */
    @Override
    protected void saveLastPagerPosition(int currentPosition) {
        // do nothing
    }

    @Override
    protected int restoreLastPagerPosition() {
        return 0;
    }
}

package com.tortanor.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.talsatix.R;
import com.talsatix.chat.wallpaper.TimelineWallpaperFragment;
import com.talsatix.config.FeatureConfig;

/**
 * Picks the chat wallpaper: the gallery of TimelineWallpaperFragment, saved with the top bar's
 * button.
 */
public class TimeLineWallpaperActivity extends KandyTitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isApplicationReady) {
            onApplicationNotReady();
            return;
        }
        setContentView(R.layout.timeline_wallpaper_activity);
        TimelineWallpaperFragment fragment = (TimelineWallpaperFragment) getSupportFragmentManager().findFragmentById(R.id.timeline_wallpaper_container);
        if (fragment == null) {
            fragment = new TimelineWallpaperFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.timeline_wallpaper_container, fragment).commit();
        }
        setTitle(R.string.more_setting_wallpaper);
        if (mTitleFragment != null) {
            mTitleFragment.setRightIcon(R.drawable.audio_accept_active);
            mTitleFragment.setRightText(R.string.done_label);
            mTitleFragment.setButtonClickListener(fragment);
            mTitleFragment.refresh();
        }
    }

    /** With the action bar on (use_action_bar), its Done stands for the hidden title bar's button. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (FeatureConfig.getBoolean("use_action_bar")) {
            menu.add(Menu.NONE, R.id.menu_top_right_button, Menu.NONE, R.string.done_label)
                    .setIcon(R.drawable.audio_accept_active).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_top_right_button) {
            ((TimelineWallpaperFragment) getSupportFragmentManager().findFragmentById(R.id.timeline_wallpaper_container))
                    .onButtonClicked(item.getItemId());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

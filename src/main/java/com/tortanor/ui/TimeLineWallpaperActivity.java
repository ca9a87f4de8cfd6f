/*
 * Hosts TimelineWallpaperFragment and wires the title bar's right button, with an accept icon and
 * a Done label, to that fragment as its click listener, so saving the chosen wallpaper happens in
 * the fragment.
 */
package com.tortanor.ui;

import android.os.Bundle;
import android.view.Menu;

import com.talsatix.R;
import com.talsatix.chat.wallpaper.TimelineWallpaperFragment;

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
        // A fragment restored by the FragmentManager after recreation is reused; adding a new one
        // only when none exists avoids duplicates.
        if (fragment == null) {
            fragment = new TimelineWallpaperFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.timeline_wallpaper_container, fragment).commit();
        }
        setTitle(R.string.more_setting_wallpaper);
        // The title bar is set up only when the title fragment exists; refresh applies the icon,
        // text and listener just set.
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
        addRightButtonAction(menu, R.string.done_label);
        return super.onCreateOptionsMenu(menu);
    }
}

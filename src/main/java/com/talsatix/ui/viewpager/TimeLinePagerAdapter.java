/*
 * Single-page adapter whose only page is a chats-only TimeLineFragment for the stored user. As a
 * FragmentStatePagerAdapter, it may destroy the page's fragment and call getItem again.
 */
package com.talsatix.ui.viewpager;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.talsatix.TimelineAdapter.TimelineFilter;
import com.talsatix.UserId;
import com.talsatix.ui.chat.TimeLineFragment;

/**
 * The pager adapter holding a single timeline page with chat events only.
 */
public final class TimeLinePagerAdapter extends FragmentStatePagerAdapter
{
    
    private UserId userId;
    
    public TimeLinePagerAdapter(FragmentManager fa, UserId userId)
    {
        super(fa);
        this.userId = userId;
    }


    @Override
    public CharSequence getPageTitle(final int position)
    {
        // Only delegates, so the page gets PagerAdapter's default null title.
        return super.getPageTitle(position);
    }
    
    /**
     * Creates the timeline fragment for the page.
     *
     */
    @Override
    @NonNull
    public Fragment getItem(final int position) {
        
        TimeLineFragment chatsFragment;
        // Every position gets a new fragment, since getCount allows just one.
        chatsFragment = new TimeLineFragment(userId, TimelineFilter.CHATS_ONLY);
        return chatsFragment;
    }

    @Override
    public int getCount() {
        return 1;
    }
}

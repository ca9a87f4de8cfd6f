/*
 * Builds one to three timeline tabs (chats, all, calls) for a user and contact key. In
 * allEventsOnly mode there is a single all-events tab. Otherwise each enabled flag takes the next
 * index in that fixed order. The constructor records each tab's index, or -1 when disabled, in
 * tabIndexes. getPageTitle and getItem compare a position with those entries, and getCount returns
 * the number of enabled tabs.
 */
package com.talsatix.ui.viewpager;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.TimelineAdapter.TimelineFilter;
import com.talsatix.UserId;
import com.talsatix.config.FeatureConfig;
import com.talsatix.ui.chat.TimeLineFragment;

import java.util.ArrayList;

/**
 * The class to handle timeline and its fragments.<br>
 * It holds the following views (if not disabled by configuration setting):
 * <ul>
 * <li>Chat events only</li>
 * <li>All events</li>
 * <li>Call events only</li>
 * </ul>
 * The position of views and their presence/absence depend on configuration settings.
 */
public final class TimeLineTabsPagerAdapter extends FragmentStatePagerAdapter
{
    UserId userId;
    private String contactKey;
    private boolean allEventsOnly;
    
    /**
     * Slot 0 holds the chats position, slot 1 all, slot 2 calls, each -1 when hidden. In
     * allEventsOnly mode only slot 0 is filled. This is safe because both getPageTitle and getItem
     * return before reading the list in that mode.
     */
    ArrayList<Integer> tabIndexes = new ArrayList<Integer>(); 
    
    private int     pageCount;
    public TimeLineTabsPagerAdapter(FragmentManager fa, UserId userId, String contactKey, boolean allEventsOnly)
    {
        super(fa);
        
        this.userId = userId;
        this.contactKey = contactKey;
        this.allEventsOnly = allEventsOnly;
        
        int allTabPosition = 0;
        int chatTabPosition = 0;
        int callsTabPosition = 0;
        pageCount = 0;

        // All-events-only mode ignores the timeline flags and always yields exactly one page.
        if (allEventsOnly)
        {
            allTabPosition = 0;
            pageCount++;
            
            tabIndexes.add(allTabPosition);
        }
        else
        {
            // pageCount doubles as the next free index. For example, with chats off and all and
            // calls on, tabIndexes becomes [-1, 0, 1] and pageCount ends at 2.
            if (FeatureConfig.getBoolean2("timeline_show_chats_section"))
            {
                chatTabPosition = pageCount++;
            }
            else
            {
                chatTabPosition = -1;
            }
            
            // Slots are added in a fixed order even for hidden tabs, so slot numbers keep their
            // meaning.
            tabIndexes.add(chatTabPosition);

            if (FeatureConfig.getBoolean2("timeline_show_all_section"))
            {
                allTabPosition = pageCount++;
            }
            else
            {
                allTabPosition = -1;
            }
            
            tabIndexes.add(allTabPosition);

            if (FeatureConfig.getBoolean2("timeline_show_calls_section"))
            {
                callsTabPosition = pageCount++;
            }
            else
            {
                callsTabPosition = -1;
            }
            
            tabIndexes.add(callsTabPosition);
        }
    }


    /**
     * Returns specified page title.<br>
     */
    @Override
    public CharSequence getPageTitle(final int position)
    {
        // Must come first: in this mode tabIndexes has only one entry, and get(1) would throw.
        if (allEventsOnly)
        {
            return KandyApplication.getInstance().getAppContext().getResources()
                    .getString(R.string.timeline_view_pager_header_all_events_text);
        }

        // With the int on the left, == unboxes the Integer and compares values, not references. A
        // hidden tab's -1 never equals a real position.
        if (position == tabIndexes.get(0))
        {
            return KandyApplication.getInstance().getAppContext().getResources()
                    .getString(R.string.timeline_view_pager_header_texts_events_text);
        }
        else if (position == tabIndexes.get(1))
        {
            return KandyApplication.getInstance().getAppContext().getResources()
                    .getString(R.string.timeline_view_pager_header_all_events_text);
        }
        else if (position == tabIndexes.get(2))
        {
            return KandyApplication.getInstance().getAppContext().getResources()
                    .getString(R.string.timeline_view_pager_header_calls_events_text);
        }

        // Positions matching no slot get PagerAdapter's default null title.
        return super.getPageTitle(position);
    }

    /**
     * Creates the timeline fragment for the specified page.<br>
     * 
     */
    @Override
    @NonNull
    public Fragment getItem(final int position)
    {
        // Returns before tabIndexes is read, for the same reason as in getPageTitle.
        if (allEventsOnly)
        {
            return new TimeLineFragment(userId, contactKey, TimelineFilter.ALL);
        }
        if (position == tabIndexes.get(0))
        {
            return new TimeLineFragment(userId, contactKey, TimelineFilter.CHATS_ONLY);
        }
        else if (position == tabIndexes.get(1))
        {
            return new TimeLineFragment(userId, contactKey, TimelineFilter.ALL);
        }
        else if (position == tabIndexes.get(2))
        {
            return new TimeLineFragment(userId, contactKey, TimelineFilter.CALLS_ONLY);
        }
        // Any unmatched position falls back to an all-events fragment.
        return new TimeLineFragment(userId, contactKey, TimelineFilter.ALL);
        
    }


    @Override
    public int getCount()
    {
        // Zero when every flag is off outside all-events-only mode.
        return pageCount;
    }
}

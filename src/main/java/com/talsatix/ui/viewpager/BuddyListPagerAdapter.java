/*
 * Builds contact-list pager tabs from eleven feature flags. The constructor reads the flags twice:
 * once to count pages, then to give each enabled section the next index in a fixed order, storing
 * -1 for disabled ones. getCount, getPageTitle and getItem map a pager position back to its
 * section by comparing it with those stored indices. Both passes must therefore read the same
 * flags. FragmentPagerAdapter calls getItem only when it holds no fragment for a position, so each
 * tab's fragment is built once and then reused.
 */
package com.talsatix.ui.viewpager;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;
import com.talsatix.ui.addressbook.ContactListAdapter.DisplayMode;
import com.talsatix.ui.frag.BuddyListBlockedUsersFragment;
import com.talsatix.ui.frag.BuddyListFavoritesFragment;
import com.talsatix.ui.frag.BuddyListFragment;
import com.talsatix.ui.frag.BuddyListMostRecentFragment;
import com.talsatix.ui.frag.BuddyListMvasFragment;
import com.talsatix.ui.frag.BuddyListPersonalAddressBookFragment;
import com.talsatix.ui.frag.BuddyListRemoteAddressBookFragment;
import com.talsatix.ui.frag.BuddyListSubBrandFragment;
import com.talsatix.ui.topbar.ItemSelectionListener;

/**
 * The pager adapter to handle main buddy list views.<br>
 * It holds the following buddy list views (if enabled by configuration setting) as swipe-able tabs:
 * <ul>
 * <li>{@link com.talsatix.ui.frag.BuddyListRemoteAddressBookFragment}</li>
 * <li>{@link com.talsatix.ui.frag.BuddyListFavoritesFragment}</li>
 * <li>{@link com.talsatix.ui.frag.BuddyListFragment} showing fring contacts</li>
 * <li>{@link com.talsatix.ui.frag.BuddyListFragment} showing all contacts</li>
 * <li>{@link com.talsatix.ui.frag.BuddyListMostRecentFragment}</li>
 * <li>{@link com.talsatix.ui.frag.BuddyListBlockedUsersFragment}</li>
 * <li>{@link com.talsatix.ui.frag.BuddyListMvasFragment}</li>
 * <li>{@link com.talsatix.ui.frag.BuddyListPersonalAddressBookFragment}</li>
 * <li>{@link com.talsatix.ui.frag.BuddyListSubBrandFragment}</li>
 * <li>{@link com.talsatix.ui.frag.BuddyListFragment} showing compatriot contacts</li>
 * </ul>
 * The position of tabs and their presence/absence depend on configuration settings.
 */

public final class BuddyListPagerAdapter extends FragmentPagerAdapter
{
    /**
     * Number of enabled sections. After the constructor it equals the final value of index in the
     * second pass, and both getCount and getPageCount return it.
     */
    private int      pageCount         = 0;
    /**
     * Same manager that was handed to the superclass constructor.
     */
    FragmentManager fragmentManager;

    /**
     * Each position field holds the pager index of its section, or -1 once the constructor finds
     * the section disabled. The initial 0 is always overwritten. Pager positions are never
     * negative, so a disabled section can never match a position.
     */
    private int     allTabPosition     = 0;
    private int     fringTabPosition   = 0;
    private int     favoritesTabPosition = 0;
    private int     mostRecentTabPosition = 0;
    private int     compatriotTabPosition = 0;
    private int     mvasTabPosition = 0;
    private int     remoteAbTabPosition = 0;
    private int     personalAbTabPosition = 0;
    private int     blockedTabPosition = 0;
    private int     sharedTabPosition = 0;
    private int     brandTabPosition = 0;

    /**
     * Callback kept as given to the constructor.
     */
    ItemSelectionListener topbarCallback;


    /**
     * Creates buddy list view pager.
     * 
     * @param fa fragment manager
     * @param topbarCallback top bar callback
     */
    public BuddyListPagerAdapter(final FragmentManager fa, final ItemSelectionListener topbarCallback) {
        super(fa);
        this.topbarCallback = topbarCallback;
        this.fragmentManager = fa;

        // First pass: the count only. The order of these checks differs from the tab order below,
        // which does not matter because only the total is used.
        if (FeatureConfig.getBoolean2("contacts_showAllSection")) {
            LogManager.logger.info("BuddyListPagerAdapter:calculatePagerPageCount CONTACTS_SHOW_ALL_SECTION=TRUE");
            pageCount++;
        }
        
        if (FeatureConfig.getBoolean2("contacts_showFavoritesSection")) {
            LogManager.logger.info("BuddyListPagerAdapter:calculatePagerPageCount CONTACTS_SHOW_FAVORITES_SECTION=TRUE");
                pageCount++;
            }
        if (FeatureConfig.getBoolean2("contacts_showFringSection")) {
                LogManager.logger.info("BuddyListPagerAdapter:calculatePagerPageCount CONTACTS_SHOW_FRING_SECTION=TRUE");
                pageCount++;
            }
        if (FeatureConfig.getBoolean2("contacts_showMostRecentSection")) {
                LogManager.logger.info("BuddyListPagerAdapter:calculatePagerPageCount CONTACTS_SHOW_MOST_RECENT_SECTION=TRUE");
                pageCount++;
            }
        if (FeatureConfig.getBoolean2("contacts_showBlockedUsersSection")) {
            LogManager.logger.info("BuddyListPagerAdapter:calculatePagerPageCount CONTACTS_SHOW_BLOCKED_USERS_SECTION=TRUE");
                pageCount++;
            }
        if (FeatureConfig.getBoolean2("contacts_showSharedContactsSection")) {
            LogManager.logger.info("BuddyListPagerAdapter:calculatePagerPageCount CONTACTS_SHOW_SHARED_CONTACTS_SECTION=TRUE");
                pageCount++;
            }
        if (FeatureConfig.getBoolean2("contacts_showMvasContactsSection")) {
            LogManager.logger.info("BuddyListPagerAdapter:calculatePagerPageCount CONTACTS_SHOW_MVAS_CONTACTS_SECTION=TRUE");
                pageCount++;
            }
        if (FeatureConfig.getBoolean2("contacts_showRemoteABSection")) {
            LogManager.logger.info("BuddyListPagerAdapter:calculatePagerPageCount CONTACTS_SHOW_REMOTE_AB_SECTION=TRUE");
                pageCount++;
            }
        if (FeatureConfig.getBoolean2("contacts_showPersonalABSection")) {
                LogManager.logger.info("BuddyListPagerAdapter:calculatePagerPageCount CONTACTS_SHOW_REMOTE_AB_SECTION=TRUE");
                pageCount++;
            }
        if (FeatureConfig.getBoolean2("contacts_showBrandContactsSection")) {
            LogManager.logger.info("BuddyListPagerAdapter:calculatePagerPageCount CONTACTS_SHOW_BRAND_SECTION=TRUE");
                pageCount++;
            }
        if (FeatureConfig.getBoolean2("contacts_showCompatriotSection")) {
            LogManager.logger.info("BuddyListPagerAdapter:calculatePagerPageCount CONTACTS_SHOW_COMPATRIOT_SECTION=TRUE");
                pageCount++;
            }

        // Second pass gives indices in this fixed tab order: remote address book, favorites,
        // fring, all, most recent, blocked, shared, mvas, personal address book, brand,
        // compatriot. For example, with only the remote address book, all and brand flags on, the
        // indices are 0, 1 and 2, and index ends at 3, matching pageCount.
        int index = 0;

        if (FeatureConfig.getBoolean2("contacts_showRemoteABSection")) {
            LogManager.logger.info("BuddyListPagerAdapter:calculateTabsPosition remote AB contacts tab present ");
            // Post-increment stores the current index, then advances it for the next enabled
            // section.
            remoteAbTabPosition = index++;
        }
        else {
            // -1 marks the tab as absent. The getters and mappers below rely on this value.
            remoteAbTabPosition = -1;
        }

        if (FeatureConfig.getBoolean2("contacts_showFavoritesSection")) {
            favoritesTabPosition = index++;
        } else {
            favoritesTabPosition = -1;
        }

        if (FeatureConfig.getBoolean2("contacts_showFringSection")) {
            fringTabPosition = index++;
        } else {
            fringTabPosition = -1;
        }

        if (FeatureConfig.getBoolean2("contacts_showAllSection")) {
            allTabPosition = index++;
        } else {
            allTabPosition = -1;
        }

        if (FeatureConfig.getBoolean2("contacts_showMostRecentSection")) {
            mostRecentTabPosition = index++;
        } else {
            mostRecentTabPosition = -1;
        }

        if (FeatureConfig.getBoolean2("contacts_showBlockedUsersSection")) {
            blockedTabPosition = index++;
        } else {
            blockedTabPosition = -1;
        }

        if (FeatureConfig.getBoolean2("contacts_showSharedContactsSection")) {
            sharedTabPosition = index++;
        } else {
            sharedTabPosition = -1;
        }

        if (FeatureConfig.getBoolean2("contacts_showMvasContactsSection")) {
            LogManager.logger.info("BuddyListPagerAdapter:calculateTabsPosition mvas contacts tab present ");
            mvasTabPosition = index++;
        } else {
            mvasTabPosition = -1;
        }

        if (FeatureConfig.getBoolean2("contacts_showPersonalABSection")) {
            LogManager.logger.info("BuddyListPagerAdapter:calculateTabsPosition remote AB contacts tab present ");
            personalAbTabPosition = index++;
        } else {
            personalAbTabPosition = -1;
        }

        if (FeatureConfig.getBoolean2("contacts_showBrandContactsSection")) {
            LogManager.logger.info("BuddyListPagerAdapter:calculateTabsPosition brand contacts tab present ");
            brandTabPosition = index++;
        } else {
            brandTabPosition = -1;
        }
        
        if (FeatureConfig.getBoolean2("contacts_showCompatriotSection")) {
            LogManager.logger.info("BuddyListPagerAdapter:calculateTabsPosition brand contacts tab present ");
            compatriotTabPosition = index++;
        }
        else {
            compatriotTabPosition = -1;
        }
    }


    /**
     * Returns the number of visible tabs.<br>
     * 
     * @return number of visible tabs
     */
    public int getPageCount() {
        return pageCount;
    }

    public int getRemoteAbTabPosition() {

        // A present remote address book tab returns its real index.
        if (remoteAbTabPosition >= 0) {
            return remoteAbTabPosition;
        }

        // When the tab is absent, the fixed value 2 is returned instead of -1.
        return 2;
    }

    /**
     * Returns specified page title.<br>
     */
    @Override
    public CharSequence getPageTitle(final int position) {
        // The modulo keeps larger positions in range. With pageCount 3, position 4 is treated as
        // 1. pageCount must be nonzero here, because a modulo by zero throws ArithmeticException.
        final int currentPosition = position % pageCount;
        // Enabled indices are distinct, so at most one branch can match and the order of checks
        // only affects speed.
        if (currentPosition == allTabPosition) {
            return KandyApplication.getInstance().getAppContext().getResources()
                    .getString(R.string.buddy_list_view_pager_header_all_contacts_text);
        }
        else if (currentPosition == fringTabPosition) {
            return KandyApplication.getInstance().getAppContext().getResources().getString(R.string.buddy_list_view_pager_header_fring_text);
        }
        else if (currentPosition == favoritesTabPosition) {
            return KandyApplication.getInstance().getAppContext().getResources()
                    .getString(R.string.buddy_list_view_pager_header_favorites_text);
        }
        else if (currentPosition == mostRecentTabPosition) {
            return KandyApplication.getInstance().getAppContext().getResources()
                    .getString(R.string.buddy_list_view_pager_header_most_recent_text);
        }
        else if (currentPosition == blockedTabPosition) {
            return KandyApplication.getInstance().getAppContext().getResources()
                    .getString(R.string.buddy_list_view_pager_header_blocked_users_text);
        }
        else if (currentPosition == sharedTabPosition) {
            return KandyApplication.getInstance().getAppContext().getResources()
                    .getString(R.string.buddy_list_view_pager_header_shared_users_text);
        }
        else if (currentPosition == mvasTabPosition) {
            return KandyApplication.getInstance().getAppContext().getResources().getString(R.string.buddy_list_view_pager_header_mvas_text);
        }
        else if (currentPosition == remoteAbTabPosition) {
            return KandyApplication.getInstance().getAppContext().getResources().getString(R.string.buddy_list_view_pager_header_remote_ab_text);
        }
        else if (currentPosition == brandTabPosition) {
            return KandyApplication.getInstance().getAppContext().getResources()
                    .getString(R.string.buddy_list_view_pager_header_brand_users_text);
        }
        else if (currentPosition == personalAbTabPosition) {
            return KandyApplication.getInstance().getAppContext().getResources().getString(R.string.buddy_list_view_pager_header_remote_ab_text);
        }
        else if (currentPosition == compatriotTabPosition) {
            return KandyApplication.getInstance().getAppContext().getResources().getString(R.string.buddy_list_view_pager_header_compatriots_text);
        }
        // No section matched: PagerAdapter's default title, which is null, is returned. Note that
        // the original position is passed, not the reduced one.
        return super.getPageTitle(position);
    }

    /**
     * Creates the fragment for the specified page.
     *
     */
    @Override
    @NonNull
    public Fragment getItem(final int position) {

        // Unlike getPageTitle, the raw position is compared with no modulo, so positions at or
        // beyond pageCount fall through to the default fragment.
        if (position == allTabPosition) {
            return new BuddyListFragment(DisplayMode.ALL_CONTACTS);
        }
        else if (position == fringTabPosition) {
            return new BuddyListFragment(DisplayMode.FRING_CONTACTS);
        }
        else if (position == favoritesTabPosition) {
            return new BuddyListFavoritesFragment(DisplayMode.FAVORITES);
        }
        else if (position == compatriotTabPosition) {
            return new BuddyListFragment(DisplayMode.COMPATRIOT_CONTACTS);
        }
        else if (position == mostRecentTabPosition) {
            return new BuddyListMostRecentFragment(DisplayMode.ALL_CONTACTS);
        }
        else if (position == blockedTabPosition) {
            return new BuddyListBlockedUsersFragment(DisplayMode.ALL_CONTACTS);
        }
        else if (position == mvasTabPosition) {
            return new BuddyListMvasFragment(DisplayMode.MVAS);
        }
        else if (position == remoteAbTabPosition) {
            // The remote address book fragment is created with FRING_CONTACTS display mode.
            return new BuddyListRemoteAddressBookFragment(DisplayMode.FRING_CONTACTS);
        }
        else if (position == personalAbTabPosition) {
            // The personal address book fragment uses DID display mode.
            return new BuddyListPersonalAddressBookFragment(DisplayMode.DID);
        }
        else if (position == brandTabPosition) {
            return new BuddyListSubBrandFragment(DisplayMode.SUB_BRAND_CONTACTS);
        }

        // Any position that matches none of the checks above gets an all-contacts
        // BuddyListFragment. This includes the shared contacts tab, which has no branch of its
        // own.
        return new BuddyListFragment(DisplayMode.ALL_CONTACTS);
    }

    @Override
    public int getCount() {
        // The pager shows exactly the enabled sections. With every flag off this is 0 and the
        // pager shows nothing.
        return pageCount;
    }


    /**
     * Returns the position of the all contacts tab.
     * @return position of the all contacts tab, or -1 if it is not shown
     */
    public int getAllTabPosition() {
        return allTabPosition;
    }
}

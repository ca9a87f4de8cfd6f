package com.talsatix.ui.menu;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.ui.topbar.NavigationMenuFragment;
import com.talsatix.util.ActionBarNavigationUtil;
import com.tortanor.ui.KandyTitleActivity;

/**
 * Base of the screens that sit under the side menu: a DrawerLayout (R.id.drawer_layout) holding
 * the NavigationView and the NavigationMenuFragment, a toolbar with the drawer toggle and an
 * optional SearchView (R.id.toolbar_search). Subclasses name their menu section.
 */
public abstract class MenuActivity extends KandyTitleActivity implements SearchView.OnQueryTextListener {

    @Nullable
    protected DrawerLayout mDrawerLayout;
    @Nullable
    protected ActionBarDrawerToggle mDrawerToggle;
    @Nullable
    protected NavigationMenuFragment navigationMenuFragment;
    @Nullable
    protected SearchView mSearchView;

    /**
     * False while the drawer is open or being dragged open.
     */
    protected boolean menuIsClosed = true;

    /**
     * The section highlighted in the side menu while this screen shows; null highlights none.
     */
    protected abstract NavigationMenuFragment.MenuSection getSectionName();

    /**
     * Called once each time the drawer starts to move from the closed state, before it opens.
     */
    public void handleFirstDrawerMovement() {
    }

    @Override
    public void onSupportContentChanged() {
        super.onSupportContentChanged();
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationMenuFragment = (NavigationMenuFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_menu_fragment);
        menuIsClosed = true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
        // The title fragment is only there once a layout holding it was set.
        if (isApplicationReady && mTitleFragment != null) {
            setTopMenu();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (navigationMenuFragment != null && navigationMenuFragment.getView() != null) {
            navigationMenuFragment.selectSection(getSectionName());
            navigationMenuFragment.refreshCounts();
        }
    }

    /**
     * Sets up the toolbar of the current layout. With a drawer the home button toggles the side
     * menu; without one it shows the up arrow.
     */
    protected void setupToolbar(boolean withDrawer) {
        if (mDrawerLayout == null) {
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        }
        ActionBar actionBar = getSupportActionBar();
        if (withDrawer && mDrawerLayout != null) {
            if (mDrawerToggle != null) {
                mDrawerLayout.removeDrawerListener(mDrawerToggle);
            }
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.drawer_open, R.string.drawer_close) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    menuIsClosed = false;
                    if (navigationMenuFragment != null && navigationMenuFragment.getView() != null) {
                        navigationMenuFragment.refreshCounts();
                    }
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    menuIsClosed = true;
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                    super.onDrawerStateChanged(newState);
                    if (newState != DrawerLayout.STATE_IDLE && menuIsClosed) {
                        menuIsClosed = false;
                        handleFirstDrawerMovement();
                    }
                }
            };
            mDrawerLayout.addDrawerListener(mDrawerToggle);
            mDrawerToggle.syncState();
        } else {
            if (mDrawerLayout != null) {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * The side menu's NavigationView: its items open the screens that the action bar navigation
     * buttons open, and the menu closes after a choice.
     */
    protected void setupDrawerContent(@NonNull NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                closeMenu();
                return ActionBarNavigationUtil.handleNavigation(menuItem.getItemId(), MenuActivity.this);
            }
        });
    }

    public void closeMenu() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawers();
        }
        menuIsClosed = true;
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            closeMenu();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows this screen's navigation button as pressed and keeps it from opening the same screen.
     */
    protected void updateToolbarMenu(@NonNull Menu menu, int selectedItemId, int pressedIconResId) {
        MenuItem item = menu.findItem(selectedItemId);
        if (item != null) {
            item.setIcon(pressedIconResId);
            item.setEnabled(false);
        }
    }

    protected void setupToolbarSearch() {
        mSearchView = (SearchView) findViewById(R.id.toolbar_search);
        if (mSearchView == null) {
            return;
        }
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchClicked();
            }
        });
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                onSearchClosed();
                return false;
            }
        });
    }

    protected void setupToolbarSearchWithHint(int hintResId) {
        setupToolbarSearch();
        if (mSearchView != null) {
            mSearchView.setQueryHint(getString(hintResId));
        }
    }

    /**
     * The search field takes the toolbar; the title comes back in onSearchClosed.
     */
    protected void onSearchClicked() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    protected void onSearchClosed() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    /**
     * Clears and collapses an open search. Returns false when no search was open.
     */
    protected boolean closeSearch() {
        if (mSearchView == null || mSearchView.isIconified()) {
            return false;
        }
        mSearchView.setQuery("", false);
        mSearchView.setIconified(true);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    protected int toPixels(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Gives the titles of a pager tab strip the app's base font.
     */
    protected void setTabStrinpFont(@NonNull PagerTabStrip pagerTabStrip) {
        for (int i = 0; i < pagerTabStrip.getChildCount(); i++) {
            View child = pagerTabStrip.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));
            }
        }
    }
}

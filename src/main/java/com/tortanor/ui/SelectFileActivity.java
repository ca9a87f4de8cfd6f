/*
 * Lets the user pick files from a list shown by a FilesListFragment, with a toolbar that switches
 * between a browse mode and a multi-select mode. The fragment calls updateToolbarMultiSelect as
 * the selection changes, and the toolbar then shows the count and a send action. Search text is
 * passed to the fragment through changeDirectory. The back key and the toolbar's back arrow first
 * leave multi-select, and only a second back leaves the activity.
 */
package com.tortanor.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.ui.frag.FilesListFragment;
import com.talsatix.ui.menu.MenuActivity;
import com.talsatix.ui.topbar.NavigationMenuFragment;

public class SelectFileActivity extends MenuActivity {

    private FilesListFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the application is not ready, setContentView is skipped and mFragment stays null,
        // so later callbacks that might still run check mFragment before using it.
        if (!isApplicationReady)
        {
            onApplicationNotReady();
            return;
        }
        setContentView(R.layout.activity_select_file);

        setupToolbar(true);
        setupToolbarSearch();
        restoreToolbarBack();

        mToolbar.setTitle(R.string.select_file_activity_title);

        mFragment = new FilesListFragment();

        // The fragment is created here, so every later handler that dereferences mFragment without
        // a check relies on onCreate having passed the readiness check.
        getSupportFragmentManager().beginTransaction().replace(R.id.frag_files_list_id, mFragment).commit();
    }

    /**
     * Sends the arrow's clicks to onBackPressed, so an active multi-select is cleared before the
     * activity can close.
     */
    private void restoreToolbarBack()
    {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Shows the send action and the number of selected files in the toolbar.
     *
     * @param pSelectedCount number of selected files
     */
    public void updateToolbarMultiSelect(int pSelectedCount)
    {
        // With a count of 3 the send item is shown and the title is the select-mode format string
        // filled with 3; with 0 the send item is hidden.
        mToolbar.getMenu().findItem(R.id.action_send).setVisible(pSelectedCount > 0);
        mSearchView.setVisibility(View.GONE);
        String title = getResources().getString(R.string.select_file_activity_title_menu_select);
        mToolbar.setTitle(String.format(title, pSelectedCount));
    }

    @Override
    public boolean onQueryTextChange(String pText)
    {
        if (mFragment != null) {
            mFragment.changeDirectory(pText);
        }
        return true;
    }

    @Override
    protected void onSearchClicked()
    {
        // An empty string is passed to the fragment before the base class opens the search view.
        mFragment.changeDirectory("");
        super.onSearchClicked();
    }

    @Override
    protected void onSearchClosed()
    {
        // Passing null to the fragment ends the search filter, unlike the empty string used when
        // search opens.
        mFragment.changeDirectory(null);
        // Posted to the UI handler so the back arrow is restored after the current callback has
        // finished, rather than during it.
        KandyApplication.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                restoreToolbarBack();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        getMenuInflater().inflate(R.menu.file_list_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_send) {
            mFragment.finishWithSelection();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Undoes what updateToolbarMultiSelect set up: the send item is hidden, the search view is
        // shown again and the plain title is restored.
        if (mFragment != null && mFragment.isMultiSelect())
        {
            mFragment.clearSelection();
            mToolbar.getMenu().findItem(R.id.action_send).setVisible(false);
            mSearchView.setVisibility(View.VISIBLE);
            mToolbar.setTitle(R.string.select_file_activity_title);
            return;
        }
        super.onBackPressed();
    }

    /**
     * No navigation menu section is reported for this screen.
     */
    @Override
    protected NavigationMenuFragment.MenuSection getSectionName() {
        return null;
    }
}

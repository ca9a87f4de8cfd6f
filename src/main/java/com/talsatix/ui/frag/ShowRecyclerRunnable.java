/*
 * Shows only the list of the given GSMContactsFragment, as showListState does; it touches views
 * directly, so it must run on the UI thread after onCreateView has bound them.
 */
package com.talsatix.ui.frag;

import android.view.View;

final class ShowRecyclerRunnable implements Runnable
{
    final GSMContactsFragment fragment;

    ShowRecyclerRunnable(GSMContactsFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void run()
    {
        fragment.progressWheel.setVisibility(View.GONE);
        fragment.recyclerView.setVisibility(View.VISIBLE);
        fragment.emptyText.setVisibility(View.GONE);
    }
}

/*
 * Shows only the progress wheel of the given GSMContactsFragment, as showLoadingState does; it
 * touches views directly, so it must run on the UI thread after onCreateView.
 */
package com.talsatix.ui.frag;

import android.view.View;

final class ShowProgressRunnable implements Runnable
{
    final GSMContactsFragment fragment;

    ShowProgressRunnable(GSMContactsFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void run()
    {
        fragment.progressWheel.setVisibility(View.VISIBLE);
        fragment.recyclerView.setVisibility(View.GONE);
        fragment.emptyText.setVisibility(View.GONE);
    }
}

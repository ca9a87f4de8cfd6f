/*
 * Hides the progress wheel, list and empty text of the given GSMContactsFragment, as
 * showErrorState does; it touches views directly, so it must run on the UI thread after
 * onCreateView.
 */
package com.talsatix.ui.frag;

import android.view.View;

final class HideAllRunnable implements Runnable
{
    final GSMContactsFragment fragment;

    HideAllRunnable(GSMContactsFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void run()
    {
        fragment.progressWheel.setVisibility(View.GONE);
        fragment.recyclerView.setVisibility(View.GONE);
        fragment.emptyText.setVisibility(View.GONE);
    }
}

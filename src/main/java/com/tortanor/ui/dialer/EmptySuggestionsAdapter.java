/*
 * Adapter that always reports zero items, so a list using it shows no rows; its item, id and view
 * methods return null or 0 for any position.
 */
package com.tortanor.ui.dialer;

import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public final class EmptySuggestionsAdapter extends BaseAdapter {

    @Override
    public final int getCount() {
        return 0;
    }

    @Nullable
    @Override
    public final Object getItem(final int position) {
        return null;
    }

    @Override
    public final long getItemId(final int position) {
        return 0;
    }

    @Nullable
    @Override
    public final View getView(final int position, final View view, final ViewGroup viewGroup) {
        return null;
    }
}

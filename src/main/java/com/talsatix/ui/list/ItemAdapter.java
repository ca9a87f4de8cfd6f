/*
 * Feeds a list of ListItem objects to a ListView. Each item names its layout, binds its own data
 * into a view, and reports a view type. The view type's uniqueId serves both as the Android item
 * view type and as the tag used to match recycled views.
 */
package com.talsatix.ui.list;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public final class ItemAdapter extends ArrayAdapter {

    @NonNull private final Context context;
    @NonNull private final List<ListItem> items;
    private final int viewTypeCount;

    public ItemAdapter(@NonNull Context context, @Nullable List<ListItem> items, int viewTypeCount) {
        // The resource id -1 is not used for inflating, since getView inflates each item's own
        // layout.
        super(context, -1);
        this.context = context;
        this.viewTypeCount = viewTypeCount;
        this.items = items;
    }

    @Override
    @NonNull
    public final View getView(int position, @Nullable View convertView, ViewGroup parent) {
        ListItem item = getItemAt(position);

        // A recycled view is reused only when its tag matches the item's view type id, and
        // otherwise a fresh view is inflated and tagged.
        if (convertView == null || (int) convertView.getTag() != item.getViewType().uniqueId()) {
            convertView = LayoutInflater.from(context).inflate(item.getLayoutId(), null);
            convertView.setTag(item.getViewType().uniqueId());
        }

        item.bindView(convertView);

        return convertView;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    public final ListItem getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public final Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public final int getViewTypeCount() {
        // ListView requires every getItemViewType result to be below this count, so it must exceed
        // every uniqueId in use.
        return viewTypeCount;
    }

    @Override
    public final int getItemViewType(int position) {
        return getItemAt(position).getViewType().uniqueId();
    }
}

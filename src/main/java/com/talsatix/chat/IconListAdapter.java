/*
 * Fills a list with rows inflated from icon_list_item, each showing the text and icon resource of
 * one IconListItem. Each recycled row carries a ViewHolder as its tag. The holder looks up its
 * text and icon views the first time they are used and keeps them, so each row's layout is
 * searched at most once per child view.
 */
package com.talsatix.chat;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsatix.R;

import java.util.List;

public class IconListAdapter extends ArrayAdapter<IconListAdapter.IconListItem> {

    /**
     * Holds only the holder of the row bound most recently; getView reassigns it on every call.
     */
    @Nullable
    private ViewHolder holder;

    protected LayoutInflater inflater;

    public IconListAdapter(@NonNull Context context, @NonNull List<IconListItem> list) {
        super(context, R.layout.icon_list_item, list);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    @NonNull
    public View getView(int position, @Nullable View convertView, ViewGroup parent) {

        // A null convertView means no row can be reused, so a new row is inflated and tagged;
        // otherwise the holder tagged here earlier is read back.
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.icon_list_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.getTextView().setText(getItem(position).getText());
        holder.getIconView().setImageResource(getItem(position).getIconResId());

        return convertView;
    }

    public static class IconListItem {
        private final int iconResId;
        private final String text;

        public IconListItem(String text, int iconResId) {
            this.iconResId = iconResId;
            this.text = text;
        }

        public final String getText() {
            return text;
        }

        public final int getIconResId() {
            return iconResId;
        }
    }

    /**
     * Caches the row's child views lazily; findViewById runs only while a cached field is still
     * null.
     */
    final static class ViewHolder {
        private View rootView;
        private TextView textView;
        private ImageView iconView;

        public ViewHolder(View rootView) {
            this.rootView = rootView;
        }
        public final TextView getTextView() {
            if(textView == null) {
                textView = (TextView) rootView.findViewById(R.id.text1);
            }
            return textView;
        }
        public final ImageView getIconView() {
            if(iconView == null) {
                iconView = (ImageView) rootView.findViewById(R.id.icon);
            }
            return iconView;
        }
    }

}

/*
 * Lists selected GsmContact entries by name in a RecyclerView, each row with a tinted delete icon.
 * replaceItems swaps the whole list and refreshes the rows, and every row shares the one click
 * listener given to the constructor.
 */
package com.tortanor.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsatix.GsmContact;
import com.talsatix.R;

import java.util.ArrayList;
import java.util.List;

public final class SelectedContactsAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<GsmContact> items;
    private View.OnClickListener itemClickListener;

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only SelectedContactViewHolder.
        SelectedContactsAdapter.SelectedContactViewHolder contactsHolder = (SelectedContactsAdapter.SelectedContactViewHolder) holder;
        contactsHolder.nameView.setText(items.get(position).getName());
        Drawable deleteDrawable = contactsHolder.deleteIcon.getDrawable();
        // colorRes holds the resolved colour value; SRC_IN paints the icon's opaque pixels in that
        // colour, and this is reapplied on each bind.
        int colorRes = this.context.getResources().getColor(R.color.selected_contact_delete_icon);
        deleteDrawable.setColorFilter(colorRes, PorterDuff.Mode.SRC_IN);
    }

    public SelectedContactsAdapter(Context context, View.OnClickListener itemClickListener) {
        this.context = context;
        this.items = new ArrayList<>();
        this.itemClickListener = itemClickListener;
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    /**
     * Copies the given contacts into the adapter's own list, so later changes to the caller's list
     * do not show, then redraws every row.
     */
    public final void replaceItems(List<GsmContact> items) {
        this.items.clear();
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.selected_contact_item, parent, false);
        // One listener for all rows; it receives the row view, not the position or the contact.
        view.setOnClickListener(itemClickListener);
        return new SelectedContactViewHolder(view);
    }

    public final class SelectedContactViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private ImageView deleteIcon;

        public SelectedContactViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.txtName);
            deleteIcon = (ImageView) itemView.findViewById(R.id.imgDelete);
        }
    }
}

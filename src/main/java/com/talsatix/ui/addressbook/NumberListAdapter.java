/*
 * Feeds a ListView with phone number entries (DidDTO) in one of two modes. In DIALER mode the list
 * is the default number followed by the given items. In CONTACT_INFO mode the given list is used
 * itself, and the default number is appended when the supplied contact is not the default. getView
 * builds a row holder once per view, then styles each row by whether its entry is the default and
 * by the mode.
 */
package com.talsatix.ui.addressbook;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.comm.subscription.CommLookup;
import com.talsatix.dto.DidDTO;
import com.talsatix.helpers.CallHelper;
import com.talsatix.ui.widget.ShapeLabelView;

import java.util.ArrayList;

public final class NumberListAdapter extends BaseAdapter {
    ListMode mode;
    ArrayList<DidDTO> items;
    /**
     * The entry the list was opened for; it is read only in the constructor's CONTACT_INFO branch.
     */
    @Nullable
    DidDTO contact;
    LayoutInflater inflater;

    public NumberListAdapter(Context context, @Nullable DidDTO contact, ArrayList<DidDTO> items, @NonNull ListMode mode) {
        super();
        this.mode = mode;
        switch (mode) {
            case DIALER:
                // A new list, so the caller's list is left unchanged; index 0 always holds the
                // default number.
                this.items = new ArrayList<>();
                this.items.add(CommLookup.getInstance().getDefaultDid());
                this.items.addAll(items);
                break;
            case CONTACT_INFO:
                // The caller's own list is kept and changed in place when the default entry is
                // added to it.
                this.items = items;
                if (contact != null) {
                    // A null contact adds nothing, and neither does a contact that is itself the
                    // default.
                    if (!contact.isDefault) {
                        this.items.add(CommLookup.getInstance().getDefaultDid());
                    }
                }
        }
        this.contact = contact;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Nullable
    @Override
    public final View getView(int position, @Nullable View view, ViewGroup list) {
        NumberViewHolder viewHolder;
        // A new row inflates the layout, sets fonts and caches its three views in a holder stored
        // as the tag. A recycled row takes the holder back from the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.user_did_list_item, list, false);
            viewHolder = new NumberViewHolder();
            viewHolder.label = (TextView) view.findViewById(R.id.did_string);
            viewHolder.label.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_medium));
            viewHolder.shapeLabel = (ShapeLabelView) view.findViewById(R.id.did_label);
            viewHolder.shapeLabel.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));
            viewHolder.backButton = (TextView) view.findViewById(R.id.back_to_personal_number_tv);
            view.setTag(viewHolder);
        } else {
            viewHolder = (NumberViewHolder) view.getTag();
        }
        // A null entry skips all binding, so the row shows whatever the view already held.
        DidDTO item = items.get(position);
        if (item != null) {
            // Bold is applied on top of the current typeface. Visibilities are reset on every bind
            // because a recycled row may have been a CONTACT_INFO default row, with label and
            // shape hidden.
            viewHolder.label.setTypeface(viewHolder.label.getTypeface(), Typeface.BOLD);
            viewHolder.shapeLabel.setVisibility(View.VISIBLE);
            viewHolder.label.setVisibility(View.VISIBLE);
            viewHolder.backButton.setVisibility(View.GONE);

            // item.color must be a format Color.parseColor accepts, such as "#RRGGBB"; any other
            // value throws IllegalArgumentException.
            viewHolder.shapeLabel.setBackgroundColor(Color.parseColor(item.color));
            if (item.isDefault) {
                // DIALER shows the fixed default label with its own color and size next to the
                // number. CONTACT_INFO hides both and shows only the back button.
                switch (mode) {
                    case DIALER:
                        viewHolder.shapeLabel.setTextColor(inflater.getContext().getResources().getColor(R.color.did_label_color));
                        viewHolder.shapeLabel.setText(DidDTO.DEFAULT_LABEL);
                        // The unit is pixels because getDimension already returns pixels; a scaled
                        // unit would scale the size twice.
                        viewHolder.shapeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                inflater.getContext().getResources().getDimension(R.dimen.did_default_label_size));
                        viewHolder.label.setText(CallHelper.formatInternational(item.did));
                        break;
                    case CONTACT_INFO:
                        viewHolder.shapeLabel.setVisibility(View.GONE);
                        viewHolder.label.setVisibility(View.GONE);
                        viewHolder.backButton.setVisibility(View.VISIBLE);
                        break;
                }
            } else {
                // Non-default rows show the entry's own label and its number in international
                // form.
                viewHolder.shapeLabel.setText(item.label);
                viewHolder.label.setText(CallHelper.formatInternational(item.did));
            }
        }
        return view;
    }

    public enum ListMode {
        DIALER,
        CONTACT_INFO
    }

    final class NumberViewHolder {
        TextView backButton;
        TextView label;
        ShapeLabelView shapeLabel;
    }
}

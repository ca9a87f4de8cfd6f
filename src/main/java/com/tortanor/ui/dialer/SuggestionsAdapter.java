/*
 * List adapter over contact maps that shows each entry's Name and Phone values and narrows the
 * list to entries whose phone starts with the typed text. The full list is loaded when the class
 * is initialized and is shared by every instance, while each adapter keeps its own filtered list
 * that starts as a copy of it. The filter builds a new match list on a worker thread, and
 * publishResults swaps that list in on the UI thread and invalidates the list.
 */
package com.tortanor.ui.dialer;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.talsatix.R;
import com.talsatix.contacts.ContactsManager;
import com.talsatix.ui.AvatarView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class SuggestionsAdapter extends BaseAdapter implements Filterable {

    private static final List<Map<String, String>> contacts = ContactsManager.getContactMaps();

    @NonNull
    private List<Map<String, String>> filteredContacts;

    private LayoutInflater inflater;

    /**
     * Static, so each new adapter replaces the font that ViewHolders created afterwards apply.
     */
    private static Typeface typeface;


    public SuggestionsAdapter(@NonNull final Context context) {

        filteredContacts = new ArrayList<>();
        filteredContacts.addAll(contacts);

        inflater = LayoutInflater.from(context);

        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
    }



    @Override
    public final int getCount() {
        return filteredContacts.size();
    }

    private Map<String, String> getSuggestion(final int position) {
        return filteredContacts.get(position);
    }

    @Override
    public final Object getItem(final int position) {
        return getSuggestion(position);
    }

    @Override
    public final long getItemId(final int position) {
        // Ids are positions, so an entry's id changes whenever filtering drops entries before it.
        return position;
    }

    @Nullable
    @Override
    public final View getView(final int position, @Nullable View view, final ViewGroup viewGroup) {
        ViewHolder viewHolder;

        if (view == null) {
            // New rows are inflated against the parent without attaching and keep their views in a
            // ViewHolder tag; recycled rows reuse that holder instead of looking the views up
            // again.
            view = inflater.inflate(R.layout.dialer_suggestions_list, viewGroup, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        final Map<String, String> suggestion = getSuggestion(position);

        viewHolder.nameView.setText(suggestion.get("Name"));
        viewHolder.detailView.setText(suggestion.get("Phone"));

        return view;
    }

    @NonNull
    @Override
    public final Filter getFilter() {
        return new Filter() {
            @NonNull
            @Override
            protected final FilterResults performFiltering(@NonNull final CharSequence charSequence) {
                final List<Map<String, String>> matches = new ArrayList<>();

                // A null or empty constraint restores every contact.
                if (TextUtils.isEmpty(charSequence)) {
                    matches.addAll(contacts);
                } else {
                    final String sequence = charSequence.toString();

                    for (final Map<String, String> contact : contacts) {
                        // Matching is a case-sensitive prefix test on the Phone value, e.g. 555
                        // matches 5551234 but not +15551234; every map must have a Phone entry.
                        final String name = contact.get("Phone");

                        if (name.startsWith(sequence)) {
                            matches.add(contact);
                        }
                    }
                }

                final FilterResults filterResults = new FilterResults();
                filterResults.count = matches.size();
                filterResults.values = matches;
                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected final void publishResults(final CharSequence charSequence, @NonNull final FilterResults filterResults) {
                // The list shown is the one built by performFiltering, a new list each run, so
                // later filtering never alters the list currently displayed.
                filteredContacts = (List) filterResults.values;
                notifyDataSetInvalidated();
            }
        };
    }

    final class ViewHolder {

        TextView nameView;

        TextView detailView;

        AvatarView avatarView;

        ViewHolder(@NonNull final View view) {

            nameView = (TextView) view.findViewById(R.id.txtBuddyNickname);
            detailView = (TextView) view.findViewById(R.id.txtBuddyDetail);
            avatarView = (AvatarView) view.findViewById(R.id.buddyAvatar);

            nameView.setTypeface(typeface);
            detailView.setTypeface(typeface);
        }
    }
}

/*
 * Binds favorite contact rows for the ContactListAdapter base, using a bigger avatar and row
 * height taken from dimension resources. A feature flag picks between rows with the usual action
 * buttons and rows that show a method label plus an image that opens the contact.
 */
package com.talsatix.ui.addressbook;

import android.app.Activity;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.talsatix.R;
import com.talsatix.config.FeatureConfig;
import com.talsatix.ui.frag.BuddyListFragment;

public final class FavoritesListAdapter extends ContactListAdapter {

    public FavoritesListAdapter(Activity activity, FragmentManager fragmentManager, BuddyListFragment buddyListFragment) {
        super(activity, fragmentManager, false, buddyListFragment);
    }

    @Override
    protected final boolean bindItemForMode(@NonNull ContactListAdapter.ViewHolder viewHolder, int position) {
        bindNickname(viewHolder, contacts[position]);
        boolean showToolbar = bindToolbar(viewHolder, position);
        // Flag on: the normal actions are bound and the favorites image is hidden. Flag off: the
        // separator and status image are hidden, and the favorites label and image are shown
        // instead.
        if (FeatureConfig.getBoolean2("contacts_actionlessFavoritesEnabled")) {
            bindActions(viewHolder, contacts[position]);
            viewHolder.favoritesImage.setVisibility(View.GONE);
        } else {
            viewHolder.separator.setVisibility(View.GONE);
            viewHolder.statusImage.setVisibility(View.GONE);
            viewHolder.favoritesText.setVisibility(View.VISIBLE);
            viewHolder.favoritesImage.setVisibility(View.VISIBLE);
            viewHolder.favoritesText.setText(getMethodLabel(contacts[position]));
            viewHolder.favoritesImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // Each bind sets a new listener, so a recycled row opens the contact of the
                    // position it was last bound to.
                    openContact(contacts[position]);
                }
            });
        }

        Resources res = context.getResources();
        // Sizes are reapplied on every bind. getDimension returns pixels as a float, which is
        // truncated to int here.
        viewHolder.avatar.getLayoutParams().height = (int) res.getDimension(R.dimen.buddy_list_item_big_avatar);
        viewHolder.avatar.getLayoutParams().width = (int) res.getDimension(R.dimen.buddy_list_item_big_avatar);
        viewHolder.container.getLayoutParams().height = (int) res.getDimension(R.dimen.favorites_buddy_list_item_height);
        bindAvatar(viewHolder, position);
        return showToolbar;
    }
}

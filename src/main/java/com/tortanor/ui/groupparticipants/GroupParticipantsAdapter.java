/*
 * Fills group-member rows from a cursor for GroupDetailsActivity. newView inflates and binds each
 * new row, and bindView rebinds recycled ones. Both go through bindParticipant, which resolves a
 * display name, shows the admin badge, and shows the remove button only for an admin in EDIT mode.
 * The signed-in user's row is labelled with a "you" string and disabled, and isEnabled returns
 * false for it. The adapter is also the list's scroll listener: the scrolling flag is passed to
 * avatar updates, and going idle triggers a full rebind.
 */
package com.tortanor.ui.groupparticipants;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v4.util.LongSparseArray;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsatix.GsmContact;
import com.talsatix.ContactNameProvider;
import com.talsatix.ContactFactory;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.chat.core.utils.StringUtils;
import com.talsatix.contacts.ContactsActionsHelper;
import com.talsatix.ui.AvatarView;
import com.tortanor.ui.GroupDetailsActivity;

/**
 * The list adapter used in the group details screen.
 *
 */
public final class GroupParticipantsAdapter extends CursorAdapter implements AbsListView.OnScrollListener {

    /**
     * Queried for admin status, view mode and participant lookup, and told when a participant
     * should be removed.
     */
    private GroupDetailsActivity activity;
    private LongSparseArray<GsmContact> contactCache;
    private Typeface nameTypeface;
    private Typeface numberTypeface;
    /**
     * True during a fling or touch scroll. It is passed as the third argument of updateAvatarView.
     */
    private boolean scrolling;

    public GroupParticipantsAdapter(GroupDetailsActivity activity) {
        // Starts with no cursor, so the list has no rows until a cursor is set. The true flag asks
        // CursorAdapter to requery automatically.
        super(activity, null, true);
        this.activity = activity;
        this.contactCache = new LongSparseArray<>();
        this.nameTypeface = KandyApplication.getInstance().getFont(R.string.font_group_details_participant_name);
        this.numberTypeface = KandyApplication.getInstance().getFont(R.string.font_group_details_participant_number);
    }

    @Override
    public void bindView(@NonNull View view, Context context, Cursor cursor) {
        // Uses getCursor() instead of the cursor argument. CursorAdapter moves its own cursor to
        // the row before calling bindView, so both point at the same row.
        bindParticipant(getCursor(), view);
    }

    @Override
    public View newView(@NonNull Context context, @NonNull Cursor cursor, ViewGroup group) {
        // The cast holds because the context CursorAdapter passes here is the activity given to
        // the constructor. The row is inflated with a null parent.
        final View view = ((Activity) context).getLayoutInflater().inflate(R.layout.dialer_suggestions_list, null);
        bindParticipant(cursor, view);
        return view;
    }

    private void bindParticipant(@NonNull final Cursor cursor, @NonNull View view) {
        TextView nameView = (TextView) view.findViewById(R.id.txtBuddyNickname);
        TextView statusView = (TextView) view.findViewById(R.id.txtBuddyDetail);
        TextView administratorView = (TextView) view.findViewById(R.id.adminIndicator);
        // The detail line is always hidden, though its typeface is still set.
        statusView.setVisibility(View.GONE);

        AvatarView avatarView = (AvatarView) view.findViewById(R.id.buddyAvatar);

        nameView.setTypeface(nameTypeface);
        statusView.setTypeface(numberTypeface);

        final String userId = cursor.getString(cursor.getColumnIndex("user_Id"));
        UserId username = new UserId(userId, TServiceId.EOFServiceId);
        KandyApplication.getInstance();
        KandyApplication.getContactNameProvider();
        // Name lookup order: the contact name provider first, then the cursor's
        // cached_display_name, then the resolved contact's own name.
        String nickname = ContactNameProvider.getContactName(username);

        if (StringUtils.isEmpty(nickname)) {
            //If no contact, use cached name.
            nickname = cursor.getString(cursor.getColumnIndex("cached_display_name"));
        }

        // The nickname passed here may still be empty. The fallback to contact.getName() below
        // fills the visible label in that case.
        final GsmContact contact = ContactFactory.resolveContact(username, nickname);

        if (StringUtils.isEmpty(nickname)) {
            //If still empty, fall back to the contact's own name.
            nickname = contact.getName();
        }

        avatarView.updateAvatarView(true, contact, scrolling);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContactsActionsHelper.openProfile(contact, (Context) (Activity) mContext);
            }
        });

        // A data_2 value of 1 shows the admin badge, and any other value hides it.
        int isAdminIndicator = cursor.getInt(cursor
                .getColumnIndex("data_2"));
        administratorView.setVisibility(isAdminIndicator == 1 ? View.VISIBLE : View.GONE );
        administratorView.setTypeface(nameTypeface);

        String userId1 = KandyApplication.getInstance().getUsername();
        // Recycled views carry their old enabled state, so the else branch re-enables them.
        // Without it, a view last used for the current user's row would stay disabled in another
        // participant's row.
        if (userId1.equals(userId)) {
            nickname = mContext.getResources().getString(R.string.group_details_you);
            view.setEnabled(false);
            nameView.setEnabled(false);
            avatarView.setEnabled(false);
        } else {
            view.setEnabled(true);
            nameView.setEnabled(true);
            avatarView.setEnabled(true);
        }

        nameView.setText(nickname);

        ImageView removeBtn = (ImageView) view.findViewById(R.id.remParticipantBtn);
        // The position is captured at bind time. The click looks the participant up again through
        // activity.initContact(position) rather than using the contact resolved above.
        final int position = cursor.getPosition();
        if (removeBtn != null && activity != null) {
            // The listener is attached only in this branch. In every other case the button is
            // hidden, so a stale listener on a recycled view cannot be clicked.
            if (activity.isAdmin() && activity.getCurrentViewMode().equals(GroupDetailsActivity.ViewMode.EDIT)) {
                if (KandyApplication.getInstance().getUsername().equals(userId)){
                    removeBtn.setVisibility(View.GONE);
                } else {
                    removeBtn.setVisibility(View.VISIBLE);
                }
            removeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GsmContact participant = activity.initContact(position);
                    // initContact may return null, and then the click does nothing.
                    if (participant != null) {
                        activity.onRemoveParticipantClicked(participant);
                    }

                }
            });
            } else {
                removeBtn.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean isEnabled(int position) {
        // Moves the adapter's shared cursor to the queried position. bindParticipant reads the
        // cursor at each bind, so later binds are unaffected.
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        String userId = cursor.getString(cursor.getColumnIndex("user_Id"));
        String userId1 = KandyApplication.getInstance().getUsername();
        return !userId1.equals(userId);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        // On idle, clearing the flag and calling notifyDataSetChanged rebinds the visible rows, so
        // their avatars are refreshed with scrolling false. Fling and touch scroll set the flag,
        // and any other state leaves it unchanged.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            scrolling = false;
            notifyDataSetChanged();
        } else if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) ||
                (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)) {
            scrolling = true;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Nothing to do here.
    }
}

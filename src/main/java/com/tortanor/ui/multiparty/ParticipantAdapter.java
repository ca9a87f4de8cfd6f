/*
 * Turns a list of CallWrapper participants into rows of a multi-party video call list. getView
 * reuses row views through a ViewHolder tag and resolves each participant's username to a UserId
 * and a contact. It then picks a label: the contact's display name, else the call's nickname, else
 * the raw username, with the local user shown as the localized "You". The chosen label is written
 * back to the participant through setLabel, so drawing a row also updates the model. getItems
 * copies the adapter's current contents into a new list.
 */
package com.tortanor.ui.multiparty;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixroto.kandy.api.error.KandyBaseException;
import com.ixroto.kandy.api.services.calls.UserAddress;
import com.talsatix.ContactFactory;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.UserIdConverter;
import com.talsatix.chat.core.utils.StringUtils;
import com.talsatix.conference.CallWrapper;
import com.talsatix.log.LogManager;
import com.talsatix.ui.AvatarView;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link ParticipantAdapter} adapter for the Multi-party Video Call.
 */
public final class ParticipantAdapter extends ArrayAdapter<CallWrapper>
{
    Context context;
    /**
     * Row layout inflated in getView; it matches the resource passed to the superclass
     * constructor.
     */
    int layoutId = R.layout.dialer_suggestions_list;

    public ParticipantAdapter(@NonNull Context context, @NonNull List<CallWrapper> participants) {
        super(context, R.layout.dialer_suggestions_list, participants);
        this.context = context;
    }

    @Override
    public long getItemId(int i)
    {
        return super.getItemId(i);
    }

    @NonNull
    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        ParticipantAdapter.ViewHolder viewHolder = null;

        if (view == null)
        {
            // Casting context to Activity means the adapter must be built with an Activity
            // context, or this line throws ClassCastException.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            view = inflater.inflate(layoutId, parent, false);
            viewHolder = new ParticipantAdapter.ViewHolder();
            viewHolder.avatar = (AvatarView) view.findViewById(R.id.buddyAvatar);
            viewHolder.nickname = (TextView) view.findViewById(R.id.txtBuddyNickname);
            viewHolder.adminIndicator = (TextView)view.findViewById(R.id.adminIndicator);
            viewHolder.detail = (TextView) view.findViewById(R.id.txtBuddyDetail);
	        viewHolder.audioIndicator = (ImageView) view.findViewById(R.id.mpvAudioIndicator);

            // Storing the holder on the row lets recycled views skip the findViewById lookups.
            view.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ParticipantAdapter.ViewHolder)view.getTag();
        }
        CallWrapper participant = getItem(position);

        String username = participant.getCall().getUsername();
        // This is the fallback id if converting the username fails; the exception is only logged.
        UserId userId = new UserId(username, TServiceId.EOFServiceId);
        try
        {
            userId = UserIdConverter.fromKandyRecord(new UserAddress(username));
        }
        catch (KandyBaseException exception)
        {
            LogManager.logger.error("MultiPartiVideoCallDetailsActivity.MPVParticipantAdapter:getView:  Exception = " + exception);
        }
        GsmContact contact = ContactFactory.resolveContact(userId, null);
        contact.buildFromUserId(userId);
        String callerNickname = contact.getDisplayName();
        // Without a stored contact id, the display name gives way to the call's nickname, and to
        // the username when the nickname is empty.
        if (!contact.hasContactId())
        {
            callerNickname = participant.getCall().getNickname();
            if (StringUtils.isEmpty(callerNickname))
            {
                callerNickname = participant.getCall().getUsername();
            }
        }

        // Display "You" when the participant is the current user.
        boolean isYou = false;
        // Compares the exact username with the signed-in user's name; a match overrides any label
        // chosen above.
        if(KandyApplication.getInstance().getUsername().equals(username)){
            isYou = true;
        }
        if(isYou){
            callerNickname = context.getResources().getString(R.string.group_details_you);
        }
        participant.setLabel(callerNickname);
        viewHolder.nickname.setText(callerNickname);
        viewHolder.adminIndicator.setVisibility(participant.isHandled() ? View.VISIBLE : View.GONE);
        viewHolder.avatar.updateAvatarView(true, contact, false);
        // The indicator is hidden first so a recycled row never keeps an old icon. If a
        // participant is both incoming and idle, the hold icon is set last and wins.
        viewHolder.audioIndicator.setVisibility(View.GONE);
	    if (participant.isIncoming())
	    {
		    viewHolder.audioIndicator.setImageResource(R.drawable.mpv_mute_participant);
		    viewHolder.audioIndicator.setVisibility(View.VISIBLE);
	    }
	    if (participant.isIdle())
	    {
		    viewHolder.audioIndicator.setImageResource(R.drawable.mpv_hold_participant);
		    viewHolder.audioIndicator.setVisibility(View.VISIBLE);
	    }

        viewHolder.detail.setVisibility(View.GONE);

        return view;
    }

    @NonNull
    public List<CallWrapper> getItems()
    {
        // Builds a new list, so changes to the returned list do not alter the adapter.
        List<CallWrapper> items = new ArrayList<>();
        for(int i = 0; i < getCount(); i++)
        {
            items.add(getItem(i));
        }
        return items;
    }

    /**
     * Caches a row's child views; its fields are filled once, when the row is inflated.
     */
    public final class ViewHolder
    {
        AvatarView avatar;
        TextView nickname;
        TextView detail;
        TextView adminIndicator;
        ImageView audioIndicator;
    }
}

/*
 * Turns a contact's chosen call type into the matching action: a chats-only timeline, a fring-out,
 * fring voice or video call, an email or a GSM call screen. It also refreshes the favorites
 * home-screen widgets and picks the widget icon for each call type. performCallAction may reload
 * the contact from the database before it reads the user id, account name or phone numbers.
 */
package com.talsatix.helpers;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.widget.RemoteViews;

import com.talsatix.GsmContact;
import com.talsatix.GsmContact.CallType;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.TServiceId;
import com.talsatix.TimelineAdapter;
import com.talsatix.contacts.ContactsActionsHelper;
import com.tortanor.ui.BaseKandyActivity;
import com.tortanor.ui.GSMCallActivity;
import com.tortanor.ui.favoriteswidget.WidgetProvider;

public final class CallActionHelper
{
	public static void performCallAction(@NonNull final GsmContact contact, @NonNull final BaseKandyActivity activity)
	{

		// The type is read once, before the reload below. A type with no branch, such as
		// FRING_GROUP_CALL, gets only the reload and no action.
		CallType action = contact.getCallType();

		// re-build unless going to make a GSM call
		if (action != CallType.GSM_VOICE_CALL)
		{
			// The GSM branch uses only the user id name the contact already holds, so it skips the
			// reload.
			contact.buildFromDatabase(contact.getContactId()); // refresh
		}

		if (action == CallType.FRING_CHAT)
		{
			ContactsActionsHelper.startTimelineForUser(contact.getUserId(), activity, TimelineAdapter.TimelineFilter.CHATS_ONLY, contact.getDisplayName());
		}
		else if (action == CallType.FRING_OUT_CALL)
		{
			ContactsActionsHelper.callNumber(contact, TServiceId.EfringOut, activity, contact.getAccountName(), activity.getSupportFragmentManager());
		}
		else if (action == CallType.FRING_VOICE_CALL)
		{
			ContactsActionsHelper.startFringCall(contact, activity, false);
		}
		else if (action == CallType.FRING_VIDEO_CALL)
		{
			ContactsActionsHelper.startCall(contact, activity, false);
		}
		else if (action == CallType.EMAIL)
		{
			contact.buildFromDatabase(contact.getContactId());
			// The first entry of getPhoneNumbers is passed as the only email recipient, so that
			// list needs at least one entry here.
			Intent intent = EmailHelper.createEmailIntent(new String[] {contact.getPhoneNumbers().get(0)}, null, null);
			activity.startActivity(intent);
		}
		else if (action == CallType.GSM_VOICE_CALL) // per minute call w/ device voice services
		{
			Intent intent = new Intent(activity, GSMCallActivity.class);
			intent.putExtra("phone_number", contact.getUserId().getName()); //phone number
			// NEW_TASK starts GSMCallActivity in a new task rather than on top of the calling
			// activity's stack.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		}
		else if (action == CallType.TEXT_OUT) // per minute SMS w/ device SMS services
		{
			// Both branches open the same chats-only timeline; the null case reloads the contact
			// once more before reading its user id.
			if (contact.getUserId() == null)
			{
				contact.buildFromDatabase(contact.getContactId());
				ContactsActionsHelper.startTimelineForUser(contact.getUserId(), activity, TimelineAdapter.TimelineFilter.CHATS_ONLY, contact.getDisplayName());
			}
			else
			{
				ContactsActionsHelper.startTimelineForUser(contact.getUserId(), activity, TimelineAdapter.TimelineFilter.CHATS_ONLY, contact.getDisplayName());
			}
		}
	}

	// update the favorites widgets now
	public static void updateWidgets()
	{
		Context context = KandyApplication.getInstance().getAppContext();
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		// A fresh widget layout is pushed to every WidgetProvider instance. The loop then tells
		// each instance that its R.id.words collection has changed, so it fetches its items again.
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget);
		appWidgetManager.updateAppWidget(new ComponentName(context, WidgetProvider.class), rv);

		for (int appWidgetId : AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProvider.class)))
		{
			AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(appWidgetId, R.id.words);
		}
	}

	/**
	 * GSM_VOICE_CALL shares the fring-out icon. FRING_GROUP_CALL, TEXT_OUT and any other unlisted
	 * type fall through to the plain call icon.
	 */
	public static int getActionIconRes(@NonNull final CallType callType)
	{
		switch (callType)
		{
			case FRING_CHAT:
				return R.drawable.widget_contact_action_text;
			case FRING_OUT_CALL:
				return R.drawable.widget_contact_action_fout;
			case FRING_VOICE_CALL:
				return R.drawable.widget_contact_action_call;
			case FRING_VIDEO_CALL:
				return R.drawable.widget_contact_action_video;
			case EMAIL:
				return R.drawable.all_contacts_icon_email_normal;
			case GSM_VOICE_CALL:
				return R.drawable.widget_contact_action_fout;
			case FRING_GROUP_CALL:
			default:
				return R.drawable.widget_contact_action_call;
		}
	}

}

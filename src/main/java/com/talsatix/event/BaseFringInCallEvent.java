/*
 * Handles the click action for an incoming call event on the FringIn route. When the feature flag
 * featureShow_call_methos_dialog_for_fringin is on, startAction keeps the activity and opens a
 * dialog of call methods. onOptionSelected later dials with the chosen method from that stored
 * activity. When the flag is off, it calls the peer's number straight away through
 * TServiceId.EfringOut. The event reports itself as incoming with route flag FIRST_MODE.
 */
package com.talsatix.event;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.camera.CallType;
import com.talsatix.camera.RouteFlags;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.ContactsActionsHelper;
import com.talsatix.helpers.CallHelper;
import com.talsatix.helpers.ContactLookupHelper;
import com.talsatix.ui.widget.CustomDialogFragment;
import com.talsatix.util.PermissionUtils;
import com.talsatix.log.LogManager;
import com.tortanor.ui.BaseKandyActivity;

import java.util.HashMap;

/**
 * This call is FringIn incoming call event created when a call was attempted in "Fring in" mode
 */
public abstract class BaseFringInCallEvent extends CallEvent implements CustomDialogFragment.ItemClickListener
{
	/**
	 * Tags the method dialog so onOptionSelected can recognise its answer; the case label there
	 * repeats the value 10.
	 */
	private final int requestCode = 10;
	@Nullable
	protected BaseKandyActivity activity = null;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void startAction(@NonNull BaseKandyActivity activity)
	{
		if (FeatureConfig.getBoolean2("featureShow_call_methos_dialog_for_fringin"))
		{
			// Stored for onOptionSelected, which runs after the dialog answers and needs an
			// activity to dial from.
			this.activity = activity;
			HashMap<Integer, String> list = new HashMap<Integer, String>();

			String from = buddy.getUserId().toString();
			// The in-app voice option is listed only when the caller's id passes isFringNumber;
			// the other two options are always listed. Keys are CallType codes so that the answer
			// can be turned back into a type.
			if (ContactLookupHelper.isFringNumber(from))
				list.put(GsmContact.CallType.FRING_VOICE_CALL.toInt(), activity.getString(R.string.method_fring));
			list.put(GsmContact.CallType.FRING_OUT_CALL.toInt(), activity.getString(CallHelper.getFringOutLogTitleRes(from)));
			list.put(GsmContact.CallType.GSM_VOICE_CALL.toInt(), activity.getString(R.string.method_gsm));

			CustomDialogFragment.createForListener(list, requestCode, this, activity.getString(R.string.buddy_select_method)).show(activity.getSupportFragmentManager(), null);
		} else
		{
			final String name = buddy.getUserId().getName();
			ContactsActionsHelper.callNumber(new GsmContact(new UserId(name, TServiceId.EfringOut)) , TServiceId.EfringOut, activity, name, activity.getSupportFragmentManager());
		}

	}

	@Override
	public void onOptionSelected(int typeOrdinal, int requestCode)
	{
		switch (requestCode)
		{
			case 10:
			{
				// typeOrdinal is converted back with CallType.fromInt, mirroring the toInt keys
				// the dialog list was built with.
				GsmContact.CallType type = GsmContact.CallType.fromInt(typeOrdinal);
				final String name = buddy.getUserId().getName();
				switch (type)
				{
					case GSM_VOICE_CALL:
						CallHelper.callNumberDefault(name, activity);
						return;
					case FRING_OUT_CALL :
						ContactsActionsHelper.callNumber(new GsmContact(new UserId(name, TServiceId.EfringOut)) , TServiceId.EfringOut, activity, name, activity.getSupportFragmentManager());
						return;
					case FRING_VOICE_CALL:
						long id = ContactLookupHelper.getDeviceContactIdByPhone(name, null);
						String displayName = null;
						// Without contacts permission no lookup is done, and the call starts with
						// a null display name.
						if (!PermissionUtils.hasPermission("android.permission.READ_CONTACTS"))
						{
							LogManager.logger.e("ContactHelper:getDisplayNameByDeviceId no READ_CONTACTS permission");
						} else
						{
							final Cursor cs = KandyApplication.getInstance().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, "_id=?", new String[] { String.valueOf(id) }, null);
							boolean contactExist = cs.getCount() > 0;
							if (!contactExist)
							{
								LogManager.logger.e("GSMContact::initFromCursor cursor is empty");
							}
							// If several rows match, the last row's name wins; an empty cursor
							// leaves displayName null.
							while (cs.moveToNext())
							{
								displayName = cs.getString(cs.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
							}
							cs.close();
						}
						// Changes the buddy's own UserId to EOFServiceId before starting the call,
						// so the event's buddy keeps that service id afterwards.
						buddy.getUserId().setServiceId(TServiceId.EOFServiceId);
						ContactsActionsHelper.startCall(new GsmContact(buddy.getUserId(), displayName), activity, false);
				}
				return;
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getCallState()
	{
		return RouteFlags.FIRST_MODE;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected abstract CallType getCallType();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean isIncoming()
	{
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getIconRes()
	{
		return R.drawable.call_log_call_in;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getSubtitleRes()
	{
		return R.drawable.storyline_fringin_selector;
	}
}

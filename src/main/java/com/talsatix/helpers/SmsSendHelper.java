package com.talsatix.helpers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.talsatix.GsmContact;
import com.talsatix.ChatManager;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.TServiceId;
import com.talsatix.chat.ChatAckStatus;
import com.talsatix.chat.ChatMessageItem;
import com.talsatix.comm.AndroidDeviceConnectivityMonitor;
import com.talsatix.comm.FringConnectionManager;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.db.phones.EventsTable;
import com.talsatix.event.ChatMessage;
import com.talsatix.log.LogManager;
import com.talsatix.ui.widget.BaseAlertDialogFragment;
import com.tortanor.ui.BaseKandyActivity;

import java.util.ArrayList;

/**
 * Helper methods for sending SMS
 *
 */
public final class SmsSendHelper
{

	/**
	 * Send user chat message (s) via SMS when they can't be sent over the network.
	 *
	 * @return true if the messages were handled here (sent as SMS or a dialog was shown)
	 */
	public static boolean sendOrPromptNative(@NonNull final FragmentActivity activity, @NonNull final ArrayList<ChatMessageItem> items,
											 @NonNull final GsmContact contact)
	{
		// With this flag on, the cellular-only branch below is never consulted, even when its own
		// flag is also on.
		if (FeatureConfig.getBoolean2("featureEnable_sendRegularSMSOnNoNetwork"))
		{
			// The messages stay on the network path only when wifi-only mode is enabled and a
			// connection exists; every other state sends them as SMS here.
			if (!(FringConnectionManager.isWifiOnlyEnabled() && KandyApplication.getInstance().getConnectionManager().hasNetworkConnection()))
			{
				// no usable data connection, fall back to native SMS
				sendAsNativeSms(activity, items, contact);
				return true;
			}
		}
		else if (FeatureConfig.getBoolean2("cellularData_useNativeChatsOnly") && AndroidDeviceConnectivityMonitor.isMobileConnected())
		{
			// restartAllowed works as a one-shot switch here. The first send in this state shows
			// the dialog, and later sends go straight to SMS while the flag stays false.
			if (KandyApplication.restartAllowed)
			{
				KandyApplication.restartAllowed = false;
				showNativeChatsOnlyDialog(activity, items, contact);
			}
			else
			{
				sendAsNativeSms(activity, items, contact);
			}
			// Both branches have taken over the messages, so the caller must not send them over
			// the network as well.
			return true;
		}

		return false;
	}

	/**
	 * Inform the user about the transition to native chats-only, then send the messages as SMS.
	 */
	public static void showNativeChatsOnlyDialog(@NonNull final FragmentActivity activity, @Nullable final ArrayList<ChatMessageItem> items,
												 @NonNull final GsmContact contact) {
		// Cleared here too, so calling this method directly also stops the dialog from being shown
		// again.
		KandyApplication.restartAllowed = false;
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
		alertBuilder.setTitle(R.string.cellular_data_use_native_chats_only_dialog_title);
		alertBuilder.setMessage(R.string.cellular_data_use_native_chats_only_dialog_message);
		alertBuilder.setPositiveButton(R.string.ok_label,  new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(@NonNull final DialogInterface dialog, final int which)
			{
				// When items is null the dialog only informs and nothing is sent.
				if (items != null)
				{
					sendAsNativeSms(activity, items, contact);
				}
				dialog.dismiss();
			}
		});
		alertBuilder.create().show();
	}

	/**
	 * Check that all messages are plain text, since rich content can't be sent over SMS.
	 * Optionally shows a warning dialog when a message isn't plain text.
	 */
	public static boolean showTextOverSmsWarning(@NonNull final BaseKandyActivity activity, @NonNull final ArrayList<ChatMessageItem> items, boolean show)
	{
		boolean result = true;
		// The loop stops at the first item that fails the check, so at most one warning dialog is
		// shown per call.
		for (ChatMessageItem item : items)
		{
			if (!"text/plain".equals(item.getMimeType()))
			{
				if (show)
				{
					FragmentManager manager = activity.getSupportFragmentManager();
					BaseAlertDialogFragment dialog = BaseAlertDialogFragment.createWithTitle(-1);
					dialog.setShowCancel(false);
					dialog.setMessageResId(R.string.sending_reach_text_over_sms_is_not_allowed);
					// show() can throw IllegalStateException once the activity state is saved. The
					// dialog is then skipped and only logged, and the result is still false.
					try
					{
						dialog.show(manager, "dialog");
					}
					catch (IllegalStateException e)
					{
						LogManager.logger.logWarning("ContactsActionsHelper:showFailedToChangeUserBlockState failed to show dialog " + e);
					}
				}
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * Send message(s) as SMS and update timeline.
	 */
	public static void sendAsNativeSms(@NonNull final FragmentActivity activity, @NonNull final ArrayList<ChatMessageItem> items, @NonNull final GsmContact contact)
	{
		for (ChatMessageItem item : items)
		{
			// One SMS per item, addressed to the contact's user id name, in list order.
			SmsHelper.sendSms(contact.getUserId().getName(), item.getData(), activity);

			// With timeline saving on, each item is also passed to IMManager and its stored status
			// is set to SENT_BY_SMS.
			if (FeatureConfig.getBoolean2("featureEnable_saveNativeSMSsToTimeline"))
			{
				EventsTable eventsTable = (EventsTable) KandyApplication.getInstance().getDataBase().getTable(EventsTable.eventsTable);
				KandyApplication.getInstance().getImManager();
				TServiceId serviceId = ContactLookupHelper.getServiceIdForContact(contact);
				ChatManager.sendMessage(serviceId, contact, item);
				eventsTable.updateSingleMsgStatus(item.uuid.toString(), ChatMessage.MessageStatus.SENT_BY_SMS, ChatAckStatus.OK);
			}
		}
	}
}

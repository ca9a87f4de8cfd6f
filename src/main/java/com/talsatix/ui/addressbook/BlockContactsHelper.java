/*
 * Wraps the SDK address-book block list for single contacts. fetchBlockedContacts resolves the
 * returned addresses into contacts and stores them through setCachedContacts. isBlockedContact
 * answers only from that stored list, so its answer reflects the last stored fetch. blockContact
 * and unblockContact each send one contact's address, and their handlers start a fresh fetch
 * before notifying the caller. showUnblockPrompt, used by isChatAllowed and isCallAllowed, offers
 * to unblock a blocked contact. showUnblockFailedDialog offers the unblock again after each
 * failure until it succeeds or the user cancels.
 */
package com.talsatix.ui.addressbook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixroto.kandy.api.KandySdk;
import com.ixroto.kandy.api.services.addressbook.BlockedContactsCallback;
import com.ixroto.kandy.api.services.addressbook.UnblockResultCallback;
import com.ixroto.kandy.api.services.calls.UserAddress;
import com.ixroto.kandy.api.services.events.OperationCallback;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.UserId;
import com.talsatix.UserIdConverter;
import com.talsatix.ContactFactory;
import com.talsatix.helpers.DialogHelper;
import com.talsatix.log.LogManager;
import com.talsatix.ui.widget.BaseAlertDialogFragment;

import java.util.ArrayList;
import java.util.List;

public final class BlockContactsHelper {

	/**
	 * Receives either the resolved block list or the reason code and message that the
	 * failure-shaped handler was given.
	 */
	public interface BlockListCallback {
		void onBlockListLoaded(List<GsmContact> blockContacts);
		void onBlockListFailed(int reason, String errorMsg);
	}
	
	/**
	 * Receives the two address lists from the unblock handler, or its reason code and message.
	 */
	public interface UnblockCallback {
		void onUnblockSucceeded(List<UserAddress> unblockedContacts, List<UserAddress> notFoundContacts);
		void onUnblockFailed(int reason, String errorMsg);
	}
	
	/**
	 * blockContact calls onConfirm after its no-argument handler runs and onCancel after its
	 * reason-and-message handler runs.
	 */
	public interface ConfirmationListener {
		void onConfirm();
		void onCancel();
	}
	
	/**
	 * callback may be null. The block and unblock handlers pass null when they only need the
	 * stored list refreshed.
	 */
	public static void fetchBlockedContacts(@Nullable final BlockListCallback callback) {
		LogManager.info("FringBlockContactsHelper:getBlockContactsAsync: ");

		KandySdk.getServices().getAddressBook().a(new BlockedContactsCallback() {

			// A null list is treated as empty, so the stored list becomes empty rather than being
			// left as it was. Each address is converted to a UserId, resolved to a contact, and
			// given that id.
			@Override
			public void a(@Nullable List<UserAddress> blockedContacts) {

				LogManager.info("FringBlockContactsHelper:onRequestSucceded: blockContacts: "
										+ blockedContacts);
				ArrayList<GsmContact> contacts = new ArrayList<>();
				for (UserAddress uri : blockedContacts != null ? blockedContacts : new ArrayList<UserAddress>()) {
					UserId userId = UserIdConverter.fromKandyRecord(uri);
					GsmContact c = ContactFactory.resolveContact(userId, null);
					c.setUserId(userId);
					contacts.add(c);
				}

				// The list is stored before notifying, so isBlockedContact already sees the new
				// list inside onBlockListLoaded.
				KandyApplication.getInstance().setCachedContacts(contacts);
				if (callback != null) {
					callback.onBlockListLoaded(contacts);
				}
			}
			
			// Reports the reason and message only; the stored list is left unchanged.
			@Override
			public void a(int reason, String errorMsg) {
				LogManager.info("FringBlockContactsHelper:onRequestFailed: responseCode: "
										+ reason + " err: " + errorMsg);
				if (callback != null) {
					callback.onBlockListFailed(reason, errorMsg);
				}
			}
		});
	}
	
	/**
	 * A linear scan that compares with UserId.equals. A null userId or a null stored list gives
	 * false.
	 */
	public static boolean isBlockedContact(@Nullable final UserId userId) {

		if (userId == null) {
			LogManager.debug("FringBlockContactsHelper:isBlockedContact:  userId = " + userId);
			return false;
		}

		ArrayList<GsmContact> blockContacts = KandyApplication.getInstance().getCachedContacts();
		if (blockContacts == null) {
			LogManager.debug("FringBlockContactsHelper:isBlockedContact:  blockContacts = " + blockContacts);
			return false;
		} else {
			for (GsmContact contact : blockContacts) {
				if (contact != null && userId.equals(contact.getUserId())) {
					return true;
				}
			}
		}

		return false;
	}
	
	/**
	 * A contact without a UserId counts as not blocked.
	 */
	public static boolean isBlockedContact(@Nullable final GsmContact contact) {

		if (contact == null || (contact != null && contact.getUserId() == null)) {
			LogManager.debug("FringBlockContactsHelper:isBlockedContact:  contact = " + contact);
			return false;
		}

		return isBlockedContact(contact.getUserId());
	}
	
	/**
	 * A null contact is logged and ignored, and the listener is never called.
	 */
	public static void blockContact(@Nullable GsmContact contact, @Nullable final ConfirmationListener listener) {
		if (contact == null) {
			LogManager.error("FringBlockContactsHelper:blockContactRequest: contact: " + contact);
			return;
		}
		ArrayList<UserAddress> userList = new ArrayList<UserAddress>();
		userList.add(UserIdConverter.toKandyRecord(contact.getUserId()));
		
		KandySdk.getServices().getAddressBook().a(userList, new OperationCallback() {

			@Override
			public void a() {
				// Starts a refresh of the stored block list, then confirms to the listener.
				LogManager.info("FringBlockContactsHelper:onRequestSucceded: ");
				fetchBlockedContacts(null);
				if (listener != null) {
					listener.onConfirm();
				}
				
			}
			
			@Override
			public void a(int reason, String errorMsg) {
				LogManager.error("FringBlockContactsHelper:onRequestFailed: responseCode: "
										+ reason + " err: " + errorMsg);
				if (listener != null) {
					listener.onCancel();
				}
			}
		});
	}
	
	/**
	 * Mirrors blockContact: a null contact is ignored and the callback is never called.
	 */
	public static void unblockContact(@Nullable GsmContact contact, @Nullable final UnblockCallback callback) {
		if (contact == null) {
			LogManager.error("FringBlockContactsHelper:unBlockContactRequest: contact: " + contact);
			return;
		}
		ArrayList<UserAddress> userList = new ArrayList<UserAddress>();
		userList.add(UserIdConverter.toKandyRecord(contact.getUserId()));

		KandySdk.getServices().getAddressBook().a(userList, new UnblockResultCallback() {

			@Override
			public void a(List<UserAddress> supportedContacts, List<UserAddress> notFoundContacts) {

				LogManager.info("FringBlockContactsHelper:onRequestSucceded: unblockContacts: "
						+ supportedContacts + " notFoundContacts: " + notFoundContacts);
				// Refreshes the stored list so that isBlockedContact stops reporting this contact
				// once the new list is stored.
				fetchBlockedContacts(null);
				if (callback != null) {
					callback.onUnblockSucceeded(supportedContacts, notFoundContacts);
				}
			}

			@Override
			public void a(int reason, String errorMsg) {
				LogManager.error("FringBlockContactsHelper:onRequestFailed: responseCode: "
						+ reason + " err: " + errorMsg);
				if (callback != null) {
					callback.onUnblockFailed(reason, errorMsg);
				}
			}
		});
	}

	/**
	 * Returns true when the contact is blocked and the unblock prompt has been posted, and false
	 * when the contact is not blocked. isCallAllowed behaves the same way with a different
	 * message.
	 */
	public static boolean isChatAllowed(@NonNull GsmContact contact, @NonNull Activity activity) {
		return showUnblockPrompt(contact, R.string.unblock_to_send_a_chat_message, activity);
	}

	public static boolean isCallAllowed(@NonNull GsmContact contact, @NonNull Activity activity) {
		return showUnblockPrompt(contact, R.string.unblock_to_place_a_call_message, activity);
	}

	/**
	 * message is a string resource formatted with the contact's name. The method returns right
	 * after posting the dialog; the unblock runs only if the user picks the positive button.
	 */
	private static boolean showUnblockPrompt(@NonNull final GsmContact contact, int message, @NonNull final Activity activity) {
		if (!isBlockedContact(contact)){
			return false;
		}

		DialogHelper.postAlertDialogWithResponse(
				activity,
				null,
				activity.getString(message, contact.getName()),
				R.string.unblock_contact,
				R.string.cancel_label,
				true, new BaseAlertDialogFragment.DialogActionListener() {

					@Override
					public void onPositive() {
						// The progress dialog is shown before the request and dismissed through
						// runOnUiThread in both outcomes, whatever thread delivers the result.
						final ProgressDialog dialog = DialogHelper.showProgressDialog(activity, null, null);
						unblockContact(contact, new BlockContactsHelper.UnblockCallback() {
							@Override
							public void onUnblockSucceeded(List <UserAddress> unblockedContacts,
														   List <UserAddress> notFoundContacts) {
								fetchBlockedContacts(null);
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (dialog != null) {
											dialog.dismiss();
										}
									}
								});
							}

							@Override
							public void onUnblockFailed(int reason, String errorMsg) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (dialog != null) {
											dialog.dismiss();
										}
										// On failure the retry dialog takes over, with a null
										// callback because this prompt has no caller to notify.
										showUnblockFailedDialog(activity, contact,
												null);
									}
								});
							}
						});
					}

					// Negative and neutral choices do nothing, so the contact stays blocked.
					@Override
					public void onNegative() {

					}

					@Override
					public void onNeutral() {

					}
				});

		return true;
	}

	/**
	 * Each failed retry posts this dialog again with the same callback, so the user can keep
	 * retrying until it succeeds or they cancel. The callback hears only of success, never of
	 * failure.
	 */
	public static void showUnblockFailedDialog(@NonNull final Activity activity, final GsmContact contact,
											   @Nullable final BlockContactsHelper.UnblockCallback callback) {

		DialogHelper.postAlertDialogWithResponse(
				activity,
				null,
				activity.getString(R.string.unblock_contact_failed_message),
				R.string.try_again,
				R.string.cancel_label,
				true, new BaseAlertDialogFragment.DialogActionListener() {

					@Override
					public void onPositive() {
						final ProgressDialog dialog = DialogHelper.showProgressDialog(activity, null, null);
						unblockContact(contact, new BlockContactsHelper.UnblockCallback() {
							@Override
							public void onUnblockSucceeded(List <UserAddress> unblockedContacts,
														   List <UserAddress> notFoundContacts) {

								if (callback != null) {
									callback.onUnblockSucceeded(unblockedContacts, notFoundContacts);
								}
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (dialog != null) {
											dialog.dismiss();
										}
									}
								});
							}

							@Override
							public void onUnblockFailed(int reason, String errorMsg) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (dialog != null) {
											dialog.dismiss();
										}
										showUnblockFailedDialog(activity,
												contact, callback);
									}
								});
							}
						});
					}

					@Override
					public void onNegative() {
						
					}

					@Override
					public void onNeutral() {
						
					}
				});
	}

}

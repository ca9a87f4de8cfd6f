/*
 * Defines the state logic behind the chat screen. create picks one of three concrete states from
 * the launch arguments, and the view then forwards lifecycle, menu, activity-result, typing and
 * send calls to that state through the abstract methods. Each state holds the ChatScreenView it
 * was built with, and uses it for context, texting method and UI-thread work. Shared helpers such
 * as refresh, getServiceId and hideKeyboard combine the view's answers with the state's own, such
 * as createSendTask, isGroup and getPanelView.
 */
package com.talsatix.chat;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerTabStrip;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.talsatix.GsmContact;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.util.AppConfig;
import com.talsatix.comm.ServiceSession;
import com.talsatix.contacts.Contact;
import com.talsatix.helpers.ContactLookupHelper;
import com.talsatix.session2.ContactContext;
import com.talsatix.ui.SystemUtils;
import com.talsatix.ui.topbar.MenuTopFragment;
import com.tortanor.ui.TimeLineActivity;

import java.util.ArrayList;

/**
 * Base class for the state-specific logic of the chat screen
 */
public abstract class ChatScreen {
	/**
	 * Final, so a state stays bound to the one view it was created for.
	 */
	protected final ChatScreenView screen;

	/**
	 * New-group arguments win. Otherwise a buddyUserId or USER_ID key picks GroupChatStateHelper,
	 * and anything else, including null args, picks NewTextFragment.
	 */
	@Nullable
	public static ChatScreen create(ChatScreenView screen, @Nullable Bundle args) {
		ChatScreen state;
		if (NewGroupChatStateHelper.isNewGroupChat(args)) {
			state = new NewGroupChatStateHelper(screen, args);
		} else {
			if (args != null && (args.containsKey("buddyUserId") || args.containsKey("USER_ID"))) {
				state = new GroupChatStateHelper(screen);
			} else {
				state = new NewTextFragment(screen);
			}
		}
		return state;
	}
	
	public ChatScreen(ChatScreenView screen) {
		this.screen = screen;
	}

	/**
	 * Each call builds a new task from createSendTask, since an AsyncTask can run only once.
	 * AppConfig.useThreadPoolExecutor chooses the shared thread pool over execute()'s default
	 * executor.
	 */
	public final void refresh() {
		if (AppConfig.useThreadPoolExecutor) {
			createSendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return;
		}
		createSendTask().execute();
	}

	protected final void runOnUi(Runnable runnable) {
		screen.runOnUi(runnable);
	}

	/**
	 * Hides the soft keyboard from the views that can hold focus.
	 */
	protected final void hideKeyboard() {
		// The views come from the subclass's getPanelView, so each state decides which views drop
		// the keyboard.
		SystemUtils.hideKeyboard((InputMethodManager) screen.getContext().getSystemService(Context.INPUT_METHOD_SERVICE), getPanelView());
	}

	@Nullable
	protected final TServiceId getServiceId() {
		TServiceId id;
		// Maps the view's texting method to a service id. FRING_CHAT depends on isGroup, TEXT_OUT
		// is fixed, UNKNOWN asks ContactLookupHelper about the ContactContext contact, and any
		// other method gives null.
		switch (screen.getTextingMethod()) {
			case FRING_CHAT:
				// Group or single is read from this screen's state.
				id = isGroup() ? TServiceId.EfringGroup : TServiceId.EOFServiceId;
				break;
			case TEXT_OUT:
				id = TServiceId.EfringOut;
				break;
			case UNKNOWN:
				id = ContactLookupHelper.getServiceIdForContact(ContactContext.getContact());
				break;
			default:
				id = null;
				break;
		}
		return id;
	}

	/**
	 * Read from the view on every call, so setTextingMethod on the view changes the result.
	 */
	public final TimeLineActivity.TextingMethod getMode() {
		return screen.getTextingMethod();
	}
	
	public abstract void setRootView(ViewGroup view);
	
	/**
	 * Applies behavior to the Kandy topbar based on state. 
	 */
	public abstract void attachTitleFragment(MenuTopFragment top);

	public abstract void setInputExtras(Bundle extras);

	/**
	 * Sends the given list of messages to the destination(s).
	 */
	public abstract void sendMessages(ArrayList<ChatMessageItem> items, @Nullable TServiceId serviceId);
	
	public abstract void setTyping(boolean isTyping);
	
	/**
	 * @return true if handled
	 */
	public abstract boolean handleActivityResult(int requestCode, int resultCode, Intent data);

	public abstract boolean handleContextItem(MenuItem item);

	public abstract void restoreState(Bundle savedInstanceState);
	
	public abstract void saveState(Bundle outState);

	public abstract void resume();

	public abstract void pause();

	public abstract ArrayList<Contact> getContacts();

	@Nullable
	public abstract UserId getUserId();
	
	public abstract String getDidIn();
	
	public abstract boolean isAllFringers();
	
	public abstract View[] getPanelView();
	
	public abstract boolean isGroup();
	
	public abstract boolean hasRecipients();

	public abstract boolean hasMultipleRecipients();

	/**
	 * @return true when a send must first register a new group
	 */
	public abstract boolean isGroupSupported();

	/**
	 * refresh calls this once per run, so each call must return a new, unstarted task.
	 */
	public abstract AsyncTask<Void, Void, Void> createSendTask();

	public abstract ServiceSession getServiceSession();

	public abstract void startCall();
	
	public abstract String getTitle();

	public abstract boolean handleVolumeKey();

	public abstract GsmContact getContact();

	/**
	 * Default false. A state overrides it to report preview mode.
	 */
	public boolean isPreview() {
		return false;
	}
	
	/**
	 * Implemented by the hosting view. runOnUi and executeTask are the only ways the state
	 * classes schedule work onto it.
	 */
	public interface ChatScreenView {

		boolean hasTextToSend();

		boolean isSmsUnavailableOrMediaPending();

		boolean isActivityFinishing();

		Context getContext();

		FragmentManager getFragmentManager();

		TimeLineActivity.TextingMethod getTextingMethod();

		void sendMessages(ArrayList<ChatMessageItem> items, @Nullable TServiceId serviceId);

		void executeTask(Runnable runnable);

		void onChatClosed(UserId userId);

		void runOnUi(Runnable runnable);

		void setTextingMethod(TimeLineActivity.TextingMethod textingMethod);

		void startActivityFromScreen(Intent intent, boolean finish);

		void showNativeOnlyDialog();

		boolean showSmsWarning(ArrayList<ChatMessageItem> items);

		void refreshSendButtons();

		void attachConnectionMonitor();

		boolean sendOrPromptNative(ArrayList<ChatMessageItem> items, GsmContact contact);

		void updateTitleAndSend();

		void startActivityForResultForChat(Intent intent);

		void applyTabFont(PagerTabStrip pagerTabStrip);

		EditText getInputField();

		View getSendButton();

		void setToggleIconVisibility(int visibility);

		void onContactProfileChanged();
	}
}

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
import android.widget.EditText;

import com.talsatix.GsmContact;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.util.AppConfig;
import com.talsatix.comm.ServiceSession;
import com.talsatix.contacts.Contact;
import com.talsatix.helpers.ContactLookupHelper;
import com.talsatix.session2.ContactContext;
import com.talsatix.ui.topbar.MenuTopFragment;
import com.tortanor.ui.TimeLineActivity;

import java.util.ArrayList;

/**
 * Base class for the state-specific logic of the chat screen
 */
public abstract class ChatScreen {
	/**
	 * Owned by the caller; every UI callback from the subclasses goes through it.
	 */
	protected final ChatScreenView screen;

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
	 * A fresh task is created per call because an AsyncTask instance runs only once. From
	 * Honeycomb on, execute() is serial, so the thread pool lets this run alongside other tasks.
	 */
	public final void start() {
		if (AppConfig.useThreadPoolExecutor) {
			createSendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return;
		}
		createSendTask().execute();
	}

	protected final void runOnUi(Runnable runnable) {
		screen.runOnUi(runnable);
	}

	@Nullable
	protected final TServiceId getServiceId() {
		TServiceId id;
		switch (screen.getMode()) {
			case FRING_CHAT:
				// Group or single is read from the shared ContactContext instance, not from this
				// screen.
				id = ContactContext.getInstance().isGroup() ? TServiceId.EfringGroup : TServiceId.EOFServiceId;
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

	public final TimeLineActivity.TextingMethod getMode() {
		return screen.getMode();
	}
	
	public abstract void bindViews(ViewGroup view);
	
	/**
	 * Applies behavior to the Kandy topbar based on state. 
	 */
	public abstract void applyTopBarTitle(MenuTopFragment top);

	public abstract void onFragmentCreated(Bundle outState);

	/**
	 * Sends the given list of messages to the destination(s).
	 */
	public abstract void sendMessage(ArrayList<ChatMessageItem> items, @Nullable TServiceId serviceId);
	
	public abstract void setRichMode(boolean isRichMode);
	
	/**
	 * @return true if handled
	 */
	public abstract boolean handleActivityResult(int requestCode, int resultCode, Intent data);

	public abstract boolean onContextItemSelected(MenuItem item);

	public abstract void restoreState(Bundle savedInstanceState);
	
	public abstract void saveState(Bundle outState);

	public abstract void focusInput();

	public abstract void onPause();

	public abstract ArrayList<Contact> getRecipients();

	@Nullable
	public abstract UserId getSelectedUserId();
	
	public abstract String getSubtitle();	
	
	public abstract boolean isAllFringers();
	
	public abstract View[] getFocusViews();
	
	public abstract boolean isRemoteSession();	
	
	public abstract boolean hasRecipients();

	public abstract boolean hasMultipleRecipients();

	public abstract AsyncTask<Void, Void, Void> createSendTask();

	public abstract ServiceSession getServiceSession();

	public abstract void onSendFinished();
	
	public abstract String getTitle();

	public abstract boolean isMultiSelect();

	public abstract GsmContact getActiveSession();

	public boolean isPreview() {
		return false;
	}
	
	/**
	 * Implemented by the hosting view. runOnUi and postRunnable are the only ways the state
	 * classes schedule work onto it.
	 */
	public interface ChatScreenView {

		public abstract void runOnUi(Runnable runnable);

		public abstract EditText getInputField();

		public abstract void sendMessages(ArrayList<ChatMessageItem> items, @Nullable TServiceId serviceId);

		public abstract Context getContext();

		public abstract void postRunnable(Runnable runnable);

		public abstract TimeLineActivity.TextingMethod getMode();

		public abstract void setMode(TimeLineActivity.TextingMethod fringChat);

		public abstract boolean hasItemsFor(ArrayList<ChatMessageItem> items, GsmContact buddy);

		public abstract boolean validateItems(ArrayList<ChatMessageItem> items);

		public abstract void startActivity(Intent createAddLocation);

		public abstract void startActivity(Intent createChooser, boolean b);

		public abstract void openChat(UserId singletonList);

		public abstract void onPauseView();

		public abstract void clearView();

		public abstract FragmentManager getFragmentManager();

		public abstract View getView();

		public abstract void onResumeView();

		public abstract boolean isVisibleView();

		public abstract boolean isLoaded();

		public abstract void setPagerTabStrip(PagerTabStrip pager_tab_strip);

		public abstract boolean isReady();
		
		public abstract void refresh();

		public abstract void finish();

		public abstract void showMessage(int errorMultimediaNotRecomended);
	}
}

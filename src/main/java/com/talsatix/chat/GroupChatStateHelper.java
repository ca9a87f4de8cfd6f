/*
 * Backs the chat screen for a conversation that already exists, with one buddy or with a group,
 * and drives the ChatScreenView it is given. setInputExtras (or restoreState) has to run first: it
 * fixes the user id, loads the contact through the shared ContactContext, and starts the profile
 * and history requests. The callbacks of those requests later redraw the title, avatar and
 * timeline through runOnUi. setRootView then builds the timeline pager for that user. Sending,
 * calling and refreshing go through the pager's current TimeLineFragment when there is one. resume
 * and pause open and close the chat window in WindowStack for this user.
 */
package com.talsatix.chat;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ixroto.kandy.api.services.events2.ConversationPullCallback;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.ProfileManager;
import com.talsatix.R;
import com.talsatix.SyncEventsManager;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.UserProfile;
import com.talsatix.analytics.CallEvent;
import com.talsatix.camera.CallType;
import com.talsatix.comm.ServiceSession;
import com.talsatix.comm.answer.CallException;
import com.talsatix.comm.messaging.CommHandler;
import com.talsatix.contacts.Contact;
import com.talsatix.db.GroupsTable;
import com.talsatix.log.LogManager;
import com.talsatix.session2.ContactContext;
import com.talsatix.ui.WindowStack;
import com.talsatix.ui.chat.TimeLineFragment;
import com.talsatix.ui.topbar.MenuTopFragment;
import com.talsatix.ui.viewpager.TimeLinePagerAdapter;
import com.tortanor.ui.TimeLineActivity;

import java.util.ArrayList;

/**
 * Chat-screen state for an existing conversation, with one buddy or with a group. The
 * conversation's timeline is shown in a pager, and sends, calls and typing go to that buddy.
 */
public final class GroupChatStateHelper extends ChatScreen {
    /**
     * Read back from ContactContext after each load. It is null until setInputExtras succeeds, and
     * it is the fallback title and the typing target.
     */
    @Nullable
    GsmContact chatContact;
    /**
     * The name given in the extras, replaced by setGroupName or by a loaded profile name. When it
     * is empty, getTitle falls back to the contact.
     */
    @Nullable
    String displayName;
    @Nullable
    private UserId userId;
    /**
     * Taken from the extras and passed on to every contact load and to saved state. It may be
     * null.
     */
    @Nullable
    private String didIn;
    private ViewPager viewPager;
    /**
     * Built in setRootView only once a user id is known. While it is null, getCurrentFragment
     * returns null and sends go straight to the IM manager.
     */
    @Nullable
    private TimeLinePagerAdapter pagerAdapter;

    public GroupChatStateHelper(ChatScreenView screen) {
        super(screen);
    }

    @Override
    public void setInputExtras(@NonNull Bundle extras) {
        // The buddyUserId key is read first, so a bundle from saveState and an intent carrying
        // USER_ID both work.
        String id = extras.containsKey("buddyUserId") ? extras.getString("buddyUserId") : extras.getString("USER_ID");
        try {
            userId = new UserId(id);
            // a group's notice (created, joined, renamed) carries the group's management service;
            // its chat is the group's
            if (GroupsTable.isGroupManagementService(userId.getServiceId())) {
                userId.setServiceId(GroupsTable.getGroupServiceId());
            }
        } catch (CallException e) {
            // The id was rejected, so every field keeps its earlier value and no contact, profile
            // or history load starts.
            LogManager.logger.error("GroupChatStateHelper:setInputExtras: bad user id " + id + " " + e);
            return;
        }
        didIn = extras.getString("buddyUserDidIn");
        displayName = extras.getString("DisplayNameKey");
        String method = extras.getString("IntentTextingMethod");
        if (method != null) {
            // valueOf throws IllegalArgumentException for a name that is not a TextingMethod
            // constant.
            screen.setTextingMethod(TimeLineActivity.TextingMethod.valueOf(method));
        }
        // The contact lives in the shared ContactContext, so it is loaded there first and then
        // read back.
        ContactContext.loadContact(userId, displayName, didIn);
        chatContact = ContactContext.getContact();
        // Both requests answer asynchronously, and their callbacks reach the screen and pager only
        // through runOnUi.
        syncProfile();
        loadEventsHistory();
    }

    @Override
    public void restoreState(@NonNull Bundle savedInstanceState) {
        // Only a bundle that saveState wrote with a user carries this key; otherwise the state set
        // earlier is kept.
        if (savedInstanceState.containsKey("buddyUserId")) {
            setInputExtras(savedInstanceState);
        }
    }

    @Override
    public void saveState(@NonNull Bundle outState) {
        // Written under the keys that setInputExtras reads.
        if (userId != null) {
            outState.putString("buddyUserId", userId.toString());
            outState.putString("buddyUserDidIn", didIn);
            outState.putString("DisplayNameKey", displayName);
        }
    }

    @Override
    public void setRootView(@NonNull ViewGroup root) {
        // The new-chat layout shares this root and is hidden, because the recipient is already
        // known.
        root.findViewById(R.id.new_chat_layout).setVisibility(View.GONE);
        viewPager = (ViewPager) root.findViewById(R.id.timeline_view_pager);
        viewPager.setVisibility(View.VISIBLE);
        PagerTabStrip tabStrip = (PagerTabStrip) root.findViewById(R.id.pager_tab_strip);
        if (tabStrip != null) {
            screen.applyTabFont(tabStrip);
        }
        if (userId != null) {
            // Without a user id the pager is shown with no adapter, so setInputExtras has to come
            // before this call for a timeline to appear.
            pagerAdapter = new TimeLinePagerAdapter(screen.getFragmentManager(), userId);
            viewPager.setAdapter(pagerAdapter);
        }
    }

    /**
     * @return the timeline page on screen, or null before the pager has one
     */
    @Nullable
    public Fragment getCurrentFragment() {
        if (pagerAdapter == null || viewPager == null) {
            return null;
        }
        // The page is looked up at the pager's current position on every call, so it follows the
        // page the user has moved to.
        return (Fragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
    }

    /**
     * A null name drops the cached one, so the title is read from the contact again.
     */
    public void setGroupName(@Nullable String groupName) {
        displayName = groupName;
    }

    @Override
    public void attachTitleFragment(@NonNull MenuTopFragment top) {
        top.setTitle(getTitle());
    }

    @Override
    public String getTitle() {
        // The given or group name comes first, then the contact's name, then the user id's name.
        // With no user at all the title is empty. For example, a buddy with no display name whose
        // contact has a name shows the contact's name.
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }
        if (chatContact != null && !TextUtils.isEmpty(chatContact.getName())) {
            return chatContact.getName();
        }
        return userId == null ? "" : userId.getName();
    }

    @Override
    public void sendMessages(ArrayList<ChatMessageItem> items, @Nullable TServiceId serviceId) {
        // A null service id means the conversation's own service, taken from getServiceId.
        TServiceId sendServiceId = serviceId == null ? getServiceId() : serviceId;
        Fragment fragment = getCurrentFragment();
        // The timeline sends and shows the items; before it exists they go straight out.
        if (fragment instanceof TimeLineFragment) {
            ((TimeLineFragment) fragment).sendMessage(sendServiceId, items);
        } else if (chatContact != null) {
            // With neither a timeline page nor a contact, the items are not sent anywhere.
            KandyApplication.getInstance().getImManager().sendMessage(sendServiceId, chatContact, items, null);
        }
    }

    @Override
    public void setTyping(boolean isTyping) {
        TypingManager.getInstance().sendTyping(chatContact, isTyping);
    }

    // Results and context items of the timeline go to its fragment; this state adds none.
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public boolean handleContextItem(MenuItem item) {
        return false;
    }

    @Override
    public void resume() {
        // Until a user is known, no window is opened and the messaging handler is left as it was.
        if (userId == null) {
            return;
        }
        // The shared contact may have been switched by another screen meanwhile.
        if (!userId.equals(ContactContext.getUserId())) {
            ContactContext.loadContact(userId, displayName, didIn);
            chatContact = ContactContext.getContact();
        }
        // The window is opened on every resume and closed in pause under the same user id.
        WindowStack.getInstance().open(WindowStack.WindowType.Chat, userId, getTitle());
        CommHandler.getInstance().setUserId(userId);
    }

    @Override
    public void pause() {
        if (userId != null) {
            WindowStack.getInstance().close(WindowStack.WindowType.Chat, userId);
        }
    }

    @Override
    public ArrayList<Contact> getContacts() {
        ArrayList<Contact> contacts = new ArrayList<>();
        if (userId != null) {
            // A contact id of -1 is passed when no contact has been loaded.
            Contact contact = new Contact(getTitle(), userId.getName(), "", chatContact == null ? -1 : chatContact.getContactId());
            contact.userId = userId;
            contacts.add(contact);
        }
        return contacts;
    }

    @Override
    @Nullable
    public UserId getUserId() {
        return userId;
    }

    @Override
    @Nullable
    public String getDidIn() {
        return didIn;
    }

    @Override
    public boolean isAllFringers() {
        // A group always counts as all app users. A single buddy counts only while the contact
        // reports being online, and createSendTask uses this to choose FRING_CHAT over TEXT_OUT.
        return isGroup() || (chatContact != null && chatContact.isOnline());
    }

    @Override
    public View[] getPanelView() {
        return new View[]{screen.getInputField()};
    }

    @Override
    public boolean isGroup() {
        // setInputExtras maps the group management service to the group service, so a group's
        // notices also count as that group.
        return userId != null && GroupsTable.getGroupServiceId().equals(userId.getServiceId());
    }

    @Override
    public boolean hasRecipients() {
        return userId != null;
    }

    @Override
    public boolean hasMultipleRecipients() {
        return isGroup();
    }

    // An existing group is already registered.
    @Override
    public boolean isGroupSupported() {
        return false;
    }

    @Override
    public AsyncTask<Void, Void, Void> createSendTask() {
        return new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // A method the user already picked is kept.
                if (screen.getTextingMethod() == null || screen.getTextingMethod() == TimeLineActivity.TextingMethod.UNKNOWN) {
                    // For example, with no method chosen yet, a single offline buddy gets TEXT_OUT
                    // and a group gets FRING_CHAT.
                    screen.setTextingMethod(isAllFringers() ? TimeLineActivity.TextingMethod.FRING_CHAT : TimeLineActivity.TextingMethod.TEXT_OUT);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // onPostExecute runs on the UI thread, so the title and send buttons are redrawn
                // after the method has been set.
                screen.updateTitleAndSend();
                screen.refreshSendButtons();
            }
        };
    }

    @Override
    public ServiceSession getServiceSession() {
        // TEXT_OUT reports the SMS reason. Any other method, including null or UNKNOWN, reports
        // the chat-text reason.
        return new ServiceSession(screen.getTextingMethod() == TimeLineActivity.TextingMethod.TEXT_OUT ? CallEvent.RECONNECT_REASON_SMS : CallEvent.RECONNECT_REASON_FRING_TEXT) {
            @Override
            public void onRetry() {
                // A retry hands the connection back to the screen's monitor.
                screen.attachConnectionMonitor();
            }

            @Override
            public void onSessionCreated() {
                // Once reconnected, the held items are sent again.
                screen.sendMessages(getChatItems(), getServiceId());
            }
        };
    }

    @Override
    public void startCall() {
        Fragment fragment = getCurrentFragment();
        // No call is placed while no timeline page is shown.
        if (fragment instanceof TimeLineFragment) {
            ((TimeLineFragment) fragment).startCall(CallType.AUDIO);
        }
    }

    /**
     * The call key calls a single buddy; a group has no one number to call.
     */
    @Override
    public boolean handleVolumeKey() {
        // False tells the caller the key was not used, both for a group and before the timeline
        // page exists.
        if (isGroup() || !(getCurrentFragment() instanceof TimeLineFragment)) {
            return false;
        }
        startCall();
        return true;
    }

    @Override
    @Nullable
    public GsmContact getContact() {
        return chatContact;
    }

    /**
     * Loads the buddy's profile; a changed name and avatar are shown when it arrives.
     */
    private void syncProfile() {
        // This is reached only after a user id has been parsed, so userId is set here.
        ProfileManager.getInstance().loadUserProfileImage(userId, new ProfileManager.ProfileCallback() {
            @Override
            public final void onProfileLoadedWithChange(@Nullable UserProfile kandyUserProfile, boolean isChanged) {
                // The contact and title are touched only for a changed profile when there is a
                // contact to update.
                if (isChanged && kandyUserProfile != null && chatContact != null) {
                    LogManager.debug("TimelineChatStateHelper:syncProfile():getUserProfileByUserId():onRequestSucceeded() isChanged: " + isChanged);
                    chatContact.setFringRecord(kandyUserProfile);
                    String userName = chatContact.getDisplayName2();
                    // The loaded name replaces the stored one only when that is null or empty.
                    if (TextUtils.isEmpty(userName)) {
                        chatContact.setDisplayName(kandyUserProfile.getUserProfileName());
                        // displayName is refreshed so that getTitle shows the loaded name first.
                        displayName = chatContact.getDisplayName();
                    }
                    // Posted through the screen, so the title is redrawn on the UI thread.
                    screen.runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            screen.updateTitleAndSend();
                        }
                    });
                }
            }

            @Override
            public final void onFailure(int code, String reason) {
                LogManager.error("TimelineChatStateHelper:synUserProfile:getUserProfileByUserId(...):onRequestFailed() errorCode : " + code + " " + reason);
            }

            @Override
            public final void onProfileLoaded(UserProfile userProfile) {
                LogManager.debug("TimelineChatStateHelper:synUserProfile:getUserProfileByUserId(...):onMediaDeleted()");
                // A loaded profile and a downloaded media uri both only redraw the avatar; neither
                // updates the title.
                runOnUi(avatarRefresh);
            }

            @Override
            public final void onSuccess(Uri mediaUrl) {
                super.onSuccess(mediaUrl);
                LogManager.debug("TimelineChatStateHelper:synUserProfile:getUserProfileByUserId(...):onMediaDownloadSucceed(): uri: " + mediaUrl);
                runOnUi(avatarRefresh);
            }
        });
    }

    // Runs on the UI thread to redraw the avatar.
    private final Runnable avatarRefresh = new Runnable() {
        @Override
        public void run() {
            screen.onContactProfileChanged();
        }
    };

    /**
     * Pulls the conversation's history from the server, then redraws the timeline.
     */
    private void loadEventsHistory() {
        // The boolean overload below reports success; the int and string overload reports failure.
        SyncEventsManager.getInstance().pullConversation(userId, new ConversationPullCallback() {
            @Override
            public final void a(boolean endOfEvents) {
                LogManager.debug("TimelineChatStateHelper.loadEventsHistory().new KandyPullHistoryEventsListner() {...}:onResponseSucceded: endOfEvents=" + endOfEvents);
                // Posted to the UI thread, because the pager's fragment is touched there.
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        // The page is looked up when the runnable runs, so a pager built after the
                        // pull started is still refreshed.
                        Fragment fragment = getCurrentFragment();
                        if (fragment instanceof TimeLineFragment) {
                            ((TimeLineFragment) fragment).refreshTimeLine();
                        }
                    }
                });
                // Conversations are refreshed even when no timeline is shown.
                KandyApplication.getInstance().getImManager().refreshConversations();
            }

            @Override
            public final void a(int responseCode, String err) {
                // This overload only logs; the timeline is not told.
                LogManager.debug("TimelineChatStateHelper.loadEventsHistory().new KandyPullHistoryEventsListner() {...}:onRequestFailed:  responseCode = " + responseCode + " err = " + err);
            }
        });
    }
}

/*
 * Extends the new-text screen for starting group chats. While every recipient is a fringer and
 * there is room for more, it adds a chip that opens SelectContactActivity with the current
 * selection. It creates the group through GroupManager once there are at least two recipients, and
 * sends to the group conversation in that case. Whether to reopen the picker is carried through
 * the saved-state bundle: the flag is read into pendingContactsSelector, and setRootView acts on
 * it once the views exist. After a send, onSendDone picks between opening a conversation and
 * reloading contacts.
 */
package com.talsatix.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.talsatix.ContactFactory;
import com.talsatix.GroupManager;
import com.talsatix.GroupRecord;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.StatusListener;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.Contact;
import com.talsatix.db.GroupsTable;
import com.talsatix.log.LogManager;
import com.talsatix.ui.addressbook.ContactListAdapter;
import com.tortanor.ui.SelectContactActivity;
import com.tortanor.ui.TimeLineActivity;

import java.util.ArrayList;
import java.util.List;

public final class NewGroupChatStateHelper extends NewTextFragment {

    /**
     * Read once per instance. With a value of 10, the chip shows at 9 recipients but not at 10.
     */
    private final int maxParticipants = FeatureConfig.getInt("groupChat_maxParticipants");
    /**
     * Set from outside through setConversation. It must be non-null before sendToRecipients runs
     * with several recipients; openConversation falls back to the base class when it is null.
     */
    private GroupRecord conversation;
    private View recipientLayout2;
    /**
     * When true, the picker opens on the next setRootView call. This is the value saveState writes
     * to the bundle.
     */
    private boolean pendingContactsSelector = false;
    /**
     * Read only in the constructor and passed to the picker as an intent extra.
     */
    private boolean openContactsSelector;

    public NewGroupChatStateHelper(ChatScreen.ChatScreenView view, @Nullable Bundle savedInstanceState) {
        super(view);

        if (savedInstanceState != null) {
            restoreState2(savedInstanceState);
            // The same bundle key feeds both flags: restoreState2 fills pendingContactsSelector,
            // and this line fills openContactsSelector.
            openContactsSelector = savedInstanceState.getBoolean("new_group_chat_open_contacts_selector");
        }
    }

    @Override
    protected void layoutChips(@NonNull LinearLayout contactsLayout, @NonNull ArrayList<View> chips, @NonNull Context context, @NonNull View recipientLayout) {

        if (hasRecipients() && isAllFringers() && recipients.size() < maxParticipants) {
            // One recipient gives the create-group label; two or more give the add-anyone-else
            // label.
            View addUserChip = createChip(hasMultipleRecipients() ? context.getString(R.string.text_timeline_group_add_anyone_else) : context.getString(R.string.text_timeline_group_create_group));
            addUserChip.setBackgroundResource(R.color.new_text_add_user_background);
            chips.add(addUserChip);

            addUserChip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openContactPicker();
                }
            });
        }

        // The extra chip goes into the list before the base class receives it, so it is laid out
        // with the recipient chips.
        super.layoutChips(contactsLayout, chips, context, recipientLayout);
    }

    @Override
    protected void openContactPicker() {
        Context context = screen.getContext();
        Intent intent = new Intent(context, SelectContactActivity.class);
        intent.putExtra("CONTACTS_VIEW", ContactListAdapter.DisplayMode.FRING_CONTACTS.toString());
        intent.putExtra("selectContactType", SelectContactActivity.SelectContactType.NEW_MESSAGE.toString());
        intent.putExtra("NewChatSelectContact", true);
        // Sends the database ids of the current recipients, in recipient order.
        intent.putExtra("selectedContacts", getRecipientContactIds());
        intent.putExtra("selectContactFromRemoteAB", showRemoteOnly);
        intent.putExtra("new_group_chat_open_contacts_selector", openContactsSelector);

        LogManager.logger.debug("NewGroupChatStateHelper: startActivityForResult");
        screen.startActivityForResultForChat(intent);
    }

    @Override
    public void restoreState(@NonNull Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        restoreState2(savedInstanceState);
    }

    private void restoreState2(@NonNull Bundle savedInstanceState) {
        // The key check leaves the current value alone when the bundle has no entry, instead of
        // resetting it to getBoolean's default of false.
        if (savedInstanceState.containsKey("new_group_chat_open_contacts_selector")) {
            pendingContactsSelector = savedInstanceState.getBoolean("new_group_chat_open_contacts_selector");
        }
    }

    @Override
    public void setRootView(@NonNull ViewGroup mainView) {
        super.setRootView(mainView);

        // Looked up here because onSendDone uses it, so setRootView has to run before any send
        // finishes.
        recipientLayout2 = mainView.findViewById(R.id.new_text_recipient_layout);

        if (FeatureConfig.getBoolean2("feature_hide_contact_selection_in_new_group_view")) {
            addContactButton.setVisibility(View.GONE);
        }
        // The picker opens only once the root view and its buttons exist. The flag is then
        // cleared, so later setRootView calls do not open the picker again.
        if (pendingContactsSelector) {
            openContactPicker();
            pendingContactsSelector = false;
        }
    }

    public void setConversation(GroupRecord conversation) {
        this.conversation = conversation;
    }

    public void registerGroup(@Nullable StatusListener statusListener) {
        LogManager.logger.debug(("NewGroupChatStateHelper:createGroup:  "));
        // Needs two or more recipients. Otherwise error 100 is reported to the listener, if any,
        // and no group is created.
        if (!hasMultipleRecipients()) {
            if (statusListener != null) {
                statusListener.onErrorMessage(100, "empty participants list");
            }
            return;
        }

        List<UserId> userIds = new ArrayList<UserId>(recipients.size());

        // A recipient without a userId is logged and left out, so the group can end up with fewer
        // members than there are recipients.
        for (Contact recipient : recipients) {
            if (recipient.userId != null) {
                userIds.add(recipient.userId);
            } else {
                LogManager.logger.error(("NewGroupChatStateHelper:createGroup:  should NOT HAPPEN! this user isnt fringer! " + recipient));
            }
        }

        GroupManager gm = GroupManager.getInstance();
        // The listener, which may be null, is passed on unchanged for the result of creating the
        // group.
        gm.createGroup(userIds, statusListener);
    }

    @Override
    public void saveState(@NonNull Bundle outState) {
        super.saveState(outState);

        // This saves pendingContactsSelector, not openContactsSelector. Both are filled from this
        // key on restore.
        outState.putBoolean("new_group_chat_open_contacts_selector", pendingContactsSelector);
    }

    @Override
    protected void onSendDone() {
        // With recipients and at least one non-fringer, the conversation opens. With no
        // recipients, loadContacts(false) runs. With only fringer recipients and smsOnly false,
        // loadContacts(true) runs. With smsOnly true, nothing is loaded.
        if (!isAllFringers() && hasRecipients()) {
            //at least one recipient is not fringer, so we have to open the conversation with current recipient
            openConversation();
        }
        else {
            if (!hasRecipients()){
                //no recipients selected. open the all contact page
                loadContacts(false);
            }
            else {
                if (!smsOnly){
                    loadContacts(true);
                }
            }

        }

        // INVISIBLE keeps the layout's space while recipients exist; with none, the layout is
        // visible again.
        recipientLayout2.setVisibility((hasRecipients())?View.INVISIBLE:View.VISIBLE);
    }

    @Override
    protected void openConversation() {
         if (conversation==null){
             super.openConversation();
             return;
         }

        LogManager.logger.debug(("NewGroupChatStateHelper:onMessageSent: "));

        String groupName = conversation.getUserId().getName();

        Intent intent = new Intent(screen.getContext(), TimeLineActivity.class);

        // Builds the group's id from the record's name and the group service id, then opens the
        // timeline with the rename option turned on.
        UserId userId = new UserId(groupName, GroupsTable.getGroupServiceId());
        intent.putExtra("buddyUserId", userId.toString());
        intent.putExtra("IntentTextingMethod", screen.getTextingMethod().toString());

        intent.putExtra("show_change_group_name", true);

        screen.startActivityFromScreen(intent, false);
    }

    public static boolean isNewGroupChat(@Nullable Bundle bundle) {
        // False when the bundle is null, when the key is missing or when the stored value is
        // false.
        return bundle != null && bundle.containsKey("new_group_chat") && bundle.getBoolean("new_group_chat");
    }

    @Override
    protected void sendToRecipients(TServiceId serviceId, ArrayList<ChatMessageItem> messages) {
        // With several recipients, the message is sent once to the group contact resolved from the
        // conversation's user id. A single recipient goes through the base class send instead.
        if (hasMultipleRecipients()){
            GsmContact contact = ContactFactory.resolveContact(conversation.getUserId(), null);
            contact.buildFromUserId(conversation.getUserId());

            KandyApplication.getInstance().getImManager().sendMessage(serviceId, contact, messages, null);
        }
        else {
            super.sendToRecipients(serviceId, messages);
        }
    }

    @NonNull
    private ArrayList<Long> getRecipientContactIds() {
        ArrayList<Long> contactIds = new ArrayList<Long>(recipients.size());
        for (Contact recipient : recipients) {
            contactIds.add(recipient.dbId);
        }
        return contactIds;
    }

    @Override
    public String getTitle() {
        // Uses the group title only when there is more than one contact; for zero or one, or a
        // null list, the base title is used.
        if (getContacts() != null && getContacts().size() > 1) {
            return screen.getContext().getString(R.string.new_group_message_fragment_title);
        } else {
            return super.getTitle();
        }
    }
}

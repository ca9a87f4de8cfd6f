package com.talsatix.chat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatix.ContactFactory;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.TServiceId;
import com.talsatix.TimelineAdapter;
import com.talsatix.UserId;
import com.talsatix.analytics.CallEvent;
import com.talsatix.comm.AndroidDeviceConnectivityMonitor;
import com.talsatix.comm.ServiceSession;
import com.talsatix.comm.answer.CallException;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.Contact;
import com.talsatix.contacts.ContactsManager;
import com.talsatix.db.FringContactsTable;
import com.talsatix.helpers.CallHelper;
import com.talsatix.helpers.ContactLookupHelper;
import com.talsatix.helpers.DialogHelper;
import com.talsatix.helpers.UiHelper;
import com.talsatix.log.LogManager;
import com.talsatix.session2.ContactContext;
import com.talsatix.ui.HistoryLogsActivity;
import com.talsatix.ui.addressbook.ContactListAdapter;
import com.talsatix.ui.topbar.MenuTopFragment;
import com.talsatix.ui.viewpager.TimeLinePagerAdapter;
import com.talsatix.util.PermissionUtils;
import com.tortanor.ui.SelectContactActivity;
import com.tortanor.ui.TimeLineActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Fragment responsible for INITIATE conversation activity and sending messages to
 * single or multiple contacts.
 */
public class NewTextFragment extends ChatScreen {

    //region Blobs
    protected static final boolean showRemoteOnly = FeatureConfig.getBoolean2("contacts_showRemoteOnly");

    /**
     * Widget viewing the receipents list as an auto-complete text view (controls already exists as tags).
     */
    private AutoCompleteTextView recipientInput;

    /**
     * The label in front of the destination edit text.
     */
    private TextView toLabel;

    /**
     * Button attached to the right of the edit text. Initiate add contact activity.
     */
    protected ImageView addContactButton;

    /**
     * Index of the context menu item choosing removing the long-pressed recipient.
     */
    private final static int CONTEXT_MENU_DELETE = 94;

    /**
     * This flag is up when all the contacts in the message destination list are fringers in order
     * to determine if the message need to be sent via Fring Text rather than SMS
     */
    private boolean allFringers;

    /**
     * Left and right margin of each recipient chip.
     */
    protected static final int chipMargin = UiHelper.dpToPx(3, KandyApplication.getInstance().getAppContext());

    /**
     * Platform to layout the contacts list in.
     */
    private LinearLayout recipientLayout;

    /**
     * Pager showing the contact's timeline.
     */
    private ViewPager contactPager;

    /**
     * Array of the currently selected recipients.
     */
    @Nullable
    protected ArrayList<Contact> recipients = new ArrayList<>();

    /**
     * The number the user selects from context menu to be removed from the recipients list.
     */
    private String selectedNumber;

    /**
     * Columns used for retrieving the contacts.
     */
    @NonNull
    private String[] contactProjection = new String[]{
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE};

    /**
     * Columns used for retrieving the phones list.
     */
    @NonNull
    private String[] phoneProjection = new String[]{
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.RawContacts.ACCOUNT_TYPE};

    //Whether we  should show all contacts of only smb for sms
    protected boolean smsOnly = false;

    //the map of all the retrieved contacts
    private ArrayList<Map<String, String>> loadedContacts;

    //clear button
    private View clearButton;

    //endregion

    //region Constructor

    public NewTextFragment(final ChatScreenView screen) {
        super(screen);
    }

    //endregion

    //region State Operations

    @Override
    public void restoreState(@NonNull final Bundle inState) {
        // If the bundle has no list, the current recipients are kept.
        final ArrayList<Contact> receipientList = inState.getParcelableArrayList("contacts_to_send");
        if (receipientList != null) {
            recipients = receipientList;
        }
        allFringers = inState.getBoolean("is_all_buddies_fringers");
    }

    @Override
    public void saveState(@NonNull final Bundle outState) {
        // The keys must match the ones read in restoreState.
        outState.putParcelableArrayList("contacts_to_send", recipients);
        outState.putBoolean("is_all_buddies_fringers", allFringers);
    }

    //endregion

    //region Visual Style

    @Override
    public String getTitle() {
        return screen.getContext().getString(R.string.new_text_message_fragment_title);
    }

    @Override
    public final void attachTitleFragment(@NonNull final MenuTopFragment menuTopFragment) {
        menuTopFragment.setTitle(getTitle());
    }

    //endregion

    //region Layout

    @Override
    public void setRootView(@NonNull final ViewGroup root) {
        root.findViewById(R.id.new_chat_layout).setVisibility(View.VISIBLE);

        root.findViewById(R.id.timeline_view_pager).setVisibility(View.GONE);

        toLabel = (TextView) root.findViewById(R.id.new_text_to_field);

        addContactButton = (ImageView) root.findViewById(R.id.new_chat_add_contact_btn);
        recipientInput = (AutoCompleteTextView) root.findViewById(R.id.new_chat_add_contact_auto_complete);
        // The platform treats thresholds below 1 as 1.
        recipientInput.setThreshold(0);
        recipientInput.setHint(R.string.type_select_contact);
        recipientInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                // IME actions that come without a key event are left to default handling.
                if (null == event) {
                    return false;
                }

                final String enteredNumber = recipientInput.getText().toString();

                // Enter on an empty field or after a new line is consumed without adding a recipient
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                        (TextUtils.isEmpty(enteredNumber) || enteredNumber.endsWith("\n"))) {
                    return true;
                }

                addTypedNumber(enteredNumber);
                hideKeyboard();

                return false;
            }
        });

        if (root.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // in Landscape mode set the drop down height to a specific value and reduce the lines number of the messageinput field
            final int PIXEL_HEIGHT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, root.getResources().getDisplayMetrics());
            recipientInput.setDropDownHeight(PIXEL_HEIGHT);
            if (screen.getInputField() != null) {
                screen.getInputField().setMaxLines(1);
            }
        } else {
            // in portrait mode let the drop down wrap its content
            recipientInput.setDropDownHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            if (screen.getInputField() != null) {
                screen.getInputField().setMaxLines(5);
            }
        }

        recipientLayout = (LinearLayout) root.findViewById(R.id.new_text_to_field_layout);
        contactPager = (ViewPager) root.findViewById(R.id.new_chat_timeline_view_pager);
        clearButton = root.findViewById(R.id.new_chat_clear_auto_complete);
        toLabel.setText(screen.getContext().getString(R.string.new_text_to) + " ");

        //set the adapter according to response
        if (showRemoteOnly) {
            // This adapter has no fringer indicator view, so the "Type" and "cleanPhone" fields
            // line up with their own ids.
            final ContactFilterAdapter adapter = new ContactFilterAdapter(screen.getContext(), ContactsManager.getContactMaps(), new String[]{"Name", "Phone", "Type", "cleanPhone"},
                    new int[]{R.id.new_text_autocomplete_title, R.id.new_text_autocomplete_phone, R.id.new_text_autocomplete_type, R.id.new_text_autocomplete_clean_phone});
            recipientInput.setAdapter(adapter);
        } else if (FeatureConfig.getBoolean2("featureEnable_SMSText")) {
            loadContacts(false);
        } else {//just load contacts allowed
            loadContacts(true);
        }


        // populate autoCompleteTextView with already selected contacts
        refreshRecipients(this.recipients);

        //handle clear button
        if (FeatureConfig.getBoolean2("featureShow_clearAutoCompleteInNewTextScreen")) {
            clearButton.setVisibility(View.VISIBLE);
            updateClearButton();
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    recipientInput.setText(null);
                }
            });
        } else {
            clearButton.setVisibility(View.GONE);
        }

        // handle add contact button
        addContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The typed number is added first, so the single-recipient check below counts it.
                addTypedNumber(recipientInput.getText().toString().trim());

                // without broadcast only a single recipient is allowed
                if (!FeatureConfig.getBoolean2("featureEnable_broadcastText") && hasRecipients()) {
                    return;
                }

                openContactPicker();
            }
        });

        recipientInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(@NonNull final CharSequence s, final int start, final int before, final int count) {
                final boolean smsTextFeatureEnable = FeatureConfig.getBoolean2("featureEnable_SMSText");
                //Update clear button status
                updateClearButton();
                if (smsTextFeatureEnable) {
                    final String currentString = s.toString().trim();
                    LogManager.logger.debug("NewChatStateHelper:onTextChanged: s: " + s + " start: " + start + " before: " + before + " count: " + count);

                    // Empty text, including the text left after a successful add, hides the
                    // keyboard.
                    if (currentString.length() == 0) {
                        hideKeyboard();
                        return;
                    }

                    // Only the last character after trimming is checked. "0501234567;" adds
                    // "0501234567".
                    final char userTypedChar = currentString.charAt(currentString.length() - 1);

                    //add contact when user has typed the ";" delimiter or press "enter"
                    if (userTypedChar == ';' || userTypedChar == '\n') {
                        final String contact = currentString.substring(0, currentString.length() - 1);
                        addTypedNumber(contact);
                    }
                }
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        });

        // Runs on both gaining and losing focus, so a typed number is added when the user leaves
        // the field.
        recipientInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                final boolean smsTextFeatureEnable = FeatureConfig.getBoolean2("featureEnable_SMSText");
                if (smsTextFeatureEnable) {
                    addTypedNumber(recipientInput.getText().toString().trim());
                }
            }
        });

        /**
         * Handle user selection from auto complete menu.
         */
        recipientInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull final AdapterView<?> l, final View v, final int position, final long id) {
                // Suggestion maps must hold "Name", "Phone", "Type" and "id".
                final Map<String, ?> item = (Map<String, ?>) l.getItemAtPosition(position);
                final Contact contact = new Contact((String) item.get("Name"),
                        (String) item.get("Phone"),
                        (String) item.get("Type"),
                        Long.parseLong((String) item.get("id")));
                recipientInput.setText("");
                final GsmContact gsmContact;
                // Contacts with no user id yet are created fresh from their id. Otherwise the
                // manager's entry for that native id is used.
                if (contact.userId == null) {
                    gsmContact = ContactFactory.createContact(contact.dbId);
                } else {
                    gsmContact = ContactsManager.getContactByNativeId(contact.dbId, ContactsManager.ContactBuildMode.NONE);
                }

                // The recipient is added only in the load callback. Until then the input is
                // already cleared but no chip is shown.
                gsmContact.loadAsync(contact.dbId, new GsmContact.LoadCallback() {

                    @Override
                    public void onLoaded() {

                        contact.userId = gsmContact.getUserId();
                        contact.isHidden = gsmContact.isOnline();
                        if (contact.phone == null) // the remote address book case
                        {
                            contact.phone = contact.userId.getName();
                        }
                        addRecipient(contact);
                        LogManager.logger.debug("NewChatStateHelper:onSelectionItemClick: " + contact.describe());

                        hideKeyboard();
                    }
                });

            }
        });
    }

    /**
     * Focus input.
     */
    @Override
    public final void resume() {
        // Under native-chats-only on mobile data, the screen switches to the chat list once.
        // Clearing the flag stops later focus calls from switching again.
        if (FeatureConfig.getBoolean2("cellularData_useNativeChatsOnly") && AndroidDeviceConnectivityMonitor.isMobileConnected()) {
            if (KandyApplication.restartAllowed) {
                KandyApplication.restartAllowed = false;
                screen.showNativeOnlyDialog();
            }
        } else {
            recipientInput.requestFocus();
        }
    }

    //endregion

    //region Activity Flow Management

    @Override
    public final boolean handleActivityResult(final int requestCode, final int resultCode, @NonNull final Intent data) {
        // Only request code 1000 is handled. Any result other than cancelled is accepted, and
        // other requests return false.
        if (requestCode == 1000 && resultCode != Activity.RESULT_CANCELED) {

            // When accept multiple contacts enable and user select few contacts
            if (data.hasExtra("multiple_contact")) {
                List<Contact> contacts = data.getParcelableArrayListExtra("multiple_contact");
                for (Contact contact : contacts) {
                    LogManager.logger.debug("NewChatStateHelper: Selected User Info - " + contact.describe());
                    addRecipient(contact);
                }
            } else { //normal contact selected
                final Contact contact = new Contact();
                contact.name = data.getExtras().getString("DisplayNameKey");
                contact.dbId = data.getExtras().getLong("DeviceContactID"); //contact id ( from db or from remote ab)
                // the picker tells whether the picked number is an app user's (a fringer): it gets a chat, not an SMS
                contact.isHidden = data.getBooleanExtra("is_fring_user", false);

                // If the user id cannot be built, the phone stays unset and the contact is not
                // added.
                try {
                    contact.userId = new UserId(data.getExtras().getString("buddyUserId"));
                    contact.phone = contact.userId.getName();
                } catch (final CallException e) {
                    LogManager.logger.debug("NewChatStateHelper: unable to build userId after selection, " + e.toString());
                }

                LogManager.logger.debug("NewChatStateHelper: Selected User Info - " + contact.describe());

                if (contact.phone != null) {
                    addRecipient(contact);
                }
            }

            // Without broadcast the add button stays off after one selection.
            if (!FeatureConfig.getBoolean2("featureEnable_broadcastText")) {
                addContactButton.setEnabled(false);
            }

            hideKeyboard();
            // Focus goes to the message input, or to the send button when the multi-line view is
            // showing.
            if (!screen.hasTextToSend()) {
                LogManager.logger.debug("NewChatStateHelper: set focus on multiline field");
                screen.getInputField().requestFocus();

            } else {
                LogManager.logger.debug("NewChatStateHelper: set focus on send message button");
                screen.getSendButton().requestFocus();
            }

            return true;
        }
        return false;
    }

    //endregion

    //region Send Operations

    @Override
    public final void sendMessages(final ArrayList<ChatMessageItem> messages, @Nullable final TServiceId serviceId) {
        //add contact just typed number before send
        addTypedNumber(recipientInput.getText().toString().trim());
        // Runs after the typed number has been added, so a number typed but not confirmed still
        // counts.
        if (!hasRecipients()) {
            LogManager.logger.debug("NewChatStateHelper: sendIM with no destination address ... - do nothing");
            return;
        }

        // A null service id falls back to this screen's own service id.
        final TServiceId destinationServiceId = (serviceId == null ? getServiceId() : serviceId);
        sendToRecipients(destinationServiceId, messages);
        openConversation();
    }

    protected void onSendDone() {
        openConversation();
    }

    /**
     * Open the newly created conversation activity.
     */
    protected void openConversation() {
        if (recipients.size() == 1) {
            final Contact contact = recipients.get(0);
            final GsmContact resolvedSession = resolveSession(getServiceId(), contact);
            if (resolvedSession == null) {
                LogManager.logger.error("NewChatStateHelper:openConversation failed to build GSMContact ... - do nothing");
                return;
            }
            if (resolvedSession.isOnline()) {
                // bypass SMS feature by inserting EOF mngr ID
                resolvedSession.getUserId().setServiceId(TServiceId.EOFServiceId);
            }

            // Initiating the timeline activity
            final Intent intent = new Intent(this.screen.getContext(), TimeLineActivity.class);
            final String targetAddress = resolvedSession.getUserId().toString();
            // Fringer addresses are passed as they are. Other addresses are converted to
            // international format.
            intent.putExtra("buddyUserId", resolvedSession.isOnline() ? targetAddress : CallHelper.getInternationalNumber(targetAddress));
            intent.putExtra("IntentTextingMethod", this.screen.getTextingMethod().toString());
            this.screen.startActivityFromScreen(intent, false);

        } else // Broadcasting
        {
            final Intent intent = new Intent(this.screen.getContext(), HistoryLogsActivity.class);
            this.screen.startActivityFromScreen(intent, true);
        }
    }

    //endregion

    //region Contact Subclass

    /**
     * Send message to all the destination contacts
     *
     * @param chatMessageItems
     */
    protected void sendToRecipients(final TServiceId sendServiceId, final ArrayList<ChatMessageItem> chatMessageItems) {

        for (final Contact contact : recipients) {

            GsmContact session = null;

            LogManager.logger.debug("NewChatStateHelper:sendIM, receipient details " + contact.describe());

            session = resolveSession(sendServiceId, contact);

            if (session == null) {
                LogManager.logger.error("NewChatStateHelper:sendIM failed to build GSMContact ... - do nothing");
            } else {
                // The blocked check uses the shared ContactContext contact, which
                // refreshRecipients loads from the first recipient. It is not the contact of this
                // loop pass.
                if (!screen.sendOrPromptNative(chatMessageItems, ContactContext.getContact())) { // just if not blocked

                    final KandyApplication kandyApp = KandyApplication.getInstance();
                    // The service id is switched to EOF only after the send, so it affects later
                    // uses of the session's user id, not this send.
                    kandyApp.getImManager().sendMessage(sendServiceId, session, chatMessageItems, null);
                    if (session.isOnline()) {
                        // bypass SMS feature by inserting EOF mngr ID
                        session.getUserId().setServiceId(TServiceId.EOFServiceId);
                    }
                }
            }
        }
    }

    private static GsmContact resolveSession(final TServiceId serviceId, @NonNull final Contact contact) {
        GsmContact session = null;
        boolean success = false;

        // In remote-only mode the session is returned even when building from the database fails.
        // Only a null createContact result falls through to the checks below.
        if (showRemoteOnly) {
            session = ContactFactory.createContact(contact.dbId);
            //contact from remote ab
            if (session != null) {
                // if the remote contact's user id is its remote id, look up the user id matching its phone
                if (session.buildFromDatabase(contact.dbId)) //contact dbid  in this case has the remote contact id
                {
                    // A remote contact whose user name is just its id, for example dbId 42 with
                    // name "42", has its user id looked up from its phone number instead.
                    if (!TextUtils.isEmpty(contact.phone) && TextUtils.equals(session.getUserId().getName(), Long.toString(contact.dbId))) {
                        final UserId userId = ContactLookupHelper.getUserIdFromContactDetail(session, GsmContact.normalizePhoneNumber(contact.phone));
                        if (userId != null) {
                            session.setUserId(userId);
                        }
                    }
                }
                return session;
            }
        }

        // -1 marks a contact with no device id, such as a typed number that matched no contact.
        if ((contact.dbId) == -1) {//contact number was typed in, only allowed when SMS out is supported
            if (FeatureConfig.getBoolean2("featureEnable_SMSText")) {
                session = ContactFactory.resolveContact(CallHelper.getInternationalNumber(GsmContact.normalizePhoneNumber(GsmContact.normalizePhoneNumber(contact.phone))));
                contact.userId = session.getUserId();
                success = true;
            } else {
                LogManager.logger.error("NewChatStateHelper:sendIM not suppose to get here since we should not allow to insert contaccts number menually in case we dont support sms out");
            }
        } else {//contact was selected
            // If SMS feature is available we should allow sending message to this contact.
            if (FeatureConfig.getBoolean2("featureEnable_SMSText") && serviceId != TServiceId.EOFServiceId) {
                String indNumber = GsmContact.normalizePhoneNumber(GsmContact.normalizePhoneNumber(contact.phone));

                //a contact that exist on the device
                indNumber = CallHelper.getInternationalNumber(indNumber);
                session = ContactFactory.resolveContact(indNumber);
                contact.userId = new UserId(indNumber, TServiceId.EPBServiceId);//set the service id to EPBService since we can send sms out
                session.setUserId(contact.userId);
                success = true;
            } else { // EOFManager supported contact, create/resolve using the contact id
                session = ContactFactory.createContact(contact.dbId);
                success = session.buildFromDatabase(contact.dbId);
            }
        }

        // Null is returned only when no branch succeeded, and the caller logs it. A user id set by
        // a branch is kept.
        if (success) {
            if (contact.userId == null) {
                contact.userId = session.getUserId();
            }
            return session;
        } else {
            return null;
        }
    }

    //endregion

    //region Recipients Operations

    /**
     * Add a number to the receipients list.
     */
    private void addTypedNumber(@NonNull final String number) {
        final boolean isSmsFeatureEnable = FeatureConfig.getBoolean2("featureEnable_SMSText");
        //add contact when user has typed a destination number (should be configuration disabled)
        if (isSmsFeatureEnable) { // add number to recipients even thou user did not click add button
            if (!TextUtils.isEmpty(number)) {
                if (CallHelper.isValidPhoneNumber(number)) {
                    if (number.length() > 0) {
                        // The number is first used as both name and phone, then replaced with the
                        // device contact's name and id. The phone is stored in national format.
                        final Contact contact = new Contact(number, number, "", -1);
                        final GsmContact contactSession = ContactsManager.getContactByNumber(number);
                        contact.name = contactSession.getDisplayName();
                        contact.dbId = contactSession.getContactId();
                        contact.phone = CallHelper.formatNational(number);

                        addRecipient(contact);

                        // Clearing the text fires onTextChanged with empty text, which hides the
                        // keyboard.
                        recipientInput.setText("");
                    }
                } else {
                    LogManager.logger.debug("NewChatStateHelper:addFreeEnteredNumberIfNeeeded number not valid");
                    // The toast shows the rejected number.
                    DialogHelper.postToast(KandyApplication.getInstance().getAppContext().getString(R.string.not_valid_number, number));
                }
            } else {
                LogManager.logger.debug("NewChatStateHelper:addFreeEnteredNumberIfNeeeded number not valid");
            }
        } else {
            LogManager.logger.debug("NewChatStateHelper:addFreeEnteredNumberIfNeeeded number was not added since we dont allow manual input ... - do nothing");
        }
    }


    /**
     * Add a recipient to the list.
     * Also update display (using autocomplete text view) with the destination name.
     */
    private void addRecipient(@NonNull final Contact toAdd) {
        boolean isDuplicate = false;
        boolean notFringContact = !ContactLookupHelper.isFringNumber(toAdd.phone);

        if (screen.isSmsUnavailableOrMediaPending() && notFringContact) {
            Toast.makeText(screen.getContext(), R.string.new_chat_toast_cant_send_rich_data_to_non_fring_contact, Toast.LENGTH_LONG).show();
            return;
        }

        // Check if the phone number already exists as recipient.
        for (final Contact entry : recipients) {
            final String internationlaEntryPhone = CallHelper.getInternationalNumber(GsmContact.normalizePhoneNumber(GsmContact.normalizePhoneNumber(entry.phone)));
            final String internationlaToAdd = CallHelper.getInternationalNumber(GsmContact.normalizePhoneNumber(GsmContact.normalizePhoneNumber(toAdd.phone)));
            if (internationlaEntryPhone.equals(internationlaToAdd)) {
                isDuplicate = true;
                break;

            }
        }

        // Add if not exists yet.
        if (!isDuplicate && !recipients.contains(toAdd)) {
            recipients.add(toAdd);
        }

        // start() runs even when nothing was added.
        refresh();

        // in case of one to one conversation initiation disable the add button
        if (!FeatureConfig.getBoolean2("featureEnable_broadcastText")) {
            addContactButton.setEnabled(false);
            recipientInput.setEnabled(false);
            recipientInput.setFocusable(false);
        }

        // Immediately refresh update UI with new contact info
        refreshRecipients(recipients);
    }

    /*
     * Load all contacts from the phone contacts list into the internal Fring
     * contacts list. In addition, notify the auto complete view so it will get
     * as input all the names and phones in the address book.
     */
    protected final void loadContacts(final boolean show_sms_only) {
        smsOnly = show_sms_only;
        ArrayList<Map<String, String>> contacts = new ArrayList<>();
        HashMap<String, Map<String, String>> uniqueContacts = new HashMap<>();
        Map<String, String> contact;
        String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;

        Cursor contacts_cursor = null;

        String selection = null;
        String[] selectionArgs = null;
        if (show_sms_only) {
            // In SMS-only mode the query returns only rows whose raw-contact account is the sync
            // account. This is why ACCOUNT_TYPE is in phoneProjection.
            selection = ContactsContract.RawContacts.ACCOUNT_TYPE + " =?";
            selectionArgs = new String[]{"com.rbbn.optus.smb.sync"};
        }

        // Without READ_CONTACTS the cursor stays null. The suggestions then hold only the fringer
        // rows, or nothing in SMS-only mode.
        if (!PermissionUtils.hasPermission(Manifest.permission.READ_CONTACTS)) {
            LogManager.logger.error("NewChatStateHelper:loadContacts no READ_CONTACTS permission");
        } else {
            contacts_cursor = GsmContact.queryContentResolver(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phoneProjection, selection, selectionArgs, sortOrder);
        }

        if (contacts_cursor != null) {
            final int idIndex = contacts_cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
            final int nameIndex = contacts_cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            final int numberIndex = contacts_cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            final int typeIndex = contacts_cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
            final int accountTypeIndex = contacts_cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE);

            while (contacts_cursor.moveToNext()) {
                long id = contacts_cursor.getLong(idIndex);
                String phone = contacts_cursor.getString(numberIndex);
                String account = contacts_cursor.getString(accountTypeIndex);
                int phone_type = contacts_cursor.getInt(typeIndex);
                String name = contacts_cursor.getString(nameIndex);
                contact = new HashMap<>();

                LogManager.logger.info("Contact: id: " + id + " display name: " + name + " account: " + account);

                contact.put("Name", name);
                contact.put("Phone", phone);
                contact.put("cleanPhone", GsmContact.normalizePhoneNumber(phone));
                // Contacts TYPE is the platform's type value, which PhoneType's values match.
                contact.put("Type", GsmContact.PhoneType.fromInt(phone_type).toString());
                contact.put(ContactsContract.RawContacts.ACCOUNT_TYPE, account);
                // onItemClick parses "id" with Long.parseLong, so every suggestion map must carry
                // a numeric id string.
                contact.put("id", Long.toString(id));
                // Rows are made unique by phone with spaces and dashes removed, so "555-0100" and
                // "555 0100" count as one. The first row is kept unless a later row comes from the
                // sync account, which then replaces it.
                final String strippedPhone = phone.replace(" ", "").replace("-", "");
                if (!uniqueContacts.containsKey(strippedPhone)) {
                    uniqueContacts.put(strippedPhone, contact);
                } else if ("com.rbbn.optus.smb.sync".equalsIgnoreCase(account)) {
                    uniqueContacts.put(strippedPhone, contact);
                }
            }
            contacts_cursor.close();
        }

        final FringContactsTable fringContactTable = (FringContactsTable) KandyApplication.getInstance().getDataBase().getTable("Fring_Contacts_Table");

        // HashMap values come back in no set order, so this list does not keep the display-name
        // sort of the query.
        contacts.addAll(uniqueContacts.values());
        fringContactTable.fillContactMaps(contacts);

        //save to the member list
        final ArrayList<Map<String, String>> oldContacts = loadedContacts;
        loadedContacts = contacts;

        //clear old if exists
        if (oldContacts != null) {
            oldContacts.clear();
        }
        //if we want to show fringers and sms contacts
        //we should add now all fringers to each contact as fringTextDevice
        if (!show_sms_only) {
            // Each fringer map is given the sync account type, so FringerSuggestionAdapter shows
            // the indicator on that row.
            for (Map<String, String> fringer : ContactsManager.getContactMaps()) {
                fringer.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.rbbn.optus.smb.sync");

                loadedContacts.add(fringer);
            }
        }

        // create auto complete text view with all available contacts
        final FringerSuggestionAdapter adapter = new FringerSuggestionAdapter(screen.getContext(), loadedContacts, new String[]{"Name", "Phone", "Type", ContactsContract.RawContacts.ACCOUNT_TYPE, "cleanPhone"},
                new int[]{R.id.new_text_autocomplete_title, R.id.new_text_autocomplete_phone, R.id.new_text_autocomplete_type, R.id.new_text_autocomplete_fringer, R.id.new_text_autocomplete_clean_phone});

        recipientInput.setAdapter(adapter);


    }

    //endregion

    //region Recipients View

    @Override
    public final boolean isAllFringers() {
        return allFringers;
    }

    @Override
    @Nullable
    public final ArrayList<Contact> getContacts() {
        return recipients;
    }

    /**
     * @return The view that can accept keyboard focus.
     */
    @Override
    @NonNull
    public final View[] getPanelView() {
        return new View[]{screen.getInputField(), recipientInput};
    }

    //endregion

    //region Rich Mode

    @Override
    public final void setTyping(final boolean rich) {
        final TypingManager typingMgr = TypingManager.getInstance();
        typingMgr.sendTyping(ContactContext.getContact(), rich);
    }

    //endregion

    //region Context Menu

    @Override
    public final boolean handleContextItem(@NonNull final MenuItem item) {
        switch (item.getItemId()) {
            case CONTEXT_MENU_DELETE: {
                // Removes every recipient whose phone matches the saved string exactly, with no
                // normalization.
                final String curNumber = selectedNumber;
                if (hasRecipients()) {
                    final ArrayList<Contact> toRemove = new ArrayList<>();
                    for (final Contact contact : recipients) {
                        if (contact.phone.equals(curNumber)) {
                            toRemove.add(contact);
                        }
                    }
                    recipients.removeAll(toRemove);
                    refresh();
                    // Undoes the single-recipient lock set in addRecipient, so another contact can
                    // be chosen.
                    if (!FeatureConfig.getBoolean2("featureEnable_broadcastText")) {
                        addContactButton.setEnabled(true);
                        recipientInput.setEnabled(true);
                        recipientInput.setFocusableInTouchMode(true);
                        recipientInput.setFocusable(true);
                    }

                    refreshRecipients(recipients);
                }

                return true;
            }

            default: {
                return false;
            }
        }
    }

    //endregion

    //region Recipients Display

    /**
     * Refresh the receipient list.
     */
    private void refreshRecipients(@NonNull final ArrayList<Contact> newList) {

        // start contact context for initiated contact
        if (hasRecipients()) {
            // The shared contact context always follows the first recipient.
            if (showRemoteOnly) {
                ContactContext.loadContact(recipients.get(0).userId, recipients.get(0).name, null);
            } else {
                final long contactId = recipients.get(0).dbId;
                ContactContext.loadContactByNumber(recipients.get(0).phone);
            }
        }

        //update timeline pager adapter if only one recipient
        final boolean shouldShowTimels = recipients.size() == 1;//no timelie when multiuse broadcast selected

        // Only if 1 contact is selected show history option
        if (shouldShowTimels) {
            UserId userId = recipients.get(0).userId;
            if (userId == null) { // the case when converstaion was already initiated with the buddy
                userId = ContactContext.getUserId();
            }

            if (userId != null) {
                final TimeLinePagerAdapter timeLinePagerAdapter = new TimeLinePagerAdapter(screen.getFragmentManager(), userId);
                contactPager.setAdapter(timeLinePagerAdapter);
                //start in chat's tab (instead of showing all tab)
                contactPager.setCurrentItem(TimelineAdapter.TimelineFilter.CHATS_ONLY.ordinal(), false);

                contactPager.setVisibility(View.VISIBLE);
            }
        } else {
            contactPager.setAdapter(null);
            // INVISIBLE keeps the pager's space in the layout, unlike GONE.
            contactPager.setVisibility(View.INVISIBLE);
        }

        // Add recipient names as TextViews to the the ViewGroup.
        ArrayList<View> chips = new ArrayList<>();
        for (final Contact contact : newList) {
            final View recipientBox = createChip(contact.name);
            // isHidden carries the fringer flag here too, so fringers get their own chip color
            // when the feature is on.
            if (FeatureConfig.getBoolean2("featureShow_fringerColorInNewTextScreen") && contact.isHidden) {
                recipientBox.setBackgroundResource(R.color.new_text_fringer_contact_name_background);
            } else {
                recipientBox.setBackgroundResource(R.color.new_text_contact_name_background);
            }
            recipientBox.setTag(contact);

            // Offer removing the recipient on long press.
            recipientBox.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

                @Override
                public void onCreateContextMenu(@NonNull final ContextMenu menu, @NonNull final View v, final ContextMenu.ContextMenuInfo menuInfo) {
                    if (v.getTag() instanceof Contact) {
                        final Contact tag = (Contact) v.getTag();
                        // The phone is saved when the menu is built. The delete handler reads it
                        // later, after the menu has closed.
                        selectedNumber = new String(tag.phone);
                        menu.setHeaderTitle(tag.name + " (" + tag.phone + ')');
                        menu.add(0, CONTEXT_MENU_DELETE, 0, screen.getContext().getString(R.string.delete_title));
                    }
                }
            });

            chips.add(recipientBox);
        }

        /**
         * re-draw the chips list
         */
        layoutChips(recipientLayout, chips, screen.getContext(), toLabel);
    }

    protected void layoutChips(@NonNull final LinearLayout recipientLayout, @NonNull final ArrayList<View> chips, Context context, @NonNull final View toLabel) {

        recipientLayout.removeAllViews();

        final Point screenSize = UiHelper.getScreenSize(context);
        // Room for chips is the screen width minus the "To" label and 20 px. With a 1080 px screen
        // and a 120 px label, that is 940 px. Before the label has been measured its width reads
        // 0.
        final int screenWidth = screenSize.x - toLabel.getMeasuredWidth() - 20;

        int lineWidth = 0;
        LinearLayout currentChipsRow = new LinearLayout(context);
        currentChipsRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final LinearLayout.LayoutParams chipLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        chipLayoutParams.leftMargin = chipMargin;
        chipLayoutParams.rightMargin = chipMargin;

        // Use same params every chip to save time on creating new ones;
        final int margins = chipMargin * 2;
        // UNSPECIFIED lets each chip report its natural single-line width.
        final int specMode = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        for (final View chip : chips) {
            // All chips share one params object. That works because each chip uses the same
            // margins.
            chip.setLayoutParams(chipLayoutParams);
            chip.measure(specMode, specMode);

            final int measuredWidth = chip.getMeasuredWidth();

            // If a line can accommodate the chip without runnning out of
            // bounds add it to it other wise started a new row.
            if ((lineWidth + measuredWidth + margins) >= screenWidth) {
                recipientLayout.addView(currentChipsRow);
                currentChipsRow = new LinearLayout(context);
                currentChipsRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                currentChipsRow.addView(chip);
                lineWidth = measuredWidth + margins;
            } else {
                currentChipsRow.addView(chip);
                lineWidth = lineWidth + measuredWidth + margins;
            }
        }

        // The final line.
        recipientLayout.addView(currentChipsRow);
    }

    //endregion

    //region Recipients Display Properties

    @Override
    public final boolean hasRecipients() {
        // recipients is nullable, so both checks guard against null.
        return recipients != null && !recipients.isEmpty();
    }

    @Override
    public final boolean hasMultipleRecipients() {
        return recipients != null && recipients.size() > 1;
    }

    // Several recipients are sent to as one new group only by the group screen.
    @Override
    public boolean isGroupSupported() {
        return hasMultipleRecipients();
    }

    //endregion

    // region Task - Send
    @Override
    @Nullable
    public final AsyncTask<Void, Void, Void> createSendTask() {
        return new AsyncTask() {

            @NonNull
            private List<GsmContact> contacts = new LinkedList<>();

            @Override
            protected final void onPostExecute(final Object obj) {
                // Subclass work runs before the screen is refreshed.
                onSendTaskFinished();
                screen.updateTitleAndSend();
                screen.refreshSendButtons();
            }

            // Runs on a worker thread, so allFringers and setTextingMethod are written from there.
            // onPostExecute then runs on the main thread.
            @Override
            @Nullable
            protected final Object doInBackground(final Object[] params) {
                if (!hasRecipients()) {
                    // With no recipients the flag is reset and the texting method is left as it
                    // is.
                    allFringers = false;
                    return null;
                }
                boolean fringOnly = true;
                for (final Contact contact : recipients) {
                    if (fringOnly) {
                        // isHidden holds the fringer flag set when the contact was loaded, so only
                        // all-fringer lists use FRING_CHAT.
                        if (!contact.isHidden) {
                            fringOnly = false;
                        }
                    }
                }
                allFringers = fringOnly;
                if (allFringers) {
                    screen.setTextingMethod(TimeLineActivity.TextingMethod.FRING_CHAT);
                } else {
                    screen.setTextingMethod(TimeLineActivity.TextingMethod.TEXT_OUT);
                }
                return null;
            }

        };
    }

    // endregion

    protected void openContactPicker() {
        final Intent intent = new Intent(screen.getContext(), SelectContactActivity.class);
        // Rich mode limits the picker to fringer contacts.
        if (screen.isSmsUnavailableOrMediaPending()) {
            intent.putExtra("CONTACTS_VIEW", ContactListAdapter.DisplayMode.FRING_CONTACTS.toString());
        } else {
            intent.putExtra("CONTACTS_VIEW", ContactListAdapter.DisplayMode.ALL_CONTACTS.toString());

        }
        intent.putExtra("selectContactType", SelectContactActivity.SelectContactType.NEW_MESSAGE.toString());
        intent.putExtra("NewChatSelectContact", true);
        intent.putExtra("selectContactFromRemoteAB", showRemoteOnly);
        LogManager.logger.debug("NewChatStateHelper: startActivityForResult");
        this.screen.startActivityForResultForChat(intent);
    }

    //region Reconnect

    @Override
    @NonNull
    public final ServiceSession getServiceSession() {
        // The reconnect reason is fixed from the texting mode at creation time.
        return new ServiceSession(screen.getTextingMethod() == TimeLineActivity.TextingMethod.TEXT_OUT ? CallEvent.RECONNECT_REASON_SMS : CallEvent.RECONNECT_REASON_FRING_TEXT) {

            @Override
            public final void onRetry() {
                screen.attachConnectionMonitor();
            }

            @Override
            public final void onSessionCreated() {
                // Once reconnected, the current chat items are sent again.
                screen.sendMessages(getChatItems(), (TServiceId) null);
            }
        };
    }

    //endregion

    //region private view helpers

    //Update the clear button status according to the text input
    private void updateClearButton() {
        // The clear button is enabled only while there is text.
        clearButton.setEnabled(recipientInput.length() > 0);
    }

    /**
     * Create the single line view showing a recipient's name.
     */
    @NonNull
    protected final View createChip(final String name) {
        final TextView chip = new TextView(screen.getContext());
        final int padding = UiHelper.dpToPx(3, screen.getContext());
        // The chip has no top padding.
        chip.setPadding(padding, 0, padding, padding);
        chip.setTextColor(screen.getContext().getResources().getColor(R.color.new_text_contact_name_text_color));
        chip.setText(name);
        chip.setSingleLine();
        return chip;
    }

    //endregion

    //region Unused screen operations

    @Override
    public final void setInputExtras(final Bundle extras) {
    }

    @Override
    public final void pause() {
    }

    @Override
    @Nullable
    public final UserId getUserId() {
        return null;
    }

    @Override
    public final String getDidIn() {
        return null;
    }

    @Override
    public final boolean isGroup() {
        return false;
    }

    @Override
    public final boolean handleVolumeKey() {
        return false;
    }

    // A new message has no single conversation to call yet.
    @Override
    public final void startCall() {
    }

    /**
     * The first recipient's contact, which refreshRecipients loads into the shared contact
     * context; null before a recipient is chosen.
     */
    @Override
    @Nullable
    public final GsmContact getContact() {
        return hasRecipients() ? ContactContext.getContact() : null;
    }

    // Called after the send task has finished, before the screen is refreshed.
    protected void onSendTaskFinished() {
    }

    //endregion


    //region private contact adapter - testing suggestions, containing mgr details

    //the fringer suggestion adapter with the fringers drawable
    public final class FringerSuggestionAdapter extends NewTextFragment.ContactFilterAdapter {

        public FringerSuggestionAdapter(Context context, List<? extends Map<String, ?>> data, String[] from, int[] to) {
            super(context, data, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = super.getView(position, convertView, parent);


            ImageView fringImage = (ImageView) view.findViewById(R.id.new_text_autocomplete_fringer);

            final Map<String, ?> item = (Map<String, ?>) getItem(position);
            String type = (String) item.get(ContactsContract.RawContacts.ACCOUNT_TYPE);
            // The indicator is shown only for rows from the sync account, which includes every
            // fringer row added in loadContacts.
            if (!TextUtils.isEmpty(type) && "com.rbbn.optus.smb.sync".equalsIgnoreCase(type)) {
                fringImage.setVisibility(view.VISIBLE);
                fringImage.setImageResource(R.drawable.ab_fring_indicator);
            } else {
                // Row views are reused through convertView, so the image is cleared and hidden on
                // every row that does not show it.
                fringImage.setImageResource(0);
                fringImage.setVisibility(view.GONE);
            }
            return view;
        }


    }

    private class ContactFilterAdapter extends SimpleAdapter {
        Context context;
        List<? extends Map<String, ?>> originalItems;
        List<? extends Map<String, ?>> shownItems;
        int rowLayout;
        String[] fromKeys;
        int[] toIds;
        private ArrayList<Map<String, ?>> allItems;

        /**
         * Used only by publishResults. It shows listItems while keeping data as the full list to
         * filter against.
         */
        private ContactFilterAdapter(Context context, List<? extends Map<String, ?>> data, List<? extends Map<String, ?>> listItems, int row_layout, String[] from, int[] to) {
            super(context, listItems, row_layout, from, to);
            this.context = context;
            originalItems = data;
            shownItems = listItems;
            rowLayout = row_layout;
            fromKeys = from;
            toIds = to;
        }

        public ContactFilterAdapter(Context context, List<? extends Map<String, ?>> data, String[] from, int[] to) {
            super(context, data, R.layout.new_text_auto_complete_row, from, to);
            this.context = context;
            originalItems = data;
            shownItems = data;
            rowLayout = R.layout.new_text_auto_complete_row;
            fromKeys = from;
            toIds = to;
        }

        @Nullable
        Filter filter = new Filter() {

            /**
             * Comparator to sort {@link String}s in descending order
             * according to their length.
             */
            final class LengthDescComparator implements Comparator {
                @Override
                public int compare(@NonNull final Object lhs, @NonNull final Object rhs) {
                    final String leftStr = (String) lhs;
                    // Sorts by length, longest first. compare("jo", "ann") gives 3 - 2 = 1, so
                    // "ann" comes before "jo".
                    return ((String) rhs).length() - leftStr.length();
                }

            }

            /**
             * Match names and phone entries to the entered value.
             * Dividing words with spaces does overcome having a two words names of contact.
             */
            @NonNull
            @Override
            protected FilterResults performFiltering(@Nullable CharSequence constraint) {
                FilterResults results = new FilterResults();
                // The full item list is copied on the first filtering only. Later filterings of
                // this adapter start from that copy, not from the list shown after an earlier
                // filter.
                if (allItems == null) {
                    allItems = new ArrayList<Map<String, ?>>(originalItems);
                }

                if (constraint != null && constraint.length() != 0) {
                    // Both the query and the field values are lowercased with Locale.ENGLISH, so
                    // matching does not change with the device locale.
                    String filterString = constraint.toString().toLowerCase(Locale.ENGLISH);
                    String[] entryTerms = filterString.split("\\s+");
                    List<Map<String, ?>> values = allItems;
                    final int count = values.size();
                    final List<Map<String, ?>> nValues = new ArrayList<Map<String, ?>>(count);
                    for (int i = 0; i < count; i++) {
                        final Map<String, ?> item = values.get(i);
                        // skip missing entries
                        if (item == null) {
                            continue;
                        }

                        // The loop runs to toIds.length but reads fromKeys[j], so every adapter
                        // needs at least as many keys as target ids. Both callers pass arrays of
                        // equal length.
                        for (int j = 0, max = toIds.length; j < max; j++) {
                            String entryValue = (String) item.get(fromKeys[j]);
                            if (TextUtils.isEmpty(entryValue)) {
                                continue;
                            }

                            entryValue = entryValue.toLowerCase(Locale.ENGLISH);
                            String[] values2Valid = entryValue.split("\\s+");
                            // A query with more words than this field can never match, so the sort
                            // and match step is skipped.
                            if (entryTerms.length <= values2Valid.length) {
                                List<String> terms = new ArrayList<String>(Arrays.asList(entryTerms));
                                Collections.sort(terms, new LengthDescComparator());
                                List<String> wordsArray = new ArrayList<String>(Arrays.asList(values2Valid));
                                Collections.sort(wordsArray, new LengthDescComparator());
                                // Shortest words are taken first, and each one consumes the first
                                // shortest term it starts with. For "jo sm" against "John Smith":
                                // "john" takes "jo", then "smith" takes "sm", so no terms are left
                                // and the item matches. Walking backwards keeps the indexes valid
                                // after a removal.
                                for (int k = wordsArray.size() - 1; k >= 0; k--) {
                                    String word = wordsArray.get(k);
                                    for (int l = terms.size() - 1; l >= 0; l--) {
                                        String term = terms.get(l);
                                        if (word.startsWith(terms.get(l))) {
                                            terms.remove(term);
                                            wordsArray.remove(word);
                                            break;
                                        }
                                    }
                                }

                                // all the terms were removed from the words - at least one term
                                // matched each word.
                                if (terms.isEmpty()) {
                                    nValues.add(item);
                                    // One matching field is enough. The break makes sure an item
                                    // is added at most once even if several fields match.
                                    break;
                                }
                            }
                        }
                    }

                    results.values = nValues;
                    results.count = nValues.size();
                } else {
                    // An empty or null query returns every item.
                    List<Map<String, ?>> values = allItems;
                    results.values = values;
                    results.count = values.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, @NonNull FilterResults results) {

                @SuppressWarnings("unchecked")
                List<Map<String, ?>> myItems = (List<Map<String, ?>>) results.values;
                // The view gets a new adapter instead of this one being changed. The new adapter
                // shows the filtered items but keeps originalItems as its source, so its next
                // filtering starts again from the full list.
                NewTextFragment.ContactFilterAdapter adapter = new NewTextFragment.ContactFilterAdapter(context, originalItems, myItems, rowLayout,
                        fromKeys, toIds);
                recipientInput.setAdapter(adapter);
            }

        };

        @Nullable
        @Override
        public Filter getFilter() {
            return filter;
        }
    }

    //endregion
}

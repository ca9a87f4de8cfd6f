/*
 * Shows a row-level toolbar of quick-action buttons for a contact in a list and dispatches their
 * clicks. Setup runs initContact and then computeToolbarPosition. initContact posts a
 * LoadContactsFromDB task, which fills the contact copy off the UI thread and then calls
 * buildToolbar. computeToolbarPosition scrolls the list, hides the keyboard and stores the slide
 * animations in the static pendingRunnable. buildToolbar gets a ContactToolbarMode from the
 * subclass, picks and binds the buttons, and only then posts pendingRunnable; clicks return
 * through onAction to overridable action methods.
 */
package com.talsatix.ui.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.TimelineAdapter;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.ContactsActionsHelper;
import com.talsatix.helpers.CallHelper;
import com.talsatix.helpers.UiHelper;
import com.talsatix.log.LogManager;
import com.talsatix.session2.ContactContext;
import com.talsatix.ui.addressbook.QuickContactInfoDialogFragment;
import com.talsatix.ui.frag.BuddyListFragment;
import com.talsatix.ui.layout.toolbar.ActionListener;
import com.talsatix.ui.layout.toolbar.ContactToolbarMode;
import com.talsatix.ui.layout.toolbar.ToolbarButton;
import com.talsatix.ui.widget.SlideAnimation;
import com.talsatix.util.AppConfig;
import com.tortanor.ui.BaseKandyActivity;
import com.tortanor.ui.TimeLineActivity;

import java.util.ArrayList;

public abstract class ContactToolbarLayout extends UnpressableLinearLayout implements ActionListener {

    /**
     * Only createToolbar, called first in buildToolbar, sets this; every method that dereferences
     * it assumes the toolbar has been built.
     */
    @Nullable
    protected ContactToolbarMode toolbar;

    /**
     * The copy made in initContact. The background load fills it, and the actions and button
     * states read it.
     */
    protected GsmContact contact;

    /**
     * initContact casts the given Activity to this type, so any other activity class fails there
     * with ClassCastException.
     */
    BaseKandyActivity activity;

    FragmentManager fragmentManager;

    /**
     * When true and the toolbar is already visible, the pending animation leaves it alone, and a
     * repeat tap on the same row keeps the row selected.
     */
    protected boolean keepVisible;

    /**
     * Passed to ContactToolbarMode.create. LoadContactsFromDB sets it to the contact's invitable
     * flag before buildToolbar runs, and subclasses may overwrite it.
     */
    protected boolean contactsReady = true;

    /**
     * Becomes true at the end of buildToolbar and is reported by isInitialized; nothing resets it.
     */
    private boolean toolbarReady = false;

    private Fragment fragment;

    /**
     * Shared by all instances. computeToolbarPosition replaces it on each call, and the next
     * buildToolbar for which hasContactPhones is true posts it and clears it, so only the latest
     * request plays.
     */
    @Nullable
    private static Runnable pendingRunnable;

    /**
     * Rebuilt by buildToolbar for each contact; applyButtonStates binds each entry to its view.
     */
    @NonNull
    protected ArrayList<ToolbarButton> quickButtons = new ArrayList();

    public ContactToolbarLayout(Context context) {
        super(context);
    }

    public ContactToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactToolbarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected abstract void createToolbar();

    /**
     * Order matters here: initContact only posts the load, so computeToolbarPosition stores
     * pendingRunnable before buildToolbar can consume it. Returns the position to keep as
     * selected, or -1.
     */
    public static int setupToolbarForItem(FragmentManager manager, @NonNull GsmContact contact, @NonNull ContactToolbarLayout toolbar, int items, int selectedItem, @NonNull ListView l, @NonNull View view, @NonNull Activity activity, Fragment fragment) {
        toolbar.initContact(contact, activity,manager, fragment);
        return computeToolbarPosition(toolbar, items, selectedItem, l, view,activity,contact);

    }

    public final void initContact(@NonNull GsmContact gsmContact, final Activity activity, FragmentManager manager, Fragment fragmentParam) {
        // Works on the object returned by gsmContact.copy(), which the background load then fills
        // in.
        this.contact = gsmContact.copy();
        this.activity = (BaseKandyActivity)activity;
        fragmentManager = manager;
        fragment = fragmentParam;
        // The task is created and executed from a runnable posted to the UI handler, so this
        // method returns before the load begins.
        Runnable makeCallsBatch = new Runnable() {
            public final void run() {
                LogManager.logger.debug("ContactToolbarLayout::init  phones=" + contact.getPhoneEntries().size());
                final LoadContactsFromDB runnable = new LoadContactsFromDB(contact);
                // AppConfig.useThreadPoolExecutor selects the parallel thread pool; otherwise
                // execute() uses AsyncTask's default executor.
                if (AppConfig.useThreadPoolExecutor) {
                    runnable.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                } else {
                    runnable.execute(new Void[0]);
                }
            }
        };
        KandyApplication.getInstance().getUiHandler().post(makeCallsBatch);

    }

    protected void buildToolbar() {
        ContactContext.setContact(contact);
        // createToolbar must assign toolbar, because the next line dereferences it.
        createToolbar();
        toolbar.populate(this);
        // Button sets: fringer toolbars get seven buttons, the native action mode gets only
        // text-out and call-out, and any other case goes to setNonFringUserElements so subclasses
        // can add buttons.
        if (toolbar.isFringerToolbar()) {
            quickButtons = new ArrayList<ToolbarButton>();
            quickButtons.add(new ToolbarButton(R.id.ab_quick_fring_text_out, ContactToolbarMode.ToolbarItem.TEXT_OUT, this));
            quickButtons.add(new ToolbarButton(R.id.ab_quick_fring_video, ContactToolbarMode.ToolbarItem.VIDEO_CALL, this));
            quickButtons.add(new ToolbarButton(R.id.ab_quick_fring_call, ContactToolbarMode.ToolbarItem.AUDIO_CALL, this));
            quickButtons.add(new ToolbarButton(R.id.ab_quick_fring_text, ContactToolbarMode.ToolbarItem.TEXT_FRING, this));
            quickButtons.add(new ToolbarButton(R.id.ab_quick_fring_out_fring, ContactToolbarMode.ToolbarItem.CALL_OUT, this));
            quickButtons.add(new ToolbarButton(R.id.ab_quick_fring_info, ContactToolbarMode.ToolbarItem.INFO, this));
            quickButtons.add(new ToolbarButton(R.id.ab_quick_location, ContactToolbarMode.ToolbarItem.LOCATION, this));
        } else {
           if( FeatureConfig.getString("contacts_actionMode").equals("native")) {
               LogManager.logger.info("ContactToolabarLayout:setNativeToolbarElements ");
               quickButtons = new ArrayList<ToolbarButton>();

               quickButtons.add(new ToolbarButton(R.id.ab_quick_fring_text_out, ContactToolbarMode.ToolbarItem.TEXT_OUT, this));
               quickButtons.add(new ToolbarButton(R.id.ab_quick_fring_out_fring, ContactToolbarMode.ToolbarItem.CALL_OUT, this));
           } else {
               setNonFringUserElements();
           }
        }

        // Binding runs after the button list is final; the returned flag is not used here.
        applyButtonStates();
        toolbarReady = true;

        // The post waits until the buttons are bound, so the slide animation runs on a built
        // toolbar. When hasContactPhones is false, the runnable stays pending for a later build.
        if (hasContactPhones() && pendingRunnable != null) {
            KandyApplication.getInstance().getUiHandler().post(pendingRunnable);
            pendingRunnable = null;
        }

        LogManager.logger.debug("initToolbar afterContactBuilt" +contact.getUserId() + " phones=" + contact.getPhoneEntries().size());
    }

    @Nullable
    public final ContactToolbarMode getToolbar() {
        return this.toolbar;
    }

    /**
     * Binds each button and returns true if at least one bound button is not GONE; once the flag
     * is true it stays true. The INFO icon switches to the alert variant when the contact has a
     * mobile phone, and INVITE gets the invite label.
     */
    protected boolean applyButtonStates() {
        boolean atLeastOne = false;
        for (ToolbarButton quickButton : quickButtons) {
            Button button = quickButton.bind(this);
            if (button != null) {
                if (atLeastOne || button.getVisibility() != View.GONE) {
                    atLeastOne = true;
                }

                if (quickButton.getItem().equals(ContactToolbarMode.ToolbarItem.INFO)) {
                    button.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(contact.hasMobilePhone() ? R.drawable.all_contacts_icon_info_alert : R.drawable.all_contacts_icon_info_normal), null, null);
                }

                if (quickButton.getItem().equals(ContactToolbarMode.ToolbarItem.INVITE)) {
                    button.setText(R.string.invite_to_fring_text);
                }
            }
        }

        return atLeastOne;
    }

   /**
    * The default non-fringer set is text-out, call-out and info, with invite added only when the
    * action mode is not native.
    */
   protected  void setNonFringUserElements() {
        LogManager.logger.info("ContactToolabarLayout:setNonFringUserToolbarElements ");
        quickButtons = new ArrayList<ToolbarButton>();

        quickButtons.add(new ToolbarButton(R.id.ab_quick_fring_text_out, ContactToolbarMode.ToolbarItem.TEXT_OUT, this));
        quickButtons.add(new ToolbarButton(R.id.ab_quick_fring_out_fring, ContactToolbarMode.ToolbarItem.CALL_OUT, this));
        quickButtons.add(new ToolbarButton(R.id.ab_quick_fring_info, ContactToolbarMode.ToolbarItem.INFO, this));
        if( FeatureConfig.getString("contacts_actionMode").equals("native")) {
            return;
        }
        quickButtons.add(new ToolbarButton(R.id.ab_quick_fring_action, ContactToolbarMode.ToolbarItem.INVITE, this));
    }

    @Override
    public final void onAction(@NonNull ToolbarButton quickButton) {
        final ContactToolbarMode.ToolbarItem item = quickButton.getItem();
        final GsmContact entry;
        switch (item) {
            case TEXT_OUT:
                entry = this.contact;
                openTextOut(entry);
                break;
            case VIDEO_CALL:
                videoCall(this.contact, true);
                break;
            case AUDIO_CALL:
                audioCall(this.contact, true);
                break;
            case TEXT_FRING:
                textFring(this.contact, true);
                break;
            case CALL_OUT:
                openCallOut(this.contact,fragmentManager);
                break;
            case INFO:
                ContactsActionsHelper.openProfile(this.contact, activity);
                break;
            case LOCATION:
                ContactsActionsHelper.openLocation(this.contact, activity);
                break;
            case MAIL:
                openMail();
                break;
            case INVITE:
                inviteContact(this.contact);
                break;
        }
    }

    protected void openTextOut(@NonNull final GsmContact gsmContact) {
        // With exactly one phone entry the timeline opens directly: by international number as
        // text-out when the contact is not online, or by user id when it is. Zero or several
        // entries open QuickContactInfoDialogFragment instead.
        if (gsmContact.getPhoneEntries().size() == 1 ) {
            if (!gsmContact.isOnline()) {
                final String nationalNumber = CallHelper.getInternationalNumber(gsmContact.getPhoneEntries().get(0).number.toString());
               ContactsActionsHelper.startTimelineForNumberWithType(nationalNumber, activity, TimelineAdapter.TimelineFilter.CHATS_ONLY, contact.getDisplayName(), TimeLineActivity.TextingMethod.TEXT_OUT);
            } else {
               ContactsActionsHelper.startTimelineForUserWithType(gsmContact.getUserId(), activity, TimelineAdapter.TimelineFilter.CHATS_ONLY, gsmContact.getDisplayName(), TimeLineActivity.TextingMethod.TEXT_OUT);
            }
        }
        else {
            final QuickContactInfoDialogFragment fragment = new QuickContactInfoDialogFragment();
            fragment.setContact(gsmContact,true);
            fragment.show(activity.getSupportFragmentManager(), "QuickContactInfoDialogFragment");
        }
    }

    /**
     * Does nothing here. Nothing in this class adds a MAIL button; ContactInfoContactToolbarLayout
     * adds one and overrides this method.
     */
    protected void openMail() {
    }

    protected void openCallOut(GsmContact contact, FragmentManager fm) {
        ContactsActionsHelper.callFringOut(contact, fm, activity);
    }

    protected void inviteContact(GsmContact contact) {
        // The toast appears only when the feature flag is on; the invite is sent either way.
        if (FeatureConfig.getBoolean2("featureShow_toast_on_invite_result")) {
            Toast.makeText(activity, activity.getString(R.string.sms_invitation_message_sending), Toast.LENGTH_LONG).show();
        }
        ContactsActionsHelper.sendInvite(contact, activity);
    }

    protected void textFring(GsmContact contact, boolean shouldEnqueue) {
        ContactsActionsHelper.startChat(contact, activity, shouldEnqueue);
    }

    protected void audioCall(GsmContact contact, boolean shouldEnqueue) {
        ContactsActionsHelper.startCall(contact, activity, shouldEnqueue);
    }

    protected void videoCall(GsmContact contact, boolean shouldEnqueue) {
        ContactsActionsHelper.startVideoCall(contact, activity, shouldEnqueue);
    }

    public final boolean isInitialized() {
        return toolbarReady;
    }

   static protected int computeToolbarPosition(@NonNull final ContactToolbarLayout toolbar, int position, int oldposition, @NonNull final ListView l, @NonNull final View v, @NonNull final Activity activity, @NonNull final GsmContact contact) {
        LogManager.logger.debug("initToolbar get view  onItemClickDefaultBehavior posision=" + position);
        final int firstVisibleItem = l.getFirstVisiblePosition();
        final int lastVisiblePosition = l.getLastVisiblePosition();
        int scrollTo = -1;

        int[] parentLoc = new int[2];
        v.getLocationOnScreen(parentLoc);
        activity.getWindowManager().getDefaultDisplay();
        Point size = UiHelper.getScreenSize(activity);
        final int WINDOW_HEIGHT = size.y;
        int listItemHeight = BuddyListFragment.getListItemHeight(activity);
        // Example: a screen height of 1920 and a row height of 200 give a threshold of 1520, so a
        // row whose top is at y=1600 leads to setSelection on the item two below the first visible
        // one.
        if (parentLoc[1] > WINDOW_HEIGHT - 2 * listItemHeight) {
            scrollTo = firstVisibleItem + 2;
        } else if (parentLoc[1] > WINDOW_HEIGHT - listItemHeight) {
            scrollTo = firstVisibleItem + 1;
        }

        int scrollTime = 0;

        // For the last row the scroll is delayed by 500 ms; other rows scroll on the next message
        // with no delay.
        if (position == l.getCount() - 1) {
            scrollTime = 500;
        }

        if (scrollTo != -1) {
            final int scrollTo2 = scrollTo;
            l.postDelayed(new Runnable() {
                public final void run() {
                    l.setSelection(scrollTo2);
                }
            }, scrollTime);
        }

        LogManager.logger.info("ContactToolbarLayout:initToolbar: phone numbers count" + contact.getPhoneEntries().size());

        int previousItem;
        final ContactToolbarLayout prevToolbar;
        // Tapping the selected row again leaves no previous toolbar to close; otherwise the old
        // row is the previous one.
        if (oldposition == position) {
            previousItem = -1;
        } else {
            previousItem = oldposition;
        }

        // The previous toolbar is looked up only while its row is on screen, since getChildAt
        // counts visible children: first visible 10 and old position 12 give child 2. Off-screen
        // rows give null and are not animated.
        if (previousItem != -1 && previousItem >= firstVisibleItem && previousItem <= lastVisiblePosition) {
            final View previous = l.getChildAt(previousItem - firstVisibleItem);
            prevToolbar = (ContactToolbarLayout) previous.findViewById(R.id.toolbar);
        } else {
            prevToolbar = null;
        }

        // buildToolbar runs this later. It first plays a 300 ms slide on the previous toolbar and
        // then one on this toolbar, skipping each toolbar that is already visible and kept
        // visible. A return for the previous toolbar ends the run, so this toolbar is not animated
        // either.
        pendingRunnable = new Runnable() {
            public final void run() {
                try {
                    if (prevToolbar != null) {
                        boolean alreadyVisible = prevToolbar.getVisibility() == VISIBLE;
                        if (alreadyVisible && prevToolbar.keepVisible) {
                            return;
                        }

                        SlideAnimation hide = new SlideAnimation(prevToolbar, 300);
                        prevToolbar.startAnimation(hide);
                    }

                    boolean alreadyVisible = toolbar.getVisibility() == VISIBLE;
                    if (alreadyVisible && toolbar.keepVisible) {
                        return;
                    }

                    SlideAnimation show = new SlideAnimation(toolbar, 300);
                    toolbar.startAnimation(show);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Hide keyboard
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        // The return value is -1 when the selected row is tapped again and this toolbar is not
        // kept visible, and position otherwise. Example: with 5 selected, a tap on 5 returns -1,
        // and a further tap on 5 with -1 as the old position returns 5.
        if (oldposition == position && !toolbar.keepVisible) {
            previousItem = -1;
        } else {
            previousItem = position;
        }

        return previousItem;
    }

    /**
     * Fills the contact copy on a worker thread, then calls buildToolbar in onPostExecute on the
     * UI thread.
     */
    private final class LoadContactsFromDB extends AsyncTask {

        private GsmContact contact;

        public LoadContactsFromDB(GsmContact contact) {
            this.contact = contact;
        }

        @Override
        protected final void onPostExecute(Object result) {
             buildToolbar();
        }

        @Nullable
        @Override
        protected final Object doInBackground(Object[] params) {
            // A contact id above -1 loads the contact by id from the database; -1 or lower
            // rebuilds it from the user id.
            if (this.contact.getContactId() > -1) {
                this.contact.buildFromDatabase(this.contact.getContactId());
            } else {
                this.contact.buildFromUserId(this.contact.getUserId());
            }

            // Written on the worker thread. AsyncTask makes the value visible to onPostExecute,
            // where buildToolbar passes it to createToolbar.
            contactsReady = this.contact.isInvitable();

            LogManager.logger.debug("initToolbar LoadContactsFromDB " + this.contact.getUserId() + " phones=" + this.contact.getPhoneEntries().size() + " " + this.contact.getContactId());

            return null;
        }
    }

    public final void setKeepVisible(boolean keepVisible) {
        this.keepVisible = keepVisible;
    }

    /**
     * The gate for posting pendingRunnable in buildToolbar. Here it is always true, so the base
     * class posts whenever a runnable is waiting.
     */
    protected boolean hasContactPhones() {
        return true;
    }

}

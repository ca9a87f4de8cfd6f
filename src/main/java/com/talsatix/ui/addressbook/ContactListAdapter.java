/*
 * Backs a pinned-header contact list. reloadContacts queries, sorts and filters contacts into
 * loadedContacts, and rebuildIndex makes them current and builds a collated section index from
 * their first letters. getView inflates or recycles a row, caches its views in a ViewHolder, and
 * binds it through bindItemForMode, which branches on the DisplayMode stored by the last reload.
 * Section headers, dividers and the sticky header all come from the same indexer, and the scroll
 * callbacks keep a scrolling flag that avatar binding reads. Feature flags decide most of what a
 * row shows, and multi-selection state comes from the host fragment or a MultiSelectionActivity.
 */
package com.talsatix.ui.addressbook;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatix.AlienContact;
import com.talsatix.BuddyList;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.chat.wallpaper.VolleyManager;
import com.talsatix.comm.subscription.CommLookup;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.ContactsActionsHelper;
import com.talsatix.contacts.ContactsManager;
import com.talsatix.db.FavoritesTable;
import com.talsatix.dto.ContactDTO;
import com.talsatix.dto.DidDTO;
import com.talsatix.helpers.DateFormats;
import com.talsatix.helpers.KanaConverter;
import com.talsatix.log.LogManager;
import com.talsatix.ui.AvatarView;
import com.talsatix.ui.FloatingActionButton;
import com.talsatix.ui.MultiSelectManager;
import com.talsatix.ui.frag.BuddyListFragment;
import com.talsatix.ui.layout.ContactToolbarLayout;
import com.talsatix.ui.widget.pinnedheader.CollatedSectionIndexer;
import com.talsatix.ui.widget.pinnedheader.PinnedHeaderListView;
import com.tortanor.ui.MultiSelectionActivity;
import com.tortanor.ui.NewConversationActivity;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds an array of GsmContact - populated from all the Contacts in the users Contact List
 * Knows about the multiselector - so when in multiselect mode this adapter will show a checkbox
 * for each contact (along with the contact name)
 */
public class ContactListAdapter extends BaseAdapter implements AbsListView.OnScrollListener, SectionIndexer,
        PinnedHeaderListView.PinnedHeaderAdapter {

    /**
     * The list of contacts to display
     */
    @Nullable
    GsmContact[] contacts;

    /**
     * Whether avatars are shown in the list items.
     */
    private boolean avatarsEnabled = true;

    /**
     * Shared configuration taken from the application instance at construction.
     */
    public ImageDownloader settings;

    protected LayoutInflater inflater;
    /**
     * Host activity as passed in; the listeners reach it through this field to start calls, show
     * toasts and read resources.
     */
    Activity activity;
    /**
     * Passed to the call helpers and to the row toolbar.
     */
    FragmentManager fragmentManager;
    protected Context context;

    /**
     * The contacts loaded by reloadContacts, made current by rebuildIndex
     */
    @Nullable
    GsmContact[] loadedContacts;

    /**
     * Read once in the constructor. When set, status icons show only an indicator and carry no
     * touch or click actions.
     */
    private boolean noActionItems;
    /**
     * Set at construction. It widens the query in queryContacts and suppresses the invite text in
     * bindActions.
     */
    private boolean showAllContacts;
    /**
     * Used for the in-row section headers; nicknameTypeface is used for the nicknames and for the
     * sticky header.
     */
    private Typeface headerTypeface;
    private Typeface nicknameTypeface;


    /**
     * Host fragment. Every bind asks it for multi-select mode, picker mode and header view count,
     * and it receives the invite, call and text actions.
     */
    private BuddyListFragment fragment;

    List<Integer> selectedIds;

    /**
     * Set while the user is scrolling (see #onScrollStateChanged)
     */
    private boolean scrolling;

    /**
     * Favorites table looked up by name at construction; each bind asks it whether the contact id
     * is a favorite.
     */
    @Nullable
    FavoritesTable favoritesStore;

    /**
     * Row whose action toolbar is open; -1, the start value, matches no row.
     */
    private int selectedPosition = -1;
    /**
     * Ids left out by the next reloadContacts; null keeps all contacts.
     */
    private List<Long> excludedIds;

    /**
     * Null until rebuildIndex first builds it. Until then the section methods return -1, a single
     * blank section, or header state 0.
     */
    @Nullable
    private SectionIndexer sectionIndexer;

    /**
     * Set by reloadContacts. Until then it is null, which bindItemForMode handles like any mode
     * other than MVAS.
     */
    private DisplayMode mode;

    /**
     * Fonts, inflater, favorites table and the no-action flag are fetched once here, so they keep
     * these values for the adapter's lifetime. When context is null the inflater comes from the
     * application context, while activity still holds the null argument.
     */
    public ContactListAdapter(Activity context, FragmentManager fragmentManager, boolean showAllContacts, BuddyListFragment fragment) {
        settings = KandyApplication.getInstance().getSharedConfig();
        headerTypeface = KandyApplication.getInstance().getFont(R.string.font_buddy_list_header);
        this.fragment = fragment;
        this.context = context;
        if (this.context == null)
            this.context = KandyApplication.getInstance().getAppContext();
        this.activity = context;
        this.fragmentManager = fragmentManager;
        this.showAllContacts = showAllContacts;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        favoritesStore = (FavoritesTable) KandyApplication.getInstance().getDataBase().getTable("Favorites_Table");
        nicknameTypeface = KandyApplication.getInstance().getFont(R.string.font_buddy_list_item_nickname);
        selectedIds = new ArrayList<Integer>();

        noActionItems = FeatureConfig.getBoolean2("contacts_list_item_no_action");
    }


    /**
     * Takes effect on the next bind, where bindAvatar combines it with the mode's own avatar
     * setting.
     */
    public final void setAvatarsEnabled(boolean avatarsEnabled) {
        this.avatarsEnabled = avatarsEnabled;
    }

    /**
     * Return true if the status hint indicator should be shown in the item view
     */
    protected boolean isHintIndicatorEnabled() {
        // Read on each call, so a changed flag applies from the next bind; bindActions uses it to
        // show or hide the status icon.
        return FeatureConfig.getBoolean2("feature_enable_show_hint_indicator");
    }

    /**
     * Hides the details view; subclasses may show it instead
     */
    protected void hideDetail(@NonNull TextView buddyDetailTextView, GsmContact contact) {
        // Called on every bind before any mode binding, so centerNickname sees the detail view's
        // visibility as this method leaves it.
        buddyDetailTextView.setVisibility(View.GONE);
    }

    /**
     * Centers the nickname vertically when the detail view is not visible.
     */
    private static void centerNickname(@NonNull ViewHolder holder) {
        // Adds CENTER_VERTICAL only when the detail is hidden or invisible. Nothing here removes
        // the rule; bindNickname does that with removeRule.
        if (holder.detail.getVisibility() != View.VISIBLE) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.nickname.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            holder.nickname.setLayoutParams(params);
        }
    }

    /**
     * @see android.widget.Adapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    @Nullable
    public View getView(final int position, @Nullable View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A recycled row already carries its ViewHolder as its tag, so the views are looked up
        // only when a row is first inflated.
        if (convertView == null) {
            holder = new ViewHolder();

            // Do some initialization : PERFORM layout instantiation.
            convertView = inflater.inflate(R.layout.buddy_item, null);

            holder.container = (RelativeLayout) convertView.findViewById(R.id.main_container);

            holder.nickname = (TextView) convertView.findViewById(R.id.txtBuddyNickname);
            // Font and color are set once at inflation; they do not vary per contact, so recycled
            // rows keep them.
            holder.nickname.setTypeface(nicknameTypeface);
            holder.nickname.setTextColor(KandyApplication.getInstance().getColor2(R.color.buddy_list_item_nickname_color));

            holder.detail = (TextView) convertView.findViewById(R.id.txtBuddyDetail);

            // The status/favorites indicators
            holder.statusImage = (ImageView) convertView.findViewById(R.id.imgStatusImage);

            holder.favoritesText = (TextView) convertView.findViewById(R.id.txtFavoritesText);
            holder.favoritesText.setTypeface(KandyApplication.getInstance().getFont(R.string.font_buddy_list_item_favorites_action_textview));

            holder.favoritesImage = (ImageView) convertView.findViewById(R.id.imgFavorites);

            holder.imageContainer = (LinearLayout) convertView.findViewById(R.id.imageContainer);
            holder.fringIndicator = (ImageView) convertView.findViewById(R.id.fringIndicator);

            holder.separator = (ImageView) convertView.findViewById(R.id.imgSeperator);

            holder.itemRoot = convertView.findViewById(R.id.buddyItemRootLayout);

            // Toolbar for call actions (initially hidden)
            holder.toolbar = (ContactToolbarLayout) convertView.findViewById(R.id.toolbar);

            holder.avatar = (AvatarView) convertView.findViewById(R.id.buddyAvatar);

            holder.checkBox = (CheckBox) convertView.findViewById(R.id.multiselection_check_1);

            holder.contactInfo = (RelativeLayout) convertView.findViewById(R.id.buddyContactInfo);

            // The avatar listener is attached only at inflation, so the flag's value when a row is
            // first created decides whether that row opens contact info on an avatar tap.
            if (FeatureConfig.getBoolean2("featureEnable_open_contact_info_from_contact_avatar_in_buddy_list")) {
                holder.avatar.setOnClickListener(new AvatarClickListener());
            }

            fragment.getActivity();
            // looked up whatever the flags, which the server's configuration may turn on later
            holder.didLabel = (TextView) convertView.findViewById(R.id.buddy_did_label);
            holder.subCategoryLabel = (TextView) convertView.findViewById(R.id.buddy_sub_category_label);

            // Save up things, to apply later.
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Set again on every call so the tag always equals the row's current position;
        // AvatarClickListener reads it to pick the contact.
        holder.avatar.setTag(position);

        // getCount returns 0 when contacts is null, so the list only calls this with a valid index
        // into the current array.
        GsmContact contact = contacts[position];
        holder.contact = contact;

        // Hidden first so a recycled row never shows a stale name; the mode binding below makes it
        // visible again.
        holder.nickname.setVisibility(View.GONE);
        holder.imageContainer.setBackgroundColor(Color.TRANSPARENT); // Remove the pressed state if necessary.
        hideDetail(holder.detail, contact);

        // When the flag is off the label is not touched and keeps the visibility the layout gives
        // it.
        if (FeatureConfig.getBoolean2("featureEnable_assign_did_to_contact")) {
            TextView didLabel = holder.didLabel;
            DidDTO assignedDid = CommLookup.getInstance().getDidForContact(contact);
            if (assignedDid != null && !assignedDid.hidden) {
                didLabel.setVisibility(View.VISIBLE);
                didLabel.setText(assignedDid.label);
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse,
                // so the DID color must be in a form it accepts.
                didLabel.setBackgroundColor(Color.parseColor(assignedDid.color));
            } else {
                didLabel.setVisibility(View.GONE);
            }
        }

        if (FeatureConfig.getBoolean2("contacts_showCompatriotSection")) {
            TextView subCategoryLabel = holder.subCategoryLabel;
            String label;
            // A sub-category on the contact's own record takes precedence; otherwise the comm
            // connection supplies one. The label is shown upper-cased, so home appears as HOME.
            if (contact.getFringRecord() != null && contact.getFringRecord().getContactSubCategory() != null) {
                label = contact.getFringRecord().getContactSubCategory();
            } else {
                label = KandyApplication.getInstance().getCommConnection().getSubCategory(contact);
            }
            if (!TextUtils.isEmpty(label)) {
                subCategoryLabel.setVisibility(View.VISIBLE);
                subCategoryLabel.setText(label.toUpperCase());
                subCategoryLabel.setBackgroundColor(KandyApplication.getInstance().getColor2(R.color.contact_sub_category_label_color));
            } else {
                subCategoryLabel.setVisibility(View.GONE);
            }
        }

        // Voice users and rows without actions get no pressed-state feedback, and any listener
        // left by a recycled row is cleared.
        if (contact.isVoiceUser() || noActionItems) {
            holder.statusImage.setOnTouchListener(null);
        } else {
            holder.statusImage.setOnTouchListener(new PressedStateTouchListener(this, holder)); // Show a pressed state on the status icon
        }

        // Show/Hide multi-selection checkboxes, if necessary.
        if (fragment.isMultiSelectMode()) {
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        // The returned flag decides the divider below. It is computed before the multi-select
        // block further down can hide the toolbar.
        final boolean isToolbarVisible = bindItemForMode(holder, position);

        TextView headerTextView = (TextView) convertView.findViewById(R.id.header_text);
        final View listDivider = convertView.findViewById(R.id.list_divider);
        final View listDividerBottom = convertView.findViewById(R.id.list_divider_bottom);

        // A row starts a section when the indexer's first position for its section equals this
        // position; only then is the in-row header shown with that section's letter. Example: with
        // A starting at 0 and B at 3, rows 0 and 3 show headers and rows 1 and 2 do not.
        final int sectionForItsPosition = this.getSectionForPosition(position);

        if (this.getPositionForSection(sectionForItsPosition) == position) {
            headerTextView.setText((String) sectionIndexer.getSections()[sectionForItsPosition]);
            headerTextView.setTypeface(headerTypeface);
            headerTextView.setVisibility(View.VISIBLE);
        } else {
            headerTextView.setVisibility(View.GONE);
        }

        // position2 is the last row of this row's section. Example: with B starting at 5, row 4
        // gives position2 4, so its divider is hidden when the next row's section is not 0. Other
        // rows hide both dividers when the toolbar is open and show the top divider when it is
        // closed.
        final int sectionForTheNextItem = this.getSectionForPosition(position + 1);
        int item = sectionForItsPosition + 1;

        int position2 = this.getPositionForSection(item) - 1;
        if ((position2 == position) && sectionForTheNextItem != 0) {
            listDivider.setVisibility(View.GONE);
        } else {
            if (isToolbarVisible) {
                listDividerBottom.setVisibility(View.GONE);
                listDivider.setVisibility(View.GONE);
            } else {
                listDividerBottom.setVisibility(View.GONE);
                listDivider.setVisibility(View.VISIBLE);
            }
        }

        final GsmContact item1 = contacts[position];

        Activity activity = fragment.getActivity();
        // Outside a MultiSelectionActivity only the fragment's own mode matters, matching the
        // earlier check. Inside one, the activity's shared manager decides.
        if (activity instanceof MultiSelectionActivity == false) {
            if (fragment.isMultiSelectMode() == false) {
                holder.checkBox.setVisibility(View.GONE);
            }
        } else {
            MultiSelectionActivity multiSelectionActivity = (MultiSelectionActivity) fragment.getActivity();
            /*
             * Get the MultiSelectManager from the parent activity. Parent
             * activity holds the MultiSelectManager object since there is only
             * one and all fragments should refer TO THE SAME object. Hence, It
             * makes sense that its created and destroyed at the Activity level.
             */
            MultiSelectManager<GsmContact> multiSelectManager = multiSelectionActivity
                    .getMultiSelectManager();

            // A new-conversation host always shows checkboxes, even with no manager or when it is
            // not multi-selecting; with no manager the rows show unchecked.
            boolean newConversation = multiSelectionActivity instanceof NewConversationActivity;

            // Evaluated as (manager present and selecting) or newConversation, because && binds
            // tighter than ||.
            if (multiSelectManager != null && multiSelectManager.isMultiSelecting() || newConversation) {
                holder.checkBox.setVisibility(View.VISIBLE);
                boolean contains = multiSelectManager != null && multiSelectManager.isSelected(item1);
                holder.checkBox.setChecked(contains);

                LogManager.logger
                        .debug("NamesArrayAdapter:updateMultiSelectView: contact: "
                                + item1 + " contains:" + contains);

                // The toolbar is hidden here after the divider was already chosen from
                // bindItemForMode's result.
                holder.toolbar.setVisibility(View.GONE);

            } else { // hide the checkbox if not in multi-select mode
                holder.checkBox.setVisibility(View.GONE);
            }

        }

        return convertView;
    }

    /**
     * Binds the list item for the current display mode; returns whether the toolbar is shown.
     */
    protected boolean bindItemForMode(@NonNull ViewHolder holder, int position) {

        boolean isToolbarVisible = false;

        // MVAS rows get a fixed call-out icon and a logo loaded from a URL. Every other mode binds
        // nickname, toolbar, mode-specific actions and avatar. This branch always returns false.
        if (mode == DisplayMode.MVAS) {
            //This is MVAS section uses GsmContact with AlienContact as underlying class
            GsmContact item = contacts[position];
            holder.toolbar.setVisibility(View.GONE);
            holder.statusImage.setVisibility(View.VISIBLE);
            // A new listener is built on each bind, so a tap calls out to the contact this row
            // shows now.
            holder.statusImage.setOnClickListener(new CallOutClickListener(this, item));
            holder.statusImage.setImageResource(R.drawable.buddy_fring_out);
            holder.favoritesText.setVisibility(View.GONE);
            holder.favoritesImage.setVisibility(View.GONE);
            if (FeatureConfig.getBoolean2("featureShow_favorites_in_buddy_list_activity") && favoritesStore.hasFavorite(item.getContactId())) {
                holder.favoritesImage.setVisibility(View.VISIBLE);
            }

            holder.fringIndicator.setVisibility(View.GONE);

            holder.toolbar.setVisibility(View.GONE);

            // Load the MVAS logo into the avatar
            String logoURL = ((AlienContact) item).getImageUrl();
            if (logoURL != null) {
                // The loader calls back through AvatarImageListener, which sets the bitmap on this
                // holder's avatar. With a null URL the avatar is left as it was.
                VolleyManager.getInstance().getMemoryImageLoader().get(logoURL, new AvatarImageListener(this, holder));
            }
            holder.nickname.setVisibility(View.VISIBLE);
            holder.nickname.setText(item.getNickname());

            // Parsed as not-picker && (always-center | checkbox visible), because | binds tighter
            // than &&. Example: outside picker mode with the checkbox shown, the nickname is
            // centered even when the resource is false.
            if (!fragment.isPickerMode() && context.getResources().getBoolean(R.bool.buddy_item_centralize_nickname_always) | holder.checkBox.getVisibility() == View.VISIBLE) {
                centerNickname(holder);
            }
        } else {
            // Initialize the nickname.
            bindNickname(holder, contacts[position]);
            // Runs for every mode other than MVAS, so a recycled row's open toolbar is collapsed
            // when this row is not the selected one.
            isToolbarVisible = bindToolbar(holder, position);

            //bind the action items
            if (mode == DisplayMode.ADD_TO_FAVORITE) {
                // Touches on the whole row are forwarded to the nickname view, and the row gets
                // the list selector background.
                holder.itemRoot.setOnTouchListener(new ItemTouchForwarder(this, holder));
                holder.itemRoot.setBackgroundResource(R.drawable.buddy_list_selector);
            }

            // FAVORITES, SHARED_CONTACTS and NONE match none of the three branches and get only
            // nickname, toolbar and avatar.
            if (mode == DisplayMode.ALL_CONTACTS || mode == DisplayMode.FRING_CONTACTS || mode == DisplayMode.DID || mode == DisplayMode.COMPATRIOT_CONTACTS) {
                bindActions(holder, contacts[position]);
            } else if (mode == DisplayMode.ADD_TO_FAVORITE || mode == DisplayMode.PICK_CONTACT_WITHOUT_CHOOSING_A_NUMBER) {
                GsmContact item = contacts[position];
                // Online contacts show the indicator, an info icon or a call icon. Offline
                // contacts show info or call-out, or no icon at all when actions are off.
                if (item.isOnline()) {
                    if (noActionItems) {
                        holder.statusImage.setImageResource(R.drawable.ab_fring_indicator);
                        holder.statusImage.setVisibility(View.VISIBLE);
                    } else if (FeatureConfig.getBoolean2("featureEnable_SMSText")) {
                        holder.statusImage.setImageResource(R.drawable.all_contacts_icon_info_grey);
                        holder.fringIndicator.setVisibility(View.VISIBLE);
                    } else {
                        holder.statusImage.setImageResource(R.drawable.fring_call);
                        holder.fringIndicator.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (noActionItems) {
                        holder.statusImage.setVisibility(View.GONE);
                    } else if (FeatureConfig.getBoolean2("featureEnable_SMSText")) {
                        holder.statusImage.setImageResource(R.drawable.all_contacts_icon_info_grey);
                        holder.fringIndicator.setVisibility(View.GONE);
                        holder.statusImage.setVisibility(View.VISIBLE);
                    } else {
                        holder.statusImage.setImageResource(R.drawable.buddy_fring_out);
                        holder.fringIndicator.setVisibility(View.GONE);
                        holder.statusImage.setVisibility(View.VISIBLE);
                    }
                }

                holder.favoritesText.setVisibility(View.GONE);
                holder.favoritesImage.setVisibility(View.GONE);
                if (FeatureConfig.getBoolean2("featureShow_favorites_in_buddy_list_activity") && favoritesStore.hasFavorite(item.getContactId())) {
                    holder.favoritesImage.setVisibility(View.VISIBLE);
                }
            } else if (mode == DisplayMode.SUB_BRAND_CONTACTS) {
                bindStatusIcon(holder, contacts[position]);
            }

            bindAvatar(holder, position);
        }

        return isToolbarVisible;
    }

    /**
     * Sets the nickname text and its vertical placement
     */
    protected final void bindNickname(@NonNull ViewHolder holder, @NonNull GsmContact item) {
        // Resets the indicator and separator that other bindings may have changed on a recycled
        // row.
        holder.fringIndicator.setVisibility(View.GONE);
        holder.separator.setVisibility(View.VISIBLE);
        // Uses getName, not getNickname as the MVAS branch does.
        String nickName = item.getName();
        holder.nickname.setText(nickName);
        holder.nickname.setVisibility(View.VISIBLE);
        // Parsed as (always-center | checkbox visible) && offline. Example: a shown checkbox and
        // an offline contact center the name. An online contact is never centered here, and the
        // rule is removed so a recycled row does not keep it.
        if (context.getResources().getBoolean(R.bool.buddy_item_centralize_nickname_always) | holder.checkBox.getVisibility() == View.VISIBLE
                && !item.isOnline()) {
            centerNickname(holder);
        } else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.nickname.getLayoutParams();
            params.removeRule(RelativeLayout.CENTER_VERTICAL);
            holder.nickname.setLayoutParams(params);
        }
    }

    /**
     * This populates the action items under the list items.
     */
    protected final boolean bindToolbar(@NonNull ViewHolder holder, int position) {

        boolean isToolbarVisible = false;

        // Every row except selectedPosition gets a negative bottom margin equal to the toolbar
        // height and a hidden toolbar. The selected row gets margin 0, and its toolbar is
        // initialised with this contact, the activity, the fragment manager and the fragment.
        if (selectedPosition != position) {
            LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) holder.toolbar.getLayoutParams();
            params.bottomMargin = (-BuddyListFragment.getToolbarHeight(holder.toolbar.getContext()));
            holder.toolbar.setVisibility(View.GONE);
        } else {
            LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) holder.toolbar.getLayoutParams();
            params.bottomMargin = 0;
            holder.toolbar.setVisibility(View.VISIBLE);
            holder.toolbar.initContact(contacts[position], activity, fragmentManager, fragment);
            isToolbarVisible
                    = true;
        }

        return isToolbarVisible;
    }

    /**
     * This populates the avatar in the List item.
     */
    protected final void bindAvatar(@NonNull ViewHolder holder, int position) {
        // Starts true, so modes other than ALL_CONTACTS show avatars unless avatarsEnabled is
        // false; FAVORITES sets it again explicitly.
        boolean showAvatar = true;
        if (mode == DisplayMode.ALL_CONTACTS) {
            showAvatar = FeatureConfig.getBoolean2("featureShow_avatar_in_buddy_list_all");
            if (!showAvatar) {
                // Without avatars the contact info is moved right by a fixed left margin; with
                // avatars these params are left unchanged.
                RelativeLayout.LayoutParams param =
                        (RelativeLayout.LayoutParams) holder.contactInfo.getLayoutParams();
                param.setMargins(
                        (int) context.getResources().getDimension(R.dimen.buddy_item_contact_info_container_margin),
                        0, 0, 0);
                holder.contactInfo.setLayoutParams(param);
            }
        } else if (mode == DisplayMode.FAVORITES) {
            showAvatar = true;
        }

        // The non-short-circuit & still yields true only when both values are true. The scrolling
        // flag kept by onScrollStateChanged is passed to the avatar view.
        holder.avatar.updateAvatarView(avatarsEnabled & showAvatar, contacts[position], scrolling);
    }


    /**
     * Sets the status icon, the invite action text and the favorites indicator
     */
    protected final void bindActions(@NonNull ViewHolder holder, @NonNull GsmContact item) {

        // Update the "Favorite"/"Invite" UI
        final boolean statusIndicatorEnabled = isHintIndicatorEnabled();
        // Status icon visibility starts from the hint flag; the branches below may change it
        // again.
        holder.statusImage.setVisibility(statusIndicatorEnabled ? View.VISIBLE : View.GONE);
        holder.favoritesText.setVisibility(View.GONE);
        // The invite text appears only for an offline contact in ALL_CONTACTS, when both invite
        // flags are on, the fragment is not picking, and the adapter was not built to show all
        // contacts.
        if (FeatureConfig.getBoolean2("featureShow_all_buddy_list_item_action_textview")
                && FeatureConfig.getBoolean2("featureEnable_inviteToFring")
                && !fragment.isPickerMode() && !item.isOnline()
                && mode == DisplayMode.ALL_CONTACTS
                && !showAllContacts) {

            holder.favoritesText.setVisibility(View.VISIBLE);
            // The listener captures item, so it invites the contact bound at this moment; the
            // reload afterwards refreshes the list.
            holder.favoritesText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentActivity object = (FragmentActivity) activity;
                    if (FeatureConfig.getBoolean2("featureShow_toast_on_invite_result")) {
                        Toast.makeText(object, object.getString(R.string.sms_invitation_message_sending), Toast.LENGTH_LONG).show();
                    }
                    fragment.inviteContact(item);
                    fragment.reloadCurrentContacts();
                }
            });
        }

        holder.favoritesImage.setVisibility(View.GONE);
        if (FeatureConfig.getBoolean2("featureShow_favorites_in_buddy_list_activity") && favoritesStore.hasFavorite(item.getContactId())) {
            holder.favoritesImage.setVisibility(View.VISIBLE);
        }

        // If we are in multi-selection mode, update the selection status checkbox
        if (fragment.isMultiSelectMode()) {
            holder.checkBox.setSelected(fragment.getSelection().isSelected(item));
        }

        // Voice users and online users share one branch. No-action rows get the indicator and
        // voice users the call icon. Others get an info, call or text icon, chosen by the SMS and
        // calls flags in that order.
        if (item.isOnline() || item.isVoiceUser()) {
            if (noActionItems) {
                holder.statusImage.setImageResource(R.drawable.ab_fring_indicator);
            } else if (item.isVoiceUser()) {
                holder.statusImage.setImageResource(R.drawable.buddy_fring_call);
            } else {
                holder.statusImage.setVisibility(statusIndicatorEnabled ? View.VISIBLE : View.GONE);
                if (FeatureConfig.getBoolean2("featureEnable_SMSText")) {
                    holder.statusImage.setImageResource(R.drawable.all_contacts_icon_info_grey);
                } else if (FeatureConfig.getBoolean2("featureEnable_calls")) {
                    holder.statusImage.setImageResource(R.drawable.fring_call);
                } else {
                    holder.statusImage.setImageResource(R.drawable.buddy_text);
                }
            }
            // The app-user indicator needs its flag on and action items enabled.
            boolean showFringIndicator = (FeatureConfig.getBoolean2("featureShow_fringerIndicationInContactList")
                    && !noActionItems);
            holder.fringIndicator.setVisibility(showFringIndicator ? View.VISIBLE : View.GONE);
        } else {  // item is neither an app user nor a voice user
            // For an offline contact that is not a voice user, the icon is hidden when actions are
            // off or the hint flag is off.
            holder.statusImage.setVisibility(statusIndicatorEnabled && !noActionItems ? View.VISIBLE : View.GONE);
            if (FeatureConfig.getBoolean2("featureEnable_SMSText")) {
                holder.statusImage.setImageResource(R.drawable.all_contacts_icon_info_grey);
            } else if (FeatureConfig.getBoolean2("featureEnable_calls")) {
                holder.statusImage.setImageResource(R.drawable.buddy_fring_out);
            } else {
                holder.statusImage.setImageResource(R.drawable.buddy_text);
            }
        }

        // The click action follows the same flag order as the icon: the SMS flag opens contact
        // info, the calls flag places a call, and otherwise a text is started.
        if (!(item.isVoiceUser() || noActionItems)) {
            holder.statusImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (FeatureConfig.getBoolean2("featureEnable_SMSText")) {
                        openContact(item);
                    } else if (FeatureConfig.getBoolean2("featureEnable_calls")) {
                        fragment.callBuddy(item);
                    } else {
                        fragment.handleTextContact(item);
                    }
                }
            });
        } else {
            holder.statusImage.setClickable(false);
        }

        // bindStatusIcon first sets the icon from the contact itself. A cached hint that is
        // offline then replaces it with the hint's sub-brand icon.
        if (FeatureConfig.getBoolean2("featureShow_subBrandIndicatorInContacts")) {
            bindStatusIcon(holder, item);
            BuddyList buddyConn = KandyApplication.getInstance().getCommConnection();
            if (buddyConn != null) {
                AlienContact contact = buddyConn.getCachedHint(item);
                if (contact != null && !contact.isOnline()) {
                    setSubBrandIcon(holder, contact);
                }
            }
        }
    }

    /**
     * Set the contact status indicator: the app indicator for app users,
     * the sub-brand icon for alien contacts, or hide any indication.
     */
    private void bindStatusIcon(@NonNull ViewHolder holder, @NonNull GsmContact contact) {
        // Resets the favorites views and the app indicator before choosing the icon, so a recycled
        // row starts clean.
        holder.favoritesText.setVisibility(View.GONE);
        holder.favoritesImage.setVisibility(View.GONE);

        if (FeatureConfig.getBoolean2("featureShow_favorites_in_buddy_list_activity") && favoritesStore.hasFavorite(contact.getContactId())) {
            holder.favoritesImage.setVisibility(View.VISIBLE);
        }

        holder.fringIndicator.setVisibility(View.GONE);

        // Online takes precedence over sub-brand. An offline contact that is not an AlienContact
        // keeps whatever status icon was set before.
        if (contact.isOnline()) {
            holder.statusImage.setVisibility(View.VISIBLE);
            holder.statusImage.setImageResource(R.drawable.ab_fring_indicator);
        } else if (contact instanceof AlienContact) {
            AlienContact alienContact = (AlienContact) contact;
            if (alienContact.getSubBrandType() == ContactDTO.ContactSubBrand.UNKNOWN) {
                holder.statusImage.setVisibility(View.GONE);
            } else {
                setSubBrandIcon(holder, alienContact);
            }
        }
    }

    /**
     * Set the status icon according to the contact sub-brand
     */
    private static void setSubBrandIcon(@NonNull ViewHolder holder, @NonNull AlienContact contact) {
        holder.statusImage.setVisibility(View.VISIBLE);
        // Only the three known sub-brands show an icon; UNKNOWN and any other value hide it.
        switch (contact.getSubBrandType()) {
            case SUB_BRAND_1:
                holder.statusImage.setImageResource(R.drawable.ab_fring_indicator_1);
                break;
            case SUB_BRAND_2:
                holder.statusImage.setImageResource(R.drawable.ab_fring_indicator_2);
                break;
            case SUB_BRAND_3:
                holder.statusImage.setImageResource(R.drawable.ab_fring_indicator_3);
                break;
            default:
                holder.statusImage.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Opens the contact info
     */
    protected final void openContact(GsmContact contact) {
        // The cast to Context holds because activity is an Activity.
        ContactsActionsHelper.openContactInfo(contact, (Context) activity);
    }


    /**
     * -1 signals that no index exists; getView and getHeaderState compare positions against it.
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        if (sectionIndexer == null) {
            return -1;
        }

        return sectionIndexer.getPositionForSection(sectionIndex);
    }

    /**
     * Uses the same -1 value when no index has been built.
     */
    @Override
    public int getSectionForPosition(int position) {
        if (sectionIndexer == null) {
            return -1;
        }

        return sectionIndexer.getSectionForPosition(position);
    }

    /**
     * Returns one blank section when no index exists, so the array is never empty.
     */
    @Override
    public Object[] getSections() {
        if (sectionIndexer == null) {
            return new String[]{" "};
        } else {
            return sectionIndexer.getSections();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        // Lets the pinned-header list place its sticky header for the first visible row on every
        // scroll.
        if (view instanceof PinnedHeaderListView) {
            ((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        // On idle the flag is cleared and all visible rows bind again, so avatars are bound with
        // scrolling false.
        if (scrollState == SCROLL_STATE_IDLE) {

            this.scrolling = false;
            this.notifyDataSetChanged();

        } else if (scrollState == SCROLL_STATE_FLING || scrollState == SCROLL_STATE_TOUCH_SCROLL) {

            this.scrolling = true;

            // Each change into a moving state toggles the floating button, provided its flag is on
            // and the activity contains one.
            FloatingActionButton floatingActionButton = (FloatingActionButton) activity.findViewById(R.id.buddy_list_activity_floating_btn);

            if (FeatureConfig.getBoolean2("featureShow_floationg_action_button") && floatingActionButton != null) {
                floatingActionButton.toggle();
            }
        }
    }

    /**
     * Returns 0 with no index, no rows or a negative position. It returns 2 for the last row
     * before a next section, and 1 otherwise. Example: with A at 0 and B at 3, position 2 gives 2
     * and position 1 gives 1.
     */
    @Override
    public int getHeaderState(int position) {
        if (sectionIndexer == null) {
            return 0;
        }

        if (this.getCount() == 0) {
            return 0;
        }

        if (position < 0) {
            return 0;
        }

        int section = getSectionForPosition(position);
        int nextSectionPosition = getPositionForSection(section + 1);
        if (nextSectionPosition != -1 && position == nextSectionPosition - 1) {
            return 2;
        }

        return 1;
    }

    /**
     * Populate a "sticky" header with values corresponding to the position
     */
    @Override
    public final void configureHeader(@NonNull View header, int position) {

        // The title is the section string for the row's section, shown in the nickname font rather
        // than headerTypeface.
        TextView headerTextView = (TextView) header.findViewById(R.id.header_text);
        int section = getSectionForPosition(position);
        String title = (String) getSections()[section];

        headerTextView.setTypeface(nicknameTypeface);
        headerTextView.setText(title);
    }

    /**
     * @param theIds ids of the contacts to leave out of this list
     */
    public final void setExcludedIds(List<Long> theIds) {
        // Stored as given; it applies only to the next reloadContacts.
        excludedIds = theIds;
    }

    @Override
    public int getCount() {
        if (contacts == null)
            return 0;
        else
            return contacts.length;
    }

    @Override
    public Object getItem(int position) {
        // Header views in the list shift adapter positions. Example: with one header, position 3
        // returns contacts[2], and positions at or before the header fall back to contacts[0].
        int currentShownHeaderPosition = fragment != null ? fragment.getHeaderViewsCount() : 0;
        // Derive the actual position - returning the contact at that position
        int contactPosition = Math.max(0, position - currentShownHeaderPosition);
        return contacts[contactPosition];
    }

    /**
     * Loads the contacts for the given filter and mode.
     *
     * @param filter filtering applied to list of contacts
     * @param mode   mode the application uses to display contact details.
     */
    protected GsmContact[] queryContacts(String filter, DisplayMode mode) {
        // The third argument is true when the adapter shows all contacts or the mode is
        // ADD_TO_FAVORITE. Subclasses can override this to load differently.
        return ContactsManager.loadContacts(filter, mode,
                showAllContacts || mode == DisplayMode.ADD_TO_FAVORITE);
    }

    /**
     * Used by activities to reload the list of contacts - based on the filter.
     * Excluded ids are left out of the loaded contacts.
     *
     * @param filter If supplied will filter the contacts based on the supplied string
     * @param mode   What mode to use to create the list of contacts
     * @param addAllForm whether to call rebuildIndex afterwards
     */
    public final void reloadContacts(@Nullable String filter, DisplayMode mode,
                                     boolean addAllForm) {
        // The mode is stored even when the query returns null, so later binds use it.
        this.mode = mode;
        // The filter is trimmed; a null filter stays null.
        GsmContact[] con = queryContacts(filter == null ? null : filter.trim(), mode);
        // A null query result changes neither array; it is only logged.
        if (con != null) {
            // Sorted before filtering and indexing, so rows appear in the contacts' natural order.
            Arrays.sort(con);
            if (excludedIds == null) {
                loadedContacts = con;
            } else // strip out any excluded-ids
            {
                final List<GsmContact> validContacts = new ArrayList<GsmContact>();
                for (final GsmContact contact : con) {
                    // Keeps only the contacts whose id is not in excludedIds.
                    if (!excludedIds.contains(contact.getContactId()))
                        validContacts.add(contact);
                }

                int actualLength = validContacts.size();
                if (actualLength > 0) {
                    loadedContacts = new GsmContact[actualLength];
                    validContacts.toArray(loadedContacts);
                } else {
                    // An empty result leaves loadedContacts null, so a following rebuildIndex
                    // shows no rows.
                    loadedContacts = null;
                }
            }

            // With addAllForm false the new contacts stay in loadedContacts, and the shown array
            // is unchanged until rebuildIndex runs.
            if (addAllForm)
                rebuildIndex();
        } else LogManager.logger.debug("NamesArrayAdapter:reloadContacts:  no contacts returned from loadContacts ");
    }

    /**
     * Makes the loaded contacts current and rebuilds the alphabetical section index
     */
    public final void rebuildIndex() {
        // The swap happens before the null check, so a null load empties the list while
        // sectionIndexer keeps its earlier value.
        contacts = loadedContacts;
        if (contacts == null) {
            LogManager.logger.warn("NamesArrayAdapter:setLoadedContacts: contacts is null, cannot create index list");
            return;
        }

        // When enabled and present, phonetic names drive the sections; otherwise the name
        // does. Null entries are skipped.
        boolean showPhonetics = FeatureConfig.getBoolean2("featureEnable_address_book_phonetic_alphabet");
        ArrayList<String> buddyNames = new ArrayList<String>();
        for (GsmContact contact : contacts) {
            if (contact != null)
                buddyNames.add(showPhonetics && !TextUtils.isEmpty(contact.getPhoneticName()) ? contact.getPhoneticName() : contact.getName());
        }

        // The index string is the sorted first letters plus '#', with '@' appended when it is
        // absent. Example: names Bob, alice and 3d give A, B and # in collator order, then '@'.
        StringBuffer sections = buildSectionIndex(buddyNames);
        if (sections.indexOf("@") == -1)
            sections.append('@');

        // The same flag picks the alternate name source for the indexer, matching the phonetic
        // names used for the letters.
        int nsource = FeatureConfig.getBoolean2("featureEnable_address_book_phonetic_alphabet")
                ? CollatedSectionIndexer.NameSource.ALTERNATE : CollatedSectionIndexer.NameSource.PRIMARY;
        // Built from loadedContacts, which at this point is the same array as contacts.
        sectionIndexer = new CollatedSectionIndexer(loadedContacts, sections, nsource);
    }

    /**
     * builds a list from the set of first letters.
     */
    @NonNull
    private StringBuffer buildSectionIndex(@NonNull ArrayList<String> values) {
        // buffer to hold the formed list (Sequence of unique first letters sorted in the order)
        StringBuffer finalList = new StringBuffer();
        // Compare strings in a case insensitive fashion
        final Collator collator = Collator.getInstance();
        // PRIMARY strength ignores case and accents, so the TreeSet treats letters such as E and É
        // as one entry and keeps the first one added.
        collator.setStrength(Collator.PRIMARY);
        // Comparator to order characters
        Comparator<Character> comparator = new Comparator<Character>() {
            @Override
            public int compare(Character lhsNickName, Character rhsNickName) {
                return collator.compare(String.valueOf(lhsNickName),
                        String.valueOf(rhsNickName));
            }
        };
        // all the first letters are in this lettersSet and sorted
        Set<Character> charset = new TreeSet<Character>(comparator);
        for (String nickName : values) {
            if (TextUtils.isEmpty(nickName)) {
                continue;
            }

            // Upper-cased before the first char is taken. Hiragana is grouped under its group
            // head, and a char below 'A', such as a digit, gets no section of its own.
            char firstLetter = nickName.toUpperCase().charAt(0);
            if (DateFormats.isHiragana(firstLetter)) {
                char groupHead = KanaConverter.toGroupHead(firstLetter);
                charset.add(groupHead);
            } else if (firstLetter >= 'A') {
                charset.add(firstLetter);
            }
        }
        // '#' is always added, so the result is never empty.
        charset.add('#');
        for (Character char1 : charset) {
            finalList.append(char1);
        }
        return finalList;
    }

    /**
     * Marks the old buddies as shown in the start preferences
     */
    public static void markOldBuddiesShown() {

        // commit writes synchronously; its result is ignored here.
        KandyApplication.getInstance().getStartPreferences().edit().putBoolean("ShowOldBuddies", true).commit();
    }

    /**
     * Return contact's method as string
     */
    @Nullable
    public final String getMethodLabel(@NonNull GsmContact item) {
        GsmContact.CallType callType = item.getCallType();
        // Both FRING_CHAT and TEXT_OUT map to the text label; any other call type gives null.
        return callType == GsmContact.CallType.FRING_VOICE_CALL ? context.getResources().getString(R.string.method_fring)
                : callType == GsmContact.CallType.FRING_CHAT ? context.getResources().getString(R.string.method_text)
                : callType == GsmContact.CallType.FRING_OUT_CALL ? context.getResources().getString(R.string.method_fring_out)
                : callType == GsmContact.CallType.FRING_VIDEO_CALL ? context.getResources().getString(R.string.method_video)
                : callType == GsmContact.CallType.EMAIL ? context.getResources().getString(R.string.email)
                : callType == GsmContact.CallType.GSM_VOICE_CALL ? context.getResources().getString(R.string.text_gsm)
                : callType == GsmContact.CallType.TEXT_OUT ? context.getResources().getString(R.string.method_text)
                : null;
    }


    /**
     * Applies on the next bind through bindToolbar; -1, or any position beyond the list, leaves
     * every toolbar closed.
     */
    public final void setSelectedPosition(int position) {

        selectedPosition = position;
    }

    /**
     * Views are looked up once at inflation and cached as the row's tag.
     */
    public static final class ViewHolder {

        /**
         * Set on every getView to the contact the row currently shows.
         */
        @Nullable
        public GsmContact contact;
        public AvatarView avatar;

        public RelativeLayout container;

        public CheckBox checkBox;

        public TextView nickname;
        public TextView detail;

        public ImageView fringIndicator;
        public ImageView statusImage;
        public LinearLayout imageContainer;

        public TextView favoritesText;
        public ImageView favoritesImage;

        public ImageView separator;

        public View itemRoot;

        public ContactToolbarLayout toolbar;

        /**
         * Package-private. Filled at inflation, and bound only when their feature flags are on.
         */
        TextView didLabel;
        TextView subCategoryLabel;
        RelativeLayout contactInfo;
    }

    @NonNull
    public final List<GsmContact> getContacts() {
        // Returns a new list on each call. It is empty when no contacts are loaded, and changing
        // it leaves the adapter's array alone.
        final List<GsmContact> list = new ArrayList<GsmContact>(contacts == null ? 0 : contacts.length);
        if (contacts != null)
            list.addAll(Arrays.asList(contacts));
        return list;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list reloads.
        return position;
    }

    /**
     * Chosen per reload; bindItemForMode, bindAvatar, bindActions and queryContacts branch on it.
     */
    public enum DisplayMode {
        NONE,
        ALL_CONTACTS,
        FRING_CONTACTS,
        FAVORITES,
        ADD_TO_FAVORITE,
        PICK_CONTACT_WITHOUT_CHOOSING_A_NUMBER,
        SHARED_CONTACTS,
        MVAS,
        SUB_BRAND_CONTACTS,
        DID,
        COMPATRIOT_CONTACTS
    }

    /**
     * Attached only when the avatar-opens-info flag is on at inflation.
     */
    private final class AvatarClickListener implements View.OnClickListener {

        @Override
        public final void onClick(@NonNull View v) {
            // The tag is the position that getView stores on every bind.
            int position = (Integer) v.getTag();

            openContact(contacts[position]);
        }
    }

}

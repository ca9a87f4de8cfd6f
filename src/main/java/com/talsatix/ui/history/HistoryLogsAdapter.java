/*
 * Binds chat-history rows, using the contact's user name as the selection and chat key.
 * onBindViewHolder builds each row from its event: a typing indicator or a sender preview, a group
 * or contact title and avatar, a contact hint, click and long-press handling, the date, the unread
 * badge, and the delivery and event icons. The DID label is fetched asynchronously when it is not
 * yet known. Every item is expected to be a TimelineEvent whose buddy is a GsmContact, because
 * both are cast without checks.
 */
package com.talsatix.ui.history;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.talsatix.AlienContact;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.UserId;
import com.talsatix.chat.TypingManager;
import com.talsatix.comm.subscription.BillingCreditsManager;
import com.talsatix.comm.subscription.CommLookup;
import com.talsatix.config.FeatureConfig;
import com.talsatix.conference.MultiPartyConferenceManager;
import com.talsatix.dto.DidDTO;
import com.talsatix.event.BaseEvent;
import com.talsatix.event.GroupContactEvent;
import com.talsatix.event.TimelineEvent;
import com.talsatix.log.LogManager;
import com.talsatix.ui.addressbook.ImageDownloader;
import com.talsatix.ui.widget.ShapeLabelView;

import java.util.List;

/**
 * Adapter for Chat History Logs
 */
public class HistoryLogsAdapter extends HistoryEventAdapter {

    public HistoryLogsAdapter(List<BaseEvent> items, RecyclerView recyclerView, EventActionListener listener) {
        super(recyclerView, items, listener);
    }

    @Override
    protected final String getChatId(@NonNull BaseEvent items) {
        return items.getUserId().getName();
    }

    /**
     * Hides the label when there is no DID or the DID is the default one. Otherwise it shows the
     * DID label with its colour string parsed by Color.parseColor, which throws
     * IllegalArgumentException on an unknown format.
     */
    private static void updateDidLabel(@NonNull ShapeLabelView view, DidDTO did) {
        LogManager.logger.debug("HistoryLogsEventAdapter:updateDidLabel: did: " + did);
        if (did == null || did.isDefault) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        view.setText(did.label);
        view.setBackgroundColor(Color.parseColor(did.color));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        final HistoryItemViewHolder holder = (HistoryItemViewHolder) viewHolder;

        final BaseEvent item = items.get(position);
        // Set first because the helpers and the click listeners below all read holder.item.
        holder.item = item;
        CharSequence preview = null;
        String didIn = holder.item.getDidIn();
        // Only rows without an incoming DID can show typing. The typing text replaces the preview
        // when it is non-empty and the user is currently typing, and it is coloured blue through a
        // span on the spannable copy.
        if (didIn == null) {
            final String typingText = TypingManager.getInstance().
                    createTypingText(holder.item.getUserId());
            if (!TextUtils.isEmpty(typingText)
                    && TypingManager.getInstance().isUserTyping(holder.item.getUserId())) {
                holder.contentView.setText(typingText, TextView.BufferType.SPANNABLE);
                Spannable str = (Spannable) holder.contentView.getText();
                str.setSpan(new ForegroundColorSpan(KandyApplication.getInstance().getColor2(R.color.indication_blue)), 0,
                        typingText.length() - 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                preview = str;
            } else {
                preview = getPreviewText((TimelineEvent) holder.item);
            }

        } else {
            preview = getPreviewText((TimelineEvent) holder.item);
        }
        holder.contentView.clearComposingText();
        holder.contentView.setText(preview);

        final Typeface font = KandyApplication.getInstance().getFont(R.string.font_base_medium);
        holder.titleView.setTypeface(font);
        holder.titleView.setText(item.getTitle());

        final TimelineEvent timelineEvent = (TimelineEvent) item;
        final GsmContact contact = (GsmContact) timelineEvent.getBuddy();
        // For group rows, the title comes from the participant list and falls back to the
        // empty-group string. The default avatar shows at once while a cache keyed by conference
        // id is checked. On a miss, the avatar is built on the background handler, cached even
        // when it is null, and posted to the UI thread only when non-null.
        if (item instanceof GroupContactEvent) {
            final GroupContactEvent groupEvent = (GroupContactEvent) item;
            String title = MultiPartyConferenceManager.getInstance().buildGroupTitle(groupEvent.getParticipants());
            if (TextUtils.isEmpty(title)) {
                title = KandyApplication.getInstance().getAppContext().getString(R.string.empty_group_name);
            }
            holder.titleView.setText(title);

            holder.avatar.setImageBitmap(GroupContactEvent.getDefaultGroupAvatar());
            final String key = groupEvent.getRoomDetails().getConferenceRoom().getConferenceId();
            final Bitmap bitmap = ImageDownloader.bitmapCache
                    .get(key);
            if (bitmap == null) {
                // build the group avatar off the UI thread, then show it
                KandyApplication.getInstance().getBackgroundHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        final Bitmap avatar = groupEvent.createGroupAvatar();
                        ImageDownloader.bitmapCache.put(key,
                                avatar);
                        if (avatar != null) {
                            KandyApplication.getInstance().getUiHandler().post(new Runnable() {
                                public void run() {
                                    holder.avatar.setImageBitmap(avatar);
                                }
                            });
                        }
                    }
                });
            } else {
                holder.avatar.setImageBitmap(bitmap);
            }
        } else {
            holder.avatar.updateAvatarView(true, contact, false, item.getTitle());
        }
        if (holder.hintIndicator != null) {
            final GsmContact buddy = (GsmContact) timelineEvent.getBuddy();
            boolean showHint;
            final UserId buddyId = buddy.getUserId();
            // The hint shows only for a buddy the app already knows, who for AlienContact must
            // also allow invites, who is online, and only when the feature flag is on.
            boolean isOnRemoteContactList = buddyId != null && KandyApplication.getInstance().isContactKnown(buddyId);
            if (buddy instanceof AlienContact) {
                showHint = isOnRemoteContactList & ((AlienContact) buddy).isAllowInvite();
            } else {
                showHint = isOnRemoteContactList;
            }
            if (showHint && buddy.isOnline() && FeatureConfig.getBoolean2("feature_enable_show_hint_indicator")) {
                holder.hintIndicator.setVisibility(View.VISIBLE);
            } else {
                holder.hintIndicator.setVisibility(View.GONE);
            }
        }

        bindAvatarClick(holder);

        updateSelectionState(holder);

        // The position is read at click time. In multi-select mode a tap toggles selection;
        // otherwise the listener opens the item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int adapterPosition = recyclerView.getChildAdapterPosition(v);
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    if (listener.getMultiSelectManager().isMultiSelecting()) {
                        toggleItemSelection(adapterPosition, holder);
                        return;
                    }
                    listener.onItemClick(holder.item);
                }
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int adapterPosition = recyclerView.getChildAdapterPosition(v);
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    // Outside multi-select, a long press notifies the host, refreshes the row,
                    // adds the item to the manager and marks its id. Returning true consumes the
                    // press, so no click follows.
                    if (!listener.getMultiSelectManager().isMultiSelecting()) {
                        listener.onLongPress(holder.item);
                        updateSelectionState(holder);
                        listener.getMultiSelectManager().toggleItem(holder.item);
                        toggleSelection(holder.item.getUserId().getName(), adapterPosition);
                    } else {
                        toggleItemSelection(adapterPosition, holder);
                    }
                }
                return true;
            }
        });

        bindChatDate(holder);

        // The unread badge appears only for a positive count, which addEvent carries over between
        // events of the same chat.
        if (holder.item.getUnread() > 0) {
            holder.counter.setVisibility(View.VISIBLE);
            holder.counter.setCount(holder.item.getUnread());
        } else {
            holder.counter.setVisibility(View.GONE);
        }

        if (holder.deliveryIcon != null) {
            int sortOrder = item.getSortOrder();
            // A sort order of -1 hides the delivery icon; any other value is used directly as its
            // drawable resource id.
            if (sortOrder != -1) {
                holder.deliveryIcon.setVisibility(View.VISIBLE);
                holder.deliveryIcon.setImageResource(sortOrder);
            } else {
                holder.deliveryIcon.setVisibility(View.GONE);
            }
        }

        updateSeparator(position, holder);

        int descColor = timelineEvent.getDescriptionColor();
        // A non-positive colour falls back to the default description colour resource.
        if (descColor <= 0) {
            descColor = R.color.history_list_item_description_color;
        }
        holder.contentView.setTextColor(KandyApplication.getInstance().getColor2(descColor));

        if (holder.eventIcon != null) {
            int resource = item.getIconRes();
            // A non-positive resource id hides the event icon.
            if (resource <= 0) {
                holder.eventIcon.setVisibility(View.GONE);
            } else {
                holder.eventIcon.setVisibility(View.VISIBLE);
                holder.eventIcon.setImageResource(resource);
            }
        }

        ShapeLabelView didLabel = holder.didLabel;
        String did = item.getDidIn();

        // The DID is looked up locally first. If it is unknown and packages are enabled, credits
        // are fetched and the lookup is retried on the recent activity's UI thread; if the DID is
        // still not found, the label is hidden. A failed fetch is only logged and leaves the label
        // as it was.
        if (did != null) {
            DidDTO didDTO = CommLookup.getInstance().findDid(did);
            if (didDTO != null) {
                updateDidLabel(didLabel, didDTO);
            } else {
                LogManager.logger.debug("HistoryLogsEventAdapter:updateDid: mDidMap empty, proceed with getUserCredits");
                if (FeatureConfig.getBoolean2("featureEnable_packages")) {
                    KandyApplication.getInstance().getMultiDidManager().fetchCredits(new BillingCreditsManager.CreditCallback() {
                        @Override
                        public void onCreditsLoaded() {
                            KandyApplication.getInstance().getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DidDTO didDTO = CommLookup.getInstance().findDid(did);
                                    updateDidLabel(didLabel, didDTO);
                                }
                            });
                        }

                        @Override
                        public void onCreditsFailed(int responseCode) {
                            LogManager.logger.error("HistoryLogsEventAdapter updateDid onRequestFailed getUserCredit: responseCode: " + responseCode);
                        }
                    });
                }
            }
        } else {
            updateDidLabel(didLabel, null);
        }
    }

    @Override
    protected final boolean isItemSelected(@NonNull HistoryItemViewHolder holder) {
        // A row counts as selected when its user name is in selectedIds, which matches the key
        // from getChatId.
        return selectedIds.contains(holder.item.getUserId().getName());
    }


}

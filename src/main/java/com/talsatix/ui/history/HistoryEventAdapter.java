/*
 * Serves as the shared RecyclerView adapter for history rows, keeping one row per conversation
 * (matched by user name) in newest-first order. The backing list is the caller's list and is
 * edited in place. addEvent and findInsertIndex keep the ordering, removeEventsForChat deletes
 * rows, and updateItems reconciles the list with a new one while sending fine-grained
 * notifications. Selection is tracked twice: as chat ids in selectedIds, for row rendering, and as
 * events in the listener's MultiSelectManager, so both must be updated together. Subclasses bind
 * rows with the protected helpers and decide selection through getChatId and isItemSelected.
 */
package com.talsatix.ui.history;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.UserId;
import com.talsatix.config.FeatureConfig;
import com.talsatix.db.GroupsTable;
import com.talsatix.event.BaseEvent;
import com.talsatix.event.ChatMessage;
import com.talsatix.event.TimelineEvent;
import com.talsatix.log.LogManager;
import com.talsatix.ui.AvatarView;
import com.talsatix.ui.CounterView;
import com.talsatix.ui.MultiSelectManager;
import com.talsatix.ui.widget.ShapeLabelView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.MissingFormatArgumentException;
import java.util.Set;

/**
 * Common base adapter for history event lists
 */
public abstract class HistoryEventAdapter extends RecyclerView.Adapter implements MultiSelectManager.ListCallback<BaseEvent> {
    /**
     * Backing rows, ordered by timestamp with the newest first; findInsertIndex depends on that
     * order. The list passed in is mutated directly by addEvent, removeEventsForChat, updateItems
     * and clearItems.
     */
    protected List<BaseEvent> items;
    protected EventActionListener listener;
    /**
     * Chat ids from getChatId for rows drawn as selected; this set is separate from the
     * MultiSelectManager's own selection.
     */
    protected Set<String> selectedIds = new HashSet<>();
    protected RecyclerView recyclerView;
    /**
     * True while the list is being dragged or is settling; addEvent skips its scroll adjustment
     * during that time.
     */
    protected boolean scrolling;

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        // Every holder comes from onCreateViewHolder, so this cast holds; clearing the animation
        // stops a recycled row from carrying a running animation.
        HistoryItemViewHolder viewHolder = (HistoryItemViewHolder) holder;
        viewHolder.itemView.clearAnimation();
        super.onViewDetachedFromWindow(viewHolder);
    }

    public HistoryEventAdapter(RecyclerView recyclerView, List<BaseEvent> items, EventActionListener listener) {
        this.recyclerView = recyclerView;
        this.items = items;
        this.listener = listener;
        // The recyclerView must be non-null because the scroll listener is registered on it here.
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    scrolling = true;

                } else {
                    scrolling = false;
                }
                LogManager.logger.debug("HistoryEventAdapter: onScrollStateChanged: state" + newState + scrolling);
            }
        });
    }

    public final void setListener(EventActionListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_list_item, parent, false);
        return new HistoryItemViewHolder(v);
    }

    @Override
    public List<BaseEvent> getAll() {
        return items;
    }

    @Override
    public void onSelectionChanged() {
        // Only the two extremes are mirrored here. When the manager holds as many items as the
        // list (for example 5 of 5), every chat id is added and all rows are rebound. When it
        // holds none, the local selection is cleared. Counts in between are left to
        // toggleSelection.
        if (listener.getMultiSelectManager().getSelectedItems().size() > 0 && listener.getMultiSelectManager().getSelectedItems().size() == items.size()) {
            for (int i = 0; i < items.size(); i++) {
                selectedIds.add(getChatId(items.get(i)));
            }
            notifyItemRangeChanged(0, items.size());
        } else if (listener.getMultiSelectManager().getSelectedItems().size() == 0) {
            clearSelection();
        }
    }

    protected abstract String getChatId(BaseEvent items);

    protected final void updateSeparator(int pos, @NonNull HistoryItemViewHolder holder) {
        // The last row has no separator. Because of this, addEvent and removeEventsForChat rebind
        // the former last row whenever the end of the list changes.
        if (pos == items.size() - 1) {
            holder.separator.setVisibility(View.GONE);
        } else {
            holder.separator.setVisibility(View.VISIBLE);
        }
    }

    protected abstract boolean isItemSelected(HistoryItemViewHolder holder);


    /**
     * Updates the local id set, which also rebinds the row, and then the manager, so that both
     * selections stay in step.
     */
    protected final void toggleItemSelection(int pos, @NonNull HistoryItemViewHolder holder) {
        toggleSelection(getChatId(holder.item), pos);
        listener.getMultiSelectManager().toggleItem(holder.item);
    }

    /**
     * Shows the bare label for an invalid user, a group-management service, or an event with no
     * second user id. Otherwise it shows "sender: label", where the sender is the display name for
     * incoming messages or the "me" string for outgoing ones. That branch requires the event to be
     * a ChatMessage.
     */
    protected static CharSequence getPreviewText(@NonNull TimelineEvent event2) {
        String messageSender = "";
        CharSequence preview;
        LogManager.logger.debug("HistoryLogsEventAdapter:updateChatPreviewView:  isGroupManagment ");
        if (!event2.isValidUser() || GroupsTable.isGroupManagementService(event2.getUserId().getServiceId()) || event2.getUserId2() == null) {
            preview = event2.getLabel();
        } else {
            messageSender = ((ChatMessage) event2).isIncoming2() ?
                    event2.getDisplayName3() :
                    KandyApplication.getInstance().getStringResource(R.string.message_log_me);
            preview = TextUtils.expandTemplate("^1: ^2", messageSender, event2.getLabel());
        }
        return preview;
    }


    /**
     * All visual state is set on both branches because holders are recycled. A selected row in
     * multi-select mode swaps its avatar for the indicator and is drawn activated and pressed;
     * every other case resets to the plain look.
     */
    protected final void updateSelectionState(@NonNull HistoryItemViewHolder holder) {
        if (listener.getMultiSelectManager().isMultiSelecting()) {
            if (isItemSelected(holder)) {
                holder.selectedIndicator.setVisibility(View.VISIBLE);
                holder.avatar.setVisibility(View.GONE);
                holder.itemView.setActivated(true);
                holder.itemView.setPressed(true);
            } else {
                holder.selectedIndicator.setVisibility(View.GONE);
                holder.avatar.setVisibility(View.VISIBLE);
                holder.itemView.setActivated(false);
                holder.itemView.setPressed(false);
            }
        } else {
            holder.selectedIndicator.setVisibility(View.GONE);
            holder.avatar.setVisibility(View.VISIBLE);
            holder.itemView.setActivated(false);
            holder.itemView.setPressed(false);
        }
    }

    /**
     * Requires holder.item to be a TimelineEvent. If formatting fails with a missing format
     * argument or a missing resource, the raw Date.toString text is shown instead.
     */
    protected static void bindChatDate(@NonNull HistoryItemViewHolder holder) {
        holder.dateView.setVisibility(View.VISIBLE);
        try {
            holder.dateView.setText(((TimelineEvent) holder.item).getFormattedDate());
        } catch (MissingFormatArgumentException ex) {
            holder.dateView.setText(holder.item.getTimestamp().toString());
        } catch (Resources.NotFoundException ex) {
            holder.dateView.setText(holder.item.getTimestamp().toString());
        }
    }

    /**
     * Add {@link BaseEvent} item into underlying list of data passed to adapter,
     * keeping the list sorted by date.
     * NOTE: {@link NonNull} - disallow to add NULL value
     */
    public final void addEvent(@NonNull BaseEvent event, boolean notify) {
        if (items == null)
            items = new ArrayList<>();
        // position stays -1 only when no row of the same conversation exists, which is the
        // isNewEvent path.
        int position = -1;
        boolean isNewEvent = true;
        // Finds the first row with the same user name. If that row is strictly newer, the incoming
        // event is dropped; an equal or older timestamp means it replaces the row.
        for (int i = 0; i < items.size(); ++i) {
            if (isSameConversation(items.get(i), event)) {
                BaseEvent existingEvent = items.get(i);
                if (existingEvent.getTimestamp().after(event.getTimestamp())) {
                    LogManager.logger.info(HistoryLogsAdapter.class.getSimpleName() + " On new event event is old");
                    return;
                } else {
                    isNewEvent = false;
                }
                position = i;
                break;
            }
        }
        // The RecyclerView must use HistoryFragmentLayoutManager, or this cast fails.
        HistoryFragment.HistoryFragmentLayoutManager layoutManager = (HistoryFragment.HistoryFragmentLayoutManager) recyclerView.getLayoutManager();
        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();

        // Runs only when the first row is fully visible, the user is not scrolling, and
        // notifications are enabled. It scrolls to row 0 with an offset of one list-item height.
        if (!scrolling && pos == 0 && notify) {
            float offset = KandyApplication.getInstance().getAppContext().getResources().getDimension(R.dimen.list_item_height);
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(0, Math.round(offset));
        }


        // For a new conversation, the event is inserted at its date position. If it lands at the
        // end of a list that has more than one row, the previous last row is rebound so that its
        // separator reappears.
        if (isNewEvent) {
            int insertIndex = findInsertIndex(event);
            items.add(insertIndex, event);
            if (notify) {
                notifyItemInserted(insertIndex);
                if (insertIndex == items.size() - 1 && insertIndex > 0) {
                    notifyItemChanged(insertIndex - 1);
                }
            }
            return;
        }
        // For an existing conversation, the old row is removed and its unread count is carried
        // over. If the event is not from a group-management service and has unread > 0, the count
        // becomes old + 1, so old 3 gives 4; otherwise it stays at old 3.
        final BaseEvent oldEvent = items.get(position);
        items.remove(position);

        if (!GroupsTable.isGroupManagementService(event.getUserId().getServiceId()) && event.getUnread() > 0) {
            event.setUnread(oldEvent.getUnread() + 1);
        } else {
            event.setUnread(oldEvent.getUnread());
        }
        int insertIndex = findInsertIndex(event);
        items.add(insertIndex, event);
        // The row is reinserted by date. A move is notified only when the old row was not at index
        // 0, for example notifyItemMoved(4, 0).
        if (position != 0) {
            if (notify)
                notifyItemMoved(position, insertIndex);
        }

        // The list size is unchanged after the remove and re-add, so this detects that the moved
        // row used to be last. Rebinding that index updates the separator of the row now there.
        if (position == items.size() - 1) {
            if (notify)
                notifyItemChanged(position);
        }
        if (notify)
            notifyItemChanged(insertIndex);
    }

    /**
     * Conversations are matched only by user id name, and the first event's name must be non-null.
     */
    private static boolean isSameConversation(@NonNull BaseEvent event, @NonNull BaseEvent otherEvent) {
        return event.getUserId().getName().equals(otherEvent.getUserId().getName());
    }

    public final void removeEventsForChat(@NonNull BaseEvent event) {
        // Iterates over a snapshot so that removals from items cannot disturb this loop. Each
        // matching snapshot entry removes one matching row, so every row for that user goes. For
        // example, removing A from [A, B, A] leaves [B]; on the second removal i equals the new
        // size 1, so row 0 is rebound to hide its separator.
        List<BaseEvent> allRemovedItems = new ArrayList<>(items);
        for (BaseEvent item : allRemovedItems) {
            if (item.getUserId().getName().equals(event.getUserId().getName())) {

                for (int i = 0; i < items.size(); i++) {
                    if (isSameConversation(items.get(i), item)) {
                        items.remove(i);
                        notifyItemRemoved(i);
                        if (i == items.size() && items.size() != 0) {
                            notifyItemChanged(i - 1);
                        }
                        break;
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Replaces the list without any notification, so the caller must notify the adapter.
     */
    public final void setItems(List<BaseEvent> objects) {
        items = objects;
    }


    public final void toggleSelection(String id, int pos) {
        if (selectedIds.contains(id)) {
            selectedIds.remove(id);
        } else {
            selectedIds.add(id);
        }
        notifyItemChanged(pos);
    }

    public final void clearSelection() {
        selectedIds.clear();
        // Rebinds every row so that selection visuals reset.
        notifyItemRangeChanged(0, items.size());
    }

    public final void clearItems() {
        items.clear();
        selectedIds.clear();
        notifyDataSetChanged();
    }

    /**
     * Works in three passes with minimal notifications. The first pass removes, going backwards so
     * indices stay valid. The second inserts missing events at their new index, which is in range
     * when newItems has no duplicates. The third moves rows into place from the end. Example: [A,
     * B, C] reconciled with [C, A, D] removes B to give [A, C], inserts D to give [A, C, D], then
     * moves A from 0 to 1 to give [C, A, D]. Matching uses equals.
     */
    public final void updateItems(@NonNull List<BaseEvent> newItems) {
        // remove old out of new
        for (int i = items.size() - 1; i >= 0; i--) {
            if (!newItems.contains(items.get(i))) {
                items.remove(i);
                notifyItemRemoved(i);
            }
        }

        // add all new into old
        final int size = newItems.size();
        for (int i = 0; i < size; i++) {
            final BaseEvent baseEvent = newItems.get(i);
            if (!items.contains(baseEvent)) {
                items.add(i, baseEvent);
                notifyItemInserted(i);
            }
        }

        // sort old items like new items
        for (int i = newItems.size() - 1; i >= 0; i--) {
            final BaseEvent baseEvent = newItems.get(i);
            final int fromIndex = items.indexOf(baseEvent);

            if (fromIndex >= 0 && fromIndex != i) {
                items.add(i, items.remove(fromIndex));
                notifyItemMoved(fromIndex, i);
            }
        }

        recyclerView.scrollToPosition(0);
    }

    protected final void bindAvatarClick(@NonNull final HistoryItemViewHolder holder) {
        // A new listener is set on each bind. The position is looked up at click time because the
        // bound position can become stale. In multi-select mode an avatar tap acts as a row tap.
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int adapterPosition = recyclerView.getChildAdapterPosition(holder.itemView);
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    if (!listener.getMultiSelectManager().isMultiSelecting()) {
                        if (FeatureConfig.getBoolean2("feature_enable_open_contact_info_from_contact_avatar_in_history")) {
                            listener.onItemClick(items.get(adapterPosition));
                        } else {
                            listener.onAvatarClicked(view, items.get(adapterPosition));
                        }

                    } else {
                        holder.itemView.callOnClick();
                    }
                }
            }
        });
    }

    /**
     * Rebinds only the first row for this user that has no didIn; later rows for the same user are
     * left unchanged.
     */
    public final void refreshItemForUser(UserId userId) {
        LogManager.logger.info("HistoryEventAdapter: refreshItemForUserId( " + userId.getName() + " )");

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getUserId().equals(userId) && items.get(i).getDidIn() == null) {
                LogManager.logger.info("HistoryEventAdapter: refreshItemForUserId(): notifItemChanged()");
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Relies on items being newest-first. With one row, the index is 1 only when that row is
     * strictly newer, so an equal timestamp goes to 0.
     */
    private int findInsertIndex(@NonNull BaseEvent eventToInsert) {
        int index;
        Date dateToInsert = eventToInsert.getTimestamp();

        if (items.size() == 0) {
            //empty list
            index = 0;
        } else if (items.size() == 1) {
            //list with one item - this item is older or younger than eventToInsert
            index = items.get(0).getTimestamp().after(dateToInsert) ? 1 : 0;
        } else if (items.get(0).getTimestamp().before(dateToInsert)) {
            //eventToInsert is newer than all items
            //put it on the first position
            index = 0;
        } else {
            //eventToInsert is older than at least one item
            index = items.size();//put in the end of list by default
            //now looking the right position for this item
            for (int i = 0; i < items.size(); i++) {
                // Finds the first item that is not strictly newer, e.g. timestamps 10, 8, 5 with a
                // new 7 give index 2. An equal timestamp goes before the matching item.
                if (!items.get(i).getTimestamp().after(dateToInsert)) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Looks up every sub-view and applies fonts once per inflated row. item is reassigned on each
     * bind and read later by click handlers, so it always refers to the currently bound event.
     */
    public static final class HistoryItemViewHolder extends RecyclerView.ViewHolder {
        protected BaseEvent item;
        @NonNull
        protected final AvatarView avatar;
        @NonNull
        protected final ImageView deliveryIcon;
        @NonNull
        protected final ImageView eventIcon;
        @NonNull
        protected final TextView contentView;
        protected TextView dateView;
        @NonNull
        protected final TextView titleView;
        @NonNull
        protected final CounterView counter;
        @NonNull
        protected final ImageView selectedIndicator;
        protected final View actionView;
        protected final View separator;
        @NonNull
        protected final ImageView hintIndicator;
        @NonNull
        protected final ShapeLabelView didLabel;
        @NonNull
        protected final View itemView;
        /**
         * Resolved once when each holder is created and applied to the title in the constructor.
         */
        private int titleColor = KandyApplication.getInstance().getColor2(R.color.text_color);

        public HistoryItemViewHolder(@NonNull View root) {
            super(root);
            itemView = root;

            Typeface title = KandyApplication.getInstance().getFont(R.string.font_history_list_item_title);
            Typeface content = KandyApplication.getInstance().getFont(R.string.font_history_list_item_content);
            Typeface date = KandyApplication.getInstance().getFont(R.string.font_history_list_item_date);

            avatar = (AvatarView) root.findViewById(R.id.userAvatar);
            deliveryIcon = (ImageView) root.findViewById(R.id.history_item_delivery);
            titleView = (TextView) root.findViewById(R.id.history_item_text_title);
            eventIcon = (ImageView) root.findViewById(R.id.history_item_event_icon);
            contentView = (TextView) root.findViewById(R.id.history_item_content);
            dateView = (TextView) root.findViewById(R.id.history_item_chat_date);
            counter = (CounterView) root.findViewById(R.id.txtCount);
            selectedIndicator = (ImageView) root.findViewById(R.id.history_item_selected_indicator);
            actionView = root.findViewById(R.id.history_item_perform_action);
            separator = root.findViewById(R.id.history_item_separator);
            hintIndicator = (ImageView) root.findViewById(R.id.history_item_hint_indicator);
            didLabel = (ShapeLabelView) root.findViewById(R.id.history_did_label);

            titleView.setTextColor(titleColor);
            titleView.setTypeface(title);
            contentView.setTypeface(content);
            dateView.setTypeface(date);
            // Makes the row long-clickable so that the subclass's long-press handler can start
            // multi-select.
            root.setLongClickable(true);
        }

        @NonNull
        @Override
        public final String toString() {
            return super.toString() + " '" + titleView.getText();
        }
    }

    /**
     * Callbacks to the host screen. getMultiSelectManager is called on every selection and click
     * path, so it must not return null.
     */
    public interface EventActionListener {
        MultiSelectManager<BaseEvent> getMultiSelectManager();

        void onActionClicked(View v, BaseEvent event);

        void onAvatarClicked(View view, BaseEvent event);

        void onItemClick(BaseEvent event);

        void onLongPress(BaseEvent event);
    }
}

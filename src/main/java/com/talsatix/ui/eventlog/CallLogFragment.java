/*
 * Shows call history in an expandable list of TimelineEvent groups with GroupParticipant children,
 * and supports search, switching between incoming, outgoing and missed calls, calling back,
 * opening contacts and deleting entries. Each onResume builds a new EventLogAdapter on a
 * background thread, then swaps it in on the UI thread, carries over the previous call-type filter
 * and binds the list listeners. Search text from the SearchView, the activity's search box and the
 * top menu all goes through filterByText into applyFilter. Deletions always ask for confirmation
 * first, and removing only part of the list runs on a worker thread.
 */
package com.talsatix.ui.eventlog;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.ixroto.kandy.api.services.group.GroupParticipant;
import com.talsatix.Buddy;
import com.talsatix.ContactManager;
import com.talsatix.KeyedRegistry;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.ContactsActionsHelper;
import com.talsatix.contacts.db.phones.EventsTable;
import com.talsatix.event.BaseEvent;
import com.talsatix.event.EventNotifier;
import com.talsatix.event.EventType;
import com.talsatix.event.TimelineEvent;
import com.talsatix.log.LogManager;
import com.talsatix.ui.MultiSelectManager;
import com.talsatix.ui.SearchView;
import com.talsatix.ui.topbar.MenuTopFragment;
import com.talsatix.ui.topbar.TextSelectionListener;
import com.talsatix.ui.widget.BaseAlertDialogFragment;
import com.tortanor.ui.BaseKandyActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CallLogFragment extends BaseEventLogExpandableFragment implements
		ContactManager.ContactEventListener, EventNotifier.EventListener, KeyedRegistry.Filter {

	/**
	 * Distinct ids for the context menu items, added in onCreateContextMenu and matched in
	 * onContextItemSelected.
	 */
	private final int deleteId = 1;
	private final int deleteAllId = 2;
	private final int callId = 3;
	private final int contactInfoId = 4;

	/**
	 * Created once, on the first adapter swap, and removed from the TelephonyManager in onDestroy.
	 */
	EndCallListener callStateListener;
	TelephonyManager telephonyManager;
	/**
	 * Set by EndCallListener when a phone call hangs up, and consumed on the next onResume to
	 * reload the list.
	 */
	boolean needsRefresh = false;

	/**
	 * Null until the first background build in onResume finishes; filtering, view switching and
	 * test check for that.
	 */
	@Nullable EventLogAdapter adapter2;

	private View rootView;
	private SearchView searchView;
	private LinearLayout landingPage;

	/**
	 * Stored by deleteEvents for the multi-select caller.
	 */
	protected MultiSelectManager.SelectionMode selectionListener;

	/**
	 * Sends SearchView queries through the same deduplicating path as text typed in the activity's
	 * search box.
	 */
	@NonNull
	private SearchView.QueryListener searchListener = new SearchView.QueryListener() {
		@Override
		public void onQueryChanged(String query) {
			filterByText(query);
		}
	};

	@Override
	public boolean test(@NonNull Object event) {
		final BaseEvent baseEvent = (BaseEvent) event;
		return adapter2 != null && adapter2.callTypes.contains(baseEvent.getEventType());
	}

	@Override
    public void onPause() {

    	super.onPause();

		// Pairs with addListener in onResume, so the comm connection reports to this fragment only
		// while it is resumed.
		KandyApplication.getInstance().getCommConnection().removeListener(this);

	}

	/**
	 * Hides the soft keyboard using the search box's window token.
	 */
	public void ensureList() {
		((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogManager.logger.info("CallLogFragment:onCreateView");
		// Inflated without attaching; the fragment framework adds the returned view to the
		// container.
		rootView = inflater.inflate(R.layout.frag_call_eventlog, container, false);

		searchView = ((SearchView) rootView.findViewById(R.id.search));
		searchView.setQueryListener(searchListener);

		landingPage = (LinearLayout) rootView.findViewById(R.id.layoutCallsLandingPage);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The list view exists only after the superclass's onViewCreated, so the SearchView is
		// attached here instead of in onCreateView.
		searchView.attachToListView(getListView());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		LogManager.logger.info("CallLogFragment:onActivityCreated");
		super.onActivityCreated(savedInstanceState);

		// The superclass call has already wired the activity's search box; this adds long-press
		// menus to the list.
		registerForContextMenu(getListViewOrThrow());
	}

	/**
	 * Static, so it holds no reference to the fragment. Off the UI thread, it removes from the
	 * event notifier every event of the six missed-call types each time it runs.
	 */
	private static final class MissedCallsTask extends AsyncTask<Object, Void, Object> {

		@Nullable
		@Override
		protected Object doInBackground(Object... params) {
			final EventNotifier sm = KandyApplication.getInstance().getSettingsManager();

			// With no notifier there is nothing to remove, and the task just returns.
			if (sm != null) {
				sm.removeMatchingEvents(new EventNotifier.EventFilter() {

					@Override
					public boolean matches(@NonNull BaseEvent event) {
						return event.getEventType() == EventType.MISSED_VOICE_CALL
								|| event.getEventType() == EventType.MISSED_VIDEO_CALL
								|| event.getEventType() == EventType.MISSED_FRINGIN_CALL
								|| event.getEventType() == EventType.MISSED_HUNT_GROUP_CALL
								|| event.getEventType() == EventType.MISSED_CONFERENCE_CALL
								|| event.getEventType() == EventType.MISSED_VIDEO_ROOM_CALL;
					}
				});
			}

			return null;
		}

	}



	@Override
	protected final void filterByText(String filterStr) {
		// Skips reloading when the query is unchanged; for example, a second "an" after "an" does
		// nothing. The method is final so every search source shares this check.
		if (!searchQuery.equals(filterStr)) {// don't bother to filter for the
												// same string
			searchQuery = filterStr;
			applyFilter();
		}
	}

	private void applyFilter() {
		if (adapter2 != null) {
			// Reloads the adapter's data for its current call types with the stored query, then
			// redraws the list.
			adapter2.loadEvents(searchQuery);
			adapter2.notifyDataSetChanged();
		}
	}

	/**
	 * Reapplies the search filter and updates the empty state in one go.
	 */
	private void refreshList() {
		// Filtering comes first so that updateEmptyState counts groups after the reload.
		applyFilter();
		updateEmptyState();
	}

	/**
	 * Tracks the native phone's call state. RINGING→OFFHOOK→IDLE sets needsRefresh, while
	 * RINGING→IDLE does not, because wasOffHook was never set. Ringing alone only logs.
	 */
	final class EndCallListener extends PhoneStateListener {
		boolean wasOffHook;

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (TelephonyManager.CALL_STATE_RINGING == state) {
                LogManager.logger.info("CallLogActivity::EndCallListener number: " + incomingNumber);
			}
			if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
				wasOffHook = true;
                LogManager.logger.info("CallLogActivity::EndCallListener OFFHOOK");
			}
			if (TelephonyManager.CALL_STATE_IDLE == state) {
                LogManager.logger.info("CallLogActivity::EndCallListener IDLE");
				if (wasOffHook) {
					needsRefresh = true;
					wasOffHook = false;
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// Null if the fragment is destroyed before the first adapter swap, which is where the
		// listener gets registered.
		if (telephonyManager != null) {
			telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
		}
		final EventNotifier sm = KandyApplication.getInstance().getSettingsManager();
		// Undoes the addKey made during the adapter swap in onResume.
		sm.unregister(this);


		super.onDestroy();
	}

    @Override
    public void onResume() {
        super.onResume();

        KandyApplication.getInstance().getCommConnection().addListener(this);

        // A call ended since the last resume, so the current adapter is reloaded with a null query
        // before the new one is built.
        if(needsRefresh){
			needsRefresh = false;
			adapter2.loadEvents(null);
			adapter2.notifyDataSetChanged();
		}

		// Clears missed-call notifications right away when an adapter already exists; the UI
		// runnable runs the task again after the swap.
		if(adapter2 != null) {
			new MissedCallsTask().execute();
		}

        // Builds the adapter off the UI thread. The activity can go away meanwhile, so it is
        // checked both before posting and again inside the UI runnable.
        new Thread() {
			@Override
			public void run() {
                LogManager.logger.debug("CallLogFragment.createCallLogAdapterThread().new Thread() {...}:run:  ");
				final EventLogAdapter adapter = new EventLogAdapter((BaseKandyActivity)getActivity(), getActivationListener());

				if (getActivity() == null || getActivity().isFinishing()) {
                    LogManager.logger.debug("CallLogFragment:createCallLogAdapterThread: " +
							"before runOnUiThread getActivity() == null OR finishing");
					return;
				}
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LogManager.logger.debug("CallLogFragment.createCallLogAdapterThread().new Thread() {...}.run().new Runnable() {...}:run:  ");
						if (getActivity() == null) {
                            LogManager.logger.debug("CallLogFragment.createCallLogAdapterThread().runOnUiThread:  " +
									"getActivity() == null");
							return;
						}
						// Copies the previous adapter's call types into the new one, so an
						// incoming, outgoing or missed selection survives a pause and resume.
						if (adapter2 != null) {
							final List<EventType> previousTypes = new ArrayList<>(adapter2.callTypes);
							adapter.callTypes.clear();
							adapter.callTypes.addAll(previousTypes);
						}
						adapter2 = adapter;
						adapter2.loadEvents(null);
						setListAdapter(adapter2);

						// Rebinds the click listeners so they read the newly swapped adapter2.
						bindListeners(getActivationListener());

						// Only the first swap registers the phone-state listener, so repeated
						// resumes don't add more listeners.
						if (callStateListener == null) {
							callStateListener = new EndCallListener();
							telephonyManager = (TelephonyManager) getActivity().getSystemService(
									Context.TELEPHONY_SERVICE);
							if (telephonyManager != null) {
								telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
							}
						}

						final EventNotifier sm = KandyApplication.getInstance().getSettingsManager();
						// Registers this fragment with the event notifier; onDestroy reverses it
						// with unregister.
						sm.addKey(CallLogFragment.this);

						setHasOptionsMenu(true);

						updateEmptyState();

						new MissedCallsTask().execute();
					}
				});
			}
		}.start();
    }

	/**
	 * Returns the TimelineEvent under a long-pressed group header, or null for any other position
	 * type.
	 */
	private TimelineEvent getGroupEvent(@NonNull ExpandableListView.ExpandableListContextMenuInfo info) {
		// Get the group position from the menu information.
		if (ExpandableListView
				.getPackedPositionType(info.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {

			int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);

			final TimelineEvent evt = (TimelineEvent) adapter2.getGroup(groupPos);

			return evt;
		}

		return null;
	}

	/**
	 * Returns the participant under a long-pressed child row, or null; callers mainly use it to
	 * tell a child row from an unknown position.
	 */
	private GroupParticipant getChildEvent(@NonNull ExpandableListView.ExpandableListContextMenuInfo info) {

		if (ExpandableListView
				.getPackedPositionType(info.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {

			int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);

			final GroupParticipant evt = (GroupParticipant) adapter2.getChild(groupPos, childPos);

			return evt;
		}

		return null;
	}

	@Override
	public void onCreateContextMenu(@NonNull ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		final ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

		final TimelineEvent evt = getGroupEvent(info);

		// Three cases: a group row gets a header and both delete items; a child row gets no delete
		// items; anything else gets no menu at all.
		if (evt == null) {
			if (getChildEvent(info) == null) {
                LogManager.logger.warning("CallLogFragment:onCreateContextMenu got emty event and empty paricipent");
				return;
			}
		} else {
			// set the menu header
			menu.setHeaderTitle(EventLogAdapter.getDisplayName(evt));

			menu.add(Menu.NONE, deleteId, Menu.NONE, getString(R.string.delete_call_log));
			menu.add(Menu.NONE, deleteAllId, Menu.NONE, getString(R.string.delete_call_log_all));
		}
		// True for child rows, where evt is null, and for groups whose user is not valid. These
		// rows get a Call item, and Contact info only when there is an event that is not
		// MVAS_CALL. A valid-user group therefore shows only the delete items.
		final boolean buddyUnknown = (evt == null || !evt.isValidUser());
		if (buddyUnknown) {
			menu.add(Menu.NONE, callId, Menu.NONE, getString(R.string.call_call_log)).setEnabled(
					true);

			if (evt != null && evt.getEventType() != EventType.MVAS_CALL) {
				menu.add(Menu.NONE, contactInfoId, Menu.NONE, getString(R.string.call_log_contact_info))
						.setEnabled(true);
			}
		}

	}

	@Override
	public boolean onContextItemSelected(@NonNull MenuItem item) {
		final ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
		final TimelineEvent evt = getGroupEvent(info);

		// Uses the same row classification as onCreateContextMenu, so a selection on an
		// unrecognised position is refused.
		if (evt == null && getChildEvent(info) == null) {
            LogManager.logger.warning("CallLogFragment:onContextItemSelected got empty event");
			return false;
		}

		switch (item.getItemId()) {
			case deleteId:
			    final List<BaseEvent> events = new ArrayList<>();
			    // Wraps the single event in a list so it follows the same confirmation path as
			    // multi-select deletes. The delete items exist only on group rows, where evt is
			    // set.
			    events.add(evt);

			    confirmDelete(events, null);
				return true;
			case deleteAllId:
				confirmDeleteAll();
				return true;
			case callId:
				if (evt != null) {
					final EventLogAdapter.SelectionCallbacks list = getActivationListener();
					// Delegates the call to the activity's SelectionCallbacks; on a child row evt
					// is null and nothing happens.
					list.activateEvent(evt);
				}
				return true;
			case contactInfoId:
				if (evt != null) {
                    // Opens the profile of the event's buddy, which this line casts to GsmContact.
                    ContactsActionsHelper.openProfile((GsmContact) evt.getBuddy(), getActivity());
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Entry point for multi-select deletion. It stores the caller's selection mode, and the
	 * callback runs after a delete finishes or after Cancel.
	 */
	public final void deleteEvents(@NonNull List<BaseEvent> events, MultiSelectManager.SelectionMode selectionListener, Runnable callback) {
		this.selectionListener = selectionListener;

		confirmDelete(events, callback);
	}

	private void confirmDelete(@NonNull final List<BaseEvent> events, @Nullable final Runnable callback) {
        BaseAlertDialogFragment alert =
                BaseAlertDialogFragment.createWithTitle(R.string.delete_log_title);

        // One event gets a fixed message; otherwise the count is formatted in, e.g. 3 selected
        // gives the plural message with 3.
        if (events.size() == 1) {
            alert.setMessageResId(R.string.delete_log_message);
        } else {
            alert.setMessage(String.format(getString(R.string.delete_selected_logs_message), events.size()));
        }

        BaseAlertDialogFragment.setListener(new BaseAlertDialogFragment.DialogActionListener() {
            @Override
            public void onPositive() {
                // When the selection matches the number of groups shown, e.g. 5 of 5, deletion is
                // done by call type instead of per event. The work is posted to a Handler so it
                // runs after onPositive returns.
                if (events.size() == adapter2.getGroupCount()) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            // Here we try to delete all logs with a second confirmation dialog which is configurable.
                            if (FeatureConfig.getBoolean2("featureShow_dialog_delete_all_call_logs_second_confirmation")) {
                                confirmDeleteAll();
                            } else {
                                EventsTable eventsTable = (EventsTable) KandyApplication.getInstance().getDataBase()
                                        .getTable(EventsTable.eventsTable);
                                // deleteByTypes is given only the type list, not searchQuery.
                                eventsTable.deleteByTypes(adapter2.callTypes);

                                if (callback != null) {
                                    callback.run();
                                }

                                refreshList();
                            }
                        }
                    });

                    return;
                }

                // A partial selection is deleted event by event in the background, then
                // onPostExecute refreshes on the UI thread.
                new AsyncTask<Object, Void, Object>() {
                    @Override
                    @Nullable
                    protected Object doInBackground(Object... params) {
                        EventsTable eventsTable = (EventsTable) KandyApplication.getInstance()
                                .getDataBase().getTable(EventsTable.eventsTable);
                        for (BaseEvent event : events) {
                            ArrayList<Long> eventIds = null;
                            try {
                                // A group that merges several consecutive records starts from
                                // their merged ids; otherwise a new list is made, and the row's
                                // own id is appended either way.
                                if (event.getConsecutiveCount() > 1) {
                                    LogManager.logger.debug("CallLogFragment:deleteEvent: "
                                            + " get list of event ids of the same events (which in one \"event group\")");
                                    eventIds = event.getMergedRecordIds();
                                }
                                if (eventIds == null) {
                                    LogManager.logger.debug("CallLogFragment:deleteEvent: "
                                            + " no list of event ids of the same events (which in one \"event group\") creatinig new empty list");
                                    eventIds = new ArrayList<Long>();
                                }
                                LogManager.logger.debug("CallLogFragment:deleteEvent: "
                                        + " adding current event id to the list of event ids");
                                eventIds.add(event.getRowId());

                                eventsTable.deleteEvent(event);
                            } catch (Exception e) {
                                LogManager.logger
                                        .error("CAllLogFragment:deleteEvent failed to delete event" + e);
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        // The list is refreshed before the callback, so the caller sees the
                        // updated adapter.
                        refreshList();
                        if (callback != null) {
                            callback.run();
                        }
                    }

                }.execute();
            }

            @Override
            public void onNegative() {
                // Cancel still runs the callback, so the caller's cleanup happens whether or not
                // anything was deleted.
                if (callback != null) {
                    callback.run();
                }
            }

            @Override
            public void onNeutral() {
                // nothing
            }
        });

        alert.show(getFragmentManager(), "dialog");
	}

	/**
	 * Asks once, then deletes every stored event of the current call types and refreshes. Cancel
	 * does nothing and there is no callback.
	 */
	private void confirmDeleteAll() {
        BaseAlertDialogFragment alert =
                BaseAlertDialogFragment.createWithTitle(R.string.are_you_sure_delete_logs_title);
        BaseAlertDialogFragment.setListener(new BaseAlertDialogFragment.DialogActionListener() {

            @Override
            public void onPositive() {
                EventsTable eventsTable = (EventsTable) KandyApplication.getInstance().getDataBase()
                        .getTable(EventsTable.eventsTable);
                eventsTable.deleteByTypes(adapter2.callTypes);
                refreshList();
            }

            @Override
            public void onNeutral() { }

            @Override
            public void onNegative() {
                // nothing
            }
        });
        alert.setMessageResId(R.string.are_you_sure_delete_logs_text);
        alert.show(getFragmentManager(), "dialog");
	}

	/**
	 * Sets the visibility of the empty state and the top menu according to the current state of affairs.
	 */

    final void updateEmptyState() {
		// Requires adapter2 to be set and the activity to host the top-menu fragment under
		// R.id.menu_top_id.
		final MenuTopFragment mtf = (MenuTopFragment) getActivity().getSupportFragmentManager().
				findFragmentById(R.id.menu_top_id);

		// No groups: show the landing page and hide the menu. Otherwise hide the landing page,
		// show the menu and route its text selections through filterByText, replacing the listener
		// each time.
		if(adapter2.getGroupCount() == 0) {
			landingPage.setVisibility(View.VISIBLE);
            mtf.hideMenu();
		} else {
			landingPage.setVisibility(View.GONE);
			mtf.showMenu();
            mtf.setTextSelectionListener(new TextSelectionListener() {
                @Override
                public void onTextSelected(String text) {
                    filterByText(text);
                }
            });
		}
    }

	@Override
	public void onNewEvent(EventNotifier settingsManager, ArrayList<? extends BaseEvent> newEvents) {

		// Notifications may arrive off the UI thread, so the refresh is posted to the activity.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				refreshList();
			}
		});

	}

	@Override
	public void onEventsTableUpdated(HashMap<Long, GsmContact> result) {
		// Reloads with a null query and redraws on the calling thread, without updating the empty
		// state.
		adapter2.loadEvents(null);
		adapter2.notifyDataSetChanged();
	}

	/**
	 * Deletion and sync notifications are ignored; deletions made here refresh through their own
	 * paths.
	 */
	@Override
	public void onEventDeleted(EventNotifier gsm) {

	}

	@Override
	public void onSyncFinished() {
		// nada

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.talsatix.ContactManager.ContactEventListener#onNativeContactsUpdated
	 * (java.util.HashMap)
	 */
	@Override
	public void onNativeContactsUpdated(HashMap<Long, GsmContact> result) {
		// nada
	}

	@Override
	public void onBuddyAdded(ArrayList<Buddy> result) {
		// nada

	}

	@Override
	public void onBuddyChanged(ArrayList<Buddy> result) {
		// nada

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.talsatix.ContactManager.ContactEventListener#onFavoritesTableUpdated()
	 */
	@Override
	public void onFavoritesTableUpdated() {
	}

	/*
	 * (non-Javadoc)
	 *
	 * @com.talsatix.ContactManager.ContactEventListener#
	 * onBlockedContactsUpdated()
	 */
	@Override
	public void onBlockedContactsUpdated() {
	}

	/**
	 * Show only incomming calls from the event log
     */
	public final void showIncomingCalls() {
		// Replaces the type set with incoming, hunt-group, conference and unanswered types, then
		// reloads with the current query. Before the first adapter exists this does nothing.
		if (adapter2 != null) {
			adapter2.callTypes.clear();
			adapter2.callTypes.add(EventType.INCOMING_VIDEO_CONFERENCE_CALL);
			adapter2.callTypes.add(EventType.INCOMING_VIDEO_CALL);
			adapter2.callTypes.add(EventType.INCOMING_VOICE_CALL);
			adapter2.callTypes.add(EventType.INCOMING_HUNT_GROUP_CALL);
			adapter2.callTypes.add(EventType.UNANSWERED_HUNT_GROUP_CALL);
			adapter2.callTypes.add(EventType.INCOMING_VOICE_CONFERENCE_CALL);
			adapter2.callTypes.add(EventType.FRINGIN_CALL);
			adapter2.callTypes.add(EventType.UNANSWERED_INCOMING_VOICE_CALL);
			adapter2.callTypes.add(EventType.UNANSWERED_INCOMING_VIDEO_CALL);
			adapter2.callTypes.add(EventType.UNANSWERED_FRING_IN_CALL);
			adapter2.loadEvents(searchQuery);
			refreshViews();
		}
	}

	/**
	 * Show only outgoing calls from the event log
     */
	public final void showOutgoingCalls() {
		// Same pattern as showIncomingCalls, using the outgoing call types.
		if (adapter2 != null) {
			adapter2.callTypes.clear();
			adapter2.callTypes.add(EventType.OUTGOING_VIDEO_CONFERENCE_CALL);
			adapter2.callTypes.add(EventType.OUTGOING_VIDEO_CALL);
			adapter2.callTypes.add(EventType.OUTGOING_VOICE_CALL);
			adapter2.callTypes.add(EventType.OUTGOING_VOICE_CONFERENCE_CALL);
			adapter2.callTypes.add(EventType.FRINGOUT_CALL);
			adapter2.loadEvents(searchQuery);
			refreshViews();
		}
	}

	/**
	 * Show only missed calls from the event log
     */
	public final void showMissedCalls() {
		// Same pattern, using the six missed-call types that MissedCallsTask also clears.
		if (adapter2 != null) {
			adapter2.callTypes.clear();
			adapter2.callTypes.add(EventType.MISSED_CONFERENCE_CALL);
			adapter2.callTypes.add(EventType.MISSED_VIDEO_CALL);
			adapter2.callTypes.add(EventType.MISSED_VOICE_CALL);
			adapter2.callTypes.add(EventType.MISSED_VIDEO_ROOM_CALL);
			adapter2.callTypes.add(EventType.MISSED_FRINGIN_CALL);
			adapter2.callTypes.add(EventType.MISSED_HUNT_GROUP_CALL);
			adapter2.loadEvents(searchQuery);
			refreshViews();
		}
	}

	/**
	 * Show all calls from the event log
     */
	public final void showAllCalls() {
		if (adapter2 != null) {
			// Hands the type reset to the adapter's own applyFilter together with the current
			// query, instead of editing callTypes here.
			adapter2.applyFilter(searchQuery);
			refreshViews();
		}
	}

	/**
	 * Does not reload; callers must call loadEvents first, then this redraws and updates the
	 * landing page and menu.
	 */
	private void refreshViews() {
		adapter2.notifyDataSetChanged();
		updateEmptyState();
	}

	@Nullable
	public final EventLogAdapter.SelectionCallbacks getActivationListener() {
		// Null when detached or when the host activity does not implement SelectionCallbacks.
		if (getActivity() == null) {
			return null;
		}
		if (getActivity() instanceof EventLogAdapter.SelectionCallbacks) {
			return (EventLogAdapter.SelectionCallbacks) getActivity();
		} else {
			return null;
		}
	}

	@Nullable
	public final MultiSelectManager.ListCallback<BaseEvent> getAdapterList() {
		// The adapter doubles as the multi-select list source; null before the first background
		// build.
		return adapter2;
	}

	/**
	 * Called on every adapter swap; each setter replaces the list's previous listener.
	 */
	public final void bindListeners(@NonNull final EventLogAdapter.SelectionCallbacks callbacks) {
		getListView().setOnCreateContextMenuListener(this);

		getListView().setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(@NonNull ExpandableListView parent, View v,
					int groupPosition, long id) {

				final int position = groupPosition;

				final TimelineEvent evt = (TimelineEvent) adapter2.getGroup(position);

                LogManager.logger.info("CallLogFragment:OnGroupClickListener : " + evt
                        + ", is group call " + evt.isValidUser());

				// An invalid user's group is activated directly; a valid one toggles expansion to
				// show its participants. Returning true consumes the click, so the list's default
				// expand handling doesn't also run.
				if (!evt.isValidUser()) {
					callbacks.activateEvent(evt);
				} else {

					if (!parent.isGroupExpanded(position)) {
						parent.expandGroup(position);
					} else {
						parent.collapseGroup(position);
					}
				}

				return true;

			}
		});

		getListView().setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(@NonNull ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {

				// A child click activates the parent group's event, not the tapped participant.
				final TimelineEvent evt = (TimelineEvent) adapter2.getGroup(groupPosition);
                LogManager.logger.info("CallLogFragment:OnChildClickListener: " + evt);

				callbacks.activateEvent(evt);

				return true;
			}
		});

	}

	public final boolean isSearchExpanded() {
		// Delegates to the SearchView's clearAndHide and returns its result.
		return searchView.clearAndHide();
	}

}

package com.talsatix.chat;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.ContactFactory;
import com.talsatix.contacts.db.phones.EventsTable;
import com.talsatix.config.FeatureConfig;
import com.talsatix.event.BaseEvent;
import com.talsatix.helpers.CallHelper;
import com.talsatix.log.LogManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Observes the sms provider. Sent messages, and received ones when the feature is enabled,
 * are checked against the events table and otherwise passed to the settings manager.
 */
public final class OutgoingSmsObserver extends ContentObserver {

    // ids of messages waiting to be processed
    private HashSet<Integer> pendingIds = new HashSet<Integer>();
    /**
     * Capacity used by recentIds below.
     */
    private int maxRecentIds = 5;

    // bounded list of recently handled incoming message ids
    private List<Integer> recentIds = new ArrayList<Integer>(maxRecentIds) {
        // Next write position in recentIds. When it reaches maxRecentIds, the entry at index 0 is
        // removed and writing starts again at 0. With ids a to e stored, adding f removes a and
        // inserts f at index 0.
        private int nextIndex = 0;

        @Override
        public boolean add(final Integer incomingId) {
            if (nextIndex >= maxRecentIds) {
                remove(0);
                nextIndex = 0;
            }

            add(nextIndex, incomingId);
            nextIndex++;

            // Always true, as the Collection.add contract expects of a list that accepted the
            // element.
            return true;
        }
    };

    private OutgoingSmsObserver(Handler handler) {
        super(handler);
    }

    private static OutgoingSmsObserver instance;

    /**
     * Only the first caller's handler is used; later handlers are ignored once the instance
     * exists.
     */
    public static synchronized OutgoingSmsObserver getInstance(Handler handler) {
        if (instance == null) {
            instance = new OutgoingSmsObserver(handler);
        }
        return instance;
    }

    @Override
    public void onChange(boolean selfChange) {
        // Routes the older callback to the two-argument form with a null uri.
        onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        LogManager.logger.debug("OutgoingSMSObserver:onChange got message " + uri);
        super.onChange(selfChange);
        // Queries the whole table with no projection, selection or sort order, so the row that is
        // read is whatever the provider returns first.
        final Uri uriSms = Uri.parse("content://sms");
        Cursor cursor = null;
        try {
            cursor = KandyApplication.getInstance().getResolver().query(uriSms, null, null, null, null);
            // On an empty cursor this move fails, and the following getInt throws. The catch below
            // logs that error.
            cursor.moveToNext();
            final int type = cursor.getInt(cursor.getColumnIndex("type"));
            if (type == 2) {
                processCursor(cursor);
            } else if (type == 4) {
                //pending to send... add it to pending. we'll process it when it's sent
                pendingIds.add(cursor.getInt(cursor.getColumnIndex("_id")));
            } else if (type == 1) {
                //received sms
                if (FeatureConfig.getBoolean2("featureEnable_listenAndAddNativeSMS")) {

                    final int incomingMessageId = cursor.getInt(cursor.getColumnIndex("_id"));
                    // An incoming id already in recentIds is skipped, so the same received message
                    // is not handled twice.
                    if (!isRecentlyProcessed(incomingMessageId)) {
                        recentIds.add(incomingMessageId);
                        // Queued so that processCursor treats this row as pending.
                        pendingIds.add(cursor.getInt(cursor.getColumnIndex("_id")));
                        processCursor(cursor);
                    } else
                        LogManager.logger.debug("OutgoingSMSObserver: onChangeincoming message id: " + incomingMessageId + " already in process");
                }
            }
        } catch (Exception e) {
            // Any failure, a null cursor included, is only logged.
            LogManager.logger.error("OutgoingSMSObserver:onChange:  exception e " + e.toString());
        } finally {
            // Closed in finally so the cursor is released on every path.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private boolean isRecentlyProcessed(final int incomingMessageId) {

        for (Integer recentId : recentIds) {
            if (recentId == incomingMessageId) {
                return true;
            }
        }
        return false;

    }

    private void processCursor(final Cursor cursor) {

        // Rewinds to the first row, so the whole result set is scanned and not just the row read
        // in onChange.
        if (!cursor.moveToFirst()) return;

        int idColumn = cursor.getColumnIndex("_id");
        do {
            final int id = cursor.getInt(idColumn);

            if (pendingIds.contains(id)) {
                final String body = cursor.getString(cursor.getColumnIndex("body"));
                final String address = cursor.getString(cursor.getColumnIndex("address"));
                final long time = cursor.getLong(cursor.getColumnIndex("date"));
                GsmContact contact = ContactFactory.resolveContact(address);
                // The user id comes from the international form of the sender or recipient
                // address.
                contact.setUserId(new UserId(CallHelper.getInternationalNumber(address), TServiceId.EPBServiceId));
                LogManager.logger.debug("OutgoingSMSObserver:onChange RAM outgoing date=" + cursor.getLong(cursor.getColumnIndex("date")));

                if (contact != null) {

                    //check in db if this message was already written, to avoid notifying it twice
                    final EventsTable table = (EventsTable) KandyApplication.getInstance().getDataBase().getTable(EventsTable.eventsTable);

                    // A row matching an existing event by time and user id is treated as already
                    // written and is not registered again.
                    if (table.existsEvent(time, contact.getUserId())) {
                        LogManager.logger.debug("OutgoingSMSObserver:onChange igonring since we already wrote this message to db. message= " + body);
                    } else {
                        KandyApplication.getInstance().getSettingsManager().registerNewEvents(
                                new ArrayList<BaseEvent>() {
                                }
                        );
                    }
                }

                // Removed whether or not an event was registered, so each id is handled at most
                // once per scan.
                pendingIds.remove(id);
            }
        } while (cursor.moveToNext() && !pendingIds.isEmpty());
        // if we have processed all the pending messages - out.

        pendingIds.clear();
    }

}

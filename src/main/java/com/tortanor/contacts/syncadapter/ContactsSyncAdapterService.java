/*
 * Bound service that gives the sync framework a contacts sync adapter. The adapter is created on
 * the first bind and kept in a static field, so later binds return the same binder. Each sync run
 * calls performSync, which reloads the phone contacts through the shared comm connection only
 * while the application is in the foreground.
 */
package com.tortanor.contacts.syncadapter;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.ContactManager;
import com.talsatix.KandyApplication;
import com.talsatix.log.LogManager;

public class ContactsSyncAdapterService extends Service {
	private static final class SyncAdapter extends AbstractThreadedSyncAdapter {
		private Context context;

		public SyncAdapter(Context context) {
			// Passing true turns on AbstractThreadedSyncAdapter's auto-initialization, so the
			// adapter needs no initialization handling of its own.
			super(context, true);
			this.context = context;
		}

		@Override
		public final void onPerformSync(@NonNull Account account, Bundle extras, String authority, ContentProviderClient client, SyncResult result) {
			try {
				ContactsSyncAdapterService.performSync(context, account);
			} catch (OperationCanceledException e) {
				// Ignore the cancelled operation
			}
		}
	}

	@Nullable
	private static SyncAdapter syncAdapter; // The defined sync adapter
	@Nullable
	private static ContentResolver contentResolver; // Handle to a ContentResolver

	@Override
	public IBinder onBind(Intent i) {
		// The static field is checked before creating the adapter, so all binds in the process
		// share one adapter instance.
		if (syncAdapter == null)
			syncAdapter = new SyncAdapter(this);
		return syncAdapter.getSyncAdapterBinder();
	}

	/**
	 * A sync that arrives while the app is in background is only logged. It returns normally and
	 * sets no error in the SyncResult, so the framework treats it as completed. A missing comm
	 * connection is handled the same way.
	 */
	private static void performSync(Context context, Account account) throws OperationCanceledException {
		// Do not process the sync attempt if the application is in background
		if (!KandyApplication.getInstance().isInBackground()) {
			contentResolver = context.getContentResolver();

			LogManager.logger.info("ContactsSyncAdapterService:performSync: " + account.toString());

			ContactManager connection = KandyApplication.getInstance().getCommConnection();
			if (connection != null)
				connection.loadGsmContacts(true, false);
			else
				LogManager.logger.info("performSync: getBuddyList was null");
		} else {
			LogManager.logger.info("ContactsSyncAdapterService:performSync: Application is in Background do not perform sync");
		}
	}
}

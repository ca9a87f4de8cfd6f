/*
 * Runs loadValue on the application's background handler, then posts applyValue to the UI handler
 * with the loaded value. A tag stamped on the view lets a stale result be dropped when the view
 * was reused or collected.
 */
package com.talsatix.ui;

import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.view.View;

import com.talsatix.KandyApplication;

import java.lang.ref.WeakReference;

public abstract class AsyncViewUpdater<TV extends View, TC> {


	public final void updateViewAsync(@Nullable TV view, final String updaterName) {
		if (view == null) {
			return;
		}

		// A later call on the same view replaces this tag, so only the newest pending result
		// passes the check before applyValue.
		final String tag = updaterName + Long.toString(SystemClock.elapsedRealtime());

		view.setTag(tag);

		final WeakReference<TV> viewRef = new WeakReference<>(view);

		final Runnable task = new Runnable() {
			@Override
			public final void run() {
				final TC value = loadValue();

				final Runnable uiTask = new Runnable() {
					@Override
					public final void run() {
						final TV current = viewRef.get();
						// skip if the view is gone or was reused for another update
						if (current == null || current.getTag() == null ||
								!((String) current.getTag()).equals(tag)) {
							return;
						}

						applyValue(current, value);
					}
				};

				KandyApplication.getInstance().getUiHandler().post(uiTask);
			}
		};

		KandyApplication.getInstance().getBackgroundHandler().post(task);
	}

	public abstract TC loadValue();

	public abstract void applyValue(TV view, TC value);
}

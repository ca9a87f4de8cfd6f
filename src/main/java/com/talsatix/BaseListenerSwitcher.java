/*
 * Gates callbacks from the SDK behind one on/off switch: each wrapListener overload returns a
 * wrapper of the same callback type whose methods forward to the given listener only while the
 * switcher is enabled and the listener is non-null, and otherwise just log that the event was
 * dropped. Forwarding goes through SafeRunnable.runSafely on the calling thread, so the switch is
 * read twice: once before the call, and again if the call throws. After turnOff, wrappers already
 * handed to the SDK stay with it but stop forwarding.
 */
package com.talsatix;

import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixroto.kandy.api.services.chats.MessageProgress;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.api.services.events.OperationCallback;
import com.ixroto.kandy.api.services.events.DownloadCallback;
import com.ixroto.kandy.api.services.events.MessageProgressCallback;
import com.ixroto.kandy.api.services.group.GroupInfo;
import com.ixroto.kandy.api.services.group.GroupUpdateCallback;
import com.ixroto.kandy.api.services.profile.UserProfileInfo;
import com.ixroto.kandy.api.services.profile.UserProfileResultCallback;
import com.talsatix.log.LogManager;

import java.util.Observable;
import java.util.concurrent.atomic.AtomicBoolean;

public class BaseListenerSwitcher extends Observable
{

	/**
	 * Starts true; AtomicBoolean makes a turnOff on one thread visible to callbacks arriving on
	 * another without locking.
	 */
	@NonNull
	private AtomicBoolean enabled = new AtomicBoolean(true);

	/**
	 * Takes effect for every wrapper this switcher created, including ones already passed to the
	 * SDK; a callback already inside runSafely keeps running, but SQLite and null pointer failures
	 * it throws are then logged, not rethrown.
	 */
	public final void turnOff()
	{
		LogManager.logger.print("BaseListenerSwitcher(" + this.getClass().getSimpleName() + ").turnOff()");
		enabled.set(false);
	}

	/**
	 * Re-enables delivery for later events; events dropped while off are not replayed.
	 */
	public final void turnOn()
	{
		LogManager.logger.print("BaseListenerSwitcher(" + this.getClass().getSimpleName() + ").turnOn()");
		enabled.set(true);
	}

	public final boolean isEnabled()
	{
		return enabled.get();
	}

	protected final boolean canDeliver(@Nullable Object callback)
	{
		return enabled.get() && (callback != null);

	}

	/**
	 * The three log helpers differ only in the label: wrappers use logFailedIgnore for dropped
	 * error callbacks, logSucceedIgnore for dropped results and logIgnore for dropped progress
	 * updates and runnables.
	 */
	protected final void logFailedIgnore(Object callback)
	{
		LogManager.logger.print("BaseListenerSwitcher(" + this.getClass().getSimpleName()
				+ ").onFailedIgnore() callback : " + callback);
	}

	protected final void logSucceedIgnore(Object callback)
	{
		LogManager.logger.print("BaseListenerSwitcher(" + this.getClass().getSimpleName()
				+ ").onSucceedIgnore() callback : " + callback);
	}

	protected final void logIgnore(Object callback)
	{
		LogManager.logger.print("BaseListenerSwitcher(" + this.getClass().getSimpleName()
				+ ").onIgnore() callback : " + callback);
	}

	/**
	 * The result callback and the (code, description) error callback are each forwarded to the
	 * same method on listener; the anonymous class captures listener, so the wrapper holds it for
	 * as long as the SDK holds the wrapper.
	 */
	@NonNull
	protected final UserProfileResultCallback wrapListener(@NonNull final UserProfileResultCallback listener)
	{
		return new UserProfileResultCallback()
		{

			@Override
			public void a(final UserProfileInfo params)
			{
				// Read at call time, not at wrap time, so a wrapper made while enabled drops
				// events that arrive after turnOff.
				if (canDeliver(listener))
				{
					new SafeRunnable()
					{

						@Override
						public void run()
						{
							listener.a(params);
						}
					}.runSafely();
				}
				else
				{
					logSucceedIgnore(listener);
				}

			}

			@Override
			public void a(final int code, final String description)
			{
				if (canDeliver(listener))
				{
					new SafeRunnable()
					{

						@Override
						public void run()
						{
							listener.a(code, description);
						}
					}.runSafely();
				}
				else
				{
					logFailedIgnore(listener);
				}

			}
		};
	}
	
	
	/**
	 * Three paths: the Uri result, MessageProgress updates and errors; dropped progress goes to
	 * logIgnore rather than the succeed log.
	 */
	@NonNull
	protected final DownloadCallback wrapListener(@NonNull final DownloadCallback listener)
	{
		return new DownloadCallback()
		{

			@Override
			public void a(final Uri uri)
			{
				if (canDeliver(listener))
				{
					new SafeRunnable()
					{

						@Override
						public void run()
						{
							listener.a(uri);
						}
					}.runSafely();
				}
				else
				{
					logSucceedIgnore(listener);
				}
			}

			@Override
			public void a(final MessageProgress status)
			{
				if (canDeliver(listener))
				{
					new SafeRunnable()
					{

						@Override
						public void run()
						{
							listener.a(status);
						}
					}.runSafely();
				}
				else
				{
					logIgnore(listener);
				}
			}

			@Override
			public void a(final int errorCode, final String errorMessage)
			{
				if (canDeliver(listener))
				{
					new SafeRunnable()
					{

						@Override
						public void run()
						{
							listener.a(errorCode, errorMessage);
						}
					}.runSafely();
				}
				else
				{
					logFailedIgnore(listener);
				}
			}
		};
	}

	/**
	 * Covers an OperationCallback whose result carries no argument; dropped results and dropped
	 * errors are logged separately.
	 */
	@NonNull
	protected final OperationCallback wrapListener(@NonNull final OperationCallback listener)
	{
		return new OperationCallback()
		{

			@Override
			public void a()
			{
				if (canDeliver(listener))
				{
					new SafeRunnable()
					{

						@Override
						public void run()
						{
							listener.a();
						}
					}.runSafely();
				}
				else
				{
					logSucceedIgnore(listener);
				}
			}

			@Override
			public void a(final int errorCode, final String errorMessage)
			{
				if (canDeliver(listener))
				{
					new SafeRunnable()
					{

						@Override
						public void run()
						{
							listener.a(errorCode, errorMessage);
						}
					}.runSafely();
				}
				else
				{
					logFailedIgnore(listener);
				}
			}
		};
	}

	/**
	 * Forwards the GroupInfo result or the error to listener under the same gate.
	 */
	@NonNull
	protected final GroupUpdateCallback wrapListener(@NonNull final GroupUpdateCallback listener)
	{
		return new GroupUpdateCallback()
		{

			@Override
			public void a(final GroupInfo group)
			{
				if (canDeliver(listener))
				{
					new SafeRunnable()
					{

						@Override
						public void run()
						{
							listener.a(group);
						}
					}.runSafely();
				}
				else
				{
					logSucceedIgnore(listener);
				}
			}

			@Override
			public void a(final int errorCode, final String errorMessage)
			{
				if (canDeliver(listener))
				{
					new SafeRunnable()
					{

						@Override
						public void run()
						{
							listener.a(errorCode, errorMessage);
						}
					}.runSafely();
				}
				else
				{
					logFailedIgnore(listener);
				}
			}
		};
	}

	/**
	 * As with the download wrapper, a dropped progress update is logged through logIgnore, while
	 * the no-argument completion uses the succeed log.
	 */
	@NonNull
	protected final MessageProgressCallback wrapListener(@NonNull final MessageProgressCallback listener)
	{
		return new MessageProgressCallback()
		{

			@Override
			public void a()
			{
				if (canDeliver(listener))
				{
					new SafeRunnable()
					{

						@Override
						public void run()
						{
							listener.a();
						}
					}.runSafely();
				}
				else
				{
					logSucceedIgnore(listener);
				}
			}

			@Override
			public void a(final MessageProgress status)
			{
				if (canDeliver(listener))
				{
					new SafeRunnable()
					{

						@Override
						public void run()
						{
							listener.a(status);
						}
					}.runSafely();
				}
				else
				{
					logIgnore(listener);
				}
			}

			@Override
			public void a(final int errorCode, final String errorMessage)
			{
				if (canDeliver(listener))
				{
					new SafeRunnable()
					{

						@Override
						public void run()
						{
							listener.a(errorCode, errorMessage);
						}
					}.runSafely();
				}
				else
				{
					logFailedIgnore(listener);
				}
			}
		};

	}

	/**
	 * The SDK's void callback under the same gate: results log through the succeed log, errors
	 * through the failed log.
	 */
	@NonNull
	protected final VoidCallback wrapCallback(@NonNull final VoidCallback listener)
	{
		return new VoidCallback()
		{

			@Override
			public void onResult()
			{
				if (canDeliver(listener))
				{
					new SafeRunnable()
					{

						@Override
						public void run()
						{
							listener.onResult();
						}
					}.runSafely();
				}
				else
				{
					logSucceedIgnore(listener);
				}
			}

			@Override
			public void handleEvent(final int errorCode, final String errorMessage)
			{
				if (canDeliver(listener))
				{
					new SafeRunnable()
					{

						@Override
						public void run()
						{
							listener.handleEvent(errorCode, errorMessage);
						}
					}.runSafely();
				}
				else
				{
					logFailedIgnore(listener);
				}
			}
		};
	}

	/**
	 * StatusListener is wrapped the same way; dropped onUpdate calls log as succeed ignores and
	 * dropped onErrorMessage calls as failed ignores.
	 */
	@NonNull
	protected final StatusListener wrapListener(@NonNull final StatusListener listener)
	{
		return new StatusListener()
		{

			@Override
			public void onUpdate(final GroupRecord groupRecord)
			{
				if (canDeliver(listener))
				{
					new SafeRunnable()
					{

						@Override
						public void run()
						{
							listener.onUpdate(groupRecord);
						}
					}.runSafely();
				}
				else
				{
					logSucceedIgnore(listener);
				}
			}

			@Override
			public void onErrorMessage(final int code, final String description)
			{
				if (canDeliver(listener))
				{
					new SafeRunnable()
					{

						@Override
						public void run()
						{
							listener.onErrorMessage(code, description);
						}
					}.runSafely();
				}
				else
				{
					logFailedIgnore(listener);
				}
			}

		};
	}

	// Runs a callback; while the switcher is off, SQLite and null pointer failures are logged instead of rethrown
	class SafeRunnable implements Runnable
	{
		/**
		 * Empty by default; each delivery subclass or anonymous instance overrides it with the
		 * single forwarding call.
		 */
		@Override
		public void run()
		{
		}

		/**
		 * Calls run() directly on the calling thread with no queue or thread switch, so the SDK's
		 * callback thread is the one that runs the listener.
		 */
		public final void runSafely()
		{
			try
			{
				run();
			}
			catch (SQLiteException | NullPointerException ex)
			{
				// Re-checked after the failure because the switch may have been turned off while
				// run() was in progress; while still on, the exception reaches whoever invoked the
				// callback. Other exception types are not caught here.
				if (isEnabled())
				{
					// Rethrowing the multi-catch variable keeps its precise unchecked type, so no
					// wrapping is needed.
					throw ex;
				}
				else
				{
					// turned off: swallow the failure and only log it
					LogManager.logger.warn(
							"BaseListenerSwitcher(" + BaseListenerSwitcher.this.getClass().getSimpleName()
									+ ").onMethodIterrupted manager was turned off while method was not finish it's job. "
									+ "Exception : " + ex);
				}
			}
		}
	}
}

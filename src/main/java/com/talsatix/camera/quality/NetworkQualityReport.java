/*
 * Singleton that polls a call at a fixed interval on a dedicated looper thread and keeps the
 * latest StatisticsProviderInfo. startReport stores the call and starts the thread once. On every
 * tick the thread's handler gives the call a callback; the callback stores what it receives and
 * passes a value from it to each MosListener, and the getters read that stored snapshot.
 * stopReport waits for the handler to exist, stops it, quits the looper and clears the snapshot,
 * so a later startReport starts a fresh thread.
 */
package com.talsatix.camera.quality;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixroto.kandy.api.services.calls.stats.StatisticsProviderInfo;
import com.ixroto.kandy.api.services.calls.KandyCall;
import com.ixroto.kandy.api.services.calls.CallStatisticsCallback;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkQualityReport {

	public static int limit = (1 << 16) - 1;

	private static NetworkQualityReport instance;

	/**
	 * Created lazily on the first addListener; the copy-on-write list lets the polling callback
	 * iterate while listeners are added or removed.
	 */
	private List<MosListener> listeners;
	private Object lock = new Object();

	/**
	 * Latest result from the polling callback: null before the first result, after a null result,
	 * and after stopReport.
	 */
	@Nullable
	private StatisticsProviderInfo statistics;

	/**
	 * Each startReport replaces this call, and a running thread picks up the new call on its next
	 * tick.
	 */
	private KandyCall callStats;

	@Nullable
	private NetworkQualityThread reportThread;

	/**
	 * Instantiates a new network quality report.
	 */
	private NetworkQualityReport() {
		clearStats();
	}

	/**
	 * Gets the single instance of NetworkQualityReport.
	 * 
	 * @return single instance of NetworkQualityReport
	 */
	public static synchronized NetworkQualityReport getInstance() {

		if (instance == null) {
			instance = new NetworkQualityReport();
		}

		return instance;
	}

	public final void addListener(MosListener listener) {
		if (listeners == null) {
			listeners = new CopyOnWriteArrayList<MosListener>();
		}
		listeners.add(listener);
	}

	public final void removeListener(MosListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	private void clearStats() {
		synchronized (lock) {
			statistics = null;
		}
	}

	/**
	 * Start reporting network quality.
	 * 
	 * @param callStats
	 *            the call stats
	 */
	public final void startReport(KandyCall callStats) {
		LogManager.logger.debug("NetworkQualityReport:startReport: ");

		this.callStats = callStats;

		// Only the first start creates a thread; repeated starts without a stop just switch the
		// call.
		if (reportThread == null) {
			LogManager.logger.debug("NetworkQualityReport:startReport: creating NetworkQualityReportThread");
			reportThread = new NetworkQualityThread(NetworkQualityReport.class.getSimpleName());
			reportThread.start();
		}
	}

	/**
	 * Stop report.
	 */
	public final void stopReport() {
		LogManager.logger.debug("NetworkQualityReport:stopReport: ");

		if (reportThread != null) {
			// getHandler blocks until run has created the handler, so stopping straight after
			// starting still reaches it.
			reportThread.getHandler().stop();
			// Clearing the reference lets the next startReport start a new thread.
			reportThread = null;
		}

		clearStats();
	}

	private final class NetworkQualityHandler extends Handler {
		private boolean stopped = false;
		private int intervalMs;

		/**
		 * Instantiates a new network quality handler.
		 * 
		 * @param intervalMs
		 *            the interval
		 */
		public NetworkQualityHandler(int intervalMs) {
			this.intervalMs = intervalMs;
		}

		/**
		 * Stops the periodic requests and quits the looper.
		 */
		public final void stop() {
			LogManager.logger.debug("NetworkQualityReport.NetworkQualityReportHandler:interrupt: ");
			// Set before removing messages so that a tick already being handled does not post
			// another one after the removal.
			stopped = true;

			// clear pending messages
			removeMessages(112233);

			// stop this thread
			getLooper().quit();
		}

		@Override
		public final void handleMessage(@NonNull Message msg) {
			LogManager.logger.verbose("NetworkQualityReport.NetworkQualityReportHandler:handleMessage: " + "on thread:" + Thread.currentThread().getName()
					+ " id: " + Thread.currentThread().getId());

			// Other message codes are ignored, and so is a missing call; since nothing is then
			// rescheduled, a missing call also ends the polling chain.
			if ((msg.what == 112233) && (callStats != null)) {
				callStats.a(new CallStatisticsCallback() {
					@Override
					public final void a(@Nullable StatisticsProviderInfo statisticsProvider) {

						if (statisticsProvider == null) {
							LogManager.logger.verbose("NetworkQualityReport.NetworkQualityReportHandler:handleMessage: " + " no statistics receiveds");
						}

						// Stored before the null check so a null result also clears the snapshot
						// the getters read.
						statistics = statisticsProvider;

						if (statisticsProvider == null) {
							return;
						}

						// Uses the local counters, for logging only, while getLossPercentage uses
						// the remote ones.
						float mPacketLossPercentage = lossRatio(statisticsProvider, false);
						LogManager.logger.verbose("NetworkQualityReport.NetworkQualityReportHandler.handleMessage(...).new KandyCallRTPStatisticsListener() {...}:" + "onKandyCallRTPStatisticsReceived: "
								+ " mAvarageLatency: " + statisticsProvider.a().a() + " ms" +
								" mPacketReceived: "+ statisticsProvider.a().g() +
								" mLostPacketReceivced: " + statisticsProvider.a().f() +
								" mJitter: " + statisticsProvider.a().b() + " ms" +
								" mPacketLossPercentage: " + String.format("%.3f", mPacketLossPercentage));

						if (listeners != null) {
							for (MosListener listener : listeners) {
								listener.onMosReceived(statisticsProvider.a().e());
							}
						}

						LogManager.logger.verbose("NetworkQualityReport.NetworkQualityReportHandler.handleMessage(...).new KandyRTPStatisticsListener() {...}:" + "onKandyRTPStatisticsReceived: "
								+ "mos: " + statisticsProvider.a().e());
					}
				});

				// The next tick is scheduled right after handing over the callback, without
				// waiting for it to be called.
				if (!stopped) {
					sendEmptyMessageDelayed(112233, intervalMs);
				}
			}
		}
	}

	private class NetworkQualityThread extends Thread {

		private NetworkQualityHandler handler;

		/**
		 * Instantiates a new network quality thread.
		 * 
		 * @param name
		 *            the name
		 */
		public NetworkQualityThread(String name) {
			super(name);
		}

		@Override
		public void run() {
			Looper.prepare();

			LogManager.logger.debug("NetworkQualityReport.NetworkQualityReportThread:run: " + "on thread:" + currentThread().getName() + " with id: "
					+ currentThread().getId());

			// Guards against run executing a second time on the same thread object.
			if (handler != null) {
				throw new RuntimeException(NetworkQualityThread.class.getSimpleName() + " Handler already started");
			}

			// The configured value is in seconds; for example 5 gives a 5000 ms interval.
			int interval = FeatureConfig.getInt("feature_network_quality_report_update_interval") * 1000;
			synchronized (this) {
				// Created after Looper.prepare on this thread, so the handler is bound to this
				// thread's looper; notifyAll wakes any getHandler caller waiting for it.
				handler = new NetworkQualityHandler(interval);
				notifyAll();
			}
			// The first tick is handled as soon as the loop starts; later ones follow from
			// handleMessage rescheduling itself.
			handler.sendEmptyMessage(112233);
			Looper.loop();
		}

		/**
		 * Gets the handler.
		 * 
		 * @return the handler
		 */
		public final synchronized NetworkQualityHandler getHandler() {
			// Waits until run has created the handler on the new thread.
			while (handler == null) {
				// An interrupt is logged and the wait resumes, so this returns only once the
				// handler exists.
				try {
					wait();
				} catch (InterruptedException e) {
					LogManager.logger.error("NetworkQualityReport.NetworkQualityReportThread:getHandler: interrupted");
				}
			}
			return handler;
		}
	}

	/**
	 * Return lost packet ratio.
	 * 
	 * @param statisticsProvider
	 *            the call statistics
	 * @param remote
	 *            whether to use the remote counters instead of the local ones
	 * @return the ratio of lost to received packets, or 1 if no packet was received
	 */

	private static float lossRatio(@NonNull StatisticsProviderInfo statisticsProvider, boolean remote) {
		int packetReceivedLocal;

		if (remote) {
			packetReceivedLocal = statisticsProvider.a().c();
		} else {
			packetReceivedLocal = statisticsProvider.a().g();
		}

		int lostPacketReceivedLocal;
		if (remote) {
			lostPacketReceivedLocal = statisticsProvider.a().d();
		} else {
			lostPacketReceivedLocal = statisticsProvider.a().f();
		}

		// For example, 5 lost out of 200 received gives 0.025; zero received returns 1 instead of
		// dividing by zero.
		return (packetReceivedLocal == 0) ? ((float) 1.0) : (float) lostPacketReceivedLocal / packetReceivedLocal;
	}

	/**
	 * Gets the loss percentage.
	 * 
	 * @return the loss percentage
	 */
	public final float getLossPercentage() {

		// Copied to a local so that a concurrent reset to null between the check and the call
		// cannot cause a null dereference.
		StatisticsProviderInfo current = statistics;
		if (current == null) {
			// Each numeric getter reports zero when no statistics are stored.
			return 0.0f;
		}

		return lossRatio(current, true);
	}

	/**
	 * Gets the average latency.
	 * 
	 * @return the average latency
	 */
	public final int getAverageLatency() {

		StatisticsProviderInfo current = statistics;
		if (current == null) {
			return 0;
		}

		return current.a().a();
	}

	/**
	 * Gets the jitter.
	 * 
	 * @return the jitter
	 */
	public final double getJitter() {

		StatisticsProviderInfo current = statistics;
		if (current == null) {
			return 0.0;
		}

		return current.a().b();
	}

	/**
	 * Gets the Mos.
	 * 
	 * @return the Mos
	 */
	public final float getMos() {

		StatisticsProviderInfo current = statistics;
		if (current == null) {
			return 0.0f;
		}

		return current.a().e();
	}

	@Nullable
	public final StatisticsProviderInfo getStatistics() {
		// May return null; this is the same object the getters read.
		return statistics;
	}
}

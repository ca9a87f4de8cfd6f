/*
 * Handles uncaught exceptions. On an OutOfMemoryError it first writes an hprof heap dump into the
 * app's main folder. Then, for any throwable, it logs the throwable with its stack trace, notifies
 * its observers, and passes the throwable on to previousHandler when one is set.
 */
package com.talsatix;

import android.os.Debug;
import android.util.Log;

import com.talsatix.helpers.FileHelper;
import com.talsatix.log.LogManager;

import java.io.File;
import java.io.IOException;
import java.util.Observable;

final class MemoryDumpExceptionHandler extends Observable implements Thread.UncaughtExceptionHandler {

	/**
	 * Not assigned in this class; when it is null, the throwable goes no further than this
	 * handler.
	 */
	Thread.UncaughtExceptionHandler previousHandler;

	@Override
	public final void uncaughtException(Thread t, Throwable throwable) {
		LogManager.logger.debug("UncaughtExceptionHandler.uncaughtException called!");
		if (throwable instanceof OutOfMemoryError) {
			try {
				LogManager.logger.error("OutOfMemoryError: Dumping memory file.");
				File filedir = FileHelper.getAppMainFolder();
				if (null == filedir) {
					LogManager.logger.warn("FringUncaughtExceptionHandler:uncaughtException failed to get app main folder path");
					// Only the dump is skipped; logging, observer notification and the previous
					// handler still follow.
				} else {
					// The name ends in the current time in milliseconds, as in
					// dump_<millis>.hprof, so each dump gets its own file.
					Debug.dumpHprofData(filedir + "/dump_" + String.valueOf(System.currentTimeMillis()) + ".hprof");
				}
			}
			catch (IOException e1) {
				LogManager.logger.error("Exception while dumping memory file." + e1.toString());
				e1.printStackTrace();
			}
		}
		LogManager.logger.error("Exception: " + throwable);
		LogManager.logger.error(Log.getStackTraceString(throwable));
		// Observable sends nothing from notifyObservers unless setChanged was called first.
		setChanged();
		notifyObservers();
		if (previousHandler != null) {
			previousHandler.uncaughtException(t, throwable);
		}
	}
}

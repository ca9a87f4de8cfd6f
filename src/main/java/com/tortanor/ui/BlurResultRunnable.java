/*
 * Applies a finished blur to the background view on the handler's thread, and logs whether a
 * blurred bitmap arrived.
 */
package com.tortanor.ui;

import android.graphics.Bitmap;

import com.talsatix.log.LogManager;

final class BlurResultRunnable implements Runnable {
    final ContactImageBlurThread blurThread;
    final Bitmap blurred;

    BlurResultRunnable(ContactImageBlurThread blurThread, Bitmap blurred) {
        this.blurThread = blurThread;
        this.blurred = blurred;
    }

    @Override
    public final void run() {
        StringBuilder message = (new StringBuilder("ContactImageLoader:setBlurImage isBlured=")).append(blurred != null);
        LogManager.logger.debug(message.toString());
        // A null result means the blur was skipped, so the unblurred source bitmap is shown
        // instead.
        blurThread.loader.backgroundView.setImageBitmap(blurred != null ? blurred : blurThread.source);
    }
}

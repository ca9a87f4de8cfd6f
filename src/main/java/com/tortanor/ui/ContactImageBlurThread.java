/*
 * Blurs a contact bitmap with a sliding window whose weights form a triangle. The first pass runs
 * along each row, reading the packed pixels into separate red, green and blue arrays. The second
 * pass runs down each column, reading those arrays back into the pixel array. The radius comes
 * from a dimension resource, and a radius of zero or less skips the work and sends null. In both
 * cases one BlurResultRunnable is posted to the handler, and it sets the loader's background view.
 */
package com.tortanor.ui;

import android.graphics.Bitmap;
import android.os.Handler;

import com.talsatix.KandyApplication;
import com.talsatix.R;

/**
 * Stack-blurs the contact image off the UI thread and posts the result back through the handler.
 */
final class ContactImageBlurThread extends Thread {
    final ContactImageLoader loader;
    final Bitmap source;
    final Handler handler;

    ContactImageBlurThread(ContactImageLoader loader, Bitmap source, Handler handler) {
        this.loader = loader;
        this.source = source;
        this.handler = handler;
    }

    @Override
    public final void run() {
        int radius = KandyApplication.getInstance().getAppContext().getResources().getDimensionPixelSize(R.dimen.active_call_blur_radius);
        Bitmap src = source;
        Bitmap dst = src;
        // setPixels at the end needs a mutable bitmap, so an immutable source is copied first; a
        // mutable source is blurred in place.
        if (!src.isMutable()) {
            dst = src.copy(src.getConfig(), true);
        }

        Bitmap blur;
        if (radius <= 0) {
            blur = null;
        } else {
            int w = dst.getWidth();
            int h = dst.getHeight();
            int wh = w * h;
            int[] pix = new int[wh];
            dst.getPixels(pix, 0, w, 0, 0, w, h);
            int wm = w - 1;
            int hm = h - 1;
            // Window width in pixels: radius pixels on each side plus the centre, so radius 2
            // gives 5.
            int div = radius + radius + 1;
            int[] r = new int[wh];
            int[] g = new int[wh];
            int[] b = new int[wh];
            int[] vmin = new int[Math.max(w, h)];
            // The window weights are 1, 2, ..., radius+1, ..., 2, 1, which add up to (radius+1)
            // squared; for radius 2 the weights 1,2,3,2,1 add up to 9, so divsum is 9.
            int divsum = div + 1 >> 1;
            divsum *= divsum;
            // Lookup table that turns a weighted sum into an average by dividing by divsum; the
            // largest sum is 255 times divsum, so 256 times divsum entries cover every value,
            // which is 2304 for radius 2.
            int[] dv = new int[256 * divsum];
            for (int i = 0; i < 256 * divsum; ++i) {
                dv[i] = i / divsum;
            }

            // Ring buffer holding the red, green and blue values of the pixels now inside the
            // window, one slot per position.
            int[][] stack = new int[div][3];
            int r1 = radius + 1;
            int yi = 0;
            int yw = 0;

            // Horizontal pass: fills the r, g, b channel arrays row by row.
            for (int y = 0; y < h; ++y) {
                int rsum = 0;
                int gsum = 0;
                int bsum = 0;
                int rinsum = 0;
                int ginsum = 0;
                int binsum = 0;
                int routsum = 0;
                int goutsum = 0;
                int boutsum = 0;

                // Seeds the window for the row's first pixel; positions left of the row and past
                // its end are clamped to the first and last pixel, so the edge pixels repeat.
                for (int i = -radius; i <= radius; ++i) {
                    int p = pix[yi + Math.min(wm, Math.max(i, 0))];
                    int[] sir = stack[i + radius];
                    sir[0] = (p & 0xff0000) >> 16;
                    sir[1] = (p & 0xff00) >> 8;
                    sir[2] = p & 0xff;
                    int rbs = r1 - Math.abs(i);
                    rsum += sir[0] * rbs;
                    gsum += sir[1] * rbs;
                    bsum += sir[2] * rbs;
                    // Right-hand pixels go into the in-sums, and the centre and left-hand pixels
                    // into the out-sums; each step right lowers every out-sum pixel's weight by
                    // one and raises every in-sum pixel's weight by one.
                    if (i > 0) {
                        rinsum += sir[0];
                        ginsum += sir[1];
                        binsum += sir[2];
                    } else {
                        routsum += sir[0];
                        goutsum += sir[1];
                        boutsum += sir[2];
                    }
                }

                int stackpointer = radius;

                for (int x = 0; x < w; ++x) {
                    r[yi] = dv[rsum];
                    g[yi] = dv[gsum];
                    b[yi] = dv[bsum];
                    rsum -= routsum;
                    gsum -= goutsum;
                    bsum -= boutsum;
                    // The slot radius places behind the centre holds the pixel leaving the window;
                    // once its value is taken out of the out-sums, the slot is reused for the
                    // pixel entering on the right.
                    int[] sir = stack[(stackpointer - radius + div) % div];
                    routsum -= sir[0];
                    goutsum -= sir[1];
                    boutsum -= sir[2];
                    if (y == 0) {
                        // The index of the entering column depends only on x, so it is computed
                        // during the first row and reused for every later row; near the right edge
                        // the last column repeats.
                        vmin[x] = Math.min(x + radius + 1, wm);
                    }

                    int p = pix[yw + vmin[x]];
                    sir[0] = (p & 0xff0000) >> 16;
                    sir[1] = (p & 0xff00) >> 8;
                    sir[2] = p & 0xff;
                    rinsum += sir[0];
                    ginsum += sir[1];
                    binsum += sir[2];
                    rsum += rinsum;
                    gsum += ginsum;
                    bsum += binsum;
                    // Advancing the centre moves that pixel from the in-sums to the out-sums,
                    // because its weight now falls as the window moves on.
                    stackpointer = (stackpointer + 1) % div;
                    sir = stack[stackpointer % div];
                    routsum += sir[0];
                    goutsum += sir[1];
                    boutsum += sir[2];
                    rinsum -= sir[0];
                    ginsum -= sir[1];
                    binsum -= sir[2];
                    ++yi;
                }

                yw += w;
            }

            // Vertical pass: writes the blurred channels back into pix, keeping alpha.
            for (int x = 0; x < w; ++x) {
                // Starts radius rows above the top; Math.max below clamps those rows to row 0.
                int yp = -radius * w;
                int rsum = 0;
                int gsum = 0;
                int bsum = 0;
                int rinsum = 0;
                int ginsum = 0;
                int binsum = 0;
                int routsum = 0;
                int goutsum = 0;
                int boutsum = 0;

                for (int i = -radius; i <= radius; ++i) {
                    yi = Math.max(0, yp) + x;
                    int[] sir = stack[i + radius];
                    sir[0] = r[yi];
                    sir[1] = g[yi];
                    sir[2] = b[yi];
                    int rbs = r1 - Math.abs(i);
                    rsum += r[yi] * rbs;
                    gsum += g[yi] * rbs;
                    bsum += b[yi] * rbs;
                    if (i > 0) {
                        rinsum += sir[0];
                        ginsum += sir[1];
                        binsum += sir[2];
                    } else {
                        routsum += sir[0];
                        goutsum += sir[1];
                        boutsum += sir[2];
                    }

                    // Stops moving down at the last row, so short images repeat their bottom row;
                    // with h 3 and radius 4 the rows read are 0,0,0,0,0,1,2,2,2.
                    if (i < hm) {
                        yp += w;
                    }
                }

                int stackpointer = radius;
                yi = x;

                for (int y = 0; y < h; ++y) {
                    // pix still holds the original pixels here, because the horizontal pass wrote
                    // only the channel arrays, so the original alpha is kept.
                    pix[yi] = pix[yi] & 0xff000000 | dv[rsum] << 16 | dv[gsum] << 8 | dv[bsum];
                    rsum -= routsum;
                    gsum -= goutsum;
                    bsum -= boutsum;
                    int[] sir = stack[(stackpointer - radius + div) % div];
                    routsum -= sir[0];
                    goutsum -= sir[1];
                    boutsum -= sir[2];
                    if (x == 0) {
                        // Stored as a row offset, already multiplied by w, for the row entering
                        // below; it is filled during the first column and reused for the rest.
                        vmin[y] = Math.min(y + r1, hm) * w;
                    }

                    int p = vmin[y] + x;
                    sir[0] = r[p];
                    sir[1] = g[p];
                    sir[2] = b[p];
                    rinsum += sir[0];
                    ginsum += sir[1];
                    binsum += sir[2];
                    rsum += rinsum;
                    gsum += ginsum;
                    bsum += binsum;
                    stackpointer = (stackpointer + 1) % div;
                    sir = stack[stackpointer];
                    routsum += sir[0];
                    goutsum += sir[1];
                    boutsum += sir[2];
                    rinsum -= sir[0];
                    ginsum -= sir[1];
                    binsum -= sir[2];
                    yi += w;
                }
            }

            dst.setPixels(pix, 0, w, 0, 0, w, h);
            blur = dst;
        }

        // Posted in both branches, so the background view gets either the blurred bitmap or the
        // source.
        this.handler.post(new BlurResultRunnable(this, blur));
    }
}

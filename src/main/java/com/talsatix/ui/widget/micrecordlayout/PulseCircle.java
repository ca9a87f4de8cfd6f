/*
 * Draws one filled ring that begins once the shared progress passes its delay, grows by the pixels
 * beyond that delay and fades over the last fifth of its animator's run. AudioRecordLayout sets
 * its position and state before every draw.
 */
package com.talsatix.ui.widget.micrecordlayout;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Representation of pulse circle
 */
final class PulseCircle {
    private int delay;
    private int progress;
    private int radius;
    private int centerY;
    private int baseRadius;
    private int maxAlpha;
    private int alpha;

    public final void setBaseRadius(int baseRadius) {
        this.baseRadius = baseRadius;
    }

    public final void setDelay(int delay) {
        this.delay = delay;
    }

    public final void setProgress(int progress) {
        this.progress = progress;
    }

    public final void setMaxAlpha(int maxAlpha) {
        this.maxAlpha = maxAlpha;
    }

    public final void setCenterY(int centerY) {
        this.centerY = centerY;
    }

    public final void setCenterX(int centerX) {
        // Stored in radius, which drawPulse passes to drawCircle as the x coordinate.
        this.radius = centerX;
    }

    public final void drawPulse(Canvas canvas, Paint paint, int itProgress) {
        if (itProgress >= delay) {
            itProgress = itProgress - delay;
            // Linear fade from 80% to 100%, e.g. maxAlpha 20 at 90% gives 20 - 20 * 10 / 20 = 10.
            if (progress >= 80) alpha = maxAlpha - maxAlpha * (progress - 80) / 20;
            else alpha = maxAlpha;
            paint.setAlpha(alpha * 2);
            canvas.drawCircle(radius, centerY, baseRadius + itProgress, paint);
        }
    }
}

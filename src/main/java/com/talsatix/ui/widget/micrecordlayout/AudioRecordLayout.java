/*
 * Hosts a record button that the user drags onto an accept or a reject button, while a chronometer
 * runs and translucent rings pulse out from the button. Touches go to DragTouchHandler. Its drag
 * listener starts the timer and pulse on press, moves the button on each move and resets the state
 * on release. Its drop callback changes the button looks during the drag. On release it slides the
 * record button onto the target and back to centre, then reports acceptance or cancellation to
 * RecordListener. Two ValueAnimators take turns pulsing, and dispatchDraw paints the rings of each
 * running one beneath the child views. The constructors run initViews before onFinishInflate,
 * which needs ringOffsets and the inflated accept, reject, chronometer and hint views.
 */
package com.talsatix.ui.widget.micrecordlayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsatix.R;

import java.util.Arrays;

/**
 * Audio record block
 */
public class AudioRecordLayout extends FrameLayout {

    /**
     * Fill paint shared by every ring; drawPulse overwrites its alpha on each draw, so any alpha
     * in the colour resource does not survive.
     */
    private Paint paint;

    ImageButton acceptButton;
    ImageButton rejectButton;

    ImageView recordButton;
    Chronometer timer;
    TextView hintText;

    /**
     * Both animate an int from 0 to three ring steps over 2000 ms; outerProgress and innerProgress
     * keep their latest values, which drawPulse uses as ring growth in pixels.
     */
    ValueAnimator outerPulseAnimator;
    ValueAnimator innerPulseAnimator;
    int outerProgress;
    int innerProgress;
    private PulseCircle[] outerRings;
    private PulseCircle[] innerRings;
    /**
     * Maximum alpha per ring, matched by index to ringOffsets; drawPulse doubles it, so the paint
     * gets 10, 20 and 40 out of 255.
     */
    private static final int[] alphas = new int[]{5, 10, 20};
    private int ringStep;
    /**
     * Pixel delay before each ring starts to grow: 0, one step and two steps. Since progress tops
     * out at three steps, the first ring grows three steps and the last grows only one.
     */
    private int[] ringOffsets;
    /**
     * Set by onDragStart and cleared by every reset; the pulse update listeners chain the two
     * animators only while it is true.
     */
    boolean recording;
    /**
     * Colour filled under everything in dispatchDraw; -1 is opaque white as an ARGB int, and a
     * drag start swaps in the record background colour.
     */
    int backgroundColor;

    private RecordListener listener;

    private DragTouchHandler dragHandler;

    public AudioRecordLayout(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public AudioRecordLayout(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public AudioRecordLayout(@NonNull Context context){
        super(context);
        initViews(context);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event){
        // dragHandler and the accept and reject buttons are assigned only in onFinishInflate, so
        // touch handling relies on this layout being inflated with those child ids.
        return dragHandler.handleTouch(acceptButton, rejectButton, recordButton, event);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        acceptButton = (ImageButton) findViewById(R.id.acceptButton);
        rejectButton = (ImageButton) findViewById(R.id.rejectButton);
        timer = findViewById(R.id.chronometer);
        hintText = findViewById(R.id.hintTextView);

        //inner pulse circles are a shallow copy of outer, so both arrays share the same circles
        outerRings = new PulseCircle[3];
        innerRings = new PulseCircle[3];
        for (int i = 0; i < 3; i++) {
            outerRings[i] = new PulseCircle();
            outerRings[i].setDelay(ringOffsets[i]);
            outerRings[i].setMaxAlpha(alphas[i]);
        }
        innerRings = Arrays.copyOf(outerRings, outerRings.length);

        dragHandler = new DragTouchHandler();
        // dispatchDrop calls exactly one of these methods per move with false and once more on
        // release with true, picked by which button the record button overlaps.
        dragHandler.setCallback(new DragTouchHandler.DropCallback() {
            @Override
            public void onAcceptDrop(boolean acceptDrop) {
                // On ACTION_UP the handler has already called onDragEnd, so the pulses are stopped
                // and the views reset before this release branch runs.
                if (acceptDrop) {
                    // Position that centres the record button on the accept button, e.g. accept x
                    // 100 and width 60 with record width 80 gives 100 + 30 - 40 = 90.
                    float[] res = new float[]{acceptButton.getX() + acceptButton.getWidth() / 2 - recordButton.getWidth() / 2,
                            acceptButton.getY() + acceptButton.getHeight() / 2 - recordButton.getHeight() / 2};
                    recordButton.clearAnimation();
                    recordButton.animate().x(res[0]).y(res[1])
                            .setStartDelay(0)
                            .setDuration(LayoutUtils.getShortAnimDuration(getContext()))
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    recordButton.clearAnimation();
                                    // After the slide the button waits one short duration, returns
                                    // to the layout centre, and only then resets the views in the
                                    // end action.
                                    recordButton.animate()
                                            .x(LayoutUtils.getCenterOffsetX(AudioRecordLayout.this, recordButton))
                                            .y(LayoutUtils.getCenterOffsetY(AudioRecordLayout.this, recordButton))
                                            .setStartDelay(0)
                                            .setDuration(LayoutUtils.getShortAnimDuration(getContext()))
                                            .setStartDelay(LayoutUtils.getShortAnimDuration(getContext()))
                                            .withEndAction(new Runnable() {
                                                @Override
                                                public void run() {
                                                    outerPulseAnimator.end();
                                                    innerPulseAnimator.end();
                                                    recording = false;
                                                    outerProgress = innerProgress = 0;
                                                    recordButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.before_rec_pressed));
                                                    backgroundColor = -1;
                                                    acceptButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.audio_accept_inactive));
                                                    rejectButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discard));
                                                    hintText.setText(getContext().getString(R.string.hint_text_view_audio_record));
                                                    timer.setVisibility(View.GONE);
                                                    timer.stop();
                                                    timer.setBase(SystemClock.elapsedRealtime());
                                                }
                                            }).start();
                                }
                            }).start();
                    // The listener hears of acceptance as soon as the slide starts, before either
                    // animation finishes.
                    if (listener != null) {
                        listener.onRecordAccepted();
                    }
                }
                // Runs on every call. While dragging over accept it shows the pressed look, and
                // after a release the delayed end action restores the inactive look.
                acceptButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.audio_accept_active_pressed));
            }

            @Override
            public void onRejectDrop(boolean rejectDrop) {
                // Same sequence as an accepted drop, but aimed at the reject button's centre and
                // reported as a cancellation.
                if (rejectDrop) {
                    float[] res = new float[]{rejectButton.getX() + rejectButton.getWidth() / 2 - recordButton.getWidth() / 2,
                            rejectButton.getY() + rejectButton.getHeight() / 2 - recordButton.getHeight() / 2};

                    recordButton.clearAnimation();
                    recordButton.animate().x(res[0]).y(res[1])
                            .setStartDelay(0)
                            .setDuration(LayoutUtils.getShortAnimDuration(getContext()))
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    recordButton.clearAnimation();
                                    recordButton.animate()
                                            .x(LayoutUtils.getCenterOffsetX(AudioRecordLayout.this, recordButton))
                                            .y(LayoutUtils.getCenterOffsetY(AudioRecordLayout.this, recordButton))
                                            .setStartDelay(0)
                                            .setDuration(LayoutUtils.getShortAnimDuration(getContext()))
                                            .setStartDelay(LayoutUtils.getShortAnimDuration(getContext()))
                                            .withEndAction(new Runnable() {
                                                @Override
                                                public void run() {
                                                    outerPulseAnimator.end();
                                                    innerPulseAnimator.end();
                                                    recording = false;
                                                    outerProgress = innerProgress = 0;
                                                    recordButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.before_rec_pressed));
                                                    backgroundColor = -1;
                                                    acceptButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.audio_accept_inactive));
                                                    rejectButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discard));
                                                    hintText.setText(getContext().getString(R.string.hint_text_view_audio_record));
                                                    timer.setVisibility(View.GONE);
                                                    timer.stop();
                                                    timer.setBase(SystemClock.elapsedRealtime());
                                                }
                                            }).start();
                                }
                            }).start();
                    if (listener != null) {
                        listener.onRecordCancelled();
                    }
                }
                // Pressed look while the record button hovers over reject; after a release the
                // delayed end action puts back the plain discard drawable.
                rejectButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discard_active_pressed));
            }

            @Override
            public void onDropElsewhere(boolean dropElsewhere) {
                // Released away from both buttons: reset immediately, slide straight back to
                // centre with no pause, and report a cancellation.
                if (dropElsewhere) {

                    outerPulseAnimator.end();
                    innerPulseAnimator.end();
                    recording = false;
                    outerProgress = innerProgress = 0;
                    recordButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.before_rec_pressed));
                    backgroundColor = -1;
                    acceptButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.audio_accept_inactive));
                    rejectButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discard));
                    hintText.setText(getContext().getString(R.string.hint_text_view_audio_record));
                    timer.setVisibility(View.GONE);
                    timer.stop();
                    timer.setBase(SystemClock.elapsedRealtime());

                    recordButton.clearAnimation();
                    recordButton.animate()
                            .x(LayoutUtils.getCenterOffsetX(AudioRecordLayout.this, recordButton))
                            .y(LayoutUtils.getCenterOffsetY(AudioRecordLayout.this, recordButton))
                            .setStartDelay(0)
                            .setDuration(LayoutUtils.getShortAnimDuration(getContext()))
                            .start();

                    if (listener != null) {
                        listener.onRecordCancelled();
                    }
                } else {
                    // Moving over neither button restores the unpressed active look of both,
                    // undoing any pressed look set by the other two callbacks.
                    rejectButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discard_active));
                    acceptButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.audio_accept_active));
                }
            }
        });
        dragHandler.setDragListener(new DragTouchHandler.DragListener() {
            @Override
            public void onDragStart() {
                // Only the first press starts the outer pulse; if recording is already set, the
                // running chain of animators is left as it is.
                if (!recording) {
                    outerPulseAnimator.start();
                    recording = true;
                }
                backgroundColor = ContextCompat.getColor(getContext(), R.color.background_color_mic_record);
                recordButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.before_rec));
                acceptButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.audio_accept_active));
                rejectButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discard_active));
                hintText.setText(getContext().getString(R.string.hint_text_view_audio_record_selected));
                timer.setVisibility(View.VISIBLE);
                // Rebasing on the current time makes the chronometer count from zero for each
                // press.
                timer.setBase(SystemClock.elapsedRealtime());
                timer.start();

                if (listener != null) {
                    listener.onRecordStarted();
                }
            }

            @Override
            public void onDragMove(float x, float y) {
                // A zero duration makes the button jump to the finger at once; clearing first
                // cancels any slide still running from an earlier drop.
                recordButton.clearAnimation();
                recordButton.animate().x(x).y(y)
                        .setStartDelay(0)
                        .setDuration(0)
                        .start();
            }

            @Override
            public void onDragEnd() {
                // Shared reset, also run by the callbacks: stops both pulses, zeroes progress,
                // restores the white background and idle drawables, and hides and rebases the
                // timer.
                outerPulseAnimator.end();
                innerPulseAnimator.end();
                recording = false;
                outerProgress = innerProgress = 0;
                recordButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.before_rec_pressed));
                backgroundColor = -1;
                acceptButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.audio_accept_inactive));
                rejectButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discard));
                hintText.setText(getContext().getString(R.string.hint_text_view_audio_record));
                timer.setVisibility(View.GONE);
                timer.stop();
                timer.setBase(SystemClock.elapsedRealtime());
            }
        });

    }

    private void initViews(@NonNull Context context) {
        backgroundColor = -1;
        // 30 dp in pixels; at a density of 2.0 that is 60, giving offsets 0, 60, 120 and animator
        // values 0 to 180.
        ringStep = LayoutUtils.dpToPx(getContext(), 30);
        ringOffsets = new int[]{0, ringStep, ringStep * 2};
        recordButton = new ImageView(context);
        int recWidth = LayoutUtils.dpToPx(getContext(), 80);
        FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(recWidth, recWidth);
        imgParams.gravity = Gravity.CENTER;
        recordButton.setLayoutParams(imgParams);

        recordButton.setBackground(ContextCompat.getDrawable(context, R.drawable.before_rec_pressed));
        // Added at index 0 from the constructor, before any inflated children, so it draws below
        // them.
        addView(recordButton, 0);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.mic_record_circle_color));
        paint.setStyle(Paint.Style.FILL);

        ValueAnimator.AnimatorUpdateListener outerListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                // While recording, each animator starts the other once it is 75% through, e.g.
                // after 1500 of 2000 ms. The inner one then restarts the outer one the same way,
                // so the pulses keep alternating.
                outerProgress = (int) animation.getAnimatedValue();
                if (recording) {
                    if (getOuterPercent() >= 75 && !innerPulseAnimator.isStarted()) innerPulseAnimator.start();
                    if (getInnerPercent() >= 75 && !outerPulseAnimator.isStarted()) outerPulseAnimator.start();
                }
                invalidate();
            }
        };
        ValueAnimator.AnimatorUpdateListener innerListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                // Mirrors the outer listener so that whichever animator is running can trigger the
                // other.
                innerProgress = (int) animation.getAnimatedValue();
                if (recording) {
                    if (getOuterPercent() >= 75 && !innerPulseAnimator.isStarted()) innerPulseAnimator.start();
                    if (getInnerPercent() >= 75 && !outerPulseAnimator.isStarted()) outerPulseAnimator.start();
                }
                invalidate();
            }
        };

        outerPulseAnimator = new ValueAnimator();
        outerPulseAnimator.setDuration(2000);
        outerPulseAnimator.setInterpolator(new FastOutSlowInInterpolator());
        // Animated value is ring growth in pixels, running across all three ring delays.
        outerPulseAnimator.setIntValues(0, ringStep * 3);
        outerPulseAnimator.addUpdateListener(outerListener);

        innerPulseAnimator = new ValueAnimator();
        innerPulseAnimator.setDuration(2000);
        innerPulseAnimator.setInterpolator(new FastOutSlowInInterpolator());
        innerPulseAnimator.setIntValues(0, ringStep * 3);
        innerPulseAnimator.addUpdateListener(innerListener);
    }

    @Override
    protected void dispatchDraw(@NonNull Canvas canvas){
        // Background first, then rings, then children, so the rings appear behind the record
        // button and the other views.
        canvas.drawColor(backgroundColor);
        // isRunning is false once an animator ends, so a finished pulse leaves no rings behind.
        if (outerPulseAnimator.isRunning()) {
            drawRings(canvas, outerRings, getOuterPercent(), outerProgress);
        }
        if (innerPulseAnimator.isRunning()) {
            drawRings(canvas, innerRings, getInnerPercent(), innerProgress);
        }
        super.dispatchDraw(canvas);
    }

    private void drawRings(@NonNull Canvas canvas, @NonNull PulseCircle[] rings, int percent, int progress) {
        for (PulseCircle ring : rings) {
            // Centre and base radius are read from the record button each frame, so the rings
            // follow it while it is dragged or animated.
            ring.setCenterX(Math.round(recordButton.getX() + recordButton.getWidth() / 2));
            ring.setCenterY(Math.round(recordButton.getY() + recordButton.getHeight() / 2));
            ring.setBaseRadius(recordButton.getWidth() / 2);
            // Percent drives each ring's fade and progress drives its radius; both arrays hold the
            // same circle objects, so these setters overwrite each other within one frame.
            ring.setProgress(percent);
            ring.drawPulse(canvas, paint, progress);
        }
    }

    private int getOuterPercent() {
        // Long integer division truncates before rounding, e.g. 1499 ms of 2000 gives 149900 /
        // 2000 = 74.
        return Math.round(outerPulseAnimator.getCurrentPlayTime() * 100 / outerPulseAnimator.getDuration());
    }

    private int getInnerPercent() {
        return Math.round(innerPulseAnimator.getCurrentPlayTime() * 100 / innerPulseAnimator.getDuration());
    }


    /**
     * Set listener
     */
    public final void setListener(RecordListener listener) {
        // May be null; every callback checks before calling it.
        this.listener = listener;
    }

    public interface RecordListener {
        /**
         * Fires when user started record.
         */
        void onRecordStarted();

        /**
         * Fires if record didn't accepted and user cancelled record.
         */
        void onRecordCancelled();

        /**
         * Fires when user dragged button to accept field and recording accepted.
         */
        void onRecordAccepted();
    }
}

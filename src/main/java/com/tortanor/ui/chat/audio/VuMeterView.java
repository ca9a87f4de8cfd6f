/*
 * Draws a row of vertical bars that bounce between pseudo-random heights, like a VU meter. Each
 * bar owns a LevelAnimator whose level is an offset down from the content top, and onDraw advances
 * each animator one step per frame, then reposts itself about every 16 ms. A shared ring of ten
 * precomputed fractions per bar, indexed by stepIndex, supplies the successive targets. The state
 * field chooses behaviour: in state 0 bars are not advanced, in state 1 they slide toward the rest
 * line set by fadeOut, and in state 2 finished bars keep getting new targets.
 */
package com.tortanor.ui.chat.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import com.talsatix.R;

import java.util.Random;

public class VuMeterView extends View {
	@NonNull
	private Paint paint = new Paint();
	private int barColor;
	private int barWidth;
	private float barSpacing;
	// 0 = inactive, 1 = settling at the bottom, 2 = animating
	private int state;
	private int animationSteps;

	private int paddingTop;
	private int paddingBottom;
	private int paddingLeft;
	private int paddingRight;

	private int barLeft;
	private int barRight;
	private int barTop;

	private int contentWidth;
	private int contentHeight;
	private int barCount;

	private int currentBar;

	/**
	 * Holds one animator per bar, created lazily in onDraw; levels holds ten random fractions per
	 * bar, each in the range 0.1 to 1.
	 */
	private LevelAnimator bars[];
	private float levels[][];
	@NonNull
	private Random random = new Random();
	/**
	 * All bars share this index into their rows of levels, so each new target also moves the index
	 * on for the next bar.
	 */
	private int stepIndex;
	/**
	 * Gap kept between the resting top of the bars and the content bottom when the view is
	 * inactive or faded out.
	 */
	private float baseOffset;

	public VuMeterView(Context context) {
		super(context);
		readAttributes(null, 0);
	}

	public VuMeterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs, 0);
	}

	public VuMeterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs, defStyle);
	}

	private void readAttributes(AttributeSet attrs, int defStyle) {
		// Load attributes
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.vumeter_VuMeterView, defStyle, 0);
		// Defaults: black, 3 bars, 20
		// spacing, 10 px per step, 30 base offset.
		barColor = a.getColor(R.styleable.vumeter_VuMeterView_vumeter_barColor, Color.BLACK);
		barCount = a.getInt(R.styleable.vumeter_VuMeterView_vumeter_barCount, 3);
		barSpacing = a.getDimension(R.styleable.vumeter_VuMeterView_vumeter_barSpacing, 20.0f);
		animationSteps = a.getInt(R.styleable.vumeter_VuMeterView_vumeter_animationSteps, 10);
		baseOffset = a.getDimension(R.styleable.vumeter_VuMeterView_vumeter_baseOffset, 30.0f);
		boolean nonActive = a.getBoolean(R.styleable.vumeter_VuMeterView_vumeter_nonActive, false);
		// cleanup
		a.recycle();

		initLevels();

		// set default values
		paint.setColor(barColor);
		if (nonActive) {
			state = 0;
		} else {
			state = 2;
		}

		barLeft = barRight = barTop = 0;
		paddingBottom = paddingLeft = paddingRight = paddingTop = 0;
		contentHeight = contentWidth = 0;
		stepIndex = currentBar = 0;

	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(@NonNull Canvas canvas) {
		super.onDraw(canvas);

		// read padding
		paddingLeft = getPaddingLeft();
		paddingTop = getPaddingTop();
		paddingRight = getPaddingRight();
		paddingBottom = getPaddingBottom();

		contentWidth = getWidth() - paddingLeft - paddingRight;
		contentHeight = getHeight() - paddingTop - paddingBottom;

		// first draw
		if (barWidth == 0) {
			// The bars split the width left over after spacing; for example, a width of 300 with 3
			// bars and spacing 20 gives (300 - 40) / 3 = 86 px.
			barWidth = (int) (((contentWidth - (barCount - 1) * barSpacing)) / barCount);
			if (state == 0) { // inactive: bars rest at the bottom
				int bottom = (int) (contentHeight - baseOffset);
				for (int i = 0; i < barCount; i++) {
					// Inactive bars start out finished at the rest line, so they are drawn but do
					// not move while state is 0.
					bars[i] = new LevelAnimator(animationSteps, bottom);
					bars[i].finish();
				}
			}
		}

		currentBar = 0;
		for (currentBar = 0; currentBar < barCount; currentBar++) {

			// calculate values
			barLeft = paddingLeft + currentBar * barWidth;
			barLeft += barSpacing * currentBar;
			barRight = barLeft + barWidth;

			// collect parameters for the animator
			if (bars[currentBar] == null) {
				// start animation
				int startBottom = contentHeight;
				float startTop = contentHeight * levels[currentBar][stepIndex];
				bars[currentBar] = new LevelAnimator(animationSteps, startTop);
				advanceStep();
				bars[currentBar].setTarget(startBottom * levels[currentBar][stepIndex]);
			}
			// A finished bar in state 2 takes a new target from the shared ring; in state 1 a
			// finished bar just holds its level.
			if (bars[currentBar].isFinished() && state == 2) {
				// get new target
				int iBottom = currentBar;
				float iTop = contentHeight * levels[currentBar][stepIndex];
				advanceStep();
				bars[iBottom].setTarget(iTop);
			} else {
				if (state != 0) {
					bars[currentBar].advance();
				}
			}

			// get next level
			barTop = paddingTop + (int) bars[currentBar].getLevel();
			// draw
			canvas.drawRect(barLeft, barTop, barRight, contentHeight, paint);
		}

		// Schedules the next frame about 16 ms later, roughly 60 fps, whatever the state.
		postInvalidateDelayed(16);
	}

	/**
	 * Wraps stepIndex through 0 to 9 to match the ten columns of levels.
	 */
	private int advanceStep() {
		stepIndex++;
		if (stepIndex >= 10) {
			stepIndex = 0;
		}
		return stepIndex;
	}

	/**
	 * Also replaces bars with an empty array, dropping any existing animators. Raising fractions
	 * below 0.1 keeps each bar top at least a tenth of the height below the content top.
	 */
	private void initLevels() {
		levels = new float[barCount][10];
		bars = new LevelAnimator[barCount];
		for (int i = 0; i < barCount; i++) {
			for (int j = 0; j < 10; j++) {
				levels[i][j] = random.nextFloat();
				if (levels[i][j] < 0.1) {
					levels[i][j] = 0.1f;
				}
			}
		}
	}

	/**
	 * Sends every existing bar toward the rest line; bars that are still null get their usual lazy
	 * start in onDraw.
	 */
	public final void fadeOut() {
		if (bars == null) {
			initLevels();
		}
		state = 1;
		int bottom = (int) (contentHeight - baseOffset);
		if (bars.length <= 0) {
			return;
		}
		for (int i = 0; i < barCount; i++) {
			if (bars[i] != null) {
				bars[i].setTarget(bottom);
			}
		}
	}

	/**
	 * Both branches set state 2, so finished bars get new targets from the next frame onward.
	 */
	public final void fadeIn() {
		if (state == 0) {
			state = 2;
		} else {
			state = 2;
		}
	}
}

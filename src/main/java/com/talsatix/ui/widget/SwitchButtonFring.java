/*
 * Draws a two-state switch as a track with a sliding thumb that carries on/off text, and keeps its
 * own checked flag instead of the base class state. onMeasure sizes the track from the text widths
 * and track padding. onLayout places the track against the right padding edge using vertical
 * gravity. onDraw paints the track, the thumb at thumbOffset and a label. onTouchEvent toggles the
 * switch on a tap away from the thumb, or drags the thumb and settles it by fling velocity or by
 * position. setChecked is where state, thumb position and the listener meet, and the listener
 * fires only for changes flagged as user-made.
 */
package com.talsatix.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CompoundButton;

import com.talsatix.R;
import com.talsatix.helpers.UiHelper;

/**
 * A {@link android.widget.CompoundButton} that looks like a switch.
 */
public class SwitchButtonFring extends CompoundButton {
    public static final class ThumbMode {

	protected ThumbMode() {
	}

	public static final int FIRST = 1;
	public static final int SECOND = 2;
	public static final int THIRD = 3;

	private static final int[] VALUES = { FIRST, SECOND, THIRD };
    }

    // Touch tracking states
    private static final int TOUCH_MODE_IDLE = 0;
    private static final int TOUCH_MODE_DOWN = 1;
    private static final int TOUCH_MODE_DRAGGING = 2;

    private Context context;

    private Drawable thumbDrawable;
    private Drawable trackDrawable;

    /**
     * Every touch event is added to this tracker; it is cleared at the end of any gesture that did
     * not become a drag.
     */
    private VelocityTracker velocityTracker = VelocityTracker.obtain();
    private int touchMode;

    private int switchWidth;
    private int switchHeight;
    /**
     * Horizontal thumb position in pixels, from 0 when unchecked to getThumbTravel() when checked;
     * it takes in-between values while dragging.
     */
    private float thumbOffset;
    /**
     * Scratch rect shared by track and thumb padding; each user refills it with getPadding before
     * reading it.
     */
    private final Rect trackPadding = new Rect();
    private int thumbWidth;

    /**
     * Despite their names, these four fields hold the track bounds set in onLayout. onDraw and the
     * touch hit test both read them.
     */
    private int thumbLeft;
    private int thumbTop;
    private int thumbRight;
    private int thumbBottom;

    private float touchDownX;
    private float touchDownY;

    private int thumbTextPadding;

    private int minTrackWidth;

    @NonNull
    private int thumbMode = ThumbMode.FIRST;

    @Nullable
    private CharSequence onText;
    @Nullable
    private CharSequence offText;

    private Layout onTextLayout;
    private Layout offTextLayout;

    private int touchSlop;
    private int minFlingVelocity;

    private boolean fromUser = false;
    private OnCheckedChangeListener onCheckedChangeListener;

    /**
     * This flag is the switch's state; isChecked and setChecked use it instead of the
     * CompoundButton state.
     */
    public boolean checked;

    private int innerGap;

    private static final int[] CHECKED_STATE_SET = {
	    android.R.attr.state_checked
    };

    public SwitchButtonFring(@NonNull Context context, AttributeSet attrs) {
	this(context, attrs, 0);
    }

    public SwitchButtonFring(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
	super(context, attrs, defStyleAttr);
	this.context = context;

	Resources res = getResources();
	if (attrs != null) {
	    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwitchButtonFring);

	    onText = a.getString(R.styleable.SwitchButtonFring_switchOnText);

	    offText = a.getString(R.styleable.SwitchButtonFring_switchOffText);

	    a.recycle();
	}

	thumbDrawable = res.getDrawable(R.drawable.switch_fring_gsm_set);
	trackDrawable = res.getDrawable(R.drawable.switch_track_holo_dark);
	DisplayMetrics dm = getContext().getResources().getDisplayMetrics();

	// Converts dp to pixels, rounding to the nearest pixel. At density 2.0, 2 dp becomes (int)
	// 4.5, which is 4 pixels.
	innerGap = (int) (2 * dm.density + 0.5f);
	thumbTextPadding = (int) (1 * dm.density + 0.5f);

	minTrackWidth = (int) (86 * dm.density + 0.5f);

	ViewConfiguration config = ViewConfiguration.get(context);
	touchSlop = config.getScaledTouchSlop();
	minFlingVelocity = config.getScaledMinimumFlingVelocity();

	refreshDrawableState();
	// Runs the initial state through setChecked so thumbOffset and the drawable state match it.
	// fromUser is false here, so no listener call is made.
	setChecked(isChecked());
    }

    @NonNull
    private Layout createLayout(CharSequence text) {
	// The layout is exactly as wide as the text's desired width, rounded up, so that onMeasure can
	// compare the widths of the two labels.
	return new StaticLayout(text, getPaint(), (int) Math.ceil(Layout.getDesiredWidth(text, getPaint())), Layout.Alignment.ALIGN_NORMAL, 1.f, 0, true);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	int widthMode = MeasureSpec.getMode(widthMeasureSpec);

	int heightMode = MeasureSpec.getMode(heightMeasureSpec);
	int heightSize = MeasureSpec.getSize(heightMeasureSpec);
	int widthSize = MeasureSpec.getSize(widthMeasureSpec);

	// In the layout editor the text layouts and track sizing are skipped, and only the base
	// measurement runs.
	if (!isInEditMode()) {
	    getPaint().setColor(Color.WHITE);
	    getPaint().setTextSize(UiHelper.dpToPx(12, context));
	    // The text layouts are built on the first measure and reused on every later one.
	    if (onTextLayout == null) {
		onTextLayout = createLayout(onText);
	    }
	    if (offTextLayout == null) {
		offTextLayout = createLayout(offText);
	    }
	    int maxTextWidth = Math.max(onTextLayout.getWidth(), offTextLayout.getWidth());

	    int switchWidth;
	    int switchHeight;

	    trackDrawable.getPadding(trackPadding);

	    // Leaves room for both labels side by side plus four inner gaps, with a floor of 86 dp.
	    // For example, padding 4+4, text 40 and gap 4 give 8+80+16 = 104 pixels.
	    switchWidth = trackPadding.left + trackPadding.right + maxTextWidth * 2 + innerGap * 4;
	    switchWidth = Math.max(minTrackWidth, switchWidth);
	    switchHeight = trackDrawable.getIntrinsicHeight();

	    {
		int textWidth = maxTextWidth;
		int minThumbWidth = textWidth + innerGap * 2;
		// The thumb covers two thirds of the track, but never less than the text plus a gap on
		// each side. With switchWidth 104 it is (int) 68.64 = 68, above the minimum of 48.
		thumbWidth = Math.max((int) (switchWidth * 0.66), minThumbWidth);
	    }

	    switch (widthMode) {
		case MeasureSpec.AT_MOST:
		    widthSize = Math.min(widthSize, switchWidth);
		    break;
		case MeasureSpec.UNSPECIFIED:
		    widthSize = switchWidth;
		    break;
		case MeasureSpec.EXACTLY:
		    break;
	    }
	    switch (heightMode) {
		case MeasureSpec.AT_MOST:
		    heightSize = Math.min(heightSize, switchHeight);
		    break;
		case MeasureSpec.UNSPECIFIED:
		    heightSize = switchHeight;
		    break;
		case MeasureSpec.EXACTLY:
		    // Just use what we were given
		    break;
	    }
	    // onLayout, onDraw, getThumbTravel and getCompoundPaddingRight read these fields rather
	    // than the measured size.
	    this.switchWidth = switchWidth;
	    this.switchHeight = switchHeight;

	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	    final int measuredHeight = getMeasuredHeight();
	    // The height is raised to the track's intrinsic height if the base measure came out
	    // shorter; the width is left as measured.
	    if (measuredHeight < switchHeight) {
		setMeasuredDimension(getMeasuredWidth(), switchHeight);
	    }
	}
	else{
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent ev) {
	velocityTracker.addMovement(ev);
	final int action = ev.getActionMasked();
	switch (action) {
	    case MotionEvent.ACTION_DOWN: {
		float x = ev.getX();
		float y = ev.getY();
		if (isEnabled()) {
		    // Reads the thumb's padding into the shared rect, and that padding widens the hit box
		    // below.
		    thumbDrawable.getPadding(trackPadding);
		    int tempVar = 0;
		    int thumbTop = this.thumbTop - touchSlop;
		    // The hit box is the thumb's current position widened by touchSlop on every side, so a
		    // slightly missed touch still grabs the thumb.
		    int thumbLeft = this.thumbLeft + (int) (thumbOffset + .5f) - touchSlop;
		    int thumbRight = thumbLeft + thumbWidth + trackPadding.left + trackPadding.right + touchSlop;
		    int thumbBottom = this.thumbBottom + touchSlop;

		    boolean condition =
			    x > (thumbLeft + tempVar)
			    && x < (thumbRight + tempVar)
			    && y > (thumbTop + tempVar) && y < (thumbBottom + tempVar);

		    if (condition) {
			touchMode = TOUCH_MODE_DOWN;
			touchDownX = x;
			touchDownY = y;
		    } else {
			// A tap away from the thumb toggles the switch at once and counts as a user change, so
			// the listener is told.
			fromUser = true;
			setChecked(!isChecked());
		    }
		}
		// DOWN is always consumed, even when the view is disabled, so the rest of the gesture
		// comes to this view.
		return true;
	    }
	    case MotionEvent.ACTION_MOVE: {
		switch (touchMode) {
		    case TOUCH_MODE_DOWN: {
			float x = ev.getX();
			float y = ev.getY();
			// Dragging starts only once movement exceeds touchSlop on either axis. The parent is
			// then barred from taking the gesture, and the reference point moves here so the thumb
			// does not jump.
			if (Math.abs(x - touchDownX) > touchSlop || Math.abs(y - touchDownY) > touchSlop) {
			    touchMode = TOUCH_MODE_DRAGGING;
			    getParent().requestDisallowInterceptTouchEvent(true);
			    touchDownX = x;
			    touchDownY = y;
			    return true;
			}
			break;
		    }
		    case TOUCH_MODE_DRAGGING: {
			float x = ev.getX();
			float dx = x - touchDownX;
			// The thumb moves by the horizontal change since the last event, clamped to the range
			// 0 to travel. For example, offset 30, dx 50 and travel 36 give 36.
			float newPos = Math.max(0, Math.min(thumbOffset + dx, getThumbTravel()));
			if (newPos != thumbOffset) {
			    thumbOffset = newPos;
			    touchDownX = x;
			    invalidate();
			}
			return true;
		    }
		}

		break;
	    }
	    case MotionEvent.ACTION_CANCEL:
	    case MotionEvent.ACTION_UP: {
		if (touchMode == TOUCH_MODE_DRAGGING) {
		    touchMode = TOUCH_MODE_IDLE;
		    // Only a real UP on an enabled view commits the drag; a CANCEL returns the thumb to
		    // the current state.
		    final boolean commitChange = ev.getAction() == MotionEvent.ACTION_UP && isEnabled();
		    // The base class gets a CANCEL copy instead of this UP, so it does not also handle the
		    // drag as a press.
		    final MotionEvent cancel = MotionEvent.obtain(ev);
		    cancel.setAction(MotionEvent.ACTION_CANCEL);
		    super.onTouchEvent(cancel);
		    cancel.recycle();

		    if (commitChange) {
			// Velocity is measured in pixels per second. A fling faster than the system minimum
			// decides by direction, with rightward meaning checked. Otherwise the thumb's position
			// past the midpoint decides: with travel 36, a slow release at offset 20 gives 20 >=
			// 18, so checked.
			velocityTracker.computeCurrentVelocity(1000);
			float xvel = velocityTracker.getXVelocity();

			boolean newState;
			if (Math.abs(xvel) > minFlingVelocity) {
			    newState = xvel > 0;
			} else {
			    newState = thumbOffset >= (getThumbTravel()) / 2;
			}
			setCheckedFromUser(newState);
		    } else {
			// Re-applying the current state snaps thumbOffset back to its end position. No
			// listener call is made because the state does not change.
			setCheckedFromUser(isChecked());
		    }
		    return true;
		}
		touchMode = TOUCH_MODE_IDLE;
		// Gestures that never became a drag end here, and the tracker is reset for the next one.
		velocityTracker.clear();
		break;
	    }
	}
	return super.onTouchEvent(ev);
    }

    private void setCheckedFromUser(boolean newState) {
	fromUser = true;
	setChecked(newState);
    }

    @Override
    public void setChecked(boolean checked) {
	// The listener fires only when the value actually changes and fromUser was set just before;
	// programmatic calls change the state silently.
	if (this.checked != checked) {
	    this.checked = checked;
	    refreshDrawableState();
	    if (fromUser) {
		fromUser = false;
		if (onCheckedChangeListener != null) {
		    onCheckedChangeListener.onCheckedChanged(this, this.checked);
		}
	    }
	}
	// fromUser is cleared on every path, so a flag set by a call that changed nothing cannot carry
	// over into a later programmatic change.
	fromUser = false;
	// Snaps the thumb to the end of travel when checked or to 0 when unchecked, replacing any drag
	// position.
	thumbOffset = checked ? getThumbTravel() : 0;
	invalidate();
    }

    @Override
    public boolean isChecked() {
	return checked;
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener mListener) {
	this.onCheckedChangeListener = mListener;

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
	super.onLayout(changed, left, top, right, bottom);
	// The thumb position is recomputed here because getThumbTravel depends on sizes stored in
	// onMeasure.
	thumbOffset = isChecked() ? getThumbTravel() : 0;

	// The track is aligned to the right padding edge. The incoming left/right/top/bottom values
	// are overwritten, not used.
	right = getWidth() - getPaddingRight();
	left = right - switchWidth;
	final int gravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
	switch (gravity) {
	    default:
	    case Gravity.TOP:
		top = getPaddingTop();
		bottom = top + switchHeight;
		break;

	    case Gravity.CENTER_VERTICAL:
		// Centre of the padded area minus half the track. Height 100 with padding 10/10 and track
		// 40 gives 50 - 20 = 30.
		top = ((getPaddingTop() + getHeight() - getPaddingBottom()) / 2) - (switchHeight / 2);
		bottom = top + switchHeight;
		break;

	    case Gravity.BOTTOM:
		bottom = getHeight() - getPaddingBottom();
		top = bottom - switchHeight;
		break;
	}

	thumbLeft = left;
	thumbTop = top;
	thumbBottom = bottom;
	thumbRight = right;
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
	super.onDraw(canvas);

	final int switchTop = this.thumbTop;
	final int switchBottom = this.thumbBottom;
	final int switchRight = this.thumbRight;
	final int switchLeft = this.thumbLeft;

	trackDrawable.setBounds(switchLeft, switchTop, switchRight, switchBottom);
	trackDrawable.draw(canvas);
	canvas.save();

	trackDrawable.getPadding(trackPadding);
	int switchInnerLeft = switchLeft + trackPadding.left;

	// Clips to the track's inner area so the thumb and text cannot paint over the track's padded
	// border.
	canvas.clipRect(switchInnerLeft, switchTop, switchRight - trackPadding.right, switchBottom);

	// The shared rect now holds the thumb's padding. The thumb is extended outward by that padding
	// and pulled in by a 1 dp rim on each side.
	thumbDrawable.getPadding(trackPadding);
	DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
	int rimWidth = (int) (1 * dm.density + 0.5f);
	final int thumbLeft = switchInnerLeft - trackPadding.left + (int) (thumbOffset + .5f) + rimWidth;
	final int thumbRight = switchInnerLeft + (int) (thumbOffset + .5f) + thumbWidth + trackPadding.right - rimWidth;

	thumbDrawable.setBounds(thumbLeft, switchTop, thumbRight, switchBottom);
	thumbDrawable.draw(canvas);

	getPaint().setColor(Color.WHITE);
	getPaint().setTextSize(UiHelper.dpToPx(12, context));
	if (!isInEditMode()) {
	    // The text is centred in the thumb's bounds, using the on-text layout's size for both
	    // labels.
	    int textLeft = (thumbDrawable.getBounds().width() - onTextLayout.getWidth()) / 2;
	    int textTop = (thumbDrawable.getBounds().height() - onTextLayout.getHeight()) / 2;
	    canvas.save();
	    // When unchecked, onText is drawn on the thumb; when checked, offText is drawn.
	    if (!checked) {
		canvas.translate(thumbLeft + textLeft + 0, switchTop + textTop + 0);
		onTextLayout.draw(canvas);
		canvas.restore();
	    } else {
		canvas.translate(thumbLeft + textLeft, switchTop + textTop);
		offTextLayout.draw(canvas);
		canvas.restore();
	    }
	}

	// Matches the save before clipRect and removes the clip.
	canvas.restore();

    }

    @Override
    public int getCompoundPaddingRight() {
	// Reserves the track width on the right, plus a small gap when there is label text, so the
	// button's text does not run under the switch.
	int padding = super.getCompoundPaddingRight() + switchWidth;
	if (!TextUtils.isEmpty(getText())) {
	    padding += thumbTextPadding;
	}
	return padding;
    }

    private int getThumbTravel() {
	if (trackDrawable == null) {
	    return 0;
	} else {
	    trackDrawable.getPadding(trackPadding);
	    // Travel is the track width left after the thumb and the track padding. Continuing the
	    // example, 104 - 68 - 8 = 28.
	    int travelDist = switchWidth - thumbWidth - trackPadding.left - trackPadding.right;
	    return travelDist;
	}
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
	// One extra slot is requested so that state_checked can be merged in.
	final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
	if (isChecked()) {
	    mergeDrawableStates(drawableState, CHECKED_STATE_SET);
	}
	return drawableState;
    }

    @Override
    protected void drawableStateChanged() {
	super.drawableStateChanged();

	final int[] myDrawableState = getDrawableState();

	if (thumbDrawable != null) {
	    thumbDrawable.setState(myDrawableState);
	}

	if (trackDrawable != null) {
	    trackDrawable.setState(myDrawableState);
	}

	invalidate();
    }

    @Override
    protected boolean verifyDrawable(@NonNull Drawable who) {
	// Lets these two drawables, which are not set through the base class, invalidate the view.
	return super.verifyDrawable(who) || (who == thumbDrawable) || (who == trackDrawable);
    }

    @Override
    public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
    }

}

package com.talsatix.ui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsatix.KandyApplication;
import com.talsatix.R;

/**
 * The connecting bar view extends the android.widget.LinearLayout base class
 */
public class ConnectingBarView extends LinearLayout {
    protected TextView textView;
    private ImageView dotsView;
    private AnimationDrawable dotsAnimation;

    // Creates the ConnectingBarView
    // @param context is a required non nullable Context object
    // @param attrs is an optional AttributeSet object (may be null)
    // @param defStyleAttr is an integer for the default attribute style
    // @param defStyleRes is an integer for the default resource style
    public ConnectingBarView(@NonNull Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // This LinearLayout constructor exists only from API 21.
        super(context, attrs, defStyleAttr, defStyleRes);

        // Every constructor inflates the same child layout, so the fields are set whichever one is
        // used.
        initViews(context);
    }

    // Creates the ConnectingBarView
    // @param context is a required non nullable Context object
    // @param attrs is an optional AttributeSet object (may be null)
    // @param defStyleAttr is an integer for the default attribute style
    public ConnectingBarView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews(context);
    }

    // Creates the ConnectingBarView
    // @param context is a required non nullable Context object
    // @param attrs is an optional AttributeSet object (may be null)
    public ConnectingBarView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    // Creates the ConnectingBarView
    // @param context is a required non nullable Context object
    public ConnectingBarView(@NonNull Context context) {
        super(context);

        initViews(context);
    }

    private void initViews(@NonNull Context context) {
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // attachToRoot is true, so the inflated views become children of this view and
        // findViewById on this finds them.
        inflater.inflate(R.layout.connecting_bar_view_layout, this, true);

        textView = (TextView) findViewById(R.id.connecting_view_text);
        textView.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_light));

        dotsView = (ImageView) findViewById(R.id.connecting_view_dots);

        // The dots image must hold an AnimationDrawable or this cast throws; a missing drawable
        // leaves null, which later calls check.
        dotsAnimation = (AnimationDrawable) dotsView.getDrawable();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        // visibility is that of changedView, which may be an ancestor rather than this view.
        switch (visibility) {
            case View.VISIBLE:
                if(dotsAnimation != null)
                    dotsAnimation.start();
                break;

            case View.INVISIBLE:
            case View.GONE:
                if (dotsAnimation != null)
                    dotsAnimation.stop();
                break;
        }

        super.onVisibilityChanged(changedView, visibility);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setVisibility(int visibility) {
        // Direct visibility changes also start or stop the dots, so both paths can act on one
        // change.
        super.setVisibility(visibility);

        if(visibility == View.VISIBLE) {
            if (dotsAnimation != null) {
                dotsAnimation.start();
            }
        } else {
            if (dotsAnimation != null) {
                dotsAnimation.stop();
            }
        }
    }

    /**
     * Sets the text for the ConnectingBarView
     *
     * @param text to set
     */
    public final void setText(String text)
    {
        // textView is set during construction, so it is non-null here.
        textView.setText(text);
    }


    /**
     * Sets the text for the ConnectingBarView
     *
     * @param wrappedResId string resource id to load from the resources
     */
    public final void setTextResId(int wrappedResId) {
        textView.setText(wrappedResId);
    }
}

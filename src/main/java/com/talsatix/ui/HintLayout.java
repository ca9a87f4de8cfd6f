package com.talsatix.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talsatix.KandyApplication;
import com.talsatix.config.FeatureConfig;

import java.util.TreeMap;

/**
 * Convenience class for showing hint views in layout
 * Note: this class will collect all views with contentDescription starting with "layHint"
 */
public class HintLayout extends FrameLayout {

    private Context context;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    private TreeMap<String, View> hintViews;

    public HintLayout(@NonNull Context context) {
        this(context, null);
    }

    public HintLayout(@NonNull Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HintLayout(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.prefs = KandyApplication.getInstance().getStartPreferences();
        this.prefsEditor = prefs.edit();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = false;
        for (View child : hintViews.values()) {
            if (child.getVisibility() == View.VISIBLE) {
                // if one of hint views is visible we want to intercept all clicks and hide hint views
                intercept = true;
            }
        }
        // hide all hint views regardless of visibility
        for (View child : hintViews.values()) {
            child.setVisibility(View.INVISIBLE);
        }
        return intercept ? true : super.onInterceptTouchEvent(ev);
    }

    /**
     * Shows hint view according to given tag
     * @param tag Tag of hint view (only views with passed tag in contentDescription will be displayed)
     */
    public final void showHint(String tag) {
        String className = context.getClass().getName();
        boolean persisted = prefs.getBoolean(className + tag, false);
        if (!persisted && FeatureConfig.getBoolean("featureShow_LayoutHint")) {
            hintViews.get(tag).setVisibility(View.VISIBLE);
            prefsEditor.putBoolean(className + tag, true);
            prefsEditor.commit();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        hintViews = new TreeMap<>();
        collectHintViews(this);
    }

    /**
     * Traverses view hierarchy and caches views that should show hint later on
     * @param root ViewGroup
     */
    private void collectHintViews(@NonNull ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View view = root.getChildAt(i);
            if (view.getContentDescription() != null && view.getContentDescription().toString().startsWith("layHint")) {

                hintViews.put(view.getContentDescription().toString(), view);
            } else if (view instanceof ViewGroup){
                collectHintViews((ViewGroup) view);
            }
        }
    }
}

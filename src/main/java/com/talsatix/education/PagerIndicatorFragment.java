/*
 * Shows one dot per tutorial page and highlights the dot of the selected page by listening to a
 * ViewPager's page changes. The view must be created before initDots runs, because initDots looks
 * up the indicator container in the inflated root. onPageSelected then recolours the dots through
 * updateSelectedDot.
 */
package com.talsatix.education;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talsatix.R;

import java.util.ArrayList;

public class PagerIndicatorFragment  extends Fragment implements ViewPager.OnPageChangeListener {
    private View rootView;
    private int pageCount;
    private LinearLayout indicatorLayout;
    @NonNull
    private ArrayList<ImageView> dots = new ArrayList<>();


    public PagerIndicatorFragment() {
    }

    /**
     * Each call appends pageCount white dots to both the layout and the list without clearing
     * earlier ones.
     */
    public final void initDots(int pageCount) {
        this.pageCount = pageCount;
        indicatorLayout = (LinearLayout) rootView.findViewById(R.id.layIndicator);
        for (int i = 0; i < this.pageCount; i++) {
            ImageView dot = new ImageView(getActivity());
            dot.setImageResource(R.drawable.tut_button_white);
            indicatorLayout.addView(dot);
            dots.add(dot);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here: the fragment manager adds the returned view to the container.
        rootView = inflater.inflate(R.layout.dot_page_indicator, container, false);

        return rootView;
    }

    /**
     * Sets the dot at pos blue and every other dot white; a pos outside 0..size-1 leaves every dot
     * white.
     */
    public final void updateSelectedDot(int pos) {
        for (int i = 0; i < dots.size(); i++) {
            if (i == pos) {
                (dots.get(pos)).setImageResource(R.drawable.tut_button_blue);
            } else {
                (dots.get(i)).setImageResource(R.drawable.tut_button_white);
            }
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
        updateSelectedDot(i);
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }
}

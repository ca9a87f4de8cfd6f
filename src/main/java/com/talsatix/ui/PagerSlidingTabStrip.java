/*
 * Tabs are views built by updateTabs, one per adapter page, inside a horizontal LinearLayout whose
 * child index equals the page position. setViewPager must be called first: it stores the pager,
 * registers PageListener, reads the current page and builds the tabs, and without a pager
 * updateTabs leaves the strip empty. currentPosition and currentPositionOffset are shared state:
 * PageListener and setCurrentTab write them, and onDraw reads them to place the indicator. A tap
 * goes through setCurrentTab to the pager, whose scroll and selection callbacks then come back
 * through PageListener.
 */
package com.talsatix.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsatix.R;

/**
 * A row of tabs over a ViewPager: one tab per page, a text tab with the page title or, when the
 * adapter is a TabDrawableProvider, an image tab. A tap selects the page, and a line under the
 * tab follows the pager while it scrolls. Page changes also go to pageChangeListener.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * An adapter that shows an image rather than a title in each tab.
     */
    public interface TabDrawableProvider {
        /**
         * Called once for each position every time updateTabs rebuilds the tabs; the result is put
         * on a new ImageView.
         */
        Drawable getDrawable(int position);
    }

    /** Page changes are passed on to this listener as well. */
    @Nullable
    public ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * Child i is the tab for page i; updateSelection, onDraw and PageListener index into it by
     * page position.
     */
    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;
    private final int tabPadding;
    @Nullable
    private ViewPager pager;
    @Nullable
    private Typeface typeface;
    /**
     * The page at the left edge while the pager scrolls, or the selected page when it is at rest.
     */
    private int currentPosition;
    /**
     * Fraction from 0 to 1 of the way from currentPosition toward the next page; 0 puts the
     * indicator exactly under currentPosition.
     */
    private float currentPositionOffset;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // With fillViewport, tabs narrower than the strip are stretched to fill it, and their
        // weight of 1 shares the leftover width evenly.
        setFillViewport(true);
        // The strip draws its own indicator in onDraw, which is skipped unless will-not-draw is
        // cleared.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(tabsContainer);
        indicatorHeight = dp(3);
        tabPadding = dp(12);
        indicatorPaint.setAntiAlias(true);
        indicatorPaint.setStyle(Paint.Style.FILL);
        indicatorPaint.setColor(context.getResources().getColor(R.color.brand_main_color));
    }

    private int dp(int value) {
        // The cast truncates, e.g. 3 dp at density 1.5 gives 4.5 and then 4 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setViewPager(@NonNull ViewPager viewPager) {
        pager = viewPager;
        if (viewPager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        viewPager.addOnPageChangeListener(new PageListener());
        // Starting from the pager's own page keeps the selected tab and the indicator on the page
        // already shown.
        currentPosition = viewPager.getCurrentItem();
        updateTabs();
    }

    /**
     * Builds the tabs again from the pager's adapter, e.g. after its pages changed.
     */
    public void updateTabs() {
        // Tabs are cleared first, so with no pager or adapter the strip is left with no tabs.
        tabsContainer.removeAllViews();
        if (pager == null || pager.getAdapter() == null) {
            return;
        }
        PagerAdapter adapter = pager.getAdapter();
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            View tab;
            if (adapter instanceof TabDrawableProvider) {
                ImageView image = new ImageView(getContext());
                image.setImageDrawable(((TabDrawableProvider) adapter).getDrawable(i));
                tab = image;
            } else {
                TextView text = new TextView(getContext());
                text.setText(adapter.getPageTitle(i));
                text.setGravity(Gravity.CENTER);
                text.setSingleLine();
                if (typeface != null) {
                    text.setTypeface(typeface);
                }
                tab = text;
            }
            final int position = i;
            tab.setFocusable(true);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentTab(position);
                }
            });
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1.0f));
        }
        // Runs after every tab is added, because it only pads the children already present.
        updateTabMargins();
        // Keeps the index inside the new tab count: 5 with 3 pages becomes 2, and with 0 pages it
        // becomes 0, which onDraw skips because count is 0.
        if (currentPosition >= count) {
            currentPosition = Math.max(0, count - 1);
        }
        updateSelection();
    }

    /**
     * Gives every tab the strip's padding, so image tabs keep their size.
     */
    public void updateTabMargins() {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            tabsContainer.getChildAt(i).setPadding(tabPadding, 0, tabPadding, 0);
        }
    }

    public void setTypeface(@Nullable Typeface typeface) {
        // Kept for text tabs that updateTabs builds later; the loop applies it to the text tabs
        // already shown and leaves image tabs alone.
        this.typeface = typeface;
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            View tab = tabsContainer.getChildAt(i);
            if (tab instanceof TextView) {
                ((TextView) tab).setTypeface(typeface);
            }
        }
    }

    /**
     * Selects the tab and moves the pager to its page.
     */
    public void setCurrentTab(int position) {
        currentPosition = position;
        // Clearing the offset puts the indicator fully under the tapped tab at once.
        currentPositionOffset = 0f;
        if (pager != null && pager.getCurrentItem() != position) {
            // The pager is only moved when it shows another page; it then reports the move through
            // PageListener.
            pager.setCurrentItem(position);
        }
        updateSelection();
        invalidate();
    }

    private void updateSelection() {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            // The selected state lets state-list colours or drawables on the tabs mark the current
            // page.
            tabsContainer.getChildAt(i).setSelected(i == currentPosition);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = tabsContainer.getChildCount();
        // Nothing is drawn in the layout editor, with no tabs, or while the index points past the
        // last tab.
        if (isInEditMode() || count == 0 || currentPosition >= count) {
            return;
        }
        View current = tabsContainer.getChildAt(currentPosition);
        float left = current.getLeft();
        float right = current.getRight();
        if (currentPositionOffset > 0f && currentPosition < count - 1) {
            View next = tabsContainer.getChildAt(currentPosition + 1);
            // Linear blend between the two tabs, e.g. offset 0.25, current 0..100 and next
            // 100..250 give left 25 and right 137.5.
            left = currentPositionOffset * next.getLeft() + (1f - currentPositionOffset) * left;
            right = currentPositionOffset * next.getRight() + (1f - currentPositionOffset) * right;
        }
        int height = getHeight();
        // A bar indicatorHeight tall along the bottom edge of the strip.
        canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
    }

    private final class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentPosition = position;
            currentPositionOffset = positionOffset;
            if (position < tabsContainer.getChildCount()) {
                View tab = tabsContainer.getChildAt(position);
                // Scrolls so the point positionOffset of the way across the current tab sits
                // mid-strip: tab left 300, width 100, offset 0.5 and strip width 400 give 300 + 50
                // - 200 + 50 = 200.
                smoothScrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth()) - getWidth() / 2 + tab.getWidth() / 2, 0);
            }
            invalidate();
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            currentPosition = position;
            updateSelection();
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE && pager != null) {
                // At rest the offset returns to 0, so onDraw places the indicator under
                // currentPosition alone.
                currentPositionOffset = 0f;
                invalidate();
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }
}

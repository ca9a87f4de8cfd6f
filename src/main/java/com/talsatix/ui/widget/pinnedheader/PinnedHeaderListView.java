package com.talsatix.ui.widget.pinnedheader;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talsatix.R;

/**
 * List view that draws one section header pinned over its rows, placed according to the state the
 * adapter reports for the first visible position.
 */
public class PinnedHeaderListView extends ListView {

    private PinnedHeaderAdapter sectionAdapter;
    private boolean headerVisible;
    private int headerOffset;
    private int headerWidth;
    private int headerHeight;
    private View headerView;

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        // Only this constructor wraps the context in the contactsList style before reading
        // attributes; the other two use the context as given.
        super(new ContextThemeWrapper(context, R.style.contactsList), attrs);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void addHeaderView(View v) {
        // Each list header lowers headerOffset by one, so adding it to a list position in
        // configureHeaderView gives the adapter position.
        headerOffset--;
        super.addHeaderView(v);
    }

    @Override
    public boolean removeHeaderView(View v) {
        boolean removed = super.removeHeaderView(v);
        if (removed) {
            // The offset is restored only when a header was really removed, so it keeps matching
            // the headers present.
            headerOffset++;
        }
        return removed;
    }

    /**
     * The pinned header view MUST be properly configured and its dimensions
     * defined.
     */
    public final void setHeaderView(View view) {
        headerView = view;

        // Disable vertical fading when the pinned header is present
        if (headerView != null) {
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // The adapter must implement PinnedHeaderAdapter, or this cast throws ClassCastException.
        sectionAdapter = (PinnedHeaderAdapter)adapter;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (headerView != null) {
            // The pinned header is not a child of the list, so it is measured here with the list's
            // specs, and its size is kept for later layouts.
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
            headerWidth = headerView.getMeasuredWidth();
            headerHeight = headerView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (headerView != null) {
            // The header starts at the top edge; configureHeaderView may shift it up.
            headerView.layout(0, 0, headerWidth, headerHeight);
            if (sectionAdapter != null) {
                configureHeaderView(getFirstVisiblePosition());
            }
        }
    }

    /**
     * Requires a PinnedHeaderAdapter to be set whenever a header view is set. Hides the header,
     * pins it at the top, or slides it up, depending on the adapter state.
     */
    public final void configureHeaderView(int position) {
        // Example: with one list header the offset is -1, so first visible position 3 becomes
        // adapter position 2.
        position += headerOffset;
        if (headerView == null) {
            return;
        }

        int state = sectionAdapter.getHeaderState(position);

        switch (state) {
            case 0: {
                // Header gone
                headerVisible = false;
                break;
            }

            case 1: {
                // Header fully visible
                sectionAdapter.configureHeader(headerView, position);
                // The header is laid out again only when it has moved, which avoids a layout on
                // every scroll step.
                if (headerView.getTop() != 0) {
                    headerView.layout(0, 0, headerWidth, headerHeight);
                }
                headerVisible = true;
                break;
            }

            case 2: {
                // Header pushed up by the next section
                int top = 0;
                final View firstView = getChildAt(0);
                int bottom = 0;
                if (firstView != null) {
                    bottom = firstView.getBottom();
                }
                int headerheight = headerView.getHeight();
                // Example: a header 40 px tall with the first row ending at 25 px gets top -15, so
                // it slides up as the next section arrives.
                if (bottom < headerheight) {
                    top = bottom - headerheight;
                }
                sectionAdapter.configureHeader(headerView, position);
                if (headerView.getTop() != top) {
                    headerView.layout(0, top, headerWidth, headerHeight + top);
                }
                headerVisible = true;
                break;
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible) {
            // The header is drawn after the rows so it paints over them.
            drawChild(canvas, headerView, getDrawingTime());
        }
    }

    /**
     * You must implement this interface to provide the contents for the pinned header
     * and update it when user scrolls the list.
     */
    public interface PinnedHeaderAdapter {

        /**
         * Returns the state of the pinned header for a particular section.
         * Can return one of the following values:
         * <ul>
         * <li>0 if the pinned header should be hidden for the provided position.
         * <li>1 if the pinned header should be fully visible.
         * <li>2 if the pinned header should be pushed up
         * and only partially visible.
         * </ul>
         */
        public int getHeaderState(int position);

        /**
         * Configures the pinned header to match the provided section.
         */
        public void configureHeader(View header, int position);
    }
}

/*
 * Arranges its first twelve children in a grid of three columns and four rows, with every cell
 * sized like the first child. onFinishInflate measures the children once and stores the cell, slot
 * and grid sizes. onMeasure reports the grid size to the parent, and onLayout places the cells row
 * by row against the bottom edge. The view needs at least twelve children at inflation, and any
 * further children are never laid out.
 */
package com.talsatix.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Implements a grid layout that displays {@value #CELL_COUNT} cells (3 * 4 grid)
 */
@Deprecated
public class DialerGridLayout extends ViewGroup {

    /** Number of child cells (3 * 4) */
    private static final int CELL_COUNT = 12;

    @NonNull
    private View[] cells;

    /**
     * Set in onFinishInflate; each slot adds this view's own padding around one cell, so that
     * padding repeats between cells.
     */
    private int cellWidth, cellHeight;
    private int slotWidth, slotHeight;
    private int gridWidth, gridHeight;

    public DialerGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        cells = new View[CELL_COUNT];
    }

    public DialerGridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        cells = new View[CELL_COUNT];
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        View[] cells = this.cells;
        for (int i = 0; i < CELL_COUNT; i++) {
            cells[i] = getChildAt(i);
            cells[i].measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        }

        View child = cells[0];

        cellWidth = child.getMeasuredWidth();
        cellHeight = child.getMeasuredHeight();
        slotWidth = cellWidth + getPaddingLeft() + getPaddingRight();
        slotHeight = cellHeight + getPaddingTop() + getPaddingBottom();

        gridWidth = 3 * slotWidth;
        gridHeight = 4 * slotHeight;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View[] cells = this.cells;

        // With a view height of 1000 px, a slot height of 150 px and top padding of 10, gridHeight
        // is 600 and the first row starts at y 410.
        final int x0 = getPaddingLeft();
        // The grid is aligned to the bottom of the view
        final int y0 = bottom - top - gridHeight + getPaddingTop();
        final int cellWidth = this.cellWidth;
        final int cellHeight = this.cellHeight;
        final int slotWidth = this.slotWidth;
        final int slotHeight = this.slotHeight;

        int x = x0, y = y0;
        int index = 0;

        // Layout child cells
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 3; col++) {
                cells[index].layout(x, y, x + cellWidth, y + cellHeight);
                index++;
                x += slotWidth;
            }

            y += slotHeight;
            x = x0;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps the grid size unless the parent's spec is EXACTLY, which wins, or
        // AT_MOST, which caps it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(
            resolveSize(gridWidth, widthMeasureSpec),
            resolveSize(gridHeight, heightMeasureSpec));
    }
}

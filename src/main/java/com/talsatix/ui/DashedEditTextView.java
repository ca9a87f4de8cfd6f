/*
 * Presents six single-character edit cells, inflated from a layout, as one code entry field whose
 * text is the cells joined in order. The constructor reads styled attributes, then styles and
 * spaces the cells, focuses the first one and attaches per-cell listeners. Those listeners move
 * focus forward when a cell gets text and back when Delete is pressed in an empty cell. They also
 * report each change and each Enter or Done press to the one DashedEditTextListener. Set that
 * listener before any cell text changes, because the text watchers call it directly.
 */
package com.talsatix.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsatix.R;

import java.util.ArrayList;
import java.util.List;

public class DashedEditTextView extends LinearLayout {
    private int cellBackgroundRes;
    private int cellWidth;
    private int cellSpacing;
    private int cellTextColor;
    /**
     * Fixed at 6 to match the six cell ids looked up in the constructor; it bounds the
     * focus-forward check and the loop in setVisibleCellCount.
     */
    private int cellCount = 6;

    List<DashedEditTextEditTextCell> cells = new ArrayList<>();
    /**
     * Holds one watcher per cell index, so attachCellListeners adds each text watcher only once:
     * addTextChangedListener stacks listeners rather than replacing them.
     */
    private final List<TextWatcher> cellTextWatchers = new ArrayList<>();
    private LayoutInflater inflater;
    private DashedEditTextListener listener;

    public DashedEditTextView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.dashed_input_text, this, true);

        TypedArray themedAttributes = context.getTheme().obtainStyledAttributes(
            attrs, R.styleable.DashedEditTextView, 0, 0);
        boolean hasCellTextColor = false;
        try {
            cellBackgroundRes = themedAttributes.getResourceId(R.styleable.DashedEditTextView_cellBackground, 0);
            cellWidth = themedAttributes.getDimensionPixelSize(R.styleable.DashedEditTextView_cellWidth, 0);
            cellSpacing = themedAttributes.getDimensionPixelSize(R.styleable.DashedEditTextView_cellSpacing, 0);
            // Falls back to white, but the color is applied only when hasValue shows the attribute
            // was set; otherwise cells keep their own text color.
            cellTextColor = themedAttributes.getColor(R.styleable.DashedEditTextView_cellTextColor, Color.WHITE);
            hasCellTextColor = themedAttributes.hasValue(R.styleable.DashedEditTextView_cellTextColor);
        } finally {
            // A TypedArray must be recycled after use, and finally does this even if a lookup
            // throws.
            themedAttributes.recycle();
        }

        // List order is the order of the text, of focus movement and of listener positions, so the
        // layout must hold all six ids as DashedEditTextEditTextCell views.
        cells.add((DashedEditTextEditTextCell) findViewById(R.id.leter_1));
        cells.add((DashedEditTextEditTextCell) findViewById(R.id.leter_2));
        cells.add((DashedEditTextEditTextCell) findViewById(R.id.leter_3));
        cells.add((DashedEditTextEditTextCell) findViewById(R.id.leter_4));
        cells.add((DashedEditTextEditTextCell) findViewById(R.id.leter_5));
        cells.add((DashedEditTextEditTextCell) findViewById(R.id.leter_6));

        for (int i = 0; i < cells.size(); i++) {
            cells.get(i).setBackgroundResource(cellBackgroundRes);
            cells.get(i).setWidth(cellWidth);
            if (hasCellTextColor) {
                cells.get(i).setTextColor(cellTextColor);
            }
        }

        cells.get(0).requestFocus();

        // Only cells 1 to 4 get margins derived from cellSpacing, and cells 0 and 5 keep their
        // layout margins. With a cellSpacing of 12 px, cell 1 gets left 12 and right 6.
        MarginLayoutParams lp = (MarginLayoutParams) cells.get(1).getLayoutParams();
        lp.setMargins(cellSpacing / 1, 0, cellSpacing / 2, 0);
        cells.get(1).setLayoutParams(lp);

        lp = (MarginLayoutParams) cells.get(2).getLayoutParams();
        lp.setMargins(cellSpacing / 2, 0, cellSpacing, 0);
        cells.get(2).setLayoutParams(lp);

        lp = (MarginLayoutParams) cells.get(3).getLayoutParams();
        lp.setMargins(cellSpacing / 3, 0, cellSpacing, 0);
        cells.get(3).setLayoutParams(lp);

        lp = (MarginLayoutParams) cells.get(4).getLayoutParams();
        lp.setMargins(cellSpacing / 4, 0, cellSpacing, 0);
        cells.get(4).setLayoutParams(lp);

        attachCellListeners();
    }

    /**
     * Shows the first count cells and hides the rest with GONE, so hidden cells take no space. A
     * count of 0 hides all cells and 6 or more shows all. Hidden cells keep their text, and
     * getText2 still includes it.
     */
    public final void setVisibleCellCount(int count) {
        for (int i = 0; i < cellCount; i++) {
            if (i < count) {
                cells.get(i).setVisibility(View.VISIBLE);
            } else {
                cells.get(i).setVisibility(View.GONE);
            }
        }
        attachCellListeners();
    }

    private void attachCellListeners(){
        for (int i = 0; i < cells.size(); i++) {
            // Indices that already have a watcher are skipped, so repeated calls leave one
            // CellTextWatcher per cell.
            if (i >= cellTextWatchers.size()) {
                cellTextWatchers.add(new CellTextWatcher(i));
                cells.get(i).addTextChangedListener(cellTextWatchers.get(i));
            }
        }

        // The editor-action, key, focus and click setters keep a single listener each, so these
        // loops replace listeners on every call instead of stacking them.
        for (int i = 0; i < cells.size(); i++) {
            cells.get(i).setOnEditorActionListener(new CellEditorActionListener(i));
        }

        for (int i = 0; i < cells.size(); i++) {
            cells.get(i).setOnKeyListener(new CellKeyListener(i));
        }

        for (int i = 0; i < cells.size(); i++) {
            cells.get(i).setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    final EditText tv = (EditText) v;
                    // Selecting the existing character lets the next keystroke replace it instead
                    // of appending a second character.
                    if (hasFocus && tv.getText().length() > 0) {
                        tv.selectAll();
                    }
                }
            });
        }

        for (int i = 0; i < cells.size(); i++) {
            cells.get(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final EditText tv = (EditText) v;
                    // Applies the same selection on a tap, which covers a cell that already has
                    // focus and so gets no focus change.
                    if (tv.getText().length()>0) {
                        tv.selectAll();
                    }
                }
            });
        }
    }

    /**
     * Joins the text of the cells in list order and skips empty ones, so cells holding "4", "" and
     * "7" give "47". The result is empty when every cell is empty.
     */
    @NonNull
    public final String getText2() {
        final StringBuffer stringBuffer = new StringBuffer();
        for (EditText cell : cells) {
            if (cell.getText().length() > 0)
                stringBuffer.append(cell.getText());
        }

        return stringBuffer.toString();
    }

    /**
     * Empty input clears every cell and refocuses the first. Input longer than the cell count is
     * ignored. Otherwise the first s.length() cells get one character each, and later cells keep
     * their old text. Each setText fires that cell's watcher, so focus advances and validateText
     * runs once per character.
     */
    public final void setText2(@NonNull String s) {
        if ("".equals(s)) {
            for (int i = 0; i < cells.size(); i++) {
                cells.get(i).setText("");
            }
            cells.get(0).requestFocus();
        } else if (s.length() > cells.size()) {
            return;
        } else {
            for (int i = 0; i < s.length(); i++) {
                cells.get(i).setText(String.valueOf(s.charAt(i)));
            }
        }
    }

    public final void setListener(DashedEditTextListener listener) {
        this.listener = listener;
    }

    public final void setTypeface(Typeface typeface) {
        for (EditText cell : cells) {
            cell.setTypeface(typeface);
        }
    }

    private DashedEditTextView(Context context) {
        super(context);
    }

    private final class CellTextWatcher implements TextWatcher {
        private int position;

        public CellTextWatcher(int position) {
            this.position = position;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public final void afterTextChanged(@NonNull Editable s) {
            // A cell that becomes non-empty passes focus to the next cell, while the last cell
            // (position 5) keeps focus. Clearing a cell moves nothing.
            if (s.length() > 0 && position < cellCount - 1) {
                cells.get(position).clearFocus();
                cells.get(position + 1).requestFocus();
            }

            // Runs on every change, clears included, so the listener always sees the whole current
            // code, e.g. "12" after typing 1 and then 2.
            listener.validateText(getText2());
        }
    }

    private final class CellEditorActionListener implements TextView.OnEditorActionListener {
        private int position;

        public CellEditorActionListener(int position) {
            this.position = position;
        }

        @Override
        public final boolean onEditorAction(TextView v, int actionId, @Nullable KeyEvent event) {
            // A hardware Enter key or the IME Done action counts as completion; other actions such
            // as Next are not reported.
            if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
                listener.onCompleteKeyPressed(DashedEditTextView.this);
            }

            // Returning false leaves the action unconsumed, so the default editor handling still
            // runs.
            return false;
        }
    }

    private final class CellKeyListener implements OnKeyListener {
        private int position;

        public CellKeyListener(int position) {
            this.position = position;
        }

        @Override
        public final boolean onKey(@NonNull View v, int keyCode, @Nullable KeyEvent event) {
            // Acts only on the key-down of Delete, and never in the first cell, which has no
            // previous cell.
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_DEL &&
                event.getAction() == KeyEvent.ACTION_DOWN && position > 0) {
                final TextView tv = (TextView) v;
                // A cell that still holds a character lets the normal delete remove it. Only an
                // already empty cell sends focus back and clears the previous cell, so one press
                // both moves back and erases.
                if (tv.getText().length() == 0) {
                    cells.get(position).clearFocus();
                    cells.get(position - 1).requestFocus();
                    cells.get(position - 1).setText("");
                }
            }

            // Not consuming the key lets the EditText process the Delete as well.
            return false;
        }
    }

    /**
     * Callbacks from the cells: validateText gets the joined text after each change, and
     * onCompleteKeyPressed gets this view on Enter or Done.
     */
    public interface DashedEditTextListener {
        void validateText(String text);

        void onCompleteKeyPressed(DashedEditTextView v);
    }
}

/*
 * Combines a text field and a clear button in one LinearLayout. The layout is inflated into this
 * view, the button empties the field, and a text watcher shows the button only while the field
 * holds text. All three constructors run the same setup.
 */
package com.talsatix.ui.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talsatix.R;

/**
 * create this Edit Text Componen to integrate edittext and clear text button
 */
public class ClearableEditText extends LinearLayout {

	@Nullable
	LayoutInflater inflater = null;
	EditText editText;
	ImageView clearButton;

	public ClearableEditText(Context context) {
		super(context);
		initView();
	}

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	/**
	 * inflates the layout and wires the clear button to the text field.
	 */
	private void initView() {
		inflater = (LayoutInflater) getContext().getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this makes the inflated views children of the component, which is why
		// findViewById on this finds them below.
		inflater.inflate(R.layout.clearable_edit_text, this, true);

		editText = (EditText) findViewById(R.id.text_search_box);

		clearButton = (ImageView) findViewById(R.id.clearable_button_clear);
		// hide as start up
		clearButton.setVisibility(View.INVISIBLE);
		// Listen for button presses on the objects defined above
		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Emptying the text fires onTextChanged, which hides the button again.
				editText.setText("");
			}
		});

		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(@NonNull CharSequence s, int start, int before, int count) {
				// Uses INVISIBLE rather than GONE, so the button keeps its space and the field
				// does not shift when the button appears.
				if (s.length() > 0) {
					clearButton.setVisibility(View.VISIBLE);
				} else {
					clearButton.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

		});

	}

}

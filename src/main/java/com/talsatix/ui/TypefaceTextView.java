/*
 * Text view that applies a font from the typefaceFont layout attribute, fetched through the
 * application's font lookup; without the attribute, or when the lookup returns null, the default
 * typeface stays.
 */
package com.talsatix.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.TextView;

import com.talsatix.KandyApplication;
import com.talsatix.R;

public class TypefaceTextView extends TextView {
	public TypefaceTextView(Context context) {
		super(context);
	}

	public TypefaceTextView(@NonNull Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TypefaceTextView(@NonNull Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The font lookup runs only on a device, not in the layout editor preview.
		if (!isInEditMode()) {

			TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.TypefaceTextView);

			if (styledAttributes.hasValue(R.styleable.TypefaceTextView_typefaceFont)) {
				int fontId = styledAttributes.getResourceId(R.styleable.TypefaceTextView_typefaceFont, 0);
				Typeface typeface = KandyApplication.getInstance().getFont(fontId);
				if (typeface != null) {
					setTypeface(typeface);
				}
			}

			// The TypedArray is recycled on every path once the font is read.
			styledAttributes.recycle();
		}
	}
}

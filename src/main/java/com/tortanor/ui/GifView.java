/*
 * WebView used to show an image by URL. The path constructor loads the given path at once, while
 * the XML constructors load nothing.
 */
package com.tortanor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class GifView extends WebView {

	public GifView(Context context, String path) {
		super(context);
		this.loadUrl(path);
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GifView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}

package com.talsatix.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsatix.KandyApplication;
import com.talsatix.R;

public class CustomToolbar extends Toolbar {

	public CustomToolbar(Context context) {
		super(context);
	}

	public CustomToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Nullable
	private TextView getTitleAltView(){
		// Returns null without a child with id title_alt. The title font is reapplied on every lookup.
		TextView v = (TextView)findViewById(R.id.title_alt);
		if(v != null) v.setTypeface(KandyApplication.getInstance().getFont(R.string.title_font_type));
		return v;
	}

	@Nullable
	private TextView getSubtitleAltView(){
		TextView v = (TextView)findViewById(R.id.subtitle_alt);
		if(v != null) v.setTypeface(KandyApplication.getInstance().getFont(R.string.title_font_type));
		return v;
	}

	/**
	 * Set the title of this toolbar.
	 * <p>
	 * <p>A title should be used as the anchor for a section of content. It should
	 * describe or name the content being viewed.</p>
	 *
	 * @param title Title to set
	 */
	@Override
	public void setTitle(CharSequence title) {
		TextView titleAlt = getTitleAltView();
		if(titleAlt != null){
			// Clears the built-in title so only the alternate view shows text.
			super.setTitle("");
			titleAlt.setText(title);
		}else {
			super.setTitle(title);
		}
	}

	/**
	 * Set the title of this toolbar.
	 * <p>
	 * <p>A title should be used as the anchor for a section of content. It should
	 * describe or name the content being viewed.</p>
	 *
	 * @param resId Resource ID of a string to set as the title
	 */
	@Override
	public void setTitle(int resId) {
		TextView titleAlt = getTitleAltView();
		if(titleAlt != null){
			super.setTitle("");
			titleAlt.setText(resId);
		}else {
			super.setTitle(resId);
		}
	}

	/**
	 * Set the subtitle of this toolbar.
	 * <p>
	 * <p>A subtitle should be used either as an extension of the title or to describe
	 * a secondary function of the app or current screen state. If the title
	 * names the current location in an app's hierarchy, the subtitle should
	 * describe either a detail location within that structure or a related action
	 * that the user can take that isn't described by the title.</p>
	 *
	 * @param resId Resource ID of a string to set as the subtitle
	 */
	@Override
	public void setSubtitle(@StringRes int resId) {
		TextView subtitleAlt = getSubtitleAltView();
		// Resolved only to test for empty. An empty string hides the subtitle with GONE so it
		// takes no space.
		String s = getResources().getString(resId);
		if(subtitleAlt != null){
			super.setSubtitle("");
			if(TextUtils.isEmpty(s))
				subtitleAlt.setVisibility(GONE);
			else {
				subtitleAlt.setText(resId);
				subtitleAlt.setVisibility(VISIBLE);
			}
		}else {
			super.setSubtitle(resId);
		}
	}

	/**
	 * Set the subtitle of this toolbar.
	 * <p>
	 * <p>A subtitle should be used either as an extension of the title or to describe
	 * a secondary function of the app or current screen state. If the title
	 * names the current location in an app's hierarchy, the subtitle should
	 * describe either a detail location within that structure or a related action
	 * that the user can take that isn't described by the title.</p>
	 *
	 * @param subtitle Subtitle to set
	 */
	@Override
	public void setSubtitle(CharSequence subtitle) {
		TextView subtitleAlt = getSubtitleAltView();
		if(subtitleAlt != null){
			// Same rule as the resource overload: the built-in subtitle stays blank, and empty or
			// null text hides the alternate view.
			super.setSubtitle("");
			if(TextUtils.isEmpty(subtitle))
				subtitleAlt.setVisibility(GONE);
			else {
				subtitleAlt.setText(subtitle);
				subtitleAlt.setVisibility(VISIBLE);
			}
		}else {
			super.setSubtitle(subtitle);
		}
	}

	public final void hideAltTexts(){
		TextView titleAlt = getTitleAltView();
		TextView subtitleAlt = getSubtitleAltView();

		if(titleAlt != null) titleAlt.setVisibility(View.GONE);
		if(subtitleAlt != null) subtitleAlt.setVisibility(View.GONE);
	}

	public final void showAltTexts(){

		TextView titleAlt = getTitleAltView();
		TextView subtitleAlt = getSubtitleAltView();

		if(titleAlt != null) titleAlt.setVisibility(View.VISIBLE);
		if(subtitleAlt != null) {
			// An empty subtitle stays GONE, so showing the texts never leaves a blank line.
			if(TextUtils.isEmpty(subtitleAlt.getText()))
				subtitleAlt.setVisibility(View.GONE);
			else
				subtitleAlt.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Set the (optional) logo for this Toolbar. This logo will be displayed if the
	 * Toolbar's content is expanded sufficiently to fit it.
	 * <p>
	 * <p>The logo should be used to represent an application or section and should
	 * be used in menus where desired instead of, or in conjunction with, a text
	 * title.</p>
	 *
	 * @param drawable Any drawable relating to the app or content section
	 */
	@Override
	public void setLogo(@Nullable Drawable drawable) {
		super.setLogo(drawable);
		TextView titleAlt = getTitleAltView();
		if(titleAlt != null) {
			// Offsets the alternate title from the logo. The margin goes back to 0 when the logo
			// is removed.
			if(drawable != null)
				((LinearLayout.LayoutParams)titleAlt.getLayoutParams()).setMarginStart(getResources().getDimensionPixelSize(R.dimen.toolbar_title_start_margin));
			else
				((LinearLayout.LayoutParams)titleAlt.getLayoutParams()).setMarginStart(0);
		}
	}
}

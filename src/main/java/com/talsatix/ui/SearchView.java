/*
 * Shows a search box that overlays a list and slides up out of view as the list scrolls down,
 * sliding back in when it scrolls up or reaches the top. The constructor inflates the layout and
 * wires the text watcher, focus listener and click handling. attachToListView must run before
 * scroll updates, clearAndHide or an icon click, because those read the stored list.
 * onFirstVisibleItemChanged compares each new first visible position with the last one to pick a
 * direction. The shared animating flag keeps a second slide from starting while one runs.
 */
package com.talsatix.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.talsatix.AndroidApplication;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.config.FeatureConfig;

/** Search box placed above a list view; it slides out when the list scrolls down and slides back in when the list
 * scrolls up or reaches the top. */
public class SearchView extends RelativeLayout implements View.OnClickListener {
	/**
	 * Both static values are read once, when the class loads; the pixel height is used for the
	 * list spacer and as the slide distance.
	 */
	private static final int searchBarHeight = AndroidApplication.instance.getResources().getDimensionPixelOffset(R.dimen.buddy_list_search_bar_height);
	private static final boolean searchBarEnabled = FeatureConfig.isFeatureEnabled("contacts_show_on_list_search_bar_in_contacts");
	private ListView listView;
	private int lastFirstVisible = 0;
	/**
	 * Set when a slide starts and cleared in its onAnimationEnd; while set, scroll updates are
	 * ignored entirely.
	 */
	boolean animating;
	private EditText searchEditText;
	private QueryListener queryListener;
	private View clearButton;
	private ImageView iconView;

	// Watch text changes and call the interface callback.
	@Nullable private TextWatcher textWatcher = new TextWatcher() {
		public void onTextChanged(@NonNull CharSequence s, int start, int before, int count) {
			// INVISIBLE rather than GONE, so the clear button keeps its place in the layout when
			// the text is empty.
			clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		public void afterTextChanged(@NonNull Editable s) {
			// setText(null) also triggers this, so clearing the box reports an empty string to the
			// listener.
			if (queryListener != null) queryListener.onQueryChanged(s.toString());
		}
	};

	@NonNull private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			iconView.setImageResource(hasFocus ? R.drawable.ic_action_back : R.drawable.ic_action_search);

			if (!hasFocus) {
				// Losing focus, such as through clearQuery, also hides the soft keyboard.
				InputMethodManager imm = (InputMethodManager) KandyApplication.getInstance().getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
			}
		}
	};

	public SearchView(@NonNull Context context) {
		this(context, null);
	}

	public SearchView(@NonNull Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.search_view, this);
		searchEditText = (EditText) findViewById(R.id.text);
		searchEditText.setOnFocusChangeListener(focusChangeListener);
		searchEditText.addTextChangedListener(textWatcher);
		clearButton = findViewById(R.id.clear);
		clearButton.setOnClickListener(this);
		iconView = (ImageView) findViewById(R.id.icon);
		// Tints whichever state drawable the icon currently shows, using the search text color in
		// MULTIPLY mode.
		iconView.getDrawable().getCurrent().setColorFilter(getResources().getColor(R.color.buddy_list_search_box_text_color), PorterDuff.Mode.MULTIPLY);
		iconView.setOnClickListener(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Add our own custom elevation on API 21+
			findViewById(R.id.shadow).setVisibility(GONE);
			// Platform elevation replaces the separate shadow view, which is hidden just above.
			setElevation(getResources().getDimensionPixelSize(R.dimen.buddy_list_search_bar_elevation));
		}

		// Custom hint using hint attribute from xml
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.hint });
		try {
			String hint = a.getString(0);
			// Falls back to the default hint when the XML gives no android:hint.
			if (hint == null) hint = getResources().getString(R.string.search_box_buddylist_hint);
			searchEditText.setHint(hint);
		} finally {
			// Recycled in finally so the TypedArray is returned even if setting the hint throws.
			a.recycle();
		}
	}

	public void onClick(@NonNull View view) {
		if (view.getId() == R.id.clear) {
			// Clears only the text and keeps focus; the watcher then hides this button and reports
			// the empty query.
			searchEditText.setText(null);
		} else if (view.getId() == R.id.icon) {
			// Hide keyboard
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
			// The icon acts as a back button here: drop the query and focus, then slide out if the
			// guards in slideOut allow.
			clearQuery();
			slideOut();
		}
	}

	public final void attachToListView(@NonNull ListView listView) {
		this.listView = listView;

		if (FeatureConfig.isFeatureEnabled("contacts_show_on_list_search_bar_in_contacts")) {
			View spacer = new View(listView.getContext());
			// A header exactly as tall as the bar pushes the first row below the overlaying search
			// box.
			spacer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, searchBarHeight));
			listView.addHeaderView(spacer);
		} else {
			setVisibility(View.GONE);
		}
	}

	public final void setQueryListener(QueryListener queryListener) {
		this.queryListener = queryListener;
	}

	private void clearQuery() {
		searchEditText.setText(null);
		searchEditText.clearFocus();
	}

	public final boolean clearAndHide() {
		clearQuery();
		slideOut();
		// slideOut only sets INVISIBLE when its animation ends, so this still sees VISIBLE right
		// after starting a slide.
		return getVisibility() == View.VISIBLE && listView.getFirstVisiblePosition() > 0;
	}

	private void slideOut() {
		// No slide while the list is at its top: with first visible position 0 the bar stays
		// shown.
		if (!searchBarEnabled || getVisibility() != View.VISIBLE || animating || listView.getFirstVisiblePosition() <= 0) {
			return;
		}

		animating = true;
		// Moves up by the bar height over 300 ms; with no fill-after, the end listener hides the
		// view.
		final Animation animation = new TranslateAnimation(0, 0, 0, -searchBarHeight);
		animation.setDuration(300);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				animating = false;
				setVisibility(View.INVISIBLE);
			}

			public void onAnimationRepeat(Animation animation) {

			}
		});

		startAnimation(animation);
	}

	public final void onFirstVisibleItemChanged(int newFirstVisible) {
		if (animating) return;

		// Example: from 5 to 3, or any change to 0, slides in if hidden; from 3 to 6 slides out.
		if (lastFirstVisible > newFirstVisible || newFirstVisible == 0) {
			if (searchBarEnabled && getVisibility() != View.VISIBLE) {
				animating = true;
				this.setVisibility(View.VISIBLE);
				Animation animation = new TranslateAnimation(0, 0, -searchBarHeight, 0);
				// Keeps the view at its final, unshifted position after the animation ends.
				animation.setFillAfter(true);
				animation.setInterpolator(new DecelerateInterpolator());
				animation.setDuration(300);
				animation.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						animating = false;
					}

					public void onAnimationRepeat(Animation animation) {
					}

				});
				startAnimation(animation);
			}
		} else if (lastFirstVisible < newFirstVisible) {
			slideOut();
		}

		// Skipped by the early return while animating, so the next update compares against the
		// position from before the slide.
		lastFirstVisible = newFirstVisible;
	}

	public interface QueryListener {
		void onQueryChanged(String query);
	}
}

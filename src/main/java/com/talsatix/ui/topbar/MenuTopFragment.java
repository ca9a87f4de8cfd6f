/*
 * Setters store their values in fields and, where they change visibility, call refresh. Refresh
 * returns at once until onCreateView has bound the views, and onActivityCreated calls it once, so
 * values set before the view existed are applied then. Setters that write straight to a view
 * (subtitle, title icon, title views, custom view, action button content) do nothing while the
 * view is missing. Tapping the search icon hides the title and opens the field, and each edit goes
 * to the text listener; closeSearch clears the field and brings the title back. setMode and
 * setTitleMode only store their value: the mode takes effect at the next refresh, and the title
 * mode at the next tap on the title.
 */
package com.talsatix.ui.topbar;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsatix.KandyApplication;
import com.talsatix.R;

import java.util.HashMap;

/**
 * The top bar of the title screens (R.id.menu_top_id): title, subtitle and icon, an optional
 * custom view, a search field fed to a TextSelectionListener, a right button and an action
 * button reported to a ButtonClickListener, and the back-to-call button. With a title map, a tap
 * on the title opens a FilterDialogFragment whose choice goes to the ItemSelectionListener.
 * Setters keep the state; refresh applies it to the views.
 */
public class MenuTopFragment extends Fragment {

    /**
     * DEFAULT shows the right and action buttons as far as menuShown, the right icon and
     * actionButtonVisible allow.
     */
    public enum Mode {
        DEFAULT,
        /** A picker screen: the right and action buttons are hidden. */
        SELECTION
    }

    /**
     * DEFAULT is the only style; setStyle paints the brand colour behind the bar for it.
     */
    public enum Style {
        DEFAULT
    }

    /**
     * Read only in showTitleFilter, when the title is tapped.
     */
    public enum TitleMode {
        DEFAULT,
        /** The title shows the fring-out credit in the custom view and opens no filter. */
        FRINGOUT
    }

    /**
     * Only the back button's visibility depends on it, and refresh applies it.
     */
    public enum TopBarMode {
        MAIN,
        /** A back button before the title finishes the screen. */
        SUB_SCREEN
    }

    private TextView titleText;
    private TextView subtitleText;
    private ImageView titleIcon;
    private LinearLayout titleLayout;
    private LinearLayout titleViews;
    private FrameLayout customViewLayout;
    private FrameLayout actionButtonLayout;
    private EditText searchText;
    private ImageButton searchButton;
    private ImageButton rightButton;
    private ImageButton backButton;
    private TextView rightText;

    /**
     * Kept apart from the TextView so a title set before the view exists is not lost; onCreateView
     * fills it from the activity title while it is still null.
     */
    @Nullable
    private String title;
    /**
     * 0 means no icon, and refresh then hides the right button whatever the mode.
     */
    private int rightIconResId;
    private boolean searchShown;
    /**
     * With menuShown false, refresh hides the search, right and action buttons together.
     */
    private boolean menuShown = true;
    private boolean actionButtonVisible = true;
    private Mode mode = Mode.DEFAULT;
    private TitleMode titleMode = TitleMode.DEFAULT;
    private TopBarMode topBarMode = TopBarMode.MAIN;

    /**
     * Ids mapped to the labels the title filter offers; null or empty means a tap on the title
     * does nothing.
     */
    @Nullable
    private HashMap<Long, String> titleMap;
    @Nullable
    private ItemSelectionListener itemSelectionListener;
    @Nullable
    private ButtonClickListener buttonClickListener;
    @Nullable
    private TextSelectionListener textSelectionListener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.menu_top, container, false);
        titleText = (TextView) view.findViewById(R.id.menu_top_title);
        subtitleText = (TextView) view.findViewById(R.id.menu_top_subtitle);
        titleIcon = (ImageView) view.findViewById(R.id.menu_top_title_icon);
        titleLayout = (LinearLayout) view.findViewById(R.id.menu_top_title_layout);
        titleViews = (LinearLayout) view.findViewById(R.id.menu_top_title_views);
        customViewLayout = (FrameLayout) view.findViewById(R.id.menu_top_custom_view);
        actionButtonLayout = (FrameLayout) view.findViewById(R.id.menu_top_action_button);
        searchText = (EditText) view.findViewById(R.id.menu_top_search_text);
        searchButton = (ImageButton) view.findViewById(R.id.searchIcon);
        rightButton = (ImageButton) view.findViewById(R.id.menu_top_right_button);
        // Applies an icon that setRightIcon stored before the view was created.
        if (rightIconResId != 0) {
            rightButton.setImageResource(rightIconResId);
        }
        backButton = (ImageButton) view.findViewById(R.id.menu_top_back_button);
        rightText = (TextView) view.findViewById(R.id.menu_top_right_text);

        // Fonts come from the application, looked up by string resource id.
        titleText.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_medium));
        subtitleText.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_light));

        titleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTitleFilter();
            }
        });
        // One listener serves both the search and right buttons and reports the tapped view's id;
        // for the search icon the field opens first, so it is already open when the listener is
        // called.
        View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.searchIcon) {
                    openSearch();
                }
                if (buttonClickListener != null) {
                    buttonClickListener.onButtonClicked(v.getId());
                }
            }
        };
        searchButton.setOnClickListener(buttonListener);
        rightButton.setOnClickListener(buttonListener);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity is null once the fragment is detached, so a late tap is ignored.
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
        // Every change to the field, whether typed or cleared, goes to the text listener as the
        // whole current text.
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (textSelectionListener != null) {
                    textSelectionListener.onTextSelected(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Fills the title only when no setter gave one before the view was made; the refresh in
        // onActivityCreated then shows it.
        if (title == null && getActivity() != null && getActivity().getTitle() != null) {
            title = getActivity().getTitle().toString();
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first refresh after the views exist, which applies the state stored by setters
        // called earlier.
        refresh();
    }

    /**
     * Applies the modes, title, icons and button visibility kept by the setters.
     */
    public void refresh() {
        // Before onCreateView, or after the view is gone, the fields stay as set and are applied
        // by the next refresh.
        if (getView() == null) {
            return;
        }
        refreshTitle();
        show(backButton, topBarMode == TopBarMode.SUB_SCREEN);
        // SELECTION mode or a hidden menu takes away the right and action buttons; the back button
        // is not affected.
        boolean buttonsShown = menuShown && mode != Mode.SELECTION;
        show(rightButton, buttonsShown && rightIconResId != 0);
        actionButtonLayout.setVisibility(buttonsShown && actionButtonVisible ? View.VISIBLE : View.GONE);
        // The search button stays hidden while the field is open, because the field takes its
        // place; once the field closes, the button can show again.
        show(searchButton, menuShown && searchShown && !isSearchVisible());
    }

    /**
     * Shows or hides a button of the bar with the word on it (its frame in menu_top).
     */
    private static void show(@NonNull View button, boolean shown) {
        ((View) button.getParent()).setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the kept title again, e.g. after another page changed the text.
     */
    public void refreshTitle() {
        // Without a view the title is only kept, and the refresh in onActivityCreated shows it
        // later.
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    public void setTitleText(String text) {
        title = text;
        refreshTitle();
    }

    public void setTitleText(int textResId) {
        // Before the fragment is attached getActivity is null, so the application context resolves
        // the string instead.
        setTitleText(getActivity() != null ? getActivity().getString(textResId)
                : KandyApplication.getInstance().getAppContext().getString(textResId));
    }

    public void setTitle(String text) {
        setTitleText(text);
    }

    public void setTitle(int textResId) {
        setTitleText(textResId);
    }

    public void setSubtitle(String text) {
        if (subtitleText != null) {
            subtitleText.setText(text);
            // An empty or null text hides the line, so it takes no room under the title.
            subtitleText.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }

    public void clearSubtitle() {
        if (subtitleText != null) {
            subtitleText.setText(null);
            subtitleText.setVisibility(View.GONE);
        }
    }

    public void setTitleIcon(int iconResId) {
        if (titleIcon != null) {
            titleIcon.setImageResource(iconResId);
            titleIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts a view beside the title, keeping the views added before.
     */
    public void addTitleView(@NonNull View view) {
        if (titleViews != null) {
            // A view can have only one parent, and addView throws if it still has one, so it is
            // first taken out of its old parent.
            detach(view);
            titleViews.addView(view);
        }
    }

    /**
     * Replaces the custom view; null removes it.
     */
    public void setCustomView(@Nullable View view) {
        if (customViewLayout == null) {
            return;
        }
        // At most one custom view is held: the old one is removed before the new one goes in.
        customViewLayout.removeAllViews();
        if (view != null) {
            detach(view);
            customViewLayout.addView(view);
        }
    }

    /**
     * The plain title, without a custom view or an open search.
     */
    public void showDefaultTitle() {
        setCustomView(null);
        closeSearch();
        // closeSearch returns early when no search is open, so the title is made visible here as
        // well.
        titleLayout.setVisibility(View.VISIBLE);
    }

    public void setActionButton(@Nullable View button) {
        if (actionButtonLayout == null) {
            return;
        }
        actionButtonLayout.removeAllViews();
        if (button != null) {
            detach(button);
            actionButtonLayout.addView(button);
        }
        // The action frame shows only when buttons are shown and actionButtonVisible is true,
        // which refresh decides.
        refresh();
    }

    public void setActionButtonVisible(boolean visible) {
        actionButtonVisible = visible;
        refresh();
    }

    /**
     * Only stores and draws the icon; the right button's frame is shown or hidden by the next
     * refresh, which checks for a non-zero id.
     */
    public void setRightIcon(int iconResId) {
        rightIconResId = iconResId;
        if (rightButton != null) {
            rightButton.setImageResource(iconResId);
        }
    }

    /**
     * The word on the right button, which says what it does on this screen.
     */
    public void setRightText(int textResId) {
        if (rightText != null) {
            rightText.setText(textResId);
            // The button's content description follows its word, so screen readers say the same as
            // the label.
            rightButton.setContentDescription(rightText.getText());
        }
    }

    public void setButtonClickListener(@Nullable ButtonClickListener listener) {
        buttonClickListener = listener;
    }

    public void setTextSelectionListener(@Nullable TextSelectionListener listener) {
        textSelectionListener = listener;
    }

    public void setTitleMap(@Nullable HashMap<Long, String> map) {
        titleMap = map;
    }

    public void setItemSelectionListener(@Nullable ItemSelectionListener listener) {
        itemSelectionListener = listener;
    }

    /**
     * Only stored here; refresh, which the visibility setters call, applies it.
     */
    public void setMode(@NonNull Mode mode) {
        this.mode = mode;
    }

    public void setStyle(@NonNull Style style) {
        // The colour is set on the current view only and is not kept; without a view the call does
        // nothing.
        if (getView() != null && style == Style.DEFAULT) {
            getView().setBackgroundResource(R.color.brand_main_color);
        }
    }

    /**
     * Read when the title is tapped; FRINGOUT stops the filter from opening.
     */
    public void setTitleMode(@NonNull TitleMode titleMode) {
        this.titleMode = titleMode;
    }

    public void setTopBarMode(@NonNull TopBarMode topBarMode) {
        this.topBarMode = topBarMode;
        refresh();
    }

    public void showMenu() {
        menuShown = true;
        refresh();
    }

    public void hideMenu() {
        menuShown = false;
        refresh();
    }

    /**
     * Offers the search button; the field opens when it is tapped.
     */
    public void showSearch() {
        searchShown = true;
        refresh();
    }

    /**
     * Closes the search field and takes the search button away.
     */
    public void hideSearch() {
        // The field is closed before refresh so that the button check sees it closed; with
        // searchShown false the button stays hidden.
        searchShown = false;
        closeSearch();
        refresh();
    }

    public boolean isSearchVisible() {
        // False before the view exists.
        return searchText != null && searchText.getVisibility() == View.VISIBLE;
    }

    /**
     * Empties and closes the search field; the listener gets the empty text.
     */
    public void clearSearch() {
        closeSearch();
        refresh();
    }

    private void openSearch() {
        // The title and the search button give way to the field, and refresh keeps the button
        // hidden while the field is visible.
        titleLayout.setVisibility(View.GONE);
        show(searchButton, false);
        searchText.setVisibility(View.VISIBLE);
        searchText.requestFocus();
        // Focus is requested first so the keyboard opens for the field; SHOW_IMPLICIT makes it a
        // non-explicit request.
        InputMethodManager imm = (InputMethodManager) searchText.getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void closeSearch() {
        // A field that is already closed is left alone, so its listener is not sent the empty text
        // again.
        if (searchText == null || !isSearchVisible()) {
            return;
        }
        searchText.setText("");
        searchText.setVisibility(View.GONE);
        titleLayout.setVisibility(View.VISIBLE);
        // The keyboard is closed through the field's window token.
        InputMethodManager imm = (InputMethodManager) searchText.getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        }
    }

    private void showTitleFilter() {
        // The filter opens only in the DEFAULT title mode, with a non-empty map, a listener and a
        // fragment manager, which is null while the fragment is detached.
        if (titleMode != TitleMode.DEFAULT || titleMap == null || titleMap.isEmpty()
                || itemSelectionListener == null || getFragmentManager() == null) {
            return;
        }
        FilterDialogFragment dialog = new FilterDialogFragment();
        dialog.setItems(getView(), titleMap, itemSelectionListener);
        dialog.show(getFragmentManager(), "menu_top_filter");
    }

    private static void detach(@NonNull View view) {
        // Only a ViewGroup parent can remove a child; a view with no parent is left as it is.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}

/*
 * Base screen that keeps a title bar, a back-to-call button and a connectivity panel in step with
 * app state. The "use_action_bar" feature flag chooses between two layouts. With it on, the
 * MenuTopFragment view is hidden and the toolbar action bar is used. With it off, the toolbar is
 * hidden and the fragment is used. Both onCreate and onSupportContentChanged bind the matching
 * back-to-call button. Call-manager callbacks and onResume drive that button and the status bar
 * color, and connection-state callbacks slide the panel in and out. Last-seen updates and typing
 * notices share the subtitle, with cachedLastSeen as the text restored when typing ends.
 */
package com.tortanor.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.ixroto.kandy.api.services.calls.KandyCall;
import com.talsatix.CallManager;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.UserId;
import com.talsatix.chat.TypingManager;
import com.talsatix.comm.ConnectionStateListener;
import com.talsatix.log.LogManager;
import com.talsatix.config.FeatureConfig;
import com.talsatix.helpers.DialogHelper;
import com.talsatix.session2.ContactContext;
import com.talsatix.ui.addressbook.BlockContactsHelper;
import com.talsatix.ui.topbar.LastSeenHandler;
import com.talsatix.ui.topbar.MenuTopFragment;
import com.talsatix.ui.widget.CustomToolbar;
import com.talsatix.ui.widget.SlideAnimation;
import com.talsatix.ui.widget.TransparentProgressDialog;

/**
 * Registers itself with the call manager in onCreate and unregisters in onDestroy, so its call
 * listening is tied to the activity's lifetime.
 */
public class KandyTitleActivity extends BaseKandyActivity implements ConnectionStateListener, CallManager.InCallChangedListener {

    /**
     * Bound in onSupportContentChanged from R.id.top_toolbar; null on layouts without that view.
     */
    @Nullable
    protected CustomToolbar mToolbar;

    /**
     * Title bar fragment found by R.id.menu_top_id; setTitle and setSubtitleText write to it in
     * both layout modes.
     */
    public MenuTopFragment mTitleFragment;
    /**
     * Polls one contact's last-seen text; its timer is restarted in onResume and stopped in
     * onPause.
     */
    public LastSeenHandler mLastSeenHandler;
    /**
     * Last-seen text most recently shown. setSubtitleText falls back to it when given null, which
     * is how the subtitle returns to last seen after typing ends. It is cleared when the tracked
     * contact changes or is blocked.
     */
    private String cachedLastSeen;

    @Nullable
    private TransparentProgressDialog mTransparentProgressDialog;

    @Nullable
    private Button mBackToCallButton;
    /**
     * True while a typing notice owns the subtitle; last-seen updates are then neither shown nor
     * cached.
     */
    private boolean mIsShowTyping;
    /**
     * Duration given to SlideAnimation for animated show and hide; a restored state passes 0
     * instead.
     */
    private static final int CONNECTIVITY_INDICATOR_ANIMATION_SPEED = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateLabel();
        // The call manager can be null, in which case registration is skipped; onDestroy makes the
        // same check.
        if (KandyApplication.getInstance().getCallManager() != null) {
            KandyApplication.getInstance().getCallManager().registerEventListener(this);
        }
        mTitleFragment = (MenuTopFragment) getSupportFragmentManager().findFragmentById(R.id.menu_top_id);
        // Action-bar mode hides the fragment view and takes the button from the activity layout.
        // Otherwise the button lives in the fragment and the toolbar is hidden.
        if (FeatureConfig.getBoolean("use_action_bar")) {
            if (mTitleFragment != null && mTitleFragment.getView() != null) {
                mTitleFragment.getView().setVisibility(View.GONE);
            }
            mBackToCallButton = (Button) findViewById(R.id.back_to_call_actionbar_btn);
        } else {
            if (mTitleFragment != null) {
                mBackToCallButton = (Button) mTitleFragment.getView().findViewById(R.id.back_to_call_btn);
                setStatusBarColor(R.color.top_menu_back_to_call_background);
            }
            if (mToolbar != null) {
                mToolbar.setVisibility(View.GONE);
                setStatusBarColor(R.color.status_bar_background_color);

            }

        }
        if (mBackToCallButton != null) {
            mBackToCallButton.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_medium));
            mBackToCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A subclass returns true from handleBackToCall to handle the tap itself.
                    // Otherwise the audio call screen opens, and CLEAR_TOP finishes the activities
                    // above an existing instance of it.
                    if (!handleBackToCall()) {
                        //Handle Back to call button in actionBar for the activity extended from KandyTitleActivity
                        Intent callIntent = new Intent(KandyTitleActivity.this ,AudioCallScreenActivity.class);
                        callIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(callIntent);
                    }
                }
            });
        }
    }

    /**
     * No behavior here; LanguageSelectActivity overrides it to set its title and top bar mode.
     */
    protected void setTopMenu() {
        //to be overrides or not as needed
    }

    /**
     * Uses the label resource from this activity's manifest entry as the title. Any failure is
     * caught and only printed.
     */
    protected final void updateLabel() {
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(),
                    PackageManager.GET_META_DATA);
            setTitle(getString(info.labelRes));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        // Restarts the polling stopped in onPause, then syncs the back-to-call button with the
        // live call state, since isInCallChanged only hides it.
        if (mLastSeenHandler != null) {
            mLastSeenHandler.ensureTimerStarted();
        }
        if (KandyApplication.getInstance().getCallManager() != null) {
            setBackToCallBtn(KandyApplication.getInstance().getCallManager().isInCall());
        }
        mIsShowTyping = false;
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (mLastSeenHandler != null) {
            mLastSeenHandler.stopLastSeenTimer();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (KandyApplication.getInstance().getCallManager() != null) {
            KandyApplication.getInstance().getCallManager().unregisterEventListener(this);
        }
        super.onDestroy();
    }

    private void setCachedLastSeen(String lastSeen){
        this.cachedLastSeen = lastSeen;
    }
    
    private String getCachedLastSeen(){
        return this.cachedLastSeen;
    }

    public void setShowLastSeenOn(UserId contactId) {
        // An empty string, unlike null, skips the cache fallback, so the subtitle is blank until
        // the new contact's text arrives.
        setSubtitleText("");
        // The same contact, compared with == and so the same UserId object, keeps the handler and
        // only restarts its timer. Any other contact stops the old timer and drops the cached text
        // before a new handler is made.
        if (mLastSeenHandler != null && mLastSeenHandler.getUserId() == contactId) {
            mLastSeenHandler.ensureTimerStarted();
            return;
        } else if (mLastSeenHandler != null) {
            mLastSeenHandler.stopLastSeenTimer();
            setCachedLastSeen(null);
        }
        mLastSeenHandler = new LastSeenHandler() {
            @Override
            public void showLastSeenText(@NonNull final String text) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // While typing is shown, the text is neither cached nor displayed, so
                            // the typing notice stays.
                            if (!mIsShowTyping) {
                                setCachedLastSeen(text);
                                setSubtitleText(text);
                            }
                            // A blocked contact clears the cache and then the subtitle, even if
                            // they were just set; with the cache null, setSubtitleText(null)
                            // clears the fragment subtitle.
                            if (BlockContactsHelper.isBlockedContact(ContactContext.getContact())) {
                                setCachedLastSeen(null);
                                setSubtitleText(null);
                            }
                        } catch (IllegalStateException e) {
                            LogManager.debug("MenuTopFragment:setShowLastSeenOn" + e);
                        }
                    }
                });
            }
        };
        mLastSeenHandler.trackUser(contactId);
    }

    /**
     * Example: with "last seen 5 min" cached, true shows the typing text; a later false passes
     * null, which setSubtitleText turns back into "last seen 5 min". The typing text is skipped
     * for a blocked contact or when TypingManager returns empty.
     */
    public void setTyping(@NonNull UserId from, boolean isTiping) {
        mIsShowTyping = isTiping;
        String typingText = isTiping ? TypingManager.getInstance().createTypingText(from) : null;
        boolean isBlocked = BlockContactsHelper.isBlockedContact(ContactContext.getContact());
        if (isTiping && !TextUtils.isEmpty(typingText) && !isBlocked) {
            try {
                setSubtitleText(typingText);
            } catch (IllegalStateException e) {
                LogManager.debug("MenuTopFragment:setShowLastSeenOn" + e);
            }
        } else {
            setSubtitleText(null);
        }
    }

    /**
     * Null means restore the cached text, and if that is null too, the fragment subtitle is
     * cleared. The action bar gets the same resolved text, where null removes its subtitle.
     */
    private void setSubtitleText(@Nullable String newText) {

        if(newText == null){
            newText = this.getCachedLastSeen();
        }
        if (newText != null) {
            mTitleFragment.setSubtitle(newText);
        } else {
            mTitleFragment.clearSubtitle();
        }

        //Handle top bar menu in actionBar for the activity extended from KandyTitleActivity
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setSubtitle(newText);
        }
    }

    /**
     * Both setTitle overloads also copy the title into the fragment so the two title views match.
     */
    @Override
    public void setTitle(@NonNull CharSequence title) {
        super.setTitle(title);
        mTitleFragment.setTitleText(title.toString());
    }

    @Override
    public void setTitle(int textResId) {
        super.setTitle(textResId);
        mTitleFragment.setTitleText(textResId);
    }

    @Override
    public void onSupportContentChanged() {
        super.onSupportContentChanged();
        mToolbar = (CustomToolbar) findViewById(R.id.top_toolbar);

        if (mToolbar != null) {
            mToolbar.setTitleTextColor(KandyApplication.getInstance().getColor(R.color.action_bar_text));
            setSupportActionBar(mToolbar);
        }
        mTitleFragment = (MenuTopFragment) getSupportFragmentManager().findFragmentById(R.id.menu_top_id);

        if (FeatureConfig.getBoolean("use_action_bar")) {
            if (mTitleFragment != null) {
                mTitleFragment.getView().setVisibility(View.GONE);
            }
            mBackToCallButton = (Button) findViewById(R.id.back_to_call_actionbar_btn);
        } else {
            if (mTitleFragment != null) {
                mBackToCallButton = (Button) mTitleFragment.getView().findViewById(R.id.back_to_call_btn);
            }

            if (mToolbar != null) {
                mToolbar.setVisibility(View.GONE);
            }
        }
        if (mBackToCallButton != null) {
            mBackToCallButton.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_medium));
            mBackToCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!handleBackToCall()) {
                        //Handle Back to call button in actionBar for the activity extended from KandyTitleActivity
                        Intent callIntent = new Intent(KandyTitleActivity.this, AudioCallScreenActivity.class);
                        callIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(callIntent);
                    }
                }
            });
        }
    }

    /**
     * Return true to handle the back-to-call tap; false makes the click open
     * AudioCallScreenActivity.
     */
    protected boolean handleBackToCall() {
        return false;
    }

    @Override
    public void isInCallChanged(final boolean isInCall, KandyCall activeCall) {
        LogManager.debug("KandyTitleActivity:isInCallChanged isInCall:" + isInCall + " activeCall: " + activeCall);
        // Acts only when a call ends and the activity is not finishing, hiding the button on the
        // UI thread; showing it is left to onResume.
        if (!isInCall && !isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setBackToCallBtn(isInCall);
                }
            });
        }
    }

    /**
     * Logs and returns when this layout bound no button. The status bar color follows the button:
     * the call color while it is shown, the default while it is hidden.
     */
    private void setBackToCallBtn(boolean showButton) {
        if (mBackToCallButton == null) {
            LogManager.error("KandyTitleActivity - button is null and can't be set");
            return;
        }
        if (showButton) {
            mBackToCallButton.setVisibility(View.VISIBLE);
            setStatusBarColor(R.color.top_menu_back_to_call_statusbar_color);
        } else {
            mBackToCallButton.setVisibility(View.GONE);
            setStatusBarColor(R.color.status_bar_background_color);
        }
    }

    private void setStatusBarColor(int resId) {
        // The status bar color can be set only from Lollipop on; the system-bar-backgrounds flag
        // is needed for it to be drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(KandyApplication.getInstance().getColor(resId));
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // An IllegalStateException from the default handling is logged and the key is reported as
        // handled.
        try {
            return super.onKeyUp(keyCode, event);
        } catch (IllegalStateException e) {
            LogManager.warn("KandyTitleActivity:onKeyUp " + e);
            return true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // An IllegalStateException while saving state is logged instead of propagating.
        try {
            super.onSaveInstanceState(outState);
        } catch (IllegalStateException e) {
            LogManager.warn("KandyTitleActivity:onSaveInstanceState " + e);
        }
    }

    @Override
    public void onNoValidConnection() {
        // Each connection callback posts its view work through the application's runOnUiThread.
        KandyApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogManager.debug("KandyTitleActivity:  onNoValidConnection");
                hideConnectivityPanel();
            }
        });

    }

    @Override
    public void onShowConnectingTimeoutReached() {
        KandyApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogManager.debug("KandyTitleActivity:  onShowConnectingTimeoutReached");
                hideConnectivityPanel();
                showNoConnectionTimeoutReachedDialog();
            }
        });
    }

    @Override
    public void onShowConnectedTimeoutReached() {
        KandyApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogManager.debug("KandyTitleActivity:  onShowConnectedTimeoutReached");
                hideConnectivityPanel();
            }
        });
    }

    @Override
    public void onConnected(final boolean restoredState) {
        KandyApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogManager.debug("KandyTitleActivity:  onConnected");
                // Switches the panel to its connected text and color but slides it in only for a
                // restored state; otherwise its shown state is unchanged.
                mConnectivityIndicatorProgressBar.setVisibility(View.GONE);
                mConncetivityIndicatorText.setText(KandyApplication.getInstance().getAppContext().getResources().getString(R.string.connectivity_indicator_connected));
                mConnectivityPanel.setBackgroundColor(KandyApplication.getInstance().getAppContext().getResources().getColor(R.color.connectivity_indicator_connected_bg));
                if (restoredState) {
                    showConnectivityPanel(restoredState);
                }
            }
        });
    }

    @Override
    public void onTryingToConnect(final boolean restoredState) {
        KandyApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogManager.debug("KandyTitleActivity:  onTryingToConnect");
                mConnectivityIndicatorProgressBar.setVisibility(View.VISIBLE);
                mConncetivityIndicatorText.setText(KandyApplication.getInstance().getAppContext().getResources().getString(R.string.connectivity_indicator_try_to_connect));
                mConnectivityPanel.setBackgroundColor(KandyApplication.getInstance().getAppContext().getResources().getColor(R.color.connectivity_indicator_trying_to_connect_bg));
                // Shows the spinner and the trying-to-connect look, then slides the panel in, with
                // duration 0 for a restored state and animated otherwise.
                showConnectivityPanel(restoredState);
            }
        });
    }

    /**
     * mConnectivityPanelIsShown stops a second show animation while the panel is already shown;
     * synchronized keeps the check and the set together.
     */
    private synchronized void showConnectivityPanel(boolean restoredState) {
        LogManager.debug("KandyTitleActivity:  show connectivity panel restoredState is " + restoredState + "mConnectivityPanelIsShown is " + mConnectivityPanelIsShown);
        if (!mConnectivityPanelIsShown) {
            SlideAnimation slideAnimation;
            if (restoredState) {
                slideAnimation = new SlideAnimation(mConnectivityPanel, 0);
                mConnectivityPanel.startAnimation(slideAnimation);
                mConnectivityPanel.requestLayout();
            } else {
                slideAnimation = new SlideAnimation(mConnectivityPanel, CONNECTIVITY_INDICATOR_ANIMATION_SPEED);
                mConnectivityPanel.startAnimation(slideAnimation);
                mConnectivityPanel.requestLayout();
            }
            mConnectivityPanelIsShown = true;
        }

    }

    /**
     * Animates only when the flag says the panel is shown, then clears the flag; it always uses
     * the animated duration.
     */
    private synchronized void hideConnectivityPanel() {
        if (mConnectivityPanelIsShown) {
            LogManager.debug(KandyTitleActivity.class.getSimpleName() + ": hideConnectivityPanel");
            SlideAnimation slideAnimation = new SlideAnimation(mConnectivityPanel, CONNECTIVITY_INDICATOR_ANIMATION_SPEED);
            mConnectivityPanel.startAnimation(slideAnimation);
            mConnectivityPanel.requestLayout();
            mConnectivityPanelIsShown = false;
        }
    }

    /**
     * The listener is added only when a connection manager exists,
     * "featureShow_connectivityIndicator" is on and the screen bound its panel (the action bar's).
     */
    protected void startConnectivityIndicatorIfNeeded(@NonNull ConnectionStateListener connectionStateListener) {

        if ((KandyApplication.getInstance().getConnectionManager() != null) && mConnectivityPanel != null &&
                FeatureConfig.getBoolean("featureShow_connectivityIndicator")) {
            LogManager.debug(KandyTitleActivity.class.getSimpleName() + connectionStateListener.getClass().getCanonicalName());
            KandyApplication.getInstance().getConnectionManager().getConnectivityIndicator().start(connectionStateListener);
        }

    }

    /**
     * Removes this activity from the indicator when both the manager and the indicator exist. It
     * then hides the panel at once and resets the flag so a later show animates again.
     */
    protected void stopConnectivityIndicatorIfNeeded() {
        if (KandyApplication.getInstance().getConnectionManager() != null) {
            if (KandyApplication.getInstance().getConnectionManager().getConnectivityIndicator() != null) {
                KandyApplication.getInstance().getConnectionManager().getConnectivityIndicator().removeListener(this);
            }
        }
        if (mConnectivityPanel != null) {
            mConnectivityPanel.setVisibility(View.GONE);
            mConnectivityPanelIsShown = false;
        }
    }

    protected void showNoConnectionTimeoutReachedDialog() {
        String title = getResources().getString(R.string.connectivity_indicator_no_connection_timeout_reached_title);
        String message = getResources().getString(R.string.connectivity_indicator_no_connection_timeout_reached_body);
        if (!isFinishing())
        DialogHelper.showMessageDialog((Context) this, title, message);
    }


    /**
     * Uses mToolbar without a null check, so the layout needs R.id.top_toolbar, as the next method
     * does too.
     */
    protected void setOnTitleClickListener(View.OnClickListener clickListener) {
        mToolbar.setOnClickListener(clickListener);
    }

    protected void setTitleTextAppearance(Context context, int resId) {
        mToolbar.setTitleTextAppearance(this, resId);
    }

    /**
     * With the action bar on (use_action_bar), puts on it an action that stands for the hidden title
     * bar's right button; onOptionsItemSelected hands its tap to that button's listener.
     */
    protected final void addRightButtonAction(Menu menu, int titleRes) {
        if (FeatureConfig.getBoolean("use_action_bar")) {
            menu.add(Menu.NONE, R.id.menu_top_right_button, Menu.NONE, titleRes)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Forwards the action-bar item to the hidden fragment's right button and returns
        // performClick's result, which is true when that button has a click listener.
        if (item.getItemId() == R.id.menu_top_right_button && mTitleFragment != null && mTitleFragment.getView() != null) {
            return mTitleFragment.getView().findViewById(R.id.menu_top_right_button).performClick();
        }
        return super.onOptionsItemSelected(item);
    }

    public void showTransparentDialog(String title) {
        // Dismisses any earlier dialog first, so the field holds at most one.
        dismissTransparentDialog();
        mTransparentProgressDialog = TransparentProgressDialog.showNonCancelable(this, title);
    }

    public void dismissTransparentDialog() {
        // The field is cleared even when the dialog was never shown or is already gone.
        if (mTransparentProgressDialog != null && mTransparentProgressDialog.isShowing()) {
            mTransparentProgressDialog.cancel();
        }
        mTransparentProgressDialog = null;
    }
}

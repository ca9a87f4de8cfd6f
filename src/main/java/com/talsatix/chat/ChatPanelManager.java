package com.talsatix.chat;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.log.LogManager;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages the panels located at the lower part of the compose view, which are shown together with the keyboard.
 * Entry point for that class is {@link ChatPanelManager#addPanel(ChatStateListener)}.
 *
 * @see ChatStateListener
 * @see KeyboardFocusHandler
 */
public class ChatPanelManager implements KeyEventListeningLayout.KeyHandler, PanelSelector
{
    private static final String logTag = "c";

    /** currently shown panel (see {@link ChatPanelManager#panels}). */
    @Nullable ChatStateListener activePanel;
    
    /** all panels should be added here (via {@link ChatPanelManager#addPanel(ChatStateListener)}) */
    private final List<ChatStateListener> panels = new ArrayList<>(0);

    /** field to call event of changing selected panel, or a keyboard height */
    private final PanelHost host;

    /** default panel to open with keyboard */
    @NonNull private final KeyboardFocusHandler sendPanel;
    /** view whose bottom margin is adjusted to fit the keyboard height */
    private final View sendGroupWrapper;
    /** keyboard height in last time observed */
    int keyboardHeight;
    /** min difference between screen hight and keyboard height, sometimes android can NOT resize
     *  and we still need to understand if keyboard open or not. */
    public final static int keyboardHeightMinDiff = KandyApplication.getInstance().getAppContext().getResources().getDimensionPixelSize(R.dimen.keyboard_height_min_dif);
    /**
     * Root height minus the bottom of the visible frame from the latest layout pass;
     * isKeyboardShown compares it against the navigation bar height plus keyboardHeightMinDiff.
     */
    private int lastRootDiff;

    /**
     *
     * @param context : activity.
     *
     * @param root : the main view that hold all other view, associate them with the {@link ViewTreeObserver.OnGlobalLayoutListener OnGlobalLayoutListener.}
     */
    public ChatPanelManager(@NonNull Context context,
                            @NonNull final View root,
                            @NonNull final View[] sendViewsArray,
                            @NonNull final PanelHost host)
    {
        this.host = host;
        this.sendPanel = new KeyboardFocusHandler(context, sendViewsArray);
        // The keyboard panel is always the first registered panel.
        addPanel(sendPanel);
        ((KeyEventListeningLayout) root.findViewById(R.id.chat_key_event_listener)).keyHandler = this;
        this.sendGroupWrapper = root.findViewById(R.id.chat_send_group_layout_wrapper);
        // Default height from resources, used until a real keyboard has been measured.
        keyboardHeight = context.getResources().getDimensionPixelSize(R.dimen.keyboard_height);
        // The keyboard is detected by the visible frame shrinking. Example: root 1920, frame
        // bottom 1000, nav bar 120, min diff 100 gives a diff of 920, which is above 220, so the
        // keyboard height becomes 800.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout(){
                Rect r = new Rect();
                root.getWindowVisibleDisplayFrame(r);
                int heightDiff = root.getRootView().getHeight() - r.bottom;
                Point navSize = ChatPanelManager.getNavigationBarSize(root.getContext());
                if (heightDiff > navSize.y + keyboardHeightMinDiff)
                { // if more than the min difference (for error intervals) its probably a keyboard...
                    if (keyboardHeight != heightDiff - navSize.y)
                    {
                        // The stored height excludes the nav bar so panels shown in place of the
                        // keyboard match its size.
                        keyboardHeight = heightDiff - navSize.y;
                        ChatPanelManager.this.host.onKeyboardHeightChanged(keyboardHeight);
                    }
                }
                // Updated on every pass, keyboard open or not, so isKeyboardShown reflects the
                // latest layout.
                lastRootDiff = heightDiff; // update last diff value since we're checking it on other places.
            }
        });
    }

    /**
     * Adds panel for display.
     *
     * @param panel
     *   panel to add.
     */
    public final void addPanel(@NonNull ChatStateListener panel)
    {
        // Registering the same panel again only logs, so bindFocus runs once per panel.
        if (panels.contains(panel) == false)
        {
            panels.add(panel);
            panel.bindFocus(this);
        }
        else
        {
            LogManager.warn(logTag + ":addPanel, already exists: " + panel);
        }
    }

    /**
     * Pauses all panels and notifies them about the new screen item.
     */
    public final void relayoutPanels(@NonNull final ChatScreen screen)
    {
        // Each panel is paused before it hears about the new item.
        for (ChatStateListener panel : panels)
        {
            panel.onPause();
            panel.onItemChanged(this, screen);
        }
    }

    /**
     * Call {@linkplain ChatStateListener#onResume} for each panel, and close panels.
     */
    public final void resetPanels()
    {
        for (ChatStateListener panel : panels)
        {
            panel.onResume();
        }
        // Panels are resumed first, then closed.
        closePanels();
    }

    /**
     * Hide all visible panels.
     * <p><b>Note:</b> only keyboard panels, NOT entire rich message panel.
     *
     * @return
     *   true - some panels was hidden, false otherwise.
     */
    public final boolean hideAllPanels()
    {
        return closePanels();
    }

    /**
     * Close default and active panel.
     * <p><b>Note:</b> this method close only keyboard panels, NOT entire rich message panel!
     *
     * @return
     *   <b>true</b> if some panel was closed, <b>false</b> otherwise.
     */
    public final boolean closePanels()
    {
        hideDefaultPanel();
        // The keyboard is always hidden, but the result only reflects the active panel: true means
        // a non-keyboard panel was open.
        return hideActivePanel();
    }

    /** select given panel, closing the rich message panel first */
    @Override
    public final void selectPanel(@Nullable final ChatStateListener panel)
    {
        // Null panels and panels not registered through addPanel are ignored.
        if (panel != null && panels.contains(panel)) {
            // fire selectPanel event and set new bottom panel as soon as old get closed.
            if (host.isRichMessageOpen() == true) // in rich message mode we do NOT KNOW about different panel except bottom.
            {
                // While rich message is open, showing waits for its close callback so the two
                // panels never overlap.
                host.closeRichMessagePanel(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showPanel(panel);
                    }
                });
            }
            else
            {
                // Called with null even when not open; the host closes only an open panel.
                host.closeRichMessagePanel(null);
                showPanel(panel);
            }
        }
    }

    /**
     * internal method for real operation with panels, won't check rich message mode.
     */
    private void showPanel(@NonNull ChatStateListener panel)
    {
        // Selecting the active panel again closes it. Selecting the send panel shows the keyboard
        // and closes any other panel.
        if (panel != sendPanel)
        {
            if (activePanel == null)
            {
                activePanel = panel;
                // close rich message panel first, margin is applied and panel shown once it is closed.
                if (host.isRichMessageOpen() == true)
                {
                    // activePanel is already set, and PendingPanelShow reads it after the close,
                    // so it must stay set until then.
                    host.closeRichMessagePanel(new PendingPanelShow(this));
                    return;
                }
                // set keyboard margin for panel will animated at the same time with the hiding of keyboard.
                if (isKeyboardShown() == false)
                {
                    applyKeyboardMargin();
                }
                activePanel.showKeyboard(keyboardHeight);
            }
            // user clicked at onother panel
            else if (activePanel != panel)
            {
                panel.showKeyboard(keyboardHeight);
                // hide old panel later, invoking this method AFTER panel.showKeyboard() for exclude keyboard flashing.
                activePanel.hideKeyboard(this, 128);
                activePanel = panel;
            }
            else
                hideActivePanel();
        }
        else
        {
            sendPanel.showKeyboard(keyboardHeight);
            if (activePanel != null)
                hideActivePanel();
        }
    }

    @Override
    public final boolean isPanelSelected(ChatStateListener panel)
    {
        // Identity comparison; passing null returns true when no panel is active.
        return activePanel == panel;
    }

    /**
     * Determine if ANY panel or ANY keyboard is shown to the user.
     */
    public final boolean isPanelOrKeyboardShown()
    {
        return activePanel != null || isKeyboardShown();
    }

    /**
     * @return
     *   true if panel was open, false otherwise.
     */
    private boolean hideActivePanel()
    {
        boolean ret = false;
        if (activePanel != null)
        {
            activePanel.hideKeyboard(this, 0);
            activePanel = null;
            ret = true;
        }
        // The margin is reset even when no panel was active.
        setBottomMargin(0);
        return ret;
    }

    @Override
    public final boolean shouldHandleKey(int keyCode)
    {
        // Back is consumed only while a non-keyboard panel is open.
        return keyCode == KeyEvent.KEYCODE_BACK && activePanel != null;
    }

    @Override
    public final void onKeyUp()
    {
        hideDefaultPanel();
        hideActivePanel();
    }

    /**
     * Hide default panel - basically keyboard hiding.
     */
    private void hideDefaultPanel()
    {
        sendPanel.hideKeyboard(this, 0);
    }

    /**
     * @return
     *   <b>true</b> if keyboard is displayed at the screen, <b>false</b> otherwise.
     */
    private boolean isKeyboardShown()
    {
        Point size = getNavigationBarSize(KandyApplication.getInstance().getAppContext());
        // Measured on the application context's display, not the root view's.
        return lastRootDiff > size.y + keyboardHeightMinDiff;
    }

    final void applyKeyboardMargin()
    {
        // The margin equals the last measured keyboard height so the panel takes the keyboard's
        // space.
        setBottomMargin(keyboardHeight);
    }

    private void setBottomMargin(final int margin)
    {
        // keyboard will close at the same time with giving bottomMargin to the layout.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) sendGroupWrapper.getLayoutParams();
        params.bottomMargin = margin;
        sendGroupWrapper.setLayoutParams(params);
    }

    /**
     * Notify all panels about screen item change, for allow them do some important prepare job.
     */
    public final void notifyPanelsChanged(@NonNull ChatScreen screen)
    {
        // Unlike relayoutPanels, panels are not paused here.
        for (ChatStateListener panel : panels)
        {
            panel.onItemChanged(this, screen);
        }
    }

    /**
     * Get Aprox nav bar size, in this way we can get the size of keyboard...
     *
     * @param context
     *   <code>android.app.Activity</code> field uses as a source for obtaining display metrics.
     * @return
     *   AproxNavBar size
     */
    @NonNull
    public static Point getNavigationBarSize(@NonNull Context context)
    {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point appUsableSize = new Point();
        display.getSize(appUsableSize);
        Point realDisplaySize = getRealDisplaySize(context);

        // navigation bar on the side
        if (appUsableSize.x < realDisplaySize.x) {
            return new Point(realDisplaySize.x - appUsableSize.x, appUsableSize.y);
        }

        // navigation bar at the bottom
        if (appUsableSize.y < realDisplaySize.y) {
            return new Point(appUsableSize.x, realDisplaySize.y - appUsableSize.y);
        }

        // navigation bar is not present
        return new Point();
    }

    /**
     * Get real display size, sometimes app render view behind navbar, thats why we need
     * make sure to get exactly size.
     */
    @NonNull
    public static Point getRealDisplaySize(@NonNull Context context)
    {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            display.getRealSize(size);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            try
            {
                size.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                size.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            }
            catch (IllegalAccessException e)
            {
            }
            catch (InvocationTargetException e)
            {
            }
            catch (NoSuchMethodException e)
            {
            }
        }
        return size;
    }

}

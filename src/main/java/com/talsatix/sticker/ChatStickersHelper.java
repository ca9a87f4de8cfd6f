/*
 * Drives the sticker panel in a chat screen: a ViewPager of sticker packages with a tab strip, a
 * progress view, an empty label and a button that opens the sticker market. Tapping a sticker
 * sends it to the chat host as a one-item StickerMessageItem list, records its use with the
 * StickerManager and refreshes the adapter's recent page. update() loads the popup-visible
 * packages through a StickerManager task and hands them to showPackages, which picks one of three
 * display states. A toggle button in the chat layout selects this panel through a PanelSelector,
 * and its checked state follows the panel's keyboard calls.
 */
package com.talsatix.sticker;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.chat.BasePopupWindow;
import com.talsatix.chat.ChatMessageItem;
import com.talsatix.chat.ChatScreen;
import com.talsatix.chat.PanelSelector;
import com.talsatix.chat.RichMessageHelper;
import com.talsatix.chat.StickerMessageItem;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;
import com.talsatix.ui.PagerSlidingTabStrip;
import com.talsatix.util.PermissionUtils;
import com.tortanor.ui.BaseKandyActivity;
import com.tortanor.ui.StickersMarketActivity;
import com.tortanor.ui.TimeLineActivity;

import java.util.ArrayList;
import java.util.List;

public class ChatStickersHelper extends BasePopupWindow implements StickersUpdatable, StickerManager.StickerSelectionListenerHolder {
    @NonNull
    private StickerSelectionListener stickerSelectionListener = new StickerSelectionListener() {
        @Override
        public void onStickerSelected(@NonNull Sticker sticker) {
            LogManager.logger.debug(TAG + ":onStickerSelected: " + "stickerPackageId: " + "stickerPackageId:" + sticker.getPackageId() + " stickerId:" + sticker.getStickerId());

            StickerMessageItem stickerMessageItem = new StickerMessageItem(sticker.getPackageId(), sticker.getStickerId(), sticker.getImageUuid());

            ArrayList<ChatMessageItem> list = new ArrayList<>();
            list.add(stickerMessageItem);
            chatListener.sendMediaList(list);

            stickerManager.updateSticker(sticker.getPackageId(), sticker.getStickerId());
            adapter.refreshRecentPage();
        }
    };
    /**
     * Read once when the helper is built; a later change to the feature flag is seen only by a new
     * helper.
     */
    private final boolean stickersEnabled = FeatureConfig.getBoolean2("feature_enable_stickers");
    private StickerManager stickerManager = KandyApplication.getInstance().getStickers();
    private CompoundButton stickersToggle;
    private View popupView;
    private StickersPagerAdapter adapter;
    private ViewPager pager;
    private View progressView;
    private View emptyLabel;
    private PagerSlidingTabStrip tabs;
    private TextView marketButtonText;
    private RichMessageHelper.ChatHost chatListener;
    protected static final String TAG = "b";

    public ChatStickersHelper(@NonNull final Context context, @NonNull ViewGroup parent, RichMessageHelper.ChatHost chatListener) {
        // Looked up in the parent before initViews runs, because initViews sets this toggle's
        // visibility.
        stickersToggle = (CompoundButton) parent.findViewById(R.id.stickers);
        this.chatListener = chatListener;
        initViews(context, parent);
    }

    private void initViews(@NonNull final Context context, @NonNull ViewGroup parent) {
        LogManager.logger.debug("ChatStickersHelper:initViews");
        // Inflated with no parent; createContentView returns it as this window's content.
        popupView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.stickers_popup, null);

        progressView = popupView.findViewById(R.id.stickers_popup_progress);
        emptyLabel = popupView.findViewById(R.id.stickers_empty_label);
        pager = (ViewPager) popupView.findViewById(R.id.stickers_pager);
        tabs = (PagerSlidingTabStrip) popupView.findViewById(R.id.sticker_tabs);
        tabs.updateTabMargins();

        View button = popupView.findViewById(R.id.stickers_market_button);
        marketButtonText = (TextView) button.findViewById(R.id.stickers_market_button_text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The market opens only when the permission call returns true; otherwise this tap
                // does nothing further.
                if (PermissionUtils.checkAndRequestPermissions(KandyApplication.getInstance().getRecentActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        8008)) {
                    openMarket(context);
                }
            }
        });
        adapter = new StickersPagerAdapter(context, stickerManager);
        pager.setAdapter(adapter);
        tabs.setViewPager(pager);

        stickersToggle.setVisibility(View.VISIBLE);
        // Starts in the no-packages state: the progress view while the manager is still
        // initializing or downloading, otherwise the empty label, until update() supplies
        // packages.
        showPackages(null);
    }

    public static void openMarket(@NonNull final Context context) {
        // The context must be a BaseKandyActivity or this cast throws ClassCastException; the
        // market activity is started for a result with request code 3.
        BaseKandyActivity activity = (BaseKandyActivity) context;
        Intent intent = new Intent(context, StickersMarketActivity.class);
        activity.startActivityForResult(intent, 3);
    }

    @Override
    public final void bindFocus(@NonNull final PanelSelector panelSelector) {
        // Each tap on the toggle passes this panel to the selector.
        stickersToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                panelSelector.selectPanel(ChatStickersHelper.this);
            }
        });
    }

    @Override
    protected final View createContentView() {
        return popupView;
    }

    @Override
    public final void onPause() {
        LogManager.logger.debug("ChatStateHelper:registerStickersSelectionListener()");
        // Registers the tap listener and adds this helper as a manager update listener; the market
        // button text and the package list are then refreshed.
        if (adapter != null) {
            adapter.registerListener(stickerSelectionListener);
        }
        stickerManager.addUpdateListener(this);
        // Once the first package has been downloaded, the market button loses its text label;
        // before that, it shows the go-to-market string.
        boolean isFirstPackDownloaded = KandyApplication.getInstance().getStartPreferences().getBoolean("is_first_sticker_package_downloaded", false);
        if (isFirstPackDownloaded) {
            marketButtonText.setVisibility(View.GONE);
        } else {
            marketButtonText.setText(R.string.stickers_go_to_market);
        }
        update();
    }

    @Override
    public final void onResume() {
        LogManager.logger.debug("ChatStateHelper:unregisterStickersSelectionListener()");
        // Undoes the registrations made in onPause, so manager updates and sticker taps stop
        // reaching this helper.
        if (adapter != null) {
            adapter.unregisterListener(stickerSelectionListener);
        }
        stickerManager.removeUpdateListener(this);
    }

    @Override
    public final void showKeyboard(int keyboardHeight) {
        super.showKeyboard(keyboardHeight);
        // Keeps the toggle checked while the panel is shown and unchecked after hideKeyboard.
        stickersToggle.setChecked(true);
    }

    @Override
    public final void hideKeyboard(PanelSelector panelSelector, int previousKeyboardHeight) {
        super.hideKeyboard(panelSelector, previousKeyboardHeight);
        stickersToggle.setChecked(false);
    }

    @Override
    public final void onItemChanged(@NonNull final PanelSelector panelSelector, @NonNull final ChatScreen currentChatScreen) {
        // Stickers are only offered in fring chats
        boolean enabled = stickersEnabled && currentChatScreen.isAllFringers()
                && currentChatScreen.getMode() == TimeLineActivity.TextingMethod.FRING_CHAT;

        // Example: with the flag on, isAllFringers true and mode FRING_CHAT, the toggle shows; any
        // one of these false hides it.
        if (enabled) {
            stickersToggle.setVisibility(View.VISIBLE);
        } else {
            stickersToggle.setVisibility(View.GONE);
            // If the toggle is hidden while this panel is the selected one, selectPanel is called
            // with this panel, the same call a toggle tap makes.
            if (panelSelector.isPanelSelected(this)) {
                panelSelector.selectPanel(this);
            }
        }
    }

    @Override
    public void update() {
        // Loads only POPUP_VISIBLE packages. The task is inner to stickerManager and hands them to
        // showPackages.
        StickerManager.GetPackagesTask loadPackagesTask = stickerManager.new GetPackagesTask(StickerManager.PackageType.POPUP_VISIBLE,
                new StickerManager.PackagesCallback() {
                    @Override
                    public void onPackagesLoaded(List<StickerPackage> packages) {
                        showPackages(packages);
                    }
                });
        // showPackages is reached only through the callback handed to this task, and each update()
        // call builds and runs a new task.
        loadPackagesTask.execute();
    }

    @Override
    public final void showPackages(@Nullable List<StickerPackage> packs) {
        // Non-empty list: the packages go to the adapter, the pager shows and both status views
        // hide; updateTabs follows every adapter change so the tab strip matches the pages.
        if (packs != null && !packs.isEmpty()) {
            adapter.setPackages(packs);

            pager.setVisibility(View.VISIBLE);
            tabs.updateTabs();

            progressView.setVisibility(View.GONE);
            emptyLabel.setVisibility(View.GONE);
            return;
        }

        // Null or empty list with the manager initialized and not downloading means there is
        // nothing to show, so the empty label appears; e.g. null with isInitialized true and
        // isDownloading false.
        if (stickerManager.isInitialized() && !stickerManager.isDownloading()) {
            pager.setVisibility(View.INVISIBLE);
            adapter.clearPackages();
            tabs.updateTabs();

            progressView.setVisibility(View.GONE);
            emptyLabel.setVisibility(View.VISIBLE);
            return;
        }
        // Otherwise packages may still arrive, so the progress view shows, e.g. null while
        // isDownloading is true; INVISIBLE keeps the pager's layout space.
        pager.setVisibility(View.INVISIBLE);
        adapter.clearPackages();
        tabs.updateTabs();

        progressView.setVisibility(View.VISIBLE);
        emptyLabel.setVisibility(View.GONE);
    }

    /**
     * Callback for a tapped sticker; the helper's own instance sends the sticker to the chat.
     */
    public interface StickerSelectionListener {
        void onStickerSelected(Sticker sticker);
    }
}

/*
 * Edits message settings: saving media to the gallery, when to auto-download media, and the size
 * of message text. The values live in the application's start SharedPreferences. onResume calls
 * deployPrefs to load them into the views, and the listeners write each change back at once with
 * commit. The download choice is also passed to the chat service, and the gallery choice creates
 * or removes a .nomedia file in the images folder. FeatureConfig flags hide the gallery row, the
 * text-size section and the hint texts. startUI looks views up by id, so it must run after
 * setContentView.
 */
package com.tortanor.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixroto.kandy.api.KandySdk;
import com.ixroto.kandy.api.services.d.DownloadPolicy;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.config.FeatureConfig;
import com.talsatix.helpers.FileHelper;
import com.talsatix.log.LogManager;
import com.talsatix.ui.menu.MenuActivity;
import com.talsatix.ui.topbar.NavigationMenuFragment;

import java.io.File;
import java.io.IOException;

public class MessageSettingsActivity extends MenuActivity{

    /**
     * The stored size is this base plus the seek bar progress; progress 4 gives 18 sp, and
     * initTextSizeViews turns 18 back into progress 4.
     */
    private static final int MIN_TEXT_SIZE_SP = 14;
	@Nullable
    private CompoundButton mMediaStorageSwitch;
    @Nullable
    private TextView mMessageTitleTextView, mMediaTitleTextView,
    					mDownlaodTitleTextView, mSaveToGalleryTextView,
    					mSaveToGalleryHintTextView, mDownloadHintTextView,
    					mDownloadAutoTextView, mDownloadWifiTextView,
    					mDownloadManualTextView;
	@Nullable
    private RadioButton mDownloadAutoRadioButton, mDownloadWifiRadioButton, mDownloadmanualRadioButton;
	@Nullable
    private View mDownloadAuto, mDownloadWifi, mDownloadManual;

    @Nullable
    private LinearLayout mMessageTextLayout;
    @Nullable
    private RelativeLayout mTextSizeLayout;
    @Nullable
    private SeekBar mTextSizeSeekBar;
    @Nullable
    private TextView mSampleTextView;
    @Nullable
    private View mAaLayout;
    
    /**
     * Assigned in onCreate before any listener or deployPrefs can use it.
     */
    @Nullable
    private SharedPreferences mPrefs = null;

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        mPrefs = KandyApplication.getInstance().getStartPreferences();
        setContentView(R.layout.message_settings);
        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // The drawer is set up only when the layout contains a navigation view.
        if (navigationView != null) {
            setupDrawerContent(navigationView);
        }
        startUI();
    }
	
    private void startUI(){
        mMediaStorageSwitch =  (CompoundButton) findViewById(R.id.mediaSwitch);

        // Uses the same flag as initListeners, so a hidden gallery row also gets no switch
        // listener.
        if (!FeatureConfig.getBoolean2("message_setting_save_gallery_selection")){
            findViewById(R.id.MediaItem).setVisibility(View.GONE);
        }
        mMessageTextLayout = (LinearLayout) findViewById(R.id.message_text_layout);
        mMessageTitleTextView = (TextView) findViewById(R.id.txtMessageTitle);
        mMediaTitleTextView = (TextView) findViewById(R.id.txtMediaTitle);
        mDownlaodTitleTextView = (TextView) findViewById(R.id.txtDownloadTitle);
        mSaveToGalleryTextView = (TextView) findViewById(R.id.txtSave);
        mSaveToGalleryHintTextView = (TextView) findViewById(R.id.txtSaveHint);
        mDownloadHintTextView = (TextView) findViewById(R.id.txtDownloadHint);

        mDownloadAutoTextView = (TextView) findViewById(R.id.txtMediaAll);
        mDownloadWifiTextView = (TextView) findViewById(R.id.txtMediaWiFi);
        mDownloadManualTextView = (TextView) findViewById(R.id.txtMediaManual);
        
        mDownloadAutoRadioButton = (RadioButton) findViewById(R.id.mediaAll);
        mDownloadWifiRadioButton = (RadioButton) findViewById(R.id.mediaWifi);
        mDownloadmanualRadioButton = (RadioButton) findViewById(R.id.mediaManual);
        
        mDownloadAuto = findViewById(R.id.mediaAllItem);
        mDownloadWifi = findViewById(R.id.mediaWifiItem);
        mDownloadManual = findViewById(R.id.mediaManualItem);
        mTextSizeLayout = (RelativeLayout) findViewById(R.id.settings_text_size_layout);
        mTextSizeSeekBar = (SeekBar) findViewById(R.id.editTextSizeSeekBar);
        mSampleTextView = (TextView) findViewById(R.id.sampleTextView);
        mAaLayout = findViewById(R.id.aALayout);
        // Runs once after the first layout, when getBottom() of the sample text is known, and
        // places the Aa view relative to it. The listener then removes itself, so later layouts
        // don't move the view again.
        mAaLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mAaLayout.getLayoutParams();
                layoutParams.topMargin = mSampleTextView.getBottom() - toPixels(10);
                mAaLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                mAaLayout.requestLayout();

            }
        });
        // Hides the whole text-size section, including the seek bar, when the flag is off.
        if (!FeatureConfig.getBoolean2("featureShow_message_text_settings")){
            mMessageTextLayout.setVisibility(View.GONE);
            mMessageTitleTextView.setVisibility(View.GONE);
            mTextSizeLayout.setVisibility(View.GONE);
        }
        
        if (!FeatureConfig.getBoolean2("featureShow_message_settings_hint_text")){
            mSaveToGalleryHintTextView.setVisibility(View.GONE);
            mDownloadHintTextView.setVisibility(View.GONE);
        }

        initListeners();
        setFonts();
    }
    
    private void setFonts(){
        // Section titles get the header font, and every other label uses the list font loaded
        // below.
        Typeface font = KandyApplication.getInstance().getFont(
                R.string.font_settings_item_header_list);
        mMessageTitleTextView.setTypeface(font);
        mMediaTitleTextView.setTypeface(font);
        mDownlaodTitleTextView.setTypeface(font);
        font = KandyApplication.getInstance().getFont(
                R.string.font_settings_item_list);
        mMediaStorageSwitch.setTypeface(font);
        mSaveToGalleryTextView.setTypeface(font);
        mSaveToGalleryHintTextView.setTypeface(font);
        mDownloadHintTextView.setTypeface(font);
        mDownloadAutoTextView.setTypeface(font);
        mDownloadWifiTextView.setTypeface(font);
        mDownloadManualTextView.setTypeface(font);
    }
    
    private void initListeners(){
        // Same flag as the row hiding in startUI.
        if (FeatureConfig.getBoolean2("message_setting_save_gallery_selection")){
            mMediaStorageSwitch
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton button,
                                                     boolean isChecked) {
                            changeMediaStorageState(isChecked);
                        }
                    });
        }
        // Each whole row is clickable and maps to its radio button's id, so the three rows pass
        // through one method.
        mDownloadAuto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                changeDownloadState(mDownloadAutoRadioButton.getId());
            }
        });
        mDownloadWifi.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                changeDownloadState(mDownloadWifiRadioButton.getId());
            }
        });
        mDownloadManual.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                changeDownloadState(mDownloadmanualRadioButton.getId());
            }
        });
        // Touches on the radio button are forwarded to its row and consumed, so the button never
        // toggles itself; checking happens only through changeDownloadState.
        mDownloadAutoRadioButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                mDownloadAuto.onTouchEvent(event);
                return true;
            }
        });
        mDownloadmanualRadioButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                mDownloadManual.onTouchEvent(event);
                return true;
            }
        });
        mDownloadWifiRadioButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                mDownloadWifi.onTouchEvent(event);
                return true;
            }
        });

        // onProgressChanged also fires when initTextSizeViews calls setProgress, because fromUser
        // is ignored; that path writes the same size back to preferences.
        mTextSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
             
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
             
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Updates the preview with the same size that is stored on the next line.
                mSampleTextView.setTextSize(MIN_TEXT_SIZE_SP+progress);
                changeTextSize(MIN_TEXT_SIZE_SP+progress);
            }
        });
    }
    
    
    private void changeMediaStorageState(boolean state) {
        // commit writes synchronously, so the value is on disk before the file work below.
        final SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean("save_to_gallery", state);
        editor.commit();
        // A .nomedia file hides the folder's media from the system gallery, so saving to the
        // gallery means deleting it and not saving means creating it.
        File nomedia = FileHelper.createMediaFileDefault(FileHelper.FolderType.IMAGES, ".nomedia");
        // On failure the preference stays saved, but the file is untouched and no scan broadcast
        // is sent.
        if(nomedia==null){
            LogManager.debug("MessageSettingsActivity:changeMediaStorageState failed to create file");
            return;
        }
        if(state){
            nomedia.delete();
        } else{
            try {
                // A failed create is only printed; the scan broadcast is still sent.
                nomedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Asks the media scanner to rescan the .nomedia path so the gallery reflects the change.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(nomedia));
        KandyApplication.getInstance().getAppContext().sendBroadcast(intent);
    }
    
    private void changeDownloadState(int id) {
        // The radio buttons are updated before anything is stored.
        changeDownloadButtonState(id);
        final SharedPreferences.Editor editor = mPrefs.edit();
        // Each mode is stored as its a_2 value and also passed to KandySdk.getServices().getChat().a().a. An unmatched
        // id stores nothing, but the buttons have already been unchecked.
        if (id == R.id.mediaAll) {
            LogManager.info("MessageSettingsActivity changeDownloadStatemediaAll");
            editor.putInt("auto_download", DownloadPolicy.ALL.getValue());
            KandySdk.getServices().getChat().a().a(DownloadPolicy.ALL);
        } else if (id == R.id.mediaWifi) {
            LogManager.info("MessageSettingsActivity changeDownloadStatemediaWifi");
            editor.putInt("auto_download", DownloadPolicy.WIFI.getValue());
            KandySdk.getServices().getChat().a().a(DownloadPolicy.WIFI);
        } else if (id == R.id.mediaManual) {
            LogManager.info("MessageSettingsActivity changeDownloadStatemediaManual");
            editor.putInt("auto_download", DownloadPolicy.NONE.getValue());
            KandySdk.getServices().getChat().a().a(DownloadPolicy.NONE);
        }

        editor.commit();
    }
    
    private void changeDownloadButtonState(int id) {
        // Exactly one button ends up checked when the id matches one of them; an unknown id leaves
        // all three unchecked.
        mDownloadAutoRadioButton.setChecked(mDownloadAutoRadioButton.getId() == id);
        mDownloadWifiRadioButton.setChecked(mDownloadWifiRadioButton.getId() == id);
        mDownloadmanualRadioButton.setChecked(mDownloadmanualRadioButton.getId() == id);
    }
    
    private void changeTextSize(int size) {
        final SharedPreferences.Editor editor = mPrefs.edit();
        // Stores the size in sp, not the seek bar progress.
        editor.putInt("message_setting_font_size", size);
        editor.commit();
    }
    
    private void initTextSizeViews(int textSize) {
        mSampleTextView.setTextSize(textSize);
        // Reverses the offset from the seek bar listener: a stored 18 becomes progress 4.
        mTextSizeSeekBar.setProgress(textSize - MIN_TEXT_SIZE_SP);
        // On versions before Honeycomb the thumb offset is set to -1.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
          mTextSizeSeekBar.setThumbOffset(-1);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        deployPrefs();
    }
    
    private void deployPrefs() {
        // FeatureConfig supplies the defaults whenever nothing has been stored yet.
        final int defaultFontSize = FeatureConfig.getInt("message_setting_font_size");
        initTextSizeViews(mPrefs.getInt("message_setting_font_size", defaultFontSize));

        final boolean defaultSaveGallery = FeatureConfig.getBoolean2("message_setting_save_gallery");
        boolean isSaveToGallery = mPrefs.getBoolean("save_to_gallery", defaultSaveGallery);
        mMediaStorageSwitch .setChecked(isSaveToGallery);

        final int defaultDownload = FeatureConfig.getInt("message_setting_auto_download");
        int autoDownload = mPrefs.getInt("auto_download", defaultDownload);
        // Only updates the radio buttons. It does not write preferences or call KandySdk.
        changeDownloadButtonState(getRadioButtonId(autoDownload));
    }

    /**
     * Any value that is neither ALL nor WIFI, including an unknown one, maps to the manual button.
     */
    private int getRadioButtonId(int autoDownload) {
        if(autoDownload == DownloadPolicy.ALL.getValue()){
            return R.id.mediaAll;
        } else if(autoDownload == DownloadPolicy.WIFI.getValue()){
            return R.id.mediaWifi;
        }

        return R.id.mediaManual;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void setTopMenu() {
        super.setTopMenu();
        // Sets the activity title and the title fragment to the same text.
        setTitle(getString(R.string.more_setting_messages));
        mTitleFragment.setTitle(getString(R.string.more_setting_messages));
    }
    
    @NonNull
    @Override
    protected NavigationMenuFragment.MenuSection getSectionName() {
        return NavigationMenuFragment.MenuSection.MESSAGE_SETTINGS;
    }

    @Override
    protected void setActionBar() {
        super.setActionBar();
        // Shows the up arrow; its tap is handled as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        // Up finishes with RESULT_OK, the same result as a back press.
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_OK);
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public void onBackPressed() {
        // The result is set before super, because the superclass call finishes the activity.
        setResult(RESULT_OK);
        super.onBackPressed();
    }
}

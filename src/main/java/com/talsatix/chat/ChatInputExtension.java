/*
 * Builds an emoji popup for a chat input: a tab strip and a swipeable set of emoji grid pages kept
 * in step, plus a backspace button, all editing the given EditText. When the feature flag is off,
 * the constructor only hides the emoji button, so no popup is built and createContentView returns
 * null. Clicks on the emoji button reach the PanelSelector only after bindFocus has been called.
 */
package com.talsatix.chat;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.talsatix.R;
import com.talsatix.config.FeatureConfig;
import com.talsatix.emojikeyboard.EmojiDrawables;
import com.talsatix.emojikeyboard.EmojiGridAdapter;
import com.talsatix.emojikeyboard.EmojiPagerAdapter;
import com.talsatix.log.LogManager;

public final class ChatInputExtension extends BasePopupWindow {

	private final Context context;
	private final EditText inputField;
	private View emojiButton;
	private View popupView;
	private ViewPager emoticonsPager;
	private TabHost tabHost;
	
	/**
	 * Tabs only serve as page indicators while the grids live in the ViewPager, so each tab gets a
	 * zero-size placeholder as its required content.
	 */
	private final class EmptyTabContentFactory implements TabHost.TabContentFactory {
		@SuppressWarnings("synthetic-access")
		@NonNull
		@Override
		public View createTabContent(String tag) {
			View v = new View(context);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}
	
	public ChatInputExtension(Context context, @NonNull ViewGroup rootView, EditText inputField) {
		this.context = context;
		this.inputField = inputField;
		
		// Kept even when the feature is off, since bindFocus still attaches its click listener to
		// it.
		emojiButton = rootView.findViewById(R.id.emoji);
		
		// Hide the emoji button when the emoji keyboard feature is disabled.
		if (!FeatureConfig.getBoolean2("featureShow_emoji_keyboard")) {
			LogManager.logger.debug("ChatBaseActivity:initEmojiPopup igonred FEATURE_SHOW_EMOJI_KEYBOARD=FALSE ");
			emojiButton.setVisibility(View.GONE);
			return;
		}
		
		popupView = LayoutInflater.from(this.context).inflate(R.layout.emoticons_popup, null);
		emoticonsPager = (ViewPager) popupView.findViewById(R.id.emoticons_pager);
		tabHost = (TabHost) popupView.findViewById(android.R.id.tabhost);
		
		// Swiping selects the tab at the same index and tapping a tab selects the page at that
		// index, so tab order must match the adapter's page order; the echo ends because TabHost
		// ignores a request for the tab that is already current.
		emoticonsPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
        	
        	@SuppressWarnings("boxing")
			@Override
			public void onPageSelected(int position) {
        		tabHost.setCurrentTab(position);
        	}
        });
        
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
        	
        	@Override
        	public void onTabChanged(String tabId) { 
        		emoticonsPager.setCurrentItem(tabHost.getCurrentTab());
        	}
        });
			
        
        // Pages within three positions of the current one stay built instead of being recreated
        // while swiping.
        emoticonsPager.setOffscreenPageLimit(3);
                
        EmojiPagerAdapter emojiadapter = new EmojiPagerAdapter(this.context, EmojiDrawables.allIcons, new EmojiGridAdapter.EmojiClickListener() {
            
            @Override
            public void onEmojiClick(int resourceId) {
                // The resource entry name holds the code points in hex, separated by '_'
                String tmp[] = context.getResources().getResourceEntryName(resourceId).split("_");
                char[] codepoint;
                String s;
                
                // Example: a name split into three parts yields two code points joined in order,
                // any part past the third is ignored, and a code point above 0xFFFF becomes two
                // chars.
                codepoint = Character.toChars(Integer.parseInt(tmp[1], 16));
                s = new String(codepoint);
                if (tmp.length == 3) {
                    codepoint = Character.toChars(Integer.parseInt(tmp[2], 16));
                    s += new String(codepoint);
                }
                // With text selected, the emoji goes in before the selection rather than replacing
                // it.
                inputField.getText().insert(inputField.getSelectionStart(), s.toString());
            }
        });
        emoticonsPager.setAdapter(emojiadapter);
        
        // TabHost needs setup() before tabs can be added when it is not hosted by a TabActivity.
        tabHost.setup();
        // Each tab icon comes from the icon array at the tab's own index, matching its page.
        addEmojiTab("SMILYES", EmojiDrawables.allIcons[0][0]);
        addEmojiTab("NATURE", EmojiDrawables.allIcons[1][7]);
        addEmojiTab("OTHER", EmojiDrawables.allIcons[2][5]);
        addEmojiTab("VEHICLE", EmojiDrawables.allIcons[3][9]);
        addEmojiTab("SIGNS", EmojiDrawables.allIcons[4][0]);
        	
        ImageView backSpace = new ImageView(this.context); 
        // 12dp in pixels for this screen, e.g. 24 px at a density of 2.0.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, this.context.getResources()
            .getDisplayMetrics());
        backSpace.setPadding(pad, pad, pad, pad); 
        backSpace.setBackgroundColor(0xff1C2F2F);
        backSpace.setImageResource(android.R.drawable.ic_input_delete);
        // Zero width and weight 1 let the backspace button share the strip's width with the tabs.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,1); 
        
        
        tabHost.getTabWidget().addView(backSpace, lp);
        backSpace.setOnClickListener(new View.OnClickListener() {
        	@SuppressWarnings("synthetic-access")
			@Override
	    	public void onClick(View v) {
	    		// The delete key press is handled by the EditText itself, removing the character
	    		// before the cursor or the selected text.
	    		KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
	    		inputField.dispatchKeyEvent(event);
	    	}
	    });
        
	}
	
	private void addEmojiTab(String title, int icon) {
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(title);
        tabSpec.setIndicator("", context.getResources().getDrawable(icon));
        tabSpec.setContent(new EmptyTabContentFactory());
        tabHost.addTab(tabSpec);
    }

    @Override
	protected View createContentView() {
    	return popupView;
	}

	@Override
	public void onItemChanged(PanelSelector selector,
			ChatScreen chatScreen) {}

	@Override
	public void bindFocus(@NonNull final PanelSelector panelSelector) {
		this.emojiButton.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void onClick(View v) {
				panelSelector.selectPanel(ChatInputExtension.this);
			}
		});
	}

    @Override
    public void onPause() {}

    @Override
    public void onResume() {}

}

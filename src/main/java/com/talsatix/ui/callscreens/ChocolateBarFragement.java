/*
 * A page fragment for the call screen menu. newInstance sets the page number, onSaveInstanceState
 * stores it, and onCreateView restores it from the saved bundle before inflating the layout for
 * page 0 or 1. For page 0, a native-contacts layout is chosen when the feature value
 * "contacts_actionMode" is "native". Once the view exists, onViewCreated tells the hosting
 * CallScreenActivity which page finished, unless that activity is finishing.
 */
package com.talsatix.ui.callscreens;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talsatix.R;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;
import com.tortanor.ui.CallScreenActivity;

public class ChocolateBarFragement extends Fragment {

	@NonNull static public String fragmentKey = "FragmentKey";
	@NonNull static public String pageNumberKey= "page_number";

	/**
	 * Android recreates fragments through this public no-argument constructor, so page starts at 0
	 * until onCreateView reads the saved bundle.
	 */
	public ChocolateBarFragement(){
		LogManager.logger.debug( "ChocolateBarFragement()");
	}
	
	int page;
	private ChocolateBarFragement(int page){
		this();
		LogManager.logger.debug( "ChocolateBarFragement(page="+page);
		this.page= page;
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		LogManager.logger.debug( "ChocolateBarFragement():onCreate = " + page);
	}
	
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
	    super.onSaveInstanceState(outState);
	    outState.putInt(pageNumberKey, page);
	}
	
	@Override
	public View onCreateView(@NonNull
			LayoutInflater inflater, ViewGroup container, @Nullable
			Bundle savedInstanceState) {

		View view=null;

		// Without this restore, a recreated fragment would always show page 0.
		if(savedInstanceState != null)
		{
			page = savedInstanceState.getInt(pageNumberKey);
		}


		// Page 1 inflates the page_3 layout; any other value only logs an error and returns a null
		// view.
		switch(page){
		case 0:
			LogManager.logger.debug( "ChocolateBarFragement:onCreateView: page = " + page);	
			if(FeatureConfig.getString("contacts_actionMode").equals("native")) {
				view = inflater.inflate(R.layout.active_call_chocolate_bar_native_contact_frag_layout_page_1, container,false);
			}else {
				view = inflater.inflate(R.layout.active_call_chocolate_bar_frag_layout_page_1, container,false);
			}
			break;
		case 1:
			LogManager.logger.debug("ChocolateBarFragement:onCreateView: page = " + page);
			view = inflater.inflate(R.layout.active_call_chocolate_bar_frag_layout_page_3, container,false);
			break;
		default:
			LogManager.logger.error( "ChocolateBarFragement(): page = default");
			break;
		}
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The cast expects the host to be CallScreenActivity; getActivity is null once the
		// fragment is detached, which the check below covers.
		CallScreenActivity callScreen = (CallScreenActivity)getActivity();
		if(callScreen != null && !callScreen.isFinishing() ){
			callScreen.onFinishCreateMenuFragment(page);
		}
	}
	@NonNull
	public static Fragment newInstance(int page) {
		ChocolateBarFragement frag = new ChocolateBarFragement(page);
		LogManager.logger.debug( "ChocolateBarFragement:newInstance: page = " + page);
		return frag;
	}
}

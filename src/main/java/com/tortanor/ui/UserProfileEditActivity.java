/*
 * Reuses the profile screen's contact resolution but shows a contact edit fragment and an
 * edit-only menu.
 */
package com.tortanor.ui;

import android.support.annotation.Nullable;
import android.view.Menu;

import com.talsatix.R;
import com.talsatix.log.LogManager;
import com.talsatix.ui.frag.ContactInfoEditFragment;

public class UserProfileEditActivity extends UserProfileActivity {
	@Nullable
	private ContactInfoEditFragment mContactInfoEditFragment;

	
	@Override
    protected void buildUI() {
		LogManager.logger.debug("UserProfileActivity:BuildUI");
		this.setContentView(R.layout.contact_info_activity);
 
        setTopMenu();
        
         // The fragment is looked up by its class-name tag, so after recreation it is reused; a
         // new one is added under that tag.
         mContactInfoEditFragment =   (ContactInfoEditFragment) getSupportFragmentManager().findFragmentByTag(ContactInfoEditFragment.class.getName());
         if (mContactInfoEditFragment == null){
        	 mContactInfoEditFragment = new ContactInfoEditFragment(mContact);
     		getSupportFragmentManager().beginTransaction().
     	    	add(R.id.frag_user_info_place_holder, mContactInfoEditFragment,ContactInfoEditFragment.class.getName()).commit();
         }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	        // Inflate the menu; this adds items to the action bar if it is present.
	        getMenuInflater().inflate(R.menu.edit_contact_menu, menu);
	        // None of the superclass's menu logic runs; only edit_contact_menu is shown.
	        return true;
	    }
}

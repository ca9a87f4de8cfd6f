/*
 * Shows the font size editor by placing an EditFontSizeFragment into the activity's root layout.
 */
package com.tortanor.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.talsatix.R;
import com.talsatix.ui.frag.EditFontSizeFragment;

public class EditFontSizeActivity extends FragmentActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_font_size);
        // On recreation the fragment manager restores the fragment, so adding it only on a fresh
        // start avoids a duplicate.
        if (savedInstanceState == null) {
            EditFontSizeFragment fragment = new EditFontSizeFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.rootLayout, fragment).commit();
        }
    }
}

/*
 * Lets the user preview a text size: a SeekBar drives the size of a sample TextView. Nothing in
 * this code saves the chosen size or passes it on.
 */
package com.talsatix.ui.frag;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talsatix.R;

public class EditFontSizeFragment extends Fragment implements View.OnClickListener {

    TextView sampleText;
    
    private SeekBar seekBar;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the XML root's layout params aren't resolved against a
        // container.
        View rootView = inflater.inflate(R.layout.edit_text_size_fragment, null, false);

        seekBar = (SeekBar)rootView.findViewById(R.id.editTextSizeSeekBar);

        sampleText = (TextView)rootView.findViewById(R.id.sampleTextView);

        // The start values match the listener's mapping: progress 4 plus 16 gives the same 20 as
        // the initial text size.
        sampleText.setTextSize(20.0F);
        seekBar.setProgress(4);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        	seekBar.setThumbOffset(-1);
        }
        
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The text size is progress plus 16 in scaled pixels, since setTextSize(float)
                // uses sp. Progress 0 gives 16sp, and each step adds one.
                sampleText.setTextSize(progress + 16);
            }
        });

        return rootView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }
    
    @Override
    public void onClick(View view) {
    }
}

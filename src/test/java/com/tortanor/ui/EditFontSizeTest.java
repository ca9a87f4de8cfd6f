package com.tortanor.ui;

import static org.junit.Assert.assertEquals;

import android.widget.SeekBar;
import android.widget.TextView;

import com.talsatix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 57: moving the font-size bar resizes the sample text (16 sp plus the bar's position). */
@RunWith(RobolectricTestRunner.class)
public class EditFontSizeTest {

    @Test
    public void seekBarSetsTheSampleTextSize() {
        EditFontSizeActivity activity = Robolectric.setupActivity(EditFontSizeActivity.class);
        ((SeekBar) activity.findViewById(R.id.editTextSizeSeekBar)).setProgress(10);
        TextView sample = (TextView) activity.findViewById(R.id.sampleTextView);
        assertEquals(26 * activity.getResources().getDisplayMetrics().scaledDensity, sample.getTextSize(), 0.01f);
    }
}

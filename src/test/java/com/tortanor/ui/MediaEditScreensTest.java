package com.tortanor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;

import com.talsatix.R;
import com.talsatix.helpers.FileHelper;
import com.talsatix.ui.ImageFilterFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** Jobs 60 and 61: the image filter screen hands the picked filter on with the image; the video trimming screen opens. */
@RunWith(RobolectricTestRunner.class)
public class MediaEditScreensTest {

    @Test
    public void pickedFilterGoesOnWithTheImage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FileHelper.getAppMainFolder().mkdirs(); // made by the media path that leads to this screen
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageFilterActivity.class).putExtra("file_uri", Uri.fromFile(image));
        ImageFilterActivity screen = Robolectric.buildActivity(ImageFilterActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = (GridView) screen.findViewById(R.id.filterGrid);
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        screen.findViewById(R.id.filterApplyButton).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra(ImageFilterFragment.positionKey, -1));
        assertNotNull(next.getStringExtra(ImageFilterFragment.preProcessedImagePathKey));
    }

    @Test
    public void videoTrimmingScreenOpensItsTrimmer() {
        VideoTrimmingActivity screen = Robolectric.buildActivity(VideoTrimmingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(screen.getSupportFragmentManager().findFragmentById(R.id.rootVidepTrimmingLayout));
    }
}

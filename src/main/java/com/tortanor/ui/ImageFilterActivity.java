/*
 * Decodes the image at the file_uri intent extra into a downsampled bitmap and hands it to an
 * ImageFilterFragment placed in the root layout. The sample size comes from ChatManager, and if
 * decoding runs out of memory it retries once at twice that factor. When the file cannot be opened
 * or another exception escapes, no fragment is added and the screen stays empty.
 */
package com.tortanor.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.ChatManager;
import com.talsatix.log.LogManager;
import com.talsatix.ui.ImageFilterFragment;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class ImageFilterActivity extends FragmentActivity {
    /**
     * Source image URI from the launching intent; null if the extra is absent.
     */
    Uri fileUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_filter);

        Intent intent = getIntent();
        fileUri = intent.getParcelableExtra("file_uri");
        try {
            Bitmap bitmap;

            // Setup bitmap options
            BitmapFactory.Options options = new BitmapFactory.Options();

            // Resize to fit large images
            options.inSampleSize = ChatManager.getSampleSize(fileUri);

            try {
                InputStream inputStream = KandyApplication.getInstance()
                        .getAppContext()
                        .getContentResolver()
                        .openInputStream(fileUri);
                try {
                    bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                } finally {
                    inputStream.close();
                }
            } catch (FileNotFoundException e) {
                LogManager.logger.error("MediaViewActivity : oncreate failed to create image");
                e.printStackTrace();
                // Returning here leaves the empty layout on screen without a fragment.
                return;
            } catch (OutOfMemoryError e) {
                LogManager.logger
                        .warn("MediaViewActivity: onCreate out of memory - decreasing bitmap size");
                // Doubling the factor quarters the pixel count again: 2 becomes 4, so 4000x3000
                // decodes to 1000x750. A second out-of-memory error is not caught in this method.
                options.inSampleSize = 2 * ChatManager.getSampleSize(fileUri);
                InputStream inputStream = KandyApplication.getInstance()
                        .getAppContext()
                        .getContentResolver()
                        .openInputStream(fileUri);
                try {
                    bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                } finally {
                    inputStream.close();
                }
            }

            ImageFilterFragment fragment = new ImageFilterFragment(bitmap);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.rootImageFilterLayout, fragment)
                    .commit();
        } catch (Exception e) {
            LogManager.logger.error("ImageFilterActivity: onCreate failed to set up image filter: " + e);
        }
    }
}

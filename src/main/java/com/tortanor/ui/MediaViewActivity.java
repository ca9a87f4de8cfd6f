/*
 * Previews an image or video before it is sent and returns the chosen media to the caller.
 * onCreate inflates the views, then decodes on the background handler and posts each view change
 * back to the UI handler. Three intent shapes are tried in turn: a preprocessed image path, which
 * may be filtered, is saved as PNG and previewed; a content URI with a MIME type, which gets an
 * image or video thumbnail; and otherwise a stored location with a media type group. Send returns
 * the URI with RESULT_OK, Cancel returns RESULT_CANCELED, and the filter button hands off to
 * ImageFilterActivity.
 */
package com.tortanor.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talsatix.ChatManager;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.chat.ChatMessageItem;
import com.talsatix.config.FeatureConfig;
import com.talsatix.dto.MediaDTO;
import com.talsatix.helpers.FileHelper;
import com.talsatix.log.LogManager;
import com.talsatix.ui.ImageFilterFragment;

import java.io.File;

public class MediaViewActivity extends KandyTitleActivity {
    @Nullable
    protected ImageView mediaPrevfiew;
    @Nullable
    protected ImageView cancelButton;
    @Nullable
    protected ImageView sendButton;
    @Nullable
    protected ImageView filterButton;
    @Nullable
    protected LinearLayout buttonsLayout;
    @Nullable
    protected FrameLayout filerButtonWrapper;
    /**
     * Intent keys and the result code shared with callers. FILE_URI is both an input extra and the
     * key of the returned URI.
     */
    public static final String MEDIA_VIEW_SHOW_ACTIONS_BUTTONS = "MEDIA_VIEW_SHOW_ACTIONS_BUTTONS";
    public static final int RESULT_SEND_MEDIA = 999;
    public static final String MIME_TYPE = "mime_type";
    public static final String MEDIA_RESULT = "media_result";
    public static final String FILE_URI = "file_uri";
    public static final String MEDIA_LOCATION = "MEDIA_LOCATION";
    public static final String MEDIA_MIME_TYPE_GROUP = "MEDIA_MIME_TYPE_GROUP";
    public static final String MEDIA_ID = "media_id";
    @NonNull
    // Saved as PNG; the extension gives the sent picture its MIME type (an unknown type is not sent).
    public static String PROCESSED_IMAGE_FILE_NAME = "proccessed_image.png";
    /**
     * Holds the unprocessed path from the intent. The path of the saved PNG lives in a local
     * variable of the same name further down.
     */
    public String filePath;
    /**
     * The URI that Send returns. It is assigned by the first two branches of the background work.
     */
    public Uri dataUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_view);
        initViews();
        // Decoding and the PNG save run here, off the UI thread. Visibility and image changes are
        // wrapped in runnables posted to the UI handler.
        KandyApplication.getInstance().getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                final Intent intentFromGallery = getIntent();
                final boolean mediaViewShowActionsButtons = intentFromGallery
                        .getBooleanExtra(MEDIA_VIEW_SHOW_ACTIONS_BUTTONS, true);
                filePath = intentFromGallery
                        .getStringExtra(ImageFilterFragment.preProcessedImagePathKey);
                if (filePath != null) {
                    setListeners();
                    if (mediaViewShowActionsButtons) {
                        KandyApplication.getInstance().getUiHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                buttonsLayout.setVisibility(View.VISIBLE);

                            }
                        });

                    }
                    KandyApplication.getInstance().getUiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // The filter button is hidden for an image that already came through
                            // the filter screen.
                            filerButtonWrapper.setVisibility(View.GONE);
                        }
                    });
                    Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                    if (intentFromGallery.hasExtra(ImageFilterFragment.positionKey)) {
                        // The position extra plus one selects the style. For example, position 0
                        // passes style 1 to changeStyle.
                        bitmap = cn.Ragnarok.BitmapFilter.changeStyle(bitmap,
                                intentFromGallery.getIntExtra(ImageFilterFragment.positionKey, 0) + 1);
                    }
                    String filePath = FileHelper.saveBitmapAsPng(bitmap, PROCESSED_IMAGE_FILE_NAME);

                    // A null path means the save failed. The screen then closes without setting a
                    // result, so the caller gets the default RESULT_CANCELED.
                    if (filePath == null) {
                        finish();
                        return;
                    }
                    // The file path is parsed as-is, so the URI has no scheme.
                    dataUri = Uri.parse(new File(filePath).toString());

                    final Bitmap finalThumbnailBitmap = bitmap;
                    KandyApplication.getInstance().getUiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            mediaPrevfiew.setImageBitmap(finalThumbnailBitmap);
                        }
                    });
                } else {
                    dataUri = intentFromGallery.getParcelableExtra(FILE_URI);
                    if (dataUri != null) {
                        final String mimeType = intentFromGallery.getStringExtra(MIME_TYPE);

                        if (mediaViewShowActionsButtons) {
                            KandyApplication.getInstance().getUiHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    buttonsLayout.setVisibility(View.VISIBLE);
                                }
                            });

                        }
                        setListeners();
                        Bitmap thumbnailBitmapTemp = null;
                        try {
                            // If no MIME type was passed, startsWith throws a
                            // NullPointerException. The catch below absorbs it and the preview
                            // stays empty.
                            if (mimeType.startsWith("image")) {
                                thumbnailBitmapTemp = ChatManager.getBitmap(dataUri);

                            } else {
                                // Anything that isn't an image is treated as video and gets a
                                // mini-kind thumbnail made from its file path.
                                thumbnailBitmapTemp = ThumbnailUtils.createVideoThumbnail(
                                        ChatManager.getFilePath(dataUri, ChatMessageItem.MediaType.VIDEO),
                                        MediaStore.Images.Thumbnails.MINI_KIND);
                            }
                        } catch (Exception e) {
                            LogManager.logger.debug("MediaViewActivity : oncreate image not found");
                        }
                        // The bitmap is set even when it is null, which leaves the image view
                        // empty.
                        final Bitmap finalThumbnailBitmap = thumbnailBitmapTemp;
                        KandyApplication.getInstance().getUiHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                mediaPrevfiew.setImageBitmap(finalThumbnailBitmap);
                            }
                        });
                    } else {
                        final String mimeTypeGroup = intentFromGallery.getStringExtra(MEDIA_MIME_TYPE_GROUP);
                        final String location = intentFromGallery.getStringExtra(MEDIA_LOCATION);
                        // MEDIA_MIME_TYPE_GROUP must name a MediaType constant, or valueOf
                        // throws. Only IMAGE gets a preview, and this branch neither shows the
                        // buttons nor attaches listeners.
                        ChatMessageItem.MediaType mediaType2 = ChatMessageItem.MediaType.valueOf(mimeTypeGroup);
                        switch (mediaType2) {
                            case IMAGE:
                                final Bitmap image = BitmapFactory.decodeFile(location);
                                KandyApplication.getInstance().getUiHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mediaPrevfiew.setImageBitmap(image);
                                    }
                                });
                                break;
                        }
                    }
                }
            }
        });
    }

    @Override
    public void initViews() {
        // initViews runs on the UI thread before the background runnable is posted, so the view
        // fields are assigned before any posted runnable reads them.
        filerButtonWrapper = (FrameLayout) findViewById(R.id.filerButtonWrapper);
        buttonsLayout = (LinearLayout) findViewById(R.id.buttonsLayout);
        mediaPrevfiew = (ImageView) findViewById(R.id.mediaViewImage);
        sendButton = (ImageView) findViewById(R.id.sendButton);
        cancelButton = (ImageView) findViewById(R.id.cancelButton);
        filterButton = (ImageView) findViewById(R.id.filterButton);
        // The initial visibility of the filter wrapper follows the feature flag. The
        // preprocessed-image branch later hides it regardless.
        if (FeatureConfig.getBoolean2("featureEnable_image_filters")) {
            filerButtonWrapper.setVisibility(View.VISIBLE);
        } else {
            filerButtonWrapper.setVisibility(View.GONE);
        }
    }

    private void setListeners() {
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent resultDataIntent = new Intent();
                // A media_item supplied by the caller is passed back unchanged alongside the URI.
                if (getIntent() != null && getIntent().hasExtra("media_item")) {
                    resultDataIntent.putExtra("media_item", (MediaDTO) getIntent().getParcelableExtra("media_item"));
                }
                // Carries the file or content URI that onCreate's background work stored.
                resultDataIntent.putExtra(FILE_URI, dataUri);
                setResult(Activity.RESULT_OK, resultDataIntent);
                finish();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent resultDataIntent = new Intent();
                // An empty result intent goes back with the cancel code.
                setResult(Activity.RESULT_CANCELED, resultDataIntent);
                finish();
            }
        });
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The filter screen, and the preview it opens, answer this screen's caller in its
                // place: this screen closes.
                final Intent intentFilter = new Intent(MediaViewActivity.this, ImageFilterActivity.class);
                // The filter screen receives the current URI under the same FILE_URI key.
                intentFilter.putExtra(MediaViewActivity.FILE_URI, dataUri);
                intentFilter.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(intentFilter);
                finish();
            }
        });
    }
}

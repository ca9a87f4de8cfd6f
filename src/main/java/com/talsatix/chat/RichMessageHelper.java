/*
 * Drives the rich media panel of a chat screen: attachment buttons, a device gallery grid, voice
 * recording, a location map, file picking and a strip of pending attachments. Pickers, the camera,
 * the media viewer and the map screen are started through the ChatHost with request codes.
 * onActivityResult either opens the media viewer or turns their results into ChatMessageItem lists
 * handed to host.sendMediaList. currentMode records which content the panel shows and lets resume
 * restore it, panelOpen tracks whether the panel is up, and the strip's child views carry each
 * pending attachment in their tag: a Uri for media and files, or a String path for a recording.
 * bindViews must run before any method that touches views; map work waits in a queue until
 * onMapReady supplies the map, and resume registers a call listener that onPause removes.
 */
package com.talsatix.chat;

import com.talsatix.helpers.UiHelper;
import android.view.animation.RotateAnimation;
import android.view.animation.LinearInterpolator;
import android.os.CountDownTimer;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipDescription;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.ixroto.kandy.message.file.ContentTypeResolver;
import com.ixroto.kandy.port.thumbnail.ThumbnailHelper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.talsatix.CallManager;
import com.talsatix.ContactFactory;
import com.talsatix.GalleryImageAdapter;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.FringLocationManager;
import com.talsatix.R;
import com.talsatix.ChatManager;
import com.talsatix.TimelineAdapter;
import com.talsatix.UserId;
import com.talsatix.chat.gallerymultiselect.GalleryItem;
import com.talsatix.comm.answer.CallException;
import com.talsatix.comm.messaging.CommHandler;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.Contact;
import com.talsatix.dto.BaseMediaDTO;
import com.talsatix.dto.MediaDTO;
import com.talsatix.event.ChatFileMessage;
import com.talsatix.helpers.ActivityIntentHelper;
import com.talsatix.helpers.FileHelper;
import com.talsatix.log.LogManager;
import com.talsatix.audio.AudioRecorder;
import com.talsatix.session2.ContactContext;
import com.talsatix.ui.MapViewHelper;
import com.talsatix.ui.SystemUtils;
import com.talsatix.ui.addressbook.BlockContactsHelper;
import com.talsatix.ui.addressbook.ContactListAdapter;
import com.talsatix.ui.drag.DragController;
import com.talsatix.ui.drag.DragLayer;
import com.talsatix.ui.widget.BaseAlertDialogFragment;
import com.talsatix.ui.widget.micrecordlayout.AudioRecordLayout;
import com.talsatix.util.BitmapUtil;
import com.talsatix.util.PermissionUtils;
import com.tortanor.ui.BaseHeaderActivity;
import com.tortanor.ui.MapActivity;
import com.tortanor.ui.MediaViewActivity;
import com.tortanor.ui.MultiSelectGalleryActivity;
import com.tortanor.ui.SelectContactActivity;
import com.tortanor.ui.SelectFileActivity;
import com.tortanor.ui.TimeLineActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Registered through MapView.getMapAsync(this) in updateMapState, so the Maps library calls
 * onMapReady here once the map exists.
 */
public class RichMessageHelper implements OnMapReadyCallback {
    /**
     * Set by cancelRecording just before it calls stopRecording. While it is true, stopRecording
     * clears recordingStatus instead of marking it paused, and the stop callback sends nothing;
     * both stop callbacks reset it to false.
     */
    boolean recordingCancelled;
    private DragController dragController;
    private DragLayer dragLayer;
    private LinearLayout dropZone;
    private GridView phoneImageGallery;
    private View galleryBottomLine;
    private View emptyGalleryLayout;
    /**
     * True once loaderCallback has attached a loaded adapter. While it is false, resume starts a
     * fresh gallery load; resetGalleryLoaded clears it.
     */
    private boolean galleryLoaded;
    private ImageView showMoreImagesButton;
    private RelativeLayout mapViewLayout;
    private ImageView shareButton;
    private ImageView checkLocationButton;
    /**
     * Stays null until updateMapState builds it in LOCATION mode with location permission and an
     * enabled provider, so every lifecycle forward checks it for null.
     */
    @Nullable
    private MapView mapView;
    /**
     * Set only in onMapReady; the runnables queued in mapReadyActions read it, so they run only
     * after that call.
     */
    @Nullable
    GoogleMap googleMap;
    /**
     * Created once by host.createMapHelper in setupMap and started there; pauseMap and onPause
     * stop it.
     */
    @Nullable
    private MapViewHelper mapViewHelper;
    private LinearLayout noLocationLayout;
    private NetworkImageView mapImageView;
    /**
     * The intent last passed to resume; its extras are the saved state handed to MapView.onCreate
     * when the map is first built.
     */
    private Intent lastIntent;
    /**
     * Together with keyboardClickListener, this is swapped onto voiceRecordButton to toggle the
     * send bar between text input and recording. Both exist only when the send-bar recording
     * design flag is on and stay null otherwise.
     */
    @Nullable
    private View.OnClickListener recordClickListener;
    @Nullable
    View.OnClickListener keyboardClickListener;
    /**
     * Bound in both bindViews branches: from the send bar under the send-bar recording design,
     * otherwise from the panel's top buttons. updateRecordingEnabled enables or disables it from
     * the call state and the audio feature flag.
     */
    ImageView voiceRecordButton;
    /**
     * This field, and the popup, progress, instruction, send-text, release-text, drawable and
     * animation fields below, are bound only under the
     * design_voice_recording_on_chat_send_group_layout flag; outside it they remain null.
     */
    View recordingImageLayout;
    private Typeface typeface;
    RelativeLayout recordingPopup;
    protected boolean panelShown;
    TextView recordingInstructionText;
    ImageView recordingProgressView;
    ImageView recordingPopupBack;
    Drawable recordPopupDrawable;
    Drawable cancelPopupDrawable;
    private TextView recordingReleaseText;
    TextView recordingSendText;
    /**
     * The two animations are chained: when collapseAnimation ends it hides voiceRecordingView and
     * starts expandAnimation on textMessageView, which makes that view visible as it starts.
     */
    ScaleAnimation expandAnimation;
    ScaleAnimation collapseAnimation;
    private View recordView;
    /**
     * Background thread that rotates captured photos. It is created and started on the first
     * successful camera result, kept for later ones, and quit in onDestroy.
     */
    private HandlerThread richMessageThread;
    private Handler richMessageHandler;
    /**
     * Optional. When set, it supplies the progress dialog shown while a captured photo is
     * processed and hears the outcome; onDestroy clears it, so later posts from the photo thread
     * skip it.
     */
    @Nullable
    DialogCallback listener;
    /**
     * Progress dialog from listener.createDialog. dismissDialog dismisses it and sets it back to
     * null, so a second dismissal does nothing.
     */
    @Nullable
    Dialog dialog;
    protected View textMessageLayout;
    /**
     * These two are not fixed views. enterRecordingMode and showTextMessage assign the outgoing
     * layout to voiceRecordingView and the incoming one to textMessageView before starting
     * collapseAnimation, so one animation chain works in both directions.
     */
    protected View textMessageView;
    protected View voiceRecordingView;
    /**
     * MediaStore row inserted before the camera is launched; the capture result under request 101
     * reads it. For that reason saveState stores it under "file-uri" and restoreState reads it
     * back.
     */
    @Nullable
    Uri cameraImageUri;
    AttachmentMenu attachMenuAdapter;
    /**
     * True from showPanel until hidePanelNow. It gates live-preview handling and decides whether
     * animatePanelDown and showPanel do anything.
     */
    boolean panelOpen;
    /**
     * A fresh recorder is made for each recording in startRecording. stopRecording drops it right
     * after calling stop, and a null recorder counts as ready to record.
     */
    @Nullable
    AudioRecorder audioRecorder;
    /**
     * Absolute path of the latest .amr file. It is used as the sent item's data and as the audio
     * thumbnail's tag, and cancelRecording deletes the file.
     */
    String recordingFilePath;
    /**
     * The attachment a context menu was opened for. populateContextMenu sets it, menu item 91
     * consumes it, and it is kept across recreation under "pic_to_delete".
     */
    @Nullable
    private Uri pendingDeleteUri;
    ViewGroup rootView;
    private LinearLayout richMessagePanel;
    private ImageView attachButton;
    private LinearLayout attachTopButtons;
    private ImageView takePictureButton;
    /**
     * The top-row button currently drawn as selected. Switching buttons deselects the old one
     * first, so only one shows as selected.
     */
    private ImageView selectedButton;
    /**
     * Strip of pending attachments. Each child's tag is a Uri for picked media or files, or a
     * String file path for a voice recording; sendAttachments and the delete menu items branch on
     * that tag type.
     */
    private LinearLayout attachedImagesLayout;
    long recordingStartTime;
    /**
     * The helper's own view of recording, separate from the recorder's status. It is
     * STATUS_RECORDING after startRecording, STATUS_RECORD_PAUSED after a normal stop and null
     * after a cancelled one; the hold-to-record touch handler reads it to choose between stop,
     * discard and timer cancel.
     */
    @Nullable
    AudioRecorder.RecorderStatus recordingStatus;
    boolean stopPending;
    /**
     * Decides what resume re-shows: the map for LOCATION, the files for FILE, and a gallery reload
     * for IMAGE_OR_VIDEO. It also decides whether a finished gallery load shows the grid.
     */
    @NonNull
    private PanelMode currentMode = PanelMode.GALLERY;
    /**
     * Fetched once at construction; resume registers callStateListener on it and onPause
     * unregisters it.
     */
    private CallManager callService = KandyApplication.getInstance().getCallManager();
    /**
     * FIFO of work that needs googleMap. updateMapState adds to it, and onMapReady drains it in
     * insertion order.
     */
    @NonNull
    private Queue<Runnable> mapReadyActions = new LinkedList<>();
    /**
     * Passed to every GalleryImageAdapter that resume creates; the adapter reports back here once
     * its data is loaded.
     */
    @NonNull
    private GalleryImageAdapter.OnDataLoadedListener loaderCallback = new GalleryImageAdapter.OnDataLoadedListener() {
        // Wires item clicks, then attaches the adapter. galleryLoaded is set before showGallery
        // runs, because showGallery reads the adapter's count to choose between the grid and the
        // empty message.
        @Override
        public final void onDataLoaded(@NonNull final GalleryImageAdapter adapter) {
            phoneImageGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // View type 0 is not a media item, since handleDrop treats only types above 0
                    // as media. Tapping it switches to IMAGE_OR_VIDEO and opens the attachment
                    // menu; under its flag, the live preview is released first.
                    if (adapter.getItemViewType(position) == 0) {
                        currentMode = PanelMode.IMAGE_OR_VIDEO;
                        if (FeatureConfig.getBoolean2("feature_show_live_camera_preview")) {
                            stopLivePreview();
                        }
                        showAttachMenu();
                        return;
                    }
                    MediaDTO dto = (MediaDTO) adapter.getItem(position);
                    // Media items already marked selected do nothing on tap. Others open in the
                    // media viewer, whose result returns under request 104.
                    if (dto != null && !dto.selected) {
                        openMediaViewer(dto.uri, dto.id);
                    }
                }
            });
            galleryLoaded = true;
            phoneImageGallery.setAdapter(adapter);
            if (currentMode == PanelMode.GALLERY) {
                showGallery();
            }
        }
    };
    protected boolean awaitingCapture = false;
    /**
     * Drives the top-row attach buttons from raw touches. For an enabled view, returning true
     * consumes each event, so this handler, not an onClick, reacts to a tap.
     */
    @NonNull
    private View.OnTouchListener attachTouchListener = new View.OnTouchListener() {

        @Override
        public final boolean onTouch(@NonNull View v, @NonNull MotionEvent event) {
            // DOWN marks the view pressed and UP clears it, so the branch below fires on the
            // release that leaves an enabled view unpressed.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setPressed(true);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setPressed(false);
            }

            if (!v.isPressed() && v.isEnabled()) {
                // During a call, the voice button swallows the touch without changing the
                // selection or the mode.
                if (v.getId() == R.id.timeLineRecordVoice && KandyApplication.getInstance().getCallManager().isInCall()) {
                    return true;
                }

                // Selection moves to the touched view, and the old one is cleared first.
                v.setSelected(true);
                selectedButton.setSelected(false);
                selectedButton = (ImageView) v;

                final int id = selectedButton.getId();
                // The write-permission request runs, but the gallery is shown whatever its
                // outcome; without storage access, showGallery shows its own message.
                if (id == R.id.timeLineTakePicture) {
                    PermissionUtils.checkAndRequestPermissions((Activity) context,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5557);
                    showGallery();
                } else if (id == R.id.timeLineRecordVoice) {
                    // When the check passes, the record layout is refreshed at once. Either way
                    // the panel switches to recording and the empty-gallery message is hidden.
                    if (PermissionUtils.checkAndRequestPermissions((Activity) context,
                            new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            5553)) {
                        updateAudioPermissionState();
                    }
                    switchToRecording();
                    hideEmptyGalleryMessage();
                } else if (id == R.id.timeLineShareLocation) {
                    // Location permission is requested with 5554, the same code the message in
                    // updateMapState uses, and location sharing is shown regardless of the
                    // outcome.
                    PermissionUtils.checkAndRequestPermissions((Activity) context,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION}, 5554);
                    showLocationSharing();
                    hideEmptyGalleryMessage();
                } else if (id == R.id.timeLineGoToInfoCard) {
                    // The mode changes before the check and stays VCF whatever the check returns.
                    // The contact picker opens only when the check passes, under the same code,
                    // 8005, as the info-card click.
                    currentMode = PanelMode.VCF;
                    if (PermissionUtils.checkAndRequestPermissions((Activity) context,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS},
                            8005)) {
                        openContactPicker();
                    }
                } else if (id == R.id.timeLineTakeFile) {
                    // showFiles(true) runs whether or not the picker opened, so the files
                    // container appears, along with its permission message when storage access is
                    // missing.
                    currentMode = PanelMode.FILE;
                    if (PermissionUtils.checkAndRequestPermissions((Activity) context,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 8007)) {
                        openFilePicker();
                    }
                    showFiles(true);
                }
            }
            return true;
        }

    };
    @NonNull
    private CallManager.InCallChangedListener callStateListener = new CallManager.InCallChangedListener() {
        @Override
        public final void isInCallChanged(boolean isInCall, com.ixroto.kandy.api.services.calls.KandyCall activeCall) {
            updateRecordingEnabled();
        }
    };
    /**
     * Cast to Activity for every permission request, so it must be an Activity.
     */
    @NonNull
    final Context context;
    /**
     * Receives everything this helper starts, shows or sends: activities for results, dialogs,
     * media lists and input enabling.
     */
    final ChatHost host;
    /**
     * The attach button asks it to open the panel; showPanel and enterRecordingMode ask it to
     * close its bottom panel.
     */
    final PanelHost panelController;
    /**
     * Bound to the context's main looper, so the photo thread can post UI work through it.
     */
    private Handler mainHandler;

    /**
     * One content area per mode. VCF is set when contact sharing is chosen from the top row, and
     * FILE is set when file picking is chosen there.
     */
    private enum PanelMode {
        GALLERY, IMAGE_OR_VIDEO, RECORDING, LOCATION, VCF, FILE
    }

    /**
     * Read only when the photo-thread posts run, not when the capture starts, so a listener set
     * during processing is used for the remaining steps.
     */
    public final void setListener(DialogCallback listener) {
        this.listener = listener;
    }

    /**
     * Binds no views, so bindViews must follow before any view work. The main-looper handler is
     * created here so that later posts from the photo thread land on the UI thread.
     */
    public RichMessageHelper(@NonNull final Context context, ChatHost host, PanelHost chatActivity) {
        this.context = context;
        this.host = host;
        this.panelController = chatActivity;
        mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * Makes the next resume reload the gallery, provided storage can be read.
     */
    public final void resetGalleryLoaded() {
        galleryLoaded = false;
    }

    /**
     * These keys must match restoreState; both values may be null.
     */
    public final void saveState(@NonNull Bundle outState) {
        outState.putParcelable("file-uri", cameraImageUri);
        outState.putParcelable("pic_to_delete", pendingDeleteUri);
    }

    /**
     * Missing keys yield null for both values, which is the state before any capture or context
     * menu.
     */
    public final void restoreState(@NonNull Bundle savedInstanceState) {
        cameraImageUri = (Uri) savedInstanceState.get("file-uri");
        pendingDeleteUri = savedInstanceState.getParcelable("pic_to_delete");
    }

    /**
     * The same check that resume and sendAttachments make before doing any work.
     */
    public static boolean isMediaEnabled() {
        return FeatureConfig.isSharingEnabled();
    }

    public final void setSendEnabled(boolean enabled) {
        // Unbound (and hidden) while media sharing is off.
        if (attachButton != null) {
            attachButton.setEnabled(enabled);
        }
    }

    /**
     * TimeLineActivity passes whether the participants take attachments; when they don't, an open
     * panel is closed, since its attach button is disabled too.
     */
    public final void setPanelHidden(boolean attachAllowed) {
        // A true value opens nothing; only a false one can close an open panel.
        panelShown = attachAllowed;
        if (!attachAllowed && panelOpen) {
            hidePanel();
        }
    }

    /**
     * Only a close report is handled, through the 128 ms delayed hide. An open report is ignored
     * here because showPanel drives opening.
     */
    public final void onPanelStateChanged(boolean open) {
        if (!open) {
            animatePanelDown(true, null);
        }
    }

    private void launchPicker(@NonNull String type) {
        Intent intent;
        if (FeatureConfig.getBoolean2("featureEnable_multiSelect")) {
            intent = new Intent(context, MultiSelectGalleryActivity.class);
            intent.putExtra("MULTI_SELECT_TYPE", !type.contains("image") ? 1 : 0);
        } else {
            intent = new Intent(Intent.ACTION_PICK);
            intent.setType(type);
        }
        host.startActivityForResult(intent, 100);
    }

    /**
     * The selected contacts travel to the map screen. An OK result under 107 makes
     * onActivityResult call host.finishSharing and return true.
     */
    final void openMapActivity() {
        Intent intent = new Intent(context, MapActivity.class);
        intent.putParcelableArrayListExtra("intent_selected_user_info_list", host.getSelectedContacts());
        host.startActivityForResult(intent, 107);
    }

    /**
     * Blocked with a toast during a call. It needs both an app that handles ACTION_VIDEO_CAPTURE
     * and a camera, or the no-camera dialog appears; with those but without both write and camera
     * permission, it only logs. Results return under 102.
     */
    public final void recordVideo() {
        if (KandyApplication.getInstance().getCallManager().isInCall()) {
            Toast.makeText(context, R.string.video_disable_while_in_call, Toast.LENGTH_LONG).show();
            return;
        }
        if (SystemUtils.hasIntentHandler(context, new Intent(MediaStore.ACTION_VIDEO_CAPTURE)) && SystemUtils.hasCamera(context)) {
            if (PermissionUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && PermissionUtils.hasPermission(Manifest.permission.CAMERA)) {
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                host.startActivityForResult(intent, 102);
                return;
            }
            LogManager.logger.error("RichMessageHelper:record video: no permissions");
            return;
        }
        showNoCameraDialog();
    }

    /**
     * Only the neutral OK button is shown, and it dismisses the dialog. The listener is set
     * through the dialog class itself, not through the instance.
     */
    final void showNoCameraDialog() {
        final BaseAlertDialogFragment dialogFragment = BaseAlertDialogFragment.createWithTitle(R.string.dlg_no_camera_title);
        dialogFragment.setMessageResId(R.string.dlg_no_camera_body);
        BaseAlertDialogFragment.setListener(new BaseAlertDialogFragment.DialogActionListener() {
            @Override
            public final void onNeutral() {
                dialogFragment.dismiss();
            }

            @Override
            public final void onPositive() {
            }

            @Override
            public final void onNegative() {
            }
        });
        dialogFragment.setNeutralButtonText(R.string.ok_label);
        dialogFragment.setShowCancel(false);
        host.showDialogFragment(dialogFragment);
    }

    /**
     * A single item goes through the same oversized-video check as a multi-select; a rejected
     * video shows the alert and nothing is sent.
     */
    private void sendSingleMedia(final Uri uri, final String mimeType) {
        if (rejectOversizedVideo(uri, ChatMessageItem.mimeTypeGroupOf(mimeType))) {
            return;
        }

        ArrayList<ChatMessageItem> list = new ArrayList<>();
        list.add(new ChatMessageItem(uri, mimeType));
        host.sendMediaList(list);
    }

    /**
     * Each GalleryItem becomes a MediaStore content URI. Position 0 selects the images collection
     * and any other position selects the video collection, with the item id appended, so id 42 at
     * position 1 yields the video collection URI ending in /42.
     */
    @SuppressWarnings("unchecked")
    private void handleMultiSelectResult(@NonNull final Bundle bundle) {
        ArrayList multiSelectResult = (ArrayList) bundle.get("MULTI_SELECT_RESULT");
        if (multiSelectResult != null) {
            ArrayList<ChatMessageItem> list = new ArrayList<>();
            for (GalleryItem item : (ArrayList<GalleryItem>) multiSelectResult) {
                Uri uri = Uri.withAppendedPath(item.getPosition() == 0
                        ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + item.getId());

                String mimeType = ChatManager.getMimeType(uri);
                // Rejected videos are dropped one by one, and the rest go out as one list, which
                // can be empty.
                if (!rejectOversizedVideo(uri, ChatMessageItem.mimeTypeGroupOf(mimeType))) {
                    list.add(new ChatMessageItem(uri, mimeType));
                }
            }
            host.sendMediaList(list);
        }
    }

    /**
     * Returns true only for an OK map result under 107, after finishing sharing; every other case
     * returns false. For any result, the selected attach button is re-marked first.
     */
    public final boolean onActivityResult(final int requestCode, final int resultCode, @NonNull final Intent intent) {
        LogManager.logger.debug("RichMessageHelper:onActivityResult requestCode=" + requestCode + " , resultCode=" + resultCode);
        setAttachButtonSelected();
        switch (requestCode) {
            case 100:
                if (resultCode == Activity.RESULT_OK) {
                    // With multi-select on, the result arrives in extras rather than data. Without
                    // it, the single picked item opens in the viewer, and confirming there returns
                    // under 104.
                    if (FeatureConfig.getBoolean2("featureEnable_multiSelect")) {
                        handleMultiSelectResult(intent.getExtras());
                        break;
                    }
                    Uri photoUri = intent.getData();
                    if (!rejectOversizedVideo(photoUri, ChatMessageItem.MediaType.IMAGE)) {
                        openMediaViewer(photoUri, ChatManager.getMimeType(photoUri));
                    }
                }
                break;
            // The camera wrote into cameraImageUri. Rotation runs on the background thread, while
            // the UI steps are posted to the main looper in order: disable input and show
            // progress, then open the viewer or report the error, then re-enable input.
            case 101:
                if (resultCode == Activity.RESULT_OK) {
                    Runnable task = new Runnable() {
                        @Override
                        public final void run() {
                            mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    host.setInputEnabled(false);
                                    // With no listener, no progress dialog is shown.
                                    if (listener != null) {
                                        dialog = listener.createDialog();
                                        dialog.show();
                                    }
                                }
                            });

                            try {
                                // Blocking file work, kept off the main thread. Any exception it
                                // throws is shown in a toast after the dialog closes.
                                BitmapUtil.rotateImageFile(context, cameraImageUri);
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissDialog();
                                        // The captured photo opens in the viewer once the
                                        // listener has been told that capturing is over.
                                        if (listener == null) {
                                            return;
                                        }
                                        listener.onCancel();
                                        openMediaViewer(cameraImageUri, ChatManager.getMimeType(cameraImageUri));
                                        LogManager.debug("RichMessageHelper:onActivityResult mPreinsertedUri=" + cameraImageUri);
                                    }
                                });
                            } catch (final Exception ex) {
                                // The listener hears the error when one is set; the toast appears
                                // either way.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissDialog();
                                        if (listener != null) {
                                            listener.onError(ex);
                                        }
                                        Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            // Placed after the try/catch, so input is re-enabled after both
                            // success and failure.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    host.setInputEnabled(true);
                                }
                            });
                        }
                    };

                    // The thread and its handler are built lazily and reused, and the thread is
                    // started only when it is not already alive.
                    if (richMessageThread == null) {
                        richMessageThread = new HandlerThread("rich_message_handler_thread", Process.THREAD_PRIORITY_BACKGROUND);
                    }

                    if (!richMessageThread.isAlive()) {
                        richMessageThread.start();
                    }

                    if (richMessageHandler == null) {
                        richMessageHandler = new Handler(richMessageThread.getLooper());
                    }

                    richMessageHandler.post(task);
                }
                // Cleared for any result code, including a cancelled capture.
                awaitingCapture = false;
                break;
            // A recorded video passes the size check before opening in the viewer; a rejected one
            // shows the alert and is dropped.
            case 102:
                if (resultCode == Activity.RESULT_OK) {
                    Uri videoUri = intent.getData();
                    if (!rejectOversizedVideo(videoUri, ChatMessageItem.MediaType.VIDEO)) {
                        openMediaViewer(videoUri, ChatManager.getMimeType(videoUri));
                    }
                }
                awaitingCapture = false;
                break;
            // A picked audio file is sent directly, with no viewer step.
            case 103:
                if (resultCode == Activity.RESULT_OK) {
                    Uri audioUri = intent.getData();
                    sendSingleMedia(audioUri, ChatManager.getMimeType(audioUri));
                }
                break;
            // Result of the media viewer. The confirmed URI comes back in "file_uri" and is sent,
            // which ends the picker, camera and video flows.
            case 104:
                if (resultCode == Activity.RESULT_OK) {
                    Uri imageUri = (Uri) intent.getParcelableExtra("file_uri");
                    sendSingleMedia(imageUri, ChatManager.getMimeType(imageUri));
                }
                break;
            // A missing contact ID defaults to 0, so the item carries "0". The item is sent as a
            // vCard carrying the picked display name.
            case 105:
                if (resultCode == Activity.RESULT_OK) {
                    String pickedContactDisplayName = intent.getStringExtra("DisplayNameKey");
                    String selectedContactId = Long.toString(intent.getLongExtra("DeviceContactID", 0L));

                    ArrayList<ChatMessageItem> list = new ArrayList<>();
                    list.add(new VcfMessageItem(selectedContactId, pickedContactDisplayName, "text/vcard"));
                    host.sendMediaList(list);
                }
                break;
            /* From Contact list activity to the chat activity */
            case 106:
                // The picked contact's display name is applied before the timeline for that user
                // opens in the chats-only view, and CommHandler's user id is set before the
                // activity starts. A CallException in this block is only logged.
                if (resultCode == Activity.RESULT_OK) {
                    String displayNameKey = intent.getStringExtra("DisplayNameKey");
                    try {
                        UserId userId = new UserId(intent.getExtras().getString("buddyUserId"));

                        /* Set the display name*/
                        ContactFactory.resolveContact(userId, null).setDisplayName(displayNameKey);
                        LogManager.logger.debug("RichMessageHelper:onActivityResult userId=" + userId);

                        Intent timelineIntent = new Intent(context, TimeLineActivity.class);
                        timelineIntent.putExtra("buddyUserId", userId.toString());
                        timelineIntent.putExtra("INTENT_TIMELINE_VIEW", TimelineAdapter.TimelineFilter.CHATS_ONLY);
                        timelineIntent.putExtra("DisplayNameKey", displayNameKey);
                        CommHandler.getInstance().setUserId(userId);
                        host.startActivity(timelineIntent);
                    } catch (CallException e) {
                        e.printStackTrace();
                        LogManager.logger.warn("RichMessageHelper:onActivityResult" + e.getStackTrace().toString());
                    }
                }
                break;
            case 107:
                if (resultCode == Activity.RESULT_OK) {
                    host.finishSharing();
                    return true;
                }
                break;
            case 108:
                if (resultCode == Activity.RESULT_OK) {
                    // The file picker returns its URIs under EXTRA_STREAM. A missing list sends
                    // nothing; otherwise every URI goes out as a FILE item.
                    ArrayList filesToSend = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (filesToSend != null) {
                        sendFiles((List) filesToSend);
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * The viewer receives the mime type and the URI and reports back under 104.
     */
    final void openMediaViewer(Uri photoUri, String mimeType) {
        Intent intent = new Intent(context, MediaViewActivity.class);
        intent.putExtra("mime_type", mimeType);
        intent.putExtra("file_uri", photoUri);
        host.startActivityForResult(intent, 104);
    }

    /**
     * Returns true only after blocking the item and showing an alert. Videos pass unchecked when
     * pre-send reduction is enabled on API 18 or newer, and any non-video group passes.
     */
    private boolean rejectOversizedVideo(Uri photoUri, ChatMessageItem.MediaType mimeTypeGroup) {
        if (FeatureConfig.getBoolean2("featureEnable_reduce_video_size_before_sending")
                && mimeTypeGroup == ChatMessageItem.MediaType.VIDEO && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // video files can be compressed if this feature is enabled
            return false;
        }

        if (!ChatMessageItem.MediaType.VIDEO.equals(mimeTypeGroup)) {
            return false;
        }

        String filePath = ChatManager.getFilePath(photoUri, mimeTypeGroup);
        // Size is counted in whole MiB by integer division. With a limit of 10, a 10.9 MiB file
        // gives 10 and passes, while an 11 MiB file gives 11 and is rejected.
        if (new File(filePath).length() / 1048576L > FeatureConfig.getInt("featureVideoMaxFileSizeToSend")) {
            AlertDialog.Builder builder = host.createAlertBuilder().setPositiveButton(R.string.ok_label, null)
                    .setMessage(R.string.chat_file_to_send_size_too_large_dlg_body);
            builder.create();
            builder.show();
            return true;
        }
        return false;
    }

    /**
     * Must run on the inflated root before anything else touches views. It caches views, applies
     * feature flags to the buttons, wires recording, attach, location, file and drag handling, and
     * sets the panel height to the keyboard height.
     */
    public final void bindViews(ViewGroup rootView) {
        this.rootView = rootView;
        attachTopButtons = (LinearLayout) this.rootView.findViewById(R.id.timelineAttachTopButons);
        dropZone = (LinearLayout) this.rootView.findViewById(R.id.dropZoneLayout);
        takePictureButton = (ImageView) this.rootView.findViewById(R.id.timeLineTakePicture);

        noLocationLayout = (LinearLayout) this.rootView.findViewById(R.id.noLoctionLayout);
        attachedImagesLayout = (LinearLayout) this.rootView.findViewById(R.id.attachedImagesLayout);
        dragLayer = (DragLayer) this.rootView.findViewById(R.id.dropImageZoneLayout);

        phoneImageGallery = (GridView) this.rootView.findViewById(R.id.PhoneImageGallery);
        mapViewLayout = (RelativeLayout) this.rootView.findViewById(R.id.mapview_layout);
        shareButton = (ImageView) this.rootView.findViewById(R.id.share_button);
        checkLocationButton = (ImageView) this.rootView.findViewById(R.id.check_current_location);
        mapImageView = (NetworkImageView) this.rootView.findViewById(R.id.map_image_view);
        galleryBottomLine = this.rootView.findViewById(R.id.PhoneImageGalleryBottomLine);
        emptyGalleryLayout = this.rootView.findViewById(R.id.emptyGallerylayout);
        this.richMessagePanel = (LinearLayout) this.rootView.findViewById(R.id.GalleryWrapper);

        attachButton = (ImageView) this.rootView.findViewById(R.id.attach);

        View cameraButton = this.rootView.findViewById(R.id.timeLineCamera);
        View closeButton = this.rootView.findViewById(R.id.timeLineClosePanel);
        LinearLayout panelBottomLayout = (LinearLayout) this.rootView.findViewById(R.id.chat_send_group_layout);
        // With the live preview flag, the separate camera button is hidden when the close button
        // also exists. Without the flag, the camera button opens the attachment menu.
        if (FeatureConfig.getBoolean2("feature_show_live_camera_preview")) {
            if (cameraButton != null && closeButton != null) {
                cameraButton.setVisibility(View.GONE);
            }
        } else if (cameraButton != null) {
            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    showAttachMenu();
                }
            });
        }
        if (FeatureConfig.getBoolean2("feature_show_rmp_overlay_on_text_input")) {//relocate gallery and close button
            // The send bar is aligned to the panel's bottom and the panel loses its BELOW rule, so
            // the panel overlays the text input. The close button then hides the panel at once,
            // without the 128 ms delay.
            LinearLayout toolbarButtonsLayout = richMessagePanel;

            {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) panelBottomLayout.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_BOTTOM, toolbarButtonsLayout.getId());
                panelBottomLayout.setLayoutParams(params);
            }
            {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toolbarButtonsLayout.getLayoutParams();
                params.removeRule(RelativeLayout.BELOW);
                toolbarButtonsLayout.setLayoutParams(params);
            }
            if (closeButton != null) {
                closeButton.setVisibility(View.VISIBLE);

                closeButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public final void onClick(View v) {
                        hidePanelNow(null);
                    }
                });
            }
        }
        // Typeface loaded from the asset path that the font string resource names; it is applied
        // to the recording texts.
        typeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_base_light));
        // Send-bar recording design: the record control lives on the send bar, and holding it down
        // records.
        if (FeatureConfig.getBoolean2("design_voice_recording_on_chat_send_group_layout")) {
            recordingPopup = (RelativeLayout) this.rootView.findViewById(R.id.recording_popup);
            recordingImageLayout = panelBottomLayout.findViewById(R.id.RecordingImageLayout);

            recordingPopupBack = (ImageView) recordingPopup.findViewById(R.id.recording_popup_back);
            recordingProgressView = (ImageView) recordingPopup.findViewById(R.id.reccording_precess);
            recordingInstructionText = (TextView) recordingPopup.findViewById(R.id.recording_instruction_text);
            recordingInstructionText.setTypeface(typeface);

            recordingSendText = (TextView) recordingImageLayout.findViewById(R.id.recordingReleaseToSend);

            textMessageLayout = this.rootView.findViewById(R.id.textMessageLayout);

            recordPopupDrawable = context.getResources().getDrawable(R.drawable.timeline_record_popup);
            cancelPopupDrawable = context.getResources().getDrawable(R.drawable.timeline_cancel_popup);

            recordingReleaseText = (TextView) recordingImageLayout.findViewById(R.id.recordingReleaseToSend);
            recordingReleaseText.setTypeface(typeface);
            recordingReleaseText.setTextColor(context.getResources().getColor(R.color.timeline_outgoing_call));

            recordingImageLayout.setOnTouchListener(new View.OnTouchListener() {
                // Rebuilt on every press and cancelled on release.
                private RotateAnimation spinAnimation;
                private boolean inCancelArea;
                // Set by a release before the hold timer fires, so its late finish starts nothing.
                private boolean cancelled;
                // Created on the first press and reused afterwards. It runs 1000 ms with 100 ms
                // ticks that do nothing; only its finish matters.
                @Nullable
                private CountDownTimer holdTimer;
                // These texts are loaded once, when the listener is built.
                private final String dragToUseText = context.getString(R.string.drag_to_use);
                private final String releaseToDiscardText = context.getString(R.string.release_to_discard);
                private final String dragToDiscardText = context.getString(R.string.drag_to_discard);
                // Extra pixels below the popup that still count as the cancel area.
                private final long cancelAreaOffset = context.getResources().getDimensionPixelSize(R.dimen.timeline_line_recording_cancelation_area_offset);

                /**
                 * Holding the button for a second starts recording; a release stops it, or
                 * discards it when the finger was dragged up into the cancel area. Every event is
                 * consumed, so move and release events keep coming after the press.
                 */
                @Override
                public final boolean onTouch(View v, @NonNull MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            recordingSendText.setText(dragToUseText);
                            recordingImageLayout.setSelected(true);
                            recordingPopup.setVisibility(View.VISIBLE);
                            recordingPopupBack.setImageDrawable(recordPopupDrawable);
                            recordingInstructionText.setText(dragToDiscardText);
                            // One full turn around the view's centre every 2000 ms, repeating
                            // until release.
                            spinAnimation = new RotateAnimation(0.0F, 360.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                            spinAnimation.setRepeatMode(Animation.RESTART);
                            spinAnimation.setDuration(2000L);
                            spinAnimation.setRepeatCount(Animation.INFINITE);
                            spinAnimation.setInterpolator(new LinearInterpolator());
                            if (holdTimer == null) {
                                holdTimer = new CountDownTimer(1000L, 100L) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                    }

                                    @Override
                                    public void onFinish() {
                                        if (!cancelled) {
                                            LogManager.info(RichMessageHelper.class.getSimpleName() + ": Start recording");
                                            startRecording();
                                            recordingProgressView.setVisibility(View.VISIBLE);
                                            recordingProgressView.startAnimation(spinAnimation);
                                        }
                                    }
                                };
                            }
                            // Cleared before each start so that an earlier early release does not
                            // block this press; a release at 600 ms sets it again and cancels the
                            // timer.
                            cancelled = false;
                            holdTimer.start();
                            break;
                        case MotionEvent.ACTION_UP:
                            recordingImageLayout.setSelected(false);
                            recordingPopup.setVisibility(View.GONE);
                            recordingProgressView.clearAnimation();
                            recordingProgressView.setVisibility(View.INVISIBLE);
                            spinAnimation.cancel();
                            // Only a running recording is stopped or discarded, and the pointer's
                            // last position decides which.
                            if (recordingStatus == AudioRecorder.RecorderStatus.STATUS_RECORDING) {
                                if (inCancelArea) {
                                    LogManager.info(RichMessageHelper.class.getSimpleName() + ": Start canceled");
                                    cancelRecording();
                                    recordingPopupBack.setImageDrawable(recordPopupDrawable);
                                    recordingInstructionText.setText(dragToUseText);
                                    recordingInstructionText.setBackgroundColor(0);
                                    inCancelArea = false;
                                } else {
                                    LogManager.info("RichMessageHelper MotionEvent.ACTION_UP done recording ");
                                    stopRecording();
                                }
                            } else if (holdTimer != null) {
                                // Released before the hold timer fired: recording does not start.
                                cancelled = true;
                                holdTimer.cancel();
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // The cancel area is everything above the popup's bottom plus the
                            // offset. With a bottom of 400 and an offset of 50, a finger at rawY
                            // 430 counts and one at 470 does not.
                            if (event.getRawY() < (int) (recordingPopup.getBottom() + cancelAreaOffset)) {
                                // The warning look is applied once per entry, and only while recording.
                                if (!inCancelArea && recordingStatus == AudioRecorder.RecorderStatus.STATUS_RECORDING) {
                                    LogManager.info(RichMessageHelper.class.getCanonicalName() + ": - Entered Cancel Recording Area");
                                    recordingPopupBack.setImageDrawable(cancelPopupDrawable);
                                    recordingInstructionText.setText(releaseToDiscardText);
                                    UiHelper.setViewBackground(recordingInstructionText, context.getResources().getDrawable(R.drawable.recording_popup_text_red_background));
                                    inCancelArea = true;
                                }
                            } else if (inCancelArea) {
                                // Moving back out restores the recording look and texts once.
                                recordingPopupBack.setImageDrawable(recordPopupDrawable);
                                recordingInstructionText.setText(dragToDiscardText);
                                recordingSendText.setText(dragToUseText);
                                recordingInstructionText.setBackgroundColor(0);
                                inCancelArea = false;
                            }
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            });

            // The send bar's voice button is used; the top row's copy and the view just before it
            // are hidden.
            voiceRecordButton = (ImageView) panelBottomLayout.findViewById(R.id.timeLineRecordVoice);
            View recordVoiceButton = this.attachTopButtons.findViewById(R.id.timeLineRecordVoice);
            int index = this.attachTopButtons.indexOfChild(recordVoiceButton);
            recordVoiceButton.setVisibility(View.GONE);

            View speakerButton = this.attachTopButtons.getChildAt(index - 1);
            speakerButton.setVisibility(View.GONE);

            recordView = this.rootView.findViewById(R.id.recView);
        } else {
            // Without the send-bar design, AudioRecordLayout reports start, cancel and accept,
            // which map straight to the recording methods. The permission state is applied now so
            // that a missing permission shows its message at once.
            recordView = this.rootView.findViewById(R.id.recView);
            voiceRecordButton = (ImageView) attachTopButtons.findViewById(R.id.timeLineRecordVoice);
            final AudioRecordLayout recordingLayout = (AudioRecordLayout) this.rootView.findViewById(R.id.record_layout);
            updateAudioPermissionState();
            recordingLayout.setListener(new AudioRecordLayout.RecordListener() {
                @Override
                public final void onRecordStarted() {
                    startRecording();
                }

                @Override
                public final void onRecordCancelled() {
                    cancelRecording();
                }

                @Override
                public final void onRecordAccepted() {
                    stopRecording();
                }
            });
        }
        final ImageView attachGoToInformationCard =
                (ImageView) this.rootView.findViewById(R.id.timeLineGoToInfoCard);
        final ImageView shareLocation = (ImageView) this.rootView
                .findViewById(R.id.timeLineShareLocation);

        final ImageView attachTakeFile = (ImageView) this.rootView.findViewById(R.id.timeLineTakeFile);
        showMoreImagesButton = (ImageView) this.rootView.findViewById(R.id.btn_show_more_images);
        // The picture button starts selected, matching selectedButton.
        takePictureButton.setSelected(true);
        selectedButton = takePictureButton;

        // A disabled feature leaves its button visible but disabled; file sharing instead hides
        // its button.
        if (!FeatureConfig.getBoolean2("featureEnable_audioRecording")) {
            voiceRecordButton.setEnabled(false);
        }

        if (!FeatureConfig.getBoolean2("featureEnable_contactSharing")) {
            attachGoToInformationCard.setEnabled(false);
        }

        if (!FeatureConfig.getBoolean2("featureEnable_imageSharing")) {
            showMoreImagesButton.setEnabled(false);
        }
        attachButton.setVisibility(View.VISIBLE);
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // if we are in 1 x 1 chat and contact is restricted we do not allow send messages
                ArrayList<Contact> selectedContacts = host.getSelectedContacts();
                // For a single selected contact, the contact is resolved, given its name and
                // checked with BlockContactsHelper; when that check returns true, the click stops
                // after logging. Otherwise the panel opens if a contact is selected, or a toast
                // asks for one.
                if (selectedContacts.size() == 1) {
                    Contact contact = selectedContacts.get(0);
                    GsmContact gsmContact = ContactFactory.resolveContact(contact.userId, null);
                    gsmContact.setDisplayName(contact.name);
                    if (BlockContactsHelper.isChatAllowed(gsmContact, KandyApplication.getInstance().getRecentActivity())) {
                        LogManager.logger.debug("RichMessageHelper:onClick: showUnblockAlertBeforeSendMessage:  contact: " + contact);
                        return;
                    }
                }
                if (host.hasSelectedContact()) {
                    panelController.openRichMediaPanel();
                    return;
                }

                Toast.makeText(context,
                        context.getString(R.string.new_text_select_user_before_attach),
                        Toast.LENGTH_LONG).show();
            }
        });
        takePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                currentMode = PanelMode.GALLERY;
                showGallery();
            }
        });

        // The listeners are cleared before being rebuilt, so a second bindViews starts clean. The
        // animations scale between 30% width with zero height and full size around the centre over
        // 150 ms, with a mild overshoot, and keep their end state.
        if (FeatureConfig.getBoolean2("design_voice_recording_on_chat_send_group_layout")) {
            //reset recording layout
            recordClickListener = null;
            keyboardClickListener = null;

            expandAnimation = new ScaleAnimation(0.3f, 1.0f, 0.0f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            collapseAnimation = new ScaleAnimation(1.0f, 0.3f, 1.0f, 0.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);

            expandAnimation.setDuration(150L);
            expandAnimation.setFillAfter(true);
            expandAnimation.setInterpolator(new OvershootInterpolator(0.8f));
            expandAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public final void onAnimationStart(Animation animation) {
                    textMessageView.setVisibility(View.VISIBLE);
                }

                @Override
                public final void onAnimationEnd(Animation animation) {
                }

                @Override
                public final void onAnimationRepeat(Animation animation) {
                }
            });

            collapseAnimation.setDuration(150L);
            collapseAnimation.setFillAfter(true);
            collapseAnimation.setInterpolator(new OvershootInterpolator(0.8f));
            collapseAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public final void onAnimationStart(Animation animation) {
                }

                @Override
                public final void onAnimationEnd(Animation animation) {
                    // swap the collapsed layout for the other one
                    voiceRecordingView.setVisibility(View.GONE);
                    textMessageView.startAnimation(expandAnimation);
                }

                @Override
                public final void onAnimationRepeat(Animation animation) {
                }
            });

            recordClickListener = new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    enterRecordingMode();
                }
            };

            keyboardClickListener = new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    showTextMessage();
                }
            };

            if (voiceRecordButton != null) {
                voiceRecordButton.setOnClickListener(recordClickListener);
            }

            if (FeatureConfig.getBoolean2("feature_enable_timeline_on_voice_recording_call")) {// enable call during voice recording
                // The add-call button becomes visible and starts a call through the host.
                View addCallButton = this.rootView.findViewById(R.id.add_call_btn);
                addCallButton.setVisibility(View.VISIBLE);
                addCallButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public final void onClick(View v) {
                        host.startCall();
                    }
                });
            }
        } else {
            // Without the send-bar design, the voice button switches the panel to the recording
            // layout.
            voiceRecordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    currentMode = PanelMode.RECORDING;
                    showRecordingLayout();
                }
            });
        }

        // A disabled location button stays visible and does not react.
        if (!FeatureConfig.getBoolean2("featureEnable_locationSharing")) {
            shareLocation.setEnabled(false);
        } else {
            shareLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    showLocationSharing();
                }
            });
        }

        if (!FeatureConfig.getBoolean2("featureEnable_fileSharing")) {
            attachTakeFile.setVisibility(View.GONE);
        } else {
            attachTakeFile.setVisibility(View.VISIBLE);
        }

        // Uses the same request code, 8005, as the top-row touch path; the picker opens only when
        // the check passes.
        attachGoToInformationCard
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(final View v) {
                        if (PermissionUtils.checkAndRequestPermissions((Activity) context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS}, 8005)) {
                            openContactPicker();
                        }
                    }
                });

        // Uses 8000, the code that the gallery's permission message also uses.
        showMoreImagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                if (PermissionUtils.checkAndRequestPermissionIfNeeded((Activity) context, Manifest.permission.READ_EXTERNAL_STORAGE, 8000)) {
                    pickImage();
                }
            }
        });

        // API 11 and newer use platform drag events on three targets: the drag layer, the send bar
        // and the chat view. Older versions route through DragController, which hands handleDrop
        // the dragged object as a String gallery position.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // platform drag and drop from the gallery onto the drop zones
            dragLayer.setOnDragListener(new DragHandler());
            panelBottomLayout.setOnDragListener(new DragHandler());
            host.getChatView().setOnDragListener(new DragHandler());
        } else {
            dragController = new DragController(context);
            dragController.addDropTarget(dragLayer);
            dragLayer.setDragController(dragController);
            dragLayer.setDragListener(new DragLayer.DragListener() {
                @Override
                public final void onDrop(final int y, final Object object) {
                    handleDrop((String) object, y);
                }

                @Override
                public final void onDragOver(int y) {
                    handleDragOver(y);
                }
            });
        }

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                handleMapShareClicked();
            }
        });

        checkLocationButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                // Moves the camera to the helper's update when there is one; a null update leaves
                // the map where it is.
                CameraUpdate cameraUpdate = mapViewHelper.createCameraUpdate();
                if (cameraUpdate == null) {
                    return;
                }

                googleMap.animateCamera(cameraUpdate);
            }
        });

        // Installed after the click listeners. The voice button gets it only outside the send-bar
        // design, where its click listener toggles recording instead.
        takePictureButton.setOnTouchListener(attachTouchListener);
        if (!FeatureConfig.getBoolean2("design_voice_recording_on_chat_send_group_layout")) {
            voiceRecordButton.setOnTouchListener(attachTouchListener);
        }
        shareLocation.setOnTouchListener(attachTouchListener);
        attachTakeFile.setOnTouchListener(attachTouchListener);

        // The panel starts at the keyboard's height; setPanelHeight can change it later.
        setPanelHeight(context.getResources().getDimensionPixelSize(R.dimen.keyboard_height));
    }

    public final void pickVideo() {
        // The panel is hidden with the delayed animation before the picker opens. IMAGE_OR_VIDEO
        // makes the next resume reload the gallery.
        currentMode = PanelMode.IMAGE_OR_VIDEO;
        animatePanelDown(true, null);
        launchPicker("video/*");
    }

    public final void pickImage() {
        // Image counterpart of pickVideo, with the same mode and panel handling.
        currentMode = PanelMode.IMAGE_OR_VIDEO;
        animatePanelDown(true, null);
        launchPicker("image/*");
    }

    /**
     * Recording needs both RECORD_AUDIO and WRITE_EXTERNAL_STORAGE. Lacking either hides the
     * record layout and shows a tappable message naming the app, which requests both under 5553;
     * the message view is optional, but the record layout must exist.
     */
    public final void updateAudioPermissionState() {
        TextView missingPermissionsTextView = (TextView) rootView.findViewById(R.id.missing_audio_permissions);
        View recordLayout = rootView.findViewById(R.id.record_layout);
        if (!PermissionUtils.hasPermission(Manifest.permission.RECORD_AUDIO) || !PermissionUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            recordLayout.setVisibility(View.GONE);
            if (missingPermissionsTextView != null) {
                missingPermissionsTextView.setVisibility(View.VISIBLE);
                missingPermissionsTextView.setText(context.getString(R.string.rich_media_voice_permissions_missing_text, context.getString(R.string.app_name)));
                missingPermissionsTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        PermissionUtils.checkAndRequestPermissions((Activity) context,
                                new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5553);
                    }
                });
            }
        } else {
            recordLayout.setVisibility(View.VISIBLE);
            if (missingPermissionsTextView != null) {
                missingPermissionsTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Three outcomes. Without location permission, a tappable permission message shows. With
     * permission but the feature off, no location manager or its provider off, the no-location
     * layout shows. With both and in LOCATION mode, the map is built or re-shown; with both in any
     * other mode nothing changes.
     */
    private void updateMapState() {
        TextView missingPermissionsTextView = (TextView) rootView.findViewById(R.id.missing_map_permissions);

        boolean hasLocation = FringLocationManager.hasLocationPermission();

        boolean locationProviderEnabled = FeatureConfig.getBoolean2("featureEnable_locationSharing") &&
                KandyApplication.getInstance().getLocationManager() != null &&
                KandyApplication.getInstance().getLocationManager().isLocationProviderEnabled();

        if (!hasLocation || !locationProviderEnabled) {
            if (!hasLocation) {
                missingPermissionsTextView.setVisibility(View.VISIBLE);
                missingPermissionsTextView.setText(context.getString(R.string.rich_media_location_permissions_missing_text, context.getString(R.string.app_name)));
                missingPermissionsTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        PermissionUtils.checkAndRequestPermissions((Activity) context,
                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 5554);
                    }
                });
                noLocationLayout.setVisibility(View.GONE);
            } else {
                missingPermissionsTextView.setVisibility(View.GONE);
                noLocationLayout.setVisibility(View.VISIBLE);
            }
            shareButton.setVisibility(View.GONE);
            checkLocationButton.setVisibility(View.GONE);
            mapImageView.setVisibility(View.GONE);
            if (mapView != null)
                mapView.setVisibility(View.GONE);
        } else if (currentMode.equals(PanelMode.LOCATION)) {
            // we do lazy init for maps
            Intent intent = lastIntent;
            // The first build initialises Maps, creates the view with the last intent's extras and
            // asks for the map, queueing UI settings. Later calls re-show the view and ask again,
            // so the queue drains once more.
            try {
                if (mapView == null) {
                    MapsInitializer.initialize(context);
                    mapView = (MapView) rootView.findViewById(R.id.mapView);
                    mapView.onCreate(intent.getExtras());
                    mapView.getMapAsync(this);
                    mapReadyActions.add(new Runnable() {
                        @Override
                        public final void run() {
                            UiSettings uiSettings = googleMap.getUiSettings();
                            uiSettings.setZoomControlsEnabled(false);
                            uiSettings.setMyLocationButtonEnabled(false);
                        }
                    });
                    mapImageView.setVisibility(View.GONE);
                    noLocationLayout.setVisibility(View.GONE);

                } else {
                    mapView.setVisibility(View.VISIBLE);
                    mapView.getMapAsync(this);
                }
            } catch (Exception e) {
                LogManager.logger.warn("RichMessageHelper:initMapView " + e.getMessage());
                e.printStackTrace();
            }
            // Each call adds these two actions, so repeated calls before the map is ready run
            // setupMap and set the click listener more than once.
            mapReadyActions.add(new Runnable() {
                @Override
                public final void run() {
                    setupMap(googleMap);
                }
            });
            mapReadyActions.add(new Runnable() {
                @Override
                public final void run() {
                    googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public final void onMapClick(LatLng point) {
                            openMapActivity();
                        }
                    });
                }
            });

            shareButton.setVisibility(View.VISIBLE);
            checkLocationButton.setVisibility(View.VISIBLE);
            missingPermissionsTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Needs both SMS flags; showTextMessage uses it to bring back the send toggle.
     */
    public static boolean isSmsTextEnabled() {
        return FeatureConfig.getBoolean2("featureEnable_SMSText") && FeatureConfig.getBoolean2("featureEnable_SMSTextForFringers");
    }

    final void showTextMessage() {
        // Reverse of enterRecordingMode: the recording layout collapses and the text layout
        // expands, and the voice button gets back its record listener and icon.
        voiceRecordingView = rootView.findViewById(R.id.voiceRecordingLayout);
        textMessageView = textMessageLayout;

        voiceRecordingView.startAnimation(collapseAnimation);
        if (isSmsTextEnabled()) {
            rootView.findViewById(R.id.send_toggle_button).setVisibility(View.VISIBLE);
        }
        voiceRecordButton.setOnClickListener(recordClickListener);
        voiceRecordButton.setImageDrawable(context.getResources().getDrawable(R.drawable.voice_selector));
    }

    public final void resume(final Intent intent) {
        // Does nothing with sharing off. Otherwise it re-applies the current mode's content,
        // starts a gallery load when none has finished or the mode is IMAGE_OR_VIDEO and storage
        // is readable, resumes the live preview under its flag, and registers the call listener
        // that onPause removes.
        if (FeatureConfig.isSharingEnabled()) {
            lastIntent = intent;
            if (currentMode == PanelMode.LOCATION) {
                updateMapState();
            }

            if (currentMode == PanelMode.FILE) {
                showFiles(true);
            }

            if ((!galleryLoaded || currentMode == PanelMode.IMAGE_OR_VIDEO)
                    && PermissionUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // The adapter is not kept here; it reaches the grid through loaderCallback once
                // loaded.
                new GalleryImageAdapter(context, loaderCallback);
            }

            if (FeatureConfig.getBoolean2("feature_show_live_camera_preview")) {
                resumeLivePreview();
            }

            updateRecordingEnabled();
            callService.registerEventListener(callStateListener);
        }
    }

    public final void resumeLivePreview() {
        // Item 0 of the grid is cast to LivePreviewButton. The camera starts only with the panel
        // open, no capture pending and camera permission granted.
        if (phoneImageGallery != null && panelOpen && !awaitingCapture) {
            LivePreviewButton livePreviewButton = (LivePreviewButton) phoneImageGallery.getItemAtPosition(0);
            if (livePreviewButton != null && PermissionUtils.hasPermission(Manifest.permission.CAMERA)) {
                livePreviewButton.startCamera();
            }
        }
    }

    private void stopLivePreview() {
        // Releases the camera held by the grid's first item.
        if (phoneImageGallery != null) {
            LivePreviewButton livePreviewButton = (LivePreviewButton) phoneImageGallery.getItemAtPosition(0);
            if (livePreviewButton != null) {
                livePreviewButton.releaseCamera();
            }
        }
    }

    private void updateRecordingEnabled() {
        // Posted to the main looper, so callers on any thread, including the call listener, can
        // use it. The button is enabled when no call is active and audio recording is enabled; in
        // RECORDING mode the permission view is refreshed too.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                if (currentMode == PanelMode.RECORDING) {
                    updateAudioPermissionState();
                }
                boolean enabled = !callService.isInCall() && FeatureConfig.getBoolean2("featureEnable_audioRecording");
                voiceRecordButton.setEnabled(enabled);
            }
        });
    }

    public final void showLocationSharing() {
        // Hides the gallery, recording and files, shows the map area, and then lets updateMapState
        // decide its content. currentMode must be LOCATION before that call for the map to be
        // built.
        phoneImageGallery.setVisibility(View.GONE);
        ((View) phoneImageGallery.getParent()).setVisibility(View.GONE);
        recordView.setVisibility(View.GONE);
        showFiles(false);
        mapViewLayout.setVisibility(View.VISIBLE);
        setAttachButtonSelected();
        currentMode = PanelMode.LOCATION;
        updateMapState();
    }

    public final void setupMap(@Nullable GoogleMap googleMap) {
        // With permission but the provider off, only the no-location layout shows. Otherwise the
        // helper is created once, the map view is resumed with the zoom and my-location buttons
        // off, and the helper is started.
        if (googleMap == null) {
            return;
        }

        if (FringLocationManager.hasLocationPermission() && !KandyApplication.getInstance().getLocationManager().isLocationProviderEnabled()) {
            shareButton.setVisibility(View.GONE);
            checkLocationButton.setVisibility(View.GONE);
            noLocationLayout.setVisibility(View.VISIBLE);
            return;
        }
        noLocationLayout.setVisibility(View.GONE);

        if (mapViewHelper == null) {
            mapViewHelper = host.createMapHelper(googleMap);
        }
        if (mapView != null) {
            mapView.onResume();
            googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        }
        if (mapViewHelper != null) {
            mapViewHelper.start();
        }
    }

    private void showGallery() {
        // Resets the mode and the selection to the picture button, pauses the map, and hides files
        // and recording. With storage readable, an absent or empty adapter shows the empty
        // message, otherwise the grid; without storage access, a tappable message requests it
        // under 8000 and re-runs this method once it is granted.
        currentMode = PanelMode.GALLERY;
        pauseMap();
        showFiles(false);
        selectedButton.setSelected(false);
        selectedButton = takePictureButton;
        setAttachButtonSelected();
        recordView.setVisibility(View.GONE);

        TextView permissionsMessage = (TextView) rootView.findViewById(R.id.permissions_storage_for_gallery);
        if (PermissionUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            if (phoneImageGallery.getAdapter() == null || phoneImageGallery.getAdapter().getCount() <= 0) {
                hideGallery();
                if (emptyGalleryLayout != null) {
                    if (emptyGalleryLayout.getVisibility() == View.GONE)
                        emptyGalleryLayout.setVisibility(View.VISIBLE);
                }
            } else {
                hideEmptyGalleryMessage();
                phoneImageGallery.setVisibility(View.VISIBLE);
                showMoreImagesButton.setVisibility(View.VISIBLE);
                ((View) phoneImageGallery.getParent()).setVisibility(View.VISIBLE);
                galleryBottomLine.setVisibility(View.VISIBLE);
            }
            permissionsMessage.setVisibility(View.GONE);
        } else {
            hideGallery();
            hideEmptyGalleryMessage();
            ((View) permissionsMessage.getParent()).setVisibility(View.VISIBLE);
            permissionsMessage.setVisibility(View.VISIBLE);
            permissionsMessage.setText(context.getString(R.string.permissions_storage_for_gallery,
                    context.getString(R.string.app_name)));
            permissionsMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // request for storage permission
                    if (PermissionUtils.checkAndRequestPermissions((Activity) context,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 8000)) {
                        showGallery();
                    }
                }
            });
        }
    }

    private void pauseMap() {
        // Both stops are skipped while the helper or the map view is null, so this can run before
        // the map exists.
        mapViewLayout.setVisibility(View.GONE);
        if (mapViewHelper != null) {
            mapViewHelper.stop();
        }
        if (mapView != null) {
            mapView.onPause();
        }
    }

    private void hideGallery() {
        // Hides the grid, the more-images button, the grid's container, the bottom line and the
        // recording view together.
        phoneImageGallery.setVisibility(View.GONE);
        showMoreImagesButton.setVisibility(View.GONE);
        ((View) phoneImageGallery.getParent()).setVisibility(View.GONE);
        galleryBottomLine.setVisibility(View.GONE);
        recordView.setVisibility(View.GONE);
    }

    private void hideEmptyGalleryMessage() {
        if (emptyGalleryLayout != null && emptyGalleryLayout.getVisibility() == View.VISIBLE) {
            emptyGalleryLayout.setVisibility(View.GONE);
        }
    }

    public final void switchToRecording() {
        // Entry point from the top row. The mode is set even if a call then blocks the layout.
        currentMode = PanelMode.RECORDING;
        setAttachButtonSelected();
        showRecordingLayout();
    }

    private void showRecordingLayout() {
        // During a call only a toast appears and the layout is unchanged. onRecordingFailed also
        // re-runs it to put the recording view back.
        if (KandyApplication.getInstance().getCallManager().isInCall()) {
            Toast.makeText(context, R.string.audio_disable_while_in_call, Toast.LENGTH_LONG).show();
            return;
        }

        phoneImageGallery.setVisibility(View.GONE);
        ((View) phoneImageGallery.getParent()).setVisibility(View.GONE);
        recordView.setVisibility(View.VISIBLE);

        pauseMap();
        showFiles(false);
    }

    private void showFiles(boolean show) {
        // Showing files pauses the map and hides the gallery and the empty message. Storage access
        // decides between a hidden message and a tappable one that requests 8007 and re-runs this
        // method once granted.
        View pickFilesContainer = rootView.findViewById(R.id.files_container);
        if (show) {
            pauseMap();
            hideGallery();
            hideEmptyGalleryMessage();
            pickFilesContainer.setVisibility(View.VISIBLE);
            TextView permissionsMessage = (TextView) rootView.findViewById(R.id.permissions_storage_for_files);
            if (PermissionUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permissionsMessage.setVisibility(View.GONE);
            } else {
                permissionsMessage.setVisibility(View.VISIBLE);
                permissionsMessage.setText(context.getString(R.string.permissions_storage_for_files,
                        context.getString(R.string.app_name)));
                permissionsMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // request for storage permission
                        if (PermissionUtils.checkAndRequestPermissions((Activity) context,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 8007)) {
                            showFiles(true);
                        }
                    }
                });
            }
        } else {
            pickFilesContainer.setVisibility(View.GONE);
        }
    }

    // whether a drag at this screen height is over the drop zone
    private boolean isDropOverZone(final int y) {
        // The grid's second child supplies the thumbnail height; with fewer than two children,
        // nothing counts as over the zone.
        View imageView = phoneImageGallery.getChildAt(1);
        if (imageView == null) {
            return false;
        }

        // The point is lifted by a quarter of a thumbnail. With a thumbnail 200 px high, y 450
        // gives a top of 400; a zone at 300 that is 100 high ends at 400, so 400 <= 400 counts as
        // over it.
        int top = y - ((GalleryImageAdapter.ViewHolder) imageView.getTag()).thumbImage.getHeight() / 4;
        int[] elementRelativeLocation = new int[2];
        dropZone.getLocationOnScreen(elementRelativeLocation);
        return top <= elementRelativeLocation[1] + dropZone.getHeight();
    }

    /**
     * The returned bitmap can be null when every lookup fails, yet the view is added anyway;
     * addAllImages counts only non-null results. The id's prefix picks the path: "image", "video",
     * or anything else for a file icon.
     */
    @Nullable
    private Bitmap addThumbnailView(@NonNull BaseMediaDTO dto) {
        boolean isImage = dto.id.startsWith("image");
        int orientation = 0;
        Bitmap thumbnail;
        if (isImage) {
            thumbnail = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),
                    ((MediaDTO) dto).mediaType, MediaStore.Images.Thumbnails.MINI_KIND, null);
            if (thumbnail == null && dto.uri != null) {
                Uri uri = dto.uri;
                thumbnail = ThumbnailHelper.getInstance().getImageThumbnail(uri);
            }

            // The orientation comes from the last row the query returns; with no row it stays 0.
            Cursor cur = context.getContentResolver().query(dto.uri, new String[]{MediaStore.Images.Media.ORIENTATION}, null, null, null);
            if (cur != null) {
                while (cur.moveToNext()) {
                    orientation = cur.getInt(cur.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
                }
                cur.close();
            }
        } else if (dto.id.startsWith("video")) {
            thumbnail = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(),
                    ((MediaDTO) dto).mediaType, MediaStore.Video.Thumbnails.MINI_KIND, null);
            if (thumbnail == null && dto.uri != null) {
                Uri uri = dto.uri;
                thumbnail = ThumbnailHelper.getInstance().getVideoThumbnail(uri);
            }
        } else {
            // Files get the icon for the mime type resolved from the URI string.
            int res = ChatFileMessage.getIconForExtension(ContentTypeResolver.resolveMimeType(String.valueOf(dto.uri)));
            thumbnail = BitmapFactory.decodeResource(context.getResources(), res);
        }
        // Only a non-zero angle rebuilds the bitmap; 90 degrees turns a 320x240 thumbnail into
        // 240x320.
        if (orientation != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(orientation);
            thumbnail = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrix, true);
        }

        final ImageView imageView = new ImageView(context);
        imageView.setImageBitmap(thumbnail);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // A 60 dp square, scaled to fit inside. The tag is the URI that sendAttachments and the
        // delete menu read.
        imageView.getLayoutParams().height = dpToPx(60);
        imageView.getLayoutParams().width = dpToPx(60);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setTag(dto.uri);
        attachedImagesLayout.addView(imageView);
        // The host hears of the change after the view is in the strip.
        notifyAttachmentsChanged();
        imageView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public final void onCreateContextMenu(@NonNull ContextMenu menu, View view,
                    ContextMenu.ContextMenuInfo menuInfo) {
                populateContextMenu(menu, imageView);
            }
        });
        return thumbnail;
    }

    final void stopRecording() {
        // Acts only when the recorder reports recording and recordingStatus is set and not paused;
        // otherwise it logs and reports failure. Before stop is called, recordingStatus becomes
        // null for a cancel or paused for a normal stop.
        final AudioRecorder.RecorderStatus status = audioRecorder == null
                ? AudioRecorder.RecorderStatus.STATUS_READY_TO_RECORD : audioRecorder.getStatus();
        if (status.equals(AudioRecorder.RecorderStatus.STATUS_RECORDING)
                && recordingStatus != null && !recordingStatus.equals(AudioRecorder.RecorderStatus.STATUS_RECORD_PAUSED)) {
            if (recordingCancelled) {
                recordingStatus = null;
            } else {
                recordingStatus = AudioRecorder.RecorderStatus.STATUS_RECORD_PAUSED;
            }
            audioRecorder.stop(new AudioRecorder.RecorderCallback() {
                @Override
                public final void onStopped() {
                    LogManager.logger.info("RichMessageHelper stoppedRecording");
                    if (!recordingCancelled) {
                        // With send-on-stop, the recording goes out at once. Otherwise it joins
                        // the strip as an audio thumbnail, which sendAttachments sends later.
                        if (FeatureConfig.getBoolean2("feature_enable_timeline_send_on_recording_stop")) {
                            ArrayList<ChatMessageItem> list = new ArrayList<>();
                            ChatMessageItem cmi = new ChatMessageItem("audio/.amr");
                            cmi.setData(new String(recordingFilePath));
                            cmi.isRecording = true;
                            list.add(cmi);
                            host.sendMediaList(list);
                        } else {
                            addAudioThumbnail();
                        }
                    }
                    // Input is re-enabled and the cancel flag reset after either outcome.
                    host.setInputEnabled(true);
                    recordingCancelled = false;
                }

                @Override
                public final void onException(@NonNull Exception ex) {
                    LogManager.logger.warn("RichMessageHelper stoppedRecording - Exception:" + ex.getLocalizedMessage());
                    ex.printStackTrace();
                    host.setInputEnabled(true);
                    recordingCancelled = false;
                    onRecordingFailed();
                }
            });
            // Dropped straight away. The callback given to stop is what still reports the outcome,
            // and the next start sees READY_TO_RECORD.
            audioRecorder = null;
            return;
        }
        LogManager.logger.debug("RichMessageHelper: stoppedRecording not doing anything status:" + status + " mCurrentStatus:" + recordingStatus);
        onRecordingFailed();
    }

    final void onRecordingFailed() {
        // Shows a toast, then shows the recording layout again unless a call blocks it.
        Toast.makeText(context, R.string.recording_failed, Toast.LENGTH_LONG).show();
        showRecordingLayout();
    }

    private static void deleteRecordedFile(@NonNull String path) {
        // A failed delete is only logged.
        if (!new File(path).delete()) {
            LogManager.logger.warn("RichMessageHelper deleteRecordedFile failed to delete file  ! ");
        }
    }

    public final void openContactPicker() {
        // Built on the application context; the result returns under 105 and is sent as a vCard
        // item.
        Intent contactPickIntent = new Intent(KandyApplication.getInstance().getAppContext(), SelectContactActivity.class);
        contactPickIntent.putExtra("is_show_avatar", false);
        contactPickIntent.putExtra("selectContactType",
                SelectContactActivity.SelectContactType.SEND_CONTACT.toString());
        contactPickIntent.putExtra("CONTACTS_VIEW",
                ContactListAdapter.DisplayMode.PICK_CONTACT_WITHOUT_CHOOSING_A_NUMBER.toString());
        contactPickIntent.putExtra("NewChatSelectContact", true);
        host.startActivityForResult(contactPickIntent, 105);
    }

    public final void openFilePicker() {
        // Returns under 108 with the chosen URIs.
        Intent getFileIntent = new Intent(context, SelectFileActivity.class);
        host.startActivityForResult(getFileIntent, 108);
    }

    private int dpToPx(final int dp) {
        // Truncates: at density 2.0, 60 dp becomes 120 px, and at 1.5, 36 dp becomes 54.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static void showFileSendDialog(final List<Uri> files, final Runnable afterSend) {
        // The name lookup runs on the background handler, and the dialog is then posted to the UI
        // handler; afterSend runs only if the user confirms. For one file the message names the
        // file and the recipient; for several it gives their count and the recipient.
        Runnable runnable = new Runnable() {

            @Override
            public final void run() {
                String userName = ContactContext.getContact().getName();
                final String dialogMessage;

                if (files.size() == 1) {
                    String fileText = KandyApplication.getInstance().getStringResource(R.string.file_send_text);
                    String filename = "";

                    // Non-file URIs take the provider's display name. A failed query, a null
                    // cursor or a missing column is caught and leaves the name empty.
                    if (!"file".equalsIgnoreCase(ChatManager.getUriScheme(files.get(0)))) {
                        ContentResolver resolver = KandyApplication.getInstance().getContentResolver();
                        Cursor cursor = null;
                        try {
                            cursor = resolver.query(files.get(0), null, null, null, null);
                            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            cursor.moveToFirst();
                            filename = cursor.getString(nameIndex);
                        } catch (Exception e) {
                            LogManager.logger.error("RichMessageHelper:showFileSendDialog: get content error " + e.getLocalizedMessage());
                        } finally {
                            if (cursor != null && !cursor.isClosed()) {
                                cursor.close();
                            }
                        }
                    } else {
                        filename = files.get(0).getLastPathSegment();
                    }

                    // An empty name switches to the empty-name text; both formats receive the name
                    // and then the user name.
                    dialogMessage = String.format(TextUtils.isEmpty(filename)
                            ? KandyApplication.getInstance().getStringResource(R.string.file_send_empty_text)
                            : fileText, filename, userName);
                } else {
                    dialogMessage = String.format(KandyApplication.getInstance().getStringResource(R.string.file_send_multiple_text),
                            Integer.valueOf(files.size()), userName);
                }

                KandyApplication.getInstance().getUiHandler().post(new Runnable() {
                    @Override
                    public final void run() {
                        showFilesSendDialog(dialogMessage, afterSend);
                    }
                });
            }
        };
        KandyApplication.getInstance().getBackgroundHandler().post(runnable);
    }

    private static void showFilesSendDialog(String message, final Runnable afterSend) {
        // Only the positive button runs afterSend, and with no recent activity no dialog is added
        // and nothing is sent. commitAllowingStateLoss lets the dialog be added even after state
        // was saved.
        BaseHeaderActivity activity = KandyApplication.getInstance().getRecentActivity();

        BaseAlertDialogFragment dialog = BaseAlertDialogFragment.createWithMessage("");
        dialog.setMessage(message);
        dialog.setPositiveButtonText(R.string.dialog_button_msg_send);
        BaseAlertDialogFragment.setListener(new BaseAlertDialogFragment.DialogActionListener() {

            @Override
            public final void onPositive() {
                afterSend.run();
            }

            @Override
            public final void onNeutral() {
            }

            @Override
            public final void onNegative() {
            }
        });
        if (activity != null) {
            activity.getSupportFragmentManager().beginTransaction().add(dialog, "filesSendDialog").commitAllowingStateLoss();
        }
    }

    private void sendFiles(List<Uri> files) {
        // Every URI is marked FILE whatever its mime type, so images picked as files travel as
        // files.
        ArrayList<ChatMessageItem> list = new ArrayList<>();
        for (Uri file : files) {
            ChatMessageItem item = new ChatMessageItem(file, ChatManager.getMimeType(file));
            item.mimeTypeGroup = ChatMessageItem.MediaType.FILE;
            list.add(item);
        }
        host.sendMediaList(list);
    }

    private void notifyAttachmentsChanged() {
        host.notifyAttachmentsChanged();
    }

    public final boolean hasAttachments() {
        // False before bindViews, while the strip is still null.
        return attachedImagesLayout != null && attachedImagesLayout.getChildCount() > 0;
    }

    public final void sendAttachments() {
        // Does nothing with sharing off. String tags become recording items, and URIs with an
        // image or video mime type join the media list; any other URI, including one whose mime
        // type is null, is collected for the confirmation dialog.
        if (FeatureConfig.isSharingEnabled()) {
            // Resetting the strip to wrap content undoes the 60 dp height set while dragging over
            // the zone.
            attachedImagesLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            final int attachedImagesCount = attachedImagesLayout.getChildCount();

            ArrayList<ChatMessageItem> mediaList = new ArrayList<>();
            final ArrayList<Uri> files = new ArrayList<>();
            boolean sendFilesMsg = false;
            for (int i = 0; i < attachedImagesCount; ++i) {
                View view = attachedImagesLayout.getChildAt(i);
                if (view.getTag() instanceof String) { // TODO: define exact tag types
                    ChatMessageItem cmi = new ChatMessageItem("audio/.amr");
                    cmi.setData((String) view.getTag());
                    cmi.isRecording = true;
                    mediaList.add(cmi);
                } else if (view.getTag() instanceof Uri) {
                    Uri uri = (Uri) view.getTag();
                    String mimeType = ChatManager.getMimeType(uri);
                    if (mimeType != null && (mimeType.startsWith("image/") || mimeType.startsWith("video/"))) {
                        mediaList.add(new ChatMessageItem(uri, mimeType));
                    } else {
                        files.add(uri);
                        sendFilesMsg = true;
                    }
                }
            }
            // Sent even when empty. The strip is cleared right away, before the file dialog is
            // answered; the files list is held separately, so clearing does not touch it.
            host.sendMediaList(mediaList);
            if (sendFilesMsg) {
                showFileSendDialog(files, new Runnable() {
                    @Override
                    public final void run() {
                        sendFiles(files);
                    }
                });
            }
            attachedImagesLayout.removeAllViews();
        }
    }

    final void setAttachButtonSelected() {
        // Re-marks whichever top-row button selectedButton holds, not the attach button itself.
        selectedButton.setSelected(true);
    }

    public final void populateContextMenu(@NonNull ContextMenu menu, View view) {
        // Remembers which thumbnail the menu is for; a String tag is parsed into a Uri, and item
        // 91 compares tags by their string form. Item ids 91 to 93 are handled in
        // onContextItemSelected.
        boolean isImageView = view instanceof ImageView;
        if (isImageView && view.getTag() instanceof Uri) {
            pendingDeleteUri = (Uri) view.getTag();
        } else if (isImageView && view.getTag() instanceof String) {
            pendingDeleteUri = Uri.parse((String) view.getTag());
        }
        menu.add(0, 91, 0, context.getString(R.string.chat_base_delete_media_context_menu));
        menu.add(0, 92, 0, context.getString(R.string.chat_base_delete_all_media_context_menu));
        menu.add(0, 93, 0, context.getString(R.string.chat_base_cancel_delete_media_context_menu));
    }

    public final boolean onContextItemSelected(@NonNull MenuItem item) {
        // Item 91 removes the first thumbnail whose tag string matches, deleting the file too for
        // a recording; no match clears the host's attachments. Item 92 removes everything, 93 only
        // closes the menu, and any other id returns false.
        switch (item.getItemId()) {
            case 91:
                if (pendingDeleteUri != null) {
                    String uri = pendingDeleteUri.toString();
                    final int attachedImagesCount = attachedImagesLayout.getChildCount();
                    if (uri != null) {
                        boolean removed = false;
                        for (int i = 0; i < attachedImagesCount; ++i) {
                            View view = attachedImagesLayout.getChildAt(i);
                            Object obj = view.getTag();
                            String uri2;
                            if (obj instanceof Uri) {
                                uri2 = ((Uri) obj).toString();
                            } else {
                                uri2 = (String) obj;
                            }

                            if (uri.equals(uri2)) {
                                attachedImagesLayout.removeView(view);
                                if (obj instanceof String) {
                                    deleteRecordedFile(uri2);
                                }
                                removed = true;
                                break;
                            }
                        }
                        if (!removed) {
                            host.clearAttachments();
                        }
                    }
                }
                attachedImagesLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT));
                break;

            case 92:
                deleteAllMedia();
                attachedImagesLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT));
                break;

            case 93:
                break;
            default:
                return false;
        }

        return true;
    }

    private void deleteAllMedia() {
        // Recording files are deleted from storage; picked media and files are only dropped from
        // the strip.
        final int attachedImagesCount = attachedImagesLayout.getChildCount();
        for (int i = 0; i < attachedImagesCount; ++i) {
            Object obj = attachedImagesLayout.getChildAt(i).getTag();
            String uri = obj instanceof Uri ? ((Uri) obj).toString() : (String) obj;
            if (obj instanceof String) {
                deleteRecordedFile(uri);
            }
        }
        attachedImagesLayout.removeAllViews();
        host.clearAttachments();
    }

    public final void onPause() {
        // Mirrors resume: pauses the map and the helper, releases the live preview when the panel
        // is open under its flag, and unregisters the call listener.
        if (mapView != null) {
            mapView.onPause();
        }

        if (mapViewHelper != null) {
            mapViewHelper.stop();
        }

        if (phoneImageGallery != null && panelOpen && FeatureConfig.getBoolean2("feature_show_live_camera_preview")) {
            stopLivePreview();
        }
        callService.unregisterEventListener(callStateListener);
    }

    public final void onDestroy() {
        // The map view is destroyed and removed from its parent, and the preview instance is
        // destroyed only if the panel was open. The photo thread is quit and any progress dialog
        // dismissed.
        if (mapView != null) {
            mapView.onDestroy();
            ((ViewGroup) mapView.getParent()).removeView(mapView);
        }

        if (phoneImageGallery != null && panelOpen && FeatureConfig.getBoolean2("feature_show_live_camera_preview")) {
            stopLivePreview();
            LivePreviewButton.destroyInstance();
        }

        if (richMessageThread != null && richMessageThread.isAlive()) {
            richMessageThread.quit();
        }

        dismissDialog();

        listener = null;
    }

    public final void onLowMemory() {
        // Forwards to the map view when it exists.
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    public final boolean isPanelOpen() {
        return panelOpen;
    }

    public final void hidePanel() {
        animatePanelDown(true, null);
    }

    public final void animatePanelDown(boolean delayed, final Runnable onHidden) {
        // Does nothing with the panel closed. Outside overlay mode the attach icon returns to its
        // normal look, and the live preview is released; the hide then runs now or after 128 ms on
        // a Handler of the calling thread's looper, and onHidden runs after it.
        LogManager.logger.debug("RichMessageHelper:animatePanelDown: ");
        if (panelOpen) {
            if (!FeatureConfig.getBoolean2("feature_show_rmp_overlay_on_text_input")) {
                attachButton.setImageDrawable(context.getResources()
                        .getDrawable(R.drawable.rich_message_attachment_selector));
            }
            if (FeatureConfig.getBoolean2("feature_show_live_camera_preview")) {
                stopLivePreview();
            }
            if (delayed) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        hidePanelNow(onHidden);
                    }
                }, 128L);
                return;
            }
            hidePanelNow(onHidden);
        }
    }

    private void hidePanelNow(@Nullable Runnable onHidden) {
        // Clears panelOpen before onHidden runs, so the callback sees the panel closed.
        LogManager.logger.debug("RichMessageHelper:hidePanel: ");
        richMessagePanel.setVisibility(View.GONE);
        panelOpen = false;
        if (onHidden != null) {
            onHidden.run();
        }
    }

    public final void showPanel() {
        // Does nothing if the panel is already open. Otherwise it sets panelOpen, asks for write
        // permission and shows the gallery; if the host's bottom panel is up, it is closed and the
        // slide waits 128 ms.
        if (!panelOpen) {
            if (!FeatureConfig.getBoolean2("feature_show_rmp_overlay_on_text_input")) {
                attachButton.setImageDrawable(context.getResources()
                        .getDrawable(R.drawable.rich_message_attachment_cancel_selector));
            }
            panelOpen = true;

            PermissionUtils.checkAndRequestPermissions((Activity) context,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5557);
            showGallery();

            if (panelController.isBottomPanelShown()) {
                panelController.closeBottomPanel();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        slideUpPanel();
                    }
                }, 128L);
                return;
            }
            slideUpPanel();
        }
    }

    private void slideUpPanel() {
        // Grows the panel's height from zero to full over 250 ms, with the pivot at its bottom.
        LogManager.logger.debug("RichMessageHelper:slideUpRichMessagesPanel: ");
        ScaleAnimation anim = new ScaleAnimation(1f, 1f,
                0f, 1f,
                ScaleAnimation.RELATIVE_TO_SELF, 1f,
                ScaleAnimation.RELATIVE_TO_SELF, 1f);
        anim.setDuration(250L);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public final void onAnimationEnd(Animation animation) {
                LogManager.logger.debug("RichMessageHelper.slideUpRichMessagesPanel().new AnimationListener() {...}:onAnimationEnd: ");
                // With the preview flag on and permissions granted, the preview starts; otherwise
                // galleryLoaded is cleared so the next resume reloads.
                if (FeatureConfig.getBoolean2("feature_show_live_camera_preview")
                        && PermissionUtils.checkAndRequestPermissions((Activity) context,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, 5552)) {
                    resumeLivePreview();
                } else {
                    resetGalleryLoaded();
                }

                // If the recording layout is showing in send-bar mode, clicking the voice button
                // runs its current listener, which enterRecordingMode set to the keyboard one, and
                // the send bar returns to text input.
                if (FeatureConfig.getBoolean2("design_voice_recording_on_chat_send_group_layout")
                        && rootView.findViewById(R.id.voiceRecordingLayout).getVisibility() == View.VISIBLE) {
                    voiceRecordButton.callOnClick();
                }
            }

            @Override
            public final void onAnimationRepeat(Animation animation) {
            }

            @Override
            public final void onAnimationStart(Animation animation) {
            }

        });
        richMessagePanel.setVisibility(View.VISIBLE);
        richMessagePanel.startAnimation(anim);
    }

    public final void setPanelHeight(int height) {
        // Before bindViews the panel is null, and the call does nothing.
        if (richMessagePanel != null) {
            richMessagePanel.getLayoutParams().height = height;
        }
    }

    public final boolean addAllImages(@NonNull ArrayList<BaseMediaDTO> imageUris) {
        // Oversized videos are skipped with a log. Returns true if at least one added thumbnail
        // got a bitmap.
        boolean imageAdded = false;
        for (BaseMediaDTO media : imageUris) {
            if (!rejectOversizedVideo(media.uri, ChatMessageItem.mimeTypeGroupOf(media.id))) {
                imageAdded |= addThumbnailView(media) != null;
                continue;
            }
            LogManager.logger.debug("RichMessageHelper:addAllImagesToMessage this media file is too big");
        }

        return imageAdded;
    }

    // animate fade out, fade in for voice recording layout
    public final void updateVoiceLayout() {
        // Acts only after enterRecordingMode made the text layout the outgoing view;
        // showTextMessage then brings text input back.
        if (voiceRecordingView != null && voiceRecordingView != rootView.findViewById(R.id.voiceRecordingLayout)) {
            showTextMessage();
        }
    }

    // helper method to dismiss dialog
    final void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Nullable
    public final Uri getCameraImageUri() {
        // Without write permission, it returns the current value, possibly null, without
        // inserting. With it, a MediaStore row is inserted once and the same URI is returned until
        // the field changes.
        if (!PermissionUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return cameraImageUri;
        }

        if (cameraImageUri == null) {
            cameraImageUri = context.getContentResolver()
                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        }
        return cameraImageUri;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // Runs the queued actions in order until the queue is empty; an action added while
        // draining also runs.
        while (!mapReadyActions.isEmpty()) {
            mapReadyActions.poll().run();
        }
    }

    private void showAttachMenu() {
        // Only with a selected contact. The menu adapter is built once and reused; a choice passes
        // the item's attachment type, not its position, to onAttachMenuItemSelected, and
        // cancelling clears awaitingCapture.
        if (host.hasSelectedContact()) {
            AlertDialog.Builder builder = host.createAlertBuilder();
            if (attachMenuAdapter == null) {
                attachMenuAdapter = new AttachmentMenu(context);
            }
            builder.setAdapter(attachMenuAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    onAttachMenuItemSelected(((AttachmentMenu.AttachmentTypeItem) attachMenuAdapter.getItem(which)).getAttachmentType());
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    awaitingCapture = false;
                }
            });
            AlertDialog attachDialog = builder.create();
            attachDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Every dismissal, chosen or cancelled, restores the attach button; the live
                    // preview exists only with its feature flag.
                    if (FeatureConfig.getBoolean2("feature_show_live_camera_preview")) {
                        resumeLivePreview();
                    }
                    setAttachButtonSelected();
                }
            });
            attachDialog.show();
        }
    }

    private void startRecording() {
        // Refuses unless the recorder is ready or paused, with a null recorder counting as ready,
        // and recordingStatus is not already recording. The file is named after the current time
        // in milliseconds, in the recording folder, with an amr extension.
        AudioRecorder.RecorderStatus status;
        if (audioRecorder == null) {
            status = AudioRecorder.RecorderStatus.STATUS_READY_TO_RECORD;
        } else {
            status = audioRecorder.getStatus();
        }
        if (!status.equals(AudioRecorder.RecorderStatus.STATUS_READY_TO_RECORD)
                && !status.equals(AudioRecorder.RecorderStatus.STATUS_RECORD_PAUSED)
                || AudioRecorder.RecorderStatus.STATUS_RECORDING.equals(recordingStatus) && recordingStatus != null) {
            LogManager.logger.debug("RichMessageHelper: startRecording not doing anything status:" + status + " mCurrentStatus:" + recordingStatus);
            return;
        }
        recordingStatus = AudioRecorder.RecorderStatus.STATUS_RECORDING;
        File audioFile = FileHelper.openSentFile(FileHelper.FolderType.RECORDING, String.valueOf(System.currentTimeMillis()),
                FileHelper.FileExtensionType.amr);
        if (audioFile == null) {
            LogManager.logger.error("RichMessageHelper:startRecording:  filed to create file for recording");
            return;
        }

        recordingFilePath = audioFile.getAbsolutePath();
        audioRecorder = AudioRecorder.create(context, recordingFilePath, AudioRecorder.RecordingFormat.AMR);
        // The recorder's own callback resets recordingStartTime to -1 on stop and reports errors;
        // the start callback disables input once recording runs.
        audioRecorder.setCallback(new AudioRecorder.RecorderCallback() {
            @Override
            public final void onStopped() {
                recordingStartTime = -1L;
            }

            @Override
            public final void onException(@NonNull Exception error) {
                LogManager.logger.warn("RichMessageHelper:startRecording: recorder error " + error.getLocalizedMessage());
                onRecordingFailed();
            }
        });
        audioRecorder.start(new AudioRecorder.RecordingCallback() {
            @Override
            public final void onStarted() {
                LogManager.info("RichMessageHelper startRecording");
                host.setInputEnabled(false);
            }

            @Override
            public final void onException(@NonNull Exception e) {
                LogManager.warn("RichMessageHelper startRecording - Exception:" + e);
                e.printStackTrace();
                onRecordingFailed();
            }
        });
    }

    private void cancelRecording() {
        // The flag must be set before stopRecording so the stop callback skips sending; the file
        // is deleted right after. Outside the send-bar design, input is re-enabled here as well.
        recordingCancelled = true;
        stopPending = false;
        stopRecording();
        deleteRecordedFile(recordingFilePath);
        if (!FeatureConfig.getBoolean2("design_voice_recording_on_chat_send_group_layout")) {
            host.setInputEnabled(true);
        }
    }

    private void handleDrop(String index, int y) {
        // Acts only over the drop zone, and the count includes the item being dropped. With a
        // limit of 5 and 5 attached, 6 exceeds it and a toast shows; one-step sending skips the
        // limit.
        if (isDropOverZone(y)) {
            int attachedItemsCount = attachedImagesLayout.getChildCount() + 1;

            boolean tooMuchImages = !FeatureConfig.getBoolean2("feature_enable_timeline_one_step_media_send")
                    && attachedItemsCount > FeatureConfig.getInt("feature_mediaSharing_maximum_number_of_share_items");
            if (tooMuchImages) {
                Toast.makeText(
                        context,
                        context.getString(R.string.too_much_images)
                                + " "
                                + FeatureConfig.getInt("feature_mediaSharing_maximum_number_of_share_items"),
                        Toast.LENGTH_LONG).show();
                return;
            }

            // The dragged data is the gallery position as a string; only view types above 0 are
            // media items.
            int position = Integer.parseInt(index);
            GalleryImageAdapter imageAdapter = (GalleryImageAdapter) phoneImageGallery.getAdapter();
            if (imageAdapter.getItemViewType(position) > 0) {
                MediaDTO dto = (MediaDTO) imageAdapter.getItem(position);
                if (FeatureConfig.getBoolean2("feature_enable_timeline_one_step_media_send")) {
                    Uri uri = dto.uri;
                    sendSingleMedia(uri, ChatManager.getMimeType(uri));
                    return;
                }
                addThumbnailView(dto);
            }
        }
    }

    private void handleDragOver(int y) {
        // While dragging over the zone, the strip is 60 dp tall, and elsewhere it returns to wrap
        // content; one-step sending leaves it alone.
        if (!FeatureConfig.getBoolean2("feature_enable_timeline_one_step_media_send")) {
            FrameLayout.LayoutParams attachedImagesLayoutParams = isDropOverZone(y)
                    ? new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dpToPx(60))
                    : new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            attachedImagesLayout.setLayoutParams(attachedImagesLayoutParams);
        }
    }

    private void handleMapShareClicked() {
        // We share the location with the selected users
        if (mapViewHelper != null) {
            // With group chat on, the helper's last location goes out as a message item, longitude
            // first, and a missing location only logs. Otherwise the helper shares with the
            // selected contacts and the host finishes sharing; nothing happens before setupMap has
            // created the helper.
            if (FeatureConfig.getBoolean2("featureEnable_groupChat")) {
                ArrayList<ChatMessageItem> list = new ArrayList<>();
                Location locationCopy = mapViewHelper.getLastLocationCopy();
                if (locationCopy != null) {
                    list.add(new ChatLocationMessageItem(locationCopy.getLongitude(), locationCopy.getLatitude()));
                    host.sendMediaList(list);
                    return;
                }
                LogManager.logger.warn("RichMessageHelper:handleMapShareCLicked:  clicking on map did nothing becuase Location = null ");
                return;
            }
            mapViewHelper.shareLocationWithContacts(host.getSelectedContacts());
            host.finishSharing();
            return;
        }
        LogManager.logger.warn("RichMessageHelper:handleMapShareCLicked:  clicking on map did nothing becuase mMapHelper = null ");
    }

    private void enterRecordingMode() {
        // Without a selected contact, an alert asks for one. Otherwise the panel or the bottom
        // panel closes, the text layout collapses into the recording layout, the SMS toggle hides
        // when SMS text is enabled, and the voice button turns into a keyboard button.
        if (!host.hasSelectedContact()) {
            LogManager.logger.debug(RichMessageHelper.class.getSimpleName() + ": No contact selected on new message");
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.enter_contact_first_error_message).setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    });
            builder.create().show();
            return;
        }
        if (panelOpen) {
            animatePanelDown(true, null);
        } else {
            panelController.closeBottomPanel();
        }
        voiceRecordingView = textMessageLayout;
        textMessageView = rootView.findViewById(R.id.voiceRecordingLayout);
        voiceRecordingView.startAnimation(collapseAnimation);
        if (FeatureConfig.getBoolean2("featureEnable_SMSText")) {
            rootView.findViewById(R.id.send_toggle_button).setVisibility(View.GONE);
        }
        voiceRecordButton.setOnClickListener(keyboardClickListener);
        voiceRecordButton.setImageDrawable(context.getResources().getDrawable(R.drawable.add_keyboard_selector));
    }

    private void addAudioThumbnail() {
        // A 36 dp play icon, centred vertically and tagged with a copy of the recording path; the
        // String tag marks it as a recording for sending and deleting.
        final ImageView imageView = new ImageView(context);
        imageView.setImageResource(R.drawable.audio_play);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        imageView.getLayoutParams().height = dpToPx(36);
        imageView.getLayoutParams().width = dpToPx(36);
        ((LinearLayout.LayoutParams) imageView.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setAdjustViewBounds(true);
        imageView.setTag(new String(recordingFilePath));
        attachedImagesLayout.addView(imageView);
        notifyAttachmentsChanged();
        imageView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public final void onCreateContextMenu(@NonNull ContextMenu menu, View view,
                    ContextMenu.ContextMenuInfo menuInfo) {
                populateContextMenu(menu, imageView);
            }
        });
    }

    private void onAttachMenuItemSelected(int which) {
        // item 7 opens the map, the others pick or capture media
        if (which != 7) {
            // Items 0 and 2 open the pickers. Item 1 needs a capture app and a camera, else the
            // no-camera dialog shows; item 3 goes through recordVideo once the permission check
            // passes, and item 4 picks audio under 103.
            switch (which) {
                case 0:
                    launchPicker("image/*");
                    return;
                case 1:
                    if (SystemUtils.hasIntentHandler(context, new Intent(MediaStore.ACTION_IMAGE_CAPTURE))
                            && SystemUtils.hasCamera(context)) {
                        if (PermissionUtils.checkAndRequestPermissions(host.getActivity(),
                                new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101)) {
                            // The row is inserted before launching, so the 101 result finds
                            // cameraImageUri; the permission request reuses 101 as its code.
                            cameraImageUri = context.getContentResolver()
                                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
                            ActivityIntentHelper.takePhoto(host.getActivity(), 101, cameraImageUri);
                            return;
                        }
                        LogManager.logger.error("RichMessageHelper:takePicture: no permissions");
                        return;
                    }
                    showNoCameraDialog();
                    return;
                case 2:
                    launchPicker("video/*");
                    return;
                case 3:
                    if (PermissionUtils.checkAndRequestPermissions(host.getActivity(),
                            new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102)) {
                        recordVideo();
                        return;
                    }
                    LogManager.logger.error("RichMessageHelper:takePicture: no permissions");
                    return;
                case 4: {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                    host.startActivityForResult(intent, 103);
                    break;
                }
                default:
                    break;
            }
            return;
        }
        openMapActivity();
    }

    /**
     * Lets the host show a progress dialog while a captured photo is processed and hear the
     * outcome.
     */
    public interface DialogCallback {
        @NonNull
        Dialog createDialog();

        void onError(Exception e);

        void onCancel();
    }

    /**
     * Accepts drags that carry plain text. Location and enter events resize the strip, and a drop
     * reads the first clip item's text as the gallery position.
     */
    private final class DragHandler implements View.OnDragListener {

        @Override
        public final boolean onDrag(View v, @NonNull final DragEvent event) {
            // Handles each of the expected events
            switch (event.getAction()) {
                //signal for the start of a drag and drop operation.
                case DragEvent.ACTION_DRAG_STARTED:
                    // Returning true on start is what lets this view receive the later events of
                    // the drag.
                    if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                        return true;
                    }
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                case DragEvent.ACTION_DRAG_ENTERED:
                    handleDragOver((int) event.getY());
                    break;
                //the user has released the drag shadow over a drop object.
                case DragEvent.ACTION_DROP:
                    final String dragData = event.getClipData().getItemAt(0).getText().toString();
                    handleDrop(dragData, (int) event.getY());
                    return true;
                case DragEvent.ACTION_DRAG_ENDED:
                case DragEvent.ACTION_DRAG_EXITED:
                    break;
                default:
                    LogManager.logger.trace("RichMessageHelper DragDrop Example :Unknown action type received by OnDragListener.");
                    break;
            }
            return false;
        }
    }

    /**
     * Everything this helper starts, shows or sends goes through here; getActivity is used for the
     * camera permission requests.
     */
    public interface ChatHost {
        MapViewHelper createMapHelper(GoogleMap googleMap);

        ArrayList<Contact> getSelectedContacts();

        void startActivity(Intent intent);

        void startActivityForResult(Intent intent, int requestCode);

        void showDialogFragment(BaseAlertDialogFragment instance);

        void sendMediaList(ArrayList<ChatMessageItem> list);

        void setInputEnabled(boolean isEnabled);

        AlertDialog.Builder createAlertBuilder();

        boolean hasSelectedContact();

        void notifyAttachmentsChanged();

        void clearAttachments();

        View getChatView();

        void finishSharing();

        void startCall();

        Activity getActivity();
    }
}

/*
 * Records, previews and uploads the user's voicemail greeting. On start it fetches the stored
 * greeting through ProfileManager and loads it into an audio player controller; the controller's
 * playback listener drives the seek bar and the status text. Pressing and holding the record
 * button records into the greeting path while a countdown runs. On release, short takes are
 * discarded and valid ones go to a save dialog, which copies the recording to the voicemail path
 * and uploads it, retrying server errors. All status text and button enablement go through
 * setVoiceMailInfo, which runs on the UI thread and reads the shared flags isRecoding and
 * isReadyPlay.
 */
package com.tortanor.ui.voicemail;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixroto.kandy.api.KandySdk;
import com.ixroto.kandy.api.services.chats.MediaContent;
import com.ixroto.kandy.api.services.chats.FileMessageFactory;
import com.ixroto.kandy.api.services.events.OperationCallback;
import com.ixroto.kandy.api.services.events.MessageProgressCallback;
import com.talsatix.R;
import com.talsatix.ProfileManager;
import com.talsatix.log.LogManager;
import com.talsatix.audio.AudioRecorder;
import com.talsatix.ui.menu.MenuActivity;
import com.talsatix.ui.topbar.NavigationMenuFragment;
import com.talsatix.util.PermissionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class VoiceMailActivity extends MenuActivity {
    private static final String TAG = "VoiceMailActivity";

    /**
     * Minimum hold time in whole seconds; checkVoiceMailGreetingDuration truncates the elapsed
     * milliseconds, so any hold under 1000 ms counts as too short.
     */
    private static final int MIN_VOICE_MAIL_GREETING_DURATION_IN_SEC = 1;
    /**
     * Passed to the recording countdown as its millisecond total, so 60000 gives 60 one-second
     * ticks; it is also inserted into the invalid-greeting message.
     */
    private static final int MAX_VOICE_MAIL_GREETING_LENGTH_IN_SEC = 60000;
    /**
     * Compared against the file length in whole mebibytes after truncation, so a 1.5 MB file (1
     * after division) still passes and the limit only trips at 2 MB or more.
     */
    private static final int MAX_VOICE_MAIL_GREETING_SIZE_IN_MB = 1;
    /**
     * updateVoiceMailGreeting uploads while the post-incremented counter is below this, so at most
     * three attempts run before the counter resets.
     */
    private static final int MAX_VOICE_MAIL_GREETING_UPLOAD_RETY_COUNT = 3;

    private TextView currentProgress;
    private TextView recordDuration;
    private TextView voiceMailInfo;
    private TextView recordingProgress;
    private TextView playText;
    private SeekBar mediaProgressSeekBar;
    private ImageView recordVoiceMailGreeting;
    private ImageView playVoiceMailGreeting;
    private AlertDialog saveGreetingDialog;
    private PlayerController playerController;
    private VoiceMailPlaybackListener playbackListener;

    private LinearLayout sbContainer;

    private Toast toast;

    /**
     * Set while the user drags the seek bar, so that onPositionChanged does not move the thumb
     * under the finger.
     */
    private boolean isUserSeeking = false;
    /**
     * True only between the recorder's onStarted callback and stopRecording or resetRecordData;
     * the short-take runnable polls it, and DEFAULT leaves the UI untouched while it is set.
     */
    private boolean isRecoding = false;
    /**
     * Becomes true once the stored greeting has been fetched; until then DEFAULT keeps the play
     * button disabled.
     */
    private boolean isReadyPlay = false;

    /**
     * elapsedRealtime at recording start, and 0 when idle; both duration checks measure from it.
     */
    private long startTime = 0;
    /**
     * Shared across upload attempts; it is reset to 0 after a success or when the retries end.
     */
    private int voiceMailGreetingUploadRetryCount = 0;
    /**
     * Written by copyFiles and read by stopRecording right after that call, to choose between
     * uploading and reporting failure.
     */
    private boolean isCopyFailed = false;

    private AudioRecorder recorder;

    /**
     * Recording countdown; it is null until the first recording, and cancelTimer uses it.
     */
    private CountDownTimer cTimer = null;

    /**
     * States accepted by setVoiceMailInfo; SAVING has no case there and falls through to the
     * default text.
     */
    public enum VoiceMailInfoState {
        DEFAULT,
        SAVE,
        SAVING,
        UPLOADING,
        UPLOAD_COMPLETED,
        UPLOAD_FAILED,
        RECORDING,
        PLAYING,
        CANCEL_RECORDING
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // isApplicationReady comes from the superclass; when it is false nothing is inflated and
        // onApplicationNotReady handles the screen.
        if (isApplicationReady) {
            setContentView(R.layout.voice_mail_activity);
            setTitle(R.string.more_voicemail_greeting);

            mediaProgressSeekBar = findViewById(R.id.sb_audio_progress);
            recordingProgress = findViewById(R.id.tv_recording_progress);
            voiceMailInfo = findViewById(R.id.tv_voice_mail_info);
            playVoiceMailGreeting = findViewById(R.id.iv_play_button);
            // disable player until reload source
            playVoiceMailGreeting.setImageResource(R.drawable.ic_start_player_disabled);
            playVoiceMailGreeting.setEnabled(false);
            recordVoiceMailGreeting = findViewById(R.id.iv_record_button);
            sbContainer = findViewById(R.id.sb_container);
            currentProgress = findViewById(R.id.tv_sb_progress);
            recordDuration = findViewById(R.id.tv_sb_duration);
            playText = findViewById(R.id.tv_play_text);

            // Request code 5553 is matched in onRequestPermissionsResult, which restores the
            // DEFAULT state once every result is granted.
            if (!PermissionUtils.checkAndRequestPermissions(this, new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, 5553)) {
                playVoiceMailGreeting.setImageResource(R.drawable.ic_start_player_disabled);
                playVoiceMailGreeting.setEnabled(false);
                recordVoiceMailGreeting.setEnabled(false);
            }

            // The play button is enabled only after this asynchronous fetch succeeds and sets
            // isReadyPlay.
            prepareVoiceMailGreeting();

            // Creating a controller here means the play click handler never sees a null
            // playerController, even before the fetch completes.
            initializeController();

            playVoiceMailGreeting.setOnClickListener(view -> {
                sbContainer.setVisibility(View.VISIBLE);
                // To stop, the controller is reset and replaced and the greeting reloaded, so the
                // next press starts from the beginning.
                if (!playerController.isPlaying()) {
                    playVoiceMailGreeting.setImageResource(R.drawable.ic_stop_player);
                    recordDuration.setText(setTime(playerController.getDuration()));
                    playerController.play();
                } else {
                    playVoiceMailGreeting.setImageResource(R.drawable.ic_start_player);
                    playerController.reset();
                    initializeController();
                    reloadSource();
                }

            });

            // Returning true on ACTION_DOWN keeps the matching ACTION_UP coming to this listener,
            // which makes press-and-hold work.
            recordVoiceMailGreeting.setOnTouchListener((view, motionEvent) -> {
                sbContainer.setVisibility(View.INVISIBLE);
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // Recording starts only if the permissions are already granted; otherwise the
                    // request dialog shows and the user must press again.
                    if (PermissionUtils.checkAndRequestPermissions(this, new String[]{
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            5553))
                        startRecording();
                    return true;
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    recordingProgress.setVisibility(View.GONE);
                    // The first check discards takes under one second. The second runs only for
                    // longer takes and returns true when the file or duration is over the limits,
                    // so the save dialog appears only for takes that pass both.
                    if (!checkVoiceMailGreetingDuration() && !isVoiceMailGreetingValid()) {
                        showConfirmationDialog();
                    }
                    return true;
                } else {
                    return false;
                }
            });

            NavigationView navigationView = findViewById(R.id.nav_view);
            if (navigationView != null) {
                setupDrawerContent(navigationView);
            }
        } else onApplicationNotReady();
    }

    /**
     * Reached on button release or when the countdown finishes. The dialog is built once and then
     * reshown, and it is not cancelable, so the user must choose save or discard.
     */
    private void showConfirmationDialog() {
        setVoiceMailInfo(VoiceMailInfoState.SAVE);

        if (saveGreetingDialog == null) {
            saveGreetingDialog = new AlertDialog.Builder(this).create();
            saveGreetingDialog.setMessage(getString(R.string.save_greeting));
            saveGreetingDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok_label), (dialog, which) -> {
                // Stopping with isSaving true copies the take to the voicemail path and uploads
                // it.
                stopRecording(true);
            });
            saveGreetingDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel_label), (dialog, which) -> {
                // Stops the recorder, deletes the take and returns to DEFAULT.
                resetRecording();
            });
            saveGreetingDialog.setCancelable(false);
            saveGreetingDialog.show();
        } else {
            if (!saveGreetingDialog.isShowing())
                saveGreetingDialog.show();
        }
    }

    /**
     * recorder is cleared here as well, because stopRecording leaves it set when the recorder is
     * not in STATUS_RECORDING.
     */
    private void resetRecording() {
        LogManager.logger.debug(TAG + ":resetRecording");
        stopRecording(false);
        resetRecordData();
        recorder = null;
    }

    private void prepareVoiceMailGreeting() {
        // The no-argument override replaces the controller, loads the greeting from the voicemail
        // path and enables playback; the error override only logs, which leaves play disabled.
        ProfileManager.getInstance().getVoiceMailGreeting(new OperationCallback() {
            @Override
            public void a() {
                LogManager.logger.debug(TAG + ":getVoiceMailGreeting:onRequestSucceded");
                initializeController();
                reloadSource();
                initializeSeekBar();
                isReadyPlay = true;
                setVoiceMailInfo(VoiceMailInfoState.DEFAULT);
            }

            @Override
            public void a(int errorCode, String errorText) {
                LogManager.logger.error(TAG + ":getVoiceMailGreeting:onRequestFailed error " + errorText);
            }
        });
    }

    /*
     *   PlayerController     *
     */
    private void initializeController() {
        LogManager.logger.debug(TAG + ":initializeController");

        // Every controller shares one playback listener; each call builds a fresh controller and
        // swaps it into the field.
        if (null == playbackListener) {
            playbackListener = new VoiceMailPlaybackListener();
        }
        AudioPlayerController playerController = new AudioPlayerController();

        playerController.setPlaybackListener(playbackListener);
        this.playerController = playerController;
    }

    /*
    *   Record functions     *
    */

    private void startRecording() {
        LogManager.logger.debug(TAG + ":startRecording");
        // Recording always goes to the greeting path, not the voicemail path; copyFiles moves it
        // over only when the user saves.
        String outputFileUri = ProfileManager.getInstance().getVoiceMailGreetingUri().getPath();
        if (null == outputFileUri) {
            return;
        }
        recorder = AudioRecorder.create(this, outputFileUri, AudioRecorder.RecordingFormat.VOICE_MAIL);
        // The start time and timer are set before the recorder reports onStarted, so isRecoding
        // stays false for a short window after this.
        startTime = SystemClock.elapsedRealtime();
        startTimer();
        setVoiceMailInfo(VoiceMailInfoState.RECORDING);
        recordingProgress.setVisibility(View.VISIBLE);
        recorder.start(new AudioRecorder.RecordingCallback() {
            @Override
            public void onStarted() {
                LogManager.logger.debug(TAG + ":startRecording:onStarted");
                isRecoding = true;
            }

            @Override
            public void onException(@NonNull Exception exception) {
                // Clearing recorder here lets the short-take polling runnable stop waiting and
                // reset.
                LogManager.logger.error(TAG + "startRecording:onException exception:" + exception);
                recorder = null;
            }
        });
    }

    private void deleteOldRecord(String mediaUri) {
        File oldRecord = new File(mediaUri);
        if (oldRecord.exists())
            oldRecord.delete();
    }

    public void copyFiles() {

        File src;
        // Copies the fresh recording from the greeting path to the voicemail path, which is the
        // file that gets uploaded and played.
        src = new File(ProfileManager.getInstance().getVoiceMailGreetingUri().getPath());
        File dst;
        dst = new File(ProfileManager.getInstance().getVoiceMailUri().getPath());

        // The existing copy is deleted before the streams open, so if the source is missing the
        // destination is left absent and isCopyFailed is set.
        if (dst.exists())
            dst.delete();
        // Reset on every call because stopRecording reads it right afterwards.
        isCopyFailed = false;
        try (
                InputStream in = new FileInputStream(src);
                OutputStream out = new FileOutputStream(dst)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // Copies 1024 bytes at a time until read reports end of stream; try-with-resources
            // closes both streams even when an exception is thrown.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (FileNotFoundException e) {
            isCopyFailed = true;
            LogManager.logger.error(TAG + ":copyFiles: FileNotFoundException exception " + e.getLocalizedMessage());
        } catch (IOException e) {
            isCopyFailed = true;
            LogManager.logger.error(TAG + ":copyFiles: IOException exception " + e.getLocalizedMessage());
        }
    }

    /**
     * isSaving selects what onStopped does: copy and upload the take, or delete it and return to
     * DEFAULT.
     */
    private void stopRecording(final boolean isSaving) {
        LogManager.logger.debug(TAG + ":stopRecording");
        // The timer, start time and flag are cleared even when there is no recorder, so onDestroy
        // and the dialog can call this at any point.
        startTime = 0;
        cancelTimer();
        isRecoding = false;
        if (recorder == null)
            return;

        // Only a recorder in STATUS_RECORDING is stopped and dropped; in any other status the
        // field stays set until resetRecording clears it.
        if (recorder.getStatus().equals(AudioRecorder.RecorderStatus.STATUS_RECORDING)) {
            recorder.stop(new AudioRecorder.RecorderCallback() {
                @Override
                public void onStopped() {
                    if (isSaving) {
                        copyFiles();
                        if (isCopyFailed)
                            setVoiceMailInfo(VoiceMailInfoState.UPLOAD_FAILED);
                        else
                            updateVoiceMailGreeting();
                    } else {
                        deleteOldRecord(ProfileManager.getInstance().getVoiceMailGreetingUri().getPath());
                        setVoiceMailInfo(VoiceMailInfoState.DEFAULT);
                    }
                }

                @Override
                public void onException(@NonNull Exception exception) {
                    setVoiceMailInfo(VoiceMailInfoState.DEFAULT);
                }
            });
            // The field is cleared right after the stop is requested; the callback relies only on
            // the captured isSaving.
            recorder = null;
        }
    }

    private void updateVoiceMailGreeting() {
        // Because of the post-increment, calls with the counter at 0, 1 and 2 upload; the fourth
        // call sees 3, falls to the else branch and resets the counter.
        if (voiceMailGreetingUploadRetryCount++ < MAX_VOICE_MAIL_GREETING_UPLOAD_RETY_COUNT) {
            setVoiceMailInfo(VoiceMailInfoState.UPLOADING);
            // Progress updates are ignored; only the success and failure overrides change state.
            MessageProgressCallback uploadListener = new MessageProgressCallback() {
                @Override
                public void a(com.ixroto.kandy.api.services.chats.MessageProgress progress) {

                }

                @Override
                public void a() {
                    LogManager.logger.debug(TAG + ":updateVoiceMailGreeting:onRequestSucceded");
                    voiceMailGreetingUploadRetryCount = 0;
                    setVoiceMailInfo(VoiceMailInfoState.UPLOAD_COMPLETED);
                    LogManager.logger.debug(TAG + ":updateVoiceMailGreeting:onRequestSucceded get uploaded greeting");
                    prepareVoiceMailGreeting();
                }

                @Override
                public void a(int errorCode, String errorText) {
                    LogManager.logger.debug(TAG + ":updateVoiceMailGreeting:onRequestFailed error" + errorText);
                    setVoiceMailInfo(VoiceMailInfoState.UPLOAD_FAILED);
                    // server errors are retried
                    if (errorCode >= 500 && errorCode < 600) {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            public void run() {
                                updateVoiceMailGreeting();
                            }
                        }, 500);
                    } else {
                        // Any other code, including the 0 passed on a factory exception below,
                        // shows the failure for 2 s and then returns to DEFAULT with a fresh retry
                        // budget.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            public void run() {
                                setVoiceMailInfo(VoiceMailInfoState.DEFAULT);
                                voiceMailGreetingUploadRetryCount = 0;
                            }
                        }, 2000);
                    }
                }
            };
            MediaContent greetingMessage = null;
            try {
                // The greeting is sent from the voicemail path that copyFiles wrote.
                greetingMessage = FileMessageFactory.a("", ProfileManager.getInstance().getVoiceMailUri());
            } catch (com.ixroto.kandy.api.d.SdkException e) {
                e.printStackTrace();
                // A build failure goes through the same failure handler with code 0, so it is not
                // retried.
                uploadListener.a(0, e.getLocalizedMessage());
                return;
            }
            KandySdk.getServices().getProfile().a(greetingMessage, uploadListener);
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    setVoiceMailInfo(VoiceMailInfoState.DEFAULT);
                }
            }, 2000);
            // The counter resets immediately, while the UI reset waits 2 s so the failure text
            // stays visible.
            voiceMailGreetingUploadRetryCount = 0;
        }
    }

    void startTimer() {
        // Ticks every 1000 ms; for example, with 59400 ms left, onTick shows 59.
        cTimer = new CountDownTimer(MAX_VOICE_MAIL_GREETING_LENGTH_IN_SEC, 1000) {
            public void onTick(long millisUntilFinished) {
                int seconds = (int) millisUntilFinished / 1000;
                recordingProgress.setText(String.format(getString(R.string.voice_mail_duration), String.valueOf(seconds)));
            }

            // If the countdown runs out while the button is still held, the save dialog opens
            // without waiting for release.
            public void onFinish() {
                recordingProgress.setVisibility(View.GONE);
                showConfirmationDialog();
            }
        };
        cTimer.start();
    }

    /**
     * The null check covers a stop that happens before any recording was started.
     */
    void cancelTimer() {
        if (cTimer != null)
            cTimer.cancel();
    }

    private boolean checkVoiceMailGreetingDuration() {
        LogManager.logger.debug(TAG + ":checkVoiceMailGreetingDuration: ");
        // A startTime of 0 means no recording, which yields 0 and takes the too-short path. For
        // example, a 900 ms hold gives 0 s and is cancelled, while a 1200 ms hold gives 1 s and
        // passes.
        long duration = startTime > 0 ? (SystemClock.elapsedRealtime() - startTime) : 0;
        if ((int) (duration / 1000) < MIN_VOICE_MAIL_GREETING_DURATION_IN_SEC) {

            // The record button stays disabled until resetRecording returns the screen to DEFAULT.
            setVoiceMailInfo(VoiceMailInfoState.CANCEL_RECORDING);
            final Handler handler = new Handler();
            // The recorder may not have reported onStarted yet. The runnable reposts itself on the
            // same looper until recording begins, then stops and resets; if recorder becomes null
            // first, it just resets.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isRecoding)
                        recorder.stop(new AudioRecorder.RecorderCallback() {
                            @Override
                            public void onStopped() {
                                resetRecording();
                            }

                            @Override
                            public void onException(Exception exception) {
                                LogManager.logger.error(TAG + ":checkVoiceMailGreetingDuration:pause:onException exception: "
                                        + exception.getLocalizedMessage());
                                resetRecording();
                            }
                        });
                    else if (recorder != null) handler.post(this);
                    else resetRecording();
                }
            });
            LogManager.logger.debug(TAG + ":checkVoiceMailGreetingDuration: return true");
            // The toast is created once and shown only when it is not already visible, so rapid
            // taps do not queue copies.
            if (toast == null)
                toast = Toast.makeText(this, R.string.voice_mail_greeting_press_and_hold, Toast.LENGTH_SHORT);
            if (!toast.getView().isShown())
                toast.show();
            return true;
        } else {
            LogManager.logger.debug(TAG + ":checkVoiceMailGreetingDuration: return false");
        }
        return false;
    }

    private boolean isVoiceMailGreetingValid() {
        String path = ProfileManager.getInstance().getVoiceMailGreetingUri().getPath();
        File file = new File(path);
        // Integer division gives whole MiB; for example, 1572864 bytes gives 1 and passes the 1 MB
        // limit.
        long length = file.length() / (1024 * 1024);
        long duration = startTime >= 0 ? (SystemClock.elapsedRealtime() - startTime) : 0;
        int durationInSec = (int) duration / 1000;
        // Returns true when either limit is exceeded and shows a toast in that case; the caller
        // treats true as a rejection.
        boolean errorCondition = (length > MAX_VOICE_MAIL_GREETING_SIZE_IN_MB) ||
                (durationInSec > MAX_VOICE_MAIL_GREETING_LENGTH_IN_SEC);
        if (errorCondition) {
            Toast.makeText(this, String.format(getString(R.string.voice_mail_not_valid_greeting),
                    MAX_VOICE_MAIL_GREETING_SIZE_IN_MB,
                    MAX_VOICE_MAIL_GREETING_LENGTH_IN_SEC),
                    Toast.LENGTH_LONG).show();
        }

        return errorCondition;
    }

    private void resetRecordData() {
        // isRecoding must be cleared before DEFAULT is applied, because DEFAULT skips every update
        // while it is set.
        startTime = 0;
        isRecoding = false;
        setVoiceMailInfo(VoiceMailInfoState.DEFAULT);
    }

    /*
     *  others     *
     */
    private void reloadSource() {
        // Loads from the voicemail path, the copy that was uploaded, not from the raw recording.
        playerController.setSource(this, ProfileManager.getInstance().getVoiceMailUri());
    }

    @Override
    protected NavigationMenuFragment.MenuSection getSectionName() {
        return NavigationMenuFragment.MenuSection.VOICEMAIL_GREETING;
    }

    @Override
    protected void setActionBar() {
        super.setActionBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initializeSeekBar() {
        mediaProgressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Set only from user drags.
            int lastProgress = 0;

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isUserSeeking = true;
            }

            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                // Only user drags seek the player; programmatic updates from onPositionChanged
                // just refresh the elapsed-time label.
                if (fromUser) {
                    lastProgress = progress;
                    playerController.seekTo(lastProgress);
                }
                currentProgress.setText(setTime(progress));
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
                isUserSeeking = false;
            }
        });
    }

    /**
     * Formats milliseconds as minutes and seconds in UTC, so the device time zone adds no offset.
     * For example, 75000 gives "01:15"; hours wrap, so 3600000 gives "00:00".
     */
    private String setTime(int progress) {
        Date date = new Date(progress);
        SimpleDateFormat formatter = new SimpleDateFormat("mm:ss", Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(date);
    }

    public void setVoiceMailInfo(final VoiceMailInfoState state) {
        // Posted to the UI thread because the recorder, upload and fetch callbacks can arrive on
        // other threads; when already on the UI thread it runs immediately.
        runOnUiThread(() -> {
            LogManager.logger.debug(TAG + ":setVoiceMailInfo VoiceMailInfoState: " + state);
            switch (state) {
                case DEFAULT:
                    // While recording, DEFAULT changes nothing, so a late callback cannot
                    // re-enable play in the middle of a take.
                    if (!isRecoding) {
                        voiceMailInfo.setText(R.string.voice_mail_greeting_default);
                        playText.setText(R.string.voice_mail_record_play);
                        // The buttons are re-enabled only with read-storage permission, and play
                        // also needs isReadyPlay.
                        if (PermissionUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            recordVoiceMailGreeting.setEnabled(true);
                            if (isReadyPlay) {
                                playVoiceMailGreeting.setImageResource(R.drawable.ic_start_player);
                                playVoiceMailGreeting.setEnabled(true);
                            }
                        }
                    }
                    break;
                case SAVE:
                    voiceMailInfo.setText(R.string.voice_mail_greeting_save);
                    break;
                case UPLOADING:
                    voiceMailInfo.setText(R.string.voice_mail_greeting_uploading);
                    recordVoiceMailGreeting.setEnabled(false);
                    playVoiceMailGreeting.setImageResource(R.drawable.ic_start_player_disabled);
                    playVoiceMailGreeting.setEnabled(false);
                    break;
                case UPLOAD_COMPLETED:
                    voiceMailInfo.setText(R.string.voice_mail_greeting_upload_completed);
                    break;
                case UPLOAD_FAILED:
                    voiceMailInfo.setText(R.string.voice_mail_greeting_upload_failed);
                    break;
                case RECORDING:
                    voiceMailInfo.setText(R.string.voice_mail_greeting_recording);
                    playVoiceMailGreeting.setImageResource(R.drawable.ic_start_player_disabled);
                    playVoiceMailGreeting.setEnabled(false);
                    break;
                case PLAYING:
                    voiceMailInfo.setText(R.string.voice_mail_greeting_playing);
                    playText.setText(R.string.voice_mail_record_stop);
                    recordVoiceMailGreeting.setEnabled(false);
                    break;
                // Only disables the record button; the text stays as it is until resetRecording
                // sets DEFAULT.
                case CANCEL_RECORDING:
                    recordVoiceMailGreeting.setEnabled(false);
                    break;
                default:
                    voiceMailInfo.setText(R.string.voice_mail_greeting_default);
                    break;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Discards any take in progress; if recording is active, the stop callback deletes the
        // greeting file.
        stopRecording(false);
        if (playerController != null) {
            playerController.stop();
            playerController.release();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 5553: {
                boolean overalGranted = true;

                // An empty result array leaves overalGranted true, so DEFAULT is still applied.
                if (grantResults.length > 0) {
                    for (int grantResult : grantResults) {
                        if (grantResult == PackageManager.PERMISSION_DENIED) {
                            overalGranted = false;
                        }
                    }
                }

                if (overalGranted) {
                    setVoiceMailInfo(VoiceMailInfoState.DEFAULT);
                }
            }
        }
    }

    /**
     * Receives callbacks from whichever controller currently holds it, and updates views directly
     * without runOnUiThread.
     */
    public final class VoiceMailPlaybackListener extends PlaybackListener {
        @Override
        public final void onDurationChanged(int durationMs) {
            // The seek bar maximum is in milliseconds, matching the positions and setTime.
            mediaProgressSeekBar.setMax(durationMs);
        }

        @Override
        public final void onPositionChanged(int durationMs) {
            if (!isUserSeeking) {
                // Animated progress update, skipped while the user is dragging.
                mediaProgressSeekBar.setProgress(durationMs, true);
            }
        }

        @Override
        public final void onStateChanged(int state) {
            switch (state) {
                // State 0 switches the UI to PLAYING.
                case 0:
                    setVoiceMailInfo(VoiceMailInfoState.PLAYING);
                    break;
                // States 3 and 4 hide the seek bar, restore DEFAULT and replace the controller
                // with a freshly loaded one, the same as pressing stop.
                case 3:
                case 4:
                    sbContainer.setVisibility(View.INVISIBLE);
                    setVoiceMailInfo(VoiceMailInfoState.DEFAULT);
                    playerController.reset();
                    initializeController();
                    reloadSource();
                    break;
            }
        }
    }
}

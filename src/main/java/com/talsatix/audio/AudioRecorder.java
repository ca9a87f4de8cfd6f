/*
 * Records the microphone into a file as AMR narrow band, whichever format is chosen. Each start
 * and stop queues its work on one worker thread that all instances share. A stop made right after
 * a start therefore runs only once the recorder is prepared and started. Results reach the
 * callbacks on the main thread through a Handler. The status turns to recording as soon as start
 * is called, and back to ready when start fails or stop finishes.
 */
package com.talsatix.audio;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.talsatix.log.LogManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Records the microphone into a file: voice messages of the chat and the voicemail greeting.
 * The recorder is prepared, started and stopped on a worker thread; the callbacks run on the main
 * thread.
 */
public final class AudioRecorder {

    public enum RecorderStatus {
        STATUS_READY_TO_RECORD,
        STATUS_RECORDING,
        STATUS_RECORD_PAUSED
    }

    /** Both are AMR narrow band in an .amr file, the type the chat and the greeting upload send. */
    public enum RecordingFormat {
        AMR,
        VOICE_MAIL
    }

    public interface RecordingCallback {
        void onStarted();

        void onException(Exception exception);
    }

    public interface RecorderCallback {
        void onStopped();

        void onException(Exception exception);
    }

    /**
     * This single thread is shared by every recorder, so all prepare, start, stop and release
     * steps run one at a time in the order they were submitted.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String path;
    private final RecordingFormat format;
    private MediaRecorder recorder;
    /**
     * Volatile because the worker thread writes it while callers read it from other threads.
     */
    private volatile RecorderStatus status = RecorderStatus.STATUS_READY_TO_RECORD;
    private RecorderCallback callback;

    private AudioRecorder(String path, RecordingFormat format) {
        this.path = path;
        this.format = format;
    }

    public static AudioRecorder create(Context context, String path, RecordingFormat format) {
        return new AudioRecorder(path, format);
    }

    public RecorderStatus getStatus() {
        return status;
    }

    /**
     * The callback told when the recording stops or fails while recording.
     */
    public void setCallback(RecorderCallback callback) {
        this.callback = callback;
    }

    public void start(final RecordingCallback startCallback) {
        // Set before the worker runs, so getStatus already reports recording while preparation is
        // pending or about to fail.
        status = RecorderStatus.STATUS_RECORDING;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The field is set before prepare so that release in the catch block can free
                    // a recorder that was only partly configured.
                    MediaRecorder mediaRecorder = recorder = new MediaRecorder();
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                    mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    mediaRecorder.setOutputFile(path);
                    // Any exception from configuration, prepare or start skips the success
                    // callback and goes to the catch.
                    mediaRecorder.prepare();
                    mediaRecorder.start();
                    recorder = mediaRecorder;
                    LogManager.logger.debug("AudioRecorder:start " + format + " " + path);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (startCallback != null) {
                                startCallback.onStarted();
                            }
                        }
                    });
                } catch (final Exception e) {
                    // Clearing the field here means a later stop reports the did-not-start error
                    // instead of calling stop on a released recorder.
                    release();
                    status = RecorderStatus.STATUS_READY_TO_RECORD;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (startCallback != null) {
                                startCallback.onException(e);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Stops the recording and closes the file; the given callback replaces the one set before.
     */
    public void stop(RecorderCallback stopCallback) {
        // The posted result reads this field only when it runs on the main thread, so the callback
        // in place at delivery time is the one told.
        callback = stopCallback;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                Exception failure = null;
                try {
                    // A start that failed or never ran leaves the field null, and this becomes the
                    // failure given to onException.
                    if (recorder == null) {
                        throw new IllegalStateException("recording did not start");
                    }
                    recorder.stop();
                } catch (Exception e) {
                    failure = e;
                }
                // Release and the status reset happen whether or not stop threw, so the same
                // instance can be started again.
                release();
                status = RecorderStatus.STATUS_READY_TO_RECORD;
                // Copied into a final local so the main-thread runnable can capture it.
                final Exception error = failure;
                post(new Runnable() {
                    @Override
                    public void run() {
                        RecorderCallback current = callback;
                        // Without a callback the outcome is dropped.
                        if (current == null) {
                            return;
                        }
                        if (error == null) {
                            current.onStopped();
                        } else {
                            current.onException(error);
                        }
                    }
                });
            }
        });
    }

    /**
     * Called only from worker-thread tasks, so it never races with start or stop on the recorder
     * field.
     */
    private void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Every callback goes through the main looper, so none runs on the worker thread.
     */
    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}

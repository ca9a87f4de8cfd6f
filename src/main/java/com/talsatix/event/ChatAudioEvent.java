/*
 * Plays the audio clip carried by a chat message and keeps the bound views in step with it.
 * bindViews attaches a seek bar, a play button and a chronometer. startAction checks storage
 * permissions and whether a call is active, creates and synchronously prepares a MediaPlayer on
 * first use, and toggles between startPlayback and stopPlayback. startPlayback starts a thread
 * that polls the player position every 100 ms into the seek bar, and that thread clears the
 * playing flag when it ends. stopPlayback releases the player, so the next start builds a new one;
 * unbindViews stops playback before dropping the views.
 */
package com.talsatix.event;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.talsatix.Buddy;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.TServiceId;
import com.talsatix.chat.ChatMessageItem;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;
import com.talsatix.ui.addressbook.ContactListAdapter;
import com.talsatix.util.PermissionUtils;
import com.tortanor.ui.BaseKandyActivity;

import java.io.IOException;
import java.util.Date;

public final class ChatAudioEvent extends ChatMessage implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    /**
     * Non-null only from a successful prepare in startAction until stopPlayback or finalize. The
     * progress thread also polls this field to know when to stop.
     */
    @Nullable MediaPlayer mediaPlayer;
    /**
     * Set by bindViews and cleared by unbindViews. Every use checks them for null, except timer,
     * which startPlayback uses whenever progressBar is non-null.
     */
    @Nullable ImageView playButton;
    @Nullable Chronometer timer;
    @Nullable SeekBar progressBar;

    /**
     * Set true once the progress thread is started and set false by that thread when it finishes,
     * so it follows the thread rather than the player.
     */
    boolean playing = false;

    /**
     * The latest polling thread; resetProgress interrupts it before startPlayback replaces it.
     */
    private Thread progressThread;

    public ChatAudioEvent() {}

    public ChatAudioEvent(@NonNull Buddy profile, String baseTransactionId) { super(profile, baseTransactionId); }

    public ChatAudioEvent(@NonNull Buddy       profile,
                          String               baseTransactionId,
                          Date                 timeStamp,
                          boolean              incoming,
                          int                  status,
                          String               thumbnailPath,
                          TServiceId serviceId) {
        super(profile,
              baseTransactionId,
              timeStamp, incoming, status, thumbnailPath, serviceId);

    }

    @Override
    @NonNull public final ContactListAdapter.DisplayMode getAddressBookFilter() { return ContactListAdapter.DisplayMode.FRING_CONTACTS; }

    @Override
    public final String getSubtitle() {
        // Only incoming voicemail gets the voicemail text; all other clips show the audio text.
        if (isIncoming2() && content.isVoiceMail()) {
            return KandyApplication.getInstance().getStringResource(R.string.message_log_voicemail_text);
        } else {
            return KandyApplication.getInstance().getStringResource(R.string.message_log_audio_text);
        }
    }

    @Override
    public final void startAction(@NonNull BaseKandyActivity context) {
        String[] strings = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        };

        // Returns without playing whenever the storage permission check reports false.
        if (!PermissionUtils.checkAndRequestPermissions(context, strings, 5557)) {
            return;
        }

        // While getCallManager().isInCall() is true, a toast is shown and nothing plays.
        if (KandyApplication.getInstance().getCallManager().isInCall()) {
            Toast.makeText(context.getApplicationContext(), R.string.audio_disable_while_in_call, Toast.LENGTH_LONG).show();
            return;
        }
        // On the first tap the player is built, prepared synchronously and started. An IOException
        // from setDataSource or prepare releases and clears it, so the next tap starts over. Later
        // taps stop a playing clip, which releases the player, or call startPlayback on a player
        // that is not playing.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setDataSource(getContent().getData());
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.prepare();
                startPlayback();
            } catch (IOException e) {
                LogManager.logger.d("ChatAudioEvent startPlaying failed !");
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } else {
            if (mediaPlayer.isPlaying()) {
                stopPlayback();
            } else {
                startPlayback();
            }
        }
    }

    /**
     * Requires mediaPlayer to be non-null. Without a bound progressBar the clip still plays, but
     * no thread or timer runs and playing stays false; the button switches to the pause icon
     * either way.
     */
    private void startPlayback() {
        mediaPlayer.start();
        final int duration = mediaPlayer.getDuration();

        if (progressBar == null) {
            LogManager.logger.b("ChatAudioEvent:startProgress failed to start progress cause mPlayProgress=NULL");
        } else {
            progressBar.setMax(duration);
            resetProgress();
            // resetProgress has just shown the total length; moving the base to now and starting
            // makes the timer count up from zero.
            timer.setBase(SystemClock.elapsedRealtime());
            timer.start();

            // The player and views are captured so the thread keeps working on them even after
            // unbindViews nulls the fields. The loop also reads the mediaPlayer field, so
            // stopPlayback nulling it ends the loop.
            final MediaPlayer player = mediaPlayer;
            final SeekBar bar = progressBar;
            final Chronometer clock = timer;
            progressThread = new Thread(new Runnable() {

                int progress;

                @Override
                public final void run() {
                    try {
                        // The loop ends when playback stops, the thread is interrupted, or the
                        // position moves backwards below the last recorded progress. Example: a
                        // 5000 ms clip runs roughly 50 passes of 100 ms before isPlaying turns
                        // false.
                        while (mediaPlayer != null       &&
                               player.isPlaying()        &&
                               !Thread.interrupted()     &&
                               progress <= player.getCurrentPosition()) {
                            progress = player.getCurrentPosition();
                            bar.setProgress(progress);
                            LogManager.logger.b("ChatAudioEvent startProgress(...) progress: " + progress);
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                LogManager.logger.d("ChatAudioEvent startProgress(...) InterruptedException");
                                e.printStackTrace();
                                bar.setProgress(0);
                                clock.stop();
                                playing = false;
                                return;
                            }
                        }
                    } catch (IllegalStateException e) {
                        bar.setProgress(0);
                        clock.stop();
                        playing = false;
                        return;
                    }
                    // A normal loop exit fills the bar to the full duration.
                    bar.setProgress(duration);
                    clock.stop();
                    playing = false;
                }
            });
            progressThread.start();
            playing = true;
        }
        if (playButton != null) { playButton.setImageBitmap(getPauseBitmap()); }
    }
    /**
     * Interrupts any earlier progress thread first. It then sets the timer text to the clip's
     * stored duration, formatted by ChatMessageItem, and the bar to 0, so idle views show the
     * total length.
     */
    private void resetProgress() {
        interruptProgress();
        if (timer != null) {
            timer.stop();
            timer.setBase(SystemClock.elapsedRealtime());
            long duration = getContent().getMediaDurationMs();
            timer.setText(ChatMessageItem.formatDuration(duration));
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
    }
    /**
     * Works with no player as well; it always resets the views and shows the play icon.
     */
    public final void stopPlayback() {
        resetProgress();
        if (mediaPlayer != null) { mediaPlayer.release(); }

        mediaPlayer = null;
        if (playButton != null) { playButton.setImageBitmap(getPlayBitmap()); }
    }

    /**
     * Argument order is seek bar, play button, chronometer, and p must be non-null. The listener
     * consumes every touch, so the user cannot drag the seek bar; only playback moves it.
     */
    public final void bindViews(SeekBar p, ImageView pb, Chronometer rv) {
        playButton = pb;
        progressBar = p;
        timer = rv;

        progressBar.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public final boolean onTouch(View v, MotionEvent event) { return true; }
        });
        progressBar.setProgress(0);
    }

    /**
     * Queries the player itself, unlike isPlaying, which reports the flag kept by the progress
     * thread.
     */
    public final Bitmap getButtonBitmap() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            return getPauseBitmap();
        } else {
            return getPlayBitmap();
        }
    }

    /**
     * With data present, an incoming clip uses CHAT_INCOMING_AUDIO. An outgoing one uses
     * CHAT_OUTGOING_AUDIO only once serverThumbnailUri is set, and the thumbnail type otherwise.
     * Without content or data, both directions use their thumbnail types.
     */
    @Override
    @NonNull public final EventType getType() {
        if (content != null && content.getData() != null) {
            if (isIncoming2()) {
                return EventType.CHAT_INCOMING_AUDIO;
            }
            if (content.serverThumbnailUri != null) {
                return EventType.CHAT_OUTGOING_AUDIO;
            } else {
                return EventType.CHAT_OUTGOING_AUDIO_THUMBNAIL;
            }
        }
        if (isIncoming2()) {
            return EventType.CHAT_INCOMING_AUDIO_THUMBNAIL;
        }
        return EventType.CHAT_OUTGOING_AUDIO_THUMBNAIL;
    }

    /**
     * Same choice as getButtonBitmap.
     */
    @Override
    public final Bitmap getImageBitmap() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            return getPauseBitmap();
        } else {
            return getPlayBitmap();
        }
    }

    /**
     * Only the button is reset here; the progress thread sees isPlaying turn false and finishes
     * the bar, the clock and the flag itself. The player is kept, so a later tap calls
     * startPlayback on it.
     */
    @Override
    public final void onCompletion(MediaPlayer mp) { if (playButton != null) { playButton.setImageBitmap(getPlayBitmap()); } }

    /**
     * Sets the bar range to the duration in milliseconds, the same unit the progress thread
     * writes.
     */
    @Override
    public final void onPrepared(@NonNull MediaPlayer mediaPlayer) {
        if (progressBar != null) {
            progressBar.setMax(mediaPlayer.getDuration());
        }
    }

    /**
     * Decodes a new bitmap on every call. The incoming variant is used only when the
     * design_dual_side_time_line flag is on and the message is incoming; getPlayBitmap follows the
     * same rule.
     */
    private Bitmap getPauseBitmap() {
        if (FeatureConfig.getBoolean2("design_dual_side_time_line") && isIncoming2()) {
            return BitmapFactory.decodeResource(KandyApplication.getInstance().getAppContext().getResources(), R.drawable.audio_pause_incoming);
        } else {
            return BitmapFactory.decodeResource(KandyApplication.getInstance().getAppContext().getResources(), R.drawable.audio_pause);
        }
    }
    private Bitmap getPlayBitmap() {
        if (FeatureConfig.getBoolean2("design_dual_side_time_line") && isIncoming2()) {
            return BitmapFactory.decodeResource(KandyApplication.getInstance().getAppContext().getResources(), R.drawable.audio_play_incoming);
        } else {
            return BitmapFactory.decodeResource(KandyApplication.getInstance().getAppContext().getResources(), R.drawable.audio_play);
        }
    }

    public final boolean hasProgressBar() { return progressBar != null; }

    /**
     * Releases a player still held when the object is collected, for example when stopPlayback was
     * never called.
     */
    @Override
    protected final void finalize() throws Throwable {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.finalize();
    }

    /**
     * Releases the player and interrupts the thread through stopPlayback before the view
     * references are dropped.
     */
    public final void unbindViews() {
        stopPlayback();
        playButton = null;
        progressBar = null;
        timer = null;
    }

    @Override
    public final     CharSequence getLabel()    { return getSubtitle(); }
    @Override
    public final int             getIconRes() {
        if (isIncoming2() && content.isVoiceMail()) {
            return R.drawable.ic_envelop;
        } else {
            return R.drawable.ic_chat_audio;
        }
    }

    public final boolean isPlaying() { return playing; }

    /**
     * Only signals the thread; the thread resets the bar and the clock itself when it sees the
     * interrupt.
     */
    public final void interruptProgress() { if (progressThread != null) { progressThread.interrupt(); } }

    @Override
    public final boolean canMerge() { return false; }

}

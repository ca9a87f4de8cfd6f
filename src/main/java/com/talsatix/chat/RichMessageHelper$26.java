package com.talsatix.chat;

import android.support.annotation.NonNull;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.talsatix.audio.AudioRecorder;
import com.talsatix.log.LogManager2;

final class RichMessageHelper$26 implements AudioRecorder.RecordingCallback {
    final RichMessageHelper this$0;

    RichMessageHelper$26(RichMessageHelper this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void onRecordingStarted() {
        LogManager2.info("RichMessageHelper startRecording");
        // Host input is disabled as soon as recording starts.
        this.this$0.host.setInputEnabled(false);
    }

    @Override
    public final void onRecordingError(@NonNull Exception e) {
        LogManager2.warn("RichMessageHelper startRecording - Exception:" + e);
        ThrowableExtension.printStackTrace(e);
        // Logs and prints the trace before handing the failure to onRecordingFailed.
        this.this$0.onRecordingFailed();
    }
}

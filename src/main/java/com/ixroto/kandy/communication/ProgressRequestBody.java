/*
 * Wraps an OkHttp request body so that, while it is written to the network, the number of bytes
 * sent is counted and an upload progress update reaches a MessageCallback. writeTo routes the
 * wrapped body through a CountingSink, which compares the running byte count with the body's
 * length and passes one ProgressTracker to the listener, reusing it for every update.
 */
package com.ixroto.kandy.communication;

import com.ixroto.kandy.api.services.events.MessageCallback;
import com.ixroto.kandy.api.services.chats.UploadStatus;
import com.ixroto.kandy.message.file.ProgressTracker;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public final class ProgressRequestBody extends RequestBody {

	private RequestBody body;
	private MessageCallback listener;
	private ProgressTracker progress;
	
	public ProgressRequestBody(RequestBody body, MessageCallback listener) {

		 this.body = body; 
		 this.listener = listener; 
		 this.progress = new ProgressTracker();
	}

	@Override
    public long contentLength() {
        // Returns -1 when the length cannot be read, which also switches progress reporting off.
        try {
            return body.contentLength();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

	   @Override
	    public void writeTo(BufferedSink sink) throws IOException {
	        // Okio.buffer holds written bytes in memory, so the flush is needed to push the final
	        // part through CountingSink into the real sink.
	        BufferedSink countingSink = Okio.buffer(new CountingSink(sink));
	        body.writeTo(countingSink);
	        countingSink.flush();
	    }
	   
	    // Reports progress to the listener each time the whole percentage written changes
	    protected final class CountingSink extends ForwardingSink {

	        private long bytesWritten = 0;
	        private int lastPercent = -1;

	        CountingSink(Sink delegate) {
	            super(delegate);
	        }

	        @Override
	        public void write(Buffer source, long byteCount) throws IOException {
	            super.write(source, byteCount);
	            bytesWritten += byteCount;
	            // Asks the wrapped body each time; an unknown or zero length skips reporting.
	            long length = contentLength();
	            if (length <= 0) {
	                return;
	            }
	            // For example, 2,500 of 10,000 bytes gives 25; the listener is called only when
	            // this whole number changes.
	            int percent = (int) ((100F * (float) bytesWritten) / (float) length);
	            if (lastPercent != percent) {
	                lastPercent = percent;
	                progress.setBytesTransferred(bytesWritten);
	                progress.setProgress(lastPercent);
	                progress.setState(UploadStatus.IN_PROGRESS);
	                listener.onMessage(progress);
	            }
	        }
	    }
}

/*
 * Counts the bytes of an upload body as the wrapped entity writes them into a counting stream, and
 * logs progress each time the completed tenth changes. Because the count restarts on every
 * writeTo, a body sent again is logged from zero.
 */
package com.talsatix.comm;

import com.talsatix.log.LogManager;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * Wraps an upload body and counts the bytes as they are written, so the upload progress
 * (transferred / total) is logged at every tenth.
 */
public final class CountingHttpEntity extends HttpEntityWrapper {

    private final long totalSize;
    private volatile long transferred;

    public CountingHttpEntity(HttpEntity wrapped, long totalSize) {
        super(wrapped);
        this.totalSize = totalSize;
    }

    @Override
    public void writeTo(final OutputStream out) throws IOException {
        // The count is reset for each send; lastTenth belongs to the new stream, so it starts at
        // -1 each time.
        transferred = 0;
        super.writeTo(new FilterOutputStream(out) {
            private int lastTenth = -1;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // The delegate is written directly with the whole array, instead of
                // FilterOutputStream's byte-by-byte loop.
                out.write(b, off, len);
                count(len);
            }

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                count(1);
            }

            private void count(int len) {
                transferred += len;
                if (totalSize > 0) {
                    // With 1000 bytes in total and 350 written, 350*10/1000 gives 3. The first
                    // write always logs, because -1 never matches, and Math.min holds the tenth at
                    // 10 when more bytes arrive than the total.
                    int tenth = (int) Math.min(10, transferred * 10 / totalSize);
                    if (tenth != lastTenth) {
                        lastTenth = tenth;
                        LogManager.logger.debug("CountingHttpEntity: uploaded " + transferred + " of " + totalSize);
                    }
                }
            }
        });
    }
}

package com.torvazo.common.task;

import java.io.IOException;

/**
 * Receives a download: prepare gets the content length and returns whether to go on, then the
 * chunks come through write, and onFinished tells whether the whole body was written. A response
 * other than OK goes to onErrorResponse instead.
 */
public interface Channel {
    int getBufferSize();
    void onFinished(boolean completed);

    void write(byte[] chunk, int offset, int length) throws IOException;
    void onErrorResponse(int responseCode);
    boolean prepare(long contentLength);
}

package com.torvazo.common.task;

import java.io.IOException;

/**
 * Positions are int and timeouts are long. advance returns whether it moved within the timeout.
 */
public interface Channel {
    int getPosition();
    void setBlocking(boolean blocking);

    void write(byte[] chunk, int offset, int length) throws IOException;
    void seek(int position);
    boolean advance(long timeout);
}

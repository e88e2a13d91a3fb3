/*
 * Wraps an InputStream and reports each read result to a listener. onRead fires with every result,
 * while the latest count is held back and delivered through onFlush when the next read happens or
 * the stream closes. Skip, mark, reset and available pass straight to the source without any
 * notification.
 */
package com.torvazo.common.task;

import com.torvazo.common.FileRef;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends InputStream {
    private final InputStream source;
    /**
     * Count from the latest read, waiting for onFlush; only positive values are ever flushed.
     */
    private int pending;
    private boolean closed;
    private Listener listener;

    public CountingInputStream(InputStream source) {
        this.source = source;
    }

    public CountingInputStream(FileRef file) throws FileNotFoundException {
        this(file.openInputStream());
    }
    @Override
    public int read() throws IOException {
        int cb = source.read();
        notifyRead(cb);
        return cb;
    }

    @Override
    public int read(byte[] b) throws IOException {
        int cb = source.read(b);
        notifyRead(cb);
        return cb;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int cb = source.read(b, off, len);
        notifyRead(cb);
        return cb;
    }

    /**
     * Guarded so a second close neither flushes again nor closes the source twice.
     */
    @Override
    public synchronized void close() throws IOException {
        if (!closed) {
            closed = true;
            flushPending();
            source.close();
        }
    }

    /**
     * Skipped bytes bypass the listener, so they never appear in onRead or onFlush.
     */
    @Override
    public long skip(long n) throws IOException {
        return source.skip(n);
    }

    @Override
    public int available() throws IOException {
        return source.available();
    }

    @Override
    public synchronized void mark(int readlimit) {
        source.mark(readlimit);
    }

    @Override
    public synchronized void reset() throws IOException {
        source.reset();
    }

    @Override
    public boolean markSupported() {
        return source.markSupported();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Flushes the previous read before recording this one, so onFlush for one read arrives just
     * before onRead of the next. With no listener nothing is recorded. A result of -1 or 0 is
     * recorded but never flushed, because flushPending needs a positive count.
     */
    private void notifyRead(int cb) {
        if (listener != null) {
            flushPending();
            pending = cb;
            listener.onRead(cb);
        }
    }

    private void flushPending() {
        if (listener != null && pending > 0) {
            listener.onFlush(pending);
            pending = 0;
        }
    }

    public interface Listener {
        void onRead(int cb);
        void onFlush(int cb);
    }
}

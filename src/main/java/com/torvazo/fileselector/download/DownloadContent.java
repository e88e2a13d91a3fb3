/*
 * Supplies a FileRef as HTTP content for the Google API client and counts the bytes read through a
 * CountingInputStream, which reports to an optional listener.
 */
package com.torvazo.fileselector.download;

import com.google.api.client.http.AbstractInputStreamContent;
import com.torvazo.common.FileRef;
import com.torvazo.common.task.CountingInputStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class DownloadContent extends AbstractInputStreamContent {
    private FileRef file;
    private boolean retryEnabled = true;
    private CountingInputStream stream;
    private CountingInputStream.Listener listener;

    public DownloadContent(String type, FileRef file) {
        super(type);
        this.file = file;
    }

    @Override
    public InputStream getInputStream() throws FileNotFoundException {
        // A closed stream is not reopened when retries are disabled
        if((stream != null) && stream.isClosed() && !retryEnabled) return null;
        // Every call opens a fresh stream over the file, so a retry restarts from the first byte,
        // and the listener is attached again each time.
        stream = new CountingInputStream(file);
        stream.setListener(listener);
        return stream;
    }

    @Override
    public long getLength() {
        return file.length();
    }

    @Override
    public boolean retrySupported() {
        return retryEnabled;
    }

    public void setRetryEnabled(boolean retryEnabled) {
        this.retryEnabled = retryEnabled;
    }

    public void setListener(CountingInputStream.Listener listener) {
        // Takes effect on the next getInputStream call, not on a stream already handed out.
        this.listener = listener;
    }

    public void closeStream() {
        if(stream != null)
            try {stream.close();} catch (IOException ignored) { }
    }

}

/*
 * Stream helpers that copy an optional byte range between streams, read a whole stream into a byte
 * array, or read it as text, each stopping early when a CancelToken reports cancellation. copy
 * skips to the start offset, then reads in chunks of the given buffer size and shrinks reads so
 * that no more than to − from bytes are written. readBytes wraps copy with an in-memory output.
 * The finally blocks close the streams according to the flags and ignore errors on close.
 */
package com.torvazo.common;

import com.torvazo.common.beans.CancelToken;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class StreamUtils {

    public static byte[] readBytes(InputStream in, long from, long to, boolean close, int bufferSize, CancelToken state) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out, from, to, close, true, bufferSize, state);

        return out.toByteArray();
    }

    public static byte[] readBytes(InputStream in, int bufferSize, CancelToken state) throws IOException {
        // from = 0 and to = 0 give a range length of 0, which means no limit, so the whole stream
        // is read and the input is closed.
        return readBytes(in, 0, 0, true, bufferSize, state);
    }

    public static void copy(final InputStream in, final OutputStream out, final long from, final long to, boolean closeIn, boolean closeOut, int bufferSize, CancelToken state) throws IOException {
        try {
            int bufCount, bufSize = bufferSize;
            long count = 0L;
            byte[] buf = new byte[bufSize];
            // A range length of 0 or less leaves the copy unbounded.
            long rest = to - from;

            bufCount = buf.length;

            // The first read is capped too, e.g. a 8192-byte buffer with a 100-byte range reads at
            // most 100.
            if (rest > 0L && bufCount > rest) {
                bufCount = (int) rest;
            }

            if (from > 0) {
                long toSkip = from;
                while (toSkip > 0) {
                    long skipped = in.skip(toSkip);
                    // skip may return 0 without reaching the end, so one byte is read to tell end
                    // of stream apart from a stall and is counted as skipped.
                    if (skipped <= 0) {
                        if (in.read() == -1) {
                            break;
                        }
                        skipped = 1;
                    }
                    toSkip -= skipped;
                }
            }

            int read;
            while ((read = in.read(buf, 0, bufCount)) != -1) {
                // Cancellation is checked after a read, so the chunk just read is not written.
                if (state != null && state.isCancelled()) {
                    break;
                }

                out.write(buf, 0, read);

                count += read;

                // when a range is given, never read past its end
                if (rest > 0L) {
                    if (count < rest) {
                        // E.g. range 100 with a 64-byte buffer: the first read gives count 64, 64
                        // + 64 > 100 so the next read is capped at 36, and count 100 ends the
                        // loop.
                        if (bufCount + count > rest) {
                            bufCount = (int) (rest - count);
                        }
                    } else {
                        break;
                    }
                }
            }
        } finally {
            if (closeOut && out != null) {
                try {
                    out.close();
                } catch (IOException tx) {

                }
            }

            if (closeIn && in != null) {
                try {
                    in.close();
                } catch (IOException tx) {

                }
            }
        }
    }

    /**
     * Joins lines with param appended after each one, including the last, and drops the original
     * line endings. The reader uses the platform default charset, and closing it also closes the
     * input stream.
     */
    public static String readString(InputStream in, String param, CancelToken state) throws IOException {
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(in));

            StringBuilder builder = new StringBuilder();

            for (String line; (line = reader.readLine()) != null; ) {
                if (state != null && state.isCancelled()) {
                    break;
                }

                builder.append(line).append(param);
            }

            return builder.toString();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException tx) {

                }
            }
        }
    }
}

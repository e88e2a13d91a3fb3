/*
 * Copies bytes from a source obtained from an InputProvider into a destination FileRef, reporting
 * progress to a TaskListener and recording the outcome in a TaskResult. run() picks one of three
 * paths by the input's runtime type: a FileRef is opened and wrapped as FileContent, a FileContent
 * is copied directly, and a RequestBuilder is streamed through ApiClient.requestStream with a
 * Channel adapter. All three paths share prepareFile (space check and opening the output),
 * writeBytes and finish (closing, marking done, media scan). Helpers record an ErrorType2 before
 * rethrowing, and run() turns the first recorded error into a localized message before onComplete.
 */
package com.torvazo.common;

import android.content.Context;

import com.torvazo.common.beans.FileContent;
import com.torvazo.common.beans.RequestBuilder;
import com.torvazo.common.beans.TaskResult;
import com.torvazo.common.task.Channel;
import com.torvazo.common.task.ErrorType2;
import com.torvazo.common.task.InputProvider;
import com.torvazo.common.task.TaskListener;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

public class DownloadTask extends AbstractTask {
    private static final String TAG = DownloadTask.class.getName();

    private final Context context;
    private FileRef destFile;
    private InputProvider inputProvider;
    /**
     * Chunk size of 2048 bytes, used by the local copy loop and also handed to the HTTP Channel
     * through getBufferSize.
     */
    private int bufferSize = 1024 * 2;
    /**
     * When true, finish registers a completed file with the media store; it has no effect on
     * failed or paused copies.
     */
    private boolean updateMedia = true;

    /**
     * Kept in a field so that prepareFile and the finally block in run() can describe the source;
     * it stays null if a check fails before the provider is called.
     */
    private Object input;
    /**
     * Opened by prepareFile and closed by finish; writeBytes assumes prepareFile has already
     * returned true.
     */
    private OutputStream output;
    private long startTime;

    private final TaskResult<ErrorType2> result = new TaskResult<>();
    private TaskListener<String, TaskResult> listener;
    private long requiredSpace;

    public DownloadTask(Context context, FileRef destFile, InputProvider inputProvider) {
        this.context = context;
        this.destFile = destFile;
        this.inputProvider = inputProvider;
    }

    @Override
    public void run() {
        // Taken before onStart, so the elapsed time also covers the listener callbacks.
        startTime = System.currentTimeMillis();
        try {
            if (listener != null) {
                listener.onStart();
            }
            if (destFile == null) {
                throw new IllegalArgumentException("No dest file!");
            }
            if (inputProvider == null) {
                throw new IllegalArgumentException("No input getter!");
            }

            input = inputProvider.getInput();

            if (input instanceof FileRef) {
                fromFile((FileRef) input);

            } else if (input instanceof FileContent) {
                copyStream((FileContent) input);

            } else if (input instanceof RequestBuilder) {
                executeHttp((RequestBuilder) input);

            } else {
                throw new IllegalArgumentException(
                    "Invalid obj (HttpRequest or ContentStream): " + input);
            }

        } catch (Throwable t) {
            Logger.debug(TAG, "task failed", t);
            // Helpers set a specific error before rethrowing, so UNKNOWN_ERROR is only a fallback
            // and never overwrites the first, more precise cause.
            if (result.getError() == null) {
                result.setError(ErrorType2.UNKNOWN_ERROR);
            }

        } finally {
            if (listener != null) {
                // Errors can also be set without any exception, e.g. prepareFile returning false
                // on low space, so this check does not depend on the catch block having run.
                if (result.getError() != null) {
                    String msg =
                        context.getString(Resources2.String.unable_get_file) + ":\n" +
                            describeSource(input);
                    switch (result.getError()) {
                        case FILE_NOT_FOUND:
                            msg = context.getString(Resources2.String.file_not_found) + ":\n" +
                                describeSource(input);
                            break;
                        case NOT_ENOUGH_SPACE:
                            // prepareFile stores the shortfall as a long, which autoboxes to Long,
                            // so this cast matches what that path writes into data.
                            long size = (Long) result.getData();
                            msg = context.getString(Resources2.String.not_enough_space) + "\n" +
                                context.getString(Resources2.String.required_space) + ": " +
                                FileUtils.formatSize(size, null, StorageUtils.DECIMAL_PLACES);
                            break;
                        case FILE_READING_ERROR:
                            msg = context.getString(Resources2.String.unable_read_file) + ":\n" +
                                describeSource(input);
                            break;
                        case FILE_WRITING_ERROR:
                            msg = context.getString(Resources2.String.unable_write_file) + ":\n" +
                                destFile;
                            break;
                        case UNABLE_CREATE_FILE:
                            msg = context.getString(Resources2.String.unable_create_file) + ":\n" +
                                destFile;
                            break;
                        // These three keep the generic "unable to get file" message built above;
                        // for SERVER_NOT_REPLY the response code sits in data but is not shown.
                        case UNKNOWN_ERROR:
                        case SERVER_NOT_REPLY:
                        case SERVER_REQUEST_FAILED:
                            break;

                        // An unlisted error type throws from inside finally, so onComplete and the
                        // elapsed-time update below are then not reached.
                        default:
                            throw new IllegalArgumentException(
                                "Unk. error type: " + result.getError());
                    }
                    result.setMessage(msg);
                }
                listener.onComplete(result);
            }
            // Set after onComplete, so a listener reading the result during onComplete still sees
            // the previous elapsed value.
            result.setElapsedMillis(System.currentTimeMillis() - startTime);
        } // finally
    } // run

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void setListener(TaskListener<String, TaskResult> listener) {
        this.listener = listener;
    }

    @Override
    public TaskResult getResult() {
        return result;
    }

    public FileRef getDestFile() {
        return destFile;
    }

    public void setDestFile(FileRef destFile) {
        this.destFile = destFile;
    }

    public void setUpdateMedia(boolean updateMedia) {
        this.updateMedia = updateMedia;
    }

    private void fromFile(FileRef file) throws IOException {
        try {
            FileContent content =
                new FileContent(file.openInputStream(), file.getName(), file.getAbsolutePath(), file.length());

            copyStream(content);

        } catch (FileNotFoundException e) {
            Logger.debug(TAG, "file not found", e);
            result.setError(ErrorType2.FILE_NOT_FOUND);
            throw e;
        }
    }

    /**
     * If the result is already paused, or prepareFile refuses, nothing is written and
     * finish(false) runs. Pause is checked after each read and before writing, so the chunk read
     * at that moment is dropped. The input stream is always closed, and errors on close are
     * ignored.
     */
    private void copyStream(FileContent content) throws IOException {
        // the copy counts as done only if it ran to the end without being paused
        boolean completed = false;
        try {
            boolean isPaused = false;
            if (!result.isPaused()) {
                if (prepareFile(content.getLength())) {
                    byte[] buff = new byte[bufferSize];
                    int len;
                    while ((len = content.getInputStream().read(buff)) != -1) {
                        if (result.isPaused()) {
                            isPaused = true;
                            break;
                        }
                        writeBytes(buff, 0, len);
                    } // while
                    completed = !isPaused;
                }
            }
        } catch (IOException e) {
            Logger.debug(TAG, "file reading/writing error", e);
            // A failure raised inside writeBytes has already set FILE_WRITING_ERROR, so only
            // errors not yet classified, i.e. from reading, are labelled FILE_READING_ERROR.
            if (result.getError() == null) {
                result.setError(ErrorType2.FILE_READING_ERROR);
            }
            throw e;

        } finally {
            finish(completed);
            if (content.getInputStream() != null) {
                try {
                    content.getInputStream().close();
                } catch (IOException e) {
                }
            }
        }
    }

    private void executeHttp(RequestBuilder httpClient)
        throws IOException, KeyManagementException, NoSuchAlgorithmException {
        try {
            // The Channel routes the HTTP body through the same prepareFile, writeBytes and finish
            // steps as a local copy, so space checks, progress and media scan behave the same for
            // both.
            ApiClient.requestStream(httpClient, result.getState(), new Channel() {

                @Override
                public int getBufferSize() {
                    return bufferSize;
                }

                @Override
                public boolean prepare(long contentLength) {
                    return prepareFile(contentLength);
                }

                @Override
                public void write(byte[] value, int offset, int len) throws IOException {
                    writeBytes(value, offset, len);
                }

                @Override
                public void onFinished(boolean completed) {
                    finish(completed);
                }

                @Override
                public void onErrorResponse(int responseCode) {
                    result.setError(ErrorType2.SERVER_NOT_REPLY);
                    // The HTTP status code is kept as data next to SERVER_NOT_REPLY.
                    result.setData(responseCode);
                }
            });

        } catch (Exception e) {
            // Any exception not already classified by prepareFile, writeBytes or onErrorResponse
            // is reported as SERVER_REQUEST_FAILED.
            if (result.getError() == null) {
                result.setError(ErrorType2.SERVER_REQUEST_FAILED);
            }
            throw e;
        }
    }

    private boolean prepareFile(long dataSize) {
        requiredSpace = dataSize;

        // A size of zero or less, i.e. unknown length, skips the free-space check entirely.
        if (dataSize > 0) {

            // ensure free space
            long d = StorageUtils.getMissingSpace(destFile.getParentFile().getAbsolutePath(), dataSize);

            // A positive result is treated as a shortfall; it becomes the data that run() formats
            // into the not-enough-space message.
            if (d > 0) {
                result.setError(ErrorType2.NOT_ENOUGH_SPACE);
                result.setData(d);
                return false;
            }
        }

        // The result of mkdirs is not checked; if the folder could not be made, openOutputStream
        // fails and yields UNABLE_CREATE_FILE.
        destFile.getParentFile().mkdirs();

        try {
            output = destFile.openOutputStream();

        } catch (FileNotFoundException e) {
            Logger.debug(TAG, "file creation failed", e);
            result.setError(ErrorType2.UNABLE_CREATE_FILE);
            return false;
        }

        if (listener != null) {
            // Announces the item with its total size before any onProgress calls, which then
            // report per-chunk byte counts.
            listener.onItemProgress(describeSource(input), dataSize);
        }
        return true;
    }

    private void writeBytes(byte[] buff, int offset, int len) throws IOException {
        try {
            output.write(buff, offset, len);
            if (listener != null) {
                // Progress is reported per chunk with the number of bytes just written.
                listener.onProgress(len);
            }
        } catch (IOException e) {
            Logger.debug(TAG, "file writing error", e);
            result.setError(ErrorType2.FILE_WRITING_ERROR);
            throw e;
        }
    }

    private void finish(boolean done) {
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                Logger.debug(TAG, "file writing error", e);
                // A close failure only counts as an error when the copy otherwise finished; after
                // a pause or earlier error it is just logged.
                if (done) {
                    result.setError(ErrorType2.FILE_WRITING_ERROR);
                    done = false;
                }
            }
        }

        // Pause is checked again here, so a copy paused after its last chunk still ends as not
        // done.
        result.setDone(done && !result.isPaused());
        if (result.isDone() && updateMedia) {
            MediaStoreUtil.getIdByFile(context.getContentResolver(), destFile);
            MediaStoreUtil.scanFileEntries(context, new FileRef[]{destFile});
        }
    }

    /**
     * Returns the path or URL for the message and progress text; a null or unknown input yields an
     * empty string.
     */
    private static String describeSource(Object input) {
        return ((input instanceof FileRef) ? ((FileRef) input).getAbsolutePath() :
            ((input instanceof FileContent) ? ((FileContent) input).getPath() :
                ((input instanceof RequestBuilder) ? ((RequestBuilder) input).getUrl() :
                    "")));
    }

}

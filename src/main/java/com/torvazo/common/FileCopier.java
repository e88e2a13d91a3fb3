/*
 * Copies a tree of source nodes of type T under a destination directory, reporting progress
 * through TransferCallbacks, and deletes each source entry after it is copied when
 * setCanonicalCheck(true) was called. run first walks the whole tree with scanTree to count
 * entries, sum file sizes and record each directory's descendant count. It then checks free space
 * and copies depth-first through processEntry, transferEntry, prepareTarget and writeChunk. These
 * share the open output stream, the running fileIndex and the status, whose error each entry sets
 * and finishEntry clears. The same object is the BaseTask that a ProgressTask runs, so
 * setListener, allowRetry and the setters belong before run.
 */
package com.torvazo.common;

import android.content.Context;

import com.torvazo.common.beans.Counter;
import com.torvazo.common.beans.Destination;
import com.torvazo.common.beans.DestinationLabel;
import com.torvazo.common.beans.EntryInfo;
import com.torvazo.common.beans.TaskResult;
import com.torvazo.common.task.DestResolver;
import com.torvazo.common.task.ErrorType2;
import com.torvazo.common.task.ResultCode;
import com.torvazo.common.task.TransferCallbacks;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileCopier<T> extends BaseTask {

    /**
     * Abstracts where the nodes come from. Children are listed once while scanning and again while
     * copying, so both listings should give the same nodes.
     */
    public interface FileSource<T> {
        T[] listRoots();

        T[] listChildren(T node);

        String getDisplayName(T node);

        String getChildName(T child);

        boolean isDirectory(T node);

        long getSize(T node);

        InputStream openStream(T node) throws FileNotFoundException;

        /**
         * True when the node and the destination are the same file; transferEntry then skips the
         * entry instead of writing over its own source.
         */
        boolean isSameFile(T node, FileRef destFile) throws IOException;

        /**
         * Called only after the node was copied successfully and shouldDelete allowed it; for a
         * directory this happens after its children.
         */
        void deleteSource(T node);
    }

    /**
     * Called once, after the scan and before the free-space check.
     */
    public interface OnStartListener {
        void onStart();
    }

    private static final String logTag = DownloadTask.class.getName();

    private FileSource<T> source;
    private FileRef dest;
    private final Context context;
    /**
     * Sum of getSize over all file nodes found by scanTree; directories add nothing.
     */
    private long requiredBytes;
    private final List<FileRef> completedFiles = new ArrayList<>();
    private boolean canonicalCheck;
    private TransferCallbacks<EntryInfo, DestinationLabel, TaskResult> progressListener;
    private OnStartListener startListener;
    /**
     * Bytes read and written per chunk in transferEntry.
     */
    private int bufferSize = 2048;
    /**
     * Stream of the file being written; prepareTarget opens it, writeChunk writes to it, and
     * transferEntry or finishEntry closes it and sets it back to null.
     */
    private OutputStream output;
    private long startTime;
    /**
     * Count of all scanned nodes, files and directories alike, reported as the total in
     * onProgress.
     */
    private int processedCount;
    /**
     * Index of the current entry in scan order; it starts at -1 so the first transferEntry gives
     * 0.
     */
    private int fileIndex = -1;
    private boolean updateMedia = true;
    private final TaskResult<ErrorType2> status = new TaskResult<>();
    private DestResolver destResolver;
    private boolean retryAllowed;
    /**
     * For each directory node, the number of entries below it, used to skip over their indices
     * when the directory fails. Lookups use nodes from the second listing, so T needs equals and
     * hashCode that match equal nodes.
     */
    private final Map<T, Counter> directorySizes = new HashMap<>();

    public FileCopier(Context context, FileRef destFile, FileSource<T> source) {
        this.context = context;
        this.dest = destFile;
        this.source = source;
    }

    @Override
    public void run() {
        startTime = System.currentTimeMillis();
        try {
            if (progressListener != null)
                progressListener.onStart();

            if (dest == null)
                throw new IllegalArgumentException("No dest file!");

            if (source == null)
                throw new IllegalArgumentException("No listener!");

            // A destination that does not exist yet is checked through its nearest existing
            // ancestor, which is also where free space is measured.
            FileRef destRoot = dest;
            if (!destRoot.exists()) {
                destRoot = FileUtils.findExistingAncestor(dest, null);
            }

            if (destRoot != null && destRoot.canWrite()) {
                T[] roots = source.listRoots();
                // The scan must finish before copying, because the space check, the totals and the
                // skipping of failed directories all rely on its counts.
                for (T root : roots) {
                    scanTree(root, null);
                }

                if (startListener != null)
                    startListener.onStart();

                // Checking the whole job up front stops the task before any file is written; the
                // return still runs the finally block, which reports the error.
                if (requiredBytes > 0) {
                    long missingSpace = StorageUtils.getMissingSpace(destRoot.getAbsolutePath(), requiredBytes);
                    if (missingSpace > 0) {
                        status.setError(ErrorType2.NOT_ENOUGH_SPACE);
                        status.setData(missingSpace);
                        return;
                    }
                }

                // The task may have been paused during the scan.
                if (status.isPaused()) {
                    return;
                }

                if (progressListener != null)
                    progressListener.onProgress(processedCount, requiredBytes);

                for (T root : roots) {
                    if (status.isPaused())
                        break;
                    processEntry(createEntry(dest, root), true);
                }

                // A paused run is not done, so a caller can tell an interrupted copy from a
                // finished one.
                status.setDone(!status.isPaused());
            } else {
                status.setError(ErrorType2.UNABLE_CREATE_FILE);
            }
        } catch (Throwable error) {
            Logger.error(logTag, "task failed", error);
            // An error already set, such as one left by a failed entry, is kept rather than
            // replaced by the generic one.
            if (status.getError() == null) {
                status.setError(ErrorType2.UNKNOWN_ERROR);
            }
        } finally {
            // The final report goes to onFailure whenever a listener is set, with the status,
            // whether or not an error occurred; a message is added only when there is an error.
            if (progressListener != null) {
                if (status.getError() != null) {
                    String message;
                    switch (status.getError()) {
                        case UNABLE_CREATE_FILE:
                            message = context.getString(R.string.unable_create_file) +
                                    ":\n" + dest;
                            break;

                        case NOT_ENOUGH_SPACE:
                            // Data holds the missing byte count set together with NOT_ENOUGH_SPACE
                            // above.
                            long missingSpace = (Long) status.getData();
                            message = context.getString(R.string.not_enough_space) +
                                    "\n" + context.getString(R.string.required_space) + ": " +
                                    FileUtils.formatSize(missingSpace, null, StorageUtils.DECIMAL_PLACES);
                            break;

                        case UNKNOWN_ERROR:
                            message = context.getString(R.string.operation_failed);
                            break;

                        default:
                            throw new IllegalArgumentException(
                                    "Invalid error type: " + status.getError());
                    }

                    status.setMessage(message);
                }

                progressListener.onFailure(status);
            }
            status.setElapsedMillis(System.currentTimeMillis() - startTime);
        }
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void setListener(TransferCallbacks<EntryInfo, DestinationLabel, TaskResult> progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public void allowRetry() {
        retryAllowed = true;
    }

    @Override
    public TaskResult getStatus() {
        return status;
    }

    /**
     * A resolver is asked only for targets that already exist; a null answer skips that entry.
     */
    public void setDestResolver(DestResolver destResolver) {
        this.destResolver = destResolver;
    }

    /**
     * Besides the same-file checks, this switch turns on deleting the sources after they are
     * copied, as shouldDelete returns false without it.
     */
    public void setCanonicalCheck(boolean canonicalCheck) {
        this.canonicalCheck = canonicalCheck;
    }

    /**
     * Only the targets of top-level entries that succeeded, in the order they finished.
     */
    public FileRef[] getCompletedFiles() {
        return completedFiles.toArray(new FileRef[completedFiles.size()]);
    }

    private EntryInfo describeEntry(Destination<T> entry) {
        return new EntryInfo(source.getDisplayName(entry.getValue()), entry.getTarget().getAbsolutePath());
    }

    private FileRef childFile(FileRef parent, T child) {
        return new FileRef(parent, source.getChildName(child));
    }

    private Destination<T> createEntry(FileRef parent, T node) {
        FileRef destChild = childFile(parent, node);
        return new Destination<>(node, destChild, source.isDirectory(node));
    }

    // Counts entries and sums up file sizes before anything is copied
    private void scanTree(T root, Counter parentStats) {
        // Each directory's counter ends with its descendant count. For example, directory A
        // holding file x and directory B with files y and z gives B 2 and A 1 + (2 + 1) = 4,
        // processedCount 5, and requiredBytes the sizes of x, y and z.
        ++processedCount;
        if (source.isDirectory(root)) {
            T[] children = source.listChildren(root);
            Counter stats = new Counter();
            directorySizes.put(root, stats);
            if (children != null) {
                for (T c : children) {
                    scanTree(c, stats);
                }
            }
            if (parentStats != null)
                parentStats.add(stats.getValue() + 1);
        } else {
            requiredBytes += source.getSize(root);
            if (parentStats != null)
                parentStats.add(1);
        }
    }

    /**
     * Depth-first copy of one node; topCall marks the roots passed from run.
     */
    private void processEntry(Destination<T> node, boolean topCall) {
        ResultCode operationResult;

        // Clears what the previous entry left, so errors are judged per entry.
        status.setError(null);
        status.setData(null);

        if (status.isPaused())
            return;

        if (node.isDirectory()) {
            operationResult = transferEntry(node);
            // A directory's children are copied only once its own target directory exists.
            if (operationResult == ResultCode.SUCCESS) {
                T[] children = source.listChildren(node.getValue());
                if (children != null) {
                    for (T c : children) {
                        if (status.isPaused())
                            return;
                        Destination<T> childEntry = createEntry(node.getTarget(), c);
                        // The origin is the path the child would have under the parent's origin,
                        // which shouldDelete compares against when a resolver changed the target.
                        childEntry.setOrigin(childFile(node.getOrigin(), c));
                        processEntry(childEntry, false);
                    }
                }
            } else {
                // The skipped descendants still take their indices, so later entries keep the
                // numbers the scan gave them; with A above failing, fileIndex moves on by 4.
                Counter counter = directorySizes.get(node.getValue());
                fileIndex += counter.getValue();
            }
        } else {
            operationResult = transferEntry(node);
        }

        if (operationResult == ResultCode.SUCCESS) {
            if (topCall) {
                completedFiles.add(node.getTarget());
            }
            // For a directory, a pause inside its children can still leave the result SUCCESS, so
            // this delete follows only the directory's own result.
            if (shouldDelete(node)) {
                source.deleteSource(node.getValue());
            }
        }
    }

    /**
     * Deletes only when neither the new target nor the origin is the source itself, so a move onto
     * the same file never removes the data. A failed comparison counts as no.
     */
    private boolean shouldDelete(Destination<T> entry) {
        if (canonicalCheck) {
            try {
                if (source.isSameFile(entry.getValue(), entry.getTarget()))
                    return false;
            } catch (IOException e) {
                Logger.error(logTag, "AreCanonicalEquals failed: " + entry, e);
                return false;
            }

            if (!entry.getTarget().equals(entry.getOrigin())) {
                try {
                    if (source.isSameFile(entry.getValue(), entry.getOrigin()))
                        return false;
                } catch (IOException e) {
                    Logger.error(logTag, "AreCanonicalEquals failed: " + entry, e);
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Result codes: SUCCESS, FAILED, FAILED_ALLOWS_RETRY from the space check, and CANCELED for a
     * pause, a skip or the same file.
     */
    private ResultCode transferEntry(Destination<T> entry) {
        // Every entry, directory or file, takes the next index, matching the count made by
        // scanTree.
        ++fileIndex;
        // Stays CANCELED if the task is paused before the target is prepared.
        ResultCode operationResult = ResultCode.CANCELED;
        InputStream input;
        if (!entry.isDirectory()) {
            try {
                input = source.openStream(entry.getValue());
            } catch (FileNotFoundException error) {
                Logger.error(logTag, "file not found", error);
                reportError(entry, ErrorType2.FILE_NOT_FOUND);
                return ResultCode.FAILED;
            }
            // A null stream is reported as a failed server request.
            if (input == null) {
                reportError(entry, ErrorType2.SERVER_REQUEST_FAILED);
                return ResultCode.FAILED;
            }
        } else {
            input = null;
        }

        try {
            if (status.isPaused())
                return operationResult;

            operationResult = prepareTarget(entry);
            if (!entry.isDirectory() && operationResult == ResultCode.SUCCESS) {
                // Reads until end of stream; a pause between chunks stops the copy and leaves the
                // partly written file.
                byte[] b = new byte[bufferSize];
                while (true) {
                    int len = input.read(b);
                    if (len == -1)
                        break;
                    if (status.isPaused()) {
                        operationResult = ResultCode.CANCELED;
                        break;
                    }
                    operationResult = writeChunk(b, 0, len);
                    if (operationResult != ResultCode.SUCCESS)
                        break;
                }
                // Closing here lets a write error that appears on close fail the entry; on other
                // paths finishEntry closes the stream and ignores errors.
                if (operationResult == ResultCode.SUCCESS) {
                    try {
                        output.close();
                        output = null;
                    } catch (IOException e) {
                        Logger.error(logTag, "file writing error", e);
                        operationResult = ResultCode.FAILED;
                        status.setError(ErrorType2.FILE_WRITING_ERROR);
                    }
                }
            }
        } catch (IOException error) {
            Logger.error(logTag, "file reading error", error);
            status.setError(ErrorType2.FILE_READING_ERROR);
            operationResult = ResultCode.FAILED;
        } finally {
            // Runs on every path after the input was opened, so each entry gets exactly one
            // onItemDone per attempt.
            finishEntry(entry, operationResult);

            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    // ignore error
                }
            }
        }

        // Only one retry per task, since the flag is cleared; the index is stepped back so the
        // retry reports under the same index as the failed attempt.
        if (operationResult == ResultCode.FAILED_ALLOWS_RETRY && retryAllowed) {
            retryAllowed = false;
            --fileIndex;
            operationResult = transferEntry(entry);
        }
        return operationResult;
    }

    /**
     * Reports an entry that failed before its target was prepared; size 0 tells the listener
     * nothing will be copied.
     */
    private void reportError(Destination<T> node, ErrorType2 error) {
        if (progressListener != null) {
            progressListener.onItemProgress(fileIndex, describeEntry(node), 0);
        }
        status.setError(error);
        finishEntry(node, ResultCode.FAILED);
    }

    /**
     * Resolves name clashes, checks space, and creates the directory or opens output for a file.
     */
    private ResultCode prepareTarget(Destination<T> node) {
        if (destResolver != null && node.getTarget().exists()) {
            FileRef resolvedTarget = destResolver.resolve(node.getTarget());
            if (resolvedTarget == null) {
                if (progressListener != null)
                    progressListener.onItemProgress(fileIndex, describeEntry(node), 0);
                return ResultCode.CANCELED;
            }
            node.setTarget(resolvedTarget);
        }

        ResultCode result;
        long fileSize = source.getSize(node.getValue());
        if (progressListener != null)
            progressListener.onItemProgress(fileIndex, describeEntry(node), fileSize);

        try {
            // Opening output on the source itself would write over it, so such an entry is skipped
            // as CANCELED.
            if (source.isSameFile(node.getValue(), node.getTarget())) {
                return ResultCode.CANCELED;
            }
        } catch (IOException e) {
            Logger.error(logTag, "AreCanonicalEquals failed: " + node, e);
            return ResultCode.CANCELED;
        }

        if (node.isDirectory()) {
            if (FileUtils.createDirectories(node.getTarget())) {
                result = ResultCode.SUCCESS;
            } else {
                result = ResultCode.FAILED;
                status.setError(ErrorType2.UNABLE_CREATE_FILE);
            }
        } else {
            // Only a non-empty file needs a space check, made on the target's parent directory for
            // this file alone; a shortfall is the one failure that allows a retry.
            if (fileSize > 0) {
                long missingSpace = StorageUtils.getMissingSpace(node.getTarget().getParentFile().getAbsolutePath(), fileSize);
                if (missingSpace > 0) {
                    result = ResultCode.FAILED_ALLOWS_RETRY;
                    status.setError(ErrorType2.NOT_ENOUGH_SPACE);
                    status.setData(missingSpace);
                    return result;
                }
            }

            // Missing parents are created before the stream is opened; a failure shows up as
            // FileNotFoundException below.
            node.getTarget().getParentFile().mkdirs();
            try {
                output = node.getTarget().openOutputStream();
                result = ResultCode.SUCCESS;
            } catch (FileNotFoundException e) {
                Logger.error(logTag, "file creation failed", e);
                result = ResultCode.FAILED;
                status.setError(ErrorType2.UNABLE_CREATE_FILE);
            }
        }
        return result;
    }

    /**
     * Each written chunk is reported through onBytes, so the listener can keep a running byte
     * total.
     */
    private ResultCode writeChunk(byte[] bytes, int offset, int length) {
        ResultCode operationResult;
        try {
            output.write(bytes, offset, length);
            if (progressListener != null) {
                progressListener.onBytes(length);
            }
            operationResult = ResultCode.SUCCESS;
        } catch (IOException e) {
            Logger.error(logTag, "file writing error", e);

            operationResult = ResultCode.FAILED;
            status.setError(ErrorType2.FILE_WRITING_ERROR);
        }
        return operationResult;
    }

    /**
     * Ends an entry: closes any output still open, adds a successful file to the media store,
     * reports the result with a message chosen by the error, and clears the error.
     */
    private void finishEntry(Destination<T> node, ResultCode operationResult) {
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                // ignore error
            }
            output = null;
        }

        String sourceName = source.getDisplayName(node.getValue());
        if (!node.isDirectory() && operationResult == ResultCode.SUCCESS && updateMedia) {
            MediaStoreUtil.getIdByFile(context.getContentResolver(), node.getTarget());
            MediaStoreUtil.scanFileEntries(context, new FileRef[]{node.getTarget()});
        }

        if (progressListener != null) {
            DestinationLabel results = new DestinationLabel(operationResult, null);
            // The message defaults to the source name; the switch replaces it by error type,
            // naming the target for write and create errors.
            if (operationResult.isFailure()) {
                String message = context.getString(R.string.unable_get_file) +
                        ":\n" + sourceName;

                if (status.getError() != null) {
                    switch (status.getError()) {
                        case UNABLE_CREATE_FILE:
                            message = context.getString(R.string.unable_create_file) +
                                    ":\n" + node.getTarget();
                            break;

                        case NOT_ENOUGH_SPACE:
                            message = context.getString(R.string.unable_write_file) +
                                    ":\n" + node.getTarget();
                            message += "\n" + context.getString(R.string.not_enough_space);
                            break;

                        case UNKNOWN_ERROR:
                        case SERVER_NOT_REPLY:
                        case SERVER_REQUEST_FAILED:
                            // use default
                            break;

                        case FILE_NOT_FOUND:
                            message = context.getString(R.string.file_not_found) +
                                    ":\n" + sourceName;
                            break;

                        case FILE_READING_ERROR:
                            message = context.getString(R.string.unable_read_file) +
                                    ":\n" + sourceName;
                            break;

                        case FILE_WRITING_ERROR:
                            message = context.getString(R.string.unable_write_file) +
                                    ":\n" + node.getTarget();
                            break;

                        default:
                            throw new IllegalArgumentException(
                                    "Unk. error type: " + status.getError());
                    }
                }
                results.setLabel(message);
            }
            // Reported under the entry's own index; a retried entry is reported twice under the
            // same index.
            progressListener.onItemDone(fileIndex, describeEntry(node), results);
        }
        // Cleared so the next entry, and the final report in run, do not see this entry's error.
        status.setError(null);
    }
}

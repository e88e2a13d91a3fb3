/*
 * Extracts a zip archive into a destination directory and reports progress and per-entry outcomes
 * to an optional listener. run validates the source and destination, checks that an existing
 * ancestor is writable and has room for 1.5 times the archive size, and optionally swaps a
 * conflicting destination through the resolver. It then creates the directory and hands each entry
 * to extractEntry until the status is paused. Both methods share one status object: extractEntry
 * sets READ_ERROR for a bad entry, reports it, then clears it, so only run-level errors reach
 * run's final message. The static helpers derive a default output folder name from the archive
 * name.
 */
package com.torvazo.common;

import android.content.Context;

import com.torvazo.common.beans.DestinationLabel;
import com.torvazo.common.beans.EntryInfo;
import com.torvazo.common.beans.TaskResult;
import com.torvazo.common.task.DestResolver;
import com.torvazo.common.task.ErrorType;
import com.torvazo.common.task.ResultCode;
import com.torvazo.common.task.TransferCallbacks;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipExtractor extends BaseTask
{
    /**
     * Tag passed to Logger so this class's failures can be found in the log.
     */
    private static final String TAG = ZipExtractor.class.getName();

    private final Context context;
    private final FileRef source;
    /**
     * Shared by run and every extractEntry call; its paused flag is what stops the entry loop and
     * the byte copy.
     */
    private final TaskResult<ErrorType> status = new TaskResult<>();
    private TransferCallbacks<EntryInfo, DestinationLabel, TaskResult> listener;
    private long startTime;
    private DestResolver renamer;
    /**
     * Size in bytes of each chunk read from an entry and written out.
     */
    private int bufferSize = 2048;
    private FileRef destination;
    private boolean renameOnConflict, scanMedia;
    /**
     * Starts at -1 so the first pre-increment in extractEntry yields index 0 for the first
     * reported entry.
     */
    private int entryIndex = -1;

    /**
     * A null destination falls back to defaultDirOf, a uniquely named folder beside the archive.
     */
    public ZipExtractor(Context c, FileRef src, FileRef dest) {
        this.context = c;
        this.source = src;
        this.destination = dest;

        if(this.destination == null)
            this.destination = defaultDirOf(src);
    }

    //------------------------------------------------------------------------

    @Override public void run()
    {
        this.startTime = System.currentTimeMillis();

        // These checks throw before the try block, so the listener is never started and no elapsed
        // time is recorded.
        if (source == null || !source.exists())
            throw new IllegalArgumentException("Zip not found: " + source);

        if (destination == null)
            throw new IllegalArgumentException("No dest file!");

        try {
            if (listener != null)
                listener.onStart();

            // The destination may not exist yet, so writability is checked on its nearest existing
            // ancestor.
            FileRef parent = FileUtils.findExistingAncestor(destination, null);

            if (parent == null || !parent.canWrite()) {
                status.setError(ErrorType.UNABLE_CREATE_FILE);
                return;
            }

            // we take in account the original file length multiplied by 1.5 for
            // the space check
            long bytesTotal = (long)(source.length() * 1.5f);
            // A positive result is the shortfall in bytes, kept in the status data so the message
            // below can show it.
            long bytesNeeded = StorageUtils.getMissingSpace(parent.getAbsolutePath(), bytesTotal);

            if (bytesNeeded > 0) {
                status.setError(ErrorType.NOT_ENOUGH_SPACE);
                status.setData(Long.valueOf(bytesNeeded));
                return;
            }

            // Pause is checked again here so nothing is created if the task was paused during the
            // checks.
            if (status.isPaused()) return;

            if (renameOnConflict && renamer != null && destination.exists()) {
                // A null from the resolver means no usable name was chosen, which is treated as a
                // pause rather than an error.
                destination = renamer.resolve(destination);

                if(destination == null) {
                    status.setPaused(true);
                    return;
                }
            }

            // create the dest dir
            if (!FileUtils.createDirectories(destination)) {
                status.setError(ErrorType.UNABLE_CREATE_FILE);
                return;
            }

            // The archive is opened only after all checks pass, and the inner finally closes it
            // however the loop ends.
            ZipFile zipFile = new ZipFile(source);
            try {

            if (listener != null) {
                int count = zipFile.size();
                // The listener gets the number of entries and the estimated byte total, not the
                // exact uncompressed size.
                listener.onProgress(count, bytesTotal);
            }

            ZipEntry entry;
            for (Enumeration<? extends ZipEntry> e = zipFile.entries();
                 e.hasMoreElements() && !status.isPaused();) {

                entry = e.nextElement(); // retrieve enumeration element
                extractEntry(zipFile, entry, destination);
            }

            // A paused run is not marked done.
            status.setDone(!status.isPaused());
            } finally {
                try { zipFile.close(); } catch (IOException e) {}
            }
        }
        catch (Throwable t) {
            Logger.error(TAG, "decompression failed", t);

            // A more specific error already set, such as one from the space check, is kept.
            if(status.getError() == null)
                status.setError(ErrorType.UNKNOWN_ERROR);
        }
        finally {
            if (listener != null)
            {
                if (status.getError() != null) {
                    String msg;
                    // NOT_ENOUGH_SPACE relies on the Long stored in status data by the space
                    // check; any error type not listed here throws.
                    switch (status.getError()) {
                        case NOT_ENOUGH_SPACE: {
                            long bytes = (Long) status.getData();
                            msg = context.getString(Resources2.String.not_enough_space)
                                    + "\n"
                                    + context.getString(Resources2.String.required_space)
                                    + ": "
                                    + FileUtils.formatSize(bytes, null, StorageUtils.DECIMAL_PLACES);
                        }
                        break;
                        case UNABLE_CREATE_FILE:
                            msg = context.getString(Resources2.String.unable_create_file)
                                    + ":\n"
                                    + destination;
                            break;
                        case UNKNOWN_ERROR:
                            msg = context.getString(Resources2.String.operation_failed);
                            break;
                        default:
                            throw new IllegalArgumentException("Unk. error type: " + status.getError());
                    }
                    status.setMessage(msg);
                }

                listener.onFailure(status);
            }

            // Set in the finally block so early returns and failures also record elapsed time.
            status.setElapsedMillis(System.currentTimeMillis() - startTime);
        }
    }

    @Override public Context getContext() {
        return this.context;
    }

    @Override public void setListener(TransferCallbacks<EntryInfo, DestinationLabel, TaskResult> listener) {
        this.listener = listener;
    }

    @Override public void allowRetry() {
        // empty
    }

    @Override public TaskResult getStatus() {
        return this.status;
    }

    public void setDestResolver(DestResolver renamer) {
        this.renamer = renamer;
    }

    //------------------------------------------------------------------------

    public static String sanitizeName(FileRef zipFile) {
        // Leading dots are stripped so the folder is not hidden; for example a base name of
        // "..data" becomes "data", and "..." becomes empty and falls back to "unzipped".
        String fileName = FileUtils.getNameWithoutExtension(zipFile);
        fileName = fileName.replaceAll("^\\.+", "");

        if(StorageUtils.isNullOrEmpty(fileName))
            fileName = "unzipped";

        return fileName;
    }

    public static FileRef childFile(FileRef parent, FileRef zipFile) {
        String name = sanitizeName(zipFile);
        return new FileRef(parent, name);
    }

    public static FileRef extractDirOf(FileRef zipFile) {
        // Unlike extractDirIn, this does not make the name unique, so the folder may already
        // exist.
        return childFile(zipFile.getParentFile(), zipFile);
    }

    public static FileRef extractDirIn(FileRef parent, FileRef zipFile) {
        String name = FileUtils.makeUniqueName(childFile(parent, zipFile));
        return new FileRef(parent, name);
    }

    public static FileRef defaultDirOf(FileRef zipFile) {
        return extractDirIn(zipFile.getParentFile(), zipFile);
    }

    //------------------------------------------------------------------------

    /**
     * Private methods
     */

    /**
     * Checks that a file lies inside the given directory
     */
    private static boolean isInsideDir(FileRef dir, FileRef file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The separator is appended so that "/out2/x" is not accepted as inside "/out"; an
            // exact match accepts the directory itself.
            return filePath.equals(dirPath) || filePath.startsWith(dirPath + File.separator);
        } catch (IOException e) {
            // A path that cannot be canonicalised is treated as outside the directory.
            return false;
        }
    }

    /**
     * Extract an entry from the zip file
     *
     * @param zipFile {@link ZipFile}
     * @param entry {@link ZipEntry}
     * @param parentDir {@link FileRef}
     */
    private void extractEntry(ZipFile zipFile, ZipEntry entry, FileRef parentDir)
    {
        if (status.isPaused())
            return;

        long fileSize;
        ResultCode resultCode = ResultCode.SUCCESS;
        // The entry name is taken relative to parentDir and may contain ".." segments, which
        // isInsideDir catches below.
        FileRef outputFile = new FileRef(parentDir, entry.getName());
        EntryInfo srcFile = new EntryInfo(entry.getName(), outputFile.getAbsolutePath());

        // A per-entry conflict goes through the same resolver; a null result skips the entry as
        // CANCELED.
        if(renamer != null && outputFile.exists())
        {
            outputFile = renamer.resolve(outputFile);

            if(outputFile == null) {
                if(listener != null)
                    listener.onItemProgress(++entryIndex, srcFile, 0L);

                if(listener != null)
                    listener.onItemDone(entryIndex, srcFile, new DestinationLabel().setResultCode(ResultCode.CANCELED));

                return;
            }
        }

        EntryInfo destFile = new EntryInfo(entry.getName(), outputFile.getAbsolutePath());

        try
        {
            // ZipEntry returns -1 when the size is unknown, which also passes the 102400 limit
            // below.
            fileSize = entry.getSize();

            if (listener != null)
                listener.onItemProgress(++entryIndex, destFile, fileSize);

            // The containment check runs before any directory or file is written.
            if (!isInsideDir(parentDir, outputFile)) {
                // the entry name points outside the destination directory
                resultCode = ResultCode.FAILED;
                status.setError(ErrorType.READ_ERROR);
            }
            else if (entry.isDirectory()) {
                // mkdir returns false when the folder already exists, so failure is reported only
                // if it is still absent afterwards.
                if (!outputFile.mkdir() && !outputFile.exists()) {
                    resultCode = ResultCode.FAILED;
                    status.setError(ErrorType.READ_ERROR);
                }
            }
            else {
                InputStream inputStream = null;
                OutputStream outputStream = null;

                try {
                    // get input stream
                    inputStream = zipFile.getInputStream(entry);

                    boolean isLink = false;

                    // we deal with symbolic link
                    if (fileSize <= 102400) {
                        byte[] signBytes = new byte[FileUtils.SIGNATURE.length];
                        inputStream.read(signBytes);

                        isLink = Arrays.equals(signBytes, FileUtils.SIGNATURE);

                        if (isLink) {
                            // Sized so that the signature plus the target together fit within the
                            // 102400 byte limit.
                            signBytes = new byte[102400 - signBytes.length];
                            int targetLength = inputStream.read(signBytes);
                            String targetPath = new String(signBytes, 0, targetLength);

                            if (!status.isPaused()) {
                                StringBuilder errorMsg = new StringBuilder();
                                // A false return counts as a failure only when an error message
                                // was also produced.
                                if (!FileUtils.createSymlink(targetPath, outputFile.getAbsolutePath(), errorMsg)
                                        && errorMsg.length() > 0) {
                                    resultCode = ResultCode.FAILED;
                                    status.setError(ErrorType.READ_ERROR);
                                }
                            }
                        }
                        else {
                            // We don't have a symbolic link, we restart input stream
                            inputStream.close();
                            // The signature check consumed bytes from the stream, so it is
                            // reopened to copy the entry from its start.
                            inputStream = zipFile.getInputStream(entry);
                        }
                    }

                    if (!isLink) {
                        // Archives need not list a file's folders as entries of their own, so
                        // the parents are made here.
                        outputFile.getParentFile().mkdirs();
                        // create output stream
                        outputStream = outputFile.openOutputStream();
                        int length;
                        byte[] buffer = new byte[bufferSize];

                        while ((length = inputStream.read(buffer)) != -1) {
                            // Pausing stops the copy in the middle of the file; the bytes already
                            // written stay.
                            if (status.isPaused()) break;

                            outputStream.write(buffer, 0, length);

                            if (listener != null)
                                listener.onBytes(length);
                        }
                    }
                }
                catch (IOException e) {
                    Logger.error(TAG, "error extracting file: " + outputFile, e);
                    resultCode = ResultCode.FAILED;
                    status.setError(ErrorType.READ_ERROR);
                }
                finally {
                    if (outputStream != null) {
                        try {
                            // A failed close counts as a failure because closing may still write
                            // buffered data.
                            outputStream.close();
                        } catch (IOException e) {
                            Logger.error(TAG, "error extracting file: " + outputFile, e);
                            resultCode = ResultCode.FAILED;
                            status.setError(ErrorType.READ_ERROR);
                        }
                    }

                    if (inputStream != null) {
                        try {
                            // Close errors on the input are ignored because all reading has
                            // finished.
                            inputStream.close();
                        } catch (IOException e) {}
                    }

                    // The media store is updated only for entries that extracted successfully, and
                    // only when scanMedia is on.
                    if(resultCode == ResultCode.SUCCESS && scanMedia) {
                        MediaStoreUtil.getIdByFile(context.getContentResolver(), outputFile);
                        MediaStoreUtil.scanFileEntries(context, new FileRef[] { outputFile });
                    }
                }
            }
        }
        finally {
            if (listener != null) {
                if(status.isPaused())
                    resultCode = ResultCode.CANCELED;
                DestinationLabel result = new DestinationLabel(resultCode, null);
                if(resultCode.isFailure())
                {
                    String msg = null;
                    // Only READ_ERROR is expected at entry level; any other error type throws
                    // here.
                    if(status.getError() != null) {
                        switch (status.getError()) {
                            case READ_ERROR:
                                msg = context.getString(Resources2.String.unable_read_file) + ":\n" + destFile.getPath();
                                break;
                            default:
                                throw new IllegalArgumentException("Unk. error type: " + status.getError());
                        }
                    }
                    result.setLabel(msg);
                }
                listener.onItemDone(entryIndex, destFile, result);
            }

            // Clearing the error gives the next entry a fresh start and keeps READ_ERROR out of
            // run's final switch, which has no case for it.
            status.setError(null);
        }
    }
}

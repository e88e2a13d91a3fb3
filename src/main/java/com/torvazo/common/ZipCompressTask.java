/*
 * Packs a set of files and directories into one zip archive, reporting progress to an optional
 * listener. run() checks the inputs, the nearest writable ancestor and free space, settles a name
 * clash, creates the archive, then hands each input to writeEntry. writeEntry recurses through
 * directories and closes every entry through finishEntry. The shared TaskResult carries the pause
 * flag, the current error, extra data and the final outcome. Static helpers derive a default
 * archive name from the inputs.
 */
package com.torvazo.common;

import android.content.Context;

import com.torvazo.common.beans.DestinationLabel;
import com.torvazo.common.beans.EntryInfo;
import com.torvazo.common.beans.FileCounter;
import com.torvazo.common.beans.TaskResult;
import com.torvazo.common.task.DestResolver;
import com.torvazo.common.task.ErrorType;
import com.torvazo.common.task.ResultCode;
import com.torvazo.common.task.TransferCallbacks;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipCompressTask extends BaseTask {

    private static final String TAG = ZipCompressTask.class.getName();

    private final Context context;
    /**
     * Filled by scanFiles in run(); its totals drive the space check and the first progress
     * report.
     */
    private final FileCounter stats = new FileCounter();
    /**
     * Shared by run(), writeEntry and finishEntry; the error it holds is per entry while writing
     * and is cleared after each entry is reported.
     */
    private final TaskResult<ErrorType> state = new TaskResult<>();
    private final FileRef[] files;
    private TransferCallbacks<EntryInfo, DestinationLabel, TaskResult> listener;
    private DestResolver nameResolver;
    private FileRef zipFile;
    /**
     * Normalized archive path, set just before writing begins; it stays null until then, and
     * isZipItself depends on it.
     */
    private FileRef resolvedZipFile;
    private long startTime;
    private int bufferSize = 2048;
    /**
     * Starts at -1 so the first pre-increment in writeEntry yields index 0; finishEntry reports
     * the entry under the same index.
     */
    private int entryCount = -1;

    /**
     * With a null zip, the archive gets a unique default name in the parent of files[0], so files
     * must then be non-empty or construction throws.
     */
    public ZipCompressTask(Context context, FileRef zip, FileRef... files) {
        this.context = context;
        this.zipFile = zip;
        this.files = files;
        if (zip == null) {
            this.zipFile = defaultZipFileInParent(files);
        }
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void setListener(TransferCallbacks<EntryInfo, DestinationLabel, TaskResult> listener) {
        this.listener = listener;
    }

    @Override
    public void allowRetry() {
    }

    @Override
    public TaskResult getStatus() {
        return state;
    }

    public void setDestResolver(DestResolver nameResolver) {
        this.nameResolver = nameResolver;
    }

    @Override
    public void run() {
        startTime = System.currentTimeMillis();

        // These checks sit outside the try, so their exceptions reach the caller without onFailure
        // being called or elapsed time being set.
        if (zipFile == null) {
            throw new IllegalArgumentException("No zip file!");
        }
        if (files == null || files.length == 0) {
            throw new IllegalArgumentException("No files to compress: " + files);
        }

        try {
            if (listener != null) {
                listener.onStart();
            }

            // The archive may not exist yet, so its nearest existing ancestor is used both for the
            // write check and for the free-space query.
            FileRef existingParent = FileUtils.findExistingAncestor(zipFile, null);
            if (existingParent == null || !existingParent.canWrite()) {
                state.setError(ErrorType.UNABLE_CREATE_FILE);
                return;
            }
            FileUtils.scanFiles(stats, files, state.getState());
            long totalBytes = stats.getTotalSize();
            // Every scanned item becomes one zip entry; for example, a folder holding three files
            // gives 4 entries.
            int totalEntries = stats.getFileCount() + stats.getLinkCount() + stats.getFolderCount();
            // Any positive shortfall aborts, and the byte count is kept in data so the
            // NOT_ENOUGH_SPACE message below can show it.
            long missingSpace = StorageUtils.getMissingSpace(existingParent.getAbsolutePath(), totalBytes);
            if (missingSpace > 0) {
                state.setError(ErrorType.NOT_ENOUGH_SPACE);
                state.setData(missingSpace);
                return;
            }
            // A pause during scanning returns before anything is created, and done is never set.
            if (state.isPaused()) {
                return;
            }
            // The resolver is consulted only on a name clash; a null answer is treated as a cancel
            // and pauses the task.
            if (nameResolver != null && zipFile.exists()) {
                zipFile = nameResolver.resolve(zipFile);
                if (zipFile == null) {
                    state.setPaused(true);
                    return;
                }
            }
            if (!FileUtils.createFileWithParents(zipFile)) {
                state.setError(ErrorType.UNABLE_CREATE_FILE);
                return;
            }
            // Normalized after creation so that isZipItself compares two normalized paths.
            resolvedZipFile = FileUtils.normalizeFile(zipFile);

            if (listener != null) {
                listener.onProgress(totalEntries, totalBytes);
            }
            // Closing in the inner finally also runs when writeEntry throws something other than
            // IOException, which it does not catch itself.
            ZipOutputStream zipStream = null;
            try {
                zipStream = new ZipOutputStream(new BufferedOutputStream(zipFile.openOutputStream()));
                // Each top-level input is stored under its bare name at the root of the archive.
                for (FileRef file : files) {
                    if (state.isPaused()) {
                        break;
                    }
                    writeEntry(zipStream, file, file.getName());
                }
            } finally {
                if (zipStream != null) {
                    zipStream.close();
                }
            }
            // A pause during writing leaves done false even though the archive file was closed.
            state.setDone(!state.isPaused());
        } catch (Throwable t) {
            Logger.debug(TAG, "compression failed", t);
            // An error already set by an earlier step is kept; only a still-empty error becomes
            // UNKNOWN_ERROR.
            if (state.getError() == null) {
                state.setError(ErrorType.UNKNOWN_ERROR);
            }
        } finally {
            // onFailure is called on every exit from the try, including success; a message is
            // built only when the run ended with an error.
            if (listener != null) {
                if (state.getError() != null) {
                    String errorMessageStr;
                    switch (state.getError()) {
                        case UNABLE_CREATE_FILE:
                            errorMessageStr = context.getString(Resources2.String.unable_create_file) + ":\n" + zipFile;
                            break;
                        case NOT_ENOUGH_SPACE:
                            // Holds the Long stored beside NOT_ENOUGH_SPACE above.
                            long missingSpace = (Long) state.getData();
                            errorMessageStr = context.getString(Resources2.String.not_enough_space) + "\n" + context.getString(Resources2.String.required_space) + ": " +
                                    FileUtils.formatSize(missingSpace, null, StorageUtils.DECIMAL_PLACES);
                            break;
                        case UNKNOWN_ERROR:
                            errorMessageStr = context.getString(Resources2.String.operation_failed);
                            break;
                        default:
                            throw new IllegalArgumentException("Unk. error type: " + state.getError());
                    }
                    state.setMessage(errorMessageStr);
                }
                listener.onFailure(state);
            }
            state.setElapsedMillis(System.currentTimeMillis() - startTime);
        }
    }

    /**
     * Default zip file name for given files.
     */
    public static String defaultZipName(FileRef[] files) {
        // Reads files[0], so the array must be non-empty.
        FileRef firstObject = files[0];
        String defaultZipName;
        if (files.length == 1) {
            // For example, a single file report.pdf gives report.zip, and a single directory
            // photos gives photos.zip.
            defaultZipName = firstObject.isDirectory() ? firstObject.getName() : FileUtils.getNameWithoutExtension(firstObject);
        } else {
            // With several inputs, only the first one's parent names the archive, so files in
            // /sdcard/docs give docs.zip.
            String parentName = firstObject.getParentFile().getName();
            if ("/".equals(parentName)) {
                parentName = "root";
            }
            defaultZipName = parentName;
        }
        defaultZipName = defaultZipName + ".zip";
        // hidden file - cannot start with '.'
        defaultZipName = defaultZipName.replaceAll("^\\.+", "");
        // For example, a directory .config first gives .config.zip and is returned as config.zip.
        return defaultZipName;
    }

    /**
     * Zip file with the default name in the specified directory for the input files.
     */
    public static FileRef zipFileInDir(FileRef dir, FileRef[] files) {
        final String zipName = defaultZipName(files);
        // No clash check is made here, so the file may already exist.
        return new FileRef(dir, zipName);
    }

    /**
     * Zip file with the default name in the parent directory of the first file.
     */
    public static FileRef defaultZipFileOf(FileRef[] files) {
        FileRef dir = files[0].getParentFile();
        return zipFileInDir(dir, files);
    }

    /**
     * Unique zip file name, placed in the specified directory.
     */
    public static FileRef zipFileIn(FileRef dir, FileRef[] files) {
        final FileRef zipFile = zipFileInDir(dir, files);
        // Swaps the default name for the one FileUtils.makeUniqueName returns for that file, so an
        // existing archive is not reused.
        final String zipName = FileUtils.makeUniqueName(zipFile);
        return new FileRef(dir, zipName);
    }

    /**
     * Default, unique zip file in the parent directory of the first file.
     */
    public static FileRef defaultZipFileInParent(FileRef[] files) {
        return zipFileIn(files[0].getParentFile(), files);
    }

    /* PRIVATE */

    private void writeEntry(ZipOutputStream zos, FileRef file, String entry) {
        if (state.isPaused()) {
            return;
        }
        // The symlink test comes first, so a link to a directory is stored as a link and never
        // recursed into.
        boolean symlink = FileUtils.isSymlink(file);
        boolean dir = !symlink && file.isDirectory();
        boolean regularFile = !symlink && file.isFile();
        if (dir) {
            // A trailing slash is what marks a zip entry as a directory.
            entry += "/";
        }
        EntryInfo fileInfo = new EntryInfo(file.getAbsolutePath(), entry);
        ResultCode resultCode = ResultCode.SUCCESS;
        // Cleared so that an error from a previous entry cannot mark this one failed.
        state.setError(null);
        boolean reportDone = false;
        try {
            long fileLen = file.length();
            if (listener != null) {
                listener.onItemProgress(++entryCount, fileInfo, fileLen);
            }
            // Add ZIP entry to output stream.
            ZipEntry ze = new ZipEntry(entry);
            // The entry is added even when no bytes follow, so directories, unreadable items and
            // the archive itself still appear in the archive.
            zos.putNextEntry(ze);
            if (symlink) {
                try {
                    String absPath = FileUtils.getNormalizedPath(file);
                    ze.setComment("symlink to: " + absPath);
                    // A link is stored as the FileUtils signature bytes followed by the target
                    // path, encoded in the platform default charset.
                    zos.write(FileUtils.SIGNATURE);
                    zos.write(absPath.getBytes());
                } catch (Exception e) {
                    resultCode = ResultCode.FAILED;
                    state.setError(ErrorType.WRITE_ERROR);
                    Logger.debug(TAG, "error inputting symlink: " + file, e);
                }
            } else if (!dir && regularFile && !isZipItself(file)) {
                // Transfer bytes from the input file to the ZIP file output stream.
                InputStream is = null;
                try {
                    is = file.openInputStream();
                    int cnt;
                    final byte[] buffer = new byte[bufferSize];
                    while ((cnt = is.read(buffer)) != -1) {
                        // The pause check comes after a read, so the chunk just read is dropped
                        // and the entry stays truncated.
                        if (state.isPaused()) {
                            break;
                        }
                        zos.write(buffer, 0, cnt);
                        if (listener != null) {
                            listener.onBytes(cnt);
                        }
                    }
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
            // A directory is closed and reported before its children, so its entry index comes
            // before theirs; reportDone stops the finally block from finishing it twice.
            if (dir) {
                reportDone = true;
                finishEntry(zos, fileInfo, resultCode);

                // children
                final FileRef[] subItems = file.listFiles();
                // A null listing adds no children, but the directory entry remains.
                if (subItems != null) {
                    for (FileRef subItem : subItems) {
                        if (state.isPaused()) {
                            break;
                        }
                        writeEntry(zos, subItem, entry + subItem.getName());
                    }
                }
            }
        } catch (IOException e) {
            resultCode = ResultCode.FAILED;
            state.setError(ErrorType.WRITE_ERROR);
            Logger.debug(TAG, "error inputting file: " + file, e);
        } finally {
            if (!reportDone) {
                finishEntry(zos, fileInfo, resultCode);
            }
        }
    }

    private boolean isZipItself(FileRef file) {
        // Only valid once resolvedZipFile is set in run(), which happens before any entry is
        // written.
        return resolvedZipFile.equals(FileUtils.normalizeFile(file));
    }

    /**
     * Closes the current entry, reports the result to the listener and clears the error. A failed
     * close turns the result into FAILED with WRITE_ERROR.
     */
    private void finishEntry(ZipOutputStream zos, EntryInfo fileInfo, ResultCode resultCode) {
        try {
            if (zos != null) {
                zos.closeEntry();
            }
        } catch (IOException e) {
            resultCode = ResultCode.FAILED;
            state.setError(ErrorType.WRITE_ERROR);
            Logger.debug(TAG, "error closing entry: " + fileInfo.getSourcePath(), e);
        }
        if (listener != null) {
            if (state.isPaused()) {
                // A pause overrides any other result, so even a failed entry is reported as
                // CANCELED.
                resultCode = ResultCode.CANCELED;
            }
            DestinationLabel destinationLabel = new DestinationLabel(resultCode, null);
            if (resultCode.isFailure()) {
                String errMsg;
                // A failure with no error set gets a null label.
                if (state.getError() != null) {
                    switch (state.getError()) {
                        case WRITE_ERROR:
                            errMsg = context.getString(Resources2.String.unable_write_file) + ":\n" + fileInfo.getSourcePath();
                            break;
                        default:
                            throw new IllegalArgumentException("Unk. error type: " + state.getError());
                    }
                } else {
                    errMsg = null;
                }
                destinationLabel.setLabel(errMsg);
            }
            listener.onItemDone(entryCount, fileInfo, destinationLabel);
        }
        // Cleared so that the next entry, and run()'s final report, do not inherit this entry's
        // error.
        state.setError(null);
    }
}

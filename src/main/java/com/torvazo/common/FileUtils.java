package com.torvazo.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.system.Os;
import android.webkit.MimeTypeMap;

import com.torvazo.common.beans.CancelToken;
import com.torvazo.common.beans.CommandResult;
import com.torvazo.common.beans.FileCounter;
import com.torvazo.common.task.ByteUnit;
import com.torvazo.common.task.CommandStatus;
import com.torvazo.common.task.FileType;
import com.torvazo.common.task.MediaType;
import com.torvazo.common.task.SortOrder;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FileUtils {

    private static final String TAG = FileUtils.class.getName();

    // "\x89symlink\r\n"
    public static final byte[] SIGNATURE = new byte[]{
            (byte) 0x89, 's', 'y', 'm', 'l', 'i', 'n', 'k', '\r', '\n'
    };

    public static final char[] INVALID_CHARS = new char[]{
            '\\', '/', ':', '*', '?', '"', '<', '>', '|'
    };

    public static String getPermissions(FileRef file) {
        StringBuilder b = new StringBuilder();
        b.append(file.canRead() ? 'r' : '-');
        b.append(file.canWrite() ? 'w' : '-');
        b.append(file.canExecute() ? 'x' : '-');
        return b.toString();
    }

    public static boolean isSymlink(FileRef file) {
        try {
            if (file.getParent() != null) {
                FileRef canon = file.getParentFile().getCanonicalFile();
                file = new FileRef(canon, file.getName());
            }
            return !file.getCanonicalFile().equals(file.getAbsoluteFile());
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isListedInParent(FileRef file) {
        FileRef parent = file.getParentFile();
        if (parent != null) {
            String[] children = parent.list();
            if (children != null) {
                List<String> list = Arrays.asList(children);
                return list.contains(file.getName());
            }
        }
        return false;
    }

    public static boolean createSymlink(String target, String linkName, StringBuilder error) {
        if (StorageUtils.isNullOrEmpty(target) || StorageUtils.isNullOrEmpty(linkName)) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Os.symlink(target, linkName);
                return true;
            } catch (Exception e) {
                if (error != null && !StorageUtils.isNullOrEmpty(e.getMessage())) {
                    error.append(e.getMessage());
                }
                Logger.error(TAG, "Os.symlink error", e);
                return false;
            }
        } else {
            // Older systems fall back to the ln command
            CommandResult result = CommandRunner.getInstance().load(10000L, "ln", target, linkName);
            if (result.getStatus() != CommandStatus.SUCCESS) {
                if (error != null && !StorageUtils.isNullOrEmpty(result.getOutput())) {
                    error.append(result.getOutput());
                }
                Logger.error(TAG, String.format("Failed to hardlink %s to %s. Across filesystem boundary?\n%s", target, linkName, result));
                return false;
            }
            return true;
        }
    }

    public static boolean isPresent(FileRef file) {
        return file.exists() || isListedInParent(file);
    }

    public static boolean isPlainFile(FileRef file) {
        return !isSymlink(file) && file.isFile();
    }

    public static boolean isPlainDirectory(FileRef file) {
        return !isSymlink(file) && file.isDirectory();
    }

    public static boolean isZipFile(FileRef file) {
        String mimeType = getFileMimeType(file);
        return mimeType != null && mimeType.equals("application/zip");
    }

    public static String removeExtension(String fileName) {
        String resultName = fileName;
        String dotName = resultName.replaceAll("^\\.+", "");
        int dotOffset = resultName.length() - dotName.length();
        int extInd = resultName.lastIndexOf(".");
        if (extInd > dotOffset) {
            resultName = resultName.substring(0, extInd);
        }
        return resultName;
    }

    public static String getNameWithoutExtension(FileRef file) {
        return removeExtension(file.getName());
    }

    public static String getExtension(String fileName) {
        String dotName = fileName.replaceAll("^\\.+", "");
        int extInd = dotName.lastIndexOf(".");
        return extInd > 0 ? dotName.substring(extInd + 1).toLowerCase(Locale.US) : null;
    }

    public static String getFileExtension(FileRef file) {
        return FileUtils.getExtension(file.getName());
    }

    public static String getMimeType(String extension) {
        String mimeType = null;
        if (!StorageUtils.isNullOrEmpty(extension)) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mimeType == null) {
                mimeType = MimeGuesser.guess(extension);
            }
        }
        return mimeType;
    }

    public static String getFileMimeType(FileRef file) {
        String ext = getFileExtension(file);
        return getMimeType(ext);
    }

    public static String normalizeMimeType(String mimeType) {
        if (mimeType == null) return null;
        mimeType = mimeType.trim().toLowerCase(Locale.US);
        int ind = mimeType.indexOf(';');
        if (ind != -1) {
            mimeType = mimeType.substring(0, ind);
        }
        return mimeType;
    }

    public static void scanFiles(FileCounter counter, FileRef[] entries, CancelToken cancelToken) {
        for (FileRef entry : entries) {
            if (cancelToken != null && cancelToken.isCancelled()) return;
            scanEntry(counter, entry, cancelToken);
        }
    }

    public static void scanFolder(FileCounter counter, FileRef folder, CancelToken cancelToken) {
        FileRef[] entries = folder.listFiles();
        if (entries == null) return;
        for (FileRef entry : entries) {
            if (cancelToken != null && cancelToken.isCancelled()) return;
            scanEntry(counter, entry, cancelToken);
        }
    }

    private static void scanEntry(FileCounter counter, FileRef entry, CancelToken cancelToken) {
        if (cancelToken != null && cancelToken.isCancelled()) return;
        if (isSymlink(entry)) {
            counter.addLinks(1);
        } else if (entry.isFile()) {
            counter.addFiles(1);
            counter.addSize(entry.length());
        } else if (entry.isDirectory()) {
            counter.addDirs(1);
            FileRef[] entries = entry.listFiles();
            if (entries == null) return;
            for (FileRef fileEntry : entries) {
                if (cancelToken != null && cancelToken.isCancelled()) return;
                scanEntry(counter, fileEntry, cancelToken);
            }
        }
    }

    public static String formatSize(long sizeInBytes) {
        return formatSize(sizeInBytes, null, StorageUtils.DECIMAL_PLACES, false);
    }

    public static String formatSize(long sizeInBytes, ByteUnit measure, int fractionDigits) {
        return formatSize(sizeInBytes, measure, fractionDigits, true);
    }

    public static String formatSize(long sizeInBytes, ByteUnit measure, int fractionDigits, boolean useGrouping) {
        NumberFormat format = NumberFormat.getInstance();
        format.setMaximumFractionDigits(fractionDigits);
        format.setGroupingUsed(useGrouping);
        double inKBytes = 0, inMBytes = 0, inTBytes = 0, inGBytes = 0;
        if (sizeInBytes > 0) {
            if (fractionDigits == 0) {
                inKBytes = Math.floor(sizeInBytes / 1024D);
                inMBytes = Math.floor(inKBytes / 1024D);
                inGBytes = Math.floor(inMBytes / 1024D);
                inTBytes = Math.floor(inGBytes / 1024D);
            } else {
                inKBytes = sizeInBytes / 1024D;
                inMBytes = inKBytes / 1024D;
                inGBytes = inMBytes / 1024D;
                inTBytes = inGBytes / 1024D;
            }
        }
        String result = null;
        if (measure != null) {
            switch (measure) {
                case BYTES:
                    result = format.format(sizeInBytes) + " bytes";
                    break;
                case KB:
                    result = format.format(inKBytes) + " KB";
                    break;
                case MB:
                    result = format.format(inMBytes) + " MB";
                    break;
                case GB:
                    result = format.format(inGBytes) + " GB";
                    break;
                case TB:
                    result = format.format(inTBytes) + " TB";
                    break;
                default:
                    throw new IllegalArgumentException("Unk. measure " + measure);
            }
        } else {
            if (inTBytes >= 1) {
                result = format.format(inTBytes) + " TB";
            } else if (inGBytes >= 1) {
                result = format.format(inGBytes) + " GB";
            } else if (inMBytes >= 1) {
                result = format.format(inMBytes) + " MB";
            } else if (inKBytes >= 1) {
                result = format.format(inKBytes) + " KB";
            } else {
                result = format.format(sizeInBytes) + " bytes";
            }
        }
        return result;
    }

    public static String formatDate(long timeInMillis, DateFormat format) {
        String dateString = null;
        try {
            dateString = format.format(new Date(timeInMillis));
            if (dateString.contains("1970")) {
                dateString = "n/a";
            }
        } catch (RuntimeException e) {
            Logger.error(TAG, "format failed: " + timeInMillis);
            dateString = "n/a";
        }
        return dateString;
    }

    public static String formatDate(long timeInMillis) {
        DateFormat format = StorageUtils.getDateFormat();
        return formatDate(timeInMillis, format);
    }

    public static String formatLastModified(FileRef file) {
        long lm = file.lastModified();
        return formatDate(lm);
    }

    public static String makeUniqueName(FileRef file) {
        String newName = file.getName();
        int entryCounter = 0;
        while (FileUtils.isPresent(file)) {
            String base = null;
            String ext = null;
            if (!file.isDirectory()) {
                base = FileUtils.removeExtension(newName);
                ext = FileUtils.getExtension(newName);
            } else {
                base = newName;
            }
            if (base.contains("(")) {
                int ind = base.lastIndexOf("(");
                String suffix = base.substring(ind);
                if (suffix.contains(")")) {
                    base = base.substring(0, ind).trim();
                }
            }
            entryCounter++;
            newName = base + " (" + entryCounter + ")";
            if (ext != null) {
                newName += "." + ext;
            }
            file = new FileRef(file.getParent(), newName);
        }
        return newName;
    }

    public static FileRef makeUniqueFile(FileRef file) {
        String uniqueName = makeUniqueName(file);
        return new FileRef(file.getParentFile(), uniqueName);
    }

    public static String makeNumberedName(String baseName, int entryCounter) {
        String base = FileUtils.removeExtension(baseName);
        String ext = FileUtils.getExtension(baseName);
        String numberedName = base + " (" + entryCounter + ")";
        if (!StorageUtils.isNullOrEmpty(ext)) {
            numberedName += "." + ext;
        }
        return numberedName;
    }

    public static String removeTrailingSlash(String path) {
        if (path.endsWith("/")) {
            return path.substring(0, path.length() - 1);
        }
        return path;
    }

    public static FileRef normalizeFile(FileRef file) {
        if (file == null) return null;
        String path;
        try {
            path = file.getCanonicalPath();
        } catch (IOException e) {
            return file;
        }
        if (Environment.isExternalStorageEmulated()) {
            String sdCardPath = StorageLocations.getExternalStorage().toString();
            if (path.equals(sdCardPath) || path.startsWith(sdCardPath + FileRef.separator)) {
                FileRef sdCard = FileRef.fromFile(Environment.getExternalStorageDirectory());
                if (path.length() > sdCardPath.length()) {
                    String tail = path.substring(sdCardPath.length() + 1);
                    return new FileRef(sdCard, tail);
                }
                return sdCard;
            }
        }
        return new FileRef(path);
    }

    public static String getNormalizedPath(FileRef file) {
        file = normalizeFile(file);
        return file.getAbsolutePath();
    }

    public static boolean createFileWithParents(FileRef file) {
        file.getParentFile().mkdirs();
        return file.createNewFile();
    }

    public static boolean createDirectories(FileRef file) {
        return file.mkdirs();
    }

    public static boolean deleteFile(FileRef file) {
        return file.delete();
    }

    public static void deleteFileOrDeferOnExit(FileRef file, boolean deferOnExit) {
        boolean isDeleted = file.delete();
        if (!isDeleted && deferOnExit) {
            file.deleteOnExit();
        }
    }

    public static boolean deleteRecursively(FileRef file, boolean breakOnError) {
        boolean result = false;
        if (!isSymlink(file) && file.isDirectory()) {
            FileRef[] entries = file.listFiles();
            if (entries != null) {
                for (FileRef entry : entries) {
                    result = deleteRecursively(entry, breakOnError);
                    if (!result && breakOnError) {
                        return result;
                    }
                }
            }
        }
        result = file.delete();
        return result;
    }

    public static String getInvalidCharsString() {
        String invalidCharsStr = "";
        for (int i = 0; i < FileUtils.INVALID_CHARS.length; i++) {
            invalidCharsStr += FileUtils.INVALID_CHARS[i];
            if (i < FileUtils.INVALID_CHARS.length - 1) {
                invalidCharsStr += " ";
            }
        }
        return invalidCharsStr;
    }

    public static boolean isValidFileName(String fileName) {
        if (StorageUtils.isNullOrEmpty(fileName)) return false;
        for (char ch : FileUtils.INVALID_CHARS) {
            if (fileName.indexOf(ch) != -1) {
                return false;
            }
        }
        try {
            new FileRef(fileName).getCanonicalPath();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    public static boolean isAncestorOf(FileRef dir, FileRef entry) {
        boolean result = false;
        if (dir.isDirectory()) {
            for (; ; ) {
                entry = entry.getParentFile();
                if (entry == null) break;
                if (entry.equals(dir)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public static FileRef findExistingAncestor(FileRef dir, FileRef root) {
        FileRef existingDir = dir.getParentFile();
        while (existingDir != null) {
            if (existingDir.exists()) {
                break;
            }
            existingDir = existingDir.getParentFile();
        }
        if (existingDir == null || !existingDir.exists()) {
            existingDir = root;
        }
        return existingDir;
    }

    public static void writeString(FileRef file, String content) throws IOException {
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new OutputStreamWriter(file.openOutputStream()));
            out.write(content);
            out.flush();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static byte[] readBytes(FileRef file, int byteCount, CancelToken cancelToken) throws IOException {
        return StreamUtils.readBytes(file.openInputStream(), byteCount, cancelToken);
    }

    public static String[] getAbsolutePaths(FileRef... files) {
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            paths[i] = files[i].getAbsolutePath();
        }
        return paths;
    }

    public static String[] getAbsolutePaths(List<FileRef> files) {
        String[] paths = new String[files.size()];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = files.get(i).getAbsolutePath();
        }
        return paths;
    }

    public static FileRef[] toFiles(String... paths) {
        FileRef[] roots = new FileRef[paths.length];
        for (int i = 0; i < paths.length; i++) {
            roots[i] = new FileRef(paths[i]);
        }
        return roots;
    }

    public static byte[] readHeader(InputStream in, boolean closeIn) throws IOException {
        byte[] header = null;
        try {
            header = new byte[16];
            in.read(header);
        } finally {
            if (in != null && closeIn) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return header;
    }

    public static byte[] readFileBytes(FileRef file) throws IOException {
        InputStream in = file.openInputStream();
        return FileUtils.readHeader(in, true);
    }

    public static byte[] getFirstBytes(byte[] buffer) {
        return ArrayUtils.copyOfRange(buffer, 0, 16);
    }

    public static boolean openFile(Context context, FileRef file, String mimeType, Bundle extras, int requestCode) {
        boolean result = false;
        if (!file.exists()) {
            StorageUtils.showToast(context, context.getString(R.string.file_not_found) + ":\n" + file);
        } else {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), FileUtils.normalizeMimeType(mimeType));
            if (extras != null) {
                intent.putExtras(extras);
            }
            try {
                Activity activity = StorageUtils.getActivity(context);
                if (activity != null) {
                    activity.startActivityForResult(intent, requestCode);
                } else {
                    context.startActivity(intent);
                }
                result = true;
            } catch (ActivityNotFoundException e) {
                StorageUtils.showToast(context, context.getString(R.string.unable_open_file) + ":\n" + file);
            }
        }
        return result;
    }

    public static void openFileOrChooser(Context context, FileRef file, Bundle extras, int requestCode) {
        String mimeType = FileUtils.getFileMimeType(file);
        if (!StorageUtils.isNullOrEmpty(mimeType)) {
            openFile(context, file, mimeType, extras, requestCode);
        } else {
            Dialogs.openFileWith(context, file, extras, requestCode);
        }
    }

    public static void openFileOrChooser(Context context, FileRef file, int requestCode) {
        openFileOrChooser(context, file, null, requestCode);
    }

    public static boolean isImageMime(String mimeType) {
        return mimeType != null && mimeType.contains("image/");
    }

    public static boolean isAudioMime(String mimeType) {
        return mimeType != null && mimeType.contains("audio/");
    }

    public static boolean isVideoMime(String mimeType) {
        return mimeType != null && mimeType.contains("video/");
    }

    public static boolean isDocMime(String mimeType) {
        return mimeType != null && !mimeType.contains("image/") &&
                !mimeType.contains("audio/") &&
                !mimeType.contains("video/");
    }

    static String buildNotMediaFilter(String attrName) {
        String filter = null;
        filter = " and " + attrName + " not like '%image/%'";
        filter += " and " + attrName + " not like '%audio/%'";
        filter += " and " + attrName + " not like '%video/%'";
        return filter;
    }

    public static boolean isApkMime(String mimeType) {
        return mimeType != null && mimeType.equals("application/vnd.android.package-archive");
    }

    public static boolean isImageFile(String extension) {
        return isImageMime(getMimeType(extension));
    }

    public static boolean isAudioFile(String extension) {
        return isAudioMime(getMimeType(extension));
    }

    public static boolean isVideoFile(String extension) {
        return isVideoMime(getMimeType(extension));
    }

    public static boolean isDocFile(String extension) {
        return isDocMime(getMimeType(extension));
    }

    public static MediaType getFileCategory(String mimeType) {
        if (mimeType != null) {
            if (isImageMime(mimeType)) {
                return MediaType.IMAGE;
            } else if (isAudioMime(mimeType)) {
                return MediaType.AUDIO;
            } else if (isVideoMime(mimeType)) {
                return MediaType.VIDEO;
            } else if (isDocMime(mimeType)) {
                return MediaType.DOC;
            }
        }
        return null;
    }

    public static MediaType getFileCategory(FileRef file) {
        return getFileCategory(getFileMimeType(file));
    }

    public static FileType getMediaCategory(String mimeType) {
        if (mimeType != null) {
            if (isImageMime(mimeType)) {
                return FileType.IMAGE;
            } else if (isAudioMime(mimeType)) {
                return FileType.AUDIO;
            } else if (isVideoMime(mimeType)) {
                return FileType.VIDEO;
            } else if (isApkMime(mimeType)) {
                return FileType.APP;
            }
        }
        return null;
    }

    public static FileType getMediaCategory(FileRef file) {
        return getMediaCategory(getFileMimeType(file));
    }

    public static FileRef getDirectory(String dirPath) {
        FileRef result = null;
        if (!StorageUtils.isNullOrEmpty(dirPath)) {
            try {
                FileRef dir = new FileRef(dirPath);
                if (dir.isDirectory()) {
                    result = dir;
                }
            } catch (RuntimeException e) {
                Logger.error(TAG, "invalid path: " + dirPath);
            }
        }
        return result;
    }

    // Directories get a key offset so that they are grouped apart from files
    public static void sortFiles(FileRef[] entries, final SortOrder sortOrder) {
        if (entries == null || entries.length == 0) return;
        Comparator comparator = null;
        switch (sortOrder) {
            case UP_TYPE:
            case DOWN_TYPE:
                comparator = new Comparator() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareTypes((FileRef) lhs, (FileRef) rhs);
                    }

                    public int compareTypes(FileRef fileInfo1, FileRef fileInfo2) {
                        String ext1 = null;
                        if (fileInfo1.isDirectory()) {
                            ext1 = sortOrder == SortOrder.UP_TYPE ? "" : "\uFDFD";
                        } else {
                            ext1 = FileUtils.getFileExtension(fileInfo1);
                            if (StorageUtils.isNullOrEmpty(ext1)) {
                                ext1 = "\u0000";
                            }
                        }
                        String ext2 = null;
                        if (fileInfo2.isDirectory()) {
                            ext2 = sortOrder == SortOrder.UP_TYPE ? "" : "\uFDFD";
                        } else {
                            ext2 = FileUtils.getFileExtension(fileInfo2);
                            if (StorageUtils.isNullOrEmpty(ext2)) {
                                ext2 = "\u0000";
                            }
                        }
                        return sortOrder == SortOrder.UP_TYPE ? ext1.compareToIgnoreCase(ext2) : ext2.compareToIgnoreCase(ext1);
                    }
                };
                break;
            case UP_TIME:
            case DOWN_TIME:
                final long now = System.currentTimeMillis();
                comparator = new Comparator() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareTimes((FileRef) lhs, (FileRef) rhs);
                    }

                    public int compareTimes(FileRef fileInfo1, FileRef fileInfo2) {
                        long time1 = fileInfo1.lastModified();
                        long time2 = fileInfo2.lastModified();
                        if (fileInfo1.isDirectory()) {
                            time1 += sortOrder == SortOrder.UP_TIME ? -now : now;
                        }
                        if (fileInfo2.isDirectory()) {
                            time2 += sortOrder == SortOrder.UP_TIME ? -now : now;
                        }
                        return time1 == time2 ? 0 : sortOrder == SortOrder.UP_TIME ?
                                time1 < time2 ? -1 : 1 :
                                time1 > time2 ? -1 : 1;
                    }
                };
                break;
            case UP_SIZE:
            case DOWN_SIZE:
                comparator = new Comparator() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareSizes((FileRef) lhs, (FileRef) rhs);
                    }

                    public int compareSizes(FileRef fileInfo1, FileRef fileInfo2) {
                        long size1 = fileInfo1.length();
                        long size2 = fileInfo2.length();
                        if (fileInfo1.isDirectory()) {
                            size1 = sortOrder == SortOrder.UP_SIZE ?
                                    size1 - Long.MAX_VALUE : Long.MAX_VALUE;
                        }
                        if (fileInfo2.isDirectory()) {
                            size2 = sortOrder == SortOrder.UP_SIZE ?
                                    size2 - Long.MAX_VALUE : Long.MAX_VALUE;
                        }
                        return size1 == size2 ? 0 : sortOrder == SortOrder.UP_SIZE ?
                                size1 < size2 ? -1 : 1 :
                                size1 > size2 ? -1 : 1;
                    }
                };
                break;
            case UP_NAME:
            case DOWN_NAME:
                comparator = new Comparator() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareNames((FileRef) lhs, (FileRef) rhs);
                    }

                    public int compareNames(FileRef fileInfo1, FileRef fileInfo2) {
                        String name1 = fileInfo1.getName();
                        String name2 = fileInfo2.getName();
                        if (fileInfo1.isDirectory()) {
                            name1 = (sortOrder == SortOrder.UP_NAME ? "\u0000" : "\uFDFD") + name1;
                        }
                        if (fileInfo2.isDirectory()) {
                            name2 = (sortOrder == SortOrder.UP_NAME ? "\u0000" : "\uFDFD") + name2;
                        }
                        return sortOrder == SortOrder.UP_NAME ? name1.compareToIgnoreCase(name2) :
                                name2.compareToIgnoreCase(name1);
                    }
                };
                break;
            default:
                break;
        }
        if (comparator != null) {
            Arrays.sort(entries, comparator);
        }
    }
}

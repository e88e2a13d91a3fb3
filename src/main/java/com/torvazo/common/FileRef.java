package com.torvazo.common;

import android.app.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A java.io.File whose derived files (parent, children, absolute and canonical forms) are FileRefs
 * too, so callers never mix the two types. It can be handed to anything that takes a File.
 */
public class FileRef extends File {

    public FileRef(String path) {
        super(path);
    }

    public FileRef(String parent, String child) {
        super(parent, child);
    }

    public FileRef(FileRef parent, String child) {
        super(parent, child);
    }

    /**
     * Called once by the application. Asking for the app's folder on every storage volume makes
     * Android create them, so StorageLocations can find the secondary storage roots through them.
     */
    public static void init(Application application) {
        application.getExternalFilesDirs(null);
    }

    /** Returns null for null, so it can wrap framework calls that may return null. */
    public static FileRef fromFile(File file) {
        if (file == null) return null;
        if (file instanceof FileRef) return (FileRef) file;
        return new FileRef(file.getPath());
    }

    /** Returns null for null; null entries stay null. */
    public static FileRef[] fromFiles(File[] files) {
        if (files == null) return null;
        FileRef[] refs = new FileRef[files.length];
        for (int i = 0; i < files.length; i++) {
            refs[i] = fromFile(files[i]);
        }
        return refs;
    }

    @Override
    public FileRef getParentFile() {
        return fromFile(super.getParentFile());
    }

    @Override
    public FileRef getAbsoluteFile() {
        return fromFile(super.getAbsoluteFile());
    }

    @Override
    public FileRef getCanonicalFile() throws IOException {
        return fromFile(super.getCanonicalFile());
    }

    /** Null when this is not a readable folder, as File.listFiles. */
    @Override
    public FileRef[] listFiles() {
        return fromFiles(super.listFiles());
    }

    /** False when the file exists already or can't be made. */
    @Override
    public boolean createNewFile() {
        try {
            return super.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    /** The file a symbolic link points to, or this file when it can't be resolved. */
    public FileRef getTarget() {
        try {
            return getCanonicalFile();
        } catch (IOException e) {
            return this;
        }
    }

    public InputStream openInputStream() throws FileNotFoundException {
        return new FileInputStream(this);
    }

    public OutputStream openOutputStream() throws FileNotFoundException {
        return new FileOutputStream(this);
    }
}

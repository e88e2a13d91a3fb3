/*
 * Fluent description of what a chooser should pick, where each setter returns this so calls can be
 * chained. mimeType has no setter, so it stays null unless the request comes from folderRequest or
 * multipleRequest, which set fixed marker strings. extras starts as an empty Bundle held by the
 * request, and callers add entries through getExtras.
 */
package com.torvazo.fileselector.beans;

import android.os.Bundle;

import com.torvazo.fileselector.model.StorageType;

public class ChooserRequest {

    private StorageType source;
    private String mimeType;
    private String title;
    private String callerTitle;
    private String rootPath;
    private String currentPath;

    /**
     * The bundle is created with the request, so getExtras never returns null and callers fill it
     * in place.
     */
    private Bundle extras = new Bundle();

    public StorageType getSource() {
        return source;
    }

    public ChooserRequest setSource(StorageType source) {
        this.source = source;
        return this;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getTitle() {
        return title;
    }

    public ChooserRequest setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getCallerTitle() {
        return callerTitle;
    }

    public ChooserRequest setCallerTitle(String callerTitle) {
        this.callerTitle = callerTitle;
        return this;
    }

    public String getRootPath() {
        return rootPath;
    }

    public ChooserRequest setRootPath(String rootPath) {
        this.rootPath = rootPath;
        return this;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    public ChooserRequest setCurrentPath(String currentPath) {
        this.currentPath = currentPath;
        return this;
    }

    public Bundle getExtras() {
        return extras;
    }

    /**
     * Marks a folder pick with the mime string "resource/folder".
     */
    public static ChooserRequest folderRequest() {
        ChooserRequest request = new ChooserRequest();
        request.mimeType = "resource/folder";
        return request;
    }

    public static ChooserRequest multipleRequest() {
        ChooserRequest request = new ChooserRequest();
        request.mimeType = "any/*/multiple";
        return request;
    }
}

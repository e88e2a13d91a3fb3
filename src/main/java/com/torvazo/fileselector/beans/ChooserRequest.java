package com.torvazo.fileselector.beans;

import android.os.Bundle;

import com.torvazo.fileselector.model.StorageType;

/**
 * Fluent request whose setters return this for chaining. mimeType has no setter, so only
 * folderRequest or multipleRequest set it; otherwise it stays null.
 */
public class ChooserRequest {

    private StorageType source;
    private String mimeType;
    private String title;
    private String initialPath;
    private String filter;
    private String rootPath;

    /**
     * Created eagerly so getExtras never returns null, and callers add to this same Bundle.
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

    public String getInitialPath() {
        return initialPath;
    }

    public ChooserRequest setInitialPath(String initialPath) {
        this.initialPath = initialPath;
        return this;
    }

    public String getFilter() {
        return filter;
    }

    public ChooserRequest setFilter(String filter) {
        this.filter = filter;
        return this;
    }

    public String getRootPath() {
        return rootPath;
    }

    public ChooserRequest setRootPath(String rootPath) {
        this.rootPath = rootPath;
        return this;
    }

    public Bundle getExtras() {
        return extras;
    }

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

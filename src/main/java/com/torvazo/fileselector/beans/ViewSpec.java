/*
 * Describes a screen to show by a MenuItem view type, an explorer type (NONE unless given), a root
 * path read from args, and the last path visited. getTitle picks a title per view type. getKey,
 * equals and hashCode identify a spec by view type, explorer type and root path only, so updating
 * the last path or args leaves its identity unchanged.
 */
package com.torvazo.fileselector.beans;

import android.content.Context;
import android.os.Bundle;

import com.torvazo.fileselector.model.ExplorerType;
import com.torvazo.fileselector.model.MenuItem;

public class ViewSpec {
    private MenuItem viewType;
    private ExplorerType explorerType = ExplorerType.NONE;
    private String explorerRootPath, explorerLastPath;
    private Bundle args;

    /**
     * Leaves viewType and args null and explorerType at NONE.
     */
    public ViewSpec() {
    }

    public ViewSpec(MenuItem viewType, Bundle args) {
        this.viewType = viewType;
        this.args = args;
    }

    /**
     * The root path comes from the "explorer-root" argument, but a ROOT explorer always uses "/"
     * regardless of args.
     */
    public ViewSpec(MenuItem viewType, ExplorerType explorerType, Bundle args) {
        this.viewType = viewType;
        this.explorerType = explorerType;
        this.args = args;
        this.explorerRootPath = args != null ? args.getString("explorer-root") : null;
        if (explorerType == ExplorerType.ROOT)
            this.explorerRootPath = "/";
    }

    public String getTitle(Context c) {
        String title;

        switch (this.viewType) {
            case HOME:
                title = this.viewType.getLabel(c);
                break;
            case EXPLORER:
                // ROOT and LOCAL_ACCESS show the last path, or the root path before any
                // navigation. GOOGLE_DRIVE shows its label, followed by ": " and the last path
                // once one is set; for example, last path "Docs" gives "<label>: Docs". Every
                // other explorer type shows its label.
                title = this.explorerType == ExplorerType.ROOT
                        || this.explorerType == ExplorerType.LOCAL_ACCESS
                        ? this.explorerLastPath != null ? this.explorerLastPath : this.explorerRootPath
                        : this.explorerType == ExplorerType.GOOGLE_DRIVE ?
                        this.explorerLastPath != null ? this.explorerType.getLabel(c) + ": " + this.explorerLastPath : this.explorerType.getLabel(c)
                        : this.explorerType.getLabel(c);
                break;
            // These views take their title from the "file-path" argument, so they need non-null
            // args.
            case TEXT_EDITOR:
            case IMAGE_GALLERY:
                title = this.args.getString("file-path");
                break;
            case CONFIG:
            case ABOUT:
                title = this.viewType.getLabel(c);
                break;
            // Any view type not listed here throws instead of returning a title.
            default:
                throw new IllegalArgumentException("Unk./Invalid view type: " + this);
        }

        return title;
    }

    public MenuItem getViewType() {
        return viewType;
    }

    public ExplorerType getExplorerType() {
        return explorerType;
    }

    public void setExplorerLastPath(String explorerLastPath) {
        this.explorerLastPath = explorerLastPath;
    }

    public Bundle getArgs() {
        return args;
    }

    /**
     * Joins the view code, the explorer code and the root path; view code 1 and explorer code 0
     * with no root path give "1x0-null".
     */
    public String getKey() {
        return this.viewType.code + "x" + this.explorerType.code + "-" + this.explorerRootPath;
    }

    @Override
    public boolean equals(Object o) {
        boolean equals;

        if (this == o) {
            equals = true;
        } else if (!(o instanceof ViewSpec)) {
            equals = false;
        } else {
            ViewSpec s = (ViewSpec) o;
            // explorerLastPath and args are deliberately left out, matching getKey and hashCode.
            equals = this.viewType == s.viewType
                    && this.explorerType == s.explorerType
                    && (this.explorerRootPath != null ? this.explorerRootPath.equals(s.explorerRootPath) : s.explorerRootPath == null);
        }

        return equals;
    }

    @Override
    public int hashCode() {
        int result = this.viewType.hashCode();
        result = 31 * result + this.explorerType.hashCode();
        result = 31 * result + (this.explorerRootPath != null ? this.explorerRootPath.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "{" +
                "viewType=" + viewType +
                ", explorerType=" + explorerType +
                ", explorerRootPath='" + explorerRootPath + '\'' +
                ", explorerLastPath='" + explorerLastPath + '\'' +
                ", args=" + args +
                '}';
    }

}

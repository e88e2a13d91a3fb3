package com.torvazo.fileselector.beans;

import android.graphics.drawable.Drawable;

import com.torvazo.fileselector.model.SettingKey;

/**
 * Carries display attributes for one entry. kind, level and name are fixed at construction, and
 * the rest are set through chained setters that return this.
 */
public class FileItemBuilder {

    private final SettingKey kind;
    private final int level;
    private final String name;

    private int position;

    private String path;
    private Drawable icon;
    private boolean selectable;
    /**
     * enabled has no setter, so it is always true. selectable and hidden start false, and position
     * starts at 0.
     */
    private boolean enabled = true;
    private boolean hidden;

    public FileItemBuilder(SettingKey kind, int level, String name, String path) {
        this.kind = kind;
        this.level = level;
        this.name = name;
        this.path = path;
    }

    public SettingKey getKind() {
        return kind;
    }

    public int getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }

    public FileItemBuilder setPosition(int position) {
        this.position = position;
        return this;
    }

    public Drawable getIcon() {
        return icon;
    }

    public FileItemBuilder setIcon(Drawable icon) {
        this.icon = icon;
        return this;
    }

    public String getPath() {
        return path;
    }

    public FileItemBuilder setPath(String path) {
        this.path = path;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public FileItemBuilder setSelectable(boolean selectable) {
        this.selectable = selectable;
        return this;
    }

    public boolean isHidden() {
        return hidden;
    }

    public FileItemBuilder setHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }
}

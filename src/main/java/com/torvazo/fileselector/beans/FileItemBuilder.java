package com.torvazo.fileselector.beans;

import android.graphics.drawable.Drawable;

import com.torvazo.fileselector.model.SettingKey;

/**
 * Carries display attributes for one entry. kind, iconRes and name are fixed at construction, and
 * the rest are set through chained setters that return this.
 */
public class FileItemBuilder {

    private final SettingKey kind;
    private final int iconRes;
    private final String name;

    private int valueIconRes;

    private String value;
    private Drawable icon;
    private boolean selectable;
    /**
     * enabled has no setter, so it is always true. selectable and checked start false, and
     * valueIconRes starts at 0.
     */
    private boolean enabled = true;
    private boolean checked;

    public FileItemBuilder(SettingKey kind, int iconRes, String name, String value) {
        this.kind = kind;
        this.iconRes = iconRes;
        this.name = name;
        this.value = value;
    }

    public SettingKey getKind() {
        return kind;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getName() {
        return name;
    }

    public int getValueIconRes() {
        return valueIconRes;
    }

    public FileItemBuilder setValueIconRes(int valueIconRes) {
        this.valueIconRes = valueIconRes;
        return this;
    }

    public Drawable getIcon() {
        return icon;
    }

    public FileItemBuilder setIcon(Drawable icon) {
        this.icon = icon;
        return this;
    }

    public String getValue() {
        return value;
    }

    public FileItemBuilder setValue(String value) {
        this.value = value;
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

    public boolean isChecked() {
        return checked;
    }

    public FileItemBuilder setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }
}

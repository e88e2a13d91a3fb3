/*
 * Describes one action entry: an icon, a title, an optional subtitle, visibility and enabled
 * flags, and a Callbacks reference to run. The chained setters let a caller build or adjust an
 * entry in one expression.
 */
package com.torvazo.common.beans;

import android.graphics.drawable.Drawable;

/**
 * visible and enabled both start true, as in ActionItem. Setters return this.
 */
public class ActionItem2 {

    private Drawable icon;
    private String title;
    private String subtitle;
    private boolean visible = true;
    private boolean enabled = true;
    /**
     * Stored and returned as given; nothing in this class invokes it.
     */
    private com.torvazo.common.task.Callbacks menuAction;

    public ActionItem2() {
    }

    /**
     * Only icon, title and action are set here; subtitle stays null and the two flags keep their
     * defaults.
     */
    public ActionItem2(Drawable icon, String s, com.torvazo.common.task.Callbacks action) {
        this.icon = icon;
        this.title = s;
        this.menuAction = action;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public com.torvazo.common.task.Callbacks getMenuAction() {
        return menuAction;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ActionItem2 setIcon(Drawable icon) {
        this.icon = icon;
        return this;
    }

    public ActionItem2 setTitle(String s) {
        this.title = s;
        return this;
    }

    public ActionItem2 setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public ActionItem2 setMenuAction(com.torvazo.common.task.Callbacks a) {
        this.menuAction = a;
        return this;
    }

    public ActionItem2 setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public ActionItem2 setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }
}

/*
 * Holds what an on-screen action needs: a label, an icon resource id, a click listener, and
 * visible and enabled flags that both start true. Every setter returns this, so calls chain, for
 * example new ActionItem(label, id).setClickListener(l).setEnabled(false).
 */
package com.torvazo.common.beans;

import android.view.View;

public class ActionItem {
    private String label;
    private int iconRes;
    private View.OnClickListener clickListener;
    private boolean visible = true;
    private boolean enabled = true;

    public ActionItem() {
    }

    /**
     * Only this constructor sets the icon, because iconRes has no setter; the no-argument
     * constructor leaves the label null and the icon id 0.
     */
    public ActionItem(String label, int iconRes) {
        this.label = label;
        this.iconRes = iconRes;
    }

    public String getLabel() {
        return label;
    }

    public ActionItem setLabel(String label) {
        this.label = label;
        return this;
    }

    public int getIconRes() {
        return iconRes;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public ActionItem setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public boolean isVisible() {
        return visible;
    }

    public ActionItem setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ActionItem setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }
}

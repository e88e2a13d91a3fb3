/*
 * Pairs a dialog label with the DialogInterface click listener to run for it; the empty
 * constructor leaves both null.
 */
package com.torvazo.common.beans;

import android.content.DialogInterface;

public class MenuItem {

    private CharSequence label;
    private DialogInterface.OnClickListener action;

    public MenuItem() {
    }

    public MenuItem(final CharSequence label, final DialogInterface.OnClickListener action) {
        this.label = label;
        this.action = action;
    }

    public CharSequence getLabel() {
        return label;
    }

    public DialogInterface.OnClickListener getAction() {
        return action;
    }
}

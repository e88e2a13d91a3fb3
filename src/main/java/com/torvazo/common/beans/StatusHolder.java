/*
 * Mutable holder of a DialogAction status, starting at NONE, and a checked flag starting false;
 * both setters return this so calls chain.
 */
package com.torvazo.common.beans;

import com.torvazo.common.task.DialogAction;

public class StatusHolder {
    private DialogAction status = DialogAction.NONE;
    private boolean checked;

    public DialogAction getStatus() {
        return status;
    }

    public StatusHolder setStatus(DialogAction status) {
        this.status = status;
        return this;
    }

    public boolean isChecked() {
        return checked;
    }

    public StatusHolder setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }
}

package com.torvazo.common.beans;

import com.torvazo.common.task.DialogAction;

/**
 * The status starts as NONE rather than null. The setters return this for chaining.
 */
public class StatusHolder {
    private DialogAction status = DialogAction.NONE;
    private boolean expanded;

    public DialogAction getStatus() {
        return status;
    }

    public StatusHolder setStatus(DialogAction status) {
        this.status = status;
        return this;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public StatusHolder setExpanded(boolean expanded) {
        this.expanded = expanded;
        return this;
    }
}

/*
 * Mutable holder that pairs an enabled flag with the currently selected ChoiceItem. It starts as
 * false and null, and changes only through its setters.
 */
package com.torvazo.fileselector.beans;

import com.torvazo.common.beans.ChoiceItem;

public class SelectionState {
    private boolean enabled;
    private ChoiceItem selection;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public ChoiceItem getSelection() {
        return selection;
    }

    public void setSelection(ChoiceItem selection) {
        this.selection = selection;
    }
}

/*
 * Runs commands with a timeout and returns a CommandResult; the nested Task can be attempted,
 * which may throw, and cancelled.
 */
package com.torvazo.common.task;

import com.torvazo.common.beans.CommandResult;

import java.io.IOException;

public interface Loader {

    interface Task {
        boolean attempt() throws IOException, InterruptedException;
        void cancel();
    }

    CommandResult load(long timeout, String... commands);
}

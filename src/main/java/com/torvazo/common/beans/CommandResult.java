package com.torvazo.common.beans;

import com.torvazo.common.task.CommandStatus;

/**
 * Outcome of a command: its status and what it printed (standard output and error merged).
 */
public class CommandResult {

    private final CommandStatus status;
    private final String output;

    public CommandResult(CommandStatus status, String output) {
        this.status = status;
        this.output = output;
    }

    public CommandStatus getStatus() {
        return status;
    }

    public String getOutput() {
        return output;
    }

    @Override
    public String toString() {
        return status + ": " + output;
    }
}

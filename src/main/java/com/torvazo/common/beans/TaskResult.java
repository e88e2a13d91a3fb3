/*
 * Result of a task: an error of a type the caller chooses, a trimmed message, a done flag, an
 * elapsed time, and any extra data. The pause flag has no field of its own; it is the cancelled
 * state of the CancelToken created with this object, so setPaused(true) and
 * getState().isCancelled() read the same value.
 */
package com.torvazo.common.beans;

public class TaskResult<ErrorType> {
    private ErrorType error;
    private String message;
    private boolean done;
    private long elapsedMillis;
    private boolean elapsedKnown;
    private Object data;
    /**
     * Final and never replaced, so a token handed out by getState keeps tracking every later pause
     * change.
     */
    private final CancelToken state = new CancelToken();

    public TaskResult() {
    }

    public CancelToken getState() {
        return state;
    }

    public ErrorType getError() {
        return error;
    }

    public void setError(ErrorType error) {
        this.error = error;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Trims surrounding whitespace; null stays null.
     */
    public void setMessage(String message) {
        this.message = message != null? message.trim() : message;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public boolean isElapsedKnown() {
        return elapsedKnown;
    }

    /**
     * The only way to mark the elapsed time as known. Until it is called, getElapsedMillis returns 0
     * and isElapsedKnown returns false.
     */
    public void setElapsedMillis(long elapsedMillis) {
        this.elapsedMillis = elapsedMillis;
        this.elapsedKnown = true;
    }

    public boolean isPaused() {
        return state.isCancelled();
    }

    public void setPaused(boolean paused) {
        state.setCancelled(paused);
    }

    public long getElapsedMillis() {
        return elapsedMillis;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}

package com.torvazo.common.beans;

/**
 * The outcome of a task. Pausing is stored as the cancelled state of its CancelToken, so the two
 * always agree.
 */
public class TaskResult<ErrorType> {
    private ErrorType error;
    private String message;
    private boolean done;
    private long bytes;
    private boolean bytesKnown;
    private Object data;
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
     * Surrounding whitespace is trimmed. Null is kept as null.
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

    public boolean isBytesKnown() {
        return bytesKnown;
    }

    /**
     * The only way to mark bytes as known. Until it is called, getBytes returns 0 and isBytesKnown
     * returns false.
     */
    public void setBytes(long bytes) {
        this.bytes = bytes;
        this.bytesKnown = true;
    }

    public boolean isPaused() {
        return state.isCancelled();
    }

    /**
     * Pausing cancels the shared token, and unpausing clears it.
     */
    public void setPaused(boolean paused) {
        state.setCancelled(paused);
    }

    public long getBytes() {
        return bytes;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}

package me.caldavio.model.utils;

/**
 * A callback that carries whether the operation it answers succeeded. Callers set the flag, then
 * run it.
 */
public abstract class CallbackCaldavio implements Runnable {
    private boolean success;

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}

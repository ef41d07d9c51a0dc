package me.caldavio.model.utils;

/**
 * A callback that carries the body of the server's answer; an empty array when none came.
 */
public abstract class CallbackNetwork implements Runnable {
    private byte[] responseBody = new byte[0];

    public byte[] getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(byte[] responseBody) {
        this.responseBody = responseBody != null ? responseBody : new byte[0];
    }
}

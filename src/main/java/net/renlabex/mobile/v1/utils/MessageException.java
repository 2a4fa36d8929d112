/*
 * Checked exception that keeps its message in its own field, so getMessage returns whatever
 * setMessage last stored.
 */
package net.renlabex.mobile.v1.utils;

public class MessageException extends Exception {

    private String message;

    public MessageException(String message) {
        setMessage(message);
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

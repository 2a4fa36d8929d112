package net.renlabex.mobile.v1.exceptions;

/**
 * A reply from the server with a status code other than the one the call expects. The message is
 * the reply body.
 */
public class HttpException extends Exception {

    private final int statusCode;

    public HttpException(int statusCode, String body) {
        super("HTTP " + statusCode + ": " + body);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isUnauthorized() {
        return statusCode == 401;
    }
}

package net.renlabex.mobile.v1.api;

/**
 * Error envelope the server sends instead of a result; any non-null field means the call failed.
 */
public class NewsFeedResponse {

    private String error;
    private String message;
    private String detail;

    public String getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    public String getDetail() {
        return detail;
    }
}

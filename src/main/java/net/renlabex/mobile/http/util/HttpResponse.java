package net.renlabex.mobile.http.util;

/**
 * Status code, decoded body and Location header of one reply. Redirects are not followed, so a
 * 302 keeps its Location here.
 */
public class HttpResponse<T> {

    private final int code;
    private final T body;
    private final String location;

    public HttpResponse(int code, T body, String location) {
        this.code = code;
        this.body = body;
        this.location = location;
    }

    public int getCode() {
        return code;
    }

    public T getBody() {
        return body;
    }

    public String getLocation() {
        return location;
    }
}

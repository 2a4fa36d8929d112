package net.renlabex.mobile.http;

import java.io.File;
import java.util.Map;

import net.renlabex.mobile.http.util.HttpHelper;

/**
 * What HttpHelper needs to send one request.
 */
public interface HttpRequestInfo {

    String getUrl();

    HttpHelper.HttpMethod getMethod();

    Map<String, String> getHeaders();

    /**
     * Sent as an application/x-www-form-urlencoded body.
     */
    Map<String, String> getBodyParams();

    /**
     * Sent as a multipart body instead of the form fields when not null.
     */
    File getFile();

    /**
     * Signed requests carry an OAuth 1.0a Authorization header made with the session's consumer.
     */
    boolean isSigned();

    void addBodyParam(String name, String value);
}

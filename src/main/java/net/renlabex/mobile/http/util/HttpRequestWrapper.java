/*
 * Holds one outgoing request for HttpHelper to send. The URL and method are fixed at construction,
 * while headers, form fields, an optional file and a signing flag are filled in afterwards.
 * Everything is read back through the HttpRequestInfo getters.
 */
package net.renlabex.mobile.http.util;

import android.os.Bundle;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import net.renlabex.mobile.http.HttpRequestInfo;

/**
 * A request built step by step by the API classes and run by HttpHelper.
 */
public class HttpRequestWrapper implements HttpRequestInfo {

    private final String url;
    private final HttpHelper.HttpMethod method;
    /**
     * LinkedHashMap keeps headers in insertion order. Adding a name a second time replaces its
     * value rather than adding a duplicate.
     */
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    /**
     * Form fields keep insertion order too, and a repeated name keeps only its last value.
     */
    private final Map<String, String> bodyParams = new LinkedHashMap<String, String>();
    private File file;
    private boolean signed;

    public HttpRequestWrapper(String url, HttpHelper.HttpMethod method) {
        this.url = url;
        this.method = method;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    @Override
    public void addBodyParam(String name, String value) {
        bodyParams.put(name, value);
    }

    /**
     * Replaces the body fields with the Bundle's string values; a null Bundle leaves no fields.
     */
    public void setBodyParams(Bundle params) {
        // Clearing first drops anything added earlier with addBodyParam, so the Bundle becomes the
        // whole body.
        bodyParams.clear();
        if (params != null) {
            for (String key : params.keySet()) {
                // Bundle.getString yields null for a value that is not a String, so such a key is
                // kept with a null value.
                bodyParams.put(key, params.getString(key));
            }
        }
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public HttpHelper.HttpMethod getMethod() {
        return method;
    }

    @Override
    public Map<String, String> getHeaders() {
        // Returns the live map, so changes a caller makes to it change this request.
        return headers;
    }

    @Override
    public Map<String, String> getBodyParams() {
        return bodyParams;
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public boolean isSigned() {
        return signed;
    }
}

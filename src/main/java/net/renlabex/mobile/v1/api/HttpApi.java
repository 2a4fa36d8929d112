/*
 * Static helpers that turn a URL, plus optional form parameters or a file, into an
 * HttpRequestWrapper. Each helper runs the request through a fresh HttpHelper and hands back
 * either the body text or a msgpack Value. The signed variants set the signed flag before
 * execution. The DELETE and POST variants send a Bundle as body parameters and pass the result
 * through parseResponse, which turns any non-200 status into HttpException. Each method catches a
 * different set of exceptions, so what a caller sees on failure (null, an empty string or a thrown
 * exception) depends on which helper it picks.
 */
package net.renlabex.mobile.v1.api;

import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import net.renlabex.mobile.http.util.HttpHelper;
import net.renlabex.mobile.http.util.HttpHelper.HttpMethod;
import net.renlabex.mobile.http.util.HttpRequestWrapper;
import net.renlabex.mobile.http.util.HttpResponse;
import net.renlabex.mobile.app.App;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.exceptions.HttpException;
import net.renlabex.mobile.v1.json.GsonProvider;
import net.renlabex.mobile.v1.utils.EventTracker;

import org.msgpack.type.Value;

public abstract class HttpApi {
    /**
     * Do a get using http method and return a String response.
     */
    public static String getString(String durl) throws IOException {
        // Failures map to different results here. An UnsupportedEncodingException or
        // OutOfMemoryError leaves null, while any other Exception, including an IOException from
        // the helper, yields an empty string, so callers must check for both.
        RenlabexLog.logStart("HTTP", "getByMethod");

        String res = null;

        // Do a request using http
        try {
            RenlabexLog.debugIfEnabled("HTTP", durl);
            HttpRequestWrapper request = new HttpRequestWrapper(
                    durl,
                    HttpMethod.GET);

            HttpResponse<String> response = new HttpHelper<String>().executeAsString(request);

            res = response.getBody();

        } catch (UnsupportedEncodingException e) {
            RenlabexLog.errorWithDetail("HTTP", "getByMethod", e.getMessage());
        } catch (Exception e) {
            RenlabexLog.errorWithDetail("HTTP", "getByMethod", "Error converting result " + e.toString());
            res = "";
        } catch (OutOfMemoryError e) {
            RenlabexLog.errorWithDetail("HTTP", "getByMethod", "Out of memory " + e.toString());
        }
        return res;
    }

    /**
     * Unsigned GET decoded by executeAsJson into a msgpack Value. Every Exception, IOException
     * included, is logged and turned into null, and the status code is never inspected.
     */
    public static Value getValue(String durl) throws IOException {
        // Do a request using http
        Value res = null;
        try {
            HttpRequestWrapper request = new HttpRequestWrapper(
                    durl,
                    HttpMethod.GET);

            HttpResponse<Value> response = new HttpHelper<Value>().executeAsJson(request);

            res = response.getBody();
        } catch (UnsupportedEncodingException e) {
            RenlabexLog.errorWithDetail("HTTP", "getByMethod", e.getMessage());
            res = null;
        } catch (Exception e) {
            RenlabexLog.errorWithDetail("HTTP", "getByMethod", "Error converting result " + e.toString());
            res = null;
        }
        return res;
    }

    /**
     * Do a get using the signed http method and return a msgpack
     * value as response.
     */
    public static Value getSignedValue(String durl) throws IOException, HttpException {
        RenlabexLog.logStart("HTTP", "getMsgPackValueBySignedMethod");
        Value res = null;
        // Do a request using http
        try {
            RenlabexLog.debugIfEnabled("HTTP", durl);

            // A null URL skips the request and returns null rather than throwing.
            if (durl != null) {
                HttpRequestWrapper request = new HttpRequestWrapper(durl, HttpMethod.GET);
                request.setSigned(true);
                HttpResponse<Value> result = new HttpHelper<Value>().executeAsJson(request);

                if (result == null) {
                    return null;
                }

                // Only 200 and 302 count as success. Any other status, for example 404, becomes
                // HttpException(404, bodyText), where bodyText is the body's toString or "" when
                // the body is null. IOException is not caught here and reaches the caller.
                int code = result.getCode();
                if (code == 200 || code == 302) {
                    res = result.getBody();
                } else {
                    String body = "";
                    if (result.getBody() != null) {
                        body = result.getBody().toString();
                    }
                    throw new HttpException(code, body);
                }
            }
        } catch (UnsupportedEncodingException e) {
            RenlabexLog.errorWithDetail("HTTP", "getBySignedMethod", e.getMessage());
            res = null;
        }
        return res;
    }

    /**
     * Do a get using the signed http method and return a String
     * as response.
     */
    public static String getSignedString(String durl) throws IOException {
        RenlabexLog.logStart("HTTP", "getBySignedMethod");
        // Starts as an empty string, so a null URL or any Exception, IOException included, yields
        // "" instead of a throw. The status code is not checked, so whatever body comes back is
        // returned, and a null body passes through as null.
        String res = "";

        // Do a request using http
        try {
            RenlabexLog.debugIfEnabled("HTTP", durl);
            if (durl != null) {
                HttpRequestWrapper request = new HttpRequestWrapper(
                        durl,
                        HttpMethod.GET);
                request.setSigned(true);
                HttpResponse<String> result = new HttpHelper<String>().executeAsString(request);
                res = result.getBody();
            }
        } catch (Exception e) {
            RenlabexLog.errorWithDetail("HTTP", "getBySignedMethod", "Error converting result " + e.toString());
            res = "";
        }
        return res;
    }

    /**
     * Signed DELETE with optional body parameters. The body is returned only for status 200, null
     * when the helper gives no response, and HttpException is thrown otherwise;
     * UnsupportedEncodingException leaves null.
     */
    public static String deleteSigned(String durl, Bundle params) throws IOException, HttpException {
        RenlabexLog.logStart("HTTP", "deleteBySignedMethod");
        Log.d("HTTP", "Delete by signed method");

        String res = null;
        try {
            Log.d("HTTP", durl);

            RenlabexLog.debugIfEnabled("HTTP", durl);
            HttpRequestWrapper request = new HttpRequestWrapper(
                    durl,
                    HttpMethod.DELETE);

            request.setBodyParams(params);
            request.setSigned(true);

            HttpResponse<String> result = new HttpHelper<String>().executeAsString(request);

            res = parseResponse(result);
        } catch (UnsupportedEncodingException e) {
            RenlabexLog.errorWithDetail("HTTP", "deleteBySignedMethod", e.getMessage());
        }
        return res;
    }

    public static String postSigned(String durl, Bundle params) throws IOException, HttpException {
        // Same as postSignedWithCallback with no callback, so no tracking events are sent.
        return postSignedWithCallback(durl, params, null);
    }

    /**
     * Do a post using the signed http method and return a string
     * value as response. This method is blocking.
     */
    public static String postSignedWithCallback(final String durl, Bundle params, EventTracker callback) throws IOException, HttpException {
        RenlabexLog.logStart("HTTP", "postBySignedMethod");
        String res = null;
        // Becomes true only when a 200 response with a non-null body comes back; this is the value
        // the finally block reports.
        boolean success = false;

        Log.d("HTTP", "Post by signed method");
        try {
            /** Execute the request */
            if (callback != null) {
                // The callback hears about the request before the request is built, so onStart
                // always precedes the matching onResult.
                callback.onStart();
                callback.track("request");
            }
            Log.d("HTTP", durl);

            RenlabexLog.debugIfEnabled("HTTP", durl);

            final HttpHelper<String> helper = new HttpHelper<String>();

            HttpRequestWrapper request = new HttpRequestWrapper(
                    durl,
                    HttpMethod.POST);

            request.setBodyParams(params);
            // Parameters are sent form-encoded; createShout URL-encodes its body value itself
            // before putting it in the Bundle.
            request.addHeader("Content-Type", "application/x-www-form-urlencoded");
            request.setSigned(true);

            HttpResponse<String> result = helper.executeAsString(request);
            res = parseResponse(result);
            success = res != null;

        } catch (UnsupportedEncodingException e) {
            RenlabexLog.errorWithDetail("HTTP", "postBySignedMethod", e.getMessage());
            res = null;
        } catch (Throwable e) {
            // Any other failure is reported to the callback as a failure and rethrown
            success = false;
            // Anything else, including HttpException for non-200 codes and IOException, is
            // rethrown unchanged after marking failure. Java's precise rethrow keeps the declared
            // throws list valid even though the catch type is Throwable.
            throw e;
        } finally {
            if (callback != null) {
                // Runs on every path, including the rethrow, and always passes the same fixed
                // message whether or not the post worked.
                callback.onResult(success, "Error trying to post shout");
            }
        }
        return res;
    }

    /**
     * A null response gives null rather than an exception, and 200 returns the body. Any other
     * code, e.g. 500, throws HttpException(500, body).
     */
    private static String parseResponse(HttpResponse<String> response) throws HttpException {
        String res = null;

        if (response != null) {
            int code = response.getCode();
            if (code == 200) {
                res = response.getBody();
            } else {
                throw new HttpException(code, response.getBody());
            }
        }

        return res;
    }

    /**
     * Signed POST that uploads a file through HttpHelper.uploadFile, reporting progress and the
     * outcome through callback.
     */
    public static String postBinarySigned(String durl, File file, final EventTracker callback) throws IOException {
        String res = null;
        boolean success = true;
        String msg = null;
        try {
            HttpRequestWrapper request = new HttpRequestWrapper(durl, HttpMethod.POST);
            request.setFile(file);
            request.setSigned(true);

            try {
                final HttpHelper<String> helper = new HttpHelper<String>();

                // Registers a cancel action in the app session under the callback's id, which
                // disconnects this helper and stops the tracker. The helper is created first so
                // the Runnable captures the same instance that performs the upload.
                App.getInstance().getAppSession().setPendingAction(callback.createId(), new Runnable() {
                    @Override
                    public void run() {
                        helper.disconnect();
                        callback.onStop();
                    }
                });

                HttpResponse<String> result = helper.uploadFile(request, callback);
                res = result.getBody();

                // The body is read as a NewsFeedResponse only to detect errors. If it parses to
                // null, or none of error, message or detail is set, the raw body is returned and
                // finally reports success with a null message.
                final NewsFeedResponse resp = GsonProvider.getGson().fromJson(res, NewsFeedResponse.class);

                if (resp == null || (resp.getError() == null && resp.getMessage() == null && resp.getDetail() == null)) {
                    return res;
                } else {
                    //If resp != null && (any field is != null)
                    success = false;
                    // Otherwise the upload counts as failed, with the server's message or, when
                    // only error or detail is set, the fixed UNKNOWN_HTTP_ERR_RESPONSE text; the
                    // raw body is still returned.
                    if (resp.getMessage() != null) {
                        msg = resp.getMessage();
                    } else {
                        msg = "UNKNOWN_HTTP_ERR_RESPONSE";
                    }
                }
            } catch (Exception e) {
                // Exceptions from the upload or the parse are swallowed here. The callback gets
                // the exception's message, and res keeps whatever body was read before the
                // failure, possibly null.
                msg = e.getMessage();
                success = false;
                RenlabexLog.errorWithDetail("HTTP", "postBinaryBySignedMethod", e.getMessage());
            }
        } finally {
            if (callback != null) {
                callback.onResult(success, msg);
            }
        }
        return res;
    }
}

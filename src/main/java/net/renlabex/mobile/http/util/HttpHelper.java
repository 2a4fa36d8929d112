/*
 * Sends one request described by HttpRequestInfo and returns its code, body and Location header as
 * an HttpResponse. Each public method first calls send, which opens the connection, sets method,
 * headers and content type, signs when asked, and writes either the form or the multipart file.
 * The code and body are then read from that same connection, with readBody choosing the stream.
 * The connection field is shared by these steps, so a helper serves one request at a time, and a
 * later call replaces the connection that disconnect() would close.
 */
package net.renlabex.mobile.http.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;

import net.renlabex.mobile.http.HttpRequestInfo;
import net.renlabex.mobile.v1.api.SessionManager;
import net.renlabex.mobile.v1.utils.EventTracker;
import net.renlabex.mobile.v1.utils.MessagePackHolder;

import oauth.signpost.basic.HttpURLConnectionRequestAdapter;
import oauth.signpost.exception.OAuthException;

import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;

/**
 * Runs one request over HttpURLConnection and reads the whole reply. Redirects are not followed.
 * One helper holds one connection, which disconnect() closes, e.g. to abort an upload.
 */
public class HttpHelper<T> {

    public enum HttpMethod {
        GET, POST, DELETE
    }

    private static final String FORM_ENCODED = "application/x-www-form-urlencoded";
    private static final String BOUNDARY = "RenlabexUploadBoundary";

    /**
     * Volatile, so that disconnect() called from another thread sees the connection send opened.
     */
    private volatile HttpURLConnection connection;

    public HttpResponse<String> executeAsString(HttpRequestInfo request) throws IOException {
        send(request, null);
        // Java evaluates arguments left to right, so the response code is read before the body;
        // readBody uses the code to pick the error stream or the input stream.
        return new HttpResponse<String>(connection.getResponseCode(), new String(readBody(), "UTF-8"),
                connection.getHeaderField("Location"));
    }

    /**
     * The body is read as MessagePack. An error reply that is not MessagePack is kept as a raw
     * value holding its text.
     */
    public HttpResponse<Value> executeAsJson(HttpRequestWrapper request) throws IOException {
        send(request, null);
        int code = connection.getResponseCode();
        byte[] bytes = readBody();
        Value body;
        try {
            body = MessagePackHolder.getMessagePack().read(bytes);
        } catch (IOException e) {
            // Only a 200 that cannot be parsed fails. For other codes the bytes become a raw
            // value, so the caller still gets the server's text.
            if (code == 200) {
                throw e;
            }
            body = ValueFactory.createRawValue(bytes);
        }
        return new HttpResponse<Value>(code, body, connection.getHeaderField("Location"));
    }

    /**
     * Posts the request's file as multipart field "file", reporting the bytes written to the
     * tracker.
     */
    public HttpResponse<String> uploadFile(HttpRequestWrapper request, EventTracker tracker) throws IOException {
        send(request, tracker);
        return new HttpResponse<String>(connection.getResponseCode(), new String(readBody(), "UTF-8"),
                connection.getHeaderField("Location"));
    }

    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    private void send(HttpRequestInfo request, EventTracker tracker) throws IOException {
        connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        connection.setRequestMethod(request.getMethod().name());
        // A 3xx reply is returned as it is, with its Location header in the response.
        connection.setInstanceFollowRedirects(false);
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }

        File file = request.getFile();
        byte[] form = null;
        // A file wins over form fields: when both are set, the fields are neither encoded nor
        // sent.
        if (file != null) {
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        } else if (!request.getBodyParams().isEmpty()) {
            form = encodeForm(request.getBodyParams()).getBytes("UTF-8");
            // A Content-Type already set from the request headers is kept.
            if (connection.getRequestProperty("Content-Type") == null) {
                connection.setRequestProperty("Content-Type", FORM_ENCODED);
            }
        }

        if (request.isSigned()) {
            // Form fields take part in the signature, as OAuth 1.0a asks; a file body does not.
            final byte[] payload = form != null ? form : new byte[0];
            try {
                // Signing adds a header, so it must run before the body is written;
                // HttpURLConnection takes no request headers once its output stream is open.
                SessionManager.getInstance().getConsumer().sign(new HttpURLConnectionRequestAdapter(connection) {
                    @Override
                    public InputStream getMessagePayload() {
                        return new ByteArrayInputStream(payload);
                    }
                });
            } catch (OAuthException e) {
                // Signing failures are rethrown as IOException, the one exception type callers
                // handle.
                throw new IOException(e);
            }
        }

        if (form != null) {
            connection.setDoOutput(true);
            // The fixed length sends Content-Length and streams the body without buffering it.
            connection.setFixedLengthStreamingMode(form.length);
            OutputStream out = connection.getOutputStream();
            out.write(form);
            out.close();
        } else if (file != null) {
            writeFile(file, tracker);
        }
    }

    private void writeFile(File file, EventTracker tracker) throws IOException {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        byte[] head = ("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                + file.getName() + "\"\r\nContent-Type: " + (type != null ? type : "application/octet-stream")
                + "\r\n\r\n").getBytes("UTF-8");
        byte[] tail = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");

        connection.setDoOutput(true);
        // The declared length must equal the bytes written. The tail is always 30 bytes, so a
        // 1000-byte file with a 150-byte head declares 1180.
        connection.setFixedLengthStreamingMode((int) (head.length + file.length() + tail.length));
        if (tracker != null) {
            // The tracker gets the file size before any byte is written, then the running count
            // after each chunk.
            tracker.setDeadline("upload", file.length());
        }

        OutputStream out = connection.getOutputStream();
        out.write(head);
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            long written = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                written += read;
                if (tracker != null) {
                    tracker.trackThrottled(written);
                }
            }
        } finally {
            in.close();
        }
        out.write(tail);
        out.close();
    }

    private byte[] readBody() throws IOException {
        // Codes of 400 and above are read from the error stream, which can be null; the body is
        // then empty rather than an exception.
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
            } finally {
                in.close();
            }
        }
        return body.toByteArray();
    }

    /**
     * name=value pairs joined by "&", both URL-encoded; fields with a null value are left out.
     */
    private static String encodeForm(Map<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // For {q="a b", page=null} this gives "q=a+b". The "&" goes only between written
            // fields, so a skipped null leaves no stray separator.
            if (param.getValue() != null) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        }
        return form.toString();
    }
}

/*
 * Downloads a page and pulls a shout id out of its HTML, then reports it to an AnalyticsCallback
 * on the main thread. doInBackground stores the id in a field and returns whether one was found.
 * onPostExecute uses that flag to choose between onSuccess with the id and onFailure.
 */
package net.renlabex.mobile.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;
import net.renlabex.mobile.utils.AnalyticsCallback;

public class ShoutIdTask extends AsyncTask<Boolean, Void, Boolean> {
    private static final String logTag = ShoutIdTask.class.getSimpleName();

    private String shoutId = null;
    private String url;
    private String html = null;
    private AnalyticsCallback callback;

    public ShoutIdTask (AnalyticsCallback callback, String url) {
        this.callback = callback;
        this.url = url;
    }

    @Override
    protected Boolean doInBackground(Boolean... params) {
        try {
            html = httpGet(url);
        } catch (Exception e) {
            // Network errors are only logged; html stays null and the task reports failure.
            Log.e("TAG", "Something got messed up badly", e);
        }
        if (html != null) {
            try {
                shoutId = extractShoutId(html);
            } catch (Exception e) {
                Log.e(logTag, "Error extracting shout id");
            }
        }
        // Only a non-null id counts as success; a page without the marker element gives false.
        return (shoutId != null);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Boolean results) {
        super.onPostExecute(results);
        if (results) {
            Log.d(logTag, "results is OK");
            callback.onSuccess(shoutId);
        } else {
            Log.d(logTag, "results is BAD");
            callback.onFailure();
        }
    }

    public String extractShoutId(String html) {
        Log.d(logTag, "Extract og image");
        Source document = new Source(html);
        // Takes the first element with the class shout-action-activity and returns its data-id
        // attribute, e.g. an element carrying data-id="42" gives "42"; with no such element, or an
        // element without data-id, the result is null.
        List<Element> list = document.getAllElementsByClass("shout-action-activity");
        return (list != null) && (list.size() > 0) ? list.get(0).getAttributeValue("data-id") : null;
    }

    public String httpGet(String urlStr) throws IOException {
        Log.d(logTag, "perform get request");
        // This is a blocking request, so it is only called from doInBackground.
        com.squareup.okhttp.Response response = new OkHttpClient().newCall(new Request.Builder().url(urlStr).build()).execute();
        return response.body().string();
    }
}

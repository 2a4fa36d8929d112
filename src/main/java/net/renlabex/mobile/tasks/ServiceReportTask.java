/*
 * Sends a complaint (target id, reason code and text) through UserApi in the background and
 * reports success or failure to a callback on the main thread. The raw response string is kept in
 * a field and parsed with Gson in onPostExecute. Only a response whose code is "200" counts as
 * success.
 */
package net.renlabex.mobile.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonParseException;

import net.renlabex.mobile.v1.api.UserApi;
import net.renlabex.mobile.v1.db.dto.ServiceResponse;
import net.renlabex.mobile.v1.json.GsonProvider;

public class ServiceReportTask extends AsyncTask<Void, Void, Void> {
    private static final String logTag = ServiceReportTask.class.getSimpleName();

    public interface ReportCallback {
        void onSuccess();

        void onFailure();
    }

    private ReportCallback callback;

    private String id;
    private String body;
    private Integer reason;

    private String response;
    private ServiceResponse serviceResponse;

    public ServiceReportTask(String id, String body, int reason, ReportCallback callback) {
        this.callback = callback;
        this.id = id;
        this.body = body;
        this.reason = reason;
        Log.d(logTag, "ID:" + id + " body:" + body + " reason:" + Integer.toString(reason));
    }

    @Override
    protected Void doInBackground(Void... params) {
        response = UserApi.sendComplaint(id, reason, body);
        if (response != null) {
            Log.d(logTag, response);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        super.onPostExecute(v);
        if (response != null) {
            try {
                // Parsing happens on the main thread; an unparsable body is treated the same as no
                // response.
                serviceResponse = GsonProvider.getGson().fromJson(response, ServiceResponse.class);
            } catch (JsonParseException e) {
                Log.w(logTag, "Unparsable complaint response", e);
                serviceResponse = null;
            }
        }
        // The code is compared as the string "200", with the literal first so a null code simply
        // fails; a null response, bad JSON or any other code all reach onFailure.
        if ((serviceResponse != null) && ("200".equals(serviceResponse.getCode()))) {
            callback.onSuccess();
        } else {
            callback.onFailure();
        }
    }
}

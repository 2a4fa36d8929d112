/*
 * Loads the complaint-reason list from UserApi on a background thread and reports it to a callback
 * on the main thread. The list is kept in a field between doInBackground and onPostExecute. A null
 * or empty list is reported as failure, so onSuccess only ever receives a non-empty list.
 */
package net.renlabex.mobile.tasks;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import net.renlabex.mobile.v1.api.UserApi;

public class FetchNamesTask extends AsyncTask<Void, Void, Void> {
    private static final String logTag = FetchNamesTask.class.getSimpleName();

    public interface NamesCallback {
        void onFailure();
        void onSuccess(ArrayList<String> names);
    }

    private NamesCallback callback;

    private ArrayList<String> names;

    public FetchNamesTask(NamesCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Log.d(logTag, "Do in background");
        names = UserApi.getComplaintReasons();
        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        super.onPostExecute(v);
        if ((names != null) && (names.size() > 0)) {
            Log.d(logTag, "Success");
            callback.onSuccess(names);
        }
        else {
            Log.d(logTag, "Failure");
            callback.onFailure();
        }
    }
}

/*
 * Shows one list row per event from the notification_config_events array. Each row is labelled
 * with the event's entry in the parallel label array and the label of its current choice from the
 * from-who arrays. selected holds the current choice per event, starting at the first from-who
 * value. LoadConfigTask replaces those values with the server's, and showConfig rebuilds the rows.
 * A tap sends the event's next choice through SaveConfigTask, and selected changes only after the
 * server answers 200.
 */
package net.renlabex.mobile;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;

import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.http.util.HttpHelper;
import net.renlabex.mobile.http.util.HttpResponse;
import net.renlabex.mobile.v1.api.NotificationApi;
import net.renlabex.mobile.v1.utils.DialogUtils;

/**
 * Per-event push settings kept on the server: for each event, from whom notifications come. A tap
 * on a row moves that event to the next choice and sends it.
 */
public class NotificationSettingsActivity extends RenlabexAppCompatActivity implements AdapterView.OnItemClickListener {

    private static final String logTag = NotificationSettingsActivity.class.getName();

    /**
     * events and eventLabels are read by the same index, as are fromWho and fromWhoLabels. Each
     * pair of resource arrays must match in length and order.
     */
    private String[] events;
    private String[] eventLabels;
    private String[] fromWho;
    private String[] fromWhoLabels;
    /**
     * One value per event, taken from fromWho, not its label.
     */
    private String[] selected;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_settings_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.notification_settings_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        events = getResources().getStringArray(R.array.notification_config_events);
        eventLabels = getResources().getStringArray(R.array.notification_config_event_labels);
        fromWho = getResources().getStringArray(R.array.notification_config_from_who);
        fromWhoLabels = getResources().getStringArray(R.array.notification_config_from_who_labels);
        selected = new String[events.length];
        // Until the server answers, every event shows the first choice.
        Arrays.fill(selected, fromWho[0]);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView listView = (ListView) findViewById(R.id.notification_settings_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Fills the rows with those defaults before the load finishes, so the list is not empty
        // while waiting.
        showConfig();

        new LoadConfigTask().execute();
    }

    private void showConfig() {
        adapter.clear();
        for (int i = 0; i < events.length; i++) {
            // A value the server sends that is not in fromWho gives -1, which Math.max turns into
            // 0, so the row shows the first label.
            int who = Math.max(0, Arrays.asList(fromWho).indexOf(selected[i]));
            adapter.add(eventLabels[i] + ": " + fromWhoLabels[who]);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Moves to the next choice, wrapping round: with three choices, index 2 goes to (2 + 1) %
        // 3 = 0. An unknown current value gives -1 and so the first choice. The row itself is
        // updated only when SaveConfigTask succeeds.
        int who = Arrays.asList(fromWho).indexOf(selected[position]);
        new SaveConfigTask(position).execute(fromWho[(who + 1) % fromWho.length]);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The server answers with an object of event name to choice; events it leaves out keep the
     * first choice.
     */
    private class LoadConfigTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            progressHelper.show();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                HttpResponse<String> response = new HttpHelper<String>().executeAsString(NotificationApi.getNotificationConfig());
                if (response != null && response.getCode() == 200) {
                    return new JSONObject(response.getBody());
                }
            } catch (Exception e) {
                RenlabexLog.errorWithDetail(logTag, "LoadConfigTask::doInBackground", e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject config) {
            progressHelper.hide();
            if (config == null) {
                DialogUtils.showMessage(NotificationSettingsActivity.this, R.string.msg_http_error);
                return;
            }
            for (int i = 0; i < events.length; i++) {
                selected[i] = config.optString(events[i], selected[i]);
            }
            showConfig();
        }
    }

    /**
     * Sends one event's new choice. The position is fixed when the tap happens. The value taken in
     * doInBackground is read again in onPostExecute, which AsyncTask runs after it.
     */
    private class SaveConfigTask extends AsyncTask<String, Void, Boolean> {

        private int position;
        private String value;

        SaveConfigTask(int position) {
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            progressHelper.show();
        }

        @Override
        protected Boolean doInBackground(String... values) {
            value = values[0];
            try {
                HttpResponse<String> response = new HttpHelper<String>().executeAsString(
                        NotificationApi.createNotificationConfig(events[position], value));
                // A null response or any code other than 200 counts as not saved.
                return response != null && response.getCode() == 200;
            } catch (Exception e) {
                RenlabexLog.errorWithDetail(logTag, "SaveConfigTask::doInBackground", e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            progressHelper.hide();
            // On failure selected is left as it was, so the row keeps its old choice and the
            // generic error is shown.
            if (saved) {
                selected[position] = value;
                showConfig();
            } else {
                DialogUtils.showMessage(NotificationSettingsActivity.this, R.string.msg_http_error);
            }
        }
    }
}

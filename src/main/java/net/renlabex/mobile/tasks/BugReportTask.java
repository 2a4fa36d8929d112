/*
 * Collects the raw news-feed and notification responses off the main thread, writes them into one
 * log file, and then opens a chooser to email that file. doInBackground keeps the file in a field,
 * and onPostExecute reads that field afterwards on the main thread, so the two steps share state
 * through logFile and must run in that order.
 */
package net.renlabex.mobile.tasks;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import net.renlabex.mobile.R;
import net.renlabex.mobile.utils.LogExporter;
import net.renlabex.mobile.v1.api.NewsFeedApi;
import net.renlabex.mobile.v1.api.NotificationApi;

public class BugReportTask extends AsyncTask<Void, Void, Void> {

    private Activity activity;
    /**
     * Set in doInBackground and read in onPostExecute; AsyncTask runs onPostExecute only after
     * doInBackground has returned, so the value written there is visible here.
     */
    private File logFile;

    public BugReportTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Log.d("TestRequestCreator", "Do in background");

        String newsFeedResponse = NewsFeedApi.getNewsFeedRaw();
        String notifResponse = NotificationApi.getNotificationsRaw();

        Log.d("TestRequestCreator", "newsfeed response: "+newsFeedResponse);
        Log.d("TestRequestCreator", "notif response: "+notifResponse);

        logFile = LogExporter.createLogFile(newsFeedResponse, notifResponse);

        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Void v) {
        super.onPostExecute(v);

        Uri uri = Uri.fromFile(logFile);

        String email = activity.getResources().getString(R.string.bug_mail);
        String subject = activity.getResources().getString(R.string.bug_subject);

        // ACTION_SEND_MULTIPLE expects EXTRA_STREAM as a list of Uris, which is why the single log
        // file is wrapped in an ArrayList below.
        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ email });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(uri);

        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        activity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

}

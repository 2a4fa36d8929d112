/*
 * Base activity that creates a LoadingIndicator in onCreate for subclasses. It reports start,
 * stop, resume and pause to Analytics, and start and stop to Apptentive. It handles complaint
 * submissions by running a ServiceReportTask whose callbacks show a toast for sent or failed.
 */
package net.renlabex.mobile;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.apptentive.android.sdk.Apptentive;

import net.renlabex.mobile.complain.ComplainDialog;
import net.renlabex.mobile.tasks.ServiceReportTask;
import net.renlabex.mobile.v1.utils.Analytics;

public abstract class RenlabexAppCompatActivity extends AppCompatActivity implements
		ComplainDialog.ComplainSubmitListener {

	/**
	 * Null until onCreate runs, so subclasses must call super.onCreate before using it.
	 */
	protected LoadingIndicator progressHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progressHelper = new LoadingIndicator(this);
	}

	public LoadingIndicator getProgressHelper() {
		return progressHelper;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Analytics.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Analytics.onPause(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.reportStart(this);
		Apptentive.onStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Analytics.reportStop(this);
		Apptentive.onStop(this);
	}

	//For complains

	@Override
	public void onComplaintSubmit(String msg, String url, int shoutId) {
		new ServiceReportTask(msg, url, shoutId, new ServiceReportTask.ReportCallback() {
			@Override
			public void onSuccess() {
				Log.d("ComplainModal", "Msg sent");
				// Toasts use the application context, so they do not hold a reference to this
				// activity.
				Toast.makeText(getApplicationContext(), "Denuncia enviada",
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure() {
				Log.d("ComplainModal", "Error");
				Toast.makeText(getApplicationContext(),
						"Error enviando la denuncia. Intenta nuevamente.",
						Toast.LENGTH_SHORT).show();
			}
		}).execute();
	}

}

/*
 * Shows one send's state from the SendTracker as a label and a progress bar, with a cancel button.
 * setStatus stores the SendStatus and refreshes both views. The cancel button uses the app
 * session's SendTracker to remove the send or, when the send has a pending action, to show
 * SendErrorDialog through the FragmentManager from setFragmentManager. setStatus must be called
 * before the cancel button is used, and setFragmentManager must be called before a send with a
 * pending action can be cancelled.
 */
package net.renlabex.mobile.v1.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.renlabex.mobile.R;
import net.renlabex.mobile.app.App;
import net.renlabex.mobile.v1.sends.SendTracker;
import net.renlabex.mobile.v1.sends.SendTracker.SendStatus;
import net.renlabex.mobile.v1.sends.dialog.SendErrorDialog;

public class SendInProgressWidget extends LinearLayout
{
	private static final String TAG = SendInProgressWidget.class.getSimpleName();
	
	private TextView label = null;
	private ImageView cancelButton = null;
	private ProgressBar progressBar = null;
	private SendStatus status = null;
	// Used to show the send error dialog
	private FragmentManager fragmentManager = null;
	
	public SendInProgressWidget(Context context)
	{
		super(context);
		
		// Inflate our UI from its XML layout description.
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // Attaches the layout to this LinearLayout so the findViewById calls below can find its
	    // children.
	    inflater.inflate(R.layout.new_send_in_progress_widget, this);
	    
		// Store a reference to the different elements in our view
		label = (TextView) findViewById(R.id.send_in_progress_label);
		cancelButton = (ImageView) findViewById(R.id.cancel_send);
		progressBar = (ProgressBar) findViewById(R.id.send_progressbar);
		
		setupListeners();
    }
	
	// Needed to show the send error dialog
	public void setFragmentManager(FragmentManager fm)
	{
		fragmentManager = fm;
	}
	
	private void setupListeners()
	{
		cancelButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Log.d(TAG, "Clicked");
				
				SendTracker tracker = App.getInstance().getAppSession();
				
				// If the send is no longer in progress, simply try to remove
				// it from the SendTracker
				if (!status.inProgress)
				{
					tracker.removeSend(status.id);
				}
				else
				{
					// A send with a pending action shows the error dialog,
					// otherwise it is removed from the SendTracker
					if (tracker.hasPendingAction(status.id))
					{
						SendErrorDialog dialog = SendErrorDialog.newInstance(status.id);
						dialog.show(fragmentManager, TAG);
					}
					else
					{
						tracker.removeSend(status.id);
					}
				}
			}
		});
		
		// Progress is expressed as a percentage from 0 to 100.
		progressBar.setMax(100);
	}
	
	public void setStatus(SendStatus status)
	{
		// Expects a non-null status, because updateProgress reads its fields directly.
		this.status = status;
		
		updateView();
	}
	
	private String getLabel()
	{
		// The checks run in the order inProgress, cancelled, done, failed, and the first true flag
		// picks the text. If none is true, or there is no status, the label is set to null, which
		// clears it.
		String text = null;
		
		if (status != null)
		{
			if (status.inProgress)
			{
				text = getContext().getResources().getString(R.string.msg_send_in_progress);
			}
			else if (status.cancelled)
			{
				text = getContext().getResources().getString(R.string.msg_send_aborted);
			}
			else if (status.done)
			{
				text = getContext().getResources().getString(R.string.msg_send_successful);
			}
			else if (status.failed)
			{
				text = getContext().getResources().getString(R.string.msg_send_failed);
			}
		}
		
		return text;
	}
	
	private void updateProgress()
	{
		// A running, unpaused send has no measurable progress, so the bar is indeterminate.
		// Paused, finished and failed sends show a determinate bar.
		if (status.inProgress && !status.paused)
		{
			progressBar.setIndeterminate(true);
		}
		else
		{
			progressBar.setIndeterminate(false);
			
			if (status.failed)
			{
				// Only a failure swaps in the red drawable; other states do not change the
				// drawable.
				Drawable d = getResources().getDrawable(R.drawable.red_horizontal_progress_bar);
				progressBar.setProgressDrawable(d);
			}
		}
		
		progressBar.setMax(100);
		
		// A finished send shows a full bar. A paused send shows status.progress times 100,
		// truncated, so 0.42 becomes 42. A running send sits at 0 behind the indeterminate
		// animation.
		if (!status.inProgress)
		{
			progressBar.setProgress(100);
		}
		else if (status.paused)
		{
			progressBar.setProgress((int) (status.progress * 100.0));
		}
		else
		{
			progressBar.setProgress(0);
		}
	}
	
	private void updateView()
	{	
		String text = getLabel();
		label.setText(text);
		
		updateProgress();
	}
}

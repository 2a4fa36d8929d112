/*
 * Turns an alarm broadcast back into a service launch. It unwraps the Intent parcelled under
 * "intentservice" and wraps it in an IntentRequest with its "intentid" extra (default 0). It then
 * raises the retry count, carries over the "stored" flag and hands the request to the
 * ServiceScheduler singleton.
 */
package net.renlabex.mobile.v1.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.renlabex.mobile.v1.network.ServiceScheduler;
import net.renlabex.mobile.v1.utils.IntentRequest;

public class AlarmReceiver extends BroadcastReceiver {

    protected static final String TAG = AlarmReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        IntentRequest request = null;
        Intent intentService = intent.getParcelableExtra("intentservice");
        if (intentService != null){
            request = new IntentRequest(intentService, intentService.getIntExtra("intentid", 0), false);
            if (request != null) {
                Log.d(TAG, "intent retries: " + request.getRetries());
                // The retry count comes from the wrapped Intent's "retries" extra, not from the
                // request, so a missing extra gives 1 and a value of 2 gives 3.
                request.setRetries(intentService.getIntExtra("retries", 0) + 1);
                request.setStored(intentService.getBooleanExtra("stored", false));
                ServiceScheduler.getInstance().launchService(request);
            }
        }
    }

}

/*
 * Shows the splash layout, sets up Crashlytics and starts the GCM registration service, then opens
 * onboarding after one second and finishes. The delayed launch is cleared and posted again in both
 * onCreate and onStart, so only one is ever pending. onStop cancels it, so leaving early stops the
 * launch, and returning restarts the full delay.
 */
package net.renlabex.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import net.renlabex.mobile.notifications.services.GcmRegistrationIntentService;

public class SplashActivity extends RenlabexAppCompatActivity {

	private final int delayMillis = 1000;

	private final Handler handler = new Handler();

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());
		setContentView(R.layout.splash);
		goToOnboarding();

		Intent intent = new Intent(this, GcmRegistrationIntentService.class);
		startService(intent);
	}

	/**
	 * Clearing the handler first keeps the calls from onCreate and onStart from launching
	 * onboarding twice.
	 */
	private void goToOnboarding() {
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {
			@Override public void run() {
				Intent splash = new Intent(SplashActivity.this, OnboardingActivity.class);
				startActivity(splash);
				finish();
			}
		}, delayMillis);
	}

    @Override
    protected void onStart() {
        super.onStart();

        com.apptentive.android.sdk.Apptentive.engage(this, "Open app");
        goToOnboarding();
    }

    @Override
    protected void onStop() {
        handler.removeCallbacksAndMessages(null);
        super.onStop();
    }
}

/*
 * Hosts the main feed. onCreate registers one BroadcastReceiver for six session and content
 * actions, adds a FeedTabsFragment to content_frame on first creation, and opens LoginActivity
 * when launched with the "force" extra. The receiver and onResume keep the fragment in step with
 * SessionManager's login state through refreshCurrentFragment and onLoginStateChanged. An
 * unauthorized broadcast while still logged in starts a forced logout through LogoutIntentService
 * and asks the user to log in again. onDestroy unregisters the receiver, pairing with the
 * registrations in onCreate.
 */
package net.renlabex.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.webkit.CookieSyncManager;

import com.apptentive.android.sdk.Apptentive;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.api.SessionManager;
import net.renlabex.mobile.v1.media.BroadcastHelper;
import net.renlabex.mobile.v1.shouts.FeedTabsFragment;
import net.renlabex.mobile.v1.utils.DialogUtils;
import net.renlabex.mobile.tasks.LogoutIntentService;

/**
 * Main screen hosting a FeedTabsFragment in content_frame and reacting to session broadcasts.
 */
public class MainActivity extends RenlabexAppCompatActivity {

    /**
     * Picasso holds targets only weakly, so keeping this one in a field stops it from being
     * collected while a load is pending.
     */
    private Target bitmapTarget;

    public interface BitmapCallback {
        void onBitmapReady(Bitmap bmp);
    }

    /**
     * Receives the six actions registered in onCreate until onDestroy unregisters it. Each cast
     * assumes content_frame holds a FeedTabsFragment.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Hides the progress that the unauthorized branch shows before starting the logout.
            if ("net.renlabex.broadcast.loggedout".equals(intent.getAction())) {

                // refresh views

                progressHelper.hide();
                // Refreshes the fragment before onLoginStateChanged, so it already holds the
                // logged-out state.
                Apptentive.engage(MainActivity.this, "Logged out user");
                refreshCurrentFragment();

                FeedTabsFragment fragment = (FeedTabsFragment)getSupportFragmentManager().
                        findFragmentById(R.id.content_frame);

                if (fragment != null)
                    fragment.onLoginStateChanged();


            } else if ("net.renlabex.broadcast.loggedout.error".equals(intent.getAction())) {
                // refresh views
                progressHelper.hide();
                // A failed logout only hides progress and reports the error; the fragment is not
                // refreshed.
                DialogUtils.showMessage(MainActivity.this, R.string.msg_logout_error);
            } else if ("net.renlabex.broadcast.loggedin".equals(intent.getAction())) {

                // refresh views
                FeedTabsFragment fragment = (FeedTabsFragment)getSupportFragmentManager().
                        findFragmentById(R.id.content_frame);

                if (fragment != null)
                    fragment.onLoginStateChanged();

            } else if ("ACTIVE_SENDS_UPDATE".equals(intent.getAction())) {
                // force update
                refreshCurrentFragment();
            } else if ("net.renlabex.broadcast.shout.created".equals(intent.getAction())) {
                String shoutType = intent.getStringExtra(
                        "SHOUT_TYPE");
                // The shout type string becomes the Apptentive event name.
                trackShoutCreated(shoutType);
            } else if ("net.renlabex.broadcast.unauthorized".equals(intent.getAction()) &&
                    SessionManager.getInstance().isLoggedIn()) {

                // The extra isLoggedIn check ignores unauthorized broadcasts once the session is
                // already logged out.
                progressHelper.show();
                Intent logoutIntent = new Intent(MainActivity.this,LogoutIntentService.class);

                logoutIntent.putExtra("FORCE",true);
                DialogInterface.OnClickListener loginListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                        MainActivity.this.startActivity(intent);

                    }
                };
                DialogUtils.showTwoButtonDialog(MainActivity.this,
                        R.string.msg_login, R.string.msg_cancel, R.string.msg_ask_to_login_expire,
                        loginListener, DialogUtils.NO_OP_LISTENER);
                // The logout service starts while the dialog is still open, so it runs whichever
                // button is picked.
                startService(logoutIntent);

            }
        }
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus gain or loss, giving Apptentive a chance each time to handle a push
        // notification that opened the app.
        Apptentive.handleOpenedPushNotification(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RenlabexLog.debugIfEnabled("Main Activity", "Creating");

        setTitle(""); // remove title
        setContentView(R.layout.content_frame);
        int elevation = (int) getResources().getDimension(R.dimen.elevation);
        ViewCompat.setElevation(findViewById(R.id.appBarLayout), elevation);
        // All six registrations share broadcastReceiver, whose onReceive tells them apart by
        // action.
        BroadcastHelper.register(this, broadcastReceiver, "ACTIVE_SENDS_UPDATE");
        BroadcastHelper.register(this, broadcastReceiver, "net.renlabex.broadcast.shout.created");
        BroadcastHelper.register(this, broadcastReceiver, "net.renlabex.broadcast.unauthorized");
        BroadcastHelper.register(this, broadcastReceiver, "net.renlabex.broadcast.loggedin");
        BroadcastHelper.register(this, broadcastReceiver, "net.renlabex.broadcast.loggedout");
        BroadcastHelper.register(this, broadcastReceiver, "net.renlabex.broadcast.loggedout.error");
        // Creates the CookieSyncManager instance that LoginWebViewActivity's getInstance calls
        // depend on.
        CookieSyncManager.createInstance(getApplicationContext());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        // On recreation the fragment manager restores the existing fragment, so adding one only on
        // first creation avoids a duplicate.
        if (savedInstanceState == null) {
            // The login flag is fixed at creation; later changes reach the fragment through
            // refreshCurrentFragment.
            FeedTabsFragment shoutsFragment = FeedTabsFragment.newInstance(SessionManager.getInstance().isLoggedIn());
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, shoutsFragment).commit();
        }

        // A launch Intent with "force" set to true shows LoginActivity over the feed.
        if (getIntent().getBooleanExtra("force", false)) {
            Log.d("Main Activity", "should force");
            openLogin();
        }

    }

    public void refreshCurrentFragment() {

        FeedTabsFragment fragment = (FeedTabsFragment) getSupportFragmentManager().
                findFragmentById(R.id.content_frame);

        // Does nothing while content_frame holds no fragment, for example before the transaction
        // committed in onCreate has run.
        if (fragment != null) {
            fragment.setShowNewsFeed(SessionManager.getInstance().isLoggedIn());
            fragment.updateSendsInProgress();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshing on each resume picks up login changes made while another screen, such as
        // LoginActivity, was in front.
        refreshCurrentFragment();
    }

    private void trackShoutCreated(String type) {
               Apptentive.engage(this, type);
    }

    public void openLogin() {

        startActivity(new Intent(this, LoginActivity.class));
    }

    /**
     * Only the first call creates the target; later calls return it unchanged. Their callback
     * argument is ignored, and bitmaps always go to the first callback.
     */
    public Target getBitmapTarget(final BitmapCallback callback){
        if(bitmapTarget != null){
            return bitmapTarget;
        }else{
            bitmapTarget = (new Target() {
                @Override
                public void onBitmapFailed(Drawable ePD) {}
                @Override
                public void onBitmapLoaded(final Bitmap bmp, Picasso.LoadedFrom from) {
                    callback.onBitmapReady(bmp);
                    Log.d("Main Activity", "Bitmap loaded");
                }
                @Override
                public void onPrepareLoad(Drawable eD) {}
            });
            return bitmapTarget;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BroadcastHelper.unregister(this, broadcastReceiver);
    }

}

/*
 * Shows a single shout in a fragment, taken from the "id" extra or, when that is missing, from the
 * deep-link path resolved to an ID by ShoutIdTask. Once the shout fragment is in place, a
 * reply-type notification also opens the comments on the back stack. Back with an empty back stack
 * leads to onboarding and finishes this activity.
 */
package net.renlabex.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import net.renlabex.mobile.notifications.actions.NotificationIntents;
import net.renlabex.mobile.utils.AnalyticsCallback;
import net.renlabex.mobile.utils.CommentsDetailListener;
import net.renlabex.mobile.v1.shouts.CommentFragment;
import net.renlabex.mobile.v1.shouts.StandaloneShoutFragment;

public class StandaloneShoutActivity extends RenlabexAppCompatActivity implements CommentsDetailListener {
    private static final String TAG = StandaloneShoutActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_activity);

        Toolbar appBarLayout = (Toolbar) findViewById(R.id.toolbar);
        appBarLayout.setTitle("Shout");
        setSupportActionBar(appBarLayout);

        if (getSupportActionBar() != null) {
            // Mostramos el botón
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // isEmpty treats both a missing and an empty "id" extra as the deep-link case.
        if(TextUtils.isEmpty( getIntent().getStringExtra("id")) ) {
            //Verificar si venimos por deeplinking
            Intent intent = getIntent();
            Log.d(TAG + "url", intent.getData().getPath());
            // The link path is appended to a fixed host prefix to form the address that
            // ShoutIdTask resolves.
            String url = "http://shouts.example" + intent.getData().getPath();
            new net.renlabex.mobile.tasks.ShoutIdTask(new AnalyticsCallback() {
                @Override
                public void onSuccess(String id) {
                    // The ID is written into the activity's own intent because showShoutFragment
                    // and checkReplyIntent read their data from the intent extras.
                    Intent shoutIntent = getIntent();
                    shoutIntent.putExtra("id", id);
                    showShoutFragment();
                    checkReplyIntent();
                }

                @Override
                public void onFailure() {
                    Log.e(TAG, "Couldn't get shout ID");
                    // When the ID cannot be resolved, a toast is shown and the activity closes.
                    showShoutNotFoundToast();
                    finish();
                }

                @Override
                public void logEvent(String eventName) {

                }
            }, url).execute();

        } else {
            showShoutFragment();
            checkReplyIntent();
        }

    }

    private void checkReplyIntent() {
        Bundle bundle = getIntent().getExtras();

        // This is android notification intent for show comments
        if (bundle != null && NotificationIntents.NotificationType.REPLY_SHOUT.name().equals(bundle.getString("TYPE"))) {
            showCommentsFragment();
        }
    }

    private void showShoutFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // All intent extras, including the id, are passed on to the fragment.
        StandaloneShoutFragment standaloneShoutFragment = StandaloneShoutFragment.newInstance(getIntent().getExtras());
        // Replaced without adding to the back stack, so the shout fragment is the root and back
        // from it counts as an empty stack.
        fragmentManager.beginTransaction().replace(R.id.container, standaloneShoutFragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                Log.d(TAG, "Toolbar back pressed");
                // Routes Up through this class's onBackPressed, so the onboarding rule applies
                // here too.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * After the default back handling, onboarding is started and this activity finished, unless
     * the back press only popped a stacked fragment. This happens both for hardware back and for
     * the toolbar Up button.
     */
    @Override
    public void onBackPressed() {
        // The count is read before super, which pops the stack. With comments open the count is 1,
        // so back only returns to the shout; with 0, super finishes the activity and onboarding
        // starts.
        boolean hadBackStack = getSupportFragmentManager().getBackStackEntryCount() > 0;
        super.onBackPressed();
        if (!hadBackStack) {
            navigateToOnboarding();
        }
    }

    @Override
    public void onEmptyAction() {

    }

    @Override
    public void onCommentsDismissed() {

    }

    @Override
    public void onCommentSent() {
        Toast.makeText(this, "Comentario enviado", Toast.LENGTH_SHORT).show();
    }

    public void showCommentsFragment() {
        Log.d(TAG, "Comments button pressed");
        FragmentManager fragmentManager = getSupportFragmentManager();
        CommentFragment commentFragment = CommentFragment.newInstance();
        commentFragment.setArguments(getIntent().getExtras());
        // Added to the back stack so back returns to the shout fragment instead of leaving.
        fragmentManager.beginTransaction().replace(R.id.container, commentFragment)
                .addToBackStack(null).commit();
    }

    public void navigateToOnboarding() {
        startActivity(new Intent(this, OnboardingActivity.class));
        finish();
    }

    public void showShoutNotFoundToast() {
        Toast.makeText(this, "No existe el Shout", Toast.LENGTH_SHORT).show();
    }
}

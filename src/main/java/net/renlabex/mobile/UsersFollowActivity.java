/*
 * Hosts UserListFragment for one user's followers or followed accounts, reading the "type" and
 * "userId" extras. The type picks the toolbar title and is passed with the user ID to the
 * fragment. Up performs a normal back press.
 */
package net.renlabex.mobile;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import net.renlabex.mobile.fragments.UserListFragment;

public class UsersFollowActivity extends RenlabexAppCompatActivity {


    private static final String TAG = UsersFollowActivity.class.getSimpleName();

    private String followType;
    private String userId;

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_activity);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        followType = getIntent().getStringExtra("type");
        userId = getIntent().getStringExtra("userId");

        // Only the exact string "FOLLOWERS" gets the followers title; any other value gets the
        // following title.
        if(followType.equals("FOLLOWERS")) {
            toolbar.setTitle("Seguidores");
        } else {
            toolbar.setTitle("Siguiendo");
        }

        //Set toolbar
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // Passing 0 makes the action bar use the theme's default Up indicator.
            getSupportActionBar().setHomeAsUpIndicator(0);
            // Mostramos el botón
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        UserListFragment userListFragment = UserListFragment.newInstance(followType, userId);
        Log.d(TAG, "Before fragment transaction");

        fragmentManager.beginTransaction().replace(R.id.container, userListFragment).commit();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                Log.d(TAG, "Toolbar back pressed");
                // Calls the default back handling directly, which finishes this single-fragment
                // activity.
                super.onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}

/*
 * Shows a full-screen player for a WebM or GIF URL passed in the "url" intent extra, hosted in a
 * WebmFragment inside a simple layout with a toolbar. The toolbar acts as the action bar with an
 * up arrow, and the up arrow behaves like the back button.
 */
package net.renlabex.mobile;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import net.renlabex.mobile.fragments.WebmFragment;

public class GifPlayerActivity extends RenlabexAppCompatActivity {

    private static final String TAG = GifPlayerActivity.class.getSimpleName();
    private Toolbar toolbar;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_activity);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Comentarios");
        // The extra is passed to the fragment unchecked and is null when it was not supplied.
        url = getIntent().getStringExtra("url");
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        FragmentManager fm = getSupportFragmentManager();
        WebmFragment webmFragment = WebmFragment.newInstance(url);
        // replace puts the fragment into the container, replacing any fragment already there.
        fm.beginTransaction()
                .replace(R.id.container, webmFragment)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.d(TAG, "Toolbar back pressed");
                // Up navigation just goes back to whatever screen opened the player.
                super.onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}

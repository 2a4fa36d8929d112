/*
 * Shows the shouts for one hashtag, taken from the "hashtag" intent extra, using
 * HashtagShoutFragment inside the shared content_frame layout. The floating action menu is hidden,
 * and the toolbar shows the hashtag with an up arrow that returns to MainActivity. The fragment
 * instance is saved and restored under the key "mContent", so a recreated activity reuses it
 * instead of building a new one.
 */
package net.renlabex.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.github.clans.fab.FloatingActionMenu;

import net.renlabex.mobile.v1.shouts.HashtagShoutFragment;

public class HashtagActivity extends RenlabexAppCompatActivity {
    private FloatingActionMenu fabMenu;
    private Fragment fragment;
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.fabMenu = (FloatingActionMenu) this.findViewById(R.id.fab_menu);
        // The hashtag screen offers no floating actions, so the menu is hidden.
        this.fabMenu.hideMenu(true);
        this.setupToolbar();

        if(savedInstanceState != null){
            // The key must match the one used in onSaveInstanceState.
            fragment = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
        }else{
            fragment = new HashtagShoutFragment();
            // All launching extras, including the hashtag, are forwarded to the fragment as its
            // arguments.
            fragment.setArguments(this.getIntent().getExtras());
        }

        getSupportFragmentManager().beginTransaction()
            .replace(R.id.content_frame, fragment)
            .commit();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        getSupportFragmentManager().putFragment(savedInstanceState, "mContent", fragment);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.d("Hashtag Activity", "X pressed");
                // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity in the task and
                // drops the screens above it, rather than stacking a new one.
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setupToolbar() {
        final String hashtag = this.getIntent().getStringExtra("hashtag");
        if (this.toolbar != null) {
            this.toolbar.setTitle(hashtag);
            this.setSupportActionBar(this.toolbar);
        }
        // A null indicator restores the theme's default up arrow.
        getSupportActionBar().setHomeAsUpIndicator(null);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ImageView header = (ImageView) this.findViewById(R.id.toolbar_header);
        header.setVisibility(View.GONE);
        //Force toolbar to be always visible
        AppBarLayout.LayoutParams params =
            (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        // Clearing the scroll flags stops the app bar from collapsing as content scrolls.
        params.setScrollFlags(0);
        toolbar.setLayoutParams(params);
    }
}

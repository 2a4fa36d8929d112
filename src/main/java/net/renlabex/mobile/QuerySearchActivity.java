/*
 * Search screen for hashtags. With a "hashtag" extra it shows HashtagShoutsFragment for that tag
 * and pre-fills the search view; without one it shows TrendingTopicsFragment. Selecting a topic or
 * submitting a query reopens this activity with the new hashtag. The fragment's SearchListener
 * callbacks toggle the progress bar, and collapsing the search item or tapping its close button
 * goes back.
 */
package net.renlabex.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;

import net.renlabex.mobile.v1.shouts.HashtagShoutsFragment;

public class QuerySearchActivity extends RenlabexAppCompatActivity
        implements TrendingTopicsFragment.OnTopicSelectedListener, HashtagShoutsFragment.SearchListener {
    private SearchView searchView;
    private Toolbar toolbar;
    private View progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.query_search_layout);

        // toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        progressBar = findViewById(R.id.emptylist_progressbar);

        setupToolbar();

        String hashtag = getIntent().getStringExtra("hashtag");

        Fragment fragment;
        if (hashtag != null){
            fragment = HashtagShoutsFragment.newInstance(hashtag);
        } else {
            fragment = TrendingTopicsFragment.newInstance();
        }

        // On recreation the fragment manager restores the previous fragment, so the newly built
        // one is added only on a fresh start.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commit();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);

        MenuItem item = menu.findItem(R.id.menu_search);
        // Opens the search item expanded, so the query field is ready at once.
        item.expandActionView();
        MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                Log.d("Hashtag Activity","Expanded");
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                Log.d("Hashtag Activity","collapsed");
                // Leaving search leaves the screen. Returning false stops the item from collapsing
                // while the activity goes back.
                onBackPressed();
                return false;
            }
        });

        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setIconified(false);

        searchView.setQueryHint(getString(R.string.search));
        String searchText = getIntent().getStringExtra("hashtag");

        // set it if we opened an explicit hashtag
        if (searchText != null) {
            // Passing false fills the field without submitting. clearFocus keeps the keyboard from
            // opening over the results.
            searchView.setQuery(searchText,false);
            searchView.clearFocus();
        }

        EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);

        // this code changes the color of the HINT text and of the CURSOR of the SearchView
        // by replacing the default cursor drawable by a custom one
        try {
            searchEditText.setHintTextColor(getResources().getColor(R.color.white));
            // Reflection on a private TextView field. If it fails, for example because the field
            // does not exist, the exception is ignored and the default cursor stays.
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchEditText, R.drawable.searchview_cursor);
        }
        catch (Exception ex) {}
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                Log.d("Hashtag Activity", "submitted " + s);
                // Each submitted query opens a fresh search screen for that text. Returning false
                // leaves the default submit handling in place.
                openHashtagSearch(s);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                Log.d("Hashtag Activity", "Typying " + s);
                return false;
            }
        });

        // The close button leaves the screen instead of only clearing the query.
        ImageView closeBTN = (ImageView) searchView.findViewById(R.id.search_close_btn);
        closeBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("Hashtag Activity", "X Presed");
                onBackPressed();
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                Log.d("Hashtag Activity", "X pressed");

                // Unlike the profile screen, this one is not finished after starting MainActivity.
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                startActivity(intent);
                break;
            case R.id.menu_search:
                Log.d("Hashtag Activity", "Search pressed");
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    public void setupToolbar() {
        String hashtag = getIntent().getStringExtra("hashtag");

        if (toolbar != null) {
            // The title is the hashtag, or null when trending topics are shown.
            toolbar.setTitle(hashtag);
            setSupportActionBar(toolbar);
        }

        // up button
        getSupportActionBar().setHomeAsUpIndicator(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ((ImageView) findViewById(R.id.toolbar_header)).setVisibility(View.GONE);

        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        // Scroll flags of 0 keep the toolbar fixed instead of scrolling away with the content.
        params.setScrollFlags(0);
        toolbar.setLayoutParams(params);
    }

    @Override
    public void resetSearch() {
        // Called when the fragment starts a search; onSearchResults hides the bar again.
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSearchResults() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onTopicSelected(String hashtag) {
        openHashtagSearch(hashtag);
    }

    public void openHashtagSearch(String topic) {
        Intent intent = new Intent(this, QuerySearchActivity.class);
        intent.putExtra("hashtag", topic);
        // CLEAR_TOP finishes the activities above an existing QuerySearchActivity in the task.
        // Without SINGLE_TOP, that instance is also recreated with this intent, so repeated
        // searches replace each other instead of stacking up.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
    }
}

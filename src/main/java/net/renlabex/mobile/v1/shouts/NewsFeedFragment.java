/*
 * Shows the news feed from the local NewsFeedShout table and fetches more of it through three
 * services: NewsFeedTopService (loadTop), NewsFeedForwardService (pull-to-refresh through
 * onRefresh and refresh) and NewsFeedBackwardService (loadOlder). New data reaches the screen
 * through loader 1, whose cursor onDataLoaded binds before updating the footer. If the base class
 * flags a pending top refresh, onDataLoaded then starts loadTop. Reload intents tagged NEWS_FEED
 * stop the spinner and, depending on how many rows were added, either switch infinite scrolling on
 * or settle the footer.
 */
package net.renlabex.mobile.v1.shouts;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.stmt.PreparedQuery;

import net.renlabex.mobile.R;
import net.renlabex.mobile.adapters.NewsFeedRecyclerCursorAdapter;
import net.renlabex.mobile.adapters.ShoutRecyclerViewCursorAdapter;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.cursor.DelegatingCursorAdapter;
import net.renlabex.mobile.v1.db.cursor.ObservableDao;
import net.renlabex.mobile.v1.db.dao.NewsFeedShoutDao;
import net.renlabex.mobile.v1.db.dao.ShoutDao;
import net.renlabex.mobile.v1.db.dto.NewsFeedShout;
import net.renlabex.mobile.v1.loaders.feeds.NewsFeedCursorLoader;
import net.renlabex.mobile.v1.network.ServiceScheduler;
import net.renlabex.mobile.v1.services.NewsFeedBackwardService;
import net.renlabex.mobile.v1.services.NewsFeedForwardService;
import net.renlabex.mobile.v1.services.NewsFeedTopService;
import net.renlabex.mobile.v1.utils.IntentRequest;

public class NewsFeedFragment extends GenericShoutFragment implements
    SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = NewsFeedFragment.class.getSimpleName();

    @Override
    protected ObservableDao getDataSource() {
        return createNewsFeedSource();
    }

    @Override
    protected DelegatingCursorAdapter createAdapter() {
        // Replaces the base ShoutRecyclerViewCursorAdapter with the news-feed subclass, still
        // passing the shared adsManager.
        return createNewsFeedAdapter();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onDataLoaded(loader, (Cursor) data);
    }

    @Override
    public void setupViews(LayoutInflater inflater, View rootView, ViewGroup container) {
        Log.d(TAG, "On Generic CreateView");
        // This fragment is the refresh listener, so a swipe goes to onRefresh, then refresh, then
        // loadNewer(false).
        refreshLayout.setOnRefreshListener(NewsFeedFragment.this);
        refreshLayout.setColorSchemeResources(R.color.renlabex_toolbar_background);

        // Posted so the spinner is turned on in a later message, once the view is attached;
        // onDataLoaded or a NEWS_FEED reload turns it off.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
        getShoutAdapter().showBothFooters();
    }

    protected ShoutRecyclerViewCursorAdapter<NewsFeedShout> createNewsFeedAdapter() {
        // The cursor starts null; the rows come from buildQuery's query, which is given no filter
        // arguments.
        return new NewsFeedRecyclerCursorAdapter<NewsFeedShout>(context, null, buildQuery(),
                                                                recyclerView, adsManager);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // The cast picks restoreState's Bundle overload; saved instance state is not passed on,
        // unlike in HashtagShoutFragment.
        restoreState((Bundle) null);
    }

    @Override
    public String getTagName() {
        return TAG;
    }

    @Override
    public String getFeedName() {
        return "newsfeed";
    }

    @Override
    public int getLoaderId() {
        return 1;
    }

    protected ShoutDao<NewsFeedShout> createNewsFeedSource() {
        return DB.imageInfoDao().getNewsFeedShoutDao();
    }

    @Override
    public void loadTop() {

        // Without an attached activity there is no context for the Intent, so nothing is launched.
        if(getActivity() != null) {

            Intent intent = new Intent(getActivity(), NewsFeedTopService.class);

            ServiceScheduler.getInstance().launchService(new IntentRequest(intent,
                                                                           1, false));
        }
    }


    private void loadNewer(boolean scrollTop) {
        if(getActivity() != null) {

            Intent intent = new Intent(getActivity(), NewsFeedForwardService.class);
            // The flag is only added when true; handleReloadIntent scrolls to the top when a
            // reload intent carries it as true.
            if(scrollTop) intent.putExtra("scrollTop", true);
            ServiceScheduler.getInstance().launchService(new IntentRequest(intent,
                                                                           2, false));
        }
    }

    @Override
    public void loadOlder() {
        getShoutAdapter().showFooterLoading();
        Log.d(TAG, "Load backward called");

        if(getActivity() != null) {

            Intent intent = new Intent(getActivity(), NewsFeedBackwardService.class);

            ServiceScheduler.getInstance().launchService(new IntentRequest(intent, 4, false));
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        NewsFeedShoutDao fragmentDao = DB.imageInfoDao().getNewsFeedShoutDao();
        cursorLoader = new NewsFeedCursorLoader(getActivity(), fragmentDao, buildQuery());
        return cursorLoader;
    }

    @Override
    public void onDataLoaded(Loader loader, Cursor data) {
        super.onDataLoaded(loader, data);


        RenlabexLog.logStart(TAG, "onLoadFinished");
        Log.d(TAG, "Loading finished");

        refreshLayout.setRefreshing(false);

        Log.d(TAG, "Loader.getId" + Integer.toString(loader.getId()));
        Log.d(TAG, "getIdLoader" + Integer.toString(getLoaderId()));

        // Cursors from other loaders are ignored; only loader 1's result is bound.
        if (loader.getId() == getLoaderId()) {

            bindCursor(data);
            updateFooter();
            // pendingTopRefresh is the base class's flag; while it stays set, every bind of this
            // loader's data starts another top fetch.
            if(pendingTopRefresh)
            {
                loadTop();
            }
        }
    }

    private void updateFooter(){
        ShoutRecyclerViewCursorAdapter<NewsFeedShout> adapter =
            getShoutAdapter();
        // footerPending works once: the first call after it is set disables the footer and clears
        // the flag, and later calls only hide the loading spinner.
        if (footerPending) {
            footerPending = false;
            adapter.setFooterEnabled(false);

        }

        adapter.hideFooterLoading();
    }

    @Override
    public void onLoaderReset(Loader loader) {
        getShoutAdapter().swapCursor(null);
    }

    @Override
    protected boolean shouldPaginate() {
        // Opts this feed into the base class's pagination.
        return true;
    }

    @Override
    protected PreparedQuery<NewsFeedShout> buildQuery() {
        return DB.imageInfoDao().getNewsFeedShoutDao().buildFilteredQuery(
                (android.os.Bundle) null);
    }

    @Override
    protected void handleReloadIntent(Intent intent) {
        Log.d(TAG, "handling reload receiver");

        // Only intents tagged NEWS_FEED touch the spinner and footer; intents for other feeds
        // still reach the scroll and restore steps below.
        if("NEWS_FEED".equals(intent.getStringExtra("addedRowsFeed"))) {
            refreshLayout.setRefreshing(false);

            addedRows = intent.getIntExtra("addedRows", 0);
            Log.d(TAG, "Load backward called" + Integer.toString(addedRows));
            // Example: 5 added rows turn infinite scroll on; 0 rows call updateFooter, which hides
            // the spinner and also disables the footer if footerPending was set.
            if (addedRows > 0) {
                if (!getShoutAdapter().shouldInfiniteScroll()) {
                    getShoutAdapter().setShouldInfiniteScroll(true);
                }

            } else {
                updateFooter();

            }
        }

        // With a false default, only an explicit true extra scrolls to the top.
        if(intent.hasExtra("scrollTop") && intent.getBooleanExtra("scrollTop", false)) {
            scrollToTop();
        }

        // restoreState and the reloadRequested reset run for every reload intent, whatever its
        // feed tag.
        restoreState((Bundle) null);
        reloadRequested = false;
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    @Override
    public void refresh() {
        Log.v(TAG, "Pulled to refresh on news!");
        // Swipe-to-refresh fetches newer items without forcing a scroll to the top.
        loadNewer(false);
    }

}

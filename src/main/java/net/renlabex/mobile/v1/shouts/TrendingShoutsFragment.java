/*
 * Trending shouts feed that shows rows stored through TrendingShoutDao, read by a cursor loader
 * with id 30. loadTop, also used by swipe refresh, starts TrendingRegService and resets
 * currentPage. loadOlder starts TrendingBackwardService with the current page number. Services
 * report back through handleReloadIntent, which handles only TRENDING_FEED reports and reads how
 * many rows were added. Added rows advance currentPage and turn on infinite scroll; zero rows hide
 * the footer spinner.
 */
package net.renlabex.mobile.v1.shouts;

import android.content.Intent;
import android.content.SharedPreferences;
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
import net.renlabex.mobile.app.App;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.cursor.ObservableDao;
import net.renlabex.mobile.v1.db.dao.ShoutDao;
import net.renlabex.mobile.v1.db.dao.TrendingShoutDao;
import net.renlabex.mobile.v1.db.dto.TrendingShout;
import net.renlabex.mobile.v1.loaders.shouts.ShoutCursorLoader;
import net.renlabex.mobile.v1.media.UnitConverter;
import net.renlabex.mobile.v1.network.ServiceScheduler;
import net.renlabex.mobile.v1.services.TrendingBackwardService;
import net.renlabex.mobile.v1.services.TrendingRegService;
import net.renlabex.mobile.v1.utils.IntentRequest;

public class TrendingShoutsFragment extends GenericShoutFragment<TrendingShout>
        implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = TrendingShoutsFragment.class.getSimpleName();

    /**
     * Creates a new trending shouts fragment.
     */
    public TrendingShoutsFragment() {
        RenlabexLog.debugIfEnabled(TAG, "Creating");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Hands the saved bundle, null on first creation, to the inherited restoreState.
        restoreState(savedInstanceState);
    }

    @Override
    public void setupViews(LayoutInflater inflater, View v, ViewGroup container) {
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.renlabex_toolbar_background);
        // post defers setRefreshing until after the layout pass; calling it directly during view
        // setup may leave the spinner invisible.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
        getShoutAdapter().showBothFooters();
    }

    @Override
    public void loadTop() {
        // Skipped when detached, since the service intent needs the activity as its context.
        if (getActivity() != null) {
            // A regular load restarts paging. After it reports added rows, handleReloadIntent
            // bumps this to 2, so the next loadOlder asks for page 2.
            currentPage = 1;
            Intent intent = new Intent(getActivity(), TrendingRegService.class);
            ServiceScheduler.getInstance()
                    .launchService(new IntentRequest(intent,
                            7, false));
        }
    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    @Override
    public String getFeedName() {
        return "trendingshouts";
    }

    @Override
    public int getLoaderId() {
        // onDataLoaded binds a cursor only when the finishing loader reports this id.
        return 30;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {

        TrendingShoutDao dao = DB.imageInfoDao().getTrendingShoutDao();
        // Uses the same query as buildQuery, built with a null argument.
        cursorLoader = new ShoutCursorLoader(this.getActivity(), dao, dao.buildFilteredQueryUnsorted(null));
        return cursorLoader;
    }

    @Override
    public void onDataLoaded(Loader<Cursor> loader, Cursor data) {
        super.onDataLoaded(loader, data);
        RenlabexLog.logStart(TAG, "onLoadFinished");
        // Stores the time of this finished load under lastCalled in the login preferences; apply
        // writes it in the background.
        SharedPreferences.Editor editor = App.getLoginPreferences().edit();
        editor.putLong("lastCalled", System.currentTimeMillis());
        editor.apply();
        // Every finished load stops the swipe spinner, whatever the loader's id.
        refreshLayout.setRefreshing(false);
        Log.d(TAG, "getIdLoader " + Integer.toString(getLoaderId()));
        Log.d(TAG, "lodaer.getId " + Integer.toString(loader.getId()));

        if (loader.getId() == getLoaderId()) {
            bindCursor(data);
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        // Detaches the adapter from the cursor the loader is releasing, so rows are no longer read
        // from it.
        getShoutAdapter().swapCursor(null);
    }

    @Override
    protected PreparedQuery<TrendingShout> buildQuery() {
        TrendingShoutDao dao = DB.imageInfoDao().getTrendingShoutDao();
        return dao.buildFilteredQueryUnsorted(null);
    }

    @Override
    protected void handleReloadIntent(Intent intent) {
        Log.d(TAG, "handleReloadReceiver");
        // Reports from other feeds are ignored; putting the constant first keeps a missing
        // addedRowsFeed extra from throwing.
        if ("TRENDING_FEED".equals(
                intent.getStringExtra("addedRowsFeed"))) {
            refreshLayout.setRefreshing(false);
            String fragmentName = intent.getStringExtra("fragmentName");
            addedRows = intent.getIntExtra("addedRows", 0);
            Log.d(TAG, "added rows " + Integer.toString(addedRows));
            // For example, a report of 20 rows moves currentPage from 1 to 2, while a report of 0
            // leaves the page as it is and removes the footer spinner.
            if (addedRows > 0) {
                if (!getShoutAdapter().shouldInfiniteScroll()) {
                    getShoutAdapter().setShouldInfiniteScroll(true);
                }
                restoreState(intent.getExtras());
                ++currentPage;
                Log.d(TAG, "current page number" + currentPage);
            } else {
                getShoutAdapter().hideFooterLoading();
            }
        }
    }

    @Override
    protected boolean shouldPaginate() {
        return true;
    }

    protected ShoutDao<TrendingShout> createDataSource() {
        return DB.imageInfoDao().getTrendingShoutDao();
    }


    @Override
    protected ObservableDao getDataSource() {
        return createDataSource();
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    @Override
    protected int getRefreshInterval() {
        // One hour in milliseconds: 60 minutes gives 3,600,000.
        return UnitConverter.minutesToMillis(60);
    }

    @Override
    public void refresh() {
        Log.v(TAG, "Swipe refresh pulled, dady from trending.");
        loadTop();
    }

    @Override
    public void loadOlder() {
        // The footer spinner appears before the activity check and stays until a report hides it.
        getShoutAdapter().showFooterLoading();
        Log.d(TAG, "Load backward called");
        if (getActivity() != null) {

            Intent trendingIntent = new Intent(getActivity(), TrendingBackwardService.class);
            // Sends currentPage as it stands; because only reports with added rows advance it, a
            // report of zero means the next call asks for the same page again.
            trendingIntent.putExtra("PAGE_NUMBER", currentPage);
            ServiceScheduler.getInstance()
                    .launchService(
                            new IntentRequest(trendingIntent,
                                    4, false));
        }
    }
}

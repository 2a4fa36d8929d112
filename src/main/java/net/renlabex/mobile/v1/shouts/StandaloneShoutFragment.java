/*
 * Shows one shout, picked by the "id" argument, inside the shared shout list of
 * GenericShoutFragment. Its loader queries the TrendingShout DAO for that id, and loadTop, which
 * runs on setup and on every swipe refresh, asks SingleShoutService to fetch it with all fragment
 * arguments. When a reload intent arrives, the spinner stops, the host closes if eventId is "-1",
 * and saved state is restored from the extras when rows were added.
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
import android.widget.Toast;

import com.j256.ormlite.stmt.PreparedQuery;

import net.renlabex.mobile.R;
import net.renlabex.mobile.v1.loaders.shouts.ShoutCursorLoader;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.cursor.ObservableDao;
import net.renlabex.mobile.v1.db.dao.ShoutDao;
import net.renlabex.mobile.v1.db.dao.TrendingShoutDao;
import net.renlabex.mobile.v1.db.dto.TrendingShout;
import net.renlabex.mobile.v1.network.ServiceScheduler;
import net.renlabex.mobile.v1.services.SingleShoutService;
import net.renlabex.mobile.v1.utils.IntentRequest;

/**
 * Pulling to refresh is routed through refresh to loadTop.
 */
public class StandaloneShoutFragment extends GenericShoutFragment implements SwipeRefreshLayout.OnRefreshListener {

    @Override
    protected ObservableDao getDataSource() {
        return createTrendingDao();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onDataLoaded(loader, (Cursor) data);
    }


    public static StandaloneShoutFragment newInstance(Bundle args) {
        StandaloneShoutFragment fragment = new StandaloneShoutFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getLogTag() {
        return "StandaloneShoutFr";
    }

    @Override
    public String getFeedName() {
        return "singleshout";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        restoreState(savedInstanceState);
    }

    @Override
    protected void handleReloadIntent(Intent intent) {
        Log.d(getLogTag(), "Handle reload receiver");
        // The spinner stops first so it is cleared whatever the intent carries.
        refreshLayout.setRefreshing(false);

        String eventId = intent.getStringExtra("eventId");
        // An eventId of "-1" shows a short toast and finishes the host activity.
        if ("-1".equals(eventId)) {
            String message = "Shout eliminado.";
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }

        // Stored in the inherited addedRows field; only a positive count restores list state from
        // the intent extras.
        addedRows = intent.getIntExtra("addedRows", 0);
        Log.d(getLogTag(), "added rows " + Integer.toString(addedRows));

        if (addedRows > 0) {
            if (!getShoutAdapter().shouldInfiniteScroll()) {
                getShoutAdapter().setShouldInfiniteScroll(false);
            }
            Bundle theExtras = intent.getExtras();
            restoreState(theExtras);
        }
        getShoutAdapter().hideBothFooters();
    }

    @Override
    protected PreparedQuery<TrendingShout> buildQuery() {
        String theShoutId = getArguments().getString("id");
        return DB.imageInfoDao().getTrendingShoutDao().buildByIdQuery(theShoutId);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        TrendingShoutDao shoutDao = DB.imageInfoDao().getTrendingShoutDao();
        String theShoutId = getArguments().getString("id");
        PreparedQuery<TrendingShout> theQuery = shoutDao.buildByIdQuery(theShoutId);
        cursorLoader = new ShoutCursorLoader(getActivity(), shoutDao, theQuery);
        return cursorLoader;
    }

    @Override
    public void setupViews(LayoutInflater inflater, View v, ViewGroup container) {
        refreshLayout.setOnRefreshListener(this);
        getShoutAdapter().hideBothFooters();
        recyclerView.setBackgroundResource(R.color.gray_cardview);
        loadTop();
    }

    @Override
    public void loadTop() {
        Log.d(getLogTag(), "Load shouts called");
        if (getActivity() != null) {
            // Does nothing when the fragment is detached.
            Intent intent = new Intent(getActivity(), SingleShoutService.class);
            intent.putExtras(getArguments());
            ServiceScheduler.getInstance().launchService(new IntentRequest(intent, 7, false));
        }
    }

    protected ShoutDao<TrendingShout> createTrendingDao() {
        return DB.imageInfoDao().getTrendingShoutDao();
    }

    @Override
    public void refresh() {
        loadTop();
    }

    @Override
    public void loadOlder() {
        // Only logs; nothing is fetched backward.
        Log.d(getLogTag(), "Load backward called");
    }

    @Override
    public void onDataLoaded(Loader loader, Cursor data) {
        super.onDataLoaded(loader, data);
        Log.d(getLogTag(), "On load finished");
        refreshLayout.setRefreshing(false);
        Log.d(getLogTag(), "getIdLoader " + Integer.toString(getLoaderId()));
        Log.d(getLogTag(), "lodaer.getId " + Integer.toString(loader.getId()));
        // Only the loader with this fragment's id binds its cursor; footers are hidden either way.
        if (loader.getId() == getLoaderId()) {
            bindCursor(data);
        }
        getShoutAdapter().hideBothFooters();
    }

    @Override
    public int getLoaderId() {
        return 50;
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Dropping the cursor keeps the adapter from holding one the loader has released.
        getShoutAdapter().swapCursor(null);
        getShoutAdapter().hideBothFooters();
    }

    @Override
    public void onRefresh() {
        refresh();
    }
}

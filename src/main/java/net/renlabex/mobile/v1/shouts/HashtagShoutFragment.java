/*
 * Shows the shouts that match the search arguments the fragment was created with, paging through
 * results by page number. The same getArguments bundle filters the local query in buildQuery and
 * is sent as extras to SearchQueryService for the first page (loadTop, pull-to-refresh) and to
 * SearchQueryBackwardService for later pages (loadOlder). A reload intent reporting added rows
 * advances currentPage, and onDataLoaded binds the cursor only when it comes from loader 33.
 */
package net.renlabex.mobile.v1.shouts;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.stmt.PreparedQuery;

import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.cursor.ObservableDao;
import net.renlabex.mobile.v1.db.dao.HashtagShoutDao;
import net.renlabex.mobile.v1.db.dao.ShoutDao;
import net.renlabex.mobile.v1.db.dto.HashtagShout;
import net.renlabex.mobile.v1.task.HashtagShoutList;
import net.renlabex.mobile.v1.network.ServiceScheduler;
import net.renlabex.mobile.v1.services.SearchQueryBackwardService;
import net.renlabex.mobile.v1.services.SearchQueryService;
import net.renlabex.mobile.v1.utils.IntentRequest;

public class HashtagShoutFragment extends GenericShoutFragment {
    private static final String TAG = HashtagShoutFragment.class.getSimpleName();

    @Override
    protected ObservableDao getDataSource() {
        return createHashtagSource();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onDataLoaded(loader, (Cursor) data);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // The saved bundle is passed through; it is null on a first creation.
        restoreState(savedInstanceState);
    }

    @Override
    public void setupViews(LayoutInflater inflater, View rootView, ViewGroup container) {
        // The search for page 1 starts once, from the base class's first load (loadIfReady).
        getShoutAdapter().showBothFooters();
    }

    @Override
    protected void setupRecycler(RecyclerView recycler) {
        super.setupRecycler(recycler);
        // Pull-to-refresh restarts the search from page 1 instead of fetching newer rows.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadTop();
            }
        });
    }

    protected ShoutDao<HashtagShout> createHashtagSource() {
        return DB.imageInfoDao().getHashtagShoutDao();
    }

    @Override
    public void loadTop() {
            // Resetting to 1 means the next reload with rows moves the page to 2, which loadOlder
            // then requests.
            currentPage = 1;
            Intent intent = new Intent(getActivity(),SearchQueryService.class);
            // The fragment's search arguments go with the request, so the service gets the same
            // filter that buildQuery applies locally.
            intent.putExtras(getArguments());
            ServiceScheduler.getInstance().launchService(new IntentRequest(intent,
                5,false));
    }

    @Override
    public String getTagName() {
        return TAG;
    }

    @Override
    public String getFeedName() {
        return "hashtagshouts";
    }

    @Override
    public int getLoaderId() {
        return 33;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        HashtagShoutDao fragmentDao = DB.imageInfoDao().getHashtagShoutDao();
        cursorLoader = new HashtagShoutList(getActivity(), fragmentDao, buildQuery());
        return cursorLoader;
    }

    @Override
    public void onDataLoaded(Loader loader, Cursor data) {
        super.onDataLoaded(loader, data);

        getShoutAdapter().hideFooterLoading();
        // Checked before setRefreshing(false) below, so only a result that arrives during a
        // pull-to-refresh scrolls back to the top.
        if (refreshLayout.isRefreshing()) {
                    scrollToTop();
                }

        RenlabexLog.logStart(TAG, "onLoadFinished");

        refreshLayout.setRefreshing(false);

        // Only this fragment's loader (id 33) supplies the cursor to bind.
        if (loader.getId() == getLoaderId()) {
            bindCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        getShoutAdapter().swapCursor(null);
    }

    @Override
    protected PreparedQuery<HashtagShout> buildQuery() {
        // Uses the same arguments that are sent to both search services.
        return DB.imageInfoDao().getHashtagShoutDao().buildFilteredQuery(getArguments());
    }

    @Override
    protected void handleReloadIntent(Intent intent) {
        Log.d(TAG, "handleReloadReceiver");
        // The refresh spinner stops on every reload intent, whether or not rows were added.
        refreshLayout.setRefreshing(false);

        addedRows = intent.getIntExtra("addedRows", 0);
        Log.d(TAG, "added rows " + Integer.toString(addedRows));
        // Example: after loadTop sets page 1, a result with 12 rows turns infinite scroll on and
        // moves currentPage to 2; a result with 0 rows only hides the footer spinner and leaves
        // the page unchanged.
        if (addedRows>0) {

            if(!getShoutAdapter().shouldInfiniteScroll()){
                getShoutAdapter().setShouldInfiniteScroll(true);
            }
            // The intent's extras are passed to restoreState in place of a saved instance bundle.
            restoreState(intent.getExtras());
            currentPage++;
            Log.d(TAG, "current page number" + Integer.toString(currentPage));
        }
        else
        {
            getShoutAdapter().hideFooterLoading();
        }
    }


    @Override
    public void refresh() {

        loadTop();
    }

    @Override
    public void loadOlder() {

        // Shown before the activity check; handleReloadIntent hides it when no rows come back, and
        // onDataLoaded hides it on every load.
        getShoutAdapter().showFooterLoading();

        Log.d(TAG, "Load backward called");
        if(getActivity() != null) {

            Intent intent = new Intent(getActivity(), SearchQueryBackwardService.class);
            // PAGE_NUMBER is put first and the arguments are copied after it, so a PAGE_NUMBER key
            // inside the arguments would replace it.
            intent.putExtra("PAGE_NUMBER", currentPage);
            intent.putExtras(getArguments());
            ServiceScheduler.getInstance().launchService(new IntentRequest(intent,
                5, false));
        }
    }
}

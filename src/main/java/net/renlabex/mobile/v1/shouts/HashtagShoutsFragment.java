/*
 * Shows the shouts that match one hashtag, reading a local table through a cursor loader that
 * background search services fill. newInstance puts the hashtag into the arguments, which feed
 * both the loader's filtered query and the extras of each service request. loadTop restarts the
 * search at page 1, and loadOlder asks for the current page. When a reload broadcast for this feed
 * reports added rows, handleReloadIntent moves to the next page. onAttach must bind the hosting
 * search activity as SearchListener first, because loadTop and handleReloadIntent both call it.
 */
package net.renlabex.mobile.v1.shouts;

import android.content.Context;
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
import android.widget.Toast;

import com.j256.ormlite.stmt.PreparedQuery;

import net.renlabex.mobile.QuerySearchActivity;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.cursor.ObservableDao;
import net.renlabex.mobile.v1.db.dao.HashtagShoutDao;
import net.renlabex.mobile.v1.db.dao.ShoutDao;
import net.renlabex.mobile.v1.db.dto.HashtagShout;
import net.renlabex.mobile.v1.network.ServiceScheduler;
import net.renlabex.mobile.v1.task.HashtagShoutList;
import net.renlabex.mobile.v1.services.SearchQueryBackwardService;
import net.renlabex.mobile.v1.services.SearchQueryService;
import net.renlabex.mobile.v1.utils.IntentRequest;

public class HashtagShoutsFragment extends GenericShoutFragment {

    private static final String TAG = HashtagShoutsFragment.class.getSimpleName();
    /**
     * Host activity, set in onAttach. It is told to reset on each loadTop and is notified on each
     * reload broadcast for this feed, with or without rows.
     */
    private SearchListener listener;
    private Bundle queryArgs;


    @Override
    protected ObservableDao getDataSource() {
        return getDao();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onDataLoaded(loader, (Cursor) data);
    }

    /**
     * The query is stored under "hashtag". buildQuery, loadTop and loadOlder all read these
     * arguments.
     */
    public static HashtagShoutsFragment newInstance(String query) {
        HashtagShoutsFragment shoutFragment = new HashtagShoutsFragment();
        Bundle args = new Bundle();
        args.putString("hashtag", query);
        shoutFragment.setArguments(args);
        return shoutFragment;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void setupViews(LayoutInflater onSavedInstance, View view,
                           ViewGroup container) {
        // The search starts once, from the base class's first load (loadIfReady). listener is
        // already set because onAttach runs before it.
        getShoutAdapter().showBothFooters();
    }


    @Override
    protected void setupRecycler(RecyclerView view) {
        super.setupRecycler(view);
        // Unlike the popular and public fragments, this class does not implement the refresh
        // interface, so a pull-to-refresh listener is attached here. Each pull restarts the search
        // through loadTop.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadTop();
            }
        });
    }

    protected ShoutDao<HashtagShout> getDao() {
        return DB.imageInfoDao().getHashtagShoutDao();
    }


    @Override
    public void loadTop() {
        // Page counting restarts along with the host's search state. The first reload that adds
        // rows moves it to 2.
        listener.resetSearch();
        currentPage = 1;
        Intent intent;
        intent = new Intent(getActivity(),
                SearchQueryService.class);
        // Copies all arguments, including the hashtag, into the service request.
        intent.putExtras(getArguments());
        ServiceScheduler.getInstance().launchService(
                new IntentRequest(intent, 5, false));

    }

    @Override
    public String getLogTag() {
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
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        HashtagShoutDao dao = DB.imageInfoDao().getHashtagShoutDao();
        // Kept in the base class's cursorLoader field. The id and bundle are not used; the filter
        // comes from the arguments through buildQuery.
        cursorLoader = new HashtagShoutList(getActivity(), dao, buildQuery());
        return cursorLoader;
    }

    @Override
    public void onDataLoaded(Loader loader, Cursor cursor) {
        getShoutAdapter().hideFooterLoading();
        // Checked before setRefreshing(false) below clears the flag, otherwise finishRefresh would
        // never run. Unlike the other shout fragments, the base onDataLoaded is not called.
        if (refreshLayout.isRefreshing()) {
            scrollToTop();
        }
        RenlabexLog.logStart(TAG, "onLoadFinished");
        refreshLayout.setRefreshing(false);
        // Cursors from a loader with another id are not bound.
        if (loader.getId() == getLoaderId()) {
            bindCursor(cursor);
        }

    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's cursor so it stops reading the reset loader's data.
        getShoutAdapter().swapCursor(null);
    }

    @Override
    protected PreparedQuery<HashtagShout> buildQuery() {
        PreparedQuery<HashtagShout> query;
        query = DB.imageInfoDao().getHashtagShoutDao().buildFilteredQuery(getArguments());
        return query;
    }

    @Override
    protected void handleReloadIntent(final Intent intent) {
        Log.d(TAG, "handleReloadReceiver");
        // Broadcasts for other feeds, or with no feed extra, are ignored. Calling equals on the
        // constant keeps a null extra from throwing.
        if ("HASH_TAG_FEED".equals(intent
                .getStringExtra("addedRowsFeed"))) {
            refreshLayout.setRefreshing(false);
            listener.onSearchResults();
            // A missing count reads as 0 and takes the no-results branch.
            addedRows = intent.getIntExtra(
                    "addedRows", 0);
            Log.d(TAG, "added rows " + Integer.toString(addedRows));
            if (addedRows > 0) {
                if (!getShoutAdapter().shouldInfiniteScroll()) {
                    getShoutAdapter().setShouldInfiniteScroll(true);
                }
                restoreState(intent.getExtras());
                // Example: loadTop sets page 1, the reload it triggers makes it 2, and the next
                // loadOlder sends PAGE_NUMBER 2.
                currentPage++;
                Log.d(TAG, "current page number" + currentPage);

            } else {
                getShoutAdapter().hideFooterLoading();
                // Shown whenever a reload for this feed brings no new rows.
                Toast.makeText(getActivity(), "No hay m\u00e1s resultados", Toast.LENGTH_SHORT).show();


            }
        }
    }

    @Override
    public void refresh() {
        loadTop();
    }

    @Override
    public void loadOlder() {
        // The footer spinner shows even when no activity is attached and no request is sent.
        // onDataLoaded or an empty reload hides it again.
        getShoutAdapter().showFooterLoading();
        Log.d(TAG, "Load backward called");
        if (getActivity() != null) {
            Intent intent;
            intent = new Intent(getActivity(), SearchQueryBackwardService.class);
            intent.putExtra("PAGE_NUMBER", currentPage);
            // Arguments are merged after the page number, so a PAGE_NUMBER key in them would
            // replace it. newInstance sets only "hashtag".
            intent.putExtras(getArguments());
            // The fallback string affects only this log line.
            Log.d(TAG, "HASHTAG BEING PASSED: " + getArguments().getString("hashtag", "miami"));
            ServiceScheduler.getInstance().launchService(
                    new IntentRequest(intent, 5, false));

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a QuerySearchActivity host is accepted, and it is cast to SearchListener. Any other
        // context throws, so the fragment cannot attach elsewhere.
        if ((context instanceof QuerySearchActivity)) {
            listener = (SearchListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnQuerySubmitListener");
        }
    }

    /**
     * Callbacks the host implements: resetSearch before each new search, and onSearchResults when
     * a reload broadcast for this feed arrives.
     */
    public interface SearchListener {
        void resetSearch();

        void onSearchResults();
    }


}

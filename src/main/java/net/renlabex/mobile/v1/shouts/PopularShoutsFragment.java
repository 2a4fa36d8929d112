/*
 * Shows the popular shouts feed from a local table through a cursor loader, while background
 * services fetch new and older pages. loadTop requests the newest results and sets the page
 * counter to 1. A reload broadcast for this feed that reports added rows re-enables infinite
 * scroll, restores state from its extras and advances the counter, and loadOlder sends that
 * counter to the backward service. The swipe layout drives refresh, and onDataLoaded binds the
 * cursor only when the loader id matches.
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
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.cursor.ObservableDao;
import net.renlabex.mobile.v1.db.dao.PopularShoutDao;
import net.renlabex.mobile.v1.db.dao.ShoutDao;
import net.renlabex.mobile.v1.db.dto.PopularShout;
import net.renlabex.mobile.v1.media.UnitConverter;
import net.renlabex.mobile.v1.network.ServiceScheduler;
import net.renlabex.mobile.v1.sends.loader.PopularShoutLoader;
import net.renlabex.mobile.v1.services.PopularBackwardService;
import net.renlabex.mobile.v1.services.PopularRegService;
import net.renlabex.mobile.v1.utils.IntentRequest;

/**
 * Shouts populares
 */
public class PopularShoutsFragment extends GenericShoutFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Shouts populares: the feed is paged. loadTop restarts at page 1 and each reload that adds
     * rows moves to the next page.
     */
    private static final String TAG = PopularShoutsFragment.class.getSimpleName();

    @Override
    protected ObservableDao getDataSource() {
        return getDao();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onDataLoaded(loader, (Cursor) data);
    }

    public PopularShoutsFragment() {
        RenlabexLog.debugIfEnabled(TAG, "Creating");
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Restores state saved by the base class. handleReloadIntent applies the same restoreState
        // to the extras of a reload broadcast.
        restoreState(savedInstanceState);

    }


    @Override
    public void setupViews(LayoutInflater onSavedInstance, View view,
                           ViewGroup container) {
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.renlabex_toolbar_background);
        // setRefreshing is posted to the layout's queue, so the spinner turns on after view setup
        // finishes. onDataLoaded and handleReloadIntent turn it off.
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
        // Without an attached activity nothing is queued and currentPage keeps its value.
        if (getActivity() != null) {
            // Page counting restarts here. If this load adds rows, handleReloadIntent moves it to 2,
            // so the next loadOlder asks for PAGE_NUMBER 2, then 3, and so on.
            currentPage = 1;
            Intent intent = new Intent(getActivity(),
                    PopularRegService.class);
            ServiceScheduler.getInstance().launchService(
                    new IntentRequest(intent, 6, false));
        }
        Log.v(TAG, "End of scope");
    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    @Override
    public String getFeedName() {
        return "popularshouts";
    }


    @Override
    public int getLoaderId() {
        // Compared with loader.getId() in onDataLoaded; the public and hashtag fragments use
        // 32 and 33.
        return 31;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        PopularShoutDao dao = DB.imageInfoDao().getPopularShoutDao();
        // Stored in the base class's cursorLoader field. The id and bundle are ignored, and the
        // query has no filter.
        cursorLoader = new PopularShoutLoader(getActivity(), dao, buildQuery());
        return cursorLoader;
    }

    @Override
    public void onDataLoaded(Loader loader,
                                   Cursor cursor) {
        // Unlike the hashtag fragment, the base handling runs first, and then the footer and
        // spinner are cleared.
        super.onDataLoaded(loader, cursor);
        RenlabexLog.logStart(TAG, "onLoadFinished");
        getShoutAdapter().hideFooterLoading();
        refreshLayout.setRefreshing(false);
        // Cursors from a loader with another id are not bound.
        if (loader.getId() == getLoaderId()) {
            bindCursor(cursor);
        }

    }

    @Override
    public void onLoaderReset(Loader loader) {
        getShoutAdapter().swapCursor(null);
    }

    @Override
    protected PreparedQuery<PopularShout> buildQuery() {
        PreparedQuery<PopularShout> query;
        // No filter and no ordering are applied to the popular table query.
        query = DB.imageInfoDao().getPopularShoutDao()
                .buildFilteredQueryUnsorted(null);
        return query;
    }

    @Override
    protected boolean shouldPaginate() {
        return true;
    }

    protected ShoutDao<PopularShout> getDao() {
        return DB.imageInfoDao().getPopularShoutDao();
    }


    @Override
    protected int getRefreshInterval() {
        // Refresh period handed to the base class: 120 minutes, converted by UnitConverter.
        return UnitConverter.minutesToMillis(120);
    }

    @Override
    protected void handleReloadIntent(final Intent intent) {
        Log.d(TAG, "handleReloadReceiver");
        // Only broadcasts tagged for this feed count. Calling equals on the constant keeps a
        // missing extra from throwing.
        if ("POPULAR_FEED".equals(intent
                .getStringExtra("addedRowsFeed"))) {
            refreshLayout.setRefreshing(false);
            // A missing count reads as 0, which only hides the loading footer.
            addedRows = intent.getIntExtra(
                    "addedRows", 0);
            Log.d(TAG, "added rows " + Integer.toString(addedRows));
            if (addedRows > 0) {
                if (!getShoutAdapter().shouldInfiniteScroll()) {
                    getShoutAdapter().setShouldInfiniteScroll(true);
                }
                restoreState(intent.getExtras());
                // Example: after loadTop sets 1, two reloads with rows give 3, so the next
                // loadOlder asks for PAGE_NUMBER 3.
                currentPage++;
                Log.d(TAG, "current page number" + currentPage);
            } else {
                getShoutAdapter().hideFooterLoading();
            }
        }
    }


    /**
     * Pull-to-refresh entry registered in setupViews. It goes through refresh, so both paths end
     * in loadTop.
     */
    @Override
    public void onRefresh() {
        refresh();
    }

    @Override
    public void refresh() {
        Log.v(TAG, "On refresh pulled! from popular");
        loadTop();
        if (!refreshLayout.isRefreshing()) {
            Log.v(TAG, "Was not refreshing, load shouts");

        }
    }


    @Override
    public void loadOlder(){
        // The footer shows even without an attached activity, when no request is made.
        getShoutAdapter().showFooterLoading();
        Log.d(TAG, "Load backward called");
        if (getActivity() != null) {
            Intent intent;
            intent = new Intent(getActivity(), PopularBackwardService.class);
            // The backward service receives the page counted from loadTop and handleReloadIntent.
            intent.putExtra("PAGE_NUMBER", currentPage);

            // Unlike the hashtag fragment, no arguments are added; only the page number is sent.
            ServiceScheduler.getInstance().launchService(
                    new IntentRequest(intent, 4, false));

        }
    }


}

/*
 * Shows the public shouts feed from a local table through a cursor loader, with one service
 * fetching new shouts and another fetching older ones. Pull-to-refresh and refresh both call
 * loadTop, and loadOlder shows the loading footer and queues the backward request. When a reload
 * broadcast tagged for this feed reports added rows, it re-enables infinite scroll and restores
 * state from its extras; otherwise it hides the footer. Unlike the popular and hashtag feeds, no
 * page counter is kept or sent.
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
import net.renlabex.mobile.v1.db.dao.PublicShoutDao;
import net.renlabex.mobile.v1.db.dao.ShoutDao;
import net.renlabex.mobile.v1.db.dto.PublicShout;
import net.renlabex.mobile.v1.media.UnitConverter;
import net.renlabex.mobile.v1.network.ServiceScheduler;
import net.renlabex.mobile.v1.sends.loader.PublicShoutLoader;
import net.renlabex.mobile.v1.services.PublicBackwardService;
import net.renlabex.mobile.v1.services.PublicServiceRegular;
import net.renlabex.mobile.v1.utils.IntentRequest;

/**
 * Public shouts fragment.
 */
public class PublicShoutsFragment extends GenericShoutFragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = PublicShoutsFragment.class.getSimpleName();

    @Override
    protected ObservableDao getDataSource() {
        return getDao();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onDataLoaded(loader, (Cursor) data);
    }

    public PublicShoutsFragment() {
        RenlabexLog.debugIfEnabled(TAG, "Creating");
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Restores state saved by the base class. handleReloadIntent passes reload extras through
        // the same restoreState.
        restoreState(savedInstanceState);

    }


    @Override
    public void setupViews(LayoutInflater onSavedInstance, View view,
                           ViewGroup container) {
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.renlabex_toolbar_background);
        // Posted so the spinner turns on after the current setup. onDataLoaded and
        // handleReloadIntent turn it off.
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
        // With no attached activity nothing is queued. Unlike the popular feed, no page counter is
        // reset.
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(),
                    PublicServiceRegular.class);
            ServiceScheduler.getInstance().launchService(
                    new IntentRequest(intent, 13, false));
        }
    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    @Override
    public String getFeedName() {
        return "publicshouts";
    }


    @Override
    public int getLoaderId() {
        // Compared with loader.getId() in onDataLoaded; the popular and hashtag fragments
        // use 31 and 33.
        return 32;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        PublicShoutDao dao = DB.imageInfoDao().getPublicShoutDao();
        // Builds the same unfiltered query as buildQuery, but directly, with the null cast to the
        // Bundle type. The loader is kept in the base class's cursorLoader field.
        cursorLoader = new PublicShoutLoader(getActivity(), dao, dao.buildFilteredQuery((Bundle) null));
        return cursorLoader;
    }

    @Override
    public void onDataLoaded(Loader loader,
                                   Cursor cursor) {
        // Base handling runs first. Unlike the popular feed, the loading footer is not hidden
        // here.
        super.onDataLoaded(loader, cursor);
        RenlabexLog.logStart(TAG, "onLoadFinished");
        refreshLayout.setRefreshing(false);
        Log.d(TAG, "getIdLoader " + Integer.toString(getLoaderId()));
        Log.d(TAG, "loader.getId " + Integer.toString(loader.getId()));

        // Cursors from a loader with another id are logged above but not bound.
        if (loader.getId() == getLoaderId()) {
            bindCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        getShoutAdapter().swapCursor(null);
    }

    @Override
    protected PreparedQuery<PublicShout> buildQuery() {
        PreparedQuery<PublicShout> query;

        query = DB.imageInfoDao().getPublicShoutDao()
                .buildFilteredQuery((Bundle) null);

        return query;
    }



    @Override
    protected boolean shouldPaginate() {
        return true;
    }


    protected ShoutDao<PublicShout> getDao() {
        ShoutDao<PublicShout> dao = DB.imageInfoDao().getPublicShoutDao();
        return dao;
    }

    @Override
    protected int getRefreshInterval() {
        // Refresh period for the base class: 120 minutes, converted by UnitConverter.
        return UnitConverter.minutesToMillis(120);
    }





    @Override
    protected void handleReloadIntent(final Intent intent) {
        Log.d(TAG, "handleReloadReceiver");
        // Only broadcasts tagged for this feed are handled. Calling equals on the constant keeps a
        // missing extra from throwing.
        if ("PUBLIC_FEED".equals(intent
                .getStringExtra("addedRowsFeed"))) {
            refreshLayout.setRefreshing(false);
            // A missing count reads as 0, which only hides the footer.
            addedRows = intent.getIntExtra(
                    "addedRows", 0);
            Log.d(TAG, "added rows " + Integer.toString(addedRows));
            if (addedRows > 0) {
                if (!getShoutAdapter().shouldInfiniteScroll()) {
                    getShoutAdapter().setShouldInfiniteScroll(true);
                }
                // No page is advanced here, since loadOlder sends no page number.
                restoreState(intent.getExtras());
            } else {
                getShoutAdapter().hideFooterLoading();
            }
        }
    }

    /**
     * Registered as the swipe listener in setupViews. It goes through refresh to loadTop.
     */
    @Override
    public void onRefresh() {
        refresh();
    }

    @Override
    public void refresh() {
        Log.v(TAG, "Refresh Pressed from public");
        loadTop();
    }

    @Override
    public void loadOlder () {

        // Shown even when no activity is attached and nothing is queued.
        getShoutAdapter().showFooterLoading();
        Log.d(TAG, "Load backward called");
        if (getActivity() != null) {
            Intent intent;

            // No page number or arguments are added, so each backward request carries no extras.
            intent = new Intent(getActivity(), PublicBackwardService.class);

            ServiceScheduler.getInstance().launchService(
                    new IntentRequest(intent, 4, false));

        }

    }

}

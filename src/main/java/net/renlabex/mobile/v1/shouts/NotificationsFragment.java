/*
 * Shows notifications from the local Notification table without ads, building directly on
 * FragmentCallbacks rather than GenericShoutFragment. New items come from
 * NotificationForwardService, which loadTop and pull-to-refresh both start through
 * loadNewer(false); older items come from NotificationsBackwardService through loadOlder. Loader
 * 26 reads with buildOldestQuery, and onDataLoaded binds its cursor, settles the footer and calls
 * loadTop again if the base class flags a pending top refresh. Reload intents tagged
 * NOTIFICATIONS_FEED stop the spinner and either enable infinite scrolling or settle the footer.
 * The newest notification becomes stale after one hour.
 */
package net.renlabex.mobile.v1.shouts;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import net.renlabex.mobile.R;
import net.renlabex.mobile.adapters.NotificationsRecyclerViewCursorAdapter;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.cursor.DelegatingCursorAdapter;
import net.renlabex.mobile.v1.db.cursor.ObservableDao;
import net.renlabex.mobile.v1.db.dao.NotificationDao;
import net.renlabex.mobile.v1.db.dto.Notification;
import net.renlabex.mobile.v1.media.UnitConverter;
import net.renlabex.mobile.v1.loaders.feeds.NotificationCursorLoader;
import net.renlabex.mobile.v1.network.ServiceScheduler;
import net.renlabex.mobile.v1.services.NotificationForwardService;
import net.renlabex.mobile.v1.services.NotificationsBackwardService;
import net.renlabex.mobile.v1.utils.IntentRequest;
import net.renlabex.mobile.v1.utils.TimeUtils;

public class NotificationsFragment extends FragmentCallbacks
    implements SwipeRefreshLayout.OnRefreshListener {
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onDataLoaded(loader, (Cursor) data);
    }

    @Override
    public void setupViews(LayoutInflater inflater, View rootView, ViewGroup container) {
        Log.d("GenericCNotificationsFr", "On Generic CreateView");
        // Swipes go to onRefresh, which calls refresh and then loadNewer(false).
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.renlabex_toolbar_background);

        // Posted so the spinner is turned on in a later message, once the view is attached;
        // onDataLoaded or a NOTIFICATIONS_FEED reload turns it off.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
        getAdapter().showBothFooters();
    }

    /**
     * Does nothing, so this list never restores a scroll position by id.
     */
    @Override
    public void restoreScrollPosition(@NonNull String idToLook, Bundle data) { }

    @Override
    protected ObservableDao<Notification, Integer> getDataSource() {
        return DB.imageInfoDao().getNotificationDao();
    }

    @Override
    public int getLoaderId() {
        return 26;
    }

    @Override
    protected int getRefreshInterval() {
        // One hour, used by isDataStale as the age limit for the newest notification.
        return UnitConverter.hoursToMillis(1);
    }

    @Override
    protected boolean isDataStale() {
        try {
            ObservableDao dataSource = getDataSource();
            if (dataSource != null) {
                // Newest notification by created, descending; with no rows the method falls
                // through to false.
                final Notification topNotification = getDataSource().queryBuilder().orderBy(
                    "created", false).queryForFirst();
                if (topNotification != null) {
                    final String created = topNotification.getCreated();
                    // Example: a newest created 90 minutes ago gives an age above one hour and
                    // returns true, while 30 minutes returns false; the text must match yyyy-MM-dd
                    // HH:mm:ss in the default time zone.
                    final long millis =
                        TimeUtils.millisSince(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                                                                   Locale.getDefault()).parse
                                                  (created));
                    return millis > getRefreshInterval();
                }
            }
        } catch (SQLException | ParseException e) {
        }
        // A failed query or date parse also reaches this return, so unreadable data counts as
        // fresh.
        return false;
    }

    @Override
    protected DelegatingCursorAdapter<Notification> createAdapter() {
        // No ads manager is passed, so the list holds notifications only; the cursor stays null
        // until the loader's result is bound.
        return new NotificationsRecyclerViewCursorAdapter<Notification>(context, null, buildQuery(),
                                                                recyclerView);
    }

    private void loadNewer(boolean scrollTop) {
        // Without an attached activity there is no context for the Intent, so nothing is launched.
        if(getActivity() != null) {

            Intent intent = new Intent(getActivity(), NotificationForwardService.class);
            if(scrollTop) intent.putExtra("scrollTop", true);
            ServiceScheduler.getInstance().launchService(new IntentRequest(intent,
                                                                           2, false));
        }
    }

    @Override
    public void loadOlder() {
        // Shown before the activity check; updateFooter hides it when a load finishes or a reload
        // brings no rows.
        getAdapter().showFooterLoading();
        Log.d("GenericCNotificationsFr", "Load backward called");

        if(getActivity() != null) {

            Intent intent = new Intent(getActivity(), NotificationsBackwardService.class);

            ServiceScheduler.getInstance().launchService(new IntentRequest(intent,
                                                                           4, false));
        }
    }

    @Override
    public void onDataLoaded(Loader loader, Cursor data) {
        super.onDataLoaded(loader, data);
        RenlabexLog.logStart("GenericCNotificationsFr", "onLoadFinished");
        Log.d("GenericCNotificationsFr", "Loading finished");

        refreshLayout.setRefreshing(false);


        Log.d("GenericCNotificationsFr", "Loader.getId" + Integer.toString(loader.getId()));
        Log.d("GenericCNotificationsFr", "getIdLoader" + Integer.toString(getLoaderId()));

        // Only loader 26's cursor is bound; cursors from other loaders are ignored.
        if (loader.getId() == getLoaderId()) {

            bindCursor(data);
            updateFooter();
            if(pendingTopRefresh)
            {
                loadTop();
            }
        }
    }

    @Override
    public void loadTop() {
        // Takes the same path as refresh: the forward service fetches the newest items without a
        // forced scroll.
        loadNewer(false);
    }

    @Override
    protected void handleReloadIntent(Intent intent) {
        Log.d("GenericCNotificationsFr", "handling reload receiver");
        // Intents for other feeds skip the spinner and footer logic but still reach the scroll and
        // restore steps below.
        if("NOTIFICATIONS_FEED".equals(intent.getStringExtra("addedRowsFeed"))) {
            refreshLayout.setRefreshing(false);

            addedRows = intent.getIntExtra("addedRows", 0);
            Log.d("GenericCNotificationsFr", "Load backward called" + Integer.toString(addedRows));
            // Example: 3 added rows enable infinite scroll; 0 rows hide the footer spinner and
            // also disable the footer if footerPending was set.
            if (addedRows > 0) {
                if (!getAdapter().shouldInfiniteScroll()) {
                    getAdapter().setShouldInfiniteScroll(true);
                }

            } else {
                updateFooter();

            }
        }

        // Only an explicit true scrollTop extra scrolls the list to the top.
        if(intent.hasExtra("scrollTop") && intent.getBooleanExtra("scrollTop",
                                                                               false)) {
            scrollToTop();
        }

        restoreState((Bundle) null);
        reloadRequested = false;

    }

    private void updateFooter(){
        DelegatingCursorAdapter<Notification> adapter = getAdapter();
        // footerPending works once: it disables the footer and clears the flag, while the spinner
        // is hidden on every call.
        if (footerPending) {
            footerPending = false;
            adapter.setFooterEnabled(false);

        }

        adapter.hideFooterLoading();
    }

    @Override
    public String getTagName() {
        return "GenericCNotificationsFr";
    }

    @Override
    public String getFeedName() {
        return "fragmentnotifications";
    }

    @Override
    protected String getLogTag() {
        return "GenericCNotificationsFr";
    }
    @Override
    protected PreparedQuery<Notification> buildQuery
        () {
        // The adapter and the loader both read with buildOldestQuery, so they see the same rows.
        return DB.imageInfoDao().getNotificationDao().buildOldestQuery();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        NotificationDao fragmentDao =  DB.imageInfoDao().getNotificationDao();
        cursorLoader = new NotificationCursorLoader(getActivity(), fragmentDao, fragmentDao
            .buildOldestQuery());
        return cursorLoader;
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Unbinds through bindCursor(null) rather than swapping the adapter's cursor directly as
        // the shout feeds do.
        bindCursor(null);
    }



    @Override
    public void onRefresh() {
        refresh();
    }

    @Override
    public void refresh() {
        Log.v("GenericCNotificationsFr", "Pulled to refresh on notifications!");
        loadNewer(false);
    }
}

/*
 * Feed of one user's shouts, read from UserShoutDao with a query built from the fragment
 * arguments, which carry userId and/or userNick. loadTop and loadOlder pass those arguments to
 * UserRegularService and UserBackwardService; loadOlder also adds the page number. Reports return
 * through handleReloadIntent, and USER_INFO_RELOAD broadcasts through reloadReceiver, which
 * restarts the feed. Both paths use isReloadIntent to decide whether an intent concerns this user.
 * currentPage is reset by loadTop and advanced by reports that added rows.
 */
package net.renlabex.mobile.v1.shouts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.stmt.PreparedQuery;

import net.renlabex.mobile.R;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.cursor.ObservableDao;
import net.renlabex.mobile.v1.db.dao.ShoutDao;
import net.renlabex.mobile.v1.db.dao.UserShoutDao;
import net.renlabex.mobile.v1.db.dto.UserShout;
import net.renlabex.mobile.v1.loaders.shouts.UserShoutLoader;
import net.renlabex.mobile.v1.media.BroadcastHelper;
import net.renlabex.mobile.v1.network.ServiceScheduler;
import net.renlabex.mobile.v1.services.UserBackwardService;
import net.renlabex.mobile.v1.services.UserRegularService;
import net.renlabex.mobile.v1.utils.DisplayUtils;
import net.renlabex.mobile.v1.utils.IntentRequest;

public class UserShoutsFragment extends GenericShoutFragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = UserShoutsFragment.class.getSimpleName();

    /**
     * Restarts the feed for matching broadcasts; a fragment without arguments ignores them all.
     */
    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getArguments() != null && isReloadIntent(intent)) {
                UserShoutsFragment.this.loadTop();
            }
        }
    };

    @Override
    protected ObservableDao getDataSource() {
        return createDataSource();
    }

    /**
     * Accepts the SHOUTS_RELOAD action outright; otherwise matches the intent's userId or userNick
     * extras against the arguments. Returns false for a null intent, or for one with neither that
     * action nor extras.
     */
    private boolean isReloadIntent(Intent intent) {

        boolean isReloadIntent;

        if (intent != null && intent.getAction() != null && intent.getAction().equals("SHOUTS_RELOAD")) {
            isReloadIntent = true;
        } else if (intent != null && intent.getExtras() != null) {
            String actualUserId = intent.getExtras().getString("userId");
            String actualUserNick = intent.getExtras().getString("userNick");
            String expectedUserId = "";
            String expectedUserNick = "";
            // With no arguments both expected values stay empty, so neither comparison below can
            // match.
            Bundle expectedArgs = getArguments();
            if (expectedArgs != null) {
                expectedUserId = getArguments().getString("userId");
                // Example: arguments holding userNick @ann and no userId match extras holding
                // userNick ann, since @ signs are stripped from the expected nick only.
                expectedUserNick = getArguments().getString("userNick");
            }
            //If both whe have both userIds, we compare them
            //else, we use the expectedUserNick field if possible
            isReloadIntent =
                    (!TextUtils.isEmpty(expectedUserId) && !TextUtils.isEmpty(actualUserId)) ?
                    expectedUserId.equals(actualUserId) :
                    (!TextUtils.isEmpty(expectedUserNick) && !TextUtils.isEmpty(actualUserNick)) && actualUserNick.equals(DisplayUtils.stripAtSigns(expectedUserNick));

            // On a match carrying a userId, the received userId is written into the arguments. A fragment first
            // matched by nick then compares by id and forwards the id to the services.
            if (isReloadIntent && expectedArgs != null && !TextUtils.isEmpty(actualUserId)) {
                expectedArgs.putString("userId", actualUserId);
            }

        } else {
            isReloadIntent = false;
        }

        return isReloadIntent;
    }

    @Override
    public void setupViews(LayoutInflater inflater, View view, ViewGroup container) {
        // Unlike the trending feed, this fragment looks up the swipe container itself from the
        // inflated view before configuring it.
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.renlabex_toolbar_background);
        getShoutAdapter().showBothFooters();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        restoreState(savedInstanceState);
    }

    @Override
    public void refresh() {
        loadTop();
    }

    @Override
    public void onDataLoaded(android.support.v4.content.Loader loader, Cursor cursor) {
        super.onDataLoaded(loader, cursor);
        RenlabexLog.logStart(TAG, "onLoadFinished");
        refreshLayout.setRefreshing(false);

        // A cursor from a loader with any other id shows the empty state instead of being bound.
        if (loader.getId() == getLoaderId()) {
            bindCursor(cursor);
        } else {
            showEmpty();
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) {
        getShoutAdapter().swapCursor(null);
    }

    @Override
    protected PreparedQuery<UserShout> buildQuery() {
        // The filter is taken from the arguments each time, so a userId written into them by
        // isReloadIntent affects every query built afterwards.
        return DB.imageInfoDao().getUserShoutDao().buildFilteredQuery(getArguments());
    }

    @Override
    protected void handleReloadIntent(Intent intent) {
        // Reports that fail the user match are only logged; the spinner and page counter stay
        // untouched.
        if (isReloadIntent(intent)) {
            Log.d(TAG, "HandleReloadReceiver");
            refreshLayout.setRefreshing(false);
            addedRows = intent.getIntExtra("addedRows", 0);
            Log.d(TAG, "Added rows " + Integer.toString(addedRows));
            if (addedRows > 0) {
                Log.d(TAG, "Refreshing loader rows: " + addedRows);
                if (!getShoutAdapter().shouldInfiniteScroll()) {
                    getShoutAdapter().setShouldInfiniteScroll(true);
                }
                // Example: loadTop sets page 1, a report of 15 added rows makes it 2, and the next
                // loadOlder sends PAGE_NUMBER 2.
                ++currentPage;
                Log.d(TAG, "Current page number: " + currentPage);
            } else {
                getShoutAdapter().hideFooterLoading();
            }
            // Runs after every matching report, whether or not rows were added.
            restoreState((Bundle)null);
        } else {
            Log.d(TAG, "Should not reload");
        }
    }

    @Override
    protected void registerReloadReceiver() {
        super.registerReloadReceiver();
        // Adds a second receiver for USER_INFO_RELOAD alongside the one the base class registers.
        BroadcastHelper.register(getActivity(), reloadReceiver, "USER_INFO_RELOAD");
    }

    @Override
    protected void unregisterReloadReceiver() {
        super.unregisterReloadReceiver();
        // Removes the same receiver instance registered above, so the two overrides need to be
        // called in pairs.
        BroadcastHelper.unregister(getActivity(), reloadReceiver);
    }

    @Override
    public String getFeedName() {
        return "usershouts";
    }

    @Override
    public int getLoaderId() {
        // onDataLoaded binds a cursor only from a loader with this id.
        return 34;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        UserShoutDao dao = DB.imageInfoDao().getUserShoutDao();
        // The loader's filter reflects the arguments as they stand when the loader is created.
        cursorLoader = new UserShoutLoader(getActivity(), dao, buildQuery());
        return cursorLoader;
    }

    protected ShoutDao<UserShout> createDataSource() {
        return DB.imageInfoDao().getUserShoutDao();
    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    @Override
    public void loadTop() {

        // Restarts paging, then sends the user arguments to the regular service as intent extras.
        currentPage = 1;
        Intent intent = new Intent(getActivity(), UserRegularService.class);
        intent.putExtras(getArguments());
        ServiceScheduler.getInstance().launchService(new IntentRequest(intent, 9, false));
    }

    @Override
    public void loadOlder() {
        // The footer spinner remains until a matching report arrives; handleReloadIntent hides it
        // when no rows were added.
        getShoutAdapter().showFooterLoading();
        Log.d(TAG, "Load backward called");
        if (getActivity() != null) {

            Intent userIntent = new Intent(getActivity(), UserBackwardService.class);
            userIntent.putExtra("PAGE_NUMBER", currentPage);
            // The arguments are merged in after PAGE_NUMBER, so an argument with that same key
            // would overwrite it.
            userIntent.putExtras(getArguments());
            ServiceScheduler.getInstance().launchService(new IntentRequest(userIntent, 9, false));
        }
    }

    @Override
    public void onRefresh() {
        refresh();
    }


}

/*
 * Base for feed list fragments that show a cursor from a loader in a RecyclerView with
 * pull-to-refresh. onCreateView builds the list, layout manager, adapter and refresh layout, then
 * calls the subclass hooks setupAdapter, setupRecycler and setupViews, in that order.
 * onActivityCreated starts one loadTop through loadIfReady, and onStart may refresh stale data on
 * a background thread. Reload broadcasts reach handleReloadIntent only between onResume and
 * onPause. Results from other activities restart the loader through restoreState and can restore
 * the page and scroll position.
 */
package net.renlabex.mobile.v1.shouts;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.stmt.PreparedQuery;

import net.renlabex.mobile.R;
import net.renlabex.mobile.utils.PermissionCallback;
import net.renlabex.mobile.app.App;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.db.cursor.DelegatingCursorAdapter;
import net.renlabex.mobile.v1.db.cursor.ObservableDao;
import net.renlabex.mobile.v1.db.cursor.QueryCursorLoader;
import net.renlabex.mobile.v1.media.BroadcastHelper;
import net.renlabex.mobile.widget.CustomLayoutManager;

public abstract class FragmentCallbacks<T> extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    protected SwipeRefreshLayout refreshLayout;
    protected DelegatingCursorAdapter<T> adapter;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected PermissionCallback permissionListener;
    /**
     * Pages start at 1; onActivityResult sets this from the PAGE_NUMBER extra, which defaults to
     * 1.
     */
    protected int currentPage = 1;
    protected QueryCursorLoader<T> cursorLoader;
    /**
     * bindCursor resets lastPosition and lastOffset to 0, and remove or invalid results set
     * lastOffset to RecyclerView.NO_POSITION.
     */
    protected int lastPosition;
    protected int lastOffset;
    protected FragmentActivity context;
    /**
     * Keeps the empty view off for the first result: the first onDataLoaded only clears this flag,
     * and from the second call on each one enables the empty view.
     */
    protected boolean firstLoad = true;
    protected boolean refreshing = false;
    protected boolean autoRefresh = true;
    protected int addedRows;
    protected boolean footerPending;
    protected boolean pendingTopRefresh;
    protected boolean reloadRequested;

    /**
     * Makes loadIfReady call loadTop only once per fragment instance, even when its view is built
     * again.
     */
    private boolean initialized = false;

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts sent while paused are not
     * delivered.
     */
    protected BroadcastReceiver reloadReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            FragmentCallbacks.this.handleReloadIntent(intent);
        }
    };

    protected abstract ObservableDao<T, ?> getDataSource();
    public abstract String getFeedName();
    protected abstract void handleReloadIntent(Intent intent);
    protected abstract boolean isDataStale();
    protected abstract String getLogTag();
    public abstract int getLoaderId();
    protected abstract DelegatingCursorAdapter<T> createAdapter();
    public abstract void loadTop();
    public abstract void loadOlder();
    public abstract void refresh();
    public abstract void setupViews(LayoutInflater inflater, View v, ViewGroup container);
    protected abstract int getRefreshInterval();
    protected abstract PreparedQuery<T> buildQuery();
    public abstract void restoreScrollPosition(@NonNull String id, Bundle extras);

    public String getTagName() {
        return getLogTag();
    }

    protected void setupAdapter(DelegatingCursorAdapter<T> adapter) {
    }

    protected void setupRecycler(RecyclerView view) {
    }

    public int getPageNumber() {
        return currentPage;
    }

    public void setPage(int page) {
        this.currentPage = page;
    }

    public DelegatingCursorAdapter<T> getAdapter(){
        return adapter;
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        onDataLoaded(loader, data);
    }

    public void onDataLoaded(Loader<Cursor> loader, Cursor data) {
        if (firstLoad)
            firstLoad = false;
        else
            getAdapter().enableEmptyView(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a FragmentActivity; this field is what onCreateView hands to the layout
        // manager.
        this.context = (FragmentActivity)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(getLogTag(), "On Parent Create view");
        RenlabexLog.logStart(getTagName(), "onCreateView");
        View v = inflater.inflate(getLayoutId(), container, false);

        recyclerView = (RecyclerView)v.findViewById(R.id.ptr_shout_list);
        layoutManager = new CustomLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter is given its activity and fragment before initDelegates, and the subclass
        // setupAdapter hook runs after that.
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);

        adapter.setActivity(getActivity());
        adapter.setFragment(this);
        adapter.initDelegates();

        setupAdapter(adapter);

        App.tintOverscrollEffect();

        refreshLayout = (SwipeRefreshLayout)v.findViewById(R.id.swipe_container);
        refreshLayout.setColorSchemeResources(R.color.renlabex_toolbar_background);

        setupRecycler(recyclerView);

        // Runs last, so subclasses already have recyclerView, adapter and refreshLayout set.
        setupViews(inflater, v, container);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadIfReady();
    }

    @Override
    public void onStart() {
        super.onStart();

        // isDataStale and loadTop run off the main thread here; shouldAutoRefresh returns false
        // unless overridden, so by default nothing loads.
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                if(shouldAutoRefresh() && isDataStale()){
                    loadTop();
                }
            }
        });
        task.start();
    }

    public void setPermissionCallback(PermissionCallback listener){
        permissionListener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();
        // adapter is set in onCreateView, which runs before onResume; this rebinds the visible
        // rows.
        adapter.notifyDataSetChanged();
        registerReloadReceiver();
    }

    @Override
    public void onPause(){
        super.onPause();
        unregisterReloadReceiver();
    }

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        // On RESULT_OK the loader is restarted with the result's extras as its arguments, the page
        // comes from PAGE_NUMBER, and scroll is restored only for a non-empty id.
        if(resultCode == Activity.RESULT_OK){
            restoreState(data != null ? data.getExtras() : null);

            if(data != null){
                String id = data.getStringExtra("id");
                Bundle extras = data.getExtras();
                setPage(data.getIntExtra("PAGE_NUMBER", 1));
                if(!TextUtils.isEmpty(id)){
                    restoreScrollPosition(id, extras);
                }
            }
        } else if (resultCode == 1) {
            if (data.getAction().equals("REMOVE_SHOUT")) {
                lastOffset = RecyclerView.NO_POSITION;
                restoreState(null);
            } else if (data.getAction().equals("INVALID_SHOUT")) {
                lastOffset = RecyclerView.NO_POSITION;
                restoreState(null);
            }
        }
    }

    protected void bindCursor(Cursor cursor) {
        adapter.changeCursor(cursor);
        // A new cursor puts the saved scroll back at the top.
        lastPosition = 0;
        lastOffset = 0;
    }

    public void scrollToTop(){
        // The Handler is tied to the calling thread's looper, and posting defers the scroll until
        // after work already queued there, such as a pending layout.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (recyclerView != null) {
                    recyclerView.scrollToPosition(0);
                }
            }
        });
    }

    public void loadMore() {
        // shouldPaginate returns true by default, so subclasses can turn older-page loading off.
        if (shouldPaginate())
            loadOlder();
    }

    public void onFooterClicked() {
        scrollToTop();
    }

    protected void showEmpty() {
        adapter.enableEmptyView(true);
        // Clearing the cursor removes every row so only the empty view is left.
        adapter.swapCursor(null);
    }

    protected boolean shouldPaginate() {
        return true;
    }

    protected void registerReloadReceiver(){
        // Both actions use one receiver, so the single unregister call in unregisterReloadReceiver
        // removes both.
        BroadcastHelper.register(getActivity(), reloadReceiver, "SHOUTS_RELOAD");
        BroadcastHelper.register(getActivity(), reloadReceiver, "NOTIFICATIONS_RELOAD");
    }

    protected void unregisterReloadReceiver(){
        BroadcastHelper.unregister(getActivity(), reloadReceiver);
    }

    protected void restoreState(Bundle data){
        // Restarts the loader for this id with data as its arguments; the new cursor arrives
        // through onLoadFinished.
        getActivity().getSupportLoaderManager().restartLoader(getLoaderId(), data, this);
    }

    protected boolean shouldAutoRefresh(){
        return false;
    }

    public void loadIfReady(){
        // Does nothing until an activity is attached; the flag is set before loadTop so later
        // calls do nothing.
        if (getActivity() != null && !initialized) {
            initialized = true;
            loadTop();
        }
    }

    protected int getLayoutId(){
        // Subclasses can override this to use a different list layout; onCreateView inflates
        // whatever it returns.
        Log.d(getLogTag(), "Getting list layout");
        return R.layout.shout_list;
    }

}

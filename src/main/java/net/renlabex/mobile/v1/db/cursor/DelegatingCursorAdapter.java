/*
 * Binds the rows of a database-backed list to a RecyclerView by forwarding view creation, binding,
 * updating and view-type lookup to one AdapterDelegatesManager. initDelegates registers a footer
 * delegate with that manager. The RecyclerView's scroll events go to every delegate whose
 * watchScroll() is true. Binding a row near the end asks the fragment to load more, and this
 * happens once until setShouldInfiniteScroll(true) re-arms it. Callers must set the activity and
 * the fragment before initDelegates, and initDelegates must run before any footer method, because
 * those methods read footerDelegateAdapter.
 */
package net.renlabex.mobile.v1.db.cursor;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ViewGroup;

import com.facebook.ads.NativeAdsManager;
import com.j256.ormlite.stmt.PreparedQuery;

import net.renlabex.mobile.adapters.AdapterDelegate;
import net.renlabex.mobile.adapters.AdapterDelegatesManager;
import net.renlabex.mobile.adapters.RecyclerViewCursorAdapter;
import net.renlabex.mobile.adapters.adapterdelegates.FooterDelegateAdapter;
import net.renlabex.mobile.adapters.adapterdelegates.shouts.AbsShoutsAdapterDelegate;
import net.renlabex.mobile.v1.shouts.FragmentCallbacks;

public abstract class DelegatingCursorAdapter<T> extends RecyclerViewCursorAdapter<T> {
    private static final String TAG = "RecyclerViewDA";
    /**
     * View-type ids returned by getFooterType and getEmptyViewType. The footer delegate is built
     * with VIEW_FOOTER, so its id matches what getFooterType reports.
     */
    protected static final int VIEW_FOOTER = 2;
    protected static final int VIEW_EMPTY = 3;

    protected FooterDelegateAdapter<T> footerDelegateAdapter;
    private boolean showEmptyView = false;

    protected FragmentCallbacks<T> fragment;
    private FragmentActivity activity;

    protected boolean footerEnabled = true;
    protected AdapterDelegatesManager<T> delegatesManager;

    /**
     * Gate for infinite scroll. bindView clears it when it requests loadMore, so later binds near
     * the end don't repeat the request while that load is pending.
     */
    private boolean shouldInfiniteScroll = true;

    /**
     * Reads activity and fragment at call time, so setActivity and setFragment must come first. A
     * later setFragment does not reach the footer delegate.
     */
    public void initDelegates(){
        footerDelegateAdapter = new FooterDelegateAdapter<>(activity, VIEW_FOOTER);
        footerDelegateAdapter.setFragment(this.fragment);
        delegatesManager.addDelegate(footerDelegateAdapter);
    }

    public DelegatingCursorAdapter(Context context, Cursor cursor, PreparedQuery<T> query, RecyclerView recyclerView, NativeAdsManager nativeAdsManager) {
        super(context, cursor, query, nativeAdsManager);
        delegatesManager = new AdapterDelegatesManager<>();

        // The listener is attached once in the constructor but looks up the delegates on every
        // scroll, so delegates added afterwards still receive events.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Only delegates whose watchScroll() returns true get onScrolled; the others are
                // skipped.
                SparseArrayCompat<AdapterDelegate<T>> delegates = delegatesManager.getDelegates();

                int delegatesCount = delegates.size();

                for (int i = 0; i < delegatesCount; i++) {
                    AdapterDelegate<T> delegate = delegates.valueAt(i);
                    if (delegate.watchScroll()) {
                        delegate.onScrolled(recyclerView, dx, dy);
                    }
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return delegatesManager.onCreateViewHolder(parent, viewType);
    }

    public void addDelegate(AbsShoutsAdapterDelegate delegate) {
        delegatesManager.addDelegate(delegate, true);
    }

    @Override
    protected void updateView(Context context, RecyclerView.ViewHolder holder) {
        delegatesManager.onUpdateViewHolder(holder);
    }

    @Override
    protected void bindView(Context context, RecyclerView.ViewHolder holder, int position, T model) {
        Log.d(TAG, "item count: " + Integer.toString(this.getItemCount()));

        delegatesManager.onBindViewHolder(model, position, holder);

        fragment.getClass().getSimpleName();

        // Fires when seven or fewer items remain counted from this position. With getItemCount()
        // at 30, binding position 23 gives 7 and calls loadMore, while position 22 gives 8 and
        // does not.
        if (this.getItemCount() - position <= 7 && shouldInfiniteScroll) {
            Log.d(TAG, "Loading more...");
            shouldInfiniteScroll = false;
            fragment.loadMore();
        }
    }

    public boolean shouldInfiniteScroll() {
        return shouldInfiniteScroll;
    }

    public void setShouldInfiniteScroll(boolean shouldInfiniteScroll) {
        this.shouldInfiniteScroll = shouldInfiniteScroll;
    }

    /**
     * Refreshes the whole list, because changing the flag changes what isFooterEnabled reports.
     */
    public void setFooterEnabled(boolean footerEnabled) {
        this.footerEnabled = footerEnabled;
        notifyDataSetChanged();
    }

    public FragmentActivity getActivity() {
        return activity;
    }

    public void setActivity(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Only stores the flag. Unlike setFooterEnabled, it does not notify the adapter.
     */
    public void enableEmptyView(boolean enable) {
        this.showEmptyView = enable;
    }

    public boolean showEmptyView() {
        return showEmptyView;
    }

    @Override
    protected int getFooterType() {
        return VIEW_FOOTER;
    }

    @Override
    protected int getEmptyViewType() {
        return VIEW_EMPTY;
    }

    @Override
    public int getItemViewType(T item, int position) {
        return delegatesManager.getItemViewType(item, position);
    }

    /**
     * No header row: both header hooks return false for every position.
     */
    @Override
    protected boolean hasHeaderView() {
        return false;
    }

    @Override
    protected boolean isHeaderViewHolder(int position) {
        return false;
    }

    @Override
    public boolean isFooterEnabled() {
        return footerEnabled;
    }

    public void setFragment(FragmentCallbacks<T> fragment) {
        this.fragment = fragment;
    }

    /**
     * Does nothing while the footer is disabled. showFooterLoading and hideFooterLoading switch
     * the spinner and enableGoToHeaven in opposite directions.
     */
    public void showFooterLoading() {
        if (footerEnabled) {
            footerDelegateAdapter.enableSpinner(true);
            footerDelegateAdapter.enableGoToHeaven(false);
        }
    }

    public void hideFooterLoading() {
        if (footerEnabled) {
            footerDelegateAdapter.enableSpinner(false);
            footerDelegateAdapter.enableGoToHeaven(true);
        }
    }

    /**
     * hideBothFooters and showBothFooters ignore footerEnabled and act on the footer delegate
     * directly.
     */
    public void hideBothFooters(){
        footerDelegateAdapter.disableFooter();
    }

    public void showBothFooters(){
        footerDelegateAdapter.enableFooter();
    }
}

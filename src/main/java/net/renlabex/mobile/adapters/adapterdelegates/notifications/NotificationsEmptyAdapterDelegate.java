/*
 * Shows the placeholder row for an empty notifications list. The empty view's visibility follows
 * the adapter's showEmptyView(), both when the holder is created and on each update. Because of
 * that, one row can switch between shown and hidden as the list changes. adapter must be a
 * DelegatingCursorAdapter, or the cast fails.
 */
package net.renlabex.mobile.adapters.adapterdelegates.notifications;

import android.content.Context;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import net.renlabex.mobile.R;
import net.renlabex.mobile.v1.db.cursor.DelegatingCursorAdapter;
import net.renlabex.mobile.v1.db.dto.Notification;

public class NotificationsEmptyAdapterDelegate<T extends Notification> extends AbsNotificationsAdapterDelegate<T> {

    public NotificationsEmptyAdapterDelegate(FragmentActivity activity, int viewType) {
        super(activity, viewType);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.notifications_none, parent, false);
        EmptyViewHolder emptyViewHolder = new EmptyViewHolder(view);
        boolean showEmpty = ((DelegatingCursorAdapter) adapter).showEmptyView();
        // INVISIBLE rather than GONE keeps the row's space reserved even while nothing is shown.
        emptyViewHolder.emptyView.setVisibility(showEmpty ? View.VISIBLE : View.INVISIBLE);
        return emptyViewHolder;
    }

    @Override
    public void onUpdateViewHolder(@NonNull RecyclerView.ViewHolder holder) {
        super.onUpdateViewHolder(holder);
        EmptyViewHolder emptyViewHolder = (EmptyViewHolder) holder;
        boolean showEmpty = ((DelegatingCursorAdapter) adapter).showEmptyView();
        emptyViewHolder.emptyView.setVisibility(showEmpty ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public boolean isSpecialType() {
        return true;
    }

    static class EmptyViewHolder extends RecyclerView.ViewHolder {
        private final View emptyView;

        public EmptyViewHolder(View itemView) {
            super(itemView);
            this.emptyView = itemView.findViewById(R.id.empty_view);

            // Sizes the empty view to the display height minus two action bar heights, with width
            // matching the parent. For example, a 1920 px display with a 112 px action bar gives
            // 1920 - 224 = 1696 px.
            WindowManager wm = (WindowManager) itemView.getContext().getSystemService(Context.WINDOW_SERVICE);
            Point size = new Point();
            int width;
            int height;
            wm.getDefaultDisplay().getSize(size);
            width = ViewGroup.LayoutParams.MATCH_PARENT;
            height = (int) (size.y - 2 * itemView.getContext().getResources().getDimension(R.dimen.abc_action_bar_default_height_material));
            emptyView.setLayoutParams(new RecyclerView.LayoutParams(width, height));
        }

    }
}

/*
 * Supplies the special row shown in place of shouts when the list is empty or loading. On creation
 * and on each update, the empty view is visible or invisible according to the adapter's
 * showEmptyView. The holder sizes that view to the screen height minus two action bar heights, so
 * it fills the area below the bars.
 */
package net.renlabex.mobile.adapters.adapterdelegates.shouts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import net.renlabex.mobile.R;
import net.renlabex.mobile.adapters.ShoutRecyclerViewCursorAdapter;
import net.renlabex.mobile.v1.db.dto.AbstractShout;

public class ShoutEmptyAdapterDelegate<T extends AbstractShout> extends AbsShoutsAdapterDelegate<T> {


    public ShoutEmptyAdapterDelegate(FragmentActivity activity, int loadingType) {
        super(activity, loadingType);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        EmptyViewHolder viewHolder = new EmptyViewHolder(getActivity().getLayoutInflater().inflate(R.layout.emptylist_loading, parent, false));
        // adapter must be a ShoutRecyclerViewCursorAdapter, or this cast throws
        // ClassCastException.
        boolean showEmptyView = ((ShoutRecyclerViewCursorAdapter) adapter).showEmptyView();
        // INVISIBLE rather than GONE keeps the row's full height while hidden.
        viewHolder.emptyView.setVisibility(showEmptyView ? View.VISIBLE : View.INVISIBLE);
        return viewHolder;
    }

    @Override
    public void onUpdateViewHolder(@NonNull RecyclerView.ViewHolder holder) {
        super.onUpdateViewHolder(holder);
        EmptyViewHolder viewHolder = (EmptyViewHolder) holder;
        boolean showEmptyView = ((ShoutRecyclerViewCursorAdapter) adapter).showEmptyView();
        viewHolder.emptyView.setVisibility(showEmptyView ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public boolean isSpecialType() {
        return true;
    }

    static class EmptyViewHolder extends RecyclerView.ViewHolder {

        private final View emptyView;
        private final View emptyListText;


        public EmptyViewHolder(View view) {
            super(view);
            emptyView = view.findViewById(R.id.emptylist_view);

            WindowManager mWindowManager = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
            Point displaysize = new Point();
            mWindowManager.getDefaultDisplay().getSize(displaysize);

            int screenHeight = displaysize.y;

            Resources resources = view.getContext().getResources();

            float actionBar = (resources.getDimension(R.dimen.abc_action_bar_default_height_material));

            // For example, a 1920 px screen with a 112 px action bar gives 1920 − 224 = 1696; the
            // int cast drops any fraction.
            int totalHeight = (int) (screenHeight - actionBar*2);

            // -1 is MATCH_PARENT, so the view spans the list width at the computed height.
            emptyView.setLayoutParams(new RecyclerView.LayoutParams(-1, totalHeight));

            emptyListText = view.findViewById(R.id.emptylist_text);

        }

    }
}

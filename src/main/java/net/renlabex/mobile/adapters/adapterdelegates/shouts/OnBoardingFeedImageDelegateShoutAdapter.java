package net.renlabex.mobile.adapters.adapterdelegates.shouts;

import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import net.renlabex.mobile.R;
import net.renlabex.mobile.adapters.ShoutRecyclerViewCursorAdapter;
import net.renlabex.mobile.v1.db.dto.AbstractShout;

/**
 * Header row of the onboarding feed. Its image depends on the adapter's empty state, not on the
 * item.
 */
public class OnBoardingFeedImageDelegateShoutAdapter<T extends AbstractShout> extends AbsShoutsAdapterDelegate<T> {

    public static final String TAG = "OnBoardingSuggestions";

    /**
     * Contructor del delegate.
     *
     * @param activity    La activity desde la cual es usada.
     * @param layoutResId Id del recurso del Layout.
     */
    public OnBoardingFeedImageDelegateShoutAdapter(FragmentActivity activity, int layoutResId) {
        super(activity, layoutResId );
    }

    @Override
    public boolean isSpecialType() {
        return true;
    }

    /**
     * Crea un nuevo ViewHolder del tipo que sea necesario.
     *
     * @param parent El ViewGroup padre en el cual se adjuntara este layout.
     * @return ViewHolder que representa el view
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {

        // INVISIBLE keeps the image's space when it is not shown, so the header keeps the same
        // height in both states.
        final OnBoardingImageViewHolder returnValue = new OnBoardingImageViewHolder(getActivity().getLayoutInflater().inflate(R.layout.onboarding_feed_image, parent, false));

        // Requires the adapter to be a ShoutRecyclerViewCursorAdapter, or this cast throws
        // ClassCastException.
        ShoutRecyclerViewCursorAdapter adapter = (ShoutRecyclerViewCursorAdapter)this.adapter;
        final boolean showEmptyView = adapter.showEmptyView();
        returnValue.onBoardingHeaderImage.setVisibility(showEmptyView ? View.VISIBLE : View.INVISIBLE);
        return returnValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBindViewHolder(@NonNull T item, int position, @NonNull RecyclerView.ViewHolder viewHolder) {
    }

    /**
     * Updates the header image visibility of the view holder.
     *
     * @param viewHolder The view holder to update.
     */
    @Override
    public void onUpdateViewHolder(@NonNull RecyclerView.ViewHolder viewHolder) {
        super.onUpdateViewHolder(viewHolder);

        // Works only with holders built by this delegate's onCreateViewHolder.
        final OnBoardingImageViewHolder returnValue = (OnBoardingImageViewHolder)viewHolder;
        ShoutRecyclerViewCursorAdapter adapter = (ShoutRecyclerViewCursorAdapter)this.adapter;
        final boolean showEmptyView = adapter.showEmptyView();

        // Same rule as at creation, so the image follows showEmptyView whenever the adapter
        // refreshes this holder.
        returnValue.onBoardingHeaderImage.setVisibility(showEmptyView ? View.VISIBLE : View.INVISIBLE);
    }

    private class OnBoardingImageViewHolder extends RecyclerView.ViewHolder {

        private final View onBoardingHeaderImage;

        public OnBoardingImageViewHolder(View itemView) {
            super(itemView);
            onBoardingHeaderImage = itemView.findViewById(R.id.onboarding_header_image);
        }
    }

}

/*
 * Lists trending topic strings, one hashtag text per row, all of a single view type. Taps on a
 * row's hashtag root are reported to the listener given in the constructor as the row's adapter
 * position, and getItem maps that position back to the topic string.
 */
package net.renlabex.mobile.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.renlabex.mobile.R;

public class TrendingTopicsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final static String TAG = TrendingTopicsAdapter.class.getSimpleName();

    public final static int TYPE_UNKNOWN = 0;
    public final static int TYPE_NORMAL = 1;

    private OnItemClickListener _clickListener;

    private List<String> trendingTopics;

    public TrendingTopicsAdapter(List<String> trendingTopics, OnItemClickListener mClickListener) {
        this.trendingTopics = trendingTopics;
        this._clickListener = mClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType returns TYPE_UNKNOWN only for positions at or past the list size, and
        // the RecyclerView never asks for those while getItemCount equals that size. Any other
        // type throws here.
        if (viewType == TYPE_NORMAL) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.trending_topic_item, parent, false);
            return new TrendingTopicViewHolder(view);
        } else {
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        Log.d(TAG, "Position" + position + "/" + getItemCount());

        if (holder instanceof TrendingTopicViewHolder) {
            TrendingTopicViewHolder userHolder = (TrendingTopicViewHolder) holder;

            // position is within the list, because getItemCount is the list size.
            String item = this.trendingTopics.get(position);

            userHolder.hashtag.setText(item);
        }

    }

    public Object getItem(int location) {
        return trendingTopics.get(location);
    }

    @Override
    public int getItemCount() {
        return trendingTopics.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position >= trendingTopics.size()) return TYPE_UNKNOWN;
        else return TYPE_NORMAL;
    }

    public class TrendingTopicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final View hashtagRoot;
        private final TextView hashtag;

        public TrendingTopicViewHolder(View view) {
            super(view);
            hashtag = (TextView) view.findViewById(R.id.hashtag);
            hashtagRoot = view.findViewById(R.id.hashtag_root);
            // The click is attached to the hashtag_root view, not the whole item view, so only
            // taps inside it reach the listener.
            hashtagRoot.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (_clickListener != null) {
                // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the holder is
                // being removed or before layout, so listeners calling getItem should check for
                // that.
                _clickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }


    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

}

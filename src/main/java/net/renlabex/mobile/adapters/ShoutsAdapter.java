/*
 * Shows a list of popular shouts, inflating each row from a layout chosen by the caller, with the
 * shout's body in the username view and its creation time in the time view. Each bound row carries
 * its shout as the view tag. The adapter is every row's click listener and passes that tag on to
 * the registered item listener. add and remove edit the backing list and notify the RecyclerView
 * of the one position that changed.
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
import net.renlabex.mobile.v1.db.dto.PopularShout;

public class ShoutsAdapter extends RecyclerView.Adapter<ShoutsAdapter.ViewHolder> implements View.OnClickListener {

    /**
     * Layout resource inflated for every row, whatever the view type.
     */
    private int itemLayout;
    private OnRecyclerViewItemClickListener<PopularShout> itemClickListener;


    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView username;
        public TextView time;

        public ViewHolder(View v) {
            super(v);
            username = (TextView) v.findViewById(R.id.shout_username);
            time = (TextView) v.findViewById(R.id.shout_time);
        }

    }
    private List<PopularShout> items;

    public ShoutsAdapter(List<PopularShout> items, int itemLayout) {
        this.items = items;
        this.itemLayout = itemLayout;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(this.itemLayout, parent, false);
        // One listener instance serves all rows, and onClick tells them apart through the tag set
        // in onBindViewHolder.
        view.setOnClickListener(this);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PopularShout item = this.items.get(position);

        Log.d("On Bind View Holder", Integer.toString(position));

        // onClick reads this tag, so a row clicked before its first bind would yield a null shout.
        holder.itemView.setTag(item);

        holder.username.setText(item.getBody());
        holder.time.setText(item.getCreated());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onClick(final View v) {
        // Clicks are dropped while no listener is set, including after
        // setOnItemClickListener(null).
        if (itemClickListener != null) {
            PopularShout shout = (PopularShout) v.getTag();

            itemClickListener.onItemClick(v, shout);
        }
    }

    public void add(PopularShout item, int position) {
        // position must be in 0..size, otherwise List.add throws before any notification is sent.
        items.add(position, item);
        notifyItemInserted(position);
    }

    public void remove(PopularShout item) {
        // An item not in the list gives -1 here, and List.remove(-1) then throws. Because position
        // is an int, the index overload of remove is used, not the object overload.
        int position = items.indexOf(item);
        Log.d("Position removed:",Integer.toString(position));
        items.remove(position);
        notifyItemRemoved(position);
    }

    public void setOnItemClickListener(final OnRecyclerViewItemClickListener<PopularShout> listener) {
        this.itemClickListener = listener;
    }


}

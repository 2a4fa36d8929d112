/*
 * Renders shouts that carry no attachment. isForViewType claims items whose attachment
 * AttachmentHelper reports missing, and onCreateViewHolder inflates the same shout_list_item
 * layout that link shouts use. onBindViewHolder runs the base bind and then hides the
 * attachment-related views, leaving only what the base bind filled.
 */
package net.renlabex.mobile.adapters.adapterdelegates.shouts;

import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.renlabex.mobile.R;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.db.dto.AbstractShout;
import net.renlabex.mobile.v1.media.AttachmentHelper;

public class NormalShoutAdapterDelegate<T extends AbstractShout> extends AbsShoutsAdapterDelegate<T> {

    public static final String TAG = "NormalDelegateAdapter";


    public NormalShoutAdapterDelegate(FragmentActivity activity, int layoutResId) {
        super(activity, layoutResId);
    }

    /**
     * The parameter is typed AbstractShout rather than T, and the result depends only on the
     * attachment, never on the position.
     */
    @Override
    public boolean isForViewType(@NonNull AbstractShout item, int position) {
        return AttachmentHelper.isMissing(item.getAttachment());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent)
    {
        RenlabexLog.logStart(TAG, "getView");
        final RecyclerView.ViewHolder vHolder;
        LayoutInflater inflatter = getActivity().getLayoutInflater();

        // attachToRoot is false because RecyclerView adds the row itself, while the parent's
        // layout params still apply.
        final View cView = inflatter.inflate(R.layout.shout_list_item, parent, false);

        vHolder = new ShoutListViewHolder(cView);

        return vHolder;
    }


    @Override
    public void onBindViewHolder(@NonNull T item, int position, @NonNull RecyclerView.ViewHolder viewHolder)
    {
        super.onBindViewHolder(item, position,  viewHolder);

        final ShoutListViewHolder vHolder = (ShoutListViewHolder) viewHolder;

        // The shared layout holds link, image, GIF and video views; hiding them here means a shout
        // without an attachment shows none of them, even in a reused holder.
        vHolder.loadingPanel.setVisibility(View.GONE);
        vHolder.imgAttach.setImageDrawable(null);
        vHolder.imgAttach.setVisibility(View.GONE);
        vHolder.placeHolder.setVisibility(View.GONE);
        vHolder.gifOverlay.setVisibility(View.GONE);
        vHolder.progressBar.setVisibility(View.GONE);
        vHolder.linkAttachmentLayout.setVisibility(View.GONE);
        vHolder.videoOverlay.setVisibility(View.GONE);
        vHolder.gifContainer.setVisibility(View.GONE);
        vHolder.verticalLargeOverlay.setVisibility(View.GONE);

    }
}

/*
 * Renders shouts whose attachment is link-like. isForViewType picks these items, and
 * onCreateViewHolder inflates shout_list_item into a ShoutListViewHolder. onBindViewHolder then
 * works out the URL to show and open, clears the media views, and fills the link block. The
 * preview image comes from the shout's cached OG image when it has one; otherwise an OgImageTask
 * is started with this delegate as its TaskListener.
 */
package net.renlabex.mobile.adapters.adapterdelegates.shouts;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.apptentive.android.sdk.Apptentive;

import net.renlabex.mobile.R;
import net.renlabex.mobile.tasks.OgImageTask;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.types.AttachmentType;
import net.renlabex.mobile.v1.db.dto.AbstractShout;
import net.renlabex.mobile.v1.db.dto.Attachment;
import net.renlabex.mobile.v1.media.AttachmentHelper;
import net.renlabex.mobile.v1.utils.TaskListener;

public class LinkShoutAdapterDelegate<T extends AbstractShout>  extends AbsShoutsAdapterDelegate<T> implements TaskListener
{

    public static final String TAG = "LinkDelegateAdapter";

    public LinkShoutAdapterDelegate(FragmentActivity activity, int layoutResId) {
        super(activity, layoutResId);
    }

    @Override
    public boolean isForViewType(@NonNull T item, int position) {
        // A shout comes here only when AttachmentHelper judges its attachment link-like; other
        // delegates take the rest.
        return AttachmentHelper.isLinkLike(item.getAttachment());
    }



    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent)
    {
        RenlabexLog.logStart(TAG, "getView");
        final RecyclerView.ViewHolder vHolder;
        LayoutInflater inflatter = getActivity().getLayoutInflater();

        final View cView = inflatter.inflate(R.layout.shout_list_item, parent, false);

        vHolder = new ShoutListViewHolder(cView);

        return vHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull T item, int position, @NonNull RecyclerView.ViewHolder viewHolder)
    {

        // The base bind runs first, so the link-specific changes below are applied on top of it.
        super.onBindViewHolder(item, position,  viewHolder);

        final Attachment attachment = item.getAttachment();

        final ShoutListViewHolder vHolder = (ShoutListViewHolder) viewHolder;

        vHolder.linkAttachmentLayout.setVisibility(View.VISIBLE);

        final String attachmentTitle = attachment.getTitle();
        // A video whose URL contains .swf uses the shout's canonical URL instead. For example, a
        // video attachment pointing at clip.swf shows and opens the canonical link, while any
        // other attachment uses its own URL.
        String attachmentURL = AttachmentType.VIDEO.getValue().equals(attachment.getType()) && attachment.getUrl().contains(".swf") ? item.getCanonical() : attachment.getUrl();

        if (AttachmentType.VIDEO.getValue().equals(attachment.getType()) && attachment.getUrl().contains(".swf"))
        {
            attachmentURL = item.getCanonical();
            Log.d(".swf", String.valueOf(attachmentURL));
        }


        // A null or empty URL hides the link line instead of showing blank text.
        if (attachmentURL != null && attachmentURL.length() > 0)
        {
            // Only the displayed text drops the scheme; the full URL is still used below.
            String displayUrl = attachmentURL;
            if (displayUrl.startsWith("http://"))
                displayUrl = displayUrl.substring(7,  displayUrl.length());

            vHolder.linkAttachTitle.setText(displayUrl);
            vHolder.linkAttachTitle.setVisibility(View.VISIBLE);
        }
        else
        {
            vHolder.linkAttachTitle.setVisibility(View.GONE);
        }

        if (attachmentTitle != null && attachmentTitle.length() > 0)
        {
            vHolder.linkAttachDescription.setText(attachmentTitle);
            vHolder.linkAttachDescription.setVisibility(View.VISIBLE);
        }
        else
        {
            vHolder.linkAttachDescription.setVisibility(View.GONE);
        }

        Log.d("URL", String.valueOf(attachmentURL));

        // A reused holder may still show an image, overlay or spinner from an earlier bind, so
        // each one is cleared and hidden here.
        vHolder.imgAttach.setImageDrawable(null);
        vHolder.imgAttach.setVisibility(View.GONE);
        vHolder.imgAttachFull.setImageDrawable(null);
        vHolder.imgAttachFull.setVisibility(View.GONE);
        vHolder.gifOverlay.setVisibility(View.GONE);
        vHolder.verticalLargeOverlay.setVisibility(View.GONE);
        vHolder.videoOverlay.setVisibility(View.GONE);
        vHolder.progressBar.setVisibility(View.GONE);
        vHolder.placeHolder.setVisibility(View.GONE);
        vHolder.loadingPanel.setVisibility(View.GONE);

        // The error placeholder remains until an OG image is supplied.
        vHolder.linkImageLink.setImageResource(R.mipmap.attachment_placeholder_error);

        final String url = attachmentURL;

        vHolder.linkAttachmentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Apptentive.engage(getActivity(), "Open link (browser)");
                // The URL is worked out again at click time with the same .swf rule, and a null
                // URL makes the click do nothing.
                String attachmentURL = AttachmentType.VIDEO.getValue().equals(attachment.getType()) && attachment.getUrl().contains(".swf")
                                                ? item.getCanonical() : attachment.getUrl();
                if (attachmentURL == null)
                    return;

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(attachmentURL));
                getActivity().startActivity(browserIntent);

            }
        });

        // A cached OG image is shown at once; only without one is a task started.
        if (item.getOgLinkImage() != null) {
            vHolder.updateOgImagePhoto(position, item.getOgLinkImage());
        } else {

            // Picture attachments look up their image through the canonical URL, and the others
            // use the URL chosen above.
            String canonicalUrl = AttachmentType.PICTURE.getValue().equals(attachment.getType()) ? item.getCanonical() : url;

            new OgImageTask(mHandler, vHolder, position, this,  canonicalUrl).execute(item.getId());
        }

    }
}

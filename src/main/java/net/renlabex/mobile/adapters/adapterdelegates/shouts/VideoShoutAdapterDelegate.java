/*
 * Shows shout list rows whose attachment is a video and decides what a tap on the video does. The
 * adapter asks isForViewType to route video shouts here, onCreateViewHolder inflates the shared
 * shout row, and onBindViewHolder resets that row into its video state before loading a thumbnail.
 * The thumbnail is either shown at once from a known full URL or fetched by VideoThumbnailTask. A
 * tap goes through openShoutDetail: YouTube links open in the YouTube player or the browser, and
 * any other video falls back to the base class's detail screen.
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

import com.google.android.youtube.player.YouTubeStandalonePlayer;

import net.renlabex.mobile.R;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.task.VideoThumbnailTask;
import net.renlabex.mobile.v1.db.dto.AbstractShout;
import net.renlabex.mobile.v1.db.dto.Attachment;
import net.renlabex.mobile.v1.media.AttachmentHelper;
import net.renlabex.mobile.v1.media.VideoUtils;

public class VideoShoutAdapterDelegate<T extends AbstractShout> extends
        AbsShoutsAdapterDelegate<T> {

    private static final String TAG = "VideoDelegateAdapter";

    public VideoShoutAdapterDelegate(FragmentActivity activity, int triggerContentPosition) {
        super(activity, triggerContentPosition);
    }

    @Override
    public boolean isForViewType(@NonNull AbstractShout item, int position) {
        // Chooses this delegate from the attachment type alone, so the position argument plays no
        // part.
        return AttachmentHelper.isVideo(item.getAttachment());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The view is inflated with the parent for layout parameters but not attached, because the
        // RecyclerView attaches it itself.
        View view = inflater.inflate(R.layout.shout_list_item, parent, false);
        ShoutListViewHolder vh = new ShoutListViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull final T item, final int position,
            @NonNull RecyclerView.ViewHolder viewHolder) {
        // The base class binds first, and the video-specific state is applied on top afterwards.
        super.onBindViewHolder(item, position, viewHolder);
        final ShoutListViewHolder vh = (ShoutListViewHolder) viewHolder;
        Attachment attach = item.getAttachment();
        // A recycled holder may still show an image, a GIF, a link or another video from an
        // earlier row, so every part is reset to a known state before the new thumbnail arrives.
        vh.loadingPanel.setVisibility(View.VISIBLE);
        vh.imgAttach.setAdjustViewBounds(false);
        vh.imgAttach.setImageDrawable(null);
        vh.imgAttach.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The adapter position is passed as the alternative trigger position, so a tap on
                // the thumbnail opens this shout.
                openShoutDetail(position, item);
            }
        });
        vh.imgAttach.setVisibility(View.VISIBLE);

        vh.imgAttachFull.setImageDrawable(null);
        vh.imgAttachFull.setVisibility(View.GONE);

        vh.gifContainer.setVisibility(View.GONE);

        vh.progressBar.setVisibility(View.VISIBLE);
        vh.placeHolder.setVisibility(View.VISIBLE);
        vh.linkAttachmentLayout.setVisibility(View.GONE);
        vh.verticalLargeOverlay.setVisibility(View.GONE);
        vh.videoOverlay.setVisibility(View.GONE);
        // stop and clear the old video
        hideVideoView(vh);

        String fullUrl = item.getAttachmentFullUrl();
        // With no stored full URL, the thumbnail has to be derived from the attachment's original
        // URL by an asynchronous task that reports back through mHandler with this holder and
        // position. Otherwise the URL is already known and the thumbnail is drawn straight away.
        if (fullUrl == null || fullUrl.isEmpty()) {
            String origUrl = attach.getUrl();
            new VideoThumbnailTask(mHandler, vh, position, this).execute(item.getId(), origUrl,
                    fullUrl);
        } else {
            vh.fullImageUrl = fullUrl;
            vh.updateViewVideoThumbnail(position);
        }
        RenlabexLog.debugIfEnabled(TAG, "Video orig:" + attach.getUrl());
    }

    /**
     * Returns if the shout contains an youtube video on his attachment
     *
     * @return true or false
     */
    public boolean isYoutubeVideoShout(AbstractShout shout) {

        // A missing attachment or a null URL both count as not YouTube, so the caller never
        // dereferences a null URL on this path.
        if (shout.getAttachment() != null) {

            String url = shout.getAttachment().getUrl();

            if (url != null && VideoUtils.isYoutubeUrl(url)) {

                return true;
            }
        }

        return false;
    }

    @Override
    protected void openShoutDetail(int alternativeTriggerContentPosition, AbstractShout shout) {

        // An engagement event named "Play video" is sent to the Apptentive SDK on every tap,
        // whichever branch follows.
        com.apptentive.android.sdk.Apptentive.engage(getActivity(), "Play video");

        if (isYoutubeVideoShout(shout)) {

            Log.d(TAG, "Its a youtube Video");

            String url = shout.getAttachment().getUrl();

            if (VideoUtils.isYoutubeAppInstalled(getActivity())) {

                Log.d(TAG, "User has youtube installed");

                // Builds a standalone-player intent from the developer key in the string resources
                // and the video id taken from the URL. It starts at 0 ms with autoplay and
                // lightbox mode both on.
                Intent intent = YouTubeStandalonePlayer.createVideoIntent(getActivity(),
                                                                          getActivity()
                                                                                  .getResources()
                                                                                  .getString(R
                                                                                                     .string.YOUTUBE_DEV_KEY),
                                                                          VideoUtils.getYoutubeVideoId(
                                                                                  url),
                                                                          0, true, true);
                getActivity().startActivity(intent);
            } else {

                Log.d(TAG, "User DOESN't HAVE youtube installed");

                Log.d("URL", url);

                // Without the YouTube app, the raw URL is handed to any activity that can view it,
                // usually a browser.
                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                getActivity().startActivity(browser);
            }
        } else {

            // Videos that are not on YouTube keep the base class's detail behaviour.
            super.openShoutDetail(alternativeTriggerContentPosition, shout);
        }

    }

}

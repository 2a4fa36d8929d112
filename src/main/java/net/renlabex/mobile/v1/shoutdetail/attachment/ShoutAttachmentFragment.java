/*
 * Shows a shout's attachment on the detail screen in one of three ways: a text card for link-like
 * attachments, a tappable thumbnail for YouTube and Vimeo videos, or a single hyperlink for videos
 * from other hosts. onCreateView looks up the views from the inherited rootView and sizes the
 * placeholder to the image loader's detail bounds. updateViews reads the inherited shout's
 * attachment, classifies it through AttachmentHelper and VideoUtils, and picks which views are
 * visible through setViewVisibilities. Video thumbnails load asynchronously through Picasso. Its
 * callbacks and the thumbnail's click listener then take over: a YouTube tap opens the standalone
 * player, and a Vimeo tap opens an ACTION_VIEW intent.
 */
package net.renlabex.mobile.v1.shoutdetail.attachment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeStandalonePlayer;

import net.renlabex.mobile.R;
import net.renlabex.mobile.fragments.ShoutDetailFragment;
import net.renlabex.mobile.app.App;
import net.renlabex.mobile.v1.api.UserApi;
import net.renlabex.mobile.v1.media.AttachmentHelper;
import net.renlabex.mobile.v1.media.ImageLoader;
import net.renlabex.mobile.v1.media.LinkNavigator;
import net.renlabex.mobile.v1.media.VideoUtils;
import net.renlabex.mobile.v1.utils.AspectRatioImageView;

/**
 * Fragment used to show webs links.
 * Provides basic validation and click handling for supported video providers.
 **/
public class ShoutAttachmentFragment extends ShoutDetailFragment {

    private static final String TAG = ShoutAttachmentFragment.class.getSimpleName();

    private TextView linkTitle;

    private TextView linkDescription;

    /**
     * Image target for both YouTube and Vimeo thumbnails, whatever the provider.
     */
    private AspectRatioImageView youtubeThumbnail;

    /**
     * Holds the title and description text views; shown for link-like attachments and for videos
     * from hosts other than YouTube and Vimeo.
     */
    private LinearLayout linkLayout;

    /**
     * Container shown for either supported video provider; it carries the click listener that
     * starts playback.
     */
    private FrameLayout youtubeThumbnailLayout;

    private RelativeLayout progressBar;

    private ImageView attachmentPlaceholder;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets this fragment add items to the host's options menu.
        setHasOptionsMenu(true);

    }

    /** {@inheritDoc} **/
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup viewGroup,
                             Bundle savedInstanceState) {

        // The view returned by the super call is discarded; every lookup below reads the inherited
        // rootView field, so that field must be set by the time this line returns.
        super.onCreateView(inflater, viewGroup, savedInstanceState);
        linkTitle = (TextView) rootView.findViewById(R.id.shoutdetail_attachment_link_title);
        linkDescription = (TextView) rootView.findViewById(R.id.shoutdetail_attachment_link_description);
        linkLayout = (LinearLayout) rootView.findViewById(R.id.shoutdetail_attachment_link_layout);
        progressBar = (RelativeLayout) rootView.findViewById(R.id.shoutdetail_progressbar_attachment);
        attachmentPlaceholder = (ImageView) rootView.findViewById(R.id.shoutdetail_attachment_placeholder);

        // The cast assumes the placeholder's parent in the layout is a FrameLayout; any other
        // parent type throws ClassCastException here.
        FrameLayout.LayoutParams linkParams = (FrameLayout.LayoutParams) attachmentPlaceholder.getLayoutParams();

        // The params object is changed in place, giving the placeholder the same detail bounds the
        // Vimeo thumbnail is resized to, so both fill the same area.
        linkParams.width = ImageLoader.getInstance().getDetailBounds().getWidth();
        linkParams.height = ImageLoader.getInstance().getDetailBounds().getHeight();

        youtubeThumbnailLayout = (FrameLayout) rootView.findViewById(R.id.shoutdetail_youtube_thumbnail_layout);
        youtubeThumbnail = (AspectRatioImageView) rootView.findViewById(R.id.shoutdetail_youtube_thumbnail_image);


        // Both text views can hold HTML anchors, so their link spans take the app's blue color.
        int linkColor = App.getInstance().getResources().getColor(R.color.blue_renlabex);

        this.linkTitle.setLinkTextColor(linkColor);

        this.linkDescription.setLinkTextColor(linkColor);

        return rootView;

    }

    /**
     * Takes one visibility value (View.VISIBLE, INVISIBLE or GONE) per view and calls
     * setVisibility only when the view's current value differs, so repeating a call with the same
     * arguments changes nothing.
     */
    protected void setViewVisibilities(int progressBarVisibility,
                                       int placeholderVisibility,
                                       int linkTitleVisibility,
                                       int linkDescriptionVisibility,
                                       int youtubeThumbnailLayoutVisibility,
                                       int linkLayoutVisibility) {
        if (progressBar.getVisibility() != progressBarVisibility){
            progressBar.setVisibility(progressBarVisibility);
        }
        if (attachmentPlaceholder.getVisibility() != placeholderVisibility){
            attachmentPlaceholder.setVisibility(placeholderVisibility);
        }

        if (youtubeThumbnailLayout.getVisibility() != youtubeThumbnailLayoutVisibility){
            youtubeThumbnailLayout.setVisibility(youtubeThumbnailLayoutVisibility);
        }

        if (linkLayout.getVisibility() != linkLayoutVisibility){
            linkLayout.setVisibility(linkLayoutVisibility);
        }

    }

    /**
     * Video size updates are ignored; the thumbnail's size comes from the layout, or from the
     * detail bounds for Vimeo.
     */
    @Override
    public void updateViewVideoThumbnail(int size) {
        //do nothing
    }

    /**
     * Chooses the display from the attachment: link-like first, then video, split into YouTube,
     * Vimeo and other hosts; anything else hides the progress bar, placeholder and link card.
     */
    @Override
    protected void updateViews() {

        if (AttachmentHelper.isLinkLike(shout.getAttachment())) {
            setViewVisibilities(View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.VISIBLE);
            // Title and description start hidden and are shown only when their text is non-empty,
            // so a link without a description shows just its title.
            linkTitle.setVisibility(View.GONE);
            linkDescription.setVisibility(View.GONE);
            CharSequence link = AttachmentHelper.getLinkText(shout.getAttachment());

            if ((link != null) && (link.length() > 0)) {
                linkTitle.setText(link);
                linkTitle.setVisibility(View.VISIBLE);
                // LinkMovementMethod makes anchors in the text respond to taps; without it the
                // spans render but cannot be clicked.
                linkTitle.setMovementMethod(LinkMovementMethod.getInstance());
            }

            CharSequence description = AttachmentHelper.getDescriptionHtml(shout.getAttachment());

            if ((description != null) && (description.length() > 0)) {
                linkDescription.setText(description);
                linkDescription.setVisibility(View.VISIBLE);
                linkDescription.setMovementMethod(LinkMovementMethod.getInstance());
            }

        } else if (AttachmentHelper.isVideo(shout.getAttachment())) {

            // Declared final so the click listener below can capture it.
            final String url = shout.getAttachment().getUrl();

            if (VideoUtils.isYoutubeUrl(url)) {

                setViewVisibilities(View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.VISIBLE,
                                    View.GONE);

                // The thumbnail address is derived from the video URL; unlike the Vimeo branch, no
                // resize or crop is requested.
                String imgString = UserApi.getYoutubeThumbnail(url);

                // The tag lets Picasso pause, resume or cancel this request by the attachment URL.
                ImageLoader.getPicasso()
                        .load(imgString)
                        .tag(shout.getAttachment().getUrl())
                        .into(youtubeThumbnail, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                // Success and failure both end the loading state, so the spinner
                                // and placeholder never stay up after a failed fetch.
                                progressBar.setVisibility(View.GONE);
                                attachmentPlaceholder.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {
                                progressBar.setVisibility(View.GONE);
                                attachmentPlaceholder.setVisibility(View.GONE);
                            }
                        });

                youtubeThumbnailLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                           Log.d(TAG, "URL " + url);
                        Log.d(TAG, "Text links helper " + LinkNavigator.toUri(url));

                        final String youtubeUrl = VideoUtils.toYoutubeAppUri(url);

                        Log.d(TAG, "URL WITH HELPER " + youtubeUrl);

                        // Opens the YouTube standalone player with the developer key from
                        // resources, the id parsed from the URL, a start time of 0 ms, autoplay on
                        // and lightbox mode on.
                        startActivity(YouTubeStandalonePlayer.createVideoIntent(getActivity(),
                                            getResources().getString(R.string.YOUTUBE_DEV_KEY),
                                            VideoUtils.getYoutubeVideoId(url),
                                            0,
                                            true,
                                            true));
                    }
                });

            } else if (VideoUtils.isVimeoUrl(url)) {

                setViewVisibilities(View.GONE, View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.VISIBLE,
                                    View.GONE );
                // For Vimeo the image comes from the shout's full attachment URL, not from the
                // video URL; when that is null or empty, no image is requested and no click
                // listener is set.
                String imgString = shout.getAttachmentFullUrl();

                if((imgString != null) && (!imgString.isEmpty())) {

                    // centerCrop needs a preceding resize in Picasso; together they fill the
                    // detail bounds exactly and crop whatever overflows.
                    ImageLoader.getPicasso()
                            .load(imgString)
                            .tag(imgString)
                            .resize(ImageLoader.getInstance().getDetailBounds().getWidth(),
                                    ImageLoader.getInstance().getDetailBounds().getHeight())
                            .centerCrop()
                            .into(youtubeThumbnail, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                    progressBar.setVisibility(View.GONE);
                                    attachmentPlaceholder.setVisibility(View.GONE);
                                }

                                @Override
                                public void onError() {
                                    progressBar.setVisibility(View.GONE);
                                    attachmentPlaceholder.setVisibility(View.GONE);
                                }
                            });

                    youtubeThumbnailLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent;
                            // Without the Vimeo app the original URL goes through LinkNavigator to
                            // any ACTION_VIEW handler; with it, the URL is first converted by
                            // VideoUtils.toVimeoPlayerUrl.
                            if (!VideoUtils.isVimeoAppInstalled(getActivity())) {
                                intent = new Intent(Intent.ACTION_VIEW,
                                                        LinkNavigator.toUri(url));
                            } else {
                                intent = new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse(VideoUtils.toVimeoPlayerUrl(url)));
                            }

                            // startActivity throws ActivityNotFoundException when no installed app
                            // handles the intent.
                            startActivity(intent);
                        }
                    });

                }

            } else {

                // Videos from other hosts fall back to the link card and show only the title, as
                // an anchor.
                setViewVisibilities(View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.VISIBLE);
                linkDescription.setVisibility(View.GONE);

                String sourceString;
                // Starts from the localized link_to_video text; a non-null, non-empty attachment
                // title replaces it.
                String videoTitle = getString(R.string.link_to_video);

                if (shout.getAttachment().getTitle() != null && !shout.getAttachment().getTitle().isEmpty()) {
                    videoTitle = shout.getAttachment().getTitle();
                }

                // URL and title are concatenated unchanged; for example, URL u with no title gives
                // <a href='u' >, then the default text, then </a>.
                sourceString = "<a href='" + shout.getAttachment().getUrl() + "' >" + videoTitle + "</a>";

                // Html.fromHtml turns the anchor into a URL span, and the movement method on the
                // next line makes it tappable.
                linkTitle.setText(Html.fromHtml(sourceString));
                linkTitle.setMovementMethod(LinkMovementMethod.getInstance());

            }

          } else {
                // Unrecognised attachments hide the loading views and the link card; the thumbnail
                // layout keeps whatever visibility it already had.
                progressBar.setVisibility(View.GONE);
                attachmentPlaceholder.setVisibility(View.GONE);
                linkLayout.setVisibility(View.GONE);

        }
    }

    /**
     * Open Graph images play no part in this fragment, so the override is empty.
     */
    @Override
    public void setOpenGraphImageLink(String link) {

    }

    /**
     * Final image updates are ignored here, as with video thumbnails.
     */
    @Override
    public void updateViewFinalImage(int size) {

    }
}

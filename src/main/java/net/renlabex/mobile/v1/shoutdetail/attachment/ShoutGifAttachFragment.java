/*
 * Shows a shout's GIF attachment as a still cropped preview and plays the animated GIF on demand.
 * updateViews builds a cropped preview URL, and refreshCounterViews loads it with Picasso into the
 * crop view. When that load succeeds, it shows the play overlay and, if the autoplay settings
 * allow, calls playVideo at once. playVideo sizes the Fresco drawee to the list width and loads
 * the GIF URL into it, and its listener starts the animation and hides the preview.
 * startDetailService, also run on content refresh, stops playback and restores the preview and
 * overlay; all view fields are set in onCreateView, so none of these may run before it.
 */
package net.renlabex.mobile.v1.shoutdetail.attachment;

import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import net.renlabex.mobile.R;
import net.renlabex.mobile.fragments.ShoutDetailFragment;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.preferences.NotificationSettings;
import net.renlabex.mobile.utils.ConnectionChecker;
import net.renlabex.mobile.v1.db.dto.AbstractShout;
import net.renlabex.mobile.v1.db.dto.Attachment;
import net.renlabex.mobile.v1.media.ImageLoader;
import net.renlabex.mobile.v1.sends.dialogs.SaveImageDialog;
import net.renlabex.mobile.v1.utils.AspectRatioImageView;
import net.renlabex.mobile.v1.utils.DisplayUtils;
import net.renlabex.mobile.v1.utils.ImageUtils;

public class ShoutGifAttachFragment extends ShoutDetailFragment {
    private static final String TAG = ShoutGifAttachFragment.class.getSimpleName();
    private RelativeLayout progressLayout;
    /**
     * Set true in onResume and false in onStop, so it tracks whether the fragment is between the
     * two.
     */
    private boolean isResumed = false;
    private ImageView placeholderView;
    private AspectRatioImageView cropImageView;
    private SimpleDraweeView videoView;
    /**
     * Cropped preview URL; empty until updateViews sets it, and also used as the tag of the
     * Picasso request.
     */
    private String imageUrl = "";

    /**
     * Animation of the GIF shown in videoView; set by the Fresco listener in playVideo and cleared
     * by startDetailService when it stops a running one.
     */
    private Animatable gifAnimation;
    /**
     * Play button drawn over the preview; tapping it calls playVideo.
     */
    private ImageView gifOverlay;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "On create view");

        super.onCreateView(inflater, container, savedInstanceState);

        progressLayout = (RelativeLayout) rootView.findViewById(R.id.shoutdetail_progressbar_attachment);
        placeholderView = (ImageView) rootView.findViewById(R.id.shoutdetail_attachment_placeholder);
        // Sizes the placeholder to ImageLoader's detail bounds by editing its existing layout
        // params.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) placeholderView.getLayoutParams();
        layoutParams.width = ImageLoader.getInstance().getDetailBounds().getWidth();
        layoutParams.height = ImageLoader.getInstance().getDetailBounds().getHeight();

        cropImageView = (AspectRatioImageView) rootView.findViewById(R.id.attach_image_crop);
        videoView = (SimpleDraweeView) rootView.findViewById(R.id.videoview);
        gifOverlay = (ImageView) rootView.findViewById(R.id.gif_overlay);

        cropImageView.setLongClickable(true);
        // A long press offers to save the original attachment URL, not the cropped preview URL.
        // Any failure, such as a missing attachment or activity, is logged and the press still
        // counts as handled.
        cropImageView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                try {
                    SaveImageDialog saveImageDialog = new SaveImageDialog();
                    saveImageDialog.setImageUrl(shout.getAttachment().getUrl());
                    saveImageDialog.show(getActivity().getSupportFragmentManager(), ShoutGifAttachFragment.TAG);

                } catch (Exception e) {
                    RenlabexLog.errorWithDetail(TAG, "OnLongClickListener exception", e.getMessage());
                }

                return true;
            }
        });

        // A tap on the preview, or on the drawee while it plays, goes to the listener from the
        // superclass; only the overlay starts playback.
        cropImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Image clicked");
                listener.onAttachmentClick();
            }
        });

        gifOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Gif overlay on touch");
                playVideo(shout);
            }
        });

        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "videoview clicked");
                listener.onAttachmentClick();
            }
        });

        // Both touch listeners only log and return false, so the event is not consumed and the
        // click and long-click handlers still fire.
        cropImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d(TAG, "Gif container on touch");
                return false;
            }
        });

        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d(TAG, "VideoView on touch");
                return false;
            }
        });

        return rootView;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.shoutdetail_gifattach, container, false);
    }


    /**
     * On error the crop view shows the error placeholder and no overlay appears. On success the
     * overlay appears, and playback starts at once when registerShoutReceiver returns true.
     */
    private void refreshCounterViews() {
        ImageLoader.getPicasso().load(imageUrl).tag(imageUrl).error(
                R.mipmap.attachment_placeholder_error).into(cropImageView, new com.squareup.picasso.Callback() {
            @Override
            public void onError() {
                progressLayout.setVisibility(View.GONE);
                placeholderView.setVisibility(View.GONE);
                cropImageView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess() {
                placeholderView.setVisibility(View.GONE);
                progressLayout.setVisibility(View.GONE);
                gifOverlay.setVisibility(View.VISIBLE);
                if (registerShoutReceiver()) {
                    playVideo(shout);
                }
            }
        });

    }

    @Override
    protected void updateViews() {
        // Only the preview is sized to the full bounds; the long-press save and playVideo still
        // use the uncropped attachment URL.
        imageUrl = ImageUtils.getCroppedImageUrlForSize(shout.getAttachment().getUrl(),
                ImageLoader.getInstance().getFullBounds());
        refreshCounterViews();
    }

    /**
     * Does nothing for this attachment type; the preview comes from updateViews and the animation
     * from playVideo.
     */
    @Override
    public void setOpenGraphImageLink(String link) {
    }

    @Override
    public void updateViewFinalImage(int backupCounter) {
    }

    @Override
    public void updateViewVideoThumbnail(int backupCounter) {
    }


    @Override
    public void onStop() {
        RenlabexLog.logStart(TAG, "onStop");
        super.onStop();

        if (this.isResumed) {
            this.isResumed = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!this.isResumed) {
            this.isResumed = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Starts loading the full GIF into the Fresco drawee. The overlay is hidden and the progress
     * layout shown until the listener reports a result; a failure or a still image brings the
     * overlay back so the user can tap again.
     */
    public void playVideo(AbstractShout shout) {
        Log.d(TAG, "Play video called");
        gifOverlay.setVisibility(View.GONE);

        progressLayout.setVisibility(View.VISIBLE);
        Attachment attachment = shout.getAttachment();
        String linkToGif = attachment.getUrl();
        // One trailing slash is dropped so the URL ends with the file name, e.g. "a/b/" becomes
        // "a/b".
        if (linkToGif.endsWith("/")) {
            linkToGif = linkToGif.substring(0, linkToGif.length() - 1);
        }
        // The webm link and id are only written to the log; the request below uses linkToGif. The
        // id starts five characters after ".net", skipping ".net" and the following character, so
        // "x.net/abc" gives "abc.webm".
        String linkToWebm = linkToGif + ".webm";
        String webmId = linkToWebm.substring(linkToWebm.indexOf(".net") + 5, linkToWebm.length());
        Log.d(TAG, "webmId = " + webmId);
        Log.d(TAG, "linkToWebm= " + linkToWebm);

        // Scale the image height to the list width, keeping the aspect ratio
        int imageWidth = 0, imageHeight = 0;
        // Example: if pxToDp gives 200 for the width and 150 for the height and the list is 1080
        // wide, the height becomes 150 * 1080 / 200 = 810 and the width 1080. Multiplying before
        // dividing keeps integer precision, and a zero width yields height 0 instead of dividing
        // by zero.
        if (attachment.getImageinfo() != null) {
            imageWidth = DisplayUtils.pxToDp(attachment.getImageinfo().getWidth());
            int deviceWidth = ImageLoader.getInstance().getListBounds().getWidth();
            imageHeight = imageWidth == 0 ? 0
                    : DisplayUtils.pxToDp(attachment.getImageinfo().getHeight()) * deviceWidth / imageWidth;
            imageWidth = deviceWidth;
        }

        // Without image info, or with either size zero, the drawee keeps the size its layout gives
        // it.
        if (imageHeight != 0 && imageWidth != 0) {
            RelativeLayout.LayoutParams videoLayoutParams = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
            videoView.setLayoutParams(videoLayoutParams);
        }

        // Called when Fresco finishes the request; the animation is kept in gifAnimation so
        // startDetailService can stop it later.
        BaseControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(
                    String id,
                    @Nullable ImageInfo imageInfo,
                    @Nullable Animatable anim) {

                // A still result has no animation, so the progress layout is hidden and the
                // overlay shown again.
                if (anim != null) {
                    gifAnimation = anim;
                    gifOverlay.setVisibility(View.GONE);
                    cropImageView.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.GONE);
                    anim.start();
                } else {
                    progressLayout.setVisibility(View.GONE);
                    gifOverlay.setVisibility(View.VISIBLE);
                }
            }

            // Hides the spinner and shows the overlay again, so a tap retries playVideo.
            @Override
            public void onFailure(String id, Throwable throwable) {
                super.onFailure(id, throwable);
                progressLayout.setVisibility(View.GONE);
                gifOverlay.setVisibility(View.VISIBLE);
            }
        };

        // The controller loads linkToGif; attaching it to videoView starts the request and sends
        // its results to the listener above.
        Uri uri = Uri.parse(linkToGif);
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setControllerListener(controllerListener)
                .build();
        videoView.setController(controller);

    }

    /**
     * Returns true only when the autoplay setting is on and either the network is available or the
     * data-only setting is on. Example: autoplay on, no network, data-only off gives false;
     * autoplay off always gives false.
     */
    private boolean registerShoutReceiver() {
        NotificationSettings notificationSettings = NotificationSettings.getInstance(getActivity());
        boolean isAutoPlayOn = notificationSettings.isGiftsAutoReproduction();
        boolean isNetworkAvailable = ConnectionChecker.isNetworkAvailable(getActivity());
        boolean dataOnly = notificationSettings.isGiftsAutoReproductionDataOnly();
        return (isNetworkAvailable && isAutoPlayOn) || (isAutoPlayOn && dataOnly);
    }

    /**
     * Stops playback and returns to the still preview. A non-null drawable on videoView counts as
     * playing, and clearing it removes the GIF; the animation reference is dropped only when it
     * was still running.
     */
    public void startDetailService() {
        Log.d(TAG, "Stop video");
        boolean isPlaying = (videoView.getDrawable() != null);
        if (isPlaying) {
            Log.d(TAG, "Was playing");
            gifOverlay.setVisibility(View.VISIBLE);
            cropImageView.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);

            videoView.setImageDrawable(null);

            if (gifAnimation != null && gifAnimation.isRunning()) {
                gifAnimation.stop();
                gifAnimation = null;
            }
        } else {
            Log.d(TAG, "Was not playing");
        }
    }

    /**
     * A content refresh always stops playback, so the refreshed detail starts from the preview and
     * overlay.
     */
    @Override
    public void onContentRefreshed() {
        super.onContentRefreshed();
        startDetailService();
    }
}

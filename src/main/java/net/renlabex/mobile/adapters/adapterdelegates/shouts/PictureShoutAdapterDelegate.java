/*
 * Binds shouts whose attachment counts as a picture into the shared row layout, loading a cropped
 * still with Picasso and, for ".gif" urls, playing the animation in a Fresco drawee view on tap or
 * when scrolling brings the row near the list edge. Binding first resets every overlay of the
 * recycled holder, then resolves the attachment size type from the saved value, the attachment's
 * image info or a background size task. A tap then picks between an image task for tall pictures,
 * the detail screen, or GIF playback. Only one row plays at a time: playingVideoViewHolder,
 * currentAnim and imgAttach are delegate-wide state that playWebm sets and stopVideo clears. A
 * long press stores the url in downloadTarget and asks for storage write permission when needed;
 * showSaveImageDialog consumes that url, either at once or from onPermissionGranted.
 */
package net.renlabex.mobile.adapters.adapterdelegates.shouts;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import com.apptentive.android.sdk.Apptentive;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.imagepipeline.image.ImageInfo;
import com.squareup.picasso.Callback;

import net.renlabex.mobile.R;
import net.renlabex.mobile.preferences.NotificationSettings;
import net.renlabex.mobile.utils.ConnectionChecker;
import net.renlabex.mobile.utils.PermissionCallback;
import net.renlabex.mobile.app.App;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.types.AttachmentSizeType;
import net.renlabex.mobile.v1.db.dto.AbstractShout;
import net.renlabex.mobile.v1.db.dto.Attachment;
import net.renlabex.mobile.v1.media.AttachmentHelper;
import net.renlabex.mobile.v1.media.ImageLoader;
import net.renlabex.mobile.v1.sends.dialogs.SaveImageDialog;
import net.renlabex.mobile.v1.task.AttachmentImageTask;
import net.renlabex.mobile.v1.task.AttachmentSizeTask;
import net.renlabex.mobile.v1.utils.AspectRatioImageView;
import net.renlabex.mobile.v1.utils.DisplayUtils;
import net.renlabex.mobile.v1.utils.DialogUtils;
import net.renlabex.mobile.v1.utils.ImageUtils;

/**
 * Registered as the fragment's PermissionCallback on each long press, so the permission result
 * comes back to onPermissionGranted here.
 */
public class PictureShoutAdapterDelegate<T extends AbstractShout> extends AbsShoutsAdapterDelegate<T>
        implements PermissionCallback {

    /**
     * Used as the log tag and as the fragment tag of the save dialog.
     */
    private static final String TAG = "PictureDelegateAdapter";
    /**
     * Minimum gap in milliseconds between two scroll events that onScrolled acts on. With one
     * handled at 1000 ms, an event at 1150 is ignored (150 is not above 150) and one at 1151 is
     * handled.
     */
    public static final int SCROLL_OBSERVER_INTERVAL = 150;

    /**
     * Row whose GIF is loading or playing, or null. playWebm sets it after stopping the previous
     * row, and stopVideo or a load failure for that same row clears it.
     */
    private AbsShoutsAdapterDelegate.ShoutListViewHolder playingVideoViewHolder;
    /**
     * Animatable handed over by Fresco for the playing GIF, kept so stopVideo can stop it.
     */
    private Animatable currentAnim;
    /**
     * Still image view of the row last passed to playWebm; stopVideo brings it back in front of
     * the video view.
     */
    private AspectRatioImageView imgAttach;
    /**
     * Url waiting to be saved while permission is requested; showSaveImageDialog passes it to the
     * dialog and resets it to null.
     */
    private String downloadTarget;
    /**
     * Wall-clock time of the last scroll event handled; it starts at 0, so the first event is
     * always handled.
     */
    private long mLastScrollObservedTime;


    public PictureShoutAdapterDelegate(FragmentActivity activity, int viewType) {
        super(activity, viewType);
    }

    @Override
    public boolean isForViewType(@NonNull AbstractShout abstractShout, int position) {
        // This delegate is chosen only when AttachmentHelper classes the shout's attachment as a
        // picture.
        return AttachmentHelper.isPicture(abstractShout.getAttachment());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        RenlabexLog.logStart(TAG, "getView");

        final AbsShoutsAdapterDelegate.ShoutListViewHolder viewHolder = new AbsShoutsAdapterDelegate.ShoutListViewHolder(getActivity().getLayoutInflater().inflate(R.layout.shout_list_item, parent, false));

        // Both image views must accept long presses for the save listener set in onBindViewHolder
        // to fire.
        viewHolder.imgAttach.setLongClickable(true);
        viewHolder.imgAttachFull.setLongClickable(true);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final T shout, final int position, @NonNull RecyclerView.ViewHolder holder) {
        // The base class binds the parts shared by all shout rows before the picture-specific
        // state is reset below.
        super.onBindViewHolder(shout, position, holder);

        final Attachment attachment = shout.getAttachment();
        final AbsShoutsAdapterDelegate.ShoutListViewHolder viewHolder = (AbsShoutsAdapterDelegate.ShoutListViewHolder) holder;

        viewHolder.loadingPanel.setMinimumHeight(DisplayUtils.pxToDp(200));
        Log.v("Placeholder size:", Integer.toString(ImageLoader.getInstance().getListBounds().getPlaceholderSize()));
        Log.v("ID", shout.getId());

        // Clears any GIF frame left from the shout this holder showed before and tags the video
        // view with this shout's id; playWebm compares these tags to tell whether the same shout
        // is already playing.
        viewHolder.videoView.setImageDrawable(null);
        viewHolder.videoView.setTag(R.id.shoutlist_gifView, shout.get_id());

        viewHolder.loadingPanel.setVisibility(View.VISIBLE);

        viewHolder.imgAttach.setAnimation(null);
        viewHolder.imgAttachFull.setAnimation(null);
        viewHolder.imgAttachFull.setImageDrawable(null);
        viewHolder.imgAttachFull.setVisibility(View.GONE);

        // Reset to initial states
        viewHolder.imgAttach.setImageDrawable(null);
        viewHolder.imgAttach.setVisibility(View.GONE);
        viewHolder.gifContainer.setVisibility(View.GONE);
        viewHolder.placeHolder.setVisibility(View.VISIBLE);
        viewHolder.progressBar.setVisibility(View.VISIBLE);
        viewHolder.gifOverlay.setVisibility(View.GONE);
        // onSuccess checks this flag before revealing tall or wide pictures, so a recycled holder
        // must not carry it over.
        viewHolder.loading = false;

        if (viewHolder.imgAttachFull.getVisibility() == View.VISIBLE || viewHolder.gifContainer.getVisibility() == View.VISIBLE) {
            viewHolder.gifOverlay.setVisibility(View.GONE);
            viewHolder.placeHolder.setVisibility(View.GONE);
            viewHolder.progressBar.setVisibility(View.GONE);
        }

        viewHolder.linkAttachmentLayout.setVisibility(View.GONE);

        viewHolder.videoOverlay.setVisibility(View.GONE);
        viewHolder.verticalLargeOverlay.setVisibility(View.GONE);
        hideVideoView(viewHolder);

        // Picasso loads this url cropped to the full bounds; whether it contains ".gif" decides
        // GIF handling throughout the class.
        viewHolder.croppedImageUrl = ImageUtils.getCroppedImageUrlForSize(attachment.getUrl(), ImageLoader.getInstance().getFullBounds());
        // Cleared so a recycled holder never keeps the previous shout's size type while the new
        // one is resolved.
        viewHolder.attachmentSizeType = null;

        // The size type comes from the name saved on the shout, else from the attachment's image
        // info, else from an AttachmentSizeTask that reports back through mHandler. GIF urls keep
        // a null type.
        String dimensions = shout.getAttachmentPictureSizeType();
        if (dimensions == null || dimensions.isEmpty()) {
            if (viewHolder.croppedImageUrl.contains(".gif")) {
                // GIFs get no size type
            } else if (shout.getAttachment() != null && shout.getAttachment().getImageinfo() != null) {
                viewHolder.attachmentSizeType = AttachmentHelper.getImageSize(shout.getAttachment().getImageinfo());
                viewHolder.imageInfo = shout.getAttachment().getImageinfo();

            } else {
                AttachmentSizeTask sizeTask = new AttachmentSizeTask(mHandler, viewHolder, position, this);
                sizeTask.execute(shout.getId(), attachment.getUrl());
            }
        } else {
            // The saved string must be the exact name of an AttachmentSizeType constant, or
            // valueOf throws IllegalArgumentException.
            viewHolder.attachmentSizeType = AttachmentSizeType.valueOf(dimensions);
            RenlabexLog.debugIfEnabled(TAG, "Saved: " + viewHolder.croppedImageUrl + " " + dimensions);
            RenlabexLog.debugIfEnabled(TAG, "Saved size: " + viewHolder.croppedImageUrl + " " + shout.getAttachmentPictureSize());
        }


        // GIF urls start playback on tap; tall pictures load through AttachmentImageTask with the
        // progress bar shown, while wide and other pictures open the shout detail.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = attachment.getUrl();
                if (viewHolder.croppedImageUrl.contains(".gif")) {
                    Apptentive.engage(getActivity(), "Play GIF");
                    playWebm(url, viewHolder, attachment);
                } else {

                    // The full size string prefers the value saved on the shout and falls back to
                    // dimensions built from the image info; with neither, null is passed to the
                    // task.
                    String attachmentFullSize = null;
                    if (shout.getAttachmentPictureSize() != null) {
                        attachmentFullSize = shout.getAttachmentPictureSize();
                    }

                    if (shout.getAttachmentPictureSize() == null && attachment.getImageinfo() != null) {
                        attachmentFullSize = AttachmentHelper.getDimensionsString(attachment.getImageinfo());
                    }

                    if (AttachmentHelper.isHeightLarge(viewHolder.attachmentSizeType)) {
                        viewHolder.progressBar.setVisibility(View.VISIBLE);
                        viewHolder.placeHolder.setVisibility(View.GONE);
                        viewHolder.verticalLargeOverlay.setVisibility(View.GONE);
                        // The task gets the adapter's original position rather than the raw bind
                        // position, together with the size type it reads to choose how to load.
                        AttachmentImageTask attachmentImageTask = new AttachmentImageTask(mHandler, viewHolder, adapter.originalPosition(position), PictureShoutAdapterDelegate.this, viewHolder.attachmentSizeType);
                        attachmentImageTask.execute(shout.getId(), url, shout.getAttachmentFullUrl(), attachmentFullSize);
                    } else if (AttachmentHelper.isWidthLarge(viewHolder.attachmentSizeType)) {
                        // Keep placeHolder visible
                        viewHolder.loading = false;

                        Apptentive.engage(getActivity(), "Open image (fullscreen)");
                        openShoutDetail(position, shout);
                    } else {
                        viewHolder.loading = false;
                        Apptentive.engage(getActivity(), "Open image (fullscreen)");
                        openShoutDetail(position, shout);
                    }
                }
            }
        };
        viewHolder.imgAttach.setOnClickListener(onClickListener);
        // Tagging the request with the url lets Picasso pause, resume or cancel requests by that
        // url; on failure the error placeholder drawable is shown.
        ImageLoader.getPicasso().load(viewHolder.croppedImageUrl).tag(viewHolder.croppedImageUrl).error(R.mipmap.attachment_placeholder_error).into(viewHolder.imgAttach, new Callback() {
            @Override
            @SuppressLint("NewApi")
            public void onSuccess() {

                // The still is revealed only when it is tall, the full view is hidden and nothing
                // is loading; when it is wide and nothing is loading; when it is a GIF whose
                // container is hidden; or when the type is placeholder sized. Otherwise the
                // placeholder and progress bar set during binding stay.
                if ((AttachmentHelper.isHeightLarge(viewHolder.attachmentSizeType) && viewHolder.imgAttachFull.getVisibility() == View.GONE && !viewHolder.loading) ||
                        (AttachmentHelper.isWidthLarge(viewHolder.attachmentSizeType) && !viewHolder.loading) ||
                        (viewHolder.croppedImageUrl.contains(".gif") && viewHolder.gifContainer.getVisibility() == View.GONE) ||
                        AttachmentHelper.isPlaceHolderSized(viewHolder.attachmentSizeType)
                        ) {


                    viewHolder.imgAttach.setVisibility(View.VISIBLE);
                    viewHolder.progressBar.setVisibility(View.GONE);
                    viewHolder.placeHolder.setVisibility(View.GONE);
                    // GIFs show the play overlay over the still; tall pictures show the crop
                    // overlay instead.
                    if (viewHolder.croppedImageUrl.contains(".gif")) {
                        viewHolder.videoViewHolder.setVisibility(View.GONE);
                        viewHolder.gifOverlay.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.gifOverlay.setVisibility(View.GONE);
                        hideVideoView(viewHolder);
                        if (AttachmentHelper.isHeightLarge(viewHolder.attachmentSizeType)) {
                            RenlabexLog.debugIfEnabled(TAG, "showing large overlay crop");
                            viewHolder.verticalLargeOverlay.setVisibility(View.VISIBLE);
                        } else if (AttachmentHelper.isWidthLarge(viewHolder.attachmentSizeType)) {
                            viewHolder.verticalLargeOverlay.setVisibility(View.GONE);
                            if (App.animationsEnabled) {
                                AlphaAnimation aa = new AlphaAnimation(0.3f, 1.0f);
                                aa.setFillAfter(true);
                            }
                        } else {
                            viewHolder.verticalLargeOverlay.setVisibility(View.GONE);
                        }
                    }
                }
            }

            @Override
            public void onError() {
                // On failure, imgAttach is shown with the error drawable and every overlay and the
                // video view are hidden.
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.placeHolder.setVisibility(View.GONE);
                viewHolder.gifOverlay.setVisibility(View.GONE);
                hideVideoView(viewHolder);
                viewHolder.verticalLargeOverlay.setVisibility(View.GONE);
                viewHolder.imgAttach.setVisibility(View.VISIBLE);
            }
        });

        // Each long press makes this delegate the fragment's permission callback. With write
        // permission granted it saves at once; otherwise it requests it with code 2, first showing
        // a rationale dialog when Android asks for one.
        View.OnLongClickListener saveImageLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                fragment.setPermissionCallback(PictureShoutAdapterDelegate.this);
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                        DialogUtils.createTitledTwoButtonDialog(
                                getActivity(),
                                R.string.msg_accept_write_permissions_title,
                                R.string.yes,
                                R.string.no,
                                R.string.msg_accept_write_permission,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // downloadTarget must be set before the request so
                                        // onPermissionGranted finds the url.
                                        downloadTarget = attachment.getUrl();
                                        fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                                    }
                                },
                                DialogUtils.NO_OP_LISTENER).show();

                    } else {
                        downloadTarget = attachment.getUrl();
                        fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                    }
                } else {
                    downloadTarget = attachment.getUrl();
                    showSaveImageDialog();
                }
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        };
        // The shout is kept as the tag so onScrolled can reach its attachment from a row view.
        viewHolder.imgAttach.setTag(shout);
        viewHolder.imgAttach.setOnLongClickListener(saveImageLongClickListener);

        viewHolder.videoView.setOnLongClickListener(saveImageLongClickListener);

        viewHolder.imgAttachFull.setOnLongClickListener(saveImageLongClickListener);

    }

    /**
     * Hands the pending url to a new SaveImageDialog and clears it; any exception while showing it
     * is logged with its message.
     */
    private void showSaveImageDialog() {
        try {
            SaveImageDialog saveImageDialog = new SaveImageDialog();
            saveImageDialog.setImageUrl(downloadTarget);
            downloadTarget = null;
            saveImageDialog.show(getActivity().getSupportFragmentManager(), TAG);
        } catch (Exception e) {
            RenlabexLog.errorWithDetail(TAG, "saveImageLongClickListener exception", e.getMessage());
        }
    }

    /**
     * Throttled by SCROLL_OBSERVER_INTERVAL, then plays the GIF of the row near the leading edge
     * of the scroll.
     */
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        Log.d("Scroll amount y: ", "" + dy);
        long currentTime = System.currentTimeMillis();
        if (currentTime - mLastScrollObservedTime > SCROLL_OBSERVER_INTERVAL) {
            Log.d("Scroll observed: ", "" + dy);
            mLastScrollObservedTime = currentTime;

            Resources r = fragment.getResources();
            float offsetTop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, r.getDisplayMetrics());
            float offsetBottom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, r.getDisplayMetrics());

            // Scrolling down probes 50dp above the bottom, otherwise 100dp below the top. For
            // example, bottom 1000 px at density 2 gives an offset of 100 px and a probe at y 900;
            // dy of 0 uses the top probe.
            View queryView = recyclerView.findChildViewUnder(recyclerView.getX(), dy > 0 ? recyclerView.getBottom() - offsetBottom : recyclerView.getTop() + offsetTop);
            if (queryView != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(queryView);
                if (holder instanceof AbsShoutsAdapterDelegate.ShoutListViewHolder) {
                    AbsShoutsAdapterDelegate.ShoutListViewHolder viewHolder = (AbsShoutsAdapterDelegate.ShoutListViewHolder) holder;

                    // Only GIF rows whose still view carries a shout tag are played.
                    if (viewHolder.croppedImageUrl.contains(".gif") && viewHolder.imgAttach != null && viewHolder.imgAttach.getTag() != null) {
                        onWebmScrolled(viewHolder, ((AbstractShout) viewHolder.imgAttach.getTag()).getAttachment());
                    }
                }
            }
        }
    }

    private void onWebmScrolled(ShoutListViewHolder viewHolder, Attachment attachment) {
        String url = attachment.getUrl();
        playWebm(url, viewHolder, attachment);
    }

    /**
     * Starts loading the GIF into this row's drawee view after stopping any other row. Visibility
     * changes for success and failure are left to the controller listener.
     */
    private void playWebm(final String url, final AbsShoutsAdapterDelegate.ShoutListViewHolder viewHolder, final Attachment attachment) {
        //Already playing?
        boolean playing = playingVideoViewHolder != null && playingVideoViewHolder.videoView.getDrawable() != null;
        // When a drawable is present and the id tags match, the same shout is already playing and
        // a restart is avoided.
        if (playing && playingVideoViewHolder.videoView.getTag(R.id.shoutlist_gifView).equals(viewHolder.videoView.getTag(R.id.shoutlist_gifView))) {
            Log.d(TAG, "Video is playing, do nothing");
            return;
        }

        Log.d(TAG, "Play Video Called");

        // The previous row must be restored before playingVideoViewHolder is replaced, or it would
        // keep its frame and hidden still.
        stopVideo();

        playingVideoViewHolder = viewHolder;

        Log.d(TAG, url.substring(url.indexOf(".net") + 5, url.length()));

        // Obtain height and width
        int width = 0;
        int height = 0;

        // The video takes the list width and keeps the image's ratio with integer division. For
        // example, 200 by 150 dp scaled to a width of 800 gives a height of 800 × 150 / 200 = 600.
        // A zero width gives height 0, which keeps the existing layout params.
        if (attachment.getImageinfo() != null) {
            int rawWidth = attachment.getImageinfo().getWidth();
            rawWidth = DisplayUtils.pxToDp(rawWidth);

            width = ImageLoader.getInstance().getListBounds().getWidth();

            int heightOriginal = attachment.getImageinfo().getHeight();
            heightOriginal = DisplayUtils.pxToDp(heightOriginal);

            height = rawWidth != 0 ? (width * heightOriginal) / rawWidth : 0;
        }

        if (height != 0 && width != 0) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
            viewHolder.videoView.setLayoutParams(layoutParams);
        }

        // Set overlays
        playingVideoViewHolder.progressBar.setVisibility(View.VISIBLE);
        playingVideoViewHolder.gifOverlay.setVisibility(View.GONE);

        // Shows the video and starts the animation only when Fresco supplies an Animatable.
        // Failure restores the still and play overlay, and clears the playing row only if it is
        // still this one.
        BaseControllerListener myControllerListener = new BaseControllerListener<ImageInfo>() {

            @Override
            public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
                Log.d(TAG, "onFinalImageSet");
                if (animatable != null) {
                    viewHolder.videoViewHolder.setVisibility(View.VISIBLE);
                    viewHolder.videoView.setVisibility(View.VISIBLE);
                    viewHolder.imgAttach.setVisibility(View.INVISIBLE);

                    playingVideoViewHolder.progressBar.setVisibility(View.GONE);

                    // Force the container to be in front
                    viewHolder.videoView.bringToFront();
                    viewHolder.videoView.requestFocus();
                    // start the animation
                    currentAnim = animatable;
                    currentAnim.start();
                }
            }

            public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                Log.d(TAG, "Intermediate image received");
            }

            public void onFailure(String id, Throwable throwable) {
                Log.e(TAG, "Error loading");
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.gifOverlay.setVisibility(View.VISIBLE);
                viewHolder.imgAttach.setVisibility(View.VISIBLE);
                hideVideoView(viewHolder);
                if (playingVideoViewHolder == viewHolder) {
                    playingVideoViewHolder = null;
                }
            }
        };

        // Setting the controller starts the load; the listener above decides what becomes visible.
        Uri uri = Uri.parse(url);
        AbstractDraweeController draweeController =
                Fresco.newDraweeControllerBuilder()
                        .setUri(uri)
                        .setControllerListener(myControllerListener)
                        .build();
        viewHolder.videoView.setController(draweeController);
        imgAttach = viewHolder.imgAttach;
        Log.d(TAG, "DraweeController ready");
        // The container is shown at once so the progress bar is visible while Fresco loads.
        viewHolder.videoViewHolder.setVisibility(View.VISIBLE);
    }

    /**
     * Acts only when the playing row still has a drawable. It clears that drawable, restores the
     * still view and play overlay, resets the row's loading flag and drops the playing row.
     */
    public void stopVideo() {
        Log.d(TAG, "Stop video");
        boolean playing = playingVideoViewHolder != null && playingVideoViewHolder.videoView.getDrawable() != null;
        if (playing) {
            Log.d(TAG, "Was playing");
            playingVideoViewHolder.videoView.setImageDrawable(null);
            imgAttach.bringToFront();

            // Reset overlays
            hideVideoView(playingVideoViewHolder);

            playingVideoViewHolder.progressBar.setVisibility(View.GONE);
            playingVideoViewHolder.gifOverlay.setVisibility(View.VISIBLE);
            playingVideoViewHolder.imgAttach.setVisibility(View.VISIBLE);

            playingVideoViewHolder.loading = false;
            playingVideoViewHolder = null;

            // The animation is stopped and cleared only while it is running.
            boolean animating = currentAnim != null && currentAnim.isRunning();
            if (animating) {
                currentAnim.stop();
                currentAnim = null;
            }
        } else {
            Log.d(TAG, "Was not playing");
        }
    }

    @Override
    public boolean watchScroll() {
        NotificationSettings notificationSettings = NotificationSettings.getInstance(getActivity());
        boolean onlyWifi = notificationSettings.isGiftsAutoReproduction();
        boolean hasConnection = ConnectionChecker.isConnected(getActivity());
        boolean enableMobileData = notificationSettings.isGiftsAutoReproductionDataOnly();

        return (hasConnection && onlyWifi) || (onlyWifi && enableMobileData);
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        showSaveImageDialog();
    }
}

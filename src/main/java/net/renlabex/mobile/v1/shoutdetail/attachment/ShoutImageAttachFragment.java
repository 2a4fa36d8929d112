/*
 * Shows a shout's image attachment, first as a cropped preview and then at full size with pinch
 * zoom. updateViews picks a size string and runs AttachmentUrlTask, which builds the cropped and
 * maximum-size URLs off the main thread and then starts both loads. updateCounters puts the
 * cropped image into the crop view. updateViewFinalImage chooses the normal or the scrolling long
 * view and loads the full image there. On success it cancels the pending preview request and
 * attaches a PhotoViewAttacher; both image views share one long-click listener that offers to save
 * the original attachment.
 */
package net.renlabex.mobile.v1.shoutdetail.attachment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import net.renlabex.mobile.R;
import net.renlabex.mobile.fragments.ShoutDetailFragment;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.media.AttachmentHelper;
import net.renlabex.mobile.v1.media.ImageLoader;
import net.renlabex.mobile.v1.sends.dialogs.SaveImageDialog;
import net.renlabex.mobile.v1.types.AttachmentSizeType;
import net.renlabex.mobile.v1.utils.AspectRatioImageView;
import net.renlabex.mobile.v1.utils.ImageUtils;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ShoutImageAttachFragment extends ShoutDetailFragment {
    private static final String TAG = ShoutImageAttachFragment.class.getSimpleName();
    private RelativeLayout progressLayout;
    private ScrollView scrollView;
    /**
     * Full-size URL built by AttachmentUrlTask; empty until that task finishes.
     */
    private String sizedImageUrl = "";
    /**
     * Cropped preview URL built by AttachmentUrlTask, also the tag of the preview request so the
     * full-size load can cancel it.
     */
    private String deviceImageUrl = "";
    private ImageView placeholderView;
    private ImageView cropImageView;
    private ImageView attachImage;
    private AspectRatioImageView longImageView;
    /**
     * Created anew on each successful full-size load, bound to whichever view selectImageView
     * chose.
     */
    private PhotoViewAttacher zoomAttacher;
    /**
     * Set only by selectImageView; decides which view the zoom attacher wraps.
     */
    private boolean isLargeImage = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        progressLayout = (RelativeLayout) rootView.findViewById(R.id.shoutdetail_progressbar_attachment);
        placeholderView = (ImageView) rootView.findViewById(R.id.shoutdetail_attachment_placeholder);
        // Sizes the placeholder to ImageLoader's detail bounds by editing its existing layout
        // params.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) placeholderView.getLayoutParams();
        layoutParams.width = ImageLoader.getInstance().getDetailBounds().getWidth();
        layoutParams.height = ImageLoader.getInstance().getDetailBounds().getHeight();

        cropImageView = (ImageView) rootView.findViewById(R.id.attach_image_crop);
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollview);
        attachImage = (ImageView) rootView.findViewById(R.id.attach_image);
        longImageView = (AspectRatioImageView) rootView.findViewById(R.id.attach_image_long);

        // The preview and the normal view open the save dialog on long press; the long view gets
        // the same listener through the zoom attacher.
        cropImageView.setLongClickable(true);
        cropImageView.setOnLongClickListener(longClickListener);

        attachImage.setLongClickable(true);
        attachImage.setOnLongClickListener(longClickListener);

        return rootView;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.shoutdetail_imageattach, container, false);
    }

    /**
     * Loads the full-size image. The size type comes from the attachment's image info when
     * present, otherwise from the shout's stored size-type name; with neither it is null and the
     * normal view is used.
     */
    @Override
    public void updateViewFinalImage(int backupCounter) {

        AttachmentSizeType atchSizeType;

        if (shout.getAttachment() != null && shout.getAttachment().getImageinfo() != null) {
            atchSizeType = AttachmentHelper.getImageSize(shout.getAttachment().getImageinfo());
        } else {
            String pictureSizeType = this.shout.getAttachmentPictureSizeType();
            // valueOf needs an exact enum constant name and throws IllegalArgumentException for
            // any other non-empty string.
            atchSizeType = (pictureSizeType != null && !pictureSizeType.isEmpty()) ?
                    AttachmentSizeType.valueOf(pictureSizeType) : null;
        }
        ImageView selectedImageView = selectImageView(atchSizeType);

        // Needs sizedImageUrl, so it must run after AttachmentUrlTask has filled it; the request
        // is tagged with the attachment URL, not sizedImageUrl.
        ImageLoader.getPicasso().load(sizedImageUrl).tag(
                this.shout.getAttachment().getUrl()).error(R.mipmap.attachment_placeholder_error).into
                (selectedImageView, new com.squareup.picasso.Callback() {
                    @Override
                    public void onError() {
                        progressLayout.setVisibility(View.GONE);
                        placeholderView.setVisibility(View.GONE);
                        attachImage.setVisibility(View.VISIBLE);
                    }

                    // Once the full image is in place, the preview request tagged with
                    // deviceImageUrl is cancelled so it cannot finish over it; a failure to cancel
                    // is only logged.
                    @SuppressLint("NewApi")
                    @Override
                    public void onSuccess() {
                        try {
                            ImageLoader.getPicasso().cancelTag(deviceImageUrl);
                        } catch (Exception e) {
                            RenlabexLog.errorWithDetail(TAG, "Picasso cancel Tag", e.getMessage());
                        }

                        // Zoom goes on the view the image was loaded into, from the fitted size at
                        // scale 1 up to 5. A tap goes to the listener and a long press opens the
                        // save dialog.
                        if (isLargeImage) {
                            zoomAttacher = new PhotoViewAttacher(longImageView);
                        } else {
                            zoomAttacher = new PhotoViewAttacher(attachImage);
                        }

                        zoomAttacher.setMinimumScale(1.0f);
                        zoomAttacher.setMediumScale(2.5f);
                        zoomAttacher.setMaximumScale(5.0f);
                        zoomAttacher.setZoomable(true);
                        zoomAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                            @Override
                            public void onPhotoTap(View view, float x, float y) {
                                Log.d(TAG, "On photo tap");
                                listener.onAttachmentClick();
                            }
                        });
                        zoomAttacher.setOnLongClickListener(longClickListener);

                        // Hiding the crop view leaves only the full-size image visible.
                        progressLayout.setVisibility(View.GONE);
                        placeholderView.setVisibility(View.GONE);
                        cropImageView.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Shared long-press handler that offers to save the original attachment URL; errors such as a
     * detached activity are logged and the press is still consumed.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            try {
                SaveImageDialog saveImageDialog = new SaveImageDialog();
                saveImageDialog.setImageUrl(shout.getAttachment().getUrl());
                saveImageDialog.show(getActivity().getSupportFragmentManager(), ShoutImageAttachFragment.TAG);

            } catch (Exception e) {
                RenlabexLog.errorWithDetail(TAG, "saveImageLongClickListener() exception", e.getMessage());
            }

            return true;
        }
    };

    /**
     * Loads the cropped preview into the crop view. On success the placeholder is hidden but the
     * progress layout stays until the full image arrives, and only then is a tap on the preview
     * passed to the listener. On error the normal full-size view is shown instead.
     */
    private void updateCounters() {
        ImageLoader.getPicasso().load(deviceImageUrl).tag(
                deviceImageUrl).error(R.mipmap.attachment_placeholder_error).into(cropImageView,
                new com.squareup.picasso.Callback() {
                    @Override
                    public void onError() {
                        progressLayout.setVisibility(View.GONE);
                        placeholderView.setVisibility(View.GONE);
                        attachImage.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess() {
                        placeholderView.setVisibility(View.GONE);
                        cropImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                listener.onAttachmentClick();
                            }
                        });
                    }
                });
    }

    @Override
    protected void updateViews() {
        // The shout's stored size string wins; only when it is null is one built from the image
        // info, and when both are missing the task gets null.
        String attAtchSize = null;
        if (shout.getAttachmentPictureSize() != null) {
            attAtchSize = shout.getAttachmentPictureSize();
        }

        String jsonAtchSize = (shout.getAttachmentPictureSize() == null && shout.getAttachment().getImageinfo() != null) ?
                AttachmentHelper.getDimensionsString(shout.getAttachment().getImageinfo()) : attAtchSize;
        // URL building runs on a background thread, and onPostExecute continues the loading on the
        // main thread.
        new AttachmentUrlTask(shout.getAttachment().getUrl(), jsonAtchSize).execute();

    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Does nothing for image attachments; loading is driven by updateViews.
     */
    @Override
    public void setOpenGraphImageLink(String link) {
    }

    @Override
    public void updateViewVideoThumbnail(int backupCounter) {
    }

    /**
     * An image with a large height goes into the long view, inside the scroll view that is shown
     * here while the normal view is hidden. A null or any other size type keeps the normal view.
     */
    public ImageView selectImageView(AttachmentSizeType atchSizeType) {
        ImageView selectedImageView;
        if (atchSizeType != null && AttachmentHelper.isHeightLarge(atchSizeType)) {
            Log.d(TAG, "Large sized");
            isLargeImage = true;
            scrollView.setVisibility(View.VISIBLE);
            attachImage.setVisibility(View.GONE);
            selectedImageView = longImageView;
        } else {
            Log.d(TAG, "Not large");
            selectedImageView = attachImage;
        }
        return selectedImageView;
    }


    /**
     * Writes both URL fields of the fragment in doInBackground and reads them only in
     * onPostExecute, so the loads see the finished URLs.
     */
    public class AttachmentUrlTask extends AsyncTask<Void, Void, Void> {
        private String imageUrl, sizeParam;

        public AttachmentUrlTask(String imageUrl, String sizeParam) {
            this.imageUrl = imageUrl;
            this.sizeParam = sizeParam;
        }

        @Override
        protected Void doInBackground(Void... params) {
            sizedImageUrl = ImageUtils.getOpenGLMaxSizeImageUrl(imageUrl, sizeParam);
            deviceImageUrl = ImageUtils.getCroppedImageUrlForSize(imageUrl, ImageLoader.getInstance().getFullBounds());
            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            updateCounters();
            updateViewFinalImage(0);
        }

    }
}

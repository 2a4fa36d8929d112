package net.renlabex.mobile.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.List;

import net.renlabex.mobile.fragments.ImageFragment;
import net.renlabex.mobile.uri.UriPair;

/**
 * Loads every MediaStore image, newest first, reporting each image through the callback while the
 * query runs.
 */
public class CameraImageLoader extends AsyncTaskLoader<List<UriPair>> {


    /**
     * Computed once, when the class loads, from the external storage directory.
     */
    public static final String CAMERA_DIR =  Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";

    public static final String CAMERA_DIR_HASH = hashPath(CAMERA_DIR);

    private List<UriPair> images;
    private ImageFragment.ImageLoadListener callback;

    /**
     * Lower-cases first, so paths differing only in case produce the same key. String.hashCode is
     * fixed by the language, so keys stay stable across runs.
     */
    public static String hashPath(String path) {
        return String.valueOf(path.toLowerCase().hashCode());
    }
    /**
     * Stores away the application context associated with context.
     * Since Loaders can be used across multiple activities it's dangerous to
     * store the context directly; always use {@link #getContext()} to retrieve
     * the Loader's Context, don't use the constructor argument directly.
     * The Context returned by {@link #getContext} is safe to use across
     * Activity instances.
     *
     * @param context used to retrieve the application context.
     */
    public CameraImageLoader(Context context, ImageFragment.ImageLoadListener callback) {
        super(context);
        this.callback = callback;
    }

    /****************************************************/
    /** (1) A task that performs the asynchronous load **/
    /****************************************************/

    @Override
    public List<UriPair> loadInBackground() {
        return loadImages();
    }

    /***********************************************/
    /** (2) Deliver the results to the registered **/
    /***********************************************/

    /* Runs on the UI thread */
    @Override
    public void deliverResult(List<UriPair> pairs) {
        // Routed through deliverImages so the result is cached and the previous list released.
        deliverImages(pairs);
    }

    @Override
    public void onCanceled(List<UriPair> data) {
        cancelDelivery(data);
    }
    /********************************************************/
    /** (3) Implement the Loaders reset state callbacks    **/
    /********************************************************/
    @Override
    protected void onReset() {
        // Ensure the loader is stopped
        super.onReset();
        // Loading is stopped before the cached list is released, so a running load cannot deliver
        // into released data.
        onStopLoading();

        // At this point we can release the resources associated with the images
        if (images != null) {
            releaseImages(images);
            images = null;
        }
    }


    /**
     * Load the images
     *
     * @return A list of image Uris
     */
    public List<UriPair> loadImages() {
        return queryImages(getContext());
    }

    /**
     * <p>Uses a contentResolver to query all images stored on the SD Card, sorted by most recently added.</p>
     *
     * @param context The application context
     * @return A list of image uris.
     */
    public List<UriPair> queryImages(Context context) {
        String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
        ContentResolver contentResolver = context.getContentResolver();
        // Sorting by _ID descending puts the most recently inserted images first.
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.MediaColumns._ID + " DESC");
        if (cursor == null) {
            return new ArrayList<>();
        }

        int dataColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        int dataColumnId = cursor.getColumnIndex(MediaStore.Images.Media._ID);

        List<UriPair> images = new ArrayList<>(cursor.getCount() + 1);

        List<UriPair> dummy = new ArrayList<>();
        // fill all images with null to initialize them
        for (int i = 1; i < cursor.getCount() + 1; i++) {
            images.add(new UriPair(null, null));
            dummy.add(new UriPair(null, null));
        }
        // send the array
        callback.onPhotosLoaded(images);

        try {
            if (cursor.moveToFirst()) {
                do {
                    String imagePath = cursor.getString(dataColumnIndex);
                    long id = cursor.getLong(dataColumnId);

                    Uri imageUri = Uri.parse(imagePath);
                    // Costs one or two extra queries per image, on the loader's background thread.
                    Uri thumbnailUri = findThumbnailUri(context, id);

                    UriPair pair = new UriPair(thumbnailUri, imageUri);
                    // Positions are reported 1-based: the newest row is reported as 1.
                    callback.onPhotoLoaded(pair, cursor.getPosition() + 1);
                }
                while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return images;
    }

    /**
     * Find the thumbnail in the default directory
     */
    private static Cursor queryThumbnail(Context context, long id) {
        return MediaStore.Images.Thumbnails.queryMiniThumbnail(context.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
    }

    /**
     * Looks up the mini thumbnail; when none exists, getThumbnail generates it and the lookup is
     * repeated once.
     */
    private static Uri findThumbnailUri(Context context, long id) {
        // Try to find the thumbnail
        Cursor cursor = queryThumbnail(context, id);
        Uri uri;
        String path = "";
        // Alternatively generate the thumbnail
        if (cursor == null || cursor.getCount() <= 0) {
            MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);

            if (cursor != null) {
                cursor.close();
            }
            // Refresh the cursor
            cursor = queryThumbnail(context, id);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
        } else {
            cursor.moveToFirst();
            path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        }

        if (cursor != null) {
            cursor.close();
        }
        uri = Uri.parse(path);
        return uri;
    }

    /**
     * Empty hook called on every list the loader drops; subclasses may override it to free
     * resources.
     */
    protected void releaseImages(List<UriPair> imagesList) {
    }

    /**
     * Called when there is new data to deliver to the client.  The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
    public void deliverImages(List<UriPair> pairs) {
        // Caches the new list, forwards it only while started, and releases the previous list
        // afterwards.
        if (isReset()) {
            // An async query came in while the loader is stopped.  We
            // don't need the result.
            if (pairs != null) {
                releaseImages(pairs);
            }
        }

        // The swap happens before delivery so the cache always holds what the client last
        // received.
        List<UriPair> oldApps = images;
        images = pairs;

        // If the Loader is in a started state, have the superclass deliver the
        // results to the client.
        if (isStarted()) {
            super.deliverResult(pairs);
        }

        // Invalidate the old data as we don't need it any more.
        if (oldApps != null && oldApps != pairs) {
            releaseImages(oldApps);
        }
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
        // A cached result is delivered at once; otherwise a fresh background load is forced.
        if (images != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverImages(images);
        } else {
            // If the data is not currently available, start a load.
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to cancel a load.
     */
    public void cancelDelivery(List<UriPair> apps) {
        // Cancelled results never reach a client, so they are released here.
        super.onCanceled(apps);
        // At this point we can release the resources associated with 'apps'
        // if needed.
        releaseImages(apps);
    }
}

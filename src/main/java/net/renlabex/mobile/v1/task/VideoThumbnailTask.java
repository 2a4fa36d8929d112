/*
 * Fetches a video thumbnail URL in the background when the shout has none, stores it on the shout
 * record and on the holder, and on the main thread asks the holder to redraw the thumbnail.
 * loadVideoThumbnail fills fullUrl, and updateThumbnail posts the redraw through the handler.
 */
package net.renlabex.mobile.v1.task;

import android.os.Handler;

import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.api.UserApi;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.shout2.ShoutModifier;
import net.renlabex.mobile.v1.utils.AttachmentHolder;
import net.renlabex.mobile.v1.utils.TaskListener;

/**
 * Obtains a high resolution thumbnail
 */
public class VideoThumbnailTask extends BaseHolderTask {
    private static final String TAG = VideoThumbnailTask.class.getSimpleName();
    TaskListener listener;
    private String sourceUrl;
    private String fullUrl;

    public VideoThumbnailTask(Handler handler, AttachmentHolder holder,
            int position, TaskListener l) {
        super(handler, holder, position);
        this.listener = l;
    }

    @Override
    protected Boolean doInBackground(String... arg0) {
        return loadVideoThumbnail(arg0);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        updateThumbnail(result);
    }

    @Override
    protected String getLogTag() {
        return VideoThumbnailTask.class.getSimpleName();
    }

    /**
     * Expects params in the order shoutId, sourceUrl, fullUrl. The lookup and save happen only
     * when fullUrl is missing or empty and the holder still reports the position given at
     * construction; a supplied fullUrl is passed to the holder unchanged. Errors are logged, but
     * the method still returns true, so the holder may receive a null or empty URL.
     */
    protected Boolean loadVideoThumbnail(String... params) {
        shoutId = params[0];
        sourceUrl = params[1];
        fullUrl = params[2];

        try {
            if (holder.getPosition() == position) {
                if (fullUrl == null || fullUrl.isEmpty()) {
                    fullUrl = UserApi.getVimeoThumbnail(sourceUrl);
                    DB.getInstance().updateShout(true, shoutId, fullUrl,
                            new ShoutModifier.AttachmentFullUrlModifier());
                }
            }
        } catch (Exception e) {
            lastException = e;
            RenlabexLog.errorWithDetail(getLogTag(), "onPostExecute Exception",
                    lastException.getMessage());
        }
        if (holder != null) {
            holder.setAttachmentFullUrl(fullUrl);
        }
        return true;
    }

    protected void updateThumbnail(Boolean result) {
        if (result && holder != null && handler != null
                && holder.getPosition() == position) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The redraw needs a non-null URL; an empty string still passes this check.
                    if (holder.getAttachmentFullUrl() != null) {
                        holder.updateViewVideoThumbnail(position);
                    }
                }
            });
        }
    }
}

/*
 * Works out the full-size image URL for a shout attachment on a background thread, saves it on the
 * shout record and gives it to the row holder. On the main thread it then asks the holder to
 * redraw. doInBackground passes its arguments to downloadImage. onPostExecute passes the returned
 * flag to notifyImageReady, which posts the redraw through the handler.
 */
package net.renlabex.mobile.v1.task;

import android.os.Handler;

import net.renlabex.mobile.v1.types.AttachmentSizeType;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.shout2.ShoutModifier;
import net.renlabex.mobile.v1.utils.AttachmentHolder;
import net.renlabex.mobile.v1.utils.ImageUtils;
import net.renlabex.mobile.v1.utils.TaskListener;

public class AttachmentImageTask extends BaseHolderTask {
    TaskListener listener;
    private String sourceType;
    private String sourceUrl;
    private String fullUrl;
    private AttachmentSizeType sizeType;

    public AttachmentImageTask(Handler handler, AttachmentHolder holder,
            int position, TaskListener l, AttachmentSizeType sizeType) {
        super(handler, holder, position);
        this.listener = l;
        this.sizeType = sizeType;
    }

    @Override
    protected String getLogTag() {
        return AttachmentImageTask.class.getSimpleName();
    }

    /**
     * Expects params in the order shoutId, sourceUrl, fullUrl, sourceType; fewer than four
     * elements throws before the try. A missing or empty fullUrl is derived from the source URL
     * and type. Failures go into lastException, but the method still returns true, so the holder
     * receives whatever fullUrl ends up as, possibly null.
     */
    protected Boolean downloadImage(String... params) {
        shoutId = params[0];
        sourceUrl = params[1];
        fullUrl = params[2];
        sourceType = params[3];

        try {
            if (fullUrl == null || fullUrl.isEmpty()) {
                fullUrl = ImageUtils.getOpenGLMaxSizeImageUrl(sourceUrl,
                        sourceType);
            }
            DB.getInstance().updateShout(true, shoutId, fullUrl,
                    new ShoutModifier.AttachmentFullUrlModifier());
        } catch (Exception e) {
            lastException = e;
        }
        if (holder != null) {
            holder.setAttachmentFullUrl(fullUrl);
            holder.setAttachmentSizeType(sizeType);
        }
        return true;
    }

    protected void notifyImageReady(Boolean result) {
        // The redraw is posted only while the holder's adapter position still equals the position
        // given at construction.
        if (result && holder != null && handler != null
                && holder.getAdapterPosition() == position) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (holder.getAttachmentFullUrl() != null) {
                        holder.updateViewFinalImage(position);
                    }
                }
            });
        }
    }

    @Override
    protected Boolean doInBackground(String... arg0) {
        return downloadImage(arg0);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        notifyImageReady(result);
    }
}

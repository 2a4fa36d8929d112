/*
 * Looks up an attachment image's dimensions in the background and saves the dimension label and
 * size category on the shout. On the main thread it then tells the listener and the holder, so the
 * size indicator can be drawn. computeSize fills sizeType and sizeLabel, and updateIndicator later
 * reads them inside a runnable posted to the handler.
 */
package net.renlabex.mobile.v1.task;

import android.os.Handler;

import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.api.ImageApi;
import net.renlabex.mobile.v1.types.AttachmentSizeType;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.dto.ImageInfo;
import net.renlabex.mobile.v1.media.AttachmentHelper;
import net.renlabex.mobile.v1.shout2.ShoutModifier;
import net.renlabex.mobile.v1.utils.AttachmentHolder;
import net.renlabex.mobile.v1.utils.TaskListener;

/**
 * Reads image content size, to draw an indicator if needed.
 */
public class AttachmentSizeTask extends BaseHolderTask {
    private static final String TAG = AttachmentSizeTask.class.getSimpleName();
    TaskListener listener;
    private String imageKey;
    private String sizeLabel;
    /**
     * Stays null when the helper returns no size category; updateIndicator then does nothing at
     * all.
     */
    private String sizeType = null;

    public AttachmentSizeTask(Handler handler, AttachmentHolder holder,
            int position, TaskListener l) {
        super(handler, holder, position);
        this.listener = l;
    }

    @Override
    protected Boolean doInBackground(String... arg0) {
        return computeSize(arg0);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        updateIndicator(result);
    }

    @Override
    protected String getLogTag() {
        return AttachmentSizeTask.class.getSimpleName();
    }

    /**
     * Takes params in the order shoutId, imageKey. Work is done only while the holder still
     * reports the position given at construction; otherwise the method returns false. Any
     * exception, including one from a null holder, is recorded, logged and turned into false. Both
     * sizeLabel and sizeType, either of which may be null, are written in one updateShout call
     * that passes one modifier per field.
     */
    protected Boolean computeSize(String... params) {
        shoutId = params[0];
        imageKey = params[1];
        try {
            if (holder.getPosition() == position) {
                ImageInfo imageInfo = ImageApi.getImageInfo(imageKey);
                AttachmentSizeType type = AttachmentHelper
                        .getImageSize(imageInfo);
                if (type != null) {
                    sizeType = type.toString();
                }
                sizeLabel = AttachmentHelper.getDimensionsString(imageInfo);
                RenlabexLog.debugIfEnabled(TAG, "New size type: "
                        + imageKey + " " + sizeType);
                RenlabexLog.debugIfEnabled(TAG, "New size: " + imageKey
                        + " " + sizeLabel);
                DB.getInstance().updateShoutSize(true, shoutId, sizeLabel,
                        sizeType, new ShoutModifier.AttachmentPictureSizeModifier(),
                        new ShoutModifier.AttachmentPictureSizeTypeModifier());
                return true;
            }
        } catch (Exception e) {
            lastException = e;
            RenlabexLog.errorWithDetail(getLogTag(), "onPostExecute Exception",
                    lastException.getMessage());
        }
        return false;
    }

    protected void updateIndicator(Boolean result) {
        if (result && holder != null && handler != null
                && holder.getPosition() == position) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Both the listener notification and the indicator update need a non-empty
                    // category, so the listener hears nothing when no category was found.
                    if (sizeType != null && !sizeType.isEmpty()) {
                        listener.taskCompleted();
                        holder.updateViewAttachmentSizeIndicator(position,
                                sizeType);
                    }
                }
            });
        }
    }
}

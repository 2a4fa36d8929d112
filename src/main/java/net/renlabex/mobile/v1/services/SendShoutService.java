/*
 * Creates a new shout from intent extras, first preparing the attachment by its type. Pictures are
 * decoded from the URL, size-checked and possibly scaled down, then uploaded; videos pass their
 * URL; links use a given id or are uploaded. The shout is then created with the body and the
 * resulting attachment path, stored in the news-feed and user tables, and announced by a reload
 * and a shout-created broadcast. Progress and failures go to the app session's send tracker under
 * the send UUID, through the listeners made by createProgressListener and through showError. The
 * shouldSend flag drops to false at any failed step and skips creation.
 */
package net.renlabex.mobile.v1.services;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.UUID;

import net.renlabex.mobile.R;
import net.renlabex.mobile.app.App;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.api.NewsFeedApi;
import net.renlabex.mobile.v1.api.SessionManager;
import net.renlabex.mobile.v1.api.UserApi;
import net.renlabex.mobile.v1.types.AttachmentType;
import net.renlabex.mobile.v1.db.dto.AbstractShout;
import net.renlabex.mobile.v1.db.dto.Attachment;
import net.renlabex.mobile.v1.db.dto.ImageUploadResult;
import net.renlabex.mobile.v1.db.dto.NewsFeedShout;
import net.renlabex.mobile.v1.db.dto.UrlUploadResult;
import net.renlabex.mobile.v1.db.dto.UserShout;
import net.renlabex.mobile.v1.media.AttachmentHelper;
import net.renlabex.mobile.v1.media.UnitConverter;
import net.renlabex.mobile.v1.sends.SendTracker;
import net.renlabex.mobile.v1.utils.DataException;
import net.renlabex.mobile.v1.utils.ErrorToaster;
import net.renlabex.mobile.v1.utils.EventTracker;
import net.renlabex.mobile.v1.utils.ImageUtils;
import net.renlabex.mobile.v1.utils.MessageException;

/**
 * Service to queue sending of shouts.
 */
public class SendShoutService extends ShoutService<NewsFeedShout> {

    protected static final String TAG = SendShoutService.class.getSimpleName();
    private String body;
    private AttachmentType attachmentType;
    private String url;
    private String attachmentId;
    /**
     * UUID of the last send this instance started; an intent carrying the same UUID is skipped.
     */
    private UUID activeSendStatusId;
    private UUID sendStatusId;
    /**
     * Reset to true for each intent; any failed step clears it so the shout is not created.
     */
    private boolean shouldSend;

    public SendShoutService() {
        super(TAG);
    }

    /**
     * addedRows is fixed at 1 because exactly one shout was just created.
     */
    protected void broadcastReload() {
        Intent intent = new Intent("SHOUTS_RELOAD");

        intent.putExtras(getExtras());
        intent.putExtra("addedRows", 1);
        intent.putExtra("addedRowsFeed", "NEWS_FEED");

        LocalBroadcastManager.getInstance(SendShoutService.this).sendBroadcast(intent);
    }

    @Override
    protected void handleShouts() {
        // extract intent data
        if (null != getIntent() && null != getIntent().getExtras()) {

            Bundle extras = getIntent().getExtras();
            // valueOf needs an exact constant name; a missing or unknown value throws here,
            // outside the try below.
            attachmentType = AttachmentType.valueOf(extras
                    .getString("CREATE_SHOUT_ATTACHMENT_TYPE"));
            url = extras.getString("CREATE_SHOUT_URL");
            attachmentId = extras.getString("CREATE_SHOUT_ATTACHMENT_ID");
            body = extras.getString("CREATE_SHOUT_BODY");
            shouldSend = true;
            // A missing or malformed UUID string also throws before any work starts.
            sendStatusId = UUID.fromString(extras
                    .getString("CREATE_SHOUT_SEND_STATUS_UUID"));

            Log.i(TAG, "handleIntent received, type: " + attachmentType + " sendID: " + sendStatusId);
            Log.i(TAG, "activeSendStatusID: " + activeSendStatusId);

            // Stays empty for a text-only shout; the body then has to carry the whole shout.
            String attachmentPath = "";

            // Nothing is sent or reported when no session is logged in.
            if (!SessionManager.getInstance().isLoggedIn()) {
                Log.i(TAG, "no logged in");
                stopSelf();
            } else if (!sendStatusId.equals(activeSendStatusId)) {
                // remember this id as the active send id;
                // it is null on the first run
                activeSendStatusId = sendStatusId;

                try {
                    if (AttachmentType.PICTURE.equals(attachmentType)
                            && this.url != null) {

                        Log.i(TAG, "AttachmentType PICTURE");
                        try {
                            // If decoding fails, the raw URL is kept as the file path.
                            url = URLDecoder.decode(url, "UTF-8");
                            Log.i(TAG, "url: " + url);
                        } catch (Exception e) {
                            Log.e(TAG, "decode url exception !");
                            e.printStackTrace();
                        }

                        String uploadPath = this.url;
                        File imgToUploadFile = new File(uploadPath);
                        // File.length returns 0 for a missing file, so such a path passes both the
                        // size limit and the resize check.
                        long imgToUploadFileLength = imgToUploadFile.length();
                        Log.i(TAG, "url to file length: " + UnitConverter.bytesToKilobytes(imgToUploadFileLength) + " Kb");

                        int maxUploadMbs = App.getInstance().getResources().getInteger(R.integer.max_uploads_mbs);
                        // The limit comes from an integer resource in megabytes and is compared in
                        // bytes.
                        float maxLength = UnitConverter.megabytesToBytes(maxUploadMbs);
                        Log.i(TAG, "maxLength: " + UnitConverter.bytesToKilobytes(maxLength) + " Kb");

                        // A GIF is spotted by ".gif" anywhere in the path and is rejected rather
                        // than scaled.
                        if (this.url.contains(".gif")
                                && (imgToUploadFileLength > maxLength)) {
                            // image is a gif with size greater than maxLength
                            Log.i(TAG, "GIF with > maxLength");
                            showError(getString(R.string.msg_upload_error_gif, maxUploadMbs + "MBs"));
                            stopSelf();
                            shouldSend = false;
                        } else {
                            Log.i(TAG, "Picture < maxLength");
                            if (imgToUploadFileLength > maxLength
                                    && imgToUploadFileLength != 0) {
                                Log.i(TAG, "Picture > maxLength --> RESIZE it");

                                // The ratio of limit to file size is passed to the scaler; a file
                                // twice the limit gives 0.5.
                                float ratio = maxLength / imgToUploadFileLength;
                                final String newFile = ImageUtils.scaleDownImageFile(uploadPath, ratio);

                                // A failed scale-down ends the send with an upload error naming
                                // the limit.
                                if (newFile != null) {

                                    uploadPath = newFile;
                                    Log.i(TAG, "resized length: " + UnitConverter.bytesToKilobytes((float) new File(uploadPath).length()) + " Kb");

                                } else {
                                    // resized image is null
                                    Log.e(TAG, "newFile is null, error here");
                                    showError(getString(R.string.msg_upload_error, String.format(maxUploadMbs + "MBs")));
                                    stopSelf();
                                    shouldSend = false;
                                }
                            }

                            if (shouldSend) {
                                // upload image
                                Log.i(TAG, "start API.uploadImage");
                                // showStatus true marks this as an upload step, so its success
                                // does not end the send.
                                final EventTracker progressListener = createProgressListener(sendStatusId, true);
                                final ImageUploadResult uploadResult =
                                        UserApi.uploadImage(new File(uploadPath), progressListener);

                                // Success means a result came back with no error code.
                                if (uploadResult != null && uploadResult.getCode() == null) {

                                    // check whether the send was aborted during the upload
                                    if (App.getInstance().getAppSession().isSendDone(sendStatusId)) {

                                        Log.e(TAG, "App.getInstance().getActiveSends().hasBeenAborted, sendStatusId: " + sendStatusId);
                                        stopSelf();
                                        shouldSend = false;

                                    } else {
                                        if (uploadResult.getUrl() != null
                                                && !uploadResult.getUrl().isEmpty()) {

                                            Log.i(TAG, "uploadResult Url: " + uploadResult.getUrl());
                                            // The uploaded image's URL becomes the attachment sent
                                            // with the shout.
                                            attachmentPath = uploadResult.getUrl();

                                        } else {

                                            Log.i(TAG, "uploadResult Url is null");
                                            showError(getString(R.string.msg_shout_error));
                                            stopSelf();
                                            shouldSend = false;
                                        }
                                    }
                                } else {
                                    // any other error
                                    if (uploadResult == null) {
                                        Log.e(TAG, "uploadResult == null");
                                    } else {
                                        Log.e(TAG, "uploadResult code: " + uploadResult.getCode());
                                        Log.e(TAG, "uploadResult type: " + uploadResult.getType());
                                        Log.e(TAG, "uploadResult url: " + uploadResult.getUrl());
                                    }

                                    showError(getString(R.string.msg_shout_error));
                                    stopSelf();
                                    shouldSend = false;
                                }
                            }
                        }
                    } else if (AttachmentType.VIDEO.equals(attachmentType)) {

                        Log.i(TAG, "AttachmentType VIDEO");
                        // Video URLs are passed on as they are, without an upload.
                        attachmentPath = url;

                    } else if (AttachmentType.LINK.equals(attachmentType)) {

                        Log.i(TAG, "AttachmentType LINK");

                        // A known attachment id is reused; only without one is the link uploaded,
                        // and the returned id is used.
                        if (attachmentId != null) {
                            attachmentPath = attachmentId;
                            Log.i(TAG, "attachmentId not null");
                        } else {
                            Log.i(TAG, "attachmentId was null");
                            //upload url
                            final UrlUploadResult urlUploadResult =
                                    UserApi.uploadLink(url, createProgressListener(sendStatusId, true));

                            if (urlUploadResult == null) {
                                showError(getString(R.string.msg_shout_error));
                                stopSelf();
                                shouldSend = false;
                                Log.e(TAG, "UrlUploadResult error");
                            } else {
                                attachmentPath = urlUploadResult.getId();
                                Log.i(TAG, "UrlUploadResult Url: " + urlUploadResult.getUrl());
                            }
                        }
                    }

                    if (shouldSend) {
                        Log.i(TAG, "tryToSendShout TRUE");
                        boolean bodyIsEmpty = TextUtils.isEmpty(body);
                        boolean attachmentPathIsEmpty = TextUtils.isEmpty(attachmentPath);

                        // At least the body or an attachment is needed; if both are empty nothing
                        // is sent and no error is shown.
                        if (!bodyIsEmpty || !attachmentPathIsEmpty) {
                            // actually send message
                            Log.i(TAG, "call NewsFeedAPI.createShout");
                            // The body is trimmed and a null body becomes an empty string; this
                            // listener's success marks the whole send done.
                            NewsFeedShout shout = NewsFeedApi.createShout(body == null ? "" : body.trim(), attachmentPath, attachmentType.getApiName(),
                                    createProgressListener(sendStatusId, false));

                            if (shout != null) {
                                Log.i(TAG, "storeShout");

                                // The shout is stored twice: in the news feed through this
                                // service, and as a user shout through a fresh UserService.
                                storeShout(shout);
                                UserService userService = new UserService();
                                userService.storeShout(new UserShout(shout));

                                // The reload goes out before the shout-created broadcast.
                                broadcastReload();
                                broadcastShoutCreated(shout);

                            }
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, "IOException");
                    showError(getString(R.string.msg_http_error));

                    RenlabexLog.errorWithDetail(TAG, "sendShout", e.getMessage());
                } catch (DataException e) {
                    Log.e(TAG, "MapException");
                    showError(getString(R.string.renlabex_api_error));

                    RenlabexLog.errorWithDetail(TAG, "sendShout", e.getMessage());
                } catch (MessageException e) {
                    Log.e(TAG, "RenlabexSendShoutException");
                    showError(getString(R.string.msg_shout_error));

                    RenlabexLog.errorWithDetail(TAG, "sendShout", e.getMessage());
                } catch (Exception e) {
                    Log.e(TAG, "Exception");
                    showError(getString(R.string.msg_shout_error));
                    ErrorToaster.showError(e);
                }
            }
        }
    }

    /**
     * Text, link and image shouts each get a label; any other attachment kind, such as video,
     * sends no broadcast.
     */
    private void broadcastShoutCreated(AbstractShout shout) {
        if (shout != null) {
            Attachment attachment = shout.getAttachment();
            String type = null;

            if (AttachmentHelper.isMissing(attachment)) {
                type = "Create text shout";
            } else if (AttachmentHelper.isLinkLike(attachment)) {
                type = "Create link shout";
            } else if (AttachmentHelper.isPicture(attachment)) {
                type = "Create image shout";
            }

            if (!TextUtils.isEmpty(type)) {
                Intent intent = new Intent("net.renlabex.broadcast.shout.created");
                intent.putExtra("SHOUT_TYPE", type);

                LocalBroadcastManager
                    .getInstance(App.getInstance())
                    .sendBroadcast(intent);
            }
        }
    }

    /**
     * Marks the send as failed, so the tracker ends it, then shows the message.
     */
    private void showError(final String errorMessage) {
        //this will mean the active send will finish

        SendTracker.SendStatus sendStatus = new SendTracker.SendStatus();
        // Only these flags are set; other status fields keep the defaults of a new SendStatus.
        sendStatus.id = sendStatusId;
        sendStatus.inProgress = false;
        sendStatus.paused = false;
        sendStatus.cancelled = false;
        sendStatus.failed = true;
        App.getInstance().getAppSession().updateSend(sendStatus);

        // Toasts must be shown on the main thread, so the message is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(App.getInstance(), errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected Class<NewsFeedShout> getShoutClass() {
        return NewsFeedShout.class;
    }

    /**
     * Each call makes a new listener with its own aborted flag, and it reports every event under
     * the given send id.
     */
    private EventTracker createProgressListener(final UUID sendId,
                                                         final boolean showStatus) {
        return new EventTracker() {

            boolean aborted = false;

            @Override
            protected int getMinIntervalMs() {
                return 100;
            }

            @Override
            public UUID createId() {
                return sendId;
            }

            @Override
            public void send(String type, boolean success) {
                RenlabexLog.debugIfEnabled(TAG, "OnPostProgressListener.onStart('" + type + "', "
                        + String.valueOf(success) + ")");

                SendTracker.SendStatus sendStatus = new SendTracker.SendStatus();
                sendStatus.id = createId();
                sendStatus.retrying = showStatus;
                sendStatus.inProgress = true;
                sendStatus.paused = success;
                sendStatus.progress = 0.0;
                sendStatus.cancelled = false;
                sendStatus.done = false;
                sendStatus.failed = false;
                App.getInstance().getAppSession().updateSend(sendStatus);
            }

            @Override
            public void sendTimed(long progress, long written, long total) {
                RenlabexLog.debugIfEnabled(TAG, "OnPostProgressListener.onProgress("
                        + String.valueOf(progress) + ", " + String.valueOf(written) + ", "
                        + String.valueOf(total) + ")");

                SendTracker.SendStatus sendStatus = new SendTracker.SendStatus();
                sendStatus.id = createId();
                sendStatus.inProgress = true;
                sendStatus.retrying = showStatus;
                sendStatus.paused = total > 0 ? true : false;
                // The progress fraction works out to progress/total, for example 512 of 2048 gives
                // 0.25; an unknown total of 0 gives 0.0 and avoids dividing by zero.
                sendStatus.progress = total > 0 ? (((float) progress * 100.0) / total) / 100.0 : 0.0;
                sendStatus.cancelled = false;
                sendStatus.done = false;
                sendStatus.failed = false;
                App.getInstance().getAppSession().updateSend(sendStatus);
            }

            @Override
            public void onStop() {
                RenlabexLog.debugIfEnabled(TAG, "OnPostProgressListener.onAbort()");
                // Remembered so the later onResult reports the send as cancelled.
                aborted = true;
            }

            @Override
            public void onResult(boolean success, String errorType) {
                RenlabexLog.debugIfEnabled(TAG,
                        "OnPostProgressListener.onFinish(" + String.valueOf(success) + ", '"
                                + errorType + "')");

                SendTracker.SendStatus sendStatus = new SendTracker.SendStatus();
                sendStatus.id = createId();
                sendStatus.retrying = showStatus;
                sendStatus.inProgress = false;
                sendStatus.paused = false;
                // An upload (showStatus) is followed by the shout itself, so only that last step ends the send.
                sendStatus.done = success && !showStatus;
                sendStatus.cancelled = aborted;
                // Any unsuccessful result marks the send failed, whether or not it was aborted.
                sendStatus.failed = !success;
                App.getInstance().getAppSession().updateSend(sendStatus);
            }
        };
    }
}

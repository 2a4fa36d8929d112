/*
 * Sends a reply to a comment, or to another reply, in the background. It then stores the returned
 * reply locally with BB-rendered text, raises the parent comment's reply count, and tells the
 * callback on the main thread. sendReply leaves its outcome in the returned wrapper and in error,
 * which onReplySent checks in that order.
 */
package net.renlabex.mobile.v1.task;

import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;

import net.renlabex.mobile.R;
import net.renlabex.mobile.app.App;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.api.ShoutApi;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.dto.AbstractComment;
import net.renlabex.mobile.v1.db.dto.Comment;
import net.renlabex.mobile.v1.db.dto.Reply;
import net.renlabex.mobile.v1.db.dto.ReplyResponseWrapper;
import net.renlabex.mobile.v1.utils.ErrorToaster;

import org.kefirsf.bb.BBProcessorFactory;
import org.kefirsf.bb.TextProcessor;

public class ReplyTask extends AsyncTask<Void, Void, ReplyResponseWrapper> {
    private static final String TAG = ReplyTask.class.getName();
    private String body;
    private Exception error;
    private AbstractComment parent;
    private ReplyCallback callback;

    public interface ReplyCallback {
        void onSuccess();

        void onFailure();
    }

    public ReplyTask(String text, AbstractComment abstractComment,
            ReplyCallback listener) {
        this.body = text;
        this.callback = listener;
        this.parent = abstractComment;
    }

    protected ReplyResponseWrapper sendReply(Void... params) {
        ReplyResponseWrapper result = null;
        try {
            if (parent != null) {
                String commentId = null;
                if (parent instanceof Comment) {
                    commentId = parent.getId();
                } else if (parent instanceof Reply) {
                    if (((Reply) parent).getComment() != null) {
                        commentId = ((Reply) parent).getComment().getId();
                        String nick = ((Reply)parent).getOwner().getNick();
                        Log.d("Who wrote this?",nick);
                        body = "@" + nick + " " +body;
                    }
                }

                if (commentId != null) {
                    result = ShoutApi.addReply(body, commentId);
                    if (result != null) {
                        Reply reply = result.getReply();
                        // Local storage happens only when the server returns exactly the body that
                        // was sent, including any prefix.
                        if (reply != null && reply.getBody() != null
                                && reply.getBody().equals(body)) {
                            // If the parent comment is not stored locally, the reply is still
                            // saved and the count update is skipped.
                            Comment responseComment = DB.getInstance()
                                    .getCommentDao()
                                    .queryForId(commentId);
                            // A new BB processor is built from the raw config on each call, and
                            // its stream is closed before rendering.
                            InputStream is = App.getInstance().getResources()
                                    .openRawResource(R.raw.kefirbb_config);
                            TextProcessor bbProcessor;
                            try {
                                bbProcessor = BBProcessorFactory
                                        .getInstance().create(is);
                            } finally {
                                is.close();
                            }
                            reply.setBody(bbProcessor.process(reply.getBody()));
                            reply.setComment(responseComment);
                            DB.getInstance()
                                    .getReplyDao()
                                    .createOrUpdate(reply);
                            if (responseComment != null) {
                                responseComment
                                        .setReply(responseComment.getReply() + 1);
                                DB.getInstance()
                                        .getCommentDao()
                                        .createOrUpdate(responseComment);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure lands here, whether from the API, from storage or from closing the
            // stream, and result keeps whatever the API already returned.
            error = e;
        }

        return result;
    }

    /**
     * The error is checked first, so a storage failure after a successful send is still shown as
     * an error. A wrapper with a reply counts as success even if the body check skipped storage. A
     * wrapper with only a response reports failure, and a null result with no error calls nothing.
     */
    protected void onReplySent(final ReplyResponseWrapper result) {
        if (error != null) {
            RenlabexLog.errorWithDetail(TAG, "ReplyTask::onPostExecute",
                    error.getMessage());
            ErrorToaster.showError(error);
        } else if (result != null && result.getReply() != null) {
            Log.d(TAG, "Success");
            callback.onSuccess();
        } else if (result != null && result.getResponse() != null) {
            Log.d(TAG, "Smth happened");
            callback.onFailure();
        }
    }

    @Override
    protected ReplyResponseWrapper doInBackground(Void... params) {
        return sendReply(params);
    }

    @Override
    protected void onPostExecute(ReplyResponseWrapper result) {
        onReplySent(result);
    }

}

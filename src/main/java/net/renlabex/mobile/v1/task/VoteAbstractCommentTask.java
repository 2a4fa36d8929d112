/*
 * Casts a like or dislike on a comment or a reply off the UI thread. The background step calls the
 * matching ShoutApi endpoint, and only on a "200" code does it add one to the local like or unlike
 * counter and save the object through its DAO. onPostExecute then reports the outcome to the
 * VoteCallback: onSuccess with the id, or onFailure for any other result, including a null
 * response.
 */
package net.renlabex.mobile.v1.task;

import android.os.AsyncTask;

import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.api.ShoutApi;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.dto.AbstractComment;
import net.renlabex.mobile.v1.db.dto.Comment;
import net.renlabex.mobile.v1.db.dto.Reply;
import net.renlabex.mobile.v1.db.dto.ServiceResponse;

public class VoteAbstractCommentTask extends AsyncTask<Void, Void, ServiceResponse> {

    private static final String TAG = VoteAbstractCommentTask.class.getName();

    @Override
    protected ServiceResponse doInBackground(Void... params) {
        return doVote(params);
    }

    @Override
    protected void onPostExecute(ServiceResponse result) {
        notifyResult(result);
    }

    public static enum VoteType {
        LIKE, DISLIKE
    }

    /**
     * Set once in the constructor; on success this same instance is changed in place, so callers
     * holding it see the new counter.
     */
    private AbstractComment comment;
    private VoteType voteType;
    /**
     * Called without a null check in notifyResult, so it must be non-null.
     */
    private VoteCallback callback;

    public VoteAbstractCommentTask(AbstractComment comment, VoteType voteType, VoteCallback callback) {
        super();
        this.comment = comment;
        this.voteType = voteType;
        this.callback = callback;
    }

    /**
     * A null comment, a null id or a null vote type leaves the response null, which notifyResult
     * turns into onFailure.
     */
    protected ServiceResponse doVote(Void... params) {
        ServiceResponse response = null;
        try {
            if (comment != null && comment.getId() != null) {
                if (VoteType.LIKE.equals(voteType)) {
                    // Any AbstractComment that is not a Comment is cast to Reply; a failed cast
                    // lands in the catch below.
                    if (comment instanceof Comment) {
                        response = ShoutApi.likeComment(comment.getId());
                        // The code is compared as the string "200"; for example, likes 5 becomes 6
                        // and is written with createOrUpdate.
                        if (response != null && "200".equals(response.getCode())) {
                            comment.setLikes(comment.getLikes() + 1);
                            DB.getInstance().getCommentDao().createOrUpdate((Comment) comment);
                        }
                    } else {
                        Reply r = (Reply) comment;
                        // A reply is addressed by its parent comment's id together with its own
                        // id.
                        response = ShoutApi.likeReply(r.getComment().getId(), r.getId());
                        if (response != null && "200".equals(response.getCode())) {
                            r.setLikes(r.getLikes() + 1);
                            DB.getInstance().getReplyDao().createOrUpdate(r);
                        }
                    }
                } else if (VoteType.DISLIKE.equals(voteType)) {
                    if (comment instanceof Comment) {
                        response = ShoutApi.dislikeComment(comment.getId());
                        if (response != null && "200".equals(response.getCode())) {
                            comment.setUnlikes(comment.getUnlikes() + 1);
                            DB.getInstance().getCommentDao().createOrUpdate((Comment) comment);
                        }
                    } else {
                        Reply r = (Reply) comment;
                        response = ShoutApi.dislikeReply(r.getComment().getId(), r.getId());
                        if (response != null && "200".equals(response.getCode())) {
                            r.setUnlikes(r.getUnlikes() + 1);
                            DB.getInstance().getReplyDao().createOrUpdate(r);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The response assigned so far is still returned, so a failure in the local save after
            // a "200" reply still ends in onSuccess.
            RenlabexLog.errorWithDetail(TAG, "VoteAbstractCommentTask::doInBackground", e.getMessage());
        }
        return response;
    }

    protected void notifyResult(ServiceResponse response) {
        if (response != null && "200".equals(response.getCode())) {
            // Re-checks the code instead of trusting any non-null result, and passes the id of the
            // voted comment or reply.
            callback.onSuccess(comment.getId());
        } else {
            callback.onFailure();
        }
    }

    public interface VoteCallback {

        void onSuccess(String commentId);

        void onFailure();

    }
}

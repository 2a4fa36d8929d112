/*
 * Posts a new comment to a shout in the background. On the main thread it then stores the returned
 * comment with its body rendered through a BB-code processor, raises the shout's reply count and
 * closes the comment screen. sendComment records either the returned comment or the error in
 * fields that finishSending reads afterwards. The fragment is held weakly, so nothing is done once
 * it has been collected or detached.
 */
package net.renlabex.mobile.v1.task;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.sql.SQLException;

import net.renlabex.mobile.R;
import net.renlabex.mobile.utils.CommentSentListener;
import net.renlabex.mobile.app.App;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.api.ShoutApi;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.dto.Comment;
import net.renlabex.mobile.v1.shout2.ShoutModifier;
import net.renlabex.mobile.v1.utils.ErrorToaster;
import net.renlabex.mobile.v1.utils.ValidationException;

import org.kefirsf.bb.BBProcessorFactory;
import org.kefirsf.bb.TextProcessor;

public class CommentSendTask extends AsyncTask<String, Void, Void> {
    private WeakReference<Fragment> fragmentRef;
    private String body;
    private String shoutId;
    private Exception error;
    private Comment comment;
    private TextProcessor bbProcessor;


    public CommentSendTask(Fragment comments) {
        this.fragmentRef = new WeakReference<Fragment>(comments);
    }

    @Override
    protected Void doInBackground(String... params) {
        return sendComment(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        finishSending(result);
    }

    /**
     * Expects params in the order body, shoutId. The BB processor is built once per task from a
     * raw resource config, and its stream is closed even if building fails. API failures are
     * stored in error rather than thrown.
     */
    protected Void sendComment(String... params) {
        body = params[0];
        shoutId = params[1];
        Log.v("CommentTask", "Do in Background");
        if (bbProcessor == null) {
            InputStream is = App.getInstance().getResources()
                    .openRawResource(R.raw.kefirbb_config);
            try {
                bbProcessor = BBProcessorFactory.getInstance().create(is);
            } finally {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
        try {
            comment = ShoutApi.addComment(body, shoutId);
            // The returned comment is stamped with the shout id before finishSending stores it.
            comment.setShoutId(shoutId);
            Log.v("CommentTask", "Ended TRY");
        } catch (Exception e) {
            error = e;
        }
        return null;
    }

    protected void finishSending(Void result) {
        Log.v("CommentTask", "On Post execute");
        final Fragment commentsFragment = getFragment();
        if (commentsFragment != null && commentsFragment.isAdded()) {
            if (error != null) {
                ErrorToaster.showError(error);
            } else if (comment != null && comment.getBody() != null
                    && comment.getBody().equals(body)) {
                Log.v("CommentTask", "Comment sent");
                comment.setBody(bbProcessor.process(comment.getBody()));
                DB.getInstance().getCommentDao().createOrUpdate(comment);
                try {
                    DB.getInstance().updateShout(true, shoutId, null,
                            new ShoutModifier.RepliesIncrementModifier());
                } catch (SQLException | ValidationException e) {
                    RenlabexLog.errorWithDetail("CommentTask",
                            "ReshoutTask::onPostExecute", e.getMessage());
                    Toast.makeText(
                            commentsFragment.getActivity(),
                            "Oops, algo salió mal. Vuelve a intentarlo",
                            Toast.LENGTH_SHORT).show();
                }
                ((CommentSentListener) commentsFragment.getActivity()).onCommentSent();
                commentsFragment.getActivity().onBackPressed();
            }
        }
    }

    private Fragment getFragment() {
        return fragmentRef.get();
    }

}

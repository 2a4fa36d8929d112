/*
 * Fetches comments for a shout from ShoutApi: one page of them, or a single comment when a
 * "COMMENT_ID" extra is present. It converts bodies with a KefirBB TextProcessor and saves
 * comments, replies, owners and avatars through ORMLite DAOs, tagging each comment with the shout
 * id. It then broadcasts "SHOUT_COMMENT_RELOAD" with the original extras. Any exception instead
 * sends an HTTP error message and logs it.
 */
package net.renlabex.mobile.v1.services;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.renlabex.mobile.R;
import net.renlabex.mobile.app.App;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.api.ShoutApi;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.dto.Avatar;
import net.renlabex.mobile.v1.db.dto.Comment;
import net.renlabex.mobile.v1.db.dto.Owner;
import net.renlabex.mobile.v1.db.dto.Reply;

import org.kefirsf.bb.BBProcessorFactory;
import org.kefirsf.bb.TextProcessor;

public class CommentService extends AbstractIntentService {

    private static final String TAG = CommentService.class.getSimpleName();

    public CommentService() {
        super(CommentService.TAG);
    }

    public CommentService(String name) {
        super(name);
    }

    /**
     * Built once per service instance from the raw kefirbb_config resource, then reused for every
     * body processed afterwards.
     */
    private TextProcessor textProcessor;

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // A null extras bundle throws here and ends in the generic error path below.
            int pageNumber = intent.getExtras().getInt("PAGE_NUMBER", 0);
            String shoutId = intent.getExtras().getString("id");
            String commentId = intent.getExtras().getString("COMMENT_ID");
            List<Comment> comments = new ArrayList<>();
            // An empty or null COMMENT_ID selects the page fetch; otherwise the list holds the one
            // fetched comment.
            if (TextUtils.isEmpty(commentId)) {
                comments = ShoutApi.getComments(shoutId, pageNumber);
            } else {
                comments.add(ShoutApi.getComment(commentId));
            }
            // A null page result skips all saving, but the reload broadcast is still sent.
            if (comments != null) {
                if (textProcessor == null) {
                    InputStream configInputStream = App.getInstance().getResources().openRawResource(R.raw.kefirbb_config);
                    try {
                        textProcessor = BBProcessorFactory.getInstance().create(configInputStream);
                    } finally {
                        // The stream is closed even when building the processor fails; that
                        // failure then reaches the outer catch.
                        configInputStream.close();
                    }
                }
                for (Comment c : comments) {
                    c.setShoutId(shoutId);
                    // Replies are saved before their parent comment, and for each one the owner
                    // and avatar are written before the processed reply.
                    List<Reply> replies = (List<Reply>) c.getReplies();
                    if (replies != null) {
                        for (Reply r : replies) {
                            this.saveOwner(r.getOwner());
                            // The body is replaced in place, so the stored text is the processed
                            // form, not the raw server text.
                            r.setBody(textProcessor.process(r.getBody()));
                            RuntimeExceptionDao<Reply, String> dao = DB.getInstance().getReplyDao();
                            dao.createOrUpdate(r);
                        }
                    }
                    this.saveOwner(c.getOwner());
                    c.setBody(textProcessor.process(c.getBody()));
                    RuntimeExceptionDao<Comment, String> dao = DB.getInstance().getCommentDao();
                    dao.createOrUpdate(c);
                }
            }
            sendReloadBroadcast(intent);
        } catch (Exception e) {
            sendMessage(R.string.msg_http_error, 0);
            RenlabexLog.errorWithDetail(TAG, "handleIntent", e.getMessage());
        }
    }

    /**
     * Copies every extra of the started intent, so listeners can match the shout id and page it
     * was for.
     */
    private void sendReloadBroadcast(Intent original) {
        Intent i = new Intent("SHOUT_COMMENT_RELOAD");
        if (original.getExtras() != null) {
            i.putExtras(original.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    protected void saveOwner(Owner owner) {
        if (owner != null) {
            RuntimeExceptionDao<Owner, Integer> dao = getDatabase().ownerDao();
            saveAvatar(owner);
            dao.createOrUpdate(owner);
        }
    }

    /**
     * The avatar takes the owner's id, so each owner maps to one avatar row and saving again
     * overwrites it; for example, owner 42 writes avatar id 42.
     */
    protected void saveAvatar(Owner owner) {
        if (owner.getAvatar() != null) {
            Avatar av = owner.getAvatar();
            av.setId(owner.getId());
            owner.setAvatar(av);
            RuntimeExceptionDao<Avatar, Integer> dao = getDatabase().getAvatarDao();
            dao.createOrUpdate(av);
        }
    }

}

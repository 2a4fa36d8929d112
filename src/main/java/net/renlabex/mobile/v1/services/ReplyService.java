/*
 * Refreshes one comment and its replies from the shout API when an intent arrives, and stores them
 * in the local database. Reply bodies are run through a BB-code text processor, and each reply's
 * owner and avatar are saved before the reply row. The comment itself is saved last, and then a
 * reload broadcast carries the original extras. Any exception ends in an HTTP-error message and a
 * log entry, and skips the reload broadcast.
 */
package net.renlabex.mobile.v1.services;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.IOException;
import java.io.InputStream;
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

public class ReplyService extends AbstractIntentService {

    private static final String TAG = ReplyService.class.getSimpleName();

    /**
     * Built from a raw resource on the first comment that has replies, then reused for later
     * intents handled by the same instance.
     */
    private TextProcessor bbProcessor;

    public ReplyService() {
        super(TAG);
    }

    public ReplyService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Missing extras throw here, which the catch below turns into the HTTP-error message.
            final String shoutId = intent.getExtras().getString("id");
            final String commentId = intent.getExtras().getString("COMMENT_ID");
            final Comment comment = ShoutApi.getComment(commentId);

            // A null comment stores nothing but still reaches the reload broadcast.
            if (comment != null) {
                comment.setShoutId(shoutId);

                // Replies are fetched only when the comment reports at least one, so the BB
                // processor is never built for reply-less comments.
                if (comment.getReply() > 0) {
                    if (null == bbProcessor) {
                        InputStream inputStream = App.getInstance().getResources().openRawResource(R.raw.kefirbb_config);
                        try {
                            bbProcessor = BBProcessorFactory
                                .getInstance()
                                .create(inputStream);
                        } finally {
                            // A failed close is ignored, because the processor has already been
                            // built or creation has already thrown.
                            try {
                                inputStream.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }

                    // The limit asks for one page beyond what is cached: with 25 stored replies
                    // and pageSize 10, up to 35 replies are requested.
                    int replyCount = DB.imageInfoDao().countReplies(commentId).intValue();
                    int limit = replyCount + pageSize;

                    final List<Reply> replies =  ShoutApi.getReplies(comment, null, limit);
                    if (null != replies) {
                        for (Reply reply : replies) {
                            // The stored body is the processor's output, not the raw text from the
                            // API.
                            reply.setBody(bbProcessor.process(reply.getBody()));
                            reply.setComment(comment);
                            saveOwner(reply.getOwner());
                            DB.imageInfoDao().getReplyDao().createOrUpdate(reply);
                        }
                    }

                }

                // The comment row is written after its replies, with the shout id taken from the
                // intent.
                saveOwner(comment.getOwner());
                DB.imageInfoDao().getCommentDao().createOrUpdate(comment);
            }

            sendReloadBroadcast(intent);
        } catch (Exception e) {
            sendMessage(R.string.msg_http_error, 0);
            RenlabexLog.errorWithDetail(ReplyService.TAG, "handleIntent", e.getMessage());
        }
    }

    /**
     * Copies the incoming extras so receivers get the same shout and comment ids.
     */
    private void sendReloadBroadcast(Intent sendIntent) {
        Intent intent = new Intent("SHOUT_COMMENT_RELOAD");
        if (sendIntent.getExtras() != null) {
            intent.putExtras(sendIntent.getExtras());
        }

        LocalBroadcastManager.getInstance(ReplyService.this).sendBroadcast(intent);
    }

    /**
     * A null owner is skipped, so replies or comments without an owner still save.
     */
    protected void saveOwner(Owner owner) {
        if (null != owner) {
            RuntimeExceptionDao<Owner, Integer> ownerDao = getDatabase().ownerDao();

            saveAvatar(owner);

            ownerDao.createOrUpdate(owner);
        }
    }

    protected void saveAvatar(Owner owner) {
        if (null != owner.getAvatar()) {
            Avatar avatar = owner.getAvatar();
            // The avatar takes the owner's id, so the two rows share a key.
            avatar.setId(owner.getId());
            owner.setAvatar(avatar);

            getDatabase()
                    .getAvatarDao()
                    .createOrUpdate(avatar);
        }
    }

    /**
     * Number of extra replies requested beyond those already stored.
     */
    public static final Integer pageSize = 10;
}

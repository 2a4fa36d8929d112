/*
 * Loads one shout's stored comments off the main thread and caches the list, so a restarted loader
 * hands back the cache before deciding whether to query again.
 */
package net.renlabex.mobile.v1.sends.loaders;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import java.util.Collections;
import java.util.List;

import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.dto.Comment;
import net.renlabex.mobile.v1.utils.CommentCreatedComparator;

/**
 * Loads the stored comments of the shout whose id is in args ("id"), newest first. CommentService
 * stores them; the fragment restarts this loader when it is told they were reloaded.
 */
public class CommentsLoader extends AsyncTaskLoader<List<Comment>> {

    private String shoutId;
    private List<Comment> comments;

    public CommentsLoader(Context context, Bundle args) {
        super(context);
        // With no args the id is null and the query looks for comments whose shoutId is null.
        shoutId = args != null ? args.getString("id") : null;
    }

    @Override
    public List<Comment> loadInBackground() {
        // Reads every stored comment of the shout in one equality query on the shoutId column.
        List<Comment> result = DB.getInstance().getCommentDao().queryForEq("shoutId", shoutId);
        Collections.sort(result, new CommentCreatedComparator());
        return result;
    }

    @Override
    public void deliverResult(List<Comment> data) {
        // Cached even while stopped, so onStartLoading can hand it over later.
        comments = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (comments != null) {
            deliverResult(comments);
        }
        // Queries again only on the first start or after onContentChanged was signalled.
        if (takeContentChanged() || comments == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        // Drops the cache so the next start loads from the table again.
        comments = null;
    }
}

package net.renlabex.mobile.utils;

/**
 * Implemented by the activity that hosts the comment editor; CommentSendTask tells it when a
 * comment has been posted and stored.
 */
public interface CommentSentListener {

    void onCommentSent();
}

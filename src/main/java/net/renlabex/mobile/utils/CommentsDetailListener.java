package net.renlabex.mobile.utils;

/**
 * Implemented by the activities that host the comment editor (v1.shouts.CommentFragment).
 */
public interface CommentsDetailListener extends CommentSentListener {

    /**
     * The editor went away, after a send or on back.
     */
    void onCommentsDismissed();

    /**
     * Send was tapped with an empty text, so nothing was sent.
     */
    void onEmptyAction();
}

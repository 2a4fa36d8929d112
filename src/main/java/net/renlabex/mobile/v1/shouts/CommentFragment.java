/*
 * A fragment with one text box and a send button. A press checks the text and the login, then
 * starts CommentSendTask for a comment on the shout or ReplyTask for a reply to parentComment.
 * Results for replies come back through a callback, and the host activity is told about empty
 * input, a sent reply and the view being closed, so it must implement CommentsDetailListener.
 */
package net.renlabex.mobile.v1.shouts;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import net.renlabex.mobile.R;
import net.renlabex.mobile.utils.CommentsDetailListener;
import net.renlabex.mobile.v1.api.SessionManager;
import net.renlabex.mobile.v1.db.dto.AbstractComment;
import net.renlabex.mobile.v1.task.CommentSendTask;
import net.renlabex.mobile.v1.task.ReplyTask;

/**
 * The comment editor. Without a parent comment it posts a comment on the shout in the "id"
 * argument (CommentSendTask); with one it posts a reply to it (ReplyTask). The host activity
 * implements CommentsDetailListener.
 */
public class CommentFragment extends Fragment {
    private EditText commentEditText;
    /**
     * Held only in this field, so it has to be set again if the fragment is recreated.
     */
    private AbstractComment parentComment;

    public static CommentFragment newInstance() {
        return new CommentFragment();
    }

    /**
     * The comment or reply being answered; null for a new comment on the shout.
     */
    public void setParentComment(AbstractComment parentComment) {
        this.parentComment = parentComment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.comment_fragment, container, false);
        commentEditText = (EditText) view.findViewById(R.id.comment_edittext);
        view.findViewById(R.id.comment_send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });
        // Focuses the box and asks for the soft keyboard so typing can start at once.
        commentEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(commentEditText, InputMethodManager.SHOW_IMPLICIT);
        return view;
    }

    /**
     * An empty (or blank) text is not sent; the host hears onEmptyAction instead.
     */
    private void sendComment() {
        String body = commentEditText.getText().toString();
        // Whitespace-only text counts as empty: "  " trims to length 0 and is not sent.
        if (body.trim().length() == 0) {
            ((CommentsDetailListener) getActivity()).onEmptyAction();
            return;
        }
        // Checked after the empty test, so a logged-out user with empty text gets onEmptyAction,
        // not the login prompt.
        if (!SessionManager.getInstance().isLoggedIn()) {
            SessionManager.getInstance().askToLogin(getActivity(), R.string.msg_ask_to_login);
            return;
        }
        if (parentComment == null) {
            // The fragment's arguments must hold the shout id under "id"; the task gets the text
            // first and the id second.
            new CommentSendTask(this).execute(body, getArguments().getString("id"));
        } else {
            new ReplyTask(body, parentComment, new ReplyTask.ReplyCallback() {
                @Override
                public void onSuccess() {
                    // The reply can finish after the fragment is detached, when getActivity would
                    // be null, so the host is only called while it is added.
                    if (isAdded()) {
                        ((CommentsDetailListener) getActivity()).onCommentSent();
                        // Closes the editor by acting as if the user pressed back.
                        getActivity().onBackPressed();
                    }
                }

                @Override
                public void onFailure() {
                    if (isAdded()) {
                        Toast.makeText(getActivity(), "Oops, algo salió mal. Vuelve a intentarlo", Toast.LENGTH_SHORT).show();
                    }
                }
            }).execute();
        }
    }

    @Override
    public void onDestroyView() {
        // Called every time the view is destroyed, whatever the send's outcome, so the host can
        // restore its own views.
        super.onDestroyView();
        ((CommentsDetailListener) getActivity()).onCommentsDismissed();
    }
}

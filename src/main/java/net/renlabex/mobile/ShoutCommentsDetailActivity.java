/*
 * Shows a shout's comment list and, on demand, a comment editor in the same container. The list
 * fragment is placed in R.id.comment_list at creation. openComments swaps in a CommentFragment on
 * the back stack and hides the comments button, and back or dismissal pops the editor and shows
 * the button again. Both fragments get the intent extras held in the shared `arguments` field, so
 * a COMMENT_ID written by openComments stays there for later fragments. The activity result
 * defaults to the incoming intent and is applied in onBackPressed.
 */
package net.renlabex.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import net.renlabex.mobile.fragments.CommentsFragment;
import net.renlabex.mobile.utils.CommentsDetailListener;
import net.renlabex.mobile.v1.db.dto.AbstractComment;
import net.renlabex.mobile.v1.shouts.CommentFragment;

public class ShoutCommentsDetailActivity extends RenlabexAppCompatActivity implements CommentsDetailListener {

    private static final String TAG = ShoutCommentsDetailActivity.class.getSimpleName();
    /**
     * The incoming intent extras. openComments adds COMMENT_ID to it, and that key stays set for
     * every later call.
     */
    private Bundle arguments;
    private Intent resultIntent = null;
    private int resultCode = RESULT_OK;
    private View commentsButton;
    private EditText shoutEditText;
    private Toolbar toolbar;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.nothing, R.anim.nothing);
        Log.d(TAG, "Open shout detail");

        arguments = getIntent().getExtras();
        // Until setResultData is called again, going back returns RESULT_OK with the launching
        // intent.
        setResultData(RESULT_OK, getIntent());

        setContentView(R.layout.comments_detail_content);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.comments));
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        commentsButton = findViewById(R.id.comments_button);
        commentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openComments(null);
            }
        });

        shoutEditText = (EditText) findViewById(R.id.shout_edittext);
        shoutEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openComments(null);
            }
        });

        showCommentList();
    }

    /**
     * Uses replace, so any fragment already in the container is removed. It is not added to the
     * back stack, so back leaves the activity instead of removing the list.
     */
    private void showCommentList() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        CommentsFragment fm = new CommentsFragment();
        fm.setArguments(arguments);
        ft.replace(R.id.comment_list, fm);
        ft.commit();
    }

    /**
     * The result is set before super.onBackPressed so it is in place if this back press finishes
     * the activity. Showing the button covers the case where back only pops the editor.
     */
    @Override
    public void onBackPressed() {
        overridePendingTransition(R.anim.nothing, R.anim.nothing);
        finishWithResult();
        showCommentsButton();
        super.onBackPressed();
    }

    private void finishWithResult() {
        setResult(resultCode, resultIntent);
    }

    public void setResultData(int resultCode, Intent resultIntent) {
        this.resultCode = resultCode;
        this.resultIntent = resultIntent;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "Resume shout detail activity");
        hideKeyboard();
    }

    /**
     * The home button hides the keyboard and goes back, and then super's result is still returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.d(TAG, "Toolbar back pressed");
                hideKeyboard();
                onBackPressed();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A null comment, from the button or the edit text, opens a plain editor and leaves any
     * earlier COMMENT_ID in the arguments as it was. A non-null comment stores its id and is
     * passed as the parent. addToBackStack lets back return to the list.
     */
    public void openComments(AbstractComment comment) {
        Log.d(TAG, "Comments button pressed");
        FragmentManager fragmentManager = getSupportFragmentManager();
        CommentFragment newFragment = CommentFragment.newInstance();
        if(comment != null){
            arguments.putString("COMMENT_ID", comment.getId());
        }
        newFragment.setArguments(arguments);
        newFragment.setParentComment(comment);

        hideCommentsButton();

        fragmentManager.beginTransaction()
                .replace(R.id.comment_list, newFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Opens the editor to reply to a comment or a reply (the adapter's reply actions). The list's
     * COMMENT_ID stays as it was, so the list does not fetch the replied one as a comment.
     */
    public void replyToComment(AbstractComment comment) {
        String commentId = arguments.getString("COMMENT_ID");
        openComments(comment);
        arguments.putString("COMMENT_ID", commentId);
    }

    /**
     * Changes the visibility only from VISIBLE to GONE. A button that is INVISIBLE is left as it
     * is. showCommentsButton likewise acts only on GONE.
     */
    public void hideCommentsButton() {
        if(commentsButton.getVisibility() == View.VISIBLE) {
            commentsButton.setVisibility(View.GONE);
        }
    }

    public void showCommentsButton() {
        if(commentsButton.getVisibility() == View.GONE) {
            commentsButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs a focused view for its window token. With no focus, nothing is hidden.
     */
    public void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (null != view) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onCommentsDismissed() {
        showCommentsButton();
        hideKeyboard();
    }

    @Override
    public void onEmptyAction() {
        // An empty comment is not sent; the editor stays open.
    }

    /**
     * The editor closes itself after this, and the list reloads when it comes back.
     */
    @Override
    public void onCommentSent() {
        hideKeyboard();
    }
}

/*
 * Shows one shout's comment thread as an expandable list. A loader over stored comments fills the
 * list while background services fetch fresh pages. onCreate turns notification arguments or saved
 * state into pending flags. onResume registers two broadcast receivers, restarts loader 42 and
 * asks a service for data. Each finished load refreshes the adapter and then runs the pending
 * actions. The fragment's argument bundle is shared state: fetchComments writes the page number
 * into it, and the same bundle goes to the services and to the loader.
 */
package net.renlabex.mobile.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.renlabex.mobile.R;
import net.renlabex.mobile.ShoutCommentsDetailActivity;
import net.renlabex.mobile.adapters.CommentExpandableAdapter;
import net.renlabex.mobile.notifications.actions.NotificationIntents.NotificationType;
import net.renlabex.mobile.app.App;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.dto.AbstractShout;
import net.renlabex.mobile.v1.db.dto.Comment;
import net.renlabex.mobile.v1.media.BroadcastHelper;
import net.renlabex.mobile.v1.media.ShoutType;
import net.renlabex.mobile.v1.network.ServiceScheduler;
import net.renlabex.mobile.v1.sends.loaders.CommentsLoader;
import net.renlabex.mobile.v1.services.CommentService;
import net.renlabex.mobile.v1.services.ShoutDetailService;
import net.renlabex.mobile.v1.utils.IntentRequest;
import net.renlabex.mobile.v1.utils.KeyboardExpandableListView;

public class CommentsFragment extends Fragment implements
    LoaderManager.LoaderCallbacks,
    SwipeRefreshLayout.OnRefreshListener {

  private static final String TAG = CommentsFragment.class.getSimpleName();
  /**
   * Comments per page, used to turn a shout's reply count into the page to fetch; see the shout
   * reload receiver.
   */
  private final int pageSize = 50;
  /**
   * Set when a loader delivers results and cleared by loadPreviousPage, so hasMoreComments reports
   * false while an older page is being requested.
   */
  protected boolean loaded;
  private boolean loadRepliesOnStart;
  private KeyboardExpandableListView commentsList;
  private CommentExpandableAdapter adapter;
  private View loadingPanel;
  private SwipeRefreshLayout swipeRefresh;
  /**
   * Posts the jump-to-reply action as a separate message, so it runs after the current load
   * callback has refreshed the adapter.
   */
  private final CommentReplyHandler replyHandler;
  private boolean goToReplyComment;
  /**
   * True when the arguments name a COMMENT_ID; onRefresh then fetches comments directly instead of
   * reloading the shout.
   */
  private boolean hasCommentId = false;
  /**
   * Page index sent with every fetch; it is 0 until it is restored from saved state or set by the
   * shout reload receiver.
   */
  private int pageNumber = 0;
  private boolean showLikedComment;
  /**
   * Stays true until the first load result arrives, so an empty first result keeps the loading
   * panel visible while fetches are pending.
   */
  private boolean firstLoad = true;

  public CommentsFragment() {
    super();
    this.replyHandler = new CommentReplyHandler(this);
  }

  @Override
  public void onLoadFinished(Loader loader, Object data) {
    onCommentsLoaded(loader, (List<Comment>) data);
  }

  /**
   * Steps back one page and requests it with the loading panel shown, for example from page 3 to
   * page 2; at page 1 or below nothing is requested.
   */
  public void loadPreviousPage() {
    loaded = false;
    if (pageNumber > 1) {
      pageNumber--;
      fetchComments(false);
    }
  }

  /**
   * Holds the fragment only through a WeakReference, so a queued message never keeps a destroyed
   * fragment alive; messages that arrive after it is collected are ignored.
   */
  private static class CommentReplyHandler extends Handler {
    private final WeakReference<CommentsFragment> fragmentRef;

    public CommentReplyHandler(CommentsFragment fragment) {
      this.fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    public void handleMessage(Message msg) {
      CommentsFragment fragment = this.fragmentRef.get();
      if (fragment != null) {
        // Message 1 opens the reply view of the comment named by COMMENT_ID. The flag is cleared
        // only when that comment is among the loaded groups, so a later load that brings it in
        // tries again.
        switch (msg.what) {
          case 1:
            String commentId = fragment.getArguments().getString("COMMENT_ID");
            CommentExpandableAdapter adapter = fragment.getAdapter();
            Comment group = adapter.getGroupByCommentID(commentId);
            if(group != null) {
              adapter.toReplyCommentView(group);
              fragment.goToReplyComment = false;
            }
            break;
        }
      }
    }
  }

  public boolean isLoaded() {
    return this.loaded;
  }

  /**
   * Older pages remain below the current one, and the last request has finished.
   */
  public boolean hasMoreComments() {
    // For example, page 3 with loaded true gives true, while page 1 gives false.
    return loaded && pageNumber > 1;
  }

  /**
   * Keeps the pending notification actions and the page across recreation; onCreate reads them.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("should_load_replies", loadRepliesOnStart);
    outState.putBoolean("should_go_to_reply_comment", goToReplyComment);
    outState.putInt("page_number", pageNumber);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    // Arguments are required; a fragment created without a bundle fails here.
    hasCommentId = args.getString("COMMENT_ID", null) != null;

    // Saved flags take precedence over notification arguments, so a recreated fragment does not
    // repeat actions that had already been cleared.
    if (savedInstanceState != null) {
      loadRepliesOnStart = savedInstanceState.getBoolean("should_load_replies");
      goToReplyComment = savedInstanceState.getBoolean("should_go_to_reply_comment");
      pageNumber = savedInstanceState.getInt("page_number");
    } else if (getArguments().containsKey("TYPE")) {
      new CommentReplyHandler(this);
      String type = getArguments().getString("TYPE");
      // Reply-to-reply expands the first comment's replies, reply jumps to the replied comment,
      // like highlights the liked comment, and a like on a reply both highlights and expands.
      if (NotificationType.REPLY_COMMENT_REPLY.name().equals(type)) {
        loadRepliesOnStart = true;
      } else if (NotificationType.REPLY_COMMENT.name().equals(type)) {
        goToReplyComment = true;
      } else if (NotificationType.LIKE_COMMENT.name().equals(type)) {
        showLikedComment = true;
      } else if (NotificationType.LIKE_COMMENT_REPLY.name().equals(type)) {
        showLikedComment = true;
        loadRepliesOnStart = true;
      }
    }
  }

  @Override
  public void onResume() {
    RenlabexLog.logStart(TAG, "onResume");
    super.onResume();
    registerReceivers();
    // The host must be ShoutCommentsDetailActivity; any other activity makes this cast throw
    // ClassCastException.
    ActionBar actionBar = ((ShoutCommentsDetailActivity) getActivity()).getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(getString(R.string.comments));
      actionBar.setHomeAsUpIndicator(null);
    }
    // The loader shows stored comments right away, while onRefresh requests fresh data from the
    // services.
    restartCommentsLoader();
    onRefresh();
    // Only the first load may keep the panel up; on later resumes it is hidden at once.
    if(!firstLoad) {
      loadingPanel.setVisibility(View.GONE);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    unregisterReceivers();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    RenlabexLog.logStart(TAG, "onViewCreated");
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setHasOptionsMenu(true);
  }

  /**
   * Writes pageNumber into the argument bundle itself before copying it into the intent, so the
   * next loader restart receives the same page. When hasLoadedComments is true, the panel is left
   * as it is.
   */
  public void fetchComments (boolean hasLoadedComments) {
    Intent intent = new Intent(getActivity(), CommentService.class);
    getArguments().putInt("PAGE_NUMBER", pageNumber);
    intent.putExtras(getArguments());

    ServiceScheduler.getInstance().launchService(new IntentRequest(intent, 11, false));
    if(!hasLoadedComments) {
      loadingPanel.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    App.tintOverscrollEffect();

    View mainView = inflater.inflate(R.layout.comments_detail, container, false);
    container.removeView(mainView);

    loadingPanel = mainView.findViewById(R.id.loadingPanel);

    loadingPanel.setVisibility(View.VISIBLE);
    loadingPanel.bringToFront();

    swipeRefresh = (SwipeRefreshLayout) mainView.findViewById(R.id.refreshCommentsLayout);
    swipeRefresh.setOnRefreshListener(this);

    initComments();
    adapter = new CommentExpandableAdapter(getActivity(), new ArrayList<Comment>());
    adapter.setFragmet(this);

    // The liked comment's id comes from the same COMMENT_ID argument that the reply actions use.
    if (showLikedComment) {
      String comment = getArguments().getString("COMMENT_ID");
      adapter.setLikeCommentIDAction(comment);
    }

    commentsList = (KeyboardExpandableListView) mainView.findViewById(R.id.shoutcomment_list);
    commentsList.requestFocusFromTouch();
    commentsList.setItemsCanFocus(true);
    commentsList.setAdapter(adapter);
    commentsList.setSelection(0);

    return mainView;
  }

  private void toggleComments() {
    if (adapter != null) {
      adapter.toggleShowComments();
    }
  }

  /**
   * Without a comment id, the shout itself is reloaded through ShoutDetailService; with one, the
   * current comment page is fetched without showing the panel.
   */
  @Override
  public void onRefresh() {
    if (!hasCommentId) {
      Intent intent = new Intent(getActivity(), ShoutDetailService.class);
      intent.putExtras(getArguments());

      ServiceScheduler.getInstance()
          .launchService(new IntentRequest(intent, 10, false));
    } else {
      fetchComments(true);
    }
  }

  private void initComments() {
    toggleComments();
  }

  @Override
  public Loader<List<Comment>> onCreateLoader(int id, Bundle args) {
    CommentsLoader commentsLoader = new CommentsLoader(getActivity(), args);

    return commentsLoader;
  }

  public void onCommentsLoaded(Loader<List<Comment>> loader, List<Comment> data) {
    Log.d(TAG, "Finished loading comments");

    // Results can arrive after the fragment is detached; views are not touched then.
    if (!isAdded()) {
      return;
    }

    swipeRefresh.setRefreshing(false);

    loaded = true;
    // Null or empty data hides the panel only after the first load, so a first empty result still
    // shows progress.
    if (data != null && data.size() > 0) {
      loadingPanel.setVisibility(View.GONE);
      commentsList.setSelection(0);

      adapter.refresh(data);

      // Show replies of first level comments if comments were loaded because of the notification.
      handlePendingActions();
    } else {
      if(!firstLoad) {
        loadingPanel.setVisibility(View.GONE);
      }
    }
    firstLoad = false;
  }

  @Override
  public void onLoaderReset(Loader loader) {
    adapter.setData(null);
  }

  /**
   * Both actions need a filled adapter, so they run after a non-empty load or on a comment reload
   * broadcast. Expanding replies happens once, and its flag is cleared even when there are no
   * groups. Jumping to a reply stays pending until the handler finds the comment.
   */
  private void handlePendingActions() {
    if(loadRepliesOnStart) {
      if (adapter.getGroupCount() > 0) {
        Comment parent = (Comment) adapter.getGroup(0);
        adapter.loadReplies(parent);
      }
      loadRepliesOnStart = false;
    }

    if(goToReplyComment) {
      replyHandler.sendEmptyMessage(1);
    }
  }

  public void restartCommentsLoader() {
    // Restarting makes onCreateLoader build a new CommentsLoader from the current arguments,
    // including the PAGE_NUMBER written by fetchComments.
    getLoaderManager().restartLoader(42, getArguments(), this);
  }

  public CommentExpandableAdapter getAdapter() {
    return adapter;
  }

  /**
   * On a shout reload, reads the shout stored under the "id" argument, moves to its last page and
   * fetches it. For example, 120 replies gives 120 / 50 = 2 plus 1, which is page 3, and 0 replies
   * gives page 1. It does nothing if FRAGMENT_ENUM is missing or no shout matches.
   */
  private BroadcastReceiver shoutReloadReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      if(intent != null && intent.getExtras() != null) {
        try {
          String shoutId        = getArguments().getString("id");
          ShoutType fragmentEnum = (ShoutType) getArguments().get("FRAGMENT_ENUM");
          if (fragmentEnum != null) {
            List queryResults = DB.imageInfoDao().getShoutDao(fragmentEnum.getShoutClass()).queryForEq("id", shoutId);

            if (queryResults.size() > 0) {
              AbstractShout shout = (AbstractShout) queryResults.get(0);

              pageNumber = (shout.getReplies() / pageSize) + 1;

              fetchComments(true);
            }
          }
        } catch (Exception e) {
        }
      }
    }
      };

  private void registerReceivers() {
    BroadcastHelper.register(getActivity(), shoutReloadReceiver, "SHOUT_DETAIL_RELOAD");
    BroadcastHelper.register(getActivity(), commentReloadReceiver, "SHOUT_COMMENT_RELOAD");
  }

  private void unregisterReceivers() {
    BroadcastHelper.unregister(getActivity(), shoutReloadReceiver);
    BroadcastHelper.unregister(getActivity(), commentReloadReceiver);
  }

  /**
   * On a comment reload, runs the pending actions against the current adapter and restarts the
   * loader so the list is queried again.
   */
  private BroadcastReceiver commentReloadReceiver = new BroadcastReceiver(){

    @Override
    public void onReceive(Context context, Intent intent) {
      handlePendingActions();
      restartCommentsLoader();
    }
  };

}

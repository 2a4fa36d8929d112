/*
 * Supplies an ExpandableListView with comments as groups and, under each comment, its loaded
 * replies followed by one footer row that offers to load more replies. Group rows, reply rows and
 * footers all use one view holder type. getGroupView and getChildReplyView fill the holder through
 * the same helpers for likes, avatar, body, counters and action listeners. Successful votes are
 * recorded in two id-keyed maps, which every later bind reads to pick the icons. A show/hide
 * toggle swaps the visible list for an empty one and keeps the real list aside, and refresh and
 * setData write into whichever list currently holds the real data. Binding a group near the end of
 * the list asks the attached CommentsFragment for another page, so setFragmet must be called
 * before the list first draws.
 */
package net.renlabex.mobile.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.text.method.MovementMethod;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.apptentive.android.sdk.Apptentive;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.renlabex.mobile.GifPlayerActivity;
import net.renlabex.mobile.ProfileActivity;
import net.renlabex.mobile.R;
import net.renlabex.mobile.ShoutCommentsDetailActivity;
import net.renlabex.mobile.fragments.CommentsFragment;
import net.renlabex.mobile.app.App;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.api.SessionManager;
import net.renlabex.mobile.v1.db.dto.AbstractComment;
import net.renlabex.mobile.v1.db.dto.Avatar;
import net.renlabex.mobile.v1.db.dto.Comment;
import net.renlabex.mobile.v1.db.dto.Reply;
import net.renlabex.mobile.v1.media.ImageLoader;
import net.renlabex.mobile.v1.media.LinkNavigator;
import net.renlabex.mobile.v1.media.VideoUtils;
import net.renlabex.mobile.v1.network.ServiceScheduler;
import net.renlabex.mobile.v1.services.ReplyService;
import net.renlabex.mobile.v1.ui.dialogs.ImageDialogFragment;
import net.renlabex.mobile.v1.task.VoteAbstractCommentTask;
import net.renlabex.mobile.v1.task.VoteAbstractCommentTask.VoteCallback;
import net.renlabex.mobile.v1.task.VoteAbstractCommentTask.VoteType;
import net.renlabex.mobile.v1.utils.ClickableSpanMovementMethod;
import net.renlabex.mobile.v1.utils.ImageLongClickListener;
import net.renlabex.mobile.v1.utils.IntentRequest;
import net.renlabex.mobile.v1.utils.LinkedNamesTextView;
import net.renlabex.mobile.v1.utils.PicassoUrlImageParser;
import net.renlabex.mobile.v1.utils.TextLinkListener;
import net.renlabex.mobile.v1.utils.TimeUtils;
import net.renlabex.mobile.v1.utils.UniqueList;

/**
 * Group positions index straight into comments. Each group has getChildrenCount children: one per
 * loaded reply, then one footer row at the last index. Ids are plain positions and hasStableIds is
 * false, so the list cannot track rows across data changes.
 */
public class CommentExpandableAdapter extends BaseExpandableListAdapter {

    private static final String TAG = CommentExpandableAdapter.class.getSimpleName();
    /**
     * Child view type values. getChildType returns one of these, and the list uses it to choose
     * which recycled view to hand back. The values must therefore stay within 0 ..
     * getChildTypeCount()-1.
     */
    private static final int CHILD_REPLY = 0;
    private static final int CHILD_REPLIES_FOOTER = 1;
    /**
     * The list the list view currently shows. While comments are hidden by toggleShowComments,
     * this is an empty list and the real data sits in toggleShowCommentsList.
     */
    private List<Comment> comments;
    private LayoutInflater mInflater;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the adapter.
     * handleLikes posts its icon changes through it.
     */
    private Handler handler;
    protected FragmentActivity context;
    private boolean hideEmptyView = false;
    /**
     * Used as sets of comment ids; every value stored is true. An id is added only by a successful
     * vote callback and is never removed, so a row with that id shows the voted icon on every
     * later bind.
     */
    private Map<String, Boolean> likedComments;
    private Map<String, Boolean> dislikedComments;
    /**
     * Non-null only while comments are hidden. toggleShowCommentsFlag is true while the real list
     * is the visible one.
     */
    private List<Comment> toggleShowCommentsList = null;
    private boolean toggleShowCommentsFlag = true;
    /**
     * Id of a comment that should be liked automatically when its row is bound; see
     * handleNotificationsLikeAction.
     */
    private String likeCommentIDAction;
    /**
     * Read on every getGroupView call with no null check, so it must be set through setFragmet
     * before the first group is bound.
     */
    private CommentsFragment fragment;

    /**
     * The caller's list is stored by reference. refresh later clears and refills that same object,
     * so the caller sees those changes too.
     */
    public CommentExpandableAdapter(final FragmentActivity context, List<Comment> comments) {
        this.comments = comments;
        this.context = context;
        this.handler = new Handler();
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.likedComments = new HashMap<>();
        this.dislikedComments = new HashMap<>();

    }

    public void refresh(final List<Comment> comments) {
        // Picks the list that holds the real data. Example: while hidden, refresh with 5 comments
        // leaves the visible list empty and puts the 5 into the stashed list, and they appear on
        // the next toggle.
        List<Comment> target = toggleShowCommentsFlag ? this.comments : this.toggleShowCommentsList;

        // The list is cleared and refilled in place rather than replaced, so any other holder of
        // the same list object sees the new contents.
        target.clear();
        target.addAll(comments);

        // notify the adapter only if it won't be missleading
        if (toggleShowCommentsFlag) {
            notifyDataSetChanged();
        }
    }

    /**
     * The first call stashes the real list and shows an empty one; the next call restores the
     * stashed list and drops the reference. The flag flips after the swap. notifyDataSetChanged
     * runs in both directions so the list redraws at once.
     */
    public void toggleShowComments() {
        if (toggleShowCommentsFlag) {
            toggleShowCommentsList = comments;
            comments = new ArrayList<>();
        } else {
            comments = toggleShowCommentsList;
            toggleShowCommentsList = null;
        }
        toggleShowCommentsFlag = !toggleShowCommentsFlag;
        notifyDataSetChanged();
    }

    @Override
    public boolean isEmpty() {
        // With hideEmptyView false this is exactly the base answer, which is based on
        // getGroupCount() being zero. Setting it true would make the adapter never report itself
        // empty.
        return !hideEmptyView && super.isEmpty();
    }

    /**
     * Swaps the list reference in whichever slot holds the real data, without notifying. The
     * caller must call notifyDataSetChanged to redraw.
     */
    public void setData(List<Comment> comments) {
        if (toggleShowCommentsFlag) {
            this.comments = comments;
        } else {
            this.toggleShowCommentsList = comments;
        }
    }

    /**
     * Adds a listener when the comment owner text is clicked, in order to open some user profile
     *
     * @param textView TextView where the user is putted
     * @param comment  The Comment object.
     */
    private void addCommentOwnerClickListener(TextView textView, final AbstractComment comment) {
        // Tapping the owner name opens ProfileActivity. It passes the owner's numeric id as a
        // string under "userId" and a fixed "-1" under "eventId". The activity is started from the
        // inflater's context.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mInflater.getContext(), ProfileActivity.class);
                i.putExtra("userId", Integer.toString(comment.getOwner().getId()));
                i.putExtra("eventId", "-1");
                mInflater.getContext().startActivity(i);
            }
        });
    }

    /**
     * Posting through the handler defers each icon change until after the current bind finishes.
     * Each of the four runnables sets an icon in both branches, so a recycled holder never keeps
     * the like or dislike icon of the row it showed before. Runnables run in the order they were
     * posted.
     */
    private void handleLikes(final AbstractCommentViewHolder viewHolder, AbstractComment abstractComment) {
        if (this.likedComments.containsKey(abstractComment.getId())) {
            Log.d(TAG, "like Matched");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    viewHolder.likeIcon.setImageResource(R.mipmap.comment_liked);
                }
            });
        } else {
            Log.d(TAG, "like Not Matched");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    viewHolder.likeIcon.setImageResource(R.mipmap.ic_comment_thumbsup);
                }
            });
        }

        if (this.dislikedComments.containsKey(abstractComment.getId())) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    viewHolder.dislikeIcon.setImageResource(R.mipmap.comment_disliked);
                }
            });
            Log.d(TAG, "dislike Matched");
        } else {
            Log.d(TAG, "dislike Not Matched");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    viewHolder.dislikeIcon.setImageResource(R.mipmap.ic_comment_thumbsdown);
                }
            });
        }
    }

    private void handleComments(AbstractCommentViewHolder abstractCommentViewHolder, AbstractComment abstractComment) {
        // Plain newlines become <br /> because Html.fromHtml collapses raw whitespace; without
        // this, multi-line comments would render on one line.
        final String source = (abstractComment.getBody()).replace("\n", "<br />");
        // An empty body hides the text view entirely instead of leaving an empty line in the row.
        if (source != null && source.length() > 0) {
            // Turns off auto-linking, so links come only from the anchors in the HTML and not from
            // the plain text.
            abstractCommentViewHolder.comment.setAutoLinkMask(0);
            abstractCommentViewHolder.comment.setOnTextLinkClickListener(getCommentTextClickListener());
            abstractCommentViewHolder.comment.setOnImageLongClickListener(getImageLongClickListener());
            abstractCommentViewHolder.comment.setOnClickListener(getCommentOnClickListener(source));
            // The holder's parser serves as the ImageGetter, so img tags in the body are loaded
            // into the spanned text.
            abstractCommentViewHolder.comment.setSpannedText(Html.fromHtml(source, abstractCommentViewHolder.parser, null));
            MovementMethod m = abstractCommentViewHolder.comment.getMovementMethod();
            // The movement method is installed only when it is missing or of another type and
            // links are clickable. A recycled view that already has it is left alone.
            if ((m == null || !(m instanceof ClickableSpanMovementMethod)) && abstractCommentViewHolder.comment.getLinksClickable()) {
                abstractCommentViewHolder.comment.setMovementMethod(ClickableSpanMovementMethod.getInstance());
            }
            abstractCommentViewHolder.comment.setVisibility(View.VISIBLE);
        } else {
            abstractCommentViewHolder.comment.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a listener for long-presses on inline images. It gives haptic feedback when a window
     * is available, then opens ImageDialogFragment with the span's source URL. Any exception while
     * showing the dialog is logged and the press does nothing further.
     */
    private ImageLongClickListener getImageLongClickListener() {
        return new ImageLongClickListener() {
            @Override
            public void onImageLongClickListener(ImageSpan imageSpan) {
                String imageSource = imageSpan.getSource();

                if (context != null && context.getWindow() != null) {
                    context.getWindow().getDecorView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                }
                RenlabexLog.debugWithDetail(TAG, "getImageLongClickListener", "image long clicked is :: " + imageSource);

                ImageDialogFragment dialogFragment = null;
                try {
                    // Show the Image Dialog!
                    dialogFragment = new ImageDialogFragment();
                    dialogFragment.setImageUrl(imageSource);
                    dialogFragment.show(context.getSupportFragmentManager(), TAG);

                } catch (Exception exception) {
                    RenlabexLog.errorWithDetail(TAG, "getImageLongClickListener exception", exception
                            .getMessage());
                }
            }
        };
    }

    /**
     * Every link tap in a comment body is handed to LinkNavigator together with the inflater,
     * which supplies a context.
     */
    private TextLinkListener getCommentTextClickListener() {
        return new TextLinkListener() {
            @Override
            public void onTextLinkClick(View view, String clickedString) {
                RenlabexLog.debugWithDetail(TAG, "onTextLinkClick", "Hyperlink clicked is :: " + clickedString);
                LinkNavigator.open(mInflater, clickedString);
            }
        };
    }

    private View.OnClickListener getCommentOnClickListener(final String htmlString) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Matches http or https URLs made of URL characters that end in .gif, ignoring
                // case. Each match is scanned from the raw HTML string, so it includes anchors and
                // img sources alike.
                String regex = "\\b((?:https?)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*\\.gif)";
                Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
                Matcher matcher = p.matcher(htmlString);
                final UniqueList<String> names = new UniqueList<>();
                final UniqueList<String> urls = new UniqueList<>();
                while (matcher.find()) {
                    int start = matcher.start();
                    int end = matcher.end();
                    String anchor = htmlString.subSequence(start, end).toString();

                    String name = anchor.substring(anchor.lastIndexOf('/') + 1, anchor.length());
                    if (names.add(name)) {
                        //the gif is not already added
                        urls.add(anchor);
                    }
                }
                // An embedded video is added after the GIFs. Its name gets the video prefix, which
                // handleItemBehavior uses to tell videos from GIFs.
                String vUrl = VideoUtils.extractEmbeddedVideo(htmlString);
                if (vUrl != null) {
                    urls.add(vUrl);
                    names.add(VideoUtils.addPrefix(vUrl));
                }

                // With two or more entries, a chooser dialog lists the names; the tapped index
                // selects the URL at the same index in urls. With exactly one entry it plays
                // directly, and with none the tap does nothing.
                if (names.size() > 1) {
                    CharSequence[] items = new CharSequence[names.size()];
                    names.toArray(items);
                    AlertDialog.Builder builder = new AlertDialog.Builder(mInflater.getContext());
                    builder.setTitle(mInflater.getContext().getString(R.string.msg_play));
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            handleItemBehavior(names.get(item), urls.get(item));
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    //there's only one url
                    if (names.size() == 1) {
                        handleItemBehavior(names.get(0), urls.get(0));
                    }
                }
            }
        };
    }

    /**
     * Names carrying the video prefix open the URL through an ACTION_VIEW intent. Everything else
     * is treated as a GIF and sent to GifPlayerActivity under the "url" extra.
     */
    private void handleItemBehavior(String itemName, String itemUrl) {
        if (VideoUtils.isPrefixed(itemName)) {
            //video
            Intent video = new Intent(Intent.ACTION_VIEW, LinkNavigator.toUri(itemUrl));
            context.startActivity(video);
        } else {
            //gif
            Log.d(TAG, "Url :" + itemUrl);
            Intent gifPlayer = new Intent(context, GifPlayerActivity.class);
            gifPlayer.putExtra("url", itemUrl);
            context.startActivity(gifPlayer);
        }
    }

    /**
     * Parses the creation time as "yyyy-MM-dd HH:mm:ss" in the time zone named by a string
     * resource, then formats it relative to now. Any exception, whether from a malformed or a null
     * creation value, is logged and yields an empty string, which leaves the timestamp blank.
     */
    private String getTimeDiff(AbstractComment abstractComment) {
        String timeDiff = "";
        try {
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            dateFormat.setTimeZone(TimeZone.getTimeZone(App.getInstance().getString(R.string.timezone)));
            Date date = dateFormat.parse(abstractComment.getCreated());

            timeDiff = TimeUtils.formatRelativeDate(date);

        } catch (Exception exception) {
            RenlabexLog.errorWithDetail(TAG, "getView", exception.getMessage());
        }
        return timeDiff;
    }

    /**
     * Loads the avatar only when both the owner and the owner's avatar are present. Otherwise the
     * image view is left untouched.
     */
    private void handleAvatar(AbstractComment abstractComment, AbstractCommentViewHolder abstractCommentViewHolder) {
        if (abstractComment.getOwner() != null) {
            Avatar ownerAvatar = abstractComment.getOwner().getAvatar();
            if (ownerAvatar != null) {
                ImageLoader.loadAvatar(abstractComment.getOwner().getAvatar(), abstractCommentViewHolder.avatarImageView);
            }
        }
    }

    /**
     * Runs once per inflated row, not on every bind, so it holds only settings that do not depend
     * on the comment.
     */
    private void configureViewHolder(AbstractCommentViewHolder abstractCommentViewHolder) {
        abstractCommentViewHolder.avatarImageView.setAnimation(null);
        abstractCommentViewHolder.comment.setSingleLine(false);
        abstractCommentViewHolder.comment.setLinkTextColor(App.getInstance().getResources().getColor(R.color.blue_renlabex));
    }

    /**
     * Linear search of the visible list by id. It returns null when no comment matches, including
     * while comments are hidden and the visible list is empty.
     */
    public Comment getGroupByCommentID(String commentID) {
        for (Comment shout : comments) {
            if (shout.getId().equals(commentID)) {
                return shout;
            }
        }
        return null;
    }

    /**
     * Stored id checked by handleNotificationsLikeAction on each bind; it stays set until
     * replaced.
     */
    public void setLikeCommentIDAction(String commentID) {
        this.likeCommentIDAction = commentID;
    }

    public void setFragmet(CommentsFragment fragment) {
      this.fragment = fragment;
    }

    @Override
    public Reply getChild(int groupPosition, int childPosition) {
        Comment comment = comments.get(groupPosition);
        Reply[] replies = comment.getReplies().toArray(new Reply[comment.getReplies().size()]);
        return replies[childPosition];
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The child type decides the layout: every child before the last is a reply, and the last
        // is the footer.
        return getChildType(groupPosition, childPosition) == CHILD_REPLY ? getChildReplyView(groupPosition, childPosition, convertView)
                : getChildRepliesFooterView(groupPosition, childPosition, convertView);
    }

    /**
     * Binds the footer that sits after a group's loaded replies. Its holder fills only the
     * load-more fields.
     */
    private View getChildRepliesFooterView(final int groupPosition, final int childPosition, View convertView) {
        AbstractCommentViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.replies_footer, null);
            holder = new AbstractCommentViewHolder();
            holder.loadMoreRepliesContainer = convertView.findViewById(R.id.replies_footer_load_more_container);
            holder.loadRepliesLayout = convertView.findViewById(R.id.replies_layout);
            holder.loadMoreRepliesBtn = (TextView) convertView.findViewById(R.id.replies_footer_load_more);
            holder.loadRepliesProgressBar = convertView.findViewById(R.id.replies_footer_progress_bar);
            holder.repliesDivider = convertView.findViewById(R.id.replies_divider);
            convertView.setTag(holder);
        } else {
            holder = (AbstractCommentViewHolder) convertView.getTag();
        }
        // Resets visibility on every bind, because a recycled footer may still be showing the
        // progress bar from an earlier click.
        holder.loadMoreRepliesContainer.setVisibility(View.VISIBLE);
        holder.loadRepliesProgressBar.setVisibility(View.GONE);
        // childPosition 0 means the footer is the only child, so no replies are loaded yet and the
        // initial "load replies" text is used.
        if (childPosition == 0) {
            holder.loadMoreRepliesBtn.setText(context.getString(R.string.msg_load_replies));
        } else {
            holder.loadMoreRepliesBtn.setText(context.getString(R.string.msg_load_more_replies));
        }

        final Comment comment = (Comment) getGroup(groupPosition);

        // The footer's childPosition equals the number of loaded replies. Example: getReply() of 5
        // with 3 loaded puts the footer at 3, and since 5 > 3 the link shows. Once 5 are loaded
        // the footer is at 5 and the link is hidden.
        if (comment.getReply() <= childPosition) {
            holder.loadMoreRepliesContainer.setVisibility(View.GONE);
        } else {

            holder.loadMoreRepliesContainer.setVisibility(View.VISIBLE);
            holder.repliesDivider.setVisibility(View.VISIBLE);
            final AbstractCommentViewHolder viewHolder = holder;
            // A click starts reply loading and swaps the link for the progress bar. The progress
            // bar stays until this footer is bound again.
            holder.loadRepliesLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadReplies(comment);
                    viewHolder.loadMoreRepliesContainer.setVisibility(View.GONE);
                    viewHolder.loadRepliesProgressBar.setVisibility(View.VISIBLE);
                    viewHolder.repliesDivider.setVisibility(View.GONE);
                }
            });
        }
        return convertView;
    }

    /**
     * Binds one reply row. It reuses the holder from the recycled view when there is one,
     * otherwise inflates reply_item and looks up every view once.
     */
    private View getChildReplyView(final int groupPosition, final int childPosition, View convertView) {
        RenlabexLog.logStart(TAG, "getChildReplyView");
        AbstractCommentViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.reply_item, null);
            holder = new AbstractCommentViewHolder();
            holder.owner = (TextView) convertView.findViewById(R.id.comments_owner);
            holder.avatarImageView = (ImageView) convertView.findViewById(R.id.comments_owner_avatar);
            holder.timestp = (TextView) convertView.findViewById(R.id.comments_timestamp);
            holder.comment = (LinkedNamesTextView) convertView.findViewById(R.id.comments_text);
            holder.layer = (RelativeLayout) convertView.findViewById(R.id.comments_top_layout);
            holder.likeButton = convertView.findViewById(R.id.comment_like);
            holder.dislikeButton = convertView.findViewById(R.id.comment_dislike);
            holder.replyButton = convertView.findViewById(R.id.comment_reply);
            holder.parser = new PicassoUrlImageParser(mInflater.getContext(), holder.comment, true);
            holder.abstract_comment_show_actions_btn = convertView.findViewById(R.id.abstract_comment_show_actions_btn);
            // -1 marks a holder that has not been bound yet; real positions are written just below
            // on every bind.
            holder.groupPosition = -1;
            holder.childPosition = -1;

            initalizeCommonViews(holder, convertView);

            configureViewHolder(holder);

            convertView.setTag(holder);

        } else {
            holder = (AbstractCommentViewHolder) convertView.getTag();
        }

        // The positions are recorded so that a vote callback finishing later can tell whether this
        // holder still shows the same row.
        holder.groupPosition = groupPosition;
        holder.childPosition = childPosition;

        final Reply reply = getChild(groupPosition, childPosition);
        if (reply != null) {
            String ownerString;
            if (reply.getOwner() != null) {
                ownerString = reply.getOwner().getNick();
                holder.owner.setText(ownerString);
                addCommentOwnerClickListener(holder.owner, reply);
            }

            //TODO: chequear esto
            holder.timestp.setText(getTimeDiff(reply));

            handleLikes(holder, reply);
            handleAvatar(reply, holder);
            handleComments(holder, reply);

            // configureCommentActions runs before handleNotificationsLikeAction. That order
            // matters because performClick there fires the like listener installed here.
            configureVoteCounters(reply, holder);
            configureActionsLayout(holder, reply);
            configureCommentActions(holder, reply);

            RenlabexLog.logEnd(TAG, "getChildReplyView");
            handleNotificationsLikeAction(holder, reply.getId());
        }
        return convertView;
    }

    /**
     * Looks up the counter and icon views that group and reply layouts share; handleLikes and the
     * counter helpers expect these to be set.
     */
    private void initalizeCommonViews(AbstractCommentViewHolder holder, View convertView) {
        holder.likesCounter = (TextView) convertView.findViewById(R.id.abstract_comment_likes_counter);
        holder.dislikesCounter = (TextView) convertView.findViewById(R.id.abstract_comment_dislikes_counter);
        holder.likeIcon = (ImageView) convertView.findViewById(R.id.comment_like_icon);
        holder.dislikeIcon = (ImageView) convertView.findViewById(R.id.comment_dislike_icon);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Adds one child for the footer. Example: 3 loaded replies give 4 children, with replies
        // at 0–2 and the footer at 3. A null or empty reply collection gives 1, the footer alone.
        Comment parentComment = comments.get(groupPosition);
        //TODO: change this
        return parentComment.getReplies() != null && parentComment.getReplies().size() > 0 ? parentComment.getReplies().size() + 1 : 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return comments.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // Returns 0 for a null list so the list view can ask before data is set.
        return comments != null ? comments.size() : 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        RenlabexLog.logStart(TAG, "getGroupView");
        AbstractCommentViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.comment_list_item, null);
            holder = new AbstractCommentViewHolder();
            holder.owner = (TextView) convertView.findViewById(R.id.comments_owner);
            holder.avatarImageView = (ImageView) convertView.findViewById(R.id.comments_owner_avatar);
            holder.timestp = (TextView) convertView.findViewById(R.id.comments_timestamp);
            holder.comment = (LinkedNamesTextView) convertView.findViewById(R.id.comments_text);
            holder.layer = (RelativeLayout) convertView.findViewById(R.id.comments_top_layout);
            holder.parser = new PicassoUrlImageParser(mInflater.getContext(), holder.comment);
            holder.abstract_comment_show_actions_btn = convertView.findViewById(R.id.abstract_comment_show_actions_btn);
            holder.likeButton = convertView.findViewById(R.id.comment_like);
            holder.dislikeButton = convertView.findViewById(R.id.comment_dislike);
            holder.replyButton = convertView.findViewById(R.id.comment_reply);
            holder.groupPosition = -1;
            holder.childPosition = -1;


            initalizeCommonViews(holder, convertView);

            configureViewHolder(holder);

            convertView.setTag(holder);

        } else {
            holder = (AbstractCommentViewHolder) convertView.getTag();
        }

        holder.groupPosition = groupPosition;
        // childPosition -1 marks the holder as a group row. Vote callbacks compare this pair, so a
        // group and its replies never match each other.
        holder.childPosition = -1;

        final Comment comment = comments.get(groupPosition);
        if (comment != null) {
            String ownerString;
            if (comment.getOwner() != null) {
                ownerString = comment.getOwner().getNick();
                holder.owner.setText(ownerString);
                addCommentOwnerClickListener(holder.owner, comment);
                // The timestamp is set only when the comment has an owner; otherwise the recycled
                // row keeps its previous text.
                holder.timestp.setText(getTimeDiff(comment));
            }

            handleLikes(holder, comment);
            handleAvatar(comment, holder);
            handleComments(holder, comment);

            RenlabexLog.logEnd(TAG, "getGroupView");
            // Every group that is bound gets expanded through the parent list, so replies always
            // show without the user opening the group.
            ExpandableListView listView = (ExpandableListView) parent;
            if (listView != null) {
                listView.expandGroup(groupPosition);
            }

            configureVoteCounters(comment, holder);
            configureActionsLayout(holder, comment);
            configureCommentActions(holder, comment);

            // Runs after the listeners are set so that the simulated click reaches the current
            // comment's like handler.
            handleNotificationsLikeAction(holder, comment.getId());
        }

      // Prefetches the next page when this group is within 7 of the end of the list: with 20
      // groups, binding any position from 13 to 19 calls loadPreviousPage. setFragmet must have
      // been called before the first group is bound, because fragment is dereferenced here on
      // every bind.
      if (getGroupCount() - groupPosition <= 7 && fragment.hasMoreComments()) {
        Log.d(TAG, "Loading more...");
        fragment.loadPreviousPage();
      }

      return convertView;
    }

    private void handleNotificationsLikeAction(AbstractCommentViewHolder holder, String commentID) {
        // Likes the comment requested by a like action, unless it is already liked
        if (!this.likedComments.containsKey(commentID) && commentID.equals(this.likeCommentIDAction)) {
            // This runs on every bind. It stops only once a successful vote records the id in
            // likedComments.
            holder.likeButton.performClick();
        }
    }

    /**
     * The overflow button opens a popup tied to the comment and holder of the current bind. The
     * listener is replaced on each bind, so it always refers to the row's current comment.
     */
    private void configureActionsLayout(AbstractCommentViewHolder abstractCommentViewHolder, final AbstractComment abstractComment) {
        abstractCommentViewHolder.abstract_comment_show_actions_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup(v, abstractComment, abstractCommentViewHolder);
            }
        });
    }

    /**
     * Shows the PopUpMenu
     *
     * @param v                         View from which de popup will be anchored
     * @param abstractComment           Comment related to the popup options
     * @param abstractCommentViewHolder Holder for update like and likes icons.
     */
    private void showPopup(View v, final AbstractComment abstractComment, final AbstractCommentViewHolder abstractCommentViewHolder) {
        // Shows the actions menu for one comment. The reply, like and dislike items route to the
        // same handlers as the inline buttons.
        PopupMenu popup = new PopupMenu(context, v);
        // Force the popup to show the item icons
        Object menuHelper = null;

        try {
            // Reaches into PopupMenu's private helper by reflection. If any step fails, the
            // exception is ignored, menuHelper may stay null, and the popup shows without icons.
            Field mPopup = popup.getClass().getDeclaredField("mPopup");
            mPopup.setAccessible(true);
            menuHelper = mPopup.get(popup);
            menuHelper.getClass().getDeclaredMethod("setForceShowIcon", boolean.class).invoke(menuHelper, true);
        } catch (Exception e) {
        }

        popup.getMenuInflater().inflate(R.menu.abstract_comment_actions_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.abstract_comment_reply_button:
                        toReplyCommentView(abstractComment);
                        break;
                    case R.id.abstract_comment_like_button:
                        onLikeButtonClicked(abstractComment, abstractCommentViewHolder);
                        break;
                    case R.id.abstract_comment_dislike_button:
                        onDislikeButtonClicked(abstractComment, abstractCommentViewHolder);
                        break;
                    default:
                        // Unknown item ids return false so the menu reports the click as not
                        // handled.
                        return false;
                }
                return true;
            }
        });
        popup.show();

        // Align the popup's right edge with the anchor's right edge and show it again
        if (menuHelper != null) {
            try {
                Field mPopupMenu = menuHelper.getClass().getDeclaredField("mPopup");
                mPopupMenu.setAccessible(true);

                Object mMenuPopupHelper = mPopupMenu.get(menuHelper);

                int width = (Integer) mMenuPopupHelper.getClass().getDeclaredMethod("getWidth").invoke(mMenuPopupHelper);
                // A negative offset of the popup width minus the anchor width shifts the popup
                // left. Example: a 300 px popup on a 48 px anchor gets offset -252, so both right
                // edges line up. Calling show again applies the new offset.
                mMenuPopupHelper.getClass().getDeclaredMethod("setHorizontalOffset", int.class).invoke(mMenuPopupHelper, -width + v.getWidth());
                mMenuPopupHelper.getClass().getDeclaredMethod("show").invoke(mMenuPopupHelper);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Redirect to Reply comment view if the user is logged. otherwise it will shows the login dialog
     */
    public void toReplyCommentView(AbstractComment abstractComment) {
        // Logged-out users get the login prompt. Otherwise the host activity is cast to
        // ShoutCommentsDetailActivity, so replying works only when the adapter lives in that
        // activity; any other activity makes the cast throw.
        if (!SessionManager.getInstance().isLoggedIn()) {
            // Tell the user that can't reply without being logged...
            SessionManager.getInstance().askToLogin(context, R.string.msg_ask_to_login);
        } else {
            ((ShoutCommentsDetailActivity) this.context).replyToComment(abstractComment);
        }
    }

    /**
     * Likes the @abstractComment if the user is logged in, otherwise asks the user to log in.
     *
     * @param abstractComment           Comment which has to change it's like
     * @param abstractCommentViewHolder The holder where likes icon/textview were declared.
     */
    private void onLikeButtonClicked(final AbstractComment abstractComment, final AbstractCommentViewHolder abstractCommentViewHolder) {
        if (!SessionManager.getInstance().isLoggedIn()) {
            SessionManager.getInstance().askToLogin(context, R.string.msg_ask_to_login);
        } else {
            // On success, the voted id is recorded and the counters are redrawn from the comment's
            // own like count, if the holder still shows the same row.
            final int boundGroup = abstractCommentViewHolder.groupPosition;
            final int boundChild = abstractCommentViewHolder.childPosition;
            VoteAbstractCommentTask voteAbstractCommentTask = new VoteAbstractCommentTask(abstractComment, VoteType.LIKE, new VoteCallback() {
                @Override
                public void onSuccess(String dataID) {

                    // The id recorded is the one the task reports back. handleLikes reads it on
                    // the next bind of that row, even when this holder has since moved to another
                    // row.
                    likedComments.put(dataID, true);
                    Apptentive.engage(context, "Vote comment up");
                    // When the holder was recycled to another row meanwhile, the visible update is
                    // skipped so the wrong row is not changed. The map entry above still makes the
                    // row show as liked when it is bound again.
                    if (abstractCommentViewHolder.groupPosition == boundGroup && abstractCommentViewHolder.childPosition == boundChild) {
                        increaseLikes(abstractComment, abstractCommentViewHolder);
                        abstractCommentViewHolder.likeIcon.setImageResource(R.mipmap.comment_liked);
                        configureCountersColors(abstractCommentViewHolder, abstractComment);
                    }

                }

                @Override
                public void onFailure() {
                    // Every failure shows the same fixed toast, and neither map nor any view
                    // changes.
                    Toast.makeText(context, "Oops, ya votaste este comentario", Toast.LENGTH_SHORT).show();
                }
            });

            voteAbstractCommentTask.execute();
        }
    }

    /**
     * Dislikes the @abstractComment if the user is logged in, otherwise asks the user to log in.
     *
     * @param abstractComment           Comment which has to change it's dislike
     * @param abstractCommentViewHolder The holder where dislikes icon/textview were declared.
     */
    private void onDislikeButtonClicked(final AbstractComment abstractComment, final AbstractCommentViewHolder abstractCommentViewHolder) {
        // Mirrors onLikeButtonClicked for dislikes, with the same login check and the same
        // recycled-holder guard.
        if (!SessionManager.getInstance().isLoggedIn()) {
            SessionManager.getInstance().askToLogin(context, R.string.msg_ask_to_login);
        } else {
            final int boundGroup = abstractCommentViewHolder.groupPosition;
            final int boundChild = abstractCommentViewHolder.childPosition;
            VoteAbstractCommentTask voteAbstractCommentTask = new VoteAbstractCommentTask(abstractComment, VoteType.DISLIKE, new VoteCallback() {
                @Override
                public void onSuccess(String dataID) {
                    // Recorded so handleLikes shows the disliked icon the next time this row is
                    // bound.
                    dislikedComments.put(dataID, true);
                    Apptentive.engage(context, "comment down");
                    if (abstractCommentViewHolder.groupPosition == boundGroup && abstractCommentViewHolder.childPosition == boundChild) {
                        increaseDislikes(abstractComment, abstractCommentViewHolder);
                        abstractCommentViewHolder.dislikeIcon.setImageResource(R.mipmap.comment_disliked);
                        configureCountersColors(abstractCommentViewHolder, abstractComment);
                    }

                }

                @Override
                public void onFailure() {
                    Toast.makeText(context, "Oops, ya votaste este comentario", Toast.LENGTH_SHORT).show();
                }
            });

            voteAbstractCommentTask.execute();
        }
    }

    /**
     * Shows the comment's current likes count.
     *
     * @param comment           Comment which has to change it's like
     * @param commentViewHolder The holder where the likes icons/textview were declared.
     */
    private void increaseLikes(AbstractComment comment, AbstractCommentViewHolder commentViewHolder) {
        // Writes the comment's current getLikes() value; nothing here adds one. Right after this
        // in the success callback, configureCountersColors rewrites the likes text as "+N".
        if (commentViewHolder != null && commentViewHolder.likesCounter != null) {
            commentViewHolder.likesCounter.setText("+ " + comment.getLikes().toString());
        }
    }

    /**
     * Shows the comment's current dislikes count.
     *
     * @param comment           Comment which has to change it's dislike
     * @param commentViewHolder The holder where the dislikes icons/textview were declared.
     */
    private void increaseDislikes(AbstractComment comment, AbstractCommentViewHolder commentViewHolder) {
        // Writes the comment's current getUnlikes() value behind a "- " prefix; the dislikes text
        // is not rewritten afterwards.
        if (commentViewHolder != null && commentViewHolder.dislikesCounter != null) {
            commentViewHolder.dislikesCounter.setText("- " + comment.getUnlikes().toString());
        }
    }

    /**
     * Sets the vote counters and their colors.
     *
     * @param abstractComment           Comment whose votes will be configure
     * @param abstractCommentViewHolder holder of the comment for the adapter.
     */
    private void configureVoteCounters(AbstractComment abstractComment, AbstractCommentViewHolder abstractCommentViewHolder) {
        // Example: 4 likes and 0 dislikes show "+4" in the likes color and "-0" in the no-votes
        // gray.
        abstractCommentViewHolder.likesCounter.setText("+" + abstractComment.getLikes().toString());
        abstractCommentViewHolder.dislikesCounter.setText("-" + abstractComment.getUnlikes().toString());
        this.configureCountersColors(abstractCommentViewHolder, abstractComment);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public int getChildTypeCount() {
        // Must match the two child types, CHILD_REPLY and CHILD_REPLIES_FOOTER, so the list keeps
        // separate recycling pools for replies and footers.
        return 2;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // Example: with 4 children, positions 0–2 are replies and 3 is the footer. A group with no
        // replies has only child 0, which is the footer.
        return childPosition != getChildrenCount(groupPosition) - 1 ? CHILD_REPLY : CHILD_REPLIES_FOOTER;
    }

    /**
     * Asks ReplyService, through ServiceScheduler, to fetch the replies of this comment. It passes
     * the comment id as "COMMENT_ID" and the shout id as "id". The footer's progress bar is hidden
     * again only when the row is next bound.
     */
    public void loadReplies(Comment comment) {
        Intent i = new Intent(context, ReplyService.class);
        i.putExtra("COMMENT_ID", comment.getId());
        i.putExtra("id", comment.getShoutId());
        ServiceScheduler.getInstance().launchService(new IntentRequest(i, 12, false));
    }

    /**
     * The listeners are replaced on every bind so that each closure holds the comment and holder
     * currently shown, not those of an earlier row that used the same recycled view.
     */
    public void configureCommentActions(final AbstractCommentViewHolder holder, final AbstractComment abstractComment) {

        holder.replyButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "Reply btn clicked");
                        toReplyCommentView(abstractComment);
                        abstractComment.getId();
                    }
                }
        );


        holder.likeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "Like btn clicked");
                        onLikeButtonClicked(abstractComment, holder);
                    }
                }
        );

        holder.dislikeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "dislike btn clicked");
                        onDislikeButtonClicked(abstractComment, holder);
                    }
                }
        );
    }

    /**
     * Sets the likes counter text and the color of both counters, depending on whether they have votes or not.
     *
     * @param abstractCommentViewHolder holder which contain the referencies to the views.
     * @param abstractComment           Comment whose votes are shown.
     */
    public void configureCountersColors(final AbstractCommentViewHolder abstractCommentViewHolder, final AbstractComment abstractComment) {

        // Also rewrites the likes text, so any caller gets "+N" with no space after this runs.
        abstractCommentViewHolder.likesCounter.setText("+" + abstractComment.getLikes().toString());
        int likesColor = context.getResources().getColor(R.color.comment_likes_count);
        int dislikesColor = context.getResources().getColor(R.color.comment_dislikes_count);
        int noVotesColor = context.getResources().getColor(R.color.gray_no_votes);

        // Zero-vote counters are gray. Example: 0 likes and 2 dislikes give a gray likes counter
        // and a dislikes counter in the dislike color.
        if (abstractComment.getLikes() == 0) {
            abstractCommentViewHolder.likesCounter.setTextColor(noVotesColor);
        } else {
            abstractCommentViewHolder.likesCounter.setTextColor(likesColor);
        }

        if (abstractComment.getUnlikes() == 0) {
            abstractCommentViewHolder.dislikesCounter.setTextColor(noVotesColor);
        } else {
            abstractCommentViewHolder.dislikesCounter.setTextColor(dislikesColor);
        }

    }


    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * One holder type serves group rows, reply rows and footers. Footers fill only the load-more
     * fields, and the other rows leave those fields null.
     */
    public static class AbstractCommentViewHolder {

        // Comment Owner information
        public int groupPosition;
        public int childPosition;
        public TextView owner;
        public ImageView avatarImageView;
        public TextView timestp;
        public TextView loadMoreRepliesBtn;
        /**
         * Shown while replies are loading, and reset to hidden on each footer bind.
         */
        private View loadRepliesProgressBar;
        public View loadMoreRepliesContainer;
        public View repliesDivider;
        public View loadRepliesLayout;
        public View replyButton;
        public View likeButton;
        public View dislikeButton;
        /**
         * the TextView that holds the comment body
         */
        public LinkedNamesTextView comment;
        public RelativeLayout layer;
        /**
         * Image getter bound to this holder's comment view, used when the body HTML is rendered.
         */
        public PicassoUrlImageParser parser;
        public View abstract_comment_show_actions_btn;
        public ImageView likeIcon;
        public ImageView dislikeIcon;
        public TextView likesCounter;
        public TextView dislikesCounter;

    }
}

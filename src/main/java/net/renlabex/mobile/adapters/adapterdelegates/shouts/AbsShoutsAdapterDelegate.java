/*
 * Binds shout rows in a RecyclerView list. For each row it fills the header with the author or
 * reshouter, the relative time and the avatar. It sets up the like, reshout, comment, share,
 * delete and overflow controls and formats the counters. Before the body is rendered as HTML,
 * bracketed nick tags in it are turned into avatar img tags. Taps lead to profile, detail and
 * comments screens, to confirmation dialogs and to background tasks, and the session's
 * liked-shouts map, the fragment given by setFragment and mHandler are shared among them. The
 * nested holder keeps the row views and implements the attachment callbacks that update counters
 * and images, comparing adapter positions so results arriving after the holder was rebound are
 * dropped.
 */
package net.renlabex.mobile.adapters.adapterdelegates.shouts;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.method.MovementMethod;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.apptentive.android.sdk.Apptentive;
import com.facebook.ads.NativeAdsManager;
import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.picasso.Callback;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.renlabex.mobile.ProfileActivity;
import net.renlabex.mobile.R;
import net.renlabex.mobile.ShoutCommentsDetailActivity;
import net.renlabex.mobile.ShoutDetailActivity;
import net.renlabex.mobile.adapters.AbsAdapterDelegate;
import net.renlabex.mobile.app.App;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.api.SessionManager;
import net.renlabex.mobile.v1.types.AttachmentSizeType;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.dto.AbstractShout;
import net.renlabex.mobile.v1.db.dto.ImageInfo;
import net.renlabex.mobile.v1.db.dto.Owner;
import net.renlabex.mobile.v1.db.dto.UserInfo;
import net.renlabex.mobile.v1.media.AttachmentHelper;
import net.renlabex.mobile.v1.media.ImageLoader;
import net.renlabex.mobile.v1.media.LinkNavigator;
import net.renlabex.mobile.v1.media.ShoutType;
import net.renlabex.mobile.v1.sends.dialogs.SaveImageDialog;
import net.renlabex.mobile.v1.shouts.GenericShoutFragment;
import net.renlabex.mobile.v1.task.DeleteShoutTask;
import net.renlabex.mobile.v1.task.FavoriteShoutTask;
import net.renlabex.mobile.v1.task.LikeShoutTask;
import net.renlabex.mobile.v1.task.ReshoutTask;
import net.renlabex.mobile.v1.task.UnfavoriteShoutTask;
import net.renlabex.mobile.v1.utils.AspectRatioImageView;
import net.renlabex.mobile.v1.utils.AttachmentHolder;
import net.renlabex.mobile.v1.utils.ClickableSpanMovementMethod;
import net.renlabex.mobile.v1.utils.ImageLongClickListener;
import net.renlabex.mobile.v1.utils.LinkedNamesTextView;
import net.renlabex.mobile.v1.utils.PicassoUrlImageParser;
import net.renlabex.mobile.v1.utils.ScrollListener;
import net.renlabex.mobile.v1.utils.TaskListener;
import net.renlabex.mobile.v1.utils.TextLinkListener;
import net.renlabex.mobile.v1.utils.TimeUtils;
import net.renlabex.mobile.complain.ComplainDialog;
import net.renlabex.mobile.tasks.FetchNamesTask;
import net.renlabex.mobile.tasks.SignedUserTask;
import net.renlabex.mobile.utils.AnalyticsCallback;
import net.renlabex.mobile.widget.ShoutOverflowListener;

public abstract class AbsShoutsAdapterDelegate<T extends AbstractShout> extends AbsAdapterDelegate<T> implements ScrollListener, TaskListener {

    /**
     * Log tag, also used as the fragment tag when the save-image dialog is shown.
     */
    private static final String TAG = "AbsShoutsAD";
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * builds the delegate. It schedules refreshLoader and is handed to the like and reshout tasks.
     */
    protected final Handler mHandler = new Handler();
    /**
     * Sent unchanged as the "view" extra to the detail and comments screens. It stays null until
     * setBackFragment runs.
     */
    protected String backFragment;
    /**
     * Sent as the "FRAGMENT_ENUM" extra by openShoutDetail and openShoutComments, and set through
     * setFragmentEnum.
     */
    protected ShoutType fragmentEnum;
    /**
     * Assigned only by the three-argument constructor and null otherwise.
     */
    protected NativeAdsManager nativeAdsManager;
    /**
     * Restarts the owning fragment's loader with the fragment's own loader id and the fragment as
     * callbacks, so the list reloads its data. taskCompleted posts it with a delay, and the added
     * and activity checks skip the restart if the fragment left its activity during that wait.
     */
    protected Runnable refreshLoader = new Runnable() {
        @Override
        public void run() {
            try {
                if (fragment.isAdded() && fragment.getActivity() != null) {
                    fragment.getLoaderManager().restartLoader(fragment.getLoaderId(), null, fragment);
                }
            } catch (Exception e) {
                // Any exception thrown while restarting is logged here, so the posted runnable
                // does not crash the main loop.
                RenlabexLog.errorIfEnabled(this.getClass().getName(), "Fragment not attached");
            }
        }
    };

    /**
     * Leaves nativeAdsManager null.
     */
    public AbsShoutsAdapterDelegate(FragmentActivity activity, int adapterType) {
        super(activity, adapterType);
    }

    public AbsShoutsAdapterDelegate(FragmentActivity activity, int adapterType, NativeAdsManager nativeAdsManager) {
        super(activity, adapterType);
        this.nativeAdsManager = nativeAdsManager;
    }

    /**
     * Binding runs in a fixed order: header, reshout, like, body, comment, share and delete
     * controls, then the overflow menu, the body's movement method and the three counters. Ad and
     * empty-ad holders receive none of this. Any other holder is cast to ShoutListViewHolder
     * without a check, so this delegate's view type must produce that holder.
     */
    @Override
    public void onBindViewHolder(@NonNull T item, int position, @NonNull final RecyclerView.ViewHolder holder) {
        if (holder instanceof AdsShoutAdapterDelegate.AdViewHolder) {
            AdsShoutAdapterDelegate.AdViewHolder adHolder = (AdsShoutAdapterDelegate.AdViewHolder) holder;

        } else if (holder instanceof EmptyAdsShoutAdapterDelegate.EmptyAdViewHolder) {
            //do nothing
        } else {
            final ShoutListViewHolder shoutHolder = ((ShoutListViewHolder) holder);
            final AbstractShout shout = item;

            handleOwner(shoutHolder, shout);
            handleReshout(shoutHolder, shout);
            handleLike(shoutHolder, shout);
            handleShout(shoutHolder, shout);
            handleComment(shoutHolder, shout);
            handleShare(shoutHolder, shout);
            handleDelete(shoutHolder, shout);

            // shout actions: faved, deleted, etc.
            final boolean shoutFaved = isShoutFaved(shout);
            // Delete is offered only for the current user's own shouts whose isHasReshout is
            // false. This flag and the fav state are what the overflow listener receives.
            final boolean shoutDeleted = shoutWasCreatedByMyself(shout) && !shout.isHasReshout();

            // A new overflow listener is built on every bind so it captures the shout now held by
            // this holder. A recycled holder therefore never acts on the item it showed before.
            shoutHolder.overflowIcon.setOnClickListener(new ShoutOverflowListener(getActivity(), shoutDeleted, shoutFaved, shout, new ShoutOverflowListener.ShoutActionListener() {

                @Override
                public void deleteShout(AbstractShout shout) {
                    handleShoutDelete(shout);
                }

                // asFaved picks the fav or the unfav task. In both cases the local liked-shouts
                // map changes only after the server call reports success.
                public void markShoutAsFavourite(boolean asFaved) {
                    if (asFaved) {
                        handleShoutFav(shout);
                    } else {
                        handleShoutUnfav(shout);
                    }
                }

                @Override
                public void reportShout() {
                    Log.d(getClass().getName(), "Report action selected");

                    // Reporting first fetches a list of names in the background. The complaint
                    // dialog opens with those names and the shout id only when the fetch succeeds.
                    // A failure shows a short toast built from the application context.
                    FetchNamesTask task = new FetchNamesTask(new FetchNamesTask.NamesCallback() {
                        @Override
                        public void onSuccess(ArrayList<String> names) {
                            // The callback can arrive after the activity is gone, so the dialog is
                            // shown only while one still exists.
                            if (getActivity() != null) {
                                ComplainDialog.newInstance(names, shout.getId()).show(getActivity().getSupportFragmentManager(), "Modal");
                            }
                        }

                        @Override
                        public void onFailure() {
                            Toast.makeText(App.getInstance(), "Error! Vuelve a intentarlo más tarde", Toast.LENGTH_SHORT).show();
                        }
                    });

                    task.execute();
                }
            }));

            // The movement method and the image long-click listener are installed only while the
            // text view does not already use ClickableSpanMovementMethod, so a recycled holder is
            // normally set up once rather than on every bind. The long-click listener reads the
            // image URL from the pressed span, not from the bound shout, so it stays correct after
            // the holder is rebound to another shout.
            final MovementMethod movementMethod = shoutHolder.shout.getMovementMethod();
            if ((movementMethod == null) || !(movementMethod instanceof ClickableSpanMovementMethod)) {
                if (shoutHolder.shout.getLinksClickable()) {
                    shoutHolder.shout.setMovementMethod(ClickableSpanMovementMethod.getInstance());
                }

                shoutHolder.shout.setOnImageLongClickListener(new ImageLongClickListener() {

                    @Override
                    public void onImageLongClickListener(ImageSpan span) {
                        String uriImageString = span.getSource();
                        // Haptic feedback needs the activity and its window, so it is skipped when
                        // either is missing.
                        if ((getActivity() != null) && (getActivity().getWindow() != null)) {
                            getActivity().getWindow().getDecorView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        }
                        // A fresh SaveImageDialog is built per long press and given the span's
                        // source URL. Showing it needs a live activity, and any exception on the
                        // way is only logged.
                        try {
                            SaveImageDialog saveimg = new SaveImageDialog();
                            saveimg.setImageUrl(uriImageString);
                            saveimg.show(getActivity().getSupportFragmentManager(), TAG);
                        } catch (Exception e) {
                            RenlabexLog.errorWithDetail(TAG, "getImageLongClickListener exception", e.getMessage());
                        }
                    }
                });
            }

            // The counts are copied into the holder because the like and reshout callbacks change
            // these fields and redraw from them, not from the shout.
            shoutHolder.likes = shout.getLikes();
            shoutHolder.replies = shout.getReplies();
            shoutHolder.forwards = shout.getForwards();

            setCounterWithValue(shoutHolder.likesCounter, shoutHolder.likes);
            setCounterWithValue(shoutHolder.commentsCounter, shoutHolder.replies);
            setCounterWithValue(shoutHolder.reshoutsCounter, shoutHolder.forwards);
        }

    }

    /**
     * Values below 1000 are shown as they are. From 1000 up, the thousands and one truncated tenth
     * are shown with a k suffix. For 1234, likes_int is 1 and likes_dot is (1234 - 1000) / 100 =
     * 2, giving "1.2k". For 12950 the result is "12.9k", because the digit is truncated, not
     * rounded. There is no larger unit, so 2500000 shows as "2500.0k".
     */
    public void setCounterWithValue(TextView counter, int value) {
        final int likes_int = value / 1000; //get the first number
        final int likes_dot = (value - (likes_int * 1000)) / 100;

        // The likes naming notwithstanding, the same formatting serves the comments and reshouts
        // counters.
        if (likes_int > 0) {
            counter.setText(Integer.toString(likes_int) + "." + Integer.toString(likes_dot) + "k");
        } else {
            counter.setText(Integer.toString(value));
        }
    }

    /**
     * Check if shout is faved by user.
     *
     * @param shout
     * @return boolean, true if faved, false otherwise
     */
    private boolean isShoutFaved(final AbstractShout shout) {
        boolean isShoutLiked = false;

        // Only the presence of the key in the session user's liked-shouts map counts; the stored
        // Boolean is ignored. A logged-out session, a null user or a null map all give false.
        // addShoutToFavs and removeShoutFromFavs write the same map, so a fav made in this session
        // shows on the next bind.
        if (SessionManager.getInstance().isLoggedIn()) {
            final UserInfo user = SessionManager.getInstance().getUserInfo();
            if (user != null) {
                final HashMap<String, Boolean> userLikes = user.getLikedShouts();
                if (userLikes != null && userLikes.containsKey(shout.getId())) {
                    isShoutLiked = true;
                }
            }
        }
        return isShoutLiked;
    }

    /**
     * Handle deletion of shouts.
     *
     * @param shout
     */
    private void handleShoutDelete(final AbstractShout shout) {
        // The delete task runs only after the user confirms in this dialog, and cancel just
        // dismisses it. Building the dialog dereferences getActivity(), so a live activity is
        // required.
        new AlertDialog.Builder(getActivity())
                .setMessage(getActivity().getString(R.string.shout_delete_text))
                .setPositiveButton(R.string.msg_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // On success a toast is shown and the fragment reloads the list from the
                        // top, which takes the deleted row away. A failure is only logged.
                        DeleteShoutTask task = new DeleteShoutTask(shout.getId(), new AnalyticsCallback() {
                            @Override
                            public void onSuccess(String id) {
                                Log.d(getClass().getName(), "Shout deleted, id: " + id);
                                Toast.makeText(getActivity(), R.string.shout_delete_msg, Toast.LENGTH_SHORT).show();
                                fragment.loadTop();
                            }

                            @Override
                            public void logEvent(String event) {
                                // Analytics events that the task names are forwarded to Apptentive
                                // with the current activity.
                                Apptentive.engage(getActivity(), event);
                            }

                            @Override
                            public void onFailure() {
                                Log.d(getClass().getName(), "something wrong happened");
                            }
                        });

                        task.execute();
                    }
                })
                .setNegativeButton(R.string.msg_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Get shout as Faved action
     *
     * @param shout
     */
    private void handleShoutFav(final AbstractShout shout) {
        Log.d(getClass().getName(), "Favourite action selected");

        // The local fav map is updated only in onSuccess, with the id the task reports. A failed
        // request leaves the fav state shown in the overflow menu unchanged.
        FavoriteShoutTask task = new FavoriteShoutTask(shout.getId(), new AnalyticsCallback() {
            @Override
            public void onSuccess(String id) {
                addShoutToFavs(id);
                Log.d(getClass().getName(), "Shout faved");
            }

            @Override
            public void logEvent(String event) {
                Apptentive.engage(getActivity(), event);
            }

            @Override
            public void onFailure() {
                Log.d(getClass().getName(), "Shout didn't get faved");
            }
        });

        task.execute();
    }

    /**
     * Get shout as Unfaved action
     *
     * @param shout
     */
    private void handleShoutUnfav(final AbstractShout shout) {
        // Works like the fav path, except that a successful unfav removes the id from the local
        // map. Its onSuccess also sends an engagement event of its own, on top of any the task
        // reports through logEvent.
        UnfavoriteShoutTask task = new UnfavoriteShoutTask(shout.getId(), new AnalyticsCallback() {
            @Override
            public void onSuccess(String id) {
                Apptentive.engage(getActivity(), "Favorite shout, id: " + id);
                removeShoutFromFavs(id);
                Log.d(getClass().getName(), "Shout removed, id: " + id);
            }

            @Override
            public void logEvent(String event) {
                Apptentive.engage(getActivity(), event);
            }

            @Override
            public void onFailure() {
                Log.d(getClass().getName(), "Shout didn't get faved");
            }
        });

        task.execute();
    }

    /**
     * Add shout to Faved list locally
     *
     * @param id
     */
    private void addShoutToFavs(final String id) {
        // Nothing is recorded when logged out or when the user has no liked map. The value true is
        // stored only so that the key exists, since isShoutFaved checks keys.
        if (SessionManager.getInstance().isLoggedIn()) {
            final HashMap<String, Boolean> userLikes = SessionManager.getInstance().getUserInfo().getLikedShouts();
            if (userLikes != null) {
                userLikes.put(id, true);
            }
        }
    }

    /**
     * Remove shout from Faved list locally
     *
     * @param id
     */
    private void removeShoutFromFavs(final String id) {
        if (SessionManager.getInstance().isLoggedIn()) {
            final HashMap<String, Boolean> userLikes = SessionManager.getInstance().getUserInfo().getLikedShouts();
            if (userLikes != null) {
                // Removing an id that was never faved leaves the map unchanged.
                if (userLikes.containsKey(id)) {
                    userLikes.remove(id);
                }
            }
        }
    }

    /**
     * Fills the row header from the shout. When a reshouter is present, the header shows the
     * reshouter's nick and avatar plus a via label naming the original owner. Otherwise it shows
     * the owner's nick and avatar, and the reshout marker and via label are hidden. If the owner
     * is null, no header view is touched.
     */
    private void handleOwner(final ShoutListViewHolder viewHolder, final AbstractShout shout) {
        //Passing shout owner
        if (shout.getOwner() != null) {
            // The relative time is computed once per bind. getTimeDiff returns an empty string
            // when the created date cannot be parsed.
            final String time_stamp = getTimeDiff(shout);

            // One listener serves both the nick and the avatar. It opens the reshouter's profile
            // when there is one and otherwise the owner's, passing the id as a decimal string and
            // an empty nick.
            OnClickListener owner_intent = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Intent intent = new Intent(getActivity(), ProfileActivity.class);
                    intent.putExtra("userId", shout.getReshouter() != null ? Integer.toString(shout.getReshouter().getId()) : Integer.toString(shout.getOwner().getId()));
                    intent.putExtra("userNick", "");
                    getActivity().startActivity(intent);
                }
            };

            viewHolder.owner.setOnClickListener(owner_intent);
            viewHolder.ivowner.setOnClickListener(owner_intent);
            // Clears any animation left on the avatar view before a new avatar is loaded into it.
            viewHolder.ivowner.setAnimation(null);

            if (shout.getReshouter() != null) {
                // Si se hizo reshouteado cambiar esto
                viewHolder.timestp.setText(time_stamp);
                viewHolder.owner.setText(shout.getReshouter().getNick());
                viewHolder.wasReshouted.setVisibility(View.VISIBLE);
                viewHolder.reshoutVia.setVisibility(View.VISIBLE);
                viewHolder.reshoutVia.setText(shout.getOwner().getNick());
                // The via label always opens the original owner's profile, while the header nick
                // and avatar open the reshouter's.
                viewHolder.reshoutVia.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final Intent intent = new Intent(getActivity(), ProfileActivity.class);
                        intent.putExtra("userId", Integer.toString(shout.getOwner().getId()));
                        intent.putExtra("userNick", "");
                        getActivity().startActivity(intent);
                    }
                });

                ImageLoader.loadAvatar(shout.getReshouter().getAvatar(), viewHolder.ivowner);
            } else {
                viewHolder.owner.setText(shout.getOwner().getNick());
                viewHolder.wasReshouted.setVisibility(View.GONE);
                viewHolder.timestp.setText(time_stamp);
                viewHolder.reshoutVia.setVisibility(View.GONE);
                ImageLoader.loadAvatar(shout.getOwner().getAvatar(), viewHolder.ivowner);
            }
        }
    }

    /**
     * There are three visual states. An already reshouted shout gets the active icon and a
     * disabled tap area, and no listener is assigned in this bind. The user's own shout gets a
     * disabled icon and a grey counter, but its tap area stays enabled so a tap can explain with a
     * toast. Anything else gets the normal icon.
     */
    private void handleReshout(final ShoutListViewHolder viewHolder, final AbstractShout shout) {
        if (shout.isHasReshout()) {
            viewHolder.imgReshout.setImageResource(R.mipmap.ic_reshout_active);
            viewHolder.reshoutTapArea.setEnabled(false);
            viewHolder.reshoutsCounter.setTextColor(getActivity().getResources().getColor(R.color.shout_counters_text));
        } else {
            viewHolder.reshoutTapArea.setEnabled(true);

            if (shoutWasCreatedByMyself(shout)) {
                viewHolder.imgReshout.setImageResource(R.mipmap.ic_reshout_disabled);
                viewHolder.reshoutsCounter.setTextColor(getActivity().getResources().getColor(R.color.disabled_shout_counters));
            } else {
                viewHolder.imgReshout.setImageResource(R.mipmap.ic_reshout);
                viewHolder.reshoutsCounter.setTextColor(getActivity().getResources().getColor(R.color.shout_counters_text));
            }

            viewHolder.reshoutTapArea.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tap rules are checked in order. A logged-out user tapping someone else's
                    // shout is asked to log in. Any other shout not owned by the user gets a
                    // confirmation dialog. The owner gets the forbidden toast. Ownership is
                    // checked again at tap time rather than taken from bind time.
                    if (!SessionManager.getInstance().isLoggedIn() && !shoutWasCreatedByMyself(shout)) {
                        SessionManager.getInstance().askToLogin(getActivity(), R.string.msg_ask_to_login);
                    } else if (!shoutWasCreatedByMyself(shout)) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.msg_share)
                                .setMessage(App.getInstance().getString(R.string.msg_reshout_sure))
                                .setPositiveButton(R.string.msg_share, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The task receives mHandler, the holder and the adapter
                                        // position read at confirm time, plus the shout id as its
                                        // execute argument. Here onSuccess and onFailure are
                                        // empty, so this callback only forwards analytics events.
                                        new ReshoutTask(mHandler, viewHolder, viewHolder.getAdapterPosition(), new AnalyticsCallback() {
                                            @Override
                                            public void onSuccess(String id) {

                                            }

                                            @Override
                                            public void logEvent(String event) {
                                                Apptentive.engage(getActivity(), event);
                                            }

                                            @Override
                                            public void onFailure() {

                                            }
                                        }).execute(shout.getId());
                                        // Closes the confirmation once the task has been started.
                                        dialog.cancel();
                                    }
                                })
                                .setNegativeButton(R.string.msg_cancel, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })
                                .show();
                    } else if (shoutWasCreatedByMyself(shout)) {
                        Toast.makeText(getActivity(), R.string.shout_reshout_forbidden, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * The active state needs both isHasLike and a logged-in session, so a logged-out user sees the
     * normal icon even on a liked shout. In the active state the tap area is disabled and no new
     * listener is set in this bind.
     */
    private void handleLike(final ShoutListViewHolder viewHolder, final AbstractShout shout) {
        if (shout.isHasLike() && SessionManager.getInstance().isLoggedIn()) {
            viewHolder.imgLike.setImageResource(R.mipmap.ic_thumb_up_active);
            viewHolder.likesCounter.setTextColor(getActivity().getResources().getColor(R.color.shout_counters_text));
            viewHolder.likeTapArea.setEnabled(false);
        } else {
            viewHolder.likeTapArea.setEnabled(true);

            if (shoutWasCreatedByMyself(shout)) {
                viewHolder.imgLike.setImageResource(R.mipmap.ic_like_disabled);
                viewHolder.likesCounter.setTextColor(getActivity().getResources().getColor(R.color.disabled_shout_counters));
            } else {
                viewHolder.imgLike.setImageResource(R.mipmap.ic_thumb_up_black);
                viewHolder.likesCounter.setTextColor(getActivity().getResources().getColor(R.color.shout_counters_text));
            }

            viewHolder.likeTapArea.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    // A like task starts only when the user is logged in, the shout is not already
                    // liked and is not the user's own. A logged-out tap on another user's shout
                    // asks to log in, and a tap on the user's own shout shows the forbidden toast.
                    // If the user logged in after the bind, a tap on an already liked shout does
                    // nothing.
                    if (!SessionManager.getInstance().isLoggedIn() && !shoutWasCreatedByMyself(shout)) {
                        SessionManager.getInstance().askToLogin(getActivity(), R.string.msg_ask_to_login);
                    } else if (!shout.isHasLike() && !shoutWasCreatedByMyself(shout)) {
                        new LikeShoutTask(mHandler, viewHolder, viewHolder.getAdapterPosition(), new AnalyticsCallback() {
                            @Override
                            public void onSuccess(String id) {

                            }

                            @Override
                            public void logEvent(String event) {
                                Apptentive.engage(getActivity(), event);
                            }

                            @Override
                            public void onFailure() {

                            }
                        }).execute(shout.getId());
                    } else if (shoutWasCreatedByMyself(shout)) {
                        Toast.makeText(getActivity(), R.string.shout_like_forbidden, Toast.LENGTH_SHORT).show();
                    }

                }
            });
        }
    }

    /**
     * Sets up the body text and two click paths: text links go to LinkNavigator, and the full-size
     * attachment image opens the detail screen. A null or empty body hides the text view.
     */
    private void handleShout(final ShoutListViewHolder viewHolder, final AbstractShout shout) {
        // A mask of 0 turns off the platform's automatic linkification on this text view.
        viewHolder.shout.setAutoLinkMask(0);
        viewHolder.shout.setOnTextLinkClickListener(new TextLinkListener() {

            @Override
            public void onTextLinkClick(View textView, String clickedString) {
                RenlabexLog.debugWithDetail(getClass().getName(), "onTextLinkClick", "Hyperlink clicked is :: " + clickedString);
                LinkNavigator.open(getActivity().getLayoutInflater(), clickedString);
            }
        });

        viewHolder.imgAttachFull.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                Apptentive.engage(getActivity(), "Open image (fullscreen)");
                // The adapter position is read at tap time, so it reflects any moves made since
                // binding.
                openShoutDetail(viewHolder.getAdapterPosition(), shout);
            }
        });

        if ((shout.getBody() != null) && (!shout.getBody().isEmpty())) {
            viewHolder.shout.setVisibility(View.VISIBLE);

            // Avatar tags in square brackets become img tags before HTML parsing. Newlines become
            // <br /> because Html.fromHtml treats raw newlines as ordinary whitespace. The image
            // getter turns each img source into a drawable for this text view.
            final String full_shout = checkForAvatarCalls(shout, shout.getBody());
            final Spanned spannedBody = Html.fromHtml(full_shout.replace("\n", "<br />"), new PicassoUrlImageParser(getActivity(), viewHolder.shout), null);
            viewHolder.shout.setSpannedText(spannedBody);
        } else {
            viewHolder.shout.setVisibility(View.GONE);
        }


    }

    /**
     * Builds the detail intent from the shout id, the back-fragment name, the list position and
     * the fragment enum. The page number and hashtag come from the fragment only when one is set.
     * The user extras name the reshouter if present and otherwise the owner. The result is routed
     * with request code 1 to the fragment when set, or else to the activity; with neither, nothing
     * starts.
     */
    protected void openShoutDetail(final int pos, final AbstractShout shout) {
        final Intent intent = new Intent(getActivity(), ShoutDetailActivity.class);
        intent.putExtra("id", shout.getId());
        intent.putExtra("view", getBackFragment());
        intent.putExtra("position", pos);
        intent.putExtra("FRAGMENT_ENUM", fragmentEnum);
        if (fragment != null) {
            intent.putExtra("PAGE_NUMBER", fragment.getPageNumber());
        }
        if (fragment != null && fragment.getArguments() != null) {
            // Bundle.getString returns null when the arguments lack this key, so the hashtag extra
            // may be null.
            intent.putExtra("hashtag", fragment.getArguments().getString("hashtag"));
        }

        final int userId;
        final String userNick;
        if (shout.getReshouter() != null) {
            userId = shout.getReshouter().getId();
            userNick = shout.getReshouter().getNick();
        } else {
            userId = shout.getOwner().getId();
            userNick = shout.getOwner().getNick();
        }
        intent.putExtra("userId", Integer.toString(userId));
        intent.putExtra("userNick", userNick);

        // Check if we coming from fragment or activity
        if (fragment != null) {
            RenlabexLog.debugWithDetail(this.getClass().getName(), "onClick", "ActivityForRes " + pos + " " + shout.getId());
            // Starting from the fragment sends the result to the fragment's onActivityResult
            // rather than to the activity's.
            fragment.startActivityForResult(intent, 1);
        } else if (getActivity() != null) {
            RenlabexLog.debugWithDetail(this.getClass().getName(), "onClick", "ActivityForRes " + pos + " " + shout.getId());
            getActivity().startActivityForResult(intent, 1);
        }
    }

    private void handleComment(final ShoutListViewHolder viewHolder, final AbstractShout shout) {
        // Reads the adapter position at tap time, as the detail path does.
        viewHolder.commentTapArea.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openShoutComments(viewHolder.getAdapterPosition(), shout);
            }
        });
    }

    /**
     * Routes the same way as openShoutDetail, also with request code 1. It adds the shout type and
     * leaves out the user, page number and hashtag extras.
     */
    private void openShoutComments(final int pos, final AbstractShout shout) {
        final Intent intent = new Intent(getActivity(), ShoutCommentsDetailActivity.class);
        intent.putExtra("id", shout.getId());
        intent.putExtra("view", getBackFragment());
        intent.putExtra("position", pos);
        intent.putExtra("FRAGMENT_ENUM", fragmentEnum);
        intent.putExtra("SHOUT_TYPE", shout.getType());

        // Check if we coming from fragment or activity
        if (fragment != null) {
            RenlabexLog.debugWithDetail(this.getClass().getName(), "onClick", "ActivityForRes " + pos + " " + shout.getId());
            fragment.startActivityForResult(intent, 1);
        } else if (getActivity() != null) {
            RenlabexLog.debugWithDetail(this.getClass().getName(), "onClick", "ActivityForRes " + pos + " " + shout.getId());
            getActivity().startActivityForResult(intent, 1);
        }
    }


    /**
     * Shares the shout's canonical text as plain text through the chooser from
     * generateCustomChooserIntent, which leaves this app's own package out of the target list.
     */
    private void handleShare(final ShoutListViewHolder viewHolder, final AbstractShout shout) {
        viewHolder.imgShare.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if (shout != null) {
                    final String[] packagesToExclude = {"net.renlabex.mobile"}; //Renlabex packagename exclude!
                    Intent intentShare = new Intent(android.content.Intent.ACTION_SEND);
                    intentShare.setType("text/plain");
                    intentShare.putExtra(android.content.Intent.EXTRA_TEXT, shout.getCanonical());
                    getActivity().startActivity(generateCustomChooserIntent(intentShare, packagesToExclude));
                }
            }
        });
    }

    private void handleDelete(final ShoutListViewHolder viewHolder, final AbstractShout shout) {
        // The delete tap area uses the same confirmation dialog and task as the overflow menu's
        // delete action.
        viewHolder.deleteTapArea.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                handleShoutDelete(shout);
            }
        });
    }

    public void hideVideoView(final ShoutListViewHolder viewHolder) {
        viewHolder.videoViewHolder.setVisibility(View.GONE);
    }

    /**
     * Ownership is decided by a case-sensitive comparison of nicks with the session nick, not by
     * ids; checkForAvatarCalls, by contrast, matches nicks ignoring case. The shout must have an
     * owner with a non-null nick, since both are dereferenced.
     */
    public boolean shoutWasCreatedByMyself(final AbstractShout shout) {
        return shout.getOwner().getNick().equals(SessionManager.getInstance().getNick());
    }

    /**
     * Parses the created string with the pattern yyyy-MM-dd'T'HH:mm:ssZ, where Z is a numeric
     * offset such as +0100, and formats it relative to now. Any failure, including a null or
     * differently shaped date, is logged and gives an empty string, so the header timestamp then
     * shows blank.
     */
    protected String getTimeDiff(final AbstractShout shout) {
        String time_diff = "";
        try {
            final SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
            date.setTimeZone(TimeZone.getTimeZone(App.getInstance().getString(R.string.timezone)));
            time_diff = TimeUtils.formatRelativeDate(date.parse(shout.getCreated()));
        } catch (Exception e) {
            RenlabexLog.errorWithDetail(this.getClass().getName(), "getView", e.getMessage());
        }
        return time_diff;
    }

    public String getBackFragment() {
        return this.backFragment;
    }

    /**
     * Read when a tap builds an intent, not at bind time, so a later change also affects rows
     * already bound.
     */
    public void setBackFragment(String fragment) {
        this.backFragment = fragment;
    }

    public void setFragmentEnum(final ShoutType frg_enum) {
        this.fragmentEnum = frg_enum;
    }

    /**
     * The fragment drives loader refreshes, the reload after a delete, and result routing for the
     * detail and comments screens.
     */
    public void setFragment(final GenericShoutFragment<T> fragment) {
        this.fragment = fragment;
    }

    /**
     * Scroll events are ignored, and watchScroll reports false for this delegate.
     */
    @Override
    public void onScrolled(RecyclerView listView, int scrollState, int yVelocity) {

    }

    @Override
    public boolean watchScroll() {
        return false;
    }

    /**
     * Debounces loader refreshes. Each completion cancels any pending refresh and schedules a new
     * one 3000 ms later, so a burst of finished tasks causes one restart about three seconds after
     * the last of them. Nothing is scheduled when the fragment is unset or detached, or lacks a
     * loader manager or an activity.
     */
    @Override
    public void taskCompleted() {
        if (fragment != null && fragment.isAdded() && fragment.getLoaderManager() != null && fragment.getActivity() != null) {
            RenlabexLog.debugIfEnabled(getClass().getName(), "Refreshing Loader");
            mHandler.removeCallbacks(refreshLoader);
            mHandler.postDelayed(refreshLoader, 3000);
        }

    }

    /**
     * Rewrites bracketed nick tags into HTML img tags that point at that user's avatar, handling
     * one tag text per pass until the body stops changing. The widest bracket run present is
     * handled first. Six, five or four brackets use the big avatar, three use the medium, two the
     * small and one the tiny. The shout owner's avatar comes from the shout itself, and any other
     * nick is looked up through fetchOwner. When no avatar URL is found, the tag is deleted from
     * the body.
     */
    private String checkForAvatarCalls(final AbstractShout shout, String body) {
        boolean keepLooping = true;

        while (keepLooping) {
            keepLooping = false;
            // Keeps the body as it was before this pass, so the check at the end can tell whether
            // the pass changed anything.
            final String previousBody = body;

            // Both runs must occur somewhere in the body. The indexOf calls then take the first
            // opening run and the first closing run that follows it.
            if (body.contains("[[[[[[") && body.contains("]]]]]]")) {
                Log.v(this.getClass().getName(), "contains 6");

                // Starts at the first six-bracket run. getOwnerName strips any extra brackets, so
                // the nick comes out without them.
                int indexStart = body.indexOf("[[[[[[");
                int indexEnd = body.indexOf("]]]]]]", indexStart);
                // A negative index ends the whole loop, not just this branch, and the body is
                // returned as it stands. For example, in "]]]]]] x [[[[[[" both runs exist, but no
                // closing run follows the opening one.
                if (indexStart < 0 || indexEnd < 0) {
                    break;
                }

                // Clamped to the body length so the end never passes the last character.
                final String subbedString = body.substring(indexStart, Math.min(indexEnd + 6, body.length()));
                final String owner_shout_name = getOwnerName(subbedString);

                Log.e(this.getClass().getName(), owner_shout_name);

                // Nick matching ignores case. String.replace rewrites every occurrence of the
                // exact tag text, so repeated tags for the same nick are all handled in one pass.
                if (owner_shout_name.equalsIgnoreCase(shout.getOwner().getNick())) {
                    // Owner of the shout putt his own profile
                    Log.v(this.getClass().getName(), "owner put his own profile");
                    final Owner owner = shout.getOwner();
                    // The empty-string default means the tag is deleted when the owner has no big
                    // avatar.
                    final String URL = (owner != null && owner.getAvatar() != null) ? owner.getAvatar().getBig() : "";
                    final String full_shout_tag = "<img src=\"" + URL + "\">";
                    body = body.replace("[[[[[[" + owner_shout_name + "]]]]]]", URL.length() > 0 ? full_shout_tag : "");
                    keepLooping = true;
                } else {
                    // We have to fetch the persons profile
                    final UserInfo owner = fetchOwner(owner_shout_name);
                    final String URL = (owner != null && owner.getAvatar() != null) ? owner.getAvatar().getBig() : "";
                    final String full_shout_tag = "<img src=\"" + URL + "\">";
                    body = body.replace("[[[[[[" + owner_shout_name + "]]]]]]", URL.length() > 0 ? full_shout_tag : "");
                    keepLooping = true;
                }

            } else if (body.contains("[[[[[") && body.contains("]]]]]")) {
                Log.v(this.getClass().getName(), "contains 5");

                int indexStart = body.indexOf("[[[[[");
                int indexEnd = body.indexOf("]]]]]", indexStart);
                if (indexStart < 0 || indexEnd < 0) {
                    break;
                }

                final String subbedString = body.substring(indexStart, Math.min(indexEnd + 5, body.length()));
                final String owner_shout_name = getOwnerName(subbedString);

                Log.e(this.getClass().getName(), owner_shout_name);

                if (owner_shout_name.equalsIgnoreCase(shout.getOwner().getNick())) {
                    // Owner of the shout putt his own profile
                    Log.v(this.getClass().getName(), "owner put his own profile");
                    final Owner owner = shout.getOwner();
                    final String URL = (owner != null && owner.getAvatar() != null) ? owner.getAvatar().getBig() : "";
                    final String full_shout_tag = "<img src=\"" + URL + "\">";
                    body = body.replace("[[[[[" + owner_shout_name + "]]]]]", URL.length() > 0 ? full_shout_tag : "");
                    keepLooping = true;
                } else {
                    // We have to fetch the persons profile
                    final UserInfo owner = fetchOwner(owner_shout_name);
                    final String URL = (owner != null && owner.getAvatar() != null) ? owner.getAvatar().getBig() : "";
                    final String full_shout_tag = "<img src=\"" + URL + "\">";
                    body = body.replace("[[[[[" + owner_shout_name + "]]]]]", URL.length() > 0 ? full_shout_tag : "");
                    keepLooping = true;
                }

            } else if (body.contains("[[[[") && body.contains("]]]]")) {

                Log.v(this.getClass().getName(), "contains 4");

                // get the indexes
                int indexStart = body.indexOf("[[[[");
                int indexEnd = body.indexOf("]]]]", indexStart);
                if (indexStart < 0 || indexEnd < 0) {
                    break;
                }

                // indexEnd + 4 ends just after the closing run found at indexEnd, so it stays
                // within the body.
                final String subbedString = body.substring(indexStart, indexEnd + 4);
                final String owner_shout_name = getOwnerName(subbedString);

                Log.e(this.getClass().getName(), owner_shout_name);

                if (owner_shout_name.equalsIgnoreCase(shout.getOwner().getNick())) {
                    // Owner of the shout putt his own profile
                    Log.v(this.getClass().getName(), "owner put his own profile");
                    final Owner owner = shout.getOwner();
                    final String URL = (owner != null && owner.getAvatar() != null) ? owner.getAvatar().getBig() : "";
                    final String full_shout_tag = "<img src=\"" + URL + "\">";
                    body = body.replace("[[[[" + owner_shout_name + "]]]]", URL.length() > 0 ? full_shout_tag : "");
                    keepLooping = true;
                } else {
                    // We have to fetch the persons profile
                    final UserInfo owner = fetchOwner(owner_shout_name);
                    final String URL = (owner != null && owner.getAvatar() != null) ? owner.getAvatar().getBig() : "";
                    final String full_shout_tag = "<img src=\"" + URL + "\">";
                    body = body.replace("[[[[" + owner_shout_name + "]]]]", URL.length() > 0 ? full_shout_tag : "");
                    keepLooping = true;
                }

            } else if (body.contains("[[[") && body.contains("]]]")) {

                // get the indexes
                int indexStart = body.indexOf("[[[");
                int indexEnd = body.indexOf("]]]", indexStart);
                if (indexStart < 0 || indexEnd < 0) {
                    break;
                }

                final String subbedString = body.substring(indexStart, indexEnd + 3);
                final String owner_shout_name = getOwnerName(subbedString);

                if (owner_shout_name.equalsIgnoreCase(shout.getOwner().getNick())) {
                    // Owner of the shout putt his own profile
                    final Owner owner = shout.getOwner();
                    final String URL = (owner != null && owner.getAvatar() != null) ? owner.getAvatar().getMedium() : "";
                    final String full_shout_tag = "<img src=\"" + URL + "\">";
                    body = body.replace("[[[" + owner_shout_name + "]]]", URL.length() > 0 ? full_shout_tag : "");
                    keepLooping = true;
                } else {
                    // We have to fetch the persons profile
                    final UserInfo owner = fetchOwner(owner_shout_name);
                    final String URL = (owner != null && owner.getAvatar() != null) ? owner.getAvatar().getMedium() : "";
                    final String full_shout_tag = "<img src=\"" + URL + "\">";
                    body = body.replace("[[[" + owner_shout_name + "]]]", URL.length() > 0 ? full_shout_tag : "");
                    keepLooping = true;
                }

            } else if (body.contains("[[") && body.contains("]]")) {

                // get the indexes
                int indexStart = body.indexOf("[[");
                int indexEnd = body.indexOf("]]", indexStart);
                if (indexStart < 0 || indexEnd < 0) {
                    break;
                }

                // For "hi [[ana]]", indexStart is 3 and indexEnd is 8, so the slice is "[[ana]]".
                // getOwnerName yields "ana", and every "[[ana]]" becomes an img tag with the small
                // avatar, or disappears if there is none.
                final String subbedString = body.substring(indexStart, indexEnd + 2);
                final String owner_shout_name = getOwnerName(subbedString);

                if (owner_shout_name.equalsIgnoreCase(shout.getOwner().getNick())) {
                    // Owner of the shout putt his own profile
                    final Owner owner = shout.getOwner();
                    final String URL = (owner != null && owner.getAvatar() != null) ? owner.getAvatar().getSmall() : "";
                    final String full_shout_tag = "<img src=\"" + URL + "\">";
                    body = body.replace("[[" + owner_shout_name + "]]", URL.length() > 0 ? full_shout_tag : "");
                    keepLooping = true;
                } else {
                    // We have to fetch the persons profile
                    final UserInfo owner = fetchOwner(owner_shout_name);
                    final String URL = (owner != null && owner.getAvatar() != null) ? owner.getAvatar().getSmall() : "";

                    final String full_shout_tag = "<img src=\"" + URL + "\">";
                    body = body.replace("[[" + owner_shout_name + "]]", URL.length() > 0 ? full_shout_tag : "");
                    keepLooping = true;
                }

            } else if (body.contains("[") && body.contains("]")) {

                // get the indexes
                int indexSub = body.indexOf("[");
                int indexFinal = body.indexOf("]", indexSub);
                if (indexSub < 0 || indexFinal < 0) {
                    break;
                }

                final String subbedString = body.substring(indexSub, indexFinal + 1);
                final String owner_shout_name = getOwnerName(subbedString);

                if (owner_shout_name.equalsIgnoreCase(shout.getOwner().getNick())) {
                    // Owner of the shout putt his own profile
                    final Owner owner = shout.getOwner();
                    final String URL = (owner != null && owner.getAvatar() != null) ? owner.getAvatar().getTiny() : "";
                    final String full_shout_tag = "<img src=\"" + URL + "\">";
                    body = body.replace("[" + owner_shout_name + "]", URL.length() > 0 ? full_shout_tag : "");
                    keepLooping = true;
                } else {
                    // We have to fetch the persons profile
                    final UserInfo owner = fetchOwner(owner_shout_name);
                    final String URL = (owner != null && owner.getAvatar() != null) ? owner.getAvatar().getTiny() : "";
                    final String full_shout_tag = "<img src=\"" + URL + "\">";
                    body = body.replace("[" + owner_shout_name + "]", URL.length() > 0 ? full_shout_tag : "");
                    keepLooping = true;
                }

            }

            // A pass can set keepLooping without changing the body, for example when the replaced
            // text does not occur exactly. Ending on an unchanged body stops the loop from
            // repeating that pass forever.
            if (body.equals(previousBody)) {
                keepLooping = false;
            }
        }

        return body;
    }


    /**
     * Extracts the text between the widest bracket run found, checking four brackets down to one,
     * then strips every remaining bracket. For "[[[[[[bob]]]]]]" the four-bracket case gives start
     * 0 and end 9, so substring(4, 9) is "[[bob", and stripping leaves "bob". The result is null
     * only when no bracket pair exists.
     */
    private String getOwnerName(String name) {
        String ownerName = null;
        //TODO que pasa si no encuentra el nick?
        Log.d(getClass().getName(), name);
        if (name.contains("[[[[") && name.contains("]]]]")) {

            int start = name.indexOf("[[[[");
            // Both searches start at the beginning of the string, so the input must open with its
            // opening run before any closing run, as the slices from checkForAvatarCalls do.
            int end = name.indexOf("]]]]");

            ownerName = name.substring(start + 4, end);


        } else if (name.contains("[[[") && name.contains("]]]")) {

            int start = name.indexOf("[[[");
            int end = name.indexOf("]]]");

            ownerName = name.substring(start + 3, end);


        } else if (name.contains("[[") && name.contains("]]")) {

            int start = name.indexOf("[[");
            int end = name.indexOf("]]");

            ownerName = name.substring(start + 2, end);


        } else if (name.contains("[") && name.contains("]")) {

            int start = name.indexOf("[");
            int end = name.indexOf("]");

            ownerName = name.substring(start + 1, end);


        }

        return ownerName != null ? ownerName.replaceAll("\\[", "").replaceAll("\\]", "") : ownerName;
    }


    /**
     * Returns a locally stored user only when one exists and has an avatar. Otherwise it returns
     * null.
     */
    private UserInfo fetchOwner(String userName) {
        try {
            // Looks up the local user table by nick and takes the first match.
            UserInfo us = DB.getInstance().getUserInfoDao().queryBuilder().where().eq("nick", userName).queryForFirst();
            if (us != null) {
                // A stored user without an avatar falls through to the null return, and no fetch
                // is started for it.
                if (us.getAvatar() != null) {
                    return us;
                }
            } else {
                // An unknown nick starts a background user fetch, but this call still returns null
                // at once. The callback only logs the nick, so whether a later bind finds the user
                // depends on what that task stores.
                SignedUserTask signedUserTask = new SignedUserTask(new SignedUserTask.UserCallback() {
                    @Override
                    public void onSuccess(UserInfo user) {
                        Log.d(getClass().getName(), user.getNick());
                    }

                    @Override
                    public void onFailure() {
                    }
                }, userName);

                signedUserTask.execute();
            }
        } catch (SQLException e) {
            // A database error is printed and the nick is treated as unknown.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Generate chooser for sharing
     *
     * @param intentIn      intent to share
     * @param nameToExclude activities to exclude from share chooser
     * @return new chooser intent
     */
    private Intent generateCustomChooserIntent(Intent intentIn, String[] nameToExclude) {
        // Builds a share chooser whose targets are sorted by visible label and leave out any
        // activity from the excluded packages. It falls back to a plain chooser over the original
        // intent when nothing remains.
        final List<Intent> targetShareIntents = new ArrayList();
        final List<HashMap<String, String>> intentMetaInfo = new ArrayList();

        Intent chooserIntent = null;

        // The query uses a bare intent with only the action and MIME type, so extras do not affect
        // which activities match.
        final Intent dummyIntent = new Intent(intentIn.getAction());
        dummyIntent.setType(intentIn.getType());

        final List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(dummyIntent, 0);

        if (!resInfo.isEmpty()) {
            for (final ResolveInfo info : resInfo) {
                if (info.activityInfo != null) {
                    // Exclusion compares whole package names exactly.
                    List<String> nameToExcluceList = Arrays.asList(nameToExclude);
                    //iterate the list excluding the required intent
                    if (nameToExcluceList.contains(info.activityInfo.packageName)) {
                        continue;
                    }

                    final HashMap<String, String> metaInfo = new HashMap();
                    metaInfo.put("packageName", info.activityInfo.packageName);
                    metaInfo.put("className", info.activityInfo.name);
                    // The visible label is stored so the targets can be sorted by what the user
                    // sees.
                    metaInfo.put("simpleName", String.valueOf(info.activityInfo.loadLabel(getActivity().getPackageManager())));
                    intentMetaInfo.add(metaInfo);
                }
            }

            if (!intentMetaInfo.isEmpty()) {
                //sorting for read ability
                Collections.sort(intentMetaInfo, new Comparator<HashMap<String, String>>() {
                    @Override
                    public int compare(final HashMap<String, String> first, final HashMap<String, String> second) {
                        final String firstName = first.get("simpleName");
                        final String secondName = second.get("simpleName");
                        return firstName.compareTo(secondName);
                    }
                });

                //create the custom intent list
                for (final HashMap<String, String> metaInfo : intentMetaInfo) {
                    // Each target gets its own clone of the share intent pinned to one package and
                    // activity, so every target carries the text extra.
                    final Intent targetedShareIntent = (Intent) intentIn.clone();
                    targetedShareIntent.setPackage(metaInfo.get("packageName"));
                    targetedShareIntent.setClassName(metaInfo.get("packageName"), metaInfo.get("className"));
                    targetShareIntents.add(targetedShareIntent);
                }

                // Intent.createChooser takes one main intent. The last sorted target is removed
                // and becomes the main intent, and the rest go in as EXTRA_INITIAL_INTENTS. With
                // targets A, B and C, C is the main intent and A and B are the initial intents.
                chooserIntent = Intent.createChooser(targetShareIntents.remove(targetShareIntents.size() - 1), getActivity().getString(R.string.intent_chooser));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[targetShareIntents.size()]));
                return chooserIntent;
            } else {
                // Every resolved target was excluded, so the plain chooser over the original
                // intent is used.
                return Intent.createChooser(intentIn, getActivity().getString(R.string.intent_chooser));
            }
        } else {
            // No activity resolved the action and type at all.
            return Intent.createChooser(intentIn, getActivity().getString(R.string.intent_chooser));
        }
    }

    /**
     * View Holder class
     */
    static class ShoutListViewHolder extends RecyclerView.ViewHolder implements AttachmentHolder {

        //counters
        public int likes;
        /**
         * Like likes, these are set at bind and changed by the reshout callbacks; replies is only
         * read here.
         */
        public int replies;
        public int forwards;

        /**
         * Starts empty rather than null, so the contains(".gif") checks work before any URL is
         * stored.
         */
        protected String fullImageUrl = "";
        /**
         * Serves both to detect gif attachments and as the Picasso tag cancelled once a full image
         * or link image arrives.
         */
        protected String croppedImageUrl = "";
        public ImageInfo imageInfo; //Use to set image info (full or cropped)
        public View loadingPanel;
        public View shoutlistReloj;
        public TextView owner;
        public TextView timestp;
        public ImageView ivowner;
        public ImageView imgReshout;
        public ImageView wasReshouted;
        public ImageView imgLike;
        /**
         * The tap areas are enabled or disabled to match the like and reshout state, separately
         * from their icons.
         */
        public View likeTapArea;
        public View commentTapArea;
        public View reshoutTapArea;
        public View deleteTapArea;
        /**
         * The body text view: its HTML is built in handleShout, and its movement method and
         * long-click listener are set in onBindViewHolder.
         */
        public LinkedNamesTextView shout;
        public AspectRatioImageView imgAttach;
        public AspectRatioImageView imgAttachFull;
        public ImageView gifOverlay;
        public FrameLayout verticalLargeOverlay;

        public SimpleDraweeView videoView;
        public View videoViewHolder;
        public Button imgShare;

        protected RelativeLayout gifContainer;
        public RelativeLayout progressBar;
        public ImageView placeHolder;
        public ImageView videoOverlay;

        // Refs por si somos abrimos un link externo
        public RelativeLayout linkAttachmentLayout;
        public TextView linkAttachTitle;
        public TextView linkAttachDescription;
        public ImageView linkImageLink;

        public TextView reshoutVia;
        public TextView likesCounter;
        public TextView commentsCounter;
        public TextView reshoutsCounter;

        public View overflowIcon;

        /**
         * Picasso Parser para embeber videos/imagenes/linkAttach en el HTML
         */
        public PicassoUrlImageParser parser;
        //References needed for size indicator
        private AbstractShout abstractShout;
        private String openGraphImageUrl;
        /**
         * Decides through AttachmentHelper.isHeightLarge whether an image counts as tall; it is
         * set by the setter or parsed in updateViewAttachmentSizeIndicator.
         */
        public AttachmentSizeType attachmentSizeType;
        public String attachmentSize;
        /**
         * Set to false in the constructor and whenever an image load finishes for the holder's
         * current position.
         */
        public Boolean loading;

        /**
         * Looks up every row view once. The layout must contain these ids, because
         * configureViewHolder dereferences shout, linkAttachTitle and placeHolder right away.
         */
        public ShoutListViewHolder(View v) {
            super(v);
            imgShare = (Button) v.findViewById(R.id.shout_share);
            loadingPanel = v.findViewById(R.id.loadingPanel);
            shoutlistReloj = v.findViewById(R.id.shoutlist_reloj);
            owner = (TextView) v.findViewById(R.id.shoutlist_owner);
            timestp = (TextView) v.findViewById(R.id.shoutlist_timestamp);
            ivowner = (ImageView) v.findViewById(R.id.shoutlist_owner_avatar);
            imgReshout = (ImageView) v.findViewById(R.id.shoutlist_reshout);
            wasReshouted = (ImageView) v.findViewById(R.id.shoutlist_was_reshouted);
            imgLike = (ImageView) v.findViewById(R.id.shoutlist_like);
            likeTapArea = v.findViewById(R.id.shoutlist_like_holder);
            commentTapArea = v.findViewById(R.id.shoutlist_comment_holder);
            reshoutTapArea = v.findViewById(R.id.shoutlist_reshout_holder);
            deleteTapArea = v.findViewById(R.id.shoutlist_delete_holder);
            shout = (LinkedNamesTextView) v.findViewById(R.id.shoutlist_shout);
            imgAttach = (AspectRatioImageView) v.findViewById(R.id.shoutlist_attachment_image);
            imgAttachFull = (AspectRatioImageView) v.findViewById(R.id.shoutlist_attachment_image_full);
            gifOverlay = (ImageView) v.findViewById(R.id.shoutlist_attachment_gif_overlay);
            verticalLargeOverlay = (FrameLayout) v.findViewById(R.id.shoutlist_attachment_large_image_overlay);
            videoView = (SimpleDraweeView) v.findViewById(R.id.shoutlist_gifView);
            videoViewHolder = v.findViewById(R.id.shoutlist_video_holder);
            gifContainer = (RelativeLayout) v.findViewById(R.id.shoutlist_attachment_gif_container);
            progressBar = (RelativeLayout) v.findViewById(R.id.shoutlist_progressbar_attachment);
            placeHolder = (ImageView) v.findViewById(R.id.shoutlist_attachment_placeholder);
            videoOverlay = (ImageView) v.findViewById(R.id.shoutlist_attachment_video_overlay);
            linkAttachmentLayout = (RelativeLayout) v.findViewById(R.id.shoutlist_attachment_link_layout);
            linkAttachTitle = (TextView) v.findViewById(R.id.shoutlist_attachment_link_title);
            linkAttachDescription = (TextView) v.findViewById(R.id.shoutlist_attachment_link_description);
            linkImageLink = (ImageView) v.findViewById(R.id.shoutlist_attachment_link_image);
            reshoutVia = (TextView) v.findViewById(R.id.shoutlist_via);
            likesCounter = (TextView) v.findViewById(R.id.shoutlist_like_counter);
            commentsCounter = (TextView) v.findViewById(R.id.shoutlist_comment_counter);
            reshoutsCounter = (TextView) v.findViewById(R.id.shoutlist_reshout_counter);
            overflowIcon = v.findViewById(R.id.shouts_overflow);
            // This parser is bound to the holder's context and body text view.
            parser = new PicassoUrlImageParser(v.getContext(), shout);

            //de aqui hasta abajo es para el cambio de tamaño de las imagenes
            attachmentSizeType = null;
            attachmentSize = null;
            loading = false;

            //Configura el viewHolder
            configureViewHolder();
        }

        /**
         * Sets link colours and multi-line text, and sizes the placeholder to the list bounds from
         * ImageLoader, the same bounds used to resize video thumbnails.
         */
        private void configureViewHolder() {
            shout.setLinkTextColor(App.getInstance().getResources().getColor(R.color.blue_renlabex));
            shout.setSingleLine(false);
            linkAttachTitle.setLinkTextColor(App.getInstance().getResources().getColor(R.color.blue_renlabex));
            final ViewGroup.LayoutParams layoutParams = placeHolder.getLayoutParams();
            layoutParams.width = ImageLoader.getInstance().getListBounds().getWidth();
            layoutParams.height = ImageLoader.getInstance().getListBounds().getHeight();
            placeHolder.setLayoutParams(layoutParams);
        }

        public Integer getForwards() {
            return forwards;
        }

        public void incForwards() {
            forwards++;
        }

        public Integer getLikes() {
            return likes;
        }

        public void incLikes() {
            likes = likes + 1;
        }

        public Integer getReplies() {
            return replies;
        }

        public ImageView getImgLike() {
            return imgLike;
        }

        public ImageView getImgReshout() {
            return imgReshout;
        }

        /**
         * Delegates to the stored shout and gives false when none is stored.
         */
        public boolean hasLike() {
            return ((abstractShout == null) ? false : abstractShout.isHasLike());
        }

        public boolean hasReshout() {
            return ((abstractShout == null) ? false : abstractShout.isHasReshout());
        }

        public TextView getLikesCounter() {
            return likesCounter;
        }

        public TextView getCommentsCounter() {
            return commentsCounter;
        }

        public TextView getReshoutsCounter() {
            return reshoutsCounter;
        }

        public View getTapLike() {
            return likeTapArea;
        }

        public View getTapReshout() {
            return reshoutTapArea;
        }

        /**
         * Switches the row to liked: active icon, icon and tap area disabled, and likes raised by
         * one. All three counters are then rewritten in full with String.valueOf, so 999 becomes
         * "1000" rather than the "1.0k" form used at bind.
         */
        @Override
        public void updateViewAsLiked() {
            getImgLike().setImageResource(R.mipmap.ic_thumb_up_active);
            getImgLike().setEnabled(false);
            getTapLike().setEnabled(false);
            incLikes();
            updateViewCounters();
        }

        /**
         * Undoes the liked state: normal icon, icon and tap area re-enabled, and likes lowered by
         * one.
         */
        @Override
        public void updateViewAsUnliked() {
            getImgLike().setImageResource(R.mipmap.ic_thumb_up_black);
            getImgLike().setEnabled(true);
            getTapLike().setEnabled(true);
            likes--;
            updateViewCounters();
        }

        /**
         * Rewrites all three counters from the holder's fields, even when only one of them
         * changed.
         */
        private void updateViewCounters() {
            likesCounter.setText(String.valueOf(likes));
            commentsCounter.setText(String.valueOf(replies));
            reshoutsCounter.setText(String.valueOf(forwards));
        }

        /**
         * Switches the row to reshouted: active icon, icon and tap area disabled, and forwards
         * raised by one before the counters are redrawn.
         */
        @Override
        public void updateViewAsReshouted() {
            getImgReshout().setImageResource(R.mipmap.ic_reshout_active);
            getImgReshout().setEnabled(false);
            getTapReshout().setEnabled(false);
            incForwards();
            updateViewCounters();
        }

        /**
         * Undoes the reshouted state: normal icon, icon and tap area re-enabled, and forwards
         * lowered by one.
         */
        @Override
        public void updateViewAsUnreshouted() {
            getImgReshout().setImageResource(R.mipmap.ic_reshout);
            getImgReshout().setEnabled(true);
            getTapReshout().setEnabled(true);
            forwards--;
            updateViewCounters();
        }

        @Override
        public void updateViewFinalImage(final int position) {
            // A cropped URL containing ".gif" counts as a gif. Gifs keep the cropped image view
            // and show the gif overlay and video holder, while the full image, progress,
            // placeholder and large overlay are hidden.
            if (croppedImageUrl.contains(".gif")) {
                //is a gif
                progressBar.setVisibility(View.GONE);
                placeHolder.setVisibility(View.GONE);
                imgAttachFull.setVisibility(View.GONE);
                verticalLargeOverlay.setVisibility(View.GONE);
                imgAttachFull.setImageDrawable(null);
                gifContainer.setVisibility(View.GONE);
                imgAttach.setVisibility(View.VISIBLE);
                gifOverlay.setVisibility(View.VISIBLE);
                videoViewHolder.setVisibility(View.VISIBLE);
                loading = false;
            } else {
                // Anything that is not a gif loads the full image, treated as vertical when the
                // size type is tall.
                handleLargeSize(position, AttachmentHelper.isHeightLarge(attachmentSizeType));
            }
        }

        @Override
        public void updateOgImagePhoto(final int originalPosition, final String url) {
            // Se actualizo la imagen!!
            Log.d(getClass().getName(), "Update Og Image Photo");
            if (url != null && !url.isEmpty()) {
                final ImageView end = this.linkImageLink;
                // The error drawable also serves as the placeholder while loading. Tagging with
                // the URL lets the request be cancelled by tag.
                ImageLoader.getPicasso().load(url).placeholder(R.mipmap.attachment_placeholder_error).tag(url).error(R.mipmap.attachment_placeholder_error).into(end, new Callback() {
                    @Override
                    @SuppressLint("NewApi")
                    public void onSuccess() {
                        // Results that arrive after the holder moved to another position are
                        // dropped.
                        if (originalPosition == getAdapterPosition()) {
                            try {
                                ImageLoader.getPicasso().cancelTag(croppedImageUrl);
                            } catch (Exception e) {
                                RenlabexLog.errorWithDetail(getClass().getName(), "Picasso cancel Tag", e.getMessage());
                            }
                            loading = false;
                        }
                    }

                    @Override
                    public void onError() {
                        if (originalPosition == getAdapterPosition()) {
                            loading = false;
                        }
                    }
                });
            }
        }

        /**
         * Handle the large picture and update the view
         *
         * @param originalPosition   original adapter position
         * @param isVerticalPicture true if vertical picture
         */
        private void handleLargeSize(final int originalPosition, final boolean isVerticalPicture) {
            // The gif container is hidden before loading, whatever the outcome.
            gifContainer.setVisibility(View.GONE);
            // With no full URL nothing else changes, and the cropped view and progress stay as
            // they were.
            if (fullImageUrl != null && !fullImageUrl.isEmpty()) {
                final ImageView end = this.imgAttachFull;
                ImageLoader.getPicasso()
                        .load(fullImageUrl)
                        .noFade()
                        .tag(fullImageUrl)
                        .error(R.mipmap.attachment_placeholder_error)
                        .into(end, new Callback() {
                            @Override
                            @SuppressLint("NewApi")
                            public void onSuccess() {
                                // Results that arrive after the holder moved to another position
                                // are dropped.
                                if (originalPosition == getAdapterPosition()) {
                                    try {
                                        // Once the full image is in place, any pending request
                                        // tagged with the cropped URL is cancelled, and the
                                        // cropped view, progress, placeholder and large overlay
                                        // are hidden.
                                        ImageLoader.getPicasso().cancelTag(croppedImageUrl);
                                    } catch (Exception e) {
                                        RenlabexLog.errorWithDetail(getClass().getName(), "Picasso cancel Tag", e.getMessage());
                                    }

                                    imgAttach.setVisibility(View.GONE);
                                    progressBar.setVisibility(View.GONE);
                                    placeHolder.setVisibility(View.GONE);

                                    verticalLargeOverlay.setVisibility(View.GONE);
                                    // check if tall/vertical or large
                                    if (isVerticalPicture) {// Image is tall or vertical
                                        // For tall pictures the loading panel's minimum height is
                                        // cleared. Both branches then show the full image view.
                                        loadingPanel.setMinimumHeight(0);
                                        imgAttachFull.setVisibility(View.VISIBLE);
                                    } else {
                                        imgAttachFull.setVisibility(View.VISIBLE);
                                    }

                                    loading = false;
                                }
                            }

                            @Override
                            public void onError() {
                                // On error the full view is still shown, now holding the error
                                // drawable, and every spinner and overlay is hidden.
                                if (originalPosition == getAdapterPosition()) {
                                    progressBar.setVisibility(View.GONE);
                                    placeHolder.setVisibility(View.GONE);
                                    gifOverlay.setVisibility(View.GONE);
                                    videoViewHolder.setVisibility(View.GONE);
                                    verticalLargeOverlay.setVisibility(View.GONE);

                                    imgAttachFull.setVisibility(View.VISIBLE);
                                    loading = false;
                                }
                            }
                        });
            }
        }

        @Override
        public void updateViewVideoThumbnail(final int position) {
            // Runs only if the holder still sits at the position the caller reported.
            if (getAdapterPosition() == position) {
                if (fullImageUrl != null && !fullImageUrl.isEmpty()) {
                    RenlabexLog.debugIfEnabled(getClass().getName(), "Video:" + fullImageUrl);
                    // The thumbnail is resized to the list bounds and center-cropped to fill them.
                    // The ImageLoader callback receives the progress, placeholder and video
                    // overlay views so it can set their visibility.
                    ImageLoader.getPicasso().load(fullImageUrl).tag(fullImageUrl)
                            .resize(ImageLoader.getInstance().getListBounds().getWidth(), ImageLoader.getInstance().getListBounds().getHeight())
                            .centerCrop()
                            .error(R.mipmap.attachment_placeholder_error)
                            .into(imgAttach, ImageLoader.createVisibilityCallback(fullImageUrl, imgAttach, progressBar, placeHolder, videoOverlay, true));
                } else {
                    // Without a full URL a fallback image is shown with the video overlay, and the
                    // loading views are hidden.
                    imgAttach.setImageResource(R.drawable.fallback_image);
                    progressBar.setVisibility(View.GONE);
                    placeHolder.setVisibility(View.GONE);
                    videoOverlay.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void setAttachmentFullUrl(final String fullAttachmentUrl) {
            this.fullImageUrl = fullAttachmentUrl;
        }

        @Override
        public String getAttachmentFullUrl() {
            return this.fullImageUrl;
        }


        @Override
        public void setAttachmentSizeType(final AttachmentSizeType attachmentSizeType) {
            this.attachmentSizeType = attachmentSizeType;
        }

        @Override
        public void setOpenGraphImageLink(final String openGraphImageUrl) {
            this.openGraphImageUrl = openGraphImageUrl;
        }

        @Override
        public String getOpenGraphImageLink() {
            return this.openGraphImageUrl;
        }

        public AttachmentSizeType getAttachmentSizeType() {
            return this.attachmentSizeType;
        }

        public RelativeLayout getGifContainer() {
            return this.gifContainer;
        }

        @Override
        public void updateViewAttachmentSizeIndicator(final int position, final String size) {
            if (size != null && !size.isEmpty()) {
                // Enum.valueOf throws IllegalArgumentException for a name that is not an
                // AttachmentSizeType constant. A null or empty size leaves everything unchanged.
                this.attachmentSizeType = AttachmentSizeType.valueOf(size);
                if (!croppedImageUrl.contains(".gif") && AttachmentHelper.isHeightLarge(this.attachmentSizeType)) {
                    // For tall non-gif images, the large overlay appears only after the preview
                    // has loaded, meaning the cropped image is visible and the progress bar is
                    // gone, and the holder still sits at the given position.
                    if (imgAttach.getVisibility() == View.VISIBLE && progressBar.getVisibility() == View.GONE) {
                        if (position == getAdapterPosition()) {
                            verticalLargeOverlay.setVisibility(View.VISIBLE);
                        }
                        RenlabexLog.debugIfEnabled(getClass().getName(), "showing largeoverlay");
                    }
                } else {
                    // Gifs and sizes that are not tall hide the overlay, again only if the
                    // position still matches.
                    if (position == getAdapterPosition()) {
                        verticalLargeOverlay.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

}

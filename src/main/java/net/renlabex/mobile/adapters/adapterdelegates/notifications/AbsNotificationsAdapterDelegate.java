/*
 * Shared base for notification row delegates. It turns a notification's type and action into
 * navigation, runs the follow and unfollow flow, and fills the text, thumbnail and avatar views.
 * Subclasses call the set* helpers while binding and send clicks to onItemClick and the on*Clicked
 * methods. Each navigation method starts an activity from getActivity(). The follow button is
 * restyled only from the success callbacks handed to FollowManager.
 */
package net.renlabex.mobile.adapters.adapterdelegates.notifications;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.regex.Pattern;

import net.renlabex.mobile.ProfileActivity;
import net.renlabex.mobile.R;
import net.renlabex.mobile.ShoutCommentsDetailActivity;
import net.renlabex.mobile.StandaloneShoutActivity;
import net.renlabex.mobile.adapters.AbsAdapterDelegate;
import net.renlabex.mobile.v1.db.dto.Notification;
import net.renlabex.mobile.v1.db.dto.UserInfo;
import net.renlabex.mobile.v1.media.FollowManager;
import net.renlabex.mobile.v1.media.ImageLoader;
import net.renlabex.mobile.v1.utils.DialogUtils;
import net.renlabex.mobile.v1.utils.TimeUtils;
import net.renlabex.mobile.utils.NotificationFormatter;
import net.renlabex.mobile.utils.RoundedTransformation;

import org.apache.commons.lang3.StringUtils;

public class AbsNotificationsAdapterDelegate<T extends Notification> extends AbsAdapterDelegate<T> {

    private static final String TAG = "AbsNotificationsAD";


    public AbsNotificationsAdapterDelegate(FragmentActivity activity, int layoutId) {
        super(activity, layoutId);
    }

    public void onItemClick(T item, int position) {
        Log.d(TAG, "Click position " + position);

        // For type "shout", the seven listed actions open the single shout and any other action
        // opens its comment list. Type "comment-shout" opens the comment screen, and any other
        // type does nothing.
        String action = item.getAction();
        if("shout".equals(item.getType())){
            if("new-shout".equals(action) || "shout-new-vote".equals(action) || "shout-new-favorite".equals(action)
                    || "comment-new-vote-positive".equals(action) || "comment-new-vote-negative".equals(action)
                    || "shout-new-spam".equals(action) || "new-mention".equals(action)){
                onThumbnailClicked(item, position);
            } else {
                goToComments(item.getShoutId());
            }
        } else if("comment-shout".equals(item.getType())){
            goToComment(item.getShoutId());
        }

    }

    /**
     * A comment id carries the shout id before its first dot. For "123.45" the "id" extra is "123"
     * and COMMENT_ID is the full "123.45". An id with no dot is sent unchanged in both extras.
     */
    public void goToComment(String idShout){
        Intent intent = new Intent(getActivity(), ShoutCommentsDetailActivity.class);
        intent.putExtra("id", idShout.split("\\.")[0]);
        intent.putExtra("COMMENT_ID", idShout);
        getActivity().startActivity(intent);
    }

    public void goToComments(String idShout){
        Intent intent = new Intent(getActivity(), ShoutCommentsDetailActivity.class);
        intent.putExtra("id", idShout);
        intent.putExtra("FRAGMENT_ENUM", net.renlabex.mobile.v1.media.ShoutType.NEWSFEED);
        getActivity().startActivity(intent);
    }

    public void onUserNickClicked(T item, int position) {
        Log.d(TAG, "Go to user profile clicked on pos:  " + position);
        goToUserProfile(Integer.toString(item.getUserInfo().getId()));
    }

    public void onFollowUserClicked(View v, T item, int position) {
        UserInfo userInfo = item.getUserInfo();
        // getFollowing() is a Boolean, and null counts as not following, so that click follows.
        if (userInfo.getFollowing() != null && userInfo.getFollowing()) {
            unFollowUser(v, userInfo);
        } else {
            followUser(v, userInfo);
        }
        Log.d(TAG, "Follow clicked on pos:  " + position);
    }

    public void onThumbnailClicked(T item, int position) {
        Intent intent = new Intent(getActivity(), StandaloneShoutActivity.class);
        String shoutId = item.getShoutId();
        // This is the same split as goToComment, so "123.45" becomes "123". Pattern.quote is
        // needed because split takes a regular expression.
        if (shoutId.contains(".")) {
            shoutId = shoutId.split(Pattern.quote("."))[0];
            Log.d(TAG, "REAL ID: " + shoutId);
        }
        intent.putExtra("id", shoutId);
        getActivity().startActivity(intent);
    }

    /**
     * Following happens at once with no confirmation step.
     */
    private void followUser(final View btn, final UserInfo userInfo) {
        final int userId = userInfo.getId();
        FollowManager.getInstance().follow(userId, userInfo, onSuccessFollowTask(btn));
    }

    private void unFollowUser(final View btn, final UserInfo userInfo) {
        // Unfollowing waits for the dialog: the unfollow request is sent only from the listener
        // passed first, and the other listener is DialogUtils.NO_OP_LISTENER.
        AlertDialog dialog = DialogUtils.createTwoButtonDialog(getActivity(), R.string.stop_follow_title,
                R.string.no,
                R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final int userId = userInfo.getId();
                        FollowManager.getInstance().unfollow(userId, userInfo, onSuccessUnFollowTask(btn));
                    }
                },
                DialogUtils.NO_OP_LISTENER
        );
        dialog.setMessage(getActivity().getString(R.string.msg_unfollow_user, userInfo.getNick()));
        dialog.show();
    }

    public void configureFollowBtn(TextView followBtn) {
        followBtn.setVisibility(View.VISIBLE);
        followBtn.setBackgroundResource(R.drawable.ripple_gray_btn);
        followBtn.setTextColor(getActivity().getResources().getColor(R.color.black));
        followBtn.setText(R.string.follow_user);
    }

    public void configureUnfollowBtn(TextView followBtn) {
        followBtn.setVisibility(View.VISIBLE);
        followBtn.setBackgroundResource(R.drawable.ripple_green_btn);
        followBtn.setTextColor(getActivity().getResources().getColor(R.color.white));
        followBtn.setText(R.string.unfollow_user);
    }

    public void hideFollowBtn(TextView followBtn) {
        followBtn.setVisibility(View.GONE);
    }

    /**
     * Runs after a successful follow and switches the button to the unfollow style. btn is cast,
     * so it must be a TextView.
     */
    private Runnable onSuccessFollowTask(final View btn) {
        return new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "unfollow was successful");
                configureUnfollowBtn((TextView) btn);
            }
        };
    }

    private Runnable onSuccessUnFollowTask(final View btn) {
        return new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "unfollow was successful");
                configureFollowBtn((TextView) btn);
            }
        };
    }

    public void loadImageInto(String imageUrl, ImageView imageView) {
        // A value with no http or https scheme gets "http:" prepended, so a protocol-relative
        // value starting with "//" becomes a full http address. The check ignores case and looks
        // anywhere in the string.
        if (!StringUtils.containsIgnoreCase(imageUrl, "http:") &&
                !StringUtils.containsIgnoreCase(imageUrl, "https:")) {
            imageUrl = "http:" + imageUrl;
        }

        // The default avatar is shown while loading and again if loading fails.
        ImageLoader.getPicasso()
                .load(imageUrl)
                .error(R.mipmap.default_avatar)
                .placeholder(R.mipmap.default_avatar)
                .transform(new RoundedTransformation(5, 0))
                .into(imageView);
    }

    public void setNotificationText(Notification not, TextView textView) {

        String formattedMessage;

        // With server copy, the text is the copy, a non-breaking space entity, then in grey the
        // quoted comment preview (or one space) and the relative time. For example, copy "A liked"
        // with preview "ok" yields A liked&#160 <font ...>"ok" followed by the time. Without copy,
        // NotificationFormatter builds the whole message.
        if (not.getNotificationCopy() != null) {
            String message = "";
            //Show comment message if available
            message += not.getCommentPreview() != null ? "\"" + not.getCommentPreview() + "\" " : " ";

            formattedMessage = not.getNotificationCopy()
                    + "&#160 <font color=\"#8495A3\">" + message + getTimeStamp(not.getCreated()) + "</font>";
        } else {
            formattedMessage = NotificationFormatter.buildMessage(not, getTimeStamp(not.getCreated()));
        }

        textView.setText(Html.fromHtml(formattedMessage));
    }

    public void setShowThumbnailImage(Notification not, ImageView thumbnail) {

        // The thumbnail is hidden when the notification has no shout image, so a recycled row does
        // not show an old picture.
        if (not.getShoutImage() != null) {
            thumbnail.setVisibility(View.VISIBLE);
            loadImageInto(not.getShoutImage(), thumbnail);
        } else {
            thumbnail.setVisibility(View.GONE);
        }
    }

    public void setUserAvatar(Notification not, ImageView userAvatar, UserInfo userInfo) {
        // The notification's own icon wins, then the user's big avatar. With neither, no load
        // starts and the view keeps what it showed before.
        if (not.getNotificationIcon() != null) {
            loadImageInto(not.getNotificationIcon(), userAvatar);
        } else if (userInfo != null && userInfo.getAvatar() != null) {
            loadImageInto(userInfo.getAvatar().getBig(), userAvatar);
        }
    }

    public void goToUserProfile(String userId) {
        Intent intentProfile = new Intent(getActivity(), ProfileActivity.class);
        intentProfile.putExtra("userId", userId);
        intentProfile.putExtra("userNick", "");
        this.getActivity().startActivity(intentProfile);
    }

    public String getTimeStamp(String created) {

        // created must be epoch seconds as a decimal string. With now at 1000 s and created "940",
        // ago is 60 and formatSecondsAgo(60) is returned. Long.parseLong throws
        // NumberFormatException on null or non-numeric input.
        long currentTime = System.currentTimeMillis() / 1000;

        long notTime = Long.parseLong(created);
        long ago = currentTime - notTime;

        return TimeUtils.formatSecondsAgo(ago);
    }
}

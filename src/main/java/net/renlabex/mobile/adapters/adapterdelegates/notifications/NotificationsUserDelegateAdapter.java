/*
 * Binds notifications of type "user" to a row with an avatar, text and a follow button. While
 * binding, the button is styled from the user's following flag, or hidden when the item has no
 * user info. A click on the follow button runs the base class follow or unfollow flow, and a click
 * on the card or avatar opens the user's profile.
 */
package net.renlabex.mobile.adapters.adapterdelegates.notifications;

import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.renlabex.mobile.R;
import net.renlabex.mobile.v1.db.dto.Notification;

public class NotificationsUserDelegateAdapter<T extends Notification> extends AbsNotificationsAdapterDelegate<T> {

    public NotificationsUserDelegateAdapter(FragmentActivity activity, int viewType) {
        super(activity, viewType);
    }

    @Override
    public boolean isForViewType(@NonNull T item, int viewType) {
        // Only the exact type "user" matches, and getType() must be non-null.
        return  item.getType().equals("user");
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item_follow, parent, false);
        return new NotificationUsersViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull T item, int position, @NonNull RecyclerView.ViewHolder holder) {
        super.onBindViewHolder(item, position, holder);
        NotificationUsersViewHolder uholder = (NotificationUsersViewHolder) holder;
        uholder.setItem(item);

        setNotificationText(item, uholder.userNickname);
        // With no user info, the avatar is not loaded and the follow button is hidden. The avatar
        // view keeps whatever a recycled row last showed.
        if (item.getUserInfo() != null) {
            setUserAvatar(item, uholder.userAvatar, item.getUserInfo());

            // A null following flag counts as not followed, which matches how onFollowUserClicked
            // decides.
            if (item.getUserInfo().getFollowing() != null && item.getUserInfo().getFollowing()) {
                configureUnfollowBtn(uholder.followBtn);
            } else {
                configureFollowBtn(uholder.followBtn);
            }
        } else {
            hideFollowBtn(uholder.followBtn);
        }
    }


    public class NotificationUsersViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView userAvatar;
        private final TextView followBtn;
        private final TextView userNickname;
        private T item;
        private final View cardView;

        public NotificationUsersViewHolder(View itemView) {
            super(itemView);
            userAvatar = (ImageView) itemView.findViewById(R.id.user_info_avatar);
            followBtn = (TextView) itemView.findViewById(R.id.user_info_follow_btn);
            userNickname = (TextView) itemView.findViewById(R.id.notif_user_info_name);
            cardView = itemView.findViewById(R.id.notificationCardView);

            cardView.setOnClickListener(this);
            followBtn.setOnClickListener(this);
            userAvatar.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Every click other than the follow button opens the profile through
            // onUserNickClicked. That method reads getUserInfo().getId(), so it needs user info on
            // the item.
            if (v.getId() == followBtn.getId()) {
                onFollowUserClicked(v, item, getAdapterPosition());
            } else {
                onUserNickClicked(item, getAdapterPosition());
            }
        }

        /**
         * Called at bind time so the click handler uses the row's current notification.
         */
        public void setItem(T item) {
            this.item = item;
        }

    }
}

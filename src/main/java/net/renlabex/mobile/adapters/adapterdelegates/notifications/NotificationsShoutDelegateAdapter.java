/*
 * Binds notifications whose type is "shout" or "comment-shout" to a thumbnail row. Binding first
 * stores the item in the holder, then fills the HTML text, the shout thumbnail and the avatar
 * through the base class helpers. The holder listens for clicks on the avatar, the thumbnail and
 * the card. It passes the stored item and the current adapter position to the matching base
 * method.
 */
package net.renlabex.mobile.adapters.adapterdelegates.notifications;

import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.renlabex.mobile.R;
import net.renlabex.mobile.v1.db.dto.Notification;
import net.renlabex.mobile.v1.db.dto.UserInfo;

public class NotificationsShoutDelegateAdapter<T extends Notification> extends AbsNotificationsAdapterDelegate<T> {

    private static final String TAG = "NotificationsShoutsAD";

    public NotificationsShoutDelegateAdapter(FragmentActivity activity, int viewType) {
        super(activity, viewType);
    }

    @Override
    public boolean isForViewType(@NonNull T item, int viewType) {
        // getType() is dereferenced directly, so every item reaching this check needs a non-null
        // type.
        return item.getType().equals("shout") || item.getType().equals("comment-shout");
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item_thumbnail, parent, false);
        return new NotificationThumbnailViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull T item, int position, @NonNull RecyclerView.ViewHolder holder) {
        super.onBindViewHolder(item, position,  holder);
        NotificationThumbnailViewHolder vHolder = (NotificationThumbnailViewHolder) holder;
        // The item is stored first so that clicks on a recycled holder act on the notification now
        // shown, not on the one bound earlier.
        vHolder.setItem(item);

        UserInfo userInfo = item.getUserInfo();
        setNotificationText(item, vHolder.userNickname);
        setShowThumbnailImage(item, vHolder.thumbnail);
        setUserAvatar(item, vHolder.userAvatar, userInfo);
    }

    public class NotificationThumbnailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView userAvatar;
        private final ImageView thumbnail;
        private final TextView userNickname;
        private final View cardView;
        /**
         * Set only by setItem during binding, and null until the first bind.
         */
        private T item;


        public NotificationThumbnailViewHolder(View itemView) {
            super(itemView);

            userAvatar = (ImageView) itemView.findViewById(R.id.user_info_avatar);
            thumbnail = (ImageView) itemView.findViewById(R.id.notification_thumbail);
            userNickname = (TextView) itemView.findViewById(R.id.notif_user_info_name);
            cardView = itemView.findViewById(R.id.cardView);

            cardView.setOnClickListener(this);
            userAvatar.setOnClickListener(this);
            thumbnail.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // Views are matched by id. The avatar opens the user profile and the thumbnail opens
            // the single shout. The card, and anything else, goes to onItemClick for routing by
            // type and action.
            if (v.getId() == userAvatar.getId()) {
                Log.d(TAG, "user avatar clicked");
                onUserNickClicked(item, getAdapterPosition());
            } else if (v.getId() == thumbnail.getId()) {
                onThumbnailClicked(item, getAdapterPosition());
            } else {
                onItemClick(item, getAdapterPosition());
            }
        }

        public void setItem(T item) {
            this.item = item;
        }
    }


}

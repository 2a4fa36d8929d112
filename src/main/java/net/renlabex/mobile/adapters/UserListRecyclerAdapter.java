/*
 * Shows a paged user list in a RecyclerView: one row type for users and one loading footer after
 * the last user when shouldShowFooter is set. Binding any position within seven of the end calls
 * the InfiniteScrollDelegate so the caller can fetch more. User rows show nick, full name and
 * avatar, plus a follow button styled by the user's following flag. The button is hidden for the
 * logged-in user's own row or when nobody is logged in. Row taps and follow-button taps go to
 * separate listener methods with the adapter position.
 */
package net.renlabex.mobile.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.renlabex.mobile.R;
import net.renlabex.mobile.utils.RoundedTransformation;
import net.renlabex.mobile.v1.api.SessionManager;
import net.renlabex.mobile.v1.db.dto.UserInfo;
import net.renlabex.mobile.v1.media.ImageLoader;

public class UserListRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_NORMAL = 1;
    public static final int TYPE_FOOTER = 2;
    private static final String TAG = UserListRecyclerAdapter.class.getSimpleName();
    private List<UserInfo> _uis;
    private boolean shouldShowFooter = true;
    private OnItemClickListener _clickListener;
    private InfiniteScrollDelegate _scrollDelegate;
    private Context _context;
    /**
     * Read once in the constructor, so a login or logout afterwards is not seen by this adapter
     * instance.
     */
    private UserInfo loggedUserInfo;

    public UserListRecyclerAdapter(Context context, List<UserInfo> uis, OnItemClickListener mClickListener,
                                   InfiniteScrollDelegate scrollDelegate) {
        this._uis = uis;
        this._clickListener = mClickListener;
        this._scrollDelegate = scrollDelegate;
        loggedUserInfo = SessionManager.getInstance().getUserInfo();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        // Kept because the follow-button helpers read colours through it. They depend on at least
        // one holder having been created first.
        _context = parent.getContext();

        if (viewType == TYPE_NORMAL) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.userlist_item, parent, false);
            vh = new UsersViewHolder(view);
        } else if (viewType == TYPE_FOOTER) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.userlist_footer, parent, false);
            vh = new LoadingFooterViewHolder(view);
        } else {
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        Log.d(TAG, "Position" + position + "/" + getItemCount());

        // Triggers when the bound position is within seven of the item count, footer included.
        // Example: 20 users plus the footer give 21 items, so binding positions 14 through 20 each
        // call the delegate. It can therefore be called several times in a row and must cope with
        // repeats.
        if ((getItemCount() - position) <= 7) {
            _scrollDelegate.handleInfiniteSrolling();
        }

        if (holder instanceof UsersViewHolder) {
            UsersViewHolder userHolder = (UsersViewHolder) holder;

            // Only user holders reach here, and their positions are below _uis.size(), so this get
            // stays in range.
            UserInfo ui = this._uis.get(position);

            userHolder.userNickname.setText(ui.getNick());
            userHolder.userFullName.setText(ui.getName() + " " + ui.getLast_name());

            if(loggedUserInfo!=null){
                // The own row is recognised by comparing nicknames, not ids. A null nick is never
                // treated as the own profile.
                boolean isOwnProfile = (ui.getNick() !=null && ui.getNick().equals(loggedUserInfo.getNick()));
                if(isOwnProfile){
                    hideFollowBtn(userHolder.followBtn);
                }else {
                    // getFollowing is a Boolean: null counts as not following.
                    if (ui.getFollowing() != null && ui.getFollowing()) {
                        configureUnfollowBtn(userHolder.followBtn);
                    } else {
                        configureFollowBtn(userHolder.followBtn);
                    }
                }
            }else {
                hideFollowBtn(userHolder.followBtn);
            }


            // The default avatar is shown while loading and on failure. ui.getAvatar() is
            // dereferenced directly, so every user needs an avatar object.
            ImageLoader.getPicasso().load(ui.getAvatar().getBig())
                    .error(R.mipmap.default_avatar)
                    .placeholder(R.mipmap.default_avatar)
                    .transform(new RoundedTransformation(5, 0))
                    .into(userHolder.userAvatar);
        }

    }

    public Object getItem(int location) {
        return _uis.get(location);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        // A null or empty list gives 0, so no footer shows on an empty list. Otherwise the count
        // is the list size, plus 1 when the footer is on; for example, 20 users give 21.
        if (_uis != null && _uis.size() > 0) {

            int elementsCount = _uis.size();

            if (elementsCount > 0) {
                count = shouldShowFooter ? elementsCount
                        + 1 : elementsCount;
            } else {
                count = 1;
            }
        }
        return count;
    }

    public void configureFollowBtn(TextView followBtn) {
        followBtn.setVisibility(View.VISIBLE);
        followBtn.setBackgroundResource(R.drawable.ripple_gray_btn);
        followBtn.setTextColor(_context.getResources().getColor(R.color.black));
        followBtn.setText(R.string.follow_user);
    }

    public void configureUnfollowBtn(TextView followBtn) {
        followBtn.setVisibility(View.VISIBLE);
        followBtn.setBackgroundResource(R.drawable.ripple_green_btn);
        followBtn.setTextColor(_context.getResources().getColor(R.color.white));
        followBtn.setText(R.string.unfollow_user);
    }

    public void hideFollowBtn(TextView followBtn){
        followBtn.setVisibility(View.GONE);
    }

    @Override
    public int getItemViewType(int position) {
        // Any position past the users is the footer. With the footer on, that is exactly index
        // _uis.size().
        if (position >= _uis.size()) return TYPE_FOOTER;
        else return TYPE_NORMAL;
    }

    /**
     * Changing this alters getItemCount. The RecyclerView only sees the new count after the caller
     * sends a notify call.
     */
    public void setShouldShowFooter(boolean shouldShowFooter) {
        this.shouldShowFooter = shouldShowFooter;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onFollowUserClick(View view, int adapterPosition);
    }

    public interface InfiniteScrollDelegate {
        void handleInfiniteSrolling();
    }

    public class UsersViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


        private final ImageView userAvatar;
        private final TextView followBtn;
        private final TextView userNickname;
        private final TextView userFullName;

        public UsersViewHolder(View view) {
            super(view);
            userAvatar = (ImageView) view.findViewById(R.id.user_info_avatar);
            followBtn = (TextView) view.findViewById(R.id.user_info_follow_btn);
            userNickname = (TextView) view.findViewById(R.id.user_info_name);
            userFullName = (TextView) view.findViewById(R.id.user_info_user);

            view.setOnClickListener(this);
            followBtn.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (_clickListener != null) {
                // The follow button and the row root share this listener, so the clicked view's id
                // decides which callback runs.
                if(view.getId() == followBtn.getId()) _clickListener.onFollowUserClick(view, getAdapterPosition());
                else _clickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    /**
     * Holder for the footer row. It binds no data, and footer_loader is looked up once for callers
     * that need it.
     */
    static class LoadingFooterViewHolder extends RecyclerView.ViewHolder {

        public View rootView;

        public LoadingFooterViewHolder(View view) {
            super(view);
            rootView = view.findViewById(R.id.footer_loader);
        }
    }
}

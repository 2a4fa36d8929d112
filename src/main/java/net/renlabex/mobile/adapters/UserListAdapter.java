/*
 * Backs a ListView of users with ArrayAdapter, inflating each row from its own layout with a view
 * holder cached in the row's tag. On every bind it reads the user's follow state from the local
 * ORMLite UserInfo table, styles the follow button through FollowManager, and wires two clicks:
 * the row opens ProfileActivity, and the button follows or unfollows the user. A follow change
 * then calls notifyDataSetChanged, which rebinds and re-queries.
 */
package net.renlabex.mobile.adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.List;

import net.renlabex.mobile.ProfileActivity;
import net.renlabex.mobile.R;
import net.renlabex.mobile.UserListActivity;
import net.renlabex.mobile.app.App;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.dto.Owner;
import net.renlabex.mobile.v1.db.dto.UserInfo;
import net.renlabex.mobile.v1.media.FollowManager;
import net.renlabex.mobile.v1.media.ImageLoader;
import net.renlabex.mobile.v1.utils.FontManager;

public class UserListAdapter extends ArrayAdapter<Owner> {

    private static final String TAG = UserListAdapter.class.getName();

    private UserListActivity mActivity = null;
    private List<Owner> mOwnerList = null;
    private DB mDatabaseHelper = null;
    static class ViewHolder {
        public TextView name;
        public ImageView image;
        public TextView follow;

    }

    public UserListAdapter(UserListActivity activity, List<Owner> ownerList) {
        super(activity, R.layout.onboarding_user, ownerList);
        this.mActivity = activity;
        this.mOwnerList = ownerList;
    }

    /**
     * Fetched from OpenHelperManager with the application context on first use and cached for
     * later binds.
     */
    protected DB getDatabaseHelper() {
        if (mDatabaseHelper == null) {
            mDatabaseHelper =
                    OpenHelperManager.getHelper(App.getInstance(), DB.class);
        }
        return mDatabaseHelper;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // A null convertView means a fresh row, so the child views are looked up once and kept in
        // the tag. Recycled rows reuse that holder.
        if(rowView == null){
            LayoutInflater inflater = mActivity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.onboarding_follow_user, null);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.name = (TextView) rowView.findViewById(R.id.user_info_name);
            viewHolder.image = (ImageView)rowView.findViewById(R.id.user_info_avatar);
            viewHolder.follow = (TextView)rowView.findViewById(R.id.user_info_follow_btn);
            viewHolder.follow.setTypeface(FontManager.getRegularTypeface());

            rowView.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) rowView.getTag();
        final Owner owner = mOwnerList.get(position);
        // Both names point to the same list element; the listener set next captures it, so a
        // recycled row opens the user it was last bound to.
        final Owner profileOwner = mOwnerList.get(position);

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProfile(profileOwner.getId());
            }
        });

        holder.name.setText(owner.getNick());

        if(owner.getAvatar() != null) {
             ImageLoader.loadBigAvatar(owner.getAvatar(), holder.image);
        }

        UserInfo userInfo = null;

        // A failed query is ignored and leaves userInfo null, and a null userInfo is shown as not
        // following. This lookup runs on every getView call.
        try {
            userInfo = getDatabaseHelper().getUserInfoDao().queryForId(owner.getId());
        } catch (SQLException e) {
        }

        if(userInfo != null && userInfo.getFollowing()) {
            FollowManager.showFollowing(holder.follow);
        }else
        {
            FollowManager.showNotFollowing(holder.follow);
        }

        // Snapshot taken at bind time: the click decides between follow and unfollow from it, and
        // the runnable's notifyDataSetChanged makes the next bind read fresh state.
        final UserInfo profileUserInfo = userInfo;

        holder.follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                };

                if(profileUserInfo != null && profileUserInfo.getFollowing()) {
                    FollowManager.getInstance().unfollow(owner.getId(), profileUserInfo, runnable);
                }else{
                    // Also taken when no UserInfo row exists, in which case null is passed to
                    // follow.
                    FollowManager.getInstance().follow(owner.getId(), profileUserInfo, runnable);
                }
            }
        });


        return rowView;
    }

    private void showProfile(int userId){
        Intent i = new Intent(mActivity, ProfileActivity.class);
        // The profile screen gets the numeric id as a string and an empty nick.
        i.putExtra("userId", String.valueOf(userId));
        i.putExtra("userNick", "");
        mActivity.startActivity(i);
    }
}

/*
 * Shows one user's profile: a header with nick, full name, range, follower, following and shout
 * counts and a large avatar, above a UserShoutsFragment listing that user's shouts. The user is
 * found from the "userId" or "userNick" extra by looking up locally stored Owner and UserInfo
 * records. A UserInfoService run is scheduled to refresh those records, and a "USER_INFO_RELOAD"
 * broadcast for the same user rebinds the header. The options menu offers a follow toggle only to
 * a logged-in user viewing someone else; follow and unfollow go through FollowManager and adjust
 * the shown follower count in place.
 */
package net.renlabex.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.apptentive.android.sdk.Apptentive;

import java.util.ArrayList;
import java.util.List;

import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.api.SessionManager;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.dto.Owner;
import net.renlabex.mobile.v1.db.dto.UserInfo;
import net.renlabex.mobile.v1.media.BroadcastHelper;
import net.renlabex.mobile.v1.media.FollowManager;
import net.renlabex.mobile.v1.media.ImageLoader;
import net.renlabex.mobile.v1.network.ServiceScheduler;
import net.renlabex.mobile.v1.services.UserInfoService;
import net.renlabex.mobile.v1.shouts.UserShoutsFragment;
import net.renlabex.mobile.v1.utils.DialogUtils;
import net.renlabex.mobile.v1.utils.DisplayUtils;
import net.renlabex.mobile.v1.utils.IntentRequest;

public class ProfileActivity extends RenlabexAppCompatActivity implements AppBarLayout.OnOffsetChangedListener {

    private static final String TAG = ProfileActivity.class.getName();

    /**
     * Menu from the latest onCreateOptionsMenu or updateOptionsMenu call; follow and unfollow
     * callbacks retitle its first item.
     */
    private Menu optionsMenu;
    private AppBarLayout appBarLayout;
    /**
     * Owner record found by the latest bindUserInfo; startUserInfoService prefers its id and nick
     * over the launch extras.
     */
    private Owner owner;
    /**
     * Session user, reloaded on every onResume; it is still null during the first bindUserInfo in
     * onCreate, so the own-profile branch cannot run there.
     */
    private UserInfo loggedUser = null;
    /**
     * Set as a side effect of fetchOwnerAndUserInfo rather than by its return value.
     */
    private UserInfo userInfo;
    private UserShoutsFragment shoutsFragment;
    private ImageView avatarView;
    private TextView userNickView;
    private TextView userNameView;
    private TextView rangeView;
    private View followersLayout;
    private View followingLayout;
    private View shoutsLayout;
    private View userDataView;
    private View userStatsView;

    private TextView followersCountView;
    private TextView followingCountView;
    private TextView shoutsCountView;
    private Toolbar toolbar;
    private BroadcastReceiver logoutReceiver;
    /**
     * Saved in the instance state so the follow request from the "ACTION_FOLLOW" extra is sent at
     * most once, even after the activity is recreated.
     */
    private boolean followActionDone = false;

    private BroadcastReceiver userInfoReloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Boolean reload = false;

            // get the userID of the intent
            String intentUserId = intent.getExtras().getString("userId");

            // get the userNick of the intent
            String intentUserNick = intent.getExtras().getString("userNick");

            // get the userID of the user in this activity
            String extraUserId = getIntent().getExtras().getString("userId");

            // get the userNick of the user in this activity
            String extraUserNick = getIntent().getExtras().getString("userNick");

            // we start by searching if we can get this user on the userID
            if (!TextUtils.isEmpty(extraUserId) && ! TextUtils.isEmpty(intentUserId)) {
                if (extraUserId.equals(intentUserId)) {
                    reload = true;
                }
            } else {
                // Nick fallback, reached only when either intent lacks a userId. Two different
                // userIds never fall through to a nick comparison.
                if (!TextUtils.isEmpty(extraUserNick) && ! TextUtils.isEmpty(intentUserNick)) {
                    if (intentUserNick.equals(DisplayUtils.stripAtSigns(extraUserNick))) {
                        reload = true;
                    }
                }
            };
            if (reload) {
                handleReload(intent);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);

        // On recreation, the flag and the fragment saved under "mContent" are restored. A new
        // fragment built from the launch extras is used when none was saved.
        if (savedInstanceState != null) {
            followActionDone = savedInstanceState.getBoolean("followActionDone", false);
            shoutsFragment = (UserShoutsFragment) getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
            if (shoutsFragment == null) {
                shoutsFragment = new UserShoutsFragment();
                shoutsFragment.setArguments(getIntent().getExtras());
            }
        } else {
            shoutsFragment = new UserShoutsFragment();
            shoutsFragment.setArguments(getIntent().getExtras());
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.profile_activity_frame_shouts, shoutsFragment).commit();
        userNickView = (TextView) findViewById(R.id.user_info_user);
        userNameView = (TextView) findViewById(R.id.user_info_name);
        rangeView = (TextView) findViewById(R.id.user_info_range);
        followersCountView = (TextView) findViewById(R.id.user_info_followers_amount);
        followingCountView = (TextView) findViewById(R.id.user_info_following_amount);
        shoutsCountView = (TextView) findViewById(R.id.user_info_shouts_amount);
        followersLayout = findViewById(R.id.user_info_followers);
        followingLayout = findViewById(R.id.user_info_following);
        shoutsLayout = findViewById(R.id.user_info_shouts);
        userDataView = findViewById(R.id.user_info_data);
        userStatsView = findViewById(R.id.user_info_stats);
        avatarView = (ImageView) findViewById(R.id.user_info_avatar);
        avatarView.setAnimation(null);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Binds from the launch extras before the service runs, so any locally cached data appears
        // at once.
        bindUserInfo(getIntent().getExtras());
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // A resource id of 0 restores the theme's default up indicator.
            actionBar.setHomeAsUpIndicator(0);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Must follow bindUserInfo, because owner is filled in there and its id and nick are
        // preferred for the service request.
        startUserInfoService();
        // The offset listener itself is attached in onResume and removed in onPause.
        appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        followersLayout.setOnClickListener(followersClickListener);
        followingLayout.setOnClickListener(followingClickListener);
    }

    /**
     * Only called when userInfo is non-null. The transparent expanded colour hides the title while
     * the toolbar is expanded, so the nick shows only once it collapses. An empty nick leaves the
     * current title unchanged.
     */
    private void updateTitle() {
        // if we have a nick on the userInfo let's update the title
        CollapsingToolbarLayout ctl = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        String nick = userInfo.getNick();
        if (!TextUtils.isEmpty(nick)) {
            ctl.setExpandedTitleColor(getResources().getColor(android.R.color.transparent));
            ctl.setTitle(nick);
        }
    }

    private void loadLoggedUser() {
        loggedUser = SessionManager.getInstance().getUserInfo();
    }

    private void startUserInfoService() {
        Intent intent = new Intent(this, UserInfoService.class);
        // With an owner found, the service gets its numeric id as a string and its nick; otherwise
        // it gets the launch extras unchanged.
        if (owner != null) {
            Bundle bundle = new Bundle();
            bundle.putString("userId", String.valueOf(owner.getId()));
            bundle.putString("userNick", owner.getNick());
            intent.putExtras(bundle);
        } else {
            intent.putExtras(getIntent().getExtras());
        }

        ServiceScheduler manager = ServiceScheduler.getInstance();
        IntentRequest request = new IntentRequest(intent, 8, false);
        manager.launchService(request);
    }

    /**
     * Rebinds the header from the broadcast's extras, then invalidates the menu so
     * onPrepareOptionsMenu sets the follow title again from the fresh userInfo. Any exception is
     * caught and discarded, leaving the previous header.
     */
    private void handleReload(Intent intent) {
        try {
            bindUserInfo(intent.getExtras());
            Log.d(TAG, "Handle reload receiver");
            invalidateOptionsMenu();

        } catch (Exception e) {

        }

    }

    /**
     * Refreshes owner and userInfo through fetchOwnerAndUserInfo, then fills the header. UserInfo
     * takes priority; with only an Owner, the counts are shown as "0". The header sections are
     * made visible once either record exists and are never hidden again here.
     */
    private void bindUserInfo(Bundle extras) {
        owner = fetchOwnerAndUserInfo(extras);
        if (owner != null || userInfo != null) {
            userNickView.setVisibility(View.VISIBLE);
            userDataView.setVisibility(View.VISIBLE);
            userStatsView.setVisibility(View.VISIBLE);
        }

        if (userInfo != null) {
            updateTitle();
            String nick = userInfo.getNick();
            userNickView.setText(nick);
            userNameView.setText(userInfo.getName() + " " +  userInfo.getLast_name());


            // A missing range hides the range line completely instead of leaving it empty.
            if(userInfo.getRange() != null) {
                rangeView.setText(userInfo.getRange().getName());
                rangeView.setVisibility(View.VISIBLE);
            } else {
                rangeView.setVisibility(View.GONE);
            }

            // Without stats, the counts keep whatever text they already had, e.g. values from an
            // earlier bind.
            if (userInfo.getUserStats() != null) {
                followersCountView.setText(userInfo.getUserStats().getFollowers().toString());
                followingCountView.setText(userInfo.getUserStats().getFollowings().toString());
                shoutsCountView.setText(userInfo.getUserStats().getShouts().toString());
            }

            // Own-profile check by nick. When it holds, the avatar is loaded without changing its
            // visibility, and a true getFollowing retitles the first menu item.
            if (nick != null && loggedUser != null && nick.equals(loggedUser.getNick())) {
                ImageLoader.loadBigAvatar(userInfo.getAvatar(), avatarView);
                if (userInfo.getFollowing() != null &&  userInfo.getFollowing() ) {
                    optionsMenu.getItem(0).setTitle("  SIGUIENDO  ");
                }
            } else if (userInfo.getAvatar() != null ) {
                ImageLoader.loadBigAvatar(userInfo.getAvatar(), avatarView);
                avatarView.setVisibility(View.VISIBLE);
            }

        } else if (owner != null) {
            // Owner-only fallback, used when no UserInfo is stored yet.
            userNickView.setText(owner.getNick());
            userNameView.setText(owner.getName() + " " + owner.getLast_name());
            followersCountView.setText("0");
            followingCountView.setText("0");
            shoutsCountView.setText("0");
            if (owner.getAvatar() != null ) {
                ImageLoader.loadBigAvatar(owner.getAvatar(), avatarView);
                avatarView.setVisibility(View.VISIBLE);
            }
        }
    }

    private Owner fetchOwnerAndUserInfo(Bundle extras) {
        List<UserInfo> userInfoList;
        Owner ownerUser = null;

        try {
            String userId = extras.getString("userId");
            String userNick = extras.getString("userNick");

            if (userId != null && !userId.isEmpty()) {
                ownerUser = DB.getInstance().ownerDao().queryForId(Integer.valueOf(userId));

            } else if (userNick != null && !userNick.isEmpty()) {
                List<Owner> listUserInstead;
                listUserInstead = DB.getInstance().ownerDao().queryForEq("nick", DisplayUtils.stripAtSigns(userNick));
                ownerUser = (listUserInstead != null && listUserInstead.size() > 0
                        ? listUserInstead.get(0)
                        : null);

            }  else {
                ownerUser = null;
            }

            userInfoList = new ArrayList<UserInfo>();
            if (ownerUser != null) {
                userInfoList = DB.getInstance().getUserInfoDao().queryForEq("nick",
                                        DisplayUtils.stripAtSigns(ownerUser.getNick()));
            } else if (userNick != null && !userNick.isEmpty()) {
                userInfoList = DB.getInstance().getUserInfoDao().queryForEq("nick",
                                        DisplayUtils.stripAtSigns(userNick));
            } else if (userId != null && !userId.isEmpty()) {
                UserInfo ui = DB.getInstance().getUserInfoDao().queryForId(Integer.valueOf(userId));
                if (ui != null) {
                    userInfoList.add(ui);
                }
            }

            userInfo = (userInfoList != null && userInfoList.size() > 0)
                        ? userInfoList.get(0) : null;

        } catch (Exception e) {

            RenlabexLog.errorWithDetail(TAG, "fetchOwnerAndUserInfo", e.getMessage());
        }

        return ownerUser;
    }

    private void followUser() {
        // Requires userInfo to be loaded.
        int userId = userInfo.getId();
        Runnable onSuccess = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Follow was successful");
                Apptentive.engage(ProfileActivity.this, "Follow user");

                // The new count comes from the displayed text, not the model. Example: "12"
                // becomes "13". Empty text is left as it is.
                String countText = followersCountView.getText().toString();

                int count = 0;
                if (!TextUtils.isEmpty(countText)) {
                    count = Integer.valueOf(countText);
                    count = count + 1;
                    followersCountView.setText(String.valueOf(count));
                }

                optionsMenu.getItem(0).setTitle("  SIGUIENDO  ");
            }
        };

        FollowManager.getInstance().follow(userId, userInfo, onSuccess);
    }

    /**
     * One listener runs the unfollow and the other is DialogUtils.NO_OP_LISTENER. On success, the
     * displayed follower count drops by one ("13" becomes "12") and the menu title switches back.
     */
    private void confirmUnfollow() {
        AlertDialog dialog = DialogUtils.createTwoButtonDialog(this, R.string.stop_follow_title,
                R.string.no, R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int which) {
                        int userId = userInfo.getId();
                        FollowManager.getInstance().unfollow(userId, userInfo, new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "Unfollow was successfull");
                                Apptentive.engage(ProfileActivity.this, "Unfollow user");

                                int count = Integer.valueOf(followersCountView.getText().toString());
                                count = count - 1;
                                followersCountView.setText(String.valueOf(count));

                                optionsMenu.getItem(0).setTitle("  SEGUIR  ");
                            }
                        });
                    }

                }, DialogUtils.NO_OP_LISTENER);

        // The message is formatted with the user's nick.
        dialog.setMessage(getString(R.string.msg_unfollow_user, userInfo.getNick()));
        dialog.show();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each invalidateOptionsMenu call rebuilds the menu here, so the follow title follows the
        // current userInfo.
        Log.d(TAG, "On prepare options INVALIDATe");
        updateOptionsMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * The follow request from the "ACTION_FOLLOW" extra is made here because its success callback
     * retitles optionsMenu, which exists only from this point. It runs once, the first time the
     * menu is created while the intent carries that action and userInfo is loaded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing before inflating keeps repeated calls from duplicating the follow item.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_profile_unfollowed, menu);
        optionsMenu = menu;

        if (getIntent().getExtras() != null) {
            String actionValue = getIntent().getStringExtra("ACTION");
            if ("ACTION_FOLLOW".equals(actionValue) && userInfo != null && !followActionDone) {
                followActionDone = true;
                followUser();
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Brings an existing MainActivity forward, clearing activities above it, then finishes
            // this screen.
            case android.R.id.home:
                Log.d(TAG,"X pressed");

                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                startActivity(intent);
                finish();
                break;
            case R.id.menu_follow_action:
                onFollowMenuClicked();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored under the same "mContent" key that onCreate reads back.
        getSupportFragmentManager().putFragment(outState, "mContent", shoutsFragment);
        outState.putBoolean("followActionDone", followActionDone);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    /**
     * Passes the shown user's id, or the launching intent's "userId" extra while no user is loaded.
     */
    private View.OnClickListener followingClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.d(TAG, "Profile following on click listener");
            Intent intent = new Intent(ProfileActivity.this, UsersFollowActivity.class);
            intent.putExtra("userId", userInfo != null ? String.valueOf(userInfo.getId()) : getIntent().getExtras().getString("userId"));
            intent.putExtra("type", "FOLLWINGS");

            startActivity(intent);
        }
    };

    /**
     * Uses the same user-id resolution as followingClickListener, with type "FOLLOWERS".
     */
    private View.OnClickListener followersClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Log.d(TAG, "Profile fwrs on click listener");
            Intent intent = new Intent(ProfileActivity.this, UsersFollowActivity.class);
            intent.putExtra("userId", userInfo != null ? String.valueOf(userInfo.getId()) : getIntent().getExtras().getString("userId"));
            intent.putExtra("type", "FOLLOWERS");

            startActivity(intent);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // A new logout receiver is created on every resume and unregistered in onPause, so each
        // receiver is registered only while the screen is in the foreground.
        logoutReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("net.renlabex.broadcast.loggedout")) {
                    ProfileActivity.this.finish();
                }
            }
        };

        BroadcastHelper.register(this, logoutReceiver, "net.renlabex.broadcast.loggedout");
        BroadcastHelper.register(this, userInfoReloadReceiver, "USER_INFO_RELOAD");

        // Refreshed on every resume so that logins or logouts made elsewhere are picked up.
        loadLoggedUser();

        appBarLayout.addOnOffsetChangedListener(this);
    }


    @Override
    public void onPause() {
        // Mirrors onResume, unregistering both receivers so broadcasts stop reaching a paused
        // screen.
        BroadcastHelper.unregister(this, logoutReceiver);
        BroadcastHelper.unregister(this, userInfoReloadReceiver);
        super.onPause();

        appBarLayout.removeOnOffsetChangedListener(this);
    }

    /**
     * Requires userInfo to be non-null. Does nothing on one's own profile; otherwise toggles by
     * getFollowing, where null counts as not following and leads to followUser.
     */
    public void onFollowMenuClicked() {

        if (loggedUser == null) {
            Log.e(TAG, "How did the options menu got clicked if user is not logged in? Something got messed up bad");
            return;
        }

        if (userInfo.getNick() != null && userInfo.getNick().equals(loggedUser.getNick())) {
            return;
        }

        if (userInfo.getFollowing() != null && userInfo.getFollowing() ) {
            Log.d(TAG, "Unfollow user!");

            confirmUnfollow();
        } else {
            Log.d(TAG, "follow user!");
            followUser();
        }
    }

    /**
     * Returns false with an empty menu when no session user or userInfo is loaded, or when the
     * profile is one's own. It also returns false when restoreSession fails, but the inflated item
     * stays with its default title. It returns true once the title matches the follow state.
     */
    public boolean updateOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_profile_unfollowed, menu);
        optionsMenu = menu;

        Log.d(TAG, "Menu created");

        // restoreSession is called on every menu preparation, before the null checks.
        boolean loggedIn = SessionManager.getInstance().restoreSession();
        if (loggedUser == null || userInfo == null) {
            Log.d(TAG, "user not logged");
            menu.clear();
            return false;
        }

        boolean ownProfile = (userInfo.getNick() != null && userInfo.getNick().equals(loggedUser.getNick()))
                ? true : false;
        if (loggedIn) {
            if (ownProfile) {
                Log.d(TAG, "Watching own profile");
                menu.clear();
                return false;
            } else {
                if (userInfo.getFollowing() != null && userInfo.getFollowing() ) {
                    Log.d(TAG, "Already following this user");
                    menu.getItem(0).setTitle("  SIGUIENDO  ");
                } else {
                    Log.d(TAG, "Not following this user.");
                    menu.getItem(0).setTitle("  SEGUIR  ");
                }
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * An offset of 0 means the app bar is fully expanded. Pull-to-refresh in the shouts list is
     * enabled only then, so a downward drag on a partly collapsed header moves the bar instead.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        View v = shoutsFragment.getView();

        if (v != null) {
            SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);

            if (mSwipeRefreshLayout != null) {
                if (verticalOffset == 0) {
                    mSwipeRefreshLayout.setEnabled(true);
                } else {
                    mSwipeRefreshLayout.setEnabled(false);
                }
            }
        }
    }
}

package net.renlabex.mobile.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import net.renlabex.mobile.ProfileActivity;
import net.renlabex.mobile.R;
import net.renlabex.mobile.adapters.UserListRecyclerAdapter;
import net.renlabex.mobile.tasks.UsersLoadTask;
import net.renlabex.mobile.utils.DividerItemDecoration;
import net.renlabex.mobile.app.App;
import net.renlabex.mobile.v1.db.dto.UserInfo;
import net.renlabex.mobile.v1.media.FollowManager;
import net.renlabex.mobile.v1.utils.DialogUtils;

/**
 * Paged list of users that loads one page per fetch and requests the next page when scrolled near
 * the end.
 */
public class UserListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, UserListRecyclerAdapter.InfiniteScrollDelegate, UserListRecyclerAdapter.OnItemClickListener {


    private static final String TAG = UserListFragment.class.getSimpleName();
    private String type;
    private String userId;
    private UserListRecyclerAdapter adapter;
    private SwipeRefreshLayout refreshLayout;

    private View progressBar;
    private boolean loading = false;
    private boolean hasMore = false;
    /**
     * Set once a failed page was asked for again, and cleared by the next successful load.
     */
    private boolean retried = false;

    private List<UserInfo> users = null;
    private RecyclerView recyclerView;
    /**
     * Pages start at 1 and advance only after a successful load.
     */
    private int page = 1;




    /**
     * @param type The list type; "FOLLOWERS" loads the followers of the user.
     * @param userId The user ID for which the list is being requested.
     * @return A new instance of fragment UserListFragment.
     */
    public static UserListFragment newInstance(String type, String userId) {
        UserListFragment fragment = new UserListFragment();
        Bundle args = new Bundle();

        args.putString("type", type);
        args.putString("userId", userId);



        fragment.setArguments(args);
        return fragment;
    }

    public UserListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            type = getArguments().getString("type");
            userId = getArguments().getString("userId");

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_users, null);

        recyclerView = (RecyclerView) root.findViewById(R.id.users_recyclerView);

        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_container);
        progressBar = root.findViewById(R.id.progressBar);
        // Set the layout manager for the recycler view
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        refreshLayout.setOnRefreshListener(this);
        if(users != null){
            displayUsers();
        }
        // The first load starts while the view is created, so every recreation of the view
        // triggers another fetch.
        fetchUsers();
        return root;
    }

    /**
     * Call only after users is non-null. Each call builds a new adapter and adds one more divider
     * decoration.
     */
    public void displayUsers(){
        Log.d(TAG, "Fetch was success");
        Log.d(TAG, Integer.toString(users.size()));

        // Create an adapter for the list
        adapter = new UserListRecyclerAdapter(App.getInstance(), users, this, this);

        // Set the recycler view's adapter/listener
        recyclerView.setAdapter(adapter);

        // The divider decoration is a line on the left and bottom of each item in
        // the recycler view
        recyclerView.addItemDecoration(new DividerItemDecoration(App.getInstance(), 1));

        // Creates item animations.
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }
    /**
     * This method is called when there is a click in a UserList item..
     * Start Activity Profile with the User Id that has been clicked.
     */
    @Override
    public void onItemClick(View view, int position) {

        UserInfo currentUserInfo = users.get(position);
        Log.d(TAG, "Click position "+Integer.toString(position));
        openProfile(currentUserInfo.getId());
    }

    /**
     * This method is called when there is a click in the Follow Button.
     * Follows the clicked user, or asks before unfollowing an already followed one.
     */
    @Override
    public void onFollowUserClick(View view, int position) {
        final UserInfo user = users.get(position);

        // A null following flag counts as not following, so the follow request is sent without
        // asking.
        if(user.getFollowing() != null && user.getFollowing()){
            // Ask the user if unfollow is wanted
            confirmUnfollow(user);
        }else{
            followUser(user);
        }
        Log.d(TAG, "Follow clicked on pos:  "+position );
    }

    @Override
    public void onRefresh() {
        Log.d(TAG, "Pulled to refresh");

        if(loading){
            refreshLayout.setRefreshing(false);
            return;
        }
        // Page and users are reset here, so a pull reloads the list from the first page.
        page = 1;
        if(users != null){
            users.clear();
            adapter.notifyDataSetChanged();
        }
        progressBar.setVisibility(View.GONE);
        fetchUsers();
    }






    public void appendUsers(List<UserInfo> loadedUsers){
        // Has more Indicates if next pages should be loadded
        // and when to show the progress footer
        hasMore = loadedUsers.size() > 0;

        progressBar.setVisibility(View.GONE);
        // The first successful page creates the list and the adapter. Later pages are appended and
        // the adapter is refreshed.
        if(users == null){
            users = loadedUsers;
            displayUsers();
        }else{
            users.addAll(loadedUsers);
            adapter.setShouldShowFooter(hasMore);
            adapter.notifyDataSetChanged();
        }
    }


    public void fetchUsers(){
        loading = true;
        // type must not be null. Only "FOLLOWERS" gives true, and any other value gives false.
        boolean following = type.equals("FOLLOWERS");

        // The task receives the current page number and the list loaded so far.
        new UsersLoadTask(userId, following, page, users, new UsersLoadTask.UsersLoadCallback() {
            @Override
            public void onSuccess(List<UserInfo> usersLoaded) {
                loading = false;
                retried = false;
                page++;
                refreshLayout.setRefreshing(false);
                appendUsers(usersLoaded);
            }

            @Override
            public void onFailure() {
                loading = false;
                Log.d(TAG, "Fetch Failed, trying to reload");
                refreshLayout.setRefreshing(false);
                // On failure the same page is requested again right away, once, because page only
                // advances in onSuccess. After a second failure a pull or a scroll asks again.
                if (!retried) {
                    retried = true;
                    fetchUsers();
                }
            }
        }).execute();
    }


    /**
     * This method is called when the user is scrolling the userlist
     */
    @Override
    public void handleInfiniteSrolling() {

        // loading keeps scroll events from starting a second fetch while one is running.
        if(!loading && hasMore){
            Log.d(TAG, "Handling infinite scorll: loading more");
            fetchUsers();
        }

    }

    /**
     * Open the Profile Activity for the selected user.
     * @param userId The ID of the user whose profile is opened.
     */
    public void openProfile(Integer userId){
        Intent intent = new Intent(getActivity(), ProfileActivity.class);


        // The profile screen receives the id as a string and an empty nick.
        intent.putExtra("userId", Integer.toString(userId));
        intent.putExtra("userNick", "");
        getActivity().startActivity(intent);
    }



    /**
     * Method that gets called when the user click on follo button
     * and does not follow the user still.
     */

    private void followUser(final UserInfo user) {
        final int userId = user.getId();

        // The callback only refreshes the adapter, so the same Runnable serves both follow and
        // unfollow.
        FollowManager.getInstance().follow(userId, user, createUnfollowCallback());
    }






    /**
     * Method that gets called when the user clicks on the follow button
     * of a user that is already followed; asks before unfollowing.
     */
    private void confirmUnfollow(final UserInfo user) {
        final AlertDialog alertDialog = DialogUtils.createTwoButtonDialog(
                getActivity(),
                R.string.stop_follow_title,
                R.string.no,
                R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final int userId = user.getId();


                        FollowManager.getInstance().unfollow(userId, user, createUnfollowCallback());

                    }
                },
                DialogUtils.NO_OP_LISTENER
        );

        alertDialog.setMessage(getString(R.string.msg_unfollow_user, user.getNick()));
        alertDialog.show();
    }

    private Runnable createUnfollowCallback() {
        return new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "unfollow was successful");
                // Redraws every row, since the changed row's position is not passed back.
                adapter.notifyDataSetChanged();
            }
        };
    }

}

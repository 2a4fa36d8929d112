/*
 * Shows an onboarding card in a shouts RecyclerView that suggests five users to follow. Creating
 * the holder starts SuggestionsTask, then UsersLoadTask for the signed-in user's id, and keeps, in
 * order, the first five suggestions whose nick is not in that second list; the card hides itself
 * if fewer than five remain. Each slot's follow button, avatar and name area carry a user id or
 * nick as a view tag, which shared click listeners read to follow or unfollow through
 * FollowManager or to open ProfileActivity. Both lists live in adapter fields, so every holder
 * this delegate creates shares them.
 */
package net.renlabex.mobile.adapters.adapterdelegates.shouts;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.renlabex.mobile.ProfileActivity;
import net.renlabex.mobile.R;
import net.renlabex.mobile.preferences.UserPreferences;
import net.renlabex.mobile.tasks.SuggestionsTask;
import net.renlabex.mobile.tasks.UsersLoadTask;
import net.renlabex.mobile.utils.LoadCallback;
import net.renlabex.mobile.app.App;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.api.SessionManager;
import net.renlabex.mobile.v1.db.dto.AbstractShout;
import net.renlabex.mobile.v1.db.dto.UserInfo;
import net.renlabex.mobile.v1.media.FollowManager;
import net.renlabex.mobile.v1.media.ImageLoader;
import net.renlabex.mobile.v1.utils.DialogUtils;

public class OnBoardingSuggestionsListDelegateShoutAdapter<T extends AbstractShout> extends AbsShoutsAdapterDelegate<T> {

    public static final String TAG = "OnBoardingSuggestions";
    /**
     * Number of user slots in the card, and the cap where makeSuggestionsList stops collecting.
     */
    private final int SUGGESTIONS_SIZE = 5;

    /**
     * Raw suggestions from the last successful SuggestionsTask. Null until then, and the retry
     * button uses that null to decide which step to repeat.
     */
    private List<UserInfo> userInfoList;
    /**
     * At most SUGGESTIONS_SIZE suggestions not found in the current user's list.
     * makeSuggestionsList clears and refills it, and buildLayout and getNickForId read it.
     */
    private List<UserInfo> unFollowedUsers = new ArrayList<>();

    public OnBoardingSuggestionsListDelegateShoutAdapter(FragmentActivity activity, int layoutId) {
        super(activity, layoutId);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        RenlabexLog.logStart(TAG, "getView");

        // Inflates this fixed onboarding layout, not the layout id given to the constructor.
        final OnBoardingSuggestionsViewHolder onBoardingViewHolder = new OnBoardingSuggestionsViewHolder(getActivity().getLayoutInflater().inflate(R.layout.onboarding_users_suggestions_fragment, parent, false));

        // Loading starts when the holder is created, not on bind, because onBindViewHolder does
        // nothing for this data-less item.
        loadSuggestions(onBoardingViewHolder);

        // The holder is stored as the close button's tag so the shared onCloseClickListener can
        // find which card to hide.
        onBoardingViewHolder.closeButton.setTag(onBoardingViewHolder);
        onBoardingViewHolder.closeButton.setOnClickListener(onCloseClickListener);

        onBoardingViewHolder.retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the suggestions already arrived, only the second request failed, so only that
                // step is repeated. Otherwise the whole chain is restarted.
                if (userInfoList != null) {
                    getFollowers(onBoardingViewHolder);
                } else {
                    loadSuggestions(onBoardingViewHolder);
                }
            }
        });

        return onBoardingViewHolder;
    }

    @Override
    public boolean isSpecialType() {
        return true;
    }

    /**
     * The card's content comes from its own network requests, so the shout passed in is ignored.
     */
    @Override
    public void onBindViewHolder(@NonNull T data, int position, @NonNull RecyclerView.ViewHolder holder) {
        /*no binding needed, this is a special type without data*/
    }


    private void loadSuggestions(final OnBoardingSuggestionsViewHolder onBoardingViewHolder) {
        // The spinner stays up across both requests and is hidden only on failure or once the list
        // is shown.
        onBoardingViewHolder.loadingView.setVisibility(View.VISIBLE);

        new SuggestionsTask(new LoadCallback<List<UserInfo>>() {
            @Override
            public void onCompleted(List<UserInfo> userInfoList) {
                if (getActivity() != null) { // avoid crash if the fragment activity is null
                    // Keeping the result in the field lets a later retry skip this request and
                    // lets makeSuggestionsList read it.
                    OnBoardingSuggestionsListDelegateShoutAdapter.this.userInfoList = userInfoList;
                    OnBoardingSuggestionsListDelegateShoutAdapter.this.getFollowers(onBoardingViewHolder);
                }
            }

            @Override
            public void onFailure() {
                // On failure the spinner gives way to the retry button, whose listener decides
                // which request to repeat.
                onBoardingViewHolder.loadingView.setVisibility(View.GONE);
                onBoardingViewHolder.retryButton.setVisibility(View.VISIBLE);
            }
        }).execute();
    }

    private void getFollowers(final OnBoardingSuggestionsViewHolder onBoardingViewHolder) {
        // Requires a signed-in session user, since getUserInfo() is dereferenced directly.
        int currentId = SessionManager.getInstance().getUserInfo().getId();

        if (onBoardingViewHolder.loadingView.getVisibility() != View.VISIBLE) {
            onBoardingViewHolder.loadingView.setVisibility(View.VISIBLE);
        }

        // The id is sent as a decimal string, e.g. 42 becomes "42". The returned list supplies the
        // nicks that makeSuggestionsList excludes.
        new UsersLoadTask("" + currentId, false, 0, null, new UsersLoadTask.UsersLoadCallback() {
            @Override
            public void onFailure() {
                // Same failure handling as in loadSuggestions. Because userInfoList is already set
                // at this point, retry calls only this method again.
                onBoardingViewHolder.loadingView.setVisibility(View.GONE);
                onBoardingViewHolder.retryButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(List<UserInfo> userInfoList) {
                if (getActivity() != null) { // avoid crash if the fragment activity is null
                    // Rebuilds unFollowedUsers from userInfoList, using the list just returned as
                    // the exclusion set.
                    makeSuggestionsList(userInfoList);
                    // buildLayout needs five users; with fewer the panel is not shown.
                    if (unFollowedUsers.size() < SUGGESTIONS_SIZE) {
                        onBoardingViewHolder.root.setVisibility(View.GONE);
                        return;
                    }
                    // The slots are filled before the list is made visible, so stale or empty
                    // slots are never revealed. The retry button is hidden in case this run came
                    // from a retry.
                    buildLayout(onBoardingViewHolder);
                    onBoardingViewHolder.retryButton.setVisibility(View.GONE);
                    onBoardingViewHolder.loadingView.setVisibility(View.GONE);
                    onBoardingViewHolder.suggestionsList.setVisibility(View.VISIBLE);
                }
            }
        }).execute();
    }

    /**
     * Fills the five slots from unFollowedUsers in order. It reads get(0) through get(4), so it
     * runs only once five entries are there.
     */
    private void buildLayout(OnBoardingSuggestionsViewHolder holder) {
        UserInfo userInfo = unFollowedUsers.get(0);
        TextView infoName = (TextView) holder.user1Layout.findViewById(R.id.user_info_name);
        String userNick = userInfo.getNick();
        String userName = userInfo.getName();
        infoName.setText(userNick);
        TextView infoUser = (TextView) holder.user1Layout.findViewById(R.id.user_info_user);
        infoUser.setText(userName);
        userInfo = unFollowedUsers.get(1);
        infoName = (TextView) holder.user2Layout.findViewById(R.id.user_info_name);
        String userNick2 = userInfo.getNick();
        String userName2 = userInfo.getName();
        infoName.setText(userNick2);
        infoUser = (TextView) holder.user2Layout.findViewById(R.id.user_info_user);
        infoUser.setText(userName2);

        userInfo = unFollowedUsers.get(2);
        infoName = (TextView) holder.user3Layout.findViewById(R.id.user_info_name);
        String userNick3 = userInfo.getNick();
        String userName3 = userInfo.getName();
        infoName.setText(userNick3);
        infoUser = (TextView) holder.user3Layout.findViewById(R.id.user_info_user);
        infoUser.setText(userName3);

        userInfo = unFollowedUsers.get(3);
        infoName = (TextView) holder.user4Layout.findViewById(R.id.user_info_name);
        String userNick4 = userInfo.getNick();
        String userName4 = userInfo.getName();
        infoName.setText(userNick4);
        infoUser = (TextView) holder.user4Layout.findViewById(R.id.user_info_user);
        infoUser.setText(userName4);

        userInfo = unFollowedUsers.get(4);
        infoName = (TextView) holder.user5Layout.findViewById(R.id.user_info_name);
        String userNick5 = userInfo.getNick();
        String userName5 = userInfo.getName();
        infoName.setText(userNick5);
        infoUser = (TextView) holder.user5Layout.findViewById(R.id.user_info_user);
        infoUser.setText(userName5);

        // Ids become strings for the button tags. onButtonClickListener parses them back with
        // Integer.parseInt, e.g. id 42 becomes "42" and then 42 again.
        String userId = "" + unFollowedUsers.get(0).getId();
        String userId1 = "" + unFollowedUsers.get(1).getId();
        String userId2 = "" + unFollowedUsers.get(2).getId();
        String userId3 = "" + unFollowedUsers.get(3).getId();
        String userId4 = "" + unFollowedUsers.get(4).getId();


        View followButton1 = holder.user1Layout.findViewById(R.id.user_info_follow_btn);
        followButton1.setTag(userId);
        followButton1.setOnClickListener(onButtonClickListener);

        View followButton2 = holder.user2Layout.findViewById(R.id.user_info_follow_btn);
        followButton2.setTag(userId1);
        followButton2.setOnClickListener(onButtonClickListener);

        View followButton3 = holder.user3Layout.findViewById(R.id.user_info_follow_btn);
        followButton3.setTag(userId2);
        followButton3.setOnClickListener(onButtonClickListener);

        View followButton4 = holder.user4Layout.findViewById(R.id.user_info_follow_btn);
        followButton4.setTag(userId3);
        followButton4.setOnClickListener(onButtonClickListener);

        View followButton5 = holder.user5Layout.findViewById(R.id.user_info_follow_btn);
        followButton5.setTag(userId4);
        followButton5.setOnClickListener(onButtonClickListener);


        // Each of the five users must have a non-null avatar, because getMedium() is called on it
        // directly.
        String avatarURL1 = unFollowedUsers.get(0).getAvatar().getMedium();
        String avatarURL2 = unFollowedUsers.get(1).getAvatar().getMedium();
        String avatarURL3 = unFollowedUsers.get(2).getAvatar().getMedium();
        String avatarURL4 = unFollowedUsers.get(3).getAvatar().getMedium();
        String avatarURL5 = unFollowedUsers.get(4).getAvatar().getMedium();

        ImageView avatarImage = (ImageView) holder.user1Layout.findViewById(R.id.user_info_avatar);
        // Picasso shows default_avatar while the image loads and keeps it if the load fails.
        ImageLoader.getPicasso()
                .load(avatarURL1)
                .error(R.mipmap.default_avatar)
                .placeholder(R.mipmap.default_avatar)
                .into(avatarImage);

        ImageView avatarImage1 = (ImageView) holder.user2Layout.findViewById(R.id.user_info_avatar);
        ImageLoader.getPicasso()
                .load(avatarURL2)
                .error(R.mipmap.default_avatar)
                .placeholder(R.mipmap.default_avatar)
                .into(avatarImage1);

        ImageView avatarImage2 = (ImageView) holder.user3Layout.findViewById(R.id.user_info_avatar);
        ImageLoader.getPicasso()
                .load(avatarURL3)
                .error(R.mipmap.default_avatar)
                .placeholder(R.mipmap.default_avatar)
                .into(avatarImage2);

        ImageView avatarImage3 = (ImageView) holder.user4Layout.findViewById(R.id.user_info_avatar);
        ImageLoader.getPicasso()
                .load(avatarURL4)
                .error(R.mipmap.default_avatar)
                .placeholder(R.mipmap.default_avatar)
                .into(avatarImage3);

        ImageView avatarImage4 = (ImageView) holder.user5Layout.findViewById(R.id.user_info_avatar);
        ImageLoader.getPicasso()
                .load(avatarURL5)
                .error(R.mipmap.default_avatar)
                .placeholder(R.mipmap.default_avatar)
                .into(avatarImage4);

        // The avatars and name areas are tagged with nicks, not ids, because
        // toProfileClickListener passes the tag straight to ProfileActivity as the "userNick"
        // extra.
        avatarImage.setOnClickListener(toProfileClickListener);
        avatarImage1.setOnClickListener(toProfileClickListener);
        avatarImage2.setOnClickListener(toProfileClickListener);
        avatarImage3.setOnClickListener(toProfileClickListener);
        avatarImage4.setOnClickListener(toProfileClickListener);
        avatarImage.setTag(userNick);
        avatarImage1.setTag(userNick2);
        avatarImage2.setTag(userNick3);
        avatarImage3.setTag(userNick4);
        avatarImage4.setTag(userNick5);

        View element1 = holder.user1Layout.findViewById(R.id.user_info_data);
        element1.setTag(userNick);
        element1.setOnClickListener(toProfileClickListener);
        View element2 = holder.user2Layout.findViewById(R.id.user_info_data);
        element2.setTag(userNick2);
        element2.setOnClickListener(toProfileClickListener);
        View element3 = holder.user3Layout.findViewById(R.id.user_info_data);
        element3.setTag(userNick3);
        element3.setOnClickListener(toProfileClickListener);
        View element4 = holder.user4Layout.findViewById(R.id.user_info_data);
        element4.setTag(userNick4);
        element4.setOnClickListener(toProfileClickListener);
        View element5 = holder.user5Layout.findViewById(R.id.user_info_data);
        element5.setTag(userNick5);
        element5.setOnClickListener(toProfileClickListener);
    }

    /**
     * Shared by every avatar and name area. It works only on views whose tag buildLayout has set,
     * since getTag().toString() would fail on a null tag.
     */
    private final View.OnClickListener toProfileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String nick = view.getTag().toString();
            Intent profileIntent = new Intent(getActivity(), ProfileActivity.class);
            profileIntent.putExtra("userNick", nick);
            getActivity().startActivity(profileIntent);
        }
    };

    /**
     * Shared by all five follow buttons. The button's current label, not any stored state, decides
     * whether the click follows or asks to unfollow.
     */
    private View.OnClickListener onButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            TextView button = (TextView) v;
            // The tag is the id string set in buildLayout. The nick is looked up only to fill the
            // unfollow dialog message.
            final int userId = Integer.parseInt((String) v.getTag());
            // getNickForId searches the current unFollowedUsers, so it returns null if this user
            // is no longer in that list.
            final String nick = getNickForId(userId + "");

            // The button counts as followed only when its text equals the unfollow_user string.
            // Any other label takes the follow branch.
            if (button.getText().equals(getActivity().getString(R.string.unfollow_user))) {
                AlertDialog dialogBuilder = DialogUtils.createTwoButtonDialog(
                        getActivity(),
                        R.string.stop_follow_title,
                        R.string.no,
                        R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Unfollowing happens only after the user confirms with "yes". The
                                // Runnable then restores the gray follow style on the same button
                                // v.
                                FollowManager.getInstance().unfollow(userId, null,
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                TextView button = (TextView) v;
                                                button.setText((R.string.follow_btn));
                                                button.setBackgroundResource(R.drawable.ripple_gray_btn);
                                                button.setTextColor(getActivity().getResources().getColor(R.color.black));
                                            }
                                        });
                            }
                        },
                        DialogUtils.NO_OP_LISTENER);

                // The dialog is built first, then the nick is formatted into msg_unfollow_user
                // before it is shown.
                dialogBuilder.setMessage(getActivity().getString(R.string.msg_unfollow_user, nick));
                dialogBuilder.show();
            } else {
                // Follows immediately, with no dialog. The Runnable switches the button to the
                // green following style.
                FollowManager.getInstance().follow(userId, null, new Runnable() {
                    @Override
                    public void run() {
                        TextView button = (TextView) v;
                        button.setText((R.string.following_btn));
                        button.setBackgroundResource(R.drawable.ripple_green_btn);
                        button.setTextColor(getActivity().getResources().getColor(R.color.white));
                    }
                });
            }
        }
    };

    /**
     * Closing first stores false for the show-suggestions preference, then reads that preference
     * back to set the card's visibility.
     */
    private View.OnClickListener onCloseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            UserPreferences.getInstance(getActivity()).setShowOnboardingSuggestions(false);

            // The holder comes from the tag set in onCreateViewHolder.
            OnBoardingSuggestionsViewHolder holder = (OnBoardingSuggestionsViewHolder) view.getTag();
            // The preference is read through the App instance rather than the activity, so the
            // value just written decides the visibility, here GONE.
            boolean showSuggestions = UserPreferences.getInstance(App.getInstance()).isShowOnboardingSuggestions();
            holder.root.setVisibility(showSuggestions ? View.VISIBLE : View.GONE);
        }
    };

    /**
     * Walks userInfoList in order and keeps each suggestion whose nick matches no entry in List.
     * Matching uses nick, not id. For example, suggestions a,b,c,d,e,f,g with List b,x give
     * a,c,d,e,f, and g is never examined. An empty List keeps the first five suggestions, and a
     * nick repeated in userInfoList would be added twice.
     */
    private void makeSuggestionsList(List<UserInfo> List) {
        unFollowedUsers.clear();
        for (UserInfo userInfo1 : userInfoList) {
            boolean userExists = false;
            int i = 0;

            // This is a linear scan that stops at the first nick match, so the cost is suggestions
            // times list size in the worst case.
            while (!userExists && i < List.size()) {
                UserInfo userInfo = List.get(i);
                userExists = userInfo.getNick().equals(userInfo1.getNick());
                i++;
            }
            if (!userExists) {
                unFollowedUsers.add(userInfo1);
            }

            // The loop stops as soon as the card's slots are full, so later suggestions are not
            // compared at all.
            if (unFollowedUsers.size() >= SUGGESTIONS_SIZE) {
                break;
            }
        }
    }

    /**
     * Looks up the five slot containers and the control views once. buildLayout then searches
     * inside each slot for its name, follow, avatar and data views.
     */
    private class OnBoardingSuggestionsViewHolder extends RecyclerView.ViewHolder {
        private final View user1Layout;
        private final View user2Layout;
        private final View user3Layout;
        private final View user4Layout;
        private final View user5Layout;

        private final View loadingView;
        private final View suggestionsList;
        private final View retryButton;
        private final View closeButton;
        /**
         * This container is the view that gets hidden when there are too few suggestions or the
         * card is closed, not the outer itemView.
         */
        private final View root;

        public OnBoardingSuggestionsViewHolder(View itemView) {
            super(itemView);

            user1Layout = itemView.findViewById(R.id.user_info_data1);
            user2Layout = itemView.findViewById(R.id.user_info_data2);
            user3Layout = itemView.findViewById(R.id.user_info_data3);
            user4Layout = itemView.findViewById(R.id.user_info_data4);
            user5Layout = itemView.findViewById(R.id.user_info_data5);

            loadingView = itemView.findViewById(R.id.loading);
            suggestionsList = itemView.findViewById(R.id.suggestionsList);
            retryButton = itemView.findViewById(R.id.retry_btn);
            closeButton = itemView.findViewById(R.id.close_suggestions_iv);
            root = itemView.findViewById(R.id.onboarding_root_container);
        }
    }

    /**
     * Compares ids as strings because the caller holds the id as a tag string. Returns the first
     * matching nick, or null if no entry matches.
     */
    private String getNickForId(String id) {
        String nick = null;
        for(UserInfo user : unFollowedUsers) {
            String userId = user.getId() + "";
            if(userId.equals(id)) {
                nick = user.getNick();
                break;
            }
        }

        return nick;
    }
}

/*
 * Hosts a swipeable set of shout feed tabs, a floating menu for creating shouts, and an options
 * menu that changes with login state and shows the user's avatar. onCreateView starts the avatar
 * load, and onActivityCreated runs setupTabs, which builds the tab list, binds the pager to the
 * tab strip and sets up the floating menu. The shared tabs array is read by the pager adapter and
 * by the strip; setShowNewsFeed replaces it and resets both. The avatar is loaded through Picasso
 * into a target from the MainActivity host, which calls onBitmapReady; that call stores the bitmap
 * and invalidates the menu so onPrepareOptionsMenu can show it. Page changes decide whether the
 * floating menu shows, stop video in the selected feed and mark notifications read.
 */
package net.renlabex.mobile.v1.shouts;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;
import java.util.Map;

import net.renlabex.mobile.CreateImgShoutActivity;
import net.renlabex.mobile.CreateLinkShoutActivity;
import net.renlabex.mobile.CreatePlainShoutActivity;
import net.renlabex.mobile.LoginActivity;
import net.renlabex.mobile.MainActivity;
import net.renlabex.mobile.ProfileActivity;
import net.renlabex.mobile.R;
import net.renlabex.mobile.SettingsActivity;
import net.renlabex.mobile.RenlabexAppCompatActivity;
import net.renlabex.mobile.TrendingTopicsActivity;
import net.renlabex.mobile.adapters.ShoutRecyclerViewCursorAdapter;
import net.renlabex.mobile.tasks.BugReportTask;
import net.renlabex.mobile.tasks.LogoutIntentService;
import net.renlabex.mobile.utils.RoundedTransformation;
import net.renlabex.mobile.app.App;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.api.SessionManager;
import net.renlabex.mobile.v1.db.dto.UserInfo;
import net.renlabex.mobile.v1.media.ImageLoader;
import net.renlabex.mobile.v1.utils.DialogUtils;
import net.renlabex.mobile.v1.utils.SendsInProgressView;
import net.renlabex.mobile.widget.SlidingTabLayout;
import net.renlabex.mobile.widget.TaggedFragmentPagerAdapter;

/**
 * MainActivity.BitmapCallback brings the loaded avatar in through onBitmapReady, and
 * SlidingTabLayout.OnTabClickListener brings tab taps in through onTabClicked.
 */
public class FeedTabsFragment extends Fragment implements MainActivity.BitmapCallback, SlidingTabLayout.OnTabClickListener {

    private static final String TAG = "FeedTabsFragment";
    /**
     * Key in the arguments bundle, written by newInstance and setShowNewsFeed and read by
     * isShowNewsFeed.
     */
    private static final String ShowNewsFeedArg = "ShowNewsFeed";

    private TabInfo newsFeedTab = null;
    private ViewPager viewPager = null;

    private TabInfo trendingTab = null;
    private TabInfo popularTab = null;
    private TabInfo publicTab = null;
    private TabInfo notificationsTab = null;
    /**
     * Current ordered tabs, where each index is both the pager position and the strip's custom tab
     * index; the adapter reads this field on every call, so replacing the array changes what the
     * pager shows.
     */
    private TabInfo[] tabs = null;

    private SlidingTabLayout slidingTabs = null;

    private FloatingActionMenu fabMenu;
    /**
     * Stays null until onBitmapReady runs; while null the avatar menu item is hidden and onResume
     * tries the load again.
     */
    private Bitmap avatarBitmap;
    private TaggedFragmentPagerAdapter tabsAdapter;

    private SendsInProgressView sendsInProgressView;

    public FeedTabsFragment(){
        RenlabexLog.debugIfEnabled(TAG, "Creating");
    }

    /**
     * Arguments must be set here because isShowNewsFeed reads getArguments() directly, so a
     * fragment built with the bare constructor has no arguments bundle to read.
     */
    public static FeedTabsFragment newInstance(boolean showNewsFeed){
        Bundle args = new Bundle();
        args.putBoolean(ShowNewsFeedArg, showNewsFeed);

        FeedTabsFragment fragment = new FeedTabsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.feed_tabs_fragment, container, false);
        // Without this flag, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true);

        // restoreSession() is used throughout as the logged-in test.
        if (SessionManager.getInstance().restoreSession()) {
            loadAvatar();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The null check keeps a bitmap that is already loaded from being fetched again on every
        // resume; a login made while paused is picked up here.
        if(SessionManager.getInstance().restoreSession() && avatarBitmap == null){
            loadAvatar();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs here and not in onCreateView because setupTabs looks up the strip, the sends view
        // and the floating menu in the activity's layout, and the pager through getView().
        setupTabs();
    }

    public void updateSendsInProgress(){
        // Null until setupTabs has run.
        if(sendsInProgressView != null)
            sendsInProgressView.updateSends(App.getInstance().getAppSession().getSends());
    }

    @Override
    public void onTabClicked(int position) {
        // Tapping the tab that is already selected scrolls its feed to the top; a tap on any other
        // tab changes nothing here.
        if (viewPager.getCurrentItem() == position)
            scrollCurrentToTop();
    }

    private void setupTabs(){
        // getCount and createItem read the tabs field when they are called, which is why resetTabs
        // only needs notifyDataSetChanged after the array is swapped.
        tabsAdapter = new TaggedFragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public int getCount() {
                return tabs.length;
            }

            @Override
            public Fragment createItem(int position) {
                Fragment next = tabs[position].createFragment();
                RenlabexLog.debugIfEnabled(TAG, String.format("getItem(%d) -> %s", position, next.toString()));
                // Stops any video playing in the newly created feed's shout adapter, if the
                // fragment has one.
                stopVideoIfNeeded(next);
                return next;
            }
        };

        sendsInProgressView = (SendsInProgressView) getActivity().findViewById(R.id.sends_in_progress);
        sendsInProgressView.setFragmentManager(getChildFragmentManager());

        // Each TabInfo pairs a type, which chooses the fragment class in createFragment, with the
        // selected and unselected layouts the strip uses.
        newsFeedTab = new TabInfo();
        newsFeedTab.title = getResources().getString(R.string.tab_newsfeed);
        newsFeedTab.type = TabInfo.TabType.NEWS_FEED;
        newsFeedTab.tabStyle.selectedLayout = R.layout.tab_1_selected;
        newsFeedTab.tabStyle.unselectedLayout = R.layout.tab_1_unselected;

        trendingTab = new TabInfo();
        trendingTab.title = getResources().getString(R.string.tab_trendingfeed);
        trendingTab.type = TabInfo.TabType.TRENDING;
        trendingTab.tabStyle.selectedLayout = R.layout.tab_2_selected;
        trendingTab.tabStyle.unselectedLayout = R.layout.tab_2_unselected;

        popularTab = new TabInfo();
        popularTab.title = getResources().getString(R.string.tab_popularfeed);
        popularTab.type = TabInfo.TabType.POPULAR;
        popularTab.tabStyle.selectedLayout = R.layout.tab_3_selected;
        popularTab.tabStyle.unselectedLayout = R.layout.tab_3_unselected;

        publicTab = new TabInfo();
        publicTab.title = getResources().getString(R.string.tab_publicfeed);
        publicTab.type = TabInfo.TabType.PUBLIC;
        publicTab.tabStyle.selectedLayout = R.layout.tab_4_selected;
        publicTab.tabStyle.unselectedLayout = R.layout.tab_4_unselected;

        notificationsTab = new TabInfo();
        notificationsTab.title = getResources().getString(R.string.tab_notificationsfeed);
        notificationsTab.type = TabInfo.TabType.NOTIFICATIONS;
        notificationsTab.tabStyle.selectedLayout = R.layout.tab_5_selected;
        notificationsTab.tabStyle.unselectedLayout = R.layout.tab_5_unselected;

        slidingTabs = (SlidingTabLayout) getActivity().findViewById(R.id.sliding_tabs);
        slidingTabs.setDistributeEvenly(true);
        slidingTabs.setOnTabClickedListener(this);
        slidingTabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                // Every position gets white, the same colour that setSelectedIndicatorColors sets
                // below.
                return getResources().getColor(R.color.white);
            }
        });
        slidingTabs.setSelectedIndicatorColors(getResources().getColor(R.color.white));
        slidingTabs.setOnPageChangeListener(pageChangeListener);

        // Order matters: the five-tab list puts NEWS_FEED first and NOTIFICATIONS last so
        // positions equal TabType ordinals, which onPageSelected and setShowNewsFeed depend on;
        // the three-tab list shifts trending to position 0.
        if (isShowNewsFeed())
            tabs = new TabInfo[]{ newsFeedTab, trendingTab, popularTab, publicTab, notificationsTab};
        else
            tabs = new TabInfo[]{ trendingTab, popularTab, publicTab };

        // Clearing first keeps old custom tabs from an earlier setup from staying in the strip.
        slidingTabs.clearCustomTabs();
        for (int tabIndex = 0; tabIndex < tabs.length; tabIndex++)
            slidingTabs.setCustomTab(tabIndex, tabs[tabIndex].getTabStyle());

        viewPager = (ViewPager)getView().findViewById(R.id.viewpager);
        viewPager.setAdapter(tabsAdapter);
        // With at most five tabs, a limit of 4 keeps every page that has been created alive, so
        // findFragmentAt can return any visited tab.
        viewPager.setOffscreenPageLimit(4);
        slidingTabs.setViewPager(viewPager);

        // setupFabs leaves the menu hidden, and updateFabVisibility then sets VISIBLE or GONE by
        // login; the menu only appears after onPageSelected calls showFab.
        setupFabs();
        updateFabVisibility();
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

            // Position 0 is the news feed in the five-tab layout and trending in the three-tab
            // one; the floating menu shows only there, and only when logged in.
            if (position == 0 && isLoggedIn())
                showFab();
            else
                hideFab();
            // Null when the pager has not created this page yet.
            Fragment fragment = tabsAdapter.findFragmentAt(position);
            if (fragment != null) {
                RenlabexLog.debugIfEnabled(TAG, String.format("getItem(%d) -> %s", position, fragment.toString()));
                stopVideoIfNeeded(fragment);
            }
            // NOTIFICATIONS has ordinal 4, and position 4 exists only in the five-tab layout,
            // where it is the notifications page.
            if (position == TabInfo.TabType.NOTIFICATIONS.ordinal())
                markNotificationsRead();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private void stopVideoIfNeeded(Fragment fragment){
        // isInstance already returns false for null; it also skips any fragment that is not a
        // GenericShoutFragment.
        if (fragment != null && GenericShoutFragment.class.isInstance(fragment)) {
            ShoutRecyclerViewCursorAdapter adapter = ((GenericShoutFragment) fragment).getShoutAdapter();
            if (adapter != null) {
                Log.d(TAG, "Stop video called from Feed Tabs Fragment");
                adapter.stopVideo();
            }
        }
    }

    public void markNotificationsRead() {
        Log.d(TAG, "Showing read notifications tab...");
        notificationsTab.tabStyle.unselectedLayout = R.layout.tab_5_unselected;
    }

    public void scrollCurrentToTop(){
        // The cast holds for pages from this adapter because createFragment builds every page as a
        // FragmentCallbacks.
        Fragment currentFragment = tabsAdapter.findFragmentAt(viewPager.getCurrentItem());
        if (currentFragment != null)
            ((FragmentCallbacks)currentFragment).scrollToTop();
    }

    public boolean isShowNewsFeed(){
        return getArguments().getBoolean(ShowNewsFeedArg, false);
    }

    public void setShowNewsFeed(boolean showNewsFeed){
        // Does nothing when the value is unchanged, so the pager is not reset and does not jump to
        // the first page.
        if (isShowNewsFeed() != showNewsFeed) {
            // Stored in the arguments so the choice survives when the fragment is recreated from
            // them.
            getArguments().putBoolean(ShowNewsFeedArg, showNewsFeed);

            if (showNewsFeed)
                tabs = new TabInfo[]{ newsFeedTab, trendingTab, popularTab, publicTab, notificationsTab };
            else
                tabs = new TabInfo[]{ trendingTab, popularTab, publicTab };

            // NEWS_FEED's ordinal is 0, so the first page is selected in either layout.
            resetTabs(TabInfo.TabType.NEWS_FEED.ordinal());
        }
    }

    /**
     * Needs setupTabs to have run first, since slidingTabs, tabsAdapter and viewPager are only
     * assigned there.
     */
    private void resetTabs(int indexToSelect) {
        slidingTabs.clearCustomTabs();
        for (int tabIndex = 0; tabIndex < tabs.length; tabIndex++)
            slidingTabs.setCustomTab(tabIndex, tabs[tabIndex].getTabStyle());

        // Makes the pager ask getCount again, for example going from 3 to 5 when the news feed is
        // turned on.
        tabsAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(indexToSelect);
    }

    public void checkGalleryPermission(){
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE);

        // Without the permission, shows an explanation dialog when the system asks for one and
        // otherwise requests straight away; with it, opens the image composer at once. Request
        // code 1 is the case that onRequestPermissionsResult handles.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                DialogUtils.createTitledTwoButtonDialog(getActivity(),
                        R.string.msg_accept_gallery_permission_title, R.string.yes, R.string.no,
                        R.string.msg_accept_gallery_permission, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The fragment's own requestPermissions sends the result back to
                                // this fragment's onRequestPermissionsResult.
                                requestPermissions(
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                        1
                                );
                            }
                        }, DialogUtils.NO_OP_LISTENER).show();
            } else {
                requestPermissions(
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        1
                );
            }
        }
        else
            openImageShout();
    }

    private void openImageShout(){
        Intent myintent = new Intent(getActivity(),CreateImgShoutActivity.class);
        getActivity().startActivity(myintent);
        getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.nothing);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // grantResults is empty when the request is cancelled; a denial or a cancel opens
                // nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openImageShout();
                }
                return;
            }
        }
    }

    public void openLinkShout(){
        Intent myintent = new Intent(getActivity(),CreateLinkShoutActivity.class);
        getActivity().startActivity(myintent);
        getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.nothing);
    }

    public void openTextShout(){
        Intent myintent = new Intent(getActivity(),CreatePlainShoutActivity.class);
        getActivity().startActivity(myintent);
        getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.nothing);
    }

    private void setupFabs(){

        fabMenu = (FloatingActionMenu)getActivity().findViewById(R.id.fab_menu);
        // Turning animation off makes hideMenu, showMenu and close take effect at once.
        fabMenu.setAnimated(false);
        fabMenu.setIconAnimated(false);

        // The menu starts hidden; showFab reveals it when page 0 is selected.
        if(!fabMenu.isMenuHidden()){
            fabMenu.hideMenu(false);
        }
        FloatingActionButton imageShout = (FloatingActionButton)getActivity().findViewById(R.id.imageFab);
        imageShout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("FAB1", "Clicked!");
                // Collapses the menu before leaving, so it is not still open when the user comes
                // back.
                fabMenu.close(false);
                checkGalleryPermission();
            }
        });

        FloatingActionButton linkShout = (FloatingActionButton)getActivity().findViewById(R.id.linkFab);
        linkShout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("FAB2", "Clicked!");
                fabMenu.close(false);
                openLinkShout();
            }
        });
        FloatingActionButton textShout = (FloatingActionButton)getActivity().findViewById(R.id.textFab);
        textShout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("FAB3", "Clicked!");
                fabMenu.close(false);
                openTextShout();
            }
        });
    }

    public void updateFabVisibility(){
        // This VISIBLE/GONE state is separate from the menu's hidden/shown state, and the menu
        // appears only when both allow it.
        if (SessionManager.getInstance().restoreSession()) {
            fabMenu.setVisibility(View.VISIBLE);
        } else {
            fabMenu.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.menu_search:
                Intent intent1 = new Intent(getActivity().getApplicationContext(), TrendingTopicsActivity.class);
                startActivity(intent1);
                break;
            case R.id.menu_avatar:
                // Opens the user's own profile, passing the id as a string and an empty nick;
                // nothing happens when there is no user or id.
                final UserInfo user = SessionManager.getInstance().getUserInfo();
                if(user != null && user.getId()!= null) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), ProfileActivity.class);
                    intent.putExtra("userId", user.getId().toString());
                    intent.putExtra("userNick", "");
                    startActivity(intent);
                }
                break;
            case R.id.menu_log_action:
                // True from restoreSession means a session exists, so logoutOrLogin logs out;
                // false opens the login screen.
                logoutOrLogin(SessionManager.getInstance().restoreSession());
                break;
            case R.id.menu_bug_report:
                sendBugReport();
                break;
            case R.id.menu_configuration:
                Intent intent2 = new Intent(getActivity().getApplicationContext(), SettingsActivity.class);
                startActivity(intent2);
                break;
            case R.id.help_menu:
                // When logged in, the nick and the name joined with the last name go to the
                // Apptentive message center as user data.
                if(SessionManager.getInstance().restoreSession()) {
                    final UserInfo userInfo = SessionManager.getInstance().getUserInfo();
                    Map<String,String> userData=new HashMap<String,String>();
                    userData.put("userName", userInfo.getNick());
                    userData.put("name", userInfo.getName()+userInfo.getLast_name());
                    com.apptentive.android.sdk.Apptentive.showMessageCenter(getActivity(),userData);
                }else{
                    com.apptentive.android.sdk.Apptentive.showMessageCenter(getActivity());
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu resource is chosen only when the menu is built, so a login change must
        // invalidate the options menu before a different set of items appears.
        if(SessionManager.getInstance().restoreSession()) {
            inflater.inflate(R.menu.menu_logged, menu);
        }else{
            inflater.inflate(R.menu.menu_unlogged, menu);
        }
    }

    /**
     * login is true when a session exists, and true starts a logout.
     */
    public void logoutOrLogin(Boolean login){
        if(login){
            // Progress is shown before the logout service starts. This cast requires a
            // RenlabexAppCompatActivity host.
            Intent intent = new Intent(getActivity(), LogoutIntentService.class);
            ((RenlabexAppCompatActivity)getActivity()).getProgressHelper().showProgress();
            getActivity().startService(intent);
        }else{
            openLogin();
        }
    }

    public void openLogin(){
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        getActivity().startActivity(intent);
    }

    public boolean isLoggedIn(){
        return SessionManager.getInstance().restoreSession();
    }

    private void loadAvatar(){
        final UserInfo user = SessionManager.getInstance().getUserInfo();
        // With no user, id or avatar nothing is loaded, avatarBitmap stays null and the avatar
        // item stays hidden.
        if(user != null && user.getId() != null && user.getAvatar() != null) {
            // The cast needs a MainActivity host, which is given this fragment as the
            // BitmapCallback for the target.
            Target bitmapTarget = ((MainActivity)getActivity()).getBitmapTarget(this);
            Picasso picasso = ImageLoader.getPicasso();
            // Loads the big avatar with a rounded transformation, and falls back to default_avatar
            // on error.
            picasso.with(getActivity()).load(user.getAvatar().getBig()).transform(new RoundedTransformation(5, 0)).error(R.drawable.default_avatar).into(bitmapTarget);
        }
    }

    public void hideFab(){
        Log.d(TAG, "Hiding fab");
        fabMenu.hideMenu(false);
    }

    public void showFab(){
        Log.d(TAG, "Showing fab");
        fabMenu.showMenu(false);
        // Calling this after showMenu keeps the menu GONE for a logged-out user even though it was
        // just shown.
        updateFabVisibility();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Log.d(TAG, "On Prepare Options menu");
        // item is null when the inflated menu has no avatar entry.
        MenuItem item = menu.findItem(R.id.menu_avatar);

        if(item != null){
            if (avatarBitmap != null) {
                item.setVisible(true);
                item.setIcon(new BitmapDrawable(getResources(), avatarBitmap));
            }
            else{
                item.setVisible(false);
            }
            super.onPrepareOptionsMenu(menu);
        }
    }


    public void sendBugReport(){
        Log.d(TAG, "prepare por mail selected");
        new BugReportTask(getActivity()).execute();
    }

    @Override
    public void onBitmapReady(Bitmap bitmap) {
        avatarBitmap = bitmap;

        // The callback can arrive after the fragment has left its activity; the bitmap is kept,
        // and the menu is only refreshed when an activity is attached.
        if(getActivity() != null){
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * On logout the bitmap is cleared and the menu rebuilt at once; on login, loadAvatar leads to
     * onBitmapReady, which rebuilds the menu.
     */
    public void onLoginStateChanged() {
        if(SessionManager.getInstance().restoreSession()) {
            loadAvatar();
        } else {
            avatarBitmap = null;
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * This class represents all of the properties that we need to instantiate tabs and fragments for this fragment's
     * view pager.
     */
    private static class TabInfo {
        /**
         * The first five ordinals match pager positions in the five-tab layout: NEWS_FEED 0
         * through NOTIFICATIONS 4.
         */
        public enum TabType {
            NEWS_FEED,
            TRENDING,
            POPULAR,
            PUBLIC,
            NOTIFICATIONS,
            UNKNOWN
        }

        private String title = null;
        /**
         * Stays UNKNOWN until setupTabs assigns a type, and createFragment throws for UNKNOWN.
         */
        private TabType type = TabType.UNKNOWN;
        private SlidingTabLayout.TabSpec tabStyle = new SlidingTabLayout.TabSpec();

        public SlidingTabLayout.TabSpec getTabStyle() {
            return tabStyle;
        }

        /**
         * Builds a new fragment, with no arguments, on each call; the adapter calls it for each
         * page it creates.
         */
        public Fragment createFragment() {
            FragmentCallbacks f = null;

            switch (type) {
                case NEWS_FEED:
                    f = new NewsFeedFragment();
                    break;
                case TRENDING:
                    f = new TrendingShoutsFragment();
                    break;
                case POPULAR:
                    f = new PopularShoutsFragment();
                    break;
                case PUBLIC:
                    f = new PublicShoutsFragment();
                    break;
                case NOTIFICATIONS:
                    f = new NotificationsFragment();
                    break;
                case UNKNOWN:
                default:
                    throw new IllegalStateException();
            }

            return f;
        }
    }
}

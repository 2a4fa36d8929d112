/*
 * Shows image and GIF shouts full screen in a pager, one fragment per shout, starting at the shout
 * whose id is in the inherited shoutId. The list comes from fragmentType's ShoutDao, or a single
 * shout looked up by id. Selecting a page binds that shout and sets the activity result. Near the
 * end of the list, a backward load for pageNumber is launched. When the load finishes,
 * shoutsLoadedReceiver reloads the list and refreshes the adapter. The page listener, the receiver
 * and setupToolbar share shouts, pageNumber, canLoadMore and loadPending. loadPending lets a
 * completion that arrived while paused be applied in onResume.
 */
package net.renlabex.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.List;

import net.renlabex.mobile.fragments.ShoutDetailFragment;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.dao.ShoutDao;
import net.renlabex.mobile.v1.db.dto.AbstractShout;
import net.renlabex.mobile.v1.media.BroadcastHelper;
import net.renlabex.mobile.v1.model.ShoutType;
import net.renlabex.mobile.v1.network.ServiceScheduler;
import net.renlabex.mobile.v1.services.BackwardServiceFactory;
import net.renlabex.mobile.v1.shoutdetail.attachment.ShoutAttachmentFragment;
import net.renlabex.mobile.v1.shoutdetail.attachment.ShoutGifAttachFragment;
import net.renlabex.mobile.v1.shoutdetail.attachment.ShoutImageAttachFragment;
import net.renlabex.mobile.widget.ViewPagerFixed;

public class ShoutDetailActivity extends AbstractShoutDetailActivity implements ShoutDetailFragment.ShoutDetailListener {

	private static final String TAG = ShoutDetailActivity.class.getSimpleName();
	private ViewPagerFixed pager;

    private int resultCode = RESULT_OK;
    private Intent resultIntent = null;
    /**
     * The page requested by the next load. It is at least 2 and goes up by one each time a load
     * makes the list grow.
     */
    private Integer pageNumber;

    private PagerAdapter pagerAdapter;
    /**
     * canLoadMore blocks a second load while one is running, and stays off in single-shout mode.
     * loadPending marks a load whose completion has not yet been handled.
     */
    private boolean canLoadMore = true;
    private boolean loadPending = false;
    private boolean showCounters = true;
    private List<AbstractShout> shouts;
    private AbstractShout currentShout;

    @Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Log.i(TAG, "On create called");
        Log.d(TAG, "Name is: " + fragmentType.name());
        Log.d(TAG, "Hashtag is: " + extras.getString("hashtag"));
        Log.d(TAG, "PAGE NUMBER IS is: " + extras.getInt("PAGE_NUMBER"));
        // Bundle.getInt gives 0 for a missing key, so a missing, 0 or 1 value becomes 2, and for
        // example 5 stays 5.
        pageNumber = extras.getInt("PAGE_NUMBER");
        if(pageNumber < 2) {
            pageNumber = 2;
        }


        ShoutDao shoutDtoListener = fragmentType.getShoutDao();

        setResultData(RESULT_OK, getIntent());

        // Single-shout mode loads the shout by id and turns off paging. Otherwise the dao for
        // fragmentType builds the list from the extras.
        if (net.renlabex.mobile.v1.media.ShoutType.SINGLE_SHOUT.name().equals(fragmentType.name())) {
            Log.d(TAG, "Single shout came in here");
            shouts = DB.imageInfoDao().getTrendingShoutDao().findById(extras.getString("id"));
            canLoadMore = false;
        } else if (shoutDtoListener != null)
            shouts = shoutDtoListener.getImageShouts(extras);

        // Covers a null list from the dao, and also the case where neither branch ran.
        if(shouts == null){
            Log.e(TAG, "How could shout list be null here?, Shutting down");
            finish();
            return;
        }

        Log.d(TAG, "Size is: " + shouts.size());
        Log.d(TAG,"got all image/gifs shouts");
        Log.d(TAG, "Open shout detail");

        pager = (ViewPagerFixed) findViewById(R.id.pager);
        pagerAdapter = new ShoutPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        // A shoutId missing from the list shows an error, logs it to Crashlytics and closes the
        // screen.
        int index = indexOfShout(shoutId);

        if(index != -1){
            pager.setCurrentItem(index);
            PageSelectedListener pageListener = new PageSelectedListener();
            pager.addOnPageChangeListener(pageListener);
            // The listener is added after setCurrentItem, so it would not hear about the initial
            // page. It is called by hand to bind the first shout and set the result.
            pageListener.onPageSelected(index);
        } else {
            Toast.makeText(this, R.string.msg_shout_load_error, Toast.LENGTH_LONG).show();
            String errorMsg = "No shout found for enum: " + fragmentType.name() + " and shoutID: " + shoutId;
            Log.e(TAG, errorMsg);
            Crashlytics.setString(TAG, errorMsg);
            Crashlytics.log(Log.ERROR, TAG, errorMsg);

            finish();
        }
	}

    public class PageSelectedListener extends ViewPager.SimpleOnPageChangeListener {

        @Override public void onPageSelected(int position) {
            Log.d(TAG, "Pos " + Integer.toString(position) + "/" + pagerAdapter.getCount());

            // Every fragment in the manager is cast to ShoutDetailFragment. Those showing a shout
            // other than the selected one are told to refresh.
            currentShout = shouts.get(position);
            List<Fragment> frags = getSupportFragmentManager().getFragments();
            if (frags != null) {
                for (Fragment fr : frags) {
                    if (fr != null) {
                        AbstractShout shout = ((ShoutDetailFragment) fr).getShout();
                        if(shout != null && !shout.getId().equals(currentShout.getId())) {
                            ((ShoutDetailFragment) fr).onContentRefreshed();
                        }
                    }
                }
            }

            // Loading starts when 7 or fewer pages remain. For example, with 30 shouts, selecting
            // position 23 triggers it. canLoadMore is cleared so later pages do not launch it
            // again until the receiver sees growth.
            if (((pagerAdapter.getCount() - position) <= 7) && canLoadMore) {
                Log.d(TAG, "Loading more...");
                canLoadMore = false;
                loadPending = true;
                setupToolbar();
            }

            bindShout(currentShout, true);

            // Each selection replaces the result, so going back reports the last shout viewed.
            Intent intent = buildIntent(currentShout);
            setResultData(RESULT_OK, intent);
        }
    }

    private class ShoutPagerAdapter extends FragmentStatePagerAdapter {

        public ShoutPagerAdapter(FragmentManager fm) {
			super(fm);
		}

        @Nullable @Override public Fragment getItem(int position) {
            Log.d(TAG, "Position: " + Integer.toString(position));
            Fragment fragment = null;

            // Each page works on its own copy of extras, so the per-page id and type do not change
            // the shared bundle. A null shout at a position yields a null fragment.
            Bundle bundleCopy = new Bundle(extras);
            AbstractShout shout = shouts.get(position);
            if (shout != null) {
                bundleCopy.putString("id",
                        shout.getId());
                bundleCopy.putString("SHOUT_TYPE",
                        shout.getType());
                bundleCopy.putBoolean("SHOULD_SHOW_COUNTERS", showCounters);
                 fragment = createFragment(shout.getType());
                fragment.setArguments(bundleCopy);
            } else  
                Log.d(TAG, "Before returning null");
                

            return  fragment;
        }

        @Override public int getCount() {
            // The count is read live from `shouts`, so the list the receiver assigns is picked up
            // after notifyDataSetChanged.
            return shouts.size();
        }
    }

    /**
     * PICTURE and GIF keys get their own fragments. Any other type, including null, gets the
     * general attachment fragment.
     */
    private ShoutDetailFragment createFragment(String type) {
        ShoutDetailFragment fragment;
        if(ShoutType.PICTURE.getKey().equals(type)) {
            Log.d(TAG, "PICTURE");
            fragment = new ShoutImageAttachFragment();
        } else if (ShoutType.GIF.getKey().equals(type)) {
            Log.d(TAG, "GIF");
            fragment = new ShoutGifAttachFragment();
        } else {
            Log.d(TAG, "ALL FRAGMENT");
            fragment = new ShoutAttachmentFragment();
        }

        return fragment;
    }

    /**
     * The stored result is applied before leaving.
     */
    @Override public void onBackPressed() {
        updateReshoutButton();
        super.onBackPressed();
    }

    private void updateReshoutButton() {
        setResult(resultCode, resultIntent);
    }

    public void setResultData(int resultCode, Intent resultIntent) {
        this.resultCode = resultCode;
        this.resultIntent = resultIntent;
    }

    @Override public void onResume() {
        super.onResume();
        // Registered only while resumed, so a load that finished while paused is picked up here.
        BroadcastHelper.register(this, shoutsLoadedReceiver, "fullscreeninfinite");
        if (loadPending) {
            shoutsLoadedReceiver.onReceive(this, null);
        }
    }

    @Override public void onPause() {
        super.onPause();
        BroadcastHelper.unregister(this, shoutsLoadedReceiver);
    }

    /**
     * The user reported is the reshouter when there is one, otherwise the owner. The user id is
     * sent as a String, and the current page number and counter flag are added to the intent.
     */
    @Override public Intent buildIntent(AbstractShout shout) {
        Intent intent = new Intent();
        intent.putExtra("id", shout.getId());
        int userId;
        String nick;
        if(shout.getReshouter() != null) {
            userId = shout.getReshouter().getId();
            nick = shout.getReshouter().getNick();
        } else{
            userId = shout.getOwner().getId();
            nick = shout.getOwner().getNick();
        }
        intent.putExtra("userId", Integer.toString(userId));
        intent.putExtra("userNick", nick);
        intent.putExtra("PAGE_NUMBER", pageNumber);
        intent.putExtra("SHOULD_SHOW_COUNTERS", showCounters);

        return intent;
    }

    // BROADCAST
    private BroadcastReceiver shoutsLoadedReceiver = new BroadcastReceiver() {
        // The whole list is reloaded from the source. Only growth re-enables loading and advances
        // the page, for example 20 to 35 shouts moves pageNumber from 2 to 3. With no growth,
        // canLoadMore keeps its current value.
        public void onReceive(Context context, Intent intent) {
            // onResume calls this with a null intent, which is safe because the intent is never
            // read.
            Log.v(TAG, "FINISHED");
            loadPending = false;
            int oldSize = shouts.size();
            ShoutDao shoutDtoListener = fragmentType.getShoutDao();
            if(shoutDtoListener != null) {
                shouts = shoutDtoListener.getImageShouts(extras);
            } else {
                // Without a dao, the list is looked up by id again and paging stays off.
                shouts = DB.imageInfoDao().getTrendingShoutDao().findById(extras.getString("id"));
                canLoadMore = false;
            }

            if(shouts.size() > oldSize) {
                pagerAdapter.notifyDataSetChanged();
                canLoadMore = true;
                pageNumber++;
            }
        }
    };

    /**
     * Returns the position of the first shout with that id, or -1 and a warning if none matches.
     */
    public int indexOfShout(String shoutId){
        int idx = -1;
        for (int i = 0; i < shouts.size(); ++i){
            if (shouts.get(i).getId().equals(shoutId)){
                idx = i;
                break;
            }
        }
        if (idx == -1){
            Log.w("getShoutIndex", "Weird: the shout you're checking should be somewhere on the list");
        }
        return idx;
    }

    /**
     * Launches the backward load service for fragmentType with the current extras plus
     * PAGE_NUMBER. The page listener calls it once per load, and completion is reported through
     * shoutsLoadedReceiver.
     */
    public void setupToolbar(){
        Log.d(TAG, "Load backward called");

        Bundle args = getIntent().getExtras();
        // The page sent is pageNumber, already at least 2.
        args.putInt("PAGE_NUMBER", pageNumber);

        ServiceScheduler.getInstance().launchService(BackwardServiceFactory.createBackwardService(this, fragmentType.name(), args));
    }

    /**
     * Returns null until the first page has been selected.
     */
    @Override
    public AbstractShout getShout() {
        return currentShout;
    }

    @Override
    public void onDetailChanged() {
        toggleDetailVisibility();
    }
}

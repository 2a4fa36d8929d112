/*
 * Base for shout feed fragments that adds native ads and a one-day staleness check on top of
 * FragmentCallbacks. onCreate builds the NativeAdsManager, onResume asks it for ads, and
 * createAdapter hands the same manager to a ShoutRecyclerViewCursorAdapter, which the listener set
 * in setupAdapter redraws when ads arrive. Subclasses supply buildQuery, getDataSource and
 * getFeedName. ShoutType.fromFragmentClass maps the concrete subclass to its feed type for the
 * adapter and to its DAO for scroll restore. onResume relies on onCreate having created adsManager
 * first.
 */
package net.renlabex.mobile.v1.shouts;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdsManager;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import net.renlabex.mobile.adapters.ShoutRecyclerViewCursorAdapter;
import net.renlabex.mobile.v1.db.cursor.DelegatingCursorAdapter;
import net.renlabex.mobile.v1.db.cursor.ObservableDao;
import net.renlabex.mobile.v1.db.dao.ShoutDao;
import net.renlabex.mobile.v1.db.dto.AbstractShout;
import net.renlabex.mobile.v1.media.ShoutType;
import net.renlabex.mobile.v1.media.UnitConverter;
import net.renlabex.mobile.v1.utils.TimeUtils;

public abstract class GenericShoutFragment<T extends AbstractShout> extends FragmentCallbacks<T> {

    /**
     * Shared with the adapter built in createAdapter; null until onCreate runs.
     */
    protected NativeAdsManager adsManager;

    /**
     * Narrows the base adapter to the ads-aware shout adapter via getShoutAdapter.
     */
    @Override
    public DelegatingCursorAdapter getAdapter() {
        return getShoutAdapter();
    }

    protected void initAdsManager() {
        // Requests up to 10 native ads per load for the placement; this one instance is also
        // handed to the adapter.
        adsManager = new NativeAdsManager(getContext(),
                                          "FACEBOOK_PLACEMENT_ID", 10);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initAdsManager();
    }

    @Override
    public void onResume() {
        // Ads are requested again on every resume, before the base resume logic runs.
        adsManager.loadAds();
        super.onResume();
    }

    @Override
    protected DelegatingCursorAdapter<T> createAdapter() {
        // The cursor argument is null here; rows arrive later when the loader's result is bound.
        return new ShoutRecyclerViewCursorAdapter<T>(context, null, buildQuery(),
                                                     recyclerView, adsManager);
    }

    public ShoutRecyclerViewCursorAdapter<T> getShoutAdapter() {
        // Calls super.getAdapter() because this class's getAdapter override delegates here, so
        // calling getAdapter() would recurse without end.
        return (ShoutRecyclerViewCursorAdapter<T>) super.getAdapter();
    }

    @Override
    protected void setupAdapter(DelegatingCursorAdapter<T> adapter) {
        final ShoutRecyclerViewCursorAdapter<T> shoutAdapter =
            (ShoutRecyclerViewCursorAdapter<T>) adapter;
        // The feed type is resolved from the runtime subclass, not from this base class.
        shoutAdapter.setFragmentEnum(ShoutType.fromFragmentClass(getClass()));
        shoutAdapter.setBackFragment(getFeedName());
        // Guarded because adsManager is only set in onCreate; without it the adapter has no ad
        // listener.
        if (adsManager != null) {
            adsManager.setListener(new NativeAdsManager.Listener() {

                @Override
                public void onAdsLoaded() {
                    // Rebinds all rows so ad slots pick up the freshly loaded ads.
                    shoutAdapter.notifyDataSetChanged();
                }

                @Override
                public void onAdError(AdError error) {

                }

            });
        }
    }

    @Override
    public void restoreScrollPosition(@NonNull final String idToLook, Bundle data) {
        // Feeds whose ShoutType yields no DAO skip restore entirely.
        final ShoutDao shoutDao = ShoutType.fromFragmentClass(getClass()).getShoutDao();
        if (shoutDao != null) {
            final int position = shoutDao.indexOfShout(idToLook, data);
            // Zero or any negative index is skipped, so the list stays where it is.
            if (position > 0) {
                // Posted to the calling thread's looper so the scroll runs after the current
                // message finishes.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("GenericCursorShout", "Scroll pos.: " + position);
                        Log.i("GenericCursorShout", "Adjusted pos.: " + adapter.adjustedPosition(position));
                        // Shift the target by the gap between the raw and the adjusted position
                        final int adjustedTarget =
                            position + ((position - adapter.adjustedPosition(position) + 1));

                        // Example: position 10 with adjustedPosition 8 gives 10 + (10 - 8 + 1) =
                        // 13.
                        recyclerView.scrollToPosition(adjustedTarget);
                        // The same scroll is posted once more so it repeats on a later message,
                        // after the first one has been handled.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                recyclerView.scrollToPosition(adjustedTarget);
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    protected boolean isDataStale() {
        try {
            ObservableDao dataSource = getDataSource();
            if (dataSource != null) {
                // Takes the newest row by created, descending; an empty table yields null, and the
                // method then returns false.
                final T currentShout = (T) dataSource.queryBuilder().orderBy("created", false)
                                                     .queryForFirst();
                if (currentShout != null) {
                    final String created = currentShout.getCreated();
                    // The created text must match yyyy-MM-dd HH:mm:ss and is read in the default
                    // time zone; e.g. a newest shout 25 hours old exceeds the one-day interval and
                    // returns true.
                    final long millis =
                        TimeUtils.millisSince(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                                                                   Locale.getDefault()).parse
                                                  (created));
                    return millis > getRefreshInterval();
                }
            }
        } catch (SQLException | ParseException e) {
            Log.w(getLogTag(), "Could not read the newest shout date", e);
            // A failed query or date parse is treated as stale.
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            // Only request code 2 is handled, and only its first result is checked; a denial or an
            // empty result array notifies nobody.
            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (permissionListener != null) {
                        permissionListener.onPermissionGranted(requestCode);
                    }
                }
                break;
            default:
        }
    }

    @Override
    protected int getRefreshInterval() {
        // Age limit used by isDataStale: one day in milliseconds.
        return UnitConverter.daysToMillis(1);
    }

    @Override
    protected String getLogTag() {
        return "GenericCShoutFragment";
    }
}

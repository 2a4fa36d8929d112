/*
 * Builds a cursor-backed shout list that registers one delegate per row kind (normal, picture,
 * empty, video, link, ad, empty ad) with the inherited delegatesManager, each built with the
 * activity and an integer id. The back-fragment, fragment-enum and fragment setters pass their
 * value on to the normal, picture, video and link delegates only. The picture and empty delegates
 * also get a reference to this adapter. The ad delegate shares the Facebook ad manager and the
 * inherited native ad list.
 */
package net.renlabex.mobile.adapters;

import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;

import com.facebook.ads.NativeAdsManager;
import com.j256.ormlite.stmt.PreparedQuery;

import net.renlabex.mobile.adapters.adapterdelegates.shouts.AdsShoutAdapterDelegate;
import net.renlabex.mobile.adapters.adapterdelegates.shouts.EmptyAdsShoutAdapterDelegate;
import net.renlabex.mobile.adapters.adapterdelegates.shouts.LinkShoutAdapterDelegate;
import net.renlabex.mobile.adapters.adapterdelegates.shouts.NormalShoutAdapterDelegate;
import net.renlabex.mobile.adapters.adapterdelegates.shouts.PictureShoutAdapterDelegate;
import net.renlabex.mobile.adapters.adapterdelegates.shouts.ShoutEmptyAdapterDelegate;
import net.renlabex.mobile.adapters.adapterdelegates.shouts.VideoShoutAdapterDelegate;
import net.renlabex.mobile.v1.db.cursor.DelegatingCursorAdapter;
import net.renlabex.mobile.v1.db.dto.AbstractShout;
import net.renlabex.mobile.v1.media.ShoutType;

public class ShoutRecyclerViewCursorAdapter<T extends AbstractShout> extends DelegatingCursorAdapter<T> {


    /**
     * Ids handed to the delegates below; being protected, subclasses can use the same numbering.
     * The empty, ad and empty-ad delegates get plain literals instead of these constants.
     */
    protected final static int VIEW_CUTTING = 1;
    protected final static int VIEW_NORMAL = 4;
    protected final static int VIEW_VIDEO = 5;
    protected final static int VIEW_LINK = 6;
    protected final static int VIEW_IMAGE = 7;
    protected final static int VIEW_ONBOARDING_SUGGESTIONS = 8;

    private final NormalShoutAdapterDelegate<T> normalDelegateAdapter;
    private final PictureShoutAdapterDelegate<T> pictureDelegateAdapter;
    private ShoutEmptyAdapterDelegate<T> emptyDelegateAdapter;
    private final VideoShoutAdapterDelegate<T> videoDelegateAdapter;
    private final LinkShoutAdapterDelegate<T> linkDelegateAdapter;
    private final AdsShoutAdapterDelegate<T> adsDelegateAdapter;
    private final EmptyAdsShoutAdapterDelegate<T> emptyAdsDelegateAdapter;

    public ShoutRecyclerViewCursorAdapter(FragmentActivity c, Cursor cursor, PreparedQuery<T> query,
                                          RecyclerView mRecyclerView, NativeAdsManager mFacebookAdManager) {
        // delegatesManager and mNativeAdList, used below, are inherited fields and are not
        // declared in this class.
        super(c,cursor, query, mRecyclerView, mFacebookAdManager);

        normalDelegateAdapter = new NormalShoutAdapterDelegate<>(c, VIEW_NORMAL);
        this.delegatesManager.addDelegate(normalDelegateAdapter);

        pictureDelegateAdapter = new PictureShoutAdapterDelegate<>(c, VIEW_IMAGE);
        // Unlike most delegates, this one and the empty delegate are given this adapter through
        // setAdapter.
        pictureDelegateAdapter.setAdapter(this);
        this.delegatesManager.addDelegate(pictureDelegateAdapter);

        emptyDelegateAdapter = new ShoutEmptyAdapterDelegate<>(c, 3);
        emptyDelegateAdapter.setAdapter(this);
        this.delegatesManager.addDelegate(emptyDelegateAdapter);

        videoDelegateAdapter = new VideoShoutAdapterDelegate<>(c, VIEW_VIDEO);
        this.delegatesManager.addDelegate(videoDelegateAdapter);

        linkDelegateAdapter = new LinkShoutAdapterDelegate<>(c, VIEW_LINK);
        this.delegatesManager.addDelegate(linkDelegateAdapter);

        // The ad delegate receives both the Facebook ad manager passed in and the inherited native
        // ad list.
        adsDelegateAdapter = new AdsShoutAdapterDelegate<>(c, 9,
                mFacebookAdManager, mNativeAdList);
        this.delegatesManager.addDelegate(adsDelegateAdapter);

        emptyAdsDelegateAdapter = new EmptyAdsShoutAdapterDelegate<>(c, 10);
        this.delegatesManager.addDelegate(emptyAdsDelegateAdapter);


    }

    @Override
    public void initDelegates() {
        // The superclass setup runs first, and only then does setFragments push the inherited
        // fragment field into the content delegates.
        super.initDelegates();
        setFragments();
    }

    /**
     * The empty, ad and empty-ad delegates are not given this value.
     */
    public void setBackFragment(String str) {
        normalDelegateAdapter.setBackFragment(str);
        pictureDelegateAdapter.setBackFragment(str);
        normalDelegateAdapter.setBackFragment(str);
        videoDelegateAdapter.setBackFragment(str);
        linkDelegateAdapter.setBackFragment(str);
    }

    public void setFragmentEnum(ShoutType fragment) {
        normalDelegateAdapter.setFragmentEnum(fragment);
        pictureDelegateAdapter.setFragmentEnum(fragment);
        normalDelegateAdapter.setFragmentEnum(fragment);
        videoDelegateAdapter.setFragmentEnum(fragment);
        linkDelegateAdapter.setFragmentEnum(fragment);
    }

    /**
     * Reads the inherited fragment field at call time, so the value must already be set before
     * calling. initDelegates calls this after the superclass setup.
     */
    public void setFragments() {
        pictureDelegateAdapter.setFragment(fragment);
        normalDelegateAdapter.setFragment(fragment);
        videoDelegateAdapter.setFragment(fragment);
        linkDelegateAdapter.setFragment(fragment);

    }

    /**
     * Only the picture delegate is asked to stop playback.
     */
    public void stopVideo() {
       pictureDelegateAdapter.stopVideo();
    }

}

// Stand-in for Facebook Audience Network's NativeAdsManager (an ad service): loads plain
// placeholder native ads, with no network, and tells the listener on the main thread.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class NativeAdsManager {
    private final int adsCount;
    private final List<NativeAd> ads = new ArrayList<>();
    private int next;
    private Listener listener;

    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError error);
    }

    public NativeAdsManager(Context context, String placementId, int adsCount) {
        this.adsCount = adsCount;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Builds adsCount placeholder ads with no network and never calls onAdError, unlike Audience
     * Network, which requests ads remotely and may report an error.
     */
    public void loadAds() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ads.clear();
                for (int i = 1; i <= adsCount; i++) {
                    ads.add(new NativeAd(i));
                }
                next = 0;
                if (listener != null) {
                    listener.onAdsLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return !ads.isEmpty();
    }

    public NativeAd nextNativeAd() {
        return ads.get(next++ % ads.size());
    }

    public int getUniqueNativeAdCount() {
        return ads.size();
    }
}

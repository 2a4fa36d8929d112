/*
 * Loads one page of hashtag search results and adds it to the stored hashtag shouts without
 * clearing them. The page number comes from the PAGE_NUMBER extra, and each shout is tagged with
 * the searched hashtag before the base class stores it. Afterwards it always broadcasts
 * SHOUTS_RELOAD with the original extras and the added row count, followed by a bare
 * "fullscreeninfinite" broadcast. An unauthorized HTTP error also sends the unauthorized
 * broadcast, and every other error is dropped.
 */
package net.renlabex.mobile.v1.services;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

import net.renlabex.mobile.app.App;
import net.renlabex.mobile.v1.exceptions.HttpException;
import net.renlabex.mobile.v1.api.UserApi;
import net.renlabex.mobile.v1.db.dto.HashtagShout;
import net.renlabex.mobile.v1.utils.DataException;

/**
 * Service for fetching searched shouts.
 */
public class SearchQueryBackwardService extends ShoutService<HashtagShout> {

    private static final String TAG = SearchQueryBackwardService.class.getSimpleName();

    public SearchQueryBackwardService() {
        super(TAG);
    }

    public SearchQueryBackwardService(String name) {
        super(name);
    }

    @Override
    protected Class<HashtagShout> getShoutClass() {
        return HashtagShout.class;
    }

    @Override
    protected void handleShouts() {
        List<HashtagShout> shouts;

        try {
            // Fetch errors are passed on from fetchHashtagShouts and handled below, and nothing
            // is stored.
            shouts = fetchHashtagShouts();

            // Always true here; the protected hook lets a subclass turn off storing.
            if (isPagingEnabled()) {
                if (getExtras() != null) {
                    String hashtag = getExtras().getString("hashtag");

                    // A missing hashtag, or a null result from a JSON failure, stores nothing.
                    if (hashtag != null && shouts != null) {

                        // items from earlier pages are kept, so the table is not cleared

                        for (HashtagShout shout : shouts) {
                            saveShoutWithHashtag(shout, hashtag);
                        }
                    }
                }
            }
        } catch (HttpException e) {
            // Only unauthorized failures are announced; other HTTP errors are dropped silently.
            if (e.isUnauthorized()) {
                Intent intent = new Intent("net.renlabex.broadcast.unauthorized");

                LocalBroadcastManager
                        .getInstance(App.getInstance())
                        .sendBroadcast(intent);
            }
        } catch (Exception ignored) {
        }

        // Sits outside the try, so listeners refresh even when fetching or storing failed.
        broadcastReload();
    }

    /**
     * The hashtag is set only on a non-null shout, and the result of the base class's storeShout
     * is passed back.
     */
    protected boolean saveShoutWithHashtag(HashtagShout shout, String hashtag) {
        if (shout != null) {
            shout.setHashtag(hashtag);
        }

        return super.storeShout(shout);
    }

    protected void broadcastReload() {
        if (shouldBroadcastReload()) {
            Intent intent = new Intent(getReloadAction());
            if (getExtras() != null) {
                intent.putExtras(getExtras());
            }
            // addedRows takes the base class's running count, and addedRowsFeed names the hash tag
            // feed so receivers know which list grew.
            intent.putExtra("addedRows", getAddedRowCount());
            intent.putExtra("addedRowsFeed", "HASH_TAG_FEED");
            LocalBroadcastManager.getInstance(SearchQueryBackwardService.this).sendBroadcast(intent);


            // A second broadcast with no extras, sent only from this paged variant.
            Intent fullscreenIntent = new Intent("fullscreeninfinite");
            LocalBroadcastManager.getInstance(SearchQueryBackwardService.this).sendBroadcast(fullscreenIntent);

        }
    }

    protected boolean isPagingEnabled() { return true; }

    /**
     * A JSONException becomes a null result, while the declared exceptions reach handleShouts.
     */
    protected List<HashtagShout> fetchHashtagShouts() throws DataException, IOException, HttpException {
        List<HashtagShout> shouts = null;

        try {
            if (getExtras() != null) {
                String hashtag = getExtras().getString("hashtag");

                if (hashtag != null) {
                    shouts = UserApi.searchHashtagShoutsPage(hashtag, getPageNumber());
                }
            }
        } catch (JSONException ignored) {
        }

        return shouts;
    }

    protected boolean shouldBroadcastReload() {
        return true;
    }

    protected String getReloadAction() {
        return "SHOUTS_RELOAD";
    }

    /**
     * Falls back to page 1 when the extra is absent, and sends the page as text, for example 3
     * becomes "3".
     */
    private String getPageNumber() {
        Intent intent = getIntent();
        Integer page = intent.getIntExtra("PAGE_NUMBER", 1);

        return Integer.toString(page);
    }
}

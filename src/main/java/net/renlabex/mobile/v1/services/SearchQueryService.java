/*
 * Runs a full hashtag search and replaces every stored hashtag shout with the results, each tagged
 * with the searched hashtag. Old rows are deleted only once a non-null result has arrived, so a
 * failed search keeps the previous list. A SHOUTS_RELOAD broadcast with the original extras and
 * the added row count always follows. An unauthorized HTTP error also sends the unauthorized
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
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.dto.HashtagShout;
import net.renlabex.mobile.v1.utils.DataException;

/**
 * Service for fetching searched shouts.
 */
public class SearchQueryService extends ShoutService<HashtagShout> {

    private static final String TAG = SearchQueryService.class.getSimpleName();

    public SearchQueryService() {
        super(TAG);
    }

    public SearchQueryService(String name) {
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
            shouts = fetchHashtagShouts();

            // Always true here; the protected hook lets a subclass turn off storing.
            if (isPagingEnabled()) {
                if (getExtras() != null) {
                    String hashtag = getExtras().getString("hashtag");

                    if (hashtag != null && shouts != null) {
                        // Deletes rows for every hashtag, not only this one, so the table holds
                        // just the latest search.
                        DB.imageInfoDao().getHashtagShoutDao().deleteAll();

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

        // Sent even after a failure, so the screen stops waiting.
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
            // addedRows comes from the base class's count of stored rows, and addedRowsFeed names
            // the hash tag feed.
            intent.putExtra("addedRows", getAddedRowCount());
            intent.putExtra("addedRowsFeed", "HASH_TAG_FEED");
            LocalBroadcastManager.getInstance(SearchQueryService.this).sendBroadcast(intent);
        }
    }

    protected boolean isPagingEnabled() { return true; }

    /**
     * Unlike the backward service, it asks for the whole result with no page number; a
     * JSONException yields null.
     */
    protected List<HashtagShout> fetchHashtagShouts() throws DataException, IOException, HttpException {
        List<HashtagShout> shouts = null;

        try {
            if (getExtras() != null) {
                String hashtag = getExtras().getString("hashtag");

                if (hashtag != null) {
                    shouts = UserApi.searchHashtagShouts(hashtag);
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
}

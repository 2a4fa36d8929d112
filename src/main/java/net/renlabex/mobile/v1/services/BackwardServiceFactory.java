/*
 * Maps a feed type string to the backward service that should run for it and wraps the resulting
 * Intent in an IntentRequest. Each recognised type builds an explicit Intent for one service
 * class. The paged and search types also copy the caller's extras onto it, while NEWSFEED and
 * PUBLIC ignore the extras. Every request gets the same interval of 4 and a false flag, so
 * requests differ only in their target service and extras.
 */
package net.renlabex.mobile.v1.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import net.renlabex.mobile.v1.utils.IntentRequest;

public class BackwardServiceFactory
{
    private static final String TAG = BackwardServiceFactory.class.getSimpleName();

    /**
     * type is matched case-sensitively against the case labels. A null type throws from the string
     * switch, and an unlisted one reaches the default branch. extras must be non-null for POPULAR,
     * TRENDING, USER, HASHTAG and QUERY_SEARCH, because those branches read from it.
     */
    public static IntentRequest createBackwardService(Context context, String type, Bundle extras)
    {
        Intent backwardIntent = null;
        // Shared by every branch, so changing it changes the interval for all feed types at once.
        int timeInterval = 4;
        IntentRequest intentRequest;

        switch (type)
        {
            case "NEWSFEED":
            {
                Log.d(TAG, "Newsfeed called");
                backwardIntent = new Intent(context, NewsFeedBackwardService.class);
                intentRequest = new IntentRequest(backwardIntent, timeInterval,false);
                break;
            }
            case "POPULAR":
            {
                Log.d(TAG, "Popular called");
                backwardIntent = new Intent(context, PopularBackwardService.class);
                // The page number is read only for logging; Bundle.getInt yields 0 when the key is
                // absent. The service receives the value through the copied extras.
                int page  = extras.getInt("PAGE_NUMBER");
                Log.v(TAG, "Pagenumber: " + Integer.toString(page));
                backwardIntent.putExtras(extras);
                intentRequest = new IntentRequest(backwardIntent, timeInterval,false);
                break;
            }
            case "TRENDING":
            {
                Log.d(TAG, "Trending called");
                backwardIntent = new Intent(context, TrendingBackwardService.class);
                int page  = extras.getInt("PAGE_NUMBER");
                Log.v(TAG, "Pagenumber: " + Integer.toString(page));
                backwardIntent.putExtras(extras);
                intentRequest = new IntentRequest(backwardIntent, timeInterval,false);
                break;
            }
            case "USER":
            {
                Log.d(TAG, "User called");
                int page  = extras.getInt("PAGE_NUMBER");
                Log.v(TAG, "Pagenumber: " + Integer.toString(page));
                backwardIntent = new Intent(context, UserBackwardService.class);
                backwardIntent.putExtras(extras);
                intentRequest = new IntentRequest(backwardIntent, timeInterval,false);
                break;
            }
            case "PUBLIC":
            {
                Log.d(TAG, "Public called");
                backwardIntent = new Intent(context, PublicBackwardService.class);
                intentRequest = new IntentRequest(backwardIntent, timeInterval,false);
                break;
            }
            // This case has no braces, so hashtag and page are declared in the switch scope.
            // QUERY_SEARCH below assigns them without redeclaring them, and wrapping this case in
            // a block would stop that branch from compiling.
            case "HASHTAG":
                Log.d(TAG, "Hashtag called");
                String hashtag = extras.getString("hashtag");
                Log.d(TAG,"HASHTAG : " + hashtag);
                backwardIntent = new Intent(context, SearchQueryBackwardService.class);
                backwardIntent.putExtras(extras);
                int page  = extras.getInt("PAGE_NUMBER");
                Log.v(TAG, "Pagenumber: " + Integer.toString(page));
                intentRequest = new IntentRequest(backwardIntent, timeInterval,false);
                break;
            case "QUERY_SEARCH":
                Log.d(TAG, "QUERY SEARCH called");
                hashtag = extras.getString("hashtag");
                Log.d(TAG,"HASHTAG : " + hashtag);
                // Same target service and extras handling as HASHTAG; the two types differ only in
                // their log text.
                backwardIntent = new Intent(context, SearchQueryBackwardService.class);
                backwardIntent.putExtras(extras);
                page  = extras.getInt("PAGE_NUMBER");
                Log.v(TAG, "Pagenumber: " + Integer.toString(page));
                intentRequest = new IntentRequest(backwardIntent, timeInterval,false);
                break;
            default:
                // Reached for any type not listed above, so a new feed type needs its own case
                // here.
                throw new RuntimeException("Factory called from a non-specified fragment. " +
                                               "If this was not intentionally, make sure it appears on the list");
        }

        return intentRequest;
    }

}

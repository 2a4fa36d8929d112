/*
 * Loads one page of trending shouts from the server. It builds a URL from string resources, App's
 * recent period label, the msgpack suffix and query parameters. It then fetches the page with a
 * signed request and turns each element of the returned array into a TrendingShout through Gson.
 * An empty reply gives an empty list.
 */
package net.renlabex.mobile.v1.api;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.renlabex.mobile.R;
import net.renlabex.mobile.app.App;
import net.renlabex.mobile.v1.db.dto.TrendingShout;
import net.renlabex.mobile.v1.exceptions.HttpException;
import net.renlabex.mobile.v1.json.GsonProvider;
import net.renlabex.mobile.v1.utils.DataException;

import org.msgpack.type.Value;

/**
 * Shouts popular within the period since the trending feed was last loaded (App's recent period
 * label). A failed fetch yields an empty list rather than null.
 */
public class TrendingApi extends UserApi {
    private final static String TAG = TrendingApi.class.getSimpleName();

    public static List<TrendingShout> getTrendingShouts() throws DataException, IOException, HttpException {
        // The first page is requested with the literal "1".
        return getTrendingShoutsPage("1");
    }

    public static List<TrendingShout> getTrendingShoutsPage(String page) throws DataException, IOException, HttpException {
        // The path is the popular action followed by the period label and the msgpack suffix.
        // After it come the attachment type, a count read from an integer resource, and the page.
        // The page is appended as given, without encoding.
        String url = UserApi.baseRequest()
                .appendResourceString(R.string.popular_action)
                .appendString(App.getInstance().getRecentPeriodLabel())
                .appendMsgpack()
                .appendString("?attachment_type=").appendString("-1")
                .appendString("&count=").appendResourceInt(R.integer.popular_move_backward)
                .appendString("&page=").appendString(page)
                .toString();
        // Logs the full request URL at debug level.
        Log.d(TAG, url);

        List<TrendingShout> res = new ArrayList<>();
        final Value jsonObjects = HttpApi.getSignedValue(url);
        // A null value from the signed fetch leaves the list empty instead of failing.
        if (jsonObjects != null) {
            for (Value value : jsonObjects.asArrayValue()) {
                // Each array element is turned back into text with toString and parsed by Gson.
                // Elements are added in the order the server sent them.
                res.add(GsonProvider.getGson().fromJson(value.toString(), TrendingShout.class));
            }
        }
        return res;
    }
}

/*
 * Fetches recent popular shouts, sorted by likes with attachment_type -1, one page at a time, and
 * decodes them into PopularShout objects. Both entry points build the same query and differ only
 * in the page value, then share parsePopularShouts.
 */
package net.renlabex.mobile.v1.api;

import android.util.Log;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.renlabex.mobile.R;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.db.dto.PopularShout;
import net.renlabex.mobile.v1.exceptions.HttpException;
import net.renlabex.mobile.v1.json.GsonProvider;
import net.renlabex.mobile.v1.utils.DataException;

import org.msgpack.type.ArrayValue;
import org.msgpack.type.Value;

public class PopularShoutApi extends UserApi {
    private final static String TAG = PopularShoutApi.class.getSimpleName();

    /**
     * Requests page 1, with the page size taken from popular_move_backward.
     */
    public static List<PopularShout> getPopularShouts(String offset) throws DataException, IOException, HttpException {
        String url = UserApi.baseRequest()
                .appendResourceString(R.string.popular_action)
                .appendString("recent")
                .appendMsgpack()
                .appendString("?attachment_type=").appendString("-1")
                .appendString("&sort_by=").appendString("likes")
                .appendString("&count=").appendResourceInt(R.integer.popular_move_backward)
                .appendString("&page=").appendString("1")
                .toString();

        return parsePopularShouts(url);
    }

    /**
     * page is inserted as given; since getPopularShouts asks for "1", the first page is 1.
     */
    public static List<PopularShout> getPopularShoutsPage(String page) throws DataException, IOException, HttpException {
        String url = UserApi.baseRequest()
                .appendResourceString(R.string.popular_action)
                .appendString("recent")
                .appendMsgpack()
                .appendString("?attachment_type=").appendString("-1")
                .appendString("&sort_by=").appendString("likes")
                .appendString("&count=").appendResourceInt(R.integer.popular_move_backward)
                .appendString("&page=").appendString(page)
                .toString();

        return parsePopularShouts(url);
    }

    private static List<PopularShout> parsePopularShouts(String url) throws DataException, IOException, HttpException {
        Log.d(TAG, url);

        List<PopularShout> res = new ArrayList<>();

        // The msgpack path fetches signed and re-parses the text form of each array element with
        // Gson. The JSON path uses the unsigned getString, so the two modes differ in signing.
        if (UserApi.useMsgPack()) {
            final Value jsonObjects = HttpApi.getSignedValue(url);
            if (jsonObjects != null) {
                final ArrayValue arrayValue = jsonObjects.asArrayValue();

                for (Value value : arrayValue) {
                    final String jsonObject = value.toString();

                    PopularShout ps = GsonProvider.getGson().fromJson(jsonObject, PopularShout.class);
                    res.add(ps);
                }
            }
        } else {
            String jsonObjects = HttpApi.getString(url);

            // An empty string from a failed getString parses to null and leaves the list empty.
            // Malformed JSON is logged instead of thrown.
            if (jsonObjects != null) {
                try {
                    PopularShout[] popularArray = GsonProvider.getGson().fromJson(jsonObjects, PopularShout[].class);
                    if(popularArray != null) {
                        // Arrays.asList returns a fixed-size list, so in this mode callers cannot
                        // add to or remove from the result.
                        res = Arrays.asList(popularArray);
                    }
                } catch(JsonParseException e) {
                    RenlabexLog.errorWithDetail(TAG, "API", e.getMessage());
                }
            }
        }

        return res;
    }
}

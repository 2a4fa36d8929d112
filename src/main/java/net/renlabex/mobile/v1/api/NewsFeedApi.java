/*
 * Builds news-feed URLs from the shared base request, fetches them signed and converts the reply
 * into NewsFeedShout objects; it also posts new shouts. The three feed readers differ only in
 * their query parameters (count, since_id or max_id). All of them funnel through parseNewsFeed,
 * which picks msgpack or JSON decoding from UserApi.useMsgPack(). createShout posts through
 * HttpApi.postSignedWithCallback and then reads the reply twice, first as an error envelope and
 * then as the created shout.
 */
package net.renlabex.mobile.v1.api;

import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.renlabex.mobile.R;
import net.renlabex.mobile.v1.db.dto.NewsFeedShout;
import net.renlabex.mobile.v1.db.dto.NewsFeedShoutContainer;
import net.renlabex.mobile.v1.exceptions.HttpException;
import net.renlabex.mobile.v1.json.GsonProvider;
import net.renlabex.mobile.v1.utils.DataException;
import net.renlabex.mobile.v1.utils.EventTracker;
import net.renlabex.mobile.v1.utils.MessageBuilder;
import net.renlabex.mobile.v1.utils.MessageException;

import org.msgpack.type.ArrayValue;
import org.msgpack.type.Value;

public class NewsFeedApi extends UserApi {
    protected final static String TAG = NewsFeedApi.class.getSimpleName();

    public static List<NewsFeedShout> getNewsFeed() throws DataException, IOException, HttpException {
        String url = UserApi.baseRequest()
                .appendResourceString(R.string.newsfeed_action)
                .appendMsgpack()
                .appendString("?count=")
                .appendResourceInt(R.integer.newsfeed_load_last)
                .toString();

        return parseNewsFeed(url);
    }

    /**
     * Calls the NewsFeed API and builds a list of NewsFeedShout, reading MsgPack
     * when it is enabled.
     */
    private static List<NewsFeedShout> parseNewsFeed(String url) throws DataException, IOException, HttpException {
        List<NewsFeedShoutContainer> resultObjects = null;
        List<NewsFeedShout> newsFeedShouts = new ArrayList<>();

        if (UserApi.useMsgPack()) {
            // In msgpack mode each array element is rendered back to text with toString and parsed
            // by Gson one container at a time.
            final Value jsonObjects = HttpApi.getSignedValue(url);
            if (jsonObjects != null) {
                final ArrayValue element = jsonObjects.asArrayValue();
                resultObjects = new ArrayList<>();
                for (Value value : element) {
                    final String jsonObject = value.toString();
                    final NewsFeedShoutContainer nsc = GsonProvider.getGson().fromJson(jsonObject, NewsFeedShoutContainer.class);
                    resultObjects.add(nsc);
                }
            }
        } else {
            // In JSON mode the body is parsed as one array. An empty string from a failed
            // getSignedString parses to null and ends as an empty result.
            final String jsonObjects = HttpApi.getSignedString(url);
            if (jsonObjects != null) {
                final NewsFeedShoutContainer[] containers = GsonProvider.getGson().fromJson(jsonObjects, NewsFeedShoutContainer[].class);
                if(containers != null) {
                    // Arrays.asList gives a fixed-size view, which is only read below.
                    resultObjects = Arrays.asList(containers);
                }
            }
        }

        // The container's id is copied onto its shout as the event id. An empty or missing reply
        // yields an empty list, never null.
        if (resultObjects != null && resultObjects.size() > 0) {
            for (NewsFeedShoutContainer container : resultObjects) {
                NewsFeedShout shout = container.getObject();
                shout.setEventId(container.getId());
                newsFeedShouts.add(shout);
            }
        }

        return newsFeedShouts;
    }

    /**
     * Requests items relative to sinceId, with the count taken from newsfeed_move_backward.
     */
    public static List<NewsFeedShout> getNewsFeedSinceId(String sinceId) throws DataException, IOException, HttpException {
        String url = UserApi.baseRequest()
                .appendResourceString(R.string.newsfeed_action)
                .appendMsgpack()
                .appendString("?since_id=")
                .appendString(sinceId)
                .appendString("&count=")
                .appendResourceInt(R.integer.newsfeed_move_backward)
                .toString();

        return parseNewsFeed(url);
    }

    /**
     * Requests items relative to maxId, with the count taken from newsfeed_move_forward.
     */
    public static List<NewsFeedShout> getNewsFeedMaxId(String maxId) throws DataException, IOException, HttpException {
        String url = UserApi.baseRequest()
                .appendResourceString(R.string.newsfeed_action)
                .appendMsgpack()
                .appendString("?max_id=")
                .appendString(maxId)
                .appendString("&count=")
                .appendResourceInt(R.integer.newsfeed_move_forward)
                .toString();

        return parseNewsFeed(url);
    }

    public static NewsFeedShout createShout(String body, String attachment, String attachmentType, EventTracker callback) throws IOException, MessageException, HttpException {
        MessageBuilder b = UserApi.baseRequest()
                .appendResourceString(R.string.createshout_action);

        final Bundle postParams = new Bundle();

        Log.i(TAG, "createShout: " + body + " attachmentType: " + attachmentType + "attachment: " + attachment);

        // A null or empty body is left out. Otherwise the body is URL-encoded as UTF-8 with +
        // replaced by %20, so "hi there" is sent as hi%20there.
        if (body != null && body.length() > 0) {
            postParams.putString("body", URLEncoder.encode(body, "UTF-8").replace("+", "%20"));
        }

        // attachment_type is only sent alongside a non-empty attachment, and its value may itself
        // be null.
        if (attachment != null && attachment.length() > 0) {
            postParams.putString("attachment", attachment);
            postParams.putString("attachment_type", attachmentType);
            Log.i(TAG, "attachment in postParams");
        }

        String sResultJson = HttpApi.postSignedWithCallback(b.toString(), postParams, callback);
        NewsFeedResponse resp = null;
        NewsFeedShout newsFeedShout = null;

        if (sResultJson != null) {
            try {
                // A body that is not valid JSON is logged to Crashlytics and leaves resp null,
                // which the check below treats as having no error.
                resp = GsonProvider.getGson().fromJson(sResultJson, NewsFeedResponse.class);
            } catch (JsonSyntaxException e) {
                Crashlytics.log("Exception creating shout: " + e.toString() + " Json]: " + sResultJson);
            }

            if (!sResultJson.isEmpty()) {
                // Any of error, detail or message being set marks a server-side failure, which is
                // reported with message even if message is null.
                if (resp == null || (resp.getError() == null && resp.getDetail() == null && resp.getMessage() == null)) {
                    //response == null = No errors found or no data sent by the server
                    //continue process...use try-catch instead with serilization
                } else {
                    Log.e(TAG, "" + "RenlabexSendShoutException: " + resp.getMessage());
                    throw new MessageException(resp.getMessage());
                }

                try {
                    // The same body is then read as the created shout. If that parse fails, the
                    // exception becomes a MessageException carrying the envelope's message when
                    // one was parsed.
                    newsFeedShout = GsonProvider.getGson().fromJson(sResultJson, NewsFeedShout.class);
                    Log.i(TAG, "newsFeedShout created!");
                } catch (Exception e) {
                    Log.e(TAG, "newsFeedShout Exception: " + e.toString());
                    e.printStackTrace();
                    if (resp != null) {
                        throw new MessageException(resp.getMessage());
                    } else {
                        throw new MessageException("Null error");
                    }
                }
            }
        }

        // Null, empty or unparsed replies all end in one generic MessageException, so the method
        // never returns null.
        if (sResultJson == null || sResultJson.isEmpty() || newsFeedShout == null) {
            Log.e(TAG, "" + "RenlabexSendShoutException: " + "Error creando el shout.");
            throw new MessageException("Error creando el shout.");
        }

        return newsFeedShout;
    }

    /**
     * Same request as getNewsFeed without appendMsgpack, returning the unparsed body. An
     * IOException is replaced by a fixed marker text; other failures already come back from
     * getSignedString as "".
     */
    public static String getNewsFeedRaw() {
        String raw;
        try {
            String url = UserApi.baseRequest()
                    .appendResourceString(R.string.newsfeed_action)
                    .appendString("?count=")
                    .appendResourceInt(R.integer.newsfeed_load_last)
                    .toString();

            raw = HttpApi.getSignedString(url);
        } catch (IOException e) {
            raw = "IOException was thrown";
        }

        return raw;
    }
}

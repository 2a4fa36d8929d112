/*
 * Static client calls for user-related endpoints: trending users, shouts, profiles, follow and
 * unfollow, image and link uploads, hashtag search, video thumbnails, complaint reasons and
 * trending topics, plus builders for account-creation requests. Each call starts from baseRequest,
 * appends a string resource for the action and any path or query parts, fetches through HttpApi
 * (mostly the signed variants), and decodes with Gson or org.json. useMsgPack returns true, so
 * every method that branches on it re-parses the string form of the MessagePack value with Gson.
 * Parse failures are logged and turn into null, empty or partial results. How transport errors
 * surface differs per method. fetchAndStoreUserInfo also writes the fetched user and its parts
 * into the local database.
 */
package net.renlabex.mobile.v1.api;

import android.os.Bundle;
import android.util.Log;

import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.renlabex.mobile.R;
import net.renlabex.mobile.http.util.HttpHelper;
import net.renlabex.mobile.http.util.HttpRequestWrapper;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.dto.HashtagShout;
import net.renlabex.mobile.v1.db.dto.HashtagShoutContainer;
import net.renlabex.mobile.v1.db.dto.ImageUploadResult;
import net.renlabex.mobile.v1.db.dto.ServiceResponse;
import net.renlabex.mobile.v1.db.dto.UrlUploadResult;
import net.renlabex.mobile.v1.db.dto.UserInfo;
import net.renlabex.mobile.v1.db.dto.UserShout;
import net.renlabex.mobile.v1.db.dto.UserStats;
import net.renlabex.mobile.v1.db.dto.VimeoVideo;
import net.renlabex.mobile.v1.exceptions.HttpException;
import net.renlabex.mobile.v1.json.GsonProvider;
import net.renlabex.mobile.v1.utils.DataException;
import net.renlabex.mobile.v1.utils.EventTracker;
import net.renlabex.mobile.v1.utils.MessageBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.msgpack.type.ArrayValue;
import org.msgpack.type.Value;

public class UserApi {
    private static final String tag = UserApi.class.getSimpleName();

    /**
     * Constant true; each method below that checks it follows its MessagePack branch.
     */
    public static boolean useMsgPack() {
        return true;
    }

    /**
     * A new builder per call, so getUserProfile can build two independent URLs from it.
     */
    public static MessageBuilder baseRequest() {
        MessageBuilder msg = new MessageBuilder();
        msg.appendString("http://api.community.example:80/");
        return msg;
    }

    /**
     * Always fetched as a JSON string, regardless of useMsgPack. It returns null when Gson yields
     * null or parsing fails. The list from Arrays.asList is fixed-size.
     */
    public static List<UserInfo> getTrendingUsers() throws DataException, IOException, HttpException {
        MessageBuilder msg;
        String json;
        UserInfo[] users;
        msg = baseRequest();
        msg.appendResourceString(R.string.trending_users);
        json = HttpApi.getSignedString(msg.toString());
        try {
            users = GsonProvider.getGson().fromJson(json,
                    UserInfo[].class);
            if (users != null) {
                return Arrays.asList(users);
            }
        } catch (JsonParseException e) {
            RenlabexLog.errorWithDetail(tag, "API", e.getMessage());
        }
        return null;
    }

    /**
     * Returns the latest shouts, filtered by user when a nick is given.
     */
    public static List<UserShout> getUserShouts(String nick) throws DataException, IOException, HttpException {
        MessageBuilder msg;
        String json;
        msg = baseRequest();
        msg.appendResourceString(R.string.usershouts_action);
        // A null or empty nick drops the path segment, so the request covers shouts without a user
        // filter.
        if (nick != null && nick.length() > 0) {
            msg.appendString("/").appendString(nick);
        }
        // The count comes from the integer resource usershouts_max, not from a caller argument.
        msg.appendMsgpack().appendString("?count=").appendResourceInt(R.integer.usershouts_max);
        json = msg.toString();
        return parseUserShouts(json);
    }


    /**
     * Same URL as getUserShouts with a page parameter placed before count. pageId is appended
     * verbatim, without URL encoding.
     */
    public static List<UserShout> getUserShoutsPage(String nick, String pageId) throws DataException, IOException, HttpException {
        MessageBuilder msg;
        String json;
        msg = baseRequest();
        msg.appendResourceString(R.string.usershouts_action);
        if (nick != null && nick.length() > 0) {
            msg.appendString("/").appendString(nick);
        }
        msg.appendMsgpack().appendString("?page=").appendString(pageId).appendString("&count=").appendResourceInt(R.integer.usershouts_max);
        json = msg.toString();
        return parseUserShouts(json);
    }

    /**
     * endpoint is the complete request URL. On the MessagePack path each array element is decoded
     * separately, and any exception during conversion is logged, so the returned list can be
     * partial or empty. Null is returned only by the JSON path, when the body decodes to null or
     * fails to parse.
     */
    private static List<UserShout> parseUserShouts(String endpoint) throws DataException, IOException, HttpException {
        List<UserShout> usershouts = null;
        if (useMsgPack()) {
            usershouts = new ArrayList<UserShout>();
            Value response = HttpApi.getSignedValue(endpoint);
            try {
                ArrayValue respAsArray = response.asArrayValue();
                for (Value val : respAsArray) {
                    String objStringVal = val.toString();
                    usershouts.add(GsonProvider.getGson().fromJson(objStringVal, UserShout.class));
                }
            } catch (Exception e) {
                RenlabexLog.errorWithDetail(tag, "API", e.getMessage());
            }
        } else {
            String json = HttpApi.getSignedString(endpoint);

            try {
                UserShout[] userArray = GsonProvider.getGson().fromJson(json,
                        UserShout[].class);
                if (userArray != null) {
                    usershouts = Arrays.asList(userArray);
                }
            } catch (JsonParseException e) {
                RenlabexLog.errorWithDetail(tag, "API", e.getMessage());
            }
        }
        return usershouts;
    }


    /**
     * Obtains the user id given to the nick name
     */
    public static String getUserIdByNick(String nick) throws DataException, IOException, HttpException {
        // Every "@" is removed, so "@nick" becomes "nick". The nick must be non-null, because
        // contains is called on it.
        if (nick.contains("@")) {
            nick = nick.replace("@", "");
        }
        MessageBuilder msg;
        String json;
        UserInfo user = null;
        msg = baseRequest();
        // Here the nick follows the action string with no "/" added, unlike the optional "/nick"
        // segment in the shout and profile URLs.
        msg.appendResourceString(R.string.userinfobynick_action).appendString(nick);
        msg.appendMsgpack();
        try {
            if (useMsgPack()) {
                Value response = HttpApi.getSignedValue(msg.toString());
                // The MessagePack value's string form is fed to Gson as JSON text.
                user = GsonProvider.getGson().fromJson(response.toString(), UserInfo.class);
            } else {
                json = HttpApi.getSignedString(msg.toString());
                user = GsonProvider.getGson().fromJson(json,
                        UserInfo.class);
            }
        } catch (JsonParseException e) {
            RenlabexLog.errorWithDetail(tag, "API", e.getMessage());
        }
        // Returns the numeric id as a decimal string, or null when parsing produced no user.
        if (user != null) {
            return Integer.toString(user.getId());
        } else {
            return null;
        }
    }

    /**
     * Fetches the info of the specified user and stores it in the database
     */
    public static UserInfo fetchAndStoreUserInfo(String nick) throws DataException, IOException,
            HttpException {
        // Uses the same lookup URL as getUserIdByNick, but keeps the whole UserInfo and stores it
        // locally before returning it.
        Log.d(tag, "USERINFO called");
        MessageBuilder msg;
        String json;
        UserInfo user = null;

        if (nick.contains("@")) {
            nick = nick.replace("@", "");
        }

        msg = baseRequest();
        msg.appendResourceString(R.string.userinfobynick_action).appendString(nick);

        msg.appendMsgpack();

        try {
            if (useMsgPack()) {
                Value response = HttpApi.getSignedValue(msg.toString());
                // A null response skips parsing and leaves user null, so nothing is stored and
                // null is returned.
                if (response != null) {
                    user = GsonProvider.getGson().fromJson(response.toString(), UserInfo.class);
                }
            } else {
                json = HttpApi.getSignedString(msg.toString());
                if (json != null) {
                    user = GsonProvider.getGson().fromJson(json,
                            UserInfo.class);
                }
            }
        } catch (JsonParseException e) {
            RenlabexLog.errorWithDetail(tag, "API", e.getMessage());
        }

        if (user != null) {
            try {
                // The user's id is copied onto the avatar before saving. Avatar, stats and range
                // are written before the user row. If any write throws SQLException, the method
                // returns null, but rows already written by earlier calls stay in place.
                user.getAvatar().setId(user.getId());
                DB.imageInfoDao().getUserInfoAvatarDao().createOrUpdate(user.getAvatar());
                DB.imageInfoDao().getUserStatsDao().createOrUpdate(user.getUserStats());
                DB.imageInfoDao().getRangeDao().createOrUpdate(user.getRange());
                DB.imageInfoDao().getUserInfoDao().createOrUpdate(user);
            } catch (SQLException e) {
                RenlabexLog.error(tag, "FollowTask.onPostExecute SQLException: " + e.getMessage());
                user = null;
            }
        }
        return user;
    }

    /**
     * Builds two URLs, one for user info and one for stats, each with the same optional "/nick"
     * suffix, and fetches them in that order. If the stats call or its parsing fails after the
     * user was parsed, a non-IO failure is logged and the user is still returned, without stats
     * attached.
     */
    public static UserInfo getUserProfile(String nick) throws DataException, IOException, HttpException {
        MessageBuilder msg;
        MessageBuilder msgstats;
        String json;
        String jsonStats;
        UserInfo user = null;
        UserStats stats = null;
        msg = baseRequest();
        msg.appendResourceString(R.string.userinfo_action);
        if (nick != null && nick.length() > 0) {
            msg.appendString("/").appendString(nick);
        }

        msg.appendMsgpack();
        msgstats = baseRequest();
        msgstats.appendResourceString(R.string.userstats_action);
        if (nick != null && nick.length() > 0) {
            msgstats.appendString("/").appendString(nick);
        }
        msgstats.appendMsgpack();
        try {
            if (useMsgPack()) {
                Value response = HttpApi.getSignedValue(msg.toString());
                user = GsonProvider.getGson().fromJson(response.toString(), UserInfo.class);
                response = HttpApi.getSignedValue(msgstats.toString());
                stats = GsonProvider.getGson().fromJson(response.toString(), UserStats.class);
            } else {
                json = HttpApi.getSignedString(msg.toString());
                user = GsonProvider.getGson().fromJson(json,
                        UserInfo.class);
                jsonStats = HttpApi.getSignedString(msgstats.toString());
                stats = GsonProvider.getGson().fromJson(jsonStats, UserStats.class);
            }
        } catch (IOException | HttpException e) {
            throw e;
        } catch (Exception e) {
            RenlabexLog.errorWithDetail(tag, "API", e.getMessage());
        }
        if (user != null) {
            try {
                user.setUserStats(stats);
                // Liked shout ids come from a separate ShoutApi call; a failure there is logged
                // and the profile is still returned.
                user.setLikedShouts(ShoutApi.getFavoriteShoutIds());
            } catch (Exception e) {
                RenlabexLog.errorWithDetail(tag, "API", e.getMessage());
            }
        }
        return user;
    }

    /**
     * Uploads an image file
     */
    public static ImageUploadResult uploadImage(File file, EventTracker eventTracker) throws DataException, IOException {
        String json;
        ImageUploadResult response = null;
        MessageBuilder msg;
        Log.d(tag, "ImageUploadResult!");
        msg = baseRequest();
        msg.appendResourceString(R.string.attachupload_action);
        try {
            // The file goes in a signed binary POST, and eventTracker is passed through to
            // HttpApi. An IOException is rethrown; any other failure, including bad JSON, is
            // logged and yields null.
            json = HttpApi.postBinarySigned(msg.toString(), file, eventTracker);
            response = GsonProvider.getGson().fromJson(json, ImageUploadResult.class);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            RenlabexLog.errorWithDetail(tag, "API", e.getMessage());
        }
        return response;
    }

    /**
     * Links uploading
     */
    public static UrlUploadResult uploadLink(String url, EventTracker eventTracker) throws DataException, IOException {
        String json = null;
        UrlUploadResult response = null;
        MessageBuilder msg;
        msg = baseRequest();
        msg.appendResourceString(R.string.linkupload_action);
        Bundle bundle = new Bundle();
        // The link travels as the post field "url".
        bundle.putString("url", url);
        try {
            // An HttpException leaves json null, so the method returns null rather than throwing.
            json = HttpApi.postSignedWithCallback(msg.toString(), bundle, eventTracker);
        } catch (HttpException e) {
            /*who cares ;-)*/
        }
        if (json != null) {
            try {
                response = GsonProvider.getGson().fromJson(json, UrlUploadResult.class);
            } catch (Exception e) {
                RenlabexLog.errorWithDetail(tag, "API", e.getMessage());

            }
        }
        return response;
    }

    /**
     * Returns a list of shouts given a hash tag
     */
    public static List<HashtagShout> searchHashtagShouts(String hash) throws DataException, JSONException, IOException, HttpException {
        HashtagShoutContainer hsc = null;
        MessageBuilder msg;
        String json;

        if (hash != null) {
            // URLEncoder writes spaces as "+", so they are replaced with "%20": "my tag" becomes
            // "my%20tag", and a leading "#" becomes "%23". A null hash is left null and appended
            // as it is.
            hash = URLEncoder.encode(hash, "UTF-8").replace("+", "%20");
        }
        msg = baseRequest();
        msg.appendResourceString(R.string.hashtagshout_search).appendMsgpack()
                .appendString("?q=").appendString(hash).appendString("&count=")
                .appendResourceInt(R.integer.hashtagshout_max).appendString("&page=")
                .appendString("1");
        RenlabexLog.infoIfEnabled(tag, "Iniciamos la query para: " + msg.toString());
        try {
            if (useMsgPack()) {
                Value response = HttpApi.getSignedValue(msg.toString());
                hsc = GsonProvider.getGson().fromJson(response.toString(), HashtagShoutContainer.class);
            } else {
                json = HttpApi.getSignedString(msg.toString());
                hsc = GsonProvider.getGson().fromJson(json, HashtagShoutContainer.class);
            }
        } catch (Exception e) {
            RenlabexLog.errorWithDetail(tag, "API", e.getMessage());
        }
        if (hsc != null) {
            return Arrays.asList(hsc.getResult());
        } else {
            return null;
        }
    }


    /**
     * Returns the given page of shouts for a hash tag
     */
    public static List<HashtagShout> searchHashtagShoutsPage(String hash, String page) throws DataException, JSONException, IOException, HttpException {
        HashtagShoutContainer hsc = null;
        MessageBuilder msg;
        String json;

        if (hash != null) {
            hash = URLEncoder.encode(hash, "UTF-8").replace("+", "%20");
        }
        msg = baseRequest();
        msg.appendResourceString(R.string.hashtagshout_search).appendMsgpack()
                .appendString("?q=").appendString(hash).appendString("&count=")
                .appendResourceInt(R.integer.hashtagshout_max).appendString("&page=")
                .appendString(page);
        RenlabexLog.infoIfEnabled(tag, "Iniciamos la query para: " + msg.toString());
        try {
            if (useMsgPack()) {
                Value response = HttpApi.getSignedValue(msg.toString());
                hsc = GsonProvider.getGson().fromJson(response.toString(), HashtagShoutContainer.class);
            } else {
                json = HttpApi.getSignedString(msg.toString());
                hsc = GsonProvider.getGson().fromJson(json, HashtagShoutContainer.class);
            }
        } catch (Exception e) {
            RenlabexLog.errorWithDetail(tag, "API", e.getMessage());
        }
        if (hsc != null) {
            return Arrays.asList(hsc.getResult());
        } else {
            return null;
        }
    }


    /**
     * Starts to follow the specified user
     */

    public static Boolean followUser(String nick) throws DataException, IOException {
        ServiceResponse response = null;
        String json;
        RenlabexLog.infoIfEnabled(tag, "Seguir usuario: " + nick);
        MessageBuilder msg;
        msg = baseRequest();
        msg.appendResourceString(R.string.followuser_action).appendString(nick);
        RenlabexLog.infoIfEnabled(tag, "Llamada a: " + msg.toString());
        try {
            json = HttpApi.getSignedString(msg.toString());
            response = GsonProvider.getGson().fromJson(json, ServiceResponse.class);
        } catch (Exception e) {
            RenlabexLog.errorWithDetail(tag, "API", e.getMessage());
        }
        return (response != null && response.getCode().equals("200")) ? true : false;
    }

    /**
     * Unfollows the specified user
     */
    public static Boolean unfollowUser(String nick) throws DataException, IOException {
        ServiceResponse response = null;
        String json;
        RenlabexLog.infoIfEnabled(tag, "Dejar de seguir usuario: " + nick);
        MessageBuilder msg;
        msg = baseRequest();
        msg.appendResourceString(R.string.unfollowuser_action).appendString(nick);
        RenlabexLog.infoIfEnabled(tag, "Llamada a: " + msg.toString());
        try {
            json = HttpApi.getSignedString(msg.toString());
            response = GsonProvider.getGson().fromJson(json, ServiceResponse.class);
        } catch (Exception e) {
            RenlabexLog.errorWithDetail(tag, "API", e.getMessage());
        }
        return (response != null && response.getCode().equals("200")) ? true : false;
    }

    /**
     * Builds the thumbnail url of a YouTube video url
     *
     * @param videoUrl
     * @return thumbnail url or null if not a YouTube url
     */
    public static String getYoutubeThumbnail(String videoUrl) {
        String regex =
                ".*(?:youtu.be\\/|v\\/|u\\/\\w\\/|embed\\/|watch\\?v=)([^#\\&\\?]*).*";
        String YOUTUBE_THUMB_URL_FORMAT =
                "http://img.youtube.com/vi/%s/hqdefault.jpg";
        String imageUrl = null;
        Pattern compiledPattern = Pattern.compile(regex);
        Matcher matcher = compiledPattern.matcher(videoUrl);
        if (matcher.find()) {
            String videoCode = matcher.group(1);
            imageUrl = String.format(YOUTUBE_THUMB_URL_FORMAT, videoCode);
        }
        return imageUrl;
    }

    /**
     * Returns the thumbnail url of a YouTube or Vimeo video url, or null
     */
    public static String getVimeoThumbnail(String videoUrl) throws Exception {
        String imageUrl = null;
        Matcher matcher;
        String regex =
                ".*(?:youtu.be\\/|v\\/|u\\/\\w\\/|embed\\/|watch\\?v=)([^#\\&\\?]*).*";
        String YOUTUBE_THUMB_URL_FORMAT =
                "http://img.youtube.com/vi/%s/hqdefault.jpg";
        Pattern compiledPattern = Pattern.compile(regex);
        matcher = compiledPattern.matcher(videoUrl);
        if (matcher.find()) {
            String videoCode = matcher.group(1);
            imageUrl = String.format(YOUTUBE_THUMB_URL_FORMAT, videoCode);
        } else {
            regex = "(https?://)?(www.)?(player.)?vimeo.com/([a-z]*/)*([0-9]{6,11})[?]?.*";

            compiledPattern =
                    Pattern.compile(regex);
            matcher = compiledPattern.matcher(videoUrl);
            if (matcher.find()) {
                String videoCode = matcher.group(5);
                if (videoCode != null && !videoCode.isEmpty()) {
                    //This is a vimeo video
                    MessageBuilder msg = new MessageBuilder();
                    msg.appendResourceString(R.string.vimeo_api_url);
                    msg.appendString(videoCode);
                    msg.appendResourceString(R.string.json_suffix);

                    // The URL is built from the vimeo_api_url resource, the id and the json_suffix
                    // resource, and does not start from baseRequest. The large thumbnail of the
                    // first array element is used.
                    String json = HttpApi.getString(msg.toString());
                    VimeoVideo[] array = GsonProvider.getGson().fromJson(json, VimeoVideo[].class);
                    if (array != null && array.length > 0 && array[0] != null) {
                        imageUrl = array[0].getVideoThumbnailLarge();
                    }
                }
            }
        }
        return imageUrl;
    }

    /**
     * Only builds the POST, carrying the token as "access_token"; sending it is left to the
     * caller.
     */
    public static HttpRequestWrapper createSuggestUserRequest(String token) {
        HttpRequestWrapper request = null;
        MessageBuilder builderUserSuggest = baseRequest();
        builderUserSuggest.appendResourceString(R.string.user_create_suggest_action);

        request = new HttpRequestWrapper(builderUserSuggest.toString(), HttpHelper.HttpMethod.POST);
        request.addBodyParam("access_token", token);

        return request;
    }

    /**
     * Only builds the POST; facebookId is sent under the field name "facebook_access_token".
     */
    public static HttpRequestWrapper createUserRequest(String userName, String mail, String name, String lastName, String birthDate, String gender, String country, String facebookId) {
        HttpRequestWrapper request = null;
        MessageBuilder builderUserSuggest = baseRequest();
        builderUserSuggest.appendResourceString(R.string.user_create_action);

        request = new HttpRequestWrapper(builderUserSuggest.toString(), HttpHelper.HttpMethod.POST);
        request.addBodyParam("facebook_access_token", facebookId);
        request.addBodyParam("name", name);
        request.addBodyParam("last_name", lastName);
        request.addBodyParam("email", mail);
        request.addBodyParam("nick", userName);
        request.addBodyParam("birthday", birthDate);
        request.addBodyParam("gender", gender);
        request.addBodyParam("country", country);

        return request;
    }

    /**
     * An unsigned GET that expects a JSON object with keys "1" to "n". For example,
     * {"1":"Spam","2":"Abuse"} gives ["Spam","Abuse"]. A gap in the numbering throws
     * JSONException, which is logged, and the reasons read so far are returned. Every failure
     * yields an empty or partial list, never null.
     */
    public static ArrayList<String> getComplaintReasons() {
        ArrayList<String> complaints = new ArrayList<String>();
        String json;
        MessageBuilder msg2;
        msg2 = baseRequest();
        msg2.appendResourceString(R.string.complaints_reasons);
        try {
            json = HttpApi.getString(msg2.toString());
            if (json != null) {
                JSONObject jsonObject = new JSONObject(json);
                for (int i = 1; i <= jsonObject.length(); i++)
                    complaints.add(jsonObject.getString(Integer.toString(i)));
            }
        } catch (JsonParseException e) {
            RenlabexLog.errorWithDetail(tag, "API", e.getMessage());
        } catch (IOException e) {
            RenlabexLog.errorWithDetail(tag, "API", e.getMessage());
        } catch (JSONException e) {
            RenlabexLog.errorWithDetail(tag, "API", e.getMessage());
        }

        return complaints;
    }


    /**
     * An unsigned GET expecting a JSON array of strings, each kept in order and logged at verbose
     * level. Failures are logged and give an empty or partial list.
     */
    public static ArrayList<String> getTrendingTopics() {
        ArrayList<String> trends = new ArrayList<String>();
        String json;
        MessageBuilder msg;
        msg = baseRequest();
        msg.appendResourceString(R.string.trending_topics_action);
        try {
            json = HttpApi.getString(msg.toString());
            if (json != null) {
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    trends.add(jsonArray.getString(i));
                    Log.v(tag, i + ": " + jsonArray.getString(i));
                }
            }
        } catch (JsonParseException e) {
            RenlabexLog.errorWithDetail(tag, "API", e.getMessage());
        } catch (IOException e) {
            RenlabexLog.errorWithDetail(tag, "API", e.getMessage());
        } catch (JSONException e) {
            RenlabexLog.errorWithDetail(tag, "API", e.getMessage());
        }

        return trends;
    }

    /**
     * Posts the complaint to the complaints action with the shout id appended. The reason is sent
     * as a decimal string and the body is URL-encoded with "%20" for spaces. The body must be
     * non-null. HttpException or IOException results in a null return.
     */
    public static String sendComplaint(String shoutId, int reason, String body) {
        String response = null;
        MessageBuilder msg;
        Bundle parameters = null;
        msg = baseRequest();
        msg.appendResourceString(R.string.complaints_action);
        msg.appendString(shoutId);
        Log.d(tag, "URL : " + msg.toString());
        parameters = new Bundle();
        parameters.putString("reason", Integer.toString(reason));
        try {
            String encodedBody = URLEncoder.encode(body, "UTF-8");
            encodedBody = encodedBody.replace("+", "%20");
            parameters.putString("body", encodedBody);
            Log.v(tag, "Body: " + parameters.getString("body"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        try {
            response = HttpApi.postSigned(msg.toString(), parameters);
        } catch (HttpException e) {
            Log.v(tag, "Going to return null, something went wrong.");
        } catch (IOException e) {
            Log.v(tag, "Going to return null, something went wrong.");
        }
        return response;
    }
}

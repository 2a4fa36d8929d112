/*
 * Static helpers for embedded video links: pull a link out of an HTML comment in body text, mark
 * text with the "Video: " prefix, classify YouTube and Vimeo URLs, turn them into a YouTube app
 * URI or a Vimeo player URL through the private id parsers, and check whether each app can be
 * launched.
 */
package net.renlabex.mobile.v1.media;

import android.app.Activity;
import android.util.Log;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoUtils {

    public static String prefix = "Video: ";

    public static String extractEmbeddedVideo(String bodyTxt) {
        Pattern pattern = Pattern.compile("<!--(.*youtube.*|.*vimeo.*|.*vine.*)-->", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(bodyTxt);

        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return null;
        }
    }

    public static boolean isPrefixed(String txt){
        return (txt != null && txt.startsWith(prefix));
    }

    public static String addPrefix(String txt) {
        return prefix.concat(txt);
    }

    public static boolean isYoutubeUrl(String txt){
        // Plain substring tests, so "youtube.com/watch?v=x" and "youtu.be/x" pass but a
        // youtube.com link without "watch" does not.
        return (txt.contains("watch") && txt.contains("youtube")) || txt.contains("youtu.be");
    }

    public static boolean isVimeoUrl(String txt){
        return txt.contains("vimeo");
    }

    public static String toYoutubeAppUri(String url) {
        return "vnd.youtube://" + parseYoutubeId(url);
    }

    public static String toVimeoPlayerUrl(String url) {
        return "http://player.vimeo.com/video/" + extractVimeoId(url);
    }

    private static String parseYoutubeId (String url) {
        String id = null;
        try {
            URL youtubeUrl = new URL(url);
            String query = youtubeUrl.getQuery();
            if (query == null || youtubeUrl.getHost().contains("youtu.be")) {
                //This means that is a shared url
                String path = youtubeUrl.getPath();
                return path.substring(path.lastIndexOf("/") + 1);
            }
            // Find value of the "v" query parameter.
            String[] param = youtubeUrl.getQuery().split("&");
            // The loop does not break, so the last "v" parameter wins; "watch?v=abc&t=1" gives
            // "abc".
            for (String row : param) {
                String[] param1 = row.split("=");
                if (param1[0].equals("v")) {
                    id = param1[1];
                }
            }
        }catch (Exception e){
            // Malformed URLs and other exceptions are only logged, and the method then returns
            // whatever id it had set, null if none.
            Log.e("Exception", e.toString());
        }
        return id;
    }

    private static String extractVimeoId (String url){
        String id = null;
        Pattern pattern = Pattern.compile("(https?://)?(www.)?(player.)?vimeo.com/([a-z]*/)*([0-9]{6,11})[?]?.*");
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()){
            id = matcher.group(5);
        }
        return id;
    }

    public static boolean isYoutubeAppInstalled(Activity activity){
        return activity.getPackageManager().getLaunchIntentForPackage("com.google.android.youtube") != null;
    }

    public static boolean isVimeoAppInstalled(Activity activity) {
        return activity.getPackageManager().getLaunchIntentForPackage("com.vimeo.android.videoapp") != null;
    }

    /**
     * Keeps everything after "?v=", "&v=" or "be/", so "watch?v=abc&t=1" gives "abc&t=1".
     */
    public static String getYoutubeVideoId(String url){
        int idx = url.indexOf("?v=");
        // Falls through when "?v=" is missing (-1) or sits at position 0.
        if (idx <= 0) {
            idx = url.indexOf("&v=");
        }
        if (idx <= 0) {
            idx = url.indexOf("be/");
        }
        return url.substring(idx+3, url.length());
    }
}

/*
 * Opens the screen that matches a tapped piece of text. A mention goes to the profile screen by
 * nickname with an empty user id, a hashtag to the hashtag screen and a valid URL to an external
 * viewer. "@" is tested first, so text holding both signs counts as a mention; anything else is
 * ignored.
 */
package net.renlabex.mobile.v1.media;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.webkit.URLUtil;

import net.renlabex.mobile.HashtagActivity;
import net.renlabex.mobile.ProfileActivity;

public class LinkNavigator {



    public static void open(LayoutInflater inflater, String txt) {

        if (txt.contains("@")) {

            Intent intent = new Intent(inflater.getContext(), ProfileActivity.class);
            intent.putExtra("userNick", txt);
            intent.putExtra("userId", "");

            inflater.getContext().startActivity(intent);

        } else if (txt.contains("#")) {

            Intent intent = new Intent(inflater.getContext(), HashtagActivity.class);

            intent.putExtra("hashtag", txt);

            inflater.getContext().startActivity(intent);

        } else if (URLUtil.isValidUrl(txt)) {

            final Intent intent = new Intent(Intent.ACTION_VIEW, toUri(txt));

            inflater.getContext().startActivity(intent);
        }

    }


    public static Uri toUri(String url) {

        if (!url.startsWith("http")) {
            url = "http://" + url;
        }

        return Uri.parse(url);
    }
}

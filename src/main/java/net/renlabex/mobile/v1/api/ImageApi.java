/*
 * Finds the JSON description of an image URL, fetches it unsigned and returns its ImageInfo, or
 * null when the URL is invalid or nothing usable comes back.
 */
package net.renlabex.mobile.v1.api;

import android.webkit.URLUtil;

import net.renlabex.mobile.R;
import net.renlabex.mobile.app.App;
import net.renlabex.mobile.v1.db.dto.Image;
import net.renlabex.mobile.v1.db.dto.ImageInfo;
import net.renlabex.mobile.v1.json.GsonProvider;
import net.renlabex.mobile.v1.utils.MessageBuilder;

import org.apache.commons.lang3.StringUtils;

public class ImageApi extends UserApi {
    private final static String TAG = ImageApi.class.getSimpleName();

    public static ImageInfo getImageInfo(String url) throws Exception {
        ImageInfo imgInfo = null;
            if (URLUtil.isValidUrl(url)) {

                // Position of a query string; when one exists it is stripped from the last path
                // segment below.
                final int i = url.lastIndexOf("?");

                MessageBuilder sb = new MessageBuilder();
                if (url.contains("kn3")) {
                    sb.appendString(StringUtils.substringBeforeLast(url, "/"))
                            .appendResourceString(R.string.json_prefix);

                    if (i == -1) {
                        sb.appendString(StringUtils.substringAfterLast(url, "/"))
                                .appendResourceString(R.string.json_suffix);
                    } else {
                        sb.appendString(StringUtils.substringBeforeLast(StringUtils.substringAfterLast(url, "/"), "?"))
                                .appendResourceString(R.string.json_suffix);
                    }
                } else {
                    sb.appendString(App.getInstance().getString(R.string.non_kn3_image_ws))
                            .appendString("json/")
                            .appendString(url);
                }

                // getString returns null or an empty string on failure. Gson parses an empty
                // string to null, so both cases end with a null result.
                String jsonImage = HttpApi.getString(sb.toString());
                if (jsonImage != null) {
                    Image data = GsonProvider.getGson().fromJson(jsonImage, Image.class);
                    if (data != null) {
                        imgInfo = data.getImg();
                    }
                }
            }
        return imgInfo;
    }

}
